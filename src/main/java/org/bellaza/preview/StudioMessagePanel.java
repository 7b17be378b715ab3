/*
 * A message box drawn wholly from a studio screen, with a decision: every widget is drawn in the
 * screen's design space scaled to the view, and a tap released on the same action widget it went
 * down on passes that action to the decision (the layouts use 1 for yes and 2 for no). show puts
 * the panel in a dialog of its own, sized to the screen's aspect.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.function.IntConsumer;

final class StudioMessagePanel extends View {
    final UiStudio ui;
    final UiStudio.Screen screen;
    final IntConsumer decision;
    /**
     * The action under the press, drawn "pressed"; 0 while nothing is pressed.
     */
    int pressed;

    StudioMessagePanel(Activity activity, String id, IntConsumer decision) {
        super(activity);
        ui = UiStudio.get(activity);
        screen = ui.screen(id);
        this.decision = decision;
        ui.watch(this);
        UiStudio.Widget message = screen.nodes.get("message");
        if (message != null) setContentDescription(screen.text(message));
    }

    @Override protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        canvas.scale(getWidth() / screen.width, getHeight() / screen.height);
        for (UiStudio.Widget widget : screen.widgets)
            ui.draw(canvas, screen, widget, screen.bounds(widget, screen.width, screen.height), null,
                widget.action != 0 && widget.action == pressed ? "pressed" : "", widget.color);
        canvas.restoreToCount(save);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        int action = screen.hit(event.getX() * screen.width / getWidth(), event.getY() * screen.height / getHeight(),
            screen.width, screen.height);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: pressed = action; break;
            case MotionEvent.ACTION_UP:
                int chosen = pressed;
                pressed = 0;
                if (chosen != 0 && action == chosen) decision.accept(chosen);
                break;
            case MotionEvent.ACTION_CANCEL: pressed = 0; break;
            default: break;
        }
        invalidate();
        return true;
    }

    /**
     * The window takes at most 60% of each screen side and does not take focus or block touches
     * outside it, so the activity keeps its immersive mode; callers that want a modal box clear
     * those flags. cancelable lets back and outside taps dismiss it.
     */
    static Dialog show(Activity activity, StudioMessagePanel panel, boolean cancelable) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(panel);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        Window window = dialog.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH);
        dialog.show();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        float scale = Math.min(dm.widthPixels * 0.6f / panel.screen.width, dm.heightPixels * 0.6f / panel.screen.height);
        window.setLayout(Math.round(panel.screen.width * scale), Math.round(panel.screen.height * scale));
        return dialog;
    }
}
