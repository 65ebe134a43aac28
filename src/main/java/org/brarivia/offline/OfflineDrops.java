/*
 * Holds a reward catalog and rolls item drops from it for campaign stages and defeated rivals.
 * `install` validates and stores a copy, then registers a provider with `OfflineCampaign` so
 * battle rewards are produced by `roll`. `roll` looks up the stage, checks the defeated rival uids
 * against that stage's rivals, and seeds one `Random`. It then rolls the stage pool first and each
 * defeated rival's pool after it, in the stage's rival order. The same seed, stage and defeated
 * set always yield the same list.
 */
package org.brarivia.offline;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Applies the recovered original item pools for campaign and rival defeat rewards. */
public final class OfflineDrops {
    public static final String LOCAL_RULE =
            "Recovered pools; local blank-rate / 100000, then weighted slot draw";
    /**
     * Validated catalog copy, replaced as a whole; it is null until `install` succeeds.
     */
    private static volatile JSONObject catalog;
    private OfflineDrops() {}

    /**
     * Both pool sets and the stages section are checked before the catalog is assigned or the
     * provider registered, so a rejected catalog leaves any earlier one in effect.
     */
    public static synchronized void install(JSONObject original) throws Exception {
        if (original == null || original.optInt("schema_version", 0) != 1)
            throw new IllegalArgumentException("Unsupported drop catalog");
        JSONObject copy = new JSONObject(original.toString());
        validatePools(copy.getJSONObject("stage_pools"));
        validatePools(copy.getJSONObject("rival_pools"));
        copy.getJSONObject("campaign_stages");
        catalog = copy;
        OfflineCampaign.installBattleDropProvider(new OfflineCampaign.BattleDropProvider() {
            @Override public JSONArray roll(int stageId, long seed, JSONArray defeated)
                    throws Exception { return OfflineDrops.roll(stageId, seed, defeated); }
        });
    }

    public static boolean isAvailable() { return catalog != null; }
    public static JSONArray roll(int stageId, long seed) throws Exception { return roll(stageId, seed, null); }

    public static JSONArray roll(int stageId, long seed, JSONArray defeated) throws Exception {
        JSONObject installed = catalog;
        if (installed == null) throw new IllegalStateException("Drop catalog unavailable");
        JSONObject stage = installed.getJSONObject("campaign_stages").optJSONObject(Integer.toString(stageId));
        if (stage == null) throw new IllegalArgumentException("Unknown campaign stage");
        Set<Integer> rivalIds = new HashSet<Integer>();
        JSONArray rivals = stage.getJSONArray("rivals"); Set<Integer> known = new HashSet<Integer>();
        for (int index = 0; index < rivals.length(); index++) known.add(rivals.getJSONObject(index).getInt("uid"));
        // A null `defeated` rolls the stage pool only. More keys than rivals are rejected. Each
        // key must be a whole number naming one of the stage's rivals, and duplicates collapse
        // into the set.
        if (defeated != null) {
            if (defeated.length() > rivals.length()) throw new IllegalArgumentException("Too many defeated keys");
            for (int index = 0; index < defeated.length(); index++) {
                Object value = defeated.get(index);
                if (!(value instanceof Number)) throw new IllegalArgumentException("Invalid defeated key");
                Number number = (Number) value; long exact = number.longValue();
                if (number.doubleValue() != exact || exact <= 0 || exact > Integer.MAX_VALUE
                        || !known.contains((int) exact)) throw new IllegalArgumentException("Unknown defeated key");
                rivalIds.add((int) exact);
            }
        }
        Random random = new Random(seed);
        JSONArray result = new JSONArray();
        rollPool(installed.getJSONObject("stage_pools"), stage.getInt("stage_drop_settings"), random, result);
        // Rivals are walked in stage order rather than request order, so the order of defeated
        // keys does not change the random sequence.
        for (int index = 0; index < rivals.length(); index++) { JSONObject rival = rivals.getJSONObject(index);
            if (rivalIds.contains(rival.getInt("uid")))
                rollPool(installed.getJSONObject("rival_pools"), rival.getInt("rival_drop_settings"), random, result); }
        return result;
    }

    /**
     * Slots with `reward_id` 0 are left out of the weight and can never be chosen; if every slot
     * is zero, no random numbers are consumed. Each try first draws from 0–99,999 and counts as
     * blank when the draw is below `blank_rate`, so 25,000 means a 25% chance of a blank. A blank
     * try skips the weighted draw. With rates 10, 30, 0 and 60 the total is 100; a roll of 35
     * becomes 25 after the first slot and −5 after the second, so the second slot wins.
     */
    private static void rollPool(JSONObject pools, int settingsId, Random random, JSONArray output)
            throws Exception {
        JSONObject pool = pools.getJSONObject(Integer.toString(settingsId));
        JSONArray slots = pool.getJSONArray("slots");
        int totalWeight = 0;
        for (int index = 0; index < slots.length(); index++) { JSONObject slot = slots.getJSONObject(index);
            if (slot.getInt("reward_id") != 0) totalWeight += slot.getInt("rate"); }
        if (totalWeight == 0) return;
        for (int turn = 0; turn < pool.getInt("try_count"); turn++) {
            if (random.nextInt(100000) < pool.getInt("blank_rate")) continue;
            int roll = random.nextInt(totalWeight);
            for (int index = 0; index < slots.length(); index++) {
                JSONObject slot = slots.getJSONObject(index); if (slot.getInt("reward_id") == 0) continue;
                roll -= slot.getInt("rate");
                if (roll < 0) {
                    // Output is capped at 10,000 entries across all pools of one roll.
                    if (output.length() >= 10000) throw new IllegalStateException("Drop output limit");
                    JSONObject content = slot.getJSONObject("content");
                    output.put(new JSONObject().put("type", slot.getInt("type")).put("content", new JSONObject()
                            .put("group", content.getInt("group")).put("id", content.getLong("id"))
                            .put("num", content.getInt("num")))); break;
                }
            }
        }
    }

    /**
     * Requires 1 to 2000 pools, each stored under its own id. `blank_rate` must be 0–100,000,
     * where 100,000 makes every try blank, and `try_count` 0–255. Each pool needs exactly four
     * slots with rates 0–255, so the total weight stays at most 1020. Content is checked only for
     * slots with a non-zero `reward_id`: group 1–20, count above 0, and id from 0 to
     * 4,294,967,295, with id 0 allowed only in group 2.
     */
    private static void validatePools(JSONObject pools) throws Exception {
        if (pools.length() < 1 || pools.length() > 2000)
            throw new IllegalArgumentException("Invalid pool count");
        for (Iterator<String> keys = pools.keys(); keys.hasNext();) {
            String key = keys.next(); JSONObject pool = pools.getJSONObject(key);
            if (!key.equals(Integer.toString(pool.getInt("id"))))
                throw new IllegalArgumentException("Pool id mismatch");
            int blank = pool.getInt("blank_rate"), tries = pool.getInt("try_count");
            if (blank < 0 || blank > 100000 || tries < 0 || tries > 255)
                throw new IllegalArgumentException("Invalid local pool bounds");
            JSONArray slots = pool.getJSONArray("slots");
            if (slots.length() != 4) throw new IllegalArgumentException("Expected four original slots");
            for (int i = 0; i < slots.length(); i++) { JSONObject slot = slots.getJSONObject(i);
                int rate = slot.getInt("rate"), type = slot.getInt("type");
                if (rate < 0 || rate > 255 || type < 0 || type > 2)
                    throw new IllegalArgumentException("Invalid slot");
                JSONObject content = slot.getJSONObject("content");
                if (slot.getInt("reward_id") != 0 && (content.getInt("group") <= 0
                        || content.getInt("group") > 20 || content.getLong("id") < 0
                        || (content.getLong("id") == 0 && content.getInt("group") != 2)
                        || content.getLong("id") > ((1L << 32) - 1)
                        || content.getInt("num") <= 0)) {
                    throw new IllegalArgumentException("Invalid recovered reward content");
                }
            }
        }
    }
}
