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
import android.view.MotionEvent;
import android.view.View;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class DailyQuestPanel extends StudioPopupPanel {
    static final String[] STATES = {"Açık", "Tamamlandı", "Alındı"};
    final GameMenus menus;
    List<DailyQuests.Quest> quests = Collections.emptyList();
    boolean opened;

    DailyQuestPanel(GameMenus menus) {
        super(menus.activity, menus.hud.studio, "daily-quests", "Günlük görevler");
        this.menus = menus;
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
        place(decor, design.rect("panel"));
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
        begin(canvas, bounds);
        design.draw(canvas, "panel", "");
        design.draw(canvas, "title", "");
        design.draw(canvas, "close", pressed == 1 ? "pressed" : "");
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
            bar(canvas, progress, at("progress", i), Math.min(1, quest.kills / (float) Math.max(1, quest.needed)));
        }
        canvas.restore();
    }

    @Override int hit(float x, float y) { return design.hit("close").contains(x, y) ? 1 : 0; }

    @Override void act(int code) { hide(); }

    @Override public boolean onTouchEvent(MotionEvent event) { return dragTouch(event, step(), true); }

    @Override void dispose() {
        disposed = true;
        hide();
    }
}
