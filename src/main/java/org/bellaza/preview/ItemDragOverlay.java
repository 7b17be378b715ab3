/*
 * The icon that follows a dragged slot. It is a screen-sized popup that takes no touches, shown
 * over the window of the view the drag started in (or the activity's window), so it stays above
 * the panel dialogs. Positions are in the HUD's 1024-wide space at the screen's aspect, never
 * under 576 high. For a skill-bar drag (skill true) the id is a bar token, drawn by
 * CombatHud.dragIcon with its hint; otherwise it is an item id, drawn as the item's icon. An id of
 * 0, or close, hides it.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

final class ItemDragOverlay extends View {
    final Activity activity;
    final CombatHud hud;
    final boolean skill;
    final PopupWindow window;
    /** The dragged token or item, 0 while hidden. */
    long id;
    float x, y;

    ItemDragOverlay(Activity activity, CombatHud hud) { this(activity, hud, false); }

    ItemDragOverlay(Activity activity, CombatHud hud, boolean skill) {
        super(activity);
        this.activity = activity;
        this.hud = hud;
        this.skill = skill;
        window = new PopupWindow(this, 1, 1, false);
        window.setTouchable(false);
        window.setClippingEnabled(false);
        window.setBackgroundDrawable(new ColorDrawable(0));
    }

    void update(long id, float x, float y) { update(id, x, y, null); }

    void update(long id, float x, float y, View anchor) {
        if (id == 0) {
            close();
            return;
        }
        this.id = id;
        this.x = x;
        this.y = y;
        View screen = activity.getWindow().getDecorView();
        View host = anchor != null && anchor.getWindowToken() != null ? anchor : screen;
        if (!window.isShowing() && screen.getWidth() > 0 && host.getWindowToken() != null) {
            window.setWidth(screen.getWidth());
            window.setHeight(screen.getHeight());
            window.showAtLocation(host, Gravity.TOP | Gravity.LEFT, 0, 0);
        }
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        if (id == 0 || getWidth() < 1) return;
        float height = Math.max(576, getHeight() * 1024f / getWidth());
        canvas.save();
        canvas.scale(getWidth() / 1024f, getHeight() / height);
        if (skill) hud.dragIcon(canvas, (int) id, x, y);
        else hud.item(canvas, id, new RectF(x - 27, y - 27, x + 27, y + 27), 1);
        canvas.restore();
    }

    void close() {
        id = 0;
        window.dismiss();
    }
}
