/*
 * The server's notice documents (GameLog.documents, the rows of the announcement packets) in a
 * panel that opens by itself when unread documents arrive. The rows are wrapped to the width of
 * the "line" widget of the "server-notice" studio screen and scroll by dragging, one line per
 * line height. The close and OK buttons, and the back button through WorldActivity, dismiss the
 * panel, which marks the documents read; while not allowed it only hides, so it comes back.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

final class ServerNoticePanel extends View {
    final Activity activity;
    final CombatHud hud;
    final UiStudioPanel design;
    final PopupWindow window;
    List<String> lines = new ArrayList<>();
    long revision = -1;
    int scroll, startScroll, pressed;
    float scale = 1f, downX, downY;
    boolean moved, disposed;
    RectF bounds = new RectF();

    ServerNoticePanel(Activity activity, CombatHud hud) {
        super(activity);
        this.activity = activity;
        this.hud = hud;
        design = new UiStudioPanel(hud.studio, "server-notice");
        window = new PopupWindow(this, 1, 1, false);
        window.setBackgroundDrawable(new ColorDrawable(0));
        hud.studio.watch(this);
        setContentDescription("Sunucu duyuruları");
    }

    /**
     * Greedy word wrap of each paragraph to width with the widget's font; a word wider than a line
     * is broken between characters, and an empty paragraph stays an empty line.
     */
    static List<String> wrap(Context context, UiStudio.Widget widget, String text, float width) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(StudioFonts.get(context, widget.font, widget.fontWeight));
        paint.setTextSize(widget.fontSize);
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (paint.measureText(candidate) <= width) { line = candidate; continue; }
                if (!line.isEmpty()) lines.add(line);
                line = "";
                for (char c : word.toCharArray()) {
                    if (!line.isEmpty() && paint.measureText(line + c) > width) {
                        lines.add(line);
                        line = "";
                    }
                    line += c;
                }
            }
            lines.add(line);
        }
        return lines;
    }

    void refresh(boolean allowed) {
        if (disposed) return;
        GameLog log = hud.combat.log;
        View decor = activity.getWindow().getDecorView();
        if (!allowed || !window.isShowing() && !log.unreadDocuments() || !design.visible("panel")
                || decor.getWidth() < 1 || decor.getWindowToken() == null) {
            window.dismiss();
            return;
        }
        if (revision != log.documentRevision) {
            revision = log.documentRevision;
            UiStudio.Widget line = design.screen.widget("line");
            // The view opens at the first line of what arrived since the last wrap.
            scroll = lines.size();
            lines = wrap(getContext(), line, String.join("\n", log.documents()), line.box[2] - 6);
        }
        scale = decor.getWidth() / 1024f;
        bounds = design.rect("panel");
        int x = Math.round(bounds.left * scale), y = Math.round(bounds.top * scale);
        int w = Math.max(1, Math.round(bounds.width() * scale)), h = Math.max(1, Math.round(bounds.height() * scale));
        if (window.isShowing()) window.update(x, y, w, h);
        else {
            window.setWidth(w);
            window.setHeight(h);
            window.showAtLocation(decor, Gravity.TOP | Gravity.LEFT, x, y);
        }
        invalidate();
    }

    /** How many lines fit from the first line's top to the panel's bottom less the footer. */
    int visible() {
        RectF line = design.rect("line"), footer = design.rect("ok");
        return Math.max(1, (int) ((footer.top - line.top) / line.height()));
    }

    void dismiss() {
        hud.combat.log.readDocuments();
        window.dismiss();
    }

    @Override protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.scale(scale, scale);
        canvas.translate(-bounds.left, -bounds.top);
        design.draw(canvas, "panel", "");
        design.draw(canvas, "title", "");
        design.draw(canvas, "close", pressed == 1 ? "pressed" : "");
        UiStudio.Widget line = design.screen.widget("line");
        RectF first = design.rect("line");
        scroll = Math.max(0, Math.min(scroll, lines.size() - visible()));
        for (int i = 0; i < visible() && scroll + i < lines.size(); i++) {
            RectF rect = new RectF(first);
            rect.offset(0, i * first.height());
            design.ui.draw(canvas, design.screen, line, rect, lines.get(scroll + i), "", line.color);
        }
        design.draw(canvas, "page", "", "from", Math.min(lines.size(), scroll + 1) + "",
                "to", Math.min(lines.size(), scroll + visible()) + "", "total", lines.size() + "");
        design.draw(canvas, "ok", pressed == 2 ? "pressed" : "");
        canvas.restore();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() / scale + bounds.left, y = event.getY() / scale + bounds.top;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = x;
            downY = y;
            startScroll = scroll;
            moved = false;
            pressed = design.hit("close").contains(x, y) ? 1 : design.hit("ok").contains(x, y) ? 2 : 0;
        } else if (action == MotionEvent.ACTION_MOVE) {
            moved |= Math.abs(x - downX) + Math.abs(y - downY) > 8;
            if (moved) {
                pressed = 0;
                scroll = Math.max(0, startScroll + Math.round((downY - y) / design.rect("line").height()));
            }
        } else if (action == MotionEvent.ACTION_UP) {
            if (pressed == 1 && design.hit("close").contains(x, y)
                    || pressed == 2 && design.hit("ok").contains(x, y)) {
                performClick();
                dismiss();
            }
            pressed = 0;
        } else if (action == MotionEvent.ACTION_CANCEL) pressed = 0;
        invalidate();
        return true;
    }

    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    void dispose() {
        disposed = true;
        window.dismiss();
    }
}
