/*
 * Positions child views inside a fixed design-space rectangle scaled to the real screen, and
 * layers live-edited widget properties from a LiveCanvas on top of them. put registers each view
 * with a uid and a baseline rectangle and wraps its background. Each onMeasure pass works out the
 * scale and offset, lays every bound view out through margins at the rectangle LiveCanvas returns,
 * and hides or re-shows it. It then applies any text property that differs from the legacy
 * defaults. The values a view had before an override go into a shared weak map, so they can be put
 * back once the property matches its default again. dispatchDraw draws LiveCanvas extras above the
 * children, using the same scale and offset.
 */
package org.bellaza.preview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

class CurrentNativeCanvas extends FrameLayout {

    /**
     * Fit modes read by onMeasure. STRETCH scales each axis on its own to the parent size. WIDTH
     * reuses the horizontal scale for both axes. CENTER takes the smaller scale and centres the
     * content. DISPLAY scales against the display pixels, not the parent. SERVER takes one uniform
     * scale against a fixed 1024 by 480 reference.
     */
    static final int STRETCH = 0, WIDTH = 1, CENTER = 2, DISPLAY = 3, SERVER = 4;
    /**
     * Static and weakly keyed, so one snapshot per TextView is shared by every canvas and drops
     * out once the view is collected.
     */
    static final Map<View, TextOriginal> originals = new WeakHashMap<>();

    /**
     * Supplies every rectangle, visibility flag, screen and contract read during layout and
     * drawing. The constructor registers this view with watch(this).
     */
    final LiveCanvas live;
    /**
     * Kept in insertion order and never pruned; every onMeasure pass walks all of it.
     */
    final List<Binding> bindings = new ArrayList<>();
    /**
     * Divisors for the STRETCH, WIDTH and CENTER scales, in the same units as the rectangles given
     * to put.
     */
    final float designWidth, designHeight;
    final int fit;

    /**
     * Written by onMeasure and read by dispatchDraw, so the extras line up with the children.
     * Until the first measure they stay at scale 1 with no offset.
     */
    float scaleX = 1, scaleY = 1;
    float offsetX, offsetY;

    CurrentNativeCanvas(Context context, String documentId, float width, float height, int fit) {
        super(context);

        live = new LiveCanvas(context, documentId).watch(this);
        designWidth = width;
        designHeight = height;
        this.fit = fit;
        // Clears the no-draw flag that ViewGroup sets by default, so this container goes through
        // the full draw path.
        setWillNotDraw(false);
    }

    void put(View view, String uid, float x, float y, float width, float height) {
        // The rectangle is built from origin and size: put(v, "a", 10, 20, 100, 50) stores
        // RectF(10, 20, 110, 70).
        Binding binding = new Binding(view, uid, new RectF(x, y, x + width, y + height));

        bindings.add(binding);
        // Background registers itself as the callback of the drawable it wraps, so it needs a
        // non-null one; a transparent ColorDrawable stands in when the view has no background.
        view.setBackground(new Background(
                live,
                uid,
                view.getBackground() == null
                        ? new ColorDrawable(Color.TRANSPARENT)
                        : view.getBackground()));
        // The 1 by 1 params are a placeholder; the next onMeasure replaces them with the scaled
        // size and margins.
        addView(view, new LayoutParams(1, 1));
    }

    /**
     * Matches by identity and changes only the first binding for that view; a view that was never
     * put is ignored.
     */
    void baseline(View view, RectF rect) {
        for (Binding binding : bindings)
            if (binding.view == view) {

                // Stores a copy, so later changes the caller makes to rect do not move the view.
                binding.baseline = new RectF(rect);
                // The new baseline only takes effect in onMeasure, so a layout pass is requested.
                requestLayout();
                break;
            }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec size whatever the measure mode is.
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Example: a 1080 by 1920 parent and a 540 by 1280 design give scaleX 2 and scaleY 1.5. In
        // CENTER both become 1.5, offsetX is (1080 - 810) / 2 = 135 and offsetY is 0.
        scaleX = parentWidth / designWidth;
        scaleY = parentHeight / designHeight;
        offsetX = 0;
        offsetY = 0;

        if (fit == WIDTH)
            scaleY = scaleX;
        else if (fit == CENTER) {
            scaleX = scaleY = Math.min(scaleX, scaleY);

            offsetX = (parentWidth - designWidth * scaleX) / 2f;
            offsetY = (parentHeight - designHeight * scaleY) / 2f;
        }

        else if (fit == DISPLAY) {

            // DISPLAY ignores the parent size and keeps both offsets at zero.
            android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
            scaleX = metrics.widthPixels / designWidth;
            scaleY = metrics.heightPixels / designHeight;
        }

        else if (fit == SERVER) {
            android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
            // SERVER ignores the design size: a 2048 by 1080 display gives min(2, 2.25) = 2 on
            // both axes.
            scaleX = scaleY = Math.min(metrics.widthPixels / 1024f, metrics.heightPixels / 480f);
        }

        for (Binding binding : bindings) {
            // LiveCanvas is handed the baseline and decides which rectangle this widget uses now.
            RectF rect = live.rect(binding.uid, binding.baseline);

            LayoutParams oldParams = (LayoutParams) binding.view.getLayoutParams();

            // The floor of 1 keeps a rounded width or height from ever turning negative, where -1
            // and -2 would be read as MATCH_PARENT and WRAP_CONTENT. Example: a 100 by 50 rect at
            // (10, 20) with scales 2 and 1.5 and no offset gives 200 by 75 at margins 20 and 30.
            LayoutParams params = new LayoutParams(
                    Math.max(1, Math.round(rect.width() * scaleX)),
                    Math.max(1, Math.round(rect.height() * scaleY)));
            params.leftMargin = Math.round(offsetX + rect.left * scaleX);
            params.topMargin = Math.round(offsetY + rect.top * scaleY);

            // setLayoutParams requests another layout, so it is called only on a real change;
            // otherwise every measure pass would schedule one more.
            if (oldParams.width != params.width
                    || oldParams.height != params.height
                    || oldParams.leftMargin != params.leftMargin
                    || oldParams.topMargin != params.topMargin)
                binding.view.setLayoutParams(params);

            // editorHidden records that this code hid the view. The earlier visibility is saved
            // only on the first hiding pass, so later passes do not overwrite it with GONE, and it
            // is put back when the widget turns visible again.
            if (!live.visible(binding.uid)) {
                if (!binding.editorHidden) {
                    binding.previousVisibility = binding.view.getVisibility();
                    binding.editorHidden = true;
                    binding.view.setVisibility(GONE);
                }

            } else if (binding.editorHidden) {
                binding.editorHidden = false;
                binding.view.setVisibility(binding.previousVisibility);
            }
            // The smaller of the two scales converts design units into pixels for sizes, spacing
            // and shadow.
            applyText(binding.view, live, binding.uid, Math.min(scaleX, scaleY));
        }

        // Runs after the params are updated, so the children are measured at their new sizes in
        // this same pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Compares string forms, so a key missing from both sides ("null" against "null") counts as
     * unchanged, while 12 against 12.0 counts as changed.
     */
    static boolean changed(UiStudio.Widget widget, JSONObject defaults, String property) {
        return !String.valueOf(widget.source.opt(property)).equals(String.valueOf(defaults.opt(property)));
    }

    /**
     * Every property follows the same pattern. When the widget value differs from its legacy
     * default, the view's current value is saved once, behind a set flag, and the override is
     * applied. When it matches again, the saved value is restored and the flag is cleared. Views
     * that are not TextViews, unknown uids and uids with no defaults entry are left untouched.
     */
    static void applyText(View view, LiveCanvas live, String uid, float conversion) {
        if (!(view instanceof TextView))
            return;

        UiStudio.Widget widget = live.screen().nodes.get(uid);
        if (widget == null)
            return;

        TextView text = (TextView) view;
        JSONObject contract = live.contract();

        // Looks up the per-uid defaults under the contract's legacyDefaults object; either level
        // may be missing.
        JSONObject defaults = contract.optJSONObject("legacyDefaults");
        defaults = defaults == null ? null : defaults.optJSONObject(uid);
        if (defaults == null)
            return;
        TextOriginal old = originals.get(view);
        if (old == null)
            originals.put(view, old = new TextOriginal());

        if (changed(widget, defaults, "fontSize")) {
            if (!old.sizeSet) {
                old.size = text.getTextSize();
                old.sizeSet = true;
            }
            // Example: fontSize 20 at conversion 1.5 sets 30 px.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, widget.fontSize * conversion);
        } else if (old.sizeSet) {
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, old.size);
            old.sizeSet = false;
        }

        if (changed(widget, defaults, "color")) {
            if (!old.colorSet) {
                old.color = text.getTextColors();
                old.colorSet = true;
            }
            text.setTextColor(widget.color);
        } else if (old.colorSet) {
            text.setTextColor(old.color);
            old.colorSet = false;
        }

        // Font and weight share one block and one saved typeface, because StudioFonts.get takes
        // both.
        if (changed(widget, defaults, "font")
                || changed(widget, defaults, "fontWeight")) {
            if (!old.fontSet) {
                old.font = text.getTypeface();
                old.fontSet = true;
            }
            text.setTypeface(StudioFonts.get(
                    text.getContext(), widget.font, widget.fontWeight));
        } else if (old.fontSet) {
            text.setTypeface(old.font);
            old.fontSet = false;
        }

        boolean horizontal = changed(widget, defaults, "textAlign");
        boolean vertical = changed(widget, defaults, "textVertical");
        if (horizontal || vertical) {
            if (!old.gravitySet) {
                old.gravity = text.getGravity();
                old.gravitySet = true;
            }

            // Starts from the saved gravity rather than the current one, so repeated passes do not
            // pile bits on top of an earlier override.
            int gravity = old.gravity;
            // Clears every horizontal bit, START and END included. "left" and "right" map to LEFT
            // and RIGHT, and any other value centres.
            if (horizontal)
                gravity = gravity
                        & ~android.view.Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK
                        | (widget.textAlign.equals("left") ? android.view.Gravity.LEFT
                                : widget.textAlign.equals("right") ? android.view.Gravity.RIGHT
                                        : android.view.Gravity.CENTER_HORIZONTAL);

            // "top" maps to TOP, "baseline" maps to BOTTOM, and any other value centres
            // vertically.
            if (vertical)
                gravity = gravity
                        & ~(android.view.Gravity.TOP | android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_VERTICAL)
                        | (widget.textVertical.equals("top") ? android.view.Gravity.TOP
                                : widget.textVertical.equals("baseline") ? android.view.Gravity.BOTTOM
                                        : android.view.Gravity.CENTER_VERTICAL);
            text.setGravity(gravity);
        } else if (old.gravitySet) {
            text.setGravity(old.gravity);
            old.gravitySet = false;
        }

        if (changed(widget, defaults, "lineSpacing")) {
            if (!old.spacingSet) {
                old.spacingExtra = text.getLineSpacingExtra();
                old.spacingMultiplier = text.getLineSpacingMultiplier();
                old.spacingSet = true;
            }
            // Extra spacing is the wanted line height minus the font's natural spacing, with
            // multiplier 1. Example: 24 at conversion 1.5 wants 36 px; with a font spacing of 30
            // the extra is 6. Size and typeface are applied above first, so getFontSpacing already
            // reflects them.
            text.setLineSpacing(widget.lineSpacing * conversion - text.getPaint().getFontSpacing(), 1);
        } else if (old.spacingSet) {
            text.setLineSpacing(old.spacingExtra, old.spacingMultiplier);
            old.spacingSet = false;
        }

        if (changed(widget, defaults, "shadow")) {
            if (!old.shadowSet) {
                old.shadowRadius = text.getShadowRadius();
                old.shadowDx = text.getShadowDx();
                old.shadowDy = text.getShadowDy();
                old.shadowColor = text.getShadowColor();
                old.shadowSet = true;
            }
            // When on, the shadow is opaque black with radius max(1, conversion) and a downward
            // offset of conversion; conversion 0.5 gives radius 1 and dy 0.5. When off, the radius
            // is zero, which removes the shadow.
            text.setShadowLayer(widget.shadow ? Math.max(1f, conversion) : 0, 0, widget.shadow ? conversion : 0,
                    0xff000000);
        } else if (old.shadowSet) {
            text.setShadowLayer(old.shadowRadius, old.shadowDx, old.shadowDy, old.shadowColor);
            old.shadowSet = false;
        }

        // Overflow is never applied to an EditText. Before API 29 there are no getters for the
        // single-line and horizontal-scroll flags, so they are inferred from maxLines == 1. The
        // auto-size fields are only read on API 26 and up.
        boolean overflow = changed(widget, defaults, "overflow");
        if (overflow && !(text instanceof EditText)) {
            if (!old.overflowSet) {
                old.overflowSize = old.sizeSet ? old.size : text.getTextSize();
                old.minLines = text.getMinLines();
                old.maxLines = text.getMaxLines();
                old.minHeight = text.getMinHeight();
                old.maxHeight = text.getMaxHeight();
                old.singleLine = android.os.Build.VERSION.SDK_INT >= 29
                        ? text.isSingleLine()
                        : old.maxLines == 1;
                old.horizontal = android.os.Build.VERSION.SDK_INT >= 29
                        ? text.isHorizontallyScrollable()
                        : old.singleLine;
                old.ellipsize = text.getEllipsize();
                if (android.os.Build.VERSION.SDK_INT >= 26) {
                    old.autoType = text.getAutoSizeTextType();
                    old.autoMin = text.getAutoSizeMinTextSize();
                    old.autoMax = text.getAutoSizeMaxTextSize();
                    old.autoStep = text.getAutoSizeStepGranularity();
                }
                old.overflowSet = true;
            }

            // "wrap" allows unlimited lines without horizontal scrolling; every other mode keeps
            // the saved line settings and drops ellipsizing.
            boolean wrap = widget.overflow.equals("wrap");
            text.setSingleLine(wrap ? false : old.singleLine);

            if (wrap) {
                text.setMinLines(1);
                text.setMaxLines(Integer.MAX_VALUE);
            } else {
                // getMinLines and getMaxLines return -1 when the limit was set in pixels, so the
                // saved pixel height is restored in that case.
                if (old.minLines >= 0)
                    text.setMinLines(old.minLines);
                else
                    text.setMinHeight(old.minHeight);
                if (old.maxLines >= 0)
                    text.setMaxLines(old.maxLines);
                else
                    text.setMaxHeight(old.maxHeight);
            }

            text.setHorizontallyScrolling(wrap ? false : old.horizontal);
            text.setEllipsize(null);
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                // For "fit" the text shrinks in 1 px steps from a maximum of the target size, at
                // least 2 px; the target is the override size or the saved size. Other modes
                // switch auto-size off.
                if (widget.overflow.equals("fit"))
                    text.setAutoSizeTextTypeUniformWithConfiguration(
                            android.widget.TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM,
                            Math.max(2, Math.round(changed(widget, defaults, "fontSize")
                                    ? widget.fontSize * conversion
                                    : old.overflowSize)),
                            1,
                            android.util.TypedValue.COMPLEX_UNIT_PX);
                else
                    text.setAutoSizeTextTypeWithDefaults(
                            android.widget.TextView.AUTO_SIZE_TEXT_TYPE_NONE);
            }
        } else if (old.overflowSet) {
            text.setSingleLine(old.singleLine);
            if (old.minLines >= 0)
                text.setMinLines(old.minLines);
            else
                text.setMinHeight(old.minHeight);
            if (old.maxLines >= 0)
                text.setMaxLines(old.maxLines);
            else
                text.setMaxHeight(old.maxHeight);
            text.setHorizontallyScrolling(old.horizontal);
            text.setEllipsize(old.ellipsize);
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                // The saved uniform configuration is reapplied only when it is a valid one
                // (positive minimum, maximum above it, positive step); otherwise the saved type is
                // restored with defaults.
                if (old.autoType == android.widget.TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM
                        && old.autoMin > 0
                        && old.autoMax > old.autoMin
                        && old.autoStep > 0)
                    text.setAutoSizeTextTypeUniformWithConfiguration(old.autoMin, old.autoMax, old.autoStep,
                            android.util.TypedValue.COMPLEX_UNIT_PX);
                else
                    text.setAutoSizeTextTypeWithDefaults(old.autoType);
            }
            // Auto-size may have changed the size, so the size is set again: to the override when
            // fontSize still differs, otherwise to the saved size.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    changed(widget, defaults, "fontSize") ? widget.fontSize * conversion : old.overflowSize);
            old.overflowSet = false;
        }

        // The text is replaced only for a TextView that is not an EditText, whose widget has no
        // binding and a non-empty textKey, and whose screen text differs from the legacy text for
        // that key. optString gives "" for a missing key.
        JSONObject legacyText = live.contract().optJSONObject("legacyTexts");
        boolean changedText = !(text instanceof EditText)
                && widget.binding.isEmpty()
                && !widget.textKey.isEmpty()
                && legacyText != null
                && !live.screen().text(widget).equals(legacyText.optString(widget.textKey));

        if (changedText) {
            if (!old.textSet) {
                old.text = text.getText();
                old.textSet = true;
            }
            text.setText(live.screen().text(widget));
        } else if (old.textSet) {
            text.setText(old.text);
            old.textSet = false;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first, so the extras sit on top of them.
        super.dispatchDraw(canvas);

        // Translating before scaling maps a design point x to offsetX + x * scaleX, the same
        // formula the child margins use. restoreToCount then undoes both.
        int save = canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.scale(scaleX, scaleY);
        live.extras(canvas);
        canvas.restoreToCount(save);
    }

    /**
     * Links a view to its widget uid. baseline can be replaced through baseline(), and
     * previousVisibility only means something while editorHidden is true.
     */
    static final class Binding {

        final View view;
        final String uid;
        RectF baseline;
        int previousVisibility;
        boolean editorHidden;

        Binding(View view, String uid, RectF baseline) {
            this.view = view;
            this.uid = uid;
            this.baseline = baseline;
        }
    }

    /**
     * Snapshot of a TextView's values from before any override. Each xxxSet flag marks which
     * fields hold saved values; singleLine and horizontal are saved values, not flags.
     */
    static final class TextOriginal {

        boolean textSet, sizeSet, colorSet, fontSet, gravitySet, spacingSet,
                shadowSet, overflowSet, singleLine, horizontal;
        CharSequence text;
        float size, spacingExtra, spacingMultiplier, shadowRadius, shadowDx, shadowDy;
        float overflowSize;
        int shadowColor, minLines, maxLines, minHeight, maxHeight, autoType, autoMin, autoMax,
                autoStep;
        int gravity;
        TextUtils.TruncateAt ellipsize;
        Typeface font;
        ColorStateList color;
    }

    /**
     * Wraps a view's own background. It passes sizing, padding, alpha and color filter through to
     * the wrapped drawable and relays that drawable's invalidate and schedule calls. When sprite,
     * states or shape differ from the legacy defaults, it draws the live widget instead.
     */
    static final class Background extends Drawable implements Drawable.Callback {

        final LiveCanvas live;
        final String uid;
        final Drawable original;

        Background(LiveCanvas live, String uid, Drawable original) {
            this.live = live;
            this.uid = uid;
            this.original = original;
            // Takes the wrapped drawable's callback, so its invalidations and animations reach the
            // view through this wrapper.
            original.setCallback(this);
        }

        @Override
        public void invalidateDrawable(Drawable drawable) {
            invalidateSelf();
        }

        @Override
        public void scheduleDrawable(Drawable drawable, Runnable action, long time) {
            scheduleSelf(action, time);
        }

        @Override
        public void unscheduleDrawable(Drawable drawable, Runnable action) {
            unscheduleSelf(action);
        }

        /**
         * Called before state changes and drawing to take the callback back if it was replaced.
         */
        void attach() {
            if (original.getCallback() != this)
                original.setCallback(this);
        }

        @Override
        public boolean isStateful() {
            // Always stateful, so the view passes its pressed, enabled and other state here even
            // when the wrapped drawable is not stateful; draw needs that state.
            return true;
        }

        @Override
        protected boolean onStateChange(int[] states) {
            // Forwards the state and returns true, which tells the view to redraw.
            attach();
            original.setState(states);

            invalidateSelf();
            return true;
        }

        @Override
        public int getIntrinsicHeight() {
            return original.getIntrinsicHeight();
        }

        @Override
        public int getIntrinsicWidth() {
            return original.getIntrinsicWidth();
        }

        @Override
        public int getMinimumHeight() {
            return original.getMinimumHeight();
        }

        @Override
        public int getMinimumWidth() {
            return original.getMinimumWidth();
        }

        @Override
        public boolean getPadding(Rect padding) {
            return original.getPadding(padding);
        }

        @Override
        public void draw(Canvas canvas) {
            attach();
            UiStudio.Widget widget = live.screen().nodes.get(uid);
            JSONObject defaults = live.contract().optJSONObject("legacyDefaults");
            defaults = defaults == null ? null : defaults.optJSONObject(uid);

            if (widget != null && defaults != null
                    && (changed(widget, defaults, "sprite")
                            || changed(widget, defaults, "states")
                            || changed(widget, defaults, "shape"))) {
                // Scanned in array order, so a later match wins. Pressed gives "pressed";
                // selected, checked or activated gives "selected"; otherwise the value stays
                // empty.
                String state = "";
                boolean enabled = false;
                for (int value : getState()) {
                    if (value == android.R.attr.state_pressed)
                        state = "pressed";
                    else if (value == android.R.attr.state_selected
                            || value == android.R.attr.state_checked
                            || value == android.R.attr.state_activated)
                        state = "selected";
                    if (value == android.R.attr.state_enabled)
                        enabled = true;
                }
                // Without state_enabled the state is "disabled", overriding any earlier match; an
                // array with only pressed in it gives "disabled".
                if (!enabled)
                    state = "disabled";
                // The live rendering takes the place of the wrapped drawable; the return skips
                // drawing it.
                live.ui.draw(canvas, live.screen(), widget, new RectF(getBounds()), "", state, widget.color);
                return;
            }
            // Bounds are copied on every draw, because the wrapped drawable does not receive this
            // wrapper's bounds changes.
            original.setBounds(getBounds());
            original.draw(canvas);
        }

        @Override
        public void setAlpha(int alpha) {
            original.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            original.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            // Always translucent, whatever the wrapped drawable's opacity.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
