/*
 * Camera buttons in two rows at their place in the "camera-panel" studio screen (at the top, between
 * the vitals and the target frame) at the HUD's 1024-wide scale, never right of where the right-top
 * panel opens its detail (rightInset pixels and VitalShortcuts.DETAIL more), so that never covers them:
 * closer and farther (camera setting 1), tilt up and down (setting 2) and reset (5), through
 * NativeWorld.cameraAdjust as the settings tab does. Holding a closer, farther or tilt button
 * repeats it. When the buff panel shows across the panel's place, the panel moves below it.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

final class CameraPanel extends StudioPopupPanel {
    /** Button uids with their cameraAdjust setting and factor. */
    static final String[] BUTTONS = {"closer", "farther", "tilt-up", "tilt-down", "reset"};
    static final int[] SETTING = {1, 1, 2, 2, 5};
    static final float[] FACTOR = {-1, 1, -1, 1, 1};
    /** Design units kept free beside the right-top detail and below a buff panel. */
    static final float MARGIN = 4f;
    final Activity activity;
    final HoldRepeat hold = new HoldRepeat(this);
    /** Pixels kept free at the right edge; CombatHud sets it from the right-top panel. */
    float rightInset;

    CameraPanel(Activity activity) {
        super(activity, UiStudio.get(activity), "camera-panel", "Kamera: yaklaş, uzaklaş, eğim ve sıfırla");
        this.activity = activity;
        pressed = -1;
    }

    void refresh(boolean allowed, BuffPanel buffs) {
        if (disposed) return;
        View decor = activity.getWindow().getDecorView();
        if (!allowed || !design.visible("panel") || decor.getWidth() < 1 || decor.getWindowToken() == null) {
            hold.abandon();
            pressed = -1;
            window.dismiss();
            return;
        }
        scale = decor.getWidth() / 1024f;
        RectF panel = design.rect("panel");
        int w = size(panel.width()), h = size(panel.height());
        int x = Math.min(Math.round(panel.left * scale),
                Math.round(decor.getWidth() - rightInset - (VitalShortcuts.DETAIL + MARGIN) * scale) - w);
        int y = Math.round(panel.top * scale);
        if (buffs != null && buffs.window.isShowing() && buffs.getVisibility() == VISIBLE
                && buffs.panelX < x + w && buffs.panelX + buffs.getWidth() > x
                && buffs.panelY < y + h && buffs.panelY + buffs.getHeight() > y)
            y = Math.round(buffs.panelY + buffs.getHeight() + MARGIN * scale);
        place(decor, x, y, w, h);
    }

    @Override protected void onDraw(Canvas canvas) {
        begin(canvas, design.rect("panel"));
        design.draw(canvas, "panel", "");
        for (int i = 0; i < BUTTONS.length; i++)
            if (design.visible(BUTTONS[i])) design.draw(canvas, BUTTONS[i], pressed == i ? "pressed" : "");
        canvas.restore();
    }

    /** The button under a view point, or -1. */
    int hit(float viewX, float viewY) {
        RectF panel = design.rect("panel");
        float x = viewX / scale + panel.left, y = viewY / scale + panel.top;
        for (int i = 0; i < BUTTONS.length; i++)
            if (design.visible(BUTTONS[i]) && design.hit(BUTTONS[i]).contains(x, y)) return i;
        return -1;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            hold.abandon();
            pressed = hit(event.getX(), event.getY());
            int button = pressed;
            // Reset acts once on release; the others act at once and repeat while held.
            if (button >= 0 && SETTING[button] != 5) hold.begin(event, (x, y) -> hit(x, y) == button, gate -> {
                NativeWorld.cameraAdjust(SETTING[button], FACTOR[button]);
                return true;
            });
        } else if (hold.touch(event)) {
            if (!hold.engaged) pressed = -1;
        } else if (action == MotionEvent.ACTION_UP) {
            if (pressed >= 0 && SETTING[pressed] == 5 && hit(event.getX(), event.getY()) == pressed) {
                performClick();
                NativeWorld.cameraAdjust(5, 1);
            }
            pressed = -1;
        } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) pressed = -1;
        invalidate();
        return true;
    }

    @Override void dispose() {
        disposed = true;
        hold.abandon();
        window.dismiss();
    }
}
