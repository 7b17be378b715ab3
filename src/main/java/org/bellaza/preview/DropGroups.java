/*
 * Drop groups: a drop row whose id is below 100,000,000 names a group of items, one of which
 * drops. live/drop-groups.tsv lists each group id followed by its member item ids. A table that
 * cannot be read leaves every group without members.
 */
package org.bellaza.preview;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class DropGroups {
    final Map<Long, List<Long>> groups = new HashMap<>();

    DropGroups(CombatCatalog.Source source) {
        try {
            for (String[] f : CombatCatalog.read(source.open("live/drop-groups.tsv"))) {
                List<Long> members = new ArrayList<>();
                for (int i = 1; i < f.length; i++) if (!f[i].isEmpty()) members.add(Long.parseLong(f[i]));
                groups.put(Long.parseLong(f[0]), Collections.unmodifiableList(members));
            }
        } catch (IOException | RuntimeException ex) {
            Log.w("OpenKO", "Drop groups unavailable", ex);
            groups.clear();
        }
    }

    /**
     * The drop rows of monster proto with each group row given its members; item rows are kept
     * as they are, in order.
     */
    List<TargetInspection.Drop> expand(List<TargetInspection.Drop> drops, int proto) {
        List<TargetInspection.Drop> result = new ArrayList<>(drops.size());
        for (TargetInspection.Drop drop : drops)
            result.add(drop.group() ? new TargetInspection.Drop(drop.id, drop.percent,
                    groups.getOrDefault(drop.id, Collections.emptyList())) : drop);
        return result;
    }
}
