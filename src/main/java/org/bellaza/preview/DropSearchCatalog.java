/*
 * The monsters the drop search can find, the kind 1 rows of live/npcs.tsv (kind, prototype,
 * role, level, zone, name). It is loaded once per process on first use; a table that cannot be
 * read gives no matches and is tried again on the next search.
 */
package org.bellaza.preview;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class DropSearchCatalog {
    static final class Mob {
        final int proto, level, zone;
        final String name;

        Mob(int proto, int level, int zone, String name) {
            this.proto = proto; this.level = level; this.zone = zone; this.name = name;
        }

        /** Example: "Bandicoot Lv 4 · Moradon". */
        String label() { return name + " Lv " + level + " · " + zoneName(zone); }
    }

    private static DropSearchCatalog loaded;
    final List<Mob> mobs;

    DropSearchCatalog(List<Mob> mobs) { this.mobs = mobs; }

    static synchronized DropSearchCatalog get(Context context) {
        if (loaded != null) return loaded;
        List<Mob> mobs = new ArrayList<>();
        try {
            for (String[] f : CombatCatalog.read(PatchAssets.open(context, "live/npcs.tsv")))
                if (f[0].equals("1")) mobs.add(new Mob(Integer.parseInt(f[1]),
                        Integer.parseInt(f[3]), Integer.parseInt(f[4]), f[5]));
        } catch (IOException | RuntimeException ex) {
            Log.w("OpenKO", "Drop search table unavailable", ex);
            return new DropSearchCatalog(Collections.emptyList());
        }
        mobs.sort(Comparator.comparingInt((Mob m) -> m.level).thenComparing(m -> m.name));
        return loaded = new DropSearchCatalog(mobs);
    }

    /** Monsters whose name contains the trimmed text, ignoring case; none below 2 letters. */
    List<Mob> find(String text) {
        String query = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        List<Mob> result = new ArrayList<>();
        if (query.length() < 2) return result;
        for (Mob mob : mobs) if (mob.name.toLowerCase(Locale.ROOT).contains(query)) result.add(mob);
        return result;
    }

    static String zoneName(int zone) { return ZoneCatalog.name(zone); }
}
