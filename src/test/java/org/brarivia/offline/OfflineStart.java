/*
 * Runs the game activity under Robolectric as a long-lived local server instead of a finite test.
 * main passes the optional folder argument through the offline.files property and runs serve via
 * JUnitCore, exiting 0 on success and 1 otherwise. serve copies each regular file of that folder
 * into the app's external files dir, starts the activity, then pumps the main looper every 50 ms.
 * It stops once a daemon thread sees Enter or end of input.
 */
package org.brarivia.offline;

import android.content.Context;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start: the game's activity under Robolectric, the Android host. Files of the
 * folder given as the first argument go to the app's external files dir first, as one would
 * push them to the phone. Runs until Enter or end of input.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineStart {
    public static void main(String[] args) {
        // A system property is used because JUnitCore creates the test instance itself and passes
        // it no arguments.
        if (args.length > 0) System.setProperty("offline.files", args[0]);
        System.exit(JUnitCore.runClasses(OfflineStart.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void serve() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String folder = System.getProperty("offline.files", "");
        // listFiles returns null for a path that is not a readable directory; 231 treats that like
        // an empty folder.
        File[] files = folder.isEmpty() ? new File[0] : new File(folder).listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (!file.isFile()) continue;
            // Copying comes before the activity is built, so the files are in place when the
            // activity starts the offline mode.
            Files.copy(file.toPath(), new File(context.getExternalFilesDir(null), file.getName()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            System.out.println("Copied " + file.getName() + " to the app's external files");
        }
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        System.out.println("Offline server: http://127.0.0.1:18765 (try /health). Press Enter to stop.");
        final AtomicBoolean stop = new AtomicBoolean();
        Thread input = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // Reads and discards bytes until a newline or end of input. An exception also
                    // ends the wait and sets stop.
                    for (int read; (read = System.in.read()) != -1 && read != '\n';) { }
                } catch (Exception ignored) {
                }
                stop.set(true);
            }
        });
        // As a daemon, a thread still blocked on System.in does not keep the JVM alive.
        input.setDaemon(true);
        input.start();
        while (!stop.get()) {
            // Robolectric's main looper runs posted work only when idled, so the server's UI-side
            // work depends on this loop.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }
}
