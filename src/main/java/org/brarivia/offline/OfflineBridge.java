/*
 * Runs an HTTP server on the loopback address that answers the game client's API, asset and status
 * requests from local data, and adds two overlay buttons: one for language selection and one for
 * the offline menus. start() gives the context to the other offline modules, loads the JSON
 * catalogs, settles the language mode, and launches at most one server thread, with START_LOCK
 * guarding the launch. runServer accepts connections and passes each one to a bounded worker pool.
 * For each connection, handle parses one HTTP/1.x request and routes it: fixed GET paths return
 * JSON snapshots, POST API paths go through configuredResponse and then the first module
 * dispatcher that claims the route, and /assets/ paths go to serveAsset. Shared state such as
 * language, sessionReady and the error strings lives in static volatile fields, so the UI thread,
 * the server thread and the workers all see each other's writes.
 */
package org.brarivia.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the constructor is private, so the class is used only through its
 * static entry points.
 */
public final class OfflineBridge {
    /**
     * Called by selectLanguage after the new mode has been stored and sent to the native layer;
     * the argument is one of "ja", "en", "en-beta" or "en-full".
     */
    public interface LanguageChangeListener { void onLanguageChanged(String language); }
    private static final String TAG = "BrariviaOffline";
    /**
     * runServer binds this port, and BASE embeds it, so the URLs that bootstrap hands to the
     * client point back at this same server.
     */
    private static final int PORT = 18765;
    private static final String BASE = "http://127.0.0.1:" + PORT;
    /**
     * Caps the request line plus all header lines; handle counts each header line as its length
     * plus 2 for the CRLF.
     */
    private static final int MAX_HEADERS = 32 * 1024;
    /**
     * Caps both the request Content-Length and the size of the importable profile file.
     */
    private static final int MAX_BODY = 1024 * 1024;
    /**
     * Longest single line that line() accepts before the newline.
     */
    private static final int MAX_LINE = 8192;
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset ASCII = Charset.forName("US-ASCII");
    /**
     * Counts responses recorded by logRequest; the status dialog shows the total.
     */
    private static final AtomicInteger REQUESTS = new AtomicInteger();
    /**
     * Lets attachButton add the overlays only once per activity; the weak keys let a destroyed
     * activity drop out of the map without explicit removal.
     */
    private static final WeakHashMap<Activity, WeakReference<Button>> BUTTONS = new WeakHashMap<>();
    /**
     * Guards starting, listening and listener together, so start() and runServer's setup and
     * teardown never see a half-updated combination of them.
     */
    private static final Object START_LOCK = new Object();

    /**
     * Set by start(); every helper that reads assets, files or preferences dereferences it, so
     * start() must run before any of them.
     */
    private static volatile Context context;
    private static volatile boolean listening;
    /**
     * True from the moment the server thread is launched until the bind succeeds or fails; this
     * stops a second start() from launching another thread in that window.
     */
    private static volatile boolean starting;
    /**
     * Becomes true only in handle, after a successful user/information call, and is reported
     * through isSessionReady and /health.
     */
    private static volatile boolean sessionReady;
    private static volatile boolean economyInstalled;
    /**
     * Holds "en" until start() reads the stored preference.
     */
    private static volatile String language = "en";
    /**
     * Sanitized path of the most recent asset that was not found anywhere; the status dialog shows
     * it.
     */
    private static volatile String lastMissing = "";
    /**
     * Set when binding or accepting fails and cleared after a successful bind; the status dialog
     * shows it only while the server is not listening.
     */
    private static volatile String serverError = "";
    private static volatile String lastRequest = "";
    private static volatile String economyError = "";
    private static volatile LanguageChangeListener languageListener;
    /**
     * Read and written only under START_LOCK.
     */
    private static ServerSocket listener;

    private OfflineBridge() {}

    /**
     * Can be called once per activity: in this class, the economy install, the server launch and
     * the overlay attachment each skip work that has already been done.
     */
    public static void start(final Activity activity) {
        if (activity == null) return;
        context = activity.getApplicationContext();
        OfflineBootstrap.initialize(context);
        OfflineAssetMirror.initialize(context);
        OfflineBattle.init(context);
        installEconomy();
        // The stored preference defaults to "en-full" when absent, which differs from the field's
        // initial "en".
        language = context.getSharedPreferences("brarivia_offline", Context.MODE_PRIVATE)
                .getString("language", "en-full");
        // An intent extra overrides the mode and is persisted only when it is one of the four
        // known values; any other value, including null, is ignored.
        String forcedLanguage = activity.getIntent().getStringExtra("offline_language");
        if ("en".equals(forcedLanguage) || "en-beta".equals(forcedLanguage)
                || "en-full".equals(forcedLanguage) || "ja".equals(forcedLanguage)) {
            language = forcedLanguage;
            context.getSharedPreferences("brarivia_offline", Context.MODE_PRIVATE)
                    .edit().putString("language", language).apply();
        }
        // Maps any unknown stored value to "en" for this process without rewriting the preference;
        // for example, a stored "fr" becomes "en".
        if (!"ja".equals(language) && !"en-beta".equals(language)
                && !"en-full".equals(language)) {
            language = "en";
        }
        copyBundledSoundConfiguration();
        // Runs before OfflineProfile.normalizeSyntheticMode, so an imported save file is already
        // in place when that call reads it.
        importOptionalOfflineProfile();
        OfflineProfile.normalizeSyntheticMode(context);
        // Pushes the settled language to the native layer before story initialization and before
        // the server starts answering requests.
        applyNativeLanguage();
        OfflineStory.initialize(activity);
        // Check and set happen under the lock. runServer clears starting after either a bind or a
        // failure, so a failed bind lets a later start() try again.
        synchronized (START_LOCK) {
            if (!starting && !listening) {
                starting = true;
                Thread server = new Thread(new Runnable() {
                    @Override public void run() { runServer(); }
                }, "brarivia-local-api");
                // Daemon, so the accept loop does not keep the process alive.
                server.setDaemon(true);
                server.start();
            }
        }
        // start() may run off the UI thread, and views can only be added on it.
        activity.runOnUiThread(new Runnable() {
            @Override public void run() { attachButton(activity); }
        });
    }

    public static String getLanguage() { return language; }
    public static boolean isSessionReady() { return sessionReady; }

    /**
     * Synchronized so concurrent callers cannot install twice. The six catalogs install in a fixed
     * order; if any of them throws, economyInstalled stays false and economyError keeps the
     * message, so the next start() reinstalls all six from the first.
     */
    private static synchronized void installEconomy() {
        if (economyInstalled) return;
        try {
            OfflineMissions.install(bundledJson("offline-missions.json"));
            OfflineUpgrades.install(bundledJson("offline-upgrades.json"));
            OfflineOutings.install(bundledJson("offline-outings.json"));
            OfflineCharacters.install(bundledJson("offline-characters.json"));
            OfflineDrops.install(bundledJson("offline-drops.json"));
            OfflineGacha.install(bundledJson("offline-gacha.json"));
            economyInstalled = true;
            economyError = "";
        } catch (Exception e) {
            economyError = e.toString();
            Log.e(TAG, "Local economy initialization failed", e);
        }
    }

    /**
     * Reads the whole asset into memory with a 4 MiB cap that is checked before each write. For
     * example, with 4,190,000 bytes buffered, one more 8192-byte read makes 4,198,192, which
     * exceeds 4,194,304, so it throws.
     */
    private static JSONObject bundledJson(String asset) throws Exception {
        InputStream in = context.getAssets().open(asset);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = in.read(chunk)) != -1) {
                if (output.size() + read > 4 * 1024 * 1024) throw new IOException("Catalog too large");
                output.write(chunk, 0, read);
            }
            return new JSONObject(new String(output.toByteArray(), UTF8));
        } finally { in.close(); }
    }

    /**
     * Validates the mode and throws IllegalArgumentException for anything else, including null.
     * Then it persists the mode, updates the native layer and notifies the listener, in that
     * order.
     */
    public static void selectLanguage(String selectedLanguage) {
        if (!"ja".equals(selectedLanguage) && !"en".equals(selectedLanguage)
                && !"en-beta".equals(selectedLanguage)
                && !"en-full".equals(selectedLanguage))
            throw new IllegalArgumentException("Unknown language mode");
        language = selectedLanguage;
        context.getSharedPreferences("brarivia_offline", Context.MODE_PRIVATE)
                .edit().putString("language", language).apply();
        applyNativeLanguage();
        // Copied to a local first, so a concurrent setLanguageChangeListener(null) cannot clear it
        // between the null check and the call.
        LanguageChangeListener listener = languageListener;
        if (listener != null) listener.onLanguageChanged(language);
        Log.i(TAG, "Language selected: " + language);
    }

    private static void copyBundledSoundConfiguration() {
        try {
            // Returns null when external storage is unavailable; the copy is then skipped and only
            // a warning is logged.
            File directory = context.getExternalFilesDir(null);
            if (directory == null) {
                Log.w(TAG, "External app files unavailable for audio configuration");
                return;
            }
            File destination = new File(directory, "Tiger_sound.acf");
            // Skip the copy when the bundled file is already in place.
            if (destination.isFile() && destination.length() == 6112L) return;
            // Nested finally blocks close both streams even when the read or the write throws; an
            // IOException only logs a warning and does not stop start().
            InputStream in = context.getAssets().open("Tiger_sound.acf");
            try {
                FileOutputStream out = new FileOutputStream(destination);
                try {
                    byte[] chunk = new byte[8192];
                    int read;
                    while ((read = in.read(chunk)) != -1) out.write(chunk, 0, read);
                } finally { out.close(); }
            } finally { in.close(); }
            Log.i(TAG, "Original bundled audio configuration available locally");
        } catch (IOException e) {
            Log.w(TAG, "Cannot prepare original audio configuration", e);
        }
    }

    /**
     * Copies a profile file that the user placed in external storage over the internal save, at
     * most once. The marker in internal storage records that the import is done, and a source of 0
     * bytes or more than MAX_BODY is ignored.
     */
    private static void importOptionalOfflineProfile() {
        File directory = context.getExternalFilesDir(null);
        if (directory == null) return;
        File source = new File(directory, "offline-profile-import.bin");
        File marker = new File(context.getFilesDir(),
                "offline-profile-imported-v1");
        if (!source.isFile() || marker.exists()) return;
        if (source.length() <= 0 || source.length() > MAX_BODY) return;

        File save = new File(context.getFilesDir(),
                "66a831e644e1404cc5064389c9919a28");
        File backup = new File(context.getFilesDir(),
                "66a831e644e1404cc5064389c9919a28.pre-offline-backup");
        try {
            // Renames the existing save to the backup only if no backup exists yet, so the first
            // save from before any import is kept. A failed rename aborts before the save is
            // overwritten.
            if (save.exists() && !backup.exists() && !save.renameTo(backup)) {
                throw new IOException("Could not preserve existing test save");
            }
            InputStream in = new FileInputStream(source);
            try {
                FileOutputStream out = new FileOutputStream(save);
                try {
                    byte[] chunk = new byte[8192];
                    int read;
                    while ((read = in.read(chunk)) != -1) out.write(chunk, 0, read);
                } finally { out.close(); }
            } finally { in.close(); }
            // The marker is created only after the copy completes, so a copy that throws leaves no
            // marker and the next start() tries the import again.
            if (!marker.createNewFile()) throw new IOException("Could not mark profile import");
            Log.i(TAG, "Imported synthetic local test profile; previous test save backed up");
        } catch (IOException e) {
            Log.w(TAG, "Offline test profile import failed", e);
        }
    }
    public static void setLanguageChangeListener(LanguageChangeListener listener) {
        languageListener = listener;
    }
    /**
     * Only "ja" counts as Japanese; all three English modes take the English text in tr.
     */
    private static boolean japanese() { return "ja".equals(language); }
    private static String tr(String en, String ja) { return japanese() ? ja : en; }

    /**
     * Adds the language and Offline buttons once per activity, using the BUTTONS check under its
     * lock. Both click handlers reach the activity through a WeakReference and ignore clicks once
     * it is finishing.
     */
    private static void attachButton(final Activity activity) {
        if (activity.isFinishing()) return;
        synchronized (BUTTONS) {
            if (BUTTONS.containsKey(activity)) return;
            final WeakReference<Activity> ref = new WeakReference<Activity>(activity);
            Button button = new Button(activity);
            button.setText("EN / 日本語");
            button.setTextSize(11);
            button.setTextColor(0xffffffff);
            button.setBackgroundColor(0xaa183c46);
            button.setPadding(dp(activity, 8), 0, dp(activity, 8), 0);
            button.setMinHeight(0);
            button.setMinimumHeight(0);
            button.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Activity current = ref.get();
                    if (current != null && !current.isFinishing()) showLanguage(current);
                }
            });

            // The language button is 110 by 30 dp at left 10, top 38.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    dp(activity, 110), dp(activity, 30), Gravity.TOP | Gravity.LEFT);
            params.leftMargin = dp(activity, 10);
            params.topMargin = dp(activity, 38);
            activity.addContentView(button, params);

            Button offline = new Button(activity);
            offline.setText("Offline");
            offline.setTextSize(11);
            offline.setTextColor(0xffffffff);
            offline.setBackgroundColor(0xaa183c46);
            offline.setPadding(0, 0, 0, 0);
            offline.setMinHeight(0);
            offline.setMinimumHeight(0);
            offline.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Activity current = ref.get();
                    if (current != null && !current.isFinishing()) OfflineMenus.show(current);
                }
            });
            FrameLayout.LayoutParams offlineParams = new FrameLayout.LayoutParams(
                    dp(activity, 72), dp(activity, 30), Gravity.TOP | Gravity.LEFT);
            // Left margin 124 places this button after the language button, which ends at 10 + 110
            // = 120 dp, leaving a 4 dp gap.
            offlineParams.leftMargin = dp(activity, 124);
            offlineParams.topMargin = dp(activity, 38);
            activity.addContentView(offline, offlineParams);
            // Only the language button is stored; attachButton checks only whether the activity is
            // present as a key.
            BUTTONS.put(activity, new WeakReference<Button>(button));
        }
    }

    /**
     * Converts dp to pixels with rounding; for example, at density 2.75, 110 dp gives 302.5, which
     * rounds to 303 px.
     */
    private static int dp(Context c, int value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Calls the native localization class through reflection so that this class still loads when
     * that class or its native library is absent. LinkageError is caught separately because it is
     * an Error, not an Exception; in either case the Java-side mode change still stands.
     */
    private static void applyNativeLanguage() {
        try {
            Class.forName("org.brarivia.offline.NativeLocalization")
                    .getMethod("setLanguage", String.class)
                    .invoke(null, language);
        } catch (Exception e) {
            Log.w(TAG, "Game localization bridge unavailable", e);
        } catch (LinkageError e) {
            Log.w(TAG, "Game localization native library unavailable", e);
        }
    }

    /**
     * The preselected index follows the same table that the click handler maps back: 0 is
     * "en-full", 1 is "en", 2 is "en-beta" and 3 is "ja". Any mode not matched falls to index 1.
     */
    private static void showLanguage(final Activity activity) {
        String[] languages = new String[] {
                "English (full / automatic)",
                "English (reviewed menus)",
                "English (automatic beta)",
                "日本語"
        };
        new AlertDialog.Builder(activity)
                .setTitle("Language / 言語")
                .setSingleChoiceItems(languages, japanese() ? 3
                        : ("en-beta".equals(language) ? 2
                        : ("en-full".equals(language) ? 0 : 1)),
                        new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        selectLanguage(which == 3 ? "ja" : (which == 2 ? "en-beta"
                                : (which == 1 ? "en" : "en-full")));
                        dialog.dismiss();
                        Log.i(TAG, "Language selected: " + language);
                    }
                })
                .setNeutralButton(tr("Offline status", "オフライン状態"),
                        new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        showStatus(activity);
                    }
                })
                .setNegativeButton(tr("Close", "閉じる"), null).show();
    }

    /**
     * Builds the message from listening, serverError, lastMissing and REQUESTS at the moment the
     * dialog opens; the text chosen by tr follows the current mode.
     */
    private static void showStatus(Activity activity) {
        String message;
        if (listening) {
            message = tr("The local server is running on this phone.\n\n", "この端末上でローカルサーバーが動作しています。\n\n");
        } else {
            message = tr("The local server is not running.\n", "ローカルサーバーが起動していません。\n");
            if (serverError.length() != 0) {
                message += serverError + "\n\n";
            }
        }
        message += tr("The recovered campaign contains 15 chapters and 346 stages. Battles, story, inventory, missions and outing timers are saved on this phone. Offline opens formation, upgrades using earned materials, missions, presents, outings and local starter setup.",
                        "復元したメインストーリーは15章・346ステージです。戦闘、会話、所持品、ミッション、おでかけの時間を端末に保存します。オフラインから部隊編成、素材を使う強化、ミッション、プレゼント、おでかけ、初期カード選択を利用できます。");
        message += tr("\n\nThe story reader uses recovered dialogue and artwork: 291 story sections and 38 character introductions. Original reward pools use reconstructed local random-drop rules. Original animated story scenes, historical gacha banners, photography, shops and online services remain incomplete.",
                "\n\n会話リーダーでは復元した会話と画像を使用します（本編291区間・キャラクター紹介38区間）。元の報酬候補からローカルの抽選処理でドロップを決定します。元の会話アニメーション、過去のガチャ、撮影、ショップ、オンライン機能は完全には復元されていません。");
        message += tr("\n\nFull English covers the recovered message catalogue and story text. Most dialogue was translated automatically and may contain errors. Some text embedded in artwork remains Japanese. Japanese is always available. Reopen a game screen after switching language.",
                "\n\n英語全訳では復元したメッセージと会話を翻訳します。会話の大部分は自動翻訳のため誤訳の可能性があります。画像内の一部の文字は日本語のままです。日本語表示にも切り替えられます。言語変更後はゲーム画面を開き直してください。");
        if (lastMissing.length() != 0) {
            message += tr("\n\nMissing game file:\n",
                    "\n\n不足しているゲームファイル：\n") + lastMissing;
        }
        message += tr("\n\nRequests handled: ", "\n\n処理したリクエスト数：") + REQUESTS.get();
        new AlertDialog.Builder(activity)
                .setTitle(tr("Offline status", "オフライン状態"))
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Worker pool: 2 core threads, a queue of 16, and extra threads up to 4 only once the queue is
     * full. So 4 requests can run and 16 can wait, and the 21st concurrent connection is rejected
     * and closed.
     */
    private static void runServer() {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(2, 4, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(16), new ThreadFactory() {
            private final AtomicInteger ids = new AtomicInteger();
            @Override public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "brarivia-http-" + ids.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
        try {
            final ServerSocket server = new ServerSocket(PORT, 8, InetAddress.getByName("127.0.0.1"));
            // listener, listening and starting change together under the lock, so start() never
            // sees the thread as neither starting nor listening while the bind is live.
            synchronized (START_LOCK) { listener = server; listening = true; starting = false; }
            serverError = "";
            Log.i(TAG, "Local bootstrap server listening on 127.0.0.1:" + PORT);
            // The loop ends only when accept throws. The catch records the error, and the finally
            // clears the flags, closes the socket and calls shutdownNow, which interrupts the
            // workers.
            while (!server.isClosed()) {
                final Socket client = server.accept();
                try {
                    pool.execute(new Runnable() { @Override public void run() { handle(client); } });
                } catch (RejectedExecutionException e) {
                    close(client);
                    Log.w(TAG, "Local HTTP worker queue is full");
                }
            }
        } catch (IOException e) {
            serverError = e.getClass().getSimpleName() + ": " + e.getMessage();
            Log.e(TAG, "Local server unavailable", e);
        } finally {
            synchronized (START_LOCK) {
                listening = false;
                starting = false;
                if (listener != null) {
                    try { listener.close(); } catch (IOException ignored) {}
                    listener = null;
                }
            }
            pool.shutdownNow();
        }
    }

    /**
     * Handles exactly one request per connection and always closes the socket at the end. Parse
     * errors past the request line throw, and the outer catch logs them without writing a
     * response.
     */
    private static void handle(Socket socket) {
        String method = "?";
        String target = "?";
        try {
            // A client that stalls for 10 seconds makes a read throw SocketTimeoutException, which
            // frees the worker through the outer catch.
            socket.setSoTimeout(10000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            String requestLine = line(in, MAX_LINE);
            if (requestLine == null) return;
            // Needs exactly three space-separated parts. For example, "GET /health HTTP/1.1"
            // splits into three; a double space produces an extra empty part, so the request gets
            // a 400.
            String[] parts = requestLine.split(" ");
            if (parts.length != 3 || !parts[2].startsWith("HTTP/1.")) {
                sendJson(out, 400, error("invalid_request"), false);
                return;
            }
            method = parts[0];
            String raw = parts[1];
            int query = raw.indexOf('?');
            // Drops the query string before percent-decoding; for example, "/assets/a%20b.bin?x=1"
            // becomes "/assets/a b.bin". The control-character check runs after decoding, so an
            // encoded %0D is caught as well.
            target = Uri.decode(query >= 0 ? raw.substring(0, query) : raw);
            if (!target.startsWith("/") || target.length() > 2048 || containsControl(target)) {
                sendJson(out, 400, error("invalid_path"), false);
                return;
            }

            HashMap<String, String> headers = new HashMap<String, String>();
            // Starts from the request line's length and adds each header line plus 2, including
            // the blank terminator line.
            int headerBytes = requestLine.length();
            int headerCount = 0;
            while (true) {
                String header = line(in, MAX_LINE);
                if (header == null) throw new IOException("Incomplete headers");
                headerBytes += header.length() + 2;
                if (headerBytes > MAX_HEADERS || headerCount > 64) throw new IOException("Headers too large");
                // The blank line ends the headers only after the size check, so the terminator
                // also counts toward MAX_HEADERS.
                if (header.length() == 0) break;
                int separator = header.indexOf(':');
                if (separator <= 0) throw new IOException("Malformed header");
                // Names are lower-cased so that later lookups ignore case. A repeated header is
                // accepted only if its value matches exactly; otherwise the connection is dropped
                // without a reply.
                String key = header.substring(0, separator).toLowerCase(Locale.US).trim();
                String value = header.substring(separator + 1).trim();
                if (headers.containsKey(key) && !headers.get(key).equals(value))
                    throw new IOException("Conflicting duplicate header");
                headers.put(key, value);
                headerCount++;
            }
            // Any Transfer-Encoding header is rejected, so the body length comes only from
            // Content-Length.
            if (headers.containsKey("transfer-encoding")) {
                reply(out, method, target, 400, error("chunked_request_not_supported"));
                return;
            }

            // Without Content-Length the body is empty. A value that does not parse becomes -1 and
            // gets a 400, and one above MAX_BODY gets a 413; for example, "abc" and "-5" give 400,
            // and "2000000" gives 413.
            int length = 0;
            if (headers.containsKey("content-length")) {
                try { length = Integer.parseInt(headers.get("content-length")); }
                catch (NumberFormatException e) { length = -1; }
            }
            if (length < 0 || length > MAX_BODY) {
                reply(out, method, target, length > MAX_BODY ? 413 : 400,
                        error("invalid_request_size"));
                return;
            }
            // The body is read in full before routing for every method; a stream that ends early
            // throws, and no reply is sent.
            byte[] body = new byte[length];
            int offset = 0;
            while (offset < length) {
                int read = in.read(body, offset, length - offset);
                if (read < 0) throw new IOException("Incomplete request body");
                offset += read;
            }

            // HEAD is accepted wherever GET is; sendJson and headers keep Content-Length but skip
            // the body.
            boolean head = "HEAD".equals(method);
            // Collects readiness and error state from this class and the collaborating modules
            // into one JSON document.
            if (("GET".equals(method) || head) && "/health".equals(target)) {
                JSONObject health = new JSONObject();
                health.put("ok", true);
                health.put("mode", "embedded-offline-restoration");
                health.put("full_gameplay_implemented", false);
                health.put("campaign_available", OfflineBattle.menuSnapshot().optBoolean("available"));
                health.put("economy_available", economyInstalled);
                health.put("economy_error", economyError);
                health.put("story_sections", OfflineStory.availableCount());
                health.put("session_ready", sessionReady);
                health.put("unity_frames", OfflineStory.unityFrameCount());
                health.put("language", language);
                health.put("mirror", OfflineAssetMirror.status());
                health.put("bootstrap", OfflineBootstrap.status());
                reply(out, method, target, 200, health);
                return;
            }
            if (("GET".equals(method) || head) && "/offline/campaign".equals(target)) {
                reply(out, method, target, 200, OfflineBattle.menuSnapshot());
                return;
            }
            if (("GET".equals(method) || head) && "/offline/roster".equals(target)) {
                reply(out, method, target, 200, OfflineBattle.rosterSnapshot());
                return;
            }
            if (("GET".equals(method) || head) && "/offline/outings".equals(target)) {
                reply(out, method, target, 200, OfflineOutings.menuSnapshot());
                return;
            }
            if (("GET".equals(method) || head) && "/offline/starter".equals(target)) {
                reply(out, method, target, 200, OfflineOnboarding.menuSnapshot());
                return;
            }
            if (("GET".equals(method) || head) && "/offline/missions".equals(target)) {
                reply(out, method, target, 200, OfflineMissions.menuSnapshot());
                return;
            }
            if (("GET".equals(method) || head) && "/offline/gacha".equals(target)) {
                reply(out, method, target, 200, OfflineGacha.snapshot());
                return;
            }
            if (("GET".equals(method) || head) && "/offline/mirror".equals(target)) {
                reply(out, method, target, 200, OfflineAssetMirror.status());
                return;
            }
            // OfflineCampaign.inspect passes the save, database and profile to the callback. The
            // callback builds an export with the story reader preferences, the current mode and a
            // timestamp in seconds, and any failure becomes a 500.
            if (("GET".equals(method) || head) && "/offline/save".equals(target)) {
                try {
                    reply(out, method, target, 200, OfflineCampaign.inspect(new OfflineCampaign.SavedTransaction() {
                        @Override public JSONObject apply(JSONObject save, JSONObject database,
                                JSONObject profile) throws Exception {
                            return new JSONObject().put("schema_version", 1)
                                    .put("campaign", save).put("profile", profile)
                                    .put("reader_preferences",
                                            new JSONObject(context.getSharedPreferences("brarivia_story_reader",
                                                    Context.MODE_PRIVATE).getAll()))
                                    .put("language", language)
                                    .put("exported_at", System.currentTimeMillis() / 1000L);
                        }
                    }));
                } catch (Exception e) {
                    reply(out, method, target, 500, error("save_export_unavailable"));
                }
                return;
            }
            if (("GET".equals(method) || head) && "/offline/notes".equals(target)) {
                // Built on each request, so both the lang attribute and the text follow the
                // current mode. The length comes from the UTF-8 bytes, so multi-byte Japanese
                // characters are counted correctly.
                byte[] page = ("<!doctype html><html lang=\"" + language
                        + "\"><meta charset=\"utf-8\"><meta name=\"viewport\" "
                        + "content=\"width=device-width,initial-scale=1\"><body "
                        + "style=\"font:18px sans-serif;padding:24px;background:#f6f7ed;color:#183c46\">"
                        + tr("<h1>Brarivia Offline</h1><p>Recovered campaign: 15 chapters, 346 stages; battle, dialogue and inventory progress are saved on this phone.</p><p>Use Offline for formation, costed upgrades, missions, presents, outings and a one-time local starter selection.</p><p>Original reward pools are used with reconstructed local random-drop rules. Outings use original fixed rewards; random travel loot and destination-specific bonuses are unavailable. The local starter is a replacement for the lost server draw.</p><p>Story archive: 291 story sections and 38 character introductions with recovered artwork. English includes automatic translations; Japanese remains available. Some artwork text remains Japanese.</p><p>Original animated story scenes, photography, historical gacha banners, shops and online services are not fully restored. All stages and dynamic effects have not been tested on the phone.</p>",
                        "<h1>Brarivia Offline</h1><p>復元したメインストーリー：15章・346ステージ。戦闘、会話、所持品の進行をこの端末に保存します。</p><p>オフラインから部隊編成、素材を使う強化、ミッション、プレゼント、おでかけ、一度限りの初期カード選択を利用できます。</p><p>元の報酬候補からローカルの抽選処理でドロップを決定します。おでかけは元の固定報酬を使用し、ランダム報酬と行き先ボーナスは未復元です。初期カード選択は失われたサーバーガチャの代替機能です。</p><p>会話アーカイブ：本編291区間・キャラクター紹介38区間。復元画像を使用します。英語には自動翻訳を含み、日本語にも切り替えられます。画像内の一部の文字は日本語のままです。</p><p>元の会話アニメーション、撮影、過去のガチャ、ショップ、オンライン機能は完全には復元されていません。全ステージと全エフェクトの端末検証は未完了です。</p>")
                        + "</body></html>").getBytes(UTF8);
                headers(out, 200, "text/html; charset=utf-8", page.length);
                if (!head) out.write(page);
                out.flush();
                logRequest(method, target, 200);
                return;
            }
            // An empty body becomes an empty JSON object. configuredResponse runs first; then
            // gasha/list gets a fixed empty list, or else the first module that claims the route
            // replaces the response. Battle handles the route only when the configured status is
            // 200 or it is a campaign route, and missions and battle receive the configured body
            // as their base. When nothing matches, the configured response, which may be 501, is
            // sent unchanged.
            if ("POST".equals(method)) {
                JSONObject payload;
                try {
                    payload = length == 0 ? new JSONObject() : new JSONObject(new String(body, UTF8));
                } catch (JSONException e) {
                    reply(out, method, target, 400, error("invalid_json"));
                    return;
                }
                try {
                    ApiResponse response = configuredResponse(target);
                    if ("/api/gasha/list".equals(target)) {
                        response = new ApiResponse(200, new JSONObject()
                                .put("result_code", "0").put("control_code", 0).put("message_id", 0)
                                .put("option_messages", new JSONArray()).put("retrans_key", "")
                                .put("replace", new JSONObject().put("gasha_list", new JSONArray())));
                    } else if (OfflineGacha.handlesRoute(target)) {
                        response = new ApiResponse(200, OfflineGacha.dispatch(target, payload));
                    } else if (OfflineCharacters.handlesRoute(target)) {
                        response = new ApiResponse(200, OfflineCharacters.dispatch(target, payload));
                    } else if (OfflineUpgrades.handlesRoute(target)) {
                        response = new ApiResponse(200, OfflineUpgrades.dispatch(target, payload));
                    } else if (OfflineOutings.handlesRoute(target)) {
                        response = new ApiResponse(200, OfflineOutings.dispatch(target, payload));
                    } else if (OfflineMissions.handlesRoute(target)) {
                        response = new ApiResponse(200, OfflineMissions.dispatch(target, payload, response.body));
                    } else if (response.status == 200 || OfflineBattle.isCampaignRoute(target)) {
                        response = new ApiResponse(200, OfflineBattle.dispatch(target, payload, response.body));
                    }
                    // Runs on every POST response, so titles follow the current mode whichever
                    // module built the body.
                    localizePresentTitles(response.body);
                    // After a successful stage finish, the saved free and paid currency are copied
                    // to the story layer.
                    if ("/api/stage/finish".equals(target) && response.status == 200
                            && "0".equals(response.body.optString("result_code"))) {
                        synchronizeSavedWallet();
                    }
                    // sessionReady only ever turns true here. Once one
                    // user/information call succeeds with result_code "0", it stays set for the
                    // process.
                    if ("/api/user/information".equals(target) && response.status == 200
                            && "0".equals(response.body.optString("result_code")))
                        sessionReady = true;
                    reply(out, method, target, response.status, response.body);
                } catch (OfflineBattle.UnsupportedPreviewException e) {
                    Log.w(TAG, "Offline preview request rejected: " + target + " — " + e.getMessage());
                    JSONObject response = error("unsupported_offline_preview");
                    response.put("detail", e.getMessage());
                    reply(out, method, target, 501, response);
                } catch (JSONException e) {
                    reply(out, method, target, 500, error("invalid_response_configuration"));
                } catch (IOException e) {
                    reply(out, method, target, 500, error("unreadable_response_configuration"));
                }
                return;
            }
            if (("GET".equals(method) || head) && target.startsWith("/assets/")) {
                serveAsset(out, method, target, head);
                return;
            }
            reply(out, method, target, 404, error("not_found"));
        } catch (Exception e) {
            Log.w(TAG, "Local request failed: " + method + " " + safeLogPath(target)
                    + " (" + e.getClass().getSimpleName() + ")");
        } finally {
            close(socket);
        }
    }

    /**
     * Looks in both "present_list" and "history" under "replace". Each entry's "title" is
     * overwritten by "title_ja" or "title_en" when that field is non-empty. For example,
     * {title:"X", title_en:"Gift"} becomes title "Gift" in any English mode, while an entry
     * without the localized field keeps "X".
     */
    private static void localizePresentTitles(JSONObject envelope) throws JSONException {
        JSONObject replace = envelope.optJSONObject("replace");
        if (replace == null) return;
        String[] keys = new String[] { "present_list", "history" };
        for (int k = 0; k < keys.length; ++k) {
            JSONArray list = replace.optJSONArray(keys[k]);
            if (list == null) continue;
            for (int i = 0; i < list.length(); ++i) {
                JSONObject present = list.optJSONObject(i);
                if (present == null) continue;
                String official = present.optString(
                        japanese() ? "title_ja" : "title_en", "");
                if (official.length() > 0) present.put("title", official);
            }
        }
    }

    /**
     * Reads free_cash_point and paid_cash_point from the saved stats and passes them to
     * OfflineStory. Any failure is only logged, so the stage finish response that was already
     * built is unaffected.
     */
    private static void synchronizeSavedWallet() {
        try {
            JSONObject currencies = OfflineCampaign.inspect(new OfflineCampaign.SavedTransaction() {
                @Override public JSONObject apply(JSONObject save, JSONObject database,
                        JSONObject profile) throws Exception {
                    JSONObject stats = save.getJSONObject("stats");
                    return new JSONObject()
                            .put("free", stats.getInt("free_cash_point"))
                            .put("paid", stats.getInt("paid_cash_point"));
                }
            });
            OfflineStory.synchronizeWallet(currencies.getInt("free"), currencies.getInt("paid"));
        } catch (Exception e) {
            Log.w(TAG, "Cannot synchronize saved wallet", e);
        }
    }

    /**
     * Returns a standard envelope only for the two init paths and null for everything else;
     * configuredResponse treats null as 501 unless an override exists. getiniturl returns BASE, so
     * the client sends later calls here. init points res_url at /assets, which serveAsset handles,
     * and adds a transition entry for the notes page.
     */
    private static JSONObject bootstrap(String path) throws JSONException {
        JSONObject replace = new JSONObject();
        if ("/api/app/getiniturl".equals(path)) {
            replace.put("url", BASE);
        } else if ("/api/app/init".equals(path)) {
            replace.put("res_url", BASE + "/assets");
            replace.put("res_version", "local-0");
            replace.put("server_time", System.currentTimeMillis() / 1000L);
            replace.put("tos_version", "local-0");
            JSONArray transitions = new JSONArray();
            JSONObject local = new JSONObject();
            local.put("uid", 10);
            local.put("title", tr("Offline notes", "オフラインのお知らせ"));
            local.put("url", BASE + "/offline/notes");
            transitions.put(local);
            replace.put("transition_list", transitions);
            replace.put("product_id_list", new JSONArray());
            replace.put("privacy_policy_version", "local-0");
            replace.put("service_state", 0);
        } else {
            return null;
        }
        JSONObject envelope = new JSONObject();
        envelope.put("result_code", "0");
        envelope.put("control_code", 0L);
        envelope.put("message_id", 0);
        envelope.put("option_messages", new JSONArray());
        envelope.put("retrans_key", "");
        envelope.put("replace", replace);
        return envelope;
    }

    /**
     * Pairs an HTTP status with a JSON body so that configuredResponse and the module dispatchers
     * can pass both back to handle.
     */
    private static final class ApiResponse {
        final int status;
        final JSONObject body;
        ApiResponse(int status, JSONObject body) { this.status = status; this.body = body; }
    }

    /**
     * Looks for offline-responses.json in the external files directory, then the internal files
     * directory, then the bundled assets; the first one found is the only one read, and it is
     * re-read on every call. An entry with "body" takes its status from "status" (default 200); an
     * entry without "body" is itself the body, with status 200. For example,
     * {"status":404,"body":{"a":1}} on an unbootstrapped path gives 404 {"a":1}, while no entry
     * and no bootstrap gives 501 endpoint_not_implemented.
     */
    private static ApiResponse configuredResponse(String path) throws IOException, JSONException {
        JSONObject base = bootstrap(path);
        int status = base == null ? 501 : 200;
        InputStream configuration = null;
        File externalDir = context.getExternalFilesDir(null);
        File external = externalDir == null ? null
                : new File(externalDir, "offline-responses.json");
        File internal = new File(context.getFilesDir(), "offline-responses.json");
        if (external != null && external.isFile()) configuration = new FileInputStream(external);
        else if (internal.isFile()) configuration = new FileInputStream(internal);
        else {
            try { configuration = context.getAssets().open("offline-responses.json"); }
            catch (IOException ignored) { configuration = null; }
        }
        if (configuration != null) {
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int read;
                while ((read = configuration.read(chunk)) != -1) {
                    if (output.size() + read > 2 * 1024 * 1024) throw new IOException("Response configuration too large");
                    output.write(chunk, 0, read);
                }
                JSONObject overrides = new JSONObject(new String(output.toByteArray(), UTF8));
                if (overrides.has(path)) {
                    JSONObject replacement = overrides.getJSONObject(path);
                    JSONObject bodyOverride = replacement;
                    if (replacement.has("body")) {
                        status = replacement.optInt("status", 200);
                        bodyOverride = replacement.getJSONObject("body");
                    } else {
                        status = 200;
                    }
                    // A status outside 200 to 599 throws a JSONException, which handle turns into
                    // a 500 invalid_response_configuration.
                    if (status < 200 || status > 599) throw new JSONException("Invalid response status");
                    if (base == null) base = new JSONObject();
                    base = merge(base, bodyOverride);
                }
            } finally { configuration.close(); }
        }
        return new ApiResponse(status, base == null ? error("endpoint_not_implemented") : base);
    }

    /**
     * Copies base through a toString round trip, so the caller's object is left unchanged. Nested
     * objects merge recursively, and any other value, arrays included, is replaced whole. For
     * example, base {replace:{url:"a",x:1}} with override {replace:{url:"b"}} gives
     * {replace:{url:"b",x:1}}.
     */
    private static JSONObject merge(JSONObject base, JSONObject override) throws JSONException {
        JSONObject result = new JSONObject(base.toString());
        Iterator<String> keys = override.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object replacement = override.get(key);
            Object current = result.opt(key);
            if (replacement instanceof JSONObject && current instanceof JSONObject) {
                result.put(key, merge((JSONObject) current, (JSONObject) replacement));
            } else {
                result.put(key, replacement);
            }
        }
        return result;
    }

    /**
     * Tries the bundled offline-assets first, then the external and internal offline-assets
     * directories, then OfflineAssetMirror, and serves the first hit. A bundled asset leaves
     * length at -1, so its response has no Content-Length and the client reads until the
     * connection closes.
     */
    private static void serveAsset(OutputStream out, String method, String target, boolean head)
            throws IOException, JSONException {
        String relative = target.substring("/assets/".length());
        if (!safeRelative(relative)) {
            reply(out, method, target, 404, error("asset_not_found"));
            return;
        }
        InputStream file = null;
        long length = -1;
        try { file = context.getAssets().open("offline-assets/" + relative,
                AssetManager.ACCESS_STREAMING); }
        catch (IOException ignored) { file = null; }
        if (file == null) {
            File externalDir = context.getExternalFilesDir(null);
            File[] roots = new File[] {
                    externalDir == null ? null
                            : new File(externalDir, "offline-assets"),
                    new File(context.getFilesDir(), "offline-assets") };
            for (int i = 0; i < roots.length; ++i) {
                if (roots[i] == null) continue;
                // Both paths are made canonical, so symbolic links and relative segments are
                // resolved. The candidate is used only if it lies strictly under the root,
                // followed by a separator.
                File root = roots[i].getCanonicalFile();
                File candidate = new File(root, relative).getCanonicalFile();
                if (!candidate.getPath().startsWith(root.getPath() + File.separator)) continue;
                if (candidate.isFile()) {
                    length = candidate.length();
                    file = new FileInputStream(candidate);
                    break;
                }
            }
        }
        if (file == null) {
            File mirrored = OfflineAssetMirror.fetchAsset(target);
            if (mirrored != null && mirrored.isFile()) {
                length = mirrored.length();
                file = new FileInputStream(mirrored);
            }
        }
        if (file == null) {
            // Recorded for the status dialog before the 404 is sent.
            lastMissing = safeLogPath(target);
            reply(out, method, target, 404, error("asset_not_found"));
            return;
        }
        try {
            headers(out, 200, "application/octet-stream", length);
            if (!head) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = file.read(buffer)) != -1) out.write(buffer, 0, read);
            }
            out.flush();
            logRequest(method, target, 200);
        } finally { file.close(); }
    }

    /**
     * Rejects empty strings, strings over 1800 characters, backslashes, control characters, and
     * any empty, "." or ".." segment. Splitting with -1 keeps trailing empty parts, so "a/",
     * "a//b" and "x/../y" are all refused.
     */
    private static boolean safeRelative(String value) {
        if (value.length() == 0 || value.length() > 1800 || value.indexOf('\\') >= 0
                || containsControl(value)) return false;
        String[] parts = value.split("/", -1);
        for (int i = 0; i < parts.length; ++i) {
            if (parts[i].length() == 0 || ".".equals(parts[i]) || "..".equals(parts[i]))
                return false;
        }
        return true;
    }

    /**
     * Control characters here are anything below 0x20 plus DEL.
     */
    private static boolean containsControl(String value) {
        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);
            if (c < 0x20 || c == 0x7f) return true;
        }
        return false;
    }

    /**
     * Replaces CR and LF with underscores and truncates to 256 characters, so one request always
     * yields one log line of bounded size.
     */
    private static String safeLogPath(String value) {
        String safe = value.replace('\r', '_').replace('\n', '_');
        return safe.length() > 256 ? safe.substring(0, 256) : safe;
    }

    /**
     * Called for responses sent through reply and for the notes and asset paths. The early 400s
     * sent directly through sendJson skip it, so they are not counted.
     */
    private static void logRequest(String method, String target, int status) {
        REQUESTS.incrementAndGet();
        lastRequest = method + " " + safeLogPath(target) + " " + status;
        Log.i(TAG, lastRequest);
    }

    private static JSONObject error(String code) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("error", code);
        return body;
    }

    private static void reply(OutputStream out, String method, String target, int status,
            JSONObject body) throws IOException {
        sendJson(out, status, body, "HEAD".equals(method));
        logRequest(method, target, status);
    }

    private static void sendJson(OutputStream out, int status, JSONObject body, boolean head)
            throws IOException {
        byte[] bytes = body.toString().getBytes(UTF8);
        headers(out, status, "application/json; charset=utf-8", bytes.length);
        if (!head) out.write(bytes);
        out.flush();
    }

    /**
     * Reason phrases cover only 200, 400, 404, 413 and 501; any other status, such as 500, goes
     * out as "HTTP/1.1 500 Error". A negative length leaves out Content-Length, and every response
     * asks for the connection to close.
     */
    private static void headers(OutputStream out, int status, String type, long length)
            throws IOException {
        String reason = status == 200 ? "OK" : status == 400 ? "Bad Request"
                : status == 404 ? "Not Found" : status == 413 ? "Payload Too Large"
                : status == 501 ? "Not Implemented" : "Error";
        StringBuilder builder = new StringBuilder();
        builder.append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n");
        builder.append("Content-Type: ").append(type).append("\r\n");
        builder.append("Connection: close\r\n").append("Cache-Control: no-store\r\n");
        if (length >= 0) builder.append("Content-Length: ").append(length).append("\r\n");
        builder.append("\r\n");
        out.write(builder.toString().getBytes(ASCII));
    }

    /**
     * Reads one byte at a time and strips a single trailing CR before the LF. At end of stream it
     * returns null if no bytes were read, or otherwise the partial line. With max 8192, 8192 bytes
     * followed by a newline is accepted, but an 8193rd byte that is not a newline throws. Bytes
     * are decoded as US-ASCII.
     */
    private static String line(InputStream in, int max) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (int i = 0; i <= max; ++i) {
            int value = in.read();
            if (value == -1) return i == 0 ? null : output.toString("US-ASCII");
            if (value == '\n') {
                byte[] bytes = output.toByteArray();
                int length = bytes.length;
                if (length > 0 && bytes[length - 1] == '\r') --length;
                return new String(bytes, 0, length, ASCII);
            }
            if (i == max) throw new IOException("Line too long");
            output.write(value);
        }
        throw new IOException("Line too long");
    }

    /**
     * Close failures are ignored because the connection is being abandoned anyway.
     */
    private static void close(Socket socket) {
        try { socket.close(); } catch (IOException ignored) {}
    }
}
