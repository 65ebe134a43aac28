/*
 * Runs a local HTTP server over the stubs/mirror folder and points the app at it through
 * offline-mirror.json. The tests check where asset requests are answered from, how story images
 * are fetched in the background, how stale cache files are replaced, and that a served file
 * failing verification is refused. Each test starts the mirror itself, and stopMirror shuts it
 * down afterwards. The corrupt flag lets a test flip one bit in every served body.
 */
package org.brarivia.offline;

import static org.brarivia.offline.OfflineTestSupport.get;
import static org.brarivia.offline.OfflineTestSupport.request;
import static org.brarivia.offline.OfflineTestSupport.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J4 asset serving and J20 the asset mirror, against the stand-in mirror folder. */
@RunWith(RobolectricTestRunner.class)
public class OfflineAssetMirrorTest {
    private static final String MIRRORED = "/assets/android/local-0/resources_local_0.bin";
    /**
     * When set, the handler flips the lowest bit of the first byte, so the body no longer matches
     * its expected hash.
     */
    private final AtomicBoolean corrupt = new AtomicBoolean();
    private HttpServer mirror;

    /** Serves stubs/mirror on a loopback port and points the app at it, as the README does. */
    private File startMirror() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the config.
        mirror = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mirror.createContext("/", exchange -> {
            // The request path maps straight onto a file under stubs/mirror.
            byte[] body = Files.readAllBytes(new File("stubs/mirror" + exchange.getRequestURI().getPath()).toPath());
            if (corrupt.get()) body[0] ^= 1;
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        mirror.start();
        File external = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Gives the app the mirror's actual loopback port.
        Files.write(new File(external, "offline-mirror.json").toPath(), ("{\"base_url\":\"http://127.0.0.1:"
                + mirror.getAddress().getPort() + "\"}").getBytes("UTF-8"));
        session();
        return external;
    }

    @After
    public void stopMirror() {
        // Null when a test failed before startMirror created the server.
        if (mirror != null) mirror.stop(0);
    }

    @Test
    public void assetsComeFromTheApkThenFilesThenTheMirror() throws Exception {
        File external = startMirror();
        // Asset sources in order: the packaged assets, then a file pushed under offline-assets in
        // external storage, then the mirror.
        assertEquals("local-0\n", request("GET", "/assets/android/local-0/version.txt", null));
        File pushed = new File(external, "offline-assets/android/local-0/pushed.txt");
        pushed.getParentFile().mkdirs();
        Files.write(pushed.toPath(), "pushed".getBytes("UTF-8"));
        assertEquals("pushed", request("GET", "/assets/android/local-0/pushed.txt", null));
        String expected = new String(Files.readAllBytes(new File("stubs/mirror" + MIRRORED).toPath()), "UTF-8");
        // Two requests for the mirrored file must raise downloaded_files by exactly one. The first
        // downloads it; the second is answered from the cache and counts as a cache hit.
        int downloaded = get("/offline/mirror").getInt("downloaded_files");
        assertEquals(expected, request("GET", MIRRORED, null));
        assertEquals(expected, request("GET", MIRRORED, null));
        assertEquals(downloaded + 1, get("/offline/mirror").getInt("downloaded_files"));
        assertTrue(get("/offline/mirror").getInt("cache_hits") >= 1);
        assertEquals("asset_not_found", get("/assets/android/local-0/absent.bin").getString("error"));
        // %2E%2E decodes to "..", which would climb out of the asset root, so the request is
        // answered as not found instead of being resolved.
        assertEquals("asset_not_found", get("/assets/android/%2E%2E/x").getString("error"));
    }

    @Test
    public void storyImagesArriveAndPreparationFetchesEverything() throws Exception {
        startMirror();
        final AtomicBoolean arrived = new AtomicBoolean();
        // A null result means the image is not local yet and a background fetch has begun; the
        // callback signals its arrival. The loop waits at most 300 × 10 ms, which is 3 seconds.
        assertNull(OfflineAssetMirror.ensureStory("story/bg/harbor.png", () -> arrived.set(true)));
        for (int i = 0; i < 300 && !arrived.get(); i++) Thread.sleep(10);
        assertNotNull(OfflineAssetMirror.ensureStory("story/bg/harbor.png", null));
        assertNotNull(OfflineAssetMirror.openStory("story/bg/harbor.png"));
        // Fetching one story image does not mark the mirror prepared. Only prepareAll, given a
        // listener that never cancels, does.
        assertFalse(OfflineAssetMirror.isPrepared());
        OfflineAssetMirror.prepareAll(new OfflineAssetMirror.PreparationListener() {
            @Override public void onProgress(int files, int totalFiles, long bytes, long totalBytes, String current) {}
            @Override public boolean isCancelled() { return false; }
        });
        assertTrue(OfflineAssetMirror.isPrepared());
    }

    @Test
    public void aStaleCacheFileIsReplacedWithoutKeepingItsBackup() throws Exception {
        File external = startMirror();
        // A wrong file under the cache name must be replaced by the verified download. The name
        // filter shows that no backup copy is left beside it.
        Files.write(new File(external, "resources_local_0.bin").toPath(), "stale".getBytes("UTF-8"));
        assertEquals(new String(Files.readAllBytes(new File("stubs/mirror" + MIRRORED).toPath()), "UTF-8"),
                request("GET", MIRRORED, null));
        assertEquals(1, external.list((dir, name) -> name.startsWith("resources_local_0.bin")).length);

        // A verified copy in the older offline-story layout is published over a stale story file.
        File legacy = new File(external, "offline-story/story/bg/harbor.png");
        legacy.getParentFile().mkdirs();
        Files.copy(new File("stubs/mirror/story/bg/harbor.png").toPath(), legacy.toPath());
        File stale = new File(RuntimeEnvironment.getApplication().getFilesDir(), "offline-story-v2/story/bg/harbor.png");
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), "stale".getBytes("UTF-8"));
        final AtomicBoolean arrived = new AtomicBoolean();
        // The stale file in offline-story-v2 must not be returned, so ensureStory reports a fetch.
        // Afterwards the directory holds a single file.
        assertNull(OfflineAssetMirror.ensureStory("story/bg/harbor.png", () -> arrived.set(true)));
        for (int i = 0; i < 300 && !arrived.get(); i++) Thread.sleep(10);
        assertTrue(arrived.get());
        assertEquals(1, stale.getParentFile().list().length);
    }

    @Test
    public void aFileWhoseHashDiffersIsRefused() throws Exception {
        File external = startMirror();
        corrupt.set(true);
        // The corrupted download answers 404 asset_not_found and nothing is cached under the file
        // name. The mirror status keeps the verification failure as its last error.
        assertEquals("asset_not_found", get(MIRRORED).getString("error"));
        assertEquals(404, OfflineTestSupport.status);
        assertFalse(new File(external, "resources_local_0.bin").exists());
        assertTrue(get("/offline/mirror").getString("last_error").contains("verification failed"));
    }
}
