/*
 * Reads and writes options in two SharedPreferences files, "game-ui" and "media-graphics",
 * clamping values to fixed ranges with defaults, and forwards them to NativeWorld. apply() pushes
 * every stored option at once, and single setters push only the part they change. show() opens a
 * dialog whose OptionsView draws and hit-tests in a fixed 480×475 design space scaled to the
 * window size. Touches are mapped back into that space before they reach SettingsPane.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

final class GameSettings {
    /**
     * Set by apply(). It is volatile so that other threads read the latest value.
     */
    static volatile int fpsLimit = 60;
    /**
     * cosmeticBit uses these bits, 8 through 12. COSPRE_NAMES pairs with them by index.
     */
    static final int[] COSPRE_BITS = { 256, 512, 1024, 2048, 4096 };
    static final String[] COSPRE_NAMES = { "Kanatları göster", "Pathosları göster",
        "Amblemleri göster", "Talismanları göster", "Perileri göster" };
    static final int[] FULL_DETAIL = { 20, 30, 40, 60, 80, 120, 0 };
    static final int[] SPRITE_DISTANCES = { 0, 10, 15, 20, 30, 45, 60 };
    static final int[] SPRITE_REFRESH = { 16, 48, 96 };
    static final int[] FX_QUALITY = { 15, 20, 30, 45, 60, 100 };
    static final int[] LOD_DISTANCES = { 10, 18, 30, 45 };

    /**
     * Defaults to enabled when the key was never written.
     */
    static boolean maxAreaRange(Context context) {
        return context.getSharedPreferences("game-ui", Context.MODE_PRIVATE).getBoolean("max-area-skill-range-v2", true);
    }
    /**
     * Stores the value and pushes it to NativeWorld at once, so the change takes effect without a
     * full apply().
     */
    static void maxAreaRange(Context context, boolean enabled) {
        context.getSharedPreferences("game-ui", Context.MODE_PRIVATE).edit().putBoolean("max-area-skill-range-v2", enabled).apply();
        NativeWorld.maxAreaSkillRange(enabled);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("media-graphics", Context.MODE_PRIVATE);
    }
    /**
     * Devices reporting total memory above zero and up to 4,500 MiB get 75, others 100. A device
     * reporting 0, or with no ActivityManager, is treated as full scale.
     */
    static int defaultScale(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return 100;
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memory);
        return memory.totalMem > 0 && memory.totalMem <= 4_500L * 1024L * 1024L ? 75 : 100;
    }
    /**
     * The stored value is clamped to 50..100, so an out-of-range value cannot reach the renderer.
     */
    static int renderScale(Context context) {
        return Math.max(50, Math.min(100, prefs(context).getInt("render-scale", defaultScale(context))));
    }
    /**
     * The default follows defaultScale: 260 on low-memory devices and 1200 otherwise. Both are
     * clamped to 180..1200.
     */
    static int viewDistance(Context context) {
        return Math.max(180, Math.min(1200, prefs(context).getInt("view-distance", defaultScale(context) < 100 ? 260 : 1200)));
    }
    static int buffSize(Context context) { return Math.max(50, Math.min(125, prefs(context).getInt("buff-size", 75))); }
    /**
     * The delta is added to the already-clamped current value and then clamped again, so 120 plus
     * 10 stores 125.
     */
    static void changeBuffSize(Context context, int delta) {
        prefs(context).edit().putInt("buff-size", Math.max(50, Math.min(125, buffSize(context) + delta))).apply();
    }
    static int merchantSize(Context context) {
        return Math.max(50, Math.min(150, prefs(context).getInt("merchant-size", 150)));
    }
    static void changeMerchantSize(Context context, int delta) {
        prefs(context).edit().putInt("merchant-size", Math.max(50, Math.min(150, merchantSize(context) + delta))).apply();
    }
    static int partySize(Context context) {
        return Math.max(50, Math.min(125, prefs(context).getInt("party-size", 63)));
    }
    static int partyOpacity(Context context) {
        return Math.max(35, Math.min(100, prefs(context).getInt("party-opacity", 90)));
    }
    /**
     * One routine serves both party options. Size is clamped to 50..125 and opacity to 35..100,
     * matching the getters.
     */
    static void changeParty(Context context, boolean size, int delta) {
        String key = size ? "party-size" : "party-opacity";
        int current = size ? partySize(context) : partyOpacity(context);
        int min = size ? 50 : 35, max = size ? 125 : 100;
        prefs(context).edit().putInt(key, Math.max(min, Math.min(max, current + delta))).apply();
    }
    /**
     * Maps an equipment slot to a bit of the hidden mask. Slots 44 and 45 share a bit, and unknown
     * slots return 0.
     */
    static int cosmeticBit(int slot) {
        switch (slot) {
        case 42: return COSPRE_BITS[0];
        case 43: return 1 << 14;
        case 44:
        case 45: return COSPRE_BITS[1];
        case 46: return 1 << 13;
        case 47: return COSPRE_BITS[2];
        case 48: return COSPRE_BITS[4];
        case 50: return COSPRE_BITS[3];
        case 1: return 1 << 15;
        default: return 0;
        }
    }
    /**
     * Returns without change when the value has none of bits 8..16 set, such as 0 from
     * cosmeticBit. The default bit 17 is never toggled through this. XOR flips the chosen bit, and
     * visual() pushes the new mask.
     */
    static void flipCosmetic(Context context, int bit) {
        if ((bit & 0x1ff00) == 0) return;
        context.getSharedPreferences("game-ui", Context.MODE_PRIVATE).edit().putInt("hidden", hidden(context) ^ bit).apply();
        visual(context);
    }
    static int hidden(Context context) {
        return context.getSharedPreferences("game-ui", Context.MODE_PRIVATE).getInt("hidden", 1 << 17);
    }
    /**
     * "effect-distance" ranges 10..1200 and defaults to 1200. "merchant-distance" ranges 5..100
     * and defaults to 10. Other keys range 10..100 and default to 100, so a stored 3 for
     * "player-distance" becomes 10.
     */
    static int distance(Context context, String key) {
        int max = key.equals("effect-distance") ? 1200 : 100,
            min = key.equals("merchant-distance") ? 5 : 10,
            fallback = !key.equals("merchant-distance") ? max : 10;
        return Math.max(min, Math.min(max, prefs(context).getInt(key, fallback)));
    }
    /**
     * Unlike the distances, the name distances are passed through unclamped.
     */
    static void visual(Context context) {
        NativeWorld.visibilityDistances(distance(context, "player-distance"),
            distance(context, "weapon-distance"), distance(context, "effect-distance"));
        NativeWorld.visualOptions(hidden(context));
        NativeWorld.nameDistances(prefs(context).getInt("player-name-distance", 100),
            prefs(context).getInt("mob-name-distance", 100));
    }
    /**
     * These crowd and detail values are read without clamping.
     */
    static int fullDetail(Context context) { return prefs(context).getInt("full-detail-players", 40); }
    static int spriteDistance(Context context) { return prefs(context).getInt("sprite-distance", 30); }
    static int spriteRefresh(Context context) { return prefs(context).getInt("sprite-refresh", 48); }
    static int fxQuality(Context context) { return prefs(context).getInt("effect-quality-distance", 30); }
    static int lodDistance(Context context) { return prefs(context).getInt("animation-lod-distance", 18); }
    static boolean dynamicResolution(Context context) {
        return prefs(context).getBoolean("dynamic-resolution", true);
    }
    static int capeStrength(Context context) {
        return Math.max(25, Math.min(200, prefs(context).getInt("cape-wave-strength", 100)));
    }

    /**
     * Pushes every stored option to NativeWorld. fpsLimit is updated before graphics() receives
     * it. When no WindowManager is available, a 60 Hz refresh rate is assumed.
     */
    static void apply(Context context) {
        NativeWorld.maxAreaSkillRange(maxAreaRange(context));
        CombatCatalog.lowerNova = prefs(context).getBoolean("lower-nova", false);
        NativeWorld.capeMotion(capeStrength(context));
        visual(context);
        SharedPreferences graphics = prefs(context);
        NativeWorld.lighting(graphics.getInt("light-intensity", 100), graphics.getInt("bloom", 0));
        NativeWorld.environment(graphics.getBoolean("sunlight", false), graphics.getBoolean("sky", true), graphics.getBoolean("clouds", true),
            graphics.getBoolean("day-cycle", false), graphics.getInt("shadows", 0),
            graphics.getBoolean("hdr", false), graphics.getInt("post-blur", 0));
        fpsLimit = graphics.getInt("fps", 60);
        NativeWorld.graphics(fpsLimit, graphics.getInt("textures", 2));
        NativeWorld.performance(renderScale(context), graphics.getBoolean("animation-lod", true));
        NativeWorld.crowdQuality(fullDetail(context), spriteDistance(context),
            spriteRefresh(context), fxQuality(context), lodDistance(context), dynamicResolution(context));
        WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        NativeWorld.viewDistance(viewDistance(context), window == null ? 60f : window.getDefaultDisplay().getRefreshRate());
    }

    /**
     * The window is laid out after show(). Its scale is the smaller of 55% of the screen width and
     * 93% of the screen height over the design size, which keeps the 480:475 ratio. On a 2400×1080
     * screen the height term wins, at about 2.114, giving about 1015×1004.
     */
    static Dialog show(Activity activity, GameAudio audio) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new OptionsView(activity, audio, dialog));
        dialog.show();
        Window window = dialog.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        float scale = Math.min(dm.widthPixels * 0.55f / 480f, dm.heightPixels * 0.93f / 475f);
        window.setLayout(Math.round(480 * scale), Math.round(475 * scale));
        return dialog;
    }

    static final class OptionsView extends View {
        final LiveCanvas live; final ClassicSkin skin; final SettingsPane pane;
        final Dialog dialog; boolean closePressed;
        OptionsView(Context context, GameAudio audio, Dialog dialog) {
            super(context);
            live = new LiveCanvas(context, "current-launcher-options").watch(this);
            skin = new ClassicSkin(context);
            pane = new SettingsPane(context, skin, audio);
            pane.watch(this);
            this.dialog = dialog; setContentDescription("Ses ve grafik oyun ayarları");
        }
        /**
         * All drawing is in design units. Tabs stack 40 units apart. The settings area can be
         * moved by live.rect and hidden by live.visible.
         */
        @Override protected void onDraw(Canvas canvas) {
            canvas.save();
            canvas.scale(getWidth() / 480f, getHeight() / 475f);
            CurrentCanvasArt.panel(canvas, live, skin, new RectF(1, 1, 479, 474), "OPTIONS");
            live.draw(canvas, "close", new RectF(430, 0, 480, 40), "×", "",
                item -> pane.label(item, "×", 449, 27, 24, 0xffedcf88));
            for (int i = 0; i < SettingsPane.TABS.length; i++) {
                boolean active = pane.tab == SettingsPane.ORDER[i]; RectF place = new RectF(12, 58 + i * 40, 135, 94 + i * 40);
                int index = i;
                live.draw(canvas, "tab-" + i, place, SettingsPane.TABS[i], active ? "selected" : "",
                    item -> pane.button(item, SettingsPane.TABS[index], place, active));
            }
            RectF settingsPlace = live.rect("settings", new RectF(155, 60, 460, 450));
            if (live.visible("settings")) pane.draw(canvas, settingsPlace.left, settingsPlace.top, settingsPlace.width(), settingsPlace.height());
            live.extras(canvas);
            canvas.restore();
        }
        /**
         * Coordinates are converted into design units. Close dismisses only when both the down and
         * the up land inside its rectangle. A tab hit on the up event resets perfDetails and held,
         * and the pane does not see that event. A cancel clears the close press and is still
         * forwarded.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX() * 480f / getWidth(), y = event.getY() * 475f / getHeight();
            RectF close = live.hit("close", new RectF(430, 0, 480, 40));
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_CANCEL) { closePressed = false; pane.touch(action, x, y); return true; }
            if (action == MotionEvent.ACTION_DOWN) closePressed = close.contains(x, y);
            if (action == MotionEvent.ACTION_UP && closePressed && close.contains(x, y)) { closePressed = false; dialog.dismiss(); return true; }
            boolean changedTab = false;
            if (action == MotionEvent.ACTION_UP) for (int i = 0; i < SettingsPane.TABS.length; i++)
                if (live.hit("tab-" + i, new RectF(12, 58 + i * 40, 135, 94 + i * 40)).contains(x, y)) {
                    pane.tab = SettingsPane.ORDER[i]; pane.perfDetails = false; pane.held = -1; changedTab = true; break;
                }
            if (!changedTab && live.visible("settings")) pane.touch(action, x, y);
            invalidate(); return true;
        }
        /**
         * Closes the pane and skin when the view leaves its window.
         */
        @Override protected void onDetachedFromWindow() { super.onDetachedFromWindow(); pane.close(); skin.close(); }
    }

}
