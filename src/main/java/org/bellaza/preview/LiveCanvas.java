/*
 * One screen of the UI studio, by document id, for code that keeps its own geometry and drawing.
 * The screen's index entry is its contract: legacyRects holds the {x, y, width, height} each known
 * widget had in the code's own design space, legacyDefaults its look and legacyTexts its texts.
 * rect and hit move a caller's rectangle by as much as the layout has moved the widget away from
 * its legacyRects entry, so an untouched layout gives the caller's rectangle back. draw and legacy
 * paint the studio widget when the layout restyles it and otherwise run the caller's drawing,
 * mapped onto the moved rectangle; a widget hidden in the layout draws nothing. Widgets whose uid
 * starts with "custom." are extras the code does not know: extras draws them (unless autoExtras is
 * off because the owner draws them in its own loop) and extraHit reports their actions.
 */
package org.bellaza.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;

import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

class LiveCanvas {
    /**
     * The look properties compared with the legacyDefaults row; any difference makes the widget
     * styled, so the studio draws it instead of the code.
     */
    static final String[] LOOK = {"sprite", "states", "shape", "font", "fontSize", "fontWeight", "color",
        "stateColors", "textAlign", "textVertical", "overflow", "shadow"};
    final UiStudio ui;
    final String id;
    boolean autoExtras = true;

    /**
     * Loads the screen at once, so an unknown id or a broken layout fails here rather than at the
     * first draw.
     */
    LiveCanvas(Context context, String id) {
        ui = UiStudio.get(context);
        this.id = id;
        ui.screen(id);
    }

    LiveCanvas watch(View view) { ui.watch(view); return this; }

    LiveCanvas autoExtras(boolean enabled) { autoExtras = enabled; return this; }

    UiStudio.Screen screen() { return ui.screen(id); }

    JSONObject contract() { return ui.index.optJSONObject("screens").optJSONObject(id); }

    UiStudio.Widget node(String uid) { return screen().nodes.get(uid); }

    /**
     * Each edge of fallback moves by how far the widget's bounds, in the screen's own viewport,
     * differ from its legacyRects entry: a widget moved 10 units right gives fallback shifted by
     * 10. A widget without a legacyRects row takes its layout bounds; a missing widget or a
     * contract without legacyRects returns a copy of fallback.
     */
    RectF rect(String uid, RectF fallback) {
        UiStudio.Screen screen = screen();
        UiStudio.Widget node = screen.nodes.get(uid);
        JSONObject rects = contract().optJSONObject("legacyRects");
        if (node == null || rects == null) return new RectF(fallback);
        float[] r = UiStudio.array(rects, uid, fallback.left, fallback.top, fallback.width(), fallback.height());
        RectF bounds = screen.bounds(node, screen.width, screen.height);
        return new RectF(fallback.left + bounds.left - r[0], fallback.top + bounds.top - r[1],
            fallback.right + bounds.right - r[0] - r[2], fallback.bottom + bounds.bottom - r[1] - r[3]);
    }

    /**
     * The touch box: rect with the widget's hit box applied as insets from its drawn box.
     */
    RectF hit(String uid, RectF fallback) {
        RectF rect = rect(uid, fallback);
        UiStudio.Widget node = node(uid);
        if (node == null) return rect;
        return new RectF(rect.left + node.hit[0], rect.top + node.hit[1],
            rect.right + node.hit[0] + node.hit[2] - node.box[2], rect.bottom + node.hit[1] + node.hit[3] - node.box[3]);
    }

    /**
     * A widget the layout does not have stays visible.
     */
    boolean visible(String uid) {
        UiStudio.Widget node = node(uid);
        return node == null || screen().visible(node);
    }

    /**
     * A widget with no legacyDefaults row belongs to the studio alone and is always styled.
     */
    boolean styled(String uid) {
        UiStudio.Widget node = node(uid);
        if (node == null) return false;
        JSONObject defaults = contract().optJSONObject("legacyDefaults");
        defaults = defaults == null ? null : defaults.optJSONObject(uid);
        if (defaults == null) return true;
        for (String property : LOOK) if (CurrentNativeCanvas.changed(node, defaults, property)) return true;
        return false;
    }

    /**
     * The screen text replaces fallback only when the layout changed it from its legacyTexts
     * entry.
     */
    String text(String uid, String fallback) {
        UiStudio.Widget node = node(uid);
        JSONObject legacy = contract().optJSONObject("legacyTexts");
        if (node == null || node.textKey.isEmpty() || legacy == null) return fallback;
        String text = screen().text(node);
        return text.equals(legacy.optString(node.textKey)) ? fallback : text;
    }

    /**
     * A null text lets a styled widget show its screen text.
     */
    void draw(Canvas canvas, String uid, RectF rect, String text, String state, Consumer<Canvas> fallback) {
        if (!visible(uid)) return;
        RectF target = rect(uid, rect);
        if (styled(uid)) {
            UiStudio.Widget node = node(uid);
            ui.draw(canvas, screen(), node, target, text == null ? null : text(uid, text), state, node.color);
            return;
        }
        if (target.equals(rect)) { fallback.accept(canvas); return; }
        // The caller's drawing is made for rect, so the canvas maps rect onto the moved target.
        int save = canvas.save();
        Matrix matrix = new Matrix();
        matrix.setRectToRect(rect, target, Matrix.ScaleToFit.FILL);
        canvas.concat(matrix);
        fallback.accept(canvas);
        canvas.restoreToCount(save);
    }

    void legacy(Canvas canvas, String uid, RectF rect, Consumer<Canvas> fallback) {
        draw(canvas, uid, rect, null, "", fallback);
    }

    static boolean extra(UiStudio.Widget widget) { return widget.uid.startsWith("custom."); }

    /**
     * Draws the custom widgets in z order, in the screen's design units.
     */
    void extras(Canvas canvas) {
        if (!autoExtras) return;
        UiStudio.Screen screen = screen();
        for (UiStudio.Widget widget : screen.widgets) if (extra(widget))
            ui.draw(canvas, screen, widget, screen.bounds(widget, screen.width, screen.height), null, "", widget.color);
    }

    /**
     * The action of the topmost visible custom widget under the point, or 0.
     */
    int extraHit(float x, float y) {
        UiStudio.Screen screen = screen();
        List<UiStudio.Widget> widgets = screen.widgets;
        for (int i = widgets.size() - 1; i >= 0; i--) {
            UiStudio.Widget widget = widgets.get(i);
            if (!extra(widget) || widget.action == 0 || !screen.visible(widget)) continue;
            if (screen.hit(widget, screen.width, screen.height).contains(x, y)) return widget.action;
        }
        return 0;
    }
}
