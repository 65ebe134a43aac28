/*
 * Checks that a won battle's drops are applied to the save once. start() reads the first story and
 * starts stage 10001021, and each test then posts a finish. With rival 1021 the drops arrive, and
 * a repeated finish replays them without changing the save. An unlisted rival is refused while the
 * battle stays pending. A dropped card with no inventory room becomes a present.
 */
package org.brarivia.offline;

import static org.brarivia.offline.OfflineTestSupport.get;
import static org.brarivia.offline.OfflineTestSupport.post;
import static org.brarivia.offline.OfflineTestSupport.pushPlayer;
import static org.brarivia.offline.OfflineTestSupport.readStory;
import static org.brarivia.offline.OfflineTestSupport.session;
import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J6: battle drops rolled from the bundled pools. */
@RunWith(RobolectricTestRunner.class)
public class OfflineDropsTest {
    /**
     * Winning finish naming rival 1021, which the tests expect stage 10001021 to accept.
     */
    private static final String WIN = "{\"battle_result\":0,\"rival_list\":[1021]}";

    private static void start() throws Exception {
        readStory(10001011);
        assertEquals("0", post("/api/stage/start", "{\"stage_id\":10001021,\"deck_id\":1}").getString("result_code"));
    }

    @Test
    public void aWonBattleGrantsDropsOnceAndReplays() throws Exception {
        session();
        start();
        JSONObject finish = post("/api/stage/finish", WIN);
        // Two rewards are reported, and the dropped card 10000011 is inserted, giving the roster
        // four cards.
        JSONArray rewards = finish.getJSONObject("respace").getJSONArray("battle_reward");
        assertEquals(2, rewards.length());
        assertEquals(10000011, finish.getJSONObject("insert").getJSONArray("card_list").getJSONObject(0).getInt("card_id"));
        assertEquals(4, get("/offline/roster").getJSONArray("cards").length());
        // The campaign save taken after the first finish must equal the one after the repeat, and
        // the repeat returns the same rewards.
        String save = get("/offline/save").getJSONObject("campaign").toString();
        assertEquals(rewards.toString(), post("/api/stage/finish", WIN).getJSONObject("respace")
                .getJSONArray("battle_reward").toString());
        assertEquals(save, get("/offline/save").getJSONObject("campaign").toString());
    }

    @Test
    public void anUnlistedRivalFailsTheFinishWithoutSaving() throws Exception {
        session();
        start();
        String save = get("/offline/save").getJSONObject("campaign").toString();
        // Rival 999 is refused and the save is unchanged; the battle is still pending, which is
        // why the normal finish afterwards answers 0.
        assertEquals("unsupported_offline_preview", post("/api/stage/finish",
                "{\"battle_result\":0,\"rival_list\":[999]}").getString("error"));
        assertEquals(save, get("/offline/save").getJSONObject("campaign").toString());
        assertEquals("0", post("/api/stage/finish", WIN).getString("result_code"));
    }

    @Test
    public void aDropTheInventoryCannotHoldBecomesAPresent() throws Exception {
        // With max_card_available pushed to 3, the dropped card has no room, so its present id
        // appears in offline_overflow_present_ids and as the first pending present, whose content
        // id is 10000011.
        pushPlayer("max_card_available", 3);
        session();
        start();
        JSONObject finish = post("/api/stage/finish", WIN);
        long present = finish.getJSONObject("respace").getJSONArray("offline_overflow_present_ids").getLong(0);
        JSONObject pending = get("/offline/missions").getJSONArray("presents").getJSONObject(0);
        assertEquals(present, pending.getLong("id"));
        assertEquals(10000011, pending.getJSONObject("content").getInt("id"));
    }
}
