/*
 * Builds the offline-play menu tree from native AlertDialog lists, with English or Japanese text
 * chosen from OfflineBridge.getLanguage. Each list is drawn from a JSON snapshot returned by
 * OfflineBattle. Picks either open another dialog here or hand off to OfflineStory and the other
 * Offline*Menus classes. Edits go through OfflineBattle calls that return JSON with "ok" and
 * "error". A failure shows an alert; a success either reopens the parent list, which rereads the
 * snapshot, or calls OfflineStory.refreshProfile. roster gates the formation, training, collection
 * and owned-card screens on a ready session with no pending battle, and the labels field caches
 * chapter text read once from an app asset.
 */
package org.brarivia.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native dialog menus for offline play.
 */
public final class OfflineMenus {
    /**
     * Parsed contents of offline-ui-labels.json, lazily filled by message. After the first call it
     * is never null again: it holds either the parsed asset or an empty object when reading or
     * parsing failed.
     */
    private static JSONObject labels;

    /**
     * All members are static, so the private constructor keeps the class from being instantiated.
     */
    private OfflineMenus() {}

    /**
     * Only the exact code "ja" selects Japanese; null or any other language falls back to English.
     */
    private static boolean ja() {
        return "ja".equals(OfflineBridge.getLanguage());
    }

    /**
     * The language is reread on every call, so a change takes effect in the next dialog built,
     * while dialogs already on screen keep their text.
     */
    private static String tr(String en, String jp) {
        return ja() ? jp : en;
    }

    /**
     * Top-level offline menu. The position of each item in the array is the "which" value tested
     * in onClick, so inserting or reordering an item means renumbering every branch below.
     */
    public static void show(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(tr("Offline play", "オフライン"))
                .setItems(new String[] {
                        tr("Campaign", "メインストーリー"),
                        tr("Story archive", "ストーリーアーカイブ"),
                        tr("Formation", "部隊編成"),
                        tr("Upgrades", "強化"),
                        tr("Missions & presents", "ミッションとプレゼント"),
                        tr("Outings", "おでかけ"),
                        tr("Items & materials", "アイテムと素材"),
                        tr("Card draw (local rules)", "カードガシャ（ローカル仕様）"),
                        tr("Offline starter setup", "オフラインの初期設定"),
                        tr("Tutorial guide", "ガイド"),
                        tr("Local preservation extras", "ローカル復元機能")
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Indices 0 to 9 map one-to-one to the items above; the final else handles
                        // index 10, the extras entry.
                        if (which == 0) {
                            showChapters(activity);
                        } else if (which == 1) {
                            OfflineStory.showLibrary(activity);
                        } else if (which == 2) {
                            showDecks(activity);
                        } else if (which == 3) {
                            OfflineUpgradeMenus.show(activity);
                        } else if (which == 4) {
                            OfflineProgressMenus.showMissions(activity);
                        } else if (which == 5) {
                            OfflineOutingMenus.show(activity);
                        } else if (which == 6) {
                            OfflineProgressMenus.showInventory(activity);
                        } else if (which == 7) {
                            OfflineGachaMenus.show(activity);
                        } else if (which == 8) {
                            OfflineProgressMenus.showStarter(activity);
                        } else if (which == 9) {
                            OfflineGuide.show(activity);
                        } else {
                            showExtras(activity);
                        }
                    }
                })
                .setNegativeButton(tr("Close", "閉じる"), null)
                .show();
    }

    /** Optional local preservation features kept out of the core home menu. */
    private static void showExtras(final Activity activity) {
        // Two-item submenu: index 0 opens training, and any other index (only 1 exists) opens the
        // recovered collection.
        new AlertDialog.Builder(activity)
                .setTitle(tr("Local preservation extras", "ローカル復元機能"))
                .setItems(new String[] {
                        tr("Offline training (no material costs)",
                                "オフライン育成（素材不要）"),
                        tr("Recovered collection (local)",
                                "復元コレクション（ローカル）")
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) showTraining(activity);
                        else showCollection(activity);
                    }
                })
                .setNegativeButton(tr("Close", "閉じる"), null)
                .show();
    }

    /**
     * Returns the localized text for a numeric message id, or "" when the id or language entry is
     * absent. The asset is keyed by the decimal id string, each value holding "en" and "ja"
     * strings, so id 1203 reads labels["1203"]["ja"] or ["en"].
     */
    private static String message(Activity activity, int id) {
        if (labels == null) {
            try {
                // Runs only on the first call; every later call reuses the cached object.
                InputStream in = activity.getAssets().open("offline-ui-labels.json");
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // Copies the whole stream into memory in 8 KB chunks until read returns -1 at
                    // end of stream.
                    for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
                    // Decodes explicitly as UTF-8 so Japanese labels do not depend on the platform
                    // default charset.
                    labels = new JSONObject(new String(out.toByteArray(),
                            Charset.forName("UTF-8")));
                } finally {
                    // Closes the asset even when JSON parsing throws, before the outer catch runs.
                    in.close();
                }
            } catch (Exception e) {
                // Any read or parse failure caches an empty object, so the asset is not retried
                // and every lookup yields "".
                labels = new JSONObject();
            }
        }
        // Callers pass optInt results, so a chapter with no message id field looks up key "0".
        JSONObject label = labels.optJSONObject(Integer.toString(id));
        // optJSONObject returns null for a missing key or a non-object value; both cases give "".
        return label == null ? "" : label.optString(ja() ? "ja" : "en", "");
    }

    /**
     * Lists campaign chapters from OfflineBattle.menuSnapshot and passes an unlocked pick to
     * chooseDifficulty. It stops with a hint when the session is not ready or the snapshot reports
     * no campaign data.
     */
    public static void showChapters(final Activity activity) {
        if (!OfflineBridge.isSessionReady()) {
            new AlertDialog.Builder(activity)
                    .setMessage(tr("Start the game before selecting a campaign chapter.",
                            "ゲーム開始後に章を選択してください。"))
                    .setPositiveButton("OK", null).show();
            return;
        }
        try {
            // getJSONArray and getJSONObject below throw on missing or mistyped fields; the catch
            // at the end turns that into an error alert.
            JSONObject snapshot = OfflineBattle.menuSnapshot();
            if (!snapshot.optBoolean("available")) {
                new AlertDialog.Builder(activity)
                        .setMessage(tr("Campaign data is not available on this installation.",
                                "この端末にはキャンペーンデータがありません。"))
                        .setPositiveButton("OK", null).show();
                return;
            }
            final JSONArray chapters = snapshot.getJSONArray("chapters");
            String[] titles = new String[chapters.length()];
            for (int i = 0; i < titles.length; i++) {
                JSONObject chapter = chapters.getJSONObject(i);
                // Both parts come from the label asset; an unknown id yields "", which the next
                // check replaces for the index part only.
                String index = message(activity, chapter.optInt("index_message_id"));
                String title = message(activity, chapter.optInt("title_message_id"));
                if (index.length() == 0) {
                    // Fallback when the asset has no index label: chapter id 3 becomes "Chapter 3"
                    // in English or "第3" in Japanese.
                    index = tr("Chapter ", "第") + chapter.optInt("id");
                }
                // Row format: lock marker, index, two spaces, title, then the clear count in
                // brackets. A locked chapter 3 titled T with two clears reads "🔒 Chapter 3  T
                // (2)".
                titles[i] = (chapter.optBoolean("locked") ? "🔒 " : "") + index + "  " + title
                        + "  (" + chapter.optInt("clear_count") + ")";
            }
            new AlertDialog.Builder(activity)
                    .setTitle(tr("Select chapter", "章を選択"))
                    .setItems(titles, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The chapters array captured when the list was built is reused here,
                            // so the lock flag reflects that snapshot; optJSONObject guards an
                            // out-of-range index with null.
                            JSONObject chapter = chapters.optJSONObject(which);
                            if (chapter == null) return;
                            // Locked chapters stay in the list but only explain how to unlock
                            // them.
                            if (chapter.optBoolean("locked")) {
                                new AlertDialog.Builder(activity)
                                        .setMessage(tr("Complete the preceding chapter to unlock this chapter.",
                                                "前の章をクリアすると解放されます。"))
                                        .setPositiveButton("OK", null).show();
                            } else {
                                chooseDifficulty(activity, chapter);
                            }
                        }
                    })
                    .setNegativeButton(tr("Close", "閉じる"), null).show();
        } catch (Exception e) {
            // Any exception, including JSON parse errors from the snapshot, is shown with its
            // message appended to the localized prefix.
            new AlertDialog.Builder(activity)
                    .setMessage(tr("Cannot read local campaign progress: ",
                            "キャンペーン情報を読み込めません：") + e.getMessage())
                    .setPositiveButton("OK", null).show();
        }
    }

    /**
     * Offers Normal (index 0) and Hard (index 1) for one chapter. Only Hard shows a lock marker in
     * the list, but both locks are checked when an item is clicked.
     */
    private static void chooseDifficulty(final Activity activity,
                                         final JSONObject chapter) {
        String[] items = {
                tr("Normal", "ノーマル"),
                tr("Hard", "ハード") + (chapter.optBoolean("hard_locked") ? " 🔒" : "")
        };
        new AlertDialog.Builder(activity)
                .setTitle(tr("Difficulty", "難易度"))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Maps the clicked index to its lock flag: 0 checks "normal_locked" and 1
                        // checks "hard_locked".
                        String key = which == 0 ? "normal_locked" : "hard_locked";
                        if (chapter.optBoolean(key)) {
                            new AlertDialog.Builder(activity)
                                    .setMessage(tr("Clear the required earlier stages first.",
                                            "必要なステージを先にクリアしてください。"))
                                    .setPositiveButton("OK", null).show();
                        } else {
                            // The difficulty reaches OfflineStory as the raw list index: 0 for
                            // Normal, 1 for Hard.
                            OfflineStory.selectChapter(chapter.optInt("id"), which);
                        }
                    }
                })
                .setNegativeButton(tr("Cancel", "キャンセル"), null).show();
    }

    /**
     * Shared gate for roster-editing screens: returns the roster snapshot, or shows an alert and
     * returns null. Every caller must return at once on null. The snapshot is fetched before the
     * session check, so it is requested even when the session is not ready.
     */
    private static JSONObject roster(Activity activity) {
        JSONObject snapshot = OfflineBattle.rosterSnapshot();
        if (!OfflineBridge.isSessionReady() || !snapshot.optBoolean("available")) {
            alert(activity, tr("Start the game before editing your team.",
                    "ゲーム開始後に編成してください。"));
            return null;
        }
        // Edits are refused while the snapshot reports a battle in progress.
        if (snapshot.optBoolean("pending_battle")) {
            alert(activity, tr("Finish or leave the current battle first.",
                    "先に戦闘を終了してください。"));
            return null;
        }
        return snapshot;
    }

    private static void alert(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton("OK", null).show();
    }

    /**
     * Localized card name from the card's "meta" object. When meta is missing or the name is
     * empty, it falls back to "Card " plus the instance id, for example "Card 57".
     */
    private static String cardName(JSONObject card) {
        JSONObject meta = card.optJSONObject("meta");
        String name = meta == null ? ""
                : meta.optString(ja() ? "name_ja" : "name_en");
        return name.length() == 0 ? tr("Card ", "カード ") + card.optLong("id") : name;
    }

    /**
     * Full list label. A card named N at rarity 4 and level 12 becomes "N  4★  Lv.12"; without
     * meta the rarity part is dropped, giving "N  Lv.12".
     */
    private static String cardLabel(JSONObject card) {
        JSONObject meta = card.optJSONObject("meta");
        return cardName(card)
                + (meta == null ? "" : "  " + meta.optInt("rarity") + "★")
                + "  Lv." + card.optInt("level");
    }

    /**
     * Owned-instance id: "id" when present, otherwise "uid", otherwise 0. A row {"uid":57} yields
     * 57.
     */
    private static long instance(JSONObject row) {
        return row.optLong("id", row.optLong("uid"));
    }

    /**
     * Linear search for the first row whose instance id equals id; a null array or no match
     * returns null.
     */
    private static JSONObject owned(JSONArray rows, long id) {
        if (rows != null) for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && instance(row) == id) return row;
        }
        return null;
    }

    /**
     * Finds a deck by its "deck_id" field rather than its array position; returns null when
     * absent.
     */
    private static JSONObject deck(JSONObject snapshot, int id) {
        JSONArray decks = snapshot.optJSONArray("decks");
        if (decks != null) for (int i = 0; i < decks.length(); i++) {
            JSONObject deck = decks.optJSONObject(i);
            if (deck != null && deck.optInt("deck_id") == id) return deck;
        }
        return null;
    }

    /**
     * Read-only list of owned cards. Tapping one opens a detail dialog that links to upgrades or
     * formation, or returns home.
     */
    public static void showOwnedCards(final Activity activity) {
        JSONObject snapshot = roster(activity);
        if (snapshot == null) return;
        final JSONArray cards = snapshot.optJSONArray("cards");
        if (cards == null || cards.length() == 0) {
            alert(activity, tr("No owned cards.", "カードがありません。"));
            return;
        }
        // This local array shadows the static labels cache inside this method only.
        String[] labels = new String[cards.length()];
        for (int i = 0; i < labels.length; i++) {
            JSONObject card = cards.optJSONObject(i);
            JSONObject meta = card.optJSONObject("meta");
            labels[i] = cardName(card)
                    + (meta == null ? "" : "  " + meta.optInt("rarity") + "★")
                    + "  Lv." + card.optInt("level");
        }
        new AlertDialog.Builder(activity)
                .setTitle(tr("Owned cards — local summary", "所持カード（ローカル概要）"))
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        JSONObject card = cards.optJSONObject(which);
                        // The card is read from the array captured when the list was built, not
                        // from a fresh snapshot.
                        JSONObject meta = card.optJSONObject("meta");
                        new AlertDialog.Builder(activity)
                                .setTitle(cardName(card))
                                .setMessage(tr("Rarity: ", "レアリティ：")
                                        + (meta == null ? tr("Unavailable", "不明")
                                        : meta.optInt("rarity") + "★")
                                        + "\n"
                                        + tr("Level: ", "レベル：") + card.optInt("level")
                                        + (meta == null ? ""
                                        : " / " + meta.optInt("max_level",
                                        card.optInt("level")))
                                        + "\n\n"
                                        + tr("Train and upgrade using your earned coins and materials.",
                                        "獲得したコインと素材を使って特訓や強化を行えます。"))
                                .setPositiveButton(tr("Upgrades", "強化"),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                OfflineUpgradeMenus.show(activity);
                                            }
                                        })
                                .setNeutralButton(tr("Formation", "部隊編成"),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                showDecks(activity);
                                            }
                                        })
                                .setNegativeButton(tr("Return home", "ホームへ"),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                // Both "Return home" buttons only refresh the
                                                // profile; nothing is saved from this read-only
                                                // screen.
                                                OfflineStory.refreshProfile();
                                            }
                                        })
                                .show();
                    }
                })
                .setNegativeButton(tr("Return home", "ホームへ"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                OfflineStory.refreshProfile();
                            }
                        })
                .show();
    }

    /**
     * Player-selected local preservation of real recovered entries.
     */
    public static void showCollection(final Activity activity) {
        // roster is used only for its session and battle checks; the collection itself comes from
        // a separate snapshot.
        if (roster(activity) == null) return;
        final JSONObject snapshot = OfflineBattle.collectionSnapshot();
        if (!snapshot.optBoolean("available")) {
            alert(activity, tr("The verified recovered collection catalog is not available: ",
                    "検証済みの復元コレクションがありません：")
                    + snapshot.optString("error", ""));
            return;
        }
        // Total of card and tank instances added through this feature; a positive total adds the
        // undo entry and shows its count.
        final int added = snapshot.optInt("added_card_count")
                + snapshot.optInt("added_tank_count");
        // With additions, the items are 0 card, 1 tank, 2 undo and 3 about; without them, 0 card,
        // 1 tank and 2 about. onClick uses added to tell the two layouts apart at index 2.
        String[] actions = added > 0
                ? new String[] {
                tr("Add a recovered card at Lv.1", "復元カードをLv.1で追加"),
                tr("Add a recovered tank at Lv.1", "復元戦車をLv.1で追加"),
                tr("Undo collection additions", "追加したコレクションを削除")
                        + " (" + added + ")",
                tr("About this local collection", "ローカルコレクションについて")
        }
                : new String[] {
                tr("Add a recovered card at Lv.1", "復元カードをLv.1で追加"),
                tr("Add a recovered tank at Lv.1", "復元戦車をLv.1で追加"),
                tr("About this local collection", "ローカルコレクションについて")
        };
        new AlertDialog.Builder(activity)
                .setTitle(tr("Recovered collection — local preservation", "復元コレクション（ローカル）"))
                .setItems(actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which < 2) {
                            // Indices 0 and 1 are identical in both layouts; true selects the
                            // "cards" list and false the "tanks" list.
                            chooseRecovered(activity, snapshot, which == 0);
                        } else if (added > 0 && which == 2) {
                            new AlertDialog.Builder(activity)
                                    .setTitle(tr("Undo collection additions", "追加したコレクションを削除"))
                                    .setMessage(tr("Remove only cards and tanks added by this local feature, including any later training on them. Teams losing their tank or commander are emptied; existing inventory is kept. Other affected formation slots are cleared. Earned campaign progress and player stats are preserved.",
                                            "この機能で追加したカードと戦車だけを削除します。追加後の育成も失われます。戦車または隊長を失うチームの編成を空にしますが、元の所持品は保持します。他の該当編成枠も空になります。キャンペーン進行とプレイヤーの能力値は維持されます。"))
                                    .setPositiveButton(tr("Remove additions & return home", "追加分を削除してホームへ"),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface d2,
                                                                    int w) {
                                                    // The result carries "ok", a "skipped" count of
                                                    // entries left in place, and "error" on failure.
                                                    JSONObject result = OfflineBattle
                                                            .undoRecoveredCollection();
                                                    if (result.optBoolean("ok")) {
                                                        // A non-zero skipped count is reported, but the
                                                        // profile is still refreshed because the removal
                                                        // itself succeeded.
                                                        if (result.optInt("skipped") > 0) {
                                                            alert(activity,
                                                                    tr("Changed or missing inventory entries were kept for safety: ",
                                                                            "変更済み・不明な所持品は保持しました：")
                                                                            + result.optInt("skipped"));
                                                        }
                                                        OfflineStory.refreshProfile();
                                                    } else {
                                                        alert(activity, result.optString("error"));
                                                    }
                                                }
                                            })
                                    .setNegativeButton(tr("Cancel", "キャンセル"), null)
                                    .show();
                        } else {
                            // Reached for the last index of either layout, which is always the
                            // "About" entry.
                            alert(activity, tr("An optional local preservation feature, not original earned rewards or gacha. Choose real recovered cards and tanks at Lv.1, then assign them in Formation. Training is optional. Undo removes only this feature's added instances; campaign wins still have to be earned.",
                                    "元の報酬やガシャではなく、任意のローカル復元機能です。実際の復元カードと戦車をLv.1で選び、部隊編成で配置してください。育成は任意です。削除されるのはこの機能で追加した個体だけで、ステージクリアには勝利が必要です。"));
                        }
                    }
                })
                .setNegativeButton(tr("Close", "閉じる"), null).show();
    }

    /**
     * Lists verified recovered entries of one kind from the collection snapshot. Confirming an
     * entry adds it at level 1 through OfflineBattle.
     */
    private static void chooseRecovered(final Activity activity,
                                        JSONObject snapshot,
                                        final boolean cards) {
        final JSONArray rows = snapshot.optJSONArray(cards ? "cards" : "tanks");
        if (rows == null || rows.length() == 0) {
            alert(activity, tr("No verified entries.", "検証済みの項目がありません。"));
            return;
        }
        String[] labels = new String[rows.length()];
        for (int index = 0; index < labels.length; index++) {
            JSONObject row = rows.optJSONObject(index);
            JSONObject meta = row.optJSONObject("meta");
            // Card names go through cardName. Tank names use meta "name_ja" in Japanese, and
            // otherwise the row's "name_en" falling back to meta's.
            String name = cards ? cardName(row)
                    : ja() ? meta.optString("name_ja")
                    : row.optString("name_en", meta.optString("name_en"));
            // Owned entries are prefixed and card rows end with the row's own rarity, so an owned
            // card N at rarity 5 reads "Owned — N  5★". Tank rows carry no rarity.
            labels[index] = (row.optBoolean("already_owned") ? tr("Owned — ", "所持済み — ") : "")
                    + name + (cards ? "  " + row.optInt("rarity") + "★" : "");
        }
        new AlertDialog.Builder(activity)
                .setTitle(cards ? tr("Recovered cards", "復元カード")
                        : tr("Recovered tanks", "復元戦車"))
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final JSONObject row = rows.optJSONObject(which);
                        // Entries the snapshot marks as already owned are refused, so no duplicate
                        // instance is added.
                        if (row.optBoolean("already_owned")) {
                            alert(activity, tr("This entry is already owned. No duplicate is added and existing inventory stays unchanged.",
                                    "すでに所持しています。重複追加や所持品の変更は行いません。"));
                            return;
                        }
                        JSONObject meta = row.optJSONObject("meta");
                        String name = cards ? cardName(row)
                                : ja() ? meta.optString("name_ja")
                                : row.optString("name_en", meta.optString("name_en"));
                        new AlertDialog.Builder(activity)
                                .setTitle(tr("Add at Lv.1: ", "Lv.1で追加：") + name)
                                .setMessage(tr("This explicitly adds a recovered original DB entry through the local preservation collection. It is not an original earned reward. No currency, player EXP or campaign clears are granted. You can later remove this exact added instance with Undo collection additions.",
                                        "復元された元のデータをローカル機能で追加します。元の獲得報酬ではありません。通貨、プレイヤー経験値、ステージクリアは付与しません。「追加したコレクションを削除」でこの追加分だけを削除できます。"))
                                .setPositiveButton(tr("Add & return home", "追加してホームへ"),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface d2,
                                                                int w) {
                                                // Cards are added by "card_id" and tanks by
                                                // "tank_id", taken from the snapshot row.
                                                JSONObject result = cards
                                                        ? OfflineBattle.addRecoveredCard(
                                                        row.optInt("card_id"))
                                                        : OfflineBattle.addRecoveredTank(
                                                        row.optInt("tank_id"));
                                                if (result.optBoolean("ok")) {
                                                    OfflineStory.refreshProfile();
                                                } else {
                                                    alert(activity, result.optString("error"));
                                                }
                                            }
                                        })
                                .setNegativeButton(tr("Cancel", "キャンセル"), null)
                                .show();
                    }
                })
                .setNegativeButton(tr("Back", "戻る"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Back calls showCollection, which fetches a new collection snapshot
                        // rather than reusing this one.
                        showCollection(activity);
                    }
                })
                .show();
    }

    /**
     * Lists "train all", an optional undo entry, then one entry per owned card. A pick goes on to
     * chooseTrainingLevel, or undoes training directly.
     */
    public static void showTraining(final Activity activity) {
        final JSONObject snapshot = roster(activity);
        if (snapshot == null) return;
        final JSONArray cards = snapshot.optJSONArray("cards");
        if (cards == null || cards.length() == 0) {
            alert(activity, tr("No owned cards.", "カードがありません。"));
            return;
        }
        // Undo is offered only when the snapshot reports stored training backups.
        final boolean undo = snapshot.optInt("training_backup_count") > 0;
        // Array size is the train-all entry, plus one for undo when available, plus the card
        // count. Three cards with undo give five entries, the cards starting at offset 2; without
        // undo there are four entries, starting at offset 1.
        String[] actions = new String[1 + (undo ? 1 : 0) + cards.length()];
        actions[0] = tr("Train all owned cards", "所持カードをまとめて育成");
        final int cardOffset = undo ? 2 : 1;
        if (undo) {
            actions[1] = tr("Undo offline training", "オフライントレーニングを戻す")
                    + " (" + snapshot.optInt("training_backup_count") + ")";
        }
        for (int i = 0; i < cards.length(); i++) {
            actions[i + cardOffset] = cardLabel(cards.optJSONObject(i));
        }
        new AlertDialog.Builder(activity)
                .setTitle(tr("Offline training — local mode", "オフライントレーニング"))
                .setItems(actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (undo && which == 1) {
                            JSONObject result = OfflineBattle.undoOfflineTraining();
                            if (result.optBoolean("ok")) OfflineStory.refreshProfile();
                            else alert(activity, result.optString("error"));
                        } else {
                            // Index 0 becomes cardIndex -1, meaning all cards; other indices
                            // subtract the offset. With undo present, index 3 is card 1.
                            chooseTrainingLevel(activity, snapshot,
                                    which == 0 ? -1 : which - cardOffset);
                        }
                    }
                })
                .setNegativeButton(tr("Close", "閉じる"), null).show();
    }

    /**
     * Offers target levels from the starting level up to a maximum, confirms, then trains one card
     * or every card. In all-cards mode the range starts at Lv.1 and ends at the highest max_level
     * among the cards.
     */
    private static void chooseTrainingLevel(final Activity activity,
                                            final JSONObject snapshot,
                                            final int cardIndex) {
        final JSONArray cards = snapshot.optJSONArray("cards");
        final JSONObject first = cardIndex < 0 ? null : cards.optJSONObject(cardIndex);
        // In all-cards mode there is no single card, so the range starts at level 1.
        final int firstLevel = first == null ? 1 : first.optInt("level", 1);
        JSONObject firstMeta = first == null ? null : first.optJSONObject("meta");
        // A single card's range ends at its max_level, or at its current level when meta or
        // max_level is missing.
        final int maxLevel = firstMeta == null ? firstLevel
                : firstMeta.optInt("max_level", firstLevel);
        int allMax = maxLevel;
        // In all-cards mode, allMax becomes the largest max_level across cards, using each card's
        // current level when max_level is absent. Cards without meta are skipped here.
        if (first == null) for (int index = 0; index < cards.length(); index++) {
            JSONObject row = cards.optJSONObject(index);
            JSONObject meta = row.optJSONObject("meta");
            if (meta != null) {
                allMax = Math.max(allMax, meta.optInt("max_level",
                        row.optInt("level")));
            }
        }
        final int effectiveMax = allMax;
        // Number of choices, at least one. A card at Lv.12 with max 40 gives 29 entries, Lv.12 to
        // Lv.40; a card already at or above its cap still gets its own level as the only choice.
        int count = Math.max(1, effectiveMax - firstLevel + 1);
        String[] levels = new String[count];
        for (int i = 0; i < levels.length; i++) levels[i] = "Lv." + (firstLevel + i);
        new AlertDialog.Builder(activity)
                .setTitle(tr("Choose target level", "目標レベル"))
                .setItems(levels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Entries are consecutive from firstLevel, so the clicked index plus
                        // firstLevel is the chosen level.
                        final int target = firstLevel + which;
                        String selected = cardIndex < 0 ? tr("All owned cards", "所持カードすべて")
                                : cardName(cards.optJSONObject(cardIndex));
                        new AlertDialog.Builder(activity)
                                .setTitle(tr("Offline training", "オフライントレーニング"))
                                .setMessage(selected + "\n"
                                        + tr("Target level: ", "目標レベル：") + "Lv." + target
                                        + "\n\n"
                                        + tr("This local mode raises owned cards without consuming items. Original level limits apply; higher existing levels stay unchanged. Campaign stages still require wins.\n\nUndo offline training restores each card's saved level and EXP from before its first boost. Earned campaign progress and player stats are preserved.",
                                        "このローカルモードはアイテムを消費せず所持カードを育成します。元の上限を適用し、現在のレベルが目標より高い場合は変更しません。ステージクリアには勝利が必要です。\n\n「オフライントレーニングを戻す」で各カードの最初の育成前のレベルと経験値に戻せます。キャンペーン進行とプレイヤーの能力値は維持されます。"))
                                .setPositiveButton(tr("Train & return home", "育成してホームへ"),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface d2,
                                                                int w) {
                                                // Walks every card, but in single-card mode skips
                                                // all indices except cardIndex.
                                                for (int index = 0;
                                                     index < cards.length();
                                                     index++) {
                                                    if (cardIndex >= 0
                                                            && index != cardIndex) continue;
                                                    JSONObject row = cards.optJSONObject(index);
                                                    JSONObject meta = row.optJSONObject("meta");
                                                    // Per-card cap: meta max_level, or the current level
                                                    // when meta or max_level is missing, which leaves
                                                    // such a card unchanged.
                                                    int cap = meta == null ? row.optInt("level")
                                                            : meta.optInt("max_level",
                                                            row.optInt("level"));
                                                    // Clamps the target to the cap and never lowers a
                                                    // card. Level 30, cap 50, target 20 gives 30; level
                                                    // 10, cap 25, target 40 gives 25.
                                                    int newLevel = Math.max(
                                                            row.optInt("level"),
                                                            Math.min(target, cap));
                                                    // Called even when newLevel equals the current
                                                    // level.
                                                    JSONObject result = OfflineBattle
                                                            .offlineTrainCard(
                                                            instance(row), newLevel);
                                                    // The first failure shows its error and stops the
                                                    // loop. Cards trained before it keep their new
                                                    // levels, and the profile is not refreshed.
                                                    if (!result.optBoolean("ok")) {
                                                        alert(activity, result.optString(
                                                                "error",
                                                                tr("Training failed",
                                                                        "育成できません")));
                                                        return;
                                                    }
                                                }
                                                // Reached only when every selected card trained
                                                // successfully.
                                                OfflineStory.refreshProfile();
                                            }
                                        })
                                .setNegativeButton(tr("Cancel", "キャンセル"), null)
                                .show();
                    }
                })
                .setNegativeButton(tr("Cancel", "キャンセル"), null).show();
    }

    /**
     * Lists the roster's decks by deck_id; a pick opens that deck's teams. The negative button
     * applies changes by refreshing the profile.
     */
    public static void showDecks(final Activity activity) {
        final JSONObject snapshot = roster(activity);
        if (snapshot == null) return;
        final JSONArray decks = snapshot.optJSONArray("decks");
        String[] labels = new String[decks.length()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = tr("Deck ", "部隊 ") + decks.optJSONObject(i).optInt("deck_id");
        }
        new AlertDialog.Builder(activity)
                .setTitle(tr("Formation", "部隊編成"))
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes the deck's id, not its list position, because showTeams looks the
                        // deck up again in a fresh snapshot.
                        showTeams(activity, decks.optJSONObject(which).optInt("deck_id"));
                    }
                })
                .setNegativeButton(tr("Apply & return home", "反映してホームへ"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                OfflineStory.refreshProfile();
                            }
                        })
                .show();
    }

    /**
     * Rebuilds the team list from a new roster snapshot so it reflects edits made in child
     * dialogs. It returns quietly if the gate fails or the deck id is no longer present.
     */
    private static void showTeams(final Activity activity, final int deckId) {
        JSONObject snapshot = roster(activity);
        if (snapshot == null) return;
        JSONObject deck = deck(snapshot, deckId);
        if (deck == null) return;
        final JSONArray teams = deck.optJSONArray("team_list");
        String[] labels = new String[teams.length()];
        for (int i = 0; i < labels.length; i++) {
            JSONObject team = teams.optJSONObject(i);
            // Counts occupied seats; a member id of 0 marks an empty seat.
            int count = 0;
            JSONArray members = team.optJSONArray("members");
            for (int j = 0; members != null && j < members.length(); j++) {
                if (members.optLong(j) != 0) count++;
            }
            // A team with a tank and three filled seats reads "Team 2  Crew 3"; tank_id 0 reads
            // "Team 2  No tank" whatever the members hold.
            labels[i] = tr("Team ", "チーム ") + team.optInt("team_id") + "  "
                    + (team.optLong("tank_id") == 0 ? tr("No tank", "戦車なし")
                    : tr("Crew ", "乗員 ") + count);
        }
        new AlertDialog.Builder(activity)
                .setTitle(tr("Deck ", "部隊 ") + deckId)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes team_id, not the list index, so showTeam can find the team again
                        // in a fresh snapshot.
                        showTeam(activity, deckId,
                                teams.optJSONObject(which).optInt("team_id"));
                    }
                })
                .setNegativeButton(tr("Apply & return home", "反映してホームへ"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                OfflineStory.refreshProfile();
                            }
                        })
                .show();
    }

    /**
     * Finds a team by deck id and team id; a missing deck, team list or team returns null.
     */
    private static JSONObject team(JSONObject snapshot, int deckId, int teamId) {
        JSONObject deck = deck(snapshot, deckId);
        JSONArray teams = deck == null ? null : deck.optJSONArray("team_list");
        if (teams != null) for (int i = 0; i < teams.length(); i++) {
            JSONObject team = teams.optJSONObject(i);
            if (team.optInt("team_id") == teamId) return team;
        }
        return null;
    }

    /**
     * Shows one team: the actions "Change tank" and "Move / swap", then one row per seat. The seat
     * count comes from the assigned tank's meta, capped at six.
     */
    private static void showTeam(final Activity activity, final int deckId,
                                 final int teamId) {
        final JSONObject snapshot = roster(activity);
        if (snapshot == null) return;
        final JSONObject team = team(snapshot, deckId, teamId);
        if (team == null) return;
        // The team stores a tank instance id, resolved against owned tanks to reach its meta. No
        // tank or an unknown id gives null.
        JSONObject tank = owned(snapshot.optJSONArray("tanks"),
                team.optLong("tank_id"));
        JSONObject tankMeta = tank == null ? null : tank.optJSONObject("meta");
        // Without a resolvable tank or meta there are zero seats, so only the two team actions
        // appear.
        int seats = tankMeta == null ? 0
                : Math.min(6, tankMeta.optInt("seats"));
        // Index layout: 0 changes the tank, 1 moves the team, and 2 onward are seats, so the seat
        // index is which minus 2.
        String[] actions = new String[seats + 2];
        actions[0] = tr("Change tank", "戦車を変更");
        actions[1] = tr("Move / swap entire team", "チームを移動・交換");
        JSONArray members = team.optJSONArray("members");
        for (int seat = 0; seat < seats; seat++) {
            // Reads the member id at this seat; a missing entry reads as 0 and the seat normally
            // shows as empty.
            JSONObject card = owned(snapshot.optJSONArray("cards"),
                    members.optLong(seat));
            actions[seat + 2] = tr("Seat ", "座席 ") + (seat + 1) + ": "
                    + (card == null ? tr("Empty", "空席") : cardLabel(card));
        }
        new AlertDialog.Builder(activity)
                .setTitle(tr("Team ", "チーム ") + teamId)
                .setItems(actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            chooseTank(activity, deckId, teamId);
                        } else if (which == 1) {
                            moveTeam(activity, deckId, teamId);
                        } else {
                            chooseCard(activity, deckId, teamId, which - 2);
                        }
                    }
                })
                .setNegativeButton(tr("Back", "戻る"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showTeams(activity, deckId);
                            }
                        })
                .show();
    }

    /**
     * Picks a card for one seat. Entry 0 empties the seat with id 0, and entry i+1 is owned card
     * i. On success it reopens the team view.
     */
    private static void chooseCard(final Activity activity, final int deckId,
                                   final int teamId, final int slot) {
        JSONObject snapshot = roster(activity);
        if (snapshot == null) return;
        final JSONArray cards = snapshot.optJSONArray("cards");
        String[] labels = new String[cards.length() + 1];
        labels[0] = tr("Empty seat", "空席");
        for (int i = 0; i < cards.length(); i++) labels[i + 1] = cardLabel(cards.optJSONObject(i));
        new AlertDialog.Builder(activity)
                .setTitle(tr("Choose crew member", "乗員を選択"))
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Subtracts one to skip the "Empty seat" entry when indexing the cards
                        // array.
                        long id = which == 0 ? 0 : instance(cards.optJSONObject(which - 1));
                        JSONObject result = OfflineBattle.assignCard(deckId, teamId, slot, id);
                        if (!result.optBoolean("ok")) {
                            alert(activity, result.optString("error"));
                        } else {
                            showTeam(activity, deckId, teamId);
                        }
                    }
                })
                .setNegativeButton(tr("Cancel", "キャンセル"), null).show();
    }

    /**
     * Picks an owned tank for a team, or none. The choice is saved through assignSlots along with
     * a six-slot member array.
     */
    private static void chooseTank(final Activity activity, final int deckId,
                                   final int teamId) {
        final JSONObject snapshot = roster(activity);
        if (snapshot == null) return;
        final JSONArray tanks = snapshot.optJSONArray("tanks");
        String[] labels = new String[tanks.length() + 1];
        labels[0] = tr("No tank (empty team)", "戦車なし（空チーム）");
        for (int i = 0; i < tanks.length(); i++) {
            JSONObject tank = tanks.optJSONObject(i);
            JSONObject meta = tank.optJSONObject("meta");
            labels[i + 1] = meta == null
                    ? tr("Tank ", "戦車 ") + instance(tank)
                    : meta.optString(ja() ? "name_ja" : "name_en",
                    tr("Tank ", "戦車 ") + instance(tank));
        }
        new AlertDialog.Builder(activity)
                .setTitle(tr("Choose owned tank", "戦車を選択"))
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The team is read from the snapshot taken when this dialog opened, not
                        // refetched.
                        JSONObject current = team(snapshot, deckId, teamId);
                        long[] members = new long[6];
                        // Choosing "No tank" leaves all six members at 0, which clears the crew
                        // too. Any other choice copies the current six member ids so the crew
                        // stays in place.
                        if (which != 0) for (int slot = 0; slot < 6; slot++) {
                            members[slot] = current.optJSONArray("members").optLong(slot);
                        }
                        // Entry 0 maps to tank id 0; other entries index the tanks array one
                        // lower.
                        long tankId = which == 0 ? 0 : instance(tanks.optJSONObject(which - 1));
                        JSONObject result = OfflineBattle.assignSlots(
                                deckId, teamId, tankId, members);
                        if (!result.optBoolean("ok")) alert(activity, result.optString("error"));
                        else showTeam(activity, deckId, teamId);
                    }
                })
                .setNegativeButton(tr("Cancel", "キャンセル"), null).show();
    }

    /**
     * Swaps the contents of two teams in a deck while each list position keeps its own team_id,
     * then saves the whole team list. Choosing the team itself rewrites it unchanged.
     */
    private static void moveTeam(final Activity activity,
                                 final int deckId, final int teamId) {
        final JSONObject snapshot = roster(activity);
        if (snapshot == null) return;
        final JSONArray teams = deck(snapshot, deckId).optJSONArray("team_list");
        String[] labels = new String[teams.length()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = tr("Team ", "チーム ") + teams.optJSONObject(i).optInt("team_id");
        }
        new AlertDialog.Builder(activity)
                .setTitle(tr("Swap team position", "チームの位置を交換"))
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // current comes from the same snapshot as teams, so it is the same
                            // object as one element of that array.
                            JSONObject current = team(snapshot, deckId, teamId);
                            JSONObject target = teams.optJSONObject(which);
                            // Copies both teams by serializing before the loop replaces array
                            // entries, so the second replacement still sees the original contents.
                            JSONObject a = new JSONObject(current.toString());
                            JSONObject b = new JSONObject(target.toString());
                            int targetId = target.optInt("team_id");
                            // Team 1 with tank 5 swapped with team 3 with tank 8: team 1's slot
                            // gets tank 8 under team_id 1, and team 3's slot gets tank 5 under
                            // team_id 3.
                            for (int i = 0; i < teams.length(); i++) {
                                int id = teams.optJSONObject(i).optInt("team_id");
                                if (id == teamId) {
                                    // Each write uses a new copy with team_id overwritten, leaving
                                    // a and b intact for the other branch.
                                    teams.put(i, new JSONObject(b.toString()).put("team_id", teamId));
                                } else if (id == targetId) {
                                    teams.put(i, new JSONObject(a.toString()).put("team_id", targetId));
                                }
                            }
                            // The whole modified team list is sent in one call; on success the
                            // team list is reopened from a fresh snapshot.
                            JSONObject result = OfflineBattle.saveDeck(deckId, teams);
                            if (!result.optBoolean("ok")) alert(activity, result.optString("error"));
                            else showTeams(activity, deckId);
                        } catch (Exception e) {
                            // Any exception during the swap or save is shown using only its
                            // message.
                            alert(activity, e.getMessage());
                        }
                    }
                })
                .setNegativeButton(tr("Cancel", "キャンセル"), null).show();
    }
}
