/*
 * Rewrites one local profile file when its decrypted JSON is the offline profile with
 * battle_mode.mode 9001. Key and IV both come from one PBKDF2 derivation; the file is decrypted
 * with AES-CBC, edited, re-encrypted with the same key and IV, then swapped in through a temporary
 * file. Any exception is logged and the save file is left as it was.
 */
package org.brarivia.offline;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Normalizes local saves whose battle mode is 9001 back to single-battle
 * mode 1. The original encrypted save is kept as a backup before the
 * replacement is written.
 */
public final class OfflineProfile {
    private OfflineProfile() {}

    public static void normalizeSyntheticMode(Context context) {
        File save = new File(context.getFilesDir(), "66a831e644e1404cc5064389c9919a28");
        // Missing, empty or over-1 MiB files are skipped; the size cap also keeps read's int cast
        // valid.
        if (!save.isFile() || save.length() <= 0 || save.length() > 1024 * 1024) return;
        try {
            byte[] encrypted = read(save);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            PBEKeySpec spec = new PBEKeySpec("anoainunohitononuununononahanani".toCharArray(),
                    "anonunohananonainunonano".getBytes("UTF-8"), 1000, 384);
            // 384 bits yield 48 bytes: the first 32 form the AES-256 key and the next 16 the IV.
            byte[] material = factory.generateSecret(spec).getEncoded();
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOfRange(material, 0, 32), "AES");
            IvParameterSpec iv = new IvParameterSpec(Arrays.copyOfRange(material, 32, 48));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            JSONObject profile = new JSONObject(new String(cipher.doFinal(encrypted), "UTF-8"));
            // Only the offline profile is touched; other saves are left alone.
            if (!"offline-local-profile-v1".equals(profile.optString("uuid"))) return;
            JSONObject mode = profile.optJSONObject("battle_mode");
            if (mode == null || mode.optInt("mode") != 9001) return;
            mode.put("mode", 1);

            // The same key and IV are reused so the rewritten file decrypts with the same
            // derivation.
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            byte[] replacement = cipher.doFinal(profile.toString().getBytes("UTF-8"));
            File backup = new File(context.getFilesDir(), save.getName() + ".before-mode-fix");
            // The backup is written only once, so a later run never overwrites the earliest
            // ciphertext.
            if (!backup.exists()) write(backup, encrypted);
            File temporary = new File(context.getFilesDir(), save.getName() + ".mode-fix-tmp");
            write(temporary, replacement);
            // The save is replaced only by a complete, synced file; if the rename fails, the
            // original stays and the failure is logged.
            if (!temporary.renameTo(save)) throw new IOException("Atomic save replacement failed");
            Log.i("BrariviaOffline", "Corrected synthetic profile to single-battle mode 1; original save backed up");
        } catch (Exception e) {
            Log.w("BrariviaOffline", "Synthetic-mode migration skipped", e);
        }
    }

    private static byte[] read(File file) throws IOException {
        // Reads until the buffer is full, since one read may return fewer bytes; an early end of
        // file throws.
        byte[] value = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        try {
            int offset = 0;
            while (offset < value.length) {
                int read = in.read(value, offset, value.length - offset);
                if (read < 0) throw new IOException("Short save read");
                offset += read;
            }
        } finally {
            in.close();
        }
        return value;
    }

    private static void write(File file, byte[] value) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(value);
            // Syncing forces the bytes to disk before the rename can expose the file.
            out.getFD().sync();
        } finally {
            out.close();
        }
    }
}
