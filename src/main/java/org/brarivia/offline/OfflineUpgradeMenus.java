/*
 * Drives a chain of dialogs that turns a player's menu choices into an upgrade request for
 * OfflineUpgrades, then shows the quoted cost and applies the upgrade. show gates entry and offers
 * the upgrade kinds. chooseTarget picks the owned card or tank, then hands off to material, skill
 * or fusion pickers depending on the route. Every path ends in confirm, which asks
 * OfflineUpgrades.quote for costs before apply calls dispatch. The same mutable request JSONObject
 * is passed along the chain and filled in step by step, while catalog and inventory are re-read as
 * snapshots at each step.
 */
package org.brarivia.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// All upgrade choices, quantities and confirmations live in this file.
public final class OfflineUpgradeMenus {
    /**
     * The order must match the labels built in show, because a menu tap indexes straight into this
     * array; code elsewhere compares against ROUTES[0], [3], [4] and [5] by position, so
     * reordering changes which pickers run.
     */
    private static final String[] ROUTES = {
        "/api/card/enhance", "/api/card/breakthroughlimit", "/api/card/evolve",
        "/api/card/skillenhance", "/api/card/reinforcement", "/api/tank/reinforcement"
    };

    private OfflineUpgradeMenus() {}
    /**
     * Evaluated on every call rather than cached, so a language change takes effect on the next
     * dialog built.
     */
    private static boolean ja() { return "ja".equals(OfflineBridge.getLanguage()); }
    private static String tr(String en, String ja) { return ja() ? ja : en; }

    /**
     * Entry point and also the target of every Cancel or back press in the sub-dialogs, so its
     * checks run again each time the player returns to the menu.
     */
    public static void show(final Activity owner) {
        if (!OfflineBridge.isSessionReady() || !OfflineUpgrades.isAvailable()) {
            message(owner, tr("Start the game before upgrading your inventory.", "ゲーム開始後に強化を行ってください。"));
            return;
        }
        try {
            // A pending battle blocks upgrades; any failure reading the roster is treated as
            // missing inventory rather than letting the menu open.
            if (OfflineBattle.rosterSnapshot().optBoolean("pending_battle")) {
                message(owner, tr("Finish or leave the current battle before upgrading.", "強化の前に、現在のバトルを終了してください。"));
                return;
            }
        } catch (Exception e) {
            message(owner, tr("Owned inventory is unavailable.", "所持データがありません。"));
            return;
        }
        new AlertDialog.Builder(owner)
            .setTitle(tr("Upgrades", "強化"))
            .setItems(new String[]{
                tr("Training", "特訓"), tr("Limit Break", "限界突破"), tr("Evolution", "進化"),
                tr("Skill Upgrade", "スキル強化"), tr("Card Fusion: Luck / Special Move", "カード合成：運・必殺技"),
                tr("Tank Grade Up", "戦車グレードアップ")
            }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int index) { chooseTarget(owner, ROUTES[index]); }
            })
            .setNegativeButton(tr("Return home", "ホームに戻る"), new DialogInterface.OnClickListener() {
                // Leaving the menu either by button or by cancel refreshes the profile so the home
                // screen reflects any upgrades made.
                public void onClick(DialogInterface dialog, int index) { OfflineStory.refreshProfile(); }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) { OfflineStory.refreshProfile(); }
            })
            .show();
    }

    /**
     * Builds a parallel pair of lists, choices and labels, so the tapped index maps back to the
     * owned JSON entry.
     */
    private static void chooseTarget(final Activity owner, final String route) {
        try {
            final JSONObject catalog = OfflineUpgrades.catalogSnapshot();
            final JSONObject inventory = OfflineUpgrades.inventorySnapshot();
            final boolean tank = ROUTES[5].equals(route);
            JSONArray owned = inventory.getJSONArray(tank ? "tanks" : "cards");
            final ArrayList<JSONObject> choices = new ArrayList<JSONObject>();
            final ArrayList<String> labels = new ArrayList<String>();
            for (int i = 0; i < owned.length(); i++) {
                JSONObject item = owned.getJSONObject(i);
                // For tanks no card definition is looked up; def stays null and the condition
                // below short-circuits on tank before def is touched.
                JSONObject def = tank ? null : catalog.getJSONObject("cards").getJSONObject(String.valueOf(item.getInt("card_id")));
                // Cards whose definition has a character_id of zero or less are left out of every
                // card upgrade list.
                if (tank || def.getInt("character_id") > 0) { choices.add(item); labels.add(tank ? tankLabel(catalog, item) : cardLabel(catalog, item)); }
            }
            if (choices.isEmpty()) { message(owner, tr("No owned cards or tanks are available.", "所持しているカードまたは戦車がありません。")); return; }
            new AlertDialog.Builder(owner)
                .setTitle(tr(tank ? "Select tank" : "Select card", tank ? "戦車を選択" : "カードを選択"))
                .setItems(labels.toArray(new String[labels.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        JSONObject selected = choices.get(index);
                        try {
                            // Tanks are addressed by tank_id and cards by base_user_card_id, both
                            // taken from the owned entry's id.
                            JSONObject request = new JSONObject().put(tank ? "tank_id" : "base_user_card_id", selected.getLong("id"));
                            if (tank) {
                                JSONArray parts = new JSONArray();
                                // Required parts are looked up by the tank's type and then by its
                                // current grade as a string key, e.g. tank_id 3 at level 2 reads
                                // tank_parts["3"]["2"]; a missing key throws and lands in the
                                // catch below.
                                JSONArray required = catalog.getJSONObject("tank_parts").getJSONObject(String.valueOf(selected.getInt("tank_id"))).getJSONArray(String.valueOf(selected.getInt("level")));
                                for (int p = 0; p < required.length(); p++) {
                                    JSONObject part = required.getJSONObject(p);
                                    // Entries with item_id 0 are dropped, and each kept part is
                                    // sent with its catalog count under the key value.
                                    if (part.getInt("item_id") != 0) parts.put(new JSONObject().put("item_id", part.getInt("item_id")).put("value", part.getInt("count")));
                                }
                                request.put("item_list", parts); confirm(owner, route, request);
                            } else if (ROUTES[0].equals(route)) chooseMaterials(owner, route, request, selected, new JSONArray());
                            else if (ROUTES[3].equals(route)) chooseSkill(owner, route, request, selected, catalog);
                            else if (ROUTES[4].equals(route)) chooseFusion(owner, route, request, selected, catalog);
                            else confirm(owner, route, request);
                        } catch (Exception e) { message(owner, tr("This entry cannot use the selected upgrade.", "このカードまたは戦車では、この強化を行えません。")); }
                    }
                }).setNegativeButton(tr("Cancel", "キャンセル"), backToMenu(owner)).setOnCancelListener(cancelToMenu(owner)).show();
        } catch (Exception e) {
            message(owner, tr("Upgrade inventory could not be loaded.", "強化用の所持データを読み込めませんでした。"));
        }
    }

    /**
     * Only skill slots 1 and 2 are offered, read from positions 1 and 2 of the card's skill_defs
     * array.
     */
    private static void chooseSkill(final Activity owner, final String route, final JSONObject request, final JSONObject card, JSONObject catalog) throws Exception {
        JSONObject def = catalog.getJSONObject("cards").getJSONObject(String.valueOf(card.getInt("card_id")));
        final ArrayList<Long> actions = new ArrayList<Long>();
        final ArrayList<String> labels = new ArrayList<String>();
        for (int slot = 1; slot < 3; slot++) {
            int skillId = def.getJSONArray("skill_defs").getInt(slot);
            int current = card.getInt("skill_" + slot + "_level");
            // A slot is skipped if it has no skill, its level is below 1, or it already sits at
            // the catalog's skill_level_max.
            if (skillId == 0 || current < 1 || current >= catalog.getJSONObject("limits").getInt("skill_level_max")) continue;
            // The action id for going from level current to current+1 sits at index current-1,
            // e.g. a Lv.2 skill reads actions[1].
            long action = catalog.getJSONObject("skill_defs").getJSONObject(String.valueOf(skillId)).getJSONArray("actions").getLong(current - 1);
            if (action != 0) { actions.add(action); labels.add(tr("Skill ", "スキル ") + slot + "  Lv." + current + " → " + (current + 1)); }
        }
        if (actions.isEmpty()) { message(owner, tr("No skill can be upgraded on this card.", "このカードには強化できるスキルがありません。")); return; }
        new AlertDialog.Builder(owner).setTitle(tr("Select skill", "スキルを選択"))
            .setItems(labels.toArray(new String[labels.size()]), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int index) {
                    // The chosen action id goes into the request as skill_id, and material
                    // selection then starts from an empty list.
                    try { request.put("skill_id", actions.get(index)); chooseMaterials(owner, route, request, card, new JSONArray()); }
                    catch (Exception e) { message(owner, tr("Skill selection failed.", "スキルを選択できませんでした。")); }
                }
            }).setNegativeButton(tr("Cancel", "キャンセル"), backToMenu(owner)).setOnCancelListener(cancelToMenu(owner)).show();
    }

    /**
     * The selected array is treated as read-only here; quantity builds a fresh array and reopens
     * this dialog with it, so each reopen redraws the list with the current checkmarks.
     */
    private static void chooseMaterials(final Activity owner, final String route, final JSONObject request, final JSONObject card, final JSONArray selected) {
        try {
            final JSONObject catalog = OfflineUpgrades.catalogSnapshot();
            final JSONObject inventory = OfflineUpgrades.inventorySnapshot();
            JSONObject cardDef = catalog.getJSONObject("cards").getJSONObject(String.valueOf(card.getInt("card_id")));
            JSONArray owned = inventory.getJSONArray("items");
            final ArrayList<JSONObject> items = new ArrayList<JSONObject>();
            final ArrayList<String> labels = new ArrayList<String>();
            for (int i = 0; i < owned.length(); i++) {
                JSONObject stock = owned.getJSONObject(i), def = catalog.getJSONObject("items").optJSONObject(String.valueOf(stock.getInt("item_id")));
                // Skips unknown items, empty stacks and wrong types; training accepts type 1001
                // and every other caller of this method, skill upgrade, accepts type 1004.
                if (def == null || stock.getInt("value") <= 0 || def.getInt("type") != (ROUTES[0].equals(route) ? 1001 : 1004)) continue;
                // For skill upgrades an item must be attribute 0 or match the card's own
                // attribute.
                if (ROUTES[3].equals(route) && def.getInt("attribute") != 0 && def.getInt("attribute") != cardDef.getInt("attribute")) continue;
                // A copy of the catalog entry is stored with the owned count added, so the shared
                // catalog snapshot is not altered.
                items.add(new JSONObject(def.toString()).put("owned", stock.getInt("value")));
                int uid = stock.getInt("item_id"), quantity = selectedQuantity(selected, uid);
                // Already chosen items get a prefix such as "✓ ×3" so the player sees the running
                // selection.
                labels.add((quantity > 0 ? ("✓ ×" + quantity + "  ") : "") + def.optString(ja() ? "name_ja" : "name_en") + tr("  Owned: ", "  所持：") + stock.getInt("value"));
            }
            if (items.isEmpty()) { message(owner, tr("You do not own any suitable materials yet. Earn them through quests and missions.", "使用できる素材を所持していません。クエストやミッションで集めてください。")); return; }
            final AlertDialog dialog = new AlertDialog.Builder(owner).setTitle(tr("Choose materials", "素材を選択"))
                .setItems(labels.toArray(new String[labels.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface itemDialog, int index) { quantity(owner, route, request, card, selected, items.get(index)); }
                }).setNeutralButton(tr("Review upgrade", "強化内容を確認"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface finishDialog, int ignored) {
                        // The request receives a copy of the selection, so later edits to selected
                        // do not reach a request already sent to confirm.
                        try { request.put("material_item_list", new JSONArray(selected.toString())); confirm(owner, route, request); }
                        catch (Exception e) { message(owner, tr("Select materials first.", "先に素材を選択してください。")); }
                    }
                }).setNegativeButton(tr("Cancel", "キャンセル"), backToMenu(owner)).setOnCancelListener(cancelToMenu(owner)).create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                // Review stays disabled until at least one material has been picked; this must run
                // in onShow because buttons exist only after the dialog is shown.
                public void onShow(DialogInterface shown) { dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(selected.length() > 0); }
            });
            dialog.show();
        } catch (Exception e) { message(owner, tr("Materials could not be loaded.", "素材を読み込めませんでした。")); }
    }

    private static void quantity(final Activity owner, final String route, final JSONObject request, final JSONObject card, final JSONArray selected, final JSONObject item) {
        final EditText amount = new EditText(owner);
        amount.setInputType(InputType.TYPE_CLASS_NUMBER);
        amount.setSingleLine(true);
        int existing = selectedQuantity(selected, item.optInt("uid"));
        // Pre-fills the current quantity for an already chosen item, or 1 for a new one, and
        // selects it so typing replaces it.
        amount.setText(String.valueOf(existing > 0 ? existing : 1));
        amount.selectAll();
        final AlertDialog dialog = new AlertDialog.Builder(owner)
            .setTitle(item.optString(ja() ? "name_ja" : "name_en"))
            .setMessage(tr("Owned: ", "所持：") + item.optInt("owned") + tr("\nEnter 0 to remove this material.", "\n選択を取り消す場合は0を入力してください。"))
            .setView(amount).setPositiveButton(tr("Add", "選択"), null)
            .setNegativeButton(tr("Cancel", "キャンセル"), new DialogInterface.OnClickListener() {
                // Cancel and back both reopen the material list with the unchanged selection.
                public void onClick(DialogInterface ignored, int index) { chooseMaterials(owner, route, request, card, selected); }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface ignored) { chooseMaterials(owner, route, request, card, selected); }
            }).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface shown) { dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        String raw = amount.getText().toString().trim();
                        // Only plain digit strings are accepted; a number too long for a long
                        // makes parseLong throw, which shows the same field error.
                        if (!raw.matches("[0-9]+")) throw new IllegalArgumentException();
                        long value = Long.parseLong(raw);
                        // The upper bound is the owned count captured when the material list was
                        // built.
                        if (value < 0 || value > item.getInt("owned")) throw new IllegalArgumentException();
                        int uid = item.getInt("uid"); JSONArray next = new JSONArray();
                        // Rebuilds the selection without this item's earlier entry, so a new
                        // quantity replaces rather than duplicates it; e.g. [{item_id 5, value 2}]
                        // with 3 entered becomes [{5, 3}], and with 0 becomes [].
                        for (int i = 0; i < selected.length(); i++) if (selected.getJSONObject(i).getInt("item_id") != uid) next.put(selected.getJSONObject(i));
                        if (value > 0) next.put(new JSONObject().put("item_id", uid).put("value", value));
                        dialog.dismiss(); chooseMaterials(owner, route, request, card, next);
                    } catch (Exception e) { amount.setError(tr("Enter a quantity you own.", "所持数以内の数量を入力してください。")); }
                }
            }); }
        });
        dialog.show();
    }

    private static void chooseFusion(final Activity owner, final String route, final JSONObject request, final JSONObject card, JSONObject catalog) throws Exception {
        // Eligible material cards come from OfflineUpgrades for this base card; the empty case
        // stops before a dialog with no rows.
        final JSONArray choices = OfflineUpgrades.fusionMaterials(card.getLong("id"));
        if (choices.length() == 0) { message(owner, tr("No eligible, unlocked and unassigned material cards are owned.", "合成できる未編成・ロック解除済みカードを所持していません。")); return; }
        String[] labels = new String[choices.length()];
        // Tracks the checkbox state alongside the dialog, since the positive handler reads it to
        // collect ids.
        final boolean[] checked = new boolean[choices.length()];
        for (int i = 0; i < labels.length; i++) { JSONObject item = choices.getJSONObject(i); labels[i] = cardLabel(catalog, item) + tr("  Luck ", "  運 ") + item.getInt("luck_level"); }
        new AlertDialog.Builder(owner).setTitle(tr("Cards to consume", "合成する素材カード"))
            .setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
                public void onClick(DialogInterface dialog, int index, boolean value) { checked[index] = value; }
            }).setPositiveButton(tr("Review fusion", "合成内容を確認"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int index) {
                    try {
                        JSONArray ids = new JSONArray();
                        // Ids are gathered in list order; with nothing checked an empty array is
                        // sent and the quote decides whether that is allowed.
                        for (int i = 0; i < checked.length; i++) if (checked[i]) ids.put(choices.getJSONObject(i).getLong("id"));
                        request.put("material_card_ids", ids); confirm(owner, route, request);
                    } catch (Exception e) { message(owner, tr("Card selection failed.", "カードを選択できませんでした。")); }
                }
            }).setNegativeButton(tr("Cancel", "キャンセル"), backToMenu(owner)).setOnCancelListener(cancelToMenu(owner)).show();
    }

    private static void confirm(final Activity owner, final String route, final JSONObject request) {
        // The quote is computed before anything is spent; a response without ok set is shown as an
        // error and the flow stops.
        final JSONObject quote = OfflineUpgrades.quote(route, request);
        if (!quote.optBoolean("ok")) { failure(owner, quote); return; }
        try {
            StringBuilder body = new StringBuilder();
            JSONArray costs = quote.getJSONArray("costs");
            for (int i = 0; i < costs.length(); i++) {
                JSONObject cost = costs.getJSONObject(i);
                // Each cost line shows name, required amount and current stock, e.g. "Coin ×500
                // (owned 1200 )".
                body.append(cost.optString(ja() ? "name_ja" : "name_en")).append(" ×").append(cost.getLong("value"))
                    .append(tr("  (owned ", "  （所持 ")).append(cost.getInt("owned")).append(ja() ? "）" : " )").append("\n");
            }
            // Only fields that differ between the current card and the card on success are listed,
            // as "Level: 30 → 31".
            JSONObject before = quote.optJSONObject("before_card"), after = quote.optJSONObject("after_card_on_success");
            if (before != null && after != null) {
                String[] fields = {"level", "limit_break_level", "luck_level", "extra_attack_level", "skill_1_level", "skill_2_level"};
                for (String field : fields) {
                    if (before.optInt(field) != after.optInt(field)) body.append("\n").append(fieldTitle(field)).append(": ").append(before.optInt(field)).append(" → ").append(after.optInt(field));
                }
                // A changed card_id, as after evolution, adds the label of the resulting card.
                if (before.getInt("card_id") != after.getInt("card_id")) body.append("\n").append(cardLabel(OfflineUpgrades.catalogSnapshot(), after));
            }
            JSONObject tank = quote.optJSONObject("after_tank");
            if (tank != null) body.append("\n").append(tr("New grade: ", "強化後グレード：")).append(tank.getInt("level"));
            // The chance arrives as a fraction and is shown as a percentage with Locale.US so the
            // decimal point is fixed, e.g. 0.125 becomes "12.50%".
            if (ROUTES[3].equals(route)) body.append("\n\n").append(tr("Success chance: ", "成功率：")).append(String.format(Locale.US, "%.2f%%", quote.getDouble("skill_success_chance") * 100)).append(tr("\nMaterials are used even if the skill does not level up.", "\nスキルレベルが上がらなくても素材は消費されます。"));
            if (ROUTES[0].equals(route)) body.append(tr("\n\nAwards the normal training EXP result.", "\n\n通常成功の特訓経験値が得られます。"));
            if (quote.getJSONArray("consumed_cards").length() > 0) body.append("\n\n").append(tr("These material cards will be consumed: ", "次の素材カードが消費されます：")).append(quote.getJSONArray("consumed_cards").length());
            if (quote.optBoolean("finalizes_prior_local_training")) body.append(tr("\n\nThis upgrade finalizes prior local training on this card.", "\n\nこの強化を行うと、このカードのオフライン特訓は元に戻せなくなります。"));
            if (!quote.optBoolean("affordable")) body.append(tr("\n\nYou need more coins or materials.", "\n\nコインまたは素材が不足しています。"));
            final AlertDialog dialog = new AlertDialog.Builder(owner).setTitle(quote.optString(ja() ? "title_ja" : "title_en")).setMessage(body.toString())
                .setPositiveButton(tr("Upgrade", "強化する"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface ignored, int index) { apply(owner, route, request); }
                }).setNegativeButton(tr("Cancel", "キャンセル"), backToMenu(owner)).setOnCancelListener(cancelToMenu(owner)).create();
            // Upgrade stays disabled when the quote says the player cannot pay, while the dialog
            // still shows what is missing.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() { public void onShow(DialogInterface shown) { dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(quote.optBoolean("affordable")); } });
            dialog.show();
        } catch (Exception e) { message(owner, tr("The upgrade quote could not be displayed.", "強化内容を表示できませんでした。")); }
    }

    /**
     * The request sent is the same object that was quoted, so dispatch sees exactly what the
     * player reviewed.
     */
    private static void apply(final Activity owner, final String route, final JSONObject request) {
        final JSONObject result = OfflineUpgrades.dispatch(route, request);
        // Success is a result_code of the string "0"; anything else, including a missing code, is
        // shown through failure.
        if (!"0".equals(result.optString("result_code"))) { failure(owner, result); return; }
        // For skill upgrades the nested insert object's result_code decides between the two
        // outcome messages, because materials are spent either way.
        boolean skillUnchanged = ROUTES[3].equals(route) && result.optJSONObject("insert") != null && result.optJSONObject("insert").optInt("result_code") == 0;
        new AlertDialog.Builder(owner).setTitle(tr(skillUnchanged ? "Skill unchanged" : "Upgrade complete", skillUnchanged ? "スキルレベルは変わりませんでした" : "強化完了"))
            .setMessage(tr(skillUnchanged ? "The materials were used, but the skill did not level up." : "Your inventory has been saved.", skillUnchanged ? "素材は消費されましたが、スキルレベルは上がりませんでした。" : "所持データを保存しました。"))
            .setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) { OfflineStory.refreshProfile(); } })
            .setPositiveButton(tr("Done", "閉じる"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int index) { OfflineStory.refreshProfile(); } }).show();
    }

    /**
     * Builds a row such as "★4 Name  Lv.30  #1234" from the card's catalog rarity and name plus
     * the owned entry's level and id.
     */
    private static String cardLabel(JSONObject catalog, JSONObject item) throws Exception {
        JSONObject def = catalog.getJSONObject("cards").getJSONObject(String.valueOf(item.getInt("card_id")));
        return "★" + def.getInt("rarity") + " " + def.optString(ja() ? "name_ja" : "name_en") + "  Lv." + item.getInt("level") + "  #" + item.getLong("id");
    }

    /**
     * Tank rows use the catalog name for the tank type plus the owned grade and id, e.g. "Name
     * Grade 2  #88".
     */
    private static String tankLabel(JSONObject catalog, JSONObject item) throws Exception {
        return catalog.getJSONObject("tank_names").getJSONObject(String.valueOf(item.getInt("tank_id"))).optString(ja() ? "name_ja" : "name_en") + tr("  Grade ", "  グレード ") + item.getInt("level") + "  #" + item.getLong("id");
    }
    /**
     * Returns the quantity of the first entry matching itemId, or 0 when it is not selected.
     */
    private static int selectedQuantity(JSONArray selected, int itemId) { for (int i = 0; i < selected.length(); i++) { JSONObject item = selected.optJSONObject(i); if (item != null && item.optInt("item_id") == itemId) return item.optInt("value"); } return 0; }
    private static String fieldTitle(String field) {
        // Any field other than the first four falls through to a skill title, numbered 1 only for
        // skill_1_level and 2 otherwise.
        if ("level".equals(field)) return tr("Level", "レベル"); if ("limit_break_level".equals(field)) return tr("Limit Break", "限界突破"); if ("luck_level".equals(field)) return tr("Luck", "運"); if ("extra_attack_level".equals(field)) return tr("Special Move", "必殺技"); return tr("Skill ", "スキル ") + ("skill_1_level".equals(field) ? "1" : "2");
    }

    private static void failure(Activity owner, JSONObject response) {
        // Uses the response's error text in the current language, or a generic message when that
        // key is absent.
        message(owner, response.optString(ja() ? "error_ja" : "error", tr("This upgrade is unavailable.", "この強化は実行できません。")));
    }
    /**
     * Both helpers send the player back to the upgrade menu, which re-runs its session and battle
     * checks.
     */
    private static DialogInterface.OnClickListener backToMenu(final Activity owner) { return new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int index) { show(owner); } }; }
    private static DialogInterface.OnCancelListener cancelToMenu(final Activity owner) { return new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) { show(owner); } }; }
        /**
         * OK refreshes the profile only while a session is ready, so it is skipped when show
         * bailed out before the game started.
         */
        private static void message(Activity owner, String text) { new AlertDialog.Builder(owner).setMessage(text).setPositiveButton("OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int index) { if (OfflineBridge.isSessionReady()) OfflineStory.refreshProfile(); } }).show(); }
}
