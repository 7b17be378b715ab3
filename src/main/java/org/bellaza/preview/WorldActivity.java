/*
 * Runs the 3D world screen for a live game session handed over through SessionTransfer, with a
 * native renderer fed from Java. onCreate configures the native side from the first snapshot and
 * covers it with a loading screen. A catalog then loads on the io pool and the HUD, menus, panels,
 * combat and audio are built on the main thread. After that one io thread polls the session and
 * pushes each snapshot to native code through apply, while a self-rescheduling combat step and 100
 * ms and 50 ms main-thread refresh loops run alongside. A failure either swaps in a reconnected
 * session, io pool and UI, or closes everything; the closed and reconnecting flags stop nearly
 * every asynchronous step.
 */
package org.bellaza.preview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

public final class WorldActivity extends NativeActivity {
    private SessionTransfer transfer;
    /**
     * Written by the poll loop on an io thread and read from the main thread and the combat step;
     * volatile so every reader sees the newest snapshot reference without locking.
     */
    private volatile WorldSession.Snapshot latest;
    private GameMenus menus;
    private CombatHud combatHud;
    private TextView message;
    /**
     * While true, every action, scheduled combat step and refresh loop returns early.
     * startReconnect sets it, and installReconnect clears it only after a fresh io pool exists.
     */
    private volatile boolean reconnecting;
    private ReconnectNotice reconnectNotice;
    /**
     * Genie options carried across a reconnect; initializeWorldUi applies them once and sets the
     * field back to null.
     */
    private GenieState.Options reconnectOptions;
    private ReconnectLoop reconnectLoop;
    /**
     * Holds a session that ReconnectLoop has prepared but the main thread has not yet installed,
     * so closeSession can close it if the activity ends in between.
     */
    private volatile SessionTransfer reconnectPending;
    /**
     * Non-null while a loading cover is shown. Combat steps, NPC audio, queued audio cues, death
     * handling and several panels all wait until it becomes null again.
     */
    private volatile LoadingScreen loading;
    private Dialog loadingDialog;
    private WorldNotice deathNotice, disconnectNotice;
    private WorldCombat combat;
    private GameAudio audio;
    private WarpGatePanel gates;
    private NpcPanel npcPanel;
    private TradePanel tradePanel;
    private MerchantPanel merchantPanel;
    private WorldPanel panel;
    private AlertDialog panelDialog;
    /**
     * Last zone revision for which zoneLoaded was sent; -1 means none yet. It stops refreshLoading
     * from acknowledging the same revision on every 50 ms tick.
     */
    private int zoneAck = -1;
    /**
     * zoneRevision is the session's zone-transfer revision last seen by apply, and
     * nativeZoneRevision is the revision the native scene has actually loaded. apply and
     * combatStep push nothing while the two differ.
     */
    private volatile int zoneRevision, nativeZoneRevision;
    /**
     * closed is set once by closeSession and never cleared; background is true from onPause until
     * onResume.
     */
    private volatile boolean closed, background;
    /**
     * The pause counters and timestamps are read only by recordSessionFailure to describe the
     * lifecycle when a session fails.
     */
    private volatile int pauseCount;
    private volatile long lastPauseMs, lastResumeMs;
    private volatile long backgroundIdleTicks;
    /**
     * When non-empty, finish reports this text to the caller in place of any native failure text.
     */
    private String exitReason = "";
    /**
     * Set once initializeWorldUi has built the HUD. refreshLoading needs it before it calls the
     * world ready, and onResume needs it before it refreshes the UI.
     */
    private boolean uiReady;
    /**
     * Native frame count taken when the HUD was built or a zone was loaded; loading only counts as
     * done after a later frame has been drawn.
     */
    private long hudSubmittedFrame = -1;
    /**
     * Main-thread loop every 50 ms while a loading cover exists. It acknowledges finished zone
     * loads, reports progress and dismisses the cover once the scene and HUD have both been drawn.
     */
    private final Runnable refreshLoading = new Runnable() {
        @Override public void run() {
            if (loading == null) return;
            String failure = NativeWorld.failure();
            // A native failure message ends loading at once and hands finish to the loading screen
            // as its action.
            if (!failure.isEmpty()) { loading.failed(failure, WorldActivity.this::finish); return; }
            if (closed || reconnecting) return;
            int stage = NativeWorld.loadingStage();
            // The first tick that sees stage 100 during phase 1 of a transfer sends zoneLoaded for
            // that revision. The revision is copied into a local because the volatile field may
            // change before the io task runs.
            if (stage == 100 && transfer.session.zoneTransfer.phase == 1 && zoneAck != zoneRevision) {
                zoneAck = zoneRevision;
                int acknowledged = zoneRevision;
                action(() -> transfer.session.zoneLoaded(acknowledged));
            }
            // Every condition must hold, including frames after the HUD was first published and
            // after it was submitted. For example, with firstPublishedFrame 40 and frameCount 40
            // the cover stays; at frame 41 that check passes.
            boolean ready = uiReady && combatHud != null
                    && combatHud.raster.firstPublishedFrame >= 0
                    && NativeWorld.frameCount() > combatHud.raster.firstPublishedFrame
                    && stage == 100 && NativeWorld.skillEffectsReady()
                    && NativeWorld.frameCount() > hudSubmittedFrame
                    && transfer.session.zoneTransfer.phase == 0;
            // Until ready, progress is clamped to 25..95: stage 10 shows 25, and stage 100 with
            // the HUD not yet drawn shows 95. The label is picked by the 45, 60, 75 and 100
            // thresholds.
            loading.progress(ready ? 100 : Math.min(95, Math.max(25, stage)),
                    stage < 45 ? "Karakter ve efektler yükleniyor…"
                            : stage < 60 ? "Arazi yükleniyor…"
                            : stage < 75 ? "Sahne verileri yükleniyor…"
                            : stage < 100 ? "Görüntü hazırlanıyor…" : "Hazır");
            loading.bringToFront();
            // Waiting for fullFrameShown as well keeps the cover up until it has drawn at full
            // progress. Clearing loading here is what lets the combat step, audio and death checks
            // start.
            if (ready && loading.fullFrameShown()) {
                combatHud.panelsSuppressed = false;
                audio.world(latest.zone);
                loadingDialog.dismiss(); loadingDialog = null; loading = null;
                skillAudio.state = latest; skillAudio.cue(12000009, -1);
                return;
            }
            // Reschedules itself; the loop ends only through one of the returns above.
            ui.postDelayed(this, 50);
        }
    };
    /**
     * Two threads: once the poll loop starts it occupies one for good, so combat steps, actions
     * and point allocations run one at a time on the other. It is volatile because
     * installReconnect replaces it.
     */
    private volatile ScheduledExecutorService io = Executors.newScheduledThreadPool(2);
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Refreshes the reconnect notice once a second for as long as a reconnect is in progress.
     */
    private final Runnable reconnectUi = new Runnable() {
        @Override public void run() {
            if (closed || !reconnecting) return;
            if (reconnectNotice != null) reconnectNotice.update();
            ui.postDelayed(this, 1_000);
        }
    };
    /**
     * Guards combatFuture and combatGeneration, which wakeCombatLoop and the rescheduling combat
     * task both change.
     */
    private final Object combatScheduleLock = new Object();
    private ScheduledFuture<?> combatFuture;
    /**
     * Each wakeCombatLoop bumps this. A scheduled chain carrying an older number stops instead of
     * rescheduling, so only one combat chain stays alive.
     */
    private int combatGeneration;
    /**
     * True while one point allocation is queued or running; further taps are dropped until it
     * finishes.
     */
    private final AtomicBoolean pointQueued = new AtomicBoolean();
    /**
     * Merges many target-refresh requests into a single pending main-thread post.
     */
    private final AtomicBoolean targetRefreshQueued = new AtomicBoolean();
    private NpcAudio npcAudio;
    private SkillAudio skillAudio;
    /**
     * Revisions last pushed to native code. -1 makes the next apply resend that data;
     * respawnRevision is the position revision recorded at death.
     */
    private int respawnRevision, npcRevision = -1, playerRevision = -1, inventoryRevision = -1;
    /**
     * Change-detection state for gear, position and hp sounds; soundGear mirrors the first 14
     * equipment slots.
     */
    private boolean soundBaseline;
    private int soundPositionRevision = -1, soundHp;
    private final long[] soundGear = new long[14];
    /**
     * Compared by reference in apply, so any new appearance object causes the cape to be sent
     * again.
     */
    private ClanAppearance appearance;
    private final NameplateAtlas nameAtlas = new NameplateAtlas();
    private final FloatingAtlas floatingAtlas = new FloatingAtlas();
    private LootHud lootHud;

    GameAudio audio() {
        return audio;
    }

    /**
     * Callable from any thread. The compareAndSet leaves at most one post pending, and the flag is
     * cleared before refreshing, so a request made during the refresh queues one more.
     */
    private void refreshTarget() {
        if (closed || reconnecting || !targetRefreshQueued.compareAndSet(false, true)) return;
        ui.post(() -> {
            targetRefreshQueued.set(false);
            if (!closed && !reconnecting && !background && combatHud != null)
                combatHud.targetHud.refresh(!combatHud.panelsSuppressed);
        });
    }
    /**
     * Main-thread loop every 100 ms: nameplates, cast bar, NPC and skill audio, genie actors, HUD
     * and the various panels. onPause removes it and onResume restarts it.
     */
    private final Runnable refreshNames = new Runnable() {
        @Override public void run() {
            if (closed || reconnecting || background) return;
            WorldSession.Snapshot snapshot = latest;
            if (snapshot != null) {
                nameAtlas.fontSize = UiTextSettings.nickname(WorldActivity.this);
                nameAtlas.mobFontSize = UiTextSettings.mobNickname(WorldActivity.this);
                nameAtlas.log = combat == null ? null : combat.log;
                nameAtlas.update(snapshot, NativeWorld.labels());
                CastBar.update(WorldActivity.this);
            }
            // NPC audio is positioned from the native player position only after loading ends.
            if (npcAudio != null && snapshot != null && loading == null) {
                float[] p = NativeWorld.position();
                npcAudio.update(snapshot, p[0], p[1]);
                skillAudio.audibleNpcs = npcAudio.audible();
            }
            if (skillAudio != null && snapshot != null) {
                // Drains the whole audio-event queue each tick; events drained while loading is
                // still shown are dropped, not kept for later.
                skillAudio.state = snapshot; int[] event;
                while ((event = transfer.session.uiState.audioEvents.poll()) != null)
                    if (loading == null) skillAudio.cue(event[0], event[1]);
            }
            if (combatHud != null) {
                // Builds the genie actor list for native code: -1 for the local session when its
                // genie runs and hp is above zero, plus the ids of other living players flagged as
                // genie users.
                ArrayList<Integer> genies = new ArrayList<>();
                if (transfer.session.uiState.genie.running() && snapshot.hp > 0) genies.add(-1);
                for (PlayerScene.Player player : snapshot.players)
                    if (player.genie && player.dead == 0) genies.add(player.id);
                int[] ids = new int[genies.size()];
                for (int i = 0; i < ids.length; i++) ids[i] = genies.get(i);
                NativeWorld.genieActors(ids);
                NativeWorld.bdwCarrier(EventState.carrierActor(
                        transfer.session.uiState.events.snapshot(), snapshot));
                combatHud.update();
                if (menus != null && loading == null) menus.characterPanel.update();
                if (snapshot != null && loading == null) floatingAtlas.update(combatHud, snapshot);
            }
            if (snapshot != null && loading == null) updateDeath(snapshot);
            if (tradePanel != null && loading == null) tradePanel.update();
            if (merchantPanel != null)
                merchantPanel.update(loading == null && !closed);
            // Passes the NPC panel a busy flag that is true while any trade, merchant, loading
            // cover, menu page, HUD dialog, gate dialog or store window is up.
            if (npcPanel != null && snapshot != null)
                npcPanel.update(snapshot, transfer.session.uiState.trade.active()
                        || transfer.session.uiState.merchant.active()
                        || loading != null || menus.page != null
                        || combatHud.dialog != null
                        || gates != null && gates.dialog != null
                        || menus.storePanel.window != null);
            // Same busy flag for the gate panel, which also counts an active NPC panel.
            if (gates != null && snapshot != null)
                gates.update(snapshot, transfer.session.uiState.trade.active()
                        || transfer.session.uiState.merchant.active()
                        || loading != null || menus.page != null
                        || combatHud.dialog != null
                        || npcPanel != null && npcPanel.active());
            // The loot HUD receives the opposite: true only when none of those screens are active
            // and the activity is not closed.
            if (lootHud != null && snapshot != null)
                lootHud.update(snapshot, !(loading != null || closed
                        || menus.page != null || combatHud.dialog != null
                        || npcPanel.active() || transfer.session.uiState.trade.active()
                        || transfer.session.uiState.merchant.active()));
            ui.postDelayed(this, 100);
        }
    };
    /**
     * Native configuration runs before super.onCreate, where NativeActivity starts the native
     * side, so it starts with this character, zone and gear.
     */
    @Override public void onCreate(Bundle state) {
        GameSettings.apply(this);
        audio = new GameAudio(this);
        NativeWorld.patchRoot(PatchAssets.nativeRoot(this));
        // Takes the session handed over by the previous screen; with none, finish runs only after
        // super.onCreate, since the activity must still pass through it.
        transfer = SessionTransfer.take();
        if (transfer != null) {
            latest = transfer.initial;
            GameDataPreload.rememberZone(this, latest.zone);
            NativeWorld.configure(latest.race, latest.face, (int) (latest.hair & 0xffL),
                    latest.zone, latest.name, latest.x, latest.z, latest.y);
            // Equipment is sent as 54 item ids, 0 for an empty slot.
            long[] gear = new long[54];
            for (int i = 0; i < 54; i++) gear[i] = latest.items[i] == null ? 0 : latest.items[i].id;
            NativeWorld.equipment(gear);
            // On this first call apply only records the sound baseline, so the initial gear and
            // position cue no sounds.
            apply(latest);
        }
        // Window animations and the transition are turned off so the loading cover replaces the
        // previous screen without animation.
        getWindow().setWindowAnimations(0);
        super.onCreate(state); overridePendingTransition(0, 0);
        if (transfer == null) { finish(); return; }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The loading cover uses finish as its action, so leaving it ends the activity.
        loading = new LoadingScreen(this, transfer.loading);
        loading.progress(25, "Sahne yükleniyor…");
        loadingDialog = LoadingScreen.cover(this, loading, this::finish);
        // postOnAnimation followed by a post delays the heavy UI build until the cover has drawn a
        // frame.
        loading.postOnAnimation(() -> ui.post(() -> {
            if (!closed && !reconnecting) initializeWorldUi();
        }));
        // Starts the 50 ms loading loop.
        refreshLoading.run();
    }

    /**
     * Loads the shared combat catalog on the io pool and logs how long it took, then builds the UI
     * on the main thread. Both steps recheck closed and reconnecting because the load can take a
     * while.
     */
    private void initializeWorldUi() {
        io.execute(() -> {
            try {
                long started = android.os.SystemClock.uptimeMillis();
                CombatCatalog shared = GameDataPreload.catalog(this);
                if (closed || reconnecting) return;
                android.util.Log.i("OpenKOPreview", "WORLD_CATALOG_READY ms="
                        + (android.os.SystemClock.uptimeMillis() - started));
                ui.post(() -> {
                    if (!closed && !reconnecting) initializeWorldUi(shared);
                });
            } catch (Exception ex) { failed(ex); }
        });
    }

    /**
     * Main-thread build of everything that needs the catalog; installReconnect also calls it
     * directly. Any exception goes to failed and stops the build, so uiReady stays false.
     */
    private void initializeWorldUi(CombatCatalog shared) {
        try {
            npcAudio = new NpcAudio(audio); skillAudio = new SkillAudio(audio);
            transfer.session.appearanceCatalog(shared.items); nameAtlas.catalog = shared;
            nameAtlas.loadRankIcons(this);
            skillAudio.catalog = shared; skillAudio.state = latest;
            NativeWorld.warmSkillEffects(shared.warmEffects(latest.classId));
            transfer.session.uiState.loot.catalog = shared.items;
            CastBar.upload(this);
            // Adapter through which WorldCombat drives the renderer. Most calls pass straight to
            // NativeWorld, some add a sound id from skillAudio, and cue and npcSound are muted
            // while in the background.
            combat = new WorldCombat(shared, transfer.session, new WorldCombat.GamePort() {
                @Override public void gmTravel(boolean enabled) { NativeWorld.gmTravel(enabled); }
                @Override public boolean areaTargeting() { return true; }
                @Override public void areaBinding(int key) { NativeWorld.areaBinding(key); }
                @Override public void areaTarget(int shape, int radius, float dx, float dy, float dz,
                                                 float rotationZ, float length) {
                    if (shape > 0) AreaTargetStyle.upload(WorldActivity.this, radius);
                    NativeWorld.areaTarget(shape, radius, dx, dy, dz, rotationZ, length);
                }
                @Override public float[] areaChoice() { return NativeWorld.areaChoice(); }
                @Override public float[] genieNavigation(float[] request) {
                    return NativeWorld.genieNavigation(request);
                }
                @Override public void genieMove(float x, float z, int mode, float speed) {
                    NativeWorld.genieMove(x, z, mode, speed);
                }
                @Override public void genieRange(float x, float z, float range) {
                    NativeWorld.genieRange(x, z, range);
                }
                @Override public void battleStance(int playerId, int stance) {
                    NativeWorld.battleStance(playerId, stance);
                }
                @Override public void casting(float distance, boolean attackable) {
                    NativeWorld.casting(distance, attackable);
                }
                @Override public void finishCasting(boolean attack) {
                    NativeWorld.finishCasting(attack);
                }
                @Override public void finishArcherCasting() { NativeWorld.finishArcherCasting(); }
                @Override public void trackedProjectile(int player, int target, int node, int link,
                                                        int missNode, int impactNode,
                                                        float rise, int style,
                                                        float speed, float mobility, float drop) {
                    NativeWorld.trackedProjectile(player, target, node, link, missNode,
                            impactNode, rise, style, speed, mobility, drop);
                }
                @Override public int[] projectileResults() {
                    return NativeWorld.projectileResults();
                }
                @Override public void cue(int effect, int sound) {
                    if (!background) skillAudio.cue(effect, sound);
                }
                @Override public void cancelAttackPose() { NativeWorld.cancelAttackPose(); }
                @Override public boolean skillAnimationActive() {
                    return NativeWorld.skillAnimationActive();
                }
                @Override public void skillAnimation(int playerId, int[] animations,
                                                     CombatCatalog.Skill skill) {
                    // Skills of type 1 play as melee attacks with attack sound. Others use
                    // skillAction, with attack sound when a weapon is needed and a weapon sound
                    // picked from the animations otherwise.
                    if (skill.type() == 1)
                        NativeWorld.meleeAttack(playerId, animations, skillAudio.attackFx(playerId, skill));
                    else
                        NativeWorld.skillAction(playerId, animations, skill.requiresWeapon()
                                ? skillAudio.attackFx(playerId, skill)
                                : skillAudio.weaponFx(playerId, animations, latest));
                }
                @Override public void npcSound(int npcId, int sound) {
                    if (!background && npcAudio != null) npcAudio.event(npcId, sound);
                }
                @Override public void chase(int target, float speed, int skill, float range) {
                    NativeWorld.chase(target, speed, skill, range);
                }
                @Override public void basicAttack(int target, int[] animations) {
                    // Targets with ids of 10000 or more get sound id 0.
                    NativeWorld.basicAttack(target, animations, target < 10000
                            ? skillAudio.attackFx(target, null) : 0);
                }
                @Override public void animate(int playerId, int[] values) {
                    // For ids below 10000 whose first value is in 33..88, attack sound is used;
                    // all other calls fall to the three-argument overload with weapon sound.
                    if (playerId < 10000 && values.length > 0
                            && values[0] >= 33 && values[0] <= 88) {
                        NativeWorld.animateWithSound(playerId, values,
                                skillAudio.attackFx(playerId, null));
                        return;
                    }
                    animate(playerId, values, true);
                }
                @Override public void animate(int id, int[] values, boolean withSound) {
                    NativeWorld.animateWithSound(id, values,
                            withSound ? skillAudio.weaponFx(id, values, latest) : 0);
                }
                @Override public void actorEffectAt(int id, int effect, int node, float x, float y,
                                                    float z, boolean repeat) {
                    // Actor effects pass -1 as the node when none is given, and world effects
                    // below pass -2 as the actor and -1 as the node.
                    NativeWorld.effectWithSound(id, effect, node, x, y, z, repeat);
                }
                @Override public void followingEffect(int id, int effect, int node, float x,
                                                       float y, float z, boolean repeat) {
                    NativeWorld.followingEffect(id, effect, node, x, y, z, repeat);
                }
                @Override public void projectile(int source, int target, int node, int link,
                                                 int impactNode, float rise, int style,
                                                 float speed, float mobility, float drop) {
                    NativeWorld.projectile(source, target, node, link,
                            impactNode, rise, style, speed, mobility, drop);
                }
                @Override public void actorEffect(int id, int effect, float x, float y, float z) {
                    actorEffect(id, effect, x, y, z, true);
                }
                @Override public void actorEffect(int id, int effect, float x, float y, float z, boolean repeat) {
                    NativeWorld.effectWithSound(id, effect, -1, x, y, z, repeat);
                }
                @Override public void targetMarker(int target) { NativeWorld.targetMarker(target); }
                @Override public void aim(float yaw, float pitch) {
                    NativeWorld.aim(yaw, pitch);
                }
                @Override public void runAim(float yaw, float pitch) {
                    NativeWorld.runAim(yaw, pitch);
                }
                @Override public float[] geometry(int id) {
                    return NativeWorld.geometry(id);
                }
                @Override public int[] renderedTargets() {
                    return NativeWorld.renderedTargets();
                }
                @Override public void effect(int effect, float x, float y, float z) {
                    effect(effect, x, y, z, true);
                }
                @Override public void effect(int effect, float x, float y, float z, boolean repeat) {
                    NativeWorld.effectWithSound(effect, -2, -1, x, y, z, repeat);
                }
            }, latest);
            combat.genie = new GenieRuntime(combat, transfer.session.uiState.genie,
                    name -> PatchAssets.open(this, name));
            // Equipping first cancels whatever combat action is running.
            combat.equipAction = item -> {
                combat.cancel(WorldCombat.time());
                return transfer.session.uiState.equipItem(
                        transfer.session.equipmentState(latest), item, combat.catalog.items);
            };
            combat.inspection.groups = new DropGroups(name -> PatchAssets.open(this, name));
            combat.inspection.enabled = true;
            // Point allocation goes through queuePoint, so the HUD's admission check runs on the
            // io thread just before the allocation.
            combatHud = new CombatHud(this, combat, (index, id, admission) ->
                    queuePoint(admission, () -> combat.allocate(index, id, WorldCombat.time())),
                    this::showPanel);
            // Panels stay hidden until refreshLoading dismisses the cover.
            combatHud.panelsSuppressed = true;
            combatHud.geniePanel = new GeniePanel(this, combatHud, mode -> action(() -> {
                combat.cancel(WorldCombat.time());
                transfer.session.uiState.genie.request(mode == 1, latest,
                        WorldCombat.time());
            }));
            // After a reconnect the genie options saved from the old session are restored once, to
            // both the genie state and the panel.
            if (reconnectOptions != null) {
                transfer.session.uiState.genie.options(reconnectOptions);
                combatHud.geniePanel.options = reconnectOptions.copy();
                reconnectOptions = null;
            }
            // Code 2 only opens the genie panel; any other code cancels combat and passes true to
            // request only when it is 1.
            combatHud.genieAction = code -> {
                if (code == 2) combatHud.geniePanel.open();
                else action(() -> {
                    combat.cancel(WorldCombat.time());
                    transfer.session.uiState.genie.request(code == 1,
                            latest, WorldCombat.time());
                });
            };
            action(() -> transfer.session.uiState.genie.load());
            combat.inspection.updated = this::refreshTarget;
            combat.log = transfer.session.uiState.log;
            // Chat is sent on the io thread; an IOException's message is shown through combat.say
            // instead of failing the session.
            combatHud.chatPanel.send = (channel, text) -> action(() -> {
                try {
                    combat.log.send(channel, text, transfer.session::sendCombat, WorldCombat.time());
                    combat.say("Mesaj gönderildi; sunucu yanıtı bekleniyor", WorldCombat.time());
                } catch (IOException error) {
                    combat.say(error.getMessage(), WorldCombat.time());
                }
            });
            combatHud.cancelBuffRequest = identity -> action(() ->
                    combat.cancelBuff(identity, WorldCombat.time()));
            combatHud.resetRequest = spend ->
                    action(() -> combat.requestReset(transfer.session.uiState,
                            transfer.session.equipmentState(latest), spend, WorldCombat.time()));
            // Menu callbacks run their session work on the io pool through action, so the main
            // thread never blocks on the connection.
            menus = new GameMenus(this, combat, combatHud, transfer.session.uiState,
                  new GameMenus.Actions() {
                @Override public void stat(int code) {
                    // The stat overloads fill in an always-true check and an amount of 1, and all
                    // end in queuePoint, so only one stat change is pending at a time.
                    stat(code, () -> true);
                }
                @Override public void stat(int code, BooleanSupplier valid) {
                    stat(code, 1, valid);
                }
                @Override public void stat(int code, int amount, BooleanSupplier valid) {
                    queuePoint(valid, () -> transfer.session.uiState.stat(latest, code, amount));
                }
                @Override public void move(int from, int to) {
                    action(() -> {
                        combat.cancel(WorldCombat.time());
                        transfer.session.uiState.move(latest, from, to, combat.catalog.items);
                    });
                }
                @Override public void rightView(int slot, long id, int count) {
                    action(() -> transfer.session.uiState.rightView(
                            transfer.session.equipmentState(latest), slot, id, count,
                            WorldCombat.time()));
                }
                @Override public void rightExchange(int bag, long required, int amount, long reward) {
                    action(() -> transfer.session.uiState.rightExchange(
                            transfer.session.equipmentState(latest), bag, required, amount,
                            reward, WorldCombat.time()));
                }
                @Override public void remove(int slot, long id, int count, int requested) {
                    action(() -> transfer.session.removeItem(slot, id, count, requested));
                }
                @Override public void use(long slot) {
                    // The slot arrives negative and is negated before the cast, so -5 becomes 5.
                    action(() -> combat.use((int) -slot, WorldCombat.time()));
                }
                @Override public void town() {
                    // Auto-run stops at once on the calling thread; cancelling and the town
                    // request follow on the io pool.
                    NativeWorld.stopAutoRun();
                    action(() -> {
                        combat.cancel(WorldCombat.time()); requestTown();
                    });
                }
                @Override public void stop() {
                    NativeWorld.stopAutoRun(); action(() -> combat.cancel(WorldCombat.time()));
                }
                @Override public void privateMessage(String name, String text) {
                    action(() -> {
                        try {
                            transfer.session.uiState.sendPrivate(name, text, WorldCombat.time());
                        } catch (IOException error) {
                            transfer.session.uiState.notice = error.getMessage();
                        }
                    });
                }
                @Override public void characterAction(int code, String name, int value) {
                    action(() -> transfer.session.characterAction(code, name, value));
                }
                @Override public void partyInvite(String name) {
                    action(() -> transfer.session.partyInvite(name));
                }
                @Override public void vipBank() {
                    if (npcPanel != null) npcPanel.openRemoteVip();
                }
                @Override public void clanBank() {
                    if (npcPanel != null) npcPanel.openRemoteClan();
                }
                @Override public void storeOpen() {
                    action(() -> transfer.session.uiState.store.open(WorldCombat.time()));
                }
                @Override public void merchant() {
                    if (merchantPanel != null) merchantPanel.toggle();
                }
                @Override public void storeBuy(long id, int amount) {
                    action(() -> transfer.session.uiState.storeBuy(
                            transfer.session.equipmentState(latest), id, amount,
                            WorldCombat.time()));
                }
                @Override public void options() { NativeWorld.options(); }
                @Override public void leave(boolean application) {
                    // true closes the session and every activity of the task; false ends only this
                    // screen, and finish closes the session too.
                    if (application) { closeSession(); finishAffinity(); } else finish();
                }});
            combatHud.partyHud.actions = new PartyHud.Actions() {
                @Override public void permit(boolean accepted) {
                    action(() -> transfer.session.partyPermit(accepted));
                }
                @Override public void remove(int memberId) {
                    action(() -> transfer.session.partyRemove(memberId));
                }
                @Override public void promote(int memberId) {
                    action(() -> transfer.session.partyPromote(memberId));
                }
                @Override public void select(int memberId) {
                    action(() -> combat.selectParty(memberId));
                }
            };
            // 0 opens whispers to the target, 1 sends a party invite, and any other value requests
            // a trade. The target id is captured at tap time, and the request is skipped while
            // stats are busy or the genie runs.
            combatHud.targetHud.socialAction = action -> {
                String target = combat.targetName();
                if (action == 0) menus.whispers.show(target);
                else if (action == 1)
                    this.action(() -> transfer.session.partyInvite(target));
                else {
                    int targetId = combat.target;
                    NativeWorld.stopAutoRun();
                    this.action(() -> {
                        combat.cancel(WorldCombat.time());
                        transfer.session.commerceOperation((snapshot, state) -> {
                            if (!state.statBusy() && !state.genie.running())
                                state.trade.request(snapshot, targetId, WorldCombat.time());
                        });
                    });
                }
            };
            gates = new WarpGatePanel(this, transfer.session, combatHud.skin,
                    gate -> action(() -> transfer.session.openGate(gate)),
                    gate -> action(() -> transfer.session.selectGate(gate)));
            // Trade, merchant and NPC panels hand their work to the session's commerce or NPC
            // operation on the io pool; merchant work cancels combat first.
            tradePanel = new TradePanel(menus, work -> action(() ->
                    transfer.session.commerceOperation(work)));
            merchantPanel = new MerchantPanel(menus, work -> action(() -> {
                combat.cancel(WorldCombat.time());
                transfer.session.commerceOperation(work);
            }));
            npcPanel = new NpcPanel(this, transfer.session.uiState, combatHud, menus,
                    work -> action(() -> transfer.session.npcOperation(work)));
            lootHud = new LootHud(this, combatHud, transfer.session.uiState, new LootHud.Actions() {
                @Override public void open(long nid, boolean steal) {
                    NativeWorld.stopAutoRun();
                    action(() -> {
                        combat.cancel(WorldCombat.time());
                        transfer.session.commerceOperation((snapshot, state) -> {
                            if (!state.statBusy()) state.loot.open(nid, steal, snapshot, WorldCombat.time());
                        });
                    });
                }
                // Loot actions run as commerce operations and, except closing, are skipped while a
                // stat change is busy.
                @Override public void take(int slot) { action(() -> transfer.session.commerceOperation((snapshot, state) -> {
                    if (!state.statBusy()) state.loot.take(slot); })); }
                @Override public void collect() { action(() -> transfer.session.commerceOperation((snapshot, state) -> {
                    if (!state.statBusy()) state.loot.collect(); })); }
                @Override public void close() { action(() -> transfer.session.commerceOperation((snapshot, state) -> state.loot.closePanel())); }
            });
        } catch (Exception ex) { failed(ex); return; }
        // refreshNames runs once here and then keeps itself going every 100 ms. The frame count
        // taken now makes refreshLoading wait for a frame drawn after the HUD existed.
        if (loading != null) loading.bringToFront();
        refreshNames.run(); hudSubmittedFrame = NativeWorld.frameCount(); uiReady = true;
        LinearLayout row = new LinearLayout(this);
        Button open = new Button(this);
        open.setAllCaps(false); open.setText("Karakter / Çanta");
        open.setOnClickListener(v -> showPanel()); row.addView(open);
        Button town = new Button(this);
        town.setAllCaps(false); town.setText("Town");
        // The town request runs on the io pool, and an error in it is treated as a session
        // failure.
        town.setOnClickListener(v -> {
            if (closed || reconnecting) return;
            io.execute(() -> {
                try {
                    requestTown();
                } catch (Exception failure) { failed(failure); }
            });
        });
        row.addView(town);
        Button leave = new Button(this);
        leave.setAllCaps(false); leave.setText("Çıkış");
        leave.setOnClickListener(v -> finish()); row.addView(leave);
        FrameLayout.LayoutParams top = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT);
        top.topMargin = 6;
        message = new TextView(this);
        message.setTextColor(0xffffaaaa); message.setTextSize(15);
        // Full-width text view along the bottom of the content.
        addContentView(message, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        // Poll loop: each snapshot becomes latest and goes through apply. While idle in the
        // background, combat processes it and native simulation is switched back off. The world
        // panel refreshes in the foreground at most every 500 ms (500_000_000 ns).
        io.execute(() -> {
            long lastPanel = 0;
            try {
                while (!closed && !reconnecting) {
                    WorldSession.Snapshot snapshot = transfer.session.poll();
                    latest = snapshot;
                    if (backgroundIdle()) {
                        combat.backgroundEvents(snapshot, WorldCombat.time());
                        NativeWorld.backgroundSimulation(false);
                    }
                    apply(snapshot);
                    long now = System.nanoTime();
                    if (!background && now - lastPanel > 500_000_000L) {
                        ui.post(() -> { if (!closed && !reconnecting && panel != null) panel.update(snapshot); });
                        lastPanel = now;
                    }
                }
            } catch (Exception ex) { failed(ex); }
        });
        // Starts the combat chain only after the poll loop has been submitted.
        wakeCombatLoop();
    }

    /**
     * Idle means in the background with no genie running and no background combat work pending.
     * Combat then steps once a second, and apply pushes nothing to native code.
     */
    private boolean backgroundIdle() {
        return background
                && combat != null
                && !transfer.session.uiState.genie.running()
                && !combat.backgroundWorkPending();
    }

    /**
     * Bumps the generation and cancels the pending step without interrupting it, then schedules an
     * immediate step. onPause and onResume call this so a change of rate applies at once instead
     * of after a pending one-second delay.
     */
    private void wakeCombatLoop() {
        synchronized (combatScheduleLock) {
            if (closed || reconnecting || combat == null) return;
            int generation = ++combatGeneration;
            if (combatFuture != null) combatFuture.cancel(false);
            scheduleCombat(generation, 0);
        }
    }

    /**
     * The task steps combat and then, under the lock, schedules its successor with the same
     * generation: 50 ms normally, 1000 ms when idle. A newer generation ends the chain at the
     * check above.
     */
    private void scheduleCombat(int generation, long delay) {
        if (closed || reconnecting || generation != combatGeneration) return;
        try {
            combatFuture = io.schedule(() -> {
                combatStep();
                synchronized (combatScheduleLock) {
                    // Idle background ticks run once per second.
                    scheduleCombat(generation, backgroundIdle() ? 1_000 : 50);
                }
            }, delay, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
            // Reconnect/shutdown may retire the scheduler between generation checks.
        }
    }

    /**
     * No step during loading or a zone transfer, or before native code has loaded the session's
     * current zone revision and reports the session ready.
     */
    private void combatStep() {
        if (closed || reconnecting || loading != null
                || transfer.session.zoneTransfer.phase != 0
                || nativeZoneRevision != transfer.session.zoneTransfer.revision
                || !NativeWorld.sessionReady()) return;
        try {
            boolean idleBackground = backgroundIdle();
            // Native background simulation stays on unless idle, including while the app is in the
            // background with a genie running.
            NativeWorld.backgroundSimulation(!idleBackground);
            float[] input = NativeWorld.combatInput();
            if (idleBackground) {
                backgroundIdleTicks++;
                // Idle step: native movement packets are drained and thrown away, combat ticks in
                // idle mode and queued audio events are dropped.
                while (NativeWorld.movement() != null) {}
                combat.tick(latest, input, WorldCombat.time(), true);
                transfer.session.uiState.audioEvents.clear();
                NativeWorld.backgroundSimulation(false);
                return;
            }
            // In the background, the command and input[5] are zeroed so UI commands from native
            // input are ignored.
            if (background) { input[4] = 0; input[5] = 0; }
            // input[4] carries a command code from native input. Each code handled here is reset
            // to 0 before combat.tick, and UI work is posted to the main thread with a fresh
            // closed check.
            int command = (int) input[4];
            if (command == 2) { input[4] = 0; ui.post(() -> {
                if (closed || reconnecting) return; menus.close();
                combatHud.showTree(); }); }
            // Command 4 requests town directly on this io thread.
            if (command == 4) { input[4] = 0; requestTown(); }
            if (command >= 30 && command <= 32) { input[4] = 0; ui.post(() -> {
                if (closed || reconnecting) return;
                if (command == 32) menus.close();
                combatHud.controlCommand(command); }); }
            // Command 24 requests a trade with the current combat target, under the same busy and
            // genie checks as the target menu.
            if (command == 24) { input[4] = 0; int target = combat.target;
                transfer.session.commerceOperation((snapshot, state) -> {
                    if (!state.statBusy() && !state.genie.running())
                        state.trade.request(snapshot, target, WorldCombat.time());
                });
            }
            // Command 3 and 20..25 (except 24) open that menu page.
            if (command == 3 || (command >= 20 && command <= 25 && command != 24)) {
                input[4] = 0; ui.post(() -> { if (!closed && !reconnecting) menus.show(command); }); }
            // Movement packets are always drained from native code but sent to the server only
            // while combat allows movement; otherwise they are discarded.
            boolean combatOwnsMovement = combat.allowMovement((int) input[3], WorldCombat.time());
            float[] audited;
            while ((audited = NativeWorld.movement()) != null)
                if (combatOwnsMovement) transfer.session.sendMovement(audited);
            // While a trade or merchant window is active, the command is cleared and combat is
            // cancelled on every step.
            if (transfer.session.uiState.trade.active() || transfer.session.uiState.merchant.active()) {
                input[4] = 0;
                combat.cancel(WorldCombat.time());
            }
            combat.tick(latest, input, WorldCombat.time());
            NativeWorld.ownVisibility(combat.ownVisibility(WorldCombat.time()));
            // Audio events are dropped in the background so they do not pile up in the queue.
            if (background) transfer.session.uiState.audioEvents.clear();
        } catch (Exception ex) { failed(ex); }
    }

    /**
     * Runs at most one point task at a time. The admission check runs on the io thread just before
     * the work. The flag is released in finally or on rejection; otherwise every later point would
     * be blocked.
     */
    private void queuePoint(BooleanSupplier admission, Work work) {
        if (closed || reconnecting || !pointQueued.compareAndSet(false, true)) return;
        try {
            io.execute(() -> {
                try {
                    if (!closed && !reconnecting && admission.getAsBoolean()) work.run();
                } catch (Exception ex) { failed(ex); }
                finally { pointQueued.set(false); }
            });
        } catch (RejectedExecutionException ignored) { pointQueued.set(false); }
    }

    /**
     * Queues work on the io pool and checks the flags again there, because a reconnect or close
     * may start while the task waits. Work rejected by a shut-down pool is dropped.
     */
    private void action(Work work) {
        if (closed || reconnecting) return;
        try {
            io.execute(() -> { if (!closed && !reconnecting) {
                try {
                    work.run();
                } catch (Exception ex) { failed(ex); } } });
        } catch (RejectedExecutionException ignored) { }
    }

    /**
     * Called from the poll loop and from the main thread (onCreate, onResume, reconnect and camp
     * scenes). It first detects gear, position and hp changes for sounds, then pushes snapshot
     * data to native code once the zone revisions agree.
     */
    private void apply(WorldSession.Snapshot snapshot) {
        // The first call after a reset only records the baseline; onResume and reconnect reset it
        // so changes made while away cue no sounds.
        if (!soundBaseline) {
            for (int i = 0; i < soundGear.length; i++)
                soundGear[i] = snapshot.items[i] == null ? 0 : snapshot.items[i].id;
            soundPositionRevision = snapshot.positionRevision; soundHp = snapshot.hp;
            soundBaseline = true;
        } else {
            boolean key = false;
            boolean equip = false;
            for (int i = 0; i < soundGear.length; i++) {
                long item = snapshot.items[i] == null ? 0 : snapshot.items[i].id;
                if (item > 0 && item != soundGear[i]) {
                    // Only a new non-zero item counts. In slots 6 and 8 a catalog kind of 60 gives
                    // the equip sound and anything else the key sound; slots 1, 4, 10, 12 and 13
                    // give the equip sound.
                    if (i == 6 || i == 8) {
                        ItemCatalog.Row row = skillAudio != null && skillAudio.catalog != null
                                ? skillAudio.catalog.items.get(item) : null;
                        if (row != null && row.kind == 60) equip = true; else key = true;
                    }
                    else if (i == 1 || i == 4 || i == 10 || i == 12 || i == 13) equip = true;
                }
                soundGear[i] = item;
            }
            // Rest sound on any position revision change, or when hp rises from zero or less to
            // above zero, e.g. stored hp 0 and new hp 120.
            boolean rest = snapshot.positionRevision != soundPositionRevision
                    || soundHp <= 0 && snapshot.hp > 0;
            soundPositionRevision = snapshot.positionRevision; soundHp = snapshot.hp;
            // key and equip are reassigned in the loop, so final copies are needed for the posted
            // lambda.
            boolean keySound = key, equipSound = equip;
            if (key || equip || rest)
                ui.post(() -> {
                    if (closed || reconnecting || background || loading != null
                            || skillAudio == null) return;
                    if (keySound) skillAudio.cue(12000004, -1);
                    if (equipSound) skillAudio.cue(12000003, -1);
                    if (rest && transfer.session.zoneTransfer.phase == 0)
                        skillAudio.cue(12000009, -1);
                });
        }
        // A new transfer revision hands the snapshot to beginZone on the main thread and pushes
        // nothing more. beginZone later sets nativeZoneRevision, and until then the next check
        // returns early.
        int generation = transfer.session.zoneTransfer.revision;
        if (generation != zoneRevision) {
            zoneRevision = generation;
            ui.post(() -> beginZone(snapshot, generation));
            return;
        }
        if (nativeZoneRevision != generation) return;
        // Idle background polls skip all native updates.
        if (backgroundIdle()) return;
        NativeWorld.actorAppearance(snapshot.race, snapshot.face, (int) (snapshot.hair & 0xffL));
        // Equipment, NPCs, players and the cape are each sent only when their revision or
        // reference changed; the -1 resets force a full resend.
        if (inventoryRevision != snapshot.inventoryRevision) {
            inventoryRevision = snapshot.inventoryRevision;
            long[] equipment = new long[54];
            for (int i = 0; i < equipment.length; i++)
                equipment[i] = snapshot.items[i] == null ? 0 : snapshot.items[i].id;
            NativeWorld.equipment(equipment);
        }
        NativeWorld.movementAcknowledgement(snapshot.movementCorrectionX,
                snapshot.movementCorrectionZ, snapshot.positionRevision);
        NativeWorld.update(snapshot.x, snapshot.z, snapshot.y, snapshot.positionRevision,
                snapshot.hp, snapshot.maxHp, snapshot.mp, snapshot.maxMp,
                snapshot.movementSent, snapshot.movementReplies);
        if (npcRevision != snapshot.npcRevision) {
            npcRevision = snapshot.npcRevision;
            NativeWorld.npcPrototypes(snapshot.npcMetadata);
            NativeWorld.npcObjects(snapshot.npcObjects);
            NativeWorld.entities(snapshot.npcs, snapshot.npcRevision);
        }
        if (appearance != snapshot.appearance) {
            appearance = snapshot.appearance;
            NativeWorld.cape(appearance.cape, appearance.r, appearance.g, appearance.b);
        }
        // Other players exclude the local socket id and anyone in another zone.
        if (playerRevision != snapshot.playerRevision) {
            playerRevision = snapshot.playerRevision;
            ArrayList<PlayerScene.Player> others = new ArrayList<>();
            for (PlayerScene.Player player : snapshot.players)
                if (player.id != snapshot.socketId && player.zone == snapshot.zone) others.add(player);
            // Packs 17 floats per player in the fixed order below, plus 54 gear ids and one warp
            // revision each; three players give 51 floats and 162 gear ids.
            float[] values = new float[others.size() * 17]; long[] gear = new long[others.size() * 54];
            int[] revisions = new int[others.size()];
            int row = 0;
            for (PlayerScene.Player player : others) {
                ClanAppearance mark = player.clan;
                System.arraycopy(new float[]{player.id, player.race, player.face, player.hair,
                        player.x, player.z, player.y, player.direction, player.speed,
                        mark.cape, mark.r, mark.g, mark.b,
                        player.hideHelmet ? 1 : 0, player.abnormal, player.invisibility,
                        player.dead}, 0, values, row * 17, 17);
                System.arraycopy(player.gear, 0, gear, row * 54, 54);
                revisions[row++] = player.warpRevision;
            }
            NativeWorld.playersPositioned(values, gear, snapshot.playerRevision, revisions);
        }
    }

    /**
     * Main-thread zone change: drops nameplates, closes menus and panels and clears floating text
     * and audio. The same map is rebuilt in place; a new map loads behind a loading cover.
     */
    private void beginZone(WorldSession.Snapshot snapshot, int generation) {
        nameAtlas.reset();
        if (closed || reconnecting || generation != zoneRevision) return;
        GameDataPreload.rememberZone(this, snapshot.zone);
        menus.close();
        menus.whispers.hide();
        combat.log.floating.clear();
        floatingAtlas.clear();
        if (skillAudio != null) skillAudio.clear();
        if (npcAudio != null) npcAudio.clear();
        if (combatHud.dialog != null) combatHud.dialog.dismiss();
        if (gates != null) gates.close();
        if (npcPanel != null) npcPanel.close();
        if (tradePanel != null) tradePanel.hide();
        if (merchantPanel != null) merchantPanel.hide();
        boolean sameMap = transfer.session.zoneTransfer.reuseMap;
        combat.sceneChanged(sameMap);
        // Same map: native code rebuilds the camp scene with no loading cover. A runnable then
        // checks every 16 ms until the session is ready, resets the caches, marks the revision as
        // loaded and acknowledged, reapplies latest and sends zoneLoaded.
        if (sameMap) {
            NativeWorld.campScene(snapshot.zone, snapshot.x, snapshot.z, snapshot.y,
                    snapshot.positionRevision);
            ui.post(new Runnable() { @Override public void run() {
                if (closed || reconnecting || generation != zoneRevision) return;
                if (!NativeWorld.sessionReady()) { ui.postDelayed(this, 16); return; }
                npcRevision = -1; playerRevision = -1;
                nativeZoneRevision = generation; zoneAck = generation;
                apply(latest); action(() -> transfer.session.zoneLoaded(generation));
            }});
            return;
        }
        // New map: panels hide and a loading cover appears. zoneAck is left alone, so
        // refreshLoading sends zoneLoaded once native loading reaches stage 100.
        combatHud.panelsSuppressed = true;
        loading = new LoadingScreen(this);
        loading.progress(25, ZoneCatalog.name(snapshot.zone) + " yükleniyor…");
        loadingDialog = LoadingScreen.cover(this, loading, this::finish);
        // Two animation frames pass before NativeWorld.zone so the cover is on screen before the
        // load begins; the revision is checked again in case another transfer started.
        loading.postOnAnimation(() -> loading.postOnAnimation(
                () -> {
            if (closed || reconnecting || generation != zoneRevision) return;
            NativeWorld.zone(snapshot.zone, snapshot.x, snapshot.z, snapshot.y,
                    snapshot.positionRevision);
            npcRevision = -1; playerRevision = -1; nativeZoneRevision = generation;
            hudSubmittedFrame = NativeWorld.frameCount(); refreshLoading.run();
        }));
    }

    /**
     * Sends the town request, then shows the blocking reason if latest gives one. Combat is locked
     * because this runs on io threads while other threads use it.
     */
    private void requestTown() throws IOException {
        transfer.session.home();
        String message = WorldSession.townBlocked(latest);
        if (!message.isEmpty() && combat != null)
            synchronized (combat) { combat.statusOnly(message, WorldCombat.time()); }
    }

    /**
     * Main-thread death handling, driven by refreshNames. The first snapshot with hp at or below 0
     * closes menus, sends the overlay touch, records the position revision and shows a notice
     * whose confirm sends respawn.
     */
    private void updateDeath(WorldSession.Snapshot snapshot) {
        if (closed || reconnecting) return;
        if (snapshot.hp <= 0 && deathNotice == null) {
            menus.close(); if (combatHud.dialog != null) combatHud.dialog.dismiss();
            NativeWorld.overlayTouch(3, 0, new int[]{32}, new float[2],
                    android.os.SystemClock.uptimeMillis() / 1000.0);
            respawnRevision = snapshot.positionRevision;
            deathNotice = new WorldNotice(this, "You died",
                    "Yeniden doğmak için onayla.", () -> action(() -> transfer.session.respawn()));
        }
        else if (snapshot.hp <= 0 && deathNotice != null) deathNotice.retryAfterTimeout();
        else if (deathNotice != null && (!deathNotice.waiting || snapshot.positionRevision != respawnRevision)) {
            deathNotice.close(); deathNotice = null;
        }
    }

    /**
     * With menus built, this opens page 3; before that, a stand-alone WorldPanel dialog is used,
     * and its dismiss clears panel so the poll loop stops updating it.
     */
    private void showPanel() {
        if (menus != null) { menus.show(3); return; }
        panel = new WorldPanel(this, latest, () -> { if (panelDialog != null) panelDialog.dismiss(); },
                "Haritaya dön");
        panelDialog = new AlertDialog.Builder(this).setView(panel).create();
        panelDialog.setOnDismissListener(d -> { panel = null; panelDialog = null; });
        panelDialog.show(); panelDialog.getWindow().setLayout(-1, -1);
    }

    /**
     * Runs once and is synchronized with failed and installReconnect. It stops any reconnect,
     * closes a pending session, disconnects native code and the transport, then shutdownNow
     * interrupts the poll loop and combat threads.
     */
    private synchronized void closeSession() {
        if (closed) return;
        closed = true;
        ReconnectLoop loop = reconnectLoop;
        if (loop != null) loop.close();
        if (reconnectPending != null) {
            reconnectPending.operation.close();
            try { reconnectPending.session.close(); } catch (IOException ignored) {}
            reconnectPending = null;
        }
        WorldSessionService.release(this);
        floatingAtlas.clear();
        NativeWorld.disconnect();
        if (transfer != null) {
            transfer.operation.close();
            try {
                transfer.session.close();
            } catch (IOException ignored) { }
        }
        io.shutdownNow();
    }

    private void recordSessionFailure(Exception ex) {
        try {
            long now = SystemClock.elapsedRealtime();
            // One-line health summary; the pause and resume ages are -1 when those events never
            // happened.
            String summary = "elapsedMs=" + now + " background=" + background
                    + " pauses=" + pauseCount
                    + " pauseAgeMs=" + (lastPauseMs == 0 ? -1 : now - lastPauseMs)
                    + " resumeAgeMs=" + (lastResumeMs == 0 ? -1 : now - lastResumeMs)
                    + " exception=" + ex.getClass().getSimpleName()
                    + " brokenPipe=" + (ex.getMessage() != null
                    && ex.getMessage().toLowerCase(java.util.Locale.ROOT).contains("broken pipe"));
            if (transfer != null) {
                GenieState genie = transfer.session.uiState.genie;
                summary += " genie=" + genie.running() + " pending=" + genie.pending
                        + " stopping=" + genie.stopping + " " + transfer.session.health();
            }
            if (combat != null && combat.genie != null)
                summary += " localGenieStop=" + combat.genie.stopReason;
            String line = summary + "\n";
            android.util.Log.w("OpenKOPreview", "SESSION_HEALTH " + line);
            // MODE_PRIVATE overwrites the file, so it only ever holds the latest summary; any
            // error here is logged and ignored.
            try (java.io.FileOutputStream out = openFileOutput("last-session-health.txt", MODE_PRIVATE)) {
                out.write(line.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
            android.util.Log.w("OpenKOPreview", "SESSION_HEALTH unavailable");
        }
    }

    /**
     * Synchronized and ignored once closed or reconnecting, so the first of several concurrent
     * failures decides the outcome. A reconnect is tried only when the context is available,
     * phase2Sent is set on latest and the exception is retryable.
     */
    private synchronized void failed(Exception ex) {
        if (closed || reconnecting) return;
        recordSessionFailure(ex);
        ReconnectContext context = transfer == null ? null : transfer.session.reconnectContext();
        if (context != null && context.available() && latest != null && latest.phase2Sent
                && ReconnectContext.retryable(ex)) {
            startReconnect(context);
            return;
        }
        closeSession();
        String reason = ex.getMessage() == null
                ? "Sunucu bağlantısı kapandı." : ex.getMessage();
        android.util.Log.w("OpenKOPreview",
                "WORLD_SESSION_CLOSED background=" + background + ": " + reason, ex);
        exitReason = "Disconnected · " + reason;
        // Teardown runs on the main thread and shows at most one disconnect notice, whose confirm
        // finishes the activity.
        ui.post(() -> {
            if (isFinishing()) return;
            if (loadingDialog != null) { loadingDialog.dismiss(); loadingDialog = null; loading = null; }
            if (deathNotice != null) { deathNotice.close(); deathNotice = null; }
            if (menus != null) { menus.close(); menus.whispers.hide(); }
            if (combatHud != null) { combatHud.panelsSuppressed = true;
            if (combatHud.dialog != null) combatHud.dialog.dismiss(); }
            if (gates != null) gates.close();
            if (npcPanel != null) npcPanel.close();
            if (tradePanel != null) tradePanel.hide();
            if (merchantPanel != null) merchantPanel.hide();
            if (disconnectNotice == null)
                disconnectNotice = new WorldNotice(this, "Disconnected",
                        reason, this::finish);
        });
    }

    /**
     * Removes every session-bound view, dialog, panel and audio object before a reconnect.
     * Stopping both loops and clearing uiReady keeps onResume and refreshLoading away from the
     * disposed objects.
     */
    private void disposeSessionUi() {
        ui.removeCallbacks(refreshNames); ui.removeCallbacks(refreshLoading);
        uiReady = false;
        if (deathNotice != null) { deathNotice.close(); deathNotice = null; }
        if (loadingDialog != null) { loadingDialog.dismiss(); loadingDialog = null; loading = null; }
        if (panelDialog != null) { panelDialog.dismiss(); panelDialog = null; } panel = null;
        if (gates != null) { gates.close(); gates = null; }
        if (npcPanel != null) { npcPanel.dispose(); npcPanel = null; }
        if (tradePanel != null) { tradePanel.dispose(); tradePanel = null; }
        if (merchantPanel != null) { merchantPanel.dispose(); merchantPanel = null; }
        if (menus != null) { menus.dispose(); menus = null; }
        if (combatHud != null) { combatHud.close(); combatHud = null; }
        if (npcAudio != null) { npcAudio.close(); npcAudio = null; }
        if (skillAudio != null) { skillAudio.close(); skillAudio = null; }
        if (message != null && message.getParent() instanceof ViewGroup group)
            group.removeView(message); message = null;
        if (lootHud != null) { lootHud.dispose(); lootHud = null; }
        nameAtlas.reset(); floatingAtlas.clear();
    }

    /**
     * Setting reconnecting first stops all loops and actions. Genie state and options are captured
     * before the old pool is shut down, the transport is closed and native code is suspended.
     */
    private void startReconnect(ReconnectContext context) {
        reconnecting = true;
        SessionTransfer old = transfer;
        WorldSession.Snapshot state = latest;
        boolean genie = old.session.uiState.genie.running();
        GenieState.Options options = old.session.uiState.genie.options();
        ScheduledExecutorService oldIo = io;
        oldIo.shutdownNow(); old.operation.close();
        try { old.session.closeTransport(); } catch (IOException ignored) {}
        NativeWorld.suspendSession(); NativeWorld.backgroundSimulation(false);
        // UI part, posted to the main thread: disposes the old UI and reads the device identity
        // and app version that the reconnect needs. If either fails, the activity finishes.
        ui.post(() -> {
            if (closed) return;
            disposeSessionUi();
            String device; int version;
            try {
                device = MobileDeviceIdentity.get(this);
                version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (Exception failure) {
                exitReason = "Uygulama sürümü okunamadı."; finish(); return;
            }
            // Each attempt first waits up to 10 s for the old pool's threads to end, so none of
            // them still runs against the old session. An interrupt restores the flag and fails
            // the attempt.
            ReconnectLoop loop = reconnectLoop = new ReconnectLoop(operation -> {
                try {
                    if (!oldIo.awaitTermination(10, TimeUnit.SECONDS))
                        throw new IOException("Eski oturum kapanamadı.");
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Yeniden bağlantı iptal edildi.", interrupted);
                }
                return WorldSession.reconnect(context, state, genie, operation, device, version);
            }, new ReconnectLoop.Listener() {
                // Refreshes the notice and tells the service to stay in background mode only while
                // backgrounded and the loop is neither denied nor exhausted.
                @Override public void changed() { ui.post(() -> {
                        if (reconnectNotice != null) { reconnectNotice.update();
                            WorldSessionService.background(WorldActivity.this,
                                    background && !reconnectLoop.denied
                                            && !reconnectLoop.exhausted); } }); }
                // Runs on the loop's thread. The session is parked in reconnectPending so
                // closeSession can close it, and closed is checked right away in case the activity
                // already closed.
                @Override public void ready(WorldSession session, KoConnection.Operation operation) {
                    reconnectPending = new SessionTransfer(
                            session, operation, session.state());
                    if (closed) { operation.close(); try { session.close(); }
                        catch (IOException ignored) {} reconnectPending = null; return; }
                    ui.post(() -> installReconnect(session, operation, options));
                }
            });
            reconnectNotice = new ReconnectNotice(this, loop,
                    () -> { exitReason = "Yeniden bağlantı iptal edildi."; finish(); });
            loop.start(); reconnectUi.run();
        });
    }

    /**
     * Synchronized with closeSession and failed. Installs the new session on the main thread,
     * carries over history, server state and identity tags, and resets every cache before the UI
     * is rebuilt.
     */
    private synchronized void installReconnect(WorldSession session,
                                   KoConnection.Operation operation,
                                   GenieState.Options genieOptions) {
        if (closed) { operation.close(); try { session.close(); }
            catch (IOException ignored) {} return; }
        try {
            session.uiState.inheritHistory(transfer.session.uiState);
            session.rightTop.inheritServer(transfer.session.rightTop);
            // Old tags are copied under the old state's lock and merged under the new one;
            // putIfAbsent keeps any tag the new session already has.
            java.util.Map<String, IdentityState.Tag> oldTags;
            synchronized (transfer.session.uiState) {
                oldTags = new java.util.HashMap<>(transfer.session.uiState.identity.tags);
            }
            synchronized (session.uiState) {
                for (var entry : oldTags.entrySet())
                    session.uiState.identity.tags.putIfAbsent(
                            entry.getKey(), entry.getValue());
            }
            reconnectOptions = genieOptions;
            transfer = new SessionTransfer(session, operation, session.state());
            reconnectPending = null; latest = transfer.initial;
            // With no transfer in progress, native code counts as already showing the new revision
            // and apply pushes at once. Otherwise both revisions are -1, so apply starts
            // beginZone.
            nativeZoneRevision = session.zoneTransfer.phase == 0
                    ? session.zoneTransfer.revision : -1;
            zoneRevision = nativeZoneRevision; zoneAck = -1;
            // Resetting every revision, the appearance and the sound baseline makes the next apply
            // resend everything without cueing sounds.
            inventoryRevision = -1; playerRevision = -1; npcRevision = -1;
            appearance = null; soundBaseline = false;
            pointQueued.set(false); targetRefreshQueued.set(false);
            NativeWorld.reconnect(latest.zone, latest.x, latest.z, latest.y,
                    latest.positionRevision);
            // The new pool must exist before reconnecting is cleared, because action and
            // initializeWorldUi submit to io.
            io = Executors.newScheduledThreadPool(2); reconnecting = false;
            apply(latest); initializeWorldUi(GameDataPreload.catalog(this));
            // initializeWorldUi may already have gone through failed, which can start another
            // reconnect or close the activity.
            if (closed || reconnecting) return;
            if (combatHud != null) combatHud.panelsSuppressed = false;
            NativeWorld.backgroundSimulation(true);
            if (reconnectNotice != null) { reconnectNotice.close(); reconnectNotice = null; }
            ui.removeCallbacks(reconnectUi);
            WorldSessionService.background(this, background);
            android.util.Log.i("OpenKOPreview", "RECONNECT_READY genie="
                    + session.uiState.genie.running());
        } catch (Exception failure) {
            // reconnecting is cleared first, since failed ignores failures while it is set.
            reconnecting = false; failed(failure);
        }
    }

    @Override public void onBackPressed() {
        if (reconnecting || deathNotice != null || disconnectNotice != null) return;
        // Back presses are ignored during a reconnect or while a death or disconnect notice is
        // shown. Otherwise they close the topmost overlay in this order, and only with none open
        // leave the screen.
        if (menus != null && menus.dailyPanel.opened) menus.dailyPanel.hide();
        else if (combatHud != null && combatHud.dialog != null) combatHud.dialog.dismiss();
        else if (combatHud != null && combatHud.serverNotices != null
                && combatHud.serverNotices.window.isShowing())
            combatHud.serverNotices.dismiss();
        else if (menus != null && menus.storePanel.window != null) menus.storePanel.close();
        else if (menus != null && menus.whispers.window.isShowing()) menus.whispers.hide();
        else if (menus != null && menus.page != null) menus.close();
        else super.onBackPressed();
    }

    /**
     * Marks the screen as backgrounded: stops name refreshes, audio and auto-run and switches the
     * service to background.
     */
    @Override protected void onPause() {
        lastPauseMs = SystemClock.elapsedRealtime(); pauseCount++;
        if (combatHud != null && combatHud.geniePanel != null) combatHud.geniePanel.suspend();
        background = true; if (transfer != null) transfer.session.uiState.merchant.previewsEnabled = false;
        ui.removeCallbacks(refreshNames);
        WorldSessionService.background(this, true);
        if (audio != null) audio.foreground(false);
        if (skillAudio != null) skillAudio.clear();
        if (npcAudio != null) npcAudio.clear();
        NativeWorld.stopAutoRun();
        // On the io pool, unless the genie runs, combat is cancelled and movement stopped (skipped
        // while a merchant is active). Waking the combat loop then applies the idle rate at once.
        if (combat != null) action(() -> {
            if (!transfer.session.uiState.genie.running()) {
                boolean wasMoving = combat.manualMoving || combat.auto || combat.approaching != null;
                combat.cancel(WorldCombat.time());
                if (wasMoving && !transfer.session.uiState.merchant.active())
                    combat.stopForAction();
            }
            wakeCombatLoop();
        });
        super.onPause();
    }
    @Override protected void onResume() {
        super.onResume();
        lastResumeMs = SystemClock.elapsedRealtime(); background = false;
        if (transfer != null) transfer.session.uiState.merchant.previewsEnabled = true;
        NativeWorld.backgroundSimulation(true);
        // Resetting the baseline before apply(latest) pushes the current state again without
        // cueing sounds for changes made while paused.
        if (uiReady && !reconnecting) { soundBaseline = false; apply(latest); wakeCombatLoop(); }
        if (!closed && transfer != null) WorldSessionService.hold(this);
        WorldSessionService.background(this, false);
        if (audio != null) audio.foreground(true);
        // Removing any pending run before refreshNames.run keeps only one 100 ms loop alive.
        ui.removeCallbacks(refreshNames);
        if (uiReady && !reconnecting) {
            refreshNames.run();
            if (combatHud != null && combatHud.geniePanel != null)
                ui.post(() -> combatHud.geniePanel.resume());
        }
    }
    @Override protected void onStop() {
        super.onStop();
    }
    /**
     * The result text uses exitReason first, then native failure text, then a generic message;
     * RESULT_OK is set in every case and the session is closed before the activity finishes.
     */
    @Override public void finish() {
        String result = exitReason;
        if (result.isEmpty()) result = NativeWorld.failure();
        setResult(RESULT_OK,
                new Intent().putExtra("worldExit", !exitReason.isEmpty() ? exitReason
                        : result.isEmpty() ? "3D oturumu kapandı. Yeniden giriş yapabilirsin."
                        : "3D ekran hatası: " + result + ". Oturum kapatıldı; yeniden giriş yapabilirsin."));
        closeSession(); super.finish(); overridePendingTransition(0, 0);
    }
    @Override protected void onDestroy() {
        if (lootHud != null) lootHud.dispose();
        if (reconnectNotice != null) { reconnectNotice.close(); reconnectNotice = null; }
        if (deathNotice != null) deathNotice.close(); if (disconnectNotice != null) disconnectNotice.close();
        if (loadingDialog != null) { loadingDialog.dismiss(); loadingDialog = null; }
        closeSession();
        // Removes every pending post, including the refresh and reconnect loops, after the session
        // is closed.
        ui.removeCallbacksAndMessages(null);
        if (audio != null) audio.close();
        if (gates != null) gates.close();
        if (npcPanel != null) npcPanel.close();
        if (tradePanel != null) tradePanel.hide();
        if (merchantPanel != null) merchantPanel.hide();
        if (npcAudio != null) npcAudio.close();
        if (skillAudio != null) skillAudio.close();
        if (npcPanel != null) npcPanel.dispose();
        if (tradePanel != null) tradePanel.dispose();
        if (merchantPanel != null) merchantPanel.dispose();
        if (menus != null) menus.dispose();
        if (combatHud != null) combatHud.close();
        super.onDestroy();
    }
    /**
     * Like Runnable but allowed to throw; action and queuePoint pass anything it throws to failed.
     */
    interface Work { void run() throws Exception; }
}
