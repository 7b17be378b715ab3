/*
 * Covers LoginActivity's first stages: the launcher's update check and buttons, the account form
 * with remember-me, and the server list. Tests start the activity through FlowHarness, act by
 * tapping views or calling the activity's back and result callbacks, and wait with until for the
 * status line or the stage to change. One test closes the GameServer to force a failed check, then
 * starts a new server and retries from the progress bar.
 */
package org.bellaza.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import java.time.Duration;
import org.bellaza.preview.stubs.GameServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The launcher, account login and server list of LoginActivity against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginLauncherTest extends FlowHarness {
    @Test public void checksFinishAndAFailureIsRetriedFromTheBar() throws Exception {
        launch();
        assertEquals("Update Completed", status());
        assertTrue(launcher().start.isEnabled() && launcher().start.isActivated());

        // The launcher checks again on its own; with the servers down that check fails.
        server.close();
        // Advances the main looper by 20 seconds so the launcher's scheduled repeat check runs
        // against the closed server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        until("failure state", () -> launcher().progress.failed);
        assertEquals("Yeniden denemek için bara dokun.", status());
        assertEquals("Connection failed", launcher().progress.failureText);
        assertFalse(launcher().start.isEnabled());

        // A new server takes the field's place before the retry.
        server = new GameServer().start();
        // Tapping the failed progress bar starts the check again and, on success, enables Start.
        tap(launcher().progress);
        until("checks again", () -> status().equals("Update Completed"));
        assertFalse(launcher().progress.failed);
        assertTrue(launcher().start.isEnabled());
    }

    @Test public void homePageOptionAndClose() {
        launch();
        tap(launcher().home);
        // Home starts an ACTION_VIEW intent for the game's site.
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://game.example/", web.getDataString());
        tap(launcher().option);
        // Option opens a dialog holding GameSettings.OptionsView. It is dismissed before Close
        // finishes the activity.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                GameSettings.OptionsView.class, view -> true) != null);
        ShadowDialog.getLatestDialog().dismiss();
        tap(launcher().close);
        assertTrue(activity.isFinishing());
    }

    @Test public void exitNoticeShowsOnTheLauncherStatus() {
        launch();
        // Request code 8 with a worldExit extra appends that text to the status after a middle
        // dot. A null Intent gives the fallback notice instead.
        activity.onActivityResult(8, 0, new Intent().putExtra("worldExit", "Sunucu bağlantısı kesildi."));
        until("notice", () -> status().equals("Update Completed · Sunucu bağlantısı kesildi."));
        activity.onActivityResult(8, 0, null);
        until("fallback notice", () -> status().equals("Update Completed · Oturum kapandı."));
        // Going on to the account clears it; Back comes to a plain launcher.
        tap(launcher().start);
        until("account login", this::atLogin);
        activity.onBackPressed();
        until("launcher", () -> status().equals("Update Completed"));
    }

    @Test public void rememberMeSavesRestoresAndClears() throws Exception {
        launch();
        login("remy", "pw7", true);
        assertTrue(atServers());
        // The password is kept sealed, not as its plain text.
        String stored = activity.getSharedPreferences("credential-vault", 0).getString("password", "");
        assertFalse(stored.isEmpty() || stored.equals("pw7"));
        // close and launch start a new activity, so the fields below can only come from saved
        // preferences.
        close();
        launch();
        tap(launcher().start);
        until("account login", this::atLogin);
        assertEquals("remy", placed(EditText.class, "control-90-37").getText().toString());
        assertEquals("pw7", placed(EditText.class, "control-320-37").getText().toString());
        // Unchecking the remember box clears the saved credentials, so load returns null.
        tap(find(CheckBox.class));
        assertNull(new CredentialVault(activity).load());

        // A refused password keeps the account stage with the server's reason; CANCEL leaves.
        login("remy", "wrong", false);
        assertEquals("Oyun parolası geçersiz.", status());
        // CANCEL is found by its login-cancel tag.
        tap(find(activity.getWindow().getDecorView(), android.widget.Button.class,
                view -> "login-cancel".equals(view.getTag())));
        until("launcher", () -> status().equals("Update Completed"));
    }

    @Test public void serverListConnectsAndBackLeavesEachStage() throws Exception {
        account("sena", "pw2", 1, "Sena");
        launch();
        login("sena", "pw2", false);
        SourceServerPanel panel = find(SourceServerPanel.class);
        // The one server row is selected without a tap, and its text starts with the server name.
        assertEquals(1, panel.rows.size());
        assertTrue(panel.rows.get(0).getText().toString().startsWith("Bellaza  ·  "));
        assertTrue(panel.rows.get(0).isSelected());
        // System Back on the server list returns to the launcher.
        activity.onBackPressed();
        until("launcher", () -> launcher() != null && status().equals("Update Completed"));

        login("sena", "pw2", false);
        tap(find(SourceServerPanel.class).rows.get(0));
        connect();
        assertTrue(label("Sena") != null && button("Start") != null);
        // Back from character select goes straight to the launcher, and a second Back finishes the
        // activity.
        activity.onBackPressed();
        until("launcher", () -> launcher() != null && status().equals("Update Completed"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
