package org.brarivia.offline;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.ListView;

import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the stand-in game activity on a fresh install and talks to the local server as the
 * game client does. The offline classes keep their state in statics, which outlive one test's
 * application, so each start first puts them back as a new process would have them.
 */
final class OfflineTestSupport {
    static final String BASE = "http://127.0.0.1:18765";

    private OfflineTestSupport() {}

    static void reset(Class<?> type, String... names) throws Exception {
        for (Field field : type.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) continue;
            boolean named = names.length == 0;
            for (String name : names) named |= name.equals(field.getName());
            if (!named) continue;
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof Map) ((Map<?, ?>) value).clear();
            if (Modifier.isFinal(field.getModifiers())) continue;
            Class<?> kind = field.getType();
            Object empty = null;
            if (kind == boolean.class) empty = Boolean.FALSE;
            else if (kind == int.class) empty = 0;
            else if (kind == long.class) empty = 0L;
            field.set(null, empty);
        }
    }

    /** The bundled offline-responses.json, for a test to change before pushResponses. */
    static JSONObject bundledResponses() throws Exception {
        return new JSONObject(new String(java.nio.file.Files.readAllBytes(
                new java.io.File("src/main/assets/offline-responses.json").toPath()), "UTF-8"));
    }

    /** The bundled player with one field changed, pushed to the external files dir before start. */
    static void pushPlayer(String key, Object value) throws Exception {
        JSONObject responses = bundledResponses();
        responses.getJSONObject("/api/user/information").getJSONObject("respace").put(key, value);
        java.nio.file.Files.write(new java.io.File(org.robolectric.RuntimeEnvironment.getApplication()
                .getExternalFilesDir(null), "offline-responses.json").toPath(), responses.toString().getBytes("UTF-8"));
    }

    /** A new process: the game's activity created, the server up. */
    static UnityPlayerActivity start() throws Exception {
        reset(OfflineCampaign.class);
        reset(OfflineBattle.class, "state", "active", "snapshotReady");
        reset(OfflineBridge.class, "economyInstalled", "sessionReady");
        reset(OfflineAssetMirror.class, "initialized", "failures", "verified", "configModified", "configSize");
        reset(OfflineStory.class, "current", "backConsumed");
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        for (int i = 0; i < 100; i++) {
            try {
                request("GET", "/health", null);
                return activity;
            } catch (java.io.IOException notYet) {
                Thread.sleep(20);
            }
        }
        throw new AssertionError("Local server did not start");
    }

    /** start(), then the game client's user/information, which makes the session ready. */
    static UnityPlayerActivity session() throws Exception {
        UnityPlayerActivity activity = start();
        assertEquals("0", post("/api/user/information", "{}").getString("result_code"));
        return activity;
    }

    static JSONObject post(String path, String body) throws Exception {
        return new JSONObject(request("POST", path, body));
    }

    static JSONObject get(String path) throws Exception {
        return new JSONObject(request("GET", path, null));
    }

    static int status;

    static String request(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int read; in != null && (read = in.read(chunk)) != -1;) bytes.write(chunk, 0, read);
        return bytes.toString("UTF-8");
    }

    /** Waits for the story archive, which OfflineStory.initialize loads on a background thread. */
    static void awaitStory() throws Exception {
        for (int i = 0; i < 200 && OfflineStory.availableCount() == 0; i++) Thread.sleep(10);
    }

    /** Clears a story-only stage as the reader and the game do: reader completion, then talk. */
    static void readStory(int stageId) throws Exception {
        OfflineCampaign.authorizeStoryCompletion(stageId);
        assertEquals("0", post("/api/stage/talk", "{\"stage_id\":" + stageId + "}")
                .getString("result_code"));
    }

    /** One battle from start to a finish with the given result. */
    static JSONObject battle(int stageId, int result) throws Exception {
        assertEquals("0", post("/api/stage/start", "{\"stage_id\":" + stageId + ",\"deck_id\":1}")
                .getString("result_code"));
        return post("/api/stage/finish", "{\"battle_result\":" + result + "}");
    }

    /** Taps one of the buttons that start() adds over the game's screen. */
    static void tap(android.app.Activity activity, String text) {
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            android.view.View child = content.getChildAt(i);
            if (child instanceof android.widget.Button
                    && text.equals(((android.widget.Button) child).getText().toString())) {
                child.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("No button " + text);
    }

    /** The dialog on top, after posted UI work has run. */
    static AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses one of the top dialog's buttons, e.g. AlertDialog.BUTTON_POSITIVE. */
    static void press(int which) {
        dialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the row whose text starts with the given label in the top dialog's list. */
    static void click(String label) {
        ListView list = dialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).startsWith(label)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("No row " + label);
    }
}
