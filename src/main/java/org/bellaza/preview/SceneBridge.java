/*
 * The layer that keeps the old scene on screen while the login builds the next one. It sits above
 * the 3D scenes (IntroView and ThroneView are inserted below it) and under the stage's own
 * controls. holdScreen takes a picture of the view to keep, at its place in the frame, on black;
 * its callback gets true on the next frame, once the picture shows, or false when the view could
 * not be pictured. reveal waits until the new scene has been laid out and drawn once and then drops
 * the picture; presented waits the same way but leaves the screen as it is, for a scene that loads
 * under the launcher. Both report false when the scene left the screen before it was drawn. cancel
 * drops the picture and any hold whose callback has not run yet; reveal and presented keep
 * waiting, as their callers check whether the scene is still theirs. Watch is how a native scene
 * reports that it loaded: the renderer's failure text, or "" once the renderer has finished its
 * load stage and drawn a frame after the watch began.
 */
package org.bellaza.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.function.Consumer;

final class SceneBridge extends View {
    private Bitmap picture;
    /**
     * Bumped by cancel, so a hold taken before it never reports.
     */
    private int holds;

    SceneBridge(Context context) {
        super(context);
        setTag("scene-bridge");
    }

    boolean isHeld() {
        return picture != null;
    }

    /**
     * An existing picture stays and the hold reports true at once. The picture covers the whole
     * frame, black where the source does not reach.
     */
    void holdScreen(View source, FrameLayout frame, Consumer<Boolean> complete) {
        if (picture != null) {
            complete.accept(true);
            return;
        }
        int token = ++holds;
        picture = picture(source, frame);
        invalidate();
        boolean taken = picture != null;
        postOnAnimation(() -> {
            if (token == holds) complete.accept(taken);
        });
    }

    void reveal(View scene, Consumer<Boolean> ready) {
        await(scene, true, ready);
    }

    void presented(View scene, Consumer<Boolean> ready) {
        await(scene, false, ready);
    }

    void cancel() {
        holds++;
        picture = null;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        if (picture != null) canvas.drawBitmap(picture, 0, 0, null);
    }

    /**
     * Null when the source or the frame has no size yet, is hidden or off the window, or fails to
     * draw. The source is drawn at its offset inside the frame, translations included.
     */
    private static Bitmap picture(View source, FrameLayout frame) {
        if (!source.isAttachedToWindow() || source.getVisibility() != VISIBLE || source.getWidth() <= 0
                || source.getHeight() <= 0 || frame.getWidth() <= 0 || frame.getHeight() <= 0) return null;
        float x = 0, y = 0;
        View view = source;
        while (view != frame) {
            x += view.getLeft() + view.getTranslationX() - view.getScrollX();
            y += view.getTop() + view.getTranslationY() - view.getScrollY();
            ViewParent parent = view.getParent();
            if (!(parent instanceof View)) return null;
            view = (View) parent;
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.BLACK);
            canvas.translate(x, y);
            source.draw(canvas);
            return bitmap;
        } catch (RuntimeException exception) {
            Log.w("OpenKO", "Scene picture failed", exception);
            return null;
        }
    }

    /**
     * Counts frames only once the scene is laid out with a size, so the frame after that one has
     * drawn it.
     */
    private void await(View scene, boolean release, Consumer<Boolean> ready) {
        int[] drawn = {0};
        Runnable[] step = new Runnable[1];
        step[0] = () -> {
            if (scene.getParent() == null || scene.getVisibility() != VISIBLE) {
                ready.accept(false);
                return;
            }
            if (!scene.isLaidOut() || scene.getWidth() <= 0 || scene.getHeight() <= 0 || drawn[0]++ == 0) {
                postOnAnimation(step[0]);
                return;
            }
            if (release) {
                picture = null;
                invalidate();
            }
            ready.accept(true);
        };
        postOnAnimation(step[0]);
    }

    /**
     * Watches the renderer for a native scene shown in view and reports once to loaded; stop ends
     * the watch without a report.
     */
    static final class Watch implements Runnable {
        private final View view;
        private final Consumer<String> loaded;
        private long first = -1;
        private boolean stopped;

        Watch(View view, Consumer<String> loaded) {
            this.view = view;
            this.loaded = loaded;
            view.postOnAnimation(this);
        }

        void stop() {
            stopped = true;
            view.removeCallbacks(this);
        }

        @Override public void run() {
            if (stopped) return;
            String failure = NativeWorld.failure();
            if (failure != null && !failure.isEmpty()) {
                stopped = true;
                loaded.accept(failure);
                return;
            }
            long frame = NativeWorld.frameCount();
            if (first < 0) first = frame;
            else if (frame > first && NativeWorld.loadingStage() >= 100) {
                stopped = true;
                loaded.accept("");
                return;
            }
            view.postOnAnimation(this);
        }
    }
}
