/*
 * A UI studio screen drawn by uid in its own viewport, for HUD panels whose whole look comes from
 * the layout. Every lookup of an unknown uid throws, as Screen.widget does. Texts may hold
 * "{name}" placeholders that draw and text fill from name/value pairs. Between beginOrdered and
 * endOrdered, paint only collects each widget's drawing; endOrdered then runs them in the
 * screen's z order, with the custom extras in their places, so the layout decides what is on top.
 */
package org.bellaza.preview;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.HashMap;
import java.util.Map;

final class UiStudioPanel {
    final UiStudio ui;
    final UiStudio.Screen screen;
    private Map<String, Runnable> ordered;

    UiStudioPanel(UiStudio ui, String id) {
        this.ui = ui;
        screen = ui.screen(id);
    }

    RectF rect(String uid) { return screen.bounds(uid, screen.width, screen.height); }

    RectF hit(String uid) { return screen.hit(screen.widget(uid), screen.width, screen.height); }

    boolean visible(String uid) { return screen.visible(screen.widget(uid)); }

    /**
     * values are name/value pairs: text("hp", "normal", "value", "12") turns "HP {value}" into
     * "HP 12".
     */
    String text(String uid, String state, String... values) {
        String text = screen.text(screen.widget(uid), state);
        for (int i = 0; i + 1 < values.length; i += 2) text = text.replace("{" + values[i] + "}", values[i + 1]);
        return text;
    }

    void draw(Canvas canvas, String uid, String state, String... values) {
        UiStudio.Widget widget = screen.widget(uid);
        String text = text(uid, state, values);
        paint(uid, () -> ui.draw(canvas, screen, widget, rect(uid), text, state, widget.color));
    }

    /**
     * Runs at once outside an ordered pass; inside one, a second painter for the same uid runs
     * after the first.
     */
    void paint(String uid, Runnable painter) {
        if (ordered == null) painter.run();
        else ordered.merge(uid, painter, (first, second) -> () -> { first.run(); second.run(); });
    }

    void beginOrdered() { ordered = new HashMap<>(); }

    void endOrdered(Canvas canvas) {
        Map<String, Runnable> painters = ordered;
        ordered = null;
        if (painters == null) return;
        for (UiStudio.Widget widget : screen.widgets) {
            Runnable painter = painters.get(widget.uid);
            if (painter != null) painter.run();
            else if (LiveCanvas.extra(widget)) extra(canvas, widget);
        }
    }

    void extra(Canvas canvas, UiStudio.Widget widget) {
        ui.draw(canvas, screen, widget, screen.bounds(widget, screen.width, screen.height), null, "", widget.color);
    }

    void extras(Canvas canvas) {
        for (UiStudio.Widget widget : screen.widgets) if (LiveCanvas.extra(widget)) extra(canvas, widget);
    }

    /**
     * The action of the topmost visible custom widget under the point, or 0.
     */
    int extraHit(float x, float y) {
        for (int i = screen.widgets.size() - 1; i >= 0; i--) {
            UiStudio.Widget widget = screen.widgets.get(i);
            if (!LiveCanvas.extra(widget) || widget.action == 0 || !screen.visible(widget)) continue;
            if (screen.hit(widget, screen.width, screen.height).contains(x, y)) return widget.action;
        }
        return 0;
    }
}
