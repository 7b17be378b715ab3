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
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

final class ServerNoticePanel extends StudioPopupPanel {
    final Activity activity;
    final CombatHud hud;
    List<String> lines = new ArrayList<>();
    long revision = -1;

    ServerNoticePanel(Activity activity, CombatHud hud) {
        super(activity, hud.studio, "server-notice", "Sunucu duyuruları");
        this.activity = activity;
        this.hud = hud;
        // The notice stays clipped to the screen.
        window.setClippingEnabled(true);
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
        place(decor, design.rect("panel"));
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
        begin(canvas, bounds);
        design.draw(canvas, "panel", "");
        design.draw(canvas, "title", "");
        design.draw(canvas, "close", pressed == 1 ? "pressed" : "");
        drawLines(canvas, lines, visible());
        design.draw(canvas, "page", "", "from", Math.min(lines.size(), scroll + 1) + "",
                "to", Math.min(lines.size(), scroll + visible()) + "", "total", lines.size() + "");
        design.draw(canvas, "ok", pressed == 2 ? "pressed" : "");
        canvas.restore();
    }

    /** Hit code (pressed): 1 close, 2 OK. */
    @Override int hit(float x, float y) {
        return design.hit("close").contains(x, y) ? 1 : design.hit("ok").contains(x, y) ? 2 : 0;
    }

    @Override boolean hits(int code, float x, float y) { return design.hit(code == 1 ? "close" : "ok").contains(x, y); }

    @Override void act(int code) { dismiss(); }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // A second finger leaves the press as it is.
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            invalidate();
            return true;
        }
        return dragTouch(event, design.rect("line").height(), true);
    }
}
