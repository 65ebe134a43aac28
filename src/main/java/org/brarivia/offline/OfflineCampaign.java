/*
 * Serves a set of game API routes from a bundled JSON campaign database and a JSON save state kept
 * in SharedPreferences, instead of passing them through. init loads the database and the stored
 * state once. dispatch then sends each URI to an installed LocalRoutes family, to the built-in
 * profile, team, home, chapter and stage handlers, or returns a copy of the given response. All
 * mutable state is static and guarded by LOCK, and changes are made on a deep copy of saved that
 * only becomes current through commit, which persists it first. A started battle is held in
 * activeStage, activeDeck and activeStart until finish or cancelReaderBattle clears it, and most
 * inventory, formation and training edits refuse to run while it is set.
 */
package org.brarivia.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Offline story/campaign routes over recovered database evidence. */
public final class OfflineCampaign {
    private static final String TAG = "BrariviaOfflineCampaign";
    /**
     * Single monitor for every public entry point; private helpers such as grant, finish and
     * commit take no lock and rely on their callers already holding this one.
     */
    private static final Object LOCK = new Object();
    /**
     * Source of the per-battle seed stored in battle_session at stage/start and later passed to
     * the drop provider at stage/finish.
     */
    private static final SecureRandom DROP_SEEDS = new SecureRandom();

    /**
     * Set before loading starts, so init runs its body once per process even when loading fails; a
     * later init call never retries.
     */
    private static boolean attempted;
    private static Context context;
    private static SharedPreferences preferences;
    /**
     * Parsed campaign database; it is only read after loading, and callers that hand it to
     * transactions pass a copy.
     */
    private static JSONObject database;
    /**
     * Latest profile view: the /api/user/information respace overlaid with local stats and roster
     * arrays, refreshed after roster-changing commits.
     */
    private static JSONObject profile;
    /**
     * Current committed save state; it is replaced as a whole by commit and never edited in place
     * by the routes.
     */
    private static JSONObject saved;
    private static JSONObject itemMetadata;
    private static JSONObject grantMetadata;
    private static JSONObject collectionCatalog;
    /**
     * Non-null when the database or stored state failed to parse; checkReady then fails every
     * request with this message.
     */
    private static String loadError;
    private static BattleDropProvider battleDropProvider;
    private static ProgressObserver progressObserver;
    /**
     * Extra route families keyed by name; installing under an existing name replaces the old
     * family, and they are consulted before the built-in routes.
     */
    private static final Map<String, LocalRoutes> localRoutes =
            new HashMap<String, LocalRoutes>();
    /**
     * Stage id of the started battle, or 0 when none is pending; stage/finish and
     * cancelReaderBattle reset it to 0.
     */
    private static int activeStage;
    private static int activeDeck;
    /**
     * Copy of the stage/start response, returned unchanged when the same stage and deck are
     * started again while the battle is pending.
     */
    private static JSONObject activeStart;
    /**
     * Stage id mapped to the elapsedRealtime millisecond timestamp of its reader completion;
     * /api/stage/talk accepts it for 300000 ms and then removes it.
     */
    private static final Map<Integer, Long> storyProof = new HashMap<Integer, Long>();

    /**
     * Static-only holder; it cannot be instantiated.
     */
    private OfflineCampaign() {
    }

    /**
     * Work run against copies of state and database plus a profile built from that state; only
     * transact keeps the state changes, and only when the returned response reports success.
     */
    public interface SavedTransaction {
        JSONObject apply(JSONObject state, JSONObject database,
                JSONObject profile) throws Exception;
    }

    /** Handles an additional family of local routes. */
    public interface LocalRoutes {
        /**
         * Returns whether this family serves the URI; handlesRoute and dispatch ask it before the
         * built-in routes.
         */
        boolean handles(String uri);

        /**
         * Produces the full response for a handled URI; dispatch passes non-JSON, non-preview
         * exceptions on as UnsupportedPreviewException.
         */
        JSONObject dispatch(String uri, JSONObject request, JSONObject body)
                throws Exception;
    }

    /** Refreshes mission progress and returns completed-mission notices. */
    public interface ProgressObserver {
        /**
         * May change the given working state, which the caller then commits, and returns
         * completion notices for missions finished by that state.
         */
        JSONArray refresh(JSONObject state, JSONObject database,
                JSONObject profile) throws Exception;
    }

    /** Rolls battle drops for a stage from a session seed and defeated rival keys. */
    public interface BattleDropProvider {
        /**
         * Returns an array of entries whose content objects carry group, id and num, which finish
         * grants one by one.
         */
        JSONArray roll(int stageId, long sessionSeed, JSONArray defeatedKeys)
                throws Exception;
    }

    /**
     * Loads the campaign once; callers must invoke it before any other method, since most of them
     * rely on context, preferences and database.
     */
    public static void init(Context applicationContext) {
        synchronized (LOCK) {
            if (attempted) {
                return;
            }
            attempted = true;
            // Stores the application context so the static field does not keep an Activity alive.
            context = applicationContext.getApplicationContext();
            preferences = context.getSharedPreferences(
                    "brarivia_offline_campaign_v1", Context.MODE_PRIVATE);
            InputStream input = null;
            try {
                // openLocal prefers an external-files copy, then an internal-files copy, then the
                // bundled asset.
                input = openLocal("offline-campaign.json");
                // Reading fails once the file passes 4 MiB, which lands in the generic catch below
                // and sets loadError.
                database = readJson(input, 4 * 1024 * 1024);
                // Only schema_version 1 with wire_battle_mode 0 is accepted; anything else becomes
                // a load error.
                if (database.getInt("schema_version") != 1
                        || database.getInt("wire_battle_mode") != 0) {
                    throw new IOException("Unsupported campaign schema");
                }
                // These two lookups only check that stages and chapters exist with the right JSON
                // types; a missing one throws and sets loadError.
                database.getJSONObject("stages");
                database.getJSONArray("chapters");
                String stored = preferences.getString("state", null);
                // A first run starts with just an empty stages map; stats and roster are added
                // later by /api/user/information and ensureRoster.
                saved = stored == null ? new JSONObject()
                        .put("stages", new JSONObject()) : new JSONObject(stored);
                // Checks that a stored state still has its stages map before it is used.
                saved.getJSONObject("stages");
                activeStage = 0;
                // Runs the one-off stamina repair at load; activeStage is reset first because the
                // repair refuses to run while a battle is pending.
                repairVerifiedRankupStamina();
                Log.i(TAG, "Loaded recovered campaign chapters="
                        + database.getJSONArray("chapters").length()
                        + " stages=" + database.getJSONObject("stages").length());
            } catch (FileNotFoundException ignored) {
                // With no campaign file the feature is simply off: database stays null, loadError
                // stays null, and isAvailable returns false.
                database = null;
            } catch (Exception exception) {
                // Any other failure (bad JSON, wrong schema, oversized file, broken stored state)
                // is recorded so later requests fail with this message.
                loadError = "Campaign data/state is invalid: "
                        + exception.getClass().getSimpleName();
                Log.w(TAG, loadError);
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    /**
     * True when the campaign loaded or when loading failed with an error; false when the file was
     * absent or init has not run.
     */
    public static boolean isAvailable() {
        synchronized (LOCK) {
            return database != null || loadError != null;
        }
    }

    /** Registers an additional local route family under the given name. */
    public static void installLocalRoutes(String name, LocalRoutes routes) {
        // Replaces any family already installed under the same name.
        synchronized (LOCK) {
            localRoutes.put(name, routes);
        }
    }

    /** Installs the observer that refreshes mission progress on state changes. */
    public static void installProgressObserver(ProgressObserver observer) {
        synchronized (LOCK) {
            progressObserver = observer;
        }
    }

    /**
     * Reports whether stage/start has begun a battle that has not yet been finished or cancelled.
     */
    public static boolean isBattlePending() {
        synchronized (LOCK) {
            return activeStage != 0;
        }
    }

    /**
     * Repairs a completed battle session on stage 10001031 that ended at
     * level 3 / EXP 5 with 15 stamina by raising stamina to the level-3 cap.
     */
    public static boolean repairVerifiedRankupStamina()
            throws JSONException, OfflineBattle.UnsupportedPreviewException {
        synchronized (LOCK) {
            // Uses the id of the stored battle session as the commit sequence, so the repair looks
            // only at the latest recorded session.
            JSONObject session = saved == null
                    ? null : saved.optJSONObject("battle_session");
            return session != null
                    && repairVerifiedRankupStamina(session.optLong("id", 0L));
        }
    }

    /**
     * Raises stamina after one exact completed session on stage 10001031, and records the repair
     * under a per-session key so it runs at most once for that session.
     */
    public static boolean repairVerifiedRankupStamina(long commitSequence)
            throws JSONException, OfflineBattle.UnsupportedPreviewException {
        synchronized (LOCK) {
            // Refuses when the sequence is not positive, a battle is pending, or state or database
            // are not loaded.
            if (commitSequence <= 0 || activeStage != 0
                    || saved == null || database == null) {
                return false;
            }
            // Key is unique per session id, for example session 7 gives
            // rankup_stamina_stage10001031_session7; its presence in repairs stops a second
            // application.
            String repairKey =
                    "rankup_stamina_stage10001031_session"
                    + commitSequence;
            JSONObject repairs = saved.optJSONObject("repairs");
            if (repairs != null && repairs.has(repairKey)) {
                return false;
            }
            JSONObject battle = saved.optJSONObject("battle_session");
            JSONObject stats = saved.optJSONObject("stats");
            // The session must be the latest one, on stage 10001031, completed with result 0, and
            // its id must equal both the argument and battle_session_sequence.
            if (battle == null || stats == null
                    || battle.optLong("id") != commitSequence
                    || saved.optLong("battle_session_sequence") != commitSequence
                    || battle.optInt("stage_id") != 10001031
                    || battle.optInt("result", -1) != 0
                    || !"completed".equals(battle.optString("status"))) {
                return false;
            }
            JSONObject response = battle.optJSONObject("response");
            JSONObject update = response == null
                    ? null : response.optJSONObject("update");
            JSONObject respace = response == null
                    ? null : response.optJSONObject("respace");
            // Both the stored finish response and the live stats must still show level 3 and EXP
            // 5, and the response must show stamina 15; any later change to these values disables
            // the repair.
            if (update == null || respace == null
                    || update.optInt("level") != 3
                    || update.optInt("exp", -1) != 5
                    || update.optInt("stamina", -1) != 15
                    || stats.optInt("level") != 3
                    || stats.optInt("exp", -1) != 5) {
                return false;
            }
            // The levels table is indexed by level minus one, so index 2 is the level-3 entry
            // whose stamina cap is read here.
            int cap = database.getJSONArray("levels")
                    .getJSONObject(2).getInt("stamina");
            // The repair only applies when that cap is exactly 22.
            if (cap != 22) {
                return false;
            }
            // Live stamina must be from 15 up to the cap; for example 18 is raised to 22, while 12
            // or 25 leave the state untouched.
            if (stats.optInt("stamina", -1) < 15
                    || stats.optInt("stamina") > cap) {
                return false;
            }
            // Changes are made on a copy and only become current through commit, so a failed write
            // leaves saved unchanged.
            JSONObject repaired = copy(saved);
            long now = now();
            // Stats and the stored finish response are both updated so a replayed stage/finish
            // reports the same stamina and clock as the live state.
            repaired.getJSONObject("stats")
                    .put("stamina", cap)
                    .put("last_update_at", now);
            JSONObject repairedBattle = repaired.getJSONObject("battle_session")
                    .getJSONObject("response");
            repairedBattle.getJSONObject("update").put("stamina", cap);
            repairedBattle.getJSONObject("respace").put("last_update_at", now);
            JSONObject repairLog = repaired.optJSONObject("repairs");
            if (repairLog == null) {
                repairLog = new JSONObject();
                repaired.put("repairs", repairLog);
            }
            repairLog.put(repairKey, now);
            commit(repaired);
            Log.i(TAG, "Repaired earned rank-up stamina session="
                    + commitSequence + " cap=" + cap);
            return true;
        }
    }

    /**
     * Returns an empty notice list when no observer is installed; otherwise the observer changes
     * workingState in place and its failures become UnsupportedPreviewException.
     */
    private static JSONArray refreshProgress(JSONObject workingState)
            throws OfflineBattle.UnsupportedPreviewException {
        if (progressObserver == null) {
            return new JSONArray();
        }
        try {
            // The observer sees the current database and a profile built from workingState, so it
            // measures progress after the pending changes.
            return progressObserver.refresh(workingState, database,
                    stateProfile(workingState));
        } catch (Exception exception) {
            fail("Local mission progress failed: " + exception.getMessage());
            return new JSONArray();
        }
    }

    /**
     * A non-null provider turns on battle sessions at stage/start and drop grants at stage/finish.
     */
    public static void installBattleDropProvider(BattleDropProvider provider) {
        synchronized (LOCK) {
            battleDropProvider = provider;
        }
    }

    /** Inspects a saved state without committing any mutation. */
    public static JSONObject inspect(SavedTransaction transaction)
            throws Exception {
        // rosterReady may commit roster and counter setup first; the transaction then runs on
        // copies, so none of its own changes are kept.
        synchronized (LOCK) {
            rosterReady();
            return transaction.apply(copy(saved), copy(database),
                    stateProfile(saved));
        }
    }

    /** Atomically applies a saved-local change only after success. */
    public static JSONObject transact(SavedTransaction transaction)
            throws Exception {
        // Runs the transaction on a copy of saved and commits it, with refreshed mission progress,
        // only when the response reports success.
        synchronized (LOCK) {
            rosterReady();
            // Inventory changes are refused while a battle is pending so finish cannot overwrite
            // them with its own copy of the state.
            if (activeStage != 0) {
                fail("Finish or leave the current battle before changing "
                        + "inventory");
            }
            JSONObject updated = copy(saved);
            JSONObject response = transaction.apply(updated, copy(database),
                    stateProfile(updated));
            if (response == null) {
                fail("Local transaction returned no response");
            }
            // A result_code other than "0" or an ok of false counts as failure; the response is
            // returned and the changed copy is discarded.
            if ((response.has("result_code")
                    && !"0".equals(response.optString("result_code")))
                    || (response.has("ok") && !response.optBoolean("ok"))) {
                return response;
            }
            // Mission progress is refreshed on the same working copy, so missions see the
            // transaction's changes and their own updates are committed with them.
            JSONArray completed = refreshProgress(updated);
            JSONObject[] envelopes = new JSONObject[] {
                response.optJSONObject("replace"),
                response.optJSONObject("respace")
            };
            // Completed-mission notices are written only into envelopes that already carry the
            // notice key, and only when at least one mission completed.
            for (JSONObject envelope : envelopes) {
                if (envelope != null
                        && envelope.has("notice_complete_mission_list")
                        && completed.length() > 0) {
                    envelope.put("notice_complete_mission_list", completed);
                }
            }
            commit(updated);
            // Rebuilds the profile from the newly committed state so later calls see the updated
            // stats and roster.
            profile = stateProfile(saved);
            return response;
        }
    }

    /**
     * Builds a profile view for a state: a copy of profile with every stats key overwritten, the
     * roster arrays copied in, and talk_info_list taken from the roster. The state must have stats
     * and roster, and profile must already be set.
     */
    private static JSONObject stateProfile(JSONObject state)
            throws JSONException {
        JSONObject combined = copy(profile);
        JSONObject stats = copy(state.getJSONObject("stats"));
        Iterator<String> keys = stats.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            combined.put(key, stats.get(key));
        }
        overlayRoster(combined, state.getJSONObject("roster"));
        combined.put("talk_info_list", copyArray(state.getJSONObject("roster")
                .optJSONArray("talk_info_list")));
        return combined;
    }

    /**
     * Accepts the metadata only if every key parses as a number equal to the entry's uid and every
     * max lies from 0 to Integer.MAX_VALUE; one bad entry rejects the whole map.
     */
    public static void installItemMetadata(JSONObject metadata)
            throws JSONException {
        synchronized (LOCK) {
            JSONObject updated = copy(metadata);
            Iterator<String> keys = updated.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject item = updated.getJSONObject(key);
                long max = item.getLong("max");
                // A non-numeric key makes Long.parseLong throw NumberFormatException rather than
                // JSONException.
                if (Long.parseLong(key) != item.getLong("uid") || max < 0
                        || max > Integer.MAX_VALUE) {
                    throw new JSONException(
                            "Invalid original item metadata");
                }
            }
            itemMetadata = updated;
        }
    }

    /**
     * Requires all seven sections to be objects and installs the items section as item metadata
     * before keeping the rest; a failure keeps the previous metadata.
     */
    public static void installGrantMetadata(JSONObject metadata)
            throws JSONException {
        synchronized (LOCK) {
            JSONObject updated = copy(metadata);
            for (String required : new String[] {"items", "cards", "tanks",
                    "characters", "costume_hair", "costume_body", "talks"}) {
                updated.getJSONObject(required);
            }
            // The nested call takes LOCK again, which is allowed because Java monitors are
            // reentrant.
            installItemMetadata(updated.getJSONObject("items"));
            grantMetadata = updated;
        }
    }

    /**
     * Removes the training backup for one instance from a working state and drops the container
     * once it is empty; callers are expected to hold LOCK and commit the state.
     */
    public static void invalidateTrainingBackup(JSONObject workingState,
            long instanceId) throws JSONException {
        JSONObject backups = workingState.optJSONObject("training_backups");
        if (backups != null) {
            backups.remove(String.valueOf(instanceId));
            if (backups.length() == 0) {
                workingState.remove("training_backups");
            }
        }
    }

    /**
     * Adds one reward to a working state and returns the inserted entries.
     * The caller is responsible for not granting the same source twice.
     */
    public static JSONObject grant(JSONObject workingState, int group, int id,
            int num) throws JSONException,
                    OfflineBattle.UnsupportedPreviewException {
        if (grantMetadata == null) {
            fail("Recovered reward metadata is unavailable");
        }
        // Quantity must be 1 to 1,000,000,000; zero or negative rewards are rejected.
        if (num <= 0 || num > 1_000_000_000) {
            fail("Invalid original reward quantity");
        }
        // The result always has all five insert lists plus a contents array echoing the requested
        // group, id and num.
        JSONObject result = new JSONObject()
                .put("card_list", new JSONArray())
                .put("tank_list", new JSONArray())
                .put("character_list", new JSONArray())
                .put("costume_list", new JSONArray())
                .put("talk_info_list", new JSONArray())
                .put("contents", new JSONArray().put(new JSONObject()
                        .put("group", group).put("id", id).put("num", num)));
        JSONObject roster = workingState.getJSONObject("roster");
        JSONObject stats = workingState.getJSONObject("stats");
        // Group 1 is an item; adjustItem checks the item's metadata and its per-item maximum.
        if (group == 1) {
            adjustItem(workingState, id, num);
        } else if (group == 2) {
            if (id != 0) {
                fail("Only original free CashPoint rewards are verified");
            }
            // Group 2 adds free_cash_point in long arithmetic so a sum above Integer.MAX_VALUE is
            // detected before the int is stored.
            long next = (long) stats.getInt("free_cash_point") + num;
            if (next > Integer.MAX_VALUE) {
                fail("CashPoint capacity exceeded");
            }
            stats.put("free_cash_point", (int) next);
        } else if (group == 3 || group == 4) {
            boolean card = group == 3;
            String dbName = card ? "cards" : "tanks";
            String listName = card ? "card_list" : "tank_list";
            String idName = card ? "card_id" : "tank_id";
            JSONObject meta = grantMetadata.getJSONObject(dbName)
                    .optJSONObject(String.valueOf(id));
            // The template must be non-zero and present in both the grant metadata and the
            // database section.
            if (id == 0 || meta == null || !database.getJSONObject(dbName)
                    .has(String.valueOf(id))) {
                fail("Reward is outside the original inventory DB");
            }
            JSONArray owned = roster.getJSONArray(listName);
            // Capacity comes from stats, then the profile, then 100; with a cap of 100, 98 owned
            // and num 3, the check fails because only 2 slots remain.
            int maxCapacity = stats.optInt(
                    card ? "max_card_available" : "max_tank_available",
                    profile.optInt(card ? "max_card_available"
                            : "max_tank_available", 100));
            if (num > maxCapacity - owned.length()) {
                fail("Inventory capacity exceeded");
            }
            // Cards tied to a character need that character's metadata, which later supplies its
            // default costumes.
            JSONObject character = null;
            if (card && meta.optInt("character_id") != 0) {
                character = grantMetadata.getJSONObject("characters")
                        .optJSONObject(String.valueOf(
                                meta.getInt("character_id")));
                if (character == null) {
                    fail("Original character metadata is missing");
                }
            }
            // Each copy gets its own instance id; allocateOwnedId advances
            // inventory_next_instance_id in workingState, so successive copies never reuse an id.
            for (int copyIndex = 0; copyIndex < num; copyIndex++) {
                long instanceId = allocateOwnedId(workingState);
                JSONObject item = new JSONObject()
                        .put("id", instanceId)
                        .put(idName, id)
                        .put("level", card ? Math.max(1,
                                meta.optInt("min_level", 1)) : 1);
                if (card) {
                    JSONObject curves = database.getJSONObject("card_exp_curves");
                    JSONObject curve = curves.optJSONObject(String.valueOf(
                            meta.optInt("exp_table_id")));
                    // Card EXP is the curve's min_exp for the starting level, or 0 when the curve
                    // or level entry is missing.
                    item.put("exp", curve != null && curve.has(
                            String.valueOf(item.getInt("level")))
                            ? curve.getJSONObject(String.valueOf(
                            item.getInt("level"))).getInt("min_exp") : 0)
                            .put("luck_level", 1)
                            .put("extra_attack_level", 1)
                            .put("limit_break_level", 0)
                            .put("is_lock", false).put("is_new", true);
                    for (int skill = 1; skill <= 5; skill++) {
                        item.put("skill_" + skill + "_level", 1);
                    }
                } else {
                    // Tank entries use camelCase lock and new flags, while card entries use
                    // snake_case keys.
                    item.put("isLock", false).put("isNew", true);
                }
                owned.put(item);
                result.getJSONArray(listName).put(copy(item));
            }
            // The acquisition counter grows by the full quantity, so three copies add 3.
            incrementCounter(workingState,
                    card ? "card_acquired_total" : "tank_acquired_total", num);
            if (card) {
                // The album gets one entry per card template, however many copies are owned.
                JSONArray album = roster.getJSONArray("album_list");
                boolean present = false;
                for (int index = 0; index < album.length(); index++) {
                    if (album.getJSONObject(index).getInt("card_id") == id) {
                        present = true;
                    }
                }
                if (!present) {
                    album.put(new JSONObject().put("card_id", id));
                }
                // A character is added to the roster once, with rank 1 and the default hair and
                // body costumes from its metadata.
                if (character != null) {
                    int characterId = meta.getInt("character_id");
                    JSONArray characters = roster.getJSONArray("character_list");
                    boolean known = false;
                    for (int index = 0; index < characters.length(); index++) {
                        if (characters.getJSONObject(index).getInt("character_id")
                                == characterId) {
                            known = true;
                        }
                    }
                    if (!known) {
                        JSONObject profileCharacter = new JSONObject()
                                .put("character_id", characterId)
                                .put("rank", 1).put("exp", 0)
                                .put("tension", 0).put("battle_cnt", 0)
                                .put("survival", 0).put("is_new", true)
                                .put("last_touch_at", 0).put("touch_count", 0)
                                .put("costume_hair_uid", character.getInt("defaultCostumeHair"))
                                .put("costume_body_uid", character.getInt("defaultCostumeBody"));
                        characters.put(profileCharacter);
                        result.getJSONArray("character_list")
                                .put(copy(profileCharacter));
                    }
                }
            }
        } else if (group == 5) {
            // Group 5 unlocks a talk; num is not used, and a talk already present is not added
            // again.
            if (!grantMetadata.getJSONObject("talks")
                    .has(String.valueOf(id))) {
                fail("Scenario reward is outside the original TalkInfo DB");
            }
            JSONArray talks = roster.getJSONArray("talk_info_list");
            boolean present = false;
            for (int index = 0; index < talks.length(); index++) {
                if (talks.getJSONObject(index).getInt("talk_id") == id) {
                    present = true;
                }
            }
            if (!present) {
                JSONObject item = new JSONObject().put("talk_id", id)
                        .put("is_new", true);
                talks.put(item);
                result.getJSONArray("talk_info_list").put(copy(item));
            }
        } else if (group == 6 || group == 7) {
            boolean hair = group == 6;
            // Group 6 is hair (costume_type 1) and group 7 body (costume_type 2); a costume counts
            // as present only when uid and type both match.
            int costumeType = hair ? 1 : 2;
            String sourceDb = hair ? "costume_hair" : "costume_body";
            if (!grantMetadata.getJSONObject(sourceDb)
                    .has(String.valueOf(id))) {
                fail("Costume reward is outside the original DB");
            }
            JSONArray costumes = roster.getJSONArray("costume_list");
            boolean present = false;
            for (int index = 0; index < costumes.length(); index++) {
                JSONObject item = costumes.getJSONObject(index);
                if (item.getInt("costume_uid") == id
                        && item.getInt("costume_type") == costumeType) {
                    present = true;
                }
            }
            if (!present) {
                JSONObject item = new JSONObject()
                        .put("costume_uid", id)
                        .put("costume_type", costumeType)
                        .put("isNew", true);
                costumes.put(item);
                result.getJSONArray("costume_list").put(copy(item));
            }
        } else if (group == 8 || group == 9) {
            // Groups 8 and 9 raise the card or tank capacity by num, starting from the same stats,
            // profile, 100 fallback used above.
            boolean cards = group == 8;
            String field = cards ? "max_card_available" : "max_tank_available";
            int current = stats.optInt(field,
                    profile.optInt(field, 100));
            long updated = (long) current + num;
            if (updated > Integer.MAX_VALUE) {
                fail("Inventory capacity overflow");
            }
            stats.put(field, (int) updated);
        } else {
            fail("Original reward group is not implemented: " + group);
        }
        return result;
    }

    /**
     * Creates a pending present for a saved source event. Duplicate source
     * keys return the existing receipt instead of delivering twice.
     */
    public static long queuePresent(JSONObject workingState,
            String sourceKey, JSONObject content, String titleEn,
            String titleJa) throws JSONException {
        JSONObject stores = workingState.optJSONObject("presents");
        if (stores == null) {
            stores = new JSONObject().put("pending", new JSONObject())
                    .put("history", new JSONObject())
                    .put("events", new JSONObject())
                    .put("next_id", 1L);
            workingState.put("presents", stores);
        }
        JSONObject events = stores.getJSONObject("events");
        if (events.has(sourceKey)) {
            return events.getLong(sourceKey);
        }
        long id = stores.optLong("next_id", 1L);
        // Ids start at 1; a stored next_id below 1 or at Long.MAX_VALUE is rejected because the
        // next id could not be advanced.
        if (id < 1 || id == Long.MAX_VALUE) {
            throw new JSONException("Present ID overflow");
        }
        // Times are Unix seconds from now(); the title field holds the Japanese title and both
        // languages are also kept separately.
        JSONObject present = new JSONObject()
                .put("id", id).put("get_datetime", now())
                .put("deadline_datetime", 0L).put("receipt_datetime", 0L)
                .put("title", titleJa).put("title_id", 0)
                .put("args", new JSONArray()).put("title_en", titleEn)
                .put("title_ja", titleJa).put("content", copy(content))
                .put("source_event", sourceKey);
        stores.getJSONObject("pending").put(String.valueOf(id), present);
        events.put(sourceKey, id);
        stores.put("next_id", id + 1L);
        return id;
    }

    /**
     * Returns the value of the single item_list entry for itemId, or 0 when there is none; a
     * duplicate entry or a value outside 0 to Integer.MAX_VALUE fails.
     */
    public static int itemCount(JSONObject workingState, int itemId)
            throws JSONException,
                    OfflineBattle.UnsupportedPreviewException {
        JSONArray items = workingState.getJSONObject("stats")
                .getJSONArray("item_list");
        int result = 0;
        int matches = 0;
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            if (item.getInt("item_id") == itemId) {
                matches++;
                long value = item.getLong("value");
                if (value < 0 || value > Integer.MAX_VALUE || matches > 1) {
                    fail("Invalid saved item inventory");
                }
                result = (int) value;
            }
        }
        return result;
    }

    /**
     * Changes one item count by delta in the working state, creating the entry when needed.
     */
    public static void adjustItem(JSONObject workingState, int itemId,
            long delta) throws JSONException,
                    OfflineBattle.UnsupportedPreviewException {
        if (itemMetadata == null
                || !itemMetadata.has(String.valueOf(itemId))) {
            fail("Original item metadata is unavailable for this item");
        }
        long current = itemCount(workingState, itemId);
        long maximum = itemMetadata.getJSONObject(String.valueOf(itemId))
                .getLong("max");
        // Rejects results below zero, above Integer.MAX_VALUE, or above the item's max when
        // adding; for example with 5 held and max 10, delta 6 and delta -6 both fail.
        if (delta < -current || delta > Integer.MAX_VALUE - current
                || (delta > 0 && current + delta > maximum)) {
            fail("Item count would underflow or exceed its original capacity");
        }
        JSONArray items = workingState.getJSONObject("stats")
                .getJSONArray("item_list");
        // Updates the first matching entry, which itemCount has already proven is the only one.
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            if (item.getInt("item_id") == itemId) {
                item.put("value", (int) (current + delta));
                return;
            }
        }
        // A zero delta on a missing item adds no entry.
        if (delta != 0) {
            items.put(new JSONObject().put("item_id", itemId)
                    .put("value", (int) (current + delta)));
        }
    }

    /**
     * Adds a non-negative amount to a named counter; names must be 1 to 80 lowercase letters,
     * digits or underscores.
     */
    public static void incrementCounter(JSONObject workingState,
            String metric, long amount) throws JSONException,
                    OfflineBattle.UnsupportedPreviewException {
        if (metric == null || !metric.matches("[a-z0-9_]{1,80}")
                || amount < 0) {
            fail("Invalid local progress counter");
        }
        JSONObject counters = workingState.optJSONObject("counters");
        if (counters == null) {
            counters = new JSONObject();
            workingState.put("counters", counters);
        }
        long current = counters.optLong(metric, 0);
        // Counters are stored as longs but capped at Integer.MAX_VALUE; a stored negative value
        // also fails.
        if (current < 0 || amount > Integer.MAX_VALUE - current) {
            fail("Local progress counter overflow");
        }
        counters.put(metric, current + amount);
    }

    /** Reserves the next unused card/tank instance ID in a working state. */
    public static long allocateOwnedId(JSONObject workingState)
            throws JSONException,
                    OfflineBattle.UnsupportedPreviewException {
        // Starts from the larger of the two stored next-id fields (at least 1) and then moves past
        // every owned card and tank id.
        long next = Math.max(1L, Math.max(
                workingState.optLong("inventory_next_instance_id", 1L),
                workingState.optLong("collection_next_instance_id", 1L)));
        JSONObject roster = workingState.getJSONObject("roster");
        for (String inventory : new String[] {"card_list", "tank_list"}) {
            JSONArray items = roster.getJSONArray(inventory);
            for (int index = 0; index < items.length(); index++) {
                long id = items.getJSONObject(index).getLong("id");
                // Ids near Long.MAX_VALUE are refused so id + 1 and the stored next + 1 cannot
                // overflow.
                if (id < 0 || id >= Long.MAX_VALUE - 1) {
                    fail("Inventory ID limit reached");
                }
                next = Math.max(next, id + 1);
            }
        }
        if (next <= 0 || next >= Long.MAX_VALUE - 1) {
            fail("Inventory ID limit reached");
        }
        // Stores next + 1 so the following call starts after this id; for stored 5 and owned ids 3
        // and 7 it returns 8 and stores 9.
        workingState.put("inventory_next_instance_id", next + 1);
        return next;
    }

    /**
     * Installed families are asked first; built-in routes count only when the campaign loaded
     * without error, and team/set only when the database has cards.
     */
    public static boolean handlesRoute(String uri) {
        synchronized (LOCK) {
            if (database != null && loadError == null) {
                for (LocalRoutes routes : localRoutes.values()) {
                    if (routes.handles(uri)) {
                        return true;
                    }
                }
            }
            return database != null && loadError == null && (
                    "/api/chapter/list".equals(uri)
                    || "/api/stage/list".equals(uri)
                    || "/api/stage/friendteamlist".equals(uri)
                    || "/api/stage/start".equals(uri)
                    || "/api/stage/finish".equals(uri)
                    || "/api/stage/talk".equals(uri)
                    || ("/api/team/set".equals(uri)
                        && database.has("cards")));
        }
    }

    /**
     * UI calls this after a readable-story episode or battle dialogue. The
     * proof is held briefly and then consumed by the matching route.
     */
    public static void authorizeStoryCompletion(int stageId) {
        synchronized (LOCK) {
            try {
                checkReady();
                JSONObject stage = stage(stageId);
                if (isOpen(stageId) && (stage.getInt("battle") == 0
                        || progress(stageId).optBoolean("cleared"))) {
                    storyProof.put(stageId, SystemClock.elapsedRealtime());
                    Log.i(TAG, "Reader completed stage=" + stageId);
                }
            } catch (Exception exception) {
                Log.w(TAG, "Rejected reader completion stage=" + stageId);
            }
        }
    }

    /** Sanitized recovered menu state for adapters. */
    public static JSONObject menuSnapshot() {
        synchronized (LOCK) {
            try {
                checkReady();
                JSONArray chapters = new JSONArray();
                JSONArray source = database.getJSONArray("chapters");
                for (int index = 0; index < source.length(); index++) {
                    // Each chapter is copied before extra keys are added, so the database itself
                    // is not changed.
                    JSONObject chapter = new JSONObject(
                            source.getJSONObject(index).toString());
                    JSONArray open = openIds(chapter.getJSONArray("normal"));
                    JSONArray openHard = openIds(chapter.getJSONArray("hard"));
                    // A chapter is locked only when neither its normal nor its hard list has an
                    // open stage.
                    chapter.put("locked", open.length() == 0
                            && openHard.length() == 0);
                    chapter.put("normal_locked", open.length() == 0);
                    chapter.put("hard_locked", openHard.length() == 0);
                    chapter.put("normal_open", open);
                    chapter.put("hard_open", openHard);
                    // clear_count counts cleared stages over both the normal and the hard lists.
                    int cleared = 0;
                    JSONArray ids = chapter.getJSONArray("normal");
                    for (int stageIndex = 0; stageIndex < ids.length();
                            stageIndex++) {
                        if (progress(ids.getInt(stageIndex))
                                .optBoolean("cleared")) {
                            cleared++;
                        }
                    }
                    ids = chapter.getJSONArray("hard");
                    for (int stageIndex = 0; stageIndex < ids.length();
                            stageIndex++) {
                        if (progress(ids.getInt(stageIndex))
                                .optBoolean("cleared")) {
                            cleared++;
                        }
                    }
                    chapter.put("clear_count", cleared);
                    chapters.put(chapter);
                }
                return new JSONObject()
                        .put("available", true)
                        .put("chapters", chapters)
                        .put("stats", saved.has("stats")
                                ? copy(saved.getJSONObject("stats"))
                                    : new JSONObject())
                        .put("random_drops_enabled",
                                battleDropProvider != null)
                        .put("original_server_rng_recovered", false)
                        .put("drop_rule", battleDropProvider == null
                                ? "disabled"
                                : "Original pools; local blank / 100000 then weighted choice");
            } catch (Exception exception) {
                try {
                    return new JSONObject().put("available", false)
                            .put("error", exception.getMessage());
                } catch (JSONException ignored) {
                    return new JSONObject();
                }
            }
        }
    }

    /**
     * Dispatches local campaign routes; routes not handled locally pass a
     * copy of the given response through.
     */
    public static JSONObject dispatch(String uri, JSONObject request,
            JSONObject response) throws JSONException,
                    OfflineBattle.UnsupportedPreviewException {
        synchronized (LOCK) {
            checkReady();
            // A null request becomes an empty body, so later key checks simply find nothing.
            JSONObject body = request == null
                    ? new JSONObject() : request;
            for (LocalRoutes routes : localRoutes.values()) {
                if (routes.handles(uri)) {
                    try {
                        // The first family that handles the URI answers; HashMap order decides
                        // between families that both claim it.
                        return routes.dispatch(uri, body, response);
                    } catch (JSONException exception) {
                        throw exception;
                    } catch (OfflineBattle.UnsupportedPreviewException exception) {
                        throw exception;
                    } catch (Exception exception) {
                        fail("Local request failed: "
                                + exception.getMessage());
                    }
                }
            }
            // Built-in routes ignore the given response and start from a fresh success envelope
            // with result_code "0"; other routes work on a copy so the caller's object is not
            // changed.
            if (handlesRoute(uri)) {
                response = new JSONObject().put("result_code", "0")
                        .put("control_code", 0).put("message_id", 0)
                        .put("option_messages", new JSONArray())
                        .put("retrans_key", "");
            } else {
                response = new JSONObject(response.toString());
            }
            // The profile response is the base for local stats: its respace becomes profile, and
            // its talk list comes from replace when present.
            if ("/api/user/information".equals(uri)) {
                requireSuccess(response);
                profile = new JSONObject(response.getJSONObject("respace")
                        .toString());
                JSONObject replace = response.optJSONObject("replace");
                if (replace != null && replace.has("talk_info_list")) {
                    profile.put("talk_info_list", copyArray(
                            replace.optJSONArray("talk_info_list")));
                }
                // Stats are seeded from the profile only once; afterwards the saved values take
                // over from the response.
                if (!saved.has("stats")) {
                    JSONObject next = copy(saved);
                    JSONObject state = new JSONObject();
                    for (String key : new String[] {"level", "exp",
                            "stamina", "free_cash_point", "paid_cash_point"}) {
                        state.put(key, profile.optInt(key, 0));
                    }
                    // Level must be at least 1 and EXP and stamina non-negative, or the stats are
                    // not created.
                    if (state.getInt("level") < 1
                            || state.getInt("exp") < 0
                            || state.getInt("stamina") < 0) {
                        fail("Invalid local profile statistics");
                    }
                    state.put("last_update_at", now())
                            .put("item_list", copyArray(
                                    profile.optJSONArray("item_list")));
                    next.put("stats", state);
                    commit(next);
                }
                // Stamina regeneration and roster setup run before the response is built, so it
                // shows current values.
                regenerateStamina();
                ensureRoster();
                // With an observer, counters are set up and progress refreshed on a copy, which is
                // committed even when nothing changed.
                if (progressObserver != null) {
                    JSONObject next = copy(saved);
                    ensureEconomyCounters(next);
                    refreshProgress(next);
                    commit(next);
                }
                // Overwrites the response's respace with live stats and roster so the caller sees
                // local state rather than the fixture.
                JSONObject respace = response.getJSONObject("respace");
                JSONObject live = saved.getJSONObject("stats");
                Iterator<String> keys = live.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    respace.put(key, live.get(key));
                }
                overlayRoster(respace, saved.getJSONObject("roster"));
                if (replace != null) {
                    replace.put("talk_info_list", copyArray(saved
                            .getJSONObject("roster")
                            .optJSONArray("talk_info_list")));
                }
                // profile now mirrors what was returned, with the talk list taken from the saved
                // roster.
                profile = copy(respace);
                profile.put("talk_info_list", copyArray(saved.getJSONObject("roster")
                        .optJSONArray("talk_info_list")));
                return response;
            }
            // Team save errors from checks or JSON become result_code "9001" in an otherwise
            // successful envelope instead of being thrown.
            if ("/api/team/set".equals(uri) && database.has("cards")) {
                requireSuccess(response);
                try {
                    saveDeckInternal(integer(body, "deck_id"),
                            body.getJSONArray("team_info"));
                    // The update carries the stored team_list, which saveDeckInternal rebuilds in
                    // team order 1 to 5.
                    response.put("update", new JSONObject().put(
                            "team_list", copyArray(findDeck(saved
                            .getJSONObject("roster"),
                            integer(body, "deck_id"))
                            .getJSONArray("team_list"))));
                } catch (OfflineBattle.UnsupportedPreviewException exception) {
                    response.put("result_code", "9001");
                } catch (JSONException exception) {
                    response.put("result_code", "9001");
                }
                return response;
            }
            if ("/api/home/information".equals(uri)) {
                requireSuccess(response);
                // Progress is refreshed only while no battle is pending, so finish's working copy
                // is not overwritten.
                if (progressObserver != null && activeStage == 0) {
                    rosterReady();
                    JSONObject next = copy(saved);
                    refreshProgress(next);
                    commit(next);
                }
                JSONObject stores = saved.optJSONObject("presents");
                // present_num is the number of pending presents, 0 when the store or its pending
                // map is absent; the response must contain a replace object.
                int pendingPresents = stores == null
                        || stores.optJSONObject("pending") == null
                        ? 0 : stores.getJSONObject("pending").length();
                response.getJSONObject("replace")
                        .put("present_num", pendingPresents);
                return response;
            }
            // Any other non-campaign route is returned as the copy made above.
            if (!uri.startsWith("/api/chapter/")
                    && !uri.startsWith("/api/stage/")) {
                return response;
            }
            requireSuccess(response);
            // A request may omit battle_mode, but when given it must be 0.
            if (body.has("battle_mode") && integer(body, "battle_mode") != 0) {
                fail("Only verified campaign wire mode0 is supported");
            }
            // Each chapter lists only its open normal and hard stages, and the event chapter list
            // is always empty.
            if ("/api/chapter/list".equals(uri)) {
                JSONArray out = new JSONArray();
                JSONArray source = database.getJSONArray("chapters");
                for (int index = 0; index < source.length(); index++) {
                    JSONObject chapter = source.getJSONObject(index);
                    out.put(new JSONObject()
                            .put("uid", chapter.getInt("id"))
                            .put("normal_stage_list", stageArray(
                                    chapter.getJSONArray("normal")))
                            .put("hard_stage_list", stageArray(
                                    chapter.getJSONArray("hard"))));
                }
                response.put("replace", new JSONObject()
                        .put("chapter_list", out)
                        .put("event_chapter_list", new JSONArray()));
                return response;
            }
            // Flattens every chapter's normal then hard stage ids, and stageArray keeps only the
            // open ones.
            if ("/api/stage/list".equals(uri)) {
                JSONArray stages = new JSONArray();
                JSONArray chapters = database.getJSONArray("chapters");
                for (int index = 0; index < chapters.length(); index++) {
                    for (String key : new String[] {"normal", "hard"}) {
                        JSONArray ids = chapters.getJSONObject(index)
                                .getJSONArray(key);
                        for (int stageIndex = 0; stageIndex < ids.length();
                                stageIndex++) {
                            stages.put(ids.getInt(stageIndex));
                        }
                    }
                }
                response.put("replace", new JSONObject()
                        .put("stage_list", stageArray(stages))
                        .put("event_item_list", new JSONArray())
                        .put("event_current_item_list", new JSONArray())
                        .put("raid_list", new JSONArray()));
                return response;
            }
            if ("/api/stage/friendteamlist".equals(uri)) {
                // A stage given here must be valid and reachable; the friend list is always empty.
                if (body.has("stage_id")) {
                    validateStageRequest(body, true);
                }
                response.put("replace", new JSONObject()
                        .put("friend_team_list", new JSONArray()));
                return response;
            }
            // Starts a battle after checking stage, profile, roster, deck, formation and stamina;
            // stamina is spent and committed here, not at finish.
            if ("/api/stage/start".equals(uri)) {
                int stageId = validateStageRequest(body, true);
                JSONObject stage = stage(stageId);
                if (stage.getInt("battle") == 0) {
                    fail("Story-only stages complete through the story reader");
                }
                ensureProfile();
                ensureRoster();
                // Drops need grant metadata, so a provider without it fails before any stamina is
                // spent.
                if (battleDropProvider != null && grantMetadata == null) {
                    fail("Recovered grant metadata must be installed before"
                            + " battle drops");
                }
                int deckId = integer(body, "deck_id");
                if (!hasDeck(deckId)) {
                    fail("Selected deck is not in the local profile");
                }
                // Formation is checked only when the profile carries cards and the database has
                // card data; the first team must then have a tank and a leader.
                if (profile.has("card_list") && database.has("cards")) {
                    validateTeams(saved.getJSONObject("roster"),
                            findDeck(saved.getJSONObject("roster"), deckId)
                                .getJSONArray("team_list"), true);
                }
                if (body.has("friend_id")
                        && body.getLong("friend_id") != 0) {
                    fail("Network support friends are unavailable offline");
                }
                // Starting the same stage and deck again returns the stored start response; a
                // different pair fails while one battle is pending.
                if (activeStage != 0) {
                    if (activeStage != stageId || activeDeck != deckId) {
                        fail("Another local battle is pending");
                    }
                    return copy(activeStart);
                }
                regenerateStamina();
                int cost = stage.getInt("stamina");
                // Only cost_type 0 is accepted, with the stage's stamina as the cost.
                if (stage.getInt("cost_type") != 0) {
                    fail("Unverified special stage cost");
                }
                JSONObject next = copy(saved);
                JSONObject stats = next.getJSONObject("stats");
                // Too little stamina returns result_code "2" without respace and commits nothing.
                if (stats.getInt("stamina") < cost) {
                    response.put("result_code", "2");
                    response.remove("respace");
                    return response;
                }
                response.put("respace", copy(stage.getJSONObject("start")));
                // The level-indexed cap decides whether the regeneration clock restarts.
                int maximum = database.getJSONArray("levels")
                        .getJSONObject(stats.getInt("level") - 1)
                        .getInt("stamina");
                // Stamina at or above the cap does not regenerate, so its clock is reset now;
                // otherwise a full bar would later count idle time as regenerated.
                if (stats.getInt("stamina") >= maximum) {
                    stats.put("last_update_at", now());
                }
                stats.put("stamina", stats.getInt("stamina") - cost);
                // A battle session is recorded only with a drop provider; its id is one more than
                // the stored sequence and its seed is random per start.
                if (battleDropProvider != null) {
                    long previousSequence =
                            next.optLong("battle_session_sequence", 0L);
                    if (previousSequence < 0
                            || previousSequence == Long.MAX_VALUE) {
                        fail("Battle session sequence overflow");
                    }
                    long id = previousSequence + 1L;
                    next.put("battle_session_sequence", id);
                    next.put("battle_session", new JSONObject()
                            .put("id", id).put("stage_id", stageId)
                            .put("deck_id", deckId)
                            .put("seed", DROP_SEEDS.nextLong())
                            .put("status", "pending")
                            .put("started_at", now())
                            .put("local_drop_rule",
                                    "Original pools; offline blank / 100000 then weighted choice"));
                }
                // The stamina spend and session are committed before the battle becomes active, so
                // a failed write leaves no pending battle.
                commit(next);
                activeStage = stageId;
                activeDeck = deckId;
                // The stored start copy also carries the respace set above.
                activeStart = copy(response);
                Log.i(TAG, "Started stage=" + stageId + " deck=" + deckId
                        + " staminaCost=" + cost);
                return response;
            }
            if ("/api/stage/finish".equals(uri)) {
                return finish(body, response);
            }
            if ("/api/stage/talk".equals(uri)) {
                // A talk needs a reader proof for this stage made within the last 300000 ms of
                // elapsedRealtime.
                int stageId = validateStageRequest(body, true);
                Long proof = storyProof.get(stageId);
                if (proof == null || SystemClock.elapsedRealtime() - proof
                        > 300_000L) {
                    fail("Complete the recovered story reader before"
                            + " stage/talk");
                }
                JSONObject stage = stage(stageId);
                // Battle stages accept the talk only after their battle is cleared, so the talk
                // cannot stand in for a win.
                if (stage.getInt("battle") != 0
                        && !progress(stageId).optBoolean("cleared")) {
                    fail("Battle dialogue cannot replace a real battle"
                            + " victory");
                }
                if (activeStage != 0) {
                    fail("A battle is still pending");
                }
                JSONObject next = copy(saved);
                if (stage.getInt("battle") == 0) {
                    // A story-only stage is cleared here with time -1, which marks it cleared
                    // without recording a best time.
                    markClear(next, stageId, -1);
                }
                // story_read is set on the stage entry, which exists for both story-only and
                // already-cleared battle stages.
                next.getJSONObject("stages")
                        .getJSONObject(String.valueOf(stageId))
                        .put("story_read", true);
                JSONArray completed = refreshProgress(next);
                response.put("replace", new JSONObject()
                        .put("notice_complete_mission_list", completed)
                        .put("chapter_id", stage.getInt("chapter"))
                        .put("battle_mode", 0));
                response.put("insert", new JSONObject()
                        .put("inserted_degree_list", new JSONArray()));
                commit(next);
                // The proof is removed only after a successful commit, so a failed commit leaves
                // it for a retry.
                storyProof.remove(stageId);
                Log.i(TAG, "Story acknowledged stage=" + stageId);
                return response;
            }
            fail("Campaign route not reconstructed: " + uri);
            return response;
        }
    }

    /** Abandons the pending battle for this stage; spent stamina is not refunded. */
    public static boolean cancelReaderBattle(int stageId) {
        synchronized (LOCK) {
            if (activeStage == 0 || activeStage != stageId) {
                return false;
            }
            try {
                JSONObject next = copy(saved);
                JSONObject session = next.optJSONObject("battle_session");
                // Only a pending session for the same stage is marked abandoned; a later finish
                // then finds no pending battle and no matching completed session.
                if (session != null
                        && "pending".equals(session.optString("status"))
                        && session.optInt("stage_id") == stageId) {
                    session.put("status", "abandoned");
                    commit(next);
                }
            } catch (Exception exception) {
                Log.w(TAG, "Could not persist reader battle abandonment");
            }
            // The in-memory battle is cleared even when persisting the abandonment failed.
            activeStage = 0;
            activeStart = null;
            Log.i(TAG, "Cancelled pending reader battle stage=" + stageId
                    + "; stamina remains spent");
            return true;
        }
    }

    /** Sanitized recovered catalog and owned roster for the explicit helper. */
    public static JSONObject rosterSnapshot() {
        synchronized (LOCK) {
            try {
                rosterReady();
                JSONObject roster = saved.getJSONObject("roster");
                JSONArray cards = copyArray(roster.getJSONArray("card_list"));
                JSONArray tanks = copyArray(roster.getJSONArray("tank_list"));
                for (int index = 0; index < cards.length(); index++) {
                    JSONObject card = cards.getJSONObject(index);
                    JSONObject meta = cardMeta(card.getInt("card_id"));
                    if (meta != null) {
                        // max_level is the card's current limit from its limit-break level, the
                        // same value offlineTrainCard enforces.
                        card.put("meta", copy(meta)
                                .put("max_level", cardMaxLevel(card, meta)));
                    }
                }
                for (int index = 0; index < tanks.length(); index++) {
                    JSONObject tank = tanks.getJSONObject(index);
                    JSONObject meta = database.getJSONObject("tanks")
                            .optJSONObject(String.valueOf(tank.getInt("tank_id")));
                    if (meta != null) {
                        tank.put("meta", copy(meta));
                    }
                }
                return new JSONObject().put("available", true)
                        .put("cards", cards)
                        .put("tanks", tanks)
                        .put("decks", copyArray(roster.getJSONArray("deck_list")))
                        .put("training_label", "Offline training")
                        .put("training_is_local_preservation_feature", true)
                        .put("training_backup_count", saved.optJSONObject(
                                "training_backups") == null ? 0
                        : saved.getJSONObject("training_backups").length())
                        .put("pending_battle", activeStage != 0);
            } catch (Exception exception) {
                return helperError(exception);
            }
        }
    }

    /** Replaces a complete recovered deck after schema/current-owner checks. */
    public static JSONObject saveDeck(int deckId, JSONArray teams) {
        synchronized (LOCK) {
            try {
                rosterReady();
                saveDeckInternal(deckId, teams);
                return new JSONObject().put("ok", true)
                        .put("deck", copy(findDeck(saved.getJSONObject("roster"),
                                deckId)))
                        .put("reload_required", true);
            } catch (Exception exception) {
                return helperError(exception);
            }
        }
    }

    /** Assigns one recovered tank and all six member slots in one team. */
    public static JSONObject assignSlots(int deckId, int teamId,
            long tankInstanceId, long[] members) {
        synchronized (LOCK) {
            try {
                rosterReady();
                // Team ids run 1 to 5 and exactly six member ids are required, 0 meaning an empty
                // slot.
                if (teamId < 1 || teamId > 5 || members == null
                        || members.length != 6) {
                    fail("Five teams and six member slots are required");
                }
                JSONArray teams = copyArray(findDeck(saved.getJSONObject("roster"),
                        deckId).getJSONArray("team_list"));
                JSONArray array = new JSONArray();
                for (long id : members) {
                    array.put(id);
                }
                findTeam(teams, teamId).put("tank_id", tankInstanceId)
                        .put("members", array);
                saveDeckInternal(deckId, teams);
                return new JSONObject().put("ok", true)
                        .put("deck", copy(findDeck(saved.getJSONObject("roster"),
                                deckId)))
                        .put("reload_required", true);
            } catch (Exception exception) {
                return helperError(exception);
            }
        }
    }

    /** Assigns one member slot, swapping the card out of any other slot it held. */
    public static JSONObject assignCard(int deckId, int teamId, int slot,
            long cardInstanceId) {
        synchronized (LOCK) {
            try {
                rosterReady();
                if (slot < 0 || slot >= 6) {
                    fail("Member slot must be between0 and5");
                }
                JSONArray teams = copyArray(findDeck(saved.getJSONObject("roster"),
                        deckId).getJSONArray("team_list"));
                JSONArray members = findTeam(teams, teamId)
                        .getJSONArray("members");
                // previous is the card being replaced, or 0 when the slot was empty.
                long previous = members.getLong(slot);
                if (cardInstanceId != 0L && findOwned(saved.getJSONObject("roster")
                        .getJSONArray("card_list"), cardInstanceId) == null) {
                    fail("Only an owned card instance can be assigned");
                }
                // Swap example: card 9 in team 2 slot 1 moved into team 1 slot 0 that held card 4
                // leaves card 4 in team 2 slot 1.
                if (cardInstanceId != 0L && cardInstanceId != previous) {
                    for (int teamIndex = 0; teamIndex < teams.length();
                            teamIndex++) {
                        JSONArray candidates = teams.getJSONObject(teamIndex)
                                .getJSONArray("members");
                        for (int member = 0; member < candidates.length();
                                member++) {
                            if (candidates.getLong(member) == cardInstanceId) {
                                candidates.put(member, previous);
                            }
                        }
                    }
                }
                // An id of 0 simply empties the slot; saveDeckInternal still checks the leader and
                // tank rules afterwards.
                members.put(slot, cardInstanceId);
                saveDeckInternal(deckId, teams);
                return new JSONObject().put("ok", true)
                        .put("deck", copy(findDeck(saved.getJSONObject("roster"),
                                deckId)))
                        .put("reload_required", true);
            } catch (Exception exception) {
                return helperError(exception);
            }
        }
    }

    /**
     * Raises one owned card to the chosen level, between its current level
     * and its limit from the recovered database, keeping a backup of the
     * previous level and EXP for undo.
     */
    public static JSONObject offlineTrainCard(long cardInstanceId,
            int targetLevel) {
        synchronized (LOCK) {
            try {
                rosterReady();
                if (activeStage != 0) {
                    fail("Finish or cancel the pending battle before offline"
                            + " training");
                }
                JSONObject next = copy(saved);
                JSONObject roster = next.getJSONObject("roster");
                JSONObject card = findOwned(roster.getJSONArray("card_list"),
                        cardInstanceId);
                if (card == null) {
                    fail("Only an owned card instance can use Offline training");
                }
                JSONObject meta = cardMeta(card.getInt("card_id"));
                if (meta == null || !meta.optBoolean("trainable")) {
                    fail("Original training limits are unavailable for this"
                            + " card");
                }
                int maximum = cardMaxLevel(card, meta);
                // The target must be at least the current level and min_level and no higher than
                // cardMaxLevel; training never lowers a level.
                if (targetLevel < card.getInt("level")
                        || targetLevel < meta.getInt("min_level")
                        || targetLevel > maximum) {
                    fail("Choose a level from the current level to the original"
                            + " current limit: " + maximum);
                }
                JSONObject curves = database.getJSONObject("card_exp_curves");
                // The card's curve must exist, and it must have an entry for the target level that
                // supplies min_exp.
                JSONObject curve = curves.getJSONObject(
                        String.valueOf(meta.getInt("exp_table_id")));
                JSONObject threshold = curve.optJSONObject(
                        String.valueOf(targetLevel));
                if (threshold == null) {
                    fail("Original EXP threshold is unavailable for this level");
                }

                // A target equal to the current level changes nothing on the card but still sets
                // the flag and commits.
                if (targetLevel > card.getInt("level")) {
                    JSONObject backups = next.optJSONObject("training_backups");
                    // A training_backups value that is not an object stops the operation instead
                    // of being replaced.
                    if (backups == null && next.has("training_backups")) {
                        fail("Stored training backups are invalid");
                    }
                    if (backups == null) {
                        backups = new JSONObject();
                        next.put("training_backups", backups);
                    }
                    String instance = String.valueOf(cardInstanceId);
                    // The first backup is kept across repeated training, so undo returns the card
                    // to its level before any training.
                    if (!backups.has(instance)) {
                        backups.put(instance, new JSONObject()
                                .put("card_id", card.getInt("card_id"))
                                .put("level", card.getInt("level"))
                                .put("exp", card.getInt("exp")));
                    }
                    card.put("level", targetLevel);
                    card.put("exp", threshold.getInt("min_exp"));
                }
                next.put("used_offline_training", true);
                commit(next);
                // The profile's roster arrays are refreshed from the committed state.
                overlayRoster(profile, saved.getJSONObject("roster"));
                Log.i(TAG, "Explicit Offline training cardInstance="
                        + cardInstanceId + " targetLevel=" + targetLevel);
                return new JSONObject().put("ok", true)
                        .put("label", "Offline training")
                        .put("original_server_feature", false)
                        .put("card", copy(card))
                        .put("max_level", maximum)
                        .put("reload_required", true);
            } catch (Exception exception) {
                return helperError(exception);
            }
        }
    }

    /**
     * Restores trained cards from their backups. Backups whose key, card or
     * stored values no longer match an owned card are skipped and kept.
     */
    public static JSONObject undoOfflineTraining() {
        synchronized (LOCK) {
            try {
                rosterReady();
                if (activeStage != 0) {
                    fail("Finish or cancel the pending battle before undoing"
                            + " Offline training");
                }
                JSONObject backups = saved.optJSONObject("training_backups");
                if (backups == null && saved.has("training_backups")) {
                    fail("Stored training backups are invalid");
                }
                if (backups == null || backups.length() == 0) {
                    return new JSONObject().put("ok", true)
                            .put("restored", 0).put("skipped", 0)
                            .put("training_backup_count", 0)
                            .put("reload_required", false);
                }

                JSONObject next = copy(saved);
                JSONObject nextBackups = next.getJSONObject("training_backups");
                JSONArray cards = next.getJSONObject("roster")
                        .getJSONArray("card_list");
                // Keys are iterated from the committed backups while edits go to the copy, so
                // removing restored keys does not disturb the iteration.
                Iterator<String> keys = backups.keys();
                int restored = 0;
                int skipped = 0;
                while (keys.hasNext()) {
                    String key = keys.next();
                    long instanceId;
                    try {
                        instanceId = Long.parseLong(key);
                    } catch (NumberFormatException invalid) {
                        skipped++;
                        continue;
                    }
                    JSONObject backup = backups.optJSONObject(key);
                    JSONObject card = findOwned(cards, instanceId);
                    // Backups are skipped and kept when the card is gone, its template changed, or
                    // the stored level is below 1 or EXP below 0.
                    if (backup == null || card == null
                            || card.getInt("card_id")
                            != backup.optInt("card_id", -1)
                            || backup.optInt("level", 0) < 1
                            || backup.optInt("exp", -1) < 0) {
                        skipped++;
                        continue;
                    }
                    card.put("level", backup.getInt("level"));
                    card.put("exp", backup.getInt("exp"));
                    nextBackups.remove(key);
                    restored++;
                }
                // remaining counts backups left in the copy, which are the skipped ones; the
                // container is removed once all are restored.
                int remaining = nextBackups.length();
                if (restored > 0) {
                    if (remaining == 0) {
                        next.remove("training_backups");
                    }
                    commit(next);
                    overlayRoster(profile,
                            saved.getJSONObject("roster"));
                }
                Log.i(TAG, "Offline training undone cards=" + restored
                        + " skipped=" + skipped);
                return new JSONObject().put("ok", true)
                        .put("restored", restored).put("skipped", skipped)
                        .put("training_backup_count", remaining)
                        .put("reload_required", restored > 0);
            } catch (Exception exception) {
                return helperError(exception);
            }
        }
    }

    /** Recovered collection cards and tanks with their ownership state. */
    public static JSONObject collectionSnapshot() {
        synchronized (LOCK) {
            try {
                collectionReady();
                JSONObject roster = saved.getJSONObject("roster");
                JSONArray cards = new JSONArray();
                JSONArray tanks = new JSONArray();
                String[] sections = new String[] {"cards", "tanks"};
                for (int sectionIndex = 0; sectionIndex < 2;
                        sectionIndex++) {
                    String section = sections[sectionIndex];
                    JSONArray source = collectionCatalog.getJSONArray(section);
                    String idField = "cards".equals(section)
                            ? "card_id" : "tank_id";
                    JSONArray owned = roster.getJSONArray(
                            "cards".equals(section)
                            ? "card_list" : "tank_list");
                    JSONArray target = "cards".equals(section)
                            ? cards : tanks;
                    for (int index = 0; index < source.length(); index++) {
                        JSONObject item = copy(source.getJSONObject(index));
                        int id = item.getInt(idField);
                        // collectionReady has checked that every catalog id exists in its database
                        // section, so the metadata lookups find an entry.
                        JSONObject meta = "cards".equals(section)
                                ? cardMeta(id)
                                : database.getJSONObject("tanks")
                                        .getJSONObject(String.valueOf(id));
                        item.put("meta", copy(meta));
                        JSONObject ownedItem = findOwnedByTemplate(owned, idField, id);
                        // owned_id is the first owned instance of the template, or 0 when none is
                        // owned.
                        item.put("already_owned", ownedItem != null)
                                .put("owned_id", ownedItem == null
                                        ? 0L : ownedItem.getLong("id"));
                        target.put(item);
                    }
                }
                JSONObject additions = saved.optJSONObject(
                        "collection_additions");
                return new JSONObject().put("available", true)
                        .put("cards", cards)
                        .put("tanks", tanks)
                        .put("preservation_only", true)
                        .put("pending_battle", activeStage != 0)
                        .put("added_card_count", additions == null
                                || additions.optJSONObject("cards") == null
                                ? 0 : additions.getJSONObject("cards").length())
                        .put("added_tank_count", additions == null
                                || additions.optJSONObject("tanks") == null
                                ? 0 : additions.getJSONObject("tanks").length());
            } catch (Exception exception) {
                try {
                    return new JSONObject().put("available", false)
                            .put("error", exception.getMessage());
                } catch (JSONException ignored) {
                    return new JSONObject();
                }
            }
        }
    }

    /**
     * Adds one catalog card through the shared collection path.
     */
    public static JSONObject addRecoveredCard(int cardId) {
        return addRecovered("cards", cardId);
    }

    /**
     * Adds one catalog tank through the shared collection path.
     */
    public static JSONObject addRecoveredTank(int tankId) {
        return addRecovered("tanks", tankId);
    }

    /**
     * Adds at most one instance of a catalog template to the roster, records it in
     * collection_additions for undo, and returns its id; errors come back as ok false.
     */
    private static JSONObject addRecovered(String section, int itemId) {
        synchronized (LOCK) {
            try {
                collectionReady();
                if (activeStage != 0) {
                    fail("Finish or cancel the pending battle before changing"
                            + " the recovered collection");
                }
                String idField = "cards".equals(section)
                        ? "card_id" : "tank_id";
                String ownedSection = "cards".equals(section)
                        ? "card_list" : "tank_list";
                JSONArray entries = collectionCatalog.getJSONArray(section);
                JSONObject catalogItem = null;
                for (int index = 0; index < entries.length(); index++) {
                    if (entries.getJSONObject(index).getInt(idField)
                            == itemId) {
                        catalogItem = entries.getJSONObject(index);
                    }
                }
                if (catalogItem == null) {
                    fail("This entry is outside the verified recovered"
                            + " collection");
                }
                JSONObject next = copy(saved);
                JSONArray owned = next.getJSONObject("roster")
                        .getJSONArray(ownedSection);
                JSONObject existing = findOwnedByTemplate(owned, idField, itemId);
                // Owning any instance of the template already returns that id with added false and
                // commits nothing.
                if (existing != null) {
                    return new JSONObject().put("ok", true)
                            .put("added", false)
                            .put("id", existing.getLong("id"))
                            .put("reload_required", false);
                }
                // The id comes from the shared allocator, which also advances
                // inventory_next_instance_id in the copy.
                long instanceId = allocateOwnedId(next);
                JSONObject item = new JSONObject().put("id", instanceId)
                        .put(idField, itemId).put("level", 1);
                if ("cards".equals(section)) {
                    JSONObject meta = cardMeta(itemId);
                    // Cards must start at level 1 and belong to a character already in the
                    // profile, since no character record is created here.
                    if (meta.getInt("min_level") != 1) {
                        fail("This collection entry does not start at level1");
                    }
                    JSONArray characters = profile.optJSONArray("character_list");
                    boolean known = false;
                    for (int index = 0; characters != null
                            && index < characters.length(); index++) {
                        if (characters.getJSONObject(index)
                                .getInt("character_id")
                                == meta.getInt("character_id")) {
                            known = true;
                        }
                    }
                    if (!known) {
                        fail("The verified collection currently requires an"
                                + " existing profile character");
                    }
                    // EXP is the min_exp of level 1 on the card's curve; the lookup fails when
                    // that entry is missing.
                    JSONObject curve = database.getJSONObject("card_exp_curves")
                            .getJSONObject(String.valueOf(
                                    meta.getInt("exp_table_id")))
                            .getJSONObject("1");
                    // Added entries start locked and not new, unlike rewards from grant, which
                    // start unlocked and new.
                    item.put("exp", curve.getInt("min_exp"))
                            .put("luck_level", 1).put("extra_attack_level", 1)
                            .put("limit_break_level", 0)
                            .put("is_lock", true).put("is_new", false);
                    for (int skill = 1; skill <= 5; skill++) {
                        item.put("skill_" + skill + "_level", 1);
                    }
                } else {
                    item.put("isLock", true).put("isNew", false);
                }
                owned.put(item);
                JSONObject additions = next.optJSONObject("collection_additions");
                if (additions == null) {
                    additions = new JSONObject()
                            .put("cards", new JSONObject())
                            .put("tanks", new JSONObject());
                    next.put("collection_additions", additions);
                }
                // The addition is keyed by instance id with its template id, which undo compares
                // before removing anything.
                additions.getJSONObject(section).put(String.valueOf(instanceId),
                        new JSONObject().put(idField, itemId));
                next.put("collection_next_instance_id",
                        instanceId + 1).put("used_recovered_collection", true);
                commit(next);
                overlayRoster(profile, saved.getJSONObject("roster"));
                return new JSONObject().put("ok", true).put("added", true)
                        .put("id", instanceId)
                        .put("original_earned_reward", false)
                        .put("reload_required", true);
            } catch (Exception exception) {
                return helperError(exception);
            }
        }
    }

    /** Removes exactly unchanged records added by this preservation store. */
    public static JSONObject undoRecoveredCollection() {
        synchronized (LOCK) {
            try {
                rosterReady();
                if (activeStage != 0) {
                    fail("Finish or cancel the pending battle before undoing"
                            + " the recovered collection");
                }
                JSONObject additions = saved.optJSONObject("collection_additions");
                if (additions == null) {
                    return new JSONObject().put("ok", true)
                            .put("removed_cards", 0)
                            .put("removed_tanks", 0)
                            .put("skipped", 0)
                            .put("reload_required", false);
                }
                JSONObject next = copy(saved);
                JSONObject roster = next.getJSONObject("roster");
                JSONObject nextAdditions = next.getJSONObject("collection_additions");
                Set<Long> removedCards = new HashSet<Long>();
                Set<Long> removedTanks = new HashSet<Long>();
                int skipped = 0;
                String[] sections = new String[] {"cards", "tanks"};
                for (int sectionIndex = 0; sectionIndex < 2;
                        sectionIndex++) {
                    String section = sections[sectionIndex];
                    String ownedSection = "cards".equals(section)
                            ? "card_list" : "tank_list";
                    String idField = "cards".equals(section)
                            ? "card_id" : "tank_id";
                    JSONArray source = roster.getJSONArray(ownedSection);
                    JSONArray target = new JSONArray();
                    JSONObject addedSection = nextAdditions.getJSONObject(section);
                    for (int index = 0; index < source.length(); index++) {
                        JSONObject entry = source.getJSONObject(index);
                        String key = String.valueOf(entry.getLong("id"));
                        JSONObject addedEntry = addedSection.optJSONObject(key);
                        // An entry is removed only when its id is recorded as an addition and the
                        // recorded template equals the current one.
                        if (addedEntry != null
                                && addedEntry.optInt(idField, -1)
                                == entry.getInt(idField)) {
                            if ("cards".equals(section)) {
                                removedCards.add(entry.getLong("id"));
                                JSONObject backups = next.optJSONObject(
                                        "training_backups");
                                // A training backup for a removed card is dropped only when it
                                // belongs to the same template.
                                if (backups != null && backups.optJSONObject(key)
                                        != null && backups.getJSONObject(key)
                                        .optInt("card_id", -1)
                                        == entry.getInt("card_id")) {
                                    backups.remove(key);
                                }
                            } else {
                                removedTanks.add(entry.getLong("id"));
                            }
                            addedSection.remove(key);
                        } else {
                            target.put(entry);
                        }
                    }
                    roster.put(ownedSection, target);
                    // Any addition still left in the section, whether its template changed or its
                    // instance is already gone, counts as skipped.
                    skipped += addedSection.length();
                }
                JSONArray decks = roster.getJSONArray("deck_list");
                for (int deckIndex = 0; deckIndex < decks.length(); deckIndex++) {
                    JSONArray teams = decks.getJSONObject(deckIndex)
                            .getJSONArray("team_list");
                    for (int teamIndex = 0; teamIndex < teams.length();
                            teamIndex++) {
                        JSONObject team = teams.getJSONObject(teamIndex);
                        JSONArray members = team.getJSONArray("members");
                        // A team whose tank or leader was removed is cleared completely, keeping
                        // the rule that a tank and slot 0 leader come together.
                        boolean clearTank = removedTanks.contains(team
                                .getLong("tank_id"));
                        boolean clearTeam = clearTank || (members.length() > 0
                                && removedCards.contains(members.getLong(0)));
                        if (clearTeam) {
                            team.put("tank_id", 0L);
                        }
                        for (int slot = 0; slot < members.length(); slot++) {
                            // Otherwise only slots that held a removed card are emptied.
                            if (clearTeam || removedCards.contains(
                                    members.getLong(slot))) {
                                members.put(slot, 0L);
                            }
                        }
                    }
                }
                if (nextAdditions.getJSONObject("cards").length() == 0
                        && nextAdditions.getJSONObject("tanks").length() == 0) {
                    next.remove("collection_additions");
                }
                if (next.optJSONObject("training_backups") != null
                        && next.getJSONObject("training_backups").length() == 0) {
                    next.remove("training_backups");
                }
                // Nothing is committed when no entry was removed, so skipped-only runs leave saved
                // unchanged.
                boolean changed = !removedCards.isEmpty()
                        || !removedTanks.isEmpty();
                if (changed) {
                    commit(next);
                    overlayRoster(profile, saved.getJSONObject("roster"));
                }
                return new JSONObject().put("ok", true)
                        .put("removed_cards", removedCards.size())
                        .put("removed_tanks", removedTanks.size())
                        .put("skipped", skipped)
                        .put("reload_required", changed);
            } catch (Exception exception) {
                return helperError(exception);
            }
        }
    }

    /**
     * Returns the first owned entry with the given template id, or null.
     */
    private static JSONObject findOwnedByTemplate(JSONArray owned, String idField,
            int id) throws JSONException {
        for (int index = 0; index < owned.length(); index++) {
            if (owned.getJSONObject(index).getInt(idField) == id) {
                return owned.getJSONObject(index);
            }
        }
        return null;
    }

    /**
     * Loads the collection catalog once after the roster is ready; a failed load leaves it null so
     * the next call tries again.
     */
    private static void collectionReady() throws JSONException, IOException,
            OfflineBattle.UnsupportedPreviewException {
        rosterReady();
        if (collectionCatalog != null) {
            return;
        }
        InputStream input = null;
        try {
            input = openLocal("offline-collection.json");
            // Catalog must be at most 512 KiB, have schema_version 1 and set preservation_only.
            JSONObject catalog = readJson(input, 512 * 1024);
            if (catalog.getInt("schema_version") != 1
                    || !catalog.getBoolean("preservation_only")) {
                fail("Unverified recovered collection schema");
            }
            for (String section : new String[] {"cards", "tanks"}) {
                JSONArray entries = catalog.getJSONArray(section);
                // Each section holds at most 128 entries, with unique ids, the verified flag set,
                // and an entry in the matching database section.
                if (entries.length() > 128) {
                    fail("Recovered collection is too large");
                }
                Set<Integer> ids = new HashSet<Integer>();
                for (int index = 0; index < entries.length(); index++) {
                    JSONObject entry = entries.getJSONObject(index);
                    int id = entry.getInt("cards".equals(section)
                            ? "card_id" : "tank_id");
                    if (!ids.add(id) || !entry.getBoolean(
                            "cached_model_dependencies_verified")
                            || !database.getJSONObject(section)
                                    .has(String.valueOf(id))) {
                        fail("Entry lacks original DB/verified cached model"
                                + " dependencies");
                    }
                }
            }
            collectionCatalog = catalog;
        } finally {
            if (input != null) {
                input.close();
            }
        }
    }

    /**
     * Prepares everything roster features need: loaded data, card metadata and curves, a profile,
     * a full roster, and economy counters.
     */
    private static void rosterReady() throws JSONException,
            OfflineBattle.UnsupportedPreviewException {
        checkReady();
        if (!database.has("cards") || !database.has("card_exp_curves")) {
            fail("Updated recovered roster metadata is required");
        }
        ensureProfile();
        ensureRoster();
        JSONObject next = copy(saved);
        // Counters are committed only when they were just created.
        if (ensureEconomyCounters(next)) {
            commit(next);
        }
    }

    /**
     * Fills in missing acquisition and win counters from the current state and returns whether any
     * was added; existing counters are never recomputed.
     */
    private static boolean ensureEconomyCounters(JSONObject state)
            throws JSONException {
        JSONObject counters = state.optJSONObject("counters");
        if (counters == null) {
            counters = new JSONObject();
            state.put("counters", counters);
        }
        boolean changed = false;
        JSONObject additions = state.optJSONObject("collection_additions");
        for (String section : new String[] {"cards", "tanks"}) {
            String key = "cards".equals(section)
                    ? "card_acquired_total" : "tank_acquired_total";
            if (counters.has(key)) {
                continue;
            }
            String idField = "cards".equals(section)
                    ? "card_id" : "tank_id";
            JSONArray owned = state.getJSONObject("roster").getJSONArray(
                    "cards".equals(section) ? "card_list" : "tank_list");
            JSONObject added = additions == null ? null
                    : additions.optJSONObject(section);
            // Counts owned instances that are not matching collection additions; for example 5
            // cards with 2 unchanged additions give 3.
            int total = 0;
            for (int index = 0; index < owned.length(); index++) {
                JSONObject item = owned.getJSONObject(index);
                JSONObject originalAdd = added == null ? null
                        : added.optJSONObject(
                                String.valueOf(item.getLong("id")));
                if (originalAdd == null
                        || originalAdd.optInt(idField, -1)
                        != item.getInt(idField)) {
                    total++;
                }
            }
            counters.put(key, total);
            changed = true;
        }
        if (!counters.has("battle_wins_total")) {
            // Wins count cleared stages whose database entry is a battle stage.
            JSONObject states = state.getJSONObject("stages");
            Iterator<String> keys = states.keys();
            int wins = 0;
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject stage = database.getJSONObject("stages")
                        .optJSONObject(key);
                if (stage != null && stage.optInt("battle") != 0
                        && states.getJSONObject(key).optBoolean("cleared")) {
                    wins++;
                }
            }
            counters.put("battle_wins_total", wins);
            changed = true;
        }
        return changed;
    }

    /**
     * Adds each missing roster array from the profile, or an empty array when the profile lacks
     * it, and commits; a complete roster is left as is.
     */
    private static void ensureRoster() throws JSONException,
            OfflineBattle.UnsupportedPreviewException {
        String[] arrays = {"card_list", "tank_list", "deck_list",
                "character_list", "costume_list", "album_list",
                "goout_list", "talk_info_list"};
        JSONObject current = saved.optJSONObject("roster");
        boolean missing = current == null;
        for (String array : arrays) {
            missing |= current == null || !current.has(array);
        }
        if (!missing) {
            return;
        }
        JSONObject next = copy(saved);
        JSONObject roster = next.optJSONObject("roster");
        if (roster == null) {
            roster = new JSONObject();
        }
        for (String array : arrays) {
            if (!roster.has(array)) {
                roster.put(array, copyArray(profile.optJSONArray(array)));
            }
        }
        next.put("roster", roster);
        commit(next);
    }

    /**
     * Copies seven roster arrays into target; talk_info_list is left to callers, which copy it
     * separately.
     */
    private static void overlayRoster(JSONObject target, JSONObject roster)
            throws JSONException {
        String[] arrays = {"card_list", "tank_list", "deck_list",
                "character_list", "costume_list", "album_list", "goout_list"};
        for (String array : arrays) {
            target.put(array, copyArray(roster.getJSONArray(array)));
        }
    }

    /**
     * Replaces a deck's five teams after validation and refreshes the profile; only team_id,
     * tank_id and members are kept for each team.
     */
    private static void saveDeckInternal(int deckId, JSONArray submitted)
            throws JSONException,
                    OfflineBattle.UnsupportedPreviewException {
        rosterReady();
        if (activeStage != 0) {
            fail("Finish or cancel the pending battle before changing formation");
        }
        JSONObject next = copy(saved);
        JSONObject roster = next.getJSONObject("roster");
        // The deck must already exist; an unknown deck id fails before the teams are looked at.
        JSONObject deck = findDeck(roster, deckId);
        if (submitted == null) {
            fail("team_info array is required");
        }
        JSONArray teams = copyArray(submitted);
        validateTeams(roster, teams, false);
        JSONArray ordered = new JSONArray();
        // Teams are stored in order 1 to 5 whatever order they were submitted in.
        for (int teamId = 1; teamId <= 5; teamId++) {
            JSONObject team = findTeam(teams, teamId);
            ordered.put(new JSONObject().put("team_id", teamId)
                    .put("tank_id", team.getLong("tank_id"))
                    .put("members", copyArray(team.getJSONArray("members"))));
        }
        deck.put("team_list", ordered);
        commit(next);
        overlayRoster(profile, saved.getJSONObject("roster"));
        Log.i(TAG, "Saved owned formation deck=" + deckId);
    }

    /**
     * Checks five uniquely numbered teams of six slots each, owned and non-repeated tanks and
     * cards, seating limits, evolution families and leader rules.
     */
    private static void validateTeams(JSONObject roster, JSONArray teams,
            boolean requireFirstLeader) throws JSONException,
                    OfflineBattle.UnsupportedPreviewException {
        if (teams.length() != 5) {
            fail("Original deck schema requires exactly five teams");
        }
        Set<Integer> seenTeams = new HashSet<Integer>();
        Set<Long> seenTanks = new HashSet<Long>();
        Set<Long> seenCards = new HashSet<Long>();
        for (int index = 0; index < teams.length(); index++) {
            JSONObject team = teams.getJSONObject(index);
            int teamId = integer(team, "team_id");
            if (teamId < 1 || teamId > 5 || !seenTeams.add(teamId)) {
                fail("Team IDs must uniquely cover1..5");
            }
            long tankId = ownedId(team, "tank_id");
            JSONArray members = team.getJSONArray("members");
            if (members.length() != 6) {
                fail("Original team schema requires exactly six member slots");
            }
            int seats = 0;
            if (tankId != 0) {
                JSONObject tank = findOwned(roster.getJSONArray("tank_list"),
                        tankId);
                // A tank may be used by only one team in the deck.
                if (tank == null || !seenTanks.add(tankId)) {
                    fail("Tank must be owned and occur once per deck");
                }
                JSONObject tankMeta = database.getJSONObject("tanks")
                        .optJSONObject(String.valueOf(tank.getInt("tank_id")));
                if (tankMeta == null) {
                    fail("Original tank seat data is unavailable");
                }
                // Seats are capped at 6; with 3 seats, members in slots 0 to 2 pass and slot 3
                // fails.
                seats = Math.min(6, tankMeta.getInt("seats"));
            }
            Set<Integer> families = new HashSet<Integer>();
            int populated = 0;
            for (int slot = 0; slot < 6; slot++) {
                long cardId = arrayOwnedId(members, slot);
                if (cardId == 0) {
                    continue;
                }
                populated++;
                if (slot >= seats) {
                    fail("Member position exceeds original tank seating capacity");
                }
                JSONObject card = findOwned(roster.getJSONArray("card_list"),
                        cardId);
                if (card == null || !seenCards.add(cardId)) {
                    fail("Card must be owned and occur once per deck");
                }
                JSONObject meta = cardMeta(card.getInt("card_id"));
                if (meta == null || !meta.optBoolean("trainable")) {
                    fail("Only original character cards can join a team");
                }
                // A card conflicts with a template already in the team, with its next_card_id, or
                // with any of its previous_card_ids.
                int family = card.getInt("card_id");
                if (families.contains(family)
                        || families.contains(meta.getInt("next_card_id"))) {
                    fail("Duplicate card/evolution family in the same team");
                }
                JSONArray previous = meta.getJSONArray("previous_card_ids");
                for (int oldIndex = 0; oldIndex < previous.length();
                        oldIndex++) {
                    if (families.contains(previous.getInt(oldIndex))) {
                        fail("Duplicate card/evolution family in the same team");
                    }
                }
                families.add(card.getInt("card_id"));
            }
            boolean leader = arrayOwnedId(members, 0) != 0;
            // A team needs a tank exactly when slot 0 holds a card, and any populated team needs
            // that slot 0 leader.
            if ((tankId != 0) != leader
                    || (populated > 0 && !leader)) {
                fail("A populated team needs both an owned tank and slot0 leader");
            }
        }
        // Before battle, team 1 must have both a tank and a leader.
        if (requireFirstLeader) {
            JSONObject team = findTeam(teams, 1);
            if (team.getLong("tank_id") == 0
                    || team.getJSONArray("members").getLong(0) == 0) {
                fail("The first team needs a tank and leader before battle");
            }
        }
    }

    /**
     * Picks the level cap by limit-break level, clamped to 0 through max_limit_break and the array
     * end; caps 40,50,60 with limit break 5 and max 2 give 60.
     */
    private static int cardMaxLevel(JSONObject card, JSONObject meta)
            throws JSONException {
        JSONArray caps = meta.getJSONArray("level_caps");
        int breakthrough = Math.max(0, Math.min(
                card.optInt("limit_break_level", 0),
                meta.getInt("max_limit_break")));
        return caps.getInt(Math.min(breakthrough,
                caps.length() - 1));
    }

    /**
     * Returns the card's database metadata, or null when the template is not listed.
     */
    private static JSONObject cardMeta(int cardId) throws JSONException {
        return database.getJSONObject("cards").optJSONObject(
                String.valueOf(cardId));
    }

    /**
     * Returns the entry whose instance id matches, or null.
     */
    private static JSONObject findOwned(JSONArray items, long instanceId)
            throws JSONException {
        for (int index = 0; index < items.length(); index++) {
            if (items.getJSONObject(index).getLong("id") == instanceId) {
                return items.getJSONObject(index);
            }
        }
        return null;
    }

    /**
     * Returns the deck with the id or fails; the trailing return is never reached because fail
     * always throws.
     */
    private static JSONObject findDeck(JSONObject roster, int deckId)
            throws JSONException,
                    OfflineBattle.UnsupportedPreviewException {
        JSONArray decks = roster.getJSONArray("deck_list");
        for (int index = 0; index < decks.length(); index++) {
            if (decks.getJSONObject(index).getInt("deck_id") == deckId) {
                return decks.getJSONObject(index);
            }
        }
        fail("Deck is not in the local profile");
        return null;
    }

    /**
     * Returns the team with the id or fails; the trailing return is never reached because fail
     * always throws.
     */
    private static JSONObject findTeam(JSONArray teams, int teamId)
            throws JSONException,
                    OfflineBattle.UnsupportedPreviewException {
        for (int index = 0; index < teams.length(); index++) {
            if (teams.getJSONObject(index).getInt("team_id") == teamId) {
                return teams.getJSONObject(index);
            }
        }
        fail("Team ID is outside this deck");
        return null;
    }

    /**
     * Reads a required instance id, failing when the key is absent.
     */
    private static long ownedId(JSONObject object, String key)
            throws JSONException,
                    OfflineBattle.UnsupportedPreviewException {
        if (!object.has(key)) {
            fail("Owned instance ID required: " + key);
        }
        return checkedOwnedId(object.get(key));
    }

    private static long arrayOwnedId(JSONArray values, int index)
            throws JSONException,
                    OfflineBattle.UnsupportedPreviewException {
        return checkedOwnedId(values.get(index));
    }

    /**
     * Accepts any non-negative whole number; 3.0 is taken as 3, while 3.5, -1 or a string fails.
     */
    private static long checkedOwnedId(Object value)
            throws OfflineBattle.UnsupportedPreviewException {
        if (!(value instanceof Number)) {
            fail("Owned instance ID must be an integer");
        }
        Number number = (Number) value;
        if (number.doubleValue() != number.longValue()
                || number.longValue() < 0) {
            fail("Invalid owned instance ID");
        }
        return number.longValue();
    }

    /**
     * Turns an exception into an ok false, available false object carrying its message.
     */
    private static JSONObject helperError(Exception exception) {
        try {
            return new JSONObject().put("ok", false)
                    .put("available", false)
                    .put("error", exception.getMessage());
        } catch (JSONException ignored) {
            return new JSONObject();
        }
    }

    /**
     * Finishes the pending battle or replays an earlier completed finish with the same
     * fingerprint; a win clears the stage and grants EXP, challenges and drops.
     */
    private static JSONObject finish(JSONObject request, JSONObject response)
            throws JSONException,
                    OfflineBattle.UnsupportedPreviewException {
        int battleResult = integer(request, "battle_result");
        // Results 0, 1 and 2 are accepted, the messages naming them win, lose and retire; only 0
        // is treated as a win.
        if (battleResult != 0 && battleResult != 1 && battleResult != 2) {
            fail("Only verified win0/lose1/retire2 results are supported");
        }
        // Counters and defeated keys are read only for a win, so losses fingerprint with empty
        // values.
        JSONArray counters = battleResult == 0
                ? validatedCounters(request) : null;
        JSONArray defeated = battleResult == 0
                ? defeatedKeys(request) : new JSONArray();
        String fingerprint = finishFingerprint(request, battleResult,
                counters, defeated);
        // With no pending battle, only a repeat of an identical finish for a completed session is
        // answered, from its stored response.
        if (activeStage == 0) {
            JSONObject battle = saved.optJSONObject("battle_session");
            if (battleDropProvider == null || battle == null
                    || !"completed".equals(battle.optString("status"))
                    || !fingerprint.equals(battle.optString(
                            "finish_fingerprint"))
                    || battle.optJSONObject("response") == null) {
                fail("A matching unfinished stage/start is required");
            }
            JSONObject replay = copy(battle.getJSONObject("response"));
            JSONObject stats = saved.getJSONObject("stats");
            // The replay reports current stats and album, so changes made since the first finish
            // are visible.
            replay.getJSONObject("update")
                    .put("level", stats.getInt("level"))
                    .put("exp", stats.getInt("exp"))
                    .put("stamina", stats.getInt("stamina"))
                    .put("item_list", copyArray(
                            stats.getJSONArray("item_list")));
            replay.getJSONObject("respace")
                    .put("last_update_at", stats.getLong("last_update_at"))
                    .put("album_list", copyArray(saved.getJSONObject("roster")
                            .getJSONArray("album_list")));
            Log.i(TAG, "Replayed committed battle session="
                    + battle.getLong("id"));
            return replay;
        }
        Log.i(TAG, "Received finish stage=" + activeStage + " result="
                + battleResult);
        JSONObject stage = stage(activeStage);
        JSONObject next = copy(saved);
        ensureEconomyCounters(next);
        // Element 9 of the counters is recorded as the clear time; without counters -1 keeps any
        // best time unchanged.
        int bestTime = counters == null ? -1 : counters.getInt(9);
        if (battleResult == 0) {
            // Win effects are applied to the working copy before drops, so drops see the cleared
            // stage and new level.
            markClear(next, activeStage, bestTime);
            addPlayerExp(next.getJSONObject("stats"),
                    stage.getInt("player_exp"));
            incrementCounter(next, "battle_wins_total", 1);
            awardChallenges(next, stage, counters);
        }
        JSONObject insert = new JSONObject()
                .put("card_list", new JSONArray())
                .put("character_list", new JSONArray())
                .put("costume_list", new JSONArray())
                .put("talk_info_list", new JSONArray())
                .put("tank_list", new JSONArray())
                .put("inserted_degree_list", new JSONArray());
        JSONArray battleRewards = new JSONArray();
        JSONArray overflowPresentIds = new JSONArray();
        JSONObject battle = next.optJSONObject("battle_session");
        // Drops are rolled only with a provider and a pending session for this same stage.
        boolean grantDrops = battleDropProvider != null && battle != null
                && "pending".equals(battle.optString("status"))
                && battle.optInt("stage_id") == activeStage;
        if (battleResult == 0 && grantDrops) {
            try {
                battleRewards = battleDropProvider.roll(activeStage,
                        battle.getLong("seed"), defeated);
                for (int index = 0; index < battleRewards.length(); index++) {
                    JSONObject reward = battleRewards.getJSONObject(index)
                            .getJSONObject("content");
                    // Each drop is granted on its own copy, so a failed grant leaves earlier drops
                    // and the win effects intact.
                    JSONObject trial = copy(next);
                    try {
                        JSONObject granted = grant(trial,
                                reward.getInt("group"),
                                reward.getInt("id"), reward.getInt("num"));
                        next = trial;
                        String[] groups = {"card_list", "character_list",
                                "costume_list", "talk_info_list", "tank_list"};
                        for (String group : groups) {
                            JSONArray source = granted.getJSONArray(group);
                            JSONArray target = insert.getJSONArray(group);
                            for (int item = 0; item < source.length(); item++) {
                                target.put(source.getJSONObject(item));
                            }
                        }
                    } catch (OfflineBattle.UnsupportedPreviewException capacity) {
                        // Capacity failures, whose messages contain capacity or exceed, queue a
                        // present keyed by session id and drop index instead of losing the drop;
                        // other failures abort the finish.
                        if (!capacity.getMessage().contains("capacity")
                                && !capacity.getMessage().contains("exceed")) {
                            throw capacity;
                        }
                        overflowPresentIds.put(queuePresent(next,
                                "battle:" + battle.getLong("id")
                                        + ":drop:" + index, reward,
                                "Battle reward (inventory full)",
                                "戦闘報酬（所持上限）"));
                    }
                }
            } catch (OfflineBattle.UnsupportedPreviewException exception) {
                throw exception;
            } catch (Exception exception) {
                fail("Offline drop reconstruction failed: "
                        + exception.getMessage());
            }
        }
        // first_clear_reward and luck_drop are always empty, and event fields are null.
        JSONObject replace = new JSONObject()
                .put("chapter_id", stage.getInt("chapter"))
                .put("battle_mode", 0)
                .put("stage", stageEntry(activeStage, next))
                .put("first_clear_reward", new JSONArray())
                .put("luck_drop", new JSONArray())
                .put("event_result", JSONObject.NULL)
                .put("event_item", JSONObject.NULL)
                .put("event_current_item", JSONObject.NULL);
        JSONObject stats = next.getJSONObject("stats");
        // Mission progress is refreshed after drops, so drop-driven missions are counted in this
        // finish.
        JSONArray completedMissions = refreshProgress(next);
        JSONObject update = new JSONObject()
                .put("item_list", copyArray(stats.optJSONArray("item_list")))
                .put("level", stats.getInt("level"))
                .put("exp", stats.getInt("exp"))
                .put("stamina", stats.getInt("stamina"));
        JSONObject respace = new JSONObject()
                .put("battle_reward", battleRewards)
                .put("last_update_at", stats.getLong("last_update_at"))
                .put("notice_complete_mission_list", completedMissions)
                .put("album_list", copyArray(next.getJSONObject("roster")
                        .optJSONArray("album_list")))
                .put("offline_drop_rule", grantDrops
                        ? "Original pools; local blank / 100000 then weighted choice"
                        : "disabled")
                .put("offline_overflow_present_ids", overflowPresentIds);
        response.put("replace", replace).put("insert", insert)
                .put("update", update).put("respace", respace);
        // The completed session keeps the fingerprint and full response, which the replay path
        // above needs.
        if (grantDrops) {
            next.getJSONObject("battle_session")
                    .put("status", "completed")
                    .put("result", battleResult)
                    .put("finished_at", now())
                    .put("finish_fingerprint", fingerprint)
                    .put("defeated_keys", copyArray(defeated))
                    .put("rolled_rewards", copyArray(battleRewards))
                    .put("response", copy(response));
        }
        // The battle is cleared only after a successful commit, so a failed commit leaves it
        // pending for a retry.
        commit(next);
        Log.i(TAG, "Finished stage=" + activeStage + " result="
                + battleResult + " won=" + (battleResult == 0)
                + " playerExpAward="
                + (battleResult == 0 ? stage.getInt("player_exp") : 0));
        activeStage = 0;
        activeStart = null;
        return response;
    }

    /**
     * Returns the defeated rival keys sorted and without duplicates, so the order sent does not
     * change the fingerprint; for example 5,2,5 gives 2,5.
     */
    private static JSONArray defeatedKeys(JSONObject request)
            throws JSONException,
                    OfflineBattle.UnsupportedPreviewException {
        if (!request.has("rival_list") || request.isNull("rival_list")) {
            return new JSONArray();
        }
        JSONArray source = request.optJSONArray("rival_list");
        // More than 1024 entries, a non-array value, or any key that is not a whole number from 1
        // to Integer.MAX_VALUE fails.
        if (source == null || source.length() > 1024) {
            fail("Invalid defeated-rival list");
        }
        List<Integer> keys = new ArrayList<Integer>();
        for (int index = 0; index < source.length(); index++) {
            Object value = source.get(index);
            if (!(value instanceof Number)) {
                fail("Invalid defeated-rival key");
            }
            Number number = (Number) value;
            long key = number.longValue();
            if (number.doubleValue() != key || key <= 0
                    || key > Integer.MAX_VALUE) {
                fail("Invalid defeated-rival key");
            }
            int intKey = (int) key;
            if (!keys.contains(intKey)) {
                keys.add(intKey);
            }
        }
        Collections.sort(keys);
        JSONArray out = new JSONArray();
        for (Integer key : keys) {
            out.put(key.intValue());
        }
        return out;
    }

    /**
     * Hashes result, the first 11 counters, defeated keys and alive_num with SHA-256 into
     * lowercase hex, so a repeated identical finish can be recognised.
     */
    private static String finishFingerprint(JSONObject request, int result,
            JSONArray counters, JSONArray defeated)
            throws JSONException,
                    OfflineBattle.UnsupportedPreviewException {
        JSONArray counterValues = new JSONArray();
        if (counters != null) {
            // Only indices 0 to 10 are used, so the 12-element layout, whose last element must be
            // 0, gives the same hash as the 11-element one.
            for (int index = 0; index < 11; index++) {
                counterValues.put(counters.getInt(index));
            }
        }
        // A missing alive_num is hashed as -1.
        int aliveNum = request.has("alive_num")
                ? integer(request, "alive_num") : -1;
        String value = result + "|" + counterValues.toString() + "|"
                + defeated.toString() + "|" + aliveNum;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte item : digest) {
                builder.append(String.format(Locale.US, "%02x",
                        item & 0xff));
            }
            return builder.toString();
        } catch (Exception exception) {
            fail("Battle receipt fingerprint unavailable");
            return "";
        }
    }

    /**
     * Returns null when challenge_list is absent, null or empty; otherwise it must hold 11 or 12
     * whole numbers from 0 to Integer.MAX_VALUE.
     */
    private static JSONArray validatedCounters(JSONObject request)
            throws JSONException,
                    OfflineBattle.UnsupportedPreviewException {
        if (!request.has("challenge_list")
                || request.isNull("challenge_list")) {
            return null;
        }
        JSONArray counters = request.optJSONArray("challenge_list");
        if (counters == null) {
            fail("challenge_list must contain native battle counters");
        }
        if (counters.length() == 0) {
            return null;
        }
        boolean legacy = counters.length() == 11;
        boolean measured = counters.length() == 12;
        if (!legacy && !measured) {
            fail("Unrecognized native battle counter layout");
        }
        for (int index = 0; index < counters.length(); index++) {
            Object value = counters.get(index);
            if (!(value instanceof Number)) {
                fail("Battle counter must be an integer");
            }
            Number number = (Number) value;
            if (number.doubleValue() != number.longValue()
                    || number.longValue() < 0
                    || number.longValue() > Integer.MAX_VALUE) {
                fail("Invalid battle counter");
            }
        }
        // In the 12-element layout the last value must be 0.
        if (measured && counters.getInt(11) != 0) {
            fail("Unrecognized native battle counter padding");
        }
        return counters;
    }

    /**
     * Awards free cash for each stage challenge that has a rule, is not yet earned and passes, and
     * records it in the stage's challenge bitmap.
     */
    private static void awardChallenges(JSONObject next, JSONObject stage,
            JSONArray counters) throws JSONException,
                    OfflineBattle.UnsupportedPreviewException {
        if (counters == null) {
            return;
        }
        JSONObject state = next.getJSONObject("stages")
                .getJSONObject(String.valueOf(stage.getInt("id")));
        int bitmap = state.optInt("challenge_state", 0);
        JSONObject rules = database.getJSONObject("verified_challenges");
        JSONArray assigned = stage.getJSONArray("challenges");
        int cash = 0;
        for (int index = 0; index < assigned.length(); index++) {
            JSONObject challenge = assigned.getJSONObject(index);
            // Each slot owns one bit; slot 2 gives bit 4, and a set bit means that challenge was
            // already earned.
            int bit = 1 << challenge.getInt("slot");
            if ((bitmap & bit) != 0) {
                continue;
            }
            JSONObject rule = rules.optJSONObject(String.valueOf(
                    challenge.getInt("id")));
            if (rule == null) {
                continue;
            }
            int value = counters.getInt(rule.getInt("counter"));
            int expected = rule.getInt("value");
            int operator = rule.getInt("comparison");
            boolean passed;
            // Comparison 1 means at least, 2 equal, 3 at most; any other code never passes.
            if (operator == 1) {
                passed = value >= expected;
            } else if (operator == 2) {
                passed = value == expected;
            } else if (operator == 3) {
                passed = value <= expected;
            } else {
                passed = false;
            }
            if (passed) {
                JSONObject reward = rule.getJSONObject("reward");
                // Only group 2, id 0 rewards are accepted, so a passing challenge adds its num to
                // free_cash_point.
                if (reward.getInt("group") != 2 || reward.getInt("id") != 0) {
                    fail("Unverified campaign challenge reward");
                }
                cash += reward.getInt("num");
                bitmap |= bit;
            }
        }
        JSONObject stats = next.getJSONObject("stats");
        // The total is added in long arithmetic and rejected if it passes Integer.MAX_VALUE.
        long balance = (long) stats.getInt("free_cash_point") + cash;
        if (balance > Integer.MAX_VALUE) {
            fail("Cash point overflow");
        }
        stats.put("free_cash_point", (int) balance);
        state.put("challenge_state", bitmap);
    }

    /**
     * Adds EXP and levels up while EXP reaches the current level's next_exp; level 1 with 8 EXP
     * plus 10 and next_exp 15 becomes level 2 with 3 EXP.
     */
    private static void addPlayerExp(JSONObject stats, int amount)
            throws JSONException {
        long exp = (long) stats.getInt("exp") + amount;
        int level = stats.getInt("level");
        JSONArray levels = database.getJSONArray("levels");
        int startLevel = level;
        // Levelling stops at the last table level or at a non-positive next_exp, and EXP keeps
        // accumulating there up to Integer.MAX_VALUE.
        while (level < levels.length()) {
            int next = levels.getJSONObject(level - 1).getInt("next_exp");
            if (next <= 0 || exp < next) {
                break;
            }
            exp -= next;
            level++;
        }
        stats.put("level", level)
                .put("exp", (int) Math.min(Integer.MAX_VALUE, exp));
        // After a level-up, stamina rises to the new level's cap if below it, and the regeneration
        // clock restarts.
        if (level > startLevel) {
            int restored = levels.getJSONObject(level - 1).getInt("stamina");
            stats.put("stamina", Math.max(stats.getInt("stamina"), restored))
                    .put("last_update_at", now());
        }
    }

    /**
     * Marks a stage cleared and keeps the lowest non-negative time as best; a negative time leaves
     * the record as it was.
     */
    private static void markClear(JSONObject root, int stageId, int time)
            throws JSONException {
        JSONObject states = root.getJSONObject("stages");
        JSONObject state = states.optJSONObject(String.valueOf(stageId));
        if (state == null) {
            state = new JSONObject();
        }
        int best = state.optInt("best", 0);
        // Entries without best_recorded count as recorded when best is positive, so a stored best
        // of 0 is replaced by the first real time.
        boolean hasTime = state.optBoolean("best_recorded", best > 0);
        if (time >= 0 && (!hasTime || time < best)) {
            state.put("best", time).put("best_recorded", true);
        }
        state.put("cleared", true);
        states.put(String.valueOf(stageId), state);
    }

    /**
     * Adds whole regeneration intervals of stamina up to the level cap and commits; a partial
     * interval carries over.
     */
    private static void regenerateStamina() throws JSONException,
            OfflineBattle.UnsupportedPreviewException {
        if (!saved.has("stats")) {
            return;
        }
        JSONObject next = copy(saved);
        JSONObject stats = next.getJSONObject("stats");
        int level = stats.getInt("level");
        JSONArray levels = database.getJSONArray("levels");
        if (level < 1 || level > levels.length()) {
            fail("Player level is outside the recovered table");
        }
        int max = levels.getJSONObject(level - 1).getInt("stamina");
        int current = stats.getInt("stamina");
        // A missing last_update_at counts as now, giving no elapsed time.
        long updated = stats.optLong("last_update_at", now());
        long elapsed = Math.max(0, now() - updated);
        int interval = database.getInt("stamina_recovery_seconds");
        if (current >= max || interval <= 0 || elapsed < interval) {
            return;
        }
        // With interval 300, value 1, current 10, cap 20 and 950 seconds elapsed, ticks is 3,
        // stamina becomes 13 and the clock moves 900 seconds, keeping 50.
        long ticks = elapsed / interval;
        stats.put("stamina", (int) Math.min(max,
                current + ticks * database.getInt("stamina_recovery_value")));
        stats.put("last_update_at", updated + ticks * interval);
        commit(next);
    }

    /**
     * Builds stage entries from saved for the open ids only, in the given order.
     */
    private static JSONArray stageArray(JSONArray ids)
            throws JSONException {
        JSONArray out = new JSONArray();
        for (int index = 0; index < ids.length(); index++) {
            if (isOpen(ids.getInt(index))) {
                out.put(stageEntry(ids.getInt(index), saved));
            }
        }
        return out;
    }

    /**
     * Returns the open ids in the given order.
     */
    private static JSONArray openIds(JSONArray ids)
            throws JSONException {
        JSONArray out = new JSONArray();
        for (int index = 0; index < ids.length(); index++) {
            if (isOpen(ids.getInt(index))) {
                out.put(ids.getInt(index));
            }
        }
        return out;
    }

    /**
     * Builds one stage entry from a state; remain_times is the database count, and is_new is true
     * until the stage is cleared.
     */
    private static JSONObject stageEntry(int stageId, JSONObject root)
            throws JSONException {
        JSONObject values = root.getJSONObject("stages").optJSONObject(
                String.valueOf(stageId));
        boolean cleared = values != null && values.optBoolean("cleared");
        return new JSONObject()
                .put("stage_id", stageId)
                .put("remain_times", database.getJSONObject("stages")
                        .getJSONObject(String.valueOf(stageId)).getInt("count"))
                .put("challenge_state", values == null ? 0
                        : values.optInt("challenge_state", 0))
                .put("best_clear_time", values == null ? 0
                        : values.optInt("best", 0))
                .put("is_cleared", cleared)
                .put("is_new", !cleared);
    }

    /**
     * A stage is open when initially open, already cleared, or listed in the unlock array of any
     * cleared stage; unknown ids are never open.
     */
    private static boolean isOpen(int stageId) throws JSONException {
        JSONObject stages = database.getJSONObject("stages");
        JSONObject stage = stages.optJSONObject(String.valueOf(stageId));
        if (stage == null) {
            return false;
        }
        if (stage.getBoolean("initially_open")
                || progress(stageId).optBoolean("cleared")) {
            return true;
        }
        Iterator<String> keys = saved.getJSONObject("stages").keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!saved.getJSONObject("stages").getJSONObject(key)
                    .optBoolean("cleared")) {
                continue;
            }
            JSONObject predecessor = stages.optJSONObject(key);
            if (predecessor == null) {
                continue;
            }
            JSONArray graph = predecessor.getJSONArray("unlock");
            for (int index = 0; index < graph.length(); index++) {
                if (graph.getInt(index) == stageId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the saved progress for a stage, or a new empty object that is not stored.
     */
    private static JSONObject progress(int stageId) throws JSONException {
        JSONObject value = saved.getJSONObject("stages").optJSONObject(
                String.valueOf(stageId));
        return value == null ? new JSONObject() : value;
    }

    /**
     * Returns the stage's database entry or fails when the id is not in the database.
     */
    private static JSONObject stage(int stageId)
            throws JSONException,
                    OfflineBattle.UnsupportedPreviewException {
        JSONObject stage = database.getJSONObject("stages").optJSONObject(
                String.valueOf(stageId));
        if (stage == null) {
            fail("Stage is outside recovered normal/hard campaign: " + stageId);
        }
        return stage;
    }

    /**
     * Reads stage_id, checks an optional chapter_id against the stage's chapter, and with
     * requireReachable also requires the stage to be open.
     */
    private static int validateStageRequest(JSONObject body,
            boolean requireReachable) throws JSONException,
                    OfflineBattle.UnsupportedPreviewException {
        int stageId = integer(body, "stage_id");
        JSONObject stage = stage(stageId);
        if (body.has("chapter_id")
                && integer(body, "chapter_id") != stage.getInt("chapter")) {
            fail("Stage/chapter mismatch");
        }
        if (requireReachable && !isOpen(stageId)) {
            fail("Stage is locked by the original campaign graph");
        }
        return stageId;
    }

    /**
     * Looks in the profile's deck_list, which overlayRoster keeps in step with the saved roster.
     */
    private static boolean hasDeck(int deckId) throws JSONException {
        JSONArray decks = profile.getJSONArray("deck_list");
        for (int index = 0; index < decks.length(); index++) {
            if (decks.getJSONObject(index).getInt("deck_id") == deckId) {
                return true;
            }
        }
        return false;
    }

    /**
     * When profile or stats are missing, runs the /api/user/information entry from
     * offline-responses.json through dispatch to set them up.
     */
    private static void ensureProfile() throws JSONException,
            OfflineBattle.UnsupportedPreviewException {
        if (profile != null && saved.has("stats")) {
            return;
        }
        InputStream input = null;
        try {
            input = openLocal("offline-responses.json");
            JSONObject fixture = readJson(input, 4 * 1024 * 1024)
                    .getJSONObject("/api/user/information");
            // The entry may wrap the response in body or be the response itself.
            JSONObject response = fixture.has("body")
                    ? fixture.getJSONObject("body") : fixture;
            dispatch("/api/user/information", new JSONObject(), response);
        } catch (IOException exception) {
            // A missing or oversized fixture file fails with this message, while bad JSON in it is
            // thrown as JSONException.
            fail("A valid local profile is required before battle");
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Looks in external app files, then internal app files, then assets; the asset open throws
     * when no copy exists anywhere.
     */
    private static InputStream openLocal(String name) throws IOException {
        File external = context.getExternalFilesDir(null);
        File externalFile = external == null
                ? null : new File(external, name);
        File internalFile = new File(context.getFilesDir(), name);
        if (externalFile != null && externalFile.isFile()) {
            return new FileInputStream(externalFile);
        }
        if (internalFile.isFile()) {
            return new FileInputStream(internalFile);
        }
        return context.getAssets().open(name);
    }

    /**
     * Reads UTF-8 JSON, failing as soon as the total would pass max; with max 10 and chunks of 8
     * then 4 bytes, the second chunk fails.
     */
    private static JSONObject readJson(InputStream input, int max)
            throws IOException, JSONException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (output.size() + count > max) {
                throw new IOException("Local JSON exceeds size limit");
            }
            output.write(buffer, 0, count);
        }
        return new JSONObject(new String(output.toByteArray(), "UTF-8"));
    }

    /**
     * Writes the state synchronously and only then makes it current, so a failed write leaves
     * saved unchanged.
     */
    private static void commit(JSONObject root)
            throws OfflineBattle.UnsupportedPreviewException {
        if (!preferences.edit().putString("state", root.toString()).commit()) {
            fail("Could not persist local campaign state");
        }
        saved = root;
    }

    /**
     * Fails with the load error when there is one, or when database or saved state are missing.
     */
    private static void checkReady() throws OfflineBattle.UnsupportedPreviewException {
        if (loadError != null) {
            fail(loadError);
        }
        if (database == null || saved == null) {
            fail("Recovered campaign data is unavailable");
        }
    }

    /**
     * Only a result_code of "0" counts as success.
     */
    private static void requireSuccess(JSONObject response)
            throws OfflineBattle.UnsupportedPreviewException {
        if (!"0".equals(response.optString("result_code"))) {
            fail("Successful local response fixture required");
        }
    }

    /**
     * Returns a required integer key; 5.0 is accepted as 5, while 5.5, a string or a value outside
     * int range fails.
     */
    private static int integer(JSONObject body, String key)
            throws JSONException,
                    OfflineBattle.UnsupportedPreviewException {
        if (!body.has(key) || !(body.get(key) instanceof Number)) {
            fail("Integer required: " + key);
        }
        Number value = (Number) body.get(key);
        long converted = value.longValue();
        if (value.doubleValue() != converted
                || converted < Integer.MIN_VALUE
                || converted > Integer.MAX_VALUE) {
            fail("Invalid integer: " + key);
        }
        return (int) converted;
    }

    /**
     * Deep copy by serialising and parsing, so changes to the copy never reach the source.
     */
    private static JSONObject copy(JSONObject source) throws JSONException {
        return new JSONObject(source.toString());
    }

    /**
     * Deep array copy; a null source gives an empty array.
     */
    private static JSONArray copyArray(JSONArray source)
            throws JSONException {
        return source == null ? new JSONArray()
                : new JSONArray(source.toString());
    }

    /**
     * Unix time in seconds, the unit used by all stored timestamps.
     */
    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Always throws, which callers rely on when code after a fail call would otherwise continue.
     */
    private static void fail(String message)
            throws OfflineBattle.UnsupportedPreviewException {
        throw new OfflineBattle.UnsupportedPreviewException(message);
    }
}
