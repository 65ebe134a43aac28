/*
 * Checks first-run profile creation, the refusal of a bundled profile template whose tutorial is
 * unfinished, and the repair of a save whose battle mode is 9001. The tests read and write the
 * encrypted save file directly. cipher rebuilds the save encryption here, so the tests can decrypt
 * saves the code writes and encrypt saves for it to read.
 */
package org.brarivia.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1's fresh-install profile and J22's synthetic-mode repair. */
@RunWith(RobolectricTestRunner.class)
public class OfflineBootstrapTest {
    /**
     * File name of the encrypted save in the app's files directory.
     */
    private static final String SAVE = "66a831e644e1404cc5064389c9919a28";

    private static Cipher cipher(int mode) throws Exception {
        // PBKDF2 with HMAC-SHA1, 1000 iterations and 384 bits gives 48 bytes. Bytes 0 to 31 become
        // the AES-256 key and bytes 32 to 47 the CBC IV, so the same plaintext always gives the
        // same ciphertext, which the byte comparisons below depend on.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
                new PBEKeySpec("anoainunohitononuununononahanani".toCharArray(),
                        "anonunohananonainunonano".getBytes("UTF-8"), 1000, 384)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOfRange(key, 0, 32), "AES"),
                new IvParameterSpec(Arrays.copyOfRange(key, 32, 48)));
        return cipher;
    }

    private static JSONObject readSave(File file) throws Exception {
        return new JSONObject(new String(cipher(Cipher.DECRYPT_MODE)
                .doFinal(Files.readAllBytes(file.toPath())), "UTF-8"));
    }

    @Test
    public void freshInstallGetsOneLocalProfile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OfflineBootstrap.initialize(context);
        // The responses file and the save must carry the same identity: the same uuid in both, and
        // the responses token as the save's token_key.
        assertEquals("created_local_profile", OfflineBootstrap.status().getString("state"));
        File responses = new File(context.getFilesDir(), "offline-responses.json");
        JSONObject identity = new JSONObject(new String(Files.readAllBytes(responses.toPath()),
                "UTF-8")).getJSONObject("_offline_bootstrap");
        assertEquals(1, identity.getInt("schema"));
        assertTrue(identity.getString("uuid").startsWith("offline-local-profile-v2-"));
        File save = new File(context.getFilesDir(), SAVE);
        JSONObject profile = readSave(save);
        assertEquals(identity.getString("uuid"), profile.getString("uuid"));
        assertEquals(identity.getString("token"), profile.getString("token_key"));
        // The created profile counts as having finished the tutorial.
        assertEquals(10000, profile.getInt("tutorial_progress"));

        // A second initialize must report existing_profile and leave both files unchanged, byte
        // for byte.
        byte[] before = Files.readAllBytes(save.toPath());
        byte[] responsesBefore = Files.readAllBytes(responses.toPath());
        OfflineBootstrap.initialize(context);
        assertEquals("existing_profile", OfflineBootstrap.status().getString("state"));
        assertArrayEquals(before, Files.readAllBytes(save.toPath()));
        assertArrayEquals(responsesBefore, Files.readAllBytes(responses.toPath()));
    }

    @Test
    public void profileWithoutFinishedTutorialIsRefused() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // Builds a small APK holding the real responses asset and a profile template with
        // tutorial_progress 1. A ContextWrapper then gives the bootstrap an AssetManager over that
        // APK.
        File apk = new File(context.getCacheDir(), "bad-profile.apk");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new ZipEntry("assets/offline-responses.json"));
        zip.write(Files.readAllBytes(new File("src/main/assets/offline-responses.json").toPath()));
        zip.putNextEntry(new ZipEntry("assets/bootstrap-profile.json"));
        zip.write("{\"tutorial_progress\":1,\"battle_mode\":{\"mode\":1}}".getBytes("UTF-8"));
        zip.close();
        // The constructor and addAssetPath are reached by reflection, to load the test APK.
        final AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        OfflineBootstrap.initialize(new ContextWrapper(context) {
            @Override public AssetManager getAssets() { return assets; }
        });
        assertEquals("error", OfflineBootstrap.status().getString("state"));
        assertTrue(OfflineBootstrap.status().getString("error").contains("profile template"));
        // The refused template leaves no save behind.
        assertFalse(new File(context.getFilesDir(), SAVE).exists());
    }

    @Test
    public void syntheticModeSaveIsNormalizedWithBackup() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File save = new File(context.getFilesDir(), SAVE);
        // A save with the local profile's v1 uuid and mode 9001 is rewritten with mode 1. The
        // original is kept byte for byte in the .before-mode-fix file.
        byte[] original = cipher(Cipher.ENCRYPT_MODE).doFinal(
                "{\"uuid\":\"offline-local-profile-v1\",\"battle_mode\":{\"mode\":9001}}"
                        .getBytes("UTF-8"));
        Files.write(save.toPath(), original);
        OfflineProfile.normalizeSyntheticMode(context);
        assertEquals(1, readSave(save).getJSONObject("battle_mode").getInt("mode"));
        assertArrayEquals(original, Files.readAllBytes(
                new File(context.getFilesDir(), SAVE + ".before-mode-fix").toPath()));

        // A save with any other uuid is left exactly as written.
        byte[] other = cipher(Cipher.ENCRYPT_MODE).doFinal(
                "{\"uuid\":\"someone-else\",\"battle_mode\":{\"mode\":9001}}".getBytes("UTF-8"));
        Files.write(save.toPath(), other);
        OfflineProfile.normalizeSyntheticMode(context);
        assertArrayEquals(other, Files.readAllBytes(save.toPath()));
    }
}
