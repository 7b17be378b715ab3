/*
 * Drives LoginActivity from the server list through nation choice, character select, creation,
 * deletion and world entry, using the FlowHarness helpers against a GameServer. Each test seeds
 * accounts on the server, walks the UI with taps and dialog answers, and waits with until for each
 * asynchronous stage change. It then checks both the status line and what the server stored.
 * throne reads the native calls that ShadowNativeWorld records to see which character the preview
 * last showed.
 */
package org.bellaza.preview;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.EditText;
import java.util.List;
import org.bellaza.preview.stubs.GameServer;
import org.bellaza.preview.stubs.ShadowNativeWorld;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Takeover, nation, character select, create, delete and world entry through LoginActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginCharacterTest extends FlowHarness {
    /**
     * Status expected whenever a nation choice, creation or deletion sends the player back to the
     * account stage.
     */
    private static final String BLANK_REFRESH =
            "Geçersiz paket boyutu. Karakter listesini yeniden açarak sonucu kontrol et.";

    /** The last character the throne was asked to show: actor type, face, hair, rotation. */
    private static String throne() {
        // The recorded list is shared with the native calls, so the scan holds the list's own
        // lock.
        List<String> calls = ShadowNativeWorld.calls;
        synchronized (calls) {
            // Scans from the end so the newest preview call wins.
            for (int i = calls.size() - 1; i >= 0; i--) {
                // 18 is the length of "appearancePreview " with its trailing space, so only the
                // four values remain.
                if (calls.get(i).startsWith("appearancePreview ")) return calls.get(i).substring(18);
            }
        }
        // Empty when no preview has been asked for yet.
        return "";
    }

    @Test public void takeoverPromptDeclinedThenAccepted() throws Exception {
        account("tekin", "pw3", 1, "Tekin");
        // A second client logs in and enters the game first, holding the account's session open so
        // the UI's connect meets the takeover prompt.
        KoConnection.Operation operation = new KoConnection.Operation();
        KoConnection.AccountGrant grant = KoConnection.loginAccount(GameServer.HOST, 15100, "tekin",
                "pw3".toCharArray(), operation, text -> {}, KoConnection.Profile.LILITH, true);
        WorldSession other = KoConnection.connectGame(GameServer.HOST, 15001, grant, operation,
                text -> {}, KoConnection.Profile.LILITH, current -> true);
        launch();
        login("tekin", "pw3", false);
        tap(find(SourceServerPanel.class).connect);
        // Declining leaves the other session online and returns to the server list.
        answer("Oturum açık", BUTTON_NEGATIVE);
        until("declined", this::atServers);
        assertEquals("Giriş iptal edildi. Diğer cihazın bağlantısı açık kaldı.", status());
        assertTrue(server.online("tekin"));

        tap(find(SourceServerPanel.class).connect);
        answer("Oturum açık", BUTTON_POSITIVE);
        until("characters", this::atCharacters);
        assertTrue(label("Tekin") != null);
        // Once taken over, the earlier session's requests are refused with
        // ReconnectContext.Denied.
        assertThrows(ReconnectContext.Denied.class, () -> other.deleteCharacter(0, "x"));
        // Closes the test's own client grant and operation.
        grant.close();
        operation.close();
    }

    @Test public void nationChoiceAndBack() {
        launch();
        login("nadir", "pw4", false);
        connect();
        // The panel's Back returns to the account stage, system Back to the launcher.
        tap("Back");
        until("account login", this::atLogin);
        login("nadir", "pw4", false);
        connect();
        activity.onBackPressed();
        until("launcher", () -> launcher() != null && status().equals("Update Completed"));

        login("nadir", "pw4", false);
        connect();
        tap("Karus");
        answer("Karus", BUTTON_NEGATIVE);
        // Declining the confirmation sends nothing, so the nation stays 0.
        assertEquals(0, server.nation("nadir"));
        tap("El Morad");
        answer("El Morad", BUTTON_POSITIVE);
        until("sent", this::atLogin);
        // El Morad is stored as 2.
        assertEquals(2, server.nation("nadir"));
        assertEquals(BLANK_REFRESH, status());
    }

    @Test public void selectBrowsesTheSlotsWithTheArrows() throws Exception {
        account("arda", "pw5", 1, "Arda");
        select("arda", "pw5");
        until("scene", () -> button("Start").isEnabled());
        assertTrue(label("Arda") != null && label("Level: 1\nSpecialty: Warrior") != null);
        // Rotation steps 120 per slot over three slots. control-643-714 moves slot 1 to 2 (0 to
        // 120). Two presses of control-309-714 then go 2 to 1 to 3, wrapping round, which gives
        // 240. Empty slots preview actor type, face and hair as 0.
        assertTrue(throne().endsWith(" 0"));
        tap(placed(Button.class, "control-643-714"));
        until("slot 2", () -> label("Empty Slot 2") != null && atCharacters());
        assertEquals("0 0 0 120", throne());
        tap(placed(Button.class, "control-309-714"));
        tap(placed(Button.class, "control-309-714"));
        until("slot 3", () -> label("Empty Slot 3") != null && atCharacters());
        assertEquals("0 0 0 240", throne());
        // An empty slot offers Create but not Delete.
        assertTrue(button("Create") != null && button("Delete") == null);
        // Back goes to the account stage; Exit closes the login.
        tap("Back");
        until("account login", this::atLogin);
        login("arda", "pw5", false);
        connect();
        tap("Exit");
        assertTrue(activity.isFinishing());
    }

    @Test public void createWithItsChoicesAndAnEmptyOrTakenNameRefused() throws Exception {
        account("kerem", "pw1", 1, "Kerem");
        launch();
        // This account has no nation yet, so the nation choice comes before character creation.
        login("defne", "pw6", false);
        connect();
        tap("Karus");
        answer("Karus", BUTTON_POSITIVE);
        until("nation sent", this::atLogin);
        login("defne", "pw6", false);
        connect();
        tap("Create");
        until("creation", this::atCharacters);
        // Back and Cancel return to select.
        activity.onBackPressed();
        until("select", () -> button("Exit") != null);
        tap("Create");
        tap("Cancel");
        until("select", () -> button("Exit") != null);
        tap("Create");

        tap("Race 3");
        tap("Mage");
        tap(placed(Button.class, "control-239-548"));
        tap(placed(Button.class, "control-75-587"));
        // The labels count from one, while the hero stored below has face 1 and hair 3.
        assertTrue(label("Face 2") != null && label("Hairstyle 4") != null);
        // Ten presses on the fourth stat's plus spend every bonus point, bringing that stat to 75,
        // the stats[3] checked at the end.
        for (int i = 0; i < 10; i++) tap(find(activity.getWindow().getDecorView(), Button.class,
                view -> "edit:stat-3-plus".equals(view.getTag())));
        assertTrue(label("Bonus Point    0") != null && label("75") != null);
        // With the name field empty the creation is refused on the client and the server's first
        // slot stays empty.
        tap("Create Character");
        assertEquals("İsim 1–20 harf veya rakam olmalı.", status());
        assertEquals("", server.characters("defne").get(0));

        // The upper-case name is refused as taken although the existing character is spelled
        // Kerem.
        placed(EditText.class, "control-348-665").setText("KEREM");
        tap("Create Character");
        until("taken", () -> status().equals("Bu isim kullanılıyor.") && atCharacters());
        placed(EditText.class, "control-348-665").setText("Defne");
        tap("Create Character");
        until("created", this::atLogin);
        assertEquals(BLANK_REFRESH, status());
        GameServer.Hero hero = server.hero("Defne");
        // hair is compared as 3L because List equality uses equals on boxed values, and a Long
        // equals only a Long.
        assertEquals(List.of(3, 103, 1, 3L, 75), List.of(hero.race, hero.classId, hero.face, hero.hair, hero.stats[3]));
    }

    @Test public void deleteAsksForTheAccountsCode() throws Exception {
        account("dora", "pw8", 1, "Dora");
        select("dora", "pw8");
        tap("Delete");
        // view -> true takes the first EditText in the delete dialog, where the code is typed.
        EditText code = find(dialog().getWindow().getDecorView(), EditText.class, view -> true);
        // A wrong code makes the server refuse, and the character stays in its slot.
        code.setText("nope");
        answer("Dora silinsin mi?", BUTTON_POSITIVE);
        until("refused", () -> status().startsWith("Sunucu silmeyi reddetti.") && atCharacters());
        assertEquals("Dora", server.characters("dora").get(0));

        tap("Delete");
        // The account's password is accepted as the code, which empties the slot.
        find(dialog().getWindow().getDecorView(), EditText.class, view -> true).setText("pw8");
        answer("Dora silinsin mi?", BUTTON_POSITIVE);
        until("deleted", this::atLogin);
        assertEquals(BLANK_REFRESH, status());
        assertEquals("", server.characters("dora").get(0));
    }

    @Test public void enterWorldEndsInTheDeviceIdentityError() throws Exception {
        account("emre", "pw9", 1, "Emre");
        select("emre", "pw9");
        until("scene", () -> button("Start").isEnabled());
        tap("Start");
        until("back at login", this::atLogin);
        // registerMobileIdentity's message is blank (hidden content), so the status line is empty.
        assertEquals("", status());
        // No game activity is started, and SessionTransfer holds no session for one.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(SessionTransfer.take());
        // The account stage works again after the failure.
        login("emre", "pw9", false);
        assertTrue(atServers());
    }
}
