/*
 * The character panel's first tab: who the character is, its vitals and the five stats, drawn in
 * the Page's logical units (307 wide, at least 524 tall). The stat rows, the two amount buttons and
 * the reset button have fixed rectangles that draw and the Page's touch handling share: a tapped
 * stat row or amount button opens the stat point panel, and the reset button asks first through
 * the HUD's confirmation.
 */
package org.bellaza.preview;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.Locale;

final class CharInfoPage {
    static final String[] STATS = {"Güç (STR)", "Can (HP)", "Çeviklik (DEX)", "Zeka (INT)", "Büyü (MP)"};
    /** Top of the first stat row; rows are ROW units apart and ROW − 4 tall. */
    static final float STAT_TOP = 300, ROW = 32;

    final GameMenus menus;

    CharInfoPage(GameMenus menus) { this.menus = menus; }

    RectF statRow(GameMenus.Page page, int index) {
        float top = STAT_TOP + index * ROW;
        return new RectF(12, top, page.width - 12, top + ROW - 4);
    }

    /** The stat row under the point, or -1. */
    int statAt(GameMenus.Page page, float x, float y) {
        for (int i = 0; i < STATS.length; i++) if (statRow(page, i).contains(x, y)) return i;
        return -1;
    }

    /** The "+1" button, or with ten the "+10" button. */
    RectF amount(GameMenus.Page page, boolean ten) {
        float w = (page.width - 40) / 3;
        float left = 12 + (ten ? w + 8 : 0);
        return new RectF(left, 466, left + w, 496);
    }

    RectF reset(GameMenus.Page page) {
        float w = (page.width - 40) / 3;
        return new RectF(12 + 2 * (w + 8), 466, page.width - 12, 496);
    }

    void draw(Canvas c, GameMenus.Page page, WorldSession.Snapshot s) {
        CombatHud hud = menus.hud;
        hud.text(c, WireNames.display(s.name == null ? "" : s.name), 16, 104, 18, 0xffffffff);
        page.text(c, "Lv " + s.level + " · " + GameMenus.job(s.classId) + " · "
                + GameMenus.nation(s.nation), 16, 126, 14, 0xffb9a67b);
        String clan = s.clan == null || s.clan.isEmpty() ? "Clan yok" : "Clan: " + WireNames.display(s.clan);
        page.text(c, clan, 16, 146, 13, 0xffc3ced8);
        page.row(c, "HP", s.hp + " / " + s.maxHp, 172);
        page.row(c, "MP", s.mp + " / " + s.maxMp, 194);
        page.row(c, "EXP", s.maxExp <= 0 ? "-" : String.format(Locale.ROOT, "%.2f%%",
                s.exp * 100.0 / s.maxExp), 216);
        page.row(c, "Saldırı / Savunma", s.attack + " / " + s.defense, 238);
        page.row(c, "Noah", String.format(Locale.ROOT, "%,d", s.gold), 260);
        page.row(c, "Ağırlık", s.weight + " / " + s.maxWeight, 282);
        page.text(c, "Stat puanı: " + s.points, page.width - 120, 146, 13,
                s.points > 0 ? 0xffffdf67 : 0xff8d9aa6);
        for (int i = 0; i < STATS.length; i++) {
            RectF row = statRow(page, i);
            boolean pressed = page.statPressed == i;
            hud.box(c, row.left, row.top, row.width(), row.height(), pressed ? 0xff3a2c18 : 0xff1b2530);
            page.text(c, STATS[i], row.left + 8, row.bottom - 9, 14, 0xffb9a67b);
            String value = s.stats[i] + (s.bonuses[i] != 0 ? (s.bonuses[i] > 0 ? " (+" : " (") + s.bonuses[i] + ")" : "");
            page.text(c, value, row.right - 96, row.bottom - 9, 15, 0xffffffff);
        }
        RectF one = amount(page, false), ten = amount(page, true), reset = reset(page);
        hud.button(c, "+1", one.left, one.top, one.width(), one.height(), menus.statAmount == 1);
        hud.button(c, "+10", ten.left, ten.top, ten.width(), ten.height(), menus.statAmount == 10);
        hud.button(c, "Sıfırla", reset.left, reset.top, reset.width(), reset.height(), false);
    }
}
