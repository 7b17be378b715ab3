/*
 * The top announcement: the head of GameLog's announcement queue runs right to left through a band
 * near the top of the screen, placed by the "top-notice" studio screen in the HUD's 1024-wide
 * space, in the announcement's colour. A queued announcement runs once and is then finished in
 * the log, so the next one follows; the permanent fallback (id 0) runs again and again. refresh
 * shows the band while allowed and there is something to show; the band takes no touches and
 * redraws every frame while it shows. dispose hides it for good.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

final class TopNoticeHud extends View {
    /** Design units per second. */
    static final float SPEED = 90f;
    final Activity activity;
    final CombatHud hud;
    final UiStudioPanel design;
    final PopupWindow window;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    GameLog.Announcement shown;
    /** WorldCombat time at which the shown text entered at the band's right edge. */
    double startedAt;
    float scale = 1f;
    RectF band = new RectF();
    boolean disposed;

    TopNoticeHud(Activity activity, CombatHud hud) {
        super(activity);
        this.activity = activity;
        this.hud = hud;
        design = new UiStudioPanel(hud.studio, "top-notice");
        window = new PopupWindow(this, 1, 1, false);
        window.setTouchable(false);
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setClippingEnabled(false);
        hud.studio.watch(this);
    }

    void refresh(boolean allowed) {
        if (disposed) return;
        GameLog.Announcement next = allowed ? hud.combat.log.announcement() : null;
        View decor = activity.getWindow().getDecorView();
        if (next == null || !design.visible("band") || decor.getWidth() < 1 || decor.getWindowToken() == null) {
            shown = null;
            window.dismiss();
            return;
        }
        if (shown == null || shown.id != next.id || !shown.text.equals(next.text)) {
            shown = next;
            startedAt = WorldCombat.time();
            setContentDescription(next.text);
        }
        scale = decor.getWidth() / 1024f;
        band = design.rect("band");
        int x = Math.round(band.left * scale), y = Math.round(band.top * scale);
        int w = Math.max(1, Math.round(band.width() * scale)), h = Math.max(1, Math.round(band.height() * scale));
        if (window.isShowing()) window.update(x, y, w, h);
        else {
            window.setWidth(w);
            window.setHeight(h);
            window.showAtLocation(decor, Gravity.TOP | Gravity.LEFT, x, y);
        }
        invalidate();
    }

    /** Where the text starts at time now: the right edge of the area, moving left at SPEED. */
    float textX(RectF area, double now) {
        return area.right - (float) ((now - startedAt) * SPEED);
    }

    @Override protected void onDraw(Canvas canvas) {
        GameLog.Announcement item = shown;
        if (item == null) return;
        canvas.save();
        canvas.scale(scale, scale);
        canvas.translate(-band.left, -band.top);
        design.draw(canvas, "band", "");
        UiStudio.Widget text = design.screen.widget("text");
        RectF area = design.rect("text");
        paint.setTypeface(StudioFonts.get(getContext(), text.font, text.fontWeight));
        paint.setTextSize(text.fontSize);
        float width = paint.measureText(item.text);
        double now = WorldCombat.time();
        float x = textX(area, now);
        if (x + width < area.left) {
            // Past the left edge: a queued line is done, the fallback starts over.
            if (item.id != 0) hud.combat.log.finishAnnouncement(item.id);
            startedAt = now;
            x = area.right;
        }
        canvas.clipRect(area);
        design.ui.label(canvas, text, item.text, new RectF(x, area.top, x + width + 8, area.bottom), item.color);
        canvas.restore();
        postInvalidateOnAnimation();
    }

    void dispose() {
        disposed = true;
        shown = null;
        window.dismiss();
    }
}
