/*
 * The skill-point buttons of the skill tree, drawn left of the book in the HUD's 1024-wide space
 * from the "skill-points" studio screen: the free points, the 1 and 10 step buttons, and a plus
 * button with the spent points for each of the four trees. It shows only while points are free.
 * hit gives 1 or 10 for the steps and 100 to 103 for the plus buttons of the first to fourth tree
 * (the book's plus-0 to plus-3, trees 5 to 8), or 0; captures is true anywhere on the shown panel.
 */
package org.bellaza.preview;

import android.content.Context;
import android.graphics.Canvas;

final class SkillPointPanel {
    static final int[] TREES = {5, 6, 7, 8};
    final UiStudioPanel design;

    SkillPointPanel(Context context) {
        design = new UiStudioPanel(UiStudio.get(context), "skill-points");
    }

    boolean captures(float x, float y, int points) {
        return points > 0 && design.visible("panel") && design.hit("panel").contains(x, y);
    }

    int hit(float x, float y, int points) {
        if (!captures(x, y, points)) return 0;
        if (on("one", x, y)) return 1;
        if (on("ten", x, y)) return 10;
        for (int i = 0; i < TREES.length; i++) if (on("plus-" + i, x, y)) return 100 + i;
        return 0;
    }

    boolean on(String uid, float x, float y) {
        return design.visible(uid) && design.hit(uid).contains(x, y);
    }

    /** Called with the combat lock held, as the tree draws. */
    void draw(Canvas canvas, CombatHud hud) {
        WorldCombat combat = hud.combat;
        int points = combat.points[0];
        if (points <= 0) return;
        String[] trees = PlayerClass.trees(combat.state.classId);
        design.draw(canvas, "panel", "");
        design.draw(canvas, "points", "", "points", points + "");
        design.draw(canvas, "one", hud.pointAmount == 1 ? "selected" : "");
        design.draw(canvas, "ten", hud.pointAmount == 10 ? "selected" : points < 10 ? "disabled" : "");
        for (int i = 0; i < TREES.length; i++)
            design.draw(canvas, "plus-" + i, combat.canAllocate(TREES[i], hud.pointAmount) ? "" : "disabled",
                    "tree", trees[i + 1], "points", combat.points[TREES[i]] + "");
    }
}
