/*
 * Builds the offline game's Android dialog menus for the one-time starter card choice, missions,
 * presents and the item inventory. The menus read JSON snapshots from the local-state helpers and
 * write back only through OfflineOnboarding.complete and OfflineMissions.claimPresents. Each of
 * the four public entry points first checks that the session is ready. Back and cancel actions
 * either reopen a parent menu, which rebuilds it from a fresh snapshot, or go home, which
 * refreshes the profile. Child dialogs act on the arrays captured when their parent list was
 * shown, and every visible string is picked in English or Japanese when its dialog is built.
 */
package org.brarivia.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Mission, present, starter and inventory menus backed by local state. */
public final class OfflineProgressMenus {
    /**
     * Only static methods are used; no instance is ever created.
     */
    private OfflineProgressMenus() {
    }

    /**
     * Compares the bridge language with "ja" on each call, so any other value, including null,
     * gives English.
     */
    private static boolean ja() {
        return "ja".equals(OfflineBridge.getLanguage());
    }

    /**
     * Resolves the language each time a string is needed, so a language change shows up in the
     * next dialog that is built rather than in open ones.
     */
    private static String tr(String english, String japanese) {
        return ja() ? japanese : english;
    }

    /**
     * The shared end of every "go home" path; when the session is not ready, dismissing a dialog
     * does nothing more.
     */
    private static void home() {
        if (OfflineBridge.isSessionReady()) {
            OfflineStory.refreshProfile();
        }
    }

    /**
     * Cancel (back key or outside tap) takes the same home path as the home buttons, so a
     * dismissed menu still refreshes the profile.
     */
    private static DialogInterface.OnCancelListener homeCancel() {
        return new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                home();
            }
        };
    }

    /**
     * Button counterpart of homeCancel; the `which` index is ignored because every button that
     * uses it means "return home".
     */
    private static DialogInterface.OnClickListener homeClick() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                home();
            }
        };
    }

    /**
     * Single-button message dialog; both OK and cancel go through home(), so every error shown
     * here ends on the home path.
     */
    private static void alert(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("OK", homeClick())
                .setOnCancelListener(homeCancel())
                .show();
    }

    /**
     * Shows a localized warning and returns false when the session is not ready; each caller must
     * return at once on false so no snapshot is read before the game has started.
     */
    private static boolean ready(final Activity activity) {
        if (OfflineBridge.isSessionReady()) {
            return true;
        }
        alert(activity, tr(
                "Start the game first.",
                "先にゲームを開始してください。"));
        return false;
    }

    /**
     * Chooses among three outcomes from one onboarding snapshot: an error alert when "ok" is
     * false, a summary with links when "completed" is true, and otherwise the offer to pick a
     * starter.
     */
    public static void showStarter(final Activity activity) {
        if (!ready(activity)) {
            return;
        }
        final JSONObject snapshot = OfflineOnboarding.menuSnapshot();
        if (!snapshot.optBoolean("ok")) {
            alert(activity, snapshot.optString("error"));
            return;
        }
        // The completed branch points the player to missions or formation instead of offering the
        // choice again, which keeps the selection one-time from this menu.
        if (snapshot.optBoolean("completed")) {
            new AlertDialog.Builder(activity)
                    .setTitle(tr(
                            "Offline starter setup complete",
                            "オフラインの初期設定は完了済みです"))
                    .setMessage(tr(
                            "Your starter is saved. Claim earned mission rewards from Presents, train using materials and coins, then continue the campaign. Outings unlock at player rank 3.",
                            "選んだカードは保存されています。プレゼントからミッション報酬を受け取り、素材とコインで特訓してメインストーリーを進めましょう。おでかけはプレイヤーランク3で解放されます。"))
                    .setPositiveButton(tr(
                            "Missions & presents",
                            "ミッションとプレゼント"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showMissions(activity);
                        }
                    })
                    .setNeutralButton(tr("Formation", "部隊編成"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            OfflineMenus.showDecks(activity);
                        }
                    })
                    .setNegativeButton(tr("Return home", "ホームへ"), homeClick())
                    .setOnCancelListener(homeCancel())
                    .show();
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(tr(
                        "Choose your offline starter",
                        "オフラインの初期カード選択"))
                .setMessage(tr(
                        "The original server's starter draw is lost. This local replacement lets you choose one verified 5★ card at Lv.1 and place her in command of Deck 1. Your existing cards and campaign progress are kept. This choice is available once.",
                        "元のサーバーの初期ガチャは失われています。代わりにローカル機能で、復元済みの★5カード1枚をLv.1で選び、部隊1の隊長に設定できます。所持カードと進行状況は保持されます。選択は一度だけです。"))
                .setPositiveButton(tr("Choose starter", "カードを選択"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes the "choices" array from the snapshot taken when this dialog was
                        // built; the list is not re-read before choosing.
                        chooseStarter(activity, snapshot.optJSONArray("choices"));
                    }
                })
                .setNeutralButton(tr("Read original guide", "元のガイドを読む"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OfflineGuide.show(activity);
                    }
                })
                .setNegativeButton(tr("Return home", "ホームへ"), homeClick())
                .setOnCancelListener(homeCancel())
                .show();
    }

    /**
     * Builds one label per choice from its "meta" name in the current language, plus a fixed
     * rarity and level suffix. Labels keep the order of the choices array, so a tapped row index
     * maps straight back to its choice. For example, with three choices a tap on row 1 selects
     * choices[1].
     */
    private static void chooseStarter(final Activity activity, final JSONArray choices) {
        int count = choices.length();
        String[] labels = new String[count];
        for (int index = 0; index < count; index++) {
            JSONObject choice = choices.optJSONObject(index);
            JSONObject meta = choice.optJSONObject("meta");
            labels[index] =
                    meta.optString(ja() ? "name_ja" : "name_en")
                            + "  5★  Lv.1";
        }
        new AlertDialog.Builder(activity)
                .setTitle(tr(
                        "One-time starter selection",
                        "一度限りの初期カード選択"))
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // `which` indexes choices directly because the labels above were built in
                        // the same order.
                        final JSONObject choice = choices.optJSONObject(which);
                        new AlertDialog.Builder(activity)
                                .setTitle(choice.optJSONObject("meta").optString(
                                        ja() ? "name_ja" : "name_en"))
                                .setMessage(tr(
                                        "Choose this card and make her the leader of Deck 1? Your previous leader remains owned.",
                                        "このカードを選び、部隊1の隊長にしますか？現在の隊長カードも所持したままです。"))
                                .setPositiveButton(tr(
                                        "Choose & return home",
                                        "選択してホームへ"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog2, int which2) {
                                        // Sends the chosen card_id to the onboarding store. On
                                        // success the profile is refreshed and no dialog follows;
                                        // on failure the error alert leads home through alert().
                                        JSONObject result = OfflineOnboarding.complete(
                                                choice.optInt("card_id"), true);
                                        if (result.optBoolean("ok")) {
                                            OfflineStory.refreshProfile();
                                        } else {
                                            alert(activity, result.optString("error"));
                                        }
                                    }
                                })
                                .setNegativeButton(tr("Cancel", "キャンセル"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog2, int which2) {
                                        // Returning to the list reuses the same captured choices
                                        // array instead of taking a new snapshot.
                                        chooseStarter(activity, choices);
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog2) {
                                        chooseStarter(activity, choices);
                                    }
                                })
                                .show();
                    }
                })
                .setNegativeButton(tr("Cancel", "キャンセル"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Leaving the list goes back through showStarter, which re-reads the
                        // onboarding snapshot and re-checks readiness.
                        showStarter(activity);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showStarter(activity);
                    }
                })
                .show();
    }

    /**
     * Lists the presents count as row 0 and one row per mission after it, so a tapped row is one
     * higher than its mission index. For example, with two missions there are three rows, and
     * tapping row 2 opens missions[1].
     */
    public static void showMissions(final Activity activity) {
        if (!ready(activity)) {
            return;
        }
        final JSONObject snapshot = OfflineMissions.menuSnapshot();
        if (!snapshot.optBoolean("available")) {
            // Uses the snapshot's own error text when present, and otherwise a localized default,
            // so the alert is never blank here.
            alert(activity, snapshot.optString("error", tr(
                    "Mission data unavailable.",
                    "ミッションデータがありません。")));
            return;
        }
        final JSONArray missions = snapshot.optJSONArray("missions");
        final JSONArray presents = snapshot.optJSONArray("presents");
        ArrayList<String> labels = new ArrayList<String>();
        // Only the number of unclaimed presents is shown here; the present list itself is re-read
        // when showPresents opens.
        labels.add(tr("Presents — ", "プレゼント：") + presents.length());
        for (int i = 0; i < missions.length(); i++) {
            JSONObject mission = missions.optJSONObject(i);
            // Each row reads as title, count slash target, then the reward on a second line. For
            // example, a mission at 3 of 10 paying 5 of an item shows "Title  3 / 10" above
            // "ItemName ×5".
            labels.add(mission.optString(ja() ? "title_ja" : "title_en") + "  "
                    + mission.optLong("count") + " / " + mission.optLong("target")
                    + "\n" + rewardLabel(mission.optJSONObject("reward")));
        }
        new AlertDialog.Builder(activity)
                .setTitle(tr("Missions & presents", "ミッションとプレゼント"))
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Row 0 is the presents entry and has no mission behind it, so it is
                        // handled before the which - 1 lookup.
                        if (which == 0) {
                            showPresents(activity);
                            return;
                        }
                        final JSONObject mission = missions.optJSONObject(which - 1);
                        new AlertDialog.Builder(activity)
                                .setTitle(mission.optString(ja() ? "title_ja" : "title_en"))
                                .setMessage(mission.optLong("count") + " / "
                                        + mission.optLong("target") + "\n"
                                        + rewardLabel(mission.optJSONObject("reward")) + "\n\n"
                                        + tr("Completed milestones are delivered to Presents. Each reward can be claimed once.", "条件を達成した報酬はプレゼントに届きます。同じ報酬は一度だけ受け取れます。"))
                                .setPositiveButton(tr("Presents", "プレゼント"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog2, int which2) {
                                        showPresents(activity);
                                    }
                                })
                                .setNegativeButton(tr("Back", "戻る"), missionsClick(activity))
                                .setOnCancelListener(missionsCancel(activity))
                                .show();
                    }
                })
                .setNegativeButton(tr("Return home", "ホームへ"), homeClick())
                .setOnCancelListener(homeCancel())
                .show();
    }

    /**
     * Reopens the missions list, which takes a new snapshot, so counts reflect any claims made
     * meanwhile.
     */
    private static DialogInterface.OnClickListener missionsClick(final Activity activity) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showMissions(activity);
            }
        };
    }

    /**
     * Cancel variant of missionsClick, used so the back key also returns to the missions list.
     */
    private static DialogInterface.OnCancelListener missionsCancel(final Activity activity) {
        return new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showMissions(activity);
            }
        };
    }

    /**
     * Re-reads the mission snapshot instead of reusing the caller's, so the list shows only
     * presents that are still unclaimed after earlier claims.
     */
    public static void showPresents(final Activity activity) {
        if (!ready(activity)) {
            return;
        }
        JSONObject snapshot = OfflineMissions.menuSnapshot();
        final JSONArray presents = snapshot.optJSONArray("presents");
        // The null check covers a snapshot without a presents array; the alert then shows the
        // snapshot's error text, which may be empty.
        if (!snapshot.optBoolean("available") || presents == null) {
            alert(activity, snapshot.optString("error"));
            return;
        }
        // An empty but valid list gets a hint instead of an empty picker.
        if (presents.length() == 0) {
            alert(activity, tr(
                    "No unclaimed presents. Continue missions to earn rewards.",
                    "未受取のプレゼントはありません。ミッションを進めて報酬を獲得しましょう。"));
            return;
        }
        String[] labels = new String[presents.length()];
        for (int index = 0; index < labels.length; index++) {
            // Labels come from each present's "content" object; the row order matches the presents
            // array so `which` finds the same present.
            labels[index] = rewardLabel(presents.optJSONObject(index).optJSONObject("content"));
        }
        new AlertDialog.Builder(activity)
                .setTitle(tr("Presents", "プレゼント") + " (" + presents.length() + ")")
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final JSONObject present = presents.optJSONObject(which);
                        new AlertDialog.Builder(activity)
                                .setMessage(rewardLabel(present.optJSONObject("content")))
                                .setPositiveButton(tr("Claim", "受け取る"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog2, int which2) {
                                        // A single claim is wrapped in a one-element id array so
                                        // it shares the claim path with "Claim all".
                                        claim(activity, new long[]{present.optLong("id")});
                                    }
                                })
                                .setNegativeButton(tr("Cancel", "キャンセル"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog2, int which2) {
                                        showPresents(activity);
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog2) {
                                        showPresents(activity);
                                    }
                                })
                                .show();
                    }
                })
                .setPositiveButton(tr("Claim all", "すべて受け取る"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Collects the id of every present captured when this list was built, in
                        // display order, and claims them in one call.
                        long[] ids = new long[presents.length()];
                        for (int index = 0; index < ids.length; index++) {
                            ids[index] = presents.optJSONObject(index).optLong("id");
                        }
                        claim(activity, ids);
                    }
                })
                .setNegativeButton(tr("Back to missions", "ミッションへ戻る"), missionsClick(activity))
                .setOnCancelListener(missionsCancel(activity))
                .show();
    }

    /**
     * Treats result_code "0" as success. Otherwise it shows the first available text: "error",
     * then "detail", then a localized default. On success it may warn about overflow and then
     * refreshes the profile. AlertDialog.show does not block, so the refresh runs right away, and
     * the warning's OK runs home() again when dismissed.
     */
    private static void claim(final Activity activity, long[] ids) {
        JSONObject result = OfflineMissions.claimPresents(ids);
        if (!"0".equals(result.optString("result_code"))) {
            alert(activity, result.optString("error", result.optString(
                    "detail", tr(
                            "Reward could not be claimed.",
                            "報酬を受け取れませんでした。"))));
            return;
        }
        // "respace" may be absent, and its absence is tested before it is read; only a non-empty
        // over_ids list triggers the inventory-full warning.
        JSONArray over = result.optJSONObject("respace") == null
                ? null : result.optJSONObject("respace").optJSONArray("over_ids");
        if (over != null && over.length() > 0) {
            alert(activity, tr(
                    "Some rewards remain in Presents because inventory is full.",
                    "所持上限のため、一部の報酬はプレゼントに残っています。"));
        }
        OfflineStory.refreshProfile();
    }

    /**
     * Turns a reward object into "name ×num". Groups 1, 3 and 4 look up a name under the catalog's
     * "items", "cards" and "tank_names" sections, keyed by the id as a string. Groups 2, 5, 6 and
     * 7 use fixed names, and any other group becomes "Reward id". A null reward gives an empty
     * string. Missing numbers read as 0 through optInt.
     */
    private static String rewardLabel(JSONObject reward) {
        if (reward == null) {
            return "";
        }
        int group = reward.optInt("group");
        int id = reward.optInt("id");
        int num = reward.optInt("num");
        String name = "";
        try {
            // The catalog snapshot is requested again for every label, so building a long list
            // calls it once per row.
            JSONObject catalog = OfflineUpgrades.catalogSnapshot();
            JSONObject entry = null;
            if (group == 1) {
                entry = catalog.getJSONObject("items").optJSONObject(String.valueOf(id));
            } else if (group == 3) {
                entry = catalog.getJSONObject("cards").optJSONObject(String.valueOf(id));
            } else if (group == 4) {
                entry = catalog.getJSONObject("tank_names").optJSONObject(String.valueOf(id));
            }
            if (entry != null) {
                name = entry.optString(ja() ? "name_ja" : "name_en");
            }
        } catch (Exception ignored) {
            // A missing catalogue section falls back to the generic label below.
        }
        // An empty name covers a missing catalog entry, an entry without a name field in this
        // language, or a caught exception. For example, group 1 with id 12 and num 3 and no
        // catalog entry yields "Reward 12 ×3".
        if (name.length() == 0) {
            if (group == 2) {
                name = tr("Free Rainbow Coins", "無償虹コイン");
            } else if (group == 6) {
                name = tr("Hairstyle", "髪型");
            } else if (group == 7) {
                name = tr("Outfit", "衣装");
            } else if (group == 5) {
                name = tr("Character story", "キャラクターストーリー");
            } else {
                name = tr("Reward ", "報酬 ") + id;
            }
        }
        return name + " ×" + num;
    }

    /**
     * Lists every inventory row with a positive count as "name ×count", one per line, taking names
     * from the catalog's items section. An unknown id is shown as "Item id". Any JSON lookup
     * failure from the get calls is caught and shown as an alert.
     */
    public static void showInventory(final Activity activity) {
        if (!ready(activity)) {
            return;
        }
        try {
            JSONObject catalog = OfflineUpgrades.catalogSnapshot();
            JSONObject inventory = OfflineUpgrades.inventorySnapshot();
            JSONArray rows = inventory.getJSONArray("items");
            StringBuilder text = new StringBuilder();
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.getJSONObject(index);
                int count = row.getInt("value");
                // Rows with zero or negative counts are skipped, so used-up materials don't
                // appear.
                if (count <= 0) {
                    continue;
                }
                JSONObject item = catalog.getJSONObject("items")
                        .optJSONObject(String.valueOf(row.getInt("item_id")));
                String name = item == null
                        ? tr("Item ", "アイテム ") + row.getInt("item_id")
                        : item.optString(ja() ? "name_ja" : "name_en");
                text.append(name).append(" ×").append(count).append('\n');
            }
            // Empty text after filtering means no row had a positive count, so a hint replaces the
            // blank message.
            if (text.length() == 0) {
                text.append(tr(
                        "No materials yet. Earn them from campaign battles, missions and outings.",
                        "素材はまだありません。メインストーリー、ミッション、おでかけで獲得できます。"));
            }
            new AlertDialog.Builder(activity)
                    .setTitle(tr("Items & materials", "アイテムと素材"))
                    .setMessage(text.toString())
                    .setPositiveButton(tr("Upgrades", "強化"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            OfflineUpgradeMenus.show(activity);
                        }
                    })
                    .setNegativeButton(tr("Return home", "ホームへ"), homeClick())
                    .setOnCancelListener(homeCancel())
                    .show();
        } catch (Exception exception) {
            // The exception message goes through alert(), so even a failed inventory read ends on
            // the home path.
            alert(activity, exception.getMessage());
        }
    }
}
