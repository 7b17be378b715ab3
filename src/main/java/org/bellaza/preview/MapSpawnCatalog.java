/*
 * Where monsters and NPCs stand on each zone's map, read once from live/map-spawns.tsv (zone,
 * kind, prototype, x, z, name; kind 1 is a monster, 2 an NPC). The map page draws the points of
 * the player's zone and lists one entry per spawn type. A table that cannot be read leaves the
 * map without points.
 */
package org.bellaza.preview;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MapSpawnCatalog {
    static final class Entry {
        final int kind, proto;
        final float x, z;
        final String name;

        Entry(int kind, int proto, float x, float z, String name) {
            this.kind = kind; this.proto = proto; this.x = x; this.z = z; this.name = name;
        }

        /** One key per spawn type: kind and prototype, never negative. */
        int key() { return kind << 16 | proto; }
    }

    final Map<Integer, List<Entry>> zones = new HashMap<>();

    MapSpawnCatalog(Context context) {
        try {
            for (String[] f : CombatCatalog.read(PatchAssets.open(context, "live/map-spawns.tsv")))
                zones.computeIfAbsent(Integer.parseInt(f[0]), zone -> new ArrayList<>())
                        .add(new Entry(Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                                Float.parseFloat(f[3]), Float.parseFloat(f[4]), f[5]));
        } catch (IOException | RuntimeException ex) {
            Log.w("OpenKO", "Map spawns unavailable", ex);
            zones.clear();
        }
    }

    List<Entry> zone(int zone) {
        List<Entry> points = zones.get(zone);
        return points == null ? Collections.emptyList() : Collections.unmodifiableList(points);
    }

    /** The first point of each spawn type that the filters let through, monsters first, by name. */
    static List<Entry> types(List<Entry> points, boolean mobs, boolean npcs) {
        Map<Integer, Entry> types = new LinkedHashMap<>();
        for (Entry point : points)
            if (point.kind == 1 ? mobs : npcs) types.putIfAbsent(point.key(), point);
        List<Entry> result = new ArrayList<>(types.values());
        result.sort(Comparator.comparingInt((Entry e) -> e.kind).thenComparing(e -> e.name));
        return result;
    }
}
