/*
 * Shows an editing overlay on top of the combat HUD where the player drags skill controls, scales
 * the selected one with a slider, adds or removes slots and toggles support auto mode. The
 * constructor snapshots the layout, the enabled-slot mask and the support auto config. dismissed()
 * puts those snapshots back unless Save was tapped. Drawing and touch handling share one logical
 * space that is 1024 units wide and height() units tall. Touch-down decides whether a gesture
 * belongs to a panel button, the slider, the panel header or a HUD control, and touch-up performs
 * a button action.
 */
package org.bellaza.preview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

final class SkillEditor extends View {
    final CombatHud hud;
    final LiveCanvas design;
    /**
     * Snapshot of the layout taken when the editor opens; dismissed() restores it on cancel.
     */
    final float[][] before;
    final int beforeSlots;
    /**
     * Per-slot copies of the support auto config, so edits made while the editor is open can be
     * undone.
     */
    final int[][] beforeAuto = new int[8][];
    int selected = -1;
    /**
     * Gesture target: -1 means none, -2 means the panel is being moved, and 0 to 21 is the index
     * of the HUD control being dragged.
     */
    int drag = -1;
    boolean slider;
    /**
     * Panel button held since touch-down, numbered 1 to 6 as in controlRect(); 0 means none.
     */
    int pressed;
    boolean saved;
    /**
     * panelY starts negative so the first onDraw can place the panel 200 units above the bottom
     * once the height is known.
     */
    float dx, dy, panelX = 368, panelY = -1;
    float[][] dragBefore;
    final RectF panel = new RectF();

    SkillEditor(CombatHud h) {
        super(h.context);
        hud = h;
        design = new LiveCanvas(h.context, "skill-layout-editor").autoExtras(false).watch(this);
        before = h.layout.copy();
        beforeSlots = h.layout.enabledSlots;
        for (int i = 0; i < 8; i++) {
            beforeAuto[i] = h.combat.supportAutoConfig[i].clone();
        }
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus can mean ACTION_UP never arrives, so the gesture state is cleared here to
        // keep a drag or press from staying stuck.
        if (!hasFocus) {
            drag = -1;
            slider = false;
            pressed = 0;
        }
    }

    float height() {
        // Logical height keeps the width at 1024 and follows the view's aspect ratio, with 576 as
        // the minimum. A 1920x1200 view gives 640, and a 2400x1080 view gives 460.8, which is
        // raised to 576.
        return Math.max(576, getHeight() * 1024f / Math.max(1, getWidth()));
    }

    RectF oldSliderRect() {
        return new RectF(panel.left + 18, panel.top + 49, panel.right - 18, panel.top + 79);
    }

    RectF sliderRect() {
        // The default track rect is handed to design.hit, and the returned rect is used for hit
        // testing.
        return design.hit("slider", oldSliderRect());
    }

    /**
     * b is a button number. Reset (1), Save (2) and Cancel (3) share the first row, +/− Slot (4,
     * 5) share the second row, and support-auto (6) spans the whole third row.
     */
    RectF controlRect(int b) {
        if (b == 6) return new RectF(panel.left + 10, panel.top + 150, panel.right - 10, panel.top + 178);
        if (b >= 4) {
            return new RectF(panel.left + (b == 4 ? 10 : 136), panel.top + 116,
                    panel.left + (b == 4 ? 128 : 254), panel.top + 144);
        }
        return b == 1 ? new RectF(panel.left + 10, panel.top + 82, panel.left + 98, panel.top + 105)
                : b == 2 ? new RectF(panel.left + 103, panel.top + 82, panel.left + 173, panel.top + 105)
                : new RectF(panel.left + 178, panel.top + 82, panel.left + 254, panel.top + 105);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float hh = height();
        canvas.save();
        // Scales the canvas so the rest of the drawing uses the 1024-wide logical space that
        // onTouchEvent also maps touches into.
        canvas.scale(getWidth() / 1024f, getHeight() / hh);
        hud.draw(canvas, (int) hh, false);
        if (panelY < 0) panelY = hh - 200;
        panel.set(panelX, panelY, panelX + 264, panelY + 183);
        // Outlines every enabled control, using a thicker stroke for the selected one.
        for (int i = 0; i < SkillLayout.COUNT; i++) {
            if (!hud.layout.enabled(i)) continue;
            RectF r = hud.rect(hud.layout.rect(i, hh, 0));
            hud.p.setColor(i == selected ? -5750 : -5400212);
            hud.p.setStyle(Paint.Style.STROKE);
            hud.p.setStrokeWidth(i == selected ? 3 : 1);
            canvas.drawRect(r, hud.p);
            hud.p.setStyle(Paint.Style.FILL);
            hud.text(canvas, "↔", r.centerX() - 8, r.centerY() + 6, 19, -8310);
        }
        for (UiStudio.Widget w : design.screen().widgets) {
            String uid = w.uid;
            // Custom widgets are laid out inside a 264x149 box whose origin is the panel's
            // top-left corner.
            if (uid.startsWith("custom.")) {
                int save = canvas.save();
                canvas.translate(panel.left, panel.top);
                design.ui.draw(canvas, design.screen(), w,
                        design.screen().bounds(w, 264, 149), null, "", w.color);
                canvas.restoreToCount(save);
            } else if (uid.equals("background")) {
                design.legacy(canvas, uid, panel, t -> hud.box(t, panel.left, panel.top, panel.width(),
                        panel.height(), -553055477));
            } else if (uid.equals("frame")) {
                design.legacy(canvas, uid, panel, t -> hud.source.nine(t, "chat-cerceve-9slice",
                        panel, 20, 20, 20, 20, 6));
            } else if (uid.equals("title")) {
                RectF r = new RectF(panel.left + 6, panel.top + 5, panel.right - 6, panel.top + 28);
                design.draw(canvas, uid, r, "EDIT SKILL BAR ↔", "",
                        t -> hud.source.label(t, "EDIT SKILL BAR ↔", r, 14, -1120824));
            } else if (uid.equals("status")) {
                RectF r = new RectF(panel.left + 18, panel.top + 29, panel.right - 18, panel.top + 49);
                String text = selected < 0
                        ? "Bir kontrol seç ve sürükle"
                        : "Scale: " + String.format(Locale.ROOT, "%.2f", hud.layout.homes[selected][2]);
                design.draw(canvas, uid, r, text, "", t -> hud.text(t, text, panel.left + 18,
                        panel.top + 45, 13, 0xFFFFFFFF));
            } else if (uid.equals("slider-track")) {
                RectF sl = oldSliderRect();
                RectF tr = new RectF(sl.left, sl.centerY() - 3, sl.right, sl.centerY() + 3);
                design.legacy(canvas, uid, tr, t -> hud.box(t, tr.left, tr.top, tr.width(),
                        tr.height(), -6842995));
            } else if (uid.equals("slider-thumb") && selected >= 0) {
                RectF sl = oldSliderRect();
                // Maps the selected control's scale onto the track: 0.5 is the left end and 2.0 is
                // the right end. A scale of 1.25 gives a fraction of 0.5, which puts the knob at
                // the middle.
                float fraction = (hud.layout.homes[selected][2] - .5f) / 1.5f;
                float tx = sl.left + fraction * sl.width();
                RectF knob = new RectF(tx - 8, sl.centerY() - 8, tx + 8, sl.centerY() + 8);
                design.legacy(canvas, uid, knob, t -> {
                    hud.p.setColor(0xFFFFFFFF);
                    t.drawCircle(tx, sl.centerY(), 8, hud.p);
                });
            } else if (uid.equals("reset") || uid.equals("save") || uid.equals("cancel")
                    || uid.equals("add-slot") || uid.equals("remove-slot")
                    || uid.equals("support-auto")) {
                // The numbering must match controlRect() and the id order in button(); otherwise
                // hits and drawing would target different buttons.
                int b = uid.equals("reset") ? 1 : uid.equals("save") ? 2
                        : uid.equals("cancel") ? 3 : uid.equals("add-slot") ? 4
                        : uid.equals("remove-slot") ? 5 : 6;
                RectF r = controlRect(b);
                String text = b == 1 ? "Reset All" : b == 2 ? "Save"
                        : b == 3 ? "Cancel" : b == 4 ? "+ Slot"
                        : b == 5 ? "− Slot" : autoLabel();
                design.draw(canvas, uid, r, text, pressed == b ? "pressed" : "",
                        t -> hud.source.button(t, "menu-dugme", text, r, pressed == b));
            }
        }
        canvas.restore();
        // Keeps redrawing every 100 ms, so the auto label and design changes appear even when
        // there is no touch.
        postInvalidateDelayed(100);
    }

    void scale(float x) {
        RectF s = sliderRect();
        // Reverses the mapping in onDraw: the left edge of the track gives 0.5 and the right edge
        // gives 2.0.
        if (selected >= 0) hud.layout.scale(selected, .5f + (x - s.left) * 1.5f / s.width(), height());
        hud.key = "";
    }

    String autoLabel() {
        // Holds the same combat lock as the support-auto toggle and dismissed(), so the bar and
        // auto config are read consistently.
        synchronized (hud.combat) {
            int slot = SkillLayout.slotForControl(selected);
            if (slot < 0 || !hud.combat.supportEligible(hud.combat.catalog.resolve(hud.combat.bar[slot]))) {
                return "Auto: support skills only";
            }
            return hud.combat.slotAutoConfigured(slot)
                    ? "Auto: ON (tap to start/stop)" : "Auto: OFF";
        }
    }

    int button(float x, float y) {
        // Extra hits are tested in panel-relative coordinates, and they take precedence over the
        // built-in buttons.
        int extra = design.extraHit(x - panel.left, y - panel.top);
        if (extra >= 1 && extra <= 6) return extra;
        String[] ids = {"reset", "save", "cancel", "add-slot", "remove-slot", "support-auto"};
        for (int i = 0; i < ids.length; i++) {
            if (design.hit(ids[i], controlRect(i + 1)).contains(x, y)) return i + 1;
        }
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Converts touch pixels into the logical space used by onDraw.
        float h = height(), x = e.getX() * 1024f / getWidth(), y = e.getY() * h / getHeight();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                slider = false; drag = -1; pressed = 0;
                // A touch on the panel, any button or the slider is consumed by the panel and
                // never reaches a HUD control behind it.
                if (design.hit("frame", panel).contains(x, y) || button(x, y) > 0
                        || sliderRect().contains(x, y)) {
                    pressed = button(x, y);
                    if (pressed == 0 && design.hit("header", new RectF(panel.left, panel.top,
                            panel.right, panel.top + 35)).contains(x, y)) {
                        drag = -2; dx = x - panelX; dy = y - panelY;
                    } else if (pressed == 0 && sliderRect().contains(x, y)) {
                        slider = true; scale(x);
                    }
                    return true;
                }
                // Searches from the highest index down, so when controls overlap, the one drawn
                // last is picked first.
                for (int i = 21; i >= 0; i--) {
                    if (!hud.layout.enabled(i)) continue;
                    RectF r = hud.rect(hud.layout.rect(i, h, 0));
                    if (r.contains(x, y)) {
                        dragBefore = hud.layout.copy();
                        drag = i;
                        selected = i;
                        // Stores the offset from the control's centre so it does not jump under
                        // the finger while being dragged.
                        dx = x - r.centerX();
                        dy = y - r.centerY();
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (slider) scale(x);
                else if (drag == -2) {
                    // Keeps the 264-wide panel at least 2 units inside the left and right edges
                    // (758 + 264 = 1022) and in view vertically.
                    panelX = Math.max(2, Math.min(758, x - dx));
                    panelY = Math.max(2, Math.min(h - 198, y - dy));
                } else if (drag >= 0) {
                    hud.layout.move(drag, x - dx, y - dy, h);
                    hud.key = "";
                }
                break;
            case MotionEvent.ACTION_UP:
                // An action fires only when the finger is lifted over the same button it pressed,
                // and not at the end of a drag or slider gesture.
                if (drag == -1 && !slider && pressed != 0 && button(x, y) == pressed) {
                    if (pressed == 1) {
                        hud.layout.reset();
                        // Re-enables all eight slot bits along with the layout reset.
                        hud.layout.enabledSlots = 0xFF;
                        selected = -1;
                    } else if (pressed == 2) {
                        // Set before the dialog is dismissed, so dismissed() keeps the changes
                        // instead of reverting them.
                        saved = true;
                        hud.saveLayout();
                        if (hud.dialog != null) hud.dialog.dismiss();
                    } else if (pressed == 3 && hud.dialog != null) hud.dialog.dismiss();
                    else if (pressed == 4) selected = hud.layout.add(h);
                    else if (pressed == 5 && selected >= 0 && hud.layout.remove(selected)) selected = -1;
                    else if (pressed == 6) synchronized (hud.combat) {
                        int slot = SkillLayout.slotForControl(selected);
                        hud.combat.configureSupportAuto(slot, !hud.combat.slotAutoConfigured(slot));
                    }
                }
                if (drag >= 0) dragBefore = null;
                drag = -1;
                slider = false;
                pressed = 0;
                break;
            case MotionEvent.ACTION_CANCEL:
            // A second finger cancels the gesture, just as a system cancel does.
            case MotionEvent.ACTION_POINTER_DOWN:
                drag = -1;
                slider = false;
                pressed = 0;
                break;
        }
        hud.key = "";
        invalidate();
        return true;
    }

    void dismissed() {
        if (!saved) {
            // Reverts the layout, the slot mask and all 16 auto entries per slot to the opening
            // snapshot, then stops any support auto that was started during editing.
            hud.layout.restore(before);
            hud.layout.enabledSlots = beforeSlots;
            synchronized (hud.combat) {
                for (int i = 0; i < 8; i++) {
                    System.arraycopy(beforeAuto[i], 0,
                            hud.combat.supportAutoConfig[i], 0, 16);
                }
                hud.combat.stopSupportAuto();
            }
        }
        hud.key = "";
    }
}
