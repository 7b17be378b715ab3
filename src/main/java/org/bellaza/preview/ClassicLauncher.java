/*
 * Builds a fixed launcher screen laid out in a 1280×780 design space. The constructor records each
 * child's design rectangle and id. onMeasure and onLayout scale those rectangles to the real view
 * size, and onDraw paints the artwork scaled the same way. Each rectangle and drawing step goes
 * through LiveCanvas under a string id, so its rect, visible and legacy calls settle the final
 * geometry and painting. Callers drive the state through setReady, failure, dataFailure and
 * checking, which toggle the start button and the progress bar's failure mode.
 */
package org.bellaza.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

final class ClassicLauncher extends FrameLayout {
    /**
     * Maps each placed child to the id built from its design position; the same id keys its
     * rectangle, visibility and text settings in live.
     */
    final Map<View, String> ids = new LinkedHashMap<>();
    final LiveCanvas live;
    final TextView status;
    final Bar progress;
    final Button start;
    final Button home;
    final Button option;
    final Button close;
    /**
     * Design-space rectangles kept in insertion order, so measure and layout visit children in the
     * order they were placed.
     */
    private final Map<View, RectF> positions = new LinkedHashMap<>();
    private final Bitmap art;
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * setReady runs last because it reads start, which is only assigned once the buttons have been
     * created.
     */
    ClassicLauncher(Context context, ClassicSkin skin) {
        super(context);
        live = new LiveCanvas(context, "current-launcher").watch(this);
        art = skin.image("classic-launcher.jpg");
        // Without this a FrameLayout skips onDraw, and neither the artwork nor the extras would be
        // painted.
        setWillNotDraw(false);

        status = new TextView(context);
        status.setTextColor(0xffffffff);
        status.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        status.setShadowLayer(2f, 1f, 1f, 0xff000000);
        status.setTypeface(Typeface.create("serif", Typeface.BOLD));
        place(status, 538f, 561f, 698f, 41f);

        progress = new Bar(context);
        progress.setMax(1000);
        // The 698×39 design size here matches the space Bar.extras scales its canvas to.
        place(progress, 538f, 608f, 698f, 39f);

        start = button("Start", 536, 664, 224, 62);
        home = button("HomePage", 774, 664, 224, 62);
        option = button("Option", 1012, 664, 224, 62);
        close = button("×", 1202, 27, 52, 42);
        close.setContentDescription("Launcher'ı kapat");
        setReady(false);
    }

    /**
     * The id is built from the rounded position, for example control-538-561, so ids stay distinct
     * only while no two views share a rounded origin. A view that already has a background gets it
     * wrapped in CurrentNativeCanvas.Background under that id. The 1×1 layout params never size
     * anything, since onMeasure always measures children exactly from their rectangles.
     */
    private void place(View view, float x, float y, float width, float height) {
        positions.put(view, new RectF(x, y, x + width, y + height));
        String id = "control-" + Math.round(x) + "-" + Math.round(y);
        ids.put(view, id);
        if (view.getBackground() != null) {
            view.setBackground(new CurrentNativeCanvas.Background(live, id, view.getBackground()));
        }
        addView(view, new LayoutParams(1, 1));
    }

    /**
     * Padding, minimum sizes and font padding are removed so the label fits the exact scaled
     * rectangle. Each button gets its own Metal background, which place then wraps.
     */
    private Button button(String text, int x, int y, int width, int height) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setAllCaps(false);
        button.setPadding(0, 0, 0, 0);
        button.setMinWidth(0);
        button.setMinHeight(0);
        button.setIncludeFontPadding(false);
        button.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        button.setTextColor(0xffffffff);
        button.setShadowLayer(2f, 1f, 1f, 0xff000000);
        button.setBackground(new Metal());
        place(button, x, y, width, height);
        return button;
    }

    /**
     * Activated is the state Metal reads to draw its lighter cap, so a ready start button is lit
     * even when it is not pressed.
     */
    void setReady(boolean ready) {
        start.setEnabled(ready);
        start.setActivated(ready);
        // The button stays fully opaque; the bevel shows whether it is ready.
        start.setAlpha(1f);
        start.invalidate();
    }

    /**
     * Puts the bar into failure mode so it paints failureText instead of the fill. Start stays
     * disabled until setReady(true) is called.
     */
    void failure() {
        progress.failed = true;
        progress.failureText = "Connection failed";
        progress.invalidate();
        setReady(false);
        status.setText("Yeniden denemek için bara dokun.");
        progress.setContentDescription("Connection failed. Yeniden denemek için dokun.");
    }

    /**
     * Same steps as failure, differing only in the bar text, status text and accessibility
     * description.
     */
    void dataFailure() {
        progress.failed = true;
        progress.failureText = "Loading failed";
        progress.invalidate();
        setReady(false);
        status.setText("Veriler hazırlanamadı. Yeniden denemek için bara dokun.");
        progress.setContentDescription("Loading failed. Yeniden denemek için dokun.");
    }

    /**
     * Leaves failure mode but leaves the status text unchanged, so the previous message stays
     * until a caller replaces it.
     */
    void checking() {
        progress.failed = false;
        progress.invalidate();
        setReady(false);
        progress.setContentDescription("Patch indirme ilerlemesi");
    }

    /**
     * Takes the offered sizes as they are, whatever the spec mode, and scales each child from the
     * 1280×780 design space. Text uses the smaller factor so it never outgrows a stretched box: on
     * a 2560×780 view scaleX is 2, scaleY is 1, and button text is 29 × 1 = 29 px.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        setMeasuredDimension(width, height);
        float scaleX = width / 1280f;
        float scaleY = height / 780f;
        float font = Math.min(scaleX, scaleY);
        for (Map.Entry<View, RectF> entry : positions.entrySet()) {
            // The rectangle comes from live.rect for the child's id, given the stored one;
            // onLayout asks the same way, so measured and laid-out sizes agree.
            RectF rect = live.rect(ids.get(entry.getKey()), entry.getValue());
            // Visibility is decided here on every measure pass, so a child hidden by live is
            // skipped by the framework at layout and draw.
            entry.getKey().setVisibility(live.visible(ids.get(entry.getKey())) ? VISIBLE : GONE);
            entry.getKey().measure(MeasureSpec.makeMeasureSpec(Math.round(rect.width() * scaleX), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.round(rect.height() * scaleY), MeasureSpec.EXACTLY));
            if (entry.getKey() instanceof TextView) {
                ((TextView) entry.getKey()).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        (entry.getKey() == status ? 25f : 29f) * font);
            }
            // Runs after the default text size is set, so whatever it changes is applied on top of
            // that default.
            CurrentNativeCanvas.applyText(entry.getKey(), live, ids.get(entry.getKey()), font);
        }
    }

    /**
     * Uses the same scaling with getWidth and getHeight, which hold the size just set in
     * onMeasure. Each edge is rounded on its own, so controls that share an edge in design space
     * also share it on screen.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        float scaleX = getWidth() / 1280f;
        float scaleY = getHeight() / 780f;
        for (Map.Entry<View, RectF> entry : positions.entrySet()) {
            RectF rect = live.rect(ids.get(entry.getKey()), entry.getValue());
            entry.getKey().layout(Math.round(rect.left * scaleX), Math.round(rect.top * scaleY),
                    Math.round(rect.right * scaleX), Math.round(rect.bottom * scaleY));
        }
    }

    /**
     * Scales the canvas once so all drawing uses design coordinates. The save and restore pair
     * keeps the scale from reaching the children, which the framework draws after onDraw.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.scale(getWidth() / 1280f, getHeight() / 780f);
        if (art != null) {
            // The background is drawn before status-cover so the cover lands on top. The cover
            // stretches the 14 source rows 553–567 over the 37 rows 567–604.
            live.legacy(canvas, "background", new RectF(0f, 0f, 1280f, 780f),
                    surface -> surface.drawBitmap(art, null, new RectF(0f, 0f, 1280f, 780f), ink));
            // Covers the status strip with a stretched slice of the artwork just above it.
            live.legacy(canvas, "status-cover", new RectF(835f, 567f, 1238f, 604f),
                    surface -> surface.drawBitmap(art, new Rect(835, 553, 1238, 567),
                            new RectF(835f, 567f, 1238f, 604f), ink));
        } else {
            // Solid fill used when the artwork image is null.
            canvas.drawColor(0xff170b0b);
        }
        // Extras come last, in design coordinates, over the artwork or the fill.
        live.extras(canvas);
        canvas.restore();
    }

    /**
     * Horizontal progress bar that paints its own frame, trough and gradient fill, or a centred
     * message when failed. Its LiveCanvas has its own id, separate from the launcher's.
     */
    static final class Bar extends ProgressBar {
        final LiveCanvas live;
        boolean failed;
        String failureText = "Connection failed";
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Bar(Context context) {
            super(context, null, android.R.attr.progressBarStyleHorizontal);
            live = new LiveCanvas(context, "current-launcher-progress").watch(this);
            setPadding(0, 0, 0, 0);
            setIndeterminate(false);
            // The bar paints itself, so the default progress drawable is removed.
            setProgressDrawable(null);
        }

        /**
         * Geometry follows the height: thickness is 7.5% of it, at least 1 px, and the trough and
         * fill are inset by two thicknesses. At 698×39, thickness is 2.925 and travel is 698 −
         * 11.7 = 686.3, so progress 500 of 1000 puts end at 5.85 + 343.15 = 349.
         */
        @Override
        protected synchronized void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            float thickness = Math.max(1f, height * 0.075f);
            live.legacy(canvas, "frame", new RectF(0f, 0f, width, height), surface -> bevel(
                    surface, paint, new RectF(0f, 0f, width, height), false));
            live.legacy(canvas, "background", new RectF(thickness * 2f, thickness * 2f, width - thickness * 2f, height - thickness * 2f),
                    surface -> {
                        paint.setColor(0xff230b0b);
                        surface.drawRect(thickness * 2f, thickness * 2f, width - thickness * 2f, height - thickness * 2f, paint);
                    });
            // In failure mode the fill is skipped entirely, but extras are still drawn before
            // returning.
            if (failed) {
                live.draw(canvas, "failure", new RectF(0f, 0f, width, height), failureText, "",
                        surface -> {
                            paint.setColor(0xffffffff);
                            paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                            paint.setTextSize(height * 0.64f);
                            paint.setTextAlign(Paint.Align.CENTER);
                            paint.setShadowLayer(2f, 1f, 1f, 0xff000000);
                            surface.drawText(failureText, width / 2f, height / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
                            paint.clearShadowLayer();
                        });
                extras(canvas, width, height);
                return;
            }
            float travel = width - thickness * 4f;
            // The maximum is raised to at least 1 so a zero max cannot divide by zero.
            float fraction = getProgress() / Math.max(1f, getMax());
            float end = thickness * 2f + travel * fraction;
            RectF bounds = new RectF(thickness * 2f, thickness * 2f, width - thickness * 2f, height - thickness * 2f);
            RectF fillRect = live.rect("fill", bounds);
            // Restoring to this count after the fill keeps the optional clip from reaching the
            // extras.
            int state = canvas.save();
            // When the fill is styled its rectangle comes from live.rect, so the progress fraction
            // is applied by clipping that rectangle rather than through end.
            if (live.styled("fill")) {
                canvas.clipRect(fillRect.left, fillRect.top,
                        fillRect.left + fillRect.width() * getProgress() / Math.max(1f, getMax()),
                        fillRect.bottom);
            }
            live.legacy(canvas, "fill", bounds, surface -> {
                // The shader is cleared right after the fill because the same paint is reused for
                // the frame and trough on the next pass.
                paint.setShader(new LinearGradient(0f, thickness * 2f, 0f, height - thickness * 2f,
                        new int[]{0xffffc3cd, 0xffcf5669, 0xffe18998, 0xff9a2637},
                        new float[]{0f, 0.38f, 0.7f, 1f}, Shader.TileMode.CLAMP));
                surface.drawRect(thickness * 2f, thickness * 2f, end, height - thickness * 2f, paint);
                paint.setShader(null);
            });
            canvas.restoreToCount(state);
            extras(canvas, width, height);
        }

        /**
         * Scales to the 698×39 design size the bar was placed at, so extras use the same
         * coordinates whatever the bar's real size.
         */
        private void extras(Canvas canvas, float width, float height) {
            int state = canvas.save();
            canvas.scale(width / 698f, height / 39f);
            live.extras(canvas);
            canvas.restoreToCount(state);
        }
    }

    /**
     * Stateful drawable behind every button; it redraws on each state change and uses the lighter
     * cap while pressed or activated.
     */
    private static final class Metal extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * Returning true reports that the drawable changed, so pressed and activated transitions
         * repaint.
         */
        @Override
        protected boolean onStateChange(int[] states) {
            invalidateSelf();
            return true;
        }

        @Override
        public boolean isStateful() {
            return true;
        }

        @Override
        public void draw(Canvas canvas) {
            boolean active = false;
            for (int state : getState()) {
                if (state == android.R.attr.state_pressed
                        || state == android.R.attr.state_activated) {
                    active = true;
                }
            }
            bevel(canvas, paint, new RectF(getBounds()), active);
        }

        @Override
        public void setAlpha(int value) {
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
        }

        /**
         * Reported opaque because bevel's first rectangle covers the whole bounds in an opaque
         * colour.
         */
        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }

    /**
     * Paints four nested rectangles, each inset by one more border: a dark outline, a light rim, a
     * vertical gradient and the coloured cap. The border is 7% of the height, at least 1 px; for a
     * 62 px button it is 4.34, so the cap starts 13.02 px in. The shader is left null on return
     * because callers share the paint.
     */
    private static void bevel(Canvas canvas, Paint paint, RectF bounds, boolean active) {
        float border = Math.max(1f, bounds.height() * 0.07f);
        paint.setColor(0xff30201b);
        canvas.drawRect(bounds, paint);
        paint.setColor(0xffe7ddbf);
        canvas.drawRect(bounds.left + border, bounds.top + border,
                bounds.right - border, bounds.bottom - border, paint);
        paint.setShader(new LinearGradient(0f, bounds.top + border * 2f,
                0f, bounds.bottom - border * 2f,
                new int[]{0xff837768, 0xffede3c8, 0xff503126},
                null, Shader.TileMode.CLAMP));
        canvas.drawRect(bounds.left + border * 2f, bounds.top + border * 2f,
                bounds.right - border * 2f, bounds.bottom - border * 2f, paint);
        paint.setShader(null);
        // Inner cap, drawn in lighter colours while active.
        float inset = border * 3f;
        paint.setShader(new LinearGradient(0f, bounds.top + inset,
                0f, bounds.bottom - inset,
                active ? new int[]{0xffffbbc8, 0xffd77388, 0xfff7c0cc}
                        : new int[]{0xff9e4e50, 0xff4e151a, 0xff6b252a},
                null, Shader.TileMode.CLAMP));
        canvas.drawRect(bounds.left + inset, bounds.top + inset,
                bounds.right - inset, bounds.bottom - inset, paint);
        paint.setShader(null);
    }
}
