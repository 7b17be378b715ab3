/*
 * The loading view shown over the login and world screens while a character enters the world or
 * a new zone loads, and the full-screen dialog (cover) that holds it. Its State keeps the bar's
 * progress and text, so the login screen can hand it to the world screen and the bar continues
 * instead of starting over. Progress never moves back within one State. fullFrameShown turns
 * true only once a whole frame has passed since the bar reached 100 (two animation callbacks: the
 * first runs in the frame that draws 100, the second in the frame after it), which is what lets
 * the world lift the cover.
 * After failed, progress stops and a tap or Back runs the action given with the failure.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

final class LoadingScreen extends View {
    /** Progress 0..100 and the line under the bar; failure is empty while loading goes well. */
    static final class State {
        volatile int progress;
        volatile String text = "";
        volatile String failure = "";
    }

    final State state;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    private Runnable failedAction;
    private boolean fullWaiting;
    private volatile boolean fullFrame;

    LoadingScreen(Context context) {
        this(context, null);
    }

    /** A null state starts a new bar at 0, as reconnect transfers carry none. */
    LoadingScreen(Context context, State state) {
        super(context);
        this.state = state == null ? new State() : state;
        setBackgroundColor(0xff000000);
        setKeepScreenOn(true);
    }

    /** Percent is clamped to 0..100 and never lowers the bar; the text always replaces the old. */
    void progress(int percent, String text) {
        if (!state.failure.isEmpty()) return;
        state.progress = Math.max(state.progress, Math.max(0, Math.min(100, percent)));
        state.text = text == null ? "" : text;
        invalidate();
        if (state.progress == 100 && !fullWaiting) {
            fullWaiting = true;
            postOnAnimation(() -> postOnAnimation(() -> fullFrame = true));
        }
    }

    /** Shows the failure in place of the bar; the first tap or Back afterwards runs action once. */
    void failed(String message, Runnable action) {
        if (!state.failure.isEmpty()) return;
        state.failure = message == null || message.isEmpty() ? "Yükleme başarısız." : message;
        failedAction = action;
        invalidate();
    }

    boolean fullFrameShown() {
        return fullFrame;
    }

    /** Runs the failure action at most once; false while loading has not failed. */
    boolean leaveFailure() {
        Runnable action = failedAction;
        if (action == null) return false;
        failedAction = null;
        action.run();
        return true;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) leaveFailure();
        return true;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        float density = getResources().getDisplayMetrics().density;
        int progress = state.progress;
        String failure = state.failure;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(15 * density);
        // The bar spans 60% of the width, 10 dp high, two thirds of the way down.
        bar.set(w * 0.2f, h * 0.66f, w * 0.8f, h * 0.66f + 10 * density);
        if (!failure.isEmpty()) {
            paint.setColor(0xffff6b6b);
            canvas.drawText(failure, w / 2, h * 0.62f, paint);
            paint.setColor(0xffc8c8c8);
            canvas.drawText("Geri dönmek için dokun.", w / 2, bar.bottom + 24 * density, paint);
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff2a2620);
        canvas.drawRoundRect(bar, 4 * density, 4 * density, paint);
        paint.setColor(0xffd8a43c);
        canvas.drawRoundRect(new RectF(bar.left, bar.top,
                bar.left + bar.width() * progress / 100f, bar.bottom), 4 * density, 4 * density, paint);
        paint.setColor(0xffe8e0d0);
        canvas.drawText(state.text, w / 2, bar.top - 12 * density, paint);
        canvas.drawText(progress + "%", w / 2, bar.bottom + 24 * density, paint);
    }

    /**
     * Shows the screen in a full-screen dialog without animation over the activity. Back runs
     * action (once), or the failure's action when loading failed. The caller dismisses the dialog.
     */
    static Dialog cover(Activity activity, LoadingScreen screen, Runnable action) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(screen);
        dialog.setCancelable(false);
        boolean[] left = {false};
        dialog.setOnKeyListener((d, code, event) -> {
            if (code != KeyEvent.KEYCODE_BACK) return false;
            if (event.getAction() == KeyEvent.ACTION_UP && !screen.leaveFailure() && !left[0]) {
                left[0] = true;
                action.run();
            }
            return true;
        });
        Window window = dialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(0);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setLayout(-1, -1);
        }
        dialog.show();
        return dialog;
    }
}
