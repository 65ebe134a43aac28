/*
 * Opens the tutorial guide from the Offline menu and walks through its gallery. The page list
 * loads 36 entries, and page 1 shows two regions in English. The language toggle and the next
 * button change the caption, and back is consumed by the open page before the list shows again.
 * The guide loads its assets off the main thread, so settle polls a condition while idling the
 * main looper. Private state is read by reflection.
 */
package org.brarivia.offline;

import static org.brarivia.offline.OfflineTestSupport.click;
import static org.brarivia.offline.OfflineTestSupport.session;
import static org.brarivia.offline.OfflineTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** J17: the tutorial guide. */
@RunWith(RobolectricTestRunner.class)
public class OfflineGuideTest {
    /**
     * Reads a declared field of type, private or not; pass a null owner for a static field.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * OfflineGuide's static current gallery, which is null once the guide is closed.
     */
    private static Object gallery() throws Exception {
        return field(null, OfflineGuide.class, "current");
    }

    /**
     * Depth-first search from view for the first match of type. A null text accepts any view of
     * that type; otherwise only a TextView whose text equals it matches.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || (view instanceof TextView
                && text.equals(((TextView) view).getText().toString())))) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Decor view of the latest dialog, the window the guide opens in.
     */
    private static View root() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Waits for the guide's asset thread, running what it posts back. */
    private static void settle(java.util.function.BooleanSupplier done) throws Exception {
        // Up to 300 rounds of 10 ms, about 3 seconds, then the test fails if the condition is
        // still false.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Clicks the TextView with exactly this text, then runs what the click posted to the main
     * looper.
     */
    private static void press(String text) {
        find(root(), TextView.class, text).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void guidePagesShowWithEnglishRegionsAndToggle() throws Exception {
        Activity activity = session();
        tap(activity, "Offline");
        click("Tutorial guide");
        final ListView list = find(root(), ListView.class, null);
        // Waits until the adapter exists and lists all 36 pages.
        settle(() -> list.getAdapter() != null && list.getAdapter().getCount() == 36);
        assertEquals("1.  Card basics", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        // The gallery's image view, whose regions list and english flag are read below.
        final ImageView image = (ImageView) field(gallery(), gallery().getClass(), "image");
        settle(() -> image.getDrawable() != null);
        assertEquals(2, ((List<?>) field(image, image.getClass(), "regions")).size());
        assertTrue((Boolean) field(image, image.getClass(), "english"));
        assertNotNull(find(root(), TextView.class, "1 / 36  ·  Card basics"));

        // The toggle switches the caption to Japanese; the next button moves to page 2 and loads
        // its image.
        press("EN → JA");
        assertFalse((Boolean) field(image, image.getClass(), "english"));
        assertNotNull(find(root(), TextView.class, "1 / 36  ·  カードの基本"));
        press("次へ");
        settle(() -> image.getDrawable() != null);
        assertNotNull(find(root(), TextView.class, "2 / 36  ·  限界突破の素材"));

        // consumeBack returns true while a page is open; releaseBack then returns true and the
        // list is visible again.
        assertTrue(OfflineGuide.consumeBack());
        ShadowLooper.idleMainLooper();
        assertTrue(OfflineGuide.releaseBack());
        assertEquals(View.VISIBLE, list.getVisibility());
        // Closing with × clears the static current gallery.
        press("×");
        assertNull(gallery());
    }
}
