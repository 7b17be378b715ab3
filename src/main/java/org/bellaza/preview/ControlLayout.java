/*
 * Built-in base boxes {x, y, width, height} of the combat controls in SkillLayout's 1024-wide
 * space, used when no studio boxes are configured. The centres are SkillLayout.reset's fallback
 * centres for a 576-high screen; y follows screenHeight - 576 so the controls keep their distance
 * from the bottom edge. Sizes are before SkillLayout.defaultScale: slots 50 (60 drawn), the
 * attack button 90 (99 drawn), auxiliary buttons 50 (42.5 drawn). widthReduce, the width taken
 * by an open panel, moves a box left by that much.
 */
package org.bellaza.preview;

final class ControlLayout {
    private static final float[][] SLOTS = {
            {819F, 469F}, {839F, 404F}, {905F, 371F}, {969F, 399F},
            {760F, 473F}, {767F, 406F}, {808F, 345F}, {873F, 312F}
    };
    private static final float[][] AUXILIARY = {{994F, 342F}, {994F, 454F}, {994F, 500F}};

    private ControlLayout() {}

    private static float[] box(float[] centre, float size, float screenHeight, float widthReduce) {
        return new float[]{centre[0] - size / 2F - widthReduce,
                screenHeight - 576F + centre[1] - size / 2F, size, size};
    }

    /**
     * Skill slot 0 to 7. Example: slot 0 at height 576 gives {794, 444, 50, 50}.
     */
    static float[] slot(int slot, float screenHeight, float widthReduce) {
        return box(SLOTS[slot], 50F, screenHeight, widthReduce);
    }

    static float[] attack(float screenHeight, float widthReduce) {
        return box(new float[]{910F, 465F}, 90F, screenHeight, widthReduce);
    }

    /**
     * Auxiliary button 0 to 2, down the right edge.
     */
    static float[] auxiliary(int index, float screenHeight, float widthReduce) {
        return box(AUXILIARY[index], 50F, screenHeight, widthReduce);
    }
}
