/*
 * The letters from the session's EventMail in a panel from the "letter-panel" studio screen
 * (HUD's 1024-wide space): the unread count, then a row per letter with its sender, subject and
 * any attached item and count, unread letters marked. Rows scroll by dragging. open shows it from
 * the shortcut or the command rail, the close button hides it, and it shows only while opened and
 * allowed.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.util.Collections;
import java.util.List;

final class LetterPanel extends View {
    final Activity activity;
    final CombatHud hud;
    final UiStudioPanel design;
    final PopupWindow window;
    List<EventMail.Letter> letters = Collections.emptyList();
    int unread, scroll, startScroll;
    boolean opened, closePressed, moved, disposed;
    float scale = 1f, downX, downY;
    RectF bounds = new RectF();

    LetterPanel(Activity activity, CombatHud hud) {
        super(activity);
        this.activity = activity;
        this.hud = hud;
        design = new UiStudioPanel(hud.studio, "letter-panel");
        window = new PopupWindow(this, 1, 1, false);
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setClippingEnabled(false);
        hud.studio.watch(this);
        setContentDescription("Mektuplar");
    }

    void open() {
        opened = true;
        scroll = 0;
        refresh(true);
    }

    void refresh(boolean allowed) {
        if (disposed) return;
        SessionUiState session = hud.session;
        View decor = activity.getWindow().getDecorView();
        if (!opened || !allowed || session == null || !design.visible("panel") || decor.getWidth() < 1
                || decor.getWindowToken() == null) {
            window.dismiss();
            return;
        }
        letters = session.eventMail.letters();
        unread = session.eventMail.unread;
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

    float step() { return design.rect("row").height() + 2; }

    int visible() {
        return Math.max(1, (int) ((bounds.bottom - 8 - design.rect("row").top) / step()));
    }

    @Override protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.scale(scale, scale);
        canvas.translate(-bounds.left, -bounds.top);
        design.draw(canvas, "panel", "");
        design.draw(canvas, "title", "", "unread", unread + "");
        design.draw(canvas, "close", closePressed ? "pressed" : "");
        if (letters.isEmpty()) design.draw(canvas, "empty", "");
        scroll = Math.max(0, Math.min(scroll, letters.size() - visible()));
        UiStudio.Widget row = design.screen.widget("row");
        for (int i = 0; i < visible() && scroll + i < letters.size(); i++) {
            EventMail.Letter letter = letters.get(scroll + i);
            RectF rect = design.rect("row");
            rect.offset(0, i * step());
            String item = letter.item == 0 ? "" : "  ·  " + hud.combat.catalog.items.name(letter.item) + " ×" + letter.count;
            design.ui.draw(canvas, design.screen, row, rect, design.text("row", "", "mark", letter.read ? "" : "● ",
                    "from", letter.sender, "subject", letter.subject, "item", item),
                    letter.read ? "" : "selected", row.color);
        }
        canvas.restore();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() / scale + bounds.left, y = event.getY() / scale + bounds.top;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            closePressed = design.hit("close").contains(x, y);
            downX = x;
            downY = y;
            startScroll = scroll;
            moved = false;
        } else if (action == MotionEvent.ACTION_MOVE) {
            moved |= Math.abs(x - downX) + Math.abs(y - downY) > 8;
            if (moved) {
                closePressed = false;
                scroll = Math.max(0, startScroll + Math.round((downY - y) / step()));
            }
        } else if (action == MotionEvent.ACTION_UP) {
            if (closePressed && design.hit("close").contains(x, y)) {
                performClick();
                opened = false;
                window.dismiss();
            }
            closePressed = false;
        } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) closePressed = false;
        invalidate();
        return true;
    }

    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    void dispose() {
        disposed = true;
        opened = false;
        window.dismiss();
    }
}
