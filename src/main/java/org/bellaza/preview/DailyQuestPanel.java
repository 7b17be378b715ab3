/*
 * The day's quests from the session's DailyQuests in a panel from the "daily-quests" studio screen
 * (HUD's 1024-wide space): the time to the daily reset, then a row per quest with its kills out of
 * the needed count, its reward and state, and a progress bar; finished quests are marked. Rows
 * scroll by dragging. GameMenus creates it and toggles it from the shortcut and the command rail;
 * the HUD refreshes it, and it shows only while opened and allowed.
 */
package org.bellaza.preview;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class DailyQuestPanel extends View {
    static final String[] STATES = {"Açık", "Tamamlandı", "Alındı"};
    final GameMenus menus;
    final UiStudioPanel design;
    final PopupWindow window;
    List<DailyQuests.Quest> quests = Collections.emptyList();
    boolean opened, closePressed, moved, disposed;
    int scroll, startScroll;
    float scale = 1f, downX, downY;
    RectF bounds = new RectF();

    DailyQuestPanel(GameMenus menus) {
        super(menus.activity);
        this.menus = menus;
        design = new UiStudioPanel(menus.hud.studio, "daily-quests");
        window = new PopupWindow(this, 1, 1, false);
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setClippingEnabled(false);
        menus.hud.studio.watch(this);
        setContentDescription("Günlük görevler");
    }

    void toggle() {
        if (opened) {
            hide();
            return;
        }
        opened = true;
        scroll = 0;
        refresh(true);
    }

    void hide() {
        opened = false;
        window.dismiss();
    }

    void refresh(boolean allowed) {
        if (disposed) return;
        View decor = menus.activity.getWindow().getDecorView();
        if (!opened || !allowed || !design.visible("panel") || decor.getWidth() < 1 || decor.getWindowToken() == null) {
            window.dismiss();
            return;
        }
        quests = menus.session.dailyQuests.quests();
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

    RectF at(String uid, int index) {
        RectF rect = design.rect(uid);
        rect.offset(0, index * step());
        return rect;
    }

    @Override protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.scale(scale, scale);
        canvas.translate(-bounds.left, -bounds.top);
        design.draw(canvas, "panel", "");
        design.draw(canvas, "title", "");
        design.draw(canvas, "close", closePressed ? "pressed" : "");
        double resetAt = menus.session.dailyQuests.resetAt;
        long left = resetAt <= 0 ? 0 : Math.max(0, (long) Math.ceil(resetAt - WorldCombat.time()));
        design.draw(canvas, "reset", "", "time", resetAt <= 0 ? "—"
                : String.format(Locale.ROOT, "%d:%02d:%02d", left / 3600, left / 60 % 60, left % 60));
        if (quests.isEmpty()) design.draw(canvas, "empty", "");
        scroll = Math.max(0, Math.min(scroll, quests.size() - visible()));
        UiStudio.Widget row = design.screen.widget("row"), progress = design.screen.widget("progress");
        for (int i = 0; i < visible() && scroll + i < quests.size(); i++) {
            DailyQuests.Quest quest = quests.get(scroll + i);
            design.ui.draw(canvas, design.screen, row, at("row", i), design.text("row", "",
                    "id", quest.id + "", "kills", quest.kills + "", "needed", quest.needed + "",
                    "reward", menus.combat.catalog.items.name(quest.reward), "count", quest.rewardCount + "",
                    "state", STATES[Math.max(0, Math.min(2, quest.state))]),
                    quest.state != DailyQuests.OPEN ? "selected" : "", row.color);
            RectF bar = at("progress", i);
            int save = canvas.save();
            canvas.clipRect(bar.left, bar.top, bar.left + bar.width()
                    * Math.min(1, quest.kills / (float) Math.max(1, quest.needed)), bar.bottom);
            if (design.screen.visible(progress))
                design.ui.draw(canvas, design.screen, progress, bar, "", "", progress.color);
            canvas.restoreToCount(save);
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
                hide();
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
        hide();
    }
}
