/*
 * Keeps local copies of the files listed in a bundled JSON catalog, which gives each relative path
 * a byte size and a SHA-256 hash. Each request first reuses a cached copy, then an older-layout
 * copy, and otherwise downloads from a configurable HTTP(S) base URL into a temp file, checks size
 * and hash, and renames it into place. Callers get files three ways: blocking with fetchAsset, in
 * the background with ensureStory (a bounded worker pool plus deduplicated callbacks), or all at
 * once with prepareAll, which writes a completion marker that isPrepared checks. All state is
 * static, and nothing returns a file until initialize has succeeded. Per-key locks, a two-permit
 * download semaphore, a one-minute failure cooldown and a config file that is re-read when it
 * changes coordinate the threads.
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
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * Only static members and a private constructor, so the class is never instantiated and all
 * callers share one mirror state.
 */
public final class OfflineAssetMirror {
    private static final String TAG = "BrariviaAssetMirror", DEFAULT_BASE = "https://assets-mirror.example";
    private static final int CONNECT_TIMEOUT_MS = 5000, READ_TIMEOUT_MS = 20000;
    /**
     * MAX_FILE is 128 MiB (134,217,728 bytes) and caps each indexed size; the cooldown of 60,000
     * ms is measured on the monotonic clock from monotonic().
     */
    private static final long MAX_FILE = 128L * 1024L * 1024L, FAILURE_COOLDOWN_MS = 60_000L;
    /**
     * Maps each normalized catalog path to its indexed size and hash. It is only written inside
     * synchronized initialize, where it is refilled from a fully validated map.
     */
    private static final Map<String, Entry> entries = new HashMap<>();
    /**
     * One monitor object per key, created on first fetch and kept for reuse, so concurrent fetches
     * of the same key run one at a time and the later ones see the earlier result.
     */
    private static final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();
    /**
     * Keyed by the absolute path of a cached file. A stamp of length and modification time is
     * stored after the content hash has matched, so later calls can skip rehashing while the file
     * is unchanged.
     */
    private static final ConcurrentHashMap<String, Stamp> verified = new ConcurrentHashMap<>();
    /**
     * Maps a key to the monotonic millisecond time of its last failed fetch. An entry is removed
     * when that key succeeds, when prepareAll starts that key, and for all keys whenever the
     * config is re-read.
     */
    private static final ConcurrentHashMap<String, Long> failures = new ConcurrentHashMap<>();
    /**
     * Story keys that have a background fetch queued or running. The map itself is the lock for
     * every access.
     */
    private static final Map<String, Pending> pending = new HashMap<>();
    /**
     * Fair semaphore with two permits, shared by the story workers and the prepare pools, so at
     * most two downloads run at once across the whole process.
     */
    private static final Semaphore downloads = new Semaphore(2, true);
    /**
     * Running totals that are only reported through status().
     */
    private static final AtomicLong fetched = new AtomicLong(), cacheHits = new AtomicLong(), fetchedBytes = new AtomicLong();
    /**
     * Shared counter used to number the threads of both pools.
     */
    private static final AtomicInteger workerNumber = new AtomicInteger();
    /**
     * Story worker pool with core and maximum size both two, so the 30-second keep-alive never
     * retires threads. When the 64-slot queue is full, execute throws RejectedExecutionException,
     * which ensureStory handles.
     */
    private static final ThreadPoolExecutor workers = new ThreadPoolExecutor(
            2, 2, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(64),
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "brarivia-mirror-" + workerNumber.incrementAndGet());
                    // Daemon threads do not keep the JVM alive while they wait for work.
                    thread.setDaemon(true);
                    return thread;
                }
            });
    /**
     * Set to true only after a catalog has been fully loaded. Every public entry point checks it
     * first.
     */
    private static volatile boolean initialized;
    /**
     * root is the external files directory when it exists and the internal one otherwise; it holds
     * the flat asset cache, the marker, the config file and the older-layout folders. storyRoot is
     * always under internal storage.
     */
    private static volatile File root, storyRoot;
    private static volatile Config config = new Config(true, DEFAULT_BASE);
    /**
     * catalogIdentity is the hex SHA-256 of the raw index text and is written into the completion
     * marker. lastError keeps only the most recent failure message from any thread.
     */
    private static volatile String lastError = "", catalogIdentity = "";
    /**
     * Set only on prepareAll worker threads, so that download and publishLegacy can report
     * progress and notice cancellation without extra parameters.
     */
    private static final ThreadLocal<PreparationState> preparing = new ThreadLocal<>();
    /**
     * Allows only one prepareAll run at a time.
     */
    private static final Object PREPARATION_LOCK = new Object();
    /**
     * Length and modification time of the config file as last seen, with -1 meaning absent.
     * Long.MIN_VALUE never matches a real value, so the first reloadConfig always parses the file.
     * Both are guarded by the class monitor of synchronized reloadConfig.
     */
    private static long configModified = Long.MIN_VALUE, configSize = Long.MIN_VALUE;

    /**
     * onProgress receives completed files and bytes plus the key being worked on. isCancelled is
     * polled before and during each file.
     */
    public interface PreparationListener {
        void onProgress(int files, int totalFiles, long bytes, long totalBytes, String current);
        boolean isCancelled();
    }

    private OfflineAssetMirror() {}

    /**
     * Synchronized on the class. After a successful first call, later calls only refresh the
     * config. A failure leaves initialized false and records the reason in lastError for
     * prepareAll and status to report.
     */
    public static synchronized void initialize(Context context) {
        if (initialized) {
            reloadConfig();
            return;
        }
        try {
            Context app = context.getApplicationContext();
            File external = app.getExternalFilesDir(null);
            // Canonical roots keep containedFile's prefix check comparing resolved paths on both
            // sides.
            root = (external != null ? external : app.getFilesDir()).getCanonicalFile();
            storyRoot = new File(app.getFilesDir(), "offline-story-v2").getCanonicalFile();
            String raw;
            JSONObject index;
            InputStream input = app.getAssets().open("offline-assets-index.json");
            // The index may be at most 2 MiB (2,097,152 bytes); readSmall throws once it grows
            // past that.
            try { raw = readSmall(input, 2 * 1024 * 1024); index = new JSONObject(raw); }
            finally { input.close(); }
            if (index.getInt("schema_version") != 1) throw new IOException("Unsupported mirror index");
            JSONObject files = index.getJSONObject("files");
            Map<String, Entry> loaded = new HashMap<>();
            // A catalog must list between 1 and 10,000 files.
            if (files.length() < 1 || files.length() > 10_000) throw new IOException("Invalid mirror index length");
            Iterator<String> keys = files.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A key must already be in normalized form; for example "/story/a" normalizes to
                // "story/a", does not equal itself and is rejected.
                if (!key.equals(normalize(key))) throw new IOException("Invalid indexed path");
                if (!key.startsWith("assets/android/local-0/") && !key.startsWith("story/")) throw new IOException("Invalid asset class");
                JSONObject value = files.getJSONObject(key);
                // exactLong rejects fractional or non-numeric sizes, for example 12.5 or the
                // string "12".
                long bytes = exactLong(value.get("bytes"));
                String hash = value.getString("sha256");
                // The hash must be 64 lowercase hex digits, the same form hex() produces, so plain
                // string equality can verify content later.
                if (bytes < 0 || bytes > MAX_FILE || !hash.matches("[0-9a-f]{64}")) throw new IOException("Invalid indexed asset metadata");
                loaded.put(key, new Entry(key, bytes, hash));
            }
            // The identity covers the raw bytes, so any edit to the index, even whitespace only,
            // makes an existing marker stale.
            catalogIdentity = hex(MessageDigest.getInstance("SHA-256").digest(raw.getBytes("UTF-8")));
            // The live map is only replaced after every entry has passed validation.
            entries.clear();
            entries.putAll(loaded);
            initialized = true;
            lastError = "";
            // reloadConfig does nothing while root is null, so it has to run after root is set
            // above.
            reloadConfig();
            Log.i(TAG, "Verified mirror catalog available: " + entries.size() + " recovered files");
        } catch (Exception failure) {
            initialized = false;
            lastError = "Initialization: " + safeError(failure);
            Log.w(TAG, lastError);
        }
    }

    /**
     * Accepts only flat asset-class keys and blocks for the whole download. It returns null when
     * the key is unknown, downloads are disabled, the key is cooling down or the fetch fails.
     */
    public static File fetchAsset(String relativePath) {
        String key = normalize(relativePath);
        return key != null && key.startsWith("assets/android/local-0/") ? fetch(key) : null;
    }

    public static void prepareAll(final PreparationListener listener) throws IOException {
        synchronized (PREPARATION_LOCK) {
            if (!initialized) throw new IOException("Recovered-file catalog unavailable: " + lastError);
            // Sorting makes the submission order, and so the progress order, deterministic.
            final ArrayList<String> keys = new ArrayList<>(entries.keySet());
            Collections.sort(keys);
            long bytes = 0;
            // Even 10,000 files of 128 MiB each add up to far less than a long can hold.
            for (String key : keys) bytes += entries.get(key).bytes;
            final PreparationState progress = new PreparationState(listener, keys.size(), bytes);
            // Reports the initial zero progress with an empty current name before any work starts.
            progress.emit("");

            // A fresh two-thread pool for each run. Actual downloads are still limited by the
            // shared semaphore, together with any story fetches.
            ExecutorService preparation = Executors.newFixedThreadPool(2, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "brarivia-prepare-" + workerNumber.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                }
            });
            ArrayList<Future<Void>> results = new ArrayList<>();
            try {
                for (final String key : keys) {
                    results.add(preparation.submit(new Callable<Void>() {
                        @Override public Void call() throws Exception {
                            // Links this worker thread to the shared progress, so byte counts from
                            // the download loop reach the listener.
                            preparing.set(progress);
                            try {
                                progress.checkCancelled();
                                // Drops any recent failure so a bulk preparation retries the key
                                // instead of skipping it because of the cooldown.
                                failures.remove(key);
                                // fetch signals failure only with null, so the reason is taken
                                // from lastError.
                                if (fetch(key) == null) {
                                    progress.checkCancelled();
                                    throw new IOException("Cannot prepare " + key + ": " + lastError);
                                }
                                progress.checkCancelled();
                                // Moves this key's byte count from the partial counts to the
                                // completed total.
                                progress.complete(key, entries.get(key).bytes);
                            } finally {
                                // Pool threads are reused, so the link is removed to keep later
                                // tasks from reporting into this run.
                                preparing.remove();
                            }
                            return null;
                        }
                    }));
                }
                // Waits for the futures in submission order. The first failure found is rethrown,
                // with an IOException cause unwrapped as it is.
                for (Future<Void> result : results) {
                    try { result.get(); }
                    catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        throw new IOException("Download canceled", interrupted);
                    } catch (ExecutionException failed) {
                        Throwable cause = failed.getCause();
                        throw cause instanceof IOException ? (IOException) cause : new IOException("File preparation failed", cause);
                    }
                }
                // A final check, so a run cancelled after its last file completes never writes the
                // marker.
                progress.checkCancelled();
                writePreparationMarker();
            } catch (Throwable failure) {
                // Setting stopped makes every other task's next checkCancelled throw, including
                // inside the chunk loop of a running download.
                progress.stopped = true;
                throw failure;
            } finally {
                // shutdownNow interrupts running tasks and drops queued ones. The wait is bounded
                // at 26,000 ms so the caller does not block forever.
                preparation.shutdownNow();
                try { preparation.awaitTermination(26_000L, TimeUnit.MILLISECONDS); }
                catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
            }
        }
    }

    /**
     * Checks that the marker names the current catalog identity and file count and that every
     * target file exists with its indexed length. Content is not rehashed here, and any exception
     * gives false.
     */
    public static boolean isPrepared() {
        if (!initialized) return false;
        try {
            File marker = new File(root, "offline-download-complete-v1.json");
            if (!marker.isFile()) return false;
            InputStream input = new FileInputStream(marker);
            JSONObject payload;
            try { payload = new JSONObject(readSmall(input, 4096)); }
            finally { input.close(); }
            if (!catalogIdentity.equals(payload.optString("index_sha256")) ||
                    payload.optInt("files") != entries.size()) {
                return false;
            }
            for (Entry entry : entries.values()) {
                File file = target(entry);
                // Only the length is compared, which keeps the check cheap for large catalogs.
                if (!(file.isFile() && file.length() == entry.bytes)) return false;
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Writes the marker to a uniquely named temp file and then renames it, so a reader sees either
     * no marker or a complete one.
     */
    private static void writePreparationMarker() throws IOException {
        File marker = new File(root, "offline-download-complete-v1.json");
        File temp = new File(root, "offline-download-complete-v1.json.part-" + UUID.randomUUID().toString());
        try {
            JSONObject payload = new JSONObject()
                    .put("schema_version", 1)
                    .put("index_sha256", catalogIdentity)
                    .put("files", entries.size());
            FileOutputStream output = new FileOutputStream(temp);
            try {
                output.write(payload.toString().getBytes("UTF-8"));
                output.flush();
                // Syncs the bytes to storage before the rename makes the marker visible.
                output.getFD().sync();
            } finally {
                output.close();
            }
            // The old marker is removed first, and the rename must then succeed for the call to
            // return normally.
            if (marker.exists() && !marker.delete()) throw new IOException("Cannot refresh installation marker");
            if (!temp.renameTo(marker)) throw new IOException("Cannot mark completed installation");
        } catch (Exception failure) {
            // Non-I/O failures, such as a JSONException from building the payload, are wrapped so
            // callers only deal with IOException.
            throw failure instanceof IOException ? (IOException) failure : new IOException("Cannot mark completed installation", failure);
        } finally {
            // The temp file can only still exist here if a step before or at the rename failed.
            if (temp.isFile()) temp.delete();
        }
    }

    /**
     * Looks in storyRoot first and then in the older layout under root/offline-story. It does not
     * consult the catalog or the hashes, and returns null when neither file exists or is readable.
     */
    public static InputStream openStory(String relativePath) throws IOException {
        String key = normalize(relativePath);
        if (!initialized || key == null || !key.startsWith("story/")) return null;
        InputStream input = openStoryCandidate(storyRoot, key);
        return input != null ? input : openStoryCandidate(root, "offline-story/" + key);
    }

    /**
     * Permission denials become null so openStory can fall through to the next location. Other I/O
     * errors, including a path escaping the root, are rethrown.
     */
    private static InputStream openStoryCandidate(File candidateRoot, String key) throws IOException {
        try {
            File file = containedFile(candidateRoot, key);
            return file.isFile() ? new FileInputStream(file) : null;
        } catch (IOException failure) {
            if (readPermissionDenied(failure)) return null;
            throw failure;
        } catch (SecurityException failure) {
            return null;
        }
    }

    /**
     * Returns the file immediately only when its verified stamp still matches. Otherwise it queues
     * at most one background fetch per key, returns null, and runs the callback later if the fetch
     * succeeds.
     */
    public static File ensureStory(String relativePath, final Runnable callback) {
        final String key = normalize(relativePath);
        if (!initialized || key == null || !key.startsWith("story/") || !entries.containsKey(key)) return null;
        try {
            File file = target(entries.get(key));
            if (isVerified(key, file)) {
                cacheHits.incrementAndGet();
                return file;
            }
        } catch (Exception failure) {
            lastError = safeError(failure);
            return null;
        }
        // Re-reading the config first matters because a changed config clears all cooldowns.
        reloadConfig();
        if (coolingDown(key)) return null;
        synchronized (pending) {
            // A second request for a key already in flight only adds its callback and does not
            // start another fetch.
            Pending existing = pending.get(key);
            if (existing != null) {
                existing.add(callback);
                return null;
            }
            final Pending work = new Pending();
            work.add(callback);
            pending.put(key, work);
            try {
                workers.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The fetch runs outside the pending lock, so other callers can still join
                        // this work while it downloads.
                        File file = fetch(key);
                        ArrayList<Runnable> waiters;
                        synchronized (pending) {
                            // The key is removed under the lock before callbacks run, so a request
                            // arriving afterwards starts a new fetch instead of joining one that
                            // has finished.
                            pending.remove(key);
                            waiters = new ArrayList<>(work.callbacks);
                        }
                        // When the fetch fails, the callbacks are dropped without being run.
                        if (file != null) {
                            for (Runnable waiter : waiters) {
                                // An exception from one callback is swallowed so the remaining
                                // callbacks still run.
                                try { waiter.run(); } catch (Exception ignored) {}
                            }
                        }
                    }
                });
            } catch (RejectedExecutionException failure) {
                // Still inside synchronized(pending), so removing the entry here lets the next
                // request try again.
                pending.remove(key);
                lastError = "Story mirror queue is full";
            }
            return null;
        }
    }

    /**
     * Returns a snapshot of counters and config; if building the JSON throws, it returns an empty
     * object.
     */
    public static JSONObject status() {
        try {
            reloadConfig();
            Config active = config;
            int waiting;
            synchronized (pending) { waiting = pending.size(); }
            return new JSONObject()
                    .put("available", initialized)
                    .put("enabled", active.enabled)
                    .put("base_url", active.base)
                    .put("indexed_files", entries.size())
                    .put("downloaded_files", fetched.get())
                    .put("downloaded_bytes", fetchedBytes.get())
                    .put("cache_hits", cacheHits.get())
                    .put("pending_story", waiting)
                    .put("last_error", lastError);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Tries, in this order: the stamp fast path, hashing the existing file, copying a verified
     * older-layout file, and finally a download. Every failure is caught and turned into a null
     * return.
     */
    private static File fetch(String key) {
        if (!initialized) return null;
        Entry entry = entries.get(key);
        if (entry == null) return null;
        // get followed by putIfAbsent gives every racing caller the same lock object for a key.
        Object lock = locks.get(key);
        if (lock == null) {
            lock = new Object();
            Object previous = locks.putIfAbsent(key, lock);
            if (previous != null) lock = previous;
        }
        synchronized (lock) {
            File temp = null;
            boolean permit = false;
            try {
                File output = target(entry), parent = output.getParentFile();
                // A directory or other non-file at the target path is treated as a failure and
                // starts the cooldown.
                if (output.exists() && !output.isFile()) throw new IOException("Indexed asset cache path is not a regular file");
                if (isVerified(key, output)) {
                    cacheHits.incrementAndGet();
                    return output;
                }
                // Equal length alone does not count as verified; the file is fully hashed before
                // its stamp is recorded.
                if (output.isFile() && output.length() == entry.bytes && cachedMatches(output, entry)) {
                    remember(entry, output);
                    cacheHits.incrementAndGet();
                    return output;
                }
                // A matching older-layout copy is copied into the current location rather than
                // downloaded again.
                File legacy = verifiedLegacy(entry);
                if (legacy != null) {
                    publishLegacy(legacy, output, entry);
                    remember(entry, output);
                    cacheHits.incrementAndGet();
                    return output;
                }
                // The config is only consulted when a download is needed, so verified local files
                // are still served while downloads are disabled.
                reloadConfig();
                Config active = config;
                if (!active.enabled || coolingDown(key)) return null;
                ensureDirectory(parent, "Asset cache directory unavailable");
                // A usable-space value of 0 is treated as unknown and skipped. Otherwise the file
                // size plus 1 MiB must be available; for example a 10 MiB file needs at least
                // 11,534,336 bytes.
                if (parent.getUsableSpace() > 0 && parent.getUsableSpace() < entry.bytes + 1024L * 1024L) {
                    throw new IOException("Insufficient asset-cache space");
                }
                // May block until one of the two permits is free. An interrupt here takes the
                // InterruptedException branch, which records no cooldown.
                downloads.acquire();
                permit = true;
                // The config is read again after the possible wait on the semaphore.
                active = config;
                if (!active.enabled) return null;
                // The unique temp name sits in the same directory as the target, so the rename
                // that commits it stays within one directory.
                temp = new File(parent, output.getName() + ".mirror-part-" + UUID.randomUUID().toString());
                download(new URL(active.base + "/" + key), temp, entry);
                // The previous file is moved aside first and put back if the new file cannot be
                // renamed into place.
                if (output.exists()) {
                    File backup = new File(parent, output.getName() + ".mirror-backup-" + UUID.randomUUID().toString());
                    if (!output.renameTo(backup)) throw new IOException("Cannot preserve prior asset cache entry");
                    if (!temp.renameTo(output)) {
                        backup.renameTo(output);
                        throw new IOException("Cannot commit verified asset");
                    }
                    backup.delete();
                } else if (!temp.renameTo(output)) {
                    throw new IOException("Cannot commit verified asset");
                }
                remember(entry, output);
                // A success clears the cooldown so status and retries reflect the current state.
                failures.remove(key);
                fetched.incrementAndGet();
                fetchedBytes.addAndGet(entry.bytes);
                lastError = "";
                return output;
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                lastError = "Asset request interrupted";
            } catch (Exception failure) {
                // Records when the failure happened; coolingDown uses this to skip the key for the
                // next minute.
                failures.put(key, monotonic());
                lastError = safeError(failure);
                Log.w(TAG, "Recovered asset mirror request failed: " + lastError);
            } finally {
                // Cleans up a partial or unverified download. After a successful commit the temp
                // path no longer exists.
                if (temp != null && temp.isFile()) temp.delete();
                if (permit) downloads.release();
            }
            return null;
        }
    }

    /**
     * Runs at most four requests: the first plus up to three redirects. The fourth redirect
     * response throws instead of being followed.
     */
    private static void download(URL url, File output, Entry entry) throws Exception {
        URL current = url;
        for (int redirect = 0; redirect <= 3; ++redirect) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) current.openConnection();
                // Redirects are followed by hand so that each hop can be validated before it is
                // requested.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                // Asking for the identity encoding keeps Content-Length and the hash referring to
                // the raw file bytes.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestProperty("User-Agent", "GarupanOfflineAssetMirror/1");
                int status = connection.getResponseCode();
                if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                    if (redirect >= 3) throw new IOException("Too many asset redirects");
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("Missing asset redirect location");
                    // A relative Location header is resolved against the URL that returned it.
                    URL target = new URL(current, location);
                    validateBase(target.toURI());
                    // The host is compared with the first URL, not the previous hop, so no chain
                    // of redirects can move to another host. Moving from https to http is also
                    // refused.
                    boolean same = url.getHost().equalsIgnoreCase(target.getHost());
                    if (!same || ("https".equalsIgnoreCase(current.getProtocol()) &&
                            !"https".equalsIgnoreCase(target.getProtocol()))) {
                        throw new IOException("Asset redirect changed trust boundary");
                    }
                    connection.disconnect();
                    connection = null;
                    current = target;
                    continue;
                }
                if (status != HttpURLConnection.HTTP_OK) throw new IOException("Asset HTTP " + status);
                String header = connection.getHeaderField("Content-Length");
                long declared = -1L;
                if (header != null) {
                    try { declared = Long.parseLong(header.trim()); }
                    catch (NumberFormatException ignored) { throw new IOException("Invalid asset content length"); }
                    if (declared < 0) throw new IOException("Invalid asset content length");
                }
                // A declared length that differs from the index rejects the response before any
                // body is read.
                if (declared >= 0 && declared != entry.bytes) throw new IOException("Asset length mismatch");
                String encoding = connection.getContentEncoding();
                if (encoding != null && !"identity".equalsIgnoreCase(encoding)) throw new IOException("Unexpected asset encoding");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long received = 0;
                InputStream input = connection.getInputStream();
                try {
                    FileOutputStream sink = new FileOutputStream(output);
                    try {
                        byte[] buffer = new byte[65536];
                        for (int count; (count = input.read(buffer)) != -1;) {
                            received += count;
                            // Stops as soon as more bytes arrive than indexed, so an oversized
                            // response never fills the disk.
                            if (received > entry.bytes) throw new IOException("Asset exceeded expected size");
                            sink.write(buffer, 0, count);
                            digest.update(buffer, 0, count);
                            // Progress is only reported when this thread runs for prepareAll.
                            PreparationState progress = preparing.get();
                            if (progress != null) progress.downloaded(entry.key, received);
                        }
                        sink.flush();
                        sink.getFD().sync();
                    } finally { sink.close(); }
                } finally { input.close(); }
                // Both size and hash must match. On failure fetch deletes the temp file, so
                // nothing unverified is ever committed.
                if (received != entry.bytes || !entry.sha.equals(hex(digest.digest()))) {
                    throw new IOException("Asset SHA256/size verification failed");
                }
                return;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
    }

    /**
     * Synchronized on the class, the same monitor as initialize. Comparing length and modification
     * time skips reparsing an unchanged file, and a missing file gives the defaults.
     */
    private static synchronized void reloadConfig() {
        if (root == null) return;
        File configFile = new File(root, "offline-mirror.json");
        long modified = configFile.isFile() ? configFile.lastModified() : -1L;
        long size = configFile.isFile() ? configFile.length() : -1L;
        if (modified == configModified && size == configSize) return;
        Config loaded = new Config(true, DEFAULT_BASE);
        try {
            if (configFile.isFile()) {
                InputStream input = new FileInputStream(configFile);
                JSONObject raw;
                try { raw = new JSONObject(readSmall(input, 16 * 1024)); }
                finally { input.close(); }
                Object enabled = raw.opt("enabled");
                // When present, enabled must be a JSON boolean; a string such as "true" makes the
                // whole config invalid.
                if (enabled != null && !(enabled instanceof Boolean)) throw new IOException("Invalid mirror enabled flag");
                String base = raw.optString("base_url", DEFAULT_BASE);
                validateBase(new URI(base));
                while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
                loaded = new Config(enabled == null || (Boolean) enabled, base);
            }
            // The file's length and time are stored even on failure, so a bad file is not parsed
            // again until it changes.
            config = loaded;
            configModified = modified;
            configSize = size;
            // Any config change clears every cooldown so keys are retried right away against the
            // new settings.
            failures.clear();
        } catch (Exception failure) {
            // An invalid config turns downloads off but keeps cached files usable.
            config = new Config(false, DEFAULT_BASE);
            configModified = modified;
            configSize = size;
            lastError = "Configuration: " + safeError(failure);
            failures.clear();
        }
    }

    /**
     * Allows only http or https URLs with a host and no user info, query or fragment, a valid port
     * and a plain path without dot segments. It also refuses a loopback host on the port that the
     * error message names.
     */
    private static void validateBase(URI uri) throws IOException {
        String scheme = uri.getScheme(), host = uri.getHost(), path = uri.getRawPath();
        if ((!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) || host == null || host.length() == 0 ||
                uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null ||
                uri.getPort() > 65535 || uri.getPort() == 0 ||
                (path != null && (!path.matches("[A-Za-z0-9_./-]*") || hasDotSegment(path)))) {
            throw new IOException("Invalid mirror URL");
        }
        // Lowercasing and stripping trailing dots makes variants such as "LOCALHOST." count as
        // local.
        host = host.toLowerCase(Locale.US);
        while (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        boolean local = host.equals("localhost") || host.startsWith("127.") ||
                host.equals("0.0.0.0") || host.equals("[::1]") || host.equals("::1") ||
                host.equals("[::]") || host.equals("::");
        if (local && uri.getPort() == 18765) throw new IOException("Mirror cannot point to the local game API");
    }

    /**
     * Allows letters, digits, "_", ".", "/" and "-", with a length of 1 to 512. A single leading
     * slash is removed, and trailing slashes, empty segments and dot segments are rejected. For
     * example "/story/a.json" becomes "story/a.json", while "story/../x" and "story//x" give null.
     */
    private static String normalize(String relativePath) {
        if (relativePath == null || relativePath.length() < 1 || relativePath.length() > 512 ||
                relativePath.startsWith("//") || !relativePath.matches("/?[A-Za-z0-9_./-]+") ||
                hasDotSegment(relativePath)) {
            return null;
        }
        if (relativePath.startsWith("/")) relativePath = relativePath.substring(1);
        return relativePath.endsWith("/") || relativePath.contains("//") ? null : relativePath;
    }

    private static boolean hasDotSegment(String value) {
        // The limit of -1 keeps trailing empty parts, so every segment is checked.
        for (String part : value.split("/", -1)) {
            if (part.equals(".") || part.equals("..")) return true;
        }
        return false;
    }

    /**
     * Story keys keep their full path under storyRoot. Asset keys are flattened to a file name
     * directly under root, for example "assets/android/local-0/abc.bin" becomes root/abc.bin, and
     * nested names are rejected.
     */
    private static File target(Entry entry) throws IOException {
        if (entry.key.startsWith("story/")) return containedFile(storyRoot, entry.key);
        String name = entry.key.substring("assets/android/local-0/".length());
        if (name.indexOf('/') >= 0) throw new IOException("Original cache filename is not flat");
        return containedFile(root, name);
    }

    /**
     * Canonical resolution follows ".." and symbolic links. Adding the separator to the prefix
     * keeps a sibling such as "files2" from passing for "files".
     */
    private static File containedFile(File base, String relativePath) throws IOException {
        File file = new File(base, relativePath).getCanonicalFile();
        String prefix = base.getCanonicalPath() + File.separator;
        if (!file.getPath().startsWith(prefix)) throw new IOException("Asset cache escaped application files");
        return file;
    }

    /**
     * Only trusts a stamp while the file's current length and modification time both equal the
     * values recorded after hashing.
     */
    private static boolean isVerified(String key, File file) {
        Stamp stamp = verified.get(file.getAbsolutePath());
        return stamp != null && file.isFile() && stamp.bytes == file.length() && stamp.modified == file.lastModified();
    }

    /**
     * Must only be called after the content has been verified, because isVerified trusts this
     * stamp without rehashing.
     */
    private static void remember(Entry entry, File file) {
        verified.put(file.getAbsolutePath(), new Stamp(file.length(), file.lastModified()));
    }

    /**
     * Maps a story key to root/offline-story/ plus the key, and an asset key to
     * root/offline-assets/ plus the key without its "assets/" prefix.
     */
    private static File legacyTarget(Entry entry) throws IOException {
        if (entry.key.startsWith("story/")) return containedFile(root, "offline-story/" + entry.key);
        if (!entry.key.startsWith("assets/")) return null;
        return containedFile(root, "offline-assets/" + entry.key.substring("assets/".length()));
    }

    /**
     * Returns the older-layout file only if it fully matches the index; an unreadable file counts
     * as absent, not as an error.
     */
    private static File verifiedLegacy(Entry entry) throws Exception {
        try {
            File source = legacyTarget(entry);
            return source != null && source.isFile() && source.length() == entry.bytes &&
                    cachedMatches(source, entry) ? source : null;
        } catch (IOException failure) {
            if (readPermissionDenied(failure)) return null;
            throw failure;
        } catch (SecurityException failure) {
            return null;
        }
    }

    private static void ensureDirectory(File directory, String message) throws IOException {
        // mkdirs also returns false when another thread created the directory first, so
        // isDirectory is checked again.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) throw new IOException(message);
    }

    /**
     * Copies rather than moves, so the older-layout source stays in place. The copy is hashed
     * again before it replaces the destination.
     */
    private static void publishLegacy(File source, File destination, Entry entry) throws Exception {
        ensureDirectory(destination.getParentFile(), "Original cache directory unavailable");
        File temp = new File(destination.getParentFile(),
                destination.getName() + ".mirror-part-" + UUID.randomUUID().toString());
        try {
            InputStream input = new FileInputStream(source);
            try {
                FileOutputStream output = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[65536];
                    for (int count; (count = input.read(buffer)) != -1;) {
                        output.write(buffer, 0, count);
                        PreparationState progress = preparing.get();
                        // Lets a cancelled preparation stop in the middle of a large copy.
                        if (progress != null) progress.checkCancelled();
                    }
                    output.flush();
                    output.getFD().sync();
                } finally { output.close(); }
            } finally { input.close(); }
            // The source was hashed before copying, so this catches changes made to it during the
            // copy.
            if (!matches(temp, entry)) throw new IOException("Legacy asset changed during preparation");
            File backup = null;
            if (destination.exists()) {
                backup = new File(destination.getParentFile(),
                        destination.getName() + ".mirror-backup-" + UUID.randomUUID().toString());
                if (!destination.renameTo(backup)) throw new IOException("Cannot preserve prior original cache entry");
            }
            if (!temp.renameTo(destination)) {
                if (backup != null) backup.renameTo(destination);
                throw new IOException("Cannot publish original cache entry");
            }
            if (backup != null) backup.delete();
        } finally { if (temp.isFile()) temp.delete(); }
    }

    private static boolean cachedMatches(File file, Entry entry) throws Exception {
        try {
            return matches(file, entry);
        } catch (IOException failure) {
            if (!readPermissionDenied(failure)) throw failure;
        } catch (SecurityException ignored) {
        }
        // An unreadable cache file counts as a mismatch, so a verified download can replace it.
        Log.w(TAG, "Unreadable indexed cache retained for verified replacement: " + entry.key);
        return false;
    }

    /**
     * Follows the cause chain for at most eight levels, matching a SecurityException or typical
     * permission-denied message text case-insensitively.
     */
    private static boolean readPermissionDenied(Throwable failure) {
        Throwable current = failure;
        for (int seen = 0; current != null && seen < 8; ++seen, current = current.getCause()) {
            if (current instanceof SecurityException) return true;
            String message = current.getMessage();
            if (message != null) {
                message = message.toLowerCase(Locale.US);
                // The word boundaries keep the error-code match from firing on longer words that
                // merely contain those letters.
                if (message.matches("(?s).*\\b(?:eacces|eperm)\\b.*") ||
                        message.contains("permission denied") || message.contains("access is denied")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Streams the file through SHA-256 and stops early once the data exceeds the indexed size.
     */
    private static boolean matches(File file, Entry entry) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long received = 0;
        InputStream input = new FileInputStream(file);
        try {
            byte[] buffer = new byte[65536];
            for (int count; (count = input.read(buffer)) != -1;) {
                received += count;
                if (received > entry.bytes) return false;
                digest.update(buffer, 0, count);
            }
        } finally { input.close(); }
        return received == entry.bytes && entry.sha.equals(hex(digest.digest()));
    }

    /**
     * Two lowercase hex digits per byte; masking with 0xff turns byte -1 into "ff" instead of a
     * negative value.
     */
    private static String hex(byte[] values) {
        StringBuilder text = new StringBuilder(values.length * 2);
        for (byte value : values) {
            text.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return text.toString();
    }

    /**
     * True within 60,000 ms of the last failure; a failure at 1,000 ms blocks the key until 61,000
     * ms.
     */
    private static boolean coolingDown(String key) {
        Long last = failures.get(key);
        return last != null && monotonic() - last < FAILURE_COOLDOWN_MS;
    }

    /**
     * Based on nanoTime, so cooldowns are not affected by changes to the wall clock.
     */
    private static long monotonic() { return System.nanoTime() / 1_000_000L; }

    /**
     * A double that holds an integer, such as 12.0, is accepted as 12; anything that is not a
     * Number is rejected.
     */
    private static long exactLong(Object value) throws IOException {
        if (!(value instanceof Number)) throw new IOException("Noninteger asset size");
        Number number = (Number) value;
        long result = number.longValue();
        if (number.doubleValue() != result) throw new IOException("Noninteger asset size");
        return result;
    }

    /**
     * Checks the limit before each write, so at most limit bytes are ever buffered. The result is
     * decoded as UTF-8.
     */
    private static String readSmall(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int count; (count = input.read(chunk)) != -1;) {
            if (buffer.size() + count > limit) throw new IOException("Mirror metadata too large");
            buffer.write(chunk, 0, count);
        }
        return new String(buffer.toByteArray(), "UTF-8");
    }

    /**
     * Only IOException messages are exposed. Other exceptions report their simple class name, for
     * example "JSONException".
     */
    private static String safeError(Exception failure) {
        String value = failure instanceof IOException ? failure.getMessage() : null;
        return value == null || value.length() == 0 ? failure.getClass().getSimpleName() : value;
    }

    /**
     * One validated catalog record: the normalized key, the exact byte size and the lowercase hex
     * SHA-256.
     */
    private static final class Entry {
        final String key, sha;
        final long bytes;
        Entry(String key, long bytes, String sha) { this.key = key; this.bytes = bytes; this.sha = sha; }
    }

    /**
     * Immutable, so publishing a new instance through the volatile config field switches both
     * values together.
     */
    private static final class Config {
        final boolean enabled;
        final String base;
        Config(boolean enabled, String base) { this.enabled = enabled; this.base = base; }
    }

    /**
     * Length and modification time recorded just after a successful hash check.
     */
    private static final class Stamp {
        final long bytes, modified;
        Stamp(long bytes, long modified) { this.bytes = bytes; this.modified = modified; }
    }

    /**
     * One instance is shared by the pool threads of a single prepareAll run. Counters and partial
     * counts are guarded by its monitor, and stopped is volatile so that checkCancelled can read
     * it without the lock.
     */
    private static final class PreparationState {
        final PreparationListener listener;
        final int totalFiles;
        final long totalBytes;
        final Map<String, Long> partial = new HashMap<>();
        int completedFiles;
        long completedBytes;
        volatile boolean stopped;

        PreparationState(PreparationListener listener, int totalFiles, long totalBytes) {
            this.listener = listener;
            this.totalFiles = totalFiles;
            this.totalBytes = totalBytes;
        }

        /**
         * Throws when the run was stopped, when this thread was interrupted, or when the listener
         * asks to cancel.
         */
        void checkCancelled() throws IOException {
            if (stopped || Thread.currentThread().isInterrupted() ||
                    (listener != null && listener.isCancelled())) {
                throw new IOException("Download canceled");
            }
        }

        /**
         * Stores this key's running byte total, replacing the previous value, so each in-flight
         * file counts once.
         */
        synchronized void downloaded(String key, long bytes) throws IOException {
            checkCancelled();
            partial.put(key, bytes);
            emit(key);
        }

        /**
         * The partial entry must be removed before the completed total grows, so the bytes are not
         * counted twice.
         */
        synchronized void complete(String key, long bytes) throws IOException {
            checkCancelled();
            partial.remove(key);
            completedFiles++;
            completedBytes += bytes;
            emit(key);
        }

        /**
         * Adds completed bytes and in-flight partial bytes, capped at the total. The listener is
         * called on worker threads while this state is locked.
         */
        synchronized void emit(String key) {
            if (listener == null) return;
            long bytes = completedBytes;
            for (long value : partial.values()) bytes += value;
            listener.onProgress(completedFiles, totalFiles, Math.min(bytes, totalBytes), totalBytes, key);
        }
    }

    /**
     * Callbacks waiting on one story fetch. Nulls and duplicates by equals are skipped, and
     * anything beyond 16 callbacks is dropped.
     */
    private static final class Pending {
        final ArrayList<Runnable> callbacks = new ArrayList<>();
        void add(Runnable callback) {
            if (callback != null && !callbacks.contains(callback) && callbacks.size() < 16) {
                callbacks.add(callback);
            }
        }
    }
}
