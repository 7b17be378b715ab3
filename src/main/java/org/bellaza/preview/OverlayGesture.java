/*
 * Splits the touches on a full-screen HUD dialog between the dialog and the game under it. A
 * pointer that goes down where the test accepts its design position (1024 units wide, the height
 * following the view's aspect but never under 576) belongs to the game until it goes up: its
 * events reach NativeWorld.overlayTouch (the MotionEvent action, the acting pointer id, the ids of
 * the game's pointers and their x, y pixel pairs, the event time in seconds) instead of the view.
 * split returns a new event with only the view's pointers, which the caller recycles, or null
 * when the event carries nothing for the view. cancel ends the game's pointers with a cancel.
 */
package org.bellaza.preview;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class OverlayGesture {
    interface Test { boolean test(float x, float y); }

    /** The game's pointers by id, with their last pixel positions. */
    private final Map<Integer, float[]> game = new LinkedHashMap<>();
    private double time;

    MotionEvent split(MotionEvent event, View view, Test test) {
        int action = event.getActionMasked(), acting = event.getPointerId(event.getActionIndex());
        time = event.getEventTime() / 1000.0;
        if (action == MotionEvent.ACTION_DOWN) cancel();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            int index = event.getActionIndex();
            float width = Math.max(1, view.getWidth()), height = Math.max(1, view.getHeight());
            float design = Math.max(576, height * 1024f / width);
            if (test.test(event.getX(index) * 1024f / width, event.getY(index) * design / height)) {
                game.put(acting, null);
                follow(event);
                send(game.size() == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN, acting);
                return null;
            }
        }
        boolean gameActs = game.containsKey(acting);
        List<Integer> own = new ArrayList<>();
        for (int i = 0; i < event.getPointerCount(); i++)
            if (!game.containsKey(event.getPointerId(i))) own.add(i);
        if (!game.isEmpty()) {
            follow(event);
            if (action == MotionEvent.ACTION_MOVE) send(MotionEvent.ACTION_MOVE, acting);
            else if (action == MotionEvent.ACTION_CANCEL) cancel();
            else if (gameActs && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)) {
                send(game.size() == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP, acting);
                game.remove(acting);
            }
        }
        if (own.isEmpty() || gameActs && action != MotionEvent.ACTION_MOVE
                && action != MotionEvent.ACTION_CANCEL) return null;
        if (own.size() == event.getPointerCount()) return MotionEvent.obtain(event);
        int ownAction = action;
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            int position = own.indexOf(event.getActionIndex());
            boolean down = action == MotionEvent.ACTION_POINTER_DOWN;
            ownAction = own.size() == 1 ? (down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP)
                    : (down ? MotionEvent.ACTION_POINTER_DOWN : MotionEvent.ACTION_POINTER_UP)
                    | position << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        }
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[own.size()];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[own.size()];
        for (int i = 0; i < own.size(); i++) {
            properties[i] = new MotionEvent.PointerProperties();
            coords[i] = new MotionEvent.PointerCoords();
            event.getPointerProperties(own.get(i), properties[i]);
            event.getPointerCoords(own.get(i), coords[i]);
        }
        return MotionEvent.obtain(event.getDownTime(), event.getEventTime(), ownAction, own.size(),
                properties, coords, event.getMetaState(), event.getButtonState(),
                event.getXPrecision(), event.getYPrecision(), event.getDeviceId(),
                event.getEdgeFlags(), event.getSource(), event.getFlags());
    }

    private void follow(MotionEvent event) {
        for (int i = 0; i < event.getPointerCount(); i++)
            if (game.containsKey(event.getPointerId(i)))
                game.put(event.getPointerId(i), new float[]{event.getX(i), event.getY(i)});
    }

    private void send(int kind, int pointer) {
        int[] ids = new int[game.size()];
        float[] numbers = new float[game.size() * 2];
        int i = 0;
        for (Map.Entry<Integer, float[]> entry : game.entrySet()) {
            ids[i] = entry.getKey();
            float[] at = entry.getValue() == null ? new float[2] : entry.getValue();
            numbers[i * 2] = at[0];
            numbers[i++ * 2 + 1] = at[1];
        }
        NativeWorld.overlayTouch(kind, pointer, ids, numbers, time);
    }

    void cancel() {
        if (!game.isEmpty()) send(MotionEvent.ACTION_CANCEL, -1);
        game.clear();
    }
}
