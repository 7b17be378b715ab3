/*
 * Draws the combat hotbar from a per-nation LiveCanvas design and reports the designed boxes back
 * through SkillLayout.Appearance, so drawing and touch regions come from the same widgets. Numeric
 * controls map to widget ids such as "control-N", "pager" and "cancel-target", and command maps
 * touch pointers onto those ids. rect and region turn ids into {x, y, w, h} arrays, and extras
 * packs custom widgets and cancel buttons into flat five-float records. draw walks the design's
 * widgets every frame, drawing slots, mode buttons and page controls, then the cancel buttons.
 * refreshNation rebuilds the design and is first called by the constructor.
 */
package org.bellaza.preview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Locale;

final class CombatCanvas implements SkillLayout.Appearance {
    /**
     * design is not final because refreshNation replaces it, so every method reads the current
     * instance.
     */
    final CombatHud hud; LiveCanvas design;

    CombatCanvas(CombatHud owner) { hud = owner; refreshNation(); }
    /**
     * Keys the "combat-hotbar" screen on the current nation, with autoExtras turned off.
     */
    void refreshNation() { design = new LiveCanvas(hud.context, UiStudio.nationId("combat-hotbar", hud.combat.state.nation)).autoExtras(false); }
    /**
     * Maps 21 to "cancel-target" and 11 to "pager", and every other control to "control-N", so 3
     * gives "control-3"; custom and draw parse that suffix back.
     */
    static String control(int control) { return control == SkillLayout.CANCEL_TARGET ? "cancel-target" : control == 11 ? "pager" : "control-" + control; }
    /**
     * Pointers 10 to 25 are slots, converted through controlForSlot(pointer - 10). Pointers 1, 5,
     * 7 and 8 map to controls 8, 9, 10 and 12, and 30 to 32 map to page buttons; 7 becomes
     * "control-10". Anything else gives "", which region reads as "keep the fallback".
     */
    static String command(int pointer) {
        if (pointer >= 10 && pointer < 26) return control(SkillLayout.controlForSlot(pointer - 10));
        int control = pointer == 1 ? 8 : pointer == 5 ? 9 : pointer == 7 ? 10 : pointer == 8 ? 12 : -1;
        return control >= 0 ? control(control) : pointer == 30 ? "previous" : pointer == 31 ? "next" :
            pointer == 32 ? "edit" : "";
    }
    /**
     * Converts a RectF to the {left, top, width, height} layout that the Appearance methods
     * return.
     */
    static float[] array(RectF r) { return new float[]{r.left, r.top, r.width(), r.height()}; }

    /**
     * A hidden widget is parked at -10000,-10000 with zero size instead of falling back, so it is
     * pushed off-screen.
     */
    @Override public float[] rect(int control, float[] fallback) {
        String id = control(control);
        return design.visible(id) ? array(design.rect(id, UiStudio.rect(fallback))) :
            new float[]{-10000, -10000, 0, 0};
    }
    /**
     * Known actions use design.hit, the touch box, which can differ from the drawn rect.
     */
    @Override public float[] region(int action, float[] fallback) {
        String id = command(action);
        return id.isEmpty() ? fallback : array(design.hit(id, UiStudio.rect(fallback)));
    }
    /**
     * Lays out a custom widget against a 1024-wide design, then climbs its parents. At the first
     * control or pager ancestor it maps the widget from that ancestor's design bounds onto the
     * control's live layout rect. If the source is 100 wide and the target 50, sx is 0.5, so a
     * child 20 in from the source's left lands 10 in from the target's left. A zero-size source
     * keeps scale 1 so nothing divides by zero. With no control ancestor, the rect stays in design
     * space.
     */
    RectF custom(UiStudio.Widget widget, float height, float width, boolean hit) {
        UiStudio.Screen s = design.screen();
        RectF local = hit ? s.hit(widget, 1024, height) : s.bounds(widget, 1024, height);
        while (!widget.parent.isEmpty()) {
            widget = s.widget(widget.parent);
            // "control-" is eight characters, so substring(8) is the number, and parseInt throws
            // if the suffix is not numeric.
            int control = widget.uid.equals("pager") ? 11 : widget.uid.startsWith("control-") ? Integer.parseInt(widget.uid.substring(8)) : -1;
            if (control >= 0) {
                RectF source = s.bounds(widget, 1024, height), target = UiStudio.rect(hud.layout.rect(control, height, width));
                float sx = source.width() == 0 ? 1 : target.width() / source.width(),
                    sy = source.height() == 0 ? 1 : target.height() / source.height();
                return new RectF(target.left + (local.left - source.left) * sx, target.top + (local.top - source.top) * sy,
                    target.left + (local.right - source.left) * sx, target.top + (local.bottom - source.top) * sy);
            }
        }
        return local;
    }
    /**
     * Each record is action, left, top, width, height. Custom widgets need the "custom." prefix, a
     * nonzero action and visibility. Cancel buttons use action 9 (target) or 33 (area) and appear
     * only while enabled and visible. If nothing qualifies, the array is empty.
     */
    @Override public float[] extras(float height, float width) {
        ArrayList<Float> values = new ArrayList<>();
        for (UiStudio.Widget w : design.screen().widgets) {
            if (!w.uid.startsWith("custom.") || w.action == 0 || !design.screen().visible(w)) continue;
            RectF r = custom(w, height, width, true);
            values.add((float) w.action); values.add(r.left); values.add(r.top);
            values.add(r.width()); values.add(r.height());
        }
        for (String id : new String[]{"cancel-target", "cancel-area"}) {
            if (!cancelEnabled(id) || !design.visible(id)) continue;
            RectF r = design.hit(id, cancelRect(id, height, width));
            values.add(id.equals("cancel-target") ? 9f : 33f); values.add(r.left); values.add(r.top);
            values.add(r.width()); values.add(r.height());
        }
        float[] out = new float[values.size()];
        for (int i = 0; i < out.length; i++) out[i] = values.get(i);
        return out;
    }
    /**
     * Area cancel is live while selectingArea is set, and target cancel while target is 0 or more.
     */
    boolean cancelEnabled(String id) { return id.equals("cancel-area") ? hud.combat.selectingArea != null : hud.combat.target >= 0; }
    /**
     * Target cancel uses control 21's home rect. Area cancel is a 48×48 box 58 left of and 12
     * above the pager's designed rect, clamped to 2. For a pager at left 40, top 5, the box is 2,2
     * to 50,50.
     */
    RectF cancelRect(String id, float height, float width) {
        if (id.equals("cancel-target")) return UiStudio.rect(hud.layout.homeRect(SkillLayout.CANCEL_TARGET, height, width));
        RectF pager = design.rect("pager", UiStudio.rect(hud.layout.homeRect(11, height, width))),
            r = new RectF(Math.max(2, pager.left - 58), Math.max(2, pager.top - 12), 0, 0);
        r.right = r.left + 48; r.bottom = r.top + 48; return r;
    }
    /**
     * Target cancel is always drawn, in the "disabled" state when there is no target. Area cancel
     * is drawn only while an area is being chosen. Press checks use the same 9 and 33 that extras
     * reports.
     */
    void drawSelection(Canvas canvas) {
        for (String id : new String[]{"cancel-target", "cancel-area"}) {
            boolean active = cancelEnabled(id);
            if (id.equals("cancel-area") && !active) continue;
            RectF r = cancelRect(id, hud.drawHeight, hud.panelWidth);
            int action = id.equals("cancel-target") ? 9 : 33;
            boolean pressed = hud.pressedControl() == action;
            design.draw(canvas, id, r, "×", pressed ? "pressed" : active ? "" : "disabled", c -> {
                if (id.equals("cancel-area")) hud.source.nine(c, "skill-edit-dugme" + (pressed ? "-basili" : ""), r, 10, 8, 10, 8, 4);
                hud.source.label(c, "×", r, id.equals("cancel-area") ? 30 : 18, active ? 0xFFFFDF8A : 0xFF827968);
            });
        }
    }
    /**
     * Uses control 11's home rect at the current draw size, not the designed pager rect.
     */
    RectF pager() { return UiStudio.rect(hud.layout.homeRect(11, hud.drawHeight, hud.panelWidth)); }
    /**
     * Splits the pager: previous takes the left 32% and next the right 32% of the lower 56%, edit
     * takes the middle half of the top 40%, and any other uid, such as "page", takes the middle
     * third below. For a 100×100 pager at 0,0, previous is 0,44 to 32,100.
     */
    RectF pageControl(String uid) {
        RectF p = pager();
        return uid.equals("previous") ? new RectF(p.left, p.top + p.height() * .44f, p.left + p.width() * .32f, p.bottom) :
            uid.equals("next") ? new RectF(p.left + p.width() * .68f, p.top + p.height() * .44f, p.right, p.bottom) :
            uid.equals("edit") ? new RectF(p.left + p.width() * .25f, p.top, p.left + p.width() * .75f, p.top + p.height() * .4f) :
            new RectF(p.left + p.width() * .33f, p.top + p.height() * .44f, p.left + p.width() * .67f, p.bottom);
    }
    void drawSlot(Canvas canvas, int slot, RectF r, double now) { drawSlot(canvas, slot, r, now, true); }
    /**
     * A placeholder slot is drawn by hud.circle. Otherwise the icon is drawn clipped to the oval
     * well, and only when the slot is not empty. Negative ids are items.
     */
    void drawSlot(Canvas canvas, int slot, RectF r, double now, boolean placeholder) {
        int id = hud.combat.bar[slot];
        if (placeholder) hud.circle(canvas, id, r);
        else if (id != 0) {
            RectF icon = ControlArt.well(r); Path clip = new Path(); clip.addOval(icon, Path.Direction.CW);
            // Restoring to the saved count keeps the oval clip off later drawing.
            int state = canvas.save(); canvas.clipPath(clip); hud.skillIcon(canvas, id, icon, false); canvas.restoreToCount(state);
        }
        CombatCatalog.Skill skill = hud.combat.catalog.resolve(id);
        // With no cooldown entry the default is 0, so remaining goes negative and no countdown is
        // shown. Potions also wait for potionUntil, whichever ends later.
        double remaining = skill == null ? 0 : Math.max(hud.combat.cooldowns.getOrDefault(skill.id(), 0d),
            skill.potion() ? hud.combat.potionUntil : 0) - now;
        // Widening to long before negating keeps Integer.MIN_VALUE from overflowing.
        boolean equip = id < 0 && hud.combat.equipment(-(long) id); if (equip) remaining = hud.combat.equipUntil - now;
        String message = equip ? remaining > 0 ? "BEKLE" : "" : hud.combat.unavailable(skill, now);
        // The darkening overlay appears while a message applies or the genie runs, but a countdown
        // such as "2.4" appears only while remaining is above 0.
        if (!message.isEmpty() || (hud.combat.genie != null && hud.combat.genie.state.running())) {
            hud.p.setColor(0xBB000000); hud.p.setStyle(Paint.Style.FILL);
            canvas.drawOval(ControlArt.well(r), hud.p);
            if (remaining > 0) hud.text(canvas, String.format(Locale.ROOT, "%.1f", remaining), r.left + 10, r.centerY() + 5, 14, 0xFFFFFFFF);
        }
        if (hud.combat.slotAutoActive(slot)) {
            hud.p.setStyle(Paint.Style.STROKE); hud.p.setStrokeWidth(3); hud.p.setColor(0xFFFFDF8A);
            canvas.drawOval(ControlArt.well(r), hud.p); hud.p.setStyle(Paint.Style.FILL);
        }
        if (id < 0) {
            // Adds itemCount over every non-null stack with this id, so split stacks are summed.
            int count = 0; for (WorldSession.Item item : hud.combat.state.items)
                if (item != null && item.id == -(long) id) count += hud.itemCount(item);
            hud.text(canvas, "" + count, r.left + 13, r.bottom - 5, 11, 0xFFFFFFFF);
        }
    }
    /**
     * Widgets are painted in design order, so later ones cover earlier ones. Controls the layout
     * disables are skipped. The active flag is control 8 while pointer 1 is pressed, 9 while autoZ
     * is on, and 10 or 12 for target filter 1 or 2.
     */
    void draw(Canvas canvas, double now) {
        for (UiStudio.Widget w : design.screen().widgets) {
            String uid = w.uid;
            if (uid.startsWith("custom.")) { design.ui.draw(canvas, design.screen(), w,
                custom(w, hud.drawHeight, hud.panelWidth, false), null, "", w.color); continue; }
            if (uid.startsWith("control-")) {
                int control = Integer.parseInt(uid.substring(8));
                if (!hud.layout.enabled(control)) continue;
                int slot = SkillLayout.slotForControl(control); RectF r = UiStudio.rect(hud.layout.homeRect(control, hud.drawHeight, hud.panelWidth));
                boolean active = control == 8 ? hud.pressedControl() == 1 : control == 9 ? hud.combat.autoZ :
                    control == 10 ? hud.combat.targetFilter == 1 : control == 12 && hud.combat.targetFilter == 2;
                design.draw(canvas, uid, r, null, active ? "pressed" : "", c -> {
                    if (slot >= 0) drawSlot(c, slot, r, now);
                    else hud.art.draw(c, control == 8 ? 3 : control == 9 ? 4 : control == 10 ? 5 : 6, r, active);
                });
                // When the design styles a visible slot, the slot content is drawn again in the
                // designed rect without the placeholder, so the icon and cooldown sit on top of
                // the styled art.
                if (slot >= 0 && design.visible(uid) && design.styled(uid)) drawSlot(canvas, slot, design.rect(uid, r), now, false);
            } else if (uid.equals("previous") || uid.equals("next") || uid.equals("edit")) {
                int action = uid.equals("previous") ? 30 : uid.equals("next") ? 31 : 32;
                RectF r = pageControl(uid); boolean pressed = hud.pressedControl() == action;
                design.draw(canvas, uid, r, action == 32 ? "Edit" : null, pressed ? "pressed" : "", c -> {
                    if (action == 32) {
                        hud.source.nine(c, "skill-edit-dugme" + (pressed ? "-basili" : ""), r, 10, 8, 10, 8, 4);
                        hud.source.label(c, "Edit", r, 13, 0xFFEEE5C8);
                    } else {
                        hud.source.draw(c, (action == 30 ? "sayfa-sol" : "sayfa-sag") + (pressed ? "-basili" : "-normal"), r);
                        // Dims previous on page 0 and next on page 7, the ends of the page range
                        // this code assumes.
                        if ((action == 30 && hud.combat.barPage == 0) || (action == 31 && hud.combat.barPage == 7)) {
                            hud.p.setColor(0x88000000); hud.p.setStyle(Paint.Style.FILL); c.drawOval(r, hud.p);
                        }
                    }
                });
            } else if (uid.equals("page")) {
                // barPage counts from 0, so the label adds 1.
                RectF r = pageControl(uid); String label = "" + (hud.combat.barPage + 1);
                design.draw(canvas, uid, r, label, "", c -> hud.source.label(c, label, r, 18, 0xFFEEE5C8));
            }
        }
        // Drawn last so the cancel buttons cover every other widget.
        drawSelection(canvas);
    }
}
