/*
 * Creates a first-run offline profile for an installation that holds no earlier data. `initialize`
 * checks in turn for an existing save, saved campaign preferences, external import or
 * configuration files, and an internal responses file that this code did not write; if it finds
 * any of them it records why in `state` and stops. Otherwise it reuses or creates the internal
 * responses file, which carries a generated identity. It then encrypts a bundled profile template
 * bound to that identity into the save file. Both files are written only through `publishAbsent`,
 * so neither is ever overwritten. `state` and `error` are shared with `status`, and both methods
 * are synchronized so a reader sees them as a matching pair.
 */
package org.brarivia.offline;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/** Creates an independent installation-local profile when the installation holds no existing data. */
public final class OfflineBootstrap {
    private static final String TAG = "BrariviaOffline";
    /**
     * File name of the encrypted save inside the app's private files directory.
     */
    private static final String SAVE = "66a831e644e1404cc5064389c9919a28";
    private static final String RESPONSES = "offline-responses.json";
    /**
     * Outcome of the latest `initialize` call, read back through `status`; it stays "not_started"
     * until the first call.
     */
    private static String state = "not_started";
    private static String error = "";
    private OfflineBootstrap() {}

    public static synchronized void initialize(Context context) {
        error = "";
        File files = context.getFilesDir();
        File save = new File(files, SAVE);
        // Each early return below leaves `error` empty and writes nothing, so a later call repeats
        // the same checks.
        if (save.exists()) { state = "existing_profile"; return; } // no modification of an existing save
        if (context.getSharedPreferences("brarivia_offline_campaign_v1", Context.MODE_PRIVATE)
                .getString("state", null) != null) { state = "existing_campaign"; return; }
        File external = context.getExternalFilesDir(null);
        if (external != null && new File(external, "offline-profile-import.bin").exists()) {
            state = "legacy_profile_import_pending"; return;
        }
        if (external != null && new File(external, RESPONSES).exists()) {
            state = "existing_external_configuration"; return;
        }

        File responses = new File(files, RESPONSES);
        try {
            if (!files.isDirectory() && !files.mkdirs()) throw new IOException("Private files unavailable");
            JSONObject identity;
            // A responses file can already exist when an earlier run published it but failed
            // before writing the save; reusing its identity keeps the save's uuid and token equal
            // to those already in the responses.
            if (responses.exists()) {
                identity = readJson(new FileInputStream(responses)).optJSONObject("_offline_bootstrap");
                // A missing block or a schema other than 1 marks a file this code did not produce,
                // so it is left alone.
                if (identity == null || identity.optInt("schema") != 1) {
                    state = "existing_internal_configuration"; return;
                }
                if (!identity.getString("uuid").startsWith("offline-local-profile-v2-"))
                    throw new IOException("Unexpected bootstrap identity");
            } else {
                // Each of the three identifiers gets its own random UUID, and one `now` value in
                // seconds goes into the identity and into three route entries. `getJSONObject`
                // throws if a route is missing, which happens before anything is written.
                JSONObject responseFile = readJson(context.getAssets().open(RESPONSES));
                String uuid = "offline-local-profile-v2-" + UUID.randomUUID();
                String token = "offline-local-token-" + UUID.randomUUID();
                String session = "offline-local-session-" + UUID.randomUUID();
                long now = System.currentTimeMillis() / 1000L;
                identity = new JSONObject()
                        .put("schema", 1).put("uuid", uuid).put("token", token)
                        .put("session", session).put("created_at", now);
                responseFile.put("_offline_bootstrap", identity);
                responseFile.getJSONObject("/api/user/create").getJSONObject("respace").put("token_key", token);
                responseFile.getJSONObject("/api/user/prelogin").getJSONObject("respace")
                        .put("session_key", session);
                responseFile.getJSONObject("/api/user/registertime").getJSONObject("replace")
                        .put("server_time", now);
                responseFile.getJSONObject("/api/user/information").getJSONObject("respace")
                        .put("last_update_at", now);
                // The responses file is published before the save is built, so a failure further
                // down leaves it in place for the reuse branch above.
                publishAbsent(responses, responseFile.toString().getBytes("UTF-8"));
            }
            JSONObject profile = readJson(context.getAssets().open("bootstrap-profile.json"));
            // The template must already be at tutorial progress 10000 with battle mode 1, or no
            // save is written.
            if (profile.getInt("tutorial_progress") != 10000
                    || profile.getJSONObject("battle_mode").getInt("mode") != 1) {
                throw new IOException("Invalid local bootstrap profile template");
            }
            profile.put("uuid", identity.getString("uuid"));
            profile.put("token_key", identity.getString("token"));
            // PBKDF2-HMAC-SHA1 with 1000 iterations and a 384-bit output yields 48 bytes. Bytes
            // 0–31 become the AES-256 key and bytes 32–47 the CBC IV. Because the password and
            // salt are fixed, every install derives the same key and IV.
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
                    new PBEKeySpec("anoainunohitononuununononahanani".toCharArray(),
                            "anonunohananonainunonano".getBytes("UTF-8"), 1000, 384)).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(Arrays.copyOfRange(key, 0, 32), "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(key, 32, 48)));
            publishAbsent(save, cipher.doFinal(profile.toString().getBytes("UTF-8")));
            state = "created_local_profile";
            error = "";
            Log.i(TAG, "Created independent local profile for empty installation; campaign starts at Episode 1");
        } catch (Exception failure) {
            state = "error"; error = failure.toString();
            Log.w(TAG, "Fresh-install local profile initialization failed", failure);
        }
    }

    /**
     * Returns a fresh object holding the current state and error text, so callers cannot change
     * the stored fields through it.
     */
    public static synchronized JSONObject status() {
        JSONObject result = new JSONObject();
        try { result.put("state", state).put("error", error); } catch (Exception ignored) {}
        return result;
    }

    /**
     * Reads the whole stream with a 1 MiB cap (1 << 20 = 1,048,576 bytes). The cap is checked
     * before each write, so a stream of exactly 1,048,576 bytes passes and one more byte fails.
     * The input is closed on success and on failure.
     */
    private static JSONObject readJson(InputStream input) throws Exception {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int count; (count = input.read(chunk)) != -1;) {
                if (output.size() + count > (1 << 20)) throw new IOException("Bootstrap JSON too large");
                output.write(chunk, 0, count);
            }
            return new JSONObject(new String(output.toByteArray(), "UTF-8"));
        } finally { input.close(); }
    }

    /**
     * Writes the data to a temporary file in the destination's own directory, syncs it to disk,
     * then renames it into place, so the destination is either absent or complete. Existence is
     * checked both before writing and just before the rename. The finally block deletes the
     * temporary file only if the rename did not consume it.
     */
    private static void publishAbsent(File destination, byte[] data) throws IOException {
        if (destination.exists()) throw new IOException("Refusing to replace existing " + destination.getName());
        File temporary = File.createTempFile(".offline-bootstrap-", ".tmp", destination.getParentFile());
        try {
            FileOutputStream output = new FileOutputStream(temporary);
            try { output.write(data); output.getFD().sync(); } finally { output.close(); }
            if (destination.exists() || !temporary.renameTo(destination))
                throw new IOException("Cannot publish new " + destination.getName());
        } finally { if (temporary.exists()) temporary.delete(); }
    }
}
