/*
 * The chat panel's drawing helpers over its studio screen: image runs the panel's own drawing
 * unless the layout restyles the widget, button draws a tab-style button (selected while active),
 * and rect, hit and extras pass through to the LiveCanvas. The panel is watched, so a preview
 * change redraws it.
 */
package org.bellaza.preview;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.function.Consumer;

final class SocialCanvas {
    final CombatHud hud;
    final LiveCanvas live;

    SocialCanvas(CombatHud hud, String id, ChatPanel panel) {
        this.hud = hud;
        live = new LiveCanvas(hud.context, id).watch(panel);
    }

    RectF rect(String uid, RectF fallback) { return live.rect(uid, fallback); }

    RectF hit(String uid, RectF fallback) { return live.hit(uid, fallback); }

    void image(Canvas canvas, String uid, RectF rect, Consumer<Canvas> fallback) { live.legacy(canvas, uid, rect, fallback); }

    void button(Canvas canvas, String uid, String label, RectF rect, boolean active) {
        live.draw(canvas, uid, rect, label, active ? "selected" : "",
            layer -> hud.source.button(layer, "chat-sekme", live.text(uid, label), rect, active));
    }

    void extras(Canvas canvas) { live.extras(canvas); }
}
