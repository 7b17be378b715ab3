/*
 * Reorders an AlertDialog's button row so the positive button sits right before the negative one,
 * reading left to right, and does nothing when either button is absent.
 */
package org.bellaza.preview;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

final class DialogButtonOrder {
    private DialogButtonOrder() {}

    // Places the positive button before the negative one in a left-to-right row.
    static void apply(AlertDialog dialog) {
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (positive == null || negative == null) return;
        if (!(positive.getParent() instanceof ViewGroup)
                || positive.getParent() != negative.getParent()) {
            throw new IllegalStateException("Dialog actions must share a button row");
        }
        ViewGroup row = (ViewGroup) positive.getParent();
        // Forcing LTR makes child index order match screen order, even in right-to-left locales.
        row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        // Example: negative at index 1 and positive at 3; after both are removed they go back in
        // at 1 and 2, so they end up adjacent and any view between them moves after them.
        int first = Math.min(row.indexOfChild(positive), row.indexOfChild(negative));
        if (row.indexOfChild(positive) + 1 == row.indexOfChild(negative)) return;
        // Kept so the reinserted buttons retain their margins and weights.
        ViewGroup.LayoutParams positiveParams = positive.getLayoutParams();
        ViewGroup.LayoutParams negativeParams = negative.getLayoutParams();
        row.removeView(positive);
        row.removeView(negative);
        row.addView(positive, first, positiveParams);
        row.addView(negative, first + 1, negativeParams);
    }
}
