/*
 * Party voice on the world screen. Talking needs the microphone, asked for under REQUEST; the
 * answer comes back through permissionResult. Pausing the world stops talking, and leaving the
 * screen (background) also stops listening, so no voice is sent or played while the game is not
 * in view.
 */
package org.bellaza.preview;

import android.content.pm.PackageManager;

final class PartyVoiceAudio {
    static final int REQUEST = 4107;
    private static volatile boolean microphone, talking, listening;

    static void pause() { talking = false; }

    static void background() { talking = false; listening = false; }

    /** Any other request is not the microphone's; an empty answer (a dismissed prompt) is a refusal. */
    static void permissionResult(int request, int[] grants) {
        if (request != REQUEST) return;
        microphone = grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED;
        if (!microphone) talking = false;
    }
}
