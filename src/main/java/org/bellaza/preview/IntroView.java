/*
 * The intro scene behind the launcher, the account login and the server list. The renderer draws
 * the scene itself; this view marks where it shows and reports once, through a SceneBridge.Watch,
 * whether the scene loaded: true once the renderer has drawn it, false with the renderer's failure
 * (which is logged). The intro's music is the caller's to start once the scene is revealed, so the
 * GameAudio it is given is not played from here. dispose ends the watch; nothing is reported after
 * it.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import java.util.function.Consumer;

final class IntroView extends View {
    private final SceneBridge.Watch watch;

    IntroView(Activity activity, GameAudio audio, Consumer<Boolean> loaded) {
        super(activity);
        setTag("intro-scene");
        watch = new SceneBridge.Watch(this, failure -> {
            if (!failure.isEmpty()) Log.e("OpenKOPreview", "INTRO_FAILED " + failure);
            loaded.accept(failure.isEmpty());
        });
    }

    void dispose() {
        watch.stop();
    }
}
