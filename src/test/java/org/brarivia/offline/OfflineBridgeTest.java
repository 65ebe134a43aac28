/*
 * Drives the local bridge server and the activity UI through OfflineTestSupport, which provides
 * start, session, the HTTP helpers and the dialog taps. The tests cover startup health, malformed
 * and oversized requests, the bootstrap API answers built from the local profile, language choice
 * and how it is stored, save export, the one-time profile import, and the engine's native entry
 * points into menus and back handling. Replies are checked by their JSON error name and by the
 * status the helper records.
 */
package org.brarivia.offline;

import static org.brarivia.offline.OfflineTestSupport.click;
import static org.brarivia.offline.OfflineTestSupport.dialog;
import static org.brarivia.offline.OfflineTestSupport.get;
import static org.brarivia.offline.OfflineTestSupport.post;
import static org.brarivia.offline.OfflineTestSupport.press;
import static org.brarivia.offline.OfflineTestSupport.request;
import static org.brarivia.offline.OfflineTestSupport.session;
import static org.brarivia.offline.OfflineTestSupport.start;
import static org.brarivia.offline.OfflineTestSupport.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The jobs of OfflineBridge itself: J1, J2, J3, J19, J21, J22, J24. */
@RunWith(RobolectricTestRunner.class)
public class OfflineBridgeTest {
    /**
     * File name of the encrypted save in the app's files directory.
     */
    private static final String SAVE = "66a831e644e1404cc5064389c9919a28";

    /** One raw exchange, for requests HttpURLConnection will not send. */
    private static String raw(String text) throws Exception {
        // Connects to the bridge's fixed port and reads until the server closes the connection, so
        // this returns only once the server has closed it.
        Socket socket = new Socket("127.0.0.1", 18765);
        socket.getOutputStream().write(text.getBytes("UTF-8"));
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int read; (read = in.read()) != -1;) out.write(read);
        socket.close();
        return out.toString("UTF-8");
    }

    @Test
    public void startPreparesEverything() throws Exception {
        Activity activity = start();
        Context context = RuntimeEnvironment.getApplication();
        OfflineTestSupport.awaitStory();
        JSONObject health = get("/health");
        // Health reports readiness flags, and the economy assertion prints economy_error as its
        // failure message.
        assertEquals(3, health.getInt("story_sections"));
        assertTrue(health.getBoolean("ok"));
        assertTrue(health.getBoolean("campaign_available"));
        assertTrue(health.getString("economy_error"), health.getBoolean("economy_available"));
        assertEquals("created_local_profile", health.getJSONObject("bootstrap").getString("state"));
        // Start must copy the sound bank into external storage.
        assertTrue(new File(context.getExternalFilesDir(null), "Tiger_sound.acf").isFile());
        // Tapping both buttons checks that the activity shows them.
        tap(activity, "Offline");
        tap(activity, "EN / 日本語");
    }

    @Test
    public void serverBasicsAndErrorReplies() throws Exception {
        start();
        assertTrue(request("GET", "/offline/notes", null).startsWith("<!doctype html><html lang=\"en-full\""));
        // A HEAD reply carries the status line and Content-Length, with nothing after the blank
        // line that ends the headers.
        String head = raw("HEAD /health HTTP/1.1\r\n\r\n");
        assertTrue(head.startsWith("HTTP/1.1 200 OK") && head.contains("Content-Length:") && head.endsWith("\r\n\r\n"));
        // An unparsable request line gives invalid_request, and a path without a leading slash
        // gives invalid_path.
        assertTrue(raw("NONSENSE\r\n\r\n").contains("invalid_request"));
        assertTrue(raw("GET health HTTP/1.1\r\n\r\n").contains("invalid_path"));
        // A chunked request body is refused with 400.
        assertTrue(raw("POST /api/user/information HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n")
                .contains("400 Bad Request") );
        // A declared length of 2,000,000 bytes gets 413 although no body is sent.
        assertTrue(raw("POST /x HTTP/1.1\r\nContent-Length: 2000000\r\n\r\n").startsWith("HTTP/1.1 413"));
        // Malformed JSON gives 400, an unknown path 404, and a known API route with no local
        // handler 501.
        assertEquals("invalid_json", post("/api/user/information", "{nope").getString("error"));
        assertEquals(400, OfflineTestSupport.status);
        assertEquals("not_found", get("/nowhere").getString("error"));
        assertEquals(404, OfflineTestSupport.status);
        assertEquals("endpoint_not_implemented", post("/api/shop/list", "{}").getString("error"));
        assertEquals(501, OfflineTestSupport.status);
    }

    @Test
    public void bootstrapRoutesAnswerFromTheLocalProfile() throws Exception {
        start();
        Context context = RuntimeEnvironment.getApplication();
        JSONObject identity = new JSONObject(new String(Files.readAllBytes(new File(context.getFilesDir(),
                "offline-responses.json").toPath()), "UTF-8")).getJSONObject("_offline_bootstrap");
        // The init URLs point back at the bridge's own base, and the asset root is BASE plus
        // /assets.
        assertEquals(OfflineTestSupport.BASE, post("/api/app/getiniturl", "{}").getJSONObject("replace").getString("url"));
        assertEquals(OfflineTestSupport.BASE + "/assets", post("/api/app/init", "{}").getJSONObject("replace").getString("res_url"));
        assertEquals(identity.getString("token"), post("/api/user/create", "{}").getJSONObject("respace").getString("token_key"));
        assertEquals(identity.getString("session"), post("/api/user/prelogin", "{}").getJSONObject("respace").getString("session_key"));
        assertEquals(identity.getLong("created_at"), post("/api/user/registertime", "{}").getJSONObject("replace").getLong("server_time"));
        // session_ready turns true only after the user information call.
        assertFalse(get("/health").getBoolean("session_ready"));
        assertEquals(20, post("/api/user/information", "{}").getJSONObject("respace").getInt("stamina"));
        assertTrue(get("/health").getBoolean("session_ready"));
        assertEquals(0, post("/api/home/information", "{}").getJSONObject("replace").getInt("present_num"));
    }

    @Test
    public void languageModesAndStatus() throws Exception {
        Activity activity = session();
        tap(activity, "EN / 日本語");
        ListView choices = dialog().getListView();
        // Picks the fourth language choice, which sets ja and stores it under language in the
        // brarivia_offline preferences.
        choices.performItemClick(choices.getChildAt(3), 3, 3);
        ShadowLooper.idleMainLooper();
        assertEquals("ja", OfflineBridge.getLanguage());
        assertEquals("ja", activity.getSharedPreferences("brarivia_offline", Context.MODE_PRIVATE)
                .getString("language", null));
        assertTrue(request("GET", "/offline/notes", null).contains("lang=\"ja\""));
        tap(activity, "Offline");
        // The Offline menu now shows its entries in Japanese.
        click("メインストーリー");

        get("/assets/missing/file.bin");
        // The status dialog behind the neutral button lists the missing asset requested just
        // before, along with a request count label in Japanese.
        tap(activity, "EN / 日本語");
        press(AlertDialog.BUTTON_NEUTRAL);
        String status = String.valueOf(org.robolectric.Shadows.shadowOf(dialog()).getMessage());
        assertTrue(status.contains("/assets/missing/file.bin"));
        assertTrue(status.contains("処理したリクエスト数"));

        // A launch intent with offline_language takes precedence over the stored choice.
        Robolectric.buildActivity(UnityPlayerActivity.class,
                new Intent().putExtra("offline_language", "en-beta")).setup();
        assertEquals("en-beta", OfflineBridge.getLanguage());
    }

    @Test
    public void saveExportHoldsCampaignProfileAndLanguage() throws Exception {
        session();
        // The export holds the campaign with 1000 free cash, the profile with 3 cards, and the
        // default en-full language.
        JSONObject save = get("/offline/save");
        assertEquals(1, save.getInt("schema_version"));
        assertEquals(1000, save.getJSONObject("campaign").getJSONObject("stats").getInt("free_cash_point"));
        assertEquals(3, save.getJSONObject("profile").getJSONArray("card_list").length());
        assertEquals("en-full", save.getString("language"));
        assertTrue(save.has("reader_preferences"));
    }

    @Test
    public void profileImportRunsOnceAndKeepsTheEarlierSave() throws Exception {
        start();
        Context context = RuntimeEnvironment.getApplication();
        File save = new File(context.getFilesDir(), SAVE);
        byte[] earlier = Files.readAllBytes(save.toPath());
        // Bytes placed in offline-profile-import.bin replace the save on the next start, and the
        // earlier save is kept as .pre-offline-backup.
        File imported = new File(context.getExternalFilesDir(null), "offline-profile-import.bin");
        Files.write(imported.toPath(), new byte[] {1, 2, 3});
        start();
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(save.toPath()));
        assertArrayEquals(earlier, Files.readAllBytes(new File(context.getFilesDir(),
                SAVE + ".pre-offline-backup").toPath()));
        // A second import file is not applied: the save keeps the first imported bytes.
        Files.write(imported.toPath(), new byte[] {4});
        start();
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(save.toPath()));
    }

    @Test
    public void engineEntryPointsOpenMenusOrReport() throws Exception {
        session();
        // Each native entry point returns true when it opens its dialog. The chapter list has 2
        // entries, and the missions menu starts with Presents.
        assertTrue(OfflineStory.showChaptersFromNative());
        assertEquals(2, dialog().getListView().getAdapter().getCount());
        assertTrue(OfflineStory.showMissionsFromNative());
        assertTrue(String.valueOf(dialog().getListView().getAdapter().getItem(0)).startsWith("Presents"));
        assertTrue(OfflineStory.showFormationFromNative());
        assertTrue(OfflineStory.showCardDetailsFromNative());
        assertTrue(OfflineStory.showInventoryFromNative());
        assertTrue(OfflineStory.showPresentsFromNative());
        assertTrue(OfflineStory.showUpgradesFromNative());
        assertTrue(OfflineStory.showGachaFromNative());
        assertTrue(OfflineStory.showMissingOutingsFromNative());
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getShownDialogs().size() >= 9);
        OfflineStory.refreshProfile();
        OfflineStory.synchronizeWallet(1000, 0);
        // unityFrameCount reports -1 in this test environment.
        assertEquals(-1L, OfflineStory.unityFrameCount());
        // Back is neither consumed nor released while no story is shown.
        assertFalse(OfflineStory.consumeBack());
        assertFalse(OfflineStory.releaseBack());
        OfflineTestSupport.awaitStory();
        // Once a story view is open, back is consumed twice and released once, after which it is
        // no longer consumed. OfflineGuide consumes and releases nothing here.
        assertTrue(OfflineStory.showFromNative(3, 10001011, 1001, 0));
        ShadowLooper.idleMainLooper();
        assertTrue(OfflineStory.consumeBack());
        assertTrue(OfflineStory.consumeBack());
        assertTrue(OfflineStory.releaseBack());
        assertFalse(OfflineStory.consumeBack());
        assertFalse(OfflineGuide.consumeBack());
        assertFalse(OfflineGuide.releaseBack());
    }
}
