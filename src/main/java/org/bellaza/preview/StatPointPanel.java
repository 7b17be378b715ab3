/*
 * The stat point box that the character page opens over its stat rows: one "+" per stat, which
 * spends GameMenus.statAmount points (1 or 10) through Page.repeatStat. Holding a "+" repeats
 * single points through the Page's HoldRepeat while the finger stays on that button; a 10-point
 * step never repeats. The box draws and hit-tests in the character Page's logical units, and a
 * gesture that starts inside it stays with it until the finger lifts.
 */
package org.bellaza.preview;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

final class StatPointPanel {
    final GameMenus menus;
    boolean open;
    /** True while a gesture that began inside the box is being followed. */
    boolean tracking;
    /** The "+" pressed by the current gesture, 5 for the close button, -1 for none. */
    int pressed = -1;

    StatPointPanel(GameMenus menus) { this.menus = menus; }

    void show() {
        open = true;
        if (menus.page != null) menus.page.invalidate();
    }

    void close() {
        open = false;
        tracking = false;
        pressed = -1;
        if (menus.page != null) {
            menus.page.hold.stop();
            menus.page.invalidate();
        }
    }

    RectF box(GameMenus.Page page) { return new RectF(8, 290, page.width - 8, 500); }

    RectF plus(GameMenus.Page page, int index) {
        RectF row = menus.characterPanel.charInfo.statRow(page, index);
        return new RectF(row.right - 46, row.top + 24, row.right - 6, row.bottom + 24);
    }

    RectF closeButton(GameMenus.Page page) { return new RectF(page.width - 42, 294, page.width - 12, 320); }

    /** 0 to 4 for a "+", 5 for the close button, -1 elsewhere. */
    int hit(GameMenus.Page page, float x, float y) {
        if (closeButton(page).contains(x, y)) return 5;
        for (int i = 0; i < 5; i++) if (plus(page, i).contains(x, y)) return i;
        return -1;
    }

    void draw(Canvas c, GameMenus.Page page, WorldSession.Snapshot s) {
        if (!open) return;
        CombatHud hud = menus.hud;
        RectF box = box(page);
        hud.box(c, box.left, box.top, box.width(), box.height(), 0xf0140c0a);
        page.text(c, "Stat dağıt · +" + menus.statAmount + " · Puan " + s.points, 16, 312, 14, 0xffedcf88);
        RectF close = closeButton(page);
        hud.button(c, "×", close.left, close.top, close.width(), close.height(), pressed == 5);
        for (int i = 0; i < 5; i++) {
            RectF plus = plus(page, i);
            float y = plus.centerY() + 5;
            page.text(c, CharInfoPage.STATS[i], 20, y, 14, 0xffb9a67b);
            page.text(c, Integer.toString(s.stats[i]), page.width - 110, y, 15, 0xffffffff);
            boolean allowed = s.points >= menus.statAmount && s.stats[i] <= 255 - menus.statAmount;
            hud.button(c, "+", plus.left, plus.top, plus.width(), plus.height(), pressed == i || !allowed);
        }
        page.text(c, menus.session.notice, 16, 494, 11, 0xffe4cd8f);
    }

    /**
     * Takes every event of a gesture that starts inside the open box; a press outside it is left
     * to the page.
     */
    boolean touch(MotionEvent event, float x, float y, GameMenus.Page page) {
        if (!open) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            tracking = box(page).contains(x, y);
            if (!tracking) return false;
            page.hold.stop();
            page.hold.engaged = false;
            pressed = hit(page, x, y);
            if (pressed >= 0 && pressed < 5) {
                int index = pressed;
                page.hold.begin(event, (sx, sy) -> hit(page, sx * page.width / Math.max(1, page.getWidth()),
                        sy * page.height / Math.max(1, page.getHeight())) == index,
                        gate -> page.repeatStat(index, gate));
            }
            return true;
        }
        if (!tracking) return false;
        if (page.hold.engaged) page.hold.touch(event);
        if (action == MotionEvent.ACTION_UP && pressed == 5 && hit(page, x, y) == 5) {
            close();
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_DOWN) {
            tracking = false;
            pressed = -1;
            page.hold.stop();
            page.hold.engaged = false;
        }
        return true;
    }
}
