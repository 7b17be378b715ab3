/*
 * The character scene of selection and creation. The renderer draws it; show hands it the
 * character on the throne through NativeWorld.appearancePreview: the draft while one is being
 * created, else the selected slot's character with its gear, or actor type 0 for an empty slot.
 * The three slots stand 120 degrees apart around the throne, so the selection turns the scene.
 * Every show is reported once to the listener, through a SceneBridge.Watch: "" when the renderer
 * has drawn it, or the renderer's failure text. beginEnter fades the scene to black over ENTER_MS
 * and then runs its action once. After dispose nothing is reported and no action runs.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;

import java.util.function.Consumer;

final class ThroneView extends View {
    static final long ENTER_MS = 600;
    private final Consumer<String> loaded;
    private SceneBridge.Watch watch;
    private KoConnection.Characters characters;
    private int selection;
    private CharacterDraft draft;
    private Runnable entering;
    private long enterStart;
    private float fade;
    private boolean disposed;

    ThroneView(Activity activity, Consumer<String> loaded) {
        super(activity);
        setTag("throne-scene");
        this.loaded = loaded;
    }

    void show(KoConnection.Characters characters, int selection, CharacterDraft draft) {
        if (disposed) return;
        this.characters = characters;
        this.selection = selection;
        this.draft = draft;
        fade = 0;
        invalidate();
        send();
        if (watch != null) watch.stop();
        watch = new SceneBridge.Watch(this, loaded);
    }

    /**
     * Waits for a size; onSizeChanged sends again once the view has one.
     */
    private void send() {
        if (characters == null || selection < 0 || selection >= characters.slots.size()
                || getWidth() <= 0 || getHeight() <= 0) return;
        KoConnection.CharacterInfo slot = characters.slots.get(selection);
        int[] equipment = new int[slot.items.length];
        int rotation = selection * 120;
        if (draft != null) {
            NativeWorld.appearancePreview(draft.race, draft.face, draft.hair, equipment, getWidth(), getHeight(), rotation);
        } else if (slot.name.isEmpty()) {
            NativeWorld.appearancePreview(0, 0, 0, equipment, getWidth(), getHeight(), rotation);
        } else {
            for (int i = 0; i < equipment.length; i++) equipment[i] = (int) slot.items[i];
            NativeWorld.appearancePreview(slot.race, slot.face, (int) (slot.hair & 0xffL), equipment,
                    getWidth(), getHeight(), rotation);
        }
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (!disposed) send();
    }

    /**
     * A second call while the fade runs is ignored.
     */
    void beginEnter(Runnable complete) {
        if (disposed || entering != null) return;
        entering = complete;
        enterStart = SystemClock.uptimeMillis();
        postOnAnimation(enter);
    }

    private final Runnable enter = new Runnable() {
        @Override public void run() {
            if (disposed || entering == null) return;
            fade = Math.min(1f, (SystemClock.uptimeMillis() - enterStart) / (float) ENTER_MS);
            invalidate();
            if (fade < 1f) {
                postOnAnimation(this);
                return;
            }
            Runnable complete = entering;
            entering = null;
            complete.run();
        }
    };

    @Override protected void onDraw(Canvas canvas) {
        if (fade > 0) canvas.drawColor(Color.argb(Math.round(fade * 255), 0, 0, 0));
    }

    void dispose() {
        disposed = true;
        entering = null;
        if (watch != null) watch.stop();
        removeCallbacks(enter);
    }
}
