/*
 * Builds the Android dialog screens for a local single-card draw: a main menu, a pool list with
 * per-card details, a draw history and a result screen. No state is kept between screens; each one
 * reads a fresh OfflineGacha.snapshot(), so counts and coins shown are current whenever a dialog
 * reopens. Screens are linked only through button and cancel listeners, so navigation loops among
 * show, showPool, showHistory and draw. A draw goes through OfflineGacha.dispatch with a token
 * created once per opening of the main menu, and every retry from the failure dialog reuses that
 * token. Most dead ends end in alert, whose dismissal calls home.
 */
package org.brarivia.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only holder with no fields; every screen gets its data from OfflineGacha at the moment it
 * opens.
 */
public final class OfflineGachaMenus {

    /**
     * Private so the class cannot be instantiated; all entry points are static.
     */
    private OfflineGachaMenus() {
    }

    /**
     * True only when the language is exactly "ja"; any other value, including null, selects
     * English, since the literal is the receiver of equals.
     */
    private static boolean ja() {
        return "ja".equals(OfflineBridge.getLanguage());
    }

    /**
     * Both arguments are built by the caller before the choice, so the concatenations in both
     * languages run on every call.
     */
    private static String tr(String en, String ja) {
        return ja() ? ja : en;
    }

    /**
     * Main menu entry point. Returns quietly for a null or finishing activity and alerts when the
     * session is not ready. A missing key read with getJSONArray or getInt throws, and the catch
     * shows a generic alert.
     */
    public static void show(final Activity activity) {
        if (invalid(activity)) {
            return;
        }
        if (!OfflineBridge.isSessionReady()) {
            alert(activity, tr(
                    "Start the game before using the local draw.",
                    "ゲーム開始後にローカルガシャを利用してください。"));
            return;
        }
        try {
            final JSONObject snapshot = OfflineGacha.snapshot();
            if (!snapshot.optBoolean("ok")) {
                alert(activity, errorText(snapshot));
                return;
            }
            // Also the divisor for the per-card percentage; every card is treated as equally
            // likely.
            final int poolSize = snapshot.getJSONArray("pool").length();
            // One token per opened menu, so retrying the same draw is not charged twice.
            final String token = UUID.randomUUID().toString();
            // Captured as final so the show listener below checks the same coin count the message
            // displays.
            final int freeCoins = snapshot.getInt("free_cash_point");
            // Locale.US keeps a dot as the decimal separator on any device; for example a pool of
            // 40 cards gives 100d / 40 = 2.5, printed as "1/40 (2.500%)".
            String message = tr(
                    "LOCAL RECONSTRUCTION\n"
                            + "The original banner pool and rates are unknown.\n\n"
                            + "One card: 500 free Rainbow Coins\n"
                            + "Owned: " + freeCoins + "\n"
                            + "Cards: " + snapshot.getInt("owned_count") + "/"
                            + snapshot.getInt("capacity") + "\n"
                            + "Pool: " + poolSize + " restored cards, ★1–4\n"
                            + "Each card: 1/" + poolSize + " ("
                            + String.format(Locale.US, "%.3f%%", 100d / poolSize) + ")\n"
                            + "Equal chance per card. No guarantees, ten-pulls or paid currency.",
                    "ローカル再構成\n"
                            + "当時の排出対象と提供割合は不明です。\n\n"
                            + "1枚：無償の虹コイン500個\n"
                            + "所持：" + freeCoins + "\n"
                            + "カード所持数：" + snapshot.getInt("owned_count") + "/"
                            + snapshot.getInt("capacity") + "\n"
                            + "排出対象：" + poolSize + "枚（★1〜4）\n"
                            + "各カード：1/" + poolSize + " ("
                            + String.format(Locale.US, "%.3f%%", 100d / poolSize) + ")\n"
                            + "全カード同確率。確定枠・10連・有償通貨はありません。");
            // Holds the built dialog so the show listener can reach its positive button.
            final AlertDialog[] dialogHolder = new AlertDialog[1];
            // The positive button draws with this menu's token and the neutral button opens the
            // pool list. The negative button calls refreshProfile directly, while cancelling goes
            // through home(), which first checks the session.
            dialogHolder[0] = new AlertDialog.Builder(activity)
                    .setTitle(tr("Local card draw", "ローカルカードガシャ"))
                    .setMessage(message)
                    .setPositiveButton(tr("Draw 1 · 500", "1枚引く・500"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            draw(activity, token);
                        }
                    })
                    .setNeutralButton(tr("Pool & history", "対象・履歴"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showPool(activity);
                        }
                    })
                    .setNegativeButton(tr("Return home", "ホームへ"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            OfflineStory.refreshProfile();
                        }
                    })
                    .create();
            dialogHolder[0].setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    home();
                }
            });
            // Dialog buttons can only be fetched once the dialog is showing, so enabling happens
            // here. Example: 500 coins, 99 of 100 cards and 4999 draws leaves the button enabled;
            // 499 coins disables it. optInt treats a missing key as 0.
            dialogHolder[0].setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // Drawing needs enough coins, free card space and room in the draw history.
                    dialogHolder[0].getButton(AlertDialog.BUTTON_POSITIVE)
                            .setEnabled(freeCoins >= 500
                                    && snapshot.optInt("owned_count")
                                            < snapshot.optInt("capacity")
                                    && snapshot.optInt("draw_count") < 5000);
                }
            });
            dialogHolder[0].show();
        } catch (Exception error) {
            alert(activity, tr(
                    "Cannot read the local draw data.",
                    "ローカルガシャのデータを読み込めません。"));
        }
    }

    /**
     * Lists a history entry followed by one row per pool card; picking a card opens its detail,
     * and leaving any of these dialogs reopens a fresh copy of the screen behind it.
     */
    private static void showPool(final Activity activity) {
        if (invalid(activity)) {
            return;
        }
        try {
            final JSONObject snapshot = OfflineGacha.snapshot();
            if (!snapshot.optBoolean("ok")) {
                alert(activity, errorText(snapshot));
                return;
            }
            final JSONArray pool = snapshot.getJSONArray("pool");
            // Row 0 is the history entry, so card i sits at row i + 1; a 40-card pool gives 41
            // rows.
            final String[] rows = new String[pool.length() + 1];
            rows[0] = tr("Recent draw history", "最近のガシャ履歴");
            // getInt on rarity throws when it is absent, which sends the whole list to the catch
            // alert; a missing name only shows as empty.
            for (int i = 0; i < pool.length(); ++i) {
                JSONObject card = pool.getJSONObject(i);
                rows[i + 1] = "★" + card.getInt("rarity") + " "
                        + card.optString(ja() ? "name_ja" : "name_en")
                        + "  ·  1/" + pool.length();
            }
            new AlertDialog.Builder(activity)
                    .setTitle(tr("Equal chance per listed card", "表示カードはすべて同確率"))
                    .setItems(rows, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Index 0 is the history header; any other index maps back to the pool
                            // with which - 1.
                            if (which == 0) {
                                showHistory(activity);
                                return;
                            }
                            // optJSONObject yields null for an out-of-range or non-object entry,
                            // and then the click does nothing.
                            JSONObject card = pool.optJSONObject(which - 1);
                            if (card == null) {
                                return;
                            }
                            // The detail dialog's back button and cancel both call showPool, which
                            // reads a new snapshot instead of reusing this pool.
                            new AlertDialog.Builder(activity)
                                    .setTitle("★" + card.optInt("rarity") + " "
                                            + card.optString(ja() ? "name_ja" : "name_en"))
                                    .setMessage(tr("Original card ID: ", "元のカードID：")
                                            + card.optInt("card_id")
                                            + tr("\nLocal probability: 1/", "\nローカル確率：1/")
                                            + pool.length()
                                            + tr("\nKnown artwork and model dependencies are present in the recovered cache.",
                                                    "\n復元キャッシュに既知の画像・モデル依存データがあります。"))
                                    .setPositiveButton(tr("Back to pool", "一覧へ"),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface inner, int ignored) {
                                                    showPool(activity);
                                                }
                                            })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            showPool(activity);
                                        }
                                    })
                                    .show();
                        }
                    })
                    .setNegativeButton(tr("Back", "戻る"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            show(activity);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            show(activity);
                        }
                    })
                    .show();
        } catch (Exception error) {
            alert(activity, tr(
                    "Cannot read the local pool.",
                    "ローカルの排出対象を読み込めません。"));
        }
    }

    /**
     * Joins all history entries into one message, naming each card through displayName against the
     * snapshot's pool; the cost line is fixed text, not read from the entry.
     */
    private static void showHistory(final Activity activity) {
        try {
            final JSONObject snapshot = OfflineGacha.snapshot();
            if (!snapshot.optBoolean("ok")) {
                alert(activity, errorText(snapshot));
                return;
            }
            JSONArray history = snapshot.getJSONArray("history");
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < history.length(); ++i) {
                JSONObject draw = history.getJSONObject(i);
                // The separator goes only between entries, so the text has no leading blank lines.
                if (i > 0) {
                    text.append("\n\n");
                }
                // optJSONArray may return null; displayName then falls back to the name stored in
                // the history entry itself.
                text.append("★").append(draw.optInt("rarity")).append(' ')
                        .append(displayName(draw, snapshot.optJSONArray("pool")))
                        .append(tr("\nOwned ID: ", "\n所持ID：")).append(draw.optLong("owned_id"))
                        .append(tr(" · Cost: 500", "・消費：500"));
            }
            // Every entry appends at least the star, so the text is empty only when the history is
            // empty.
            if (text.length() == 0) {
                text.append(tr("No local draws yet.", "ローカルガシャの履歴はありません。"));
            }
            // Both ways out return to the pool list rather than to the main menu.
            new AlertDialog.Builder(activity)
                    .setTitle(tr("Recent local draws", "最近のローカルガシャ"))
                    .setMessage(text.toString())
                    .setPositiveButton(tr("Back", "戻る"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showPool(activity);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showPool(activity);
                        }
                    })
                    .show();
        } catch (Exception error) {
            alert(activity, tr(
                    "Cannot read draw history.",
                    "ガシャ履歴を読み込めません。"));
        }
    }

    /**
     * Sends one draw request under the given token. On failure it offers a retry that calls draw
     * again with the same token; Back or cancel reopen show, which creates a new token.
     */
    private static void draw(final Activity activity, final String token) {
        if (invalid(activity)) {
            return;
        }
        try {
            // put returns the same JSONObject, so the request body is built inline as
            // {"client_draw_token": token}.
            JSONObject response = OfflineGacha.dispatch(
                    OfflineGacha.ROUTE,
                    new JSONObject().put("client_draw_token", token));
            // Any response without ok set to true is a failure; errorText picks the message.
            if (!response.optBoolean("ok")) {
                new AlertDialog.Builder(activity)
                        .setTitle(tr("Draw not completed", "ガシャは完了していません"))
                        .setMessage(errorText(response))
                        .setPositiveButton(tr("Retry same draw", "同じ操作を再試行"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        draw(activity, token);
                                    }
                                })
                        .setNegativeButton(tr("Back", "戻る"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                show(activity);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                show(activity);
                            }
                        })
                        .show();
                return;
            }
            // getJSONObject, getInt and getLong throw on a missing field, and the catch then shows
            // the generic failure alert.
            JSONObject result = response.getJSONObject("draw");
            // The card name is looked up in a snapshot taken after the dispatch, falling back to
            // the name in the result.
            String message = "★" + result.getInt("rarity") + " "
                    + displayName(result, OfflineGacha.snapshot().optJSONArray("pool"))
                    + tr("\nOwned ID: ", "\n所持ID：") + result.getLong("owned_id")
                    + tr("\nFree Rainbow Coins: ", "\n無償の虹コイン：") + response.getInt("free_cash_point")
                    + tr("\n\nLocal reconstruction. Original rates are unknown.",
                            "\n\nローカル再構成です。当時の提供割合は不明です。");
            // Set when the response marks this token's draw as already saved, in which case the
            // message states there was no second charge.
            if (response.optBoolean("already_completed")) {
                message += tr("\nThis draw was already saved. No second charge.",
                        "\nこの操作は保存済みです。追加の消費はありません。");
            }
            // The positive button reopens the main menu with a new token; the negative button and
            // cancel both go home.
            new AlertDialog.Builder(activity)
                    .setTitle(tr("Local draw result", "ローカルガシャ結果"))
                    .setMessage(message)
                    .setPositiveButton(tr("Back to draws", "ガシャへ"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    show(activity);
                                }
                            })
                    .setNegativeButton(tr("Return home", "ホームへ"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    home();
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            home();
                        }
                    })
                    .show();
        } catch (Exception error) {
            alert(activity, tr(
                    "The local draw could not be completed.",
                    "ローカルガシャを完了できませんでした。"));
        }
    }

    /**
     * English shows the response's own error text, or a default if it has none. Japanese ignores
     * that text and maps error_code to fixed messages; for example "FUNDS" gives the 500-coin
     * message. An unknown or empty code gets the general message.
     */
    private static String errorText(JSONObject response) {
        if (!ja()) {
            return response.optString("error", "The local draw is unavailable.");
        }
        String code = response.optString("error_code");
        if ("FUNDS".equals(code)) {
            return "無償の虹コインが500個必要です。";
        }
        if ("HISTORY_LIMIT".equals(code)) {
            return "ローカルガシャの保存上限に達しました。追加の消費はありません。";
        }
        if ("CATALOG".equals(code)) {
            return "復元カードのデータを利用できません。";
        }
        if ("TOKEN".equals(code) || "STATE".equals(code)) {
            return "保存された操作情報を確認できません。追加の消費はありません。";
        }
        return "ローカルガシャを利用できません。所持上限と戦闘状態を確認してください。"
                + "追加の消費はありません。";
    }

    /**
     * Prefers the pool card with the same card_id and a non-empty name in the current language.
     * Example: row card_id 12 where pool card 12 has an empty name_ja falls back to the row's own
     * name_ja. optInt returns 0 for a missing card_id, so such a row matches pool cards whose id
     * is 0 or missing.
     */
    private static String displayName(JSONObject row, JSONArray pool) {
        int cardId = row.optInt("card_id");
        String key = ja() ? "name_ja" : "name_en";
        if (pool != null) {
            for (int i = 0; i < pool.length(); ++i) {
                JSONObject card = pool.optJSONObject(i);
                if (card != null && card.optInt("card_id") == cardId
                        && card.optString(key).length() > 0) {
                    return card.optString(key);
                }
            }
        }
        return row.optString(key);
    }

    /**
     * Refreshes the profile only while the session is ready; otherwise closing a dialog does
     * nothing more.
     */
    private static void home() {
        if (OfflineBridge.isSessionReady()) {
            OfflineStory.refreshProfile();
        }
    }

    /**
     * Single-button message; both OK and cancel call home, so error paths end there instead of
     * reopening a menu.
     */
    private static void alert(final Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        home();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        home();
                    }
                })
                .show();
    }

    /**
     * True for a null activity or one that is finishing; callers then show nothing.
     */
    private static boolean invalid(Activity activity) {
        return activity == null || activity.isFinishing();
    }
}
