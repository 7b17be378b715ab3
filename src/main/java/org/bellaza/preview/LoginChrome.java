/*
 * The drawable of the login band. Framed, it is the classic skin's window (ClassicSkin.panel
 * without a title), used behind the server stage's card. Open, it is the band behind the account
 * strip: black that fades out towards both ends, with a gold rule along the top and the bottom
 * edge.
 */
package org.bellaza.preview;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

final class LoginChrome extends Drawable {
    private final ClassicSkin skin;
    private final boolean framed;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int alpha = 255;

    LoginChrome(ClassicSkin skin, boolean framed) {
        this.skin = skin;
        this.framed = framed;
    }

    /**
     * The framed window is drawn into a layer so that setAlpha reaches the skin's own paint too.
     */
    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) return;
        if (framed) {
            int save = canvas.saveLayerAlpha(new RectF(bounds), alpha);
            skin.panel(canvas, new RectF(bounds), "");
            canvas.restoreToCount(save);
            return;
        }
        // Gold rules 1/26 of the height thick, at least 1 px: on a 53 px band they are 2 px.
        float rule = Math.max(1f, bounds.height() / 26f);
        paint.setShader(new LinearGradient(bounds.left, 0, bounds.right, 0,
                new int[]{0x00000000, 0xd8000000, 0xd8000000, 0x00000000},
                new float[]{0f, .12f, .88f, 1f}, Shader.TileMode.CLAMP));
        paint.setAlpha(alpha);
        canvas.drawRect(bounds, paint);
        paint.setShader(new LinearGradient(bounds.left, 0, bounds.right, 0,
                new int[]{0x00a68b54, 0xffa68b54, 0xffa68b54, 0x00a68b54},
                new float[]{0f, .2f, .8f, 1f}, Shader.TileMode.CLAMP));
        paint.setAlpha(alpha);
        canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.top + rule, paint);
        canvas.drawRect(bounds.left, bounds.bottom - rule, bounds.right, bounds.bottom, paint);
        paint.setShader(null);
    }

    @Override public void setAlpha(int value) {
        alpha = value;
        invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        invalidateSelf();
    }

    @Override public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
