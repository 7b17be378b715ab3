/*
 * The art of the skill bar's round controls, by number: 2 the frame of a filled slot, 7 an empty
 * slot, 3 the basic attack, 4 AutoZ, 5 the mob filter and 6 the player filter. Each is
 * live/ui/controls/control-<n>.png, and the pressed or switched-on look is control-<n>-active.png;
 * images are decoded once and kept until close, and missing art draws nothing. well gives the oval
 * inside a slot frame that holds the skill or item icon.
 */
package org.bellaza.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

final class ControlArt {
    static final String FOLDER = "live/ui/controls/";
    /** Share of the frame's width and height left as the rim on each side of the well. */
    static final float RIM = 0.14f;
    final Context context;
    /**
     * A null value records missing art, so it is not looked up again.
     */
    private final Map<String, Bitmap> images = new HashMap<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    ControlArt(Context context) { this.context = context; }

    /**
     * The icon area of a slot frame: a 100-unit frame gives the 72-unit square 14 units in.
     */
    static RectF well(RectF frame) {
        float x = frame.width() * RIM, y = frame.height() * RIM;
        return new RectF(frame.left + x, frame.top + y, frame.right - x, frame.bottom - y);
    }

    synchronized Bitmap image(String name) {
        if (images.containsKey(name)) return images.get(name);
        Bitmap bitmap = null;
        try (InputStream input = PatchAssets.open(context, FOLDER + name + ".png")) {
            bitmap = BitmapFactory.decodeStream(input);
        } catch (IOException ignored) {
            // Missing art draws nothing.
        }
        images.put(name, bitmap);
        return bitmap;
    }

    void draw(Canvas canvas, int art, RectF target, boolean active) {
        Bitmap bitmap = image("control-" + art + (active ? "-active" : ""));
        if (bitmap == null) return;
        paint.reset();
        paint.setFilterBitmap(true);
        canvas.drawBitmap(bitmap, null, target, paint);
    }

    synchronized void close() {
        for (Bitmap bitmap : images.values()) if (bitmap != null) bitmap.recycle();
        images.clear();
    }
}
