/*
 * Music and sound effects for the login and world scenes. scene names what is playing: "intro",
 * "selection", "world" or "" for nothing. One looping MediaPlayer plays the scene's track from
 * live/music/ (a world zone without its own zone-<id>.wav plays world.wav), and a SoundPool plays
 * short effects from live/sounds/. Volumes come from the "media-graphics" preferences that
 * SettingsPane writes: mute, music (0..100, default 50) and effects (0..100, default 80), times
 * duck, which drops to 0.2 while another app ducks this one. Sound plays only in the foreground
 * while audio focus is held. NpcAudio and SkillAudio read the same state (context, scene,
 * foreground, focused, duck, released) for their own effects. After close nothing plays again.
 */
package org.bellaza.preview;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

final class GameAudio {
    final Context context;
    String scene = "";
    boolean foreground, focused, released;
    float duck = 1f;
    private final AudioManager manager;
    private final AudioManager.OnAudioFocusChangeListener focus = this::focusChanged;
    private final AudioAttributes attributes = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    private final SoundPool effects = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
    /**
     * Sample ids by effect name; 0 records an effect that could not be loaded.
     */
    private final Map<String, Integer> samples = new HashMap<>();
    MediaPlayer player;
    String track = "";

    GameAudio(Context context) {
        this.context = context;
        manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        effects.setOnLoadCompleteListener((pool, sample, status) -> { if (status == 0 && audible()) play(sample); });
    }

    /**
     * Coming to the foreground asks for audio focus; leaving it pauses the music and gives focus
     * back.
     */
    @SuppressWarnings("deprecation")
    void foreground(boolean shown) {
        if (released) return;
        foreground = shown;
        if (manager == null) focused = shown;
        else if (shown) focused = manager.requestAudioFocus(focus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
            == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        else {
            manager.abandonAudioFocus(focus);
            focused = false;
        }
        apply();
    }

    void focusChanged(int change) {
        focused = change == AudioManager.AUDIOFOCUS_GAIN || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
        duck = change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ? 0.2f : 1f;
        apply();
    }

    /**
     * 0 when muted; music 50 with duck 1 gives 0.5.
     */
    float volume(String key, int fallback) {
        SharedPreferences prefs = context.getSharedPreferences("media-graphics", Context.MODE_PRIVATE);
        return prefs.getBoolean("mute", false) ? 0f : Math.max(0, Math.min(100, prefs.getInt(key, fallback))) / 100f * duck;
    }

    boolean audible() { return !released && foreground && focused; }

    /**
     * Reapplies the stored volumes: the music plays while audible and not silent, and pauses
     * otherwise.
     */
    void apply() {
        if (player == null) return;
        float volume = volume("music", 50);
        player.setVolume(volume, volume);
        if (audible() && volume > 0) { if (!player.isPlaying()) player.start(); }
        else if (player.isPlaying()) player.pause();
    }

    void intro() { play("intro", "live/music/intro.wav"); }

    void selection() { play("selection", "live/music/selection.wav"); }

    void world(int zone) { play("world", "live/music/zone-" + zone + ".wav", "live/music/world.wav"); }

    /**
     * The first track that opens becomes the scene's music; asking again for the track already
     * loaded only reapplies the volume.
     */
    void play(String name, String... tracks) {
        if (released) return;
        scene = name;
        for (String asset : tracks) {
            if (player != null && asset.equals(track)) { apply(); return; }
            MediaPlayer next = null;
            try {
                File file = copy(asset, "music-" + name + ".wav");
                stopPlayer();
                next = new MediaPlayer();
                next.setAudioAttributes(attributes);
                next.setDataSource(file.getPath());
                next.setLooping(true);
                next.prepare();
                player = next;
                track = asset;
                apply();
                return;
            } catch (IOException | RuntimeException e) {
                if (next != null) next.release();
                Log.w("OpenKO", "Music unavailable: " + asset);
            }
        }
    }

    void stopTracks() {
        stopPlayer();
        scene = "";
    }

    private void stopPlayer() {
        if (player != null) player.release();
        player = null;
        track = "";
    }

    /**
     * The character turning on the selection screen.
     */
    void rotate() { effect("rotate"); }

    void effect(String name) {
        if (!audible()) return;
        Integer sample = samples.get(name);
        if (sample == null) {
            try {
                sample = effects.load(copy("live/sounds/" + name + ".wav", "effect-" + name + ".wav").getPath(), 1);
            } catch (IOException e) {
                Log.w("OpenKO", "Sound unavailable: " + name);
                sample = 0;
            }
            samples.put(name, sample);
            return;
        }
        if (sample != 0) play(sample);
    }

    /** Plays a loaded sample at the effects volume. */
    private void play(int sample) {
        float volume = volume("effects", 80);
        if (volume > 0) effects.play(sample, volume, volume, 1, 0, 1f);
    }

    /**
     * The players read from a file path, so the asset is copied into the cache first.
     */
    File copy(String asset, String name) throws IOException {
        File out = new File(context.getCacheDir(), name);
        try (InputStream in = PatchAssets.open(context, asset); FileOutputStream fs = new FileOutputStream(out)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) fs.write(buffer, 0, n);
        }
        return out;
    }

    @SuppressWarnings("deprecation")
    void close() {
        if (released) return;
        released = true;
        stopPlayer();
        scene = "";
        effects.release();
        if (manager != null) manager.abandonAudioFocus(focus);
        focused = false;
    }
}
