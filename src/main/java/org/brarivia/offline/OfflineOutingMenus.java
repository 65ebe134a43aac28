/*
 * Runs the outing feature as a chain of Android alert dialogs built from JSON snapshots and
 * responses supplied by OfflineOutings. show checks the session and the rank gate, then lists each
 * slot plus a rules entry; an empty slot leads through chooseCharacter, chooseDestination and
 * chooseDuration to depart, while an occupied slot goes to showSlot to collect, finish early or
 * cancel. Each request result passes through finish, which either shows the collected rewards or
 * reopens show so the list is rebuilt from a fresh snapshot. Cancel paths in the sub-dialogs
 * reopen the list, while errors and top-level exits go back to the profile screen.
 */
package org.brarivia.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfflineOutingMenus {
    private OfflineOutingMenus() {}

    /**
     * The constant is compared first, so a null language gives false and the English text is used.
     */
    private static boolean ja() { return "ja".equals(OfflineBridge.getLanguage()); }
    private static String tr(String english, String japanese) { return ja() ? japanese : english; }
    /**
     * Refreshes the profile only while the session is ready, so closing a dialog after the session
     * is gone does nothing.
     */
    private static void home() { if (OfflineBridge.isSessionReady()) OfflineStory.refreshProfile(); }

    private static DialogInterface.OnCancelListener homeCancel() {
        return new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) { home(); }
        };
    }

    /**
     * menuClick and menuCancel reopen the outing list, so backing out of a sub-dialog lands on a
     * freshly built menu rather than the home screen.
     */
    private static DialogInterface.OnClickListener menuClick(final Activity activity) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { show(activity); }
        };
    }

    private static DialogInterface.OnCancelListener menuCancel(final Activity activity) {
        return new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) { show(activity); }
        };
    }

    /**
     * Used for errors and blocking messages: both OK and cancel go home instead of back to the
     * menu, so a failed request ends the outing flow.
     */
    private static void alert(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { home(); }
        }).setOnCancelListener(homeCancel()).show();
    }

    /**
     * Shows the rules text and returns to the outing list when dismissed.
     */
    private static void information(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message)
            .setPositiveButton("OK", menuClick(activity)).setOnCancelListener(menuCancel(activity)).show();
    }

    /**
     * Fallback name used when a JSON entry has no localized name; only ids 1 to 5 hit the tables,
     * so index 0 is never read, and an id such as 7 becomes "Character 7".
     */
    private static String characterName(int id) {
        String[] en = {"", "Miho Nishizumi", "Saori Takebe", "Hana Isuzu", "Yukari Akiyama", "Mako Reizei"};
        String[] jp = {"", "西住みほ", "武部沙織", "五十鈴華", "秋山優花里", "冷泉麻子"};
        return id > 0 && id < 6 ? (ja() ? jp[id] : en[id]) : tr("Character ", "キャラクター ") + id;
    }

    /**
     * Entry point of every loop back into the menu; a new snapshot is read on each call, so counts
     * and timers reflect the latest departure or collection.
     */
    public static void show(final Activity activity) {
        if (!OfflineBridge.isSessionReady()) { alert(activity, tr("Start the game first.", "先にゲームを開始してください。")); return; }
        final JSONObject snapshot = OfflineOutings.menuSnapshot();
        if (!snapshot.optBoolean("ok")) { alert(activity, snapshot.optString("error")); return; }
        // For example rank 2 with min_rank 3 shows the unlock dialog instead of the slots.
        if (snapshot.optInt("rank") < snapshot.optInt("min_rank")) {
            new AlertDialog.Builder(activity)
                .setTitle(tr("Outings unlock at rank 3", "おでかけはランク3で解放"))
                .setMessage(tr("Win campaign battles to raise your player rank. Outings earn coins and character Charm while the app is closed.",
                    "メインストーリーの戦闘でプレイヤーランクを上げましょう。アプリを閉じている間もおでかけの時間は進み、コインと乙女力を獲得できます。"))
                .setPositiveButton(tr("Campaign", "メインストーリー"), new ReturnToChaptersListener(activity))
                .setNegativeButton(tr("Return home", "ホームへ"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { OfflineStory.refreshProfile(); }
                })
                .setOnCancelListener(homeCancel()).show();
            return;
        }
        // The label array has one extra entry after the slots for the rules item, so a click index
        // equal to slots.length() identifies it.
        final JSONArray slots = snapshot.optJSONArray("slots");
        String[] slotLabels = new String[slots.length() + 1];
        for (int index = 0; index < slots.length(); ++index) {
            JSONObject slot = slots.optJSONObject(index);
            long remaining = slot.optLong("remaining_seconds");
            // Remaining time is rounded up to whole minutes: 61 seconds gives (61+59)/60 = 2 min,
            // 60 seconds gives 1 min, and exactly 0 shows the slot as ready to collect. A
            // character_id of 0 marks an empty slot.
            slotLabels[index] = tr("Slot ", "枠 ") + slot.optInt("slot_id") + ": " + (slot.optInt("character_id") == 0
                ? tr("Empty — depart", "空き：出発")
                : (slot.optString(ja() ? "name_ja" : "name_en", characterName(slot.optInt("character_id"))) + " — " +
                    (remaining == 0 ? tr("Ready to collect", "帰還済み") : ((remaining + 59) / 60) + tr(" min remaining", "分 残り"))));
        }
        slotLabels[slots.length()] = tr("Rewards & offline rules", "報酬とオフラインの仕様");
        new AlertDialog.Builder(activity)
            .setTitle(tr("Outings", "おでかけ") + "  ·  " + snapshot.optInt("coins") + tr(" coins", "コイン"))
            .setItems(slotLabels, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == slots.length()) information(activity, tr(
                        "Original outing durations, fixed coins, charm, rank rewards and speed-up prices are used. One Amulet triples charm. Timers survive closing the app and restarting the phone. Original random travel loot and destination-specific character bonuses are not recovered.",
                        "元の所要時間、固定コイン、乙女力、ランク報酬、即時帰還の価格を使用します。おまもり1個で乙女力が3倍になります。アプリ終了や端末再起動後も時間は進みます。ランダム報酬とキャラクター別の行き先ボーナスは未復元です。"));
                    else {
                        // Click indexes below slots.length() map directly to slot positions
                        // because the labels were built in the same order.
                        final JSONObject slot = slots.optJSONObject(which);
                        if (slot.optInt("character_id") == 0) chooseCharacter(activity, snapshot, slot.optInt("slot_id"));
                        else showSlot(activity, slot);
                    }
                }
            })
            .setNegativeButton(tr("Return home", "ホームへ"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) { OfflineStory.refreshProfile(); }
            }).setOnCancelListener(homeCancel()).show();
    }

    /**
     * Offers only characters not assigned to any slot, comparing each candidate's character_id
     * with every slot; the inner loop keeps scanning after a match, which leaves the flag
     * unchanged.
     */
    private static void chooseCharacter(final Activity activity, final JSONObject snapshot, final int slotId) {
        final JSONArray characters = snapshot.optJSONArray("characters");
        final JSONArray slots = snapshot.optJSONArray("slots");
        final ArrayList<JSONObject> eligible = new ArrayList<>();
        for (int characterIndex = 0; characterIndex < characters.length(); ++characterIndex) {
            JSONObject candidate = characters.optJSONObject(characterIndex);
            boolean busy = false;
            for (int slotIndex = 0; slotIndex < slots.length(); ++slotIndex)
                if (slots.optJSONObject(slotIndex).optInt("character_id") == candidate.optInt("character_id")) busy = true;
            if (!busy) eligible.add(candidate);
        }
        // With no free character the flow ends through alert, which returns home rather than to
        // the menu.
        if (eligible.isEmpty()) { alert(activity, tr("All owned characters are already on outings.", "所持キャラクターは全員おでかけ中です。")); return; }
        String[] labels = new String[eligible.size()];
        for (int i = 0; i < labels.length; ++i)
            labels[i] = eligible.get(i).optString(ja() ? "name_ja" : "name_en", characterName(eligible.get(i).optInt("character_id"))) +
                "  " + tr("Charm rank ", "乙女力ランク ") + eligible.get(i).optInt("rank");
        new AlertDialog.Builder(activity).setTitle(tr("Choose character", "キャラクターを選択"))
            .setItems(labels, new DialogInterface.OnClickListener() {
                // which indexes the eligible list, which is valid because labels were filled from
                // it in the same order.
                public void onClick(DialogInterface dialog, int which) { chooseDestination(activity, snapshot, slotId, eligible.get(which).optInt("character_id")); }
            }).setNegativeButton(tr("Cancel", "キャンセル"), menuClick(activity)).setOnCancelListener(menuCancel(activity)).show();
    }

    /**
     * Destinations come as a JSON object keyed by id; the keys are sorted as strings, so "10"
     * sorts before "2", and the sorted list is kept so a click index maps back to its key.
     */
    private static void chooseDestination(final Activity activity, final JSONObject snapshot, final int slotId, final int characterId) {
        final JSONObject stages = snapshot.optJSONObject("destinations");
        final ArrayList<String> ids = new ArrayList<>();
        for (Iterator<String> keys = stages.keys(); keys.hasNext();) ids.add(keys.next());
        Collections.sort(ids);
        String[] labels = new String[ids.size()];
        for (int i = 0; i < labels.length; ++i) labels[i] = stages.optJSONObject(ids.get(i)).optString(ja() ? "name_ja" : "name_en");
        new AlertDialog.Builder(activity).setTitle(tr("Destination", "行き先"))
            .setItems(labels, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    chooseDuration(activity, snapshot, slotId, characterId, stages.optJSONObject(ids.get(which)));
                }
            }).setNegativeButton(tr("Cancel", "キャンセル"), menuClick(activity)).setOnCancelListener(menuCancel(activity)).show();
    }

    private static void chooseDuration(final Activity activity, final JSONObject snapshot, final int slotId, final int characterId, final JSONObject destination) {
        // Always offers five tiers, reading entry i of the parallel minutes, coins and charm
        // arrays; a missing entry reads as 0 through optInt.
        String[] labels = new String[5];
        for (int i = 0; i < labels.length; ++i) labels[i] = destination.optJSONArray("minutes").optInt(i) + tr(" min", "分") + "  ·  " +
            destination.optJSONArray("coins").optInt(i) + tr(" coins + ", "コイン ＋ ") + destination.optJSONArray("charm").optInt(i) + tr(" charm", "乙女力");
        new AlertDialog.Builder(activity).setTitle(destination.optString(ja() ? "name_ja" : "name_en"))
            .setItems(labels, new DialogInterface.OnClickListener() {
                // The tier index chosen here is captured and sent later as cost_time_slotno.
                public void onClick(DialogInterface dialog, final int which) {
                    // The dialog is created rather than shown directly so that its neutral button
                    // can be reached in the show listener; the button does not exist until the
                    // dialog is shown.
                    final AlertDialog amuletDialog = new AlertDialog.Builder(activity)
                        .setTitle(tr("Use one Amulet?", "おまもりを使いますか？"))
                        .setMessage(tr("Owned: ", "所持：") + snapshot.optInt("amulets") + "\n" +
                            tr("An Amulet triples the outing's charm reward.", "おまもり1個で獲得乙女力が3倍になります。"))
                        .setPositiveButton(tr("Depart normally", "通常出発"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface innerDialog, int innerWhich) {
                                depart(activity, slotId, characterId, destination.optInt("uid"), which, false);
                            }
                        })
                        .setNeutralButton(tr("Use 1 & depart", "1個使って出発"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface innerDialog, int innerWhich) {
                                depart(activity, slotId, characterId, destination.optInt("uid"), which, true);
                            }
                        })
                        .setNegativeButton(tr("Cancel", "キャンセル"), menuClick(activity)).setOnCancelListener(menuCancel(activity)).create();
                    // The Amulet button is only usable when at least one Amulet is owned.
                    amuletDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        // The amulet count comes from the snapshot taken when the menu opened, not
                        // from a new request.
                        public void onShow(DialogInterface dialog) { amuletDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(snapshot.optInt("amulets") > 0); }
                    });
                    amuletDialog.show();
                }
            }).setNegativeButton(tr("Cancel", "キャンセル"), menuClick(activity)).setOnCancelListener(menuCancel(activity)).show();
    }

    /**
     * JSONObject.put can throw, so building the request and dispatching share one handler that
     * reports the message through alert. On success finish is called with collected false, which
     * reopens the menu.
     */
    private static void depart(Activity activity, int slotId, int characterId, int stageUid, int timeSlot, boolean useAmulet) {
        try {
            JSONObject response = OfflineOutings.dispatch("/api/goout/departure", new JSONObject()
                .put("slot_id", slotId).put("character_id", characterId).put("stage_id", stageUid)
                .put("cost_time_slotno", timeSlot).put("use_item", useAmulet));
            finish(activity, response, false);
        } catch (Exception exception) { alert(activity, exception.getMessage()); }
    }

    private static void showSlot(final Activity activity, final JSONObject slot) {
        // A finished outing is collected at once with no confirmation step, and passes collected
        // true so finish shows the reward summary.
        if (slot.optLong("remaining_seconds") == 0) {
            try { finish(activity, OfflineOutings.dispatch("/api/goout/result", new JSONObject().put("slot_id", slot.optInt("slot_id"))), true); }
            catch (Exception exception) { alert(activity, exception.getMessage()); }
            return;
        }
        // Action 0 is the early finish and action 1 the cancel; the confirm step below relies on
        // this order when it derives force from which == 0.
        final String[] actions = {tr("Finish now — ", "即時帰還：") + slot.optInt("finish_cost") + tr(" Free Rainbow Coins", "無償虹コイン"),
            tr("Cancel outing", "おでかけを中止")};
        new AlertDialog.Builder(activity)
            .setTitle(slot.optString(ja() ? "name_ja" : "name_en", characterName(slot.optInt("character_id"))))
            .setItems(actions, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    final boolean force = which == 0;
                    new AlertDialog.Builder(activity).setMessage(force
                        ? tr("Spend Free Rainbow Coins and finish this outing?", "無償虹コインを消費して即時帰還しますか？")
                        : tr("Cancel without rewards? A consumed Amulet is not refunded.", "報酬なしで中止しますか？消費したおまもりは返却されません。"))
                        .setPositiveButton(tr("Confirm", "決定"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface innerDialog, int innerWhich) {
                                try {
                                    // The endpoint is picked from the same force flag that chose
                                    // the confirmation text, so the request matches what the user
                                    // confirmed.
                                    JSONObject response = OfflineOutings.dispatch(force ? "/api/goout/force" : "/api/goout/cancel",
                                        new JSONObject().put("slot_id", slot.optInt("slot_id")));
                                    finish(activity, response, false);
                                } catch (Exception exception) { alert(activity, exception.getMessage()); }
                            }
                        }).setNegativeButton(tr("Cancel", "キャンセル"), menuClick(activity)).setOnCancelListener(menuCancel(activity)).show();
                }
            }).setNegativeButton(tr("Back", "戻る"), menuClick(activity)).setOnCancelListener(menuCancel(activity)).show();
    }

    /**
     * A response without ok goes to alert and home. The reward summary appears only for a
     * collection whose response carries offline_rewards; every other success reopens the menu.
     * Rank rewards are shown only as a count of the returned array.
     */
    private static void finish(Activity activity, JSONObject response, boolean collected) {
        if (!response.optBoolean("ok")) { alert(activity, response.optString("error")); return; }
        JSONObject rewards = response.optJSONObject("offline_rewards");
        if (collected && rewards != null) {
            new AlertDialog.Builder(activity).setTitle(tr("Outing complete", "おでかけ完了"))
                .setMessage("+" + rewards.optInt("coins") + tr(" coins", "コイン") + "\n+" + rewards.optInt("charm") + tr(" charm", "乙女力") +
                    "\n" + tr("Rank rewards: ", "ランク報酬：") + rewards.optJSONArray("rank_rewards").length())
                .setPositiveButton(tr("Return home", "ホームへ"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { OfflineStory.refreshProfile(); }
                }).setOnCancelListener(homeCancel()).show();
        } else show(activity);
    }
}
