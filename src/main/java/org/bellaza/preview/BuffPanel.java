/*
 * Shows the combat's visible effects as a grid of up to ten cells per row inside a floating popup
 * anchored to the activity's decor view. refresh takes a snapshot of the effects while locked on
 * combat, sizes the cells and the window, then positions the window through place; onDraw paints
 * each cell by walking the design's widgets in order. Touch handling shares the pointer, held,
 * aborted and moved flags with the delayed hold runnable. A 500 ms press starts a drag and saves
 * the position for the current combat state name, while a double tap on one cell passes that
 * effect's token to cancel. dispose dismisses the window and stops later refreshes.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.LongConsumer;

import org.json.JSONObject;

/** Canlı buff/debuff ızgarasını açılır pencerede gösterir. */
final class BuffPanel extends View {
    /** Tasarım ekranında bir hücrenin referans boyutu. */
    static final float DEF_WIDTH = 44f, DEF_HEIGHT = 44f;

    final LiveCanvas design;
    final Activity activity;
    final PopupWindow window;
    final WorldCombat combat;
    final LongConsumer cancel;
    /**
     * Distance in pixels that a press may travel and still count as a tap or become a hold.
     */
    final int slop;
    final SharedPreferences prefs;
    /**
     * Preference keys start with the combat state name, so each state keeps its own saved spot.
     */
    final String prefix;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Decoded icons keyed by id: negative ids are item icons, positive ids are buff or skill
     * icons; the default sizeOf caps the cache at 64 entries.
     */
    final LruCache<Integer, Bitmap> icons = new LruCache<>(64);

    List<ActiveEffects.Effect> entries = new ArrayList<>();
    /**
     * homeX and homeY are fractions of the screen size and stay NaN until a drag is saved; with
     * reservedLeft at Float.MAX_VALUE, the avoidance check in place never fires.
     */
    float cell, homeX = Float.NaN, homeY = Float.NaN, reservedLeft = Float.MAX_VALUE, reservedTop;
    float panelX, panelY, downX, downY, startX, startY;
    int screenW, screenH, pointer = -1;
    /**
     * downToken is the effect under the finger at press time, or -1; lastToken and lastTap
     * remember the previous single tap so a second tap can be matched.
     */
    long downToken, lastToken = -1, lastTap;
    boolean held, aborted, moved, disposed;
    /**
     * Fires 500 ms after a press unless it is removed first; setting held puts the gesture into
     * drag mode, drops any pending double tap and redraws with the highlight border.
     */
    final Runnable hold = () -> {
        if (pointer < 0 || aborted) return;
        held = true; lastToken = -1; performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); invalidate();
    };

    BuffPanel(Activity activity, WorldCombat combat, LongConsumer cancel) {
        super(activity);
        this.activity = activity;
        design = new LiveCanvas(activity, "buff-panel") {
            // Each edge of fallback moves by how far the widget's design bounds differ from its
            // legacyRects entry, scaled from 44-unit design space to the cell size; with cell 88
            // the scale is 2, so a left edge moved 4 units shifts fallback.left by 8 px. A missing
            // node or missing rects returns a copy of fallback.
            @Override RectF rect(String id, RectF fallback) {
                UiStudio.Screen screen = screen();
                UiStudio.Widget node = screen.nodes.get(id);
                JSONObject rects = contract().optJSONObject("legacyRects");
                if (node == null || rects == null) return new RectF(fallback);
                float[] r = UiStudio.array(rects, id, fallback.left, fallback.top, fallback.width(), fallback.height());
                RectF bounds = screen.bounds(node, DEF_WIDTH, DEF_HEIGHT);
                float scale = BuffPanel.this.cell / DEF_WIDTH;
                return new RectF(fallback.left + (bounds.left - r[0]) * scale,
                        fallback.top + (bounds.top - r[1]) * scale,
                        fallback.right + (bounds.right - r[0] - r[2]) * scale,
                        fallback.bottom + (bounds.bottom - r[1] - r[3]) * scale);
            }
        }.autoExtras(false).watch(this);
        // The popup starts at 1x1 pixels and unfocusable; place gives it its real size when it is
        // first shown.
        window = new PopupWindow(this, 1, 1, false);
        window.setTouchable(true);
        window.setClippingEnabled(true);
        this.combat = combat; this.cancel = cancel;
        slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        prefs = activity.getSharedPreferences("buff-panel", Context.MODE_PRIVATE);
        // A NaN result means no saved position yet, which makes refresh use the default corner.
        prefix = combat.state.name + ":"; homeX = prefs.getFloat(prefix + "x", Float.NaN);
        homeY = prefs.getFloat(prefix + "y", Float.NaN);
        // Stays hidden until refresh finds at least one visible effect.
        setVisibility(GONE);
    }

    void refresh() {
        if (disposed) return;
        // Locked on combat, the same lock the double-tap cancel check takes.
        synchronized (combat) { entries = combat.effects.visible(WorldCombat.time()); }
        if (entries.isEmpty()) {
            // An empty list ends any gesture, moving the panel back to where it started, and
            // closes the window.
            stopGesture(true); setVisibility(GONE); window.dismiss(); return;
        }
        screenW = activity.getWindow().getDecorView().getWidth();
        screenH = activity.getWindow().getDecorView().getHeight();
        // The decor view is not laid out yet; the previous state is kept until a later refresh.
        if (screenW < 1 || screenH < 1) return;
        // The cell is at least 40 dp or one 26th of the width, capped so ten cells fit within 16
        // px of margin. At 1080 px and density 3: max(120, 41.5) = 120, capped to 1064/10 = 106.4.
        cell = Math.min(Math.max(40f * getResources().getDisplayMetrics().density, screenW / 26f), (screenW - 16) / 10f);
        // The buff-size setting is a percentage; the cap applies again, so 150% of 106.4 still
        // gives 106.4.
        cell = Math.min(cell * GameSettings.buffSize(activity) / 100f, (screenW - 16) / 10f);
        float designW = design.screen().width, designH = design.screen().height;
        // The design's extents grow to cover any visible widget that reaches past the design
        // screen.
        for (UiStudio.Widget item : design.screen().widgets) {
            if (design.screen().visible(item)) {
                RectF rectangle = design.screen().bounds(item, DEF_WIDTH, DEF_HEIGHT);
                designW = Math.max(designW, rectangle.right);
                designH = Math.max(designH, rectangle.bottom);
            }
        }
        // Full cells for all columns but the last, plus one cell scaled to the design's width.
        // With 12 effects, cell 100 and designW 50: 9*100 + 100*50/44 = 1013.6, rounded up to
        // 1014; (12+9)/10 gives 2 rows.
        int width = (int) Math.ceil((Math.min(10, entries.size()) - 1) * cell + cell * designW / DEF_WIDTH);
        int height = (int) Math.ceil(((entries.size() + 9) / 10 - 1) * cell + cell * designH / DEF_HEIGHT);
        if (designW == DEF_WIDTH && designH == DEF_HEIGHT) {
            // Tasarım tek hücre boyutundaysa panel düz ızgara ölçüsüyle hesaplanır.
            width = Math.round(Math.min(10, entries.size()) * cell);
            height = Math.round(((entries.size() + 9) / 10) * cell);
        }
        // Keeps at least an 8 px margin on each side.
        width = Math.min(width, screenW - 16);
        height = Math.min(height, screenH - 16);
        // During a drag the finger sets the position, so refresh only resizes the window.
        if (!held) {
            // With nothing saved, the panel sits 8 px from the right edge and below reservedTop.
            float left = Float.isFinite(homeX) ? homeX * screenW : screenW - width - 8;
            float top = Float.isFinite(homeY) ? homeY * screenH : Math.max(8, reservedTop);
            place(left, top, width, height);
        }
        setVisibility(VISIBLE);
        // The spoken description lists each effect's name, its kind and the time left.
        StringBuilder description = new StringBuilder("Aktif etkiler. Basılı tutup taşı.");
        for (ActiveEffects.Effect effect : entries) description.append(' ').append(effect.spec.name)
                .append(effect.buff ? " buff " : " debuff ").append(ActiveEffects.time(effect.seconds(WorldCombat.time())));
        setContentDescription(description);
        invalidate();
    }

    /**
     * Clamps the panel to the screen. If its right edge passes reservedLeft while the requested y
     * is above reservedTop, it drops to reservedTop, then clamps again; the test uses the raw y,
     * not the clamped one.
     */
    void place(float x, float y, int width, int height) {
        panelX = Math.max(0, Math.min(screenW - width, x));
        panelY = Math.max(0, Math.min(screenH - height, y));
        if (panelX + width > reservedLeft && y < reservedTop) panelY = reservedTop;
        panelY = Math.max(0, Math.min(screenH - height, panelY));
        // The first call shows the window; later calls only move and resize it.
        if (!window.isShowing()) {
            window.setWidth(width); window.setHeight(height);
            window.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT,
                    Math.round(panelX), Math.round(panelY));
        } else window.update(Math.round(panelX), Math.round(panelY), width, height);
    }

    /**
     * Negating after the cast to long avoids overflow for Integer.MIN_VALUE. Only decoded bitmaps
     * are cached, so a missing icon is looked up again on every draw, and id 0 always gives null.
     */
    Bitmap icon(int id) {
        Bitmap bitmap = icons.get(id); if (bitmap != null) return bitmap;
        if (id < 0) {
            ItemCatalog.Row item = combat.catalog.items.get(-(long) id);
            if (item == null || item.icon <= 0) return null;
            try (InputStream input = PatchAssets.open(getContext(), "live/item-icons/" + item.icon + ".png")) {
                bitmap = BitmapFactory.decodeStream(input); if (bitmap != null) icons.put(id, bitmap); return bitmap;
            } catch (IOException unused) { return null; }
        }
        if (id == 0) return null;
        try (InputStream input = PatchAssets.open(getContext(), "live/buff-icons/" + id + ".png")) {
            bitmap = BitmapFactory.decodeStream(input); if (bitmap != null) icons.put(id, bitmap);
        } catch (IOException ignored) { bitmap = null; }
        if (bitmap == null) {
            // Used when no buff icon exists or it fails to decode.
            try (InputStream input = PatchAssets.open(getContext(), CombatHud.skillIconPath(getContext(), id))) {
                bitmap = BitmapFactory.decodeStream(input); if (bitmap != null) icons.put(id, bitmap);
            } catch (IOException ignored) { return null; }
        }
        return bitmap;
    }

    /**
     * Cell index i sits at column i%10 and row i/10; pad is 3 px at a buff size of 100. Widgets
     * draw in design order, so that order decides which layer is on top.
     */
    @Override protected void onDraw(Canvas canvas) {
        double now = WorldCombat.time();
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        for (int index = 0; index < entries.size(); index++) {
            ActiveEffects.Effect effect = entries.get(index); int column = index % 10, row = index / 10;
            float pad = GameSettings.buffSize(activity) * 3 / 100f;
            float x = column * cell + pad, y = row * cell + pad;
            RectF rect = new RectF(x, y, x + cell - 2 * pad, y + cell - 2 * pad);
            Bitmap bitmap = icon(effect.spec.icon);
            for (UiStudio.Widget item : design.screen().widgets) {
                String id = item.uid;
                // Custom widgets draw in design units: the canvas moves to the cell's corner and
                // scales 44 units to the cell size, then the saved state is restored.
                if (id.startsWith("custom.")) {
                    int checkpoint = canvas.save();
                    canvas.translate(column * cell, row * cell);
                    canvas.scale(cell / DEF_WIDTH, cell / DEF_HEIGHT);
                    design.ui.draw(canvas, design.screen(), item, design.screen().bounds(item, DEF_WIDTH, DEF_HEIGHT), null, "", item.color);
                    canvas.restoreToCount(checkpoint);
                }
                else if (id.equals("cell")) {}
                else if (id.equals("background")) design.legacy(canvas, id, rect, value -> {
                    paint.setStyle(Paint.Style.FILL); paint.setColor(0xCC111111); value.drawRect(rect, paint);
                });
                else if (id.equals("icon")) {
                    if (bitmap != null) design.legacy(canvas, id, rect, value -> { paint.setAlpha(255); value.drawBitmap(bitmap, null, rect, paint); });
                } else if (id.equals("fallback")) {
                    // The plus or minus sign is drawn only when no icon could be loaded.
                    if (bitmap != null) continue;
                    design.draw(canvas, id, rect, effect.buff ? "+" : "−", "", value -> {
                        paint.setColor(effect.buff ? 0xFF549AAD : 0xFFAC4040); paint.setTextSize(cell * .42f);
                        value.drawText(effect.buff ? "+" : "−", x + cell * .25f, y + cell * .5f, paint);
                    });
                } else if (id.equals("border")) design.legacy(canvas, id, rect, value -> {
                    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(2, cell * .04f));
                    paint.setColor(effect.buff ? 0xFFD2AE62 : 0xFFFF4545); value.drawRect(rect, paint);
                    paint.setStyle(Paint.Style.FILL);
                });
                else if (id.equals("timer-background")) design.legacy(canvas, id, new RectF(rect.left, rect.bottom - cell * .32f, rect.right, rect.bottom), value -> {
                    paint.setStyle(Paint.Style.FILL); paint.setColor(0xC9000000);
                    value.drawRect(rect.left, rect.bottom - cell * .32f, rect.right, rect.bottom, paint);
                });
                else if (id.equals("timer")) {
                    String time = ActiveEffects.time(effect.seconds(now));
                    design.draw(canvas, id, new RectF(rect.left, rect.bottom - cell * .32f, rect.right, rect.bottom), time, "", value -> {
                        paint.setTextSize(cell * .23f); paint.setColor(0xFFFFFFFF);
                        value.drawText(time, rect.centerX() - paint.measureText(time) / 2f, rect.bottom - cell * .07f, paint);
                    });
                } else if (id.equals("pending-background")) { if (effect.cancelUntil > now) design.legacy(canvas, id, rect, value -> { paint.setColor(0x99000000); value.drawRect(rect, paint); }); }
                else if (id.equals("pending")) { if (effect.cancelUntil > now) design.draw(canvas, id, rect, "…", "", value -> {
                    paint.setTextSize(cell * .35f); paint.setColor(0xFFFFFFFF);
                    value.drawText("…", rect.centerX() - paint.measureText("…") / 2f, rect.centerY(), paint);
                }); }
            }
        }
        // The gold border shows that the panel is being dragged.
        if (held) {
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2); paint.setColor(0xFFEFD389);
            canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, paint); paint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Searches from the last cell back, so later cells win where "cell" hit areas overlap; gives
     * -1 when nothing is hit or cells are not sized yet.
     */
    long hit(float x, float y) {
        if (cell <= 0) return -1;
        for (int index = entries.size() - 1; index >= 0; index--) {
            RectF bounds = new RectF((index % 10) * cell, (index / 10) * cell,
                    ((index % 10) + 1) * cell, ((index / 10) + 1) * cell);
            if (design.hit("cell", bounds).contains(x, y)) return entries.get(index).token;
        }
        return -1;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // Raw screen coordinates are used because the window moves during a drag, which would
            // shift view-local ones.
            case MotionEvent.ACTION_DOWN: pointer = event.getPointerId(0); downX = event.getRawX(); downY = event.getRawY();
                startX = panelX; startY = panelY; downToken = hit(event.getX(), event.getY());
                aborted = false; moved = false; held = false; ui.postDelayed(hold, 500); return true;
            // A second finger cancels both the hold and the tap for the rest of the gesture.
            case MotionEvent.ACTION_POINTER_DOWN: aborted = true; ui.removeCallbacks(hold); return true;
            case MotionEvent.ACTION_MOVE:
                if (pointer < 0) return true;
                // Losing the tracked pointer ends the gesture and puts the panel back.
                if (event.findPointerIndex(pointer) < 0) { stopGesture(true); return true; }
                double distance = Math.hypot(event.getRawX() - downX, event.getRawY() - downY);
                // Moving past slop before the hold fires cancels the hold, the tap and any pending
                // double tap; after a hold, movement drags the panel.
                if (distance > slop) { moved = true; if (!held) { aborted = true; ui.removeCallbacks(hold); lastToken = -1; } }
                if (held && !aborted) place(startX + event.getRawX() - downX, startY + event.getRawY() - downY, getWidth(), getHeight());
                return true;
            case MotionEvent.ACTION_CANCEL: stopGesture(true); return true;
            case MotionEvent.ACTION_UP:
                ui.removeCallbacks(hold);
                if (held && !aborted) {
                    // Saved as fractions so the spot scales to other screen sizes or orientations.
                    homeX = panelX / screenW; homeY = panelY / screenH;
                    prefs.edit().putFloat(prefix + "x", homeX).putFloat(prefix + "y", homeY).apply();
                    lastToken = -1;
                } else if (!aborted && !moved && downToken >= 0 && hit(event.getX(), event.getY()) == downToken) {
                    long now = SystemClock.uptimeMillis();
                    // A second tap on the same token within the double-tap timeout asks for
                    // cancellation; cancelBlocked gives an empty string when allowed, otherwise
                    // the reason is shown as a toast.
                    if (lastToken == downToken && now - lastTap <= ViewConfiguration.getDoubleTapTimeout()) {
                        lastToken = -1;
                        String blocked;
                        synchronized (combat) { blocked = combat.effects.cancelBlocked(combat.effects.find(downToken), WorldCombat.time()); }
                        if (blocked.isEmpty()) cancel.accept(downToken);
                        else Toast.makeText(getContext(), blocked, Toast.LENGTH_SHORT).show();
                    } else { lastToken = downToken; lastTap = now; }
                    performClick();
                }
                // Ends the gesture and redraws to remove the drag border.
                pointer = -1; held = false; invalidate(); return true;
        }
        return true;
    }

    /**
     * Always reports the click as handled.
     */
    @Override public boolean performClick() { super.performClick(); return true; }

    /**
     * With restore true and the screen measured, the panel returns to where the drag began;
     * setting aborted makes the rest of the gesture do nothing.
     */
    void stopGesture(boolean restore) {
        ui.removeCallbacks(hold); if (held && restore && screenW > 0) place(startX, startY, getWidth(), getHeight());
        pointer = -1; held = false; aborted = true; lastToken = -1;
    }

    /**
     * Once disposed is set, refresh returns at once; the gesture stops without moving, the view
     * leaves its parent and cached bitmaps are released.
     */
    void dispose() { window.dismiss(); disposed = true; stopGesture(false);
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this); icons.evictAll(); }
}
