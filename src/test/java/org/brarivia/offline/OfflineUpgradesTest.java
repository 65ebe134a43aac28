/*
 * Runs upgrades through the Offline → Upgrades menus and the raw routes, and reads the results
 * from /offline/roster and /offline/campaign. The first test chains every upgrade kind on the same
 * few cards and one tank, checking levels, item counts and the final coin total. The second shows
 * that refused requests leave the campaign save unchanged, while a valid tank request still
 * succeeds. The third checks the Items & materials summary and that closing it returns to the
 * Upgrades menu.
 */
package org.brarivia.offline;

import static org.brarivia.offline.OfflineTestSupport.click;
import static org.brarivia.offline.OfflineTestSupport.dialog;
import static org.brarivia.offline.OfflineTestSupport.get;
import static org.brarivia.offline.OfflineTestSupport.post;
import static org.brarivia.offline.OfflineTestSupport.press;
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

/** J9 upgrades through the menus, J13 Items & materials. */
@RunWith(RobolectricTestRunner.class)
public class OfflineUpgradesTest {
    /**
     * Finds an owned card or tank by instance id in the roster list named by list, or returns
     * null. That null lets the fusion step check that the consumed card is gone.
     */
    private static JSONObject owned(String list, long id) throws Exception {
        JSONArray rows = get("/offline/roster").getJSONArray(list);
        for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).getLong("id") == id) return rows.getJSONObject(i);
        return null;
    }

    /**
     * Returns the item's count, or 0 when it is absent, so a used-up item reads 0 whether it was
     * removed or kept at zero.
     */
    private static int item(int itemId) throws Exception {
        JSONArray items = get("/offline/campaign").getJSONObject("stats").getJSONArray("item_list");
        for (int i = 0; i < items.length(); i++)
            if (items.getJSONObject(i).getInt("item_id") == itemId) return items.getJSONObject(i).getInt("value");
        return 0;
    }

    /**
     * The target is matched by prefix against labels that include star, name, level and instance
     * number. The labels are rebuilt from the save, so later calls name the new level.
     */
    private static void upgrade(Activity activity, String kind, String target) {
        tap(activity, "Offline");
        click("Upgrades");
        click(kind);
        click(target);
    }

    /**
     * Picks a material row, then presses the positive and the neutral button of the dialogs that
     * follow.
     */
    private static void material(String name) {
        click(name);
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_NEUTRAL);
    }

    /**
     * Each apply is checked by the title of the result dialog.
     */
    private static void apply() {
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Upgrade complete", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void everyUpgradeKindSpendsAndChanges() throws Exception {
        Activity activity = session();
        upgrade(activity, "Training", "★3 Ren  Lv.1  #1");
        material("Training ticket");
        apply();
        // One pass of training takes card 1 from level 1 to 5, and ticket 11001 drops from 5 to 4.
        assertEquals(5, owned("cards", 1).getInt("level"));
        assertEquals(4, item(11001));
        upgrade(activity, "Limit Break", "★3 Ren  Lv.5  #1");
        apply();
        assertEquals(1, owned("cards", 1).getInt("limit_break_level"));
        upgrade(activity, "Training", "★3 Ren  Lv.5  #1");
        material("Training ticket");
        apply();
        assertEquals(10, owned("cards", 1).getInt("level"));
        upgrade(activity, "Evolution", "★3 Ren  Lv.10  #1");
        apply();
        // Evolution keeps instance 1 but changes its catalogue card_id.
        assertEquals(30000012, owned("cards", 1).getInt("card_id"));
        assertEquals(0, item(11001));

        upgrade(activity, "Skill Upgrade", "★3 Mio  Lv.1  #2");
        click("Skill 1  Lv.1 → 2");
        material("Skill notes");
        apply();
        assertEquals(2, owned("cards", 2).getInt("skill_1_level"));
        assertEquals(4, item(14001));
        upgrade(activity, "Card Fusion", "★3 Ren (evolved)  Lv.10  #1");
        // Card 4 is consumed into card 1: luck rises to 2 and card 4 leaves the roster.
        click("★3 Ren  Lv.1  #4");
        press(AlertDialog.BUTTON_POSITIVE);
        apply();
        assertEquals(2, owned("cards", 1).getInt("luck_level"));
        assertEquals(null, owned("cards", 4));
        upgrade(activity, "Tank Grade Up", "Light tank  Grade 1  #3");
        apply();
        assertEquals(2, owned("tanks", 3).getInt("level"));
        assertEquals(3, item(12001));
        // The listed charges total 850, so the 5000 starting coins should end at 4150.
        assertEquals(5000 - 50 - 100 - 50 - 300 - 50 - 100 - 200, item(10000));
    }

    @Test
    public void upgradeRoutesRefuseWhatTheRulesForbid() throws Exception {
        session();
        String save = get("/offline/save").getJSONObject("campaign").toString();
        // Asks for 6 training tickets when 5 are owned. quote reports it unaffordable, and the
        // route refuses with "9001".
        String tooMany = "{\"base_user_card_id\":1,\"material_item_list\":[{\"item_id\":11001,\"value\":6}]}";
        assertFalse(OfflineUpgrades.quote("/api/card/enhance", new JSONObject(tooMany)).getBoolean("affordable"));
        assertEquals("9001", post("/api/card/enhance", tooMany).getString("result_code"));
        // Consuming card 1 into card 2 is refused with the locked-or-assigned message.
        JSONObject fusion = post("/api/card/reinforcement", "{\"base_user_card_id\":2,\"material_card_ids\":[1]}");
        assertEquals("Locked or assigned cards cannot be consumed", fusion.getString("error"));
        // Neither refusal changed the save.
        assertEquals(save, get("/offline/save").getJSONObject("campaign").toString());
        // The tank request comes after the snapshot, so its success does not affect the comparison
        // above.
        assertEquals("0", post("/api/tank/reinforcement",
                "{\"tank_id\":3,\"item_list\":[{\"item_id\":12001,\"value\":2}]}").getString("result_code"));
    }

    @Test
    public void itemsMenuListsNamesAndCounts() throws Exception {
        Activity activity = session();
        tap(activity, "Offline");
        click("Items & materials");
        String text = shadowOf(dialog()).getMessage().toString();
        // The summary text shows item names with counts, such as Coins ×5000 and Training ticket
        // ×5.
        assertTrue(text.contains("Coins ×5000") && text.contains("Training ticket ×5"));
        press(AlertDialog.BUTTON_POSITIVE);
        // Dismissing the summary returns to the Upgrades dialog, not to the top menu.
        assertEquals("Upgrades", shadowOf(dialog()).getTitle().toString());
    }
}
