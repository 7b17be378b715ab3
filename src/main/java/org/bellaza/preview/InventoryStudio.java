/*
 * A UI studio screen placed at a rectangle of a larger design space, such as the skill book at
 * x 664 of the 1024-wide HUD. Widgets are laid out against the placed size, so anchored widgets
 * follow a book that grows with the screen height, and then shifted to the placement. Unknown
 * uids throw, as Screen.widget does.
 */
package org.bellaza.preview;

import android.graphics.Canvas;
import android.graphics.RectF;

final class InventoryStudio {
    final UiStudio ui;
    final UiStudio.Screen screen;
    /**
     * Starts as the screen's own viewport at the origin until at is called.
     */
    final RectF place = new RectF();

    InventoryStudio(UiStudio ui, String id) {
        this.ui = ui;
        screen = ui.screen(id);
        place.set(0, 0, screen.width, screen.height);
    }

    void at(float x, float y, float width, float height) { place.set(x, y, x + width, y + height); }

    RectF rect(String uid) {
        RectF rect = screen.bounds(uid, place.width(), place.height());
        rect.offset(place.left, place.top);
        return rect;
    }

    /**
     * Tests the widget's hit box; a hidden widget contains nothing.
     */
    boolean contains(String uid, float x, float y) {
        UiStudio.Widget widget = screen.widget(uid);
        if (!screen.visible(widget)) return false;
        RectF hit = screen.hit(widget, place.width(), place.height());
        hit.offset(place.left, place.top);
        return hit.contains(x, y);
    }

    /**
     * Fills the "{key}" placeholder of the widget's text: "SP {points}" with points 3 gives
     * "SP 3".
     */
    String text(String uid, String key, String value) {
        return screen.text(screen.widget(uid)).replace("{" + key + "}", value);
    }

    void draw(Canvas canvas, String uid, String state, String key, String value) {
        drawValue(canvas, uid, text(uid, key, value), state);
    }

    void drawValue(Canvas canvas, String uid, String text, String state) {
        UiStudio.Widget widget = screen.widget(uid);
        ui.draw(canvas, screen, widget, rect(uid), text, state, widget.color);
    }
}
