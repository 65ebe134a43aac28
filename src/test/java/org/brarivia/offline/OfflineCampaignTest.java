/*
 * Exercises the offline campaign through the request helpers and through the offline menus. Each
 * test begins with session(). Reading story 10001011 is what lets stage 10001021 start, as
 * campaignRulesHold shows by starting before and after the read. The tests then post stage start
 * and finish requests and check the stats, roster and campaign snapshots. The helpers below read
 * those snapshots: stats from /offline/campaign, team members from the first deck in
 * /offline/roster, and the rows of whichever list dialog is open. The menu tests navigate by
 * clicking row labels, so every label compared here must match the menu text exactly.
 */
package org.brarivia.offline;

import static org.brarivia.offline.OfflineTestSupport.battle;
import static org.brarivia.offline.OfflineTestSupport.click;
import static org.brarivia.offline.OfflineTestSupport.dialog;
import static org.brarivia.offline.OfflineTestSupport.get;
import static org.brarivia.offline.OfflineTestSupport.post;
import static org.brarivia.offline.OfflineTestSupport.readStory;
import static org.brarivia.offline.OfflineTestSupport.session;
import static org.brarivia.offline.OfflineTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListAdapter;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** J5 campaign routes, J15 the Campaign menu, J14 Formation. */
@RunWith(RobolectricTestRunner.class)
public class OfflineCampaignTest {
    /**
     * Finish body with battle_result 0, which the first test expects to clear the stage and raise
     * the level to 2.
     */
    private static final String WIN_IN_100_SECONDS = "{\"battle_result\":0,\"challenge_list\":[1,0,0,0,0,0,0,0,0,100,0]}";

    private static JSONObject stats() throws Exception {
        return get("/offline/campaign").getJSONObject("stats");
    }

    /**
     * teamId is 1-based: team(1) reads team_list index 0 of the first deck and returns its
     * six-slot members array.
     */
    private static JSONArray team(int teamId) throws Exception {
        return get("/offline/roster").getJSONArray("decks").getJSONObject(0).getJSONArray("team_list")
                .getJSONObject(teamId - 1).getJSONArray("members");
    }

    /**
     * Appends every adapter item followed by '|', so a dialog with rows A and B gives "A|B|"; the
     * exact strings the menu tests compare include that trailing bar.
     */
    private static String rows() {
        ListAdapter adapter = dialog().getListView().getAdapter();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) text.append(adapter.getItem(i)).append('|');
        return text.toString();
    }

    @Test
    public void aBattleFoughtByHttpClearsAndLevelsUp() throws Exception {
        session();
        // Before any battle there are two chapters, and the first has one normal stage open.
        JSONArray chapters = post("/api/chapter/list", "{}").getJSONObject("replace").getJSONArray("chapter_list");
        assertEquals(2, chapters.length());
        assertEquals(1, chapters.getJSONObject(0).getJSONArray("normal_stage_list").length());
        assertEquals(1, post("/api/stage/list", "{}").getJSONObject("replace").getJSONArray("stage_list").length());
        // No friend teams are offered offline for this stage.
        assertEquals(0, post("/api/stage/friendteamlist", "{\"stage_id\":10001011}")
                .getJSONObject("replace").getJSONArray("friend_team_list").length());
        readStory(10001011);

        // A start with battle_mode 0 echoes the stage id under respace and takes stamina, which
        // reads 15 afterwards.
        JSONObject start = post("/api/stage/start", "{\"stage_id\":10001021,\"deck_id\":1,\"battle_mode\":0}");
        assertEquals(10001021, start.getJSONObject("respace").getInt("stage_id"));
        assertEquals(15, stats().getInt("stamina"));
        JSONObject finish = post("/api/stage/finish", WIN_IN_100_SECONDS);
        assertEquals("0", finish.getString("result_code"));
        assertTrue(finish.getJSONObject("replace").getJSONObject("stage").getBoolean("is_cleared"));
        // The won finish reports level 2 under update; stats then show free_cash_point 1080 and
        // stamina 21, and chapter 1 has three normal stages open.
        assertEquals(2, finish.getJSONObject("update").getInt("level"));
        JSONObject stats = stats();
        assertEquals(1080, stats.getInt("free_cash_point"));
        assertEquals(21, stats.getInt("stamina"));
        assertEquals(3, get("/offline/campaign").getJSONArray("chapters").getJSONObject(0)
                .getJSONArray("normal_open").length());

        // Re-parsing the deck's string gives a separate object to edit, and the request body is
        // built from that edited copy.
        JSONObject teams = new JSONObject(get("/offline/roster").getJSONArray("decks").getJSONObject(0).toString());
        // Swaps the first two seats of team 1 so the saved order can be checked afterwards.
        teams.getJSONArray("team_list").getJSONObject(0).put("members", new JSONArray("[2,1,0,0,0,0]"));
        JSONObject set = post("/api/team/set", "{\"deck_id\":1,\"team_info\":" + teams.getJSONArray("team_list") + "}");
        assertEquals("0", set.getString("result_code"));
        assertEquals(2, team(1).getLong(0));
        // An empty team_info list is refused with result code 9001.
        assertEquals("9001", post("/api/team/set", "{\"deck_id\":1,\"team_info\":[]}").getString("result_code"));
    }

    @Test
    public void campaignRulesHold() throws Exception {
        session();
        // Before the story is read, starting 10001021 is refused with unsupported_offline_preview,
        // and stamina stays at 20.
        assertEquals("unsupported_offline_preview", post("/api/stage/start",
                "{\"stage_id\":10001021,\"deck_id\":1}").getString("error"));
        assertEquals(20, stats().getInt("stamina"));
        readStory(10001011);
        // battle(10001021, 0) runs that stage to a finish, after which 10001041 can start.
        battle(10001021, 0);
        JSONObject first = post("/api/stage/start", "{\"stage_id\":10001041,\"deck_id\":1}");
        // Repeating the same start while it is pending returns exactly the same JSON.
        assertEquals(first.toString(), post("/api/stage/start", "{\"stage_id\":10001041,\"deck_id\":1}").toString());
        // A different stage is refused while a battle is pending, and the detail text gives the
        // reason.
        assertTrue(post("/api/stage/start", "{\"stage_id\":10001021,\"deck_id\":1}")
                .getString("detail").contains("Another local battle is pending"));
        // Finishing with battle_result 1 ends the pending battle; chapter 1 hard mode and chapter
        // 2 both stay locked afterwards.
        post("/api/stage/finish", "{\"battle_result\":1}");
        JSONObject chapter = get("/offline/campaign").getJSONArray("chapters").getJSONObject(0);
        assertTrue(chapter.getBoolean("hard_locked"));
        assertTrue(get("/offline/campaign").getJSONArray("chapters").getJSONObject(1).getBoolean("locked"));
    }

    @Test
    public void tooLittleStaminaAnswersResultCodeTwo() throws Exception {
        // Stamina is pushed to 3 before session(), so starting 10001021 answers result code 2,
        // stamina is untouched and no battle is left pending.
        OfflineTestSupport.pushPlayer("stamina", 3);
        session();
        readStory(10001011);
        assertEquals("2", post("/api/stage/start", "{\"stage_id\":10001021,\"deck_id\":1}").getString("result_code"));
        assertEquals(3, stats().getInt("stamina"));
        assertFalse(get("/offline/roster").getBoolean("pending_battle"));
    }

    @Test
    public void campaignMenuShowsChaptersAndHandsOverToTheEngine() throws Exception {
        Activity activity = session();
        tap(activity, "Offline");
        click("Campaign");
        // The locked second chapter's label starts with a lock glyph. Clicking it shows an
        // explanation instead of opening it. The parenthesised figure reads 0 before the story is
        // read.
        assertEquals("Chapter 1  First Sortie  (0)|🔒 Chapter 2  The Harbor  (0)|", rows());
        click("🔒 Chapter 2");
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Complete the preceding chapter"));
        // The message dialog replaced the list, so the chapter list is reopened directly.
        OfflineMenus.showChapters(activity);
        click("Chapter 1");
        // Hard is shown locked, and clicking it explains that required stages must be cleared
        // first.
        assertEquals("Normal|Hard 🔒|", rows());
        click("Hard");
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Clear the required"));

        readStory(10001011);
        OfflineMenus.showChapters(activity);
        click("Chapter 1");
        // Clearing the log makes the first BrariviaStory entry read below the one written by
        // clicking Normal.
        ShadowLog.clear();
        click("Normal");
        // Under Robolectric the handover to the story engine logs this message instead of opening
        // a scene.
        assertEquals("Chapter scene bridge unavailable", ShadowLog.getLogsForTag("BrariviaStory").get(0).msg);
        OfflineMenus.showChapters(activity);
        // After the story read, the chapter 1 figure reads 1.
        assertTrue(rows().startsWith("Chapter 1  First Sortie  (1)"));
    }

    @Test
    public void formationMenuSeatsMovesAndSaves() throws Exception {
        Activity activity = session();
        OfflineMenus.showOwnedCards(activity);
        // One row per owned card, including two Ren copies.
        assertEquals("Ren  3★  Lv.1|Mio  3★  Lv.1|Ren  3★  Lv.1|", rows());

        tap(activity, "Offline");
        click("Formation");
        click("Deck 1");
        click("Team 1  Crew 2");
        click("Seat 2: Mio");
        // Choosing Empty seat clears seat 2, leaving card 1 alone in slot 0; seating Mio again
        // puts 2 back in slot 1.
        click("Empty seat");
        assertEquals("[1,0,0,0,0,0]", team(1).toString());
        click("Seat 2: Empty");
        click("Mio");
        assertEquals("[1,2,0,0,0,0]", team(1).toString());
        // Moving team 1 onto the empty team 2 leaves team 1 all zeros and gives team 2 the old
        // members.
        click("Move / swap entire team");
        click("Team 2");
        assertEquals("[0,0,0,0,0,0]", team(1).toString());
        assertEquals("[1,2,0,0,0,0]", team(2).toString());
        click("Team 2  Crew 2");
        // Choosing No tank sets tank_id to 0 and also empties that team's members, as the checks
        // below confirm.
        click("Change tank");
        click("No tank");
        JSONObject cleared = get("/offline/roster").getJSONArray("decks").getJSONObject(0)
                .getJSONArray("team_list").getJSONObject(1);
        assertEquals(0, cleared.getLong("tank_id"));
        assertEquals("[0,0,0,0,0,0]", cleared.getJSONArray("members").toString());
    }
}
