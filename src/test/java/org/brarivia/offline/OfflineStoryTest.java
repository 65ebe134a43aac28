/*
 * Tests the story archive and reader by searching the activity's view tree for TextViews with
 * exact text, and by driving dialogs through OfflineTestSupport. ready starts a session, waits for
 * the archive that loads in the background, and requires three available entries. The tests cover:
 * listing and reading an episode, its log, auto advance, switching language, and skipping, which
 * stores a read flag in shared preferences. They also cover keeping progress when the reader is
 * closed, and that stage talk is accepted only after the reader was completed, not just closed.
 */
package org.brarivia.offline;

import static org.brarivia.offline.OfflineTestSupport.click;
import static org.brarivia.offline.OfflineTestSupport.dialog;
import static org.brarivia.offline.OfflineTestSupport.post;
import static org.brarivia.offline.OfflineTestSupport.press;
import static org.brarivia.offline.OfflineTestSupport.session;
import static org.brarivia.offline.OfflineTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** J16: the story archive and reader. */
@RunWith(RobolectricTestRunner.class)
public class OfflineStoryTest {
    /**
     * Every test starts here, so each one sees a fresh session with the archive already loaded.
     */
    private static Activity ready() throws Exception {
        Activity activity = session();
        OfflineTestSupport.awaitStory();
        assertEquals(3, OfflineStory.availableCount());
        return activity;
    }

    /** The reader's view showing exactly this text, or null. */
    private static TextView shown(View view, String text) {
        // Matches the whole text exactly, unlike click's prefix match. The search goes depth-first
        // in child order and returns the first match.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = shown(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static TextView shown(Activity activity, String text) {
        // Idling first lets posted UI updates reach the views before they are searched.
        ShadowLooper.idleMainLooper();
        return shown(activity.findViewById(android.R.id.content), text);
    }

    private static void tapView(Activity activity, String text) {
        TextView view = shown(activity, text);
        assertNotNull("Not shown: " + text, view);
        // The click is followed by idling so the reader's response is drawn before the next
        // lookup.
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String log() {
        // Expects the top dialog's custom view to be a ScrollView whose first child is the
        // TextView holding the log.
        ScrollView scroll = (ScrollView) shadowOf(dialog()).getView();
        return ((TextView) scroll.getChildAt(0)).getText().toString();
    }

    @Test
    public void theArchiveReaderAdvancesLogsAndCompletes() throws Exception {
        Activity activity = ready();
        // A section marked complete that has no lines is not offered, as the native path refuses it.
        Field talks = OfflineStory.class.getDeclaredField("talks");
        // Reflection puts a completed section with no lines into the private static talks map. It
        // is removed at 337 because start() resets only current and backConsumed, so the entry
        // would otherwise outlast this test.
        talks.setAccessible(true);
        ((JSONObject) talks.get(null)).put("1003", new JSONObject().put("id", 1003).put("complete", true)
                .put("title_en", "Unfinished"));
        tap(activity, "Offline");
        click("Story archive");
        ((JSONObject) talks.get(null)).remove("1003");
        // Still three rows, so the injected section was not offered.
        assertEquals(3, dialog().getListView().getAdapter().getCount());
        assertEquals("Episode 1  Departure", dialog().getListView().getAdapter().getItem(0));
        assertEquals("Episode 2  After the Sortie  ·  After battle", dialog().getListView().getAdapter().getItem(1));
        click("Episode 1");
        assertNotNull(shown(activity, "Departure"));
        // Tapping the line advances it. The log then holds both lines, each as speaker name, text
        // and a blank line.
        tapView(activity, "Morning at the park. The tanks are ready.");
        tapView(activity, "Log");
        assertEquals("Ren\nMorning at the park. The tanks are ready.\n\nMio\nThen let's move out, Ren!\n\n", log());
        press(AlertDialog.BUTTON_POSITIVE);

        tapView(activity, "Auto");
        // Moves the looper clock 2.9 seconds so auto mode reaches the next line without a tap.
        ShadowLooper.idleMainLooper(2900, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNotNull(shown(activity, "Deck one, follow me."));
        tapView(activity, "EN");
        click("日本語");
        // After the switch the same line appears in Japanese, and the reader's buttons use
        // Japanese labels such as スキップ.
        assertNotNull(shown(activity, "第1部隊、ついてきて。"));
        tapView(activity, "スキップ");
        // Confirming the skip closes the reader and stores read.1001 as true in the reader's
        // preferences.
        press(AlertDialog.BUTTON_POSITIVE);
        assertNull(shown(activity, "第1部隊、ついてきて。"));
        assertTrue(activity.getSharedPreferences("brarivia_story_reader", Context.MODE_PRIVATE)
                .getBoolean("read.1001", false));
    }

    @Test
    public void progressIsKeptWhenTheReaderIsClosed() throws Exception {
        Activity activity = ready();
        OfflineStory.showLibrary(activity);
        click("Ren  Meet Ren");
        tapView(activity, "I'm Ren, commander of Deck 1.");
        tapView(activity, "EN");
        // Closes through the EN menu while on the second line. Reopening the same entry at 372
        // resumes on that line.
        click("Close story");
        assertNull(shown(activity, "I like long drives in the light tank."));
        OfflineStory.showLibrary(activity);
        click("Ren  Meet Ren");
        assertNotNull(shown(activity, "I like long drives in the light tank."));
    }

    @Test
    public void onlyACompletedReaderAuthorizesStageTalk() throws Exception {
        Activity activity = ready();
        // Opens the reader the way the game would and checks the call reports success. Closing it
        // without finishing leaves stage talk refused.
        assertTrue(OfflineStory.showFromNative(7, 10001011, 1001, 0));
        tapView(activity, "EN");
        click("Close story");
        assertEquals("unsupported_offline_preview", post("/api/stage/talk", "{\"stage_id\":10001011}").getString("error"));

        assertTrue(OfflineStory.showFromNative(8, 10001011, 1001, 0));
        tapView(activity, "Skip");
        press(AlertDialog.BUTTON_POSITIVE);
        // Only after skip is confirmed does stage talk succeed. The next stage id then appears in
        // the first chapter's normal_open list.
        assertEquals("0", post("/api/stage/talk", "{\"stage_id\":10001011}").getString("result_code"));
        assertTrue(OfflineTestSupport.get("/offline/campaign").getJSONArray("chapters").getJSONObject(0)
                .getJSONArray("normal_open").toString().contains("10001021"));
    }
}
