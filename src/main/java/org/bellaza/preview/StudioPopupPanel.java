/*
 * The frame the HUD's studio popups share: a view shown in its own unclipped PopupWindow over the
 * activity's decor, drawn from one studio screen (UiStudioPanel) whose design units are scaled to
 * the decor. place shows or moves the window over a rectangle of the HUD's 1024-wide space, begin
 * sets a canvas up in design units, and bar and drawLines are the drawing helpers the panels
 * share. tapTouch acts on a press released over the same hit code; dragTouch also scrolls the
 * panel's rows by dragging (past 8 units, which cancels the press). The panel gives hit and act.
 */
package org.bellaza.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.util.List;

abstract class StudioPopupPanel extends View {
    final UiStudioPanel design;
    final PopupWindow window;
    float scale = 1f, downX, downY;
    RectF bounds = new RectF();
    /** Hit code at the press; dragTouch takes 0 for none, tapTouch the none it is given. */
    int pressed, scroll, startScroll;
    boolean moved, disposed;

    StudioPopupPanel(Context context, UiStudio studio, String screen, String description) {
        super(context);
        design = new UiStudioPanel(studio, screen);
        window = new PopupWindow(this, 1, 1, false);
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setClippingEnabled(false);
        studio.watch(this);
        setContentDescription(description);
    }

    /** Scales rect from the 1024-wide space to the decor's width and places the window over it. */
    void place(View decor, RectF rect) {
        scale = decor.getWidth() / 1024f;
        bounds = rect;
        place(decor, Math.round(rect.left * scale), Math.round(rect.top * scale), size(rect.width()), size(rect.height()));
    }

    /** Pixels for a length in design units at the current scale, at least 1. */
    int size(float units) { return Math.max(1, Math.round(units * scale)); }

    /** Shows the window at x, y with w by h pixels, or moves it there, and redraws. */
    void place(View decor, int x, int y, int w, int h) {
        if (window.isShowing()) window.update(x, y, w, h);
        else {
            window.setWidth(w);
            window.setHeight(h);
            window.showAtLocation(decor, Gravity.TOP | Gravity.LEFT, x, y);
        }
        invalidate();
    }

    /** Saves the canvas and sets it to design units, origin's corner at the view's. */
    void begin(Canvas canvas, RectF origin) {
        canvas.save();
        canvas.scale(scale, scale);
        canvas.translate(-origin.left, -origin.top);
    }

    /** A widget's sprite cut at share of its width, as the vitals' bars are. */
    void bar(Canvas canvas, UiStudio.Widget widget, RectF rect, float share) {
        if (!design.screen.visible(widget)) return;
        int save = canvas.save();
        canvas.clipRect(rect.left, rect.top, rect.left + rect.width() * share, rect.bottom);
        design.ui.draw(canvas, design.screen, widget, rect, "", "", widget.color);
        canvas.restoreToCount(save);
    }

    /** Up to visible lines from scroll (kept in range), one "line" widget's height apart. */
    void drawLines(Canvas canvas, List<String> lines, int visible) {
        UiStudio.Widget line = design.screen.widget("line");
        RectF first = design.rect("line");
        scroll = Math.max(0, Math.min(scroll, lines.size() - visible));
        for (int i = 0; i < visible && scroll + i < lines.size(); i++) {
            RectF rect = new RectF(first);
            rect.offset(0, i * first.height());
            design.ui.draw(canvas, design.screen, line, rect, lines.get(scroll + i), "", line.color);
        }
    }

    /** The hit code under a design point. */
    int hit(float x, float y) { return 0; }

    /** Whether a release at a design point still hits the code pressed. */
    boolean hits(int code, float x, float y) { return hit(x, y) == code; }

    void act(int code) {}

    /**
     * A release over the code pressed, within reach design units of the press, acts on it; origin
     * is the design point at the view's corner.
     */
    boolean tapTouch(MotionEvent event, RectF origin, int none, float reach) {
        float x = event.getX() / scale + origin.left, y = event.getY() / scale + origin.top;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            pressed = hit(x, y);
            downX = x;
            downY = y;
        } else if (action == MotionEvent.ACTION_UP) {
            int code = pressed;
            pressed = none;
            if (code != none && hit(x, y) == code && Math.abs(x - downX) + Math.abs(y - downY) < reach) {
                performClick();
                act(code);
            }
        } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) pressed = none;
        invalidate();
        return true;
    }

    /** Like tapTouch from bounds, but while scrolls a drag moves scroll by one row per step units. */
    boolean dragTouch(MotionEvent event, float step, boolean scrolls) {
        float x = event.getX() / scale + bounds.left, y = event.getY() / scale + bounds.top;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            pressed = hit(x, y);
            downX = x;
            downY = y;
            startScroll = scroll;
            moved = false;
        } else if (action == MotionEvent.ACTION_MOVE) {
            moved |= Math.abs(x - downX) + Math.abs(y - downY) > 8;
            if (moved && scrolls) {
                pressed = 0;
                scroll = Math.max(0, startScroll + Math.round((downY - y) / step));
            }
        } else if (action == MotionEvent.ACTION_UP) {
            int code = pressed;
            pressed = 0;
            if (code != 0 && !moved && hits(code, x, y)) {
                performClick();
                act(code);
            }
        } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) pressed = 0;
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
