/*
 * The world tests' start: a fresh game-server stand-in, a fresh account logged in and entered
 * through WorldStart (the project's own KoConnection and WorldSession calls, then a
 * SessionTransfer), and WorldActivity built under Robolectric and idled until the loading cover
 * lifts and the HUD shows. The test class carries @Config(qualifiers = "w1024dp-h576dp-land-mdpi")
 * and @GraphicsMode(NATIVE). Helpers: idleUntil, private fields by reflection, the server and the
 * hero's server record, close.
 */
package org.bellaza.preview;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.bellaza.preview.stubs.GameServer;
import org.robolectric.android.controller.ActivityController;

final class WorldFixture implements AutoCloseable {
    private static final AtomicInteger NEXT = new AtomicInteger();
    final GameServer server;
    final String account, name;
    final ActivityController<WorldActivity> controller;
    final WorldActivity activity;

    /** A nation-1 warrior with default looks. */
    WorldFixture() throws IOException { this(draft -> {}, hero -> {}); }

    /** look adjusts the character's draft; setup its server record (level, gold...) before entry. */
    WorldFixture(Consumer<CharacterDraft> look, Consumer<GameServer.Hero> setup) throws IOException {
        server = new GameServer(0, 0, 0).start();
        int n = NEXT.incrementAndGet();
        account = "world" + n;
        name = "Hero" + n;
        try {
            WorldStart.handOver(server, account, name, look, setup);
            controller = WorldStart.start(30_000);
        } catch (IOException | RuntimeException | Error failure) {
            server.close();
            throw failure;
        }
        activity = controller.get();
    }

    /** Idles the main looper (io threads run between slices) until condition holds; fails after 30 s (a loaded machine is slow). */
    void idleUntil(BooleanSupplier condition) { WorldStart.idleUntil(condition, 30_000); }

    /**
     * Idles until a press of skill would be taken: no skill awaits its reply, and skill is off its
     * cooldown with nothing in the client's snapshot holding it back (use ignores a press on "BEKLE").
     */
    void skillReady(int skill) {
        WorldCombat combat = field("combat");
        idleUntil(() -> {
            synchronized (combat) {
                double now = WorldCombat.time();
                return combat.pending == null && now >= combat.cooldowns.getOrDefault(skill, 0.0)
                        && combat.unavailable(combat.catalog.resolve(skill), now).isEmpty();
            }
        });
    }

    /** A private field of the activity (combatHud, menus, combat, transfer, npcPanel...). */
    <T> T field(String field) { return WorldStart.field(activity, field); }

    /** A private field of another object. */
    static <T> T field(Object owner, String field) { return WorldStart.field(owner, field); }

    /** The session handed over to the activity. */
    WorldSession session() { return this.<SessionTransfer>field("transfer").session; }

    /** The character's live record on the server. */
    GameServer.Hero hero() { return server.hero(name); }

    /** A touch down and up at a view's pixel position. */
    static void tapPixels(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Override public void close() {
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        server.close();
    }
}
