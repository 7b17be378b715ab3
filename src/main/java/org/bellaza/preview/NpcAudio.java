/*
 * Plays positional NPC sound effects through one SoundPool of at most six streams. The constructor
 * loads a sound table per look and a length per asset. Each frame, update() keeps the NPCs within
 * RANGE of the listener and voices only the two nearest per look. It also restarts or fades
 * playing streams and schedules footsteps and breathing. play() may start a sound at once or, for
 * a sample still loading, park the start in waiting until the load listener runs it. clear() bumps
 * generation so that posted events and parked starts from before it do nothing.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class NpcAudio {
    /**
     * Hearing cutoff in world units. NPCs at or beyond it are dropped, and volume falls linearly
     * to zero as distance nears it.
     */
    static final float RANGE = 18f;
    final GameAudio owner;
    final Handler ui = new Handler(Looper.getMainLooper());
    final SoundPool pool = new SoundPool.Builder()
            .setMaxStreams(6)
            .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()).build();
    /**
     * Maps a look to its asset paths by slot. Slot 0 is footsteps, slot 7 is breathing, and "-"
     * marks an empty slot.
     */
    final Map<Integer, String[]> catalog = new HashMap<>();
    /**
     * Caches the SoundPool sample id per asset path. A stored 0 records a failed copy, so that
     * asset is never retried.
     */
    final Map<String, Integer> loaded = new HashMap<>();
    final Map<String, Integer> durations = new HashMap<>();
    final Set<Integer> ready = new HashSet<>();
    final Set<Integer> selected = new HashSet<>();
    final Map<Integer, Actor> actors = new HashMap<>();
    /**
     * Holds one pending start per sample, so a later request for the same loading sample replaces
     * the earlier one.
     */
    final Map<Integer, Runnable> waiting = new HashMap<>();
    /**
     * Holds at most one playing stream per NPC id, each with its expected end time.
     */
    final Map<Integer, Voice> voices = new HashMap<>();
    boolean closed;
    /**
     * Captured by deferred work and compared again when it runs, so anything queued before the
     * last clear() is ignored.
     */
    long generation;
    int played;

    NpcAudio(GameAudio owner) throws IOException {
        this.owner = owner;
        for (String[] row : CombatCatalog.read(PatchAssets.open(owner.context,
                "live/npc-sounds.tsv"))) {
            // Column 0 is the look id and the rest are slot assets. A non-numeric id throws
            // NumberFormatException out of the constructor.
            catalog.put(Integer.parseInt(row[0]),
                    Arrays.copyOfRange(row, 1, row.length));
        }
        for (String[] row : CombatCatalog.read(PatchAssets.open(
                owner.context, "live/npc-sound-durations.tsv"))) {
            durations.put(row[0], Integer.parseInt(row[1]));
        }
        pool.setOnLoadCompleteListener((p, sample, status) -> {
            if (closed) return;
            // A failed load never marks the sample ready, so its waiting start is never run.
            if (status == 0) {
                ready.add(sample);
                Runnable run = waiting.remove(sample);
                if (run != null) run.run();
            }
        });
    }

    int load(String asset) {
        // A "-" slot yields 0, which play() treats as no sound.
        if (asset.equals("-")) return 0;
        Integer existing = loaded.get(asset);
        if (existing != null) return existing;
        try {
            // SoundPool loads from a file path here, so the asset is copied into the cache first.
            // The name comes from the path's hash, for example hashCode 255 gives npc-ff.ogg.
            File out = new File(owner.context.getCacheDir(),
                    "npc-" + Integer.toHexString(asset.hashCode()) + ".ogg");
            try (InputStream in = PatchAssets.open(owner.context, asset);
                    FileOutputStream fs = new FileOutputStream(out)) {
                byte[] buffer = new byte[8192]; int n;
                while ((n = in.read(buffer)) > 0) fs.write(buffer, 0, n);
            }
            // The returned id is cached at once, but the sample is only playable after the load
            // listener adds it to ready.
            int id = pool.load(out.getPath(), 1);
            loaded.put(asset, id);
            return id;
        } catch (IOException ex) {
            Log.w("OpenKO", "NPC sound unavailable: " + asset);
            loaded.put(asset, 0);
            return 0;
        }
    }

    Set<Integer> audible() { return new HashSet<>(selected); }
    boolean enabled() {
        // Sound plays only in the "world" scene, while focused and in the foreground, and never
        // after close or owner release.
        return !closed && !owner.released && owner.focused && owner.foreground
                && owner.scene.equals("world");
    }
    float volume(Actor actor) {
        SharedPreferences p = owner.context.getSharedPreferences(
                "media-graphics", Context.MODE_PRIVATE);
        if (!enabled() || p.getBoolean("mute", false)) return 0f;
        // Example: effects 80, duck 1, distance 9: 0.8 × 1 × 0.65 × (1 − 9/18) = 0.26.
        return p.getInt("effects", 80) / 100f * owner.duck * 0.65f
                * Math.max(0f, 1f - actor.distance / RANGE);
    }

    void update(WorldSession.Snapshot snap, float sx, float sy) {
        if (closed) return;
        long now = SystemClock.uptimeMillis();
        Set<Integer> visible = new HashSet<>();
        // Eight floats per NPC: id, look, x, y, ..., index 7 drives footsteps.
        for (int i = 0; i + 7 < snap.npcs.length; i += 8) {
            int id = (int) snap.npcs[i]; int look = (int) snap.npcs[i + 1];
            float distance = (float) Math.hypot(
                    snap.npcs[i + 2] - sx, snap.npcs[i + 3] - sy);
            if (distance >= RANGE) continue;
            visible.add(id);
            Actor actor = actors.get(id);
            // A changed look counts as a new actor, which resets its step and breath timers.
            if (actor == null || actor.look != look) {
                actor = new Actor();
                actor.look = look;
                // The id-based offset staggers first breaths so that NPCs arriving together do not
                // breathe in unison.
                actor.nextBreath = now + 4000 + id % 3000;
                actors.put(id, actor);
            }
            actor.seen = now; actor.distance = distance;
        }
        // Forgets actors that are out of range or absent from this snapshot.
        actors.keySet().retainAll(visible);
        selected.clear();
        Map<Integer, Integer> lookCount = new HashMap<>();
        List<Integer> ids = new ArrayList<>(actors.keySet());
        ids.sort((a, b) -> {
            int c = Float.compare(actors.get(a).distance,
                    actors.get(b).distance);
            // Ties on distance are broken by id, so the same NPCs are chosen every frame.
            return c == 0 ? Integer.compare(a, b) : c;
        });
        // At most two nearest actors per look are voiced.
        for (int id : ids) {
            int look = actors.get(id).look;
            int count = lookCount.getOrDefault(look, 0);
            // Example: three NPCs of look 5 at distances 3, 4 and 6 leave only the first two
            // selected.
            if (count < 2) { selected.add(id); lookCount.put(look, count + 1); }
        }
        Iterator<Map.Entry<Integer, Voice>> stop = voices.entrySet().iterator();
        while (stop.hasNext()) {
            Map.Entry<Integer, Voice> entry = stop.next();
            Actor actor = actors.get(entry.getKey());
            // A stream is stopped once its time is up, its NPC is deselected or gone, or its
            // volume reaches zero. Otherwise its volume follows the new distance.
            if (entry.getValue().end <= now
                    || !selected.contains(entry.getKey())
                    || actor == null || volume(actor) <= 0f) {
                pool.stop(entry.getValue().stream); stop.remove();
            } else {
                pool.setVolume(entry.getValue().stream, volume(actor),
                        volume(actor));
            }
        }
        for (int i = 0; i + 7 < snap.npcs.length; i += 8) {
            int id = (int) snap.npcs[i];
            if (!selected.contains(id)) continue;
            Actor actor = actors.get(id);
            // Index 7 above 0.1 means the NPC moves, and footsteps are spaced at least 550 ms
            // apart.
            if (snap.npcs[i + 7] > 0.1f && now >= actor.nextStep) {
                actor.nextStep = now + 550; play(id, 0);
            }
            if (now >= actor.nextBreath) {
                actor.nextBreath = now + 6000 + id % 4000; play(id, 7);
            }
        }
    }

    void event(int npcId, int slot) {
        // The token lets a clear() that runs before the posted work cancel it.
        long token = generation;
        ui.post(() -> {
            if (!closed && token == generation) play(npcId, slot);
        });
    }

    void play(int id, int slot) {
        Actor actor = actors.get(id);
        // Unselected, silent or unknown NPCs are ignored before any asset is loaded.
        if (actor == null || !selected.contains(id) || !enabled()
                || volume(actor) <= 0f) return;
        String[] row = catalog.get(actor.look);
        if (row == null || slot < 0 || slot >= row.length) return;
        String asset = row[slot]; int sample = load(asset);
        if (sample == 0) return;
        // The start can run later from the load listener, so it re-checks state against the moment
        // of the request.
        long created = SystemClock.uptimeMillis(); long token = generation;
        Runnable start = () -> {
            Actor active = actors.get(id);
            // active != actor rejects a start whose NPC changed look or was re-created meanwhile.
            // Starts more than 400 ms late are dropped as stale.
            if (closed || token != generation || active != actor
                    || !selected.contains(id) || volume(actor) <= 0f
                    || SystemClock.uptimeMillis() - created > 400) return;
            Voice occupied = voices.get(id);
            if (occupied != null) {
                // Footsteps and breathing never interrupt a playing voice.
                if (slot == 0 || slot == 7) return;
                // Any other slot replaces the NPC's current voice.
                pool.stop(occupied.stream); voices.remove(id);
            }
            // Matches the pool's six-stream limit, so a new voice never makes SoundPool evict one.
            if (voices.size() >= 6) return;
            int stream = pool.play(sample, volume(actor), volume(actor),
                    1, 0, 1f);
            if (stream != 0) {
                Voice voice = new Voice(); voice.stream = stream;
                voice.end = SystemClock.uptimeMillis()
                        + durations.getOrDefault(asset, 1500);
                voices.put(id, voice); played++;
            }
        };
        if (ready.contains(sample)) start.run(); else waiting.put(sample, start);
    }

    void clear() {
        // Bumping generation first invalidates posted events and any starts already parked in
        // waiting.
        generation++; actors.clear(); selected.clear(); waiting.clear();
        for (Voice voice : voices.values()) pool.stop(voice.stream);
        voices.clear();
    }

    void close() {
        // Repeat calls return early, so the pool is released only once. Removing handler callbacks
        // drops events not yet run.
        if (closed) return; closed = true; clear();
        ui.removeCallbacksAndMessages(null); pool.release();
    }

    static final class Actor {
        int look; long seen, nextStep, nextBreath; float distance;
    }

    static final class Voice {
        int stream; long end;
    }
}
