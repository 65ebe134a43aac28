/*
 * Drives the offline training and recovered-collection extras through the menu and through
 * OfflineCampaign directly. Training raises card levels and keeps a backup count that undo uses to
 * restore them. Collection additions add cards or tanks that a later undo removes. The second test
 * checks that adding the same card twice keeps one copy, and that undo still removes a card after
 * it was trained and then enhanced by request.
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

/** J18: offline training and the recovered collection. */
@RunWith(RobolectricTestRunner.class)
public class OfflineExtrasTest {
    /**
     * Levels of the roster's cards in roster order, joined with spaces and trimmed, for example "1
     * 4 1".
     */
    private static String levels() throws Exception {
        JSONArray cards = get("/offline/roster").getJSONArray("cards");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < cards.length(); i++) out.append(cards.getJSONObject(i).getInt("level")).append(' ');
        return out.toString().trim();
    }

    /**
     * Each extras submenu is reached from the Offline menu, so every step reopens the menus from
     * the top.
     */
    private static void extras(Activity activity, String which) {
        tap(activity, "Offline");
        click("Local preservation extras");
        click(which);
    }

    @Test
    public void trainingAndTheCollectionAreAddedAndUndone() throws Exception {
        Activity activity = session();
        // Training Mio to level 4 changes only the second card.
        extras(activity, "Offline training");
        click("Mio");
        click("Lv.4");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1 4 1", levels());
        extras(activity, "Offline training");
        // Training all cards to 5 lifts every card, and the backup count is 3 even though Mio was
        // trained twice.
        click("Train all owned cards");
        click("Lv.5");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("5 5 5", levels());
        assertEquals(3, get("/offline/roster").getInt("training_backup_count"));
        extras(activity, "Offline training");
        // The undo label includes the backup count, and undo returns every card to level 1.
        click("Undo offline training (3)");
        assertEquals("1 1 1", levels());

        extras(activity, "Recovered collection");
        // The recovered card lands as the fourth card and the medium tank as the second tank.
        click("Add a recovered card");
        click("Mio (cadet)  2★");
        press(AlertDialog.BUTTON_POSITIVE);
        extras(activity, "Recovered collection");
        click("Add a recovered tank");
        click("Medium tank");
        press(AlertDialog.BUTTON_POSITIVE);
        JSONObject roster = get("/offline/roster");
        assertEquals(20000021, roster.getJSONArray("cards").getJSONObject(3).getInt("card_id"));
        assertEquals(2, roster.getJSONArray("tanks").getJSONObject(1).getInt("tank_id"));
        extras(activity, "Recovered collection");
        click("About this local collection");
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("An optional local preservation feature"));
        extras(activity, "Recovered collection");
        // Undoing the additions brings the roster back to three cards and one tank.
        click("Undo collection additions");
        press(AlertDialog.BUTTON_POSITIVE);
        roster = get("/offline/roster");
        assertEquals(3, roster.getJSONArray("cards").length());
        assertEquals(1, roster.getJSONArray("tanks").length());
    }

    @Test
    public void aCardIsAddedOnceAndUndoRemovesItAfterAnUpgrade() throws Exception {
        session();
        // Adding the same card again reports added false and returns the existing id rather than
        // creating a second copy.
        long id = OfflineCampaign.addRecoveredCard(20000021).getLong("id");
        JSONObject again = OfflineCampaign.addRecoveredCard(20000021);
        assertFalse(again.getBoolean("added"));
        assertEquals(id, again.getLong("id"));
        // Training and then enhancing by request leaves training_backup_count at 0; undoing the
        // collection still removes the card, with nothing skipped.
        assertTrue(OfflineCampaign.offlineTrainCard(id, 3).getBoolean("ok"));
        assertEquals("0", post("/api/card/enhance", "{\"base_user_card_id\":" + id
                + ",\"material_item_list\":[{\"item_id\":11001,\"value\":1}]}").getString("result_code"));
        assertEquals(0, get("/offline/roster").getInt("training_backup_count"));
        JSONObject undo = OfflineCampaign.undoRecoveredCollection();
        assertEquals(1, undo.getInt("removed_cards"));
        assertEquals(0, undo.getInt("skipped"));
        assertEquals(3, get("/offline/roster").getJSONArray("cards").length());
    }
}
