/*
 * Panel art for canvas-drawn windows that have a LiveCanvas: the "panel" widget of the screen
 * draws the window and its title when the layout restyles it, and the classic skin's panel
 * otherwise.
 */
package org.bellaza.preview;

import android.graphics.Canvas;
import android.graphics.RectF;

final class CurrentCanvasArt {
    private CurrentCanvasArt() {}

    static void panel(Canvas canvas, LiveCanvas live, ClassicSkin skin, RectF rect, String title) {
        live.draw(canvas, "panel", rect, title, "", layer -> skin.panel(layer, rect, title));
    }
}
