/*
 * Serves the outing routes locally from a JSON catalog that install must load first; until then
 * every catalog lookup throws. dispatch runs applyCandidate inside an OfflineCampaign transaction
 * with the current epoch second, using inspect for the list route and transact for the others.
 * departure records its choices per slot under the save's outing_sessions key, and cancel, force
 * and result check that record against the roster slot before acting. result pays coins and passes
 * charm to addCharm, which climbs the rank table and grants unlock rewards; thrown failures become
 * result_code 9001 responses.
 */
package org.brarivia.offline;

import org.json.JSONArray;
import org.json.JSONObject;

/** Local implementation of outing routes, finish costs and character rank rewards. */
public final class OfflineOutings {
    /**
     * Validated catalog shared by all callers; volatile so a finished install is visible to later
     * threads, and only ever replaced whole.
     */
    private static volatile JSONObject rules;

    private OfflineOutings() {}

    public static void install(JSONObject catalog) throws Exception {
        // Reparsing gives a private deep copy, so later edits to the caller's object cannot change
        // the installed rules.
        JSONObject c = copy(catalog);
        // addCharm indexes character_exp by rank up to max_character_rank, so the table length and
        // the rank cap are checked together here.
        if (c.getInt("schema_version") != 1 || c.getJSONArray("character_exp").length() != 61
                || c.getInt("max_character_rank") != 20) fail("Invalid outing catalog");
        // These lookups only assert that the three maps exist; getJSONObject throws if one is
        // missing, aborting before rules is replaced.
        c.getJSONObject("destinations");
        c.getJSONObject("characters");
        c.getJSONObject("rewards");
        // Published only after every check has passed.
        rules = c;
    }

    public static boolean handlesRoute(String route) {
        return "/api/goout/list".equals(route) || "/api/goout/departure".equals(route)
                || "/api/goout/cancel".equals(route) || "/api/goout/force".equals(route)
                || "/api/goout/result".equals(route);
    }

    public static JSONObject dispatch(final String route, final JSONObject request) {
        try {
            OfflineCampaign.SavedTransaction transaction = new OfflineCampaign.SavedTransaction() {
                @Override
                public JSONObject apply(JSONObject save, JSONObject database, JSONObject profile)
                        throws Exception {
                    // The clock is read inside apply, so the time reflects when the transaction
                    // actually runs.
                    return applyCandidate(save, database, route, request, System.currentTimeMillis() / 1000L);
                }
            };
            return "/api/goout/list".equals(route)
                    ? OfflineCampaign.inspect(transaction) : OfflineCampaign.transact(transaction);
        } catch (Exception e) {
            // fail messages and parse errors alike end up in the error response instead of
            // propagating.
            return error(e);
        }
    }

    public static JSONObject menuSnapshot() {
        try {
            return OfflineCampaign.inspect(new OfflineCampaign.SavedTransaction() {
                @Override
                public JSONObject apply(JSONObject save, JSONObject database, JSONObject profile)
                        throws Exception {
                    return snapshot(save, database, System.currentTimeMillis() / 1000L);
                }
            });
        } catch (Exception e) {
            return error(e);
        }
    }

    /**
     * Builds the menu view from copies: the character list is reparsed and each slot is copied, so
     * adding names and timers never writes into the save.
     */
    public static JSONObject snapshot(JSONObject save, JSONObject database, long nowSeconds)
            throws Exception {
        JSONObject c = catalog();
        JSONObject roster = save.getJSONObject("roster");
        JSONObject stats = save.getJSONObject("stats");
        JSONArray characters = new JSONArray(roster.getJSONArray("character_list").toString());
        for (int cidx = 0; cidx < characters.length(); cidx++) {
            JSONObject item = characters.getJSONObject(cidx), d = c.getJSONObject("characters")
                    .optJSONObject(String.valueOf(item.getInt("character_id")));
            // Characters absent from the catalog keep only their saved fields.
            if (d != null) item.put("name_en", d.optString("name_en")).put("name_ja", d.optString("name_ja"));
        }
        JSONArray slots = new JSONArray();
        for (int i = 0; i < roster.getJSONArray("goout_list").length(); i++) {
            JSONObject s = copy(roster.getJSONArray("goout_list").getJSONObject(i));
            // remaining_seconds is clamped at zero, while forceCost gets the raw difference and
            // returns 0 for non-positive values; for example, endtime 1000 at now 400 gives 600
            // seconds, 10 minutes, cost 5.
            s.put("remaining_seconds", Math.max(0L, s.optLong("endtime_at") - nowSeconds))
                    .put("finish_cost", forceCost(s.optLong("endtime_at") - nowSeconds));
            slots.put(s);
            JSONObject d = c.getJSONObject("characters")
                    .optJSONObject(String.valueOf(s.optInt("character_id")));
            if (d != null) s.put("name_en", d.optString("name_en")).put("name_ja", d.optString("name_ja"));
        }
        return new JSONObject().put("ok", true).put("available", true)
                .put("rank", stats.getInt("level")).put("min_rank", c.getInt("min_player_rank"))
                .put("slots", slots).put("characters", characters)
                .put("destinations", copy(c.getJSONObject("destinations")))
                .put("coins", OfflineCampaign.itemCount(save, c.getInt("coin_item")))
                .put("amulets", OfflineCampaign.itemCount(save, c.getInt("amulet_item")))
                .put("cash", stats.optInt("free_cash_point"));
    }

    /**
     * Applies one request to the save in place and builds the response; nowSeconds is the only
     * clock used.
     */
    public static JSONObject applyCandidate(JSONObject save, JSONObject database, String route,
            JSONObject request, long nowSeconds) throws Exception {
        JSONObject c = catalog(), roster = save.getJSONObject("roster");
        JSONArray slots = roster.getJSONArray("goout_list");
        // list returns a copy of the slots before the rank check, so it works at any player level.
        if ("/api/goout/list".equals(route)) return success()
                .put("respace", new JSONObject().put("goout_list", new JSONArray(slots.toString())));
        // Every route except list requires the player level to reach the catalog's
        // min_player_rank.
        if (save.getJSONObject("stats").getInt("level") < c.getInt("min_player_rank"))
            fail("Outings unlock at player rank 3");
        // slot_id must be a positive integer naming a slot already in goout_list.
        int slotId = positive(request, "slot_id");
        JSONObject slot = find(slots, "slot_id", slotId);
        if (slot == null) fail("Unknown owned outing slot");
        // The session map is created on first use.
        JSONObject active = save.optJSONObject("outing_sessions");
        if (active == null) {
            active = new JSONObject();
            save.put("outing_sessions", active);
        }
        String key = String.valueOf(slotId);
        JSONObject session = active.optJSONObject(key);
        JSONObject update = new JSONObject();
        JSONObject out = success();
        if ("/api/goout/departure".equals(route)) {
            int characterId = positive(request, "character_id"),
                    stageId = positive(request, "stage_id");
            // The index 0 to 4 selects matching entries of the stage's minutes, coins and charm
            // arrays.
            int slotNo = integer(request, "cost_time_slotno", 0);
            if (slotNo < 0 || slotNo > 4) fail("Choose an original outing duration");
            // Requires a real JSON boolean, because getBoolean alone would also accept the strings
            // "true" and "false".
            if (!(request.get("use_item") instanceof Boolean)) fail("Invalid amulet choice");
            boolean useItem = request.getBoolean("use_item");
            JSONObject stage = c.getJSONObject("destinations").optJSONObject(String.valueOf(stageId));
            if (stage == null || find(roster.getJSONArray("character_list"),
                    "character_id", characterId) == null) fail("Unowned character or unknown destination");
            // An occupied slot is accepted only when its session matches character, stage,
            // duration and amulet choice; that repeat returns the current state without charging
            // again.
            if (slot.optInt("character_id") != 0) {
                if (session != null && session.getInt("character_id") == characterId
                        && session.getInt("stage_id") == stageId
                        && session.getInt("duration_index") == slotNo
                        && session.getBoolean("use_item") == useItem) return out.put("update",
                        new JSONObject().put("goout_list", copy(slot)).put("material_item", items(save)));
                fail("This outing slot is occupied");
            }
            // A character may occupy at most one slot.
            for (int i = 0; i < slots.length(); i++)
                if (slots.getJSONObject(i).optInt("character_id") == characterId)
                    fail("This character is already on an outing");
            if (useItem) OfflineCampaign.adjustItem(save, c.getInt("amulet_item"), -1L);
            // For example, a 30-minute entry started at 1000 gives an end time of 1000 + 1800 =
            // 2800.
            long end = nowSeconds + stage.getJSONArray("minutes").getLong(slotNo) * 60L;
            slot.put("character_id", characterId).put("stage_id", stageId)
                    .put("endtime_at", end).put("force_end", false).put("use_item", useItem);
            // Rewards are fixed at departure, with charm multiplied by amulet_charm_multiplier
            // when an amulet was used; result reads these stored values, not the catalog.
            active.put(key, new JSONObject().put("character_id", characterId)
                    .put("stage_id", stageId).put("duration_index", slotNo)
                    .put("use_item", useItem).put("started_at", nowSeconds).put("endtime_at", end)
                    .put("coins", stage.getJSONArray("coins").getInt(slotNo))
                    .put("charm", stage.getJSONArray("charm").getInt(slotNo) * (useItem
                    ? c.getInt("amulet_charm_multiplier") : 1)));
            update.put("goout_list", copy(slot)).put("material_item", items(save));
        } else {
            // Every non-departure route needs both an occupied slot and a locally recorded
            // session.
            if (slot.optInt("character_id") == 0 || session == null)
                fail("There is no locally started outing in this slot");
            if (session.getInt("character_id") != slot.getInt("character_id")
                    || session.getInt("stage_id") != slot.getInt("stage_id"))
                fail("Saved outing identity mismatch");
            if ("/api/goout/cancel".equals(route)) {
                // Cancel clears the slot and its session; nothing is paid out or given back.
                clear(slot);
                active.remove(key);
                update.put("goout_list", copy(slot));
            } else if ("/api/goout/force".equals(route)) {
                // An outing whose time has already passed costs 0, and endtime_at is pulled back
                // to now at the latest; force_end lets result skip its time check.
                int cost = forceCost(slot.getLong("endtime_at") - nowSeconds);
                JSONObject stats = save.getJSONObject("stats");
                // Only free_cash_point is spent; paid_cash_point is just echoed in the update.
                if (stats.getInt("free_cash_point") < cost) fail("Not enough earned CashPoint");
                stats.put("free_cash_point", stats.getInt("free_cash_point") - cost);
                slot.put("force_end", true).put("endtime_at",
                        Math.min(nowSeconds, slot.getLong("endtime_at")));
                update.put("goout_list", copy(slot)).put("free_cash_point",
                        stats.getInt("free_cash_point")).put("paid_cash_point", stats.optInt("paid_cash_point"));
                out.put("offline_cash_spent", cost);
            } else if ("/api/goout/result".equals(route)) {
                // Requires the end time to have passed or the slot to have been forced.
                if (slot.getLong("endtime_at") > nowSeconds && !slot.optBoolean("force_end"))
                    fail("The outing has not finished yet");
                JSONObject character = find(roster.getJSONArray("character_list"), "character_id",
                        session.getInt("character_id"));
                if (character == null) fail("Outing character is no longer owned");
                int charm = session.getInt("charm"), coins = session.getInt("coins");
                if (charm <= 0 || coins < 0) fail("Invalid saved outing rewards");
                // Coins, charm and the completion counter are applied before the slot and session
                // are cleared.
                OfflineCampaign.adjustItem(save, c.getInt("coin_item"), coins);
                JSONArray rewards = addCharm(save, character, charm);
                OfflineCampaign.incrementCounter(save, "outing_complete_count", 1L);
                clear(slot);
                active.remove(key);
                update.put("goout_list", copy(slot)).put("character_list", copy(character))
                        .put("material_item", items(save));
                // Fills the add, replace and insert sections with the coin grant and empty lists;
                // offline_rewards reports the local coins, charm and rank rewards.
                out.put("add", new JSONObject().put("add_item_list", new JSONArray().put(
                        new JSONObject().put("item_id", c.getInt("coin_item")).put("value", coins)))
                        .put("free_cash_point", 0))
                        .put("replace", new JSONObject().put("raid_discovery", JSONObject.NULL)
                        .put("notice_complete_mission_list", new JSONArray()))
                        .put("insert", new JSONObject().put("inserted_degree_list", new JSONArray())
                        .put("talk_info_list", new JSONArray()))
                        .put("offline_rewards", new JSONObject().put("coins", coins)
                        .put("charm", charm).put("rank_rewards", rewards));
            } else fail("Unknown outing route");
        }
        // Reached by every successful change; the repeated-departure case returned earlier without
        // reload_required.
        return out.put("update", update).put("reload_required", true);
    }

    /**
     * Adds charm as experience, ranks the character up while the table allows and grants each new
     * rank's unlock reward; exp is a long so the sum cannot overflow an int.
     */
    public static JSONArray addCharm(JSONObject save, JSONObject character, int gained)
            throws Exception {
        JSONObject c = catalog();
        JSONArray table = c.getJSONArray("character_exp"), awards = new JSONArray();
        int rank = character.getInt("rank"), max = c.getInt("max_character_rank");
        long exp = character.getInt("exp") + (long) gained;
        if (gained < 0 || rank < 1 || rank > max || exp < 0) fail("Invalid character charm state");
        JSONObject catalogCharacter = c.getJSONObject("characters")
                .optJSONObject(String.valueOf(character.getInt("character_id")));
        if (catalogCharacter == null) fail("Original character rewards unavailable");
        while (rank < max) {
            // The entry at the current rank gives the experience to reach the next one; for
            // example, rank 1 with 50 exp gaining 100 against next_exp 120 becomes rank 2 with 30
            // left.
            int need = table.getJSONObject(rank).getInt("next_exp");
            // A non-positive requirement ends the climb, as does too little experience.
            if (need <= 0 || exp < need) break;
            exp -= need;
            rank++;
            JSONArray unlocks = catalogCharacter.getJSONArray("unlock_rewards");
            // unlock_rewards is indexed by the new rank; a missing or zero entry grants nothing.
            int reward = rank < unlocks.length() ? unlocks.getInt(rank) : 0;
            if (reward != 0) {
                JSONObject content = c.getJSONObject("rewards").getJSONObject(String.valueOf(reward));
                OfflineCampaign.grant(save, content.getInt("group"), content.getInt("id"),
                        content.getInt("num"));
                awards.put(new JSONObject().put("character_id", character.getInt("character_id"))
                        .put("rank", rank).put("content", copy(content)));
            }
        }
        // At the cap, leftover experience is discarded.
        character.put("rank", rank).put("exp", rank == max ? 0 : (int) exp);
        return awards;
    }

    /**
     * Tiers are by whole minutes left: under 31 costs 5, under 61 costs 10, under 241 costs 40, up
     * to 480 costs 80, more costs 100; 10800 seconds is 180 minutes, cost 40.
     */
    public static int forceCost(long remainingSeconds) {
        if (remainingSeconds <= 0) return 0;
        long minutes = remainingSeconds / 60;
        return minutes < 31 ? 5 : minutes < 61 ? 10 : minutes < 241 ? 40 : minutes <= 480 ? 80 : 100;
    }

    private static void clear(JSONObject s) throws Exception {
        // character_id 0 is the empty-slot marker that departure and the other routes test.
        s.put("character_id", 0).put("endtime_at", 0).put("stage_id", 0)
                .put("force_end", false).put("use_item", false);
    }

    private static JSONArray items(JSONObject save) throws Exception {
        // A reparsed copy, so the response cannot alias the saved item list.
        return new JSONArray(save.getJSONObject("stats").getJSONArray("item_list").toString());
    }

    private static JSONObject find(JSONArray values, String name, int needle) throws Exception {
        // Returns the first match; getInt throws if an element lacks the field.
        for (int i = 0; i < values.length(); i++) if (values.getJSONObject(i).getInt(name) == needle)
            return values.getJSONObject(i);
        return null;
    }

    /**
     * Accepts only JSON numbers with no fraction within minimum and Integer.MAX_VALUE; 2.5 fails
     * because its double value differs from its long value 2.
     */
    private static int integer(JSONObject o, String name, int minimum) throws Exception {
        Object v = o.get(name);
        if (!(v instanceof Number)) fail("Invalid " + name);
        Number n = (Number) v;
        long value = n.longValue();
        if (n.doubleValue() != value || value < minimum || value > Integer.MAX_VALUE)
            fail("Invalid " + name);
        return (int) value;
    }

    private static int positive(JSONObject o, String name) throws Exception {
        return integer(o, name, 1);
    }

    private static JSONObject catalog() {
        // Every catalog-backed method fails here before install has succeeded.
        if (rules == null) fail("Outing catalog unavailable");
        return rules;
    }

    private static JSONObject copy(JSONObject value) throws Exception {
        // Deep copy by reserialising, so callers may change the result freely.
        return new JSONObject(value.toString());
    }

    /**
     * Base response for every successful route; route-specific keys are added to it.
     */
    private static JSONObject success() throws Exception {
        return new JSONObject().put("ok", true).put("result_code", "0").put("control_code", 0)
                .put("message_id", 0).put("option_messages", new JSONArray()).put("retrans_key", "");
    }

    private static JSONObject error(Exception e) {
        try {
            return new JSONObject().put("ok", false).put("result_code", "9001").put("error", e.getMessage());
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private static void fail(String message) {
        // Unchecked, so catalog and other helpers can call it without a throws clause.
        throw new IllegalArgumentException(message);
    }
}
