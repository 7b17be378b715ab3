/*
 * Plays positional game sound effects through one SoundPool with 16 streams, driven by effect ids
 * from the native world and from callers. The constructor loads clip tables, copies each clip to
 * the cache and queues it for decoding, and the load listener marks decoded ids as ready. A
 * self-reposting tick on the main looper drains native action sounds, paces footsteps, drops
 * finished voices and re-gains every playing voice from current positions. Callers use trigger or
 * cue, which hand work to start on the main thread; clear bumps a generation counter so queued
 * starts from before it are dropped.
 */
package org.bellaza.preview;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class SkillAudio {
    final GameAudio owner;
    final Handler ui = new Handler(Looper.getMainLooper());
    final SoundPool pool = new SoundPool.Builder().setMaxStreams(16).setAudioAttributes(
            new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
    /**
     * Counts how often each fx has started playing, alongside the played total and the last*
     * fields set on each play.
     */
    final Map<Integer, Integer> playCounts = new HashMap<>();
    /**
     * Keyed by an item id rounded down to a multiple of 1000, giving the fx for that weapon group.
     */
    final Map<Long, Integer> weapons = new HashMap<>();
    /**
     * Several fx ids may share one Clip; sounds holds each clip once by sound id so its file is
     * copied and loaded only once.
     */
    final Map<Integer, Clip> effects = new HashMap<>();
    final Map<Integer, Clip> sounds = new HashMap<>();
    /**
     * SoundPool ids whose decode finished with status 0; start waits until its clip's id is in
     * this set.
     */
    final Set<Integer> ready = new HashSet<>();
    /**
     * Voices still considered playing, removed by prune once their clip duration has passed, or
     * all at once when sound is disabled or cleared.
     */
    final List<Voice> voices = new ArrayList<>();
    volatile WorldSession.Snapshot state;
    /**
     * Actors numbered 10000 or more are silent unless listed here, both when starting and while
     * playing.
     */
    Set<Integer> audibleNpcs = new HashSet<>();
    CombatCatalog catalog;
    float stepX;
    float stepZ;
    long stepAt;
    /**
     * Incremented by clear; work captured with an older value is discarded in start.
     */
    volatile long generation;
    boolean stepInitialized;
    int loadFailures;
    int lastFx;
    int lastActor;
    float lastVolume;
    int played;
    boolean closed;
    /**
     * Runs about every 16 ms while the owner is in the foreground and every 250 ms otherwise,
     * reposting itself until closed.
     */
    final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (closed) return;
            if (owner.foreground) {
                // Each action sound is four floats: actor, fx, x, z.
                float[] actions = NativeWorld.actionSounds();
                // The `i + 3` bound ignores a trailing incomplete group; note trigger takes fx
                // before actor, the reverse of the array order.
                for (int i = 0; i + 3 < actions.length; i += 4)
                    trigger((int) actions[i + 1], (int) actions[i], actions[i + 2], actions[i + 3]);
                footsteps();
                prune();
                // When sound is disabled, every stream is stopped rather than muted, so nothing
                // resumes when it is enabled again.
                if (!enabled()) {
                    for (Voice voice : voices) pool.stop(voice.stream);
                    voices.clear();
                } else {
                    for (Voice voice : voices) {
                        // Actor -1 follows the local player, other non-negative actors follow
                        // their geometry, and negative actors keep their stored position.
                        float[] position = voice.actor == -1 ? NativeWorld.position()
                                : voice.actor >= 0 ? NativeWorld.geometry(voice.actor) : null;
                        if (position != null && position.length >= 2) {
                            voice.x = position[0];
                            voice.z = position[1];
                        }
                        float gain = voice.actor >= 10000 && !audibleNpcs.contains(voice.actor)
                                ? 0f : gain(voice.clip, voice.x, voice.z);
                        pool.setVolume(voice.stream, gain, gain);
                    }
                }
                ui.postDelayed(this, 16);
            } else ui.postDelayed(this, 250);
        }
    };

    /**
     * type 0 disables distance falloff in gain, limit caps concurrent voices of the same sound and
     * duration is the play time in milliseconds used to expire a voice.
     */
    static final class Clip { int sound, pool, type, limit, duration; String path; }
    static final class Voice { int stream, actor, fx; float x, z; Clip clip; long end; }

    SkillAudio(GameAudio owner) throws IOException {
        this.owner = owner;
        // A failed decode is only counted and logged, so fx mapped to that clip stay not ready and
        // their starts keep retrying until the 400 ms age limit drops them.
        pool.setOnLoadCompleteListener((loaded, id, status) -> {
            if (closed) return;
            if (status == 0) ready.add(id);
            else { loadFailures++; Log.w("OpenKO", "Skill audio decode failed: " + id); }
        });
        // Each row reads as fx, sound, type, limit, duration, asset path; a malformed number
        // throws out of the constructor.
        List<String[]> clips = new ArrayList<>(CombatCatalog.read(PatchAssets.open(owner.context, "live/skill-sounds.tsv")));
        clips.addAll(CombatCatalog.read(PatchAssets.open(owner.context, "live/gameplay-sounds.tsv")));
        for (String[] row : clips) {
            int fx = Integer.parseInt(row[0]), sound = Integer.parseInt(row[1]);
            Clip clip = sounds.get(sound);
            if (clip == null) {
                clip = new Clip();
                clip.sound = sound;
                clip.type = Integer.parseInt(row[2]);
                clip.limit = Integer.parseInt(row[3]);
                clip.duration = Integer.parseInt(row[4]);
                clip.path = row[5];
                // SoundPool loads from a file path, so each asset is first copied to a cache file
                // named by its sound id.
                File file = new File(owner.context.getCacheDir(), "skill-sound-" + sound + ".ogg");
                try (InputStream input = PatchAssets.open(owner.context, clip.path);
                     OutputStream output = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = input.read(buffer)) != -1; ) output.write(buffer, 0, n);
                }
                clip.pool = pool.load(file.getPath(), 1);
                sounds.put(sound, clip);
            }
            effects.put(fx, clip);
        }
        // Weapon rows map a rounded item id to an fx.
        for (String[] row : CombatCatalog.read(PatchAssets.open(owner.context, "live/weapon-sounds.tsv")))
            weapons.put(Long.parseLong(row[0]), Integer.parseInt(row[1]));
        // Starts the tick loop; clear and close manage it afterwards.
        ui.post(tick);
    }

    /**
     * Returns 0 for actors 10000 and above, for no keys, or when the first key is outside 0x33 to
     * 0x96. The main weapon comes from slot 6 and the offhand from slot 8, so id 1234567 looks up
     * 1234000 before the offhand is tried; an unlisted player leaves both ids 0.
     */
    int weaponFx(int actor, int[] keys, WorldSession.Snapshot st) {
        if (actor >= 10000 || keys.length == 0) return 0;
        int key = keys[0];
        if (key < 0x33 || key > 0x96) return 0;
        long id = 0, offhand = 0;
        if (actor == -1) {
            id = st.items[6] == null ? 0 : st.items[6].id;
            offhand = st.items[8] == null ? 0 : st.items[8].id;
        } else for (PlayerScene.Player player : st.players)
            if (player.id == actor) { id = player.gear[6]; offhand = player.gear[8]; break; }
        Integer resolved = weapons.get(id / 1000 * 1000);
        return resolved != null ? resolved : weapons.getOrDefault(offhand / 1000 * 1000, 0);
    }

    /**
     * Prefers the kind from catalog.weaponKind and falls back to the item row's kind, or 0.
     * catalog must be non-null; attackFx checks this first.
     */
    int soundKind(long id) {
        int fromClass = catalog.weaponKind(id);
        if (fromClass != 0) return fromClass;
        ItemCatalog.Row item = catalog.items.get(id);
        return item == null ? 0 : item.kind;
    }

    int attackFx(int actor, CombatCatalog.Skill skill) {
        WorldSession.Snapshot st = state;
        // Unlike weaponFx, an actor missing from the player list yields 0 instead of looking up id
        // 0.
        if (st == null || catalog == null || actor >= 10000) return 0;
        long id = 0, offhand = 0;
        int nation = st.nation;
        if (actor == -1) {
            id = st.items[6] == null ? 0 : st.items[6].id;
            offhand = st.items[8] == null ? 0 : st.items[8].id;
        } else {
            boolean known = false;
            for (PlayerScene.Player player : st.players) if (player.id == actor) {
                id = player.gear[6];
                offhand = player.gear[8];
                nation = player.nation;
                known = true;
                break;
            }
            if (!known) return 0;
        }
        // The attack counts as magic when the skill's type is 2 or its v[10] is 2.
        boolean magic = skill != null && (skill.type() == 2 || skill.v[10] == 2);
        return AudioCues.attack(soundKind(id), soundKind(offhand), nation, magic);
    }

    void cue(int fx, int actor) {
        // Mapping this client's own socket id to -1 makes the sound follow the local player's
        // position.
        if (actor >= 0 && state != null && actor == state.socketId) actor = -1;
        // Only other players get fx 12_000_001 replaced by the nation-specific cue; the local
        // player keeps the original id.
        if (actor >= 0 && fx == 12_000_001 && state != null) for (PlayerScene.Player player : state.players)
            if (player.id == actor) { fx = AudioCues.level(player.nation); break; }
        float[] position = actor == -1 ? NativeWorld.position() : NativeWorld.geometry(actor);
        if (position != null && position.length >= 2) trigger(fx, actor, position[0], position[1]);
    }

    void footsteps() {
        float[] pos = NativeWorld.position();
        float[] mode = NativeWorld.motionState();
        long now = SystemClock.uptimeMillis();
        // The first call after creation or clear only records the position, so no step sounds from
        // an unknown earlier position.
        if (!stepInitialized) {
            stepX = pos[0];
            stepZ = pos[1];
            stepInitialized = true;
            return;
        }
        float distance = (float) Math.hypot(pos[0] - stepX, pos[1] - stepZ);
        stepX = pos[0];
        stepZ = pos[1];
        // Resetting stepAt when not walking or running lets the first step after moving again play
        // at once.
        if (!enabled() || state == null || state.hp <= 0 || mode.length < 1
                || (mode[0] != 1 && mode[0] != 2)) { stepAt = 0; return; }
        // Movement under 0.005 or over 2 units since the last tick plays nothing, but the stored
        // position was still updated above.
        if (distance < 0.005f || distance > 2f) return;
        // Running is decided from mode[3] above 3 when present, otherwise from mode[0] being 2;
        // running steps use 12_000_015 every 330 ms and walking steps 12_000_016 every 520 ms.
        boolean run = mode.length > 3 ? mode[3] > 3f : mode[0] == 2;
        if (now < stepAt) return;
        stepAt = now + (run ? 330 : 520);
        trigger(run ? 12_000_015 : 12_000_016, -1, pos[0], pos[1]);
    }

    boolean enabled() {
        return !closed && !owner.released && owner.foreground && owner.focused
                && owner.scene.equals("world");
    }

    /**
     * Full volume within 8 units, fading linearly to silence at 24; e.g. at distance 12 with
     * effects 80 and duck 1 the gain is 0.8 × (24 − 12)/16 = 0.6.
     */
    float gain(Clip clip, float x, float z) {
        if (!enabled()) return 0;
        SharedPreferences prefs = owner.context.getSharedPreferences("media-graphics", Context.MODE_PRIVATE);
        if (prefs.getBoolean("mute", false)) return 0;
        float[] self = NativeWorld.position();
        float distance = clip.type == 0 ? 0 : (float) Math.hypot(self[0] - x, self[1] - z);
        float distanceGain = Math.max(0, Math.min(1, (24f - distance) / 16f));
        return prefs.getInt("effects", 80) / 100f * owner.duck * distanceGain;
    }

    /**
     * The generation and time are captured at the caller, so a later clear or a slow handoff to
     * the main thread can still cancel the event in start.
     */
    void trigger(int fx, int actor, float sourceX, float sourceZ) {
        if (fx <= 0) return;
        long eventGeneration = generation;
        long eventAt = SystemClock.uptimeMillis();
        if (Looper.myLooper() == ui.getLooper())
            start(fx, actor, sourceX, sourceZ, eventGeneration, eventAt);
        else
            ui.post(() -> start(fx, actor, sourceX, sourceZ, eventGeneration, eventAt));
    }

    void start(int fx, int actor, float sourceX, float sourceZ, long eventGeneration, long eventAt) {
        // Drops the event if clear ran since the trigger, the actor is an inaudible NPC, sound is
        // disabled, or the event is more than 400 ms old.
        if (eventGeneration != generation || (actor >= 10000 && !audibleNpcs.contains(actor)) || !enabled()
                || SystemClock.uptimeMillis() - eventAt > 400) return;
        Clip clip = effects.get(fx);
        if (clip == null) return;
        // A clip still decoding is retried every 20 ms, so with the 400 ms age check above at most
        // about twenty retries happen.
        if (!ready.contains(clip.pool)) { ui.postDelayed(
                () -> start(fx, actor, sourceX, sourceZ, eventGeneration, eventAt), 20); return; }
        // The live position of a followed actor takes precedence over the coordinates passed in.
        float[] follow = actor == -1 ? NativeWorld.position() : actor >= 0 ? NativeWorld.geometry(actor) : null;
        float x = follow != null && follow.length >= 2 ? follow[0] : sourceX;
        float z = follow != null && follow.length >= 2 ? follow[1] : sourceZ;
        float gain = gain(clip, x, z);
        if (gain <= 0) return;
        prune();
        int active = 0;
        for (Voice voice : voices) if (voice.clip.sound == clip.sound) active++;
        // Enforces the clip's own concurrency limit and an overall cap of 16, matching the pool's
        // stream count.
        if (active >= clip.limit || voices.size() >= 16) return;
        // Plays once at priority 1, no looping, normal rate; a returned stream id of 0 means the
        // pool refused it.
        int stream = pool.play(clip.pool, gain, gain, 1, 0, 1);
        if (stream == 0) return;
        Voice voice = new Voice();
        voice.stream = stream;
        voice.actor = actor;
        voice.fx = fx;
        voice.x = x;
        voice.z = z;
        voice.clip = clip;
        // SoundPool gives no completion callback, so the table's duration decides when prune
        // forgets the voice.
        voice.end = SystemClock.uptimeMillis() + clip.duration;
        voices.add(voice);
        played++;
        playCounts.put(fx, playCounts.getOrDefault(fx, 0) + 1);
        lastFx = fx;
        lastActor = actor;
        lastVolume = gain;
    }

    /**
     * Only forgets expired voices; streams are not stopped here since their clips have already run
     * out.
     */
    void prune() {
        long now = SystemClock.uptimeMillis();
        voices.removeIf(voice -> voice.end <= now);
    }

    void clear() {
        // Bumping the generation makes every start already queued or retrying discard itself.
        generation++;
        stepInitialized = false;
        stepAt = 0;
        ui.removeCallbacksAndMessages(null);
        for (Voice voice : voices) pool.stop(voice.stream);
        voices.clear();
        // Removing all callbacks also cancels the tick; restart it unless closed.
        if (!closed) ui.post(tick);
    }

    /**
     * closed is set before clear so clear does not repost the tick, and it also makes the load
     * listener and any remaining tick return early; the pool is released last, after every stream
     * is stopped.
     */
    void close() {
        if (closed) return;
        closed = true;
        clear();
        pool.release();
    }
}
