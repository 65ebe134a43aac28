/*
 * Turns configured server responses into local results for battle routes, guarded by one static
 * lock. When OfflineCampaign is available, dispatch hands every route to it. Otherwise only one
 * chapter, stage and mode are patched, and any other battle request throws
 * UnsupportedPreviewException. init must run before battle routes are served. A user/information
 * response, or a file read lazily on first need, supplies player stats and deck ids. stage/start
 * opens a single pending battle, and stage/finish computes the clear state and best time, persists
 * them and closes the battle.
 */
package org.brarivia.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns only the single supported battle preview path. All other battle
 * routes fail closed.
 */
public final class OfflineBattle {
    /**
     * Thrown for any request or fixture outside the supported preview; it carries only a message.
     */
    public static final class UnsupportedPreviewException extends Exception {
        public UnsupportedPreviewException(String message) {
            super(message);
        }
    }

    private static final String TAG = "BrariviaOfflineBattle";
    /**
     * The only chapter, stage and battle_mode values accepted by validateContext and written back
     * into patched responses.
     */
    private static final int CHAPTER = 100;
    private static final int STAGE = 10001021;
    private static final int MODE = 0;
    /**
     * The only battle_result values stage/finish accepts.
     */
    private static final int API_WIN = 0;
    private static final int API_LOSE = 1;
    private static final int API_RETIRE = 2;

    /**
     * Guards every mutable static field below; init, dispatch and cancelReaderBattle hold it for
     * their whole body.
     */
    private static final Object LOCK = new Object();
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Set once by init; ensureSnapshot reads files and assets through it.
     */
    private static Context context;
    /**
     * Null until init runs, and dispatch uses that to refuse battle routes; it stores the
     * "cleared" and "best_elapsed_seconds" keys.
     */
    private static SharedPreferences state;
    /**
     * True between an accepted stage/start and a successful stage/finish or a cancel.
     */
    private static boolean active;
    private static int activeDeck;
    /**
     * Taken from elapsedRealtime, so the battle duration is not affected by changes to the wall
     * clock.
     */
    private static long startedElapsed;
    /**
     * Set only by capturePlayer after validation; once true, ensureSnapshot no longer reads the
     * file.
     */
    private static boolean snapshotReady;
    private static int playerLevel;
    private static int playerExp;
    private static int playerStamina;
    /**
     * Captured player stats, echoed unchanged in every finish response.
     */
    private static JSONArray playerAlbum = new JSONArray();
    /**
     * Deck ids from the last captured profile; stage/start accepts only these.
     */
    private static final Set<Integer> deckIds = new HashSet<Integer>();

    private OfflineBattle() {
    }

    /**
     * Idempotent: once state is set, later calls return at once, so the first context wins.
     */
    public static void init(Context applicationContext) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("Context required");
        }
        synchronized (LOCK) {
            if (state != null) return;
            context = applicationContext.getApplicationContext();
            state = context.getSharedPreferences("brarivia_single_battle_preview",
                    Context.MODE_PRIVATE);
            // No battle is pending after initialization.
            active = false;
            OfflineCampaign.init(context);
        }
    }

    /**
     * Applies local state to a configured successful response. Unsupported or
     * contextually invalid battle actions throw instead of passing through.
     */
    public static JSONObject dispatch(String route, JSONObject params,
                                      JSONObject configured)
            throws JSONException, UnsupportedPreviewException {
        synchronized (LOCK) {
            if (configured == null) {
                throw new UnsupportedPreviewException("No configured response");
            }
            if (OfflineCampaign.isAvailable()) {
                return OfflineCampaign.dispatch(route, params, configured);
            }
            // Deep copy through a string round trip, so patching never alters the caller's
            // configured object.
            JSONObject response = new JSONObject(configured.toString());
            // Null params are treated as an empty request, so optional fields count as absent.
            JSONObject body = params == null ? new JSONObject() : params;
            // Profile capture works even before init, since the init check comes after it.
            if ("/api/user/information".equals(route)) {
                capturePlayer(response);
                return response;
            }
            boolean battleRoute = "/api/chapter/list".equals(route)
                    || route.startsWith("/api/stage/")
                    || route.startsWith("/api/chapter/");
            // Routes outside chapter and stage pass through as an unchanged copy.
            if (!battleRoute) return response;
            if (state == null) {
                throw new UnsupportedPreviewException("Battle preview was not initialized");
            }
            if ("/api/stage/start".equals(route)) {
                Log.i(TAG, "Stage request: stage=" + body.opt("stage_id")
                        + " chapter=" + body.opt("chapter_id")
                        + " mode=" + body.opt("battle_mode")
                        + " deck=" + body.opt("deck_id")
                        + " support=" + body.opt("friend_id"));
            }
            // Only fields present in the request are checked here; stage/start later requires
            // stage_id.
            validateContext(body, false);

            if ("/api/chapter/list".equals(route)) {
                requireSuccess(response);
                JSONArray chapters = response.getJSONObject("replace")
                        .getJSONArray("chapter_list");
                boolean found = false;
                for (int i = 0; i < chapters.length(); i++) {
                    JSONObject chapter = chapters.getJSONObject(i);
                    if (chapter.getInt("uid") == CHAPTER) {
                        // The non-short-circuit |= patches both lists, and the route succeeds if
                        // either contains the supported stage.
                        found |= updateStageArray(chapter.getJSONArray("normal_stage_list"));
                        found |= updateStageArray(chapter.getJSONArray("hard_stage_list"));
                    }
                }
                if (!found) {
                    throw new UnsupportedPreviewException(
                            "Preview chapter fixture lacks the supported stage");
                }
                return response;
            }
            if ("/api/stage/list".equals(route)) {
                requireSuccess(response);
                if (!updateStageArray(response.getJSONObject("replace")
                        .getJSONArray("stage_list"))) {
                    throw new UnsupportedPreviewException(
                            "Preview stage fixture lacks the supported stage");
                }
                return response;
            }
            if ("/api/stage/friendteamlist".equals(route)) {
                requireSuccess(response);
                // Checks presence only: a fixture without replace.friend_team_list throws
                // JSONException.
                response.getJSONObject("replace").getJSONArray("friend_team_list");
                return response;
            }
            if ("/api/stage/start".equals(route)) {
                validateContext(body, true);
                requireSuccess(response);
                // Presence check: the fixture must carry respace.wave, or JSONException is thrown.
                response.getJSONObject("respace").getJSONArray("wave");
                // Deck ids come from the snapshot, so one must exist before the deck can be
                // checked.
                ensureSnapshot();
                int deck = requiredInt(body, "deck_id");
                if (!deckIds.contains(deck)) {
                    throw new UnsupportedPreviewException(
                            "Selected deck is not in the local profile");
                }
                // A friend_id of 0 means no support friend; a non-numeric friend_id makes getLong
                // throw.
                if (body.has("friend_id") && body.getLong("friend_id") != 0L) {
                    throw new UnsupportedPreviewException(
                            "Support friends are outside this battle preview");
                }
                // Repeating start with the same deck is accepted and keeps the original start
                // time; a different deck is refused while one battle is pending.
                if (active && activeDeck != deck) {
                    throw new UnsupportedPreviewException(
                            "Another local battle is already pending");
                }
                if (!active) {
                    active = true;
                    activeDeck = deck;
                    startedElapsed = SystemClock.elapsedRealtime();
                    Log.i(TAG, "Started single battle preview stage=" + STAGE
                            + " deck=" + deck);
                }
                return response;
            }
            // Every other chapter or stage route is refused rather than passed through.
            if (!"/api/stage/finish".equals(route)) {
                throw new UnsupportedPreviewException(
                        "This route is outside the single recovered battle preview");
            }
            if (!active) {
                throw new UnsupportedPreviewException(
                        "A matching unfinished local stage/start is required");
            }
            // The stage is not re-validated here beyond validateContext, because only the
            // supported stage can have been started.
            int result = requiredInt(body, "battle_result");
            Log.i(TAG, "Received stage/finish result=" + result + " stage=" + STAGE);
            if (result != API_WIN && result != API_LOSE && result != API_RETIRE) {
                throw new UnsupportedPreviewException(
                        "Unsupported battle_result; only verified win0, lose1 and retire2 are accepted");
            }
            requireSuccess(response);
            ensureSnapshot();

            boolean won = result == API_WIN;
            // Clearing is sticky: a loss or retire never turns a stored clear back off.
            boolean cleared = state.getBoolean("cleared", false) || won;
            int best = state.getInt("best_elapsed_seconds", 0);
            long elapsedMilliseconds = SystemClock.elapsedRealtime() - startedElapsed;
            // Milliseconds are rounded up to whole seconds, with at least 1 and capped at
            // Integer.MAX_VALUE; for example 1500 ms gives (1500+999)/1000 = 2, and 0 ms gives 1.
            int elapsedSeconds = (int) Math.min(Integer.MAX_VALUE,
                    Math.max(1L, (elapsedMilliseconds + 999L) / 1000L));
            // Best time changes only on a win that beats it, with 0 meaning none; a stored best of
            // 0 and a 42-second win gives 42, after which a 50-second win leaves 42.
            if (won && (best == 0 || elapsedSeconds < best)) best = elapsedSeconds;

            JSONObject replace = response.getJSONObject("replace");
            replace.put("chapter_id", CHAPTER);
            replace.put("battle_mode", MODE);
            JSONObject stage = replace.getJSONObject("stage");
            stage.put("stage_id", STAGE);
            stage.put("is_cleared", cleared);
            stage.put("is_new", false);
            stage.put("best_clear_time", best);
            // Reward lists are emptied so the preview grants nothing.
            replace.put("first_clear_reward", new JSONArray());
            replace.put("luck_drop", new JSONArray());

            // The fixture must already hold insert, stage, replace and respace objects; a missing
            // one throws JSONException, and the battle stays pending.
            JSONObject insert = response.getJSONObject("insert");
            for (String key : new String[] {"card_list", "character_list",
                    "costume_list", "talk_info_list", "tank_list",
                    "inserted_degree_list"}) {
                insert.put(key, new JSONArray());
            }
            JSONObject respace = response.getJSONObject("respace");
            respace.put("battle_reward", new JSONArray());
            // last_update_at is in Unix seconds.
            respace.put("last_update_at", System.currentTimeMillis() / 1000L);
            respace.put("notice_complete_mission_list", new JSONArray());
            // A copy of the album is sent, so later edits to the response cannot change
            // playerAlbum.
            respace.put("album_list", new JSONArray(playerAlbum.toString()));
            // Replaces any configured update with the captured stats, so the battle never changes
            // level, exp or stamina.
            JSONObject update = new JSONObject();
            update.put("item_list", new JSONArray());
            update.put("level", playerLevel);
            update.put("exp", playerExp);
            update.put("stamina", playerStamina);
            response.put("update", update);

            // commit() writes synchronously; if it fails, active stays true and the finish can be
            // retried.
            if (!state.edit().putBoolean("cleared", cleared)
                    .putInt("best_elapsed_seconds", best)
                    .commit()) {
                throw new UnsupportedPreviewException("Could not persist local preview result");
            }
            // The pending battle is cleared only after every step above has succeeded.
            active = false;
            Log.i(TAG, "Finished single battle preview stage=" + STAGE
                    + " result=" + result + " cleared=" + cleared
                    + " elapsedSeconds=" + elapsedSeconds);
            return response;
        }
    }

    /**
     * These delegates forward straight to OfflineCampaign without taking LOCK or checking
     * isAvailable.
     */
    public static void authorizeStoryCompletion(int stageId) {
        OfflineCampaign.authorizeStoryCompletion(stageId);
    }

    public static JSONObject menuSnapshot() {
        return OfflineCampaign.menuSnapshot();
    }

    public static boolean isCampaignRoute(String route) {
        return OfflineCampaign.handlesRoute(route);
    }

    public static JSONObject rosterSnapshot() {
        return OfflineCampaign.rosterSnapshot();
    }

    public static JSONObject saveDeck(int deckId, JSONArray teams) {
        return OfflineCampaign.saveDeck(deckId, teams);
    }

    public static JSONObject assignSlots(int deckId, int teamId, long tankInstanceId,
                                         long[] members) {
        return OfflineCampaign.assignSlots(deckId, teamId, tankInstanceId, members);
    }

    public static JSONObject assignCard(int deckId, int teamId, int slot,
                                        long cardInstanceId) {
        return OfflineCampaign.assignCard(deckId, teamId, slot, cardInstanceId);
    }

    public static JSONObject offlineTrainCard(long cardInstanceId, int targetLevel) {
        return OfflineCampaign.offlineTrainCard(cardInstanceId, targetLevel);
    }

    public static JSONObject undoOfflineTraining() {
        return OfflineCampaign.undoOfflineTraining();
    }

    public static JSONObject collectionSnapshot() {
        return OfflineCampaign.collectionSnapshot();
    }

    public static JSONObject addRecoveredCard(int cardId) {
        return OfflineCampaign.addRecoveredCard(cardId);
    }

    public static JSONObject addRecoveredTank(int tankId) {
        return OfflineCampaign.addRecoveredTank(tankId);
    }

    public static JSONObject undoRecoveredCollection() {
        return OfflineCampaign.undoRecoveredCollection();
    }

    /** Returns true only when this call cancelled a pending battle. */
    public static boolean cancelReaderBattle(int stageId) {
        synchronized (LOCK) {
            if (OfflineCampaign.isAvailable()) {
                return OfflineCampaign.cancelReaderBattle(stageId);
            }
            // Only the supported stage can be pending here; the stored clear state and best time
            // are left untouched.
            if (stageId != STAGE || !active) return false;
            active = false;
            Log.i(TAG, "Cancelled pending legacy preview stage=" + stageId);
            return true;
        }
    }

    private static void validateContext(JSONObject params, boolean requireStage)
            throws JSONException, UnsupportedPreviewException {
        // stage_id is checked when required or present; chapter_id and battle_mode are checked
        // only when present.
        if ((requireStage || params.has("stage_id"))
                && requiredInt(params, "stage_id") != STAGE) {
            throw new UnsupportedPreviewException("Only stage10001021 is supported");
        }
        if (params.has("chapter_id")
                && requiredInt(params, "chapter_id") != CHAPTER) {
            throw new UnsupportedPreviewException("Only chapter100 is supported");
        }
        if (params.has("battle_mode")
                && requiredInt(params, "battle_mode") != MODE) {
            throw new UnsupportedPreviewException(
                    "Only captured normal-quest wire mode0 is supported");
        }
    }

    /**
     * Accepts only JSON numbers whose value is a whole number inside int range: 3.0 gives 3, 3.5
     * fails because 3.5 != 3, 2147483648 fails on range, and the string "3" fails because it is
     * not a Number.
     */
    private static int requiredInt(JSONObject params, String name)
            throws JSONException, UnsupportedPreviewException {
        if (!params.has(name)) {
            throw new UnsupportedPreviewException("Missing field: " + name);
        }
        Object value = params.get(name);
        if (!(value instanceof Number)) {
            throw new UnsupportedPreviewException("Expected integer: " + name);
        }
        long integer = ((Number) value).longValue();
        if (((Number) value).doubleValue() != integer
                || integer < Integer.MIN_VALUE
                || integer > Integer.MAX_VALUE) {
            throw new UnsupportedPreviewException("Invalid integer: " + name);
        }
        return (int) integer;
    }

    private static void requireSuccess(JSONObject response)
            throws UnsupportedPreviewException {
        // optString turns a numeric 0 into "0" as well, so either form passes; a missing code
        // becomes "" and fails.
        if (!"0".equals(response.optString("result_code", ""))) {
            throw new UnsupportedPreviewException(
                    "No successful fixture configured for this preview route");
        }
    }

    /**
     * Marks each entry for the supported stage from persisted state, with is_new the opposite of
     * cleared, and reports whether any matched; every entry must carry an integer stage_id.
     */
    private static boolean updateStageArray(JSONArray stages)
            throws JSONException {
        boolean found = false;
        for (int i = 0; i < stages.length(); i++) {
            JSONObject stage = stages.getJSONObject(i);
            if (stage.getInt("stage_id") == STAGE) {
                stage.put("is_cleared", state.getBoolean("cleared", false));
                stage.put("is_new", !state.getBoolean("cleared", false));
                stage.put("best_clear_time",
                        state.getInt("best_elapsed_seconds", 0));
                found = true;
            }
        }
        return found;
    }

    private static void capturePlayer(JSONObject response)
            throws JSONException, UnsupportedPreviewException {
        // A failed response leaves the previous snapshot in place.
        if (!"0".equals(response.optString("result_code", ""))) return;
        JSONObject respace = response.getJSONObject("respace");
        int level = respace.getInt("level");
        int exp = respace.getInt("exp");
        int stamina = respace.getInt("stamina");
        if (level < 1 || exp < 0 || stamina < 0) {
            throw new UnsupportedPreviewException("Invalid local player statistics");
        }
        JSONArray decks = respace.getJSONArray("deck_list");
        // Decks are gathered into a local set first, and fields are assigned only after every
        // check passes, so a rejected profile never half-replaces the snapshot; duplicate deck ids
        // collapse into one.
        Set<Integer> loadedDecks = new HashSet<Integer>();
        for (int i = 0; i < decks.length(); i++) {
            JSONObject deck = decks.getJSONObject(i);
            loadedDecks.add(deck.getInt("deck_id"));
        }
        if (loadedDecks.isEmpty()) {
            throw new UnsupportedPreviewException("Local profile has no usable decks");
        }
        JSONArray album = respace.optJSONArray("album_list");
        playerAlbum = album == null ? new JSONArray() : new JSONArray(album.toString());
        playerLevel = level;
        playerExp = exp;
        playerStamina = stamina;
        deckIds.clear();
        deckIds.addAll(loadedDecks);
        snapshotReady = true;
    }

    private static void ensureSnapshot()
            throws UnsupportedPreviewException, JSONException {
        if (snapshotReady) return;
        InputStream input = null;
        try {
            // Lookup order is external files dir, then internal files dir, then the bundled asset;
            // the first existing file wins.
            File externalDir = context.getExternalFilesDir(null);
            File external = externalDir == null
                    ? null
                    : new File(externalDir, "offline-responses.json");
            File internal = new File(context.getFilesDir(), "offline-responses.json");
            if (external != null && external.isFile()) {
                input = new FileInputStream(external);
            } else if (internal.isFile()) {
                input = new FileInputStream(internal);
            } else {
                input = context.getAssets().open("offline-responses.json");
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The size is checked before writing, so the buffered data never exceeds 2 MiB
                // (2,097,152 bytes).
                if (output.size() + read > 2 * 1024 * 1024) {
                    throw new IOException("Configuration too large");
                }
                output.write(buffer, 0, read);
            }
            JSONObject configuration = new JSONObject(new String(output.toByteArray(), UTF8));
            JSONObject route = configuration.getJSONObject("/api/user/information");
            // The route entry may wrap the response under "body" or be the response itself.
            JSONObject response = route.has("body")
                    ? route.getJSONObject("body")
                    : route;
            capturePlayer(response);
        } catch (IOException failure) {
            // Read failures become UnsupportedPreviewException, while malformed JSON still
            // surfaces as JSONException.
            throw new UnsupportedPreviewException(
                    "A valid local user/information snapshot is required before battle");
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                    // Nothing useful can be done after close fails.
                }
            }
        }
        // capturePlayer returns quietly on a non-zero result_code, so this catches a snapshot that
        // was read but not accepted.
        if (!snapshotReady) {
            throw new UnsupportedPreviewException("A valid local player snapshot is required");
        }
    }
}
