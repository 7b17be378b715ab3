/*
 * The party under the vitals, from the snapshot's PartyState: one row per member with name, level
 * and health and mana bars, the leader starred. A waiting invitation shows above the rows with
 * accept and decline. Tapping a row selects that member as the target and opens its options beside
 * the row: the leader may promote or remove another member, and the player's own row offers
 * leaving. The work goes through actions, which WorldActivity sets. The "party-hud" studio screen
 * places the invitation and the first row in the HUD's 1024-wide space; later rows follow at the
 * row's height plus 2, and the options sit beside the selected row.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

final class PartyHud extends StudioPopupPanel {
    interface Actions {
        void permit(boolean accepted);
        void remove(int memberId);
        void promote(int memberId);
        void select(int memberId);
    }

    final Activity activity;
    final CombatHud hud;
    Actions actions;
    /** Copied under the combat lock by refresh; drawing and touches read these. */
    List<PartyState.Member> members = new ArrayList<>();
    String inviter = "";
    int leader = -1, self;
    /** Member whose options are open, or -1. */
    int selected = -1;

    PartyHud(Activity activity, CombatHud hud) {
        super(activity, hud.studio, "party-hud", "Parti üyeleri");
        this.activity = activity;
        this.hud = hud;
    }

    void refresh(boolean allowed) {
        if (disposed) return;
        synchronized (hud.combat) {
            PartyState party = hud.combat.state.partyState;
            members = party.members;
            inviter = party.inviterId >= 0 ? party.inviter : "";
            leader = party.leader;
            self = hud.combat.state.socketId;
        }
        boolean found = false;
        for (PartyState.Member member : members) found |= member.id == selected;
        if (!found) selected = -1;
        View decor = activity.getWindow().getDecorView();
        if (!allowed || members.isEmpty() && inviter.isEmpty() || !design.visible("row")
                || decor.getWidth() < 1 || decor.getWindowToken() == null) {
            window.dismiss();
            return;
        }
        bounds.setEmpty();
        if (!inviter.isEmpty()) for (String uid : new String[]{"invite", "accept", "decline"})
            bounds.union(at(uid, -1));
        for (int i = 0; i < members.size(); i++) bounds.union(at("row", i));
        int row = selectedRow();
        if (row >= 0) for (String uid : new String[]{"promote", "remove"}) bounds.union(at(uid, row));
        place(decor, bounds);
    }

    int selectedRow() {
        for (int i = 0; i < members.size(); i++) if (members.get(i).id == selected) return i;
        return -1;
    }

    /**
     * The widget's rectangle for a row; row -1 keeps the layout's own place. Rows move down by
     * the invitation's height while one waits.
     */
    RectF at(String uid, int row) {
        RectF rect = design.rect(uid);
        if (row < 0) return rect;
        float offset = inviter.isEmpty() ? 0 : design.rect("invite").height() + 4;
        rect.offset(0, offset + row * (design.rect("row").height() + 2));
        return rect;
    }

    void draw(Canvas canvas, String uid, int row, String state, String text) {
        UiStudio.Widget widget = design.screen.widget(uid);
        if (design.screen.visible(widget))
            design.ui.draw(canvas, design.screen, widget, at(uid, row), text, state, widget.color);
    }

    /** A bar shows its sprite cut at the filled share, as the vitals do. */
    void bar(Canvas canvas, String uid, int row, int value, int max) {
        bar(canvas, design.screen.widget(uid), at(uid, row), Math.max(0, Math.min(1, value / (float) Math.max(1, max))));
    }

    @Override protected void onDraw(Canvas canvas) {
        begin(canvas, bounds);
        if (!inviter.isEmpty()) {
            draw(canvas, "invite", -1, "", design.text("invite", "", "name", WireNames.display(inviter)));
            draw(canvas, "accept", -1, pressed == 1 ? "pressed" : "", null);
            draw(canvas, "decline", -1, pressed == 2 ? "pressed" : "", null);
        }
        for (int i = 0; i < members.size(); i++) {
            PartyState.Member member = members.get(i);
            draw(canvas, "row", i, member.id == selected || pressed == 10 + i ? "selected" : "", null);
            draw(canvas, "name", i, "", design.text("name", "", "mark", member.id == leader ? "★ " : "",
                    "name", WireNames.display(member.name), "level", member.level + ""));
            bar(canvas, "hp", i, member.hp, member.maxHp);
            bar(canvas, "mp", i, member.mp, member.maxMp);
        }
        int row = selectedRow();
        if (row >= 0) {
            boolean own = selected == self, lead = leader == self;
            if (!own) draw(canvas, "promote", row, !lead ? "disabled" : pressed == 3 ? "pressed" : "", null);
            draw(canvas, "remove", row, !own && !lead ? "disabled" : pressed == 4 ? "pressed" : "",
                    design.text("remove", own ? "selected" : ""));
        }
        canvas.restore();
    }

    /** Hit code (pressed): 1 accept, 2 decline, 3 promote, 4 remove, 10 + row. */
    @Override int hit(float x, float y) {
        if (!inviter.isEmpty()) {
            if (at("accept", -1).contains(x, y)) return 1;
            if (at("decline", -1).contains(x, y)) return 2;
        }
        int row = selectedRow();
        if (row >= 0) {
            if (selected != self && leader == self && at("promote", row).contains(x, y)) return 3;
            if ((selected == self || leader == self) && at("remove", row).contains(x, y)) return 4;
        }
        for (int i = 0; i < members.size(); i++) if (at("row", i).contains(x, y)) return 10 + i;
        return 0;
    }

    /** A tap moving 12 units or more does not count. */
    @Override public boolean onTouchEvent(MotionEvent event) { return tapTouch(event, bounds, 0, 12); }

    @Override void act(int code) {
        if (code >= 10) {
            if (code - 10 >= members.size()) return;
            int id = members.get(code - 10).id;
            selected = selected == id ? -1 : id;
            if (id != self && actions != null) actions.select(id);
            refresh(true);
            return;
        }
        if (actions == null) return;
        if (code == 1 || code == 2) actions.permit(code == 1);
        else if (code == 3) actions.promote(selected);
        else if (code == 4) actions.remove(selected);
        selected = -1;
    }
}
