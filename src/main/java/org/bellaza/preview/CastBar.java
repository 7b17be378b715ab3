/*
 * Artwork for the cast bar that the renderer draws while a skill's cast time runs (the progress
 * itself reaches it through NativeWorld.casting). upload draws an empty frame and a full fill at a
 * size taken from the screen, 28% of its width and an eighth of that high, and sends both with
 * castArtwork as {width, height, frame pixels..., fill pixels...}. update sends them again only
 * when the screen size has changed since the last upload, for example after a rotation.
 */
package org.bellaza.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.DisplayMetrics;

final class CastBar {
    private static int uploadedWidth = -1, uploadedHeight = -1;

    private CastBar() {}

    static void update(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (metrics.widthPixels != uploadedWidth || metrics.heightPixels != uploadedHeight) upload(context);
    }

    static void upload(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = Math.max(64, Math.round(metrics.widthPixels * 0.28f));
        int height = Math.max(8, width / 8);
        int[] values = new int[2 + width * height * 2];
        values[0] = width; values[1] = height;
        draw(width, height, false).getPixels(values, 2, width, 0, 0, width, height);
        draw(width, height, true).getPixels(values, 2 + width * height, width, 0, 0, width, height);
        NativeWorld.castArtwork(values);
        uploadedWidth = metrics.widthPixels; uploadedHeight = metrics.heightPixels;
    }

    /** The frame is a dark rounded box with a gold rim; the fill an amber gradient inside it. */
    private static Bitmap draw(int width, int height, boolean fill) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float radius = height / 2f, rim = Math.max(1f, height / 8f);
        RectF box = new RectF(rim / 2, rim / 2, width - rim / 2, height - rim / 2);
        if (fill) {
            box.inset(rim, rim);
            paint.setShader(new LinearGradient(0, box.top, 0, box.bottom, 0xffffd27a, 0xffc46a12,
                    Shader.TileMode.CLAMP));
            canvas.drawRoundRect(box, radius, radius, paint);
        } else {
            paint.setColor(0xc0101010);
            canvas.drawRoundRect(box, radius, radius, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(rim); paint.setColor(0xffb89650);
            canvas.drawRoundRect(box, radius, radius, paint);
        }
        return bitmap;
    }
}
