/*
 * The session side of the Genie, the automatic hunting. The server decides whether the Genie runs
 * and counts its hours; request asks it to start or stop, and the 0x97 sub 1 replies set running.
 * While it runs, every gameplay packet the client sends is wrapped by gameplay into the 0x97 sub 4
 * envelope. The hunting options live on the server: load asks for them, accept stores the reply,
 * and options(Options) keeps a new set that tick saves with the next frame. Other players' Genie
 * flags reach the scene through actor. All methods synchronize on this object; running is
 * volatile so that send paths can read it without the lock.
 */
package org.bellaza.preview;

import java.io.IOException;

/** Genie start/stop, hunting options and the gameplay envelope. */
final class GenieState {
    /** Sub-opcodes of 0x97. */
    static final int OPCODE = 0x97, STATE = 1, LOAD = 2, SAVE = 3, GAMEPLAY = 4, ACTOR = 5;
    /** States of sub 1: client start/stop, server started, stopped, stopped by server, refused, hours. */
    static final int START = 1, STOP = 2, ENDED = 4, REFUSED = 5, HOURS = 6;
    static final int PAGES = 8, SLOTS = 16;

    /** Marks another player as a Genie user in the scene (PlayerScene.genie). */
    interface Actor { void genie(int id, boolean on); }

    /**
     * The hunting options. slots mirrors the eight 16-slot skill bar pages: 0 leaves a slot out,
     * any other value is the own HP percent at or below which the slot is used (100 = whenever it
     * is ready; attack skills only check that it is not 0). range is the hunting radius in metres
     * around the point where the Genie started, and levelGap skips monsters more than that many
     * levels above the character (0 = no limit).
     */
    static final class Options {
        int[][] slots = new int[PAGES][SLOTS];
        int range = 30, levelGap;

        Options copy() {
            Options copy = new Options(); copy.range = range; copy.levelGap = levelGap;
            for (int i = 0; i < PAGES; i++) copy.slots[i] = slots[i].clone();
            return copy;
        }
        /** Values are clamped on the way in and out, so a saved set always reads back. */
        void write(KoConnection.Writer writer) {
            writer.u8(Math.max(5, Math.min(60, range))).u8(Math.max(0, Math.min(255, levelGap)));
            for (int[] page : slots) for (int value : page) writer.u8(Math.max(0, Math.min(100, value)));
        }
        static Options read(KoConnection.Reader reader) throws IOException {
            Options options = new Options();
            options.range = Math.max(5, Math.min(60, reader.u8())); options.levelGap = reader.u8();
            for (int[] page : options.slots) for (int i = 0; i < SLOTS; i++) page[i] = Math.min(100, reader.u8());
            return options;
        }
    }

    final WorldCombat.Sender sender;
    InfoMessages info = InfoMessages.NONE;
    Actor actor = (id, on) -> {};
    volatile boolean running;
    /**
     * pending is a start or stop request still unanswered since pendingAt; stopping marks that
     * the request in flight is a stop. dirty means options changed and are saved on the next tick.
     */
    boolean pending, stopping, dirty;
    double pendingAt;
    int hours, revision;
    String notice = "";
    private Options options = new Options();

    GenieState(WorldCombat.Sender sender) { this.sender = sender; }

    boolean running() { return running; }

    /**
     * Wraps a gameplay packet in the 0x97 sub 4 envelope. Genie packets are sent as they are, so
     * a stop request is never wrapped.
     */
    static byte[] gameplay(byte[] packet) {
        if (packet.length > 0 && (packet[0] & 255) == OPCODE) return packet;
        return new KoConnection.Writer().u8(OPCODE).u8(GAMEPLAY).bytes(packet).toByteArray();
    }

    synchronized Options options() { return options.copy(); }
    /** Keeps a copy; the server copy is written by the next tick. */
    synchronized void options(Options next) { options = next.copy(); dirty = true; revision++; }

    synchronized void load() throws IOException {
        sender.send(new KoConnection.Writer().u8(OPCODE).u8(LOAD).toByteArray());
    }

    /**
     * One request at a time. A start needs a living character with Genie hours left; a stop is
     * sent even while dead (WorldSession lets 0x97 sub 1 through then). Requests that would not
     * change anything send nothing.
     */
    synchronized void request(boolean start, WorldSession.Snapshot snapshot, double now) throws IOException {
        if (pending) { fail("Genie yanıtı bekleniyor"); return; }
        if (start == running) return;
        if (start && (snapshot == null || snapshot.hp <= 0)) { fail("Önce karakterin canlanmalı"); return; }
        if (start && snapshot.genieTime <= 0 && hours <= 0) { fail("Genie süresi yok"); return; }
        pending = true; stopping = !start; pendingAt = now;
        try { sender.send(new KoConnection.Writer().u8(OPCODE).u8(STATE).u8(start ? START : STOP).toByteArray()); }
        catch (IOException e) { pending = false; stopping = false; throw e; }
        notice = start ? "Genie başlatılıyor…" : "Genie durduruluyor…"; revision++;
    }

    /** A request unanswered for 10 seconds is dropped; unsaved options are written here. */
    synchronized void tick(double now) throws IOException {
        if (pending && now - pendingAt > 10) { pending = false; stopping = false; fail("Genie yanıtı gelmedi"); }
        if (dirty) {
            dirty = false;
            KoConnection.Writer writer = new KoConnection.Writer().u8(OPCODE).u8(SAVE);
            options.write(writer); sender.send(writer.toByteArray());
        }
    }

    void fail(String text) { notice = text; info.fail(text); revision++; }

    /**
     * Reads the 0x97 packets. Sub 1 changes the own state, sub 2 brings the saved options and sub
     * 5 another player's flag. Other subs are left unread for RightTopInfo.
     */
    synchronized boolean accept(int opcode, KoConnection.Reader reader, int socketId, double now) throws IOException {
        if (opcode != OPCODE || reader.remaining() < 1) return false;
        int start = reader.offset, sub = reader.u8();
        if (sub == STATE) {
            int state = reader.u8();
            if (state == START || state == HOURS) {
                hours = reader.u16(); reader.end();
                if (state == START) { running = true; pending = false; stopping = false; notice = "Genie çalışıyor"; info.success(notice); }
            } else if (state == STOP) {
                reader.end(); running = false; pending = false; stopping = false; notice = "Genie durdu"; info.system(notice);
            } else if (state == ENDED || state == REFUSED) {
                // A count of 1 carries the hours left; 0 means none are left.
                int count = reader.u16(); hours = count == 1 ? reader.u16() : 0; reader.end();
                boolean refused = state == REFUSED;
                if (!refused) running = false;
                pending = false; stopping = false;
                fail(refused ? (hours > 0 ? "Genie başlatılamadı" : "Genie süresi yok") : hours > 0 ? "Genie sunucu tarafından durduruldu" : "Genie süresi doldu");
            } else { reader.offset = start; return false; }
            revision++; return true;
        }
        if (sub == LOAD) {
            int found = reader.u8(); Options read = found == 1 ? Options.read(reader) : null; reader.end();
            // A set changed locally before the reply arrived is kept and saved instead.
            if (read != null && !dirty) options = read;
            revision++; return true;
        }
        if (sub == ACTOR) {
            int id = (int) reader.u32(); boolean on = reader.u8() != 0; reader.end();
            if (id != socketId) actor.genie(id, on);
            return true;
        }
        reader.offset = start; return false;
    }
}
