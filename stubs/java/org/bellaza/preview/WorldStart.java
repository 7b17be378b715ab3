/*
 * The world start under Robolectric, shared by the world tests' WorldFixture and the README's
 * PreviewWorld (test source, not a stand-in). It logs in against the game-server stand-in through
 * the project's own calls as LoginActivity makes them (launcher check and server list, account
 * login, game login), gives a fresh account its nation and character (each of those ends in the
 * client's own blank character refresh, so every step takes a new game connection), enters with
 * WorldSession.enter and hands a SessionTransfer over. registerMobileIdentity stays out: as it
 * stands it fails, and the world is started behind it. Then WorldActivity is built and the main
 * looper idled in slices until the loading cover lifts and the HUD shows.
 */
package org.bellaza.preview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.bellaza.preview.stubs.GameServer;
import org.bellaza.preview.stubs.ShadowNativeWorld;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

public final class WorldStart {
    public static final String PASSWORD = "pw1";
    private static final KoConnection.Profile PROFILE = KoConnection.Profile.LILITH;
    private static final KoConnection.Progress QUIET = text -> {};

    private WorldStart() {}

    /** Logs account in (made on first use) with a nation-1 character named character, enters, puts the transfer. */
    public static void handOver(GameServer server, String account, String character) throws IOException {
        handOver(server, account, character, draft -> {}, hero -> {});
    }

    /** As above; look adjusts the new character's draft, setup its server record before entry. */
    static void handOver(GameServer server, String account, String character,
            Consumer<CharacterDraft> look, Consumer<GameServer.Hero> setup) throws IOException {
        KoConnection.Operation connection = new KoConnection.Operation();
        WorldSession session = connect(server, account, connection);
        try {
            if (session.characters.nation == 0) {
                WorldSession choosing = session;
                blank(() -> choosing.selectNation(1));
                session.close(); connection.close();
                session = connect(server, account, connection = new KoConnection.Operation());
            }
            if (slot(session, character) < 0) {
                CharacterDraft draft = new CharacterDraft(session.characters.nation);
                draft.name = character;
                draft.adjust(0, CharacterDraft.BONUS_POINTS);
                look.accept(draft);
                WorldSession creating = session;
                int free = slot(session, "");
                blank(() -> {
                    int result = creating.createCharacter(free, draft);
                    if (result != 0) throw new IllegalStateException(CharacterDraft.createError(result));
                });
                session.close(); connection.close();
                session = connect(server, account, connection = new KoConnection.Operation());
            }
            setup.accept(server.hero(character));
            WorldSession.Snapshot snapshot = session.enter(slot(session, character), QUIET);
            if (!ZoneCatalog.supported(snapshot.zone)) throw new IOException("zone " + snapshot.zone);
            SessionTransfer.put(new SessionTransfer(session, connection, snapshot, new LoadingScreen.State()));
        } catch (IOException | RuntimeException failure) {
            connection.close();
            session.close();
            throw failure;
        }
    }

    /** LoginActivity's steps: launcher check and server list, account login, game login on the first server. */
    private static WorldSession connect(GameServer server, String account, KoConnection.Operation connection)
            throws IOException {
        List<KoConnection.Server> servers;
        KoConnection.AccountGrant grant;
        try (KoConnection.Operation probe = new KoConnection.Operation()) {
            servers = LoginActivity.checkLauncherServices(GameServer.HOST, server.launcherPort(),
                    server.loginPort(), probe);
        }
        try (KoConnection.Operation login = new KoConnection.Operation()) {
            grant = KoConnection.loginAccount(GameServer.HOST, server.loginPort(), account,
                    PASSWORD.toCharArray(), login, QUIET, PROFILE, true);
        }
        try (grant) {
            return KoConnection.connectGame(servers.get(0).host, server.gamePort(), grant, connection,
                    QUIET, PROFILE, current -> true);
        }
    }

    private interface Step { void run() throws IOException; }

    /** Runs a step whose answer the client's own blank character refresh then fails to read. */
    private static void blank(Step step) throws IOException {
        try {
            step.run();
            throw new IllegalStateException("the character refresh was expected to fail");
        } catch (IOException expected) {
            if (!"Geçersiz paket boyutu.".equals(expected.getMessage())) throw expected;
        }
    }

    private static int slot(WorldSession session, String name) {
        List<KoConnection.CharacterInfo> slots = session.characters.slots;
        for (int i = 0; i < Math.min(3, slots.size()); i++) if (slots.get(i).name.equals(name)) return i;
        return -1;
    }

    /** Builds WorldActivity on the transfer put before and waits until the HUD shows. */
    public static ActivityController<WorldActivity> start(long millis) {
        // The HUD's views redraw every frame; with vsync run at once (Robolectric's default) an idle
        // would never end, so frames come every 16 ms of the looper's clock instead.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        ActivityController<WorldActivity> controller = Robolectric.buildActivity(WorldActivity.class).setup();
        WorldActivity activity = controller.get();
        try {
            idleUntil(() -> hudShown(activity) || activity.isFinishing(), millis);
        } catch (AssertionError timeout) {
            throw new AssertionError(timeout.getMessage() + "; " + loadingState(activity));
        }
        if (!hudShown(activity)) throw new AssertionError("world ended: " + field(activity, "exitReason"));
        return controller;
    }

    /** What the loading cover still waits for, for failure messages. */
    static String loadingState(WorldActivity activity) {
        Object loading = field(activity, "loading"), hud = field(activity, "combatHud");
        LoadingScreen.State state = loading == null ? null : ((LoadingScreen) loading).state;
        HudRasterizer raster = hud == null ? null : ((CombatHud) hud).raster;
        return "uiReady " + field(activity, "uiReady") + ", loading "
                + (state == null ? "none" : state.progress + " " + state.text + " " + state.failure)
                + ", fullFrame " + (loading != null && ((LoadingScreen) loading).fullFrameShown())
                + ", hud " + (raster == null ? "none" : "first frame " + raster.firstPublishedFrame
                + " " + raster.failure) + ", exit " + field(activity, "exitReason");
    }

    /** The loading cover is gone and the HUD's panels are no longer held back. */
    public static boolean hudShown(WorldActivity activity) {
        Object hud = field(activity, "combatHud");
        return field(activity, "loading") == null && hud != null && !(Boolean) field(hud, "panelsSuppressed");
    }

    /** Idles the main looper in 50 ms slices (letting io threads run between) until condition holds. */
    public static void idleUntil(BooleanSupplier condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out after " + millis + " ms");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** A field of owner by name, private ones too, looked up through its class and superclasses. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException next) {
                // look further up
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name + " in " + owner.getClass());
    }

    /**
     * Writes what the screen shows to out as PNG: black for the 3D scene (the stand-in renderer
     * draws none), the last HUD frame uploaded to the renderer over it, then the app's windows in
     * their order (the activity's views without the window background, the HUD's popups...).
     */
    public static File picture(Activity activity, File out) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(0xff000000);
        Rect screen = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
        Bitmap hud = ShadowNativeWorld.hudFrame();
        if (hud != null) canvas.drawBitmap(hud, null, screen, null);
        Object windows = WindowManagerGlobal.getInstance();
        List<View> roots = field(windows, "mViews");
        List<WindowManager.LayoutParams> params = field(windows, "mParams");
        for (int i = 0; i < roots.size(); i++) {
            View root = roots.get(i);
            if (root.getVisibility() != View.VISIBLE || root.getWidth() == 0) continue;
            View shown = root == decor ? decor.findViewById(android.R.id.content) : root;
            Rect place = new Rect();
            WindowManager.LayoutParams p = params.get(i);
            Gravity.apply(p.gravity, root.getWidth(), root.getHeight(), screen, p.x, p.y, place);
            int[] at = new int[2];
            if (shown != root) shown.getLocationInWindow(at);
            canvas.save();
            canvas.translate(place.left + at[0], place.top + at[1]);
            shown.draw(canvas);
            canvas.restore();
        }
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return out;
    }
}
