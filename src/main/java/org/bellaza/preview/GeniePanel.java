/*
 * The Genie's options and its start and stop, in a panel from the "genie-panel" studio screen
 * (HUD's 1024-wide space): the state and hours left, the hunting range (5 to 60 m) and the level
 * gap (0 for no limit), and one skill bar page at a time with each slot's use threshold, which a
 * tap cycles through off, ready, and own HP at or below 75, 50 and 25 percent. Every change goes
 * to the session's GenieState at once, which saves it with its next tick; options holds the
 * panel's copy (WorldActivity restores it after a reconnect). Start and stop pass 1 or 0 to mode.
 * open shows the panel with the state's current options; suspend hides it while the activity is
 * paused and resume brings it back.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.IntConsumer;

final class GeniePanel extends StudioPopupPanel {
    /** The thresholds a tap steps through, in order. */
    static final int[] STEPS = {0, 100, 75, 50, 25};
    final Activity activity;
    final CombatHud hud;
    final IntConsumer mode;
    GenieState.Options options;
    boolean opened, suspended;
    int page;
    /** Hit codes: the buttons below, then 100 + slot. */
    static final String[] BUTTONS = {"close", "range-down", "range-up", "gap-down", "gap-up",
        "page-previous", "page-next", "start", "stop"};

    GeniePanel(Activity activity, CombatHud hud, IntConsumer mode) {
        super(activity, hud.studio, "genie-panel", "Genie ayarları");
        this.activity = activity;
        this.hud = hud;
        this.mode = mode;
        pressed = -1;
    }

    GenieState genie() { return hud.session == null ? null : hud.session.genie; }

    void open() {
        GenieState genie = genie();
        if (genie == null) return;
        options = genie.options();
        page = hud.combat.barPage;
        opened = true;
        refresh();
    }

    void suspend() {
        suspended = true;
        window.dismiss();
    }

    void resume() {
        suspended = false;
        refresh();
    }

    void refresh() {
        if (disposed) return;
        View decor = activity.getWindow().getDecorView();
        if (!opened || suspended || options == null || genie() == null || !design.visible("panel")
                || decor.getWidth() < 1 || decor.getWindowToken() == null) {
            window.dismiss();
            return;
        }
        place(decor, design.rect("panel"));
    }

    static String threshold(int value) {
        return value <= 0 ? "—" : value >= 100 ? "Hazır" : "≤%" + value;
    }

    /** The page's tokens; the active page lives in bar until the page changes. */
    int token(int slot) {
        synchronized (hud.combat) {
            return page == hud.combat.barPage ? hud.combat.bar[slot] : hud.combat.barPages[page][slot];
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        GenieState genie = genie();
        if (options == null || genie == null) return;
        boolean running = genie.running();
        begin(canvas, bounds);
        design.draw(canvas, "panel", "");
        design.draw(canvas, "title", "");
        design.draw(canvas, "status", "", "state", running ? "Çalışıyor" : "Durdu",
                "hours", genie.hours + "", "notice", genie.notice);
        design.draw(canvas, "range", "", "range", options.range + "");
        design.draw(canvas, "gap", "", "gap", options.levelGap == 0 ? "sınırsız" : options.levelGap + "");
        design.draw(canvas, "page", "", "page", (page + 1) + "");
        for (int i = 0; i < BUTTONS.length; i++) {
            String uid = BUTTONS[i];
            boolean disabled = uid.equals("start") && (running || genie.pending)
                    || uid.equals("stop") && (!running || genie.pending);
            design.draw(canvas, uid, disabled ? "disabled" : pressed == i ? "pressed" : "");
        }
        for (int slot = 0; slot < GenieState.SLOTS; slot++) {
            String uid = "slot-" + slot;
            if (!design.visible(uid)) continue;
            int value = options.slots[page][slot], token = token(slot);
            design.draw(canvas, uid, pressed == 100 + slot ? "pressed" : value > 0 ? "selected" : "",
                    "value", threshold(value));
            if (token != 0) hud.skillIcon(canvas, token, ControlArt.well(design.rect(uid)), false);
        }
        canvas.restore();
    }

    @Override int hit(float x, float y) {
        for (int i = 0; i < BUTTONS.length; i++) if (design.hit(BUTTONS[i]).contains(x, y)) return i;
        for (int slot = 0; slot < GenieState.SLOTS; slot++)
            if (design.visible("slot-" + slot) && design.hit("slot-" + slot).contains(x, y)) return 100 + slot;
        return -1;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        return tapTouch(event, bounds, -1, Float.POSITIVE_INFINITY);
    }

    @Override void act(int code) {
        GenieState genie = genie();
        if (genie == null || options == null) return;
        if (code >= 100) {
            int slot = code - 100, next = 0;
            for (int i = 0; i < STEPS.length; i++) if (STEPS[i] == options.slots[page][slot]) next = STEPS[(i + 1) % STEPS.length];
            options.slots[page][slot] = next;
        } else if (code == 0) {
            opened = false;
            window.dismiss();
            return;
        } else if (code == 1 || code == 2) options.range = Math.max(5, Math.min(60, options.range + (code == 1 ? -5 : 5)));
        else if (code == 3 || code == 4) options.levelGap = Math.max(0, Math.min(99, options.levelGap + (code == 3 ? -1 : 1)));
        else if (code == 5 || code == 6) {
            page = (page + (code == 5 ? GenieState.PAGES - 1 : 1)) % GenieState.PAGES;
            return;
        } else {
            if (!genie.pending && genie.running() == (code == 8)) mode.accept(code == 7 ? 1 : 0);
            return;
        }
        genie.options(options);
    }
}
