/*
 * Styles an AlertDialog's views from a studio screen. put registers a view under a widget uid and
 * styles it at once: hidden when the layout hides the widget, the text properties the layout
 * changed from its legacy defaults (CurrentNativeCanvas.applyText, design units taken as dp), and
 * its background wrapped so a restyled widget draws in its place. apply also styles the window
 * background as the "frame" widget and the dialog buttons as "positive", "negative" and "neutral",
 * and styles every registered view again.
 */
package org.bellaza.preview;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;

import java.util.LinkedHashMap;
import java.util.Map;

final class SocialNativeDialog {
    final AlertDialog dialog;
    final LiveCanvas live;
    final Map<String, View> views = new LinkedHashMap<>();

    SocialNativeDialog(AlertDialog dialog, String id) {
        this.dialog = dialog;
        live = new LiveCanvas(dialog.getContext(), id);
    }

    /**
     * A null view, as findViewById gives for a dialog without that part, is ignored.
     */
    SocialNativeDialog put(String uid, View view) {
        if (view == null) return this;
        views.put(uid, view);
        style(uid, view);
        return this;
    }

    void apply() {
        Window window = dialog.getWindow();
        if (window != null && live.node("frame") != null) {
            Drawable background = window.getDecorView().getBackground();
            if (!(background instanceof CurrentNativeCanvas.Background)) window.setBackgroundDrawable(new CurrentNativeCanvas.Background(live, "frame",
                background == null ? new ColorDrawable(Color.TRANSPARENT) : background));
        }
        style("positive", dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        style("negative", dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        style("neutral", dialog.getButton(AlertDialog.BUTTON_NEUTRAL));
        for (Map.Entry<String, View> entry : views.entrySet()) style(entry.getKey(), entry.getValue());
    }

    void style(String uid, View view) {
        if (view == null || live.node(uid) == null) return;
        if (!live.visible(uid)) view.setVisibility(View.GONE);
        CurrentNativeCanvas.applyText(view, live, uid, view.getResources().getDisplayMetrics().density);
        Drawable background = view.getBackground();
        if (background != null && !(background instanceof CurrentNativeCanvas.Background))
            view.setBackground(new CurrentNativeCanvas.Background(live, uid, background));
    }
}
