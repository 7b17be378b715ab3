/*
 * Names over the actors the renderer labels. NativeWorld.labels() lists those actors' ids, -1
 * standing for the own character; update (main thread, every 100 ms) draws each one's plate into
 * a fixed slot of one atlas: the rank icon (live/ui/rank/<rank>.png) and the name in actorColor,
 * with the actor's recent chat line from the GameLog above it. Players' names use fontSize, NPCs
 * and monsters mobFontSize, both in dp, smaller where a text would not fit its 256-pixel slot;
 * the renderer centres each slot over its actor. Only changed plates are redrawn. They go to the
 * renderer with sparseNameAtlas naming the changed slots as {x, y, width, height}, or with
 * nameAtlas when it cannot patch (no atlas yet, or after reset). glyphs hold
 * {actor, x, y, width, height} per plate. reset forgets every plate, e.g. on a zone change.
 */
package org.bellaza.preview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class NameplateAtlas {
    static final int WIDTH = 1024, HEIGHT = 1024, SLOT_WIDTH = 256;
    static final int OWN = 0xffffffff, PARTY = 0xff7cfc7c, ALLY = 0xffe8e8e8, ENEMY = 0xffff5a5a,
            MONSTER = 0xffffd27a, NPC = 0xff8fd3ff;

    int fontSize = 14, mobFontSize = 14;
    GameLog log;
    CombatCatalog catalog;
    private Context context;
    /** Decoded rank icons by rank; a missing file is kept as null so it is tried once. */
    private final Map<Integer, Bitmap> rankIcons = new HashMap<>();
    /** Plates in the atlas: actor id to its slot, and the key each was drawn from. */
    private final Map<Integer, Integer> plates = new LinkedHashMap<>();
    private final Map<Integer, String> keys = new HashMap<>();
    private Bitmap atlas;
    private int slotHeight;
    private boolean full = true;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /** Keeps the context rank icons are read with; icons then load the first time a rank shows. */
    void loadRankIcons(Context context) {
        this.context = context.getApplicationContext();
        rankIcons.clear();
    }

    void reset() {
        plates.clear(); keys.clear();
        if (atlas != null) atlas.eraseColor(Color.TRANSPARENT);
        full = true;
    }

    /**
     * Players by nation (own, party, same nation, other nation); NPCs by kind: monsters, and
     * other NPCs, which show as enemies when they belong to the other nation in a PvP zone.
     */
    static int actorColor(WorldSession.Snapshot state, int id) {
        if (id == -1 || id == state.socketId) return OWN;
        for (int member : state.party) if (member == id) return PARTY;
        for (PlayerScene.Player player : state.players)
            if (player.id == id) return player.nation == 0 || state.nation == 0
                    || player.nation == state.nation ? ALLY : ENEMY;
        for (int i = 0; i + 2 < state.npcMetadata.length; i += 3)
            if (state.npcMetadata[i] == id && state.npcMetadata[i + 2] == 1) return MONSTER;
        for (int i = 0; i + 2 < state.npcRules.length; i += 3)
            if (state.npcRules[i] == id && state.npcRules[i + 1] != 0 && state.npcRules[i + 1] != state.nation
                    && WorldCombat.pvp(state.zone)) return ENEMY;
        return NPC;
    }

    void update(WorldSession.Snapshot state, float[] labels) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        int height = Math.round(Math.max(fontSize, mobFontSize) * density * 1.3f) * 2 + 4;
        if (height != slotHeight) { slotHeight = height; reset(); }
        if (atlas == null) atlas = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        int slots = WIDTH / SLOT_WIDTH * (HEIGHT / slotHeight);
        double now = Clock.now();
        Map<Integer, String> wanted = new LinkedHashMap<>();
        Map<Integer, Object[]> content = new HashMap<>();
        for (float value : labels) {
            int id = (int) value;
            Object[] plate = plate(state, id, now);
            if (plate == null || wanted.size() >= slots) continue;
            wanted.put(id, plate[0] + "|" + plate[1] + "|" + plate[2] + "|" + plate[3] + "|" + plate[4]);
            content.put(id, plate);
        }
        List<Integer> regions = new ArrayList<>();
        boolean[] used = new boolean[slots];
        for (Iterator<Map.Entry<Integer, Integer>> it = plates.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Integer> entry = it.next();
            String key = wanted.get(entry.getKey());
            if (key != null && key.equals(keys.get(entry.getKey()))) { used[entry.getValue()] = true; continue; }
            erase(entry.getValue(), regions);
            keys.remove(entry.getKey());
            it.remove();
        }
        for (Map.Entry<Integer, String> entry : wanted.entrySet()) {
            if (plates.containsKey(entry.getKey())) continue;
            int slot = 0;
            while (used[slot]) slot++;
            used[slot] = true;
            draw(slot, content.get(entry.getKey()), density);
            plates.put(entry.getKey(), slot);
            keys.put(entry.getKey(), entry.getValue());
            regions.addAll(List.of(x(slot), y(slot), SLOT_WIDTH, slotHeight));
        }
        if (regions.isEmpty() && !full) return;
        int[] glyphs = new int[plates.size() * 5];
        int i = 0;
        for (Map.Entry<Integer, Integer> entry : plates.entrySet()) {
            int slot = entry.getValue();
            System.arraycopy(new int[]{entry.getKey(), x(slot), y(slot), SLOT_WIDTH, slotHeight},
                    0, glyphs, i++ * 5, 5);
        }
        int[] pixels = new int[WIDTH * HEIGHT];
        atlas.getPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        int[] changed = regions.stream().mapToInt(Integer::intValue).toArray();
        if (full || !NativeWorld.sparseNameAtlas(WIDTH, HEIGHT, pixels, glyphs, changed))
            NativeWorld.nameAtlas(WIDTH, HEIGHT, pixels, glyphs);
        full = false;
    }

    /** {name, color, speech, rank, mob} for a labelled actor, or null when it is unknown. */
    private Object[] plate(WorldSession.Snapshot state, int id, double now) {
        String speech = log == null ? "" : log.speech(id == -1 ? state.socketId : id, now);
        if (id == -1 || id == state.socketId)
            return new Object[]{WireNames.display(state.name), OWN, speech, state.personalRank, false};
        for (PlayerScene.Player player : state.players)
            if (player.id == id) return new Object[]{WireNames.display(player.name),
                    actorColor(state, id), speech, player.personalRank, false};
        if (catalog == null) return null;
        for (int i = 0; i + 2 < state.npcMetadata.length; i += 3)
            if (state.npcMetadata[i] == id) return new Object[]{
                    catalog.npcName(state.npcMetadata[i + 1], state.npcMetadata[i + 2]),
                    actorColor(state, id), speech, 0, true};
        return null;
    }

    private int x(int slot) { return slot % (WIDTH / SLOT_WIDTH) * SLOT_WIDTH; }
    private int y(int slot) { return slot / (WIDTH / SLOT_WIDTH) * slotHeight; }

    /** Clears a slot; a cleared slot is a changed region as well. */
    private void erase(int slot, List<Integer> regions) {
        Canvas canvas = new Canvas(atlas);
        canvas.clipRect(x(slot), y(slot), x(slot) + SLOT_WIDTH, y(slot) + slotHeight);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        regions.addAll(List.of(x(slot), y(slot), SLOT_WIDTH, slotHeight));
    }

    /**
     * Draws the plate centred in its slot: rank icon and name on the lower line, speech above.
     * Text too wide for the slot is drawn smaller until it fits.
     */
    private void draw(int slot, Object[] plate, float density) {
        Canvas canvas = new Canvas(atlas);
        int left = x(slot), top = y(slot), line = (slotHeight - 4) / 2;
        canvas.clipRect(left, top, left + SLOT_WIDTH, top + slotHeight);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        paint.setShadowLayer(2, 1, 1, 0xff000000);
        float size = ((Boolean) plate[4] ? mobFontSize : fontSize) * density, room = SLOT_WIDTH - 4;
        Bitmap rank = rank((Integer) plate[3]);
        String name = (String) plate[0], speech = (String) plate[2];
        float icon = rank == null ? 0 : line + 2;
        float nameWidth = fit(name, size, room - icon) + icon;
        float baseline = top + 2 + line + line / 2f - (paint.ascent() + paint.descent()) / 2;
        float x = left + 2 + (room - nameWidth) / 2;
        if (rank != null)
            canvas.drawBitmap(rank, null, new RectF(x, top + 2 + line, x + line, top + 2 + 2 * line), paint);
        paint.setColor((Integer) plate[1]);
        canvas.drawText(name, x + icon, baseline, paint);
        if (!speech.isEmpty()) {
            float speechWidth = fit(speech, size, room);
            paint.setColor(0xfffff4c0);
            canvas.drawText(speech, left + 2 + (room - speechWidth) / 2, baseline - line, paint);
        }
    }

    /** Sets the text size, smaller than size when text would be wider than room; returns the width. */
    private float fit(String text, float size, float room) {
        paint.setTextSize(size);
        float measured = paint.measureText(text);
        if (measured <= room) return measured;
        paint.setTextSize(size * room / measured);
        return paint.measureText(text);
    }

    private Bitmap rank(int rank) {
        if (rank <= 0 || context == null) return null;
        if (rankIcons.containsKey(rank)) return rankIcons.get(rank);
        Bitmap bitmap = null;
        try (InputStream in = PatchAssets.open(context, "live/ui/rank/" + rank + ".png")) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception ignored) {
        }
        rankIcons.put(rank, bitmap);
        return bitmap;
    }
}
