/*
 * Runs a fixed-price, single-card draw against a local save. install checks a JSON pool descriptor
 * and publishes a copy in a shared volatile field. After that, snapshot reports balances and
 * recent history, and dispatch sends a draw request into an OfflineCampaign transaction.
 * applyCandidate performs the draw: it replays any token already seen, otherwise checks history
 * room and funds, picks a pool entry uniformly, cross-checks it against the database card, grants
 * it, debits the price and records it. Any draw before a successful install fails with CATALOG,
 * and error turns every failure into an ok=false response.
 */
package org.brarivia.offline;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfflineGacha {
    public static final String ROUTE = "/offline/gachaDraw";
    /**
     * Deducted from stats.free_cash_point on each new draw; install also requires the descriptor's
     * cost_free_rainbow_coins to equal this value.
     */
    private static final int PRICE = 500;
    /**
     * Reaching this cap blocks new draws, but replays of known tokens still succeed because the
     * token lookup runs before this check.
     */
    private static final int HISTORY_LIMIT = 5000;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Null until install succeeds; volatile so a catalog published by one thread is seen by later
     * rules() calls on other threads.
     */
    private static volatile JSONObject catalog;

    private OfflineGacha() {}

    public static void install(JSONObject descriptor) throws Exception {
        // Checks run on a reparsed copy, so later edits to the caller's descriptor cannot reach
        // the stored catalog; any failed flag rejects the install and leaves the previous catalog
        // in place.
        JSONObject copy = copy(descriptor);
        if (copy.getInt("schema_version") != 1 ||
                !copy.getBoolean("local_reconstruction") ||
                copy.getBoolean("original_rates_known") ||
                copy.getInt("draw_count") != 1 ||
                copy.getInt("cost_free_rainbow_coins") != PRICE ||
                !copy.getBoolean("equal_probability_per_card") ||
                !copy.getString("pool_id").matches("[0-9a-f]{64}"))
            throw new IllegalArgumentException("Invalid local draw catalog");
        JSONArray pool = copy.getJSONArray("pool");
        Set<Integer> cards = new HashSet<>();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // An empty pool is rejected here because RANDOM.nextInt(0) would throw at draw time.
        if (pool.length() < 1 || pool.length() > 313)
            throw new IllegalArgumentException("Invalid local draw pool size");
        for (int index = 0; index < pool.length(); index++) {
            JSONObject card = pool.getJSONObject(index);
            int identifier = card.getInt("card_id");
            int rarity = card.getInt("rarity");
            // cards.add returns false for a repeated card_id, so a duplicate entry rejects the
            // whole install.
            if (identifier <= 0 || rarity < 1 || rarity > 4 ||
                    !card.getBoolean("trainable") ||
                    !card.getBoolean("asset_closure_verified") ||
                    !cards.add(identifier))
                throw new IllegalArgumentException("Unverified local draw card");
            // Each entry is hashed as a line such as "12:3\n" in array order, so reordering the
            // same cards changes the digest.
            digest.update((identifier + ":" + rarity + "\n")
                    .getBytes("UTF-8"));
        }
        // The pool id must be the SHA-256 hex of the "card_id:rarity" lines.
        StringBuilder expected = new StringBuilder();
        // part & 255 maps a signed byte into 0..255, so -1 prints "ff"; the 32 digest bytes give
        // the 64 hex characters the earlier pattern demands.
        for (byte part : digest.digest())
            expected.append(String.format(Locale.US, "%02x",
                    part & 255));
        if (!copy.getString("pool_id").equals(expected.toString()))
            throw new IllegalArgumentException("Local draw pool identity mismatch");
        // Published only after every check has passed.
        catalog = copy;
    }

    public static boolean isAvailable() {
        return catalog != null;
    }

    public static boolean handlesRoute(String route) {
        return ROUTE.equals(route);
    }

    public static JSONObject snapshot() {
        try {
            // The transaction reads the save's stats, roster and ledger and returns the newest
            // history records without drawing.
            return OfflineCampaign.inspect(new OfflineCampaign
                    .SavedTransaction() {
                @Override
                public JSONObject apply(JSONObject save,
                                        JSONObject database,
                                        JSONObject profile)
                        throws Exception {
                    JSONObject rules = rules();
                    JSONObject stats = save.getJSONObject("stats");
                    JSONArray owned = save.getJSONObject("roster")
                            .getJSONArray("card_list");
                    JSONObject ledger =
                            save.optJSONObject("offline_gacha");
                    JSONArray history = ledger == null
                            ? new JSONArray()
                            : ledger.getJSONArray("history");
                    JSONArray recent = new JSONArray();
                    // With 25 records the loop visits indices 24 down to 5, giving 20 entries
                    // newest first; with fewer records it stops at index 0.
                    for (int index = history.length() - 1;
                         index >= Math.max(0, history.length() - 20);
                         index--)
                        recent.put(copy(history.getJSONObject(index)));
                    return new JSONObject().put("ok", true)
                            .put("available", true)
                            .put("local_reconstruction", true)
                            .put("original_rates_known", false)
                            .put("cost", PRICE)
                            .put("free_cash_point", stats.getInt("free_cash_point"))
                            .put("owned_count", owned.length())
                            .put("capacity", stats.optInt("max_card_available",
                                    database.optInt("max_card_available", 100)))
                            .put("pool_id", rules.getString("pool_id"))
                            .put("pool", new JSONArray(
                                    rules.getJSONArray("pool").toString()))
                            .put("history", recent)
                            .put("draw_count", history.length());
                }
            });
        } catch (Exception error) {
            return error(error);
        }
    }

    public static JSONObject dispatch(final String route,
                                      final JSONObject request) {
        try {
            // fail throws, so a wrong route never opens a transaction.
            if (!handlesRoute(route))
                fail("ROUTE", "This is not a local draw route.");
            return OfflineCampaign.transact(new OfflineCampaign
                    .SavedTransaction() {
                @Override
                public JSONObject apply(JSONObject save,
                                        JSONObject database,
                                        JSONObject profile)
                        throws Exception {
                    return applyCandidate(save, database, request);
                }
            });
        } catch (Exception error) {
            return error(error);
        }
    }

    public static JSONObject applyCandidate(JSONObject save,
                                            JSONObject database,
                                            JSONObject request)
            throws Exception {
        JSONObject rules = rules();
        // A missing key makes get throw, which error reports as VALIDATION. The token must be 16
        // to 96 letters, digits, underscores or hyphens.
        Object value = request.get("client_draw_token");
        if (!(value instanceof String) ||
                !((String) value).matches("[A-Za-z0-9_-]{16,96}"))
            fail("TOKEN", "A unique client draw token is required.");
        String token = (String) value;
        JSONObject ledger = save.optJSONObject("offline_gacha");
        // A first draw builds an empty ledger, which is stored into the save only after a
        // successful draw.
        if (ledger == null)
            ledger = new JSONObject()
                    .put("history", new JSONArray())
                    .put("tokens", new JSONObject());
        JSONObject tokens = ledger.getJSONObject("tokens");
        JSONArray history = ledger.getJSONArray("history");
        // A repeated token replays the recorded draw instead of drawing again.
        if (tokens.has(token)) {
            // tokens maps each token to its history index. Both the index range and the stored
            // token are checked, so a damaged ledger fails with STATE instead of replaying a
            // different draw.
            int index = tokens.getInt(token);
            if (index < 0 || index >= history.length())
                fail("STATE", "The saved draw ledger is inconsistent.");
            JSONObject previous = history.getJSONObject(index);
            if (!token.equals(previous.getString("client_draw_token")))
                fail("STATE", "The saved draw identity is inconsistent.");
            // A replay charges nothing and reports the current balance with already_completed set
            // to true.
            return response(previous, save, true);
        }
        if (history.length() >= HISTORY_LIMIT)
            fail("HISTORY_LIMIT", "The local draw history is full.");
        JSONObject stats = save.getJSONObject("stats");
        int crystals = stats.getInt("free_cash_point");
        if (crystals < PRICE)
            fail("FUNDS", "Not enough free Rainbow Coins.");

        JSONArray pool = rules.getJSONArray("pool");
        // nextInt(n) is uniform over 0..n-1, so with 4 entries each card has a 1 in 4 chance.
        JSONObject selected = pool.getJSONObject(
                RANDOM.nextInt(pool.length()));
        int cardId = selected.getInt("card_id");
        JSONObject catalogCard = database.getJSONObject("cards")
                .optJSONObject(String.valueOf(cardId));
        // The database card must exist, be trainable and carry the same rarity in 1..4. Otherwise
        // CATALOG is raised before anything is granted or debited.
        if (catalogCard == null ||
                !catalogCard.getBoolean("trainable") ||
                catalogCard.getInt("rarity") < 1 ||
                catalogCard.getInt("rarity") > 4 ||
                catalogCard.getInt("rarity") !=
                        selected.getInt("rarity"))
            fail("CATALOG", "The selected card does not match recovered campaign data.");

        // The grant comes before the debit and ledger writes, so if it throws, this method has not
        // yet changed the balance or history.
        JSONObject owned = OfflineCampaign.grant(
                save, 3, cardId, 1).getJSONArray("card_list")
                .getJSONObject(0);
        // For example, 1200 coins become 700.
        stats.put("free_cash_point", crystals - PRICE);
        JSONObject record = new JSONObject()
                .put("client_draw_token", token)
                .put("pool_id", rules.getString("pool_id"))
                .put("pool_size", pool.length())
                .put("card_id", cardId)
                .put("owned_id", owned.getLong("id"))
                .put("rarity", selected.getInt("rarity"))
                .put("name_en", selected.getString("name_en"))
                .put("name_ja", selected.getString("name_ja"))
                .put("cost", PRICE)
                .put("created_at", System.currentTimeMillis() / 1000L)
                .put("card", copy(owned))
                .put("local_reconstruction", true)
                .put("original_rates_known", false);
        // The token maps to the index the record is about to take: with 3 existing records it maps
        // to 3, and put then appends the record at 3.
        tokens.put(token, history.length());
        history.put(record);
        save.put("offline_gacha", ledger);
        OfflineCampaign.incrementCounter(
                save, "local_gacha_draw_count", 1L);
        return response(record, save, false);
    }

    private static JSONObject response(JSONObject record,
                                       JSONObject save,
                                       boolean completed)
            throws Exception {
        // A success carries result_code "0" and a copy of the record; reload_required and
        // paid_cash_spent 0 are constants.
        return new JSONObject().put("ok", true)
                .put("result_code", "0")
                .put("local_reconstruction", true)
                .put("original_rates_known", false)
                .put("already_completed", completed)
                .put("draw", copy(record))
                .put("free_cash_point", save.getJSONObject("stats")
                        .getInt("free_cash_point"))
                .put("paid_cash_spent", 0)
                .put("reload_required", true);
    }

    /**
     * Fails with CATALOG until install has succeeded.
     */
    private static JSONObject rules() {
        if (catalog == null)
            fail("CATALOG", "Local draw data is unavailable.");
        return catalog;
    }

    /**
     * Copies by serializing and reparsing, so the result shares no objects with the source.
     */
    private static JSONObject copy(JSONObject source) throws Exception {
        return new JSONObject(source.toString());
    }

    private static void fail(String code, String message) {
        throw new DrawException(code, message);
    }

    /**
     * A DrawException supplies its own code, and any other exception, such as a missing JSON key,
     * reports VALIDATION. A null message gets a generic text.
     */
    private static JSONObject error(Exception error) {
        try {
            return new JSONObject().put("ok", false)
                    .put("result_code", "9001")
                    .put("error_code", error instanceof DrawException
                            ? ((DrawException) error).code
                            : "VALIDATION")
                    .put("error", error.getMessage() == null
                            ? "Local draw failed."
                            : error.getMessage());
        } catch (Exception secondary) {
            // If even the error object cannot be built, an empty object is returned.
            return new JSONObject();
        }
    }

    /**
     * Extends IllegalArgumentException so it is unchecked and carries the short code that error
     * copies into error_code.
     */
    private static final class DrawException
            extends IllegalArgumentException {
        final String code;

        DrawException(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
