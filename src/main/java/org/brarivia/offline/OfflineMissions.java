/*
 * Keeps a checked mission catalog in memory and turns counters in the saved campaign into queued
 * presents, which it then lists and claims. install copies and checks the catalog, hands its grant
 * metadata to OfflineCampaign, publishes the mission list and registers refresh as the progress
 * observer, so catalog() throws until one install has succeeded. refresh, menuSnapshot and the
 * present routes work on the save handed to them by OfflineCampaign.inspect or transact: claims
 * run through transact, listings through inspect. Missions and their delivery records share the
 * key "mission:<id>" inside the save's presents object, which holds pending, history and events
 * maps.
 */
package org.brarivia.offline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Local missions counted from saved play, their presents, and the grant metadata they ship. */
public final class OfflineMissions {
    /**
     * Set only by install, after every check passes, and null until then. It is volatile so
     * readers on other threads see a new list without taking the install lock.
     */
    private static volatile JSONArray missions;

    private OfflineMissions() {}

    /**
     * Checks the whole catalog before anything is published. The grant metadata goes in first, so
     * every later catalog and every reward can grant through it.
     */
    public static synchronized void install(JSONObject catalog) throws Exception {
        // Works on a deep copy, so later edits to the caller's object cannot change the published
        // list. A failed check below leaves the earlier catalog in place.
        JSONObject c = copy(catalog);
        if (c.getInt("schema_version") != 1) fail("Invalid mission catalog");
        JSONArray list = c.getJSONArray("missions");
        Set<Integer> ids = new HashSet<Integer>();
        // The first bad entry rejects the whole catalog: a repeated id, a target of zero or less,
        // a counter name that is not 1 to 80 lowercase letters, digits or underscores, or a reward
        // num of zero or less. For example, ids 4, 7, 4 fail at the third entry because the set
        // already holds 4.
        for (int i = 0; i < list.length(); i++) {
            JSONObject mission = list.getJSONObject(i);
            JSONObject reward = mission.getJSONObject("reward");
            if (!ids.add(mission.getInt("id")) || mission.getInt("target") <= 0
                    || !mission.getString("counter").matches("[a-z0-9_]{1,80}")
                    || reward.getInt("num") <= 0) fail("Invalid mission entry");
            // These calls are made only for their effect: getString throws when either title is
            // missing, which rejects the entry.
            mission.getString("title_en");
            mission.getString("title_ja");
        }
        OfflineCampaign.installGrantMetadata(c.getJSONObject("grant_metadata"));
        missions = list;
        // The observer ignores the database and profile and checks only the save's counters
        // against the new catalog.
        OfflineCampaign.installProgressObserver(new OfflineCampaign.ProgressObserver() {
            @Override public JSONArray refresh(JSONObject state, JSONObject database,
                    JSONObject profile) throws Exception { return OfflineMissions.refresh(state); }
        });
    }

    /** Queues each milestone reached once, under a stable source key, and names the new ones. */
    static JSONArray refresh(JSONObject save) throws Exception {
        // Holds only the missions queued in this call. delivered looks for the same "mission:<id>"
        // key that is passed to queuePresent here.
        JSONArray notices = new JSONArray();
        JSONArray list = catalog();
        for (int i = 0; i < list.length(); i++) {
            JSONObject mission = list.getJSONObject(i);
            // With a target of 10, a counter of 9 skips the mission. At 10 or above the mission is
            // queued, unless its key is already in the events store.
            if (count(save, mission) < mission.getInt("target") || delivered(save, mission)) continue;
            OfflineCampaign.queuePresent(save, "mission:" + mission.getInt("id"),
                    mission.getJSONObject("reward"), mission.getString("title_en"),
                    mission.getString("title_ja"));
            notices.put(new JSONObject().put("mission_id", mission.getInt("id"))
                    .put("title_en", mission.getString("title_en"))
                    .put("title_ja", mission.getString("title_ja")));
        }
        return notices;
    }

    public static JSONObject menuSnapshot() {
        try {
            return OfflineCampaign.inspect(new OfflineCampaign.SavedTransaction() {
                @Override public JSONObject apply(JSONObject save, JSONObject database,
                        JSONObject profile) throws Exception {
                    JSONArray rows = new JSONArray(), list = catalog();
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject mission = list.getJSONObject(i);
                        // Caps the shown count at the target, so a counter of 13 against a target
                        // of 10 shows 10. The row is a copy, so adding count and delivered leaves
                        // the catalog entry unchanged.
                        rows.put(copy(mission).put("count",
                                Math.min(count(save, mission), mission.getLong("target")))
                                .put("delivered", delivered(save, mission)));
                    }
                    return new JSONObject().put("available", true).put("missions", rows)
                            .put("presents", sorted(save, "pending"));
                }
            });
        } catch (Exception e) {
            // Also covers a missing catalog, because catalog() throws until install has succeeded.
            return error(e);
        }
    }

    public static boolean handlesRoute(String route) {
        return "/api/present/list".equals(route) || "/api/present/receive".equals(route);
    }

    public static JSONObject dispatch(String route, final JSONObject payload,
            JSONObject configuredBody) throws JSONException {
        // When there is no configured body, or it lacks result_code, a default success envelope is
        // built. Otherwise the configured body is copied, so the fields added below never reach
        // it.
        final JSONObject response = configuredBody == null || !configuredBody.has("result_code")
                ? new JSONObject().put("result_code", "0").put("control_code", 0)
                        .put("message_id", 0).put("option_messages", new JSONArray())
                        .put("retrans_key", "")
                : copy(configuredBody);
        try {
            if ("/api/present/list".equals(route)) {
                return OfflineCampaign.inspect(new OfflineCampaign.SavedTransaction() {
                    @Override public JSONObject apply(JSONObject save, JSONObject database,
                            JSONObject profile) throws Exception {
                        return response.put("replace", new JSONObject()
                                .put("present_list", sorted(save, "pending"))
                                .put("history", sorted(save, "history")));
                    }
                });
            }
            // Any route other than the list route is handled as a receive. A payload without
            // present_id_list throws here and becomes the error reply.
            final JSONArray ids = payload.getJSONArray("present_id_list");
            return OfflineCampaign.transact(new OfflineCampaign.SavedTransaction() {
                @Override public JSONObject apply(JSONObject save, JSONObject database,
                        JSONObject profile) throws Exception {
                    return claim(save, ids, response);
                }
            });
        } catch (Exception e) {
            return error(e);
        }
    }

    /**
     * Runs the same claim as the receive route, for callers holding plain ids. Its response
     * carries a bare result_code instead of the full envelope.
     */
    public static JSONObject claimPresents(long[] ids) {
        try {
            final JSONArray list = new JSONArray();
            for (long id : ids) list.put(id);
            return OfflineCampaign.transact(new OfflineCampaign.SavedTransaction() {
                @Override public JSONObject apply(JSONObject save, JSONObject database,
                        JSONObject profile) throws Exception {
                    return claim(save, list, new JSONObject().put("result_code", "0"));
                }
            });
        } catch (Exception e) {
            return error(e);
        }
    }

    /**
     * Grants each chosen present on a trial copy, adopted only when the grant succeeds. A present
     * refused because the inventory is full stays pending and its id is reported in over_ids;
     * any other refusal fails the whole claim, which transact then leaves uncommitted.
     */
    private static JSONObject claim(JSONObject save, JSONArray ids, JSONObject response)
            throws Exception {
        // This is null when nothing was ever queued; then the first id fails as not pending. An
        // empty id list still returns a claim reply with empty lists.
        JSONObject stores = save.optJSONObject("presents");
        JSONArray over = new JSONArray();
        JSONObject insert = new JSONObject();
        // Every claim returns all five lists, empty where nothing of that kind was granted.
        String[] lists = {"card_list", "tank_list", "character_list", "costume_list", "talk_info_list"};
        for (String list : lists) insert.put(list, new JSONArray());
        for (int i = 0; i < ids.length(); i++) {
            // Ids are looked up by their decimal string. A repeated id fails on its second
            // occurrence if the first was granted, because that moved it from pending to history.
            String key = String.valueOf(ids.getLong(i));
            JSONObject present = stores == null ? null : stores.getJSONObject("pending").optJSONObject(key);
            if (present == null) fail("This present is not pending: " + key);
            JSONObject content = present.getJSONObject("content");
            // Each present gets its own deep copy of the save as it stands after earlier grants,
            // so a capacity refusal throws away only that present's partial changes.
            JSONObject trial = copy(save);
            JSONObject granted;
            try {
                granted = OfflineCampaign.grant(trial, content.getInt("group"),
                        content.getInt("id"), content.getInt("num"));
            } catch (OfflineBattle.UnsupportedPreviewException full) {
                // Only a message that mentions capacity or exceed counts as a full inventory.
                if (!full.getMessage().contains("capacity") && !full.getMessage().contains("exceed"))
                    throw full;
                over.put(ids.getLong(i));
                continue;
            }
            // Adopts the trial by copying every top-level entry back into save, so the save object
            // the transaction holds stays the same object.
            for (Iterator<String> keys = trial.keys(); keys.hasNext();) {
                String name = keys.next();
                save.put(name, trial.get(name));
            }
            for (String list : lists) {
                JSONArray source = granted.getJSONArray(list);
                for (int j = 0; j < source.length(); j++) insert.getJSONArray(list).put(source.get(j));
            }
            // Read again because the copy above replaced save's presents object with the trial's.
            // The earlier stores reference no longer belongs to save.
            stores = save.getJSONObject("presents");
            stores.getJSONObject("pending").remove(key);
            // Stamps the claim time in Unix seconds, then moves the present to history under the
            // same key. Example: claiming 5 and 9, with 9 refused for capacity, moves 5 to
            // history, leaves 9 pending and returns over_ids [9].
            stores.getJSONObject("history").put(key,
                    present.put("receipt_datetime", System.currentTimeMillis() / 1000L));
        }
        // The update block reports item_list and free_cash_point as they stand after all grants,
        // whether or not any grant succeeded.
        JSONObject stats = save.getJSONObject("stats");
        return response.put("insert", insert)
                .put("update", new JSONObject().put("item_list", stats.getJSONArray("item_list"))
                        .put("free_cash_point", stats.getInt("free_cash_point")))
                .put("respace", new JSONObject().put("over_ids", over));
    }

    private static long count(JSONObject save, JSONObject mission) throws Exception {
        // A save with no counters, or without this mission's counter, counts as 0.
        JSONObject counters = save.optJSONObject("counters");
        return counters == null ? 0 : counters.optLong(mission.getString("counter"), 0);
    }

    /** Whether the mission's milestone has been queued as a present. */
    private static boolean delivered(JSONObject save, JSONObject mission) throws Exception {
        JSONObject stores = save.optJSONObject("presents");
        return stores != null && stores.getJSONObject("events").has("mission:" + mission.getInt("id"));
    }

    /** The presents of one store, oldest first. */
    private static JSONArray sorted(JSONObject save, String store) throws Exception {
        JSONObject stores = save.optJSONObject("presents");
        JSONArray out = new JSONArray();
        if (stores == null) return out;
        // Keys are parsed as longs and sorted as numbers, so 9 comes before 10, where string order
        // would put 10 first. Each entry is copied, so changing the result cannot change the save.
        JSONObject source = stores.getJSONObject(store);
        List<Long> ids = new ArrayList<Long>();
        for (Iterator<String> keys = source.keys(); keys.hasNext();) ids.add(Long.parseLong(keys.next()));
        Collections.sort(ids);
        for (Long id : ids) out.put(copy(source.getJSONObject(String.valueOf(id))));
        return out;
    }

    private static JSONArray catalog() {
        // Throws IllegalArgumentException before the first install. refresh passes it on, and the
        // public entry points turn it into error replies.
        if (missions == null) fail("Mission catalog unavailable");
        return missions;
    }

    /**
     * Makes a deep copy through a JSON text round trip, so nested objects and arrays are new
     * instances.
     */
    private static JSONObject copy(JSONObject value) throws JSONException {
        return new JSONObject(value.toString());
    }

    private static JSONObject error(Exception e) {
        try {
            // Sets both ok and available to false, so menu callers and route callers each find the
            // failure flag they read.
            return new JSONObject().put("ok", false).put("available", false).put("result_code", "9001")
                    .put("error", e.getMessage());
        } catch (JSONException ignored) {
            return new JSONObject();
        }
    }

    /**
     * The exception is unchecked, so helpers without a throws clause, such as catalog, can reject.
     */
    private static void fail(String message) {
        throw new IllegalArgumentException(message);
    }
}
