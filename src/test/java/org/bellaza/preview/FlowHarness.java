package org.bellaza.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.bellaza.preview.stubs.GameServer;
import org.bellaza.preview.stubs.UpdateServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives LoginActivity as a player does, against the server stand-ins. Its ports are fixed, so
 * one GameServer on them serves a test class; the update server publishes a release for the
 * installed build, so the check finds it current. Waits idle the main looper in slices until a
 * condition holds, with a deadline. Subclasses draw for real (GraphicsMode NATIVE), like the start.
 */
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
abstract class FlowHarness {
    static GameServer server;
    ActivityController<LoginActivity> controller;
    LoginActivity activity;
    String account;

    @BeforeClass public static void servers() throws Exception {
        System.setProperty("preview.host", GameServer.HOST);
        UpdateServer.shared().publish(1, "Sürüm 1", Map.of(), List.of(),
                new UpdateServer.Build(1, new byte[] {1}), List.of(), List.of());
        server = new GameServer().start();
        Field host = LoginActivity.class.getDeclaredField("HOST");
        host.setAccessible(true);
        assertEquals("LoginActivity was loaded before preview.host was set", GameServer.HOST, host.get(null));
    }

    @AfterClass public static void stopServers() { server.close(); }

    /** PatchAssets keeps the data root for the process; each test is a fresh install. */
    @Before public void freshInstall() throws Exception {
        Field cached = PatchAssets.class.getDeclaredField("cached");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    @After public void close() { if (controller != null) controller.pause().stop().destroy(); }

    /** Starts the launcher and waits until its checks have finished, well or not. */
    void launch() {
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        activity = controller.get();
        until("launcher settles", () -> launcher() != null && (launcher().progress.failed
                || status().startsWith("Update Completed")));
    }

    void until(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out: " + what + "; status: " + status());
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static <T extends View> T find(View view, Class<T> type, Predicate<View> match) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view) && match.test(view)) return type.cast(view);
        if (view instanceof ViewGroup group) {
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                T found = find(group.getChildAt(i), type, match);
                if (found != null) return found;
            }
        }
        return null;
    }

    <T extends View> T find(Class<T> type) { return find(activity.getWindow().getDecorView(), type, view -> true); }

    Button button(String text) {
        return find(activity.getWindow().getDecorView(), Button.class,
                view -> ((Button) view).getText().toString().equals(text));
    }

    TextView label(String text) {
        return find(activity.getWindow().getDecorView(), TextView.class,
                view -> ((TextView) view).getText().toString().equals(text));
    }

    /** A view placed on a studio canvas under its id, e.g. control-309-714. */
    <T extends View> T placed(Class<T> type, String uid) {
        return find(activity.getWindow().getDecorView(), type, view -> view.getBackground()
                instanceof CurrentNativeCanvas.Background background && background.uid.equals(uid));
    }

    ClassicLauncher launcher() { return find(ClassicLauncher.class); }

    /** The status line of the stage on screen. */
    String status() {
        ClassicLauncher launcher = launcher();
        if (launcher != null) return launcher.status.getText().toString();
        SourceNationPanel nation = find(SourceNationPanel.class);
        if (nation != null) return nation.status.getText().toString();
        for (String uid : new String[] {"control-250-0", "message", "control-270-610", "control-342-710"}) {
            TextView line = placed(TextView.class, uid);
            if (line != null) return line.getText().toString();
        }
        return "";
    }

    void tap(View view) {
        assertNotNull("control on screen", view);
        assertTrue("control enabled", view.isEnabled());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void tap(String text) { tap(button(text)); }

    Button loginButton() { return find(activity.getWindow().getDecorView(), Button.class, view -> "login-login".equals(view.getTag())); }

    boolean atLogin() { return loginButton() != null && loginButton().isEnabled() && !connecting(); }

    boolean atServers() { return find(SourceServerPanel.class) != null && find(SourceServerPanel.class).connect.isEnabled(); }

    /** Character select or creation with its scene revealed (no connecting notice left). */
    boolean atCharacters() { return (button("Exit") != null || button("Create Character") != null) && !connecting(); }

    static boolean connecting() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog alert
                    && "Bağlanılıyor".contentEquals(shadowOf(alert).getTitle())) return true;
        }
        return false;
    }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /** Waits for the alert with this title and presses one of its buttons. */
    void answer(String title, int which) {
        until("dialog " + title, () -> dialog() != null && dialog().isShowing()
                && title.contentEquals(shadowOf(dialog()).getTitle()));
        tap(dialog().getButton(which));
    }

    /** From the launcher (Start) or the account stage: a login that is answered. */
    void login(String account, String password, boolean remember) {
        this.account = account;
        if (loginButton() == null) {
            tap(launcher().start);
            until("account login", this::atLogin);
        }
        placed(EditText.class, "control-90-37").setText(account);
        placed(EditText.class, "control-320-37").setText(password);
        CheckBox box = find(CheckBox.class);
        if (box.isChecked() != remember) tap(box);
        tap(loginButton());
        until("login answered", () -> atServers() || atLogin());
    }

    /** Connect on the server list, up to the nation or character screen. */
    void connect() {
        // A game connection this flow closed a moment ago must be gone, or the server asks to take over.
        until("earlier connection closed", () -> !server.online(account));
        assertNotNull("server list; status: " + status(), find(SourceServerPanel.class));
        tap(find(SourceServerPanel.class).connect);
        until("characters", () -> find(SourceNationPanel.class) != null && !connecting() || atCharacters());
    }

    /** Launcher to character select for an account. */
    void select(String account, String password) {
        launch();
        login(account, password, false);
        connect();
    }

    /** Account state made directly through the protocol: a nation and characters from slot 0. */
    static void account(String name, String password, int nation, String... characters) throws Exception {
        try (KoConnection.Operation operation = new KoConnection.Operation()) {
            for (int step = 0; step <= characters.length; step++) {
                try (KoConnection.AccountGrant grant = KoConnection.loginAccount(GameServer.HOST, 15100,
                        name, password.toCharArray(), operation, text -> {}, KoConnection.Profile.LILITH, true);
                     WorldSession session = KoConnection.connectGame(GameServer.HOST, 15001, grant,
                        new KoConnection.Operation(), text -> {}, KoConnection.Profile.LILITH)) {
                    CharacterDraft draft = new CharacterDraft(nation);
                    draft.adjust(0, CharacterDraft.BONUS_POINTS);
                    draft.name = step == 0 ? "" : characters[step - 1];
                    if (step == 0) session.selectNation(nation);
                    else session.createCharacter(step - 1, draft);
                } catch (IOException blankRefresh) {
                    // The client's refresh after a change is blank; the server kept the change.
                }
                // The next step's login is refused while the server still holds this one.
                long deadline = System.currentTimeMillis() + 5_000;
                while (server.online(name) && System.currentTimeMillis() < deadline) Thread.sleep(10);
            }
        }
    }
}
