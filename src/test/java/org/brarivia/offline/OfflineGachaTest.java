/*
 * Covers the local card draw from the menu and from /offline/gachaDraw. A draw costs 500
 * free_cash_point and adds an owned card that appears in the roster and in the draw history. A
 * draw is keyed by client_draw_token, so a repeated token returns the first result instead of
 * drawing again. Too few coins refuse the draw with error FUNDS and leave the save unchanged.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J12: the local card draw. */
@RunWith(RobolectricTestRunner.class)
public class OfflineGachaTest {
    @Test
    public void drawingOneCardSpendsCoinsAndCountsTheMission() throws Exception {
        Activity activity = session();
        tap(activity, "Offline");
        click("Card draw");
        // The confirm dialog shows 1000 owned and 3 of 100 cards, and its positive button performs
        // the draw.
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("Owned: 1000\nCards: 3/100"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Local draw result", shadowOf(dialog()).getTitle().toString());
        JSONObject gacha = get("/offline/gacha");
        // 1000 minus the 500 draw cost leaves 500, and the owned count rises to 4.
        assertEquals(500, gacha.getInt("free_cash_point"));
        assertEquals(4, gacha.getInt("owned_count"));
        long owned = gacha.getJSONArray("history").getJSONObject(0).getLong("owned_id");
        assertTrue(get("/offline/roster").toString().contains("\"id\":" + owned + ","));
        // After the draw, the first pending present carries num 200.
        assertEquals(200, get("/offline/missions").getJSONArray("presents").getJSONObject(0)
                .getJSONObject("content").getInt("num"));
        // The server gasha list answers empty offline.
        assertEquals(0, post("/api/gasha/list", "{}").getJSONObject("replace").getJSONArray("gasha_list").length());

        tap(activity, "Offline");
        click("Card draw");
        // The neutral button leads to a list with Recent draw history, which names the drawn owned
        // id.
        press(AlertDialog.BUTTON_NEUTRAL);
        click("Recent draw history");
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("Owned ID: " + owned));
    }

    @Test
    public void theSameTokenDrawsOnce() throws Exception {
        session();
        String token = "{\"client_draw_token\":\"token-0123456789abcdef\"}";
        JSONObject first = post("/offline/gachaDraw", token);
        JSONObject again = post("/offline/gachaDraw", token);
        // The second post with the same token answers already_completed with the same owned id,
        // and both the coins and the draw count reflect a single draw.
        assertTrue(again.getBoolean("already_completed"));
        assertEquals(first.getJSONObject("draw").getLong("owned_id"), again.getJSONObject("draw").getLong("owned_id"));
        assertEquals(500, get("/offline/gacha").getInt("free_cash_point"));
        assertEquals(1, get("/offline/gacha").getInt("draw_count"));
    }

    @Test
    public void tooFewCoinsRefuseTheDraw() throws Exception {
        // 499 is one short of the 500 draw cost.
        pushPlayer("free_cash_point", 499);
        session();
        String save = get("/offline/save").getJSONObject("campaign").toString();
        assertEquals("FUNDS", post("/offline/gachaDraw", "{\"client_draw_token\":\"token-0123456789abcdef\"}")
                .getString("error_code"));
        assertEquals(save, get("/offline/save").getJSONObject("campaign").toString());
    }
}
