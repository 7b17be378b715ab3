/*
 * Keeps the local player's combat state and moves it forward from two sides: per-frame input
 * through tick, and server combat events through accept. tick takes the latest session snapshot
 * and applies the manual input array. It then drains queued combat events, advances projectile
 * flights, casts and skill approaches, and runs basic auto-attack last. use is the single path for
 * casting from a bar slot, an item token or an approach; it sends phases 1 to 3 through sendSkill
 * and records pending, castEnd and cooldowns, which accept reads back when phase 3 or 4 replies
 * arrive. Visuals go out through the Port callbacks, and the public entry points synchronize on
 * this object.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Client-side combat state: targeting, skill casting and combat packet handling.
final class WorldCombat {
    /**
     * Sink for encoded outgoing packets. Every send may throw IOException, and that exception
     * propagates out of tick, use and the other entry points without being caught here.
     */
    interface Sender { void send(byte[] packet) throws IOException; }
    /// Visual/navigation side effects implemented by the 3D scene.
    interface Port {
        /**
         * Moves the scene's player toward actor until it is within range. The code passes actor -1
         * with range 0 to stop chasing, always together with the current manual input mode and the
         * current speed.
         */
        void chase(int actor, float range, int mode, float speed);

        /**
         * The default drops the announce flag. Calls that clear a pose with three -1 clips pass
         * false, and skillAnimation passes true unless the skill is a quiet warrior attack.
         */
        default void animate(int actor, int[] sequences, boolean announce) {
            animate(actor, sequences);
        }

        /**
         * sequences is a three-slot clip list in which -1 marks an unused slot. All three -1 ends
         * a cast pose, 6 in slot 0 is used for a flinch and -100 for death.
         */
        void animate(int actor, int[] sequences);

        /**
         * Attacker -1 means the local player, which is how tick calls it. Remote attackers are
         * passed by their actor id from the 0x08 event.
         */
        default void basicAttack(int attacker, int[] sequences) {
            animate(attacker, sequences);
        }

        default void skillAnimation(int actor, int[] sequences, CombatCatalog.Skill skill) {
            animate(actor, sequences, !skill.quietWarriorAttack());
        }

        /**
         * The default reports no animation. When a scene returns true, animationBlocked refuses
         * new skills that play an action, so a second action skill cannot start while the first is
         * still animating.
         */
        default boolean skillAnimationActive() {
            return false;
        }

        default void targetMarker(int actor) {}

        /**
         * Expected to return at least {x, z, y, body radius} for a rendered actor. npc overrides
         * the snapshot position with the first three values and bodyRange reads the fourth. A null
         * result or fewer than four values leaves the snapshot position and gives a body range of
         * 0.
         */
        default float[] geometry(int actor) {
            return null;
        }

        /**
         * The effect overloads form a fallback chain: followingEffect falls back to actorEffectAt,
         * then to actorEffect with and without the death flag, and finally to this positional
         * effect. A scene that implements only this method still shows every effect. Negative
         * effect ids are sent to stop an effect, as stopCastPose and stopBuffFx do.
         */
        default void effect(int effectId, float x, float y, float z) {}

        default void effect(int effectId, float x, float y, float z, boolean inWorld) {
            effect(effectId, x, y, z);
        }

        default void actorEffect(int effectId, int actor, float x, float y, float z) {
            effect(effectId, x, y, z);
        }

        default void actorEffect(int effectId, int actor, float x, float y, float z, boolean death) {
            actorEffect(effectId, actor, x, y, z);
        }

        default void actorEffectAt(int effectId, int actor, int part, float x, float y, float z, boolean death) {
            actorEffect(effectId, actor, x, y, z, death);
        }

        default void followingEffect(int effectId, int actor, int part, float x, float y, float z, boolean death) {
            actorEffectAt(effectId, actor, part, x, y, z, death);
        }

        default void gmTravel(boolean enabled) {}

        default void npcSound(int npcId, int sound) {}

        default void aim(float x, float z) {}

        default void runAim(float x, float z) {}

        default void battleStance(int actor, int clip) {}

        default void cue(int id, int slot) {}

        /**
         * Ids the scene currently draws. When the result is non-null, nearest only considers ids
         * from this list; null lets every eligible snapshot actor qualify.
         */
        default int[] renderedTargets() {
            return null;
        }

        default void areaBinding(int slot) {}

        /**
         * Returning true makes use start ground placement for ground-selectable skills instead of
         * casting them at once.
         */
        default boolean areaTargeting() {
            return false;
        }

        /**
         * Shows or updates the ground marker. clearArea hides it by sending token 0 with every
         * other value 0, and confirmArea only accepts a choice whose first value equals the
         * current token.
         */
        default void areaTarget(int token, int icon, float x, float y, float z, float radius, float range) {}

        /**
         * Polled every tick while an area is being placed. confirmArea expects {token, x, y, z,
         * confirmed} and treats a fifth value other than 1 as a cancel.
         */
        default float[] areaChoice() {
            return null;
        }

        /**
         * Draws an untracked flight. targetActor -1 is the local player and -2 a ground point, and
         * the impact timing stays with this class's Flight list.
         */
        default void projectile(int effect, int sourceActor, int targetActor, int sourcePoint, int targetPoint, float duration, int count, float x, float y, float z) {}

        default void cancelAttackPose() {}

        default float[] genieNavigation(float[] position) {
            return null;
        }

        default void genieMove(float x, float z, int mode, float speed) {}

        default void genieRange(float basicAttack, float longAttack, float death) {}
    }

    /**
     * Joins both optional capabilities. The code tests for CastingPort and ProjectilePort
     * separately with instanceof, so a plain Port still works, only without a cast bar and without
     * renderer-timed arrows.
     */
    interface GamePort extends CastingPort, ProjectilePort {}

    /// Optional cast UI with archer-specific completion timing.
    interface CastingPort extends Port {
        /**
         * showCast passes the cast duration in seconds as progress when a cast starts, and 0 to
         * hide the bar. archer is forwarded unchanged.
         */
        void casting(float progress, boolean archer);

        /**
         * tick calls this instead of finishCasting when a type 2 skill's cast time runs out.
         */
        default void finishArcherCasting() {
            finishCasting(true);
        }

        /**
         * tick passes true only for non-type-1 skills that will play a visible end animation. The
         * default ignores the flag and simply hides the bar.
         */
        default void finishCasting(boolean cancelled) {
            casting(0, false);
        }
    }

    /// Optional renderer-owned arrow flight with server-gated impact delivery.
    interface ProjectilePort extends Port {
        /**
         * Starts a renderer-timed arrow flight identified by ticket. The hits are reported back
         * through projectileResults, and only those reports make tick send the impact packet for
         * the flight.
         */
        void trackedProjectile(
                int ticket, int effect, int sourceActor, int targetActor, int sourcePoint,
                int targetPoint, float duration, int arrowCount, float x, float y, float z);

        /**
         * Read every tick as a flat array of (ticket, arrow index, hit actor) triples. A null
         * result means nothing is reported this frame.
         */
        int[] projectileResults();
    }

    /**
     * One in-flight projectile of the local player. end is the time it expires, and x, y, z is the
     * aim point sent with the impact. ticket 0 means the flight is timed locally, done is a
     * bitmask of arrow indices already reported, and hits counts reports that matched the intended
     * target.
     */
    static final class Flight {
        CombatCatalog.Skill skill;
        int target;
        double end;
        float x, y, z;
        int ticket, done, hits;
        Flight(CombatCatalog.Skill skill, int target, double end, float x, float y, float z) {
            this.skill = skill; this.target = target; this.end = end;
            this.x = x; this.y = y; this.z = z;
        }
    }

    /**
     * All time fields here are seconds on this clock. Most methods take now so a frame uses one
     * value, while select, sendSkill and the respawn handling read time() directly.
     */
    static double time() { return Clock.now(); }

    final CombatCatalog catalog;
    final WorldSession session;
    final Sender sender;
    final Port port;
    /**
     * Replaced by tick and backgroundEvents on every call, so every check reads the newest
     * snapshot. Skill points are the only snapshot data copied and kept here.
     */
    WorldSession.Snapshot state;
    final TargetInspection inspection;

    /**
     * Local player position copied from the manual array each tick, whose order is x, z, y. y is
     * the ground height used for effects and packets.
     */
    float x, z;
    float y; // engine ground Y
    /**
     * Last manual input mode. It is -1 until the first tick, so the first value seen never counts
     * as a change that cancels.
     */
    int manual = -1;
    /**
     * Last seen positionRevision. A change cancels actions, clears flights and forces the battle
     * stance to be sent again.
     */
    int revision = -1;
    /**
     * Skill points: index 0 is unspent points and 5 to 8 the four books, as allocate and the 0x32
     * event use them. They are seeded from state.skills and changed before the server replies.
     */
    final int[] points = new int[9];
    int pointRequest = -1;
    /**
     * Active 16-slot page. barPages holds all eight pages, and changePage copies bar back before
     * switching, so edits to bar reach barPages only then. Positive tokens are skill icons,
     * negative ones item ids, and 0 is empty.
     */
    final int[] bar = new int[16];
    final int[][] barPages = new int[8][16];
    int barPage;
    /**
     * The last applied snapshot reset revision. barResetRevision is incremented on every reset
     * that is applied.
     */
    int skillResetRevision;
    int barResetRevision;
    /**
     * The saved player pages while the zone 85 bar replaces them. A non-null value is exactly what
     * chaosBar reports.
     */
    int[][] normalBar;
    int normalPage;
    /**
     * Per page and slot, the token that auto-cast was enabled for. Auto-cast only counts while the
     * slot still holds that token, so moving or replacing the skill disables it without a message.
     */
    final int[][] supportAutoConfig = new int[8][16];
    /**
     * Bit i set means slot i of the current page is auto-casting. supportAutoRetry holds the
     * earliest time each slot is tried again.
     */
    int supportAutoRunning;
    final double[] supportAutoRetry = new double[16];
    GenieRuntime genie;
    SessionUiState resetUi;
    boolean resetNoticePending;
    boolean gmTurbo;
    GameLog log = new GameLog();
    /**
     * auto keeps basic attacks running against target. autoZ makes R and offensive skills pick the
     * nearest eligible actor instead of the current target.
     */
    boolean auto, autoZ;
    /**
     * The skill waiting for the player to walk into range of approachTarget. approachIcon is the
     * icon replayed through use, and approachUntil ends the attempt 20 seconds after it starts.
     */
    CombatCatalog.Skill approaching;
    int approachIcon;
    int approachTarget = -1;
    double approachUntil;
    /**
     * Set only during confirmArea's call to use. It makes use skip area selection and AutoZ and
     * cast at fixedGround with target -1.
     */
    boolean groundConfirm;
    float[] fixedGround;
    EquipAction equipAction;
    double equipUntil;
    boolean castVisible;
    /**
     * Only the low bit of swing matters, because basicClip alternates between two clips.
     */
    int swing; // altered after each issued attack for the real weapon animation pair
    /**
     * target is -1 when nothing is selected. targetHp -1 means the health is not known yet, and
     * targetMax 0 means the maximum is unknown.
     */
    int target = -1,
            targetHp = -1,
            targetMax,
            targetFilter; // 0=all hostile; 1=Z monsters; 2=Z player enemies
    double nextPartyMark;
    boolean hideCancelPending;
    boolean supportSelfCast;
    boolean genieCasting;
    int genieTarget = -2;
    final ArrayDeque<DamageLabel> damageLabels = new ArrayDeque<>();
    /**
     * The skill being cast or awaiting the server. castEnd is above 0 while its cast time runs and
     * 0 once it is released; confirmDeadline is when an unanswered release is reported as timed
     * out.
     */
    CombatCatalog.Skill pending;
    int pendingTarget;
    /**
     * nextAttack gates basic attacks. nextType1 is the earliest time a non-minor skill may start:
     * 0.75 s after a type 1 skill and 0.2 s after any other.
     */
    double castEnd, nextAttack, nextType1;
    /**
     * Skill id to the time it is ready again. Entries are set before the server confirms and
     * removed on cancel or on a phase 4 failure, so the slot frees at once.
     */
    final Map<Integer, Double> cooldowns = new HashMap<>();
    /**
     * Skills whose start was logged and whose outcome is still awaited. The set is capped at 64 by
     * evicting the oldest entry.
     */
    final LinkedHashSet<Integer> infoAwaiting = new LinkedHashSet<>();
    /**
     * castVisible follows the bar even when the port has no cast UI, which keeps endCast
     * consistent.
     */
    void showCast(float progress, boolean archer) {
        castVisible = progress > 0;
        if (port instanceof CastingPort casting) casting.casting(progress, archer);
    }
    /**
     * Does nothing unless a bar is shown, so repeated cleanup paths send no extra hide calls.
     */
    void endCast(boolean archer) {
        if (!castVisible) return;
        showCast(0, archer);
    }
    /**
     * Per caster and area skill, the time until which a repeated phase 3 impact is ignored.
     * arrowSecondary does the same for single-arrow archer skills, keyed by caster, skill and
     * target. Both keep insertion order, so the oldest entry is evicted at 256.
     */
    final LinkedHashMap<Long, Double> areaSecondary = new LinkedHashMap<>();
    final LinkedHashMap<String, Double> arrowSecondary = new LinkedHashMap<>();
    /**
     * The potion sent and not yet answered. potionUntil is one lockout shared by every potion
     * skill.
     */
    int potionInFlight;
    double potionUntil;
    double confirmDeadline;
    /**
     * Actors known to be dead from events. hostile and nearest skip them, and tick forgets ids
     * that are no longer in the snapshot.
     */
    final Set<Integer> dead = new HashSet<>();
    /**
     * Last flinch time per actor. struck uses it to allow at most one reaction every 0.2 s.
     */
    final Map<Integer, Double> hitAt = new HashMap<>();
    String status = "Bir mob seç veya R'ye bas";
    double statusUntil;
    /**
     * Fed to chase and to session.movementLimit. 4.5 is the base that updateSpeed restores before
     * applying buffs.
     */
    float speed = 4.5f;
    double speedUntil;
    /**
     * Type 47 stops movement and blocks skills through stunned, and type 43 supplies rangeBonus.
     */
    final Map<Integer, double[]> movementBuffs = new HashMap<>(); // type -> {value, until}
    int damage;
    double damageUntil;
    final Map<Integer, Double> respawnEffects = new HashMap<>();
    final ArrayList<Flight> flights = new ArrayList<>();
    int nextFlightTicket = 1; // 0 = local-only, 1..1_000_000 = server-gated impact identity
    /**
     * Keys caster:skill:target for remote projectiles already drawn at phase 2, so the phase 3 for
     * the same shot does not draw a second one. Entries expire two seconds after the flight ends.
     */
    final Map<String, Double> remoteFlying = new HashMap<>();
    /**
     * The last values sent to battleStance. Integer.MIN_VALUE forces the next refreshStance to
     * send even when nothing else has changed.
     */
    int stanceTarget = -1, stanceClip;
    int lastPartyMark = -1, partySelection = -1;
    /**
     * Token of active effect 23 already used by instantSkill. A landed phase 3 for that skill
     * removes its cooldown, and a phase 4 failure clears both fields.
     */
    long instantToken = -1;
    int instantSkill = -1;

    WorldCombat(
            CombatCatalog catalog,
            WorldSession session,
            Port port,
            WorldSession.Snapshot state
    ) {
        // The session's combat channel becomes the sender, so this form needs a non-null session;
        // the method reference throws at once on null.
        this(catalog, session, session::sendCombat, port, state);
    }

    WorldCombat(
            CombatCatalog catalog,
            WorldSession session,
            Sender sender,
            Port port,
            WorldSession.Snapshot state
    ) {
        // Without a session the inspector is built here and sends through the given sender. With a
        // session it is shared with the session. Both paths point it at the timed catalog.
        inspection = session == null ? new TargetInspection(sender) : session.inspection;
        this.catalog = catalog;
        inspection.catalog = catalog.timed;
        effects = new ActiveEffects(catalog.timed);
        this.session = session;
        this.sender = sender;
        this.port = port;
        this.state = state;
        // Only points is copied. Later point changes come from allocate, the 0x32 event or a skill
        // reset, never from new snapshots.
        System.arraycopy(state.skills, 0, points, 0, 9);
    }

    final ActiveEffects effects;

    /**
     * Acts only when a cast was recorded for the caster, so duplicate stop events do nothing. The
     * charge effect is stopped by its negated id.
     */
    void stopRemoteCast(int caster) {
        CombatCatalog.Skill skill = remoteCasts.remove(caster);
        if (skill == null) return;
        port.animate(caster, new int[]{-1, -1, -1}, false);
        if (skill.v[21] > 0)
            port.actorEffect(-skill.selfFx(skill.v[21]), caster, 0, 0, 0, false);
    }

    /**
     * Reads pending, so callers run it before clearing pending. Blink skills keep their self
     * effect.
     */
    void stopCastPose() {
        if (pending == null) return;
        port.animate(-1, new int[]{-1, -1, -1}, false);
        if (pending.v[21] > 0 && !pending.blink())
            port.actorEffect(-pending.selfFx(pending.v[21]), -1, 0, 0, 0, false);
    }

    /**
     * Stops every running slot without touching supportAutoConfig, so a slot runs again only when
     * it is triggered again.
     */
    void stopSupportAuto() {
        supportAutoRunning = 0;
        java.util.Arrays.fill(supportAutoRetry, 0);
    }

    /**
     * Clears the configuration, running bit and retry time for one slot of the current page only.
     */
    void clearSupportAuto(int slot) {
        supportAutoConfig[barPage][slot] = 0;
        supportAutoRunning &= ~(1 << slot);
        supportAutoRetry[slot] = 0;
    }

    /**
     * Minor skills and potions qualify outright. Anything passive, costing HP, needing a weapon,
     * of type 1 or 2, or with v[10] 1 or 2 is refused first. Otherwise only type 4 skills with
     * v[10] 0 or 4 and v[12] 1, 2 or 4 qualify, and their timed spec must be a kind 4 buff with a
     * positive duration.
     */
    boolean supportEligible(CombatCatalog.Skill skill) {
        if (skill == null || skill.passive() || skill.v[4] > 0 || skill.requiresWeapon()
                || skill.type() == 1 || skill.type() == 2
                || skill.v[10] == 1 || skill.v[10] == 2)
            return false;
        if (skill.minor() || skill.potion()) return true;
        ActiveEffects.Spec spec = effects.catalog.get(skill.id());
        return skill.type() == 4 && (skill.v[10] == 0 || skill.v[10] == 4)
                && (skill.v[12] == 1 || skill.v[12] == 2 || skill.v[12] == 4)
                && spec != null && spec.buff && spec.kind == 4 && spec.duration > 0;
    }

    /**
     * A slot counts as configured only while it still holds the configured token and that token
     * still resolves to an eligible skill.
     */
    boolean slotAutoConfigured(int slot) {
        if (slot < 0 || slot >= 16 || bar[slot] == 0
                || supportAutoConfig[barPage][slot] != bar[slot]) return false;
        return supportEligible(catalog.resolve(bar[slot]));
    }

    /**
     * Refused on the event bar and for ineligible skills; disabling a valid slot always succeeds.
     * Clearing first resets the running bit, so re-enabling never leaves a slot already running.
     */
    synchronized boolean configureSupportAuto(int slot, boolean enabled) {
        if (slot < 0 || slot >= 16 || chaosBar()
                || (enabled && !supportEligible(catalog.resolve(bar[slot])))) return false;
        clearSupportAuto(slot);
        if (enabled) supportAutoConfig[barPage][slot] = bar[slot];
        return true;
    }

    boolean slotAutoActive(int slot) {
        return slot >= 0 && slot < 16 && (supportAutoRunning & (1 << slot)) != 0;
    }

    /**
     * A slot without auto-cast simply uses its token, and the finally hides the area binding
     * unless that same token just started area selection. For an auto slot a second press stops
     * it; otherwise the bit is set with an immediate retry and pumpSupportAuto runs at once.
     */
    void triggerSlot(int slot, double now) throws IOException {
        if (!slotAutoConfigured(slot)) {
            try { use(bar[slot], now); }
            finally {
                if (selectingArea == null || areaBinding != bar[slot]) port.areaBinding(0);
            }
            return;
        }
        if (slotAutoActive(slot)) { supportAutoRunning &= ~(1 << slot); return; }
        CombatCatalog.Skill skill = catalog.resolve(bar[slot]);
        if (state.hp <= 0 || genie != null && genie.state.running() || chaosBar()
                || resetWaiting() || !skill.unlocked(state, points)) return;
        supportAutoRunning |= 1 << slot;
        supportAutoRetry[slot] = now;
        pumpSupportAuto(now);
    }

    /**
     * Called every tick. Each due slot is retried at most every 0.1 s, moved to its cooldown end
     * when not ready, or moved to the end of its own active effect, so a buff is recast only after
     * it lapses. Example: an effect ending at 30.0 with now 12.0 sets the retry to 30.0.
     */
    void pumpSupportAuto(double now) throws IOException {
        if (state.hp <= 0 || genie != null && genie.state.running() || chaosBar()
                || resetWaiting()) { stopSupportAuto(); return; }
        for (int slot = 0; slot < 16; slot++) {
            if (!slotAutoActive(slot) || now < supportAutoRetry[slot]) continue;
            supportAutoRetry[slot] = now + .1;
            if (!slotAutoConfigured(slot)) { supportAutoRunning &= ~(1 << slot); continue; }
            CombatCatalog.Skill skill = catalog.resolve(bar[slot]);
            if (!skill.unlocked(state, points)) { supportAutoRunning &= ~(1 << slot); continue; }
            double readyAt = cooldowns.getOrDefault(skill.id(), 0.0);
            if (skill.potion()) readyAt = Math.max(readyAt, potionUntil);
            if (readyAt > now) { supportAutoRetry[slot] = readyAt; continue; }
            boolean active = false;
            if (skill.type() == 4) for (ActiveEffects.Effect e : effects.active.values())
                if (e.spec.id == skill.id() && e.end > now) {
                    active = true;
                    supportAutoRetry[slot] = e.end;
                    break;
                }
            if (active || animationBlocked(skill)
                    || !unavailable(skill, now).isEmpty()) continue;
            // supportSelfCast makes use target the local player for eligible skills. The finally
            // resets it even when the send throws.
            supportSelfCast = true;
            try { use(bar[slot], now); }
            finally { supportSelfCast = false; }
        }
    }

    boolean chaosBar() {
        return normalBar != null;
    }

    /**
     * Swaps in a fixed ten-token bar when zone 85 is entered and restores the saved pages on
     * leaving. It returns early when the bar already matches the zone, so calling it every tick
     * costs little.
     */
    void eventBar() {
        boolean chaos = state.zone == 85;
        if (chaos == chaosBar()) return;
        if (chaos) {
            // changePage to the current page only copies bar into barPages, so the copy below also
            // saves edits not yet written back.
            changePage(barPage);
            normalPage = barPage;
            normalBar = new int[8][16];
            for (int page = 0; page < 8; page++) {
                System.arraycopy(barPages[page], 0, normalBar[page], 0, 16);
                Arrays.fill(barPages[page], 0);
            }
            // Ten consecutive tokens fill slots 0 to 7 of page 0 and slots 0 and 1 of page 1,
            // because i / 8 picks the page and i % 8 the slot.
            for (int i = 0; i < 10; i++) barPages[i / 8][i % 8] = 490_219 + i;
            barPage = 0;
            System.arraycopy(barPages[0], 0, bar, 0, 16);
        } else {
            for (int page = 0; page < 8; page++)
                System.arraycopy(normalBar[page], 0, barPages[page], 0, 16);
            barPage = normalPage;
            System.arraycopy(barPages[barPage], 0, bar, 0, 16);
            normalBar = null;
        }
    }

    /**
     * The page is clamped to 0..7, so a request for page 9 becomes page 7. Auto-cast stops only on
     * a real page change.
     */
    synchronized void changePage(int page) {
        int next = Math.max(0, Math.min(7, page));
        if (next != barPage) stopSupportAuto();
        System.arraycopy(bar, 0, barPages[barPage], 0, 16);
        barPage = next;
        System.arraycopy(barPages[barPage], 0, bar, 0, 16);
    }

    /**
     * Swaps the tokens of two slots; to -1 removes the token from the bar. The token must still
     * sit in the source slot of the current page, so a stale drag is rejected. Auto-cast is
     * cleared on both slots.
     */
    synchronized boolean moveBinding(int sourcePage, int from, int to, int token) {
        if (sourcePage != barPage || from < 0 || from >= 16
                || to < -1 || to >= 16 || from == to || token == 0
                || bar[from] != token || resetWaiting()) return false;
        int displaced = to >= 0 ? bar[to] : 0;
        clearSupportAuto(from);
        if (to >= 0) clearSupportAuto(to);
        if (to >= 0) bar[to] = bar[from];
        bar[from] = displaced;
        if (to >= 0) port.cue(12_000_006, -1);
        return true;
    }

    boolean resetWaiting() {
        return resetUi != null && resetUi.resetting();
    }

    /**
     * Any point allocation in progress is abandoned and current actions are cancelled first. The
     * result of ui.reset is both returned and stored in resetNoticePending; when it is true, tick
     * says the UI notice again once resetWaiting turns false.
     */
    synchronized boolean requestReset(
            SessionUiState ui, WorldSession.Snapshot snapshot, int level, double now)
            throws IOException {
        String blocker = ui.resetBlocked(snapshot, level);
        if (!blocker.isEmpty()) {
            ui.notice = blocker;
            say(blocker, now);
            return false;
        }
        pointRemaining = 0;
        pointRevision++;
        cancel(now);
        resetUi = ui;
        boolean synchronous = resetNoticePending = ui.reset(snapshot, level);
        say(ui.notice, now);
        return synchronous;
    }

    /**
     * Runs once per new snapshot revision. It reloads points, zeroes every bar page and the genie
     * slot thresholds, and stops casting, approach and chase. stopCastPose must run while pending
     * is still set.
     */
    void applySkillReset(WorldSession.Snapshot snapshot, double now) {
        if (snapshot.skillResetRevision == skillResetRevision) return;
        skillResetRevision = snapshot.skillResetRevision;
        System.arraycopy(snapshot.skills, 0, points, 0, 9);
        Arrays.fill(bar, 0);
        for (int[] page : barPages) Arrays.fill(page, 0);
        barResetRevision++;
        if (genie != null) {
            GenieState.Options options = genie.state.options();
            for (int[] thresholds : options.slots) Arrays.fill(thresholds, 0);
            genie.state.options(options);
        }
        stopCastPose();
        endCast(false);
        pointRemaining = 0;
        pointRequest = -1;
        pointRevision++;
        auto = false;
        pending = null;
        castEnd = 0;
        approaching = null;
        approachTarget = -1;
        port.chase(-1, 0, manual, speed);
        say("Skill sıfırlandı · skill bar temizlendi", now);
    }

    interface EquipAction { boolean equip(long item) throws IOException; }

    /**
     * An item counts as equipment when either rule finds a slot for it; use then equips it instead
     * of casting.
     */
    boolean equipment(long itemId) {
        ItemCatalog.Row item = catalog.items.get(itemId);
        return item != null
                && (EquipmentRules.preferred(item, state) >= 0
                || InventorySlots.equipSlot(item, state) >= 0);
    }

    /**
     * Filters repeated phase 3 impacts of single-arrow type 2 skills with v[10] 3 or 4. The first
     * impact per caster, skill and target opens a window of max(1, cooldown) seconds. Example:
     * cooldown 0.5 at 10.0 opens a window until 11.0; a repeat at 10.4 returns false and also
     * consumes the entry. Other skills always count.
     */
    boolean arrowImpact(CombatCatalog.Skill skill, int caster, int target,
                        double now) {
        if (skill.type() != 2 || skill.arrowCount != 1
                || skill.v[10] != 3 && skill.v[10] != 4) return true;
        String key = caster + ":" + skill.id() + ":" + target;
        Double old = arrowSecondary.remove(key);
        if (old != null && now < old) return false;
        // Expired entries are pruned and the oldest is evicted at 256, which keeps the map
        // bounded.
        arrowSecondary.entrySet().removeIf(e -> e.getValue() <= now);
        if (arrowSecondary.size() >= 256)
            arrowSecondary.remove(arrowSecondary.keySet().iterator().next());
        arrowSecondary.put(key, now + Math.max(1, skill.cooldown()));
        return true;
    }

    /**
     * The caster goes into the high 32 bits and the skill id into the low 32, masked to avoid sign
     * extension. Example: caster 5 with skill 7 gives 5 * 2^32 + 7.
     */
    static long areaKey(int caster, int skill) {
        return ((long) caster << 32) | (skill & 0xFFFF_FFFFL);
    }

    /**
     * Same window rule as arrowImpact, applied to area impacts of type 3 skills with v[10] 4,
     * keyed by caster and skill only.
     */
    boolean areaPhase(CombatCatalog.Skill skill, int caster, double now) {
        if (skill.type() != 3 || skill.v[10] != 4) return true;
        long key = areaKey(caster, skill.id());
        Double old = areaSecondary.remove(key);
        if (old != null && now < old) return false;
        areaSecondary.entrySet().removeIf(e -> e.getValue() <= now);
        if (areaSecondary.size() >= 256)
            areaSecondary.remove(areaSecondary.keySet().iterator().next());
        areaSecondary.put(key, now + Math.max(1, skill.cooldown()));
        return true;
    }

    boolean stunned(double now) {
        double[] value = movementBuffs.get(47);
        return value != null && value[1] > now;
    }

    /**
     * Only authority 0 may toggle turbo; any other authority forces it off. The speed is
     * recomputed at once.
     */
    synchronized void toggleGmTurbo() {
        if (state.authority != 0) { gmTurbo = false; return; }
        gmTurbo = !gmTurbo;
        updateSpeed(time());
    }

    /**
     * Prunes expired buffs, then applies the first type found in the order 47, 52, 40, 28, 6. Type
     * 47 pins speed at 0, the others convert through buffSpeed, and speedUntil takes that buff's
     * end. Turbo multiplies by ten and caps at 45, so 4.5 becomes 45.
     */
    void updateSpeed(double now) {
        movementBuffs.entrySet().removeIf(entry -> entry.getValue()[1] <= now);
        speed = 4.5f;
        speedUntil = 0;
        for (int type : new int[]{47, 52, 40, 28, 6}) {
            double[] value = movementBuffs.get(type);
            if (value == null) continue;
            speed = type == 47 ? 0 : buffSpeed((int) value[0]);
            speedUntil = value[1];
            break;
        }
        if (state.authority != 0) gmTurbo = false;
        if (gmTurbo) speed = Math.min(45, speed * 10);
        port.gmTravel(gmTurbo);
    }

    /**
     * Looks through inventory slots 14 to 41 for an unexpired item that stands in for the skill's
     * consumed item. The matching id depends on class family and v[6]; 0 means the skill has none.
     * An expiration of 0 never expires.
     */
    boolean infinityStone(CombatCatalog.Skill skill) {
        int family = PlayerClass.family(state.classId);
        long matching = family >= 1 && family <= 4
                && skill.v[6] == family * 1000 + 379_058_000L
                ? 479_058_000L + family * 1000L : 0;
        if (family == 2 && skill.v[6] == 370_005_000
                && (skill.id() == 107_736 || skill.id() == 108_736
                || skill.id() == 207_736 || skill.id() == 208_736))
            matching = 346_391_000;
        if (matching == 0) return false;
        for (int slot = 14; slot < 42; slot++) {
            WorldSession.Item item = state.items[slot];
            if (item != null && item.id == matching && item.count > 0
                    && (item.expiration == 0 || item.expiration > Clock.millis() / 1000))
                return true;
        }
        return false;
    }

    float rangeBonus() {
        double[] value = movementBuffs.get(43);
        return value == null ? 0 : (float) value[0];
    }

    /**
     * True while a type 2 skill is pending or any type 2 flight is still in the air. unavailable
     * uses it to hold minor skills back.
     */
    boolean archerBusy(double now) {
        if (pending != null && pending.type() == 2) return true;
        for (Flight flight : flights) if (flight.skill != null
                && flight.skill.type() == 2 && flight.end > now) return true;
        return false;
    }

    /**
     * The skill whose ground point is being placed. areaBinding is the icon passed to beginArea,
     * and areaToken tags each placement, wrapping from 1,000,000 back to 1.
     */
    CombatCatalog.Skill selectingArea;
    int areaBinding;
    int areaToken;
    /**
     * Movement blocks skill approaches and skips the stop packet sent before actions.
     */
    boolean manualMoving;

    void clearArea() {
        selectingArea = null;
        port.areaTarget(0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Starting placement stops auto-attack and any approach. The marker opens on the current
     * target when that target is within ground range, otherwise at the player.
     */
    void beginArea(CombatCatalog.Skill skill, int slot, double now) {
        CombatCatalog.Skill active = selectingArea;
        clearArea();
        if (active == skill) return;   // Second tap from the same icon cancels.
        auto = false;
        approaching = null;
        port.chase(-1, 0, manual, speed);
        selectingArea = skill;
        areaBinding = slot;
        areaToken = areaToken >= 1_000_000 ? 1 : areaToken + 1;
        float[] target = npc(this.target);
        float ox = x;
        float oy = y;
        float oz = z;
        if (target != null && Math.hypot(target[2] - x, target[3] - z)
                <= skill.groundRange()) {
            ox = target[2];
            oy = target[4];
            oz = target[3];
        }
        // The marker icon is offset by 3 for nation 1, and by 0, 1 or 2 depending on class family.
        int icon = 10_035 + (state.nation == 1 ? 3 : 0)
                + (PlayerClass.family(state.classId) == 4 ? 2
                : PlayerClass.family(state.classId) == 2 ? 0 : 1);
        port.areaBinding(slot);
        port.areaTarget(areaToken, icon, ox, oy, oz, skill.groundRadius(),
                skill.groundRange());
        statusOnly(skill.name + " · alanı yerleştir; iptal için skille tekrar dokun", now);
    }

    /**
     * Stale or malformed choices are ignored, and a non-finite value leaves placement open. A
     * point beyond ground range plus 0.05 reports a failure while placement stays open. On success
     * the point becomes fixedGround and use runs with groundConfirm. fixedGround survives only if
     * use made this skill pending, so the release packet can still read it.
     */
    void confirmArea(float[] choice, double now) throws IOException {
        CombatCatalog.Skill skill = selectingArea;
        if (skill == null || choice == null || choice.length != 5
                || choice[0] != areaToken) return;
        int slot = areaBinding;
        if (choice[4] != 1) { clearArea(); return; }
        for (float value : choice) if (!Float.isFinite(value)) return;
        if (Math.hypot(choice[1] - x, choice[3] - z) > skill.groundRange() + .05) {
            skillFailed(skill, "Seçilen alan uzakta", now);
            return;
        }
        float[] point = new float[]{choice[1], choice[2], choice[3]};
        clearArea();
        groundConfirm = true;
        fixedGround = point;
        try { use(slot, now); }
        finally {
            groundConfirm = false;
            if (pending != skill) fixedGround = null;
        }
    }

    /**
     * Logs a line only when the text changes or the previous status has expired. Repeating a
     * message within 4 s updates the status without adding another log line.
     */
    void say(String text, double now) {
        if (!text.equals(status) || now >= statusUntil) log.add(0, text);
        status = text;
        statusUntil = now + 4;
    }

    void statusOnly(String text, double now) {
        status = text;
        statusUntil = now + 4;
    }

    String failureReason(CombatCatalog.Skill skill, String reason, double now) {
        return switch (reason) {
            case "ÖNCE DUR" -> "Hareket ederken kullanılamaz";
            case "MP YOK" -> "Yetersiz mana";
            case "HP AZ" -> "Yetersiz can";
            case "SİLAH YOK" -> "Silah takılı değil";
            case "EŞYA YOK" -> "Gerekli eşya yok";
            case "BEKLE" -> "Başka skill hazırlanıyor / saldırı aralığı bekleniyor";
            case "KİLİTLİ" -> "Skill kilitli veya pasif";
            default -> reason;
        };
    }

    /**
     * "BEKLE" and "POT BEKLE" produce nothing. Missing mana gets a short line; every other reason
     * notes that the check was local and no packet was sent.
     */
    void skillFailed(CombatCatalog.Skill skill, String reason, double now) {
        if (reason.equals("BEKLE") || reason.equals("POT BEKLE")) return;
        String text = reason.equals("MP YOK")
                ? "Not enough mana · " + skill.name
                : "skill failed(" + failureReason(skill, reason, now)
                        + ") · " + skill.name
                        + " · yerel kontrol; sunucuya gönderilmedi";
        log.add(0, text, 0xFFFF_5555);
        statusOnly(text, now);
    }

    /**
     * The failure code is at index 8 in events of 12 or more values and at index 5 in shorter
     * ones, and unknown codes get a generic text. The log line dumps raw fields from index 1 on,
     * so the packet needs at least five values.
     */
    void serverFailed(CombatCatalog.Skill skill, int[] packet, String reason,
                      double now) {
        int code = packet.length >= 12 ? packet[8]
                : packet.length > 5 ? packet[5] : 0;
        if (reason.isEmpty()) reason = switch (code) {
            case -100 -> "Hazırlama iptal oldu";
            case -103 -> "Etki uygulanamadı";
            case -104 -> "Iska / sıfır saldırı";
            default -> "Sunucu reddetti; ayrıntılı gerekçe belirtilmedi";
        };
        String text = "skill failed(" + reason + ") · "
                + (skill == null ? "Skill #" + packet[2] : skill.name)
                + " · sunucu: opcode=" + packet[1]
                + ", skill=" + packet[2]
                + ", source=" + packet[3]
                + ", target=" + packet[4]
                + ", sData=" + Arrays.toString(
                Arrays.copyOfRange(packet, 5, packet.length));
        log.add(0, text, 0xFFFF_5555);
        statusOnly(text, now);
    }

    boolean manualSelect(int actor) {
        return ManualSelect.actor(state, actor);
    }

    /**
     * npcMetadata is a flat list of (id, catalog key, kind) triples. Unlisted ids give 0.
     */
    int npcKind(int id) {
        for (int i = 0; i + 2 < state.npcMetadata.length; i += 3)
            if (state.npcMetadata[i] == id) return state.npcMetadata[i + 2];
        return 0;
    }
    /**
     * Looks up players first, then NPC metadata, then party members that may be out of view.
     */
    String targetName() {
        for (PlayerScene.Player player : state.players) if (player.id == target) return WireNames.display(player.name);
        for (int i = 0; i + 2 < state.npcMetadata.length; i += 3)
            if (state.npcMetadata[i] == target)
                return catalog.npcName(state.npcMetadata[i + 1], state.npcMetadata[i + 2]);
        PartyState.Member member = state.partyState.get(target);
        return member == null ? "Hedef" : member.name;
    }
    String actorName(int id) {
        if (id == target) return targetName();
        for (PlayerScene.Player player : state.players) if (player.id == id) return WireNames.display(player.name);
        for (int i = 0; i + 2 < state.npcMetadata.length; i += 3)
            if (state.npcMetadata[i] == id)
                return catalog.npcName(state.npcMetadata[i + 1], state.npcMetadata[i + 2]);
        return "Hedef #" + id;
    }
    /**
     * Returns a copy of the actor's eight-value row from the flat npcs array, or a player row in
     * the same layout, so callers read x at index 2, z at 3 and y at 4 either way. Null means the
     * actor is not in the snapshot.
     */
    float[] npc(int id) {
        for (int i = 0; i + 7 < state.npcs.length; i += 8) if ((int) state.npcs[i] == id) {
            float[] result = Arrays.copyOfRange(state.npcs, i, i + 8);
            float[] position = port.geometry(id);
            if (position != null && position.length >= 4) {
                // Rendered geometry overrides the snapshot position.
                result[2] = position[0];
                result[3] = position[1];
                result[4] = position[2];
            }
            return result;
        }
        for (PlayerScene.Player player : state.players) if (player.id == id)
            return new float[]{
                    player.id, 0, player.x, player.z, player.y, 1, player.direction,
                    player.speed
            };
        return null;
    }
    /**
     * Fixed zone list where cross-nation rules apply. hostile and friendly targeting both consult
     * it.
     */
    static boolean pvp(int zone) {
        return zone == 31 || zone == 69 || zone == 71 || zone == 72 || zone == 73
                || zone == 77 || zone == 78 || zone == 84 || zone == 85 || zone == 87
                || zone >= 61 && zone <= 66 || zone >= 96 && zone <= 99;
    }
    /**
     * Kind 2 NPCs whose catalog role is in this set are never hostile. A missing role defaults to
     * -1 and does not count.
     */
    boolean serviceNpc(int id) {
        if (npcKind(id) != 2) return false;
        int role = -1;
        for (int i = 0; i + 2 < state.npcMetadata.length; i += 3)
            if (state.npcMetadata[i] == id) {
                role = catalog.npcRoles.getOrDefault(state.npcMetadata[i + 1], -1);
                break;
            }
        return switch (role) {
            case 21, 22, 23, 24, 25, 26, 29, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 42, 46,
                 47, 64, 71, 72, 77, 78, 79, 80, 100, 118, 135, 162 -> true;
            default -> false;
        };
    }
    /**
     * Checks in order: known dead ids, service NPCs and rows whose second value is 6700 are
     * excluded. An NPC rule with a nation is friendly when that nation is ours or the zone is not
     * PvP. Kind 1 is hostile; kind 2 follows its rule value. Remaining ids must be living, visible
     * players of another nation in our PvP zone; in zone 85 nation does not matter.
     */
    boolean hostile(int id) {
        if (dead.contains(id) || serviceNpc(id)) return false;
        float[] npc = npc(id);
        if (npc != null && (int) npc[1] == 6700) return false;
        for (int i = 0; i + 2 < state.npcRules.length; i += 3)
            if (state.npcRules[i] == id && state.npcRules[i + 1] != 0
                    && (state.npcRules[i + 1] == state.nation || !pvp(state.zone))) return false;
        if (npcKind(id) == 1) return true;
        if (npcKind(id) == 2) {
            for (int i = 0; i + 2 < state.npcRules.length; i += 3)
                if (state.npcRules[i] == id) {
                    int rule = state.npcRules[i + 2];
                    if (rule == 51 || rule == 52 || rule == 53 || rule == 55
                            || rule == 62 || rule == 63 || rule == 150) return false;
                    return rule == 171
                            || pvp(state.zone) && state.npcRules[i + 1] != 0
                            && state.npcRules[i + 1] != state.nation;
                }
            return false;
        }
        for (PlayerScene.Player player : state.players)
            if (player.id == id)
                return id != state.socketId && player.zone == state.zone
                        && player.nation != 0 && state.nation != 0
                        && (state.zone == 85 || player.nation != state.nation)
                        && player.dead == 0 && player.invisibility == 0
                        && player.abnormal != 3 && pvp(state.zone);
        return false;
    }
    /**
     * Filter 1 keeps actors with a metadata kind and filter 2 keeps those without one. Hostility
     * is required in every case.
     */
    boolean eligible(int id) {
        if (!hostile(id)) return false;
        if (targetFilter == 0) return true;
        int kind = npcKind(id);
        return targetFilter == 1 ? kind != 0 : kind == 0;
    }
    /**
     * Compares squared x/z distances, so no square root is needed. On a tie the first id found
     * wins, NPCs before players. Actors for which manualSelect is true are skipped.
     */
    int nearest() {
        int[] rendered = port.renderedTargets();
        Set<Integer> visible = null;
        if (rendered != null) {
            visible = new HashSet<>();
            for (int id : rendered) visible.add(id);
        }
        ArrayList<Integer> ids = new ArrayList<>();
        for (int i = 0; i + 7 < state.npcs.length; i += 8) ids.add((int) state.npcs[i]);
        for (PlayerScene.Player player : state.players) ids.add(player.id);
        int best = -1;
        float distance = Float.POSITIVE_INFINITY;
        for (int id : ids) {
            if (manualSelect(id) || !eligible(id) || visible != null && !visible.contains(id))
                continue;
            float[] item = npc(id);
            if (item == null) continue;
            float dx = item[2] - x;
            float dz = item[3] - z;
            float next = dx * dx + dz * dz;
            if (next < distance) {
                best = id;
                distance = next;
            }
        }
        return best;
    }

    /**
     * The stance shows only while alive with a hostile target in the snapshot. The clip comes from
     * the main and offhand weapon kinds plus a detail of the main item, and only changes are sent.
     */
    void refreshStance() {
        int actor = state.hp > 0 && target >= 0 && hostile(target)
                && npc(target) != null ? target : -1;
        int clip = 0;
        if (actor >= 0) {
            long main = state.items[6] == null ? 0 : state.items[6].id;
            long offhand = state.items[8] == null ? 0 : state.items[8].id;
            ItemCatalog.Row item = catalog.items.get(main);
            int mainKind = catalog.weaponKind(main);
            int offhandKind = catalog.weaponKind(offhand);
            clip = SkillAnimation.battleIdle(
                    mainKind, offhandKind, item == null ? 0 : item.details[4]);
        }
        if (actor == stanceTarget && clip == stanceClip) return;
        stanceTarget = actor;
        stanceClip = clip;
        port.battleStance(actor, clip);
    }

    /**
     * Party members in view are selected normally. Out-of-view members become the target without a
     * marker, so friendly skills can still aim at them.
     */
    void selectParty(int id) throws IOException {
        if (!partyMember(id)) return;
        partySelection = id;
        if (npc(id) != null) { select(id); return; }
        auto = false;
        approaching = null;
        target = id;
        targetHp = -1;
        targetMax = 0;
        port.targetMarker(-1);
        refreshStance();
    }

    void directRun(int id) {
        float[] item = npc(id);
        if (item != null) port.runAim(item[2], item[3]);
    }

    /**
     * Resets cached health first. It then asks the inspector, using any health it already holds,
     * or sends a plain target packet.
     */
    void select(int id) throws IOException {
        if (npc(id) == null) return;
        approaching = null;
        target = id;
        targetHp = -1;
        targetMax = 0;
        port.targetMarker(id);
        refreshStance();
        if (inspection.enabled) {
            inspection.request(id, time());
            TargetInspection.Actor visible = inspection.healthActor(id, time());
            if (visible != null) {
                targetHp = visible.hp;
                targetMax = visible.max;
            }
        } else sender.send(CombatWire.target(id));
    }

    /**
     * Cancels only a cast still in its cast time and aimed at this target; any other pending skill
     * is left alone.
     */
    void clearTarget(double now) throws IOException {
        clearArea();
        boolean interruptedCast = pending != null && castEnd > 0 && pendingTarget == target;
        if (interruptedCast) cancel(now);
        auto = autoZ = false;
        approaching = null;
        approachTarget = -1;
        target = -1;
        targetHp = -1;
        targetMax = 0;
        port.targetMarker(-1);
        port.chase(-1, 0, manual, speed);
        refreshStance();
        say("Hedef temizlendi", now);
    }

    /**
     * A cast still in its cast time is aborted with a phase 4 packet, and its cooldown and type 1
     * lockout are cleared so it can be tried again at once. A released skill awaiting confirmation
     * is only forgotten locally.
     */
    void cancel(double now) throws IOException {
        clearArea();
        fixedGround = null;
        auto = false;
        approaching = null;
        approachTarget = -1;
        boolean interruptedCast = pending != null && castEnd > 0;
        if (interruptedCast) {
            sender.send(CombatWire.magic(pending, 4, state.socketId, pendingTarget, 0, 0, 0));
            stopCastPose();
            cooldowns.remove(pending.id());
            nextType1 = 0;
        }
        endCast(interruptedCast);
        pending = null;
        castEnd = 0;
        port.chase(-1, 0, manual, speed);
        say(interruptedCast
                ? "Failed · hareket / hazırlık iptal edildi" : "Otomatik takip durdu", now);
    }

    synchronized void tick(WorldSession.Snapshot live, float[] manual, double now) throws IOException {
        tick(live, manual, now, false);
    }

    /**
     * Reports outstanding work even without input: flights still in the air or a running cast.
     */
    synchronized boolean backgroundWorkPending() {
        return !flights.isEmpty() || castEnd > 0;
    }

    /**
     * Drops all per-scene combat state and stops poses before pending is cleared. Effects and
     * movement buffs are cleared only when cancelBuffs is false.
     */
    synchronized void sceneChanged(boolean cancelBuffs) {
        stopSupportAuto();
        stopCastPose();
        endCast(false);
        auto = false;
        approaching = null;
        approachTarget = -1;
        pending = null;
        confirmDeadline = 0;
        castEnd = 0;
        target = -1;
        partySelection = -1;
        instantSkill = -1;
        instantToken = -1;
        targetHp = -1;
        targetMax = 0;
        stanceTarget = Integer.MIN_VALUE;
        flights.clear();
        remoteFlying.clear();
        remoteCasts.clear();
        areaSecondary.clear();
        arrowSecondary.clear();
        dead.clear();
        hitAt.clear();
        damageLabels.clear();
        infoAwaiting.clear();
        if (!cancelBuffs) {
            effects.clear();
            movementBuffs.clear();
        }
        port.chase(-1, 0, manual, speed);
        port.targetMarker(-1);
        port.cancelAttackPose();
    }

    /**
     * Stores the snapshot and drains combat events only. Without a session there is nothing to
     * drain.
     */
    synchronized void backgroundEvents(WorldSession.Snapshot live, double now)
            throws IOException {
        state = live;
        if (session == null) return;
        int[] event;
        while ((event = session.combatEvent()) != null) accept(event, now);
    }

    /**
     * Order matters. The snapshot, event bar and reset are handled first; input is applied before
     * events are drained; flights and casts advance after input, so a cancel in the same frame
     * wins; auto-attack runs last. Without a manual array, events are not drained here.
     */
    synchronized void tick(WorldSession.Snapshot live, float[] manual, double now,
                           boolean backgroundOnly) throws IOException {
        state = live;
        eventBar();
        // Remote casters that left the snapshot lose their stored cast.
        remoteCasts.keySet().removeIf(actor -> npc(actor) == null);
        applySkillReset(live, now);
        if (resetNoticePending && !resetWaiting()) {
            resetNoticePending = false;
            say(resetUi.notice, now);
        }
        dead.removeIf(id -> npc(id) == null);
        if (manual == null || manual.length < 5) return;
        manualMoving = manual.length > 5 && manual[5] != 0;
        x = manual[0];
        z = manual[1];
        y = manual[2];
        int input = (int) manual[3];
        // A change of input mode cancels current actions unless an area is being placed.
        if (this.manual != -1 && input != this.manual) {
            this.manual = input;
            if (selectingArea == null) cancel(now);
        }
        this.manual = input;
        if (revision != -1 && revision != state.positionRevision) {
            cancel(now);
            flights.clear();
            stanceTarget = Integer.MIN_VALUE;
        }
        revision = state.positionRevision;
        if (session != null) {
            int[] event;
            while ((event = session.combatEvent()) != null) accept(event, now);
        }
        if (genie != null) genie.lifecycle(now);
        // On death everything is cleared. Effects are cleared before their visuals are stopped, so
        // stopBuffFx finds no remaining buff sharing an effect and stops them all.
        if (state.hp <= 0) {
            stopSupportAuto();
            clearArea();
            fixedGround = null;
            refreshStance();
            stopCastPose();
            endCast(false);
            flights.clear();
            List<ActiveEffects.Effect> removed =
                    new ArrayList<>(effects.active.values());
            effects.clear();
            for (ActiveEffects.Effect effect : removed) stopBuffFx(effect, now);
            movementBuffs.clear();
            updateSpeed(now);
            castEnd = 0;
            pointRemaining = 0;
            auto = false;
            pending = null;
            approaching = null;
            port.chase(-1, 0, this.manual, 4.5f);
            return;
        }
        // The Hide cancel can be sent again once the player is visible.
        if (state.invisibility == 0) hideCancelPending = false;
        if (backgroundOnly) {
            updateSpeed(now);
            expireCooldowns(now);
            return;
        }
        inspection.tick(state.socketId, target, state.zone,
                state.positionRevision, now);
        // As party leader, the current target is shared when it changes, at most every 0.9 s; only
        // a hostile target with npcKind 0 counts, otherwise -1 is sent. Losing leadership resets
        // the last mark, so it is sent again when leadership returns.
        if (state.partyState.leader != state.socketId) lastPartyMark = -1;
        int marker = state.partyState.leader == state.socketId
                && npcKind(target) == 0 && hostile(target) ? target : -1;
        if (state.partyState.leader == state.socketId && marker != lastPartyMark && now >= nextPartyMark) {
            sender.send(new KoConnection.Writer().u8(47).u8(0x1F).u32(marker)
                    .u32(0L).u8(marker < 0 ? 0 : 1).toByteArray());
            lastPartyMark = marker;
            nextPartyMark = now + .9;
        }
        updateSpeed(now);
        expireCooldowns(now);
        // Each arrow index is counted once through the done mask. Only a hit on the intended
        // target, still present and not dead, sends the phase 3 impact with the stored aim point.
        if (port instanceof ProjectilePort projectiles) {
            int[] results = projectiles.projectileResults();
            // Results are (ticket, arrow index, hit target) triples.
            if (results != null) for (int i = 0; i + 2 < results.length; i += 3)
                for (Flight candidate : flights) if (candidate.ticket == results[i]
                        && results[i + 1] >= 0 && results[i + 1] < candidate.skill.arrowCount
                        && (candidate.done & (1 << results[i + 1])) == 0) {
                    candidate.done |= 1 << results[i + 1];
                    if (results[i + 2] == candidate.target && npc(candidate.target) != null
                            && !dead.contains(candidate.target)) {
                        sender.send(CombatWire.magic(candidate.skill, 3, state.socketId,
                                candidate.target, Math.round(candidate.x),
                                Math.round(candidate.y), Math.round(candidate.z)));
                        candidate.hits++;
                    }
                    break;
                }
        }
        // A flight with ticket 0 sends one phase 3 impact per arrow when its time ends, aimed at
        // -1 if the target vanished or died. Example: a three-arrow skill sends three packets in
        // the same frame.
        for (Iterator<Flight> f = flights.iterator(); f.hasNext();) {
            Flight flight = f.next();
            if (flight.ticket > 0) {
                // Tracked flights end once every arrow reported or the deadline passed.
                if (flight.done == (1 << flight.skill.arrowCount) - 1
                        || now >= flight.end) {
                    f.remove();
                    // A tracked flight that never hit clears pending, so the skill is not later
                    // reported as a timeout.
                    if (flight.hits == 0 && pending == flight.skill) {
                        pending = null;
                        statusOnly("Ok hedefe ulaşmadı · engel / ıska", now);
                    }
                }
                continue;
            }
            if (now < flight.end) continue;
            f.remove();
            int impact = npc(flight.target) == null || dead.contains(flight.target)
                    ? -1 : flight.target;
            for (int arrow = 0; arrow < flight.skill.arrowCount; arrow++)
                sender.send(CombatWire.magic(flight.skill, 3, state.socketId, impact,
                        Math.round(flight.x), Math.round(flight.y), Math.round(flight.z)));
        }
        if (session != null) session.movementLimit = speed;
        // A cast at a target that left the snapshot is cancelled, unless it is an undying or
        // summon skill aimed at a party member.
        if (target >= 0 && npc(target) == null && pending != null
                && pendingTarget == target)
            if (!pending.undying() && !pending.summonFriend() || !partyMember(target))
                cancel(now);
        if (target >= 0 && npc(target) == null && !partyMember(target)) {
            auto = false;
            target = -1;
            port.targetMarker(-1);
            targetHp = -1;
        }
        // A running genie ends placement; otherwise the scene's choice is checked every frame.
        if (selectingArea != null) {
            if (genie != null && genie.state.running()) clearArea();
            else confirmArea(port.areaChoice(), now);
        }
        // manual[4] carries one command per frame: 100,000 and up selects that value minus
        // 100,000, and 10,000 and up selects the value itself. 1 toggles auto-attack, 5 AutoZ, 6
        // picks the nearest, 7 and 8 set filters, 9 clears the target, 33 closes the area, and 10
        // to 25 trigger bar slots.
        int raw = (int) manual[4];
        if (raw == 1 || raw == 6 || raw == 7 || raw == 8) clearArea();
        // While the genie runs, R and bar slots are swallowed by setting raw to 0.
        if (genie != null && genie.state.running() && (raw == 1 || raw >= 10 && raw < 26)) {
            say("Genie aktifken skill bar kapalı", now);
            raw = 0;
        }
        if (raw >= 100_000) {
            auto = false;
            select(raw - 100_000);
        } else if (raw >= 10_000) {
            auto = false;
            select(raw);
        } else if (raw == 1) {
            approaching = null;
            port.cancelAttackPose();
            if (auto) {                      // R toggles: press again to stop
                auto = false;
                port.chase(-1, 0, this.manual, speed);
            } else {
                int actor;
                // The nearest actor is used under AutoZ or when the current target is no longer
                // eligible or present.
                if (autoZ || !eligible(target) || npc(target) == null) actor = nearest();
                else actor = target;
                if (actor < 0) {
                    say("Yakında saldırılabilir hedef yok", now);
                } else {
                    if (target != actor) select(actor);
                    directRun(actor);
                    auto = true;
                }
            }
        } else if (raw == 5) {
            autoZ = !autoZ;
            say(autoZ ? "AutoZ açık" : "AutoZ kapalı", now);
        } else if (raw == 7 || raw == 8) {
            // Pressing the same filter again returns it to 0, so 7 twice goes to 1 and then back
            // to 0.
            int selected = raw == 7 ? 1 : 2;
            targetFilter = targetFilter == selected ? 0 : selected;
            cancel(now);
            int next = nearest();
            if (next >= 0) select(next);
            else {
                target = -1;
                port.targetMarker(-1);
            }
            say(targetFilter == 1 ? "Z: sadece mob / düşman NPC"
                    : targetFilter == 2 ? "Z: sadece rakip oyuncu" : "Z: en yakın düşman", now);
        } else if (raw == 6) {
            int next = nearest();
            if (next >= 0) {
                cancel(now);
                select(next);
                directRun(next);
                say("En yakın düşman seçildi", now);
            } else say("Yakında düşman yok", now);
        } else if (raw == 9) {
            clearTarget(now);
        } else if (raw == 33) {
            clearArea();
        } else if (raw >= 10 && raw < 26) {
            triggerSlot(raw - 10, now);
        }
        pumpSupportAuto(now);
        refreshStance();
        // A weapon change during the cast time aborts the cast with a phase 4 packet.
        if (pending != null && castEnd > 0
                && !weaponUnavailable(pending).isEmpty()) {
            sendSkill(pending, 4, pendingTarget);
            discardUnsentSkill();
            say("Silah değişti · hazırlanan saldırı iptal edildi", now);
        }
        // When the cast time ends the skill is released. confirmDeadline covers any flight just
        // added, because confirmationTime reaches past the latest flight end.
        if (pending != null && castEnd > 0 && now >= castEnd) {
            if (releaseSkill(pending, pendingTarget, pending.id(), now)) {
                if (port instanceof CastingPort casting)
                    if (pending.type() == 2) casting.finishArcherCasting();
                    else casting.finishCasting(pending.type() != 1
                            && pending.endAnimation > 0
                            && !pending.quietWarriorAttack()
                            && !SkillAnimation.nonAction(pending));
                castVisible = false;
                castEnd = 0;
                confirmDeadline = confirmationTime(now);
            } else discardUnsentSkill();
        }
        if (castVisible && (pending == null || castEnd == 0)) endCast(false);
        // A released skill that got no reply by the deadline is reported and dropped.
        if (pending != null && castEnd == 0 && now >= confirmDeadline) {
            String text = "skill failed(Sunucu yanıtı zaman aşımına uğradı) · " + pending.name;
            log.add(0, text, 0xFFFF_5555);
            statusOnly(text, now);
            pending = null;
        }
        if (genie != null && genie.state.running()) { genie.tick(now); refreshStance(); return; }
        float[] item = npc(target);
        int[] weapon = catalog.weapon(state);
        // Melee reach is weapon range in tenths (at least 0.5) plus the buff bonus plus the
        // target's body radius; a family 2 player with a bow uses its ranged attack skill's range.
        // Example: weapon range 20, no bonus and body 0.6 give 2.6.
        float range = Math.max(.5f, weapon[1] / 10f) + rangeBonus()
                + bodyRange(target);
        CombatCatalog.Skill rangedAttack = PlayerClass.family(state.classId) == 2
                && SkillWeapon.bow(weapon[2])
                ? catalog.skills.get(state.classId * 1000 + 3) : null;
        if (rangedAttack != null) range = skillRange(rangedAttack);
        float distance = item == null ? Float.POSITIVE_INFINITY
                : (float) Math.hypot(item[2] - x, item[3] - z);
        // The approach ends on movement, a target change, a lost or non-hostile target, after 20
        // s, or once the skill becomes unavailable.
        if (approaching != null)
            if (manualMoving || target != approachTarget || item == null
                    || !hostile(approachTarget) || now >= approachUntil
                    || !unavailable(approaching, now).isEmpty()) {
                approaching = null;
                port.chase(-1, 0, this.manual, speed);
                say("Skill yaklaşması durdu", now);
            } else {
                float desired = skillRange(approaching);
                // Chasing stops at 90% of the range while the skill fires from within 95%.
                if (distance > desired * .95f) {
                    port.chase(approachTarget, desired * .9f, this.manual, speed);
                    return;
                }
                CombatCatalog.Skill ready = approaching;
                approaching = null;
                use(approachIcon == 0 ? ready.id() : approachIcon, now);
            }
        // Auto-attack pauses during a non-basic skill, a slot press or a stun, and it stops
        // chasing.
        if (!auto || item == null || !hostile(target) || dead.contains(target)
                || pending != null && (pending.type() != 1 || castEnd != 0)
                || raw >= 10 && raw < 26 || stunned(now)) {
            port.chase(-1, 0, this.manual, speed);
            return;
        }
        port.chase(distance > range ? target : -1, Math.max(.1f, range - .05f),
                this.manual, speed);
        if (distance <= range && now >= nextAttack) {
            // A family 2 player with one of these weapon kinds auto-attacks through the bow skill
            // instead of the melee packet.
            if (PlayerClass.family(state.classId) == 2 && (weapon[2] == 70
                    || weapon[2] == 71 || weapon[2] == 80 || weapon[2] == 130)) {
                CombatCatalog.Skill bow = catalog.skills.get(state.classId * 1000 + 3);
                if (bow != null) {
                    use(bow.id(), now);
                    nextAttack = now + Math.max(.9, weapon[0] / 100.0);
                    return;
                }
            }
            if (!manualMoving) stopForAction();
            // The speed value sent is at least 100, and the distance to the body edge is sent in
            // tenths, never negative. Example: distance 2.3 with body 0.6 sends 17.
            sender.send(CombatWire.attack(target, Math.max(100, weapon[0] + 10),
                    Math.max(0, Math.round((distance - bodyRange(target)) * 10))));
            port.basicAttack(-1, new int[]{basicClip(weapon[2], swing++), -1, -1});
            // The attack interval is weapon[0] / 100 seconds, at least 0.9.
            nextAttack = now + Math.max(.9, weapon[0] / 100.0);
        }
    }
    /**
     * One floating number: amount is positive for damage because the event value is negated. At
     * most six are kept.
     */
    static final class DamageLabel {
        final long amount; final int actor; final double at;
        DamageLabel(long amount, int actor, double at) {
            this.amount = amount; this.actor = actor; this.at = at;
        }
    }
    /**
     * Removes elapsed cooldowns, where potions also wait for potionUntil. The ready cue plays once
     * when any non-minor skill became ready within the last 0.5 s, so entries found long after
     * expiry stay silent.
     */
    void expireCooldowns(double now) {
        boolean ready = false;
        Iterator<Map.Entry<Integer, Double>> iterator = cooldowns.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Double> entry = iterator.next();
            CombatCatalog.Skill skill = catalog.skills.get(entry.getKey());
            double until = skill != null && skill.potion()
                    ? Math.max(entry.getValue(), potionUntil) : entry.getValue();
            if (until <= now) {
                iterator.remove();
                if (now - until < .5 && (skill == null || !skill.minor())) ready = true;
            }
        }
        if (ready) port.cue(12_000_005, -1);
    }

    /**
     * Picks a base clip per weapon kind. The swing low bit alternates between base and base + 1,
     * so consecutive attacks use the pair.
     */
    static int basicClip(int weaponKind, int swing) {
        int b;
        if (weaponKind == 21) b = 0x21;
        else if (weaponKind == 22) b = 0x33;
        else if (weaponKind == 11 || weaponKind == 110 || weaponKind == 140) b = 0x27;
        else if (weaponKind == 12) b = 0x2D;
        else if (weaponKind == 31) b = 0x45;
        else if (weaponKind == 32 || weaponKind == 42) b = 0x3F;
        else if (weaponKind == 41 || weaponKind == 181) b = 0x39;
        else if (weaponKind == 51) b = 0x4B;
        else if (weaponKind == 52) b = 0x51;
        else b = 0x57;
        return b + (swing & 1);
    }

    synchronized void allocate(int type, double now) throws IOException {
        allocate(type, 1, now);
    }

    /**
     * pointRemaining counts points still to send in a batch. pointRevision is volatile and is
     * incremented on reset and on server correction.
     */
    int pointCategory, pointRemaining;
    volatile int pointRevision;
    double pointAt = Double.NEGATIVE_INFINITY;

    /**
     * The whole batch is sent in one loop, and each point is checked again with hasPoints.
     */
    synchronized void allocate(int type, int count, double now) throws IOException {
        if (!canAllocate(type, count)) {
            say("Bu miktarda puan verilemiyor", now);
            return;
        }
        // Ignores repeated clicks within 0.05 s of the last point request.
        if (now - pointAt < 0.04999999) return;
        pointCategory = type;
        pointRemaining = count;
        while (pointRemaining > 0 && hasPoints(type, 1)) {
            --pointRemaining;
            sendPoint(type, now);
        }
    }

    /**
     * A failed send zeroes pointRemaining and rethrows. Points are moved before any reply; the
     * 0x32 event later overwrites the book.
     */
    private void sendPoint(int type, double now) throws IOException {
        try { sender.send(new KoConnection.Writer().u8(50).u8(type).toByteArray()); }
        catch (IOException e) { pointRemaining = 0; throw e; }
        pointRequest = type;
        pointAt = now;
        --points[0];
        ++points[type];
        say(pointRemaining > 0 ? "Skill dağıtılıyor · kalan " + pointRemaining
                : "Skill puanı dağıtıldı", now);
    }

    /**
     * Only books 5 to 8, in steps of 1 or 10, for a living promoted class. Each book is capped at
     * the character level; book 8 also needs a master class and stops at level - 60, so level 70
     * allows 10 points.
     */
    private boolean hasPoints(int type, int count) {
        return (count == 1 || count == 10) && type >= 5 && type <= 8
                && state.hp > 0 && points[0] >= count
                && PlayerClass.promoted(state.classId)
                && points[type] + count <= state.level
                && (type != 8 || PlayerClass.master(state.classId)
                && points[8] + count <= state.level - 60);
    }

    synchronized boolean canAllocate(int type) {
        return canAllocate(type, 1);
    }

    synchronized boolean canAllocate(int type, int count) {
        return !resetWaiting() && pointRemaining == 0 && hasPoints(type, count);
    }
    /**
     * Only unlocked active skills are placed, reassigning the same token does nothing, and the
     * slot's auto-cast is cleared.
     */
    synchronized void assign(int slot, int token) {
        CombatCatalog.Skill skill = catalog.skills.get(token);
        if (slot < 0 || slot >= 16 || skill == null
                || !skill.unlocked(state, points) || skill.passive()
                || bar[slot] == token) return;
        clearSupportAuto(slot);
        bar[slot] = token;
        port.cue(12_000_006, -1);
    }

    /**
     * The id must fit a negated int token, hence the upper bound. A non-equipment item needs an
     * active consumable skill.
     */
    synchronized boolean assignItem(int slot, long itemId) {
        ItemCatalog.Row item = catalog.items.get(itemId);
        CombatCatalog.Skill consumable = item == null ? null
                : catalog.skills.get(item.skill);
        if (resetWaiting() || slot < 0 || slot >= 16 || itemId <= 0
                || itemId > Integer.MAX_VALUE
                || !equipment(itemId) && (consumable == null || consumable.passive()))
            return false;
        // Items are stored on the bar as negated ids.
        int token = -(int) itemId;
        if (bar[slot] != token) {
            clearSupportAuto(slot);
            bar[slot] = token;
            port.cue(12_000_006, -1);
        }
        return true;
    }

    /**
     * Returns "" when the skill may be used, otherwise a reason. Checks run in a fixed order, so
     * death or stun is reported before cost and cooldown. Non-minor skills also wait while another
     * is pending or nextType1 has not passed, except instant support and warrior support skills.
     */
    String unavailable(CombatCatalog.Skill skill, double now) {
        if (skill == null) return "";
        if (resetWaiting()) return "SIFIRLAMA BEKLE";
        if (state.hp <= 0) return "ÖLÜ";
        if (stunned(now)) return "SERSEMLEDİN";
        // Type 4 skills with v[19] above 100 are refused while movement buff 52 is active.
        double[] speed = movementBuffs.get(52);
        if (speed != null && speed[1] > now && skill.type() == 4
                && skill.v[19] > 100)
            return "Manes taşırken hız skili kullanılamaz";
        if (!skill.unlocked(state, points) || skill.passive())
            return "KİLİTLİ";
        if (skill.minor() && archerBusy(now)) return "BEKLE";
        String supply = weaponUnavailable(skill);
        if (!supply.isEmpty()) return supply;
        if (skill.id() == 106_782 || skill.id() == 206_782) {
            ActiveEffects.Effect battleCry = effects.active.get(171);
            if (battleCry == null || battleCry.end <= now)
                return "BATTLE CRY GEREKLİ";
        }
        if (state.mp < skill.v[3]) return "MP YOK";
        if (state.hp <= skill.v[4]) return "HP AZ";
        // Counts unexpired stacks of the required item in slots 14 to 41. Archer skills need
        // requiredArrows (at least 1), others one. A matching infinity stone lifts the need, and
        // for v[6] 391,010,000 so does the item checked here.
        if (skill.v[6] > 0) {
            long arrows = 0;
            long epochSeconds = Clock.millis() / 1000;
            boolean fastArrow = false;
            for (int slot = 14; slot < 42; slot++) {
                WorldSession.Item item = state.items[slot];
                if (item == null || item.expiration > 0 && item.expiration <= epochSeconds) continue;
                if (item.id == skill.v[6])
                    arrows += Math.max(0, ItemAmounts.display(
                            catalog.items.get(item.id), item));
                if (item.id == 800_606_000 && item.count > 0) fastArrow = true;
            }
            int needsArrows = skill.type() == 2
                    ? Math.max(1, skill.requiredArrows) : 1;
            if (arrows < needsArrows && !infinityStone(skill)
                    && (skill.v[6] != 391_010_000 || !fastArrow))
                return skill.v[6] == 391_010_000
                        ? "Yeterli ok yok (" + needsArrows + " gerekli)"
                        : "EŞYA YOK";
        }
        if (skill.hpBooster()) {
            for (ActiveEffects.Effect current : effects.visible(now))
                if (current.spec.id == 106_780 || current.spec.id == 206_780)
                    return "HP Booster zaten aktif";
        }
        if (skill.potion()) {
            double cooldown = cooldowns.getOrDefault(skill.id(), 0.0);
            if (now < Math.max(potionUntil, cooldown)) return "POT BEKLE";
        } else {
            double cooldown = cooldowns.getOrDefault(skill.id(), 0.0);
            if (now < cooldown || !skill.minor()
                    && !skill.instantSupport()
                    && !SkillAnimation.warriorSupport(skill)
                    && (pending != null || now < nextType1))
                return "BEKLE";
        }
        if (skill.id() >= 450_000 && state.inventoryBusy) return "EŞYA İŞLEMİ";
        return "";
    }

    /**
     * With a session the equipment view comes from session.equipmentState, and any busy inventory
     * or UI blocks the skill. The final check receives main and offhand weapon kinds, 0 when
     * empty.
     */
    String weaponUnavailable(CombatCatalog.Skill skill) {
        if (!skill.requiresWeapon()) return "";
        WorldSession.Snapshot source = session == null
                ? state : session.equipmentState(state);
        if (source.inventoryBusy || session != null && session.uiState.busy())
            return "EŞYA İŞLEMİ";
        if (!catalog.hasWeapon(source)) return "SİLAH YOK";
        return SkillWeapon.blocked(skill,
                source.items[6] == null ? 0 : catalog.weaponKind(source.items[6].id),
                source.items[8] == null ? 0 : catalog.weaponKind(source.items[8].id));
    }

    /**
     * Undoes a use whose packet was refused locally: pose and bar are cleared, and the cooldown
     * and type 1 lockout are removed so the skill can be tried again.
     */
    void discardUnsentSkill() {
        stopCastPose();
        endCast(true);
        if (pending != null) cooldowns.remove(pending.id());
        pending = null;
        castEnd = 0;
        nextType1 = 0;
    }

    /**
     * Speed is value * 45 / 100 in integer arithmetic, then divided by 10. It is capped at 9.0 for
     * classId mod 100 of 2, 7 or 8 and at 6.7 otherwise. Example: 120 gives 54, so 5.4.
     */
    float buffSpeed(int value) {
        int base = state.classId % 100 == 2 || state.classId % 100 == 7
                || state.classId % 100 == 8 ? 90 : 67;
        return Math.max(0, Math.min(base, value * 45 / 100)) / 10f;
    }

    float bodyRange(int actor) {
        float[] geometry = port.geometry(actor);
        return geometry == null || geometry.length < 4 ? 0
                : Math.max(0, geometry[3]);
    }

    /**
     * Archery reach scales weapon range plus body radius plus 1 by rangePercent and is capped by
     * v[11] when set. Example: weapon 50, body 0.5, 120% gives 7.8. Type 1 uses the larger of
     * weapon and v[11] in tenths plus bonuses; others use v[25] for areas or v[11], at least 1.
     */
    float skillRange(CombatCatalog.Skill skill) {
        if (SkillWeapon.archery(skill)) {
            float reach = (catalog.weapon(state)[1] / 10f + bodyRange(target) + 1)
                    * skill.rangePercent / 100f;
            return skill.v[11] > 0 ? Math.min(reach, skill.v[11]) : Math.max(1, reach);
        }
        if (SkillWeapon.assassin(skill) && skill.type() == 2) return Math.max(1, skill.v[11]);
        return skill.type() == 1
                ? Math.max(catalog.weapon(state)[1], skill.v[11]) / 10f
                + rangeBonus() + bodyRange(target)
                : Math.max(1, skill.area() ? skill.v[25] : skill.v[11]);
    }

    /**
     * Also records the first skill cast while active effect 23 outlasts its cast time, excluding
     * two ids and type 2. A landed impact then removes that cooldown.
     */
    void skillCooldown(CombatCatalog.Skill skill, double now) {
        cooldowns.put(skill.id(), now + skill.cooldown());
        ActiveEffects.Effect instant = effects.active.get(23);
        if (instant != null && instant.end > now + skill.castSeconds()
                && instant.token != instantToken && skill.id() != 110_820
                && skill.id() != 210_820 && skill.type() != 2) {
            instantToken = instant.token;
            instantSkill = skill.id();
        }
    }

    boolean livingParty(int id) {
        if (id == state.socketId || !partyMember(id)) return false;
        PartyState.Member member = state.partyState.get(id);
        if (member != null) return member.hp > 0;
        for (PlayerScene.Player player : state.players) if (player.id == id)
            return player.dead == 0;
        return false;
    }

    boolean animationBlocked(CombatCatalog.Skill skill) {
        return skill != null && !SkillAnimation.nonAction(skill)
                && port.skillAnimationActive();
    }

    /**
     * Order: genie lock, item tokens, cooldown, animation lock, availability; then potions,
     * instant supports, ground placement, AutoZ, target choice and finally a minor or support send
     * or a full cast. A full cast sends phase 1 and waits for castEnd, or is released at once; a
     * send failure undoes local state.
     */
    synchronized void use(int icon, double now) throws IOException {
        if (genie != null && genie.state.running() && !genieCasting) {
            say("Genie aktifken skill bar kapalı", now);
            return;
        }
        // Negative icons are item ids. Equipment is equipped at most once per second, and other
        // items fall through to resolve like a skill token.
        if (icon < 0) {
            long item = -(long) icon;
            if (equipment(item)) {
                if (state.hp > 0 && now >= equipUntil && equipAction != null
                        && equipAction.equip(item))
                    equipUntil = now + 1;
                return;
            }
        }
        CombatCatalog.Skill resolved = catalog.resolve(icon);
        if (resolved == null) { say("Skill ağacından bu yuvaya bir skill sürükle", now); return; }
        if (!groundConfirm && selectingArea != null
                && selectingArea != resolved) clearArea();
        int skill = resolved.id();
        // A skill that is not ready yet returns without any message.
        double readyAt = Math.max(
                cooldowns.getOrDefault(skill, 0.0),
                resolved.potion() ? potionUntil : 0);
        if (now < readyAt) return;
        if (animationBlocked(resolved)) return;
        String reason = unavailable(resolved, now);
        if (!reason.isEmpty()) {
            if (!reason.equals("BEKLE") && !reason.equals("POT BEKLE"))
                skillFailed(resolved, reason, now);
            return;
        }
        // Potions target the local player with phase 3 and set both the shared lockout and their
        // cooldown to at least 1.5 s; accept clears potionInFlight on the reply.
        if (resolved.potion()) {
            if (!sendSkill(resolved, 3, state.socketId, icon)) return;
            potionInFlight = skill;
            potionUntil = now + Math.max(1.5, resolved.cooldown());
            cooldowns.put(skill, potionUntil);
            statusOnly(resolved.name + " · pot yanıtı bekleniyor", now);
            return;
        }
        if (resolved.instantSupport()) {
            if (!sendSkill(resolved, 3, state.socketId, icon)) return;
            skillCooldown(resolved, now);
            if (!manualMoving && pending == null && approaching == null
                    && !auto && resolved.v[13] > 0)
                animateSkill(-1, resolved, 0, 0);
            if (!resolved.instantSpeedBuff() && !resolved.minor())
                skillEffect(resolved, resolved.selfFx(resolved.v[21]),
                        resolved.selfPart, state.socketId, true);
            statusOnly(resolved.name + " · sunucu yanıtı bekleniyor", now);
            return;
        }
        if (!genieCasting && !groundConfirm && resolved.groundSelectable()
                && port.areaTargeting()) {
            beginArea(resolved, icon, now);
            return;
        }
        // AutoZ moves the selection to the nearest eligible actor before an offensive skill
        // resolves its target.
        if (!groundConfirm && autoZ && !resolved.self()
                && !resolved.friendly()) {
            int actor = nearest();
            if (actor < 0) {
                skillFailed(resolved, "AutoZ: yakında uygun düşman yok", now);
                return;
            }
            if (actor != target) select(actor);
        }
        if (!resolved.minor() && !SkillAnimation.warriorSupport(resolved))
            approaching = null;

        // targetId -1 means a ground or area cast. Priority is ground confirm, auto self-cast,
        // genie self-cast, then friendly, area-style and self skills, and finally a hostile
        // target.
        int targetId;
        if (groundConfirm) targetId = -1;
        else if (supportSelfCast && supportEligible(resolved)) targetId = state.socketId;
        else if (genieCasting && genieTarget == state.socketId
                && resolved.friendly() && resolved.v[12] != 3
                && resolved.v[12] != 25) targetId = state.socketId;
        else if (resolved.friendly()) {
            // Descent skills prefer a living partySelection over the current target.
            targetId = resolved.descent() && livingParty(partySelection)
                    ? partySelection : target;
            if (resolved.summonFriend()) {
                if (!livingParty(targetId)) {
                    skillFailed(resolved, "Canlı bir parti üyesi seç", now);
                    return;
                }
            }
            else if (targetId != state.socketId && partyMember(targetId)
                    && npc(targetId) == null
                    && !resolved.undying()) {
                skillFailed(resolved, "Dost hedef uzakta", now);
                return;
            }
            else {
                // keep is a player in our zone outside zone 85, of our nation or outside PvP, and
                // dead exactly when v[12] is 25.
                boolean wantDead = resolved.v[12] == 25;
                PlayerScene.Player keep = null;
                for (PlayerScene.Player player : state.players)
                    if (player.id == targetId && player.zone == state.zone
                            && state.zone != 85
                            && (player.nation == state.nation || !pvp(state.zone))
                            && (wantDead ? player.dead != 0 : player.dead == 0))
                        keep = player;
                // v[12] 4 needs a party member unless the skill is undying and the target is
                // already one. A type 4 skill with no player found falls back to self; a
                // non-member player fails.
                if (resolved.v[12] == 4) {
                    if (!resolved.undying() || !partyMember(targetId)) {
                        if (keep == null || !partyMember(keep.id)) {
                            if (keep != null || resolved.type() != 4) {
                                skillFailed(resolved,
                                        "Bu skill için parti üyesi seç", now);
                                return;
                            }
                            targetId = state.socketId;
                        } else {
                            if (!resolved.undying() && resolved.v[11] > 0
                                    && Math.hypot(keep.x - x, keep.z - z)
                                    > resolved.v[11]) {
                                skillFailed(resolved, "Dost hedef uzakta", now);
                                return;
                            }
                            targetId = keep.id;
                        }
                    }
                } else if (keep == null) {
                    // With no player found, v[12] 2 falls back to self; any other case fails.
                    if (resolved.v[12] == 2 && !wantDead)
                        targetId = state.socketId;
                    else { skillFailed(resolved,
                            "Dost oyuncunun adına dokunarak hedef seç", now); return; }
                } else {
                    if (resolved.v[11] > 0
                            && Math.hypot(keep.x - x, keep.z - z)
                            > resolved.v[11]) {
                        skillFailed(resolved, "Dost hedef uzakta", now);
                        return;
                    }
                    targetId = keep.id;
                }
            }
        } else if (resolved.v[12] == 6 || resolved.v[12] == 15
                || resolved.v[12] == 11) targetId = -1;
        else if (resolved.self()) targetId = state.socketId;
        else {
            // A missing, non-hostile or dead target is replaced by the nearest eligible one before
            // the check.
            if (target < 0 || !hostile(target) || dead.contains(target)) {
                int actor = nearest();
                if (actor >= 0) select(actor);
            }
            float[] item = npc(target);
            if (item == null || !hostile(target) || dead.contains(target)) {
                skillFailed(resolved, "Önce saldırılabilir bir hedef seç", now);
                return;
            }
            // In zone 84, NPCs with catalog key 9,840 refuse skills.
            if (state.zone == 84)
                for (int i = 0; i + 2 < state.npcMetadata.length; i += 3)
                    if (state.npcMetadata[i] == target
                            && state.npcMetadata[i + 1] == 9_840) {
                        skillFailed(resolved,
                                "Altar of Manes yalnız R saldırısıyla hasar alır", now);
                        return;
                    }
            directRun(target);
            float range = skillRange(resolved);
            // Out of range while standing still starts a 20 s approach that replays this icon;
            // while moving, the skill fails.
            if (Math.hypot(item[2] - x, item[3] - z) > range) {
                if (!manualMoving && hostile(target)) {
                    approaching = resolved;
                    approachIcon = icon;
                    approachTarget = target;
                    approachUntil = now + 20;
                    auto = false;
                    say(resolved.name + " · hedefe yaklaşılıyor", now);
                } else skillFailed(resolved,
                        "Hedef uzakta · dururken skill'e basarak yaklaş", now);
                return;
            }
            targetId = resolved.area() ? -1 : target;
        }

        if (resolved.minor()) {
            if (!sendSkill(resolved, 3, targetId, icon)) return;
            skillCooldown(resolved, now);
            statusOnly(resolved.name + " · sunucu yanıtı bekleniyor", now);
            return;
        }
        if (SkillAnimation.warriorSupport(resolved)) {
            if (!sendSkill(resolved, 3, targetId, icon)) return;
            skillCooldown(resolved, now);
            if (!resolved.hpBooster())
                skillEffect(resolved, resolved.selfFx(resolved.v[21]),
                        resolved.selfPart, state.socketId, true);
            statusOnly(resolved.name + " · sunucu yanıtı bekleniyor", now);
            return;
        }
        // Casts longer than 0.05 s show the bar and force a stop even while moving; shorter ones
        // stop only when standing.
        if (resolved.castSeconds() > .05) {
            showCast(resolved.castSeconds(), false);
            manualMoving = false;
            stopForAction();
        } else if (!manualMoving) stopForAction();
        float[] aim = npc(targetId);
        if (aim != null) port.aim(aim[2], aim[3]);
        if (!groundConfirm) fixedGround = null;
        else port.aim(fixedGround[0], fixedGround[2]);
        pending = resolved;
        pendingTarget = targetId;
        skillCooldown(resolved, now);
        nextType1 = now + (resolved.type() == 1 ? .75 : .2);
        port.chase(-1, 0, this.manual, speed);
        // Cast animations only play for skill ids below 450,000.
        if (skill < 450_000)
            animateSkill(-1, resolved,
                    state.items[6] == null ? 0 : catalog.weaponKind(state.items[6].id),
                    state.items[8] == null ? 0 : catalog.weaponKind(state.items[8].id));
        if (resolved.type() != 1)
            skillEffect(resolved, resolved.selfFx(resolved.v[21]),
                    resolved.selfPart, state.socketId, true);
        // Phase 1 starts the cast and tick releases it when castEnd passes. Example: 1.2 s at now
        // 10 gives castEnd 11.2 and deadline 15.2, which the release later replaces.
        double delay = resolved.castSeconds();
        if (delay > .05) {
            if (!sendSkill(resolved, 1, targetId, icon)) { discardUnsentSkill(); return; }
            castEnd = now + delay;
            confirmDeadline = castEnd + 4;
        }
        else {
            if (!releaseSkill(resolved, targetId, icon, now)) {
                discardUnsentSkill();
                return;
            }
            castEnd = 0;
            confirmDeadline = confirmationTime(now);
        }
        statusOnly(resolved.name + " · sunucu yanıtı bekleniyor", now);
    }

    final Map<Integer, CombatCatalog.Skill> remoteCasts = new HashMap<>();

    /**
     * Example: now 10 with one flight ending at 13 gives 17.
     */
    double confirmationTime(double now) {
        double end = now + 4;
        for (Flight flight : flights) end = Math.max(end, flight.end + 4);
        return end;
    }

    /**
     * Flying skills send phase 2 and add a Flight, others phase 3. The flight aims at fixedGround
     * for the pending ground cast, otherwise at the target, then the player. Tracked archer
     * flights get a ticket, wrapping after 1,000,000 back to 1, and two extra seconds before they
     * expire.
     */
    boolean releaseSkill(CombatCatalog.Skill skill, int target, int slot,
                         double now) throws IOException {
        if (!sendSkill(skill, skill.flying() ? 2 : 3, target, slot)) return false;
        releaseAnimation(skill, -1);
        if (skill.flying()) {
            float[] item = pending == skill && fixedGround != null ? new float[]{
                    0, 0, fixedGround[0], fixedGround[2], fixedGround[1]
            } : npc(target < 0 && skill.area() ? this.target : target);
            float px = item == null ? x : item[2];
            float py = item == null ? y : item[4];
            float pz = item == null ? z : item[3];
            Flight added = new Flight(skill, target, 0, px, py, pz);
            if (skill.type() == 2 && port instanceof ProjectilePort) {
                added.ticket = nextFlightTicket++;
                if (nextFlightTicket > 1_000_000) nextFlightTicket = 1;
            }
            added.end = now + fly(skill, state.socketId, target, px, py, pz, added.ticket)
                    + (added.ticket > 0 ? 2 : 0);
            flights.add(added);
        }
        return true;
    }

    /**
     * actor -1 is the local player. Type 2 skills show a second self effect, families above 1 stop
     * the charge effect, and the end clip is adapted to the actor's weapons.
     */
    void releaseAnimation(CombatCatalog.Skill skill, int actor) {
        if (skill.type() == 2 && skill.v[22] > 0)
            skillEffect(skill, skill.selfFx(skill.v[22]), skill.selfPart2,
                    actor == -1 ? state.socketId : actor, true);
        if (!skill.blink() && PlayerClass.family(skill.id() / 1000) > 1
                && skill.type() != 1 && skill.v[21] > 0)
            port.actorEffect(-skill.selfFx(skill.v[21]), actor, 0, 0, 0, false);
        if (skill.type() != 1 && !skill.quietWarriorAttack()
                && !SkillAnimation.nonAction(skill) && skill.endAnimation > 0)
            port.skillAnimation(actor,
                    new int[]{
                            actorRangedClip(actor, skill, skill.endAnimation), -1, -1
                    }, skill);
    }

    float fly(CombatCatalog.Skill skill, int source, int target,
              float x, float y, float z) {
        return fly(skill, source, target, x, y, z, 0);
    }

    /**
     * Duration is horizontal distance over flightSpeed, at least 0.05, or 0.5 with an unknown
     * source. The target's current position overrides the given point. Example: 10 units at speed
     * 20 gives 0.5 s. Only releaseSkill passes a ticket, and only for a ProjectilePort.
     */
    float fly(CombatCatalog.Skill skill, int source, int target,
              float x, float y, float z, int ticket) {
        float[] origin = source == state.socketId ? new float[]{
                0, 0, this.x, this.z, this.y
        } : npc(source);
        float[] targetPoint = target == state.socketId ? new float[]{
                0, 0, this.x, this.z, this.y
        } : npc(target);
        if (targetPoint != null) x = targetPoint[2];
        if (targetPoint != null) y = targetPoint[4];
        if (targetPoint != null) z = targetPoint[3];
        float duration = origin == null ? .5f : Math.max(.05f,
                (float) Math.hypot(x - origin[2], z - origin[3])
                        / skill.flightSpeed);
        if (ticket > 0) ((ProjectilePort) port).trackedProjectile(ticket,
                skill.flightFx(), source == state.socketId ? -1 : source,
                target == state.socketId ? -1 : target, skill.selfPart % 1_000,
                -4, duration, skill.arrowCount, x, y, z);
        else port.projectile(skill.flightFx(), source == state.socketId ? -1 : source,
                target == state.socketId ? -1 : target < 0 ? -2 : target,
                skill.selfPart % 1_000,
                skill.type() == 2 ? -4 : skill.targetPart, duration,
                skill.arrowCount, x, y, z);
        return duration;
    }

    int actorRangedClip(int actor, CombatCatalog.Skill skill, int clip) {
        if (skill.type() != 2) return clip;
        int left = 0, right = 0;
        if (actor == -1 || actor == state.socketId) {
            left = state.items[6] == null ? 0 : catalog.weaponKind(state.items[6].id);
            right = state.items[8] == null ? 0 : catalog.weaponKind(state.items[8].id);
        } else for (PlayerScene.Player player : state.players)
            if (player.id == actor) {
                left = catalog.weaponKind(player.gear[6]);
                right = catalog.weaponKind(player.gear[8]);
                break;
            }
        return SkillAnimation.rangedClip(clip, left, right);
    }

    void animateSkill(int actor, CombatCatalog.Skill skill, int leftHand,
                      int rightHand) {
        int[] clips = SkillAnimation.clips(skill, leftHand, rightHand);
        if (clips[0] > 0) port.skillAnimation(actor, clips, skill);
    }

    /**
     * Sends the current position with two zero fields and the position revision.
     */
    void stopForAction() throws IOException {
        if (session != null) session.sendMovement(
                new float[]{x, z, y, 0, 0, state.positionRevision});
    }

    /**
     * During a visible cast, input in the same mode, or before any mode is known, is refused; a
     * changed mode cancels the cast.
     */
    synchronized boolean allowMovement(int input, double now) throws IOException {
        if (!castVisible || castEnd <= 0) return true;
        if (manual < 0 || input == manual) return false;
        manual = input;
        cancel(now);
        return true;
    }

    boolean sendSkill(CombatCatalog.Skill skill, int phase, int target)
            throws IOException {
        return sendSkill(skill, phase, target, skill.id());
    }

    /**
     * Phases 1 to 3 are refused against NPCs that are not hostile and when the weapon check fails.
     * Position is the player's, the current target's for area skills except v[12] 11, or
     * fixedGround for the pending ground cast.
     */
    boolean sendSkill(CombatCatalog.Skill skill, int phase, int target, int slot)
            throws IOException {
        if (phase >= 1 && phase <= 3 && target >= 0 && target != state.socketId
                && !skill.friendly() && npcKind(target) != 0
                && !hostile(target)) {
            skillFailed(skill, "Bu bölgede bu hedefe saldırılamaz", time());
            return false;
        }
        if (phase >= 1 && phase <= 3) {
            String supply = weaponUnavailable(skill);
            if (!supply.isEmpty()) {
                skillFailed(skill, supply, time());
                return false;
            }
        }
        // Any other skill first cancels the active Hide buff.
        if (phase >= 1 && phase <= 3 && state.invisibility == 1 && !hideCancelPending
                && skill.id() != state.classId * 1000 + 700) {
            // The Hide cancel is sent once until the player is visible again.
            sender.send(CombatWire.cancelBuff(state.classId * 1000 + 700,
                    state.socketId));
            hideCancelPending = true;
        }
        float[] item = npc(this.target);
        int ex = Math.round(x), ey = Math.round(y), ez = Math.round(z);
        if (skill.area() && skill.v[12] != 11 && item != null) {
            ex = Math.round(item[2]); ez = Math.round(item[3]); ey = Math.round(item[4]);
        }
        if (fixedGround != null && pending == skill && skill.area()) {
            ex = Math.round(fixedGround[0]);
            ey = Math.round(fixedGround[1]);
            ez = Math.round(fixedGround[2]);
        }
        sender.send(CombatWire.magic(skill, phase, state.socketId, target,
                ex, ey, ez));
        // A new cast of our own resets the duplicate windows, so its impact is not taken for a
        // repeat.
        if (phase == 1 || phase == 2)
            arrowSecondary.remove(state.socketId + ":" + skill.id() + ":" + target);
        if (skill.area() && (phase == 1 || phase == 2 || phase == 3))
            areaSecondary.remove(areaKey(state.socketId, skill.id()));
        // The start is logged once: at phase 1, or at release when there was no cast phase.
        if (phase == 1 || (phase == 2 || phase == 3)
                && (pending != skill || !(castEnd > 0))) {
            if (infoAwaiting.size() >= 64) infoAwaiting.remove(infoAwaiting.iterator().next());
            infoAwaiting.add(skill.id());
            log.add(0, "Using " + skill.name, 0xFFFF_FF00);
            log.floating.skill(slot);
        }
        if (phase == 4) infoAwaiting.remove(skill.id());
        return true;
    }

    boolean partyMember(int id) {
        for (int member : state.party) if (member == id) return true;
        return false;
    }

    static boolean recipientEffect(CombatCatalog.Skill skill) {
        return (skill.self() || skill.friendly())
                && (skill.type() == 3 || skill.type() == 4
                || skill.type() == 5);
    }

    /**
     * Points 0 and -1 map to -3, and the part is reduced mod 1000. Family 1 skills without a
     * recipient effect use the simpler actor effect.
     */
    void skillEffect(CombatCatalog.Skill skill, int effect, int point, int actor,
                     boolean visibleToLocal) {
        if (effect <= 0 || actor < 0 || SkillAnimation.noEffects(skill))
            return;
        if (skill.warriorGround() && effect == 2_601) return;
        if (SkillAnimation.criticalPoint(skill)) {
            if (effect != skill.v[23]) return;
            point = -3;
        }
        if (skill.id() >= 450_000 && skill.self()
                && (effect == 2_601 || effect == 702)) point = -3;
        if (PlayerClass.family(skill.id() / 1_000) == 1
                && !recipientEffect(skill)) {
            effect(effect, actor, visibleToLocal);
            return;
        }
        int part = point == 0 || point == -1 ? -3 : point;
        float[] item = npc(actor);
        int follow = actor == state.socketId ? -1 : actor;
        float px = item == null ? x : item[2];
        float py = item == null ? y : item[4];
        float pz = item == null ? z : item[3];
        if (recipientEffect(skill))
            port.followingEffect(effect, follow, part % 1_000, px, py, pz,
                    visibleToLocal);
        else port.actorEffectAt(effect, follow, part % 1_000, px, py, pz,
                visibleToLocal);
    }

    void effect(int effectId, int actor) {
        effect(effectId, actor, true);
    }

    /**
     * Effects on the local player are raised by 1 above y, and others by 0.7 above their y.
     */
    void effect(int effectId, int actor, boolean visibleToLocal) {
        if (effectId <= 0 || actor < 0) return;
        float ex, ey, ez;
        if (actor == state.socketId) {
            actor = -1;
            ex = x;
            ey = y + 1;
            ez = z;
        } else {
            float[] item = npc(actor);
            ex = item == null ? x : item[2];
            ey = item == null ? y : item[4] + .7f;
            ez = item == null ? z : item[3];
        }
        port.actorEffect(effectId, actor, ex, ey, ez, visibleToLocal);
    }

    /**
     * Type 1 lands when the index 8 code is non-negative (12 or more values) or index 6 is
     * non-zero; types 4 and 9 need index 6 non-zero; other types always land.
     */
    static boolean landed(CombatCatalog.Skill skill, int[] event) {
        if (skill == null) return false;
        if (skill.type() == 1) return event.length >= 12
                ? event[8] >= 0 : event[6] != 0;
        return (skill.type() != 4 && skill.type() != 9 || event[6] != 0);
    }

    void struck(int actor, double now) {
        if (npcKind(actor) != 1 || dead.contains(actor)
                || now < hitAt.getOrDefault(actor, 0.0) + .2) return;
        hitAt.put(actor, now);
        port.npcSound(actor, 3);
        port.animate(actor, new int[]{6, -1, -1});
    }

    /**
     * Acts only when the actor was marked dead. If it is the target, its health is requested
     * again.
     */
    void revived(int id, double now) throws IOException {
        if (!dead.remove(id)) return;
        inspection.revived(id);
        if (target == id) {
            targetHp = -1;
            targetMax = 0;
            port.targetMarker(id);
            if (inspection.enabled) inspection.request(id, now);
            else sender.send(CombatWire.target(id));
        }
        refreshStance();
    }
    /**
     * Only the first death event per actor acts. An unreleased cast at it is cleaned up and its
     * cooldown cleared; a released one is just forgotten.
     */
    void died(int id, double now) {
        if (!dead.add(id)) return;
        inspection.died(id, now);
        refreshStance();
        port.npcSound(id, 5);
        port.animate(id, new int[]{-100, -1, -1});
        if (id == target) {
            if (pending != null && pendingTarget == id) {
                boolean cleanupCast = castEnd > 0;
                if (cleanupCast) {
                    stopCastPose();
                    cooldowns.remove(pending.id());
                    nextType1 = 0;
                }
                endCast(cleanupCast);
                castEnd = 0;
                pending = null;
            }
            targetHp = 0;
            auto = false;
            approaching = null;
            approachTarget = -1;
            port.chase(-1, 0, manual, speed);
            port.targetMarker(-1);
            say("Hedef öldü", now);
        }
    }
    /**
     * An effect id is stopped only when no other visible buff uses it, so overlapping buffs keep
     * their shared visuals.
     */
    void stopBuffFx(ActiveEffects.Effect removed, double now) {
        CombatCatalog.Skill skill = catalog.skills.get(removed.spec.id);
        if (skill == null) return;
        for (int effect : new int[]{skill.selfFx(skill.v[21]), skill.selfFx(skill.v[22]),
                skill.v[23]}) {
            if (effect <= 0) continue;
            boolean shared = false;
            for (ActiveEffects.Effect active : effects.visible(now)) {
                CombatCatalog.Skill other = catalog.skills.get(active.spec.id);
                if (other != null && (other.selfFx(other.v[21]) == effect
                        || other.selfFx(other.v[22]) == effect
                        || other.v[23] == effect)) {
                    shared = true;
                    break;
                }
            }
            if (!shared) port.actorEffect(-effect, -1, 0, 0, 0);
        }
    }

    /**
     * cancelUntil is set three seconds ahead; the result arrives later as an event.
     */
    synchronized void cancelBuff(long stableId, double now) throws IOException {
        ActiveEffects.Effect buff = effects.find(stableId);
        String blocker = effects.cancelBlocked(buff, now);
        if (!blocker.isEmpty()) {
            say(blocker, now);
            return;
        }
        if (state.hp <= 0) return;
        sender.send(CombatWire.cancelBuff(buff.spec.id, state.socketId));
        buff.cancelUntil = now + 3;
        say(buff.spec.name + " · kaldırma yanıtı bekleniyor", now);
    }

    int ownVisibility(double now) {
        if (state.hp <= 0) return 0;
        if (state.invisibility != 0) return state.invisibility;
        for (ActiveEffects.Effect effect : effects.visible(now))
            if (effect.spec.kind == 9 && effect.spec.category <= 2)
                return effect.spec.category;
        return 0;
    }

    /**
     * Effects update first, and any effect that vanished has its visuals stopped. A kind 4 effect
     * in one of six categories becomes a movement buff, with category 43 using the spec radius.
     * The opcode is dispatched afterwards.
     */
    void accept(int[] event, double now) throws IOException {
        if (genie != null) genie.accept(event, now);
        List<ActiveEffects.Effect> before = new ArrayList<>(effects.active.values());
        ActiveEffects.Effect type4 = effects.accept(event, state, now);
        for (ActiveEffects.Effect old : before)
            if (effects.find(old.token) == null) stopBuffFx(old, now);
        if (type4 != null && type4.spec.kind == 4) {
            int category = type4.spec.category;
            if (category == 6 || category == 28 || category == 40 || category == 43 || category == 47 || category == 52) {
                int boost = category == 43 ? type4.spec.radius
                        : event.length >= 12 && event[10] > 0
                        ? event[10] : type4.spec.speed;
                movementBuffs.put(category, new double[]{boost, type4.end});
                updateSpeed(now);
            }
        }
        int opcode = event[0];
        // Health update: index 4 is the change (negative for damage), index 2 the maximum and
        // index 3 the current value; 0 means death.
        if (opcode == 0x22) {
            if (event[4] != 0) {
                damage = -event[4];
                damageUntil = now + 2;
                while (damageLabels.size() >= 6) damageLabels.removeFirst();
                damageLabels.add(new DamageLabel(-(long) event[4], event[1], now));
                log.add(0, actorName(event[1]) + " " + Math.abs((long) event[4])
                        + (event[4] < 0 ? " hasar aldı" : " iyileşme aldı"),
                        event[4] < 0 ? 0xFF_FF_FF_FF : 0xFF_65_65_FF);
            }
            if (event[1] == target) {
                targetMax = event[2];
                targetHp = event[3];
            }
            if (event[3] == 0) died(event[1], now);
            else if (event[4] < 0) struck(event[1], now);
        } else if (opcode == 0x17) {
            // Own damage or healing; a negative source means it was not given.
            if (event[2] > 0) log.add(0, (event[1] < 0
                    ? "Kaynak belirtilmedi" : actorName(event[1]) + "dan")
                    + " " + event[2] + " hasar alındı", 0xFF_FF_3B_3B);
            else if (event[2] < 0) log.add(0, -(long) event[2] + " HP recovered",
                    0xFF_65_65_FF);
        } else if (opcode == 0x18) {
            if (event[1] > 0) log.add(0, event[1] + " mana recovered",
                    0xFF_65_65_FF);
            else if (event[1] < 0) log.add(0, "lost " + -(long) event[1]
                    + " mana", 0xFF_FF_3B_3B);
        } else if (opcode == 0x06) stopRemoteCast(event[1]);
        else if (opcode == 0x07) revived(event[1], now);
        else if (opcode == 0x120) {
            // Shows a nation respawn effect at most once per second per player. The map is trimmed
            // above 4,096 entries to those from the last 10 s.
            int id = event[1];
            int nation = id == state.socketId ? state.nation : 0;
            for (PlayerScene.Player player : state.players)
                if (player.id == id) {
                    nation = player.nation;
                    break;
                }
            if (nation != 1 && nation != 2) return;
            if (time() - respawnEffects.getOrDefault(id, -100.0) <= 1) return;
            respawnEffects.put(id, time());
            if (respawnEffects.size() > 4_096) respawnEffects.entrySet()
                    .removeIf(e -> time() - e.getValue() > 10);
            float[] item = npc(id);
            port.followingEffect(nation == 1 ? 10_020 : 10_019,
                    id == state.socketId ? -1 : id, -3,
                    item == null ? x : item[2],
                    item == null ? y : item[4],
                    item == null ? this.z : item[3], true);
        } else if (opcode == 0x11) {
            died(event[1], now);
        } else if (opcode == 0x08) {
            // Index 3 is the result: 0 failed, 1 hit, 2 kill. Any hit shows effect 10,002.
            if (event[3] == 2) died(event[2], now);
            else if (event[3] == 1) struck(event[2], now);
            if (event[3] > 0) effect(10_002, event[2]);
            if (event[1] != state.socketId) {
                port.npcSound(event[1], 1);
                port.basicAttack(event[1],
                        new int[]{event[1] < 10_000 ? 0x33 : 4, -1, -1});
            }
            if (event[1] == state.socketId) {
                if (event[3] == 0) say("Saldırı başarısız", now);
                if (event[3] == 2 && event[2] == target) {
                    targetHp = 0;
                    auto = false;
                }
            }
        } else if (opcode == 0x31) {
            // Fields are phase, skill, caster and selected target, followed by a position or
            // failure data.
            int phase = event[1], skill = event[2], caster = event[3], selected = event[4];
            CombatCatalog.Skill completed = catalog.skills.get(skill);
            if (phase == 1 || phase == 2 || phase == 4)
                areaSecondary.remove(areaKey(caster, skill));
            if (phase == 1 || phase == 2 || phase == 4)
                arrowSecondary.remove(caster + ":" + skill + ":" + selected);

            // The potion lockout is held at least 1.5 s after a phase 4 reply.
            if (caster == state.socketId && skill == potionInFlight
                    && (phase == 3 || phase == 4)) {
                if (phase == 4) potionUntil = Math.max(potionUntil, now + 1.5);
                potionInFlight = 0;
            }

            // Failure codes -101 and -102 keep cooldown, flights and log state; others clear them
            // and report.
            if (caster == state.socketId && phase == 4) {
                // Failure codes -101/-102 keep the local cast state.
                int failureCode = event.length >= 12 ? event[8] : event[5];
                boolean stoneMissBlockedSend = failureCode == -101
                        || failureCode == -102;
                if (!stoneMissBlockedSend) {
                    if (instantSkill == skill) {
                        instantSkill = -1;
                        instantToken = -1;
                    }
                    infoAwaiting.remove(skill);
                    cooldowns.remove(skill);
                    for (java.util.Iterator<Flight> flight = flights.iterator(); flight.hasNext();)
                        if (flight.next().skill.id() == skill) flight.remove();
                }
                if (pending != null && pending.id() == skill) {
                    if (!stoneMissBlockedSend) stopCastPose();
                    endCast(!stoneMissBlockedSend);
                    pending = null;
                    castEnd = 0;
                }
                if (!stoneMissBlockedSend) serverFailed(completed, event, "", now);
            }
            // Remote phases 2 and 3 end the stored cast without the visual stop.
            if (caster != state.socketId) {
                if (phase == 4) {
                    int failureCode = event.length >= 12 ? event[8] : event[5];
                    if (failureCode != -101 && failureCode != -102)
                        stopRemoteCast(caster);
                } else if (phase == 2 || phase == 3)
                    remoteCasts.remove(caster);
            }
            // Remote phase 2 draws the flight and remembers it so phase 3 does not draw another.
            if (phase == 2 && completed != null && caster != state.socketId) {
                releaseAnimation(completed, caster);
                float duration = fly(completed, caster, selected,
                        event[5], event[6], event[7]);
                remoteFlying.put(caster + ":" + skill + ":" + selected,
                        now + duration + 2);
            }
            remoteFlying.entrySet().removeIf(e -> e.getValue() < now);

            if (phase == 1 && completed != null && caster != state.socketId) {
                if (completed.castSeconds() > 0) {
                    stopRemoteCast(caster);
                    remoteCasts.put(caster, completed);
                }
                skillEffect(completed, completed.selfFx(completed.v[21]),
                        completed.selfPart, caster, true);
                if (completed.type() != 1 && completed.v[13] > 0
                        && !SkillAnimation.nonAction(completed))
                    port.animate(caster,
                            new int[]{
                                    caster >= 10_000 ? 4 : actorRangedClip(caster,
                                            completed, completed.v[13]), -1, -1
                            });
            }
            if (phase == 3) {
                boolean areaImpact = completed != null && completed.area()
                        && (completed.type() == 3 || completed.type() == 4);
                // Non-area impacts are accepted and area impacts with a target are not. Untargeted
                // area impacts go through areaPhase, and archer impacts through arrowImpact.
                boolean acceptedImpact = !areaImpact || selected < 0;
                if (areaImpact && selected < 0)
                    acceptedImpact = areaPhase(completed, caster, now);
                if (completed != null && completed.type() == 2)
                    acceptedImpact = arrowImpact(completed, caster, selected,
                            now);
                // A remote caster with id 10,000 or above gets a flight drawn here when none was
                // drawn at phase 2.
                if (completed != null && completed.flying()
                        && caster >= 10_000 && caster != state.socketId
                        && !remoteFlying.containsKey(caster + ":" + skill
                        + ":" + selected))
                    fly(completed, caster, selected,
                            event[5], event[6], event[7]);
                boolean didLand = areaImpact && selected < 0
                        || landed(completed, event);
                if (didLand && caster == state.socketId
                        && instantSkill == skill) {
                    cooldowns.remove(skill);
                    instantSkill = -1;
                }
                if (didLand && completed != null && completed.type() == 1)
                    struck(selected, now);
                // Effects are skipped for skill 492,063.
                if (didLand && acceptedImpact && skill != 492_063) {
                    boolean finalAnimation = !completed.requiresWeapon();
                    if (selected < 0 && recipientEffect(completed))
                        skillEffect(completed, completed.targetFx(),
                                completed.targetPart, caster, finalAnimation);
                    else if (selected < 0 && (completed.area()
                            || completed.v[12] == 6 || completed.v[12] == 13)) {
                        if (completed.v[23] > 0 && !SkillAnimation.noEffects(completed))
                            port.effect(completed.targetFx(), event[5], event[6], event[7],
                                    finalAnimation);
                    } else
                        skillEffect(completed, completed.targetFx(),
                                completed.type() == 2 ? -4
                                : completed.targetPart, selected,
                                finalAnimation);
                    if (completed.type() != 2)
                        skillEffect(completed, completed.selfFx(completed.v[22]),
                                completed.selfPart2, caster, finalAnimation);
                }
                // Remote casters play their attack animation unless the skill is a speed buff or
                // potion.
                if (acceptedImpact && completed != null && caster != state.socketId
                        && !completed.instantSpeedBuff()
                        && !completed.potion()) {
                    int left = 0, right = 0;
                    for (PlayerScene.Player player : state.players)
                        if (player.id == caster) {
                            left = catalog.weaponKind(player.gear[6]);
                            right = catalog.weaponKind(player.gear[8]);
                        }
                    if (caster >= 10_000) {
                        port.npcSound(caster, 1);
                        port.animate(caster, new int[]{4, -1, -1});
                    } else if (completed.type() != 1 && completed.v[7] != 0) {
                        if (!completed.flying()) releaseAnimation(completed, caster);
                    } else animateSkill(caster, completed, left, right);
                }
                // A landed own skill clears its log entry; a failure is reported and ends the
                // cast.
                if (acceptedImpact && caster == state.socketId) {
                    if (didLand && completed != null)
                        infoAwaiting.remove(skill);
                    else serverFailed(completed, event,
                            completed == null
                                    ? "Skill verisi istemcide bulunamadı"
                                    : "İsabet / etki başarısız", now);
                    if (pending != null && pending.id() == skill) {
                        endCast(!didLand);
                        pending = null;
                        castEnd = 0;
                    }
                }
            }
            // Phase 5 removes a movement buff, chosen by index 5 or the skill's v[20].
            if (phase == 5 && (event[2] == 0 || event[4] == state.socketId)) {
                int explicitBuff = event[5];
                int jarIndex = explicitBuff > 0 ? explicitBuff
                        : completed == null ? 0 : completed.v[20];
                movementBuffs.remove(jarIndex);
                updateSpeed(now);
            }
        } else if (opcode == 0x32) {
            int book = event[1];
            if (book >= 5 && book <= 8) {
                // Unspent points get back the difference. Example: book 5 going from 12 to 10 with
                // 3 unspent gives 5.
                int old = points[book];
                points[book] = event[2];
                points[0] = Math.max(0, points[0] + old - points[book]);
                pointRequest = -1;
                pointRemaining = 0;
                pointRevision++;
                say("Sunucu skill puanını düzeltti", now);
            }
        }
    }
}
