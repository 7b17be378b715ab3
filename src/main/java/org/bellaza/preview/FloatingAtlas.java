/*
 * Floating text over the world: damage and healing numbers from WorldCombat.damageLabels, and the
 * skill icons, Noah and NP rewards, loot and experience that the session queues in GameLog's
 * floating Queue. update (main thread, every HUD refresh) takes what is new, drops what is older
 * than LIFETIME seconds and, when the set changed, packs every live entry into one atlas and
 * sends it with NativeWorld.floatingAtlas: glyphs hold {actor, x, y, width, height} per entry
 * (actor -1 floats over the own character), metrics {age, lifetime, rise speed} in seconds and
 * the rise speed setting, and scale is the screen density. Sizes come from UiTextSettings: the
 * floating amount text and the flying skill icon, both in dp. clear forgets everything and sends
 * an empty atlas if anything was shown.
 */
package org.bellaza.preview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

final class FloatingAtlas {
    static final double LIFETIME = 2.0;
    static final int WIDTH = 512, MAX_HEIGHT = 512;

    /** Floating entries the session queues as {kind, value}; at most 16 wait, the oldest go first. */
    static final class Queue {
        static final int SKILL = 0, GOLD = 1, LOYALTY = 2, LOOT = 3, EXPERIENCE = 4;
        private final ArrayDeque<long[]> pending = new ArrayDeque<>();

        /** icon is a skill icon id, or a negated item id as CombatHud.icon takes it. */
        synchronized void skill(int icon) { add(SKILL, icon); }
        synchronized void reward(long amount, boolean gold) { add(gold ? GOLD : LOYALTY, amount); }
        synchronized void loot(long item) { add(LOOT, item); }
        synchronized void experience(long amount) { add(EXPERIENCE, amount); }
        synchronized void clear() { pending.clear(); }

        synchronized List<long[]> take() {
            List<long[]> taken = new ArrayList<>(pending);
            pending.clear();
            return taken;
        }

        private void add(int kind, long value) {
            if (value == 0) return;
            if (pending.size() >= 16) pending.removeFirst();
            pending.add(new long[]{kind, value});
        }
    }

    private static final class Entry {
        final int actor, color; final String text; final Bitmap icon; final double born;
        Entry(int actor, String text, int color, Bitmap icon, double born) {
            this.actor = actor; this.text = text; this.color = color; this.icon = icon; this.born = born;
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    /** Damage labels already taken, so each shows once. */
    private final Map<WorldCombat.DamageLabel, Boolean> seen = new IdentityHashMap<>();
    private boolean shown;

    synchronized void update(CombatHud hud, WorldSession.Snapshot snapshot) {
        double now = SystemClock.uptimeMillis() / 1000.0;
        boolean changed = entries.removeIf(entry -> now - entry.born >= LIFETIME);
        List<WorldCombat.DamageLabel> labels;
        synchronized (hud.combat) { labels = new ArrayList<>(hud.combat.damageLabels); }
        seen.keySet().retainAll(new ArrayList<>(labels));
        for (WorldCombat.DamageLabel label : labels) {
            if (seen.put(label, Boolean.TRUE) != null) continue;
            boolean heal = label.amount < 0;
            boolean own = label.actor == snapshot.socketId;
            entries.add(new Entry(own ? -1 : label.actor, (heal ? "+" : "") + Math.abs(label.amount),
                    heal ? 0xff65ff65 : own ? 0xffff4040 : 0xffffffff, null, now));
            changed = true;
        }
        for (long[] item : hud.combat.log.floating.take()) {
            int kind = (int) item[0]; long value = item[1];
            Entry entry = switch (kind) {
                case Queue.SKILL -> new Entry(-1, "", 0, hud.icon((int) value), now);
                case Queue.GOLD -> new Entry(-1, "+" + value + " Noah", 0xffffd700, null, now);
                case Queue.LOYALTY -> new Entry(-1, "+" + value + " NP", 0xffd0a0ff, null, now);
                case Queue.LOOT -> new Entry(-1, hud.combat.catalog.items.name(value), 0xffffffff,
                        hud.itemIcon(value), now);
                default -> new Entry(-1, (value > 0 ? "+" : "") + value + " EXP",
                        value > 0 ? 0xff9ad0ff : 0xffff3b3b, null, now);
            };
            // A skill whose icon file is missing has nothing to show.
            if (entry.icon == null && entry.text.isEmpty()) continue;
            entries.add(entry);
            changed = true;
        }
        if (changed) upload(hud, now);
    }

    private void upload(CombatHud hud, double now) {
        if (entries.isEmpty()) { clear(); return; }
        float density = hud.context.getResources().getDisplayMetrics().density;
        float textSize = UiTextSettings.noticeText(hud.context) * density;
        float iconSize = UiTextSettings.noticeSize(hud.context) * density;
        float rise = UiTextSettings.noticeSpeed(hud.context);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setTextSize(textSize);
        paint.setShadowLayer(2, 1, 1, 0xff000000);
        // Shelf packing: entries go left to right and start a new row when one is full.
        List<int[]> boxes = new ArrayList<>();
        int x = 0, y = 0, row = 0;
        for (Entry entry : entries) {
            int w = (int) Math.ceil((entry.icon == null ? 0 : iconSize) + paint.measureText(entry.text)) + 4;
            int h = (int) Math.ceil(Math.max(entry.icon == null ? 0 : iconSize, textSize * 1.3f)) + 4;
            w = Math.min(w, WIDTH);
            if (x + w > WIDTH) { x = 0; y += row; row = 0; }
            if (y + h > MAX_HEIGHT) break;
            boxes.add(new int[]{x, y, w, h});
            x += w; row = Math.max(row, h);
        }
        int height = Math.max(1, y + row);
        Bitmap atlas = Bitmap.createBitmap(WIDTH, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(atlas);
        int[] glyphs = new int[boxes.size() * 5];
        double[] metrics = new double[boxes.size() * 3];
        for (int i = 0; i < boxes.size(); i++) {
            Entry entry = entries.get(i); int[] box = boxes.get(i);
            float left = box[0] + 2;
            if (entry.icon != null) {
                canvas.drawBitmap(entry.icon, null, new RectF(left, box[1] + 2, left + iconSize,
                        box[1] + 2 + iconSize), paint);
                left += iconSize;
            }
            paint.setColor(entry.color);
            canvas.drawText(entry.text, left, box[1] + box[3] / 2f - (paint.ascent() + paint.descent()) / 2, paint);
            System.arraycopy(new int[]{entry.actor, box[0], box[1], box[2], box[3]}, 0, glyphs, i * 5, 5);
            System.arraycopy(new double[]{now - entry.born, LIFETIME, rise}, 0, metrics, i * 3, 3);
        }
        int[] pixels = new int[WIDTH * height];
        atlas.getPixels(pixels, 0, WIDTH, 0, 0, WIDTH, height);
        NativeWorld.floatingAtlas(WIDTH, height, pixels, glyphs, metrics, density);
        shown = true;
    }

    /** Also called from the session's closing thread, hence synchronized. */
    synchronized void clear() {
        entries.clear(); seen.clear();
        if (!shown) return;
        NativeWorld.floatingAtlas(0, 0, new int[0], new int[0], new double[0], 1);
        shown = false;
    }
}
