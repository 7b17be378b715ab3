/*
 * Private messages in a panel at the left (the "whisper-panel" studio screen, HUD's 1024-wide
 * space): the list of conversations with their unread counts, or one conversation, which counts as
 * read while it shows, its lines wrapped to the panel and kept at the newest unless dragged back.
 * The compose button asks for the text (and the name, from the list) in a dialog and sends through
 * GameMenus.Actions.privateMessage; the session's notice line reports the result. toggle opens the
 * list or hides the panel, show opens one player's conversation; the panel shows only while
 * opened and allowed.
 */
package org.bellaza.preview;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class WhisperPanel extends StudioPopupPanel {
    final GameMenus menus;
    AlertDialog composer;
    /** The open conversation, or "" for the list. */
    String thread = "";
    String[] threads = new String[0];
    List<String> lines = new ArrayList<>();
    long revision = -1;
    boolean opened;

    WhisperPanel(GameMenus menus) {
        super(menus.activity, menus.hud.studio, "whisper-panel", "Özel mesajlar");
        this.menus = menus;
    }

    void toggle() {
        if (opened) {
            hide();
            return;
        }
        open("");
    }

    void show(String target) {
        String name = target == null ? "" : target.trim();
        if (!name.isEmpty()) menus.session.openThread(name);
        open(name.isEmpty() ? "" : menus.session.pmKey(name));
    }

    void open(String name) {
        opened = true;
        thread = name;
        scroll = 0;
        revision = -1;
        refresh(true);
    }

    void hide() {
        opened = false;
        if (composer != null) composer.dismiss();
        window.dismiss();
    }

    void refresh(boolean allowed) {
        if (disposed) return;
        View decor = menus.activity.getWindow().getDecorView();
        if (!opened || !allowed || !design.visible("panel") || decor.getWidth() < 1 || decor.getWindowToken() == null) {
            window.dismiss();
            return;
        }
        SessionUiState session = menus.session;
        if (revision != session.pmRevision) {
            revision = session.pmRevision;
            threads = session.threads();
            if (!thread.isEmpty()) {
                UiStudio.Widget line = design.screen.widget("line");
                lines = ServerNoticePanel.wrap(getContext(), line, session.thread(thread).trim(), line.box[2] - 6);
                scroll = lines.size();
            }
        }
        place(decor, design.rect("panel"));
    }

    /** Rows or lines that fit between the first one and the notice line. */
    int visible(String uid) {
        RectF first = design.rect(uid);
        return Math.max(1, (int) ((design.rect("notice").top - first.top) / step(uid)));
    }

    float step(String uid) { return design.rect(uid).height() + (uid.equals("row") ? 2 : 0); }

    RectF at(String uid, int index) {
        RectF rect = design.rect(uid);
        rect.offset(0, index * step(uid));
        return rect;
    }

    @Override protected void onDraw(Canvas canvas) {
        begin(canvas, bounds);
        design.draw(canvas, "panel", "");
        design.draw(canvas, "title", thread.isEmpty() ? "" : "selected", "name", WireNames.display(thread));
        design.draw(canvas, "close", pressed == 1 ? "pressed" : "");
        if (thread.isEmpty()) {
            scroll = Math.max(0, Math.min(scroll, threads.length - visible("row")));
            UiStudio.Widget row = design.screen.widget("row");
            for (int i = 0; i < visible("row") && scroll + i < threads.length; i++) {
                String name = threads[scroll + i];
                int unread = menus.session.unread(name);
                design.ui.draw(canvas, design.screen, row, at("row", i), design.text("row", "",
                        "name", WireNames.display(name), "unread", unread > 0 ? " (" + unread + ")" : ""),
                        pressed == 10 + i ? "pressed" : unread > 0 ? "selected" : "", row.color);
            }
            if (threads.length == 0) design.draw(canvas, "empty", "");
        } else {
            design.draw(canvas, "back", pressed == 2 ? "pressed" : "");
            drawLines(canvas, lines, visible("line"));
        }
        design.draw(canvas, "notice", "", "notice", menus.session.notice);
        design.draw(canvas, "compose", pressed == 3 ? "pressed" : thread.isEmpty() ? "" : "selected");
        canvas.restore();
    }

    /** Hit code (pressed): 1 close, 2 back, 3 compose, 10 + row. */
    @Override int hit(float x, float y) {
        if (design.hit("close").contains(x, y)) return 1;
        if (design.hit("compose").contains(x, y)) return 3;
        if (!thread.isEmpty()) return design.hit("back").contains(x, y) ? 2 : 0;
        for (int i = 0; i < visible("row") && scroll + i < threads.length; i++)
            if (at("row", i).contains(x, y)) return 10 + i;
        return 0;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        return dragTouch(event, step(thread.isEmpty() ? "row" : "line"), true);
    }

    @Override void act(int code) {
        if (code == 1) hide();
        else if (code == 2) open("");
        else if (code == 3) compose();
        else if (code - 10 + scroll < threads.length) open(threads[code - 10 + scroll]);
    }

    /**
     * One composer at a time. The recipient is the open conversation; from the list it is typed.
     * Text that GameLog.checked refuses keeps the dialog open with the reason on the field.
     */
    void compose() {
        if (composer != null) return;
        LinearLayout content = new LinearLayout(menus.activity);
        content.setOrientation(LinearLayout.VERTICAL);
        EditText recipient = new EditText(menus.activity);
        recipient.setSingleLine(true);
        recipient.setHint("Karakter adı");
        recipient.setText(WireNames.display(thread));
        EditText message = new EditText(menus.activity);
        message.setSingleLine(true);
        message.setHint("Özel mesaj");
        if (thread.isEmpty()) content.addView(recipient);
        content.addView(message);
        composer = new AlertDialog.Builder(menus.activity).setTitle(thread.isEmpty() ? "Özel mesaj"
                : WireNames.display(thread)).setView(content).setNegativeButton("Vazgeç", null)
                .setPositiveButton("Gönder", null).create();
        composer.setOnDismissListener(dialog -> composer = null);
        composer.show();
        composer.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        composer.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String target;
            try {
                target = GameLog.checked(thread.isEmpty() ? recipient.getText().toString() : thread, 20);
            } catch (IOException error) {
                recipient.setError(error.getMessage());
                return;
            }
            try {
                menus.actions.privateMessage(target, GameLog.checked(message.getText().toString(), 128));
            } catch (IOException error) {
                message.setError(error.getMessage());
                return;
            }
            composer.dismiss();
            if (!target.equals(thread)) show(target);
        });
        message.requestFocus();
    }

    @Override void dispose() {
        disposed = true;
        hide();
    }
}
