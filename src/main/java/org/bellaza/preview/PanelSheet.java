/*
 * The canvas of the world's side panels (cash shop, NPC, merchant stall, trade): a View that draws
 * in a logical space of the given width, scaled to its pixels like GameMenus.Page, through the
 * studio screen named by the panel (LiveCanvas), so a layout can move or restyle each control by
 * its id. Each draw records the controls it paints; a tap whose press and release land on the same
 * control hands its id to the content, and a vertical drag scrolls the content by ROW units a step.
 * dock shows a sheet as a panel window like the menus' pages: docked right below the top, neither
 * dimming nor taking focus, with the HUD's panel space claimed while it is up.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

final class PanelSheet extends View {
    static final float ROW = 30;

    interface Content {
        void draw(Canvas canvas, PanelSheet sheet);
        void tap(String control);
    }

    final CombatHud hud;
    final LiveCanvas live;
    final Content content;
    final float width;
    float height;
    /** Rows scrolled; contents clamp it while drawing. */
    int scroll;
    final Map<String, RectF> controls = new LinkedHashMap<>();
    float downX, downY;
    boolean moved;

    PanelSheet(Activity activity, CombatHud hud, String screen, float width, Content content) {
        super(activity);
        this.hud = hud;
        this.width = width;
        this.content = content;
        live = new LiveCanvas(activity, screen).watch(this);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        height = Math.max(420, getHeight() * width / Math.max(1, getWidth()));
        canvas.save();
        canvas.scale(getWidth() / width, getHeight() / height);
        controls.clear();
        content.draw(canvas, this);
        live.extras(canvas);
        canvas.restore();
        postInvalidateDelayed(150);
    }

    /** The frame with its title and the close control "close". */
    void frame(Canvas c, String title) {
        CurrentCanvasArt.panel(c, live, hud.skin, new RectF(1, 2, width - 2, height - 2), title);
        button(c, "close", "×", new RectF(width - 35, 7, width - 7, 36), false);
    }

    void button(Canvas c, String id, String label, RectF r, boolean selected) {
        controls.put(id, live.hit(id, r));
        live.draw(c, id, r, label, selected ? "selected" : "",
                draw -> hud.button(draw, label, r.left, r.top, r.width(), r.height(), selected));
    }

    /** A tappable list row: a dark box with its text, highlighted when selected. */
    void row(Canvas c, String id, String label, RectF r, boolean selected) {
        controls.put(id, live.hit(id, r));
        live.draw(c, id, r, label, selected ? "selected" : "", draw -> {
            hud.box(draw, r.left, r.top, r.width(), r.height(), selected ? 0xff3a2c18 : 0xff1b2530);
            hud.text(draw, label, r.left + 8, r.centerY() + 5, 13, selected ? 0xffffdf8a : 0xffe6e6e6);
        });
    }

    void text(Canvas c, String value, float x, float y, float size, int color) {
        hud.text(c, value, x, y, size, color);
    }

    String hit(float x, float y) {
        String found = null;
        for (Map.Entry<String, RectF> control : controls.entrySet())
            if (control.getValue().contains(x, y)) found = control.getKey();
        return found;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() * width / Math.max(1, getWidth());
        float y = event.getY() * height / Math.max(1, getHeight());
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = x;
            downY = y;
            moved = false;
        } else if (action == MotionEvent.ACTION_MOVE) {
            moved |= Math.abs(x - downX) + Math.abs(y - downY) > 12;
        } else if (action == MotionEvent.ACTION_UP) {
            if (moved) scroll = Math.max(0, scroll + Math.round((downY - y) / ROW));
            else {
                String control = hit(x, y);
                if (control != null && control.equals(hit(downX, downY))) content.tap(control);
            }
            invalidate();
        } else if (action == MotionEvent.ACTION_CANCEL) moved = true;
        return true;
    }

    /**
     * Shows the sheet in a panel window fraction × 1024 units wide; dismissed gets the dialog after
     * it is gone and the HUD's panel space released.
     */
    static Dialog dock(Activity activity, CombatHud hud, PanelSheet sheet, float fraction, Consumer<Dialog> dismissed) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(sheet);
        hud.panel(dialog, fraction * 1024);
        dialog.setOnDismissListener(closed -> {
            hud.clearPanel(dialog);
            dismissed.accept(dialog);
        });
        dialog.show();
        Window window = dialog.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setGravity(Gravity.TOP | Gravity.RIGHT);
        int screen = activity.getResources().getDisplayMetrics().widthPixels;
        window.setLayout(Math.round(screen * fraction), activity.getResources().getDisplayMetrics()
                .heightPixels - Math.round(52 * screen / 1024f));
        return dialog;
    }
}
