package org.brarivia.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** Full-screen dialogue reader for the offline story archive. */
public final class OfflineStory {
  private static final String TAG = "BrariviaStory";
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  private static final Charset UTF8 = Charset.forName("UTF-8");

  private static volatile JSONObject talks;
  private static volatile JSONObject defaultPortraits = new JSONObject();
  private static volatile String loadError = "";
  private static volatile boolean loading;
  private static WeakReference<Activity> activity = new WeakReference<>(null);
  private static final LruCache<String, Bitmap> images = new LruCache<String, Bitmap>(24 << 20) {
    @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
  };

  private static native void nativeRegister();
  private static native void nativeSelectChapter(int id, int difficulty);
  private static native void nativeFinished(int token, boolean completed);
  private static native void nativeAudio(int token, int bgmId, float bgmWait,
      int[] seIds, float[] seWaits, int[] stopSeIds, int[] continues);
  private static native int nativeBeginGalleryAudio();
  private static native void nativeEndGalleryAudio(int token);
  private static native void nativeRefreshProfile();
  private static native void nativeSyncWallet(int freeCrystals, int paidCrystals);
  private static native long nativeFrameCount();

  private OfflineStory() {}

  /** Passes the wallet values to the native scene when both are non-negative. */
  public static void synchronizeWallet(int freeCrystals, int paidCrystals) {
    if (freeCrystals < 0 || paidCrystals < 0) return;
    try { nativeSyncWallet(freeCrystals, paidCrystals); }
    catch (LinkageError e) { Log.w(TAG, "Wallet sync unavailable", e); }
  }

  /** Native frame counter, or -1 when the native bridge is missing. */
  public static long unityFrameCount() {
    try {
      return nativeFrameCount();
    } catch (LinkageError e) {
      return -1L;
    }
  }

  private static boolean backConsumed;

  /** Closes the active local reader; returns true when the next back-up event should be ignored. */
  public static boolean consumeBack() {
    if (backConsumed) return true;
    if (current == null || current.ended) return false;
    backConsumed = true;
    current.finish(false);
    return true;
  }

  /** Clears the consumed-back flag and returns its previous value. */
  public static boolean releaseBack() {
    boolean consumed = backConsumed;
    backConsumed = false;
    return consumed;
  }

  public static void refreshProfile() {
    try { nativeRefreshProfile(); }
    catch (LinkageError e) { Log.e(TAG, "Roster scene bridge unavailable", e); }
  }

  /** Opens the chapter menu on the main thread. */
  public static boolean showChaptersFromNative() {
    final Activity owner = activity.get();
    if (owner == null || owner.isFinishing()) return false;
    MAIN.post(new Runnable() { @Override public void run() { OfflineMenus.showChapters(owner); } });
    return true;
  }

  public static boolean showFormationFromNative() {
    final Activity owner = activity.get();
    if (owner == null || owner.isFinishing() || !OfflineBridge.isSessionReady()) return false;
    MAIN.post(new Runnable() { @Override public void run() { OfflineMenus.showDecks(owner); } });
    return true;
  }

  public static boolean showCardDetailsFromNative() {
    final Activity owner = activity.get();
    if (owner == null || owner.isFinishing() || !OfflineBridge.isSessionReady()) return false;
    return MAIN.post(new Runnable() {
      @Override public void run() {
        if (owner.isFinishing() || activity.get() != owner) return;
        OfflineMenus.showOwnedCards(owner);
      }
    });
  }

  public static boolean showMissingOutingsFromNative() {
    final Activity owner = activity.get();
    if (owner == null || owner.isFinishing()) return false;
    MAIN.post(new Runnable() { @Override public void run() { OfflineOutingMenus.show(owner); } });
    return true;
  }

  public static boolean showUpgradesFromNative() {
    return showGameMenu(0);
  }

  public static boolean showInventoryFromNative() {
    return showGameMenu(1);
  }

  public static boolean showMissionsFromNative() {
    return showGameMenu(2);
  }

  public static boolean showPresentsFromNative() {
    return showGameMenu(3);
  }

  public static boolean showGachaFromNative() {
    return showGameMenu(4);
  }

  private static boolean showGameMenu(final int kind) {
    final Activity owner = activity.get();
    if (owner == null || owner.isFinishing() || !OfflineBridge.isSessionReady()) return false;
    return MAIN.post(new Runnable() {
      @Override public void run() {
        if (owner.isFinishing()) return;
        if (kind == 0) OfflineUpgradeMenus.show(owner);
        else if (kind == 1) OfflineProgressMenus.showInventory(owner);
        else if (kind == 2) OfflineProgressMenus.showMissions(owner);
        else if (kind == 3) OfflineProgressMenus.showPresents(owner);
        else OfflineGachaMenus.show(owner);
      }
    });
  }

  public static void selectChapter(int id, int difficulty) {
    try { nativeSelectChapter(id, difficulty); }
    catch (LinkageError e) { Log.e(TAG, "Chapter scene bridge unavailable", e); }
  }

  public static void initialize(final Activity owner) {
    activity = new WeakReference<>(owner);
    try { nativeRegister(); }
    catch (LinkageError e) { Log.w(TAG, "Native scene bridge unavailable", e); }
    synchronized (OfflineStory.class) {
      if (talks != null || loading) return;
      loading = true;
    }
    new Thread(new Runnable() {
      @Override public void run() {
        try {
          OfflineAssetMirror.initialize(owner);
          JSONObject root;
          try { root = new JSONObject(read(owner, "story/dialogues-en.json")); }
          catch (Exception e) { root = new JSONObject(read(owner, "story/dialogues-ja.json")); }
          JSONObject loaded = root.getJSONObject("talks");
          try {
            JSONObject side; try { side = new JSONObject(read(owner, "story/side-dialogues-en.json")); }
            catch (Exception e) { side = new JSONObject(read(owner, "story/side-dialogues-ja.json")); }
            JSONObject sideTalks = side.getJSONObject("talks");
            for (Iterator<String> it = sideTalks.keys(); it.hasNext();) {
              String key = it.next();
              if (!loaded.has(key)) loaded.put(key, sideTalks.getJSONObject(key));
            }
          } catch (Exception e) { Log.i(TAG, "No additional character dialogue payload"); }
          if (loaded.length() == 0) throw new IllegalStateException("Empty story archive");
          talks = loaded;
          try {
            defaultPortraits = new JSONObject(read(owner, "story/character-portraits.json"))
                .getJSONObject("characters");
          } catch (Exception missingPack) {
            requestDefaultPortraits(owner);
          }
          loadError = "";
          Log.i(TAG, "Original story archive ready: " + loaded.length() + " sections");
        } catch (Exception e) {
          loadError = e.getClass().getSimpleName() + ": " + e.getMessage();
          Log.e(TAG, "Cannot read recovered story data", e);
        } finally { loading = false; }
      }
    }, "brarivia-story-load").start();
  }

  public static int availableCount() { return talks == null ? 0 : talks.length(); }

  public static boolean showFromNative(final int token, final int stage, final int talk, final int phase) {
    final Activity owner = activity.get();
    final JSONObject section = talks == null ? null : talks.optJSONObject(Integer.toString(talk));
    if (owner == null || owner.isFinishing() || section == null || !section.optBoolean("complete")
        || section.optJSONArray("lines") == null || section.optJSONArray("lines").length() == 0) {
      Log.w(TAG, "Unavailable story section " + talk + " stage=" + stage + " " + loadError);
      return false;
    }
    MAIN.post(new Runnable() { @Override public void run() {
      if (current != null) current.finish(false);
      if (owner.isFinishing()) { signal(token, false); return; }
      current = new Player(owner, token, stage, talk, phase, section);
      current.show();
    }});
    return true;
  }

  public static void showLibrary(Activity owner) {
    final JSONObject data = talks;
    if (data == null) {
      new AlertDialog.Builder(owner).setTitle(tr("Story archive", "ストーリー")).setMessage(
          loading ? tr("Loading recovered dialogue…", "会話データを読み込み中…") : loadError)
          .setPositiveButton("OK", null).show();
      return;
    }
    final ArrayList<JSONObject> sections = new ArrayList<>();
    for (Iterator<String> it = data.keys(); it.hasNext();) {
      JSONObject section = data.optJSONObject(it.next());
      if (section != null && section.optBoolean("complete") && section.optJSONArray("lines") != null
          && section.optJSONArray("lines").length() != 0) sections.add(section);
    }
    Collections.sort(sections, new Comparator<JSONObject>() {
      @Override public int compare(JSONObject a, JSONObject b) {
        return Integer.compare(a.optInt("id"), b.optInt("id"));
      }
    });
    String[] labels = new String[sections.size()];
    for (int i = 0; i < labels.length; ++i) {
      JSONObject section = sections.get(i);
      String number = local(section, "number");
      labels[i] = (number.length() == 0 ? "" : number + "  ") + local(section, "title");
      JSONArray refs = section.optJSONArray("stage_refs");
      JSONObject reference = refs == null ? null : refs.optJSONObject(0);
      if (reference != null && reference.optInt("battleStageId") != 0) {
        boolean after = "after".equals(reference.optString("phase"));
        labels[i] += "  ·  " + tr(after ? "After battle" : "Before battle", after ? "戦闘後" : "戦闘前");
      }
    }
    new AlertDialog.Builder(owner).setTitle(tr("Recovered story archive", "復元ストーリー")).setItems(labels,
        new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
          final JSONObject picked = sections.get(which);
          if (current != null) current.finish(false);
          current = new Player(owner, 0, 0, picked.optInt("id"), 0, picked);
          current.show();
        }}).setNegativeButton(tr("Close", "閉じる"), null).show();
  }

  private static Player current;
  private static boolean ja() { return "ja".equals(OfflineBridge.getLanguage()); }
  private static String tr(String en, String jaText) { return ja() ? jaText : en; }
  private static String local(JSONObject object, String base) {
    if (!ja()) { String en = object.optString(base + "_en", ""); if (en.length() != 0) return clean(en); }
    return clean(object.optString(base + "_ja", ""));
  }
  private static String clean(String value) {
    // Strips inline markup tags and NUL characters from the dialogue text.
    return value.replaceAll("\\[/?(?:[0-9a-fA-F]{6,8}|b|i|u|s|sub|sup)\\]", "")
        .replaceAll("<[^>]*>", "").replace("\u0000", "");
  }

  private static int dp(Context context, int value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  private static InputStream open(Context context, String path) throws Exception {
    if (!path.matches("(?:story/|story-ui/)[A-Za-z0-9_./-]+") || path.contains(".."))
      throw new IllegalArgumentException("Invalid story path");
    InputStream mirrored = path.startsWith("story/") ? OfflineAssetMirror.openStory(path) : null;
    return mirrored != null ? mirrored : context.getAssets().open(path);
  }

  private static String read(Context context, String path) throws Exception {
    InputStream input = open(context, path);
    try {
      ByteArrayOutputStream raw = new ByteArrayOutputStream();
      byte[] buffer = new byte[32768];
      for (int read; (read = input.read(buffer)) != -1;) {
        if (raw.size() + read > 32 << 20) throw new IllegalArgumentException("Story file too large");
        raw.write(buffer, 0, read);
      }
      return new String(raw.toByteArray(), UTF8);
    } finally { input.close(); }
  }

  private static void requestDefaultPortraits(final Context owner) {
    final Runnable load = new Runnable() { @Override public void run() {
      try {
        defaultPortraits = new JSONObject(read(owner, "story/character-portraits.json"))
            .getJSONObject("characters");
        MAIN.post(new Runnable() { @Override public void run() {
          Player player = current;
          if (player != null && !player.ended && player.owner == owner) player.render();
        }});
      } catch (Exception missing) { Log.w(TAG, "Character default portraits unavailable"); }
    }};
    if (OfflineAssetMirror.ensureStory("story/character-portraits.json", load) != null) load.run();
  }

  private static BitmapFactory.Options artworkOptions(String path) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Portraits and UI sprites keep their alpha; other artwork decodes as RGB_565.
    options.inPreferredConfig = path.contains("/portraits/") || path.startsWith("story-ui/")
        ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
    options.inScaled = false;
    return options;
  }

  private static Bitmap requestArtwork(final Context context, final String path) {
    // Asks the asset mirror for a story PNG and re-renders the requesting reader once it arrives.
    if (path.startsWith("story/") && path.endsWith(".png")) {
      try {
        final Player requestedPlayer = current;
        File mirrored = OfflineAssetMirror.ensureStory(path, new Runnable() {
          @Override public void run() {
            MAIN.post(new Runnable() { @Override public void run() {
              if (requestedPlayer != null && current == requestedPlayer
                  && !requestedPlayer.ended && requestedPlayer.owner == context)
                requestedPlayer.render();
            }});
          }
        });
        if (mirrored == null) return null;
        Bitmap restored = BitmapFactory.decodeFile(mirrored.getAbsolutePath(), artworkOptions(path));
        if (restored != null) images.put(path, restored);
        return restored;
      } catch (Exception missing) {
        Log.w(TAG, "Reader artwork mirror unavailable: " + path);
      }
    }
    return null;
  }

  private static Bitmap bitmap(Context context, String path) {
    if (path.length() == 0) return null;
    Bitmap cached = images.get(path);
    if (cached != null) return cached;
    try {
      InputStream input = open(context, path);
      Bitmap loaded;
      try { loaded = BitmapFactory.decodeStream(input, null, artworkOptions(path)); }
      finally { input.close(); }
      if (loaded != null) images.put(path, loaded);
      return loaded != null ? loaded : requestArtwork(context, path);
    } catch (Exception missing) {
      Log.w(TAG, "Missing reader artwork: " + path);
      return requestArtwork(context, path);
    }
  }

  private static void signal(int token, boolean completed) {
    if (token == 0) return;
    try { nativeFinished(token, completed); }
    catch (LinkageError e) { Log.e(TAG, "Native story completion unavailable", e); }
  }

  static final class Player {
    final Activity owner;
    final int token, stage, talk, phase;
    final JSONObject section;
    final JSONArray lines;
    final boolean storyOnly;
    final FrameLayout canvas, viewport, dialogue;
    final ImageView board, rail, flower, background;
    final ImageView[] actors = new ImageView[6];
    final int[] actorResource = new int[6];
    final int[] actorCharacter = new int[6];
    final boolean[] actorVisible = new boolean[6];
    final float[] actorPosition = new float[6];
    float viewportScale = 1;
    final TextView title, chapter, speaker, text;
    final ScrollView dialogueScroll;
    final Button language, logButton, auto, skipButton;
    final ArrayList<Integer> pages = new ArrayList<>();
    int page, fragment, fragmentPage = -1;
    boolean fragmentJapanese;
    String fragmentSource = "", visibleBody = "";
    int[] fragmentEnds = new int[]{0};
    int pendingFragment;
    boolean ended, automatic;
    String backgroundPath = "";
    final int audioToken;
    int lastAudioPage = -1, lastAudioBgm, latestBgm;
    float latestBgmWait;
    final Runnable advance = new Runnable() { @Override public void run() {
      if (ended || !automatic) return; goNext();
    }};

    Player(final Activity owner, int token, int stage, int talk, int phase, JSONObject section) {
      this.owner = owner; this.token = token; this.stage = stage; this.talk = talk;
      this.phase = phase; this.section = section;
      // Library launches (token 0) reserve their own audio session.
      int reserved = token;
      if (token == 0) try { reserved = nativeBeginGalleryAudio(); }
        catch (LinkageError e) { reserved = 0; }
      audioToken = reserved;
      lines = section.optJSONArray("lines");
      // A launch is story-only when its stage has an entry without a battle.
      JSONArray refs = section.optJSONArray("stage_refs");
      boolean hasGalleryEntry = false;
      if (refs != null) for (int i = 0; i < refs.length(); ++i) {
        JSONObject reference = refs.optJSONObject(i);
        if (reference != null && reference.optInt("stageId") == stage
            && reference.optInt("battleStageId") == 0) hasGalleryEntry = true;
      }
      this.storyOnly = hasGalleryEntry;
      for (int i = 0; i < lines.length(); ++i) {
        JSONObject line = lines.optJSONObject(i);
        if (line != null && line.optString("text_ja").length() != 0) pages.add(i);
      }
      if (pages.isEmpty()) pages.add(0);

      canvas = new FrameLayout(owner);
      canvas.setBackgroundColor(0xff385a3a); canvas.setClickable(true); canvas.setFocusableInTouchMode(true);
      canvas.setKeepScreenOn(true);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) canvas.setElevation(dp(owner, 24));
      viewport = new FrameLayout(owner); viewport.setClipChildren(true); canvas.addView(viewport);
      board = new ImageView(owner); board.setScaleType(ImageView.ScaleType.FIT_XY);
      board.setImageBitmap(ui("ogtalk_bg_001")); viewport.addView(board);
      rail = new ImageView(owner); viewport.addView(rail);
      background = new ImageView(owner); background.setScaleType(ImageView.ScaleType.FIT_XY);
      background.setBackgroundColor(0xfff8f6f0); viewport.addView(background);
      for (int i = 0; i < actors.length; ++i) {
        actors[i] = new ImageView(owner); actors[i].setScaleType(ImageView.ScaleType.FIT_XY);
        viewport.addView(actors[i]);
      }
      dialogue = new FrameLayout(owner); dialogue.setClickable(true);
      dialogue.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { goNext(); }});
      viewport.addView(dialogue);
      speaker = new TextView(owner); speaker.setTextColor(Color.WHITE); speaker.setTypeface(null, Typeface.BOLD);
      speaker.setGravity(Gravity.CENTER); speaker.setIncludeFontPadding(false); speaker.setSingleLine(true);
      speaker.setShadowLayer(1.5f, 0, 1, 0x88506411); dialogue.addView(speaker);
      text = new TextView(owner); text.setTextColor(0xff5c3a0b); text.setTypeface(null, Typeface.BOLD);
      text.setIncludeFontPadding(false); text.setPadding(0, 0, 0, 0); text.setGravity(Gravity.TOP);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        text.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        text.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) text.setFallbackLineSpacing(false);
      text.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { goNext(); }});
      dialogueScroll = new ScrollView(owner); dialogueScroll.setFillViewport(true);
      dialogueScroll.setVerticalScrollBarEnabled(false);
      dialogueScroll.addView(text, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      dialogue.addView(dialogueScroll);
      flower = new ImageView(owner); flower.setImageBitmap(ui("ogtalk_icon_flower")); dialogue.addView(flower);
      flower.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { goNext(); }});
      title = new TextView(owner); title.setTextColor(0xff5c3a0b); title.setTypeface(null, Typeface.BOLD);
      title.setIncludeFontPadding(false); title.setGravity(Gravity.CENTER_VERTICAL); title.setSingleLine(true);
      title.setEllipsize(TextUtils.TruncateAt.END); viewport.addView(title);
      chapter = new TextView(owner); chapter.setTextColor(Color.WHITE); chapter.setTypeface(null, Typeface.BOLD);
      chapter.setGravity(Gravity.CENTER); chapter.setIncludeFontPadding(false); chapter.setSingleLine(true);
      chapter.setShadowLayer(1.5f, 0, 1, 0x99506411); viewport.addView(chapter);
      language = button("EN", new View.OnClickListener() { @Override public void onClick(View v) { storyOptions(); }}); viewport.addView(language);
      logButton = button("Log", new View.OnClickListener() { @Override public void onClick(View v) { history(); }}); viewport.addView(logButton);
      auto = button("Auto", new View.OnClickListener() { @Override public void onClick(View v) { automatic = !automatic; render(); }}); viewport.addView(auto);
      skipButton = button("Skip", new View.OnClickListener() { @Override public void onClick(View v) {
        automatic = false; MAIN.removeCallbacks(advance);
        new AlertDialog.Builder(owner).setMessage(tr("Skip the rest of this story?", "残りの会話をスキップしますか？"))
            .setPositiveButton(tr("Skip", "スキップ"), new SkipConfirmListener(Player.this))
            .setNegativeButton(tr("Keep reading", "読む"), null).show();
      }}); viewport.addView(skipButton);
      canvas.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        @Override public void onLayoutChange(View v, int a, int b, int c, int d, int oa, int ob, int oc, int od) {
          if (c - a != oc - oa || d - b != od - ob) layoutStage();
        }
      });
      dialogueScroll.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        @Override public void onLayoutChange(View v, int a, int b, int c, int d, int oa, int ob, int oc, int od) {
          if (!ended && fragmentPage >= 0 && (c - a != oc - oa || d - b != od - ob)) render();
        }
      });
      SharedPreferences saved = owner.getSharedPreferences("brarivia_story_reader", Context.MODE_PRIVATE);
      page = Math.max(0, Math.min(saved.getInt("page." + talk, 0), pages.size() - 1));
      // A saved fragment offset is reused only for the language it was measured in.
      pendingFragment = saved.getString("fragment_language." + talk, "")
          .equals(ja() ? "ja" : "en") ? Math.max(0, saved.getInt("fragment." + talk, 0)) : 0;
    }

    Bitmap ui(String name) { return OfflineStory.bitmap(owner, "story-ui/" + name + ".png"); }

    Button button(String label, View.OnClickListener onClick) {
      Button view = new Button(owner); view.setText(label); view.setTextColor(Color.WHITE);
      view.setTypeface(null, Typeface.BOLD); view.setAllCaps(false); view.setIncludeFontPadding(false);
      view.setSingleLine(true); view.setMinWidth(0); view.setMinimumWidth(0); view.setMinHeight(0); view.setMinimumHeight(0);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        view.setBackgroundTintList(null); view.setStateListAnimator(null);
      }
      view.setPadding(0, 0, 0, 0); view.setOnClickListener(onClick); return view;
    }

    void place(View view, float x, float y, float w, float h) {
      FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
          Math.max(1, Math.round(w * viewportScale)), Math.max(1, Math.round(h * viewportScale)));
      p.leftMargin = Math.round(x * viewportScale); p.topMargin = Math.round(y * viewportScale);
      view.setLayoutParams(p);
    }

    void styleButton(Button view, String frame, String icon, float textDp) {
      view.setBackground(new NineSlice(ui(frame), 14, 14, 14, 14, viewportScale * 0.633f));
      view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textDp * viewportScale);
      view.setShadowLayer(viewportScale * 1.5f, 0, viewportScale, 0xbb526014); Bitmap image = icon == null ? null : ui(icon);
      if (image != null) {
        BitmapDrawable drawable = new BitmapDrawable(owner.getResources(), image);
        drawable.setBounds(0, 0, Math.round(image.getWidth() * 0.633f * viewportScale),
            Math.round(image.getHeight() * 0.633f * viewportScale));
        view.setCompoundDrawables(drawable, null, null, null);
        view.setCompoundDrawablePadding(Math.round(5 * viewportScale));
        view.setPadding(Math.round(10 * viewportScale), 0, Math.round(8 * viewportScale), 0);
      } else {
        view.setCompoundDrawables(null, null, null, null); view.setPadding(0, 0, 0, 0);
      }
    }

    // Lays the reader out in an 842x474 design space scaled to fit the canvas.
    void layoutStage() {
      int available = canvas.getWidth(), height = canvas.getHeight();
      if (available <= 0 || height <= 0) return;
      viewportScale = Math.min(available / 842f, height / 474f);
      FrameLayout.LayoutParams fit = new FrameLayout.LayoutParams(
          Math.round(842f * viewportScale), Math.round(474f * viewportScale), Gravity.CENTER);
      viewport.setLayoutParams(fit);

      place(board, -105.25f, -78.75f, 1052.5f, 631.5f);
      place(rail, 0, 442, 842, 32);
      rail.setImageDrawable(new NineSlice(ui("ogtalk_bg_002"), 0, 15, 0, 0, viewportScale * 0.633f));
      place(background, 147, 59, 547, 309);
      int inset = Math.max(1, Math.round(viewportScale * 2));
      background.setPadding(inset, inset, inset, inset);
      for (int i = 0; i < actors.length; ++i) {
        Bitmap face = actorResource[i] == 0 ? null : OfflineStory.bitmap(
            owner, "story/portraits/" + actorResource[i] + ".png");
        if (face != null) {
          float width = face.getWidth() * 0.633f, faceHeight = face.getHeight() * 0.633f;
          float position = Float.isNaN(actorPosition[i]) || Float.isInfinite(actorPosition[i])
              ? 0.5f : Math.max(-2f, Math.min(3f, actorPosition[i]));
          float centre = position * 842f;
          place(actors[i], centre - width / 2f, 444 - faceHeight, width, faceHeight);
        }
      }
      place(dialogue, 181, 360, 473, 106);
      dialogue.setBackground(new NineSlice(ui("ogtalk_dlg_001"), 286, 69, 62, 27, viewportScale * 0.633f));
      place(speaker, 17, 6, 156, 28); speaker.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * viewportScale);
      place(dialogueScroll, 39, 44, 397, 53);
      text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * viewportScale);
      text.setLineSpacing(2 * viewportScale, 1f);
      place(flower, 444, 80, 18, 18);
      place(title, 0, 14, 399, 34);
      title.setBackground(new NineSlice(ui("ogtalk_title_001"), 155, 0, 78, 0, viewportScale * 0.633f));
      title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * viewportScale);
      title.setPadding(Math.round(106 * viewportScale), 0, Math.round(16 * viewportScale), 0);
      place(chapter, 4, 14, 92, 34); chapter.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * viewportScale);
      place(language, 432, 14, 59, 34); styleButton(language, "com_btn_green_001", null, 14);
      place(logButton, 500, 10, 102, 42); styleButton(logButton, "com_btn_green_001", "ogcom_btnicon_log", 18);
      place(auto, 615, 10, 102, 42); styleButton(auto, automatic ? "com_btn_green_001" : "com_btn_gray_001",
          automatic ? "ogcom_btnicon_auto_on" : "ogcom_btnicon_auto_off", 18);
      place(skipButton, 729, 10, 103, 42); styleButton(skipButton, "com_btn_green_001", "ogcom_btnicon_skip", ja() ? 16 : 18);
      if (ja()) {
        skipButton.setCompoundDrawablePadding(Math.round(4 * viewportScale));
        skipButton.setPadding(Math.round(9 * viewportScale), 0, Math.round(7 * viewportScale), 0);
      }
    }

    void storyOptions() {
      automatic = false; MAIN.removeCallbacks(advance);
      new AlertDialog.Builder(owner).setItems(new String[]{
          ja() ? "English" : "日本語", tr("Close story", "会話を閉じる")
      }, new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          if (which == 0) { OfflineBridge.selectLanguage(ja() ? "en-full" : "ja"); render(); }
          else finish(false);
        }
      }).setNegativeButton(tr("Keep reading", "読む"), null).show();
    }

    void show() {
      owner.addContentView(canvas, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      canvas.bringToFront(); canvas.requestFocus(); canvas.setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
      canvas.post(new Runnable() { @Override public void run() { render(); }});
      Log.i(TAG, "Showing original story " + talk + " stage=" + stage + " phase=" + phase + " pages=" + pages.size());
    }

    void render() {
      if (ended) return; MAIN.removeCallbacks(advance);
      for (int i = 0; i < actors.length; ++i) {
        actorResource[i] = 0; actorCharacter[i] = 0; actorVisible[i] = false; actorPosition[i] = 0.15f + i * 0.14f;
      }
      backgroundPath = ""; latestBgm = 0; latestBgmWait = 0;
      for (int i = 0; i <= pages.get(page); ++i) applyEvents(lines.optJSONObject(i));
      background.setImageBitmap(OfflineStory.bitmap(owner, backgroundPath));
      for (int i = 0; i < actors.length; ++i) {
        Bitmap image = actorResource[i] == 0 ? null :
            OfflineStory.bitmap(owner, "story/portraits/" + actorResource[i] + ".png");
        actors[i].setImageBitmap(image);
        actors[i].setVisibility(image != null && actorVisible[i] ? View.VISIBLE : View.GONE);
      }
      layoutStage();
      JSONObject current = lines.optJSONObject(pages.get(page));
      if (audioToken > 0 && lastAudioPage != page) {
        JSONObject events = current.optJSONObject("events");
        int[] seIds = new int[3], stopSeIds = new int[3], continues = new int[3];
        float[] seWaits = new float[3];
        JSONArray se = events == null ? null : events.optJSONArray("se");
        JSONArray stops = events == null ? null : events.optJSONArray("stop_se");
        for (int i = 0; i < 3; ++i) {
          JSONObject entry = se == null ? null : se.optJSONObject(i);
          if (entry != null) {
            seIds[i] = entry.optInt("id"); seWaits[i] = (float) entry.optDouble("wait");
            continues[i] = entry.optInt("continue");
          }
          if (stops != null) stopSeIds[i] = stops.optInt(i);
        }
        try {
          nativeAudio(audioToken, latestBgm == lastAudioBgm ? 0 : latestBgm, latestBgmWait,
              seIds, seWaits, stopSeIds, continues);
        } catch (LinkageError e) { Log.w(TAG, "Story audio bridge unavailable"); }
        if (latestBgm != 0) lastAudioBgm = latestBgm;
        lastAudioPage = page;
      }
      title.setText(local(section, "title")); speaker.setText(local(current, "speaker"));
      String body = local(current, "text");
      showFragment(body);
      chapter.setText(local(section, "number")); language.setText(ja() ? "日本語" : "EN");
      logButton.setText(tr("Log", "ログ")); auto.setText(tr("Auto", "オート"));
      skipButton.setText(tr("Skip", "スキップ")); dialogueScroll.scrollTo(0, 0);
      dialogue.setContentDescription(tr("Tap dialogue to continue. Drag to read longer text.",
          "会話をタップして次へ。長い文章はスクロールできます。"));
      owner.getSharedPreferences("brarivia_story_reader", Context.MODE_PRIVATE).edit()
          .putInt("page." + talk, page).putInt("fragment." + talk, fragment)
          .putString("fragment_language." + talk, ja() ? "ja" : "en")
          .apply();
      if (automatic) MAIN.postDelayed(advance, Math.max(2500, Math.min(15000, visibleBody.length() * 45 + 1700)));
    }

    /** Keeps the original page whole and paginates inside its scroll viewport. */
    void showFragment(String source) {
      if (fragmentPage != page || fragmentJapanese != ja() || !fragmentSource.equals(source)) {
        fragment = fragmentPage < 0 ? pendingFragment : 0;
        fragmentPage = page; fragmentJapanese = ja(); fragmentSource = source;
      }
      int width = dialogueScroll.getWidth() > 0 ? dialogueScroll.getWidth()
          : Math.round(397 * viewportScale);
      int availableHeight = dialogueScroll.getHeight() > 0 ? dialogueScroll.getHeight()
          : Math.round(53 * viewportScale);
      StaticLayout layout = new StaticLayout(source, text.getPaint(), Math.max(1, width),
          Layout.Alignment.ALIGN_NORMAL, 1f, viewportScale * 2f, false);
      int lineCount = layout.getLineCount();
      int[] lineEnds = new int[lineCount], lineTops = new int[lineCount], lineBottoms = new int[lineCount];
      for (int i = 0; i < lineCount; ++i) {
        lineEnds[i] = layout.getLineEnd(i); lineTops[i] = layout.getLineTop(i);
        lineBottoms[i] = layout.getLineBottom(i);
      }
      fragmentEnds = FragmentBoundaries.ends(source, lineEnds, lineTops, lineBottoms, availableHeight);
      fragment = Math.max(0, Math.min(fragment, fragmentEnds.length - 1));
      int start = fragment == 0 ? 0 : fragmentEnds[fragment - 1];
      visibleBody = source.substring(start, fragmentEnds[fragment]); text.setText(visibleBody);
    }

    void applyEvents(JSONObject line) {
      if (line == null) return;
      String bg = line.optString("bg", ""); if (bg.length() != 0) backgroundPath = bg;
      JSONObject events = line.optJSONObject("events");
      if (events != null && events.optInt("bgm_id") != 0) {
        latestBgm = events.optInt("bgm_id"); latestBgmWait = (float) events.optDouble("bgm_wait");
      }
      JSONArray actors = events == null ? null : events.optJSONArray("actors");
      if (actors == null) {
        int portrait = line.optInt("portrait_id");
        if (portrait != 0) { actorResource[0] = portrait; actorVisible[0] = true; actorPosition[0] = 0.5f; }
        return;
      }
      for (int i = 0; i < Math.min(actors.length(), this.actors.length); ++i) {
        JSONObject actor = actors.optJSONObject(i); if (actor == null) continue;
        int resource = actor.optInt("resourceId");
        int character = actor.optInt("characterId");
        if (character > 0 && actorCharacter[i] != character) actorVisible[i] = true;
        if (resource == 0 && character > 0 && (actorResource[i] == 0 || actorCharacter[i] != character)) {
          // Without a resource id, fall back to the character's default portrait.
          JSONObject defaultCard = defaultPortraits.optJSONObject(Integer.toString(character));
          if (defaultCard != null) resource = defaultCard.optInt("resource_id");
        }
        if (resource != 0) actorResource[i] = resource;
        if (character > 0) actorCharacter[i] = character;
        int io = actor.optInt("inOut");
        if (io >= 2000 && io <= 2003) actorVisible[i] = true;
        if (io >= 2004 && io <= 2007) actorVisible[i] = false;
        if (actor.has("position")) actorPosition[i] = (float) actor.optDouble("position", 0.5);
      }
    }
    void goNext() {
      if (ended) return; if (fragment + 1 < fragmentEnds.length) { ++fragment; render(); return; }
      if (page + 1 < pages.size()) { ++page; render(); } else finish(true);
    }
    void history() {
      automatic = false; MAIN.removeCallbacks(advance);
      StringBuilder output = new StringBuilder();
      for (int i = 0; i <= page; ++i) {
        JSONObject line = lines.optJSONObject(pages.get(i));
        String name = local(line, "speaker"); if (name.length() != 0) output.append(name).append("\n");
        output.append(local(line, "text")).append("\n\n");
      }
      TextView log = new TextView(owner); log.setText(output.toString()); log.setTextSize(16);
      log.setTextColor(0xff183c46); log.setPadding(dp(owner, 18), dp(owner, 12), dp(owner, 18), dp(owner, 12));
      ScrollView scroll = new ScrollView(owner); scroll.addView(log);
      new AlertDialog.Builder(owner).setTitle(tr("Dialogue log", "会話ログ")).setView(scroll)
          .setPositiveButton(tr("Close", "閉じる"), null).show();
    }
    void finish(boolean completed) {
      if (ended) return; ended = true; MAIN.removeCallbacks(advance);
      if (token == 0 && audioToken > 0) try { nativeEndGalleryAudio(audioToken); }
        catch (LinkageError e) { Log.w(TAG, "Archive audio release unavailable"); }
      if (completed && token != 0 && (storyOnly || phase == 2)) {
        try { OfflineBattle.authorizeStoryCompletion(stage); }
        catch (Exception e) { Log.e(TAG, "Cannot authorize story completion", e); completed = false; }
      }
      if (!completed && token != 0 && phase == 1 && !storyOnly) {
        try { OfflineBattle.class.getMethod("cancelReaderBattle", int.class).invoke(null, stage); }
        catch (Exception e) { Log.w(TAG, "Cannot cancel pending pre-battle session", e); }
      }
      if (completed) owner.getSharedPreferences("brarivia_story_reader", Context.MODE_PRIVATE)
          .edit().remove("page." + talk).remove("fragment." + talk)
          .remove("fragment_language." + talk)
          .putBoolean("read." + talk, true).apply();
      ViewParent parent = canvas.getParent(); if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(canvas);
      if (current == this) current = null; signal(token, completed);
      Log.i(TAG, "Story " + talk + " completed=" + completed + " stage=" + stage + " token=" + token);
    }
  }

  static final class FragmentBoundaries {
    static int[] ends(String source, int[] lineEnds, int[] lineTops, int[] lineBottoms, int height) {
      ArrayList<Integer> fragments = new ArrayList<>();
      int start = 0;
      for (int line = 0; line < lineEnds.length;) {
        int limit = line;
        while (limit + 1 < lineEnds.length &&
            lineBottoms[limit + 1] - lineTops[line] <= Math.max(1, height)) ++limit;
        int end = Math.min(source.length(), lineEnds[limit]);
        end = Math.max(start, end);
        if (end > 0 && end < source.length() &&
            Character.isHighSurrogate(source.charAt(end - 1)) &&
            Character.isLowSurrogate(source.charAt(end))) --end;
        if (end > start) { fragments.add(end); start = end; }
        line = limit + 1;
      }
      if (start < source.length() || fragments.isEmpty()) fragments.add(source.length());
      int[] result = new int[fragments.size()];
      for (int i = 0; i < result.length; ++i) result[i] = fragments.get(i);
      return result;
    }
  }

  // Nine-slice drawable: the bitmap's borders are scaled uniformly and the centre is stretched.
  private static final class NineSlice extends Drawable {
    final Bitmap image; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final int left, top, right, bottom; final float scale;
    NineSlice(Bitmap source, int cutLeft, int cutTop, int cutRight, int cutBottom, float scale) {
      image = source; left = cutLeft; top = cutTop; right = cutRight; bottom = cutBottom; this.scale = scale;
    }

    @Override public void draw(Canvas canvas) {
      if (image == null) return;
      Rect out = getBounds(); int width = image.getWidth(), height = image.getHeight();
      int sl = Math.min(left, width - 1), sr = Math.min(width, Math.max(sl + 1, width - right));
      int st = Math.min(top, height - 1), sb = Math.min(height, Math.max(st + 1, height - bottom));
      int dl = Math.min(out.width() / 2, Math.round(sl * scale));
      int dr = Math.min(out.width() - dl, Math.round((width - sr) * scale));
      int dt = Math.min(out.height() / 2, Math.round(st * scale));
      int db = Math.min(out.height() - dt, Math.round((height - sb) * scale));
      int[] sourceX = {0, sl, sr, width}, sourceY = {0, st, sb, height};
      int[] targetX = {out.left, out.left + dl, out.right - dr, out.right};
      int[] targetY = {out.top, out.top + dt, out.bottom - db, out.bottom};
      for (int y = 0; y < 3; ++y) for (int x = 0; x < 3; ++x) {
        if (sourceX[x + 1] <= sourceX[x] || sourceY[y + 1] <= sourceY[y] ||
            targetX[x + 1] <= targetX[x] || targetY[y + 1] <= targetY[y]) continue;
        canvas.drawBitmap(image, new Rect(sourceX[x], sourceY[y], sourceX[x + 1], sourceY[y + 1]),
            new Rect(targetX[x], targetY[y], targetX[x + 1], targetY[y + 1]), paint);
      }
    }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }
}
