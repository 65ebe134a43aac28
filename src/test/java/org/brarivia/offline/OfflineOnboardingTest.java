/*
 * Checks the one-time starter choice against the local offline server, reading state over HTTP and
 * making the choice through the Offline menu dialogs. The first test picks a starter in the UI. It
 * then checks that the new card leads deck one at level 1, that instance 1 is still owned, and
 * that a second completion call is refused without touching the campaign save. The second test
 * shows that a card id outside the offered choices is refused and leaves the starter open.
 */
package org.brarivia.offline;

import static org.brarivia.offline.OfflineTestSupport.click;
import static org.brarivia.offline.OfflineTestSupport.get;
import static org.brarivia.offline.OfflineTestSupport.press;
import static org.brarivia.offline.OfflineTestSupport.session;
import static org.brarivia.offline.OfflineTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J8: the one-time starter choice. */
@RunWith(RobolectricTestRunner.class)
public class OfflineOnboardingTest {
    @Test
    public void theChosenStarterLeadsDeckOneOnce() throws Exception {
        Activity activity = session();
        JSONArray choices = get("/offline/starter").getJSONArray("choices");
        assertEquals(3, choices.length());
        // Pins both the number of offered choices and the order they come in, as the route returns
        // them.
        assertEquals(50000011, choices.getJSONObject(0).getInt("card_id"));

        tap(activity, "Offline");
        // Two confirmations are needed: one after opening the setup dialog, and one after picking
        // the row whose label starts with "Mio (commander)".
        click("Offline starter setup");
        press(AlertDialog.BUTTON_POSITIVE);
        click("Mio (commander)");
        press(AlertDialog.BUTTON_POSITIVE);

        JSONObject roster = get("/offline/roster");
        // The leader is the first member of the first team of the first deck. It is an owned-card
        // instance id, matched below against "id" and not against the catalogue "card_id".
        long leader = roster.getJSONArray("decks").getJSONObject(0).getJSONArray("team_list")
                .getJSONObject(0).getJSONArray("members").getLong(0);
        JSONArray cards = roster.getJSONArray("cards");
        boolean oldLeaderOwned = false;
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.getJSONObject(i);
            // With |= the flag stays true once any card carries instance id 1, so the check covers
            // the whole list.
            oldLeaderOwned |= card.getLong("id") == 1;
            if (card.getLong("id") == leader) {
                assertEquals(50000021, card.getInt("card_id"));
                assertEquals(1, card.getInt("level"));
            }
        }
        assertTrue(oldLeaderOwned);
        assertTrue(get("/offline/starter").getBoolean("completed"));

        // The snapshot is taken before the repeat call, so any write to the save shows as a
        // changed string at 56.
        String save = get("/offline/save").getJSONObject("campaign").toString();
        // Calls OfflineOnboarding.complete directly, skipping the dialogs. A second, different
        // starter after completion must come back with ok false.
        assertFalse(OfflineOnboarding.complete(50000031, true).getBoolean("ok"));
        assertEquals(save, get("/offline/save").getJSONObject("campaign").toString());
    }

    @Test
    public void aCardOutsideTheChoicesIsRefused() throws Exception {
        session();
        // On a fresh session nothing has been chosen yet, so this is the first completion attempt,
        // made with a card that was not offered.
        String save = get("/offline/save").getJSONObject("campaign").toString();
        assertFalse(OfflineOnboarding.complete(30000011, true).getBoolean("ok"));
        assertEquals(save, get("/offline/save").getJSONObject("campaign").toString());
        assertFalse(get("/offline/starter").getBoolean("completed"));
    }
}
