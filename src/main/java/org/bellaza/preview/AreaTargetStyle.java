/*
 * The look of the ground marker shown while an area skill is placed. WorldCombat picks the marker
 * icon: 10035 plus 3 for nation 1 (Karus) plus 0, 1 or 2 by class family. upload draws a ring
 * (outline) and a translucent disc with that icon in its middle (fill), tinted red for Karus and
 * blue for El Morad, and sends them with areaStyle as SIZE×SIZE pixels after the values
 * {size, ring width, r, g, b}. The same icon is not sent twice in a row for the same screen;
 * a missing icon file leaves the disc plain.
 */
package org.bellaza.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.InputStream;

final class AreaTargetStyle {
    static final int SIZE = 128;
    private static int uploaded = -1, uploadedFor;

    private AreaTargetStyle() {}

    static synchronized void upload(Context context, int icon) {
        if (icon == uploaded && System.identityHashCode(context) == uploadedFor) return;
        int tint = icon >= 10_038 ? 0xffe0483c : 0xff3c8ce0;
        float ring = SIZE / 24f;
        Bitmap outline = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(ring); paint.setColor(tint);
        new Canvas(outline).drawCircle(SIZE / 2f, SIZE / 2f, SIZE / 2f - ring, paint);
        Bitmap fill = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(fill);
        paint.setStyle(Paint.Style.FILL); paint.setColor(tint & 0x00ffffff | 0x50000000);
        canvas.drawCircle(SIZE / 2f, SIZE / 2f, SIZE / 2f - ring, paint);
        Bitmap mark = null;
        try (InputStream in = PatchAssets.open(context, CombatHud.skillIconPath(context, icon))) {
            mark = BitmapFactory.decodeStream(in);
        } catch (Exception ignored) {
        }
        if (mark != null) {
            paint.setAlpha(200);
            canvas.drawBitmap(mark, null, new RectF(SIZE * 0.3f, SIZE * 0.3f, SIZE * 0.7f, SIZE * 0.7f), paint);
        }
        int[] ringPixels = new int[SIZE * SIZE], fillPixels = new int[SIZE * SIZE];
        outline.getPixels(ringPixels, 0, SIZE, 0, 0, SIZE, SIZE);
        fill.getPixels(fillPixels, 0, SIZE, 0, 0, SIZE, SIZE);
        NativeWorld.areaStyle(new float[]{SIZE, ring, (tint >> 16 & 255) / 255f,
                (tint >> 8 & 255) / 255f, (tint & 255) / 255f}, ringPixels, fillPixels);
        uploaded = icon; uploadedFor = System.identityHashCode(context);
    }
}
