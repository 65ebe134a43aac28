/*
 * Checks that a won battle counts toward a mission, that the mission reward is delivered once to
 * Presents, and that claiming it adds the reward. coins() reads item 10000 from the saved stats,
 * the item named by the reward content. The second test raises that item before the session
 * starts. It expects the claim to report the present in over_ids and to keep the present pending.
 */
package org.brarivia.offline;

import static org.brarivia.offline.OfflineTestSupport.battle;
import static org.brarivia.offline.OfflineTestSupport.click;
import static org.brarivia.offline.OfflineTestSupport.press;
import static org.brarivia.offline.OfflineTestSupport.tap;
import static org.brarivia.offline.OfflineTestSupport.get;
import static org.brarivia.offline.OfflineTestSupport.post;
import static org.brarivia.offline.OfflineTestSupport.readStory;
import static org.brarivia.offline.OfflineTestSupport.session;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J7: missions counted from play, delivered to Presents once, claimed. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMissionsTest {
    /**
     * Value of item 10000 in the saved item list, or 0 when that item is absent.
     */
    private static int coins() throws Exception {
        JSONArray items = get("/offline/save").getJSONObject("campaign").getJSONObject("stats")
                .getJSONArray("item_list");
        for (int i = 0; i < items.length(); i++)
            if (items.getJSONObject(i).getInt("item_id") == 10000) return items.getJSONObject(i).getInt("value");
        return 0;
    }

    @Test
    public void aWonBattleDeliversItsRewardOnceAndIsClaimed() throws Exception {
        Activity activity = session();
        readStory(10001011);
        // There are no presents before the first battle.
        assertEquals(0, get("/offline/missions").getJSONArray("presents").length());
        battle(10001021, 0);
        post("/api/home/information", "{}");
        // The second home information call reports one present.
        assertEquals(1, post("/api/home/information", "{}").getJSONObject("replace").getInt("present_num"));
        JSONObject snapshot = get("/offline/missions");
        // After one win the first mission's count is 1; its present is titled Win 1 battle and
        // pays item 10000.
        assertEquals(1, snapshot.getJSONArray("missions").getJSONObject(0).getInt("count"));
        JSONArray presents = post("/api/present/list", "{}").getJSONObject("replace")
                .getJSONArray("present_list");
        assertEquals(1, presents.length());
        assertEquals("Win 1 battle", presents.getJSONObject(0).getString("title"));
        assertEquals(10000, presents.getJSONObject(0).getJSONObject("content").getInt("id"));

        int before = coins();
        tap(activity, "Offline");
        click("Missions & presents");
        // Claiming from the menu adds 100 to item 10000, empties the pending presents and records
        // one history entry.
        click("Presents — 1");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(before + 100, coins());
        assertEquals(0, get("/offline/missions").getJSONArray("presents").length());
        assertEquals(1, post("/api/present/list", "{}").getJSONObject("replace")
                .getJSONArray("history").length());
        // Receiving the same present id again answers 9001.
        assertEquals("9001", post("/api/present/receive", "{\"present_id_list\":["
                + presents.getJSONObject(0).getLong("id") + "]}").getString("result_code"));
    }

    @Test
    public void aFullInventoryKeepsThePresentBack() throws Exception {
        // Sets item 10000 in the bundled user information to 9999900 and pushes that list as the
        // player's items before session().
        JSONArray items = OfflineTestSupport.bundledResponses().getJSONObject("/api/user/information")
                .getJSONObject("respace").getJSONArray("item_list");
        for (int i = 0; i < items.length(); i++)
            if (items.getJSONObject(i).getInt("item_id") == 10000) items.getJSONObject(i).put("value", 9999900);
        OfflineTestSupport.pushPlayer("item_list", items);
        session();
        readStory(10001011);
        battle(10001021, 0);
        JSONArray presents = get("/offline/missions").getJSONArray("presents");
        long id = presents.getJSONObject(0).getLong("id");
        // The claim still answers 0, but it lists the present in over_ids and the present stays
        // pending.
        JSONObject claimed = post("/api/present/receive", "{\"present_id_list\":[" + id + "]}");
        assertEquals("0", claimed.getString("result_code"));
        assertEquals(id, claimed.getJSONObject("respace").getJSONArray("over_ids").getLong(0));
        assertEquals(1, get("/offline/missions").getJSONArray("presents").length());
    }
}
