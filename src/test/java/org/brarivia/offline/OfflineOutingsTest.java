/*
 * Drives outings (timed trips that put a character in a slot) and character touches and costumes
 * through the game routes and the Offline menu dialogs. The first test shows the rank gate in both
 * the menu and the departure route. Two tests push the bundled player's level to 3 before
 * starting: one runs an outing through finish-now, collection and a cancelled second outing. The
 * other collects without waiting by calling OfflineOutings.applyCandidate inside
 * OfflineCampaign.transact with a clock 31 minutes ahead. The character helper reads results back
 * from the saved roster.
 */
package org.brarivia.offline;

import static org.brarivia.offline.OfflineTestSupport.click;
import static org.brarivia.offline.OfflineTestSupport.dialog;
import static org.brarivia.offline.OfflineTestSupport.get;
import static org.brarivia.offline.OfflineTestSupport.post;
import static org.brarivia.offline.OfflineTestSupport.press;
import static org.brarivia.offline.OfflineTestSupport.pushPlayer;
import static org.brarivia.offline.OfflineTestSupport.session;
import static org.brarivia.offline.OfflineTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J10 outings, J11 characters. */
@RunWith(RobolectricTestRunner.class)
public class OfflineOutingsTest {
    /**
     * Searches the saved campaign roster's character_list one entry at a time and returns null
     * when no entry has that character_id.
     */
    private static JSONObject character(int id) throws Exception {
        JSONArray list = get("/offline/save").getJSONObject("campaign").getJSONObject("roster")
                .getJSONArray("character_list");
        for (int i = 0; i < list.length(); i++)
            if (list.getJSONObject(i).getInt("character_id") == id) return list.getJSONObject(i);
        return null;
    }

    /**
     * Opens the Outings entry of the Offline menu; callers run session() first so the Offline
     * button exists.
     */
    private static void outings(Activity activity) {
        tap(activity, "Offline");
        click("Outings");
    }

    @Test
    public void outingsAreLockedBelowRankThree() throws Exception {
        Activity activity = session();
        outings(activity);
        // At the default rank the menu first shows a notice, and dismissing it leads to the
        // chapter selector instead of the slots.
        assertEquals("Outings unlock at rank 3", shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Select chapter", shadowOf(dialog()).getTitle().toString());
        // The route itself refuses too, so the gate does not depend on the menu alone.
        JSONObject refused = post("/api/goout/departure", "{\"slot_id\":1,\"character_id\":1,\"stage_id\":1,"
                + "\"cost_time_slotno\":0,\"use_item\":false}");
        assertEquals("Outings unlock at player rank 3", refused.getString("error"));
    }

    @Test
    public void anOutingDepartsFinishesAndIsCollected() throws Exception {
        // pushPlayer writes the changed responses file before session() starts the server, so the
        // server starts with level 3.
        pushPlayer("level", 3);
        Activity activity = session();
        outings(activity);
        click("Slot 1: Empty");
        click("Ren");
        click("Park");
        click("30 min");
        press(AlertDialog.BUTTON_NEUTRAL);
        // The slot row now shows the character and the time left. The check uses startsWith
        // because the rest of the label is not pinned.
        assertTrue(String.valueOf(dialog().getListView().getAdapter().getItem(0)).startsWith("Slot 1: Ren — 30 min remaining"));
        click("Slot 1: Ren");
        // Paying to finish early makes the slot collectable right away. The free_cash_point
        // asserted at 138 is read after this charge.
        click("Finish now — 5");
        press(AlertDialog.BUTTON_POSITIVE);
        click("Slot 1: Ren — Ready to collect");
        // The reward summary is checked as exact text. The rank, currency and new talk entry
        // asserted below are read from the server afterwards.
        assertEquals("+50 coins\n+30 charm\nRank rewards: 1", shadowOf(dialog()).getMessage().toString());
        assertEquals(3, character(1).getInt("rank"));
        assertEquals(995, get("/offline/campaign").getJSONObject("stats").getInt("free_cash_point"));
        assertEquals(9001, get("/offline/save").getJSONObject("campaign").getJSONObject("roster")
                .getJSONArray("talk_info_list").getJSONObject(0).getInt("talk_id"));

        outings(activity);
        click("Slot 1: Empty");
        click("Mio");
        click("Harbor");
        click("60 min");
        press(AlertDialog.BUTTON_POSITIVE);
        click("Slot 1: Mio");
        click("Cancel outing");
        press(AlertDialog.BUTTON_POSITIVE);
        // Cancelling empties slot 1, which the outings route reports as character_id 0.
        assertEquals(0, get("/offline/outings").getJSONArray("slots").getJSONObject(0).getInt("character_id"));
    }

    @Test
    public void anOutingIsCollectedOnlyAfterItsTime() throws Exception {
        pushPlayer("level", 3);
        session();
        // Departs slot 2 directly over the route, bypassing the menu, with the same body the
        // refused call used in the first test.
        assertEquals("0", post("/api/goout/departure", "{\"slot_id\":2,\"character_id\":2,\"stage_id\":1,"
                + "\"cost_time_slotno\":0,\"use_item\":false}").getString("result_code"));
        // Collecting at once is refused because the outing's time has not run out.
        assertEquals("The outing has not finished yet", post("/api/goout/result", "{\"slot_id\":2}").getString("error"));
        final JSONObject request = new JSONObject().put("slot_id", 2);
        // Epoch seconds now plus 31 × 60 = 1860 seconds, one minute past a 30-minute outing.
        final long later = System.currentTimeMillis() / 1000L + 31 * 60;
        // transact passes the save, database and profile to apply. The asserts that follow read
        // the save over HTTP, so the changes made here are seen there.
        JSONObject collected = OfflineCampaign.transact(new OfflineCampaign.SavedTransaction() {
            @Override public JSONObject apply(JSONObject save, JSONObject database, JSONObject profile)
                    throws Exception {
                return OfflineOutings.applyCandidate(save, profile, "/api/goout/result", request, later);
            }
        });
        assertEquals(50, collected.getJSONObject("offline_rewards").getInt("coins"));
        assertEquals(2, character(2).getInt("rank"));
        // 5050 is the fresh session's 5000 coins (the Items menu test shows Coins ×5000) plus the
        // 50 just collected.
        assertEquals(5050, get("/offline/outings").getInt("coins"));
    }

    @Test
    public void touchesAndCostumes() throws Exception {
        session();
        // The first touch of character 1 at place 1 adds 5 charm. The repeat is reported
        // ineligible, and exp stays at 5, so it adds nothing.
        JSONObject touch = post("/api/character/touch", "{\"character_id\":1,\"place_id\":1}");
        assertEquals(5, touch.getInt("offline_charm_added"));
        JSONObject again = post("/api/character/touch", "{\"character_id\":1,\"place_id\":1}");
        assertFalse(again.getBoolean("offline_touch_eligible"));
        assertEquals(5, character(1).getInt("exp"));

        // Changing to hair 1102 succeeds and is saved. Asking for hair 1201 returns result code
        // "9001" instead of "0".
        assertEquals("0", post("/api/costume/change", "{\"character_id\":1,\"costume_hair_uid\":1102,"
                + "\"costume_body_uid\":2101}").getString("result_code"));
        assertEquals(1102, character(1).getInt("costume_hair_uid"));
        assertEquals("9001", post("/api/costume/change", "{\"character_id\":1,\"costume_hair_uid\":1201,"
                + "\"costume_body_uid\":2101}").getString("result_code"));
        // setstate records the isNew flag. The check at 190 expects it on the fifth entry of the
        // saved costume_list.
        assertEquals("0", post("/api/costume/setstate", "{\"costume_flag\":[{\"costume_uid\":1102,"
                + "\"costume_type\":1,\"isNew\":true}]}").getString("result_code"));
        assertTrue(get("/offline/save").getJSONObject("campaign").getJSONObject("roster")
                .getJSONArray("costume_list").getJSONObject(4).getBoolean("isNew"));
    }
}
