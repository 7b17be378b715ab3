/*
 * An item's details for a tooltip, laid out by the "item-tooltip" studio screen at whatever bounds
 * the caller gives (widgets anchored to the bottom follow its height): the icon, the name and the
 * class family that may use it, then a line each for the count, damage, attack time, reach,
 * weight, durability and the level, race and stat requirements, from the item's catalog row (see
 * ItemCatalog for the details) and the player's snapshot. A requirement the player does not meet
 * is drawn in the line's "disabled" state. The lines scroll; draw returns the scroll it used,
 * stores the close button's rectangle in dismiss and, when an action label is given, the action
 * button's in equip (else equip is emptied).
 */
package org.bellaza.preview;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class InventoryTooltip {
    static final String[] STATS = {"Güç", "Can", "Çeviklik", "Zeka", "Büyü"};
    final CombatHud hud;
    final WorldSession.Item item;
    final WorldSession.Snapshot state;
    final UiStudioPanel design;
    final ItemCatalog.Row row;
    final List<String> lines = new ArrayList<>();
    /** Parallel to lines: true where the player falls short of the requirement. */
    final List<Boolean> unmet = new ArrayList<>();

    InventoryTooltip(CombatHud hud, WorldSession.Item item, WorldSession.Snapshot state) {
        this.hud = hud;
        this.item = item;
        this.state = state;
        design = new UiStudioPanel(hud.studio, "item-tooltip");
        row = hud.combat.catalog.items.get(item.id);
        if (row == null) {
            add("Katalogda yok", false);
            return;
        }
        int[] d = row.details;
        if (row.countable != 0 && item.count > 1) add("Adet " + item.count, false);
        if (d[2] > 0) add("Saldırı " + d[2], false);
        if (d[0] > 0) add(String.format(Locale.ROOT, "Saldırı süresi %.2f sn", d[0] / 100f), false);
        if (d[1] > 0) add(String.format(Locale.ROOT, "Menzil %.1f m", d[1] / 10f), false);
        if (d[3] > 0) add(String.format(Locale.ROOT, "Ağırlık %.1f", d[3] / 10f), false);
        if (row.kind != 255 && d[5] > 0) add("Dayanıklılık " + item.durability + " / " + d[5], false);
        if (d[6] > 0) add("Gereken seviye " + d[6], state.level < d[6]);
        if (d[8] != 0) add("Gereken ırk " + d[8], state.race != d[8]);
        for (int i = 0; i < STATS.length; i++)
            if (d[9 + i] > 0) add("Gereken " + STATS[i] + " " + d[9 + i], state.stats[i] < d[9 + i]);
    }

    void add(String line, boolean missing) {
        lines.add(line);
        unmet.add(missing);
    }

    /** The widget's rectangle laid out against bounds. */
    RectF rect(String uid, RectF bounds) {
        RectF rect = design.screen.bounds(uid, bounds.width(), bounds.height());
        rect.offset(bounds.left, bounds.top);
        return rect;
    }

    /** The height that shows every line with a 10-unit margin below, but no more than max. */
    float height(float max) {
        RectF line = design.rect("line");
        return Math.min(max, line.top + lines.size() * line.height() + 10);
    }

    int draw(Canvas canvas, RectF bounds, int scroll, RectF equip, RectF dismiss, String action) {
        draw(canvas, "frame", bounds, null, "");
        RectF icon = rect("icon", bounds);
        draw(canvas, "icon", bounds, null, "");
        hud.item(canvas, item, ControlArt.well(icon));
        draw(canvas, "name", bounds, row == null ? hud.combat.catalog.items.name(item.id) : row.name, "");
        int family = row == null ? 0 : row.details[7];
        draw(canvas, "class", bounds, family == 0 ? "Tüm sınıflar" : GameMenus.job(family),
                family != 0 && PlayerClass.family(state.classId) != family ? "disabled" : "");
        dismiss.set(design.screen.hit(design.screen.widget("close"), bounds.width(), bounds.height()));
        dismiss.offset(bounds.left, bounds.top);
        draw(canvas, "close", bounds, null, "");
        float bottom = bounds.bottom - 4;
        if (action != null) {
            equip.set(design.screen.hit(design.screen.widget("equip"), bounds.width(), bounds.height()));
            equip.offset(bounds.left, bounds.top);
            RectF button = rect("equip", bounds);
            bottom = button.top - 2;
            draw(canvas, "equip", bounds, design.text("equip", "", "action", action), "");
        } else equip.setEmpty();
        RectF first = rect("line", bounds);
        int visible = Math.max(1, (int) ((bottom - first.top) / first.height()));
        scroll = Math.max(0, Math.min(scroll, lines.size() - visible));
        UiStudio.Widget line = design.screen.widget("line");
        for (int i = 0; i < visible && scroll + i < lines.size(); i++) {
            RectF at = new RectF(first);
            at.offset(0, i * first.height());
            if (design.screen.visible(line))
                design.ui.draw(canvas, design.screen, line, at, lines.get(scroll + i),
                        unmet.get(scroll + i) ? "disabled" : "", line.color);
        }
        return scroll;
    }

    void draw(Canvas canvas, String uid, RectF bounds, String text, String state) {
        UiStudio.Widget widget = design.screen.widget(uid);
        if (design.screen.visible(widget))
            design.ui.draw(canvas, design.screen, widget, rect(uid, bounds), text, state, widget.color);
    }
}
