/*
 * Warp gates and zone changes. A gate is opened with its NPC id (0x4B 01) and answered with the
 * list of its warps (0x4B); choosing one sends 0x4B 02. A zone change (0x27 03) moves the player,
 * bumps revision and starts phase 1: the screen loads the zone and calls zoneLoaded, which moves to
 * phase 2 and acknowledges; the server's 0x27 02 then ends it at phase 0. While phase is not 0 no
 * movement, combat or NPC work is sent, and after deadline the session gives up. reuseMap is true
 * when the change stays in the same zone (a camp change), so the scene is rebuilt without a load.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Warp gate list and the phases of a zone change. */
final class ZoneTransfer {
    static final long LOAD_NANOS = 60_000_000_000L;

    static final class Warp {
        final int id, zone; final String name;
        Warp(int id, int zone, String name) { this.id = id; this.zone = zone; this.name = name; }
    }

    /** 0 none, 1 loading the new zone, 2 load acknowledged and waiting for the server. */
    volatile int phase;
    volatile int revision;
    volatile long deadline;
    volatile boolean reuseMap;
    /** The gate whose list is shown, or -1. */
    volatile int gate = -1;
    volatile List<Warp> warps = Collections.emptyList();
    volatile String notice = "";

    /** 0x4B 01, u32 gate NPC id. */
    static byte[] open(int gate) { return new KoConnection.Writer().u8(0x4B).u8(1).u32(gate).toByteArray(); }
    /** 0x4B 02, u32 gate NPC id, u16 warp id. */
    static byte[] select(int gate, int warp) { return new KoConnection.Writer().u8(0x4B).u8(2).u32(gate).u16(warp).toByteArray(); }

    /**
     * 0x4B from the server: u8 result; result 1 carries u16 count and per warp u16 id, u16 zone and
     * a name (u16 length). Any other result keeps the list and sets the notice.
     */
    void list(KoConnection.Reader reader) throws IOException {
        int result = reader.u8();
        if (result != 1) { reader.end(); notice = "Geçit kullanılamıyor (kod " + result + ")"; return; }
        int count = reader.u16();
        if (count > 64) throw new IOException("Geçit listesi çok büyük.");
        List<Warp> next = new ArrayList<>();
        for (int index = 0; index < count; index++)
            next.add(new Warp(reader.u16(), reader.u16(), WireNames.display(reader.string(64))));
        reader.end();
        warps = Collections.unmodifiableList(next);
        notice = next.isEmpty() ? "Bu geçitten gidilecek yer yok" : "";
    }

    /** 0x27 03 from the server: u16 zone, u16 x, u16 z, i16 y (tenths). Starts phase 1. */
    void teleport(KoConnection.Reader reader, WorldSession.Snapshot current) throws IOException {
        int zone = reader.u16();
        float x = reader.u16() / 10f, z = reader.u16() / 10f, y = (short) reader.u16() / 10f;
        reader.end();
        reuseMap = zone == current.zone;
        current.zone = zone; current.x = x; current.z = z; current.y = y;
        current.positionRevision++;
        gate = -1; warps = Collections.emptyList(); notice = "";
        deadline = System.nanoTime() + LOAD_NANOS;
        revision++;
        phase = 1;
    }
}
