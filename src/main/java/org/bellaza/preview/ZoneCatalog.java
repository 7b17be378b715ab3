/*
 * Zone names as the player sees them, with the map facts of ZoneMap. Zones this preview cannot
 * load still have a name when events or drops mention them.
 */
package org.bellaza.preview;

import java.util.Map;

final class ZoneCatalog {
    private static final Map<Integer, String> NAMES = Map.of(
            1, "Karus Castle",
            2, "El Morad Castle",
            21, "Moradon",
            55, "Forgotten Temple",
            71, "Battlefield",
            84, "Border Defense War",
            85, "Chaos",
            86, "Under the Castle",
            87, "Juraid Mountain");

    static boolean supported(int zone) { return ZoneMap.supported(zone); }

    static String map(int zone) { return ZoneMap.map(zone); }

    static int extent(int zone) { return ZoneMap.extent(zone); }

    /** Unknown zones read "Zone <id>". */
    static String name(int zone) { return NAMES.getOrDefault(zone, "Zone " + zone); }
}
