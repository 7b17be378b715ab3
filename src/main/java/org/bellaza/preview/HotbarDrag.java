/*
 * Taps and drags on the skill bar's slots (layout commands 10 to 25) where a panel draws the bar
 * itself, in the HUD's 1024-wide space. A press on a slot owns the gesture. A release on the same
 * slot without moving more than 12 units fires it through NativeWorld.uiCommand, as a tap on the
 * native bar does. Moving further with a token in the slot arms a drag of that token: released on
 * another slot the two swap, released off the slots the token leaves the bar, both through
 * CombatHud.dropBinding with {page, source slot, target slot or -1, token}. draw shows the dragged
 * icon with its hint while armed.
 */
package org.bellaza.preview;

import android.graphics.Canvas;
import android.view.MotionEvent;

final class HotbarDrag {
    final CombatHud hud;
    /**
     * slot is the pressed slot, or -1 with no gesture; page and id are the bar page and the token
     * it held at the press.
     */
    int slot = -1, page, id;
    boolean armed, moved;
    float downX, downY, x, y;

    HotbarDrag(CombatHud hud) { this.hud = hud; }

    static boolean slotCommand(int command) { return command >= 10 && command < 26; }

    boolean touch(MotionEvent event, float x, float y, float height) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            cancel();
            int command = hud.layout.hit(x, y, height, hud.panelWidth);
            if (!slotCommand(command)) return false;
            slot = command - 10;
            synchronized (hud.combat) {
                page = hud.combat.barPage;
                id = hud.combat.bar[slot];
            }
            downX = this.x = x;
            downY = this.y = y;
            return true;
        }
        if (slot < 0) return false;
        this.x = x;
        this.y = y;
        if (action == MotionEvent.ACTION_MOVE) {
            moved |= Math.abs(x - downX) + Math.abs(y - downY) > 12;
            armed |= moved && id != 0;
        } else if (action == MotionEvent.ACTION_UP) {
            int from = slot, token = id, source = page;
            boolean drag = armed, tap = !moved;
            cancel();
            int command = hud.layout.hit(x, y, height, hud.panelWidth);
            if (drag) {
                int to = slotCommand(command) ? command - 10 : -1;
                if (to != from) hud.dropBinding(new int[]{source, from, to, token});
            } else if (tap && command == from + 10) NativeWorld.uiCommand(command);
        } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) {
            cancel();
        }
        return true;
    }

    void draw(Canvas canvas) {
        if (armed) hud.dragIcon(canvas, id, x, y);
    }

    void cancel() {
        slot = -1;
        id = 0;
        armed = false;
        moved = false;
    }
}
