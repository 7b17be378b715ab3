/*
 * The server list of the login: a classic-skin window 376 by 452 design units with one row per
 * server in a scrolling list and a Connect button, placed through the "current-server-list" studio
 * screen. scale is the one the server message beside it uses, the smaller of width / 1024 and
 * height / 480 of the display, so the caller sizes the panel as 376 by 452 times scale. Rows and
 * Connect are drawn by the login skin ("server-row", "server-connect"); the chosen row is the
 * selected one, and choosing a row reports its index. advance tells whether a Connect press has a
 * server to connect to. setBusy, which runs after the caller has enabled or disabled its
 * controls, keeps Connect disabled while busy or while the list is empty.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

final class SourceServerPanel extends CurrentNativeCanvas {
    final float scale;
    final List<Button> rows = new ArrayList<>();
    final Button connect;
    private final ClassicSkin skin;
    private final IntConsumer chosen;
    private int selection;

    SourceServerPanel(Activity activity, ClassicSkin skin, SourceLoginSkin source,
            List<KoConnection.Server> servers, int selection, IntConsumer chosen) {
        super(activity, "current-server-list", 376, 452, STRETCH);
        this.skin = skin;
        this.chosen = chosen;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        scale = Math.min(metrics.widthPixels / 1024f, metrics.heightPixels / 480f);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        put(scroll, "list", 20, 48, 336, 328);
        for (KoConnection.Server server : servers) {
            int index = rows.size();
            Button row = button(activity, WireNames.display(server.name)
                    + (server.users < 0 ? "  ·  Dolu" : "  ·  " + server.users), source, "server-row");
            row.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            row.setPadding(Math.round(10 * scale), 0, Math.round(10 * scale), 0);
            row.setOnClickListener(ignored -> select(index));
            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(MATCH_PARENT, Math.round(34 * scale));
            parameters.bottomMargin = Math.round(4 * scale);
            list.addView(row, parameters);
            rows.add(row);
        }
        connect = button(activity, "Connect", source, "server-connect");
        put(connect, "connect", 128, 394, 120, 36);
        mark(selection);
    }

    private Button button(Activity activity, String label, SourceLoginSkin source, String name) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setSingleLine(true);
        // Light text on the skin's button art, dark on its selected art.
        button.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{0xFF171E23, 0xFFEDF0EE}));
        button.setShadowLayer(1f, 1f, 1f, 0x80000000);
        button.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12f * scale);
        button.setPadding(0, 0, 0, 0);
        button.setMinHeight(0);
        button.setMinWidth(0);
        button.setIncludeFontPadding(false);
        button.setStateListAnimator(null);
        button.setBackground(source.button(name, scale));
        return button;
    }

    private void mark(int index) {
        selection = index;
        for (int i = 0; i < rows.size(); i++) rows.get(i).setSelected(i == index);
    }

    private void select(int index) {
        mark(index);
        chosen.accept(index);
    }

    /**
     * True when the selection is one of the listed servers; with an empty list or no row chosen
     * a press does nothing.
     */
    boolean advance() {
        return selection >= 0 && selection < rows.size();
    }

    void setBusy(boolean busy) {
        boolean usable = !busy && !rows.isEmpty();
        connect.setEnabled(usable);
        connect.setAlpha(usable ? 1f : .5f);
    }

    /**
     * The window is drawn in design units, under the rows.
     */
    @Override protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.scale(scaleX, scaleY);
        skin.panel(canvas, new RectF(1, 1, 375, 451), "Server");
        canvas.restoreToCount(save);
    }
}
