/*
 * The classic skin's images by file name, from live/ui/classic/, decoded once and cached until
 * close. image returns null for a missing or undecodable file, so callers can fall back; art
 * stretches one over a rectangle, and panel paints the framed window with a centred title that
 * menus use when no studio screen styles them.
 */
package org.bellaza.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

final class ClassicSkin {
    static final String FOLDER = "live/ui/classic/";
    final Context context;
    /**
     * A null value records a failed load, so it is not retried.
     */
    private final Map<String, Bitmap> images = new HashMap<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    ClassicSkin(Context context) { this.context = context; }

    synchronized Bitmap image(String name) {
        if (images.containsKey(name)) return images.get(name);
        Bitmap bitmap = null;
        try (InputStream input = PatchAssets.open(context, FOLDER + name)) {
            bitmap = BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            Log.w("OpenKO", "Skin image unavailable: " + name);
        }
        images.put(name, bitmap);
        return bitmap;
    }

    void art(Canvas canvas, String name, RectF target) {
        Bitmap bitmap = image(name);
        if (bitmap == null) return;
        paint.reset();
        paint.setFilterBitmap(true);
        canvas.drawBitmap(bitmap, null, target, paint);
    }

    /**
     * A dark body inside a gold double frame, with the title centred 26 units below the top.
     */
    void panel(Canvas canvas, RectF rect, String title) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(0xf0140c0a);
        canvas.drawRect(rect, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(0xffa68b54);
        canvas.drawRect(rect, paint);
        paint.setStrokeWidth(1);
        paint.setColor(0xff5a4526);
        canvas.drawRect(rect.left + 4, rect.top + 4, rect.right - 4, rect.bottom - 4, paint);
        if (title.isEmpty()) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffedcf88);
        paint.setTypeface(Typeface.create("serif", Typeface.BOLD));
        paint.setTextSize(18);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(title, rect.centerX(), rect.top + 26, paint);
    }

    synchronized void close() {
        for (Bitmap bitmap : images.values()) if (bitmap != null) bitmap.recycle();
        images.clear();
    }
}
