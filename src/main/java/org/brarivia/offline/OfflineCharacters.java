/*
 * Serves the character touch and costume routes against a rules object set once by `install`.
 * `dispatch` runs `applyCandidate` inside `OfflineCampaign.transact` with the current time in
 * seconds, and turns any exception into an ok:false response with result code 9001.
 * `applyCandidate` changes the roster in the given save and builds the route's response, calling
 * `OfflineOutings.addCharm` and `OfflineCampaign.incrementCounter` for touches. The private
 * helpers validate request numbers, look up list entries and copy JSON by round-tripping it
 * through text.
 */
package org.brarivia.offline;

import org.json.JSONArray;
import org.json.JSONObject;

/** Handles character touch and costume routes against the installed original character constants. */
public final class OfflineCharacters {
    /**
     * Validated copy of the installed constants, replaced as a whole; it is null until `install`
     * succeeds.
     */
    private static volatile JSONObject rules;
    private OfflineCharacters() {}

    /**
     * The copy is checked against fixed values: rank cap 20, touch charm 5, limit 10 and interval
     * 240 minutes. The `getJSONObject` and `getJSONArray` calls throw if a section is missing.
     * `rules` is assigned last, so a failed install keeps the previous rules.
     */
    public static void install(JSONObject source) throws Exception {
        JSONObject copy = copy(source);
        if (copy.getInt("schema_version") != 1 || copy.getInt("max_character_rank") != 20
                || copy.getInt("touch_charm") != 5 || copy.getInt("touch_limit") != 10
                || copy.getInt("touch_interval_minutes") != 240) fail("Invalid original character constants");
        copy.getJSONObject("characters"); copy.getJSONObject("hair"); copy.getJSONObject("body");
        copy.getJSONArray("place_ids"); rules = copy;
    }

    public static boolean handlesRoute(String route) {
        return "/api/character/touch".equals(route) || "/api/costume/change".equals(route)
                || "/api/costume/setstate".equals(route);
    }

    /**
     * The transaction ignores the database and profile arguments and works only on the save. A
     * failure inside it, such as an `IllegalArgumentException` from `fail`, becomes an error
     * response rather than propagating.
     */
    public static JSONObject dispatch(final String path, final JSONObject request) {
        try {
            return OfflineCampaign.transact(new OfflineCampaign.SavedTransaction() {
                @Override public JSONObject apply(JSONObject save, JSONObject database, JSONObject profile)
                        throws Exception {
                    return applyCandidate(save, path, request, System.currentTimeMillis() / 1000L);
                }
            });
        } catch (Exception error) {
            try { return new JSONObject().put("ok", false).put("result_code", "9001")
                    .put("offline_error", error.getMessage()); }
            catch (Exception ignored) { return new JSONObject(); }
        }
    }

    /**
     * Takes the time as a parameter and accepts only 1 through `Integer.MAX_VALUE` seconds. The
     * setstate route needs no character, so it branches off before the character lookup.
     */
    public static JSONObject applyCandidate(JSONObject save, String path, JSONObject request,
            long nowSeconds) throws Exception {
        JSONObject rules = OfflineCharacters.rules;
        if (rules == null) fail("Character catalog unavailable");
        if (nowSeconds <= 0 || nowSeconds > Integer.MAX_VALUE)
            fail("Character timestamp outside original Int32 range");
        JSONObject roster = save.getJSONObject("roster");
        if ("/api/costume/setstate".equals(path)) return setCostumeState(roster, rules, request);

        int characterId = integer(request, "character_id", 1);
        JSONObject character = find(roster.getJSONArray("character_list"), "character_id", characterId);
        JSONObject catalogCharacter = rules.getJSONObject("characters").optJSONObject(String.valueOf(characterId));
        // The character must appear both in the saved roster and in the catalog.
        if (character == null || catalogCharacter == null) fail("This character is not owned");
        if ("/api/character/touch".equals(path)) {
            int placeId = integer(request, "place_id", 1);
            JSONArray places = rules.getJSONArray("place_ids");
            boolean knownPlace = false;
            for (int index = 0; index < places.length(); index++) if (places.getInt(index) == placeId)
                knownPlace = true;
            if (!knownPlace) fail("Unknown original character touch place");
            long lastTouch = character.optLong("last_touch_at", 0L);
            int touchCount = character.optInt("touch_count", 0);
            if (lastTouch < 0 || touchCount < 0) fail("Invalid saved touch state");
            // Eligibility needs a non-negative elapsed time of at least the interval and a count
            // under the limit. With a 240-minute interval (14,400 s), last touch at 1000 and now
            // at 15,400, the gap is exactly 14,400, so the touch is eligible if the count is below
            // 10. Nothing here resets the count, so an 11th touch is never eligible, and a clock
            // earlier than the last touch also makes it ineligible.
            long intervalSeconds = rules.getLong("touch_interval_minutes") * 60L;
            boolean eligible = nowSeconds >= lastTouch && nowSeconds - lastTouch >= intervalSeconds
                    && touchCount < rules.getInt("touch_limit");
            // Snapshot taken before `addCharm` so that talks it opens can be found afterwards by
            // comparing talk ids.
            JSONArray beforeTalks = copyArray(roster.getJSONArray("talk_info_list"));
            int charm = 0; JSONArray ranks = new JSONArray();
            if (eligible) {
                // At or above the rank cap the charm stays 0, but the touch is still counted and
                // its time recorded.
                if (character.getInt("rank") < rules.getInt("max_character_rank"))
                    charm = rules.getInt("touch_charm");
                ranks = OfflineOutings.addCharm(save, character, charm);
                character.put("touch_count", touchCount + 1).put("last_touch_at", nowSeconds);
                OfflineCampaign.incrementCounter(save, "character_touch_count", 1L);
            }
            // Reports only talks whose id was absent from the snapshot, as copies so the response
            // does not share objects with the save.
            JSONArray openedTalks = new JSONArray();
            JSONArray afterTalks = roster.getJSONArray("talk_info_list");
            for (int index = 0; index < afterTalks.length(); index++) {
                JSONObject talk = afterTalks.getJSONObject(index);
                if (find(beforeTalks, "talk_id", talk.getInt("talk_id")) == null) openedTalks.put(copy(talk));
            }
            // `reload_required` is true only when the charm produced rank rewards.
            return success().put("update", new JSONObject().put("character_list", copy(character)))
                    .put("replace", new JSONObject().put("notice_complete_mission_list", new JSONArray()))
                    .put("insert", new JSONObject().put("inserted_degree_list", new JSONArray())
                            .put("talk_info_list", openedTalks))
                    .put("offline_charm_added", charm).put("offline_rank_rewards", ranks)
                    .put("offline_touch_eligible", eligible)
                    .put("offline_touch_rule", "Original charm" + rules.getInt("touch_charm")
                            + "; per-character cooldown" + rules.getInt("touch_interval_minutes")
                            + " minutes; count limit" + rules.getInt("touch_limit")
                            + " with unknown server reset left disabled")
                    .put("reload_required", ranks.length() > 0);
        }
        if ("/api/costume/change".equals(path)) {
            // Both costumes are validated before either is written, so an invalid body leaves the
            // hair unchanged too.
            int hair = integer(request, "costume_hair_uid", 1);
            int body = integer(request, "costume_body_uid", 1);
            validateCostume(roster, rules, characterId, hair, 1, catalogCharacter.getInt("default_hair"));
            validateCostume(roster, rules, characterId, body, 2, catalogCharacter.getInt("default_body"));
            character.put("costume_hair_uid", hair).put("costume_body_uid", body);
            return success().put("respace", new JSONObject()
                    .put("costume_hair_uid", hair).put("costume_body_uid", body));
        }
        fail("Unknown character route");
        return null;
    }

    /**
     * Accepts at most 1000 entries, each with type 1 (hair) or 2 (body), a JSON boolean `isNew`,
     * and a uid present in both the roster and the catalog section for its type. Entries are
     * applied in order, and `changed` holds each costume once even when it is requested twice; the
     * later flag wins.
     */
    private static JSONObject setCostumeState(JSONObject roster, JSONObject rules, JSONObject request)
            throws Exception {
        JSONArray requested = request.getJSONArray("costume_flag");
        if (requested.length() > 1000) fail("Too many costume flags");
        JSONArray changed = new JSONArray();
        JSONArray costumes = roster.getJSONArray("costume_list");
        for (int index = 0; index < requested.length(); index++) {
            JSONObject item = requested.getJSONObject(index);
            int uid = integer(item, "costume_uid", 1);
            int type = integer(item, "costume_type", 1);
            if (type != 1 && type != 2) fail("Unknown costume type");
            if (!(item.get("isNew") instanceof Boolean)) fail("Invalid costume new flag");
            JSONObject costume = costume(costumes, uid, type);
            if (costume == null || !rules.getJSONObject(type == 1 ? "hair" : "body")
                    .has(String.valueOf(uid))) fail("Costume is not owned");
            costume.put("isNew", item.getBoolean("isNew"));
            if (costume(changed, uid, type) == null) changed.put(costume);
        }
        return success().put("update", new JSONObject().put("costume_list", copyArray(changed)));
    }

    /**
     * The catalog entry must belong to this character and be marked available. The character's
     * default uid needs no roster entry, while any other uid must be owned.
     */
    private static void validateCostume(JSONObject roster, JSONObject rules, int characterId, int uid,
            int type, int defaultUid) throws Exception {
        JSONObject catalogCostume = rules.getJSONObject(type == 1 ? "hair" : "body")
                .optJSONObject(String.valueOf(uid));
        if (catalogCostume == null || catalogCostume.getInt("character_id") != characterId
                || !catalogCostume.getBoolean("resource_available"))
            fail("Costume does not match this character or recovered resources");
        if (uid != defaultUid && costume(roster.getJSONArray("costume_list"), uid, type) == null)
            fail("Costume is not owned");
    }

    /**
     * Matches on both uid and type, so a hair and a body with the same uid are kept apart.
     */
    private static JSONObject costume(JSONArray list, int uid, int type) throws Exception {
        for (int index = 0; index < list.length(); index++) {
            JSONObject item = list.getJSONObject(index);
            if (item.getInt("costume_uid") == uid && item.getInt("costume_type") == type) return item;
        }
        return null;
    }

    private static JSONObject find(JSONArray list, String key, int expected) throws Exception {
        for (int index = 0; index < list.length(); index++) {
            if (list.getJSONObject(index).getInt(key) == expected) return list.getJSONObject(index);
        }
        return null;
    }

    /**
     * Accepts only whole numbers from `minimum` to `Integer.MAX_VALUE`. For example, 2.5 gives a
     * long value of 2 and a double value of 2.5; these differ, so it is rejected. A missing key
     * makes `get` throw.
     */
    private static int integer(JSONObject object, String key, int minimum) throws Exception {
        Object value = object.get(key);
        if (!(value instanceof Number)) fail("Invalid " + key);
        Number numeric = (Number) value; long exact = numeric.longValue();
        if (numeric.doubleValue() != exact || exact < minimum || exact > Integer.MAX_VALUE)
            fail("Invalid " + key);
        return (int) exact;
    }

    /**
     * Base envelope shared by every success response, which callers extend with route fields.
     */
    private static JSONObject success() throws Exception {
        return new JSONObject().put("ok", true).put("result_code", "0").put("control_code", 0)
                .put("message_id", 0).put("option_messages", new JSONArray()).put("retrans_key", "");
    }

    private static JSONObject copy(JSONObject source) throws Exception { return new JSONObject(source.toString()); }
    private static JSONArray copyArray(JSONArray source) throws Exception { return new JSONArray(source.toString()); }
    /**
     * Every validation failure is thrown as `IllegalArgumentException`; callers still need a
     * `return` after it because the compiler cannot see that it always throws.
     */
    private static void fail(String message) { throw new IllegalArgumentException(message); }
}
