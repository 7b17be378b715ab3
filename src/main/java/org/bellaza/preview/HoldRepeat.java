/*
 * Repeats a step while a button is held. begin runs the step at once for the press and, while the
 * step asks for more, again after a pause of DELAY ms and then every interval ms, as long as the
 * finger stays where inside accepts it (view coordinates of the pointer that pressed). touch
 * follows the rest of the gesture: leaving the button, a cancel or a second finger abandons the
 * hold, a release only ends the repeats. Each step gets the hold's gate, which turns false once
 * the hold is abandoned, so work the step queued on another thread can check it just before it
 * runs; a tap's step stays valid after the release. engaged is true from begin until the gesture
 * ends; owners may clear it themselves.
 */
package org.bellaza.preview;

import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

final class HoldRepeat {
    interface Inside { boolean test(float x, float y); }

    /** Returns true to be run again while the button is still held. */
    interface Step { boolean run(BooleanSupplier gate); }

    static final int DELAY = 400;
    final View view;
    final int interval;
    boolean engaged;
    private Inside inside;
    private Step step;
    private int pointer = -1;
    private AtomicBoolean open = new AtomicBoolean(false);
    private final Runnable repeat = this::repeat;

    HoldRepeat(View view) { this(view, 100); }

    HoldRepeat(View view, int interval) {
        this.view = view;
        this.interval = interval;
    }

    void begin(MotionEvent down, Inside inside, Step step) {
        stop();
        this.inside = inside;
        this.step = step;
        pointer = down.getPointerId(down.getActionIndex());
        engaged = true;
        // Each hold has its own gate, so abandoning this one leaves earlier taps' work valid.
        open = new AtomicBoolean(true);
        AtomicBoolean gate = open;
        if (step.run(gate::get)) view.postDelayed(repeat, DELAY);
    }

    private void repeat() {
        if (!engaged || !open.get() || step == null) return;
        AtomicBoolean gate = open;
        if (step.run(gate::get)) view.postDelayed(repeat, interval);
    }

    /**
     * Returns false when no hold owns the gesture; otherwise the event is consumed.
     */
    boolean touch(MotionEvent event) {
        if (!engaged) return false;
        int action = event.getActionMasked(), index = event.findPointerIndex(pointer);
        if (action == MotionEvent.ACTION_MOVE) {
            if (index < 0 || !inside.test(event.getX(index), event.getY(index))) abandon();
        } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) {
            abandon();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
                && event.getPointerId(event.getActionIndex()) == pointer) {
            stop();
            engaged = false;
        }
        return true;
    }

    void abandon() {
        open.set(false);
        stop();
        engaged = false;
    }

    /** Ends the repeats; work already handed out keeps its gate. */
    void stop() {
        view.removeCallbacks(repeat);
    }
}
