/*
 * The nation choice of an account that has none yet: two classic-skin windows, Karus (nation 1)
 * on the left and El Morad (nation 2) on the right, each with its choice button, a status line and
 * Back, laid out in a 1024 by 768 design space over the whole display through the
 * "current-nation" studio screen. A choice reports its nation number; Back runs the cancel
 * action. choices holds the two nation buttons only, so Back stays usable while a choice is sent.
 * Text is sized in design units too: 18 for the buttons and 14 for the status line.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

final class SourceNationPanel extends CurrentNativeCanvas {
    final List<Button> choices = new ArrayList<>();
    final TextView status;
    private final ClassicSkin skin;
    private final float font;

    SourceNationPanel(Activity activity, ClassicSkin skin, IntConsumer choose, Runnable cancel) {
        super(activity, "current-nation", 1024, 768, DISPLAY);
        this.skin = skin;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        font = Math.min(metrics.widthPixels / 1024f, metrics.heightPixels / 768f);
        choices.add(button(activity, "Karus", 162, 560, () -> choose.accept(1)));
        choices.add(button(activity, "El Morad", 662, 560, () -> choose.accept(2)));
        button(activity, "Back", 412, 700, cancel);
        status = new TextView(activity);
        status.setTextColor(0xFFEDF0EE);
        status.setGravity(Gravity.CENTER);
        status.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * font);
        status.setShadowLayer(2f, 1f, 1f, Color.BLACK);
        put(status, "status", 212, 640, 600, 44);
    }

    /**
     * The skin's button art, pressed.png while pressed.
     */
    private Button button(Activity activity, String label, float x, float y, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(0xFFEDF0EE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * font);
        button.setSingleLine(true);
        button.setTypeface(Typeface.create("serif", Typeface.BOLD));
        button.setPadding(0, 0, 0, 0);
        button.setMinHeight(0);
        button.setMinWidth(0);
        StateListDrawable art = new StateListDrawable();
        art.addState(new int[]{android.R.attr.state_pressed},
                new BitmapDrawable(activity.getResources(), skin.image("pressed.png")));
        art.addState(new int[0], new BitmapDrawable(activity.getResources(), skin.image("button.png")));
        button.setBackground(art);
        button.setOnClickListener(ignored -> action.run());
        put(button, "control-" + Math.round(x) + "-" + Math.round(y), x, y, 200, 46);
        return button;
    }

    /**
     * Black behind two windows, 360 by 500 units each, drawn in design units.
     */
    @Override protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        int save = canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.scale(scaleX, scaleY);
        skin.panel(canvas, new RectF(82, 120, 442, 620), "Karus");
        skin.panel(canvas, new RectF(582, 120, 942, 620), "El Morad");
        canvas.restoreToCount(save);
    }
}
