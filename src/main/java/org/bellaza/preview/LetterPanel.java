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
import android.view.MotionEvent;
import android.view.View;

import java.util.Collections;
import java.util.List;

final class LetterPanel extends StudioPopupPanel {
    final Activity activity;
    final CombatHud hud;
    List<EventMail.Letter> letters = Collections.emptyList();
    int unread;
    boolean opened;

    LetterPanel(Activity activity, CombatHud hud) {
        super(activity, hud.studio, "letter-panel", "Mektuplar");
        this.activity = activity;
        this.hud = hud;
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
        place(decor, design.rect("panel"));
    }

    float step() { return design.rect("row").height() + 2; }

    int visible() {
        return Math.max(1, (int) ((bounds.bottom - 8 - design.rect("row").top) / step()));
    }

    @Override protected void onDraw(Canvas canvas) {
        begin(canvas, bounds);
        design.draw(canvas, "panel", "");
        design.draw(canvas, "title", "", "unread", unread + "");
        design.draw(canvas, "close", pressed == 1 ? "pressed" : "");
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

    @Override int hit(float x, float y) { return design.hit("close").contains(x, y) ? 1 : 0; }

    @Override void act(int code) {
        opened = false;
        window.dismiss();
    }

    @Override public boolean onTouchEvent(MotionEvent event) { return dragTouch(event, step(), true); }

    @Override void dispose() {
        disposed = true;
        opened = false;
        window.dismiss();
    }
}
