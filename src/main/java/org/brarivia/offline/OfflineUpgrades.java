/*
 * Emulates card and tank upgrades against a local save, using a JSON rule catalog that install
 * must publish first; until then catalog() throws on every route. Each route goes through plan,
 * which checks the request against the save and the catalog and builds a Plan holding costs, the
 * before and after card or tank, and counters, without writing to the save. quote runs plan inside
 * OfflineCampaign.inspect and reports costs and affordability. dispatch runs applyCandidate inside
 * OfflineCampaign.transact, which checks funds, rolls skill success, deducts costs, rewrites the
 * roster and builds a server-style response. Failures become error JSON with English and Japanese
 * text.
 */
package org.brarivia.offline;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local emulation of card training, limit break, evolution, skill upgrade, fusion and tank-grade
 * rules, driven by an installed upgrade catalog.
 */
public final class OfflineUpgrades {
  /**
   * Assigned only by install after every check passes, so readers through catalog() see either
   * null or a catalog that passed those checks; volatile makes the new reference visible to other
   * threads.
   */
  private static volatile JSONObject rules;
  /**
   * Used only for the skill-up success roll in applyCandidate.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  private OfflineUpgrades() {}

  /**
   * Works on a serialized copy, so later edits to the caller's object cannot reach the live rules.
   * It requires schema_version 1 and the nine listed objects. Item metadata goes to
   * OfflineCampaign before rules is replaced. If any check throws, the previous catalog stays in
   * place.
   */
  public static void install(JSONObject upgradeCatalog) throws Exception {
    JSONObject value = copy(upgradeCatalog);
    if (value.getInt("schema_version") != 1) {
      throw new JSONException("Unsupported upgrade catalog");
    }
    String[] required = {
      "cards", "items", "rarities", "exp_curves", "recipes", "skill_defs", "tank_parts",
      "tank_upgrade", "limits"
    };
    for (String key : required) {
      // Called only for its exception: getJSONObject throws if the key is absent or does not hold
      // an object.
      value.getJSONObject(key);
    }
    OfflineCampaign.installItemMetadata(value.getJSONObject("items"));
    rules = value;
  }

  public static boolean isAvailable() {
    return rules != null;
  }

  /**
   * Returns a copy, so callers cannot change the live rules through it.
   */
  public static JSONObject catalogSnapshot() throws Exception {
    return copy(catalog());
  }

  /**
   * Read-only view of the save: each roster list and the item list are returned as serialized
   * copies.
   */
  public static JSONObject inventorySnapshot() throws Exception {
    return OfflineCampaign.inspect(
        new OfflineCampaign.SavedTransaction() {
          @Override
          public JSONObject apply(
              JSONObject save, JSONObject database, JSONObject profile) throws Exception {
            JSONObject roster = save.getJSONObject("roster");
            return new JSONObject()
                .put("cards", copyArray(roster.getJSONArray("card_list")))
                .put("tanks", copyArray(roster.getJSONArray("tank_list")))
                .put("decks", copyArray(roster.getJSONArray("deck_list")))
                .put("items", copyArray(save.getJSONObject("stats").getJSONArray("item_list")));
          }
        });
  }

  /**
   * Trial-plans a one-material fusion onto ownedId for every owned card and keeps the cards whose
   * plan does not throw. The base card is dropped because plan rejects a material equal to the
   * base. Funds are not checked. Cards are tested one at a time, so a combination of listed cards
   * can still fail, because later materials are judged against gains from earlier ones. The list
   * is wrapped in an object because the transaction must return a JSONObject, and unwrapped
   * afterwards.
   */
  public static JSONArray fusionMaterials(final long ownedId) throws Exception {
    return OfflineCampaign.inspect(
            new OfflineCampaign.SavedTransaction() {
              @Override
              public JSONObject apply(
                  JSONObject save, JSONObject database, JSONObject profile)
                  throws Exception {
                JSONArray result = new JSONArray();
                JSONArray cards = save.getJSONObject("roster").getJSONArray("card_list");
                for (int index = 0; index < cards.length(); index++) {
                  JSONObject card = cards.getJSONObject(index);
                  try {
                    plan(
                        save,
                        "/api/card/reinforcement",
                        new JSONObject()
                            .put("base_user_card_id", ownedId)
                            .put("material_card_ids", new JSONArray().put(card.getLong("id"))));
                    result.put(copy(card));
                  } catch (Exception ignored) {
                    // Show only actually legal fusion materials.
                  }
                }
                return new JSONObject().put("cards", result);
              }
            })
        .getJSONArray("cards");
  }

  /**
   * These six routes are the only ones plan accepts; any other route is rejected there with a
   * Validation.
   */
  public static boolean handlesRoute(String route) {
    return "/api/card/enhance".equals(route)
        || "/api/card/breakthroughlimit".equals(route)
        || "/api/card/evolve".equals(route)
        || "/api/card/skillenhance".equals(route)
        || "/api/card/reinforcement".equals(route)
        || "/api/tank/reinforcement".equals(route);
  }

  /**
   * Never throws: a failed plan or a missing catalog key becomes an error response. It reports
   * shortfalls through the affordable flag instead of rejecting them.
   */
  public static JSONObject quote(final String path, final JSONObject request) {
    try {
      return OfflineCampaign.inspect(
          new OfflineCampaign.SavedTransaction() {
            @Override
            public JSONObject apply(
                JSONObject save, JSONObject database, JSONObject profile)
                throws Exception {
              return plan(save, path, request).quote(save);
            }
          });
    } catch (Exception error) {
      return error(error);
    }
  }

  /**
   * Same error mapping as quote; the mutation itself happens in applyCandidate on the save that
   * transact supplies.
   */
  public static JSONObject dispatch(final String path, final JSONObject request) {
    try {
      return OfflineCampaign.transact(
          new OfflineCampaign.SavedTransaction() {
            @Override
            public JSONObject apply(
                JSONObject save, JSONObject database, JSONObject profile)
                throws Exception {
              return applyCandidate(save, path, request);
            }
          });
    } catch (Exception error) {
      return error(error);
    }
  }

  /**
   * Funds are validated before any write, so a rejected plan or a shortfall throws while the save
   * is still unchanged. On a failed skill roll the costs are still deducted and the counter still
   * advances, but the card is written back unchanged.
   */
  public static JSONObject applyCandidate(JSONObject save, String route, JSONObject request)
      throws Exception {
    Plan plan = plan(save, route, request);
    plan.validateFunds(save);
    JSONObject resultingCard = plan.cardAfter;
    boolean skillSucceeded = true;
    if (plan.skillField != null) {
      // A chance of 1 or more skips the roll; otherwise a chance of 0.3 succeeds when nextDouble
      // returns below 0.3, about 30% of the time.
      skillSucceeded = plan.skillChance >= 1.0 || RANDOM.nextDouble() < plan.skillChance;
      if (!skillSucceeded) {
        resultingCard = copy(plan.cardBefore);
      }
    }
    // Each cost is deducted as a negative adjustment. Item 10000 receives the coin and price
    // charges that plan adds.
    for (Map.Entry<Integer, Long> cost : plan.costs.entrySet()) {
      OfflineCampaign.adjustItem(save, cost.getKey(), -cost.getValue());
    }
    JSONObject roster = save.getJSONObject("roster");
    JSONArray costumes = new JSONArray();
    // Only the tank route leaves cardAfter null, so a null card selects the tank write below.
    if (resultingCard != null) {
      // Replaces the base card at the index found during planning. This must run before materials
      // are filtered out, because removal shifts the indices.
      roster.getJSONArray("card_list").put(plan.cardIndex, resultingCard);
      // Only fusion fills removed. The list is rebuilt without the consumed ids instead of
      // removing entries in place.
      if (plan.removed.length() > 0) {
        JSONArray remaining = new JSONArray();
        JSONArray cards = roster.getJSONArray("card_list");
        for (int index = 0; index < cards.length(); index++) {
          if (!plan.removedIds.contains(cards.getJSONObject(index).getLong("id"))) {
            remaining.put(cards.getJSONObject(index));
          }
        }
        roster.put("card_list", remaining);
      }
      // Runs for every card route, including a failed skill roll, with the base card's instance
      // id.
      OfflineCampaign.invalidateTrainingBackup(save, resultingCard.getLong("id"));
      // After evolution, resultingCard already has the next card_id, so the new card's costumes
      // and album entry are granted. Each costume is skipped when its uid is 0 or less, or when an
      // entry with the same uid and type already exists.
      if (plan.evolution) {
        JSONObject meta = cardMeta(resultingCard.getInt("card_id"));
        for (String field : new String[] {"costume_body", "costume_hair"}) {
          int costumeUid = meta.getInt(field);
          int costumeType =
              catalog()
                  .getJSONObject("limits")
                  .getInt("costume_body".equals(field) ? "costume_body_type" : "costume_hair_type");
          if (costumeUid > 0 && !hasCostume(roster.getJSONArray("costume_list"), costumeUid, costumeType)) {
            JSONObject costume =
                new JSONObject()
                    .put("costume_uid", costumeUid)
                    .put("costume_type", costumeType)
                    .put("isNew", true);
            roster.getJSONArray("costume_list").put(costume);
            costumes.put(copy(costume));
          }
        }
        if (!hasAlbum(roster.getJSONArray("album_list"), resultingCard.getInt("card_id"))) {
          roster.getJSONArray("album_list")
              .put(
                  new JSONObject()
                      .put("card_id", resultingCard.getInt("card_id"))
                      .put("isNew", true));
        }
      }
    } else {
      roster.getJSONArray("tank_list").put(plan.tankIndex, plan.tankAfter);
    }
    // The counter name was chosen by plan. It advances once per applied action, whatever the skill
    // roll gave. The fusion flags add their own counters only when the level actually rose.
    OfflineCampaign.incrementCounter(save, plan.counter, 1L);
    if (plan.finisherChanged) OfflineCampaign.incrementCounter(save, "card_finisher_count", 1L);
    if (plan.luckChanged) OfflineCampaign.incrementCounter(save, "card_luckup_count", 1L);
    // Reports the post-deduction count of each charged item, in the order plan added the costs.
    JSONArray itemList = new JSONArray();
    for (Integer itemId : plan.costs.keySet()) {
      itemList.put(
          new JSONObject().put("item_id", itemId).put("value", OfflineCampaign.itemCount(save, itemId)));
    }
    JSONObject response = success();
    JSONObject update = new JSONObject();
    // The response layout depends on the route. Key names such as respace are reproduced as they
    // stand.
    if ("/api/card/enhance".equals(route)) {
      update.put("base_card", copy(resultingCard)).put("material_item_list", itemList);
      response.put(
          "respace",
          new JSONObject()
              .put("enhance_result", catalog().getInt("training_normal_result"))
              .put("notice_complete_mission_list", new JSONArray()));
    } else if ("/api/card/evolve".equals(route) || "/api/card/breakthroughlimit".equals(route)) {
      update.put("updated_card", copy(resultingCard)).put("updated_item_list", itemList);
      response.put("replace", new JSONObject().put("notice_complete_mission_list", new JSONArray()));
      if (plan.evolution) {
        response.put(
            "insert",
            new JSONObject()
                .put("inserted_costume_list", costumes)
                .put("inserted_degree_list", new JSONArray()));
        response.put(
            "respace", new JSONObject().put("album_list", copyArray(roster.getJSONArray("album_list"))));
      }
    } else if (plan.tankAfter != null) {
      update.put("tank", new JSONArray().put(copy(plan.tankAfter))).put("item_list", itemList);
      response.put("replace", new JSONObject().put("notice_complete_mission_list", new JSONArray()));
    } else {
      update.put("base_card", copy(resultingCard)).put("material_item_list", itemList);
      if (plan.skillField != null) {
        response.put(
            "insert",
            new JSONObject()
                .put(
                    "result_code",
                    catalog()
                        .getInt(
                            skillSucceeded
                                ? "skill_success_result"
                                : "skill_failure_result")));
      } else {
        response.put("delete", new JSONObject().put("material_card_ids", plan.removed));
      }
    }
    // Every success carries the route as offline_action and asks the client to reload.
    return response
        .put("update", update)
        .put("offline_action", plan.action)
        .put("reload_required", true);
  }

  /**
   * Builds a Plan for one route, reading the save and editing only copies. Rule breaks throw
   * Validation with bilingual text. A missing save or catalog key throws JSONException, which
   * error() reports with generic Japanese text.
   */
  private static Plan plan(JSONObject save, String route, JSONObject request) throws Exception {
    if (!handlesRoute(route)) throw invalid("Unsupported upgrade route", "未対応の強化です");
    JSONObject data = catalog();
    Plan plan = new Plan(route);
    if ("/api/tank/reinforcement".equals(route)) {
      JSONArray tanks = save.getJSONObject("roster").getJSONArray("tank_list");
      plan.tankIndex = find(tanks, positive(request, "tank_id"));
      JSONObject tank = tanks.getJSONObject(plan.tankIndex);
      int level = tank.getInt("level");
      int master = tank.getInt("tank_id");
      // The grade must lie in [1, tank_level_max). With a maximum of 5, level 4 may go to 5, but
      // level 5 is rejected.
      if (level < 1 || level >= data.getJSONObject("limits").getInt("tank_level_max")) {
        throw invalid("This tank is already at its maximum grade", "この戦車はグレード上限です");
      }
      // tank_upgrade is keyed by the current level and gives one item charge. tank_parts is keyed
      // by the master tank id, then by level. Parts with item_id 0 are skipped.
      JSONObject cost = data.getJSONObject("tank_upgrade").getJSONObject(String.valueOf(level));
      plan.cost(cost.getInt("item_id"), cost.getLong("count"));
      JSONArray parts =
          data.getJSONObject("tank_parts")
              .getJSONObject(String.valueOf(master))
              .getJSONArray(String.valueOf(level));
      LinkedHashMap<Integer, Long> requiredParts = new LinkedHashMap<>();
      for (int index = 0; index < parts.length(); index++) {
        JSONObject part = parts.getJSONObject(index);
        if (part.getInt("item_id") != 0) {
          add(requiredParts, part.getInt("item_id"), part.getLong("count"));
          plan.cost(part.getInt("item_id"), part.getLong("count"));
        }
      }
      if (requiredParts.isEmpty()) {
        throw invalid("Original tank upgrade materials are unavailable", "戦車の強化素材データがありません");
      }
      // Map equality ignores order but needs the same ids with the same totals. items() sums
      // duplicate entries, so required {501:3} matches a request [{501,1},{501,2}]. The charges
      // themselves come from the catalog, not from the request.
      if (!requiredParts.equals(items(request.getJSONArray("item_list")))) {
        throw invalid("Tank materials do not match the original grade recipe", "戦車の強化素材が一致しません");
      }
      plan.tankAfter = copy(tank).put("level", level + 1);
      plan.counter = "tank_upgrade_count";
      plan.titleEn = "Tank Grade Up";
      plan.titleJa = "戦車グレードアップ";
      return plan;
    }

    // All card routes share these checks. cardBefore and cardAfter are separate copies, so editing
    // cardAfter cannot touch the save before applyCandidate writes it.
    JSONArray cards = save.getJSONObject("roster").getJSONArray("card_list");
    long baseId = positive(request, "base_user_card_id");
    plan.cardIndex = find(cards, baseId);
    plan.cardBefore = copy(cards.getJSONObject(plan.cardIndex));
    plan.cardAfter = copy(plan.cardBefore);
    JSONObject card = plan.cardBefore;
    JSONObject meta = cardMeta(card.getInt("card_id"));
    JSONObject rarity = rarity(meta);
    // Cards without a positive character_id and exp_curve cannot take any upgrade.
    if (meta.getInt("character_id") <= 0 || meta.getInt("exp_curve") <= 0) {
      throw invalid("This card cannot be upgraded", "このカードは強化できません");
    }
    int level = card.getInt("level");
    // The cap comes from the rarity's caps array at the effective limit-break level, so a level
    // above the current cap is rejected as corrupt.
    int levelMax = levelCap(card, meta);
    if (level < 1 || level > levelMax || card.getInt("exp") < 0) {
      throw invalid("Invalid owned card statistics", "カードのステータスが不正です");
    }

    // Each material must be a type 1001 item. EXP is value × count, multiplied by
    // training_attribute_bonus when the item's attribute equals the card's. For example, value
    // 100, count 3 and a bonus of 1.5 give 450. Each item also charges price × count on item
    // 10000.
    if ("/api/card/enhance".equals(route)) {
      if (level == levelMax) {
        throw invalid("This card is at its current level cap", "このカードは現在のレベル上限です");
      }
      float gainedExp = 0f;
      for (Map.Entry<Integer, Long> entry : items(request.getJSONArray("material_item_list")).entrySet()) {
        JSONObject item = item(entry.getKey());
        if (item.getInt("type") != 1001) {
          throw invalid("Only original Training Tickets can grant card EXP", "特訓チケットを選択してください");
        }
        float multiplier =
            item.getInt("attribute") == meta.getInt("attribute")
                ? (float) data.getDouble("training_attribute_bonus")
                : 1f;
        gainedExp += item.getLong("value") * entry.getValue() * multiplier;
        plan.cost(entry.getKey(), entry.getValue());
        plan.cost(10000, item.getLong("price") * entry.getValue());
      }
      float totalExp = card.getInt("exp") + gainedExp;
      // The total must be finite and below 2^31 so the int cast below keeps its value, and at
      // least some EXP must be gained.
      if (!Float.isFinite(totalExp) || gainedExp <= 0f || totalExp >= 2147483648f) {
        throw invalid("Training EXP exceeds the original integer range", "特訓経験値が範囲外です");
      }
      int exp = (int) totalExp;
      // The level is capped at the current levelMax. The full EXP is stored even past the cap.
      int newLevel = levelFor(meta, exp, levelMax);
      plan.cardAfter.put("exp", exp).put("level", newLevel);
      plan.counter = "card_buildup_count";
      plan.titleEn = "Training";
      plan.titleJa = "特訓";
      return plan;
    }

    // Evolution needs the final limit break, the level cap and a nonzero next_card_id with the
    // same character. Only card_id changes; level, EXP and limit_break_level carry over. A limit
    // break raises limit_break_level by one.
    if ("/api/card/breakthroughlimit".equals(route) || "/api/card/evolve".equals(route)) {
      int currentLimit = effectiveLimit(card, rarity);
      int finalLimit = rarity.getInt("limit_max");
      plan.evolution = "/api/card/evolve".equals(route);
      if (plan.evolution) {
        if (currentLimit != finalLimit || level != levelMax || meta.getInt("next_card_id") == 0) {
          throw invalid("Evolution requires the original maximum level and limit breaks", "進化にはレベルと限界突破の上限が必要です");
        }
        JSONObject nextMeta = cardMeta(meta.getInt("next_card_id"));
        if (nextMeta.getInt("character_id") != meta.getInt("character_id")) {
          throw invalid("Evolution changes to an unrelated character", "進化先のキャラクターが一致しません");
        }
        plan.cardAfter.put("card_id", nextMeta.getInt("uid"));
        plan.counter = "card_evolution_count";
        plan.titleEn = "Evolution";
        plan.titleJa = "進化";
      } else {
        if (currentLimit >= finalLimit) {
          throw invalid("This card has reached its limit-break maximum", "このカードは限界突破の上限です");
        }
        plan.cardAfter.put("limit_break_level", currentLimit + 1);
        plan.counter = "card_limitbreak_count";
        plan.titleEn = "Limit Break";
        plan.titleJa = "限界突破";
      }
      // A limit break from 2 to 3 uses recipes[2]; evolution uses recipes[limit_max], so the
      // card's recipes array needs limit_max + 1 entries. Zero counts are dropped by cost, so a
      // recipe of only zeros is rejected.
      int recipeIndex = plan.evolution ? finalLimit : currentLimit;
      int recipeId = meta.getJSONArray("recipes").getInt(recipeIndex);
      JSONObject recipe = data.getJSONObject("recipes").getJSONObject(String.valueOf(recipeId));
      plan.cost(10000, recipe.getLong("coin"));
      JSONObject items = recipe.getJSONObject("items");
      Iterator<String> keys = items.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        plan.cost(Integer.parseInt(key), items.getLong(key));
      }
      if (plan.costs.isEmpty()) {
        throw invalid("Original upgrade recipe is empty", "強化レシピがありません");
      }
      return plan;
    }

    // Only slots 1 and 2 are searched; slot 0 of skill_defs is the extra-attack skill that
    // hasExtra reads. A slot matches when the action at index level − 1 of its skill def equals
    // skill_id. If both slots match, slot 2 wins. Slots whose level lies outside 1..10 are
    // skipped.
    if ("/api/card/skillenhance".equals(route)) {
      long actionId = positive(request, "skill_id");
      int skillMax = data.getJSONObject("limits").getInt("skill_level_max");
      int selectedSlot = -1;
      for (int slot = 1; slot < 3; slot++) {
        int skillDef = meta.getJSONArray("skill_defs").getInt(slot);
        int skillLevel = card.getInt("skill_" + slot + "_level");
        if (skillDef <= 0 || skillLevel < 1 || skillLevel > 10) continue;
        JSONArray actions =
            data.getJSONObject("skill_defs").getJSONObject(String.valueOf(skillDef)).getJSONArray("actions");
        if (actions.getLong(skillLevel - 1) == actionId) selectedSlot = slot;
      }
      if (selectedSlot < 1) {
        throw invalid("The requested skill does not belong to this owned card", "カードのスキルが一致しません");
      }
      String skillField = "skill_" + selectedSlot + "_level";
      int oldSkill = card.getInt(skillField);
      // The old level must be below skillMax and at most 4, so no upgrade goes past level 5.
      if (oldSkill >= skillMax || oldSkill > 4) {
        throw invalid("This skill is already at its maximum level", "スキルはレベル上限です");
      }
      long activeMaterials = 0L;
      for (Map.Entry<Integer, Long> entry : items(request.getJSONArray("material_item_list")).entrySet()) {
        JSONObject item = item(entry.getKey());
        int attribute = item.getInt("attribute");
        // Only type 1004 items count; their attribute must be 0 or equal to the card's attribute.
        if (item.getInt("type") != 1004
            || (attribute != 0 && attribute != meta.getInt("attribute"))) {
          throw invalid("Use skill stones matching the card's element", "カードの属性に合うスキル強化素材を選択してください");
        }
        long value = item.getLong("value") * entry.getValue();
        // Checks the running sum against Long.MAX_VALUE before adding, so activeMaterials cannot
        // wrap.
        if (value > Long.MAX_VALUE - activeMaterials) {
          throw invalid("Too many skill materials", "素材数が多すぎます");
        }
        activeMaterials += value;
        plan.cost(entry.getKey(), entry.getValue());
        plan.cost(10000, item.getLong("price") * entry.getValue());
      }
      // The chance is skill_up_rates[oldSkill − 1] × total material value /
      // skill_probability_divisor. For example, rate 0.2, materials 50 and divisor 100 give 0.1. A
      // zero divisor gives infinity and a zero rate gives 0; both are rejected. The result is
      // capped at 1.
      float probability =
          (float) rarity.getJSONArray("skill_up_rates").getDouble(oldSkill - 1)
              * activeMaterials
              / (float) data.getDouble("skill_probability_divisor");
      if (!Float.isFinite(probability) || probability <= 0f) {
        throw invalid("No valid skill-up chance", "スキル強化確率が不正です");
      }
      plan.skillChance = Math.min(1d, probability);
      plan.skillField = skillField;
      // cardAfter holds the success outcome; applyCandidate reverts to cardBefore when the roll
      // fails.
      plan.cardAfter.put(skillField, oldSkill + 1);
      plan.counter = "card_skillup_count";
      plan.titleEn = "Skill Upgrade";
      plan.titleJa = "スキル強化";
      return plan;
    }

    // Only /api/card/reinforcement reaches here, since handlesRoute guards the entry. The list
    // must hold between 1 and max_material_entries ids.
    JSONArray requestedMaterials = request.getJSONArray("material_card_ids");
    if (requestedMaterials.length() == 0
        || requestedMaterials.length() > data.getJSONObject("limits").getInt("max_material_entries")) {
      throw invalid("Select owned material cards", "合成するカードを選択してください");
    }
    int baseLuck = card.getInt("luck_level");
    int baseExtra = card.getInt("extra_attack_level");
    int luckMax = rarity.getInt("luck_max");
    int extraMax = data.getJSONObject("limits").getInt("extra_attack_level_max");
    if (baseLuck < 1 || baseLuck > luckMax || baseExtra < 1 || baseExtra > extraMax) {
      throw invalid("Invalid base card fusion levels", "合成元カードのレベルが不正です");
    }
    // Extra-attack levels can rise only if the base card's slot-0 skill has a positive action at
    // its current extra level.
    boolean hasExtraAttack = hasExtra(meta, baseExtra);
    int luckGain = 0;
    int extraGain = 0;
    for (int index = 0; index < requestedMaterials.length(); index++) {
      long materialId = number(requestedMaterials.get(index));
      // The check rejects the base card itself, non-positive ids and repeats, because Set.add
      // returns false for an id already seen. find then proves ownership.
      if (materialId == baseId || materialId <= 0 || !plan.removedIds.add(materialId)) {
        throw invalid("Material cards must be distinct owned instances", "合成素材のカードが重複しています");
      }
      JSONObject material = cards.getJSONObject(find(cards, materialId));
      JSONObject materialMeta = cardMeta(material.getInt("card_id"));
      if (material.optBoolean("is_lock") || inDeck(save, materialId)) {
        throw invalid("Locked or assigned cards cannot be consumed", "ロック中または編成中のカードは合成できません");
      }
      // A material helps luck while the base, counting earlier gains, is below luckMax and the
      // material is related or a luck clover; extra attack works the same way. With baseLuck 3 and
      // luckMax 5, a first material of luck 2 fills it, so a second luck-only material is
      // rejected.
      boolean related = family(meta, materialMeta);
      boolean luckCloverUsed =
          baseLuck + luckGain < luckMax
              && (related || clover(materialMeta, meta, false));
      boolean extraCloverUsed =
          hasExtraAttack
              && baseExtra + extraGain < extraMax
              && (related || clover(materialMeta, meta, true));
      if (!luckCloverUsed && !extraCloverUsed) {
        throw invalid("This material cannot improve this card", "この素材ではカードを強化できません");
      }
      int materialLuck = material.getInt("luck_level");
      if (materialLuck < 1 || materialLuck > rarity(materialMeta).getInt("luck_max")) {
        throw invalid("Invalid material Luck", "素材カードの運が不正です");
      }
      // Luck gains the material's whole luck level; extra attack gains 1 per material. Both totals
      // are capped below: base luck 4, max 5 and material luck 3 give 5.
      if (luckCloverUsed) luckGain += materialLuck;
      if (extraCloverUsed) extraGain++;
      // Each material charges its own fusion_coin_price on item 10000.
      plan.cost(10000, materialMeta.getLong("fusion_coin_price"));
      plan.removed.put(materialId);
    }
    int newLuck = Math.min(luckMax, baseLuck + luckGain);
    int newExtra = Math.min(extraMax, baseExtra + extraGain);
    plan.cardAfter.put("luck_level", newLuck).put("extra_attack_level", newExtra);
    plan.luckChanged = newLuck > baseLuck;
    plan.finisherChanged = newExtra > baseExtra;
    plan.counter = "card_fusion_count";
    plan.titleEn = "Card Fusion";
    plan.titleJa = "カード合成";
    return plan;
  }

  /**
   * Every catalog read goes through here, so any use before install throws a Validation.
   */
  private static JSONObject catalog() throws Exception {
    if (rules == null) throw invalid("Upgrade catalog is unavailable", "強化データがありません");
    return rules;
  }

  /**
   * Card metadata is keyed by the uid as a string; a missing uid throws JSONException.
   */
  private static JSONObject cardMeta(int uid) throws Exception {
    return catalog().getJSONObject("cards").getJSONObject(String.valueOf(uid));
  }

  private static JSONObject rarity(JSONObject card) throws Exception {
    return catalog().getJSONObject("rarities").getJSONObject(String.valueOf(card.getInt("rarity")));
  }

  private static JSONObject item(int itemId) throws Exception {
    return catalog().getJSONObject("items").getJSONObject(String.valueOf(itemId));
  }

  /**
   * The stored level must be 0..4, and the value is clamped to the rarity's limit_max: stored 4
   * with limit_max 2 gives 2.
   */
  private static int effectiveLimit(JSONObject card, JSONObject rarity) throws Exception {
    int stored = card.getInt("limit_break_level");
    if (stored < 0 || stored > 4) throw invalid("Invalid limit-break level", "限界突破レベルが不正です");
    return Math.min(stored, rarity.getInt("limit_max"));
  }

  private static int levelCap(JSONObject card, JSONObject meta) throws Exception {
    JSONObject rarity = rarity(meta);
    return rarity.getJSONArray("caps").getInt(effectiveLimit(card, rarity));
  }

  /**
   * Returns the last candidate in 1..maximum whose min_exp is at most exp, defaulting to 1. With
   * min_exp {1:0, 2:100, 3:250}, exp 180 and maximum 3, the result is 2.
   */
  private static int levelFor(JSONObject meta, int exp, int maximum) throws Exception {
    JSONObject curve =
        catalog().getJSONObject("exp_curves").getJSONObject(String.valueOf(meta.getInt("exp_curve")));
    int level = 1;
    for (int candidate = 1; candidate <= maximum; ++candidate) {
      if (exp >= curve.getJSONObject(String.valueOf(candidate)).getInt("min_exp")) level = candidate;
    }
    return level;
  }

  /**
   * True when the card's slot-0 skill def exists and its action at index level − 1 is positive;
   * levels outside 1..10 give false.
   */
  private static boolean hasExtra(JSONObject meta, int level) throws Exception {
    int skillDef = meta.getJSONArray("skill_defs").getInt(0);
    return skillDef > 0
        && level >= 1
        && level <= 10
        && catalog()
                .getJSONObject("skill_defs")
                .getJSONObject(String.valueOf(skillDef))
                .getJSONArray("actions")
                .getLong(level - 1)
            > 0;
  }

  /**
   * Symmetric but only one step deep: the same uid, or either card's next_card_id naming the
   * other. With A→B→C, A and C are not related.
   */
  private static boolean family(JSONObject first, JSONObject second) throws Exception {
    int a = first.getInt("uid");
    int b = second.getInt("uid");
    return a == b || first.getInt("next_card_id") == b || second.getInt("next_card_id") == a;
  }

  /**
   * Only role-0 materials qualify, and only for the hard-coded uid and target-rarity pairs. A
   * rarity-1 target matches neither list, and a rarity-2 target matches only the luck list.
   */
  private static boolean clover(
      JSONObject material, JSONObject target, boolean extraAttackClover) throws Exception {
    int role = material.getInt("role");
    if (role != 0) return false;
    int uid = material.getInt("uid");
    int rarity = target.getInt("rarity");
    if (extraAttackClover) {
      return (uid == 30000002 || uid == 30000003) && rarity == 3
          || (uid == 40000002 || uid == 40000003) && (rarity == 4 || rarity == 5);
    }
    return uid == 20000001 && rarity == 2
        || (uid == 30000001 || uid == 30000003) && rarity == 3
        || (uid == 40000001 || uid == 40000003) && (rarity == 4 || rarity == 5);
  }

  /**
   * Scans every member of every team in every deck; any appearance blocks use as a fusion
   * material.
   */
  private static boolean inDeck(JSONObject save, long cardId) throws Exception {
    JSONArray decks = save.getJSONObject("roster").getJSONArray("deck_list");
    for (int deck = 0; deck < decks.length(); ++deck) {
      JSONArray teams = decks.getJSONObject(deck).getJSONArray("team_list");
      for (int team = 0; team < teams.length(); ++team) {
        JSONArray members = teams.getJSONObject(team).getJSONArray("members");
        for (int member = 0; member < members.length(); ++member) {
          if (members.getLong(member) == cardId) return true;
        }
      }
    }
    return false;
  }

  /**
   * A costume counts as owned only when both uid and type match.
   */
  private static boolean hasCostume(JSONArray costumes, int uid, int type) throws Exception {
    for (int i = 0; i < costumes.length(); ++i) {
      JSONObject costume = costumes.getJSONObject(i);
      if (costume.getInt("costume_uid") == uid && costume.getInt("costume_type") == type) return true;
    }
    return false;
  }

  private static boolean hasAlbum(JSONArray album, int cardId) throws Exception {
    for (int i = 0; i < album.length(); ++i) {
      if (album.getJSONObject(i).getInt("card_id") == cardId) return true;
    }
    return false;
  }

  /**
   * Returns the index of the first element with the id, or throws the ownership Validation.
   */
  private static int find(JSONArray array, long id) throws Exception {
    for (int index = 0; index < array.length(); ++index) {
      if (array.getJSONObject(index).getLong("id") == id) return index;
    }
    throw invalid("The selected instance is not owned", "選択されたカードまたは戦車を所持していません");
  }

  /**
   * Merges entries with the same item id in first-seen order. The entry-count limit applies before
   * merging. Each id and value must be positive and fit in an int, and add bounds the merged
   * totals.
   */
  private static LinkedHashMap<Integer, Long> items(JSONArray array) throws Exception {
    if (array.length() == 0
        || array.length() > catalog().getJSONObject("limits").getInt("max_material_entries")) {
      throw invalid("Select upgrade materials", "強化素材を選択してください");
    }
    LinkedHashMap<Integer, Long> result = new LinkedHashMap<>();
    for (int index = 0; index < array.length(); ++index) {
      JSONObject entry = array.getJSONObject(index);
      long itemId = positive(entry, "item_id");
      long value = positive(entry, "value");
      if (itemId > Integer.MAX_VALUE || value > Integer.MAX_VALUE) {
        throw invalid("Material values exceed the original range", "素材数が範囲外です");
      }
      add(result, (int) itemId, value);
    }
    return result;
  }

  /**
   * Keeps every running total at or below Integer.MAX_VALUE: a current total of 2,147,483,000 plus
   * 1,000 is rejected, since only 647 remain.
   */
  private static void add(Map<Integer, Long> values, int itemId, long count) throws Exception {
    long current = values.containsKey(itemId) ? values.get(itemId) : 0L;
    if (count < 0 || count > Integer.MAX_VALUE - current) {
      throw invalid("Upgrade cost exceeds the original integer range", "強化費用が範囲外です");
    }
    values.put(itemId, current + count);
  }

  /**
   * Zero and negative values are rejected with the key named in the English message.
   */
  private static long positive(JSONObject object, String key) throws Exception {
    long value = number(object.get(key));
    if (value <= 0) throw invalid("Expected a positive " + key, "入力値が不正です");
    return value;
  }

  /**
   * Accepts Integer or Long values, or strings of decimal digits with an optional minus sign.
   * Doubles and other types are rejected. A digit string too large for a long makes parseLong
   * throw NumberFormatException, which error() reports with generic text.
   */
  private static long number(Object value) throws Exception {
    if (value instanceof Integer || value instanceof Long) return ((Number) value).longValue();
    if (value instanceof String && ((String) value).matches("-?[0-9]+")) {
      return Long.parseLong((String) value);
    }
    throw invalid("Expected an integer value", "整数を入力してください");
  }

  /**
   * Shared success envelope; result_code is the string "0".
   */
  private static JSONObject success() throws Exception {
    return new JSONObject()
        .put("result_code", "0")
        .put("control_code", 0)
        .put("message_id", 0)
        .put("option_messages", new JSONArray())
        .put("retrans_key", "");
  }

  private static Validation invalid(String english, String japanese) {
    return new Validation(english, japanese);
  }

  /**
   * Validation errors carry their own Japanese text; any other exception gets a generic message.
   * If building the envelope fails, an empty object is returned, so this method never throws.
   */
  private static JSONObject error(Exception error) {
    try {
      return new JSONObject()
          .put("ok", false)
          .put("result_code", "9001")
          .put("control_code", 0)
          .put("message_id", 0)
          .put("option_messages", new JSONArray())
          .put("retrans_key", "")
          .put("error", error.getMessage())
          .put(
              "error_ja",
              error instanceof Validation
                  ? ((Validation) error).japanese
                  : "強化データまたは所持品を確認してください");
    } catch (Exception ignored) {
      return new JSONObject();
    }
  }

  /**
   * Deep copy by serializing and reparsing, so no nested object is shared with the source.
   */
  private static JSONObject copy(JSONObject source) throws JSONException {
    return new JSONObject(source.toString());
  }

  private static JSONArray copyArray(JSONArray source) throws JSONException {
    return new JSONArray(source.toString());
  }

  /**
   * Result of planning, filled in by plan and later read by quote or applyCandidate.
   */
  private static final class Plan {
    final String action;
    /**
     * Insertion order fixes the order of cost rows in quotes and responses.
     */
    final LinkedHashMap<Integer, Long> costs = new LinkedHashMap<>();
    /**
     * The set detects repeated material ids; the array keeps the request order for the response.
     */
    final Set<Long> removedIds = new HashSet<>();
    final JSONArray removed = new JSONArray();
    /**
     * Stays at -1 when the route does not use it.
     */
    int cardIndex = -1;
    int tankIndex = -1;
    JSONObject cardBefore;
    JSONObject cardAfter;
    JSONObject tankAfter;
    String counter;
    String skillField;
    String titleEn;
    String titleJa;
    /**
     * Defaults to 1, so routes without a roll report certain success and skip the draw.
     */
    double skillChance = 1;
    boolean evolution;
    boolean luckChanged;
    boolean finisherChanged;

    Plan(String action) {
      this.action = action;
    }

    /**
     * Negative counts are rejected and zeros dropped. item(itemId) throws if the catalog lacks the
     * item, so every charged id has metadata for names in quotes.
     */
    void cost(int itemId, long count) throws Exception {
      if (count < 0) throw invalid("Invalid original upgrade cost", "強化費用が不正です");
      if (count > 0) {
        item(itemId);
        add(costs, itemId, count);
      }
    }

    /**
     * Compares each merged total with the owned count and names the first short item in English.
     */
    void validateFunds(JSONObject save) throws Exception {
      for (Map.Entry<Integer, Long> entry : costs.entrySet()) {
        if (OfflineCampaign.itemCount(save, entry.getKey()) < entry.getValue()) {
          throw invalid(
              "Insufficient " + item(entry.getKey()).optString("name_en", "items"),
              "必要なコインまたは素材が不足しています");
        }
      }
    }

    /**
     * Lists each cost with the owned count and catalog names, and sets affordable to false if any
     * item is short instead of throwing. The catalog must hold a local_reconstruction object,
     * which install does not check; otherwise the quote becomes an error response.
     */
    JSONObject quote(JSONObject save) throws Exception {
      JSONArray items = new JSONArray();
      boolean affordable = true;
      for (Map.Entry<Integer, Long> entry : costs.entrySet()) {
        int owned = OfflineCampaign.itemCount(save, entry.getKey());
        if (owned < entry.getValue()) affordable = false;
        items.put(
            new JSONObject()
                .put("item_id", entry.getKey())
                .put("value", entry.getValue())
                .put("owned", owned)
                .put("name_message_id", item(entry.getKey()).getInt("name_message_id"))
                .put("name_en", item(entry.getKey()).optString("name_en"))
                .put("name_ja", item(entry.getKey()).optString("name_ja")));
      }
      JSONObject result =
          new JSONObject()
              .put("ok", true)
              .put("action", action)
              .put("title_en", titleEn)
              .put("title_ja", titleJa)
              .put("costs", items)
              .put("affordable", affordable)
              .put("skill_success_chance", skillChance)
              .put("consumed_cards", copyArray(removed))
              .put("local_reconstruction", catalog().getJSONObject("local_reconstruction"));
      if (cardAfter != null) {
        result.put("before_card", copy(cardBefore)).put("after_card_on_success", copy(cardAfter));
      }
      // True when save.training_backups has an entry keyed by the base card's id; applyCandidate
      // invalidates that entry when the action is applied.
      JSONObject backups = save.optJSONObject("training_backups");
      result.put(
          "finalizes_prior_local_training",
          cardBefore != null
              && backups != null
              && backups.has(String.valueOf(cardBefore.getLong("id"))));
      if (tankAfter != null) result.put("after_tank", copy(tankAfter));
      return result;
    }
  }

  /**
   * Rule-violation exception: the English text is the message and the Japanese text travels
   * alongside it for error().
   */
  private static final class Validation extends Exception {
    final String japanese;

    Validation(String english, String japanese) {
      super(english);
      this.japanese = japanese;
    }
  }
}
