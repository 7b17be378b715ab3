package org.bellaza.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.bellaza.preview.stubs.ShadowCppShell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** The native host's activities, picker and dialogs against the stand-in in ShadowCppShell. */
@RunWith(RobolectricTestRunner.class)
public class NativeHostTest {
  /**
   * The default handler in place before the test, saved here so restoreHandler can put it back
   * after the shell replaces it.
   */
  private Thread.UncaughtExceptionHandler handler;

  // The shell asks for every frame, so frames (and the layout passes that hold back posted work
  // until they run) come only as the test moves the clock: run() moves it by 20 ms.
  // CrashLog.init (run by the shell) installs a process-wide handler; the test JVM gets its own back.
  @Before public void setUp() {
    ShadowChoreographer.setPaused(true);
    ShadowCppShell.reset();
    handler = Thread.getDefaultUncaughtExceptionHandler();
  }
  @After public void restoreHandler() { Thread.setDefaultUncaughtExceptionHandler(handler); }

  /**
   * Used after show() and clicks so that layout and posted work finish before the test looks at
   * views or calls.
   */
  private static void run() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); }

  /**
   * Takes the first recorded call that starts with the given prefix and parses its second
   * space-separated word as the handle; it throws if no such call was recorded.
   */
  private static long handle(String create) { return Long.parseLong(ShadowCppShell.calls(create).get(0).split(" ")[1]); }

  /**
   * The trailing space keeps handle 4 from also counting events for handle 42.
   */
  private static int events(long handle) { return ShadowCppShell.calls("event " + handle + " ").size(); }

  @Test
  public void loginHostForwardsLifecycleBackAndMemoryUntilDestroyed() {
    // setup() creates, starts and resumes the activity, so the first three events, codes 0, 8 and
    // 1 in that order, are all recorded before the test goes on.
    ActivityController<CppLoginActivity> controller = Robolectric.buildActivity(CppLoginActivity.class).setup();
    CppLoginActivity activity = controller.get();
    long h = handle("loginCreate");
    assertEquals(List.of("event " + h + " 0 0", "event " + h + " 8 0", "event " + h + " 1 0"),
        ShadowCppShell.calls("event").subList(0, 3));
    int before = events(h);
    // Advancing 100 ms of paused choreographer time must add events while the activity is started.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertTrue("frames drive the native side while started", events(h) > before);
    activity.onBackPressed();
    activity.onTrimMemory(15);
    // The result's "worldExit" extra becomes the last word of the recorded worldResult call.
    activity.onActivityResult(8, Activity.RESULT_OK, new Intent().putExtra("worldExit", "logout"));
    assertTrue(ShadowCppShell.calls.containsAll(List.of("event " + h + " 3 0", "event " + h + " 5 15",
        "worldResult " + h + " true logout")));
    // Stopping records event 2; after that, advancing the clock by the same 100 ms must add no
    // events.
    controller.pause().stop();
    assertTrue(ShadowCppShell.calls.contains("event " + h + " 2 0"));
    int stopped = events(h);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals("no frames once stopped", stopped, events(h));
    // Destroy records event 4; from then on, back and memory trims reach no native call.
    controller.destroy();
    assertTrue(ShadowCppShell.calls.contains("event " + h + " 4 0"));
    // Emptying the log so that any call made after destroy would show.
    ShadowCppShell.calls.clear();
    activity.onBackPressed();
    activity.onTrimMemory(15);
    assertTrue(ShadowCppShell.calls.isEmpty());
    assertTrue("back falls to the default once there is no handle", activity.isFinishing());
  }

  @Test
  public void worldHostForwardsItsLifecycleAndReturnsTheChosenClanImage() throws Exception {
    // The world activity's setup records events 9, 0 and 7 and holds WorldSession until it is
    // destroyed.
    ActivityController<CppWorldActivity> controller = Robolectric.buildActivity(CppWorldActivity.class).setup();
    CppWorldActivity activity = controller.get();
    long h = handle("worldCreate");
    assertTrue(ShadowCppShell.calls.containsAll(List.of("event " + h + " 9 0", "event " + h + " 0 0", "event " + h + " 7 0")));
    assertTrue(WorldSessionService.held());
    activity.onBackPressed();
    assertTrue(ShadowCppShell.calls.contains("event " + h + " 3 0"));

    // The clan image picker, opened by the native side, hands back the chosen image's bytes.
    byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    // The Uri is registered with the shadow content resolver so the picker's result can be read
    // back as the png bytes.
    Uri chosen = Uri.parse("content://documents/clan.png");
    shadowOf(activity.getContentResolver()).registerInputStream(chosen, new ByteArrayInputStream(png));
    ((CppShell) ShadowCppShell.shell).clanImage.open(7);
    ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
    // The reply may come after later looper runs, so the loop sleeps and runs the looper up to 500
    // times until clanImageResult is recorded.
    shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(chosen));
    for (int i = 0; i < 500 && ShadowCppShell.calls("clanImageResult").isEmpty(); i++) {
      Thread.sleep(10);
      run();
    }
    // The recorded call starts with request 7, and the picked bytes end up in
    // ShadowCppShell.image.
    assertEquals("clanImageResult 7 7 ", ShadowCppShell.calls("clanImageResult").get(0));
    assertArrayEquals(png, ShadowCppShell.image);

    // Stop records event 6 and destroy event 4; destroy also releases the session hold.
    controller.pause().stop().destroy();
    assertTrue(ShadowCppShell.calls.containsAll(List.of("event " + h + " 6 0", "event " + h + " 4 0")));
    assertFalse(WorldSessionService.held());
    ShadowCppShell.calls.clear();
    activity.onBackPressed();
    assertTrue(ShadowCppShell.calls.isEmpty());
  }

  @Test
  public void composerSendsEditsAndCancelsThroughTheShell() {
    // A plain Activity is enough to host the composer dialog.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    StringBuilder element = new StringBuilder("{\"width\":400,\"height\":60,\"elements\":[");
    // Five elements whose rects are [0,10,70,40], [80,10,70,40] and so on up to x 320, in a 400 by
    // 60 design.
    for (int i = 0; i < 5; i++) element.append(i == 0 ? "" : ",").append("{\"rect\":[").append(i * 80).append(",10,70,40]}");
    String design = element.append("]}").toString();
    List<String> done = new ArrayList<>();
    // Composer for request 3 with empty body and recipient and the styles Normal and Party, with 0
    // selected; done collects the text handed back when the dialog closes.
    Dialog dialog = MobileComposer.create(activity, 3, "", "", 40, true, false,
        new String[] {"Normal", "Party"}, 0, design, done::add);
    dialog.show();
    run();
    // As the test uses them: body at child 0, style at 1, recipient at 2, send at 3, cancel at 4.
    ViewGroup controls = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    EditText body = (EditText) controls.getChildAt(0), to = (EditText) controls.getChildAt(2);
    // Each edit is reported at once as inputChanged with the request number.
    body.setText("hello");
    assertTrue(ShadowCppShell.calls.contains("inputChanged 3 hello"));
    // A queued reply starting with "0" refuses the send; the rest of the reply becomes the
    // recipient field's error, and the dialog stays open.
    ShadowCppShell.replies.add("0\nUnknown name");
    controls.getChildAt(3).performClick();
    assertEquals("Unknown name", to.getError().toString());
    assertTrue(dialog.isShowing());
    controls.getChildAt(1).performClick(); // style: Party
    to.setText("Ali");
    // With no refusal queued, this send succeeds: the second inputSubmit, after the refused one,
    // carries style 1, recipient and body, the dialog closes and done gets "".
    controls.getChildAt(3).performClick();
    run();
    assertEquals("inputSubmit 3 1 Ali hello", ShadowCppShell.calls("inputSubmit").get(1));
    assertFalse(dialog.isShowing());
    assertEquals(List.of(""), List.copyOf(done));

    // Second composer for request 4 with draft "draft" and recipient "Ali"; cancelling records
    // inputCancel 4 and hands the draft to done.
    Dialog second = MobileComposer.create(activity, 4, "draft", "Ali", 0, true, true, new String[0], 0, design, done::add);
    second.show();
    run();
    ((ViewGroup) ((ViewGroup) second.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(4).performClick();
    run();
    assertTrue(ShadowCppShell.calls.contains("inputCancel 4"));
    assertEquals(List.of("", "draft"), List.copyOf(done));
  }

  @Test
  public void inputDialogWiresItsOkOnceShown() {
    // The login activity is set up before ShadowCppShell.shell is used.
    Robolectric.buildActivity(CppLoginActivity.class).setup();
    ((CppShell) ShadowCppShell.shell).openInput(9, "Klan adı", new String[] {"A", "B"}, 1, "Ab", null);
    // Running the looper shows the dialog, and only then is its OK button wired.
    run();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    // A queued reply that does not start with "0" is taken as a refusal here and shown as the
    // field's error.
    ShadowCppShell.replies.add("Çok kısa");
    ok.performClick();
    // The submit carries the request, the selected option 1, the text and an empty last part.
    assertEquals("inputSubmit 9 1 Ab ", ShadowCppShell.calls("inputSubmit").get(0));
    assertTrue("a refused input keeps the dialog open", dialog.isShowing());
    // The text field has focus, so it is reached through getCurrentFocus.
    EditText field = (EditText) dialog.getCurrentFocus();
    assertEquals("Çok kısa", field.getError().toString());
    field.setText("Abc");
    ok.performClick();
    assertFalse(dialog.isShowing());
  }
}
