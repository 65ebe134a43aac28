/*
 * Offers the campaign database's 5★ cards as a one-time starter and grants the chosen one.
 * menuSnapshot reads the save through OfflineCampaign.inspect and reports whether a starter exists
 * and which cards qualify. complete runs inside OfflineCampaign.transact, checks both conditions
 * again, grants the card and can put it first in Deck 1, Team 1. The offline_starter entry written
 * into the save marks the choice as made.
 */
package org.brarivia.offline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The one-time local starter: one 5★ card of the campaign catalog at Lv.1, led from Deck 1. */
public final class OfflineOnboarding {
    /**
     * Compared with each card's rarity field in the database.
     */
    private static final int STARTER_RARITY = 5;

    private OfflineOnboarding() {}

    public static JSONObject menuSnapshot() {
        try {
            return OfflineCampaign.inspect(new OfflineCampaign.SavedTransaction() {
                @Override public JSONObject apply(JSONObject save, JSONObject database,
                        JSONObject profile) throws Exception {
                    return new JSONObject().put("ok", true).put("error", "")
                            .put("completed", save.has("offline_starter"))
                            .put("choices", choices(database));
                }
            });
        } catch (Exception e) {
            return error(e);
        }
    }

    /** Grants the chosen card inside one transaction; a refusal saves nothing. */
    public static JSONObject complete(final int cardId, final boolean leader) {
        try {
            return OfflineCampaign.transact(new OfflineCampaign.SavedTransaction() {
                @Override public JSONObject apply(JSONObject save, JSONObject database,
                        JSONObject profile) throws Exception {
                    // A save that already holds the starter record gets a refusal, so the starter
                    // is granted at most once per save.
                    if (save.has("offline_starter"))
                        return refusal("The offline starter has already been chosen");
                    JSONArray choices = choices(database);
                    // The requested id must match one of the listed choices. A card of another
                    // rarity, or an id not in the database, is refused.
                    boolean offered = false;
                    for (int i = 0; i < choices.length(); i++)
                        offered |= choices.getJSONObject(i).getInt("card_id") == cardId;
                    if (!offered) return refusal("This card is not an offline starter choice");
                    // Grants one copy in group 3 and takes the first card_list entry of the result
                    // as the owned card. Decks reference its id.
                    JSONObject card = OfflineCampaign.grant(save, 3, cardId, 1)
                            .getJSONArray("card_list").getJSONObject(0);
                    // Puts the card into slot 0 of team 1's members in deck 1, replacing whatever
                    // was there. A save without that deck or team keeps its formation, and the
                    // record below still stores leader as requested.
                    if (leader) {
                        JSONArray decks = save.getJSONObject("roster").getJSONArray("deck_list");
                        for (int d = 0; d < decks.length(); d++) {
                            if (decks.getJSONObject(d).getInt("deck_id") != 1) continue;
                            JSONArray teams = decks.getJSONObject(d).getJSONArray("team_list");
                            for (int t = 0; t < teams.length(); t++)
                                if (teams.getJSONObject(t).getInt("team_id") == 1)
                                    teams.getJSONObject(t).getJSONArray("members")
                                            .put(0, card.getLong("id"));
                        }
                    }
                    // menuSnapshot reports this record as completed, and it blocks a second
                    // choice. chosen_at is in Unix seconds.
                    save.put("offline_starter", new JSONObject().put("card_id", cardId)
                            .put("owned_id", card.getLong("id")).put("leader", leader)
                            .put("chosen_at", System.currentTimeMillis() / 1000L));
                    return new JSONObject().put("ok", true).put("card", card)
                            .put("reload_required", true);
                }
            });
        } catch (Exception e) {
            return error(e);
        }
    }

    /** The campaign catalog's 5★ cards, in card id order. */
    private static JSONArray choices(JSONObject database) throws JSONException {
        JSONObject cards = database.getJSONObject("cards");
        List<Integer> ids = new ArrayList<Integer>();
        for (Iterator<String> keys = cards.keys(); keys.hasNext();) {
            String key = keys.next();
            // optInt gives 0 for a missing rarity, so such cards are skipped. Keys must be numeric
            // ids, or parseInt throws.
            if (cards.getJSONObject(key).optInt("rarity") == STARTER_RARITY) ids.add(Integer.parseInt(key));
        }
        // Sorted as numbers, so the offered order does not depend on the key order of the JSON
        // object.
        Collections.sort(ids);
        JSONArray out = new JSONArray();
        for (Integer id : ids)
            out.put(new JSONObject().put("card_id", id).put("meta", cards.getJSONObject(String.valueOf(id))));
        return out;
    }

    private static JSONObject refusal(String message) throws JSONException {
        return new JSONObject().put("ok", false).put("error", message);
    }

    /**
     * Exceptions take the same shape as refusals, ok false with the message, so callers handle a
     * single failure form.
     */
    private static JSONObject error(Exception e) {
        try {
            return refusal(e.getMessage());
        } catch (JSONException ignored) {
            return new JSONObject();
        }
    }
}
