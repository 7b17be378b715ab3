/*
 * The zones whose maps this preview can load: each one's map name (which names its minimap,
 * live/minimap-<map>.png) and its extent, the side of the square map in world units. Positions
 * run from 0 to the extent on both axes.
 */
package org.bellaza.preview;

import java.util.Map;

final class ZoneMap {
    /** Extent of an unsupported zone, as the movement packet assumes by default. */
    static final int DEFAULT_EXTENT = 512;

    private static final Map<Integer, String> MAPS = Map.of(
            21, "14th_oldmoradon", 1, "karus", 2, "elmorad", 71, "battlefield", 84, "bdw", 85, "chaos");
    private static final Map<Integer, Integer> EXTENTS = Map.of(21, 1024, 1, 1024, 2, 1024, 71, 1024,
            84, 1024, 85, 1024);

    static boolean supported(int zone) { return MAPS.containsKey(zone); }

    /** "" for an unsupported zone. */
    static String map(int zone) { return MAPS.getOrDefault(zone, ""); }

    static int extent(int zone) { return EXTENTS.getOrDefault(zone, DEFAULT_EXTENT); }
}
