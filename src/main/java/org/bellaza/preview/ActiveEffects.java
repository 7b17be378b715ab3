/*
 * Keeps the player's own active buffs and debuffs, built from effect packets and a catalog of
 * effect specs that is read from a tab-separated file or passed in. accept turns integer packets
 * into additions, removals or resets of a pending cancel. It stores one effect per slot key, so a
 * new effect with the same key replaces the old one. Expired entries stay in the map: visible
 * filters them by time, and accept drops them a minute after their end. cancelBlocked gives the
 * reason a manual cancel is refused, or an empty string when it is allowed.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ActiveEffects {
    /**
     * One catalog row. The eleventh column is optional; without it, periodicDamage is true for a
     * kind 3 effect that is not a buff.
     */
    static final class Spec {
        final int id;
        final int kind;
        final int category;
        final int duration;
        final boolean buff;
        final int speed;
        final int radius;
        final int icon;
        final int primary;
        final String name;
        final boolean periodicDamage;

        Spec(final String[] f) {
            id = Integer.parseInt(f[0]);
            kind = Integer.parseInt(f[1]);
            category = Integer.parseInt(f[2]);
            duration = Integer.parseInt(f[3]);
            buff = f[4].equals("1");
            speed = Integer.parseInt(f[5]);
            radius = Integer.parseInt(f[6]);
            icon = Integer.parseInt(f[7]);
            primary = Integer.parseInt(f[8]);
            name = f[9];
            periodicDamage = f.length > 10 ? f[10].equals("1") : kind == 3 && !buff;
        }
    }

    static final class Effect {
        final Spec spec;
        /**
         * Taken from sequence, so it is unique within one instance and lets callers find the
         * effect again with find.
         */
        final long token;
        final int caster;
        final double end;
        final boolean buff;
        /**
         * While later than now, a cancel is treated as awaiting the server; it is zero by default.
         */
        double cancelUntil;

        Effect(final Spec spec, final long token, final int caster, final double end, final boolean buff) {
            this.spec = spec;
            this.token = token;
            this.caster = caster;
            this.end = end;
            this.buff = buff;
        }

        /**
         * Rounds up, so 2.1 seconds left shows 3, and a past end shows 0.
         */
        int seconds(final double now) {
            return Math.max(0, (int) Math.ceil(end - now));
        }
    }

    final Map<Integer, Spec> catalog = new HashMap<Integer, Spec>();
    final LinkedHashMap<Integer, Effect> active = new LinkedHashMap<Integer, Effect>();
    long sequence;

    ActiveEffects(final Map<Integer, Spec> knownCatalog) {
        catalog.putAll(knownCatalog);
    }

    ActiveEffects(final CombatCatalog.Source source) throws IOException {
        for (final String[] fields : CombatCatalog.read(source.open("live/buff-effects.tsv"))) {
            final Spec spec = new Spec(fields);
            catalog.put(spec.id, spec);
        }
    }

    /**
     * Kind 4 keys by category and kind 9 by 900 plus category, so kind 9 category 2 gives 902. Any
     * other kind uses the negated id, which only collides with itself.
     */
    static int key(final Spec spec) {
        return spec.kind == 4 ? spec.category : spec.kind == 9 ? 900 + spec.category : -spec.id;
    }

    void clear() { active.clear(); }

    List<Effect> visible(final double now) {
        final ArrayList<Effect> result = new ArrayList<Effect>();
        for (final Effect effect : active.values()) if (effect.end > now) result.add(effect);
        return result;
    }

    Effect find(final long token) {
        for (final Effect effect : active.values()) if (effect.token == token) return effect;
        return null;
    }

    /** Applies a buff packet to the active effects; returns the effect it added, or null. */
    Effect accept(final int[] packet, final WorldSession.Snapshot own, final double now) {
        // This four-value packet, addressed to the own socket, removes kind 9 effects of category
        // 2 or below.
        if (packet.length == 4 && packet[0] == 0x29 && packet[1] == own.socketId && packet[2] == 7 && packet[3] == 0) {
            active.values().removeIf(effect -> effect.spec.kind == 9 && effect.spec.category <= 2);
            return null;
        }
        if (packet.length < 8 || packet[0] != 0x31) return null;
        final int op = packet[1];
        active.values().removeIf(effect -> now > effect.end + 60.0);
        // Op 5 removes one effect, taking the category from packet[5] when positive and from the
        // catalog otherwise. Category 91 covers kind 9 categories 1-2 and 92 covers 3-4; the pick
        // prefers an effect with a cancel pending, then the one ending soonest. Categories 200 and
        // 100 remove the first matching kind 3 effect in map order. Any other value is removed
        // directly as a slot key.
        if (op == 5) {
            if (packet[2] != 0 && packet[4] != own.socketId) return null;
            final Spec spec = catalog.get(packet[2]);
            final int category = packet[5] > 0 ? packet[5] : spec == null ? 0 : spec.category;
            if (category == 91 || category == 92) {
                final int min = category == 91 ? 1 : 3;
                Effect selected = null;
                for (final Effect effect : active.values()) if (effect.spec.kind == 9 && effect.spec.category >= min && effect.spec.category <= min + 1
                        && (selected == null || (effect.cancelUntil > now && selected.cancelUntil <= now) || (effect.cancelUntil <= now && selected.cancelUntil <= now && effect.end < selected.end))) selected = effect;
                if (selected != null) active.remove(key(selected.spec));
            } else if (category == 200 || category == 100) {
                for (final Iterator<Effect> i = active.values().iterator(); i.hasNext();) {
                    final Effect effect = i.next();
                    if (effect.spec.kind == 3 && effect.spec.category == category) { i.remove(); break; }
                }
            } else active.remove(category);
        } else if (op == 4 && packet[3] == own.socketId) {
            for (final Effect effect : active.values()) if (effect.spec.id == packet[2]) effect.cancelUntil = 0.0;
        } else if (op == 3 && packet[4] == own.socketId && own.hp > 0) {
            final Spec spec = catalog.get(packet[2]);
            if (spec != null && (!(spec.kind == 4 || spec.kind == 9) || packet[6] != 0)) {
                if (packet.length >= 12 && packet[8] < 0) return null;
                final int duration = spec.kind == 4 || spec.kind == 9 ? (packet.length >= 12 && packet[8] > 0 ? packet[8] : spec.duration) : spec.duration;
                if (duration <= 0 || duration > 604_800) return null;
                final Effect effect = new Effect(spec, ++sequence, packet[3], now + duration, spec.buff);
                active.put(key(spec), effect);
                return effect;
            }
        }
        return null;
    }

    /**
     * Checks are applied in order. For a kind 3 buff, only the first live kind 3 buff in map order
     * may be cancelled.
     */
    String cancelBlocked(final Effect effect, final double now) {
        if (effect == null || effect.end <= now) return "Etki sona erdi";
        if (!effect.buff) return "Debuff elle kaldırılamaz";
        if (effect.cancelUntil > now) return "Sunucu yanıtı bekleniyor";
        if (effect.spec.kind == 3) for (final Effect other : active.values()) if (other.spec.kind == 3 && other.buff && other.end > now)
            return other != effect ? "Önce daha önce başlayan yenilenme etkisini kaldır" : "";
        return "";
    }

    /**
     * Examples: 45 gives "45sn", 125 gives "2:05", and 3725 gives "1sa 2dk".
     */
    static String time(final int seconds) {
        return seconds < 60 ? seconds + "sn" : seconds < 3_600 ? seconds / 60 + ":" + String.format(Locale.ROOT, "%02d", seconds % 60) : seconds / 3_600 + "sa " + seconds % 3_600 / 60 + "dk";
    }
}
