/*
 * Shows a full-screen dialog that pages through tutorial images stored in the app's assets. Each
 * image can carry English text boxes painted over it. Text regions for every page come from
 * offline-guide/regions.json and the image from offline-guide/<key>.png. Both are loaded on one
 * background thread, and the results are handed back through a main-thread handler. Each result is
 * dropped if the gallery has closed or a newer navigation has bumped its generation. The static
 * current and backConsumed fields let the host activity route the back key: consumeBack swallows
 * the key and schedules one back step, and releaseBack clears the flag for the next press.
 */
package org.brarivia.offline;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfflineGuide {
    /**
     * All UI work goes through this main-thread handler, and background tasks post their results
     * back through it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs asset reads one at a time in submission order, so a page load queued
     * after the archive load never runs first. The thread is marked daemon so it does not hold the
     * process open.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "brarivia-guide-assets");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Only one gallery is open at a time. It is written on the main thread and read by consumeBack
     * from any thread, hence volatile.
     */
    private static volatile Gallery current;
    /**
     * Set by consumeBack and cleared by releaseBack or a new show. While it is set, further
     * consumeBack calls report the key as handled without posting another step.
     */
    private static volatile boolean backConsumed;

    private OfflineGuide() {}

    /**
     * Ignores a null or finishing activity. The finishing check is repeated inside the post
     * because the activity may start finishing before the runnable runs. The old gallery is closed
     * first so current only ever points at one live dialog.
     */
    public static void show(final Activity owner) {
        if (owner == null || owner.isFinishing()) return;
        MAIN.post(new Runnable() { public void run() {
            if (owner.isFinishing()) return;
            Gallery old = current;
            if (old != null) old.close();
            backConsumed = false;
            Gallery gallery = new Gallery(owner);
            current = gallery;
            gallery.show();
        }});
    }

    /**
     * Returns true when the back key should be swallowed. For example, the first call sets the
     * flag and posts one back(), and a repeated call before releaseBack returns true without a
     * second back(). One press therefore moves one step, from page to list or from list to closed.
     * Returns false with no open gallery so the host handles back itself.
     */
    public static boolean consumeBack() {
        if (backConsumed) return true;
        final Gallery gallery = current;
        if (gallery == null || gallery.closed) return false;
        backConsumed = true;
        MAIN.post(new Runnable() { public void run() {
            // Rechecked on the main thread because the gallery may have been replaced or closed
            // after the post.
            if (current == gallery && !gallery.closed) gallery.back();
        }});
        return true;
    }

    /**
     * Clears the flag and tells the caller whether a consumeBack was pending, so the matching
     * release of the key can be swallowed too.
     */
    public static boolean releaseBack() {
        boolean result = backConsumed;
        backConsumed = false;
        return result;
    }

    /**
     * Each row holds an asset key, an English title and a Japanese title. The key names both the
     * PNG under offline-guide/ and the section in regions.json. The row index is the page number
     * used everywhere, and show rejects the archive unless every key here has a regions array.
     */
    private static final String[][] PAGES = new String[][] {
        {"ogtutorial_card_detail_01", "Card basics", "カードの基本"},
        {"ogtutorial_card_detail_02", "Limit-break materials", "限界突破の素材"},
        {"ogtutorial_card_detail_03", "Evolution requirements", "進化の条件"},
        {"ogtutorial_card_levelup_01", "Training cards", "カードの特訓"},
        {"ogtutorial_card_skillup_01", "Skill-upgrade chances", "スキル強化の確率"},
        {"ogtutorial_card_skillup_02", "Guaranteed skill upgrades", "スキル強化の確定アイテム"},
        {"ogtutorial_card_skillup_03", "When skill upgrades fail", "スキル強化が失敗する場合"},
        {"ogtutorial_card_limitup_01", "Performing a limit break", "限界突破の実行"},
        {"ogtutorial_card_rarityup_01", "Evolving a card", "カードの進化"},
        {"ogtutorial_card_luckup_01", "Upgrading finishers", "必殺技の強化"},
        {"ogtutorial_card_luckup_02", "Improving Luck", "運の強化"},
        {"ogtutorial_tank_detail_01", "Tank details", "戦車の詳細"},
        {"ogtutorial_tank_levelup_01", "Tank grade upgrades", "戦車のグレードアップ"},
        {"ogtutorial_member_detail_01", "Charm rewards", "乙女力の報酬"},
        {"ogtutorial_team_edit_01", "Changing tanks and crew", "戦車と搭乗員の変更"},
        {"ogtutorial_stage_select_01", "Daily quest tickets", "曜日クエストオープン券"},
        {"dummy_tutorial_image_001", "Outings overview", "おでかけの概要"},
        {"ogtutorial_walk_01", "Choosing outing members", "おでかけメンバーの選択"},
        {"ogtutorial_walk_02", "Choosing an outing duration", "おでかけ時間の選択"},
        {"ogtutorial_walk_03", "Amulets and Charm", "おまもりと乙女力"},
        {"dummy_tutorial_image_002", "Starting an outing", "おでかけの開始"},
        {"ogtutorial_walk_04", "Collecting outing rewards", "おでかけ報酬の受け取り"},
        {"ogtutorial_raid_01", "Finding raid bosses", "レイドボスの発見"},
        {"ogtutorial_raid_02", "Joining a raid", "レイドへの参加"},
        {"ogtutorial_guild_01", "Finding a club", "クラブの検索"},
        {"ogtutorial_multi_01", "Choosing a multiplayer quest", "マルチクエストの選択"},
        {"ogtutorial_multi_02", "Joining an open room", "募集中のルームへの参加"},
        {"ogtutorial_multi_03", "Multiplayer formation", "マルチの編成"},
        {"ogtutorial_multi_roomlist_01", "Hosting a room", "ルームの作成"},
        {"ogtutorial_multi_roomlist_02", "Changing team positions", "配置の変更"},
        {"ogtutorial_multi_roomlist_03", "Recruiting roles", "募集するロール"},
        {"ogtutorial_multi_roomlist_04", "Stickers and readiness", "スタンプと出撃準備"},
        {"ogtutorial_multi_matching_01", "Matching open roles", "募集ロールの確認"},
        {"ogtutorial_pvp_01", "Leagues and rewards", "リーグと報酬"},
        {"ogtutorial_pvp_02", "Choosing an opponent", "対戦相手の選択"},
        {"ogtutorial_pvp_03", "Starting a match", "対戦の開始"}
    };

    /**
     * One text overlay read from regions.json. Its position and size are fractions of the image,
     * which setPage checks to lie inside the unit square.
     */
    private static final class Region {
        final float x, y, w, h;
        final String text;
        final boolean bold;
        Region(float x, float y, float w, float h, String text, boolean bold) {
            this.x = x; this.y = y; this.w = w; this.h = h;
            this.text = text; this.bold = bold;
        }
    }

    /**
     * A Region laid out for the image's current on-screen rect: box in view pixels, text origin
     * and wrapped text. Labels are rebuilt whenever those bounds change.
     */
    private static final class Label {
        final RectF box;
        final float left, top;
        final StaticLayout layout;
        Label(RectF box, float left, float top, StaticLayout layout) {
            this.box = box; this.left = left; this.top = top; this.layout = layout;
        }
    }

    /**
     * One open guide dialog. A page of -1 means the list is showing, and 0 or above indexes PAGES.
     * Only closed and generation are read from the worker thread; everything else is touched on
     * the main thread.
     */
    private static final class Gallery {
        final Activity owner;
        final Dialog dialog;
        final LinearLayout root;
        final TextView heading;
        final Button menu;
        final Button language;
        final Button previous;
        final Button next;
        final TextView note;
        final FrameLayout content;
        final GuideImage image;
        final ListView list;
        final TextView status;

        /**
         * Once true, every posted callback returns early and close and dispose do nothing.
         */
        volatile boolean closed;
        // Bumped on every navigation so that stale asset loads are ignored.
        volatile int generation;
        /**
         * Defaults to English unless the bridge reports "ja"; the language button flips it.
         */
        boolean english = !"ja".equals(OfflineBridge.getLanguage());
        int page = -1;
        /**
         * Parsed regions.json. It is null until the background load validates it and again after
         * dispose, which keeps the menu and page navigation disabled.
         */
        JSONObject archive;

        Gallery(final Activity owner) {
            this.owner = owner;
            // The system back key runs the same page-then-close step as consumeBack.
            dialog = new Dialog(owner, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
                public void onBackPressed() { back(); }
            };
            dialog.setOwnerActivity(owner);
            dialog.setCanceledOnTouchOutside(false);
            // Any dismissal, including one started by the system, ends in dispose, which releases
            // current and invalidates pending loads.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface ignored) { dispose(); }
            });

            root = new LinearLayout(owner);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.rgb(20, 28, 35));

            LinearLayout bar = new LinearLayout(owner);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            bar.setPadding(dp(8), dp(2), dp(8), dp(2));
            heading = new TextView(owner);
            heading.setTextColor(Color.WHITE);
            heading.setTextSize(16);
            heading.setTypeface(Typeface.DEFAULT_BOLD);
            heading.setMaxLines(2);
            // Weight 1 with zero width gives the heading the leftover space, so the fixed-width
            // buttons stay on one row.
            bar.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            menu = button();
            bar.addView(menu, new LinearLayout.LayoutParams(dp(74), dp(44)));
            language = button();
            bar.addView(language, new LinearLayout.LayoutParams(dp(70), dp(44)));
            Button close = button();
            close.setText("×");
            close.setContentDescription(tr("Close", "閉じる"));
            bar.addView(close, new LinearLayout.LayoutParams(dp(48), dp(44)));
            root.addView(bar, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            note = new TextView(owner);
            note.setTextSize(11);
            note.setTextColor(Color.rgb(205, 215, 220));
            note.setGravity(Gravity.CENTER);
            note.setPadding(dp(8), 0, dp(8), dp(4));
            root.addView(note, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Image, list and status share one frame, and visibility decides which one shows.
            // Status sits on top and covers the image while a page loads.
            content = new FrameLayout(owner);
            root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            image = new GuideImage(owner);
            image.setVisibility(View.GONE);
            content.addView(image, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            list = new ListView(owner);
            list.setDividerHeight(dp(1));
            content.addView(list, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            status = new TextView(owner);
            status.setTextColor(Color.WHITE);
            status.setTextSize(16);
            status.setGravity(Gravity.CENTER);
            status.setPadding(dp(16), dp(12), dp(16), dp(12));
            status.setBackgroundColor(Color.rgb(20, 28, 35));
            content.addView(status, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            LinearLayout navigation = new LinearLayout(owner);
            navigation.setGravity(Gravity.CENTER);
            navigation.setPadding(dp(8), dp(2), dp(8), dp(4));
            previous = button();
            next = button();
            navigation.addView(previous, new LinearLayout.LayoutParams(0, dp(44), 1));
            navigation.addView(next, new LinearLayout.LayoutParams(0, dp(44), 1));
            root.addView(navigation, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            dialog.setContentView(root);

            menu.setOnClickListener(new View.OnClickListener() { public void onClick(View ignored) { showMenu(); } });
            // Flipping language relabels the titles and rebuilds the list. image.setEnglish shows
            // or hides the overlays without reloading the bitmap.
            language.setOnClickListener(new View.OnClickListener() {
                public void onClick(View ignored) {
                    english = !english;
                    image.setEnglish(english);
                    updateText();
                    updateList();
                }
            });
            // showPage ignores out-of-range values, so previous on page 0 or next on the last page
            // has no effect.
            previous.setOnClickListener(new View.OnClickListener() { public void onClick(View ignored) { showPage(page - 1); } });
            next.setOnClickListener(new View.OnClickListener() { public void onClick(View ignored) { showPage(page + 1); } });
            close.setOnClickListener(new View.OnClickListener() { public void onClick(View ignored) { close(); } });
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> ignored, View view, int position, long id) { showPage(position); }
            });
            // Sets the first labels. Menu, previous and next start disabled because page is -1 and
            // archive is null.
            updateText();
        }

        /**
         * Converts dp to pixels, rounding and never returning less than 1. For example, 44 at
         * density 2.75 gives 121.
         */
        int dp(float value) {
            return Math.max(1, Math.round(value * owner.getResources().getDisplayMetrics().density));
        }
        String tr(String english, String japanese) { return this.english ? english : japanese; }

        Button button() {
            Button button = new Button(owner);
            button.setAllCaps(false);
            button.setTextSize(13);
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setPadding(dp(5), 0, dp(5), 0);
            return button;
        }

        /**
         * If the dialog cannot be shown, dispose clears current so a later show starts fresh.
         * After it shows, the archive is read and checked on the worker thread.
         */
        void show() {
            try {
                dialog.show();
                Window window = dialog.getWindow();
                if (window != null) {
                    // The window fills the screen.
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
            } catch (Exception exception) {
                Log.e(TAG, "Cannot open guide", exception);
                dispose();
                return;
            }
            status.setText(tr("Loading recovered guides…", "復元ガイドを読み込み中…"));
            IO.execute(new Runnable() { public void run() {
                try {
                    final JSONObject loaded = new JSONObject(readAsset(owner, "offline-guide/regions.json"));
                    // Every page is checked up front, so a missing section fails once here rather
                    // than on a later tap.
                    for (String[] page : PAGES) {
                        JSONObject section = loaded.optJSONObject(page[0]);
                        if (section == null || section.optJSONArray("regions") == null) {
                            throw new IllegalStateException("Incomplete guide archive");
                        }
                    }
                    MAIN.post(new Runnable() { public void run() {
                        // The dialog may have been dismissed or the activity finished while the
                        // worker ran; archive is only assigned on the main thread, and showMenu
                        // needs it non-null.
                        if (closed || owner.isFinishing()) return;
                        archive = loaded;
                        showMenu();
                    }});
                } catch (final Exception exception) {
                    // On failure archive stays null, so navigation stays disabled and this message
                    // stays on screen.
                    MAIN.post(new Runnable() { public void run() {
                        if (closed) return;
                        Log.e(TAG, "Guide archive unavailable", exception);
                        status.setText(tr("The guide archive is unavailable on this installation.",
                            "この端末ではガイドデータを利用できません。"));
                    }});
                }
            }});
        }

        /**
         * In English, page 2 reads "3 / 36  ·  Evolution requirements". Menu is enabled only on a
         * page once the archive has loaded. Previous needs page > 0, and next needs a page below
         * the last.
         */
        void updateText() {
            heading.setText(page < 0 ? tr("Recovered game guide", "復元ゲームガイド")
                : (page + 1) + " / " + PAGES.length + "  ·  " + PAGES[page][english ? 1 : 2]);
            note.setText(tr("Original game instructions. Some features shown here are not restored.",
                "元のゲームの説明です。一部の機能は未復元です。"));
            menu.setText(tr("Guides", "一覧"));
            menu.setEnabled(archive != null && page >= 0);
            language.setText(english ? "EN → JA" : "JA → EN");
            previous.setText(tr("Previous", "前へ"));
            next.setText(tr("Next", "次へ"));
            previous.setEnabled(page > 0);
            next.setEnabled(page >= 0 && page + 1 < PAGES.length);
        }

        /**
         * A fresh adapter is built each time so the titles follow the current language; rows are
         * numbered from 1.
         */
        void updateList() {
            String[] names = new String[PAGES.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = (i + 1) + ".  " + PAGES[i][english ? 1 : 2];
            }
            list.setAdapter(new ArrayAdapter<String>(owner, android.R.layout.simple_list_item_1, names) {
                public View getView(int index, View convertView, ViewGroup parent) {
                    TextView view = (TextView) super.getView(index, convertView, parent);
                    view.setTextColor(Color.WHITE);
                    view.setTextSize(16);
                    view.setMinHeight(dp(46));
                    return view;
                }
            });
        }

        /**
         * Bumping generation makes an image load still running for the last page drop its result
         * when it finishes.
         */
        void showMenu() {
            if (closed || archive == null) return;
            generation++;
            page = -1;
            image.clear();
            image.setVisibility(View.GONE);
            status.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            updateText();
            updateList();
        }

        /**
         * The generation captured here is compared in the worker and in each posted callback. Any
         * later page, menu or dispose bumps it, so only the newest request reaches the image. For
         * example, tapping next twice quickly queues requests 5 and 6, and the first worker run
         * sees 6 and returns without decoding.
         */
        void showPage(final int requested) {
            if (closed || archive == null || requested < 0 || requested >= PAGES.length) return;
            page = requested;
            final int request = ++generation;
            final String key = PAGES[requested][0];
            final JSONObject section = archive.optJSONObject(key);
            image.clear();
            image.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
            status.setVisibility(View.VISIBLE);
            status.setText(tr("Loading…", "読み込み中…"));
            updateText();

            IO.execute(new Runnable() { public void run() {
                // Skips the decode entirely when a newer request has already replaced this one.
                if (closed || generation != request) return;
                try {
                    final Bitmap bitmap;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inScaled false keeps the bitmap at the PNG's own pixel size; overlay
                    // positions are fractions, so scaling does not affect them.
                    options.inScaled = false;
                    InputStream input = owner.getAssets().open("offline-guide/" + key + ".png");
                    try {
                        bitmap = BitmapFactory.decodeStream(input, null, options);
                    } finally {
                        input.close();
                    }
                    // decodeStream returns null for undecodable data rather than throwing, so null
                    // is turned into an exception to reach the same status message.
                    if (bitmap == null) throw new IllegalStateException("Cannot decode tutorial PNG");
                    MAIN.post(new Runnable() { public void run() {
                        // Rechecked on the main thread because navigation or dismissal may happen
                        // between decode and this post.
                        if (closed || generation != request || owner.isFinishing()) return;
                        image.setPage(bitmap, section, english);
                        status.setVisibility(View.GONE);
                    }});
                } catch (final Exception exception) {
                    MAIN.post(new Runnable() { public void run() {
                        if (closed || generation != request) return;
                        Log.e(TAG, "Cannot show guide " + key, exception);
                        status.setText(tr("This guide image is unavailable.", "このガイド画像を利用できません。"));
                    }});
                }
            }});
        }

        /**
         * One step back: from a page to the list, and from the list, or before the archive loads,
         * to closing the dialog.
         */
        void back() {
            if (closed) return;
            if (page >= 0) showMenu();
            else close();
        }

        /**
         * The dismiss listener also calls dispose, and dispose's closed check makes the second
         * call do nothing.
         */
        void close() {
            if (closed) return;
            dialog.dismiss();
            dispose();
        }

        /**
         * Marks the gallery closed, invalidates pending loads and drops the bitmap and archive.
         * current is cleared only if it still points here, so a newer gallery opened by show keeps
         * its slot.
         */
        void dispose() {
            if (closed) return;
            closed = true;
            generation++;
            image.clear();
            archive = null;
            if (current == this) current = null;
        }
    }

    /**
     * Reads the whole asset into memory in 8 KB chunks and decodes it as UTF-8. The stream is
     * closed even when reading fails.
     */
    private static String readAsset(Activity owner, String name) throws Exception {
        InputStream input = owner.getAssets().open(name);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            while (true) {
                int read = input.read(buffer);
                if (read == -1) break;
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), Charset.forName("UTF-8"));
        } finally {
            input.close();
        }
    }

    /**
     * Fits the page bitmap centered. In English mode it paints each region as a white box with
     * centered text fitted to it. Labels are cached and rebuilt lazily in onDraw when dirty or
     * when the image's on-screen rect moves.
     */
    private static final class GuideImage extends ImageView {
        final ArrayList<Region> regions = new ArrayList<Region>();
        final ArrayList<Label> labels = new ArrayList<Label>();
        final Paint backing = new Paint();
        /**
         * The image rect the current labels were built for, compared on each draw.
         */
        final RectF lastImage = new RectF();
        boolean english;
        boolean dirty = true;

        GuideImage(Activity owner) {
            super(owner);
            setScaleType(ScaleType.FIT_CENTER);
            setPadding(0, 0, 0, 0);
            setClickable(false);
            setFocusable(false);
            setBackgroundColor(Color.rgb(20, 28, 35));
            backing.setColor(Color.WHITE);
        }

        void clear() {
            setImageDrawable(null);
            regions.clear();
            labels.clear();
            dirty = true;
            invalidate();
        }

        void setEnglish(boolean english) {
            this.english = english;
            dirty = true;
            invalidate();
        }

        /**
         * Keeps only regions whose review is "visual", with a four-number rect, non-empty "en"
         * text, and finite values inside the unit square. A small tolerance allows rounding, so x
         * 0.6 with w 0.400005 still passes. Regions of kind "ui" use normal weight and all others
         * bold. Rejected entries are skipped silently.
         */
        void setPage(Bitmap bitmap, JSONObject section, boolean english) {
            regions.clear();
            JSONArray array = section == null ? null : section.optJSONArray("regions");
            if (array != null) {
                for (int index = 0; index < array.length(); index++) {
                    JSONObject region = array.optJSONObject(index);
                    if (region == null || !"visual".equals(region.optString("review"))) continue;
                    JSONArray rectangle = region.optJSONArray("rect");
                    String text = region.optString("en", "");
                    if (rectangle == null || rectangle.length() != 4 || text.length() == 0) continue;
                    // Missing or non-numeric entries default to -1, which the sign checks below
                    // reject.
                    float x = (float) rectangle.optDouble(0, -1);
                    float y = (float) rectangle.optDouble(1, -1);
                    float w = (float) rectangle.optDouble(2, -1);
                    float h = (float) rectangle.optDouble(3, -1);
                    if (!finite(x) || !finite(y) || !finite(w) || !finite(h) ||
                        x < 0 || y < 0 || w <= 0 || h <= 0 || x + w > 1.00001f || y + h > 1.00001f) continue;
                    regions.add(new Region(x, y, w, h, text, !"ui".equals(region.optString("kind"))));
                }
            }
            this.english = english;
            setImageBitmap(bitmap);
            dirty = true;
            invalidate();
        }

        static boolean finite(float value) { return !Float.isNaN(value) && !Float.isInfinite(value); }

        /**
         * A size change moves where the bitmap is placed, so the labels must be rebuilt.
         */
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            dirty = true;
        }

        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Drawable drawable = getDrawable();
            // Overlays are only drawn in English; Japanese mode shows the bare image.
            if (!english || drawable == null || regions.isEmpty()) return;
            // Mapping the drawable bounds through the image matrix gives the rect where FIT_CENTER
            // placed the bitmap, shifted by padding into view coordinates.
            RectF bounds = new RectF(drawable.getBounds());
            getImageMatrix().mapRect(bounds);
            bounds.offset(getPaddingLeft(), getPaddingTop());
            if (bounds.width() <= 0 || bounds.height() <= 0) return;
            if (dirty || !bounds.equals(lastImage)) {
                rebuild(bounds);
                lastImage.set(bounds);
                dirty = false;
            }
            int restore = canvas.save();
            // Clipping to the image and then to each box keeps text that is too tall for its box
            // from spilling onto neighbours or the letterbox.
            canvas.clipRect(bounds);
            for (Label label : labels) {
                canvas.drawRect(label.box, backing);
                int inner = canvas.save();
                canvas.clipRect(label.box);
                canvas.translate(label.left, label.top);
                label.layout.draw(canvas);
                canvas.restoreToCount(inner);
            }
            canvas.restoreToCount(restore);
        }

        /**
         * Maps each fractional region onto the image rect. For example, x 0.25 and w 0.5 on bounds
         * with left 100 and width 800 give a box from 300 to 700. Padding is 2% of box width,
         * clamped between 0.5 px and 2 dp.
         */
        void rebuild(RectF bounds) {
            labels.clear();
            float density = getResources().getDisplayMetrics().density;
            for (Region region : regions) {
                RectF box = new RectF(
                    bounds.left + region.x * bounds.width(),
                    bounds.top + region.y * bounds.height(),
                    bounds.left + (region.x + region.w) * bounds.width(),
                    bounds.top + (region.y + region.h) * bounds.height()
                );
                float padding = Math.max(0.5f, Math.min(2 * density, box.width() * 0.02f));
                int width = Math.max(1, (int) Math.floor(box.width() - 2 * padding));
                float height = Math.max(1, box.height() - 2 * padding);
                TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.rgb(34, 36, 38));
                paint.setTypeface(region.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                // Binary search for the largest text size that fits the box.
                float low = Math.max(1.5f, bounds.width() / 980f * 2f);
                float high = Math.max(low, Math.min(28f * density, box.height() * 0.88f));
                for (int step = 0; step < 11; step++) {
                    float size = (low + high) / 2f;
                    paint.setTextSize(size);
                    if (layout(region.text, paint, width).getHeight() <= height) low = size;
                    else high = size;
                }
                paint.setTextSize(low);
                // low can be the floor even when nothing fits, so the text may still be taller
                // than the box; the clip in onDraw trims it.
                StaticLayout layout = layout(region.text, paint, width);
                // Centers the text vertically but never places it above the top padding.
                float top = box.top + Math.max(padding, (box.height() - layout.getHeight()) / 2f);
                labels.add(new Label(box, box.left + padding, top, layout));
            }
        }

        static StaticLayout layout(String text, TextPaint paint, int width) {
            // Centered lines, 1.02 line spacing, no extra spacing and no font padding, so the
            // measured height matches what is drawn.
            return new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_CENTER, 1.02f, 0f, false);
        }
    }

    private static final String TAG = "BrariviaGuide";
}
