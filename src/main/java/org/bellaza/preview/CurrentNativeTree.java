/*
 * A LinearLayout whose children the studio may restyle: each descendant tagged "edit:<uid>" whose
 * widget the screen has takes that widget's visibility and the text properties the layout changed
 * from its legacy defaults, converted from the width by height design space to the measured size. The
 * screen's custom extras are drawn above the children in design units.
 */
package org.bellaza.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

final class CurrentNativeTree extends LinearLayout {
    final LiveCanvas live;
    final float designWidth, designHeight;

    CurrentNativeTree(Context context, String documentId, float width, float height) {
        super(context);
        live = new LiveCanvas(context, documentId).watch(this);
        designWidth = width;
        designHeight = height;
        setWillNotDraw(false);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float conversion = Math.min(MeasureSpec.getSize(widthMeasureSpec) / designWidth,
            MeasureSpec.getSize(heightMeasureSpec) / designHeight);
        style(this, conversion);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Before the first real measure the size is 0, and text sizes are left alone.
     */
    void style(ViewGroup group, float conversion) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            Object tag = child.getTag();
            String uid = tag instanceof String && ((String) tag).startsWith("edit:") ? ((String) tag).substring(5) : "";
            if (live.node(uid) != null) {
                child.setVisibility(live.visible(uid) ? VISIBLE : GONE);
                if (conversion > 0) CurrentNativeCanvas.applyText(child, live, uid, conversion);
            }
            if (child instanceof ViewGroup) style((ViewGroup) child, conversion);
        }
    }

    @Override protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int save = canvas.save();
        canvas.scale(getWidth() / designWidth, getHeight() / designHeight);
        live.extras(canvas);
        canvas.restoreToCount(save);
    }
}
