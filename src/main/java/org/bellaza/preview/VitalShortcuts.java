/*
 * Six shortcut buttons in two rows of three, left of where the right-top panel opens its detail so
 * they never cover it, at that panel's scale, from the "vital-shortcuts" studio screen: 0 the cash
 * store, 1 daily quests, 2 drop search, 3 letters, 4 GM turbo and 5 the zone rank. A tap passes the
 * button's index to action, which GameMenus sets. Turbo shows only to a GM (authority 0) and is
 * marked while it is on. The buttons show only while allowed and the right-top panel shows, and
 * follow it when it moves.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.IntConsumer;

final class VitalShortcuts extends StudioPopupPanel {
    static final int COUNT = 6, TURBO = 4;
    /** Design units between the shortcuts and the right-top detail, which opens DETAIL left of the panel. */
    static final float GAP = 4f, DETAIL = 155.5f;
    final Activity activity;
    final RightTopHud rightTop;
    IntConsumer action = index -> {
    };
    boolean gm, turbo;

    VitalShortcuts(Activity activity, RightTopHud rightTop) {
        super(activity, rightTop.hud.studio, "vital-shortcuts",
                "Mağaza, günlük görevler, drop arama, mektuplar, turbo ve sıralama");
        this.activity = activity;
        this.rightTop = rightTop;
        pressed = -1;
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
        int w = size(panel.width()), h = size(panel.height());
        int x = Math.max(0, Math.round(rightTop.left - (DETAIL + GAP) * scale) - w), y = Math.round(rightTop.top);
        place(decor, x, y, w, h);
    }

    boolean shown(int index) {
        return (index != TURBO || gm) && design.visible("shortcut-" + index);
    }

    @Override protected void onDraw(Canvas canvas) {
        begin(canvas, design.rect("panel"));
        design.draw(canvas, "panel", "");
        for (int i = 0; i < COUNT; i++) if (shown(i))
            design.draw(canvas, "shortcut-" + i, pressed == i ? "pressed" : i == TURBO && turbo ? "selected" : "");
        canvas.restore();
    }

    @Override int hit(float x, float y) {
        for (int i = 0; i < COUNT; i++) if (shown(i) && design.hit("shortcut-" + i).contains(x, y)) return i;
        return -1;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        return tapTouch(event, design.rect("panel"), -1, Float.POSITIVE_INFINITY);
    }

    @Override void act(int index) { action.accept(index); }
}
