/*
 * HUD art by name: live/ui/hud/<name>.png, decoded once and cached until close; a missing image
 * draws nothing. Pressed or active art is the same name with "-basili". draw stretches an image,
 * nine draws it as a 3x3 grid (source pixel insets left, top, right and bottom, every destination
 * border edge units wide), button draws a nine-sliced button with its label, and label centres
 * text in a rectangle, shrinking it to fit the width.
 */
package org.bellaza.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

final class SourceHudArt {
    static final String FOLDER = "live/ui/hud/";
    final Context context;
    /**
     * A null value records a missing image, so it is not looked up again.
     */
    private final Map<String, Bitmap> images = new HashMap<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    SourceHudArt(Context context) { this.context = context; }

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

    void draw(Canvas canvas, String name, RectF target) {
        Bitmap bitmap = image(name);
        if (bitmap == null) return;
        paint.reset();
        paint.setFilterBitmap(true);
        canvas.drawBitmap(bitmap, null, target, paint);
    }

    /**
     * Each border is capped at half the target, so opposite borders never cross.
     */
    void nine(Canvas canvas, String name, RectF target, float left, float top, float right, float bottom, float edge) {
        Bitmap bitmap = image(name);
        if (bitmap == null) return;
        paint.reset();
        paint.setFilterBitmap(true);
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] sx = {0, Math.round(left), w - Math.round(right), w};
        int[] sy = {0, Math.round(top), h - Math.round(bottom), h};
        float ex = Math.min(edge, target.width() / 2f), ey = Math.min(edge, target.height() / 2f);
        float[] dx = {target.left, target.left + ex, target.right - ex, target.right};
        float[] dy = {target.top, target.top + ey, target.bottom - ey, target.bottom};
        for (int y = 0; y < 3; y++) for (int x = 0; x < 3; x++) {
            if (sx[x + 1] <= sx[x] || sy[y + 1] <= sy[y] || dx[x + 1] <= dx[x] || dy[y + 1] <= dy[y]) continue;
            canvas.drawBitmap(bitmap, new Rect(sx[x], sy[y], sx[x + 1], sy[y + 1]), new RectF(dx[x], dy[y], dx[x + 1], dy[y + 1]), paint);
        }
    }

    /**
     * The label is at most 16 units, or 55% of the height, and turns gold while active.
     */
    void button(Canvas canvas, String name, String label, RectF target, boolean active) {
        nine(canvas, name + (active ? "-basili" : ""), target, 6, 6, 6, 6, 6);
        label(canvas, label, target, Math.min(16, target.height() * 0.55f), active ? 0xFFFFDF8A : 0xFFEEE7D7);
    }

    /**
     * Keeps 6 units of padding per side: with size 16 and text measuring 188 in a 100-wide box,
     * the size becomes 16 * 88 / 188.
     */
    void label(Canvas canvas, String text, RectF target, float size, int color) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.create("serif", Typeface.BOLD));
        paint.setTextSize(size);
        float wide = paint.measureText(text);
        if (wide > target.width() - 12) paint.setTextSize(size * Math.max(1, target.width() - 12) / Math.max(1, wide));
        paint.setColor(color);
        paint.setShadowLayer(1, 0, 1, 0xff000000);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, target.centerX(), target.centerY() - (paint.ascent() + paint.descent()) / 2f, paint);
        paint.clearShadowLayer();
    }

    synchronized void close() {
        for (Bitmap bitmap : images.values()) if (bitmap != null) bitmap.recycle();
        images.clear();
    }
}
