/*
 * Six shortcut buttons in a row just left of the right-top panel, at that panel's scale, from the
 * "vital-shortcuts" studio screen: 0 the cash store, 1 daily quests, 2 drop search, 3 letters,
 * 4 GM turbo and 5 the zone rank. A tap passes the button's index to action, which GameMenus sets.
 * Turbo shows only to a GM (authority 0) and is marked while it is on. The row shows only while
 * allowed and the right-top panel shows, and follows it when it moves.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.util.function.IntConsumer;

final class VitalShortcuts extends View {
    static final int COUNT = 6, TURBO = 4;
    /** Design units between the row and the right-top panel. */
    static final float GAP = 4f;
    final Activity activity;
    final RightTopHud rightTop;
    final UiStudioPanel design;
    final PopupWindow window;
    IntConsumer action = index -> {
    };
    int pressed = -1;
    boolean gm, turbo, disposed;
    float scale = 1f;

    VitalShortcuts(Activity activity, RightTopHud rightTop) {
        super(activity);
        this.activity = activity;
        this.rightTop = rightTop;
        design = new UiStudioPanel(rightTop.hud.studio, "vital-shortcuts");
        window = new PopupWindow(this, 1, 1, false);
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setClippingEnabled(false);
        rightTop.hud.studio.watch(this);
        setContentDescription("Mağaza, günlük görevler, drop arama, mektuplar, turbo ve sıralama");
    }

    void refresh(boolean allowed) {
        if (disposed) return;
        View decor = activity.getWindow().getDecorView();
        if (!allowed || !rightTop.window.isShowing() || !design.visible("panel")
                || decor.getWindowToken() == null) {
            window.dismiss();
            return;
        }
        WorldCombat combat = rightTop.hud.combat;
        synchronized (combat) {
            gm = combat.state.authority == 0;
            turbo = combat.gmTurbo;
        }
        scale = rightTop.scale;
        RectF panel = design.rect("panel");
        int w = Math.max(1, Math.round(panel.width() * scale)), h = Math.max(1, Math.round(panel.height() * scale));
        int x = Math.max(0, Math.round(rightTop.left - GAP * scale) - w), y = Math.round(rightTop.top);
        if (window.isShowing()) window.update(x, y, w, h);
        else {
            window.setWidth(w);
            window.setHeight(h);
            window.showAtLocation(decor, Gravity.TOP | Gravity.LEFT, x, y);
        }
        invalidate();
    }

    boolean shown(int index) {
        return (index != TURBO || gm) && design.visible("shortcut-" + index);
    }

    @Override protected void onDraw(Canvas canvas) {
        RectF panel = design.rect("panel");
        canvas.save();
        canvas.scale(scale, scale);
        canvas.translate(-panel.left, -panel.top);
        design.draw(canvas, "panel", "");
        for (int i = 0; i < COUNT; i++) if (shown(i))
            design.draw(canvas, "shortcut-" + i, pressed == i ? "pressed" : i == TURBO && turbo ? "selected" : "");
        canvas.restore();
    }

    int hit(float x, float y) {
        for (int i = 0; i < COUNT; i++) if (shown(i) && design.hit("shortcut-" + i).contains(x, y)) return i;
        return -1;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        RectF panel = design.rect("panel");
        float x = event.getX() / scale + panel.left, y = event.getY() / scale + panel.top;
        int act = event.getActionMasked();
        if (act == MotionEvent.ACTION_DOWN) pressed = hit(x, y);
        else if (act == MotionEvent.ACTION_UP) {
            int index = pressed;
            pressed = -1;
            if (index >= 0 && hit(x, y) == index) {
                performClick();
                action.accept(index);
            }
        } else if (act == MotionEvent.ACTION_CANCEL || act == MotionEvent.ACTION_POINTER_DOWN) pressed = -1;
        invalidate();
        return true;
    }

    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    void dispose() {
        disposed = true;
        window.dismiss();
    }
}
