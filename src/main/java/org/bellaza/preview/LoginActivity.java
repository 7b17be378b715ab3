/*
 * Runs a staged login flow inside one activity: the launcher check, then account login, server
 * choice, nation choice, character selection or creation, and finally a hand-off of the connected
 * world session to WorldActivity. The integer stage field chooses what heading and layoutStage
 * build. 0 is the launcher, 1 account login, 2 servers, 3 characters, 4 creation and 5 nation.
 * Network work runs on one single-thread worker through begin, characterIo or enterWorld, and each
 * result is posted back to the main thread. A result is dropped unless the activity is still
 * started and the generation counter still matches the value the work captured. Scene changes go
 * through holdForScene and SceneBridge, so the old scene stays on screen until the new one reports
 * that it is ready.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class LoginActivity extends Activity {
    /**
     * Endpoint and ports shared by the network steps. The launcher port serves only the release
     * check and the login port serves the server list and account login. The game port is combined
     * with each server entry's own host in connectSelected, not with this host.
     */
    private static final String HOST = System.getProperty("preview.host", "203.0.113.10");
    private static final int LAUNCHER_PORT = 15110;
    private static final int LOGIN_PORT = 15100;
    private static final int GAME_PORT = 15001;
    /**
     * Passed unchanged to every KoConnection call that takes a profile: server listing, account
     * login and the game connection.
     */
    private static final KoConnection.Profile PROFILE = KoConnection.Profile.LILITH;
    /**
     * ARGB colours, opaque in the top byte, reused by labels, hints and panels across all stages.
     */
    private static final int GOLD = 0xFFDBC18B;
    private static final int TEXT = 0xFFEDF0EE;
    private static final int MUTED = 0xFFA6B8C1;

    /**
     * All view and field updates are funnelled through this main-thread handler. Worker code only
     * reads captured values and posts back here.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so tasks run one at a time in submission order. A new task queued by begin
     * waits until any older task returns, and shutdownNow in onDestroy interrupts whatever is
     * running.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Views that setBusy enables, disables and dims together. heading clears the list whenever a
     * stage is rebuilt, so it only ever holds controls of the current stage.
     */
    private final List<View> actions = new ArrayList<>();
    private ClassicLauncher launcher;
    private ProgressBar patchBar;
    private FrameLayout frame;
    private ScrollView scroll;
    private LinearLayout card;
    private View brand;
    private TextView step, status;
    private EditText account, password;
    private CheckBox remember;
    private IntroView intro;
    private LoadingScreen loading;
    private ThroneView throne;
    private SourceLoginSkin sourceLogin;
    private SceneBridge bridge;
    private SourceServerPanel serverPanel;
    private SourceLoginSkin characterSkin;
    private FrameLayout characterOverlay;
    private Button enterButton;
    private LinearLayout creationStats;
    private EditText characterName;
    private Runnable introWaiting;
    private Button startButton;
    /**
     * Non-null only after a patch check reported work to do. The launcher's Start button then
     * installs or restarts instead of probing again. showLauncher resets it.
     */
    private MobilePatch.Result pendingPatch;
    private CredentialVault vault;
    private GameAudio audio;
    private String exitNotice = "";
    /**
     * selection indexes the server list at stage 2 and the character slots at stage 3 and later.
     * For slots it stays within 0..2, and -1 from firstCharacter means no occupied slot.
     */
    private int stage, selection;
    /**
     * resetOnStart is set by onStop, so the next onStart rebuilds the launcher. ready means the
     * launcher check passed and Start may act.
     */
    private boolean busy, ready, resetOnStart, active, previewReady, introReady;
    /**
     * sceneSwitching is true while holdForScene keeps the old scene visible. sceneDestination
     * holds the stage number being built (1, 3, 4 or 5), or 0 after completion.
     */
    private boolean introFailed, sceneSwitching;
    private int sceneDestination;
    private CharacterDraft draft;
    private ClassicSkin skin;
    private SourceNationPanel nationPanel;
    private Dialog loadingDialog;
    private Dialog connectingDialog;
    private FrameLayout loginStrip;
    /**
     * The cancellable operation of the current network work. begin replaces it. When an Outcome is
     * retained it stays open after the task ends, and characterIo and enterWorld then reuse it for
     * the live game connection.
     */
    private KoConnection.Operation operation;
    /**
     * Account grant from a successful login. It is closed whenever it is replaced, after the game
     * connection takes over, or when the flow is abandoned.
     */
    private KoConnection.AccountGrant grant;
    private WorldSession session;
    /**
     * Staleness counter for posted callbacks. cancelWork, begin, characterIo and enterWorld
     * increment it, and callbacks compare it with the value they captured. For example, begin runs
     * cancelWork (4 to 5) and then takes token 6. If Back is pressed, cancelWork makes it 7, so
     * the result carrying token 6 is discarded.
     */
    private int generation;
    /**
     * True only while holdForScene runs a deferred rebuild. The nested holdForScene call inside
     * that rebuild then returns false and builds the stage directly instead of holding again.
     */
    private boolean applyingSwap;

    /**
     * Work run on the worker thread. It receives the operation, so it can check for cancellation,
     * and a progress sink that posts status text to the UI. It returns what to show on success.
     */
    private interface IoTask {
        Outcome run(KoConnection.Operation operation, KoConnection.Progress progress) throws Exception;
    }

    /**
     * Character-stage request run on the worker. An empty string means the server accepted it; any
     * other string is a rejection message shown to the player.
     */
    private interface CharacterIo {
        String run() throws Exception;
    }

    /**
     * Wraps every failure of checkLauncherServices under one type. begin's failure branch can then
     * show the launcher's failure state instead of an error text.
     */
    private static final class LauncherUnavailable extends IOException {
        LauncherUnavailable(Exception cause) {
            super("Connection failed", cause);
        }
    }

    /**
     * Marks a failure of the game-data preload. begin routes it to the launcher's data-failure
     * state and logs it.
     */
    private static final class GameDataFailure extends IOException {
        GameDataFailure(IOException cause) {
            super("Game data preparation failed", cause);
        }
    }

    /**
     * Result of a begin task. display runs on the UI thread if the task is still current. discard
     * runs instead when it is stale, releasing anything the task opened. retain keeps the
     * operation open after success.
     */
    private static final class Outcome {
        final Runnable display, discard;
        final boolean retain;

        /**
         * Plain result: nothing to release if stale, and the operation is closed once the result
         * is shown.
         */
        Outcome(Runnable display) {
            this(display, () -> {}, false);
        }

        Outcome(Runnable display, Runnable discard, boolean retain) {
            this.display = display;
            this.discard = discard;
            this.retain = retain;
        }
    }

    /**
     * Builds the permanent view frame once and then enters the launcher stage. Children are
     * stacked in add order: the black base at index 0, the SceneBridge above it, then the brand
     * header and the scroll card. Per-stage views are added or removed later.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        CrashLog.init(this);
        getWindow().setWindowAnimations(0);
        vault = new CredentialVault(this);
        audio = new GameAudio(this);
        GameSettings.apply(this);
        // ADJUST_RESIZE shrinks the window when the soft keyboard opens, so the login strip at the
        // bottom is laid out above the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        skin = new ClassicSkin(this);
        sourceLogin = new SourceLoginSkin(skin);
        characterSkin = new SourceLoginSkin(skin, "live/character-controls.json");
        frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.BLACK);
        getWindow().setBackgroundDrawableResource(android.R.color.black);
        View sceneBase = new View(this);
        sceneBase.setBackgroundColor(Color.BLACK);
        sceneBase.setTag("scene-base");
        frame.addView(sceneBase, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        bridge = new SceneBridge(this);
        // The bridge now sits at index 1. IntroView and ThroneView are later inserted at index 1,
        // which places them above the black base and below the bridge.
        frame.addView(bridge, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        brand = new LinearLayout(this);
        ((LinearLayout) brand).setOrientation(LinearLayout.VERTICAL);
        TextView logo = text((LinearLayout) brand, "Example Online", 32, GOLD);
        logo.setTypeface(Typeface.create("serif", Typeface.BOLD));
        // Step label whose text heading replaces on every stage change.
        step = text((LinearLayout) brand, "01 / 04 · 0.19", 11, MUTED);
        FrameLayout.LayoutParams brandLp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        brandLp.setMargins(0, dp(16), dp(30), 0);
        frame.addView(brand, brandLp);

        scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        frame.addView(scroll);
        card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(panel(0xE0080808, 0xFFA68B54));
        scroll.addView(card);
        setContentView(frame);
        // Runs before onStart. onStart then sees stage 0 and starts the first probe.
        showLauncher();
    }

    /**
     * After any stop, resetOnStart forces a fresh launcher, because onStop dropped the session and
     * the scenes. A probe starts only on the launcher stage, since other stages already have their
     * own work in progress.
     */
    @Override protected void onStart() {
        super.onStart();
        active = true;
        if (resetOnStart) {
            resetOnStart = false;
            showLauncher();
        }
        audio.foreground(true);
        if (stage == 0) probe(false);
    }

    /** CrashLog offers a pending report only while the login screen is visible. */
    @Override protected void onResume() { super.onResume(); CrashLog.loginState(true); CrashLog.showPending(this); }
    @Override protected void onPause() { CrashLog.loginState(false); super.onPause(); }

    /**
     * Leaving the foreground abandons the flow. Pending work is cancelled, the grant is closed,
     * the session reference is dropped, the password field is wiped and both 3D scenes are torn
     * down. resetOnStart then sends the next onStart back to the launcher.
     */
    @Override protected void onStop() {
        active = false;
        audio.foreground(false);
        cancelWork();
        closeGrant();
        session = null;
        if (password != null) password.setText("");
        resetOnStart = true;
        bridge.cancel();
        clearIntro();
        clearThrone();
        super.onStop();
    }

    /**
     * Removes every pending handler callback, including the delayed 20-second re-probe, before
     * interrupting the worker. This stops queued UI work from touching views after destruction.
     */
    @Override protected void onDestroy() {
        cancelWork();
        closeGrant();
        clearIntro();
        audio.close();
        ui.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Request code 8 is the WorldActivity launch from enterWorld. Its worldExit extra becomes the
     * notice, and a missing intent or extra falls back to a fixed message. A probe runs only while
     * started; otherwise onStart starts one.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != 8) return;
        exitNotice = data == null ? "Oturum kapandı." : data.getStringExtra("worldExit");
        if (exitNotice == null) exitNotice = "Oturum kapandı.";
        showLauncher();
        if (active) probe(false);
    }

    /**
     * Back is ignored while busy. From character creation with a live session it returns to
     * character selection, and from the launcher it leaves the activity. From any other stage it
     * cancels everything and returns to a fresh, probing launcher.
     */
    @Override public void onBackPressed() {
        if (busy) return;
        if (stage == 4 && session != null) {
            draft = null;
            characterName = null;
            showCharacters();
        } else if (stage == 0) {
            super.onBackPressed();
        } else {
            cancelWork();
            closeGrant();
            session = null;
            exitNotice = "";
            showLauncher();
            probe(false);
        }
    }

    /**
     * Idempotent; the field is nulled so a second call does nothing.
     */
    private void closeGrant() {
        if (grant != null) {
            grant.close();
            grant = null;
        }
    }

    /**
     * Stops current work without waiting for the worker thread. It dismisses the takeover prompt
     * and the connecting dialog, cancels the preload and any bridge hold, invalidates posted
     * callbacks by bumping generation, and closes the operation. It may be called repeatedly; each
     * call only bumps generation again.
     */
    private void cancelWork() {
        if (takeoverNotice != null) {
            takeoverNotice.cancel();
            takeoverNotice = null;
        }
        GameDataPreload.cancel();
        sceneSwitching = false;
        if (bridge != null) bridge.cancel();
        hideConnecting();
        generation++;
        if (operation != null) {
            operation.close();
            operation = null;
        }
        setBusy(false);
    }

    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level >= TRIM_MEMORY_RUNNING_LOW) GameDataPreload.trim();
    }

    /**
     * Starts one cancellable network task. Earlier work is cancelled first, so only the newest
     * task can deliver a result. The task receives a fresh operation, and the UI stays busy until
     * a current result or failure arrives. Results from a task that was superseded, or that
     * finishes after onStop, are released through discard and never displayed.
     */
    private void begin(String message, IoTask task) {
        cancelWork();
        // Taken after cancelWork has already bumped generation, so the token is unique to this
        // task. For example, 4 becomes 5 inside cancelWork and then 6 here.
        int token = ++generation;
        KoConnection.Operation pending = new KoConnection.Operation();
        operation = pending;
        setBusy(true);
        status.setText(message);
        worker.execute(() -> {
            try {
                // Progress text also advances the loading screen, if one is showing, using a fixed
                // value of 15 with the new text.
                Outcome outcome = task.run(pending, (text) -> ui.post(() -> {
                    if (active && token == generation) {
                        status.setText(text);
                        if (loading != null) loading.progress(15, text);
                    }
                }));
                ui.post(() -> {
                    // Stale result: close its operation and let the outcome release whatever it
                    // opened, such as a grant or a world session.
                    if (!active || token != generation) {
                        pending.close();
                        outcome.discard.run();
                        return;
                    }
                    // A retained operation stays in the field as the live game connection. Only
                    // non-retained results close it here.
                    if (!outcome.retain) {
                        pending.close();
                        operation = null;
                    }
                    setBusy(false);
                    outcome.display.run();
                });
            } catch (Exception exception) {
                // The operation is closed on the worker even when the result is stale, so a failed
                // task never leaves a connection behind.
                pending.close();
                ui.post(() -> {
                    if (active && token == generation) {
                        operation = null;
                        bridge.cancel();
                        hideConnecting();
                        setBusy(false);
                        // On the launcher, failures become launcher states instead of text.
                        // ConnectException is a SocketException subclass, so a refused connection
                        // also takes the launcher.failure branch.
                        if (stage == 0 && launcher != null) {
                            ready = false;
                            launcher.setReady(false);
                            if (exception instanceof GameDataFailure) {
                                launcher.dataFailure();
                                Log.e("OpenKOPreview", "GAME_DATA_FAILED", exception);
                                return;
                            }
                            if (exception instanceof LauncherUnavailable || exception instanceof SocketException
                                    || exception instanceof SocketTimeoutException
                                    || exception instanceof UnknownHostException) {
                                launcher.failure();
                                return;
                            }
                        }
                        // Off the launcher stage, or for any other exception type, the mapped
                        // message is shown in the current stage's status view.
                        status.setText(error(exception));
                    }
                });
            }
        });
    }

    /**
     * Maps an exception to user text. Timeouts and refused connections get fixed messages, and
     * everything else uses the exception's own message or a generic line when it is null. A
     * LauncherUnavailable reaching this point shows its fixed message.
     */
    private String error(Exception exception) {
        if (exception instanceof SocketTimeoutException) return "Sunucu yanıt vermedi. Biraz sonra yeniden dene.";
        if (exception instanceof ConnectException) return "Sunucuya şu anda ulaşılamıyor.";
        return exception.getMessage() == null ? "İşlem tamamlanamadı. Yeniden deneyebilirsin." : exception.getMessage();
    }

    /**
     * Rebuilds the launcher stage from nothing. heading removes the previous stage's views,
     * including any older launcher, before a new ClassicLauncher is added on top. The Start button
     * probes when no patch is pending, installs when the patch action is 2, and otherwise ends the
     * task and kills the process.
     */
    private void showLauncher() {
        resetOnStart = false;
        stage = 0;
        ready = false;
        pendingPatch = null;
        heading("01", "", "");
        scroll.setVisibility(View.GONE);
        brand.setVisibility(View.GONE);
        launcher = new ClassicLauncher(this, skin);
        frame.addView(launcher, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        patchBar = launcher.progress;
        // Progress uses per-mille units throughout this class, so 1000 is a full bar.
        patchBar.setProgress(1000);
        status = launcher.status;
        status.setText("Checking for updates…");
        startButton = launcher.start;
        startButton.setOnClickListener(ignored -> {
            // Start does nothing until a probe has marked the launcher ready, or while any task
            // runs.
            if (busy || !ready) return;
            if (pendingPatch == null) probe(true);
            else if (pendingPatch.action == 2) {
                try { MobilePatch.install(this); }
                catch (Exception exception) { status.setText("Kurulum açılamadı. Start ile tekrar dene."); }
            } else {
                finishAffinity();
                // finishAffinity alone leaves the process alive; killing it makes the next launch
                // start a new process.
                Process.killProcess(Process.myPid());
            }
        });
        launcher.progress.setOnClickListener(ignored -> {
            // The progress bar doubles as a retry control, but only after it has entered its
            // failed state and no task is running.
            if (!busy && launcher.progress.failed) probe(false);
        });
        launcher.home.setOnClickListener(ignored -> {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.example/"))); }
            catch (Exception exception) { status.setText("Web tarayıcısı bulunamadı."); }
        });
        launcher.option.setOnClickListener(ignored -> GameSettings.show(this, audio));
        launcher.close.setOnClickListener(ignored -> {
            cancelWork();
            finishAffinity();
        });
    }

    /**
     * Runs the release check on the launcher port and then fetches the server list from the login
     * port. An empty list is treated as a failure. Any exception, including that one, is rethrown
     * as LauncherUnavailable, so callers handle a single type.
     */
    static List<KoConnection.Server> checkLauncherServices(String host, int launcherPort,
            int loginPort, KoConnection.Operation operation) throws IOException {
        try {
            KoConnection.checkRelease(host, launcherPort, operation);
            List<KoConnection.Server> servers = KoConnection.servers(host, loginPort, operation, PROFILE);
            if (servers.isEmpty()) throw new IOException("Kullanılabilir sunucu yok.");
            return servers;
        } catch (Exception exception) {
            throw new LauncherUnavailable(exception);
        }
    }

    /**
     * Launcher-only health check run through begin. It checks for an app patch first and stops
     * there if one is needed. Otherwise it verifies the services, preloads game data and marks the
     * launcher ready. With accountAfterAccept true it moves straight on to the account stage.
     */
    private void probe(boolean accountAfterAccept) {
        if (stage != 0) return;
        ready = false;
        if (launcher != null) launcher.checking();
        begin("Launcher ve giriş servisi kontrol ediliyor…", (connection, progress) -> {
            // Read on the worker. begin set generation before submitting this task, so the value
            // equals begin's token unless newer work has already started.
            int token = generation;
            MobilePatch.Result patch = MobilePatch.check(this, new MobilePatch.Progress() {
                @Override public void update(String text) {
                    progress.update(text);
                }

                @Override public void bytes(long downloaded, long total) {
                    ui.post(() -> {
                        if (active && generation == token && patchBar != null) {
                            // Byte progress in per-mille, clamped to 1000. For example, 512 of
                            // 2048 bytes gives 250. An unknown total of 0 or less shows an empty
                            // bar instead of dividing by zero.
                            patchBar.setProgress(total > 0
                                    ? (int) Math.min(1000L, downloaded * 1000 / total) : 0);
                        }
                    });
                }
            }, connection::check);
            // Action 0 means no patch. Any other action stops the probe and shows the patch prompt
            // instead of checking services.
            if (patch.action != 0) {
                return new Outcome(() -> showPatch(patch));
            }
            // The returned server list is not kept; the account login fetches its own list into
            // the grant.
            checkLauncherServices(HOST, LAUNCHER_PORT, LOGIN_PORT, connection);
            prepareGameData(connection, token);
            return launcherReady(accountAfterAccept);
        });
    }

    /**
     * Result shown after a successful probe. Without an immediate account step, it schedules
     * another probe in 20 seconds. That probe repeats the cycle only while the launcher is idle
     * and no newer work has started, which keeps the launcher re-checking on its own.
     */
    private Outcome launcherReady(boolean accountAfterAccept) {
        return new Outcome(() -> {
            ready = true;
            if (patchBar != null) patchBar.setProgress(1000);
            status.setText(exitNotice.isEmpty() ? "Update Completed" : "Update Completed · " + exitNotice);
            // begin already cleared busy before display, but ready only became true here. Calling
            // setBusy again is what enables the Start button.
            setBusy(false);
            if (accountAfterAccept) {
                exitNotice = "";
                showAccount();
            } else {
                int probeGeneration = generation;
                ui.postDelayed(() -> {
                    if (active && stage == 0 && !busy && generation == probeGeneration) {
                        ready = false;
                        probe(false);
                    }
                }, 20_000L);
            }
        });
    }

    /**
     * Preloads game data while reporting progress to the launcher bar in per-mille and percent.
     * For example, 3 of 12 files gives 250 on the bar and 25%. Each update disables Start until
     * the whole probe finishes. Any IOException from the preload is rethrown as GameDataFailure.
     */
    private void prepareGameData(KoConnection.Operation connection, int token) throws IOException {
        try {
            GameDataPreload.prepare(this, (done, total, label) -> ui.post(() -> {
                if (active && generation == token && stage == 0 && launcher != null) {
                    ready = false;
                    launcher.setReady(false);
                    patchBar.setProgress(done * 1000 / total);
                    status.setText("Loading game data · " + done * 100 / total + "%");
                    patchBar.setContentDescription("Loading game data: " + label + ", "
                            + done * 100 / total + " percent");
                }
            }), connection::check);
        } catch (IOException exception) {
            throw new GameDataFailure(exception);
        }
    }

    /**
     * Rebuilds the launcher, which also clears pendingPatch, and only then stores the new result.
     * Ready is set without a service check, so the next Start press applies the patch.
     */
    private void showPatch(MobilePatch.Result result) {
        showLauncher();
        pendingPatch = result;
        ready = true;
        patchBar.setProgress(1000);
        status.setText(result.action == 2
                ? "Update Completed · Kurmak için Start"
                : "Update Completed · Yeniden başlatmak için Start");
        setBusy(false);
    }

    /**
     * Places a view on the login strip in its source coordinates: the strip is 1024 by 82 units.
     * The key comes from the rounded position, for example control-90-37 for the account field.
     */
    private void loginAt(View view, float sourceX, float sourceY, float sourceWidth, float sourceHeight) {
        ((CurrentNativeCanvas) loginStrip).put(view, "control-" + Math.round(sourceX) + "-" + Math.round(sourceY),
                sourceX, sourceY, sourceWidth, sourceHeight);
    }

    /**
     * Builds a login-strip button scaled from a 1024-unit-wide source layout. On a 2048-pixel-wide
     * screen the scale is 2, so the 11-unit text becomes 22 px. The label LOGIN gives tag
     * login-login and text Login. All these buttons share row y 38 and a 97 by 29 unit size, and
     * clicks are ignored while busy.
     */
    private Button loginButton(String label, float sourceX, Runnable action) {
        float scale = getResources().getDisplayMetrics().widthPixels / 1024f;
        Button button = new Button(this);
        String actionName = label.toLowerCase(java.util.Locale.ROOT);
        button.setTag("login-" + actionName);
        button.setText(label.substring(0, 1) + label.substring(1).toLowerCase(java.util.Locale.ROOT));
        button.setAllCaps(false);
        button.setTextColor(Color.BLACK);
        button.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11f * scale);
        button.setPadding(0, 0, 0, 0);
        button.setMinHeight(0);
        button.setMinWidth(0);
        button.setIncludeFontPadding(false);
        button.setStateListAnimator(null);
        button.setBackground(sourceLogin.button(actionName, scale));
        loginAt(button, sourceX, 38, 97, 29);
        button.setOnClickListener(ignored -> {
            if (!busy) action.run();
        });
        actions.add(button);
        return button;
    }

    /**
     * Shows the account stage, but only once the intro scene is ready. While on the launcher it
     * parks itself in introWaiting, which the intro's reveal callback runs later. If the intro
     * already failed, the intro is recreated first. holdForScene may defer the build further while
     * the scene changes.
     */
    private void showAccount() {
        if (stage == 0 && !introReady) {
            if (introFailed) {
                clearIntro();
                ensureIntro();
            }
            introWaiting = this::showAccount;
            return;
        }
        if (holdForScene(1, this::showAccount)) return;
        stage = 1;
        heading("02", "LOGIN", "");
        // The strip's layout is 1024 by 82 source units, and it is added with a height of 82 times
        // the width scale at the bottom of the frame.
        loginStrip = new CurrentNativeCanvas(this, "current-login", 1024, 82, 1);
        float scale = getResources().getDisplayMetrics().widthPixels / 1024f;
        FrameLayout.LayoutParams stripParameters = new FrameLayout.LayoutParams(
                MATCH_PARENT, Math.round(82 * scale), Gravity.BOTTOM);
        frame.addView(loginStrip, stripParameters);
        View band = new View(this);
        band.setBackground(new LoginChrome(skin, false));
        loginAt(band, 21, 24, 978, 53);
        status = new TextView(this);
        status.setTextColor(TEXT);
        status.setGravity(Gravity.CENTER);
        status.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11f * scale);
        status.setText("");
        loginAt(status, 250, 0, 524, 22);
        TextView idLabel = new TextView(this);
        idLabel.setText("ID");
        idLabel.setTextColor(GOLD);
        idLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * scale);
        loginAt(idLabel, 48, 40, 35, 27);
        TextView passLabel = new TextView(this);
        passLabel.setText("Password");
        passLabel.setTextColor(GOLD);
        passLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11f * scale);
        loginAt(passLabel, 250, 40, 64, 27);
        // field adds each EditText to the card, and a view can have only one parent. Each one is
        // removed from the card before being placed on the strip.
        account = field("", false);
        password = field("", true);
        for (EditText edit : new EditText[] {account, password}) {
            card.removeView(edit);
            edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * scale);
            edit.setPadding(Math.round(4 * scale), 0, Math.round(4 * scale), 0);
            edit.setBackgroundColor(Color.TRANSPARENT);
        }
        loginAt(account, 90, 37, 145, 29);
        loginAt(password, 320, 37, 145, 29);
        remember = new CheckBox(this);
        remember.setText("Remember Me");
        remember.setTextColor(0xFFE0E0E0);
        remember.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11f * scale);
        remember.setChecked(true);
        remember.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        remember.setMinHeight(0);
        remember.setMinWidth(0);
        android.graphics.drawable.Drawable checkbox = sourceLogin.button("remember", scale);
        android.graphics.ColorMatrix grayscale = new android.graphics.ColorMatrix();
        grayscale.setSaturation(0);
        checkbox.setColorFilter(new android.graphics.ColorMatrixColorFilter(grayscale));
        remember.setButtonDrawable(new android.graphics.drawable.InsetDrawable(checkbox,
                0, 0, Math.round(6 * scale), 0));
        remember.setBackground(null);
        remember.setPadding(0, 0, Math.round(5 * scale), 0);
        remember.setCompoundDrawablePadding(Math.round(5 * scale));
        remember.setIncludeFontPadding(false);
        remember.setButtonTintList(null);
        loginAt(remember, 482, 38, 123, 29);
        actions.add(remember);
        // The saved entry is closed when this block ends. A failed read wipes the vault, so the
        // next start does not fail the same way.
        try (CredentialVault.Saved saved = vault.load()) {
            if (saved != null) {
                account.setText(saved.account);
                password.setText(saved.password, 0, saved.password.length);
            }
        } catch (Exception exception) {
            vault.clear();
            status.setText("Kaydedilen bilgi okunamadı; yeniden giriş yap.");
        }
        // Unticking Remember Me deletes saved credentials at once, not only at the next login.
        remember.setOnCheckedChangeListener((ignored, checked) -> {
            if (!checked) vault.clear();
        });
        password.setImeOptions(EditorInfo.IME_ACTION_GO);
        // The keyboard's Go action on the password field submits the same way the LOGIN button
        // does, except while busy.
        password.setOnEditorActionListener((ignored, action, event) -> {
            if (action == EditorInfo.IME_ACTION_GO && !busy) {
                authenticateAccount();
                return true;
            }
            return false;
        });
        loginButton("LOGIN", 684, this::authenticateAccount);
        loginButton("CANCEL", 785, () -> {
            cancelWork();
            showLauncher();
            probe(false);
        });
        loginButton("OPTION", 886, () -> GameSettings.show(this, audio));
    }

    /**
     * Copies the password into a char array and empties the field before any network work, so the
     * text does not remain in the view. A second array is filled only when credentials are to be
     * saved. Both arrays are zeroed in finally once the worker is done. On success the grant
     * becomes the new current grant and the server list is shown.
     */
    private void authenticateAccount() {
        String accountName = account.getText().toString().trim();
        boolean saveCredentials = remember.isChecked();
        char[] accountPassword = new char[password.length()];
        password.getText().getChars(0, accountPassword.length, accountPassword, 0);
        password.setText("");
        // Without Remember Me this is an empty array, so the zero fill in finally has nothing to
        // clear.
        char[] rememberedPassword = saveCredentials ? accountPassword.clone() : new char[0];
        begin("Hesabın doğrulanıyor…", (connection, progress) -> {
            KoConnection.AccountGrant nextGrant = null;
            try {
                nextGrant = KoConnection.loginAccount(HOST, LOGIN_PORT, accountName, accountPassword,
                        connection, progress, PROFILE, true);
                // Checked again after login and before the vault is touched, so the save or clear
                // happens only for an operation that is still open.
                connection.check();
                String saveError = "";
                if (saveCredentials) {
                    try { vault.save(accountName, rememberedPassword); }
                    catch (Exception exception) { saveError = "Hesabın açık, ancak bilgiler kaydedilemedi."; }
                } else {
                    vault.clear();
                }
                String display = saveError;
                KoConnection.AccountGrant approved = nextGrant;
                // The grant now belongs to the outcome and is only closed here on failure.
                nextGrant = null;
                return new Outcome(() -> {
                    // Any grant left from an earlier login is closed before being replaced. The
                    // first server is preselected.
                    closeGrant();
                    grant = approved;
                    selection = 0;
                    showServers();
                    if (!display.isEmpty()) status.setText(display);
                }, approved::close, false);
            } finally {
                Arrays.fill(accountPassword, '\0');
                Arrays.fill(rememberedPassword, '\0');
                if (nextGrant != null) nextGrant.close();
            }
        });
    }

    /**
     * Builds the server stage: a slide-in list panel sized 376 by 452 source units times the
     * panel's own scale, plus a message canvas to its right. An empty server list shows a fixed
     * message instead of an empty status.
     */
    private void showServers() {
        stage = 2;
        heading("03", "", "");
        scroll.setVisibility(View.GONE);
        serverPanel = new SourceServerPanel(this, skin, sourceLogin, grant.servers, selection,
                index -> selection = index);
        FrameLayout.LayoutParams panelParameters = new FrameLayout.LayoutParams(
                Math.round(376 * serverPanel.scale), Math.round(452 * serverPanel.scale),
                Gravity.TOP | Gravity.LEFT);
        frame.addView(serverPanel, panelParameters);
        actions.addAll(serverPanel.rows);
        actions.add(serverPanel.connect);
        serverPanel.setBusy(false);
        serverPanel.connect.setOnClickListener(ignored -> {
            // advance decides whether this press should connect; the server connection starts only
            // when it returns true.
            if (!busy && serverPanel.advance()) connectSelected();
        });
        loginStrip = new CurrentNativeCanvas(this, "current-server-message", 500, 65, Gravity.NO_GRAVITY);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                Math.round(500 * serverPanel.scale), Math.round(65 * serverPanel.scale),
                Gravity.TOP | Gravity.LEFT);
        lp.leftMargin = Math.round(390 * serverPanel.scale);
        lp.topMargin = Math.round(20 * serverPanel.scale);
        frame.addView(loginStrip, lp);
        status = new TextView(this);
        status.setTextColor(TEXT);
        status.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12f * serverPanel.scale);
        status.setShadowLayer(2f, 1f, 1f, Color.BLACK);
        status.setText(grant.servers.isEmpty() ? "Şu anda kullanılabilir sunucu yok." : "");
        ((CurrentNativeCanvas) loginStrip).put(status, "message", 0, 0, 500, 65);
        SourceServerPanel panel = serverPanel;
        panel.bringToFront();
        frame.requestTransparentRegion(panel);
        // The panel starts exactly one panel height above its final place and decelerates down
        // into view over 400 ms.
        int hiddenOffset = -panelParameters.height;
        panel.setTranslationY(hiddenOffset);
        panel.animate()
                .translationY(0)
                .setDuration(400)
                .setInterpolator(new android.view.animation.DecelerateInterpolator())
                .withEndAction(() -> {
                    // The end action is ignored if a newer server panel has replaced this one
                    // during the animation.
                    if (serverPanel == panel) {
                        panel.invalidate();
                        frame.requestTransparentRegion(panel);
                    }
                })
                .start();
    }

    /**
     * Connects to the selected server's game host with the current grant. The Outcome is retained,
     * so the operation stays open as the world session's connection. A stale result closes the
     * session through discard. A negative user count marks a full server and blocks the attempt.
     */
    private void connectSelected() {
        if (grant == null || selection < 0 || selection >= grant.servers.size()) return;
        KoConnection.Server server = grant.servers.get(selection);
        if (server.users < 0) {
            status.setText("Bu sunucu dolu. Başka bir sunucu seç.");
            return;
        }
        // Captured so the worker keeps using this grant even if the field is closed and replaced
        // before the task ends.
        KoConnection.AccountGrant authenticatedGrant = grant;
        begin("Dünyaya bağlanılıyor…", (connection, progress) -> {
            WorldSession connected = KoConnection.connectGame(server.host, GAME_PORT,
                    authenticatedGrant, connection, progress, PROFILE,
                    message -> confirmTakeover(connection, message));
            connected.rightTop.server(server.name);
            return new Outcome(() -> {
                session = connected;
                closeGrant();
                selection = firstCharacter();
                showCharacters();
            }, () -> {
                try { connected.close(); } catch (IOException ignored) {}
            }, true);
        });
        // The connecting dialog's cancel handler cancels the attempt and, if a later stage was
        // already reached, also drops the session and returns to account login.
        connectingDialog = ConnectionNotice.show(this, () -> {
            cancelWork();
            if (stage >= 3) {
                session = null;
                closeGrant();
                showAccount();
            }
            status.setText("Bağlantı iptal edildi.");
        });
        if (intro != null) {
            // While connecting, the intro scene is held on screen; if it cannot be held, the
            // status line is restored on the server stage.
            bridge.holdScreen(intro, frame, delivered -> {
                if (!delivered && stage == 2) {
                    status.setText("Dünyaya bağlanılıyor…");
                }
            });
        }
    }

    /**
     * Called on the worker during connectGame when the server asks whether to take over an
     * existing login. It shows a prompt on the UI thread and waits in 150 ms slices, checking the
     * operation between slices so cancellation can end the wait. It answers false immediately if
     * the activity is stopped or newer work replaced this operation.
     */
    private boolean confirmTakeover(KoConnection.Operation connection, String message)
            throws IOException {
        CompletableFuture<Boolean> decision = new CompletableFuture<>();
        ui.post(() -> {
            if (!active || operation != connection) {
                decision.complete(false);
                return;
            }
            hideConnecting();
            takeoverNotice = new LoginTakeoverNotice(this, message, accepted -> {
                takeoverNotice = null;
                decision.complete(accepted);
            });
        });
        try {
            while (true) {
                connection.check();
                try {
                    return decision.get(150, TimeUnit.MILLISECONDS);
                } catch (TimeoutException ignored) {}
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IOException("Giriş iptal edildi.", exception);
        } catch (ExecutionException exception) {
            throw new IOException("Oturum onayı alınamadı.", exception);
        } finally {
            // Any prompt still open is removed afterwards, but only if it belongs to this
            // operation; a newer attempt's prompt is left alone.
            ui.post(() -> {
                if (operation == connection && takeoverNotice != null) {
                    takeoverNotice.cancel();
                    takeoverNotice = null;
                }
            });
        }
    }

    /**
     * Only touched on the UI thread, either from posted code or from cancelWork.
     */
    private LoginTakeoverNotice takeoverNotice;

    /**
     * Returns the first slot, among at most three, that has a non-empty name. For example, names
     * empty, Ara, empty give 1. It returns -1 when all are empty, and showCharacters then resets
     * that to 0.
     */
    private int firstCharacter() {
        for (int index = 0; index < Math.min(3, session.characters.slots.size()); index++) {
            if (!session.characters.slots.get(index).name.isEmpty()) return index;
        }
        return -1;
    }

    /**
     * The view disappears at once but stays attached for two more animation frames before it is
     * removed.
     */
    private void detachScene(View view) {
        view.setVisibility(View.INVISIBLE);
        frame.postOnAnimation(() -> frame.postOnAnimation(() -> frame.removeView(view)));
    }

    /**
     * Removes the views that belong only to the character selection or creation stages.
     */
    private void clearExtras() {
        if (characterOverlay != null) {
            frame.removeView(characterOverlay);
            characterOverlay = null;
        }
        if (enterButton != null) {
            frame.removeView(enterButton);
            enterButton = null;
        }
        if (creationStats != null) {
            frame.removeView(creationStats);
            creationStats = null;
        }
    }

    private void clearThrone() {
        // Stops music only when the selection track is the one playing, so intro music is left
        // alone.
        if (audio != null && audio.scene.equals("selection")) audio.stopTracks();
        clearExtras();
        if (throne != null) {
            throne.dispose();
            detachScene(throne);
            throne = null;
        }
        previewReady = false;
    }

    /**
     * Creates the 3D character scene once and then, on every call, shows the current slots,
     * selection and creation draft. Its first event reports a load error, as a non-empty type, or
     * success. On success the bridge reveals the scene, and previewReady then decides whether the
     * Start or Create button may be used.
     */
    private void preview() {
        previewReady = false;
        if (throne == null) {
            throne = new ThroneView(this, type -> {
                // Captured so the reveal callback can tell whether this scene was replaced in the
                // meantime.
                ThroneView eventSource = throne;
                // While a switch to a non-character stage is under way, events from the throne are
                // ignored.
                if (sceneSwitching && sceneDestination != 3 && sceneDestination != 4) return;
                if (!type.isEmpty()) {
                    if (sceneSwitching) sceneFailed("Karakter görünümü yüklenemedi: " + type);
                    else {
                        hideConnecting();
                        status.setText("Karakter görünümü yüklenemedi: " + type);
                    }
                    return;
                }
                bridge.reveal(throne, ready -> {
                    if (throne != eventSource || !active) return;
                    if (sceneSwitching && sceneDestination != 3 && sceneDestination != 4) return;
                    previewReady = ready;
                    if (!ready && sceneSwitching) {
                        sceneFailed("Karakter görüntüsü hazırlanamadı. Yeniden dene.");
                        return;
                    }
                    sceneFinished();
                    if (ready) audio.selection();
                    else status.setText("Karakter görüntüsü hazırlanamadı. Yeniden dene.");
                    if (enterButton != null) {
                        enterButton.setEnabled(previewReady && !busy
                                && session != null && selection >= 0);
                    }
                });
            });
            // Inserted at index 1, above the black base and below the bridge layer.
            frame.addView(throne, 1, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        throne.show(session.characters, selection, draft);
    }

    /**
     * Adds the full-screen 1024 by 768 overlay for selection or creation. UiStudio.nationId picks
     * the layout according to the session's nation.
     */
    private void characterLayer() {
        scroll.setVisibility(View.GONE);
        String scene = UiStudio.nationId(stage == 4 ? "current-character-create" : "current-character-select",
                session.characters.nation);
        characterOverlay = new CurrentNativeCanvas(this, scene, 1024, 768, 3);
        frame.addView(characterOverlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    /**
     * Same keying as loginAt, but on the character overlay.
     */
    private void place(View view, float sourceX, float sourceY, float sourceWidth,
            float sourceHeight) {
        ((CurrentNativeCanvas) characterOverlay).put(view, "control-" + Math.round(sourceX)
                + "-" + Math.round(sourceY), sourceX, sourceY, sourceWidth, sourceHeight);
    }

    private TextView characterText(String text, int color, float x, float y, float width, float height) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(font(14));
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setShadowLayer(2f, 1f, 1f, Color.BLACK);
        place(view, x, y, width, height);
        return view;
    }

    /**
     * Character-stage button drawn by characterSkin under the given skin name. The selected flag
     * marks the current race or job, and clicks are ignored while busy.
     */
    private Button characterButton(String label, String name, boolean selected, float x, float y,
            float width, float height, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(0xFF191919);
        button.setTextSize(font(15));
        button.setTypeface(Typeface.create("serif", Typeface.BOLD));
        button.setPadding(0, 0, 0, 0);
        button.setMinWidth(0);
        button.setMinHeight(0);
        button.setIncludeFontPadding(false);
        button.setBackground(characterSkin.button(name, 1f));
        button.setSelected(selected);
        place(button, x, y, width, height);
        actions.add(button);
        button.setOnClickListener(ignored -> {
            if (!busy) action.run();
        });
        return button;
    }

    private void returnAccount() {
        cancelWork();
        session = null;
        showAccount();
    }

    /**
     * Moves through the three slots with wrap-around. For example, slot 0 with direction -1 gives
     * (0 - 1 + 3) % 3 = 2. The whole selection stage is rebuilt.
     */
    private void selectAdjacent(int direction) {
        selection = (selection + direction + 3) % 3;
        if (audio != null) audio.rotate();
        showCharacters();
    }

    /**
     * Builds character selection for the current slot. An account without a nation, with nation
     * value 0, goes to nation choice first. An occupied slot gets a Start button that plays the
     * throne's enter animation and then enters the world. An empty slot gets Create, which starts
     * a new draft and opens creation.
     */
    private void showCharacters() {
        if (session.characters.nation == 0) {
            showNation();
            return;
        }
        if (holdForScene(3, this::showCharacters)) return;
        draft = null;
        characterName = null;
        clearExtras();
        // Clamps an out-of-range selection, such as -1 from firstCharacter, to slot 0.
        if (selection < 0 || selection >= Math.min(3, session.characters.slots.size())) selection = 0;
        stage = 3;
        heading("04", "", "");
        characterLayer();
        KoConnection.CharacterInfo character = session.characters.slots.get(selection);
        boolean occupied = !character.name.isEmpty();
        enterButton = characterButton(occupied ? "Start" : "Create", "throne", false, 412, 22, 200, 42, () -> {
            if (occupied) {
                // Start waits until the 3D preview has been revealed successfully.
                if (!previewReady) return;
                setBusy(true);
                characterOverlay.setVisibility(View.INVISIBLE);
                // setBusy does not change generation, so this token survives the animation. It
                // only goes stale if cancelWork or other new work runs before the animation ends.
                int token = generation;
                Runnable complete = () -> {
                    if (active && stage == 3 && token == generation) enterWorld();
                };
                if (throne != null) throne.beginEnter(complete);
                else complete.run();
            } else {
                draft = new CharacterDraft(session.characters.nation);
                showCreate();
            }
        });
        View info = new View(this);
        info.setBackground(characterSkin.characterPanel());
        place(info, 717, 250, 280, 190);
        characterText(occupied ? WireNames.display(character.name)
                : "Empty Slot " + (selection + 1), TEXT, 737, 266, 240, 34)
                .setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        characterText(occupied ? "Level: " + character.level + "\nSpecialty: "
                + CharacterDraft.job(character.classId) : "Create Character",
                TEXT, 737, 310, 240, 100);
        if (occupied) characterButton("Delete", "throne", false, 757, 450, 200, 42, this::confirmDelete);
        characterButton("Back", "throne", false, 412, 661, 200, 42, this::returnAccount);
        characterButton("Exit", "throne", false, 412, 714, 200, 42, () -> {
            cancelWork();
            finish();
        });
        characterButton("", "throne-left", false, 309, 714, 74, 42, () -> selectAdjacent(-1));
        characterButton("", "throne-right", false, 643, 714, 74, 42, () -> selectAdjacent(1));
        status = characterText("", TEXT, 270, 610, 484, 42);
        status.setGravity(Gravity.CENTER);
        preview();
    }

    /**
     * Builds the nation choice stage. Choosing a nation asks for confirmation; cancelling drops
     * the session and returns to account login. The panel is revealed through the bridge, and a
     * failed reveal abandons all scenes back to the launcher.
     */
    private void showNation() {
        if (holdForScene(5, this::showNation)) return;
        stage = 5;
        heading("04", "", "");
        scroll.setVisibility(View.GONE);
        nationPanel = new SourceNationPanel(this, skin, this::confirmNation, () -> {
            cancelWork();
            session = null;
            showAccount();
        });
        frame.addView(nationPanel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        actions.addAll(nationPanel.choices);
        status = nationPanel.status;
        SourceNationPanel panel = nationPanel;
        bridge.reveal(panel, accepted -> {
            if (!active || nationPanel != panel) return;
            if (!accepted) {
                sceneFailed("Ulus ekranı hazırlanamadı. Yeniden dene.");
                return;
            }
            sceneFinished();
        });
    }

    /**
     * Asks the player to confirm the chosen nation, then sends it over the live session and
     * rebuilds selection from slot 0. A choice of 1 uses one title and any other value uses the
     * second.
     */
    private void confirmNation(int nation) {
        if (busy) return;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(nation == 1 ? "Karus" : "El Morad")
                .setMessage("Bu hesap için bu ulusu seçmek istiyor musun?")
                .setNegativeButton("Vazgeç", null)
                .setPositiveButton("Seç", (ignored, choice) -> characterIo(() -> {
                    session.selectNation(nation);
                    return "";
                }, () -> {
                    selection = 0;
                    showCharacters();
                }))
                .show();
        new SocialNativeDialog(dialog, "current-login-nation-confirm").put("message",
                dialog.findViewById(android.R.id.message));
    }

    /**
     * Runs one request on the operation kept open by connectSelected instead of starting a new
     * one, so unlike begin it cancels nothing. Any exception closes that operation and drops the
     * session, because its state is then unknown. The player is sent back to account login.
     */
    private void characterIo(CharacterIo io, Runnable success) {
        if (busy || session == null || operation == null) return;
        int token = ++generation;
        KoConnection.Operation pending = operation;
        setBusy(true);
        status.setText("Sunucu yanıtı bekleniyor…");
        worker.execute(() -> {
            try {
                String rejection = io.run();
                ui.post(() -> {
                    if (!active || token != generation) return;
                    setBusy(false);
                    if (rejection.isEmpty()) success.run();
                    else status.setText(rejection);
                });
            } catch (Exception exception) {
                pending.close();
                ui.post(() -> {
                    if (!active || token != generation) return;
                    operation = null;
                    session = null;
                    setBusy(false);
                    showAccount();
                    status.setText(error(exception) + " Karakter listesini yeniden açarak sonucu kontrol et.");
                });
            }
        });
    }

    private void confirmDelete() {
        if (busy || selection < 0 || selection >= 3
                || session.characters.slots.get(selection).name.isEmpty()) return;
        int deleted = selection;
        EditText code = new EditText(this);
        code.setSingleLine(true);
        code.setHint("Karakter silme kodu");
        code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        code.setSaveEnabled(false);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(WireNames.display(session.characters.slots.get(deleted).name) + " silinsin mi?")
                .setMessage("Karakter silme işlemi geri alınamaz. Hesabının silme kodunu gir.")
                .setView(code)
                .setNegativeButton("Vazgeç", (ignored, choice) -> code.setText(""))
                .setPositiveButton("Sil", (ignored, choice) -> {
                    String protection = code.getText().toString();
                    code.setText("");
                    characterIo(() -> session.deleteCharacter(deleted, protection)
                            ? "" : "Sunucu silmeyi reddetti. Silme kodunu ve karakter koşullarını kontrol et.",
                            this::showCharacters);
                })
                .show();
        new SocialNativeDialog(dialog, "current-login-delete").put("message",
                dialog.findViewById(android.R.id.message)).put("code", code);
    }

    /**
     * showCreate recreates the name field on every rebuild, so the typed name is copied into the
     * draft before each one.
     */
    private void rememberDraft() {
        if (characterName != null && draft != null) draft.name = characterName.getText().toString();
    }

    private Button smallButton(String label, Runnable action) {
        Button button = button(label, false, action);
        button.setTextSize(font(13));
        LinearLayout.LayoutParams parameters = (LinearLayout.LayoutParams) button.getLayoutParams();
        parameters.height = dp(36);
        parameters.topMargin = dp(3);
        button.setLayoutParams(parameters);
        return button;
    }

    /**
     * Builds character creation from the draft, rebuilding the whole stage after every race, job,
     * face or hair change. Race buttons list the nation's races; choosing one selects that race's
     * first class. Job buttons list four class ids, enabled only when the draft's race allows
     * them.
     */
    private void showCreate() {
        if (holdForScene(4, this::showCreate)) return;
        rememberDraft();
        clearExtras();
        stage = 4;
        heading("04", "", "");
        characterLayer();
        // Two background frames: the left one for the race and job lists, the right one for the
        // stats.
        float[][] framesData = {{55, 14, 234, 630}, {717, 14, 280, 385}};
        for (float[] data : framesData) {
            View frameView = new View(this);
            frameView.setBackground(characterSkin.characterPanel());
            place(frameView, data[0], data[1], data[2], data[3]);
        }
        characterText("Character", TEXT, 75, 27, 194, 30).setGravity(Gravity.CENTER);
        int rowIndex = 0;
        for (int race : CharacterDraft.races(session.characters.nation)) {
            String label = CharacterDraft.raceName(race);
            boolean active = race == draft.race;
            // Race rows are 47 units apart from y 79, so the third race sits at y 173.
            characterButton(label, "character", active, 75, 79 + rowIndex++ * 47, 194, 36, () -> {
                rememberDraft();
                draft.select(race, CharacterDraft.classes(race)[0]);
                showCreate();
            });
        }
        characterText("Job", TEXT, 75, 282, 194, 28).setGravity(Gravity.CENTER);
        for (int index = 0; index < 4; index++) {
            // Four class ids per nation: 101 to 104 for nation 1 and 201 to 204 otherwise. For
            // example, nation 2 and index 0 give 201.
            int classId = (session.characters.nation == 1 ? 100 : 200) + index + 1;
            boolean allowed = false;
            for (int candidate : CharacterDraft.classes(draft.race)) allowed |= candidate == classId;
            characterButton(CharacterDraft.job(classId), "character", classId == draft.classId,
                    75, 321 + index * 47, 194, 36, () -> {
                rememberDraft();
                // The click rechecks the class against the race, so a disabled job can never be
                // selected.
                for (int candidate : CharacterDraft.classes(draft.race)) {
                    if (candidate == classId) {
                        draft.select(draft.race, classId);
                        showCreate();
                        break;
                    }
                }
            }).setEnabled(allowed);
        }
        creationAppearance(false, 548);
        creationAppearance(true, 587);
        characterName = new EditText(this);
        characterName.setSingleLine(true);
        characterName.setText(draft.name);
        characterName.setHint("Name");
        characterName.setTextColor(TEXT);
        characterName.setHintTextColor(MUTED);
        characterName.setTextSize(font(14));
        characterName.setPadding(dp(8), 0, dp(8), 0);
        characterName.setBackground(panel(0xC0000000, 0xFFB2A07D));
        characterName.setSaveEnabled(false);
        // The name field accepts at most 20 characters; further checks happen in draft.packet.
        characterName.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
        actions.add(characterName);
        place(characterName, 348, 665, 344, 36);
        status = characterText("", TEXT, 342, 710, 354, 44);
        status.setTextSize(font(11));
        characterButton("Cancel", "character", false, 75, 710, 194, 38, () -> {
            draft = null;
            characterName = null;
            showCharacters();
        });
        String stats = UiStudio.nationId("current-character-stats", session.characters.nation);
        creationStats = new CurrentNativeTree(this, stats, 254, 350);
        creationStats.setOrientation(LinearLayout.VERTICAL);
        creationStats.setPadding(dp(8), dp(4), dp(8), dp(4));
        place(creationStats, 730, 36, 254, 350);
        renderStats();
        enterButton = characterButton("Create Character", "character", false, 760, 710, 194, 38, this::createDraft);
        preview();
    }

    /**
     * Adds a face or hairstyle picker with wrap-around arrows. Option counts depend on race: hair
     * has 4 up to race 3, 8 for race 4 and 7 above that; faces have 4 up to race 2 and 8 above.
     * The label shows the index plus 1.
     */
    private void creationAppearance(boolean hair, float y) {
        int count = hair ? (draft.race <= 3 ? 4 : draft.race == 4 ? 8 : 7) : (draft.race <= 2 ? 4 : 8);
        characterText((hair ? "Hairstyle " : "Face ") + ((hair ? draft.hair : draft.face) + 1), TEXT,
                112, y, 120, 28).setGravity(Gravity.CENTER);
        int[] directions = {-1, 1};
        for (int direction : directions) {
            characterButton("", direction < 0 ? "character-left" : "character-right", false,
                    direction < 0 ? 75 : 239, y, 30, 28, () -> {
                rememberDraft();
                // Adding count keeps the result non-negative. For example, hair 0 with 4 options
                // and direction -1 gives (0 + 4 - 1) % 4 = 3.
                if (hair) draft.hair = (draft.hair + count + direction) % count;
                else draft.face = (draft.face + count + direction) % count;
                showCreate();
            });
        }
    }

    /**
     * draft.packet validates the draft locally first, and its exception message is shown without
     * any network call. After that the server's create result is checked, where 0 means success
     * and any other code is mapped by CharacterDraft.createError.
     */
    private void createDraft() {
        rememberDraft();
        try { draft.packet(selection, session.characters.nation); }
        catch (Exception exception) {
            status.setText(exception.getMessage());
            return;
        }
        characterIo(() -> {
            int result = session.createCharacter(selection, draft);
            return result == 0 ? "" : CharacterDraft.createError(result);
        }, () -> {
            draft = null;
            characterName = null;
            showCharacters();
        });
    }

    /**
     * Button sharing a row equally with its siblings (weight 1) and added to the busy-controlled
     * actions.
     */
    private Button choice(LinearLayout row, String label, boolean selected, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(font(11));
        button.setAllCaps(false);
        button.setTextColor(selected ? GOLD : TEXT);
        button.setPadding(0, 0, 0, 0);
        button.setBackground(new BitmapDrawable(getResources(), skin.image(selected ? "pressed.png" : "button.png")));
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(0, dp(40), 1);
        parameters.setMargins(dp(1), dp(2), dp(1), dp(2));
        row.addView(button, parameters);
        actions.add(button);
        button.setOnClickListener(ignored -> {
            if (!busy) action.run();
        });
        return button;
    }

    private void appearanceRow(String title, boolean hair) {
        LinearLayout row = new LinearLayout(this);
        card.addView(row);
        final int count = hair ? (draft.race <= 3 ? 4 : draft.race == 4 ? 8 : 7) : (draft.race <= 2 ? 4 : 8);
        choice(row, "‹", false, () -> {
            rememberDraft();
            if (hair) draft.hair = (draft.hair + count - 1) % count;
            else draft.face = (draft.face + count - 1) % count;
            showCreate();
        });
        TextView label = text(row, title + " " + ((hair ? draft.hair : draft.face) + 1), 13, TEXT);
        label.setGravity(Gravity.CENTER);
        label.setLayoutParams(new LinearLayout.LayoutParams(0, dp(40), 2));
        choice(row, "›", false, () -> {
            rememberDraft();
            if (hair) draft.hair = (draft.hair + 1) % count;
            else draft.face = (draft.face + 1) % count;
            showCreate();
        });
    }

    /**
     * Rebuilds the stat rows from the draft after each bonus change. Before the old rows are
     * discarded, every action whose ancestor chain reaches creationStats is removed from actions.
     * The loop runs backwards, so removals do not shift the indexes still to be visited.
     */
    private void renderStats() {
        for (int index = actions.size() - 1; index >= 0; index--) {
            View view = actions.get(index);
            ViewParent parent = view.getParent();
            while (parent instanceof View && parent != creationStats) parent = parent.getParent();
            if (parent == creationStats) actions.remove(index);
        }
        creationStats.removeAllViews();
        text(creationStats, "Bonus Point    " + draft.left(), 14, TEXT).setTag("edit:point-label");
        String[] labels = {"Strength", "Health", "Dexterity", "Intelligence", "Magic Power"};
        int[] base = draft.base();
        int family = CharacterDraft.family(draft.classId);
        for (int index = 0; index < labels.length; index++) {
            // The class family picks two highlighted stats: family 3 gets Intelligence and Magic
            // Power, family 2 Health and Dexterity, and any other family Strength and Health.
            boolean emphasized = family == 3 ? index == 3 || index == 4 :
                    family == 2 ? index == 1 || index == 2 : index == 0 || index == 1;
            LinearLayout row = new LinearLayout(this);
            creationStats.addView(row);
            TextView label = text(row, labels[index], 11, emphasized ? 0xFFFFA29D : TEXT);
            label.setTag("edit:stat-" + index + "-label");
            label.setLayoutParams(new LinearLayout.LayoutParams(0, dp(34), 3));
            final int stat = index;
            Button minus = choice(row, "", false, () -> {
                draft.adjust(stat, -1);
                renderStats();
            });
            minus.setTag("edit:stat-" + index + "-minus");
            minus.setBackground(characterSkin.button("character-left", 1f));
            TextView value = text(row, Integer.toString(base[index] + draft.bonus[index]), 12,
                    emphasized ? 0xFFFFA29D : TEXT);
            value.setTag("edit:stat-" + index + "-value");
            value.setGravity(Gravity.CENTER);
            value.setLayoutParams(new LinearLayout.LayoutParams(0, dp(34), 1));
            Button plus = choice(row, "", false, () -> {
                draft.adjust(stat, 1);
                renderStats();
            });
            plus.setTag("edit:stat-" + index + "-plus");
            plus.setBackground(characterSkin.button("character-right", 1f));
            // Minus works only while this stat holds bonus points, and plus only while unspent
            // points remain.
            minus.setEnabled(draft.bonus[index] > 0);
            plus.setEnabled(draft.left() > 0);
        }
    }

    /**
     * Enters the world with the selected character. On the worker it enters with the captured
     * session, refuses zones the catalog does not support and registers the device identity. It
     * then packs session, operation and snapshot into a SessionTransfer and starts WorldActivity
     * with request code 8. Any failure closes the connection and returns to account login.
     */
    private void enterWorld() {
        if (selection < 0 || selection >= 3 || session == null || operation == null
                || session.characters.slots.get(selection).name.isEmpty()) {
            status.setText("Önce bir karakter seç.");
            return;
        }
        int chosen = selection;
        int token = ++generation;
        // The session and operation are captured before work starts, so clearing the fields later
        // does not change what the worker uses.
        WorldSession pending = session;
        KoConnection.Operation connection = operation;
        setBusy(true);
        status.setText("Karakter hazırlanıyor…");
        hideLoading();
        loading = new LoadingScreen(this);
        loading.progress(5, "Karakter hazırlanıyor…");
        loadingDialog = LoadingScreen.cover(this, loading, () -> {
            cancelWork();
            session = null;
            showAccount();
        });
        // The loading screen's state is handed to the transfer along with the session.
        LoadingScreen.State displayState = loading.state;
        worker.execute(() -> {
            try {
                WorldSession.Snapshot snapshot = pending.enter(chosen, message -> ui.post(() -> {
                    if (active && token == generation) {
                        status.setText(message);
                        if (loading != null) loading.progress(15, message);
                    }
                }));
                if (!ZoneCatalog.supported(snapshot.zone)) {
                    throw new IOException("Bu önizlemede karakterinin bölgesi henüz hazır değil: "
                            + snapshot.zone);
                }
                pending.registerMobileIdentity(MobileDeviceIdentity.get(this), getPackageManager()
                        .getPackageInfo(getPackageName(), 0).versionCode);
                SessionTransfer transfer = new SessionTransfer(pending, connection, snapshot, displayState);
                ui.post(() -> {
                    if (!active || token != generation) {
                        // A stale result still owns the connection, so it closes it here instead
                        // of handing it over.
                        connection.close();
                        return;
                    }
                    SessionTransfer.put(transfer);
                    // Ownership moves to the transfer, so this activity drops its own references
                    // before starting the world.
                    operation = null;
                    session = null;
                    status.setText("Moradon yükleniyor…");
                    try {
                        startActivityForResult(
                                new Intent(LoginActivity.this, WorldActivity.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION),
                                8);
                        overridePendingTransition(0, 0);
                    } catch (Exception exception) {
                        SessionTransfer.expire(transfer);
                        hideLoading();
                        setBusy(false);
                        status.setText(error(exception));
                    }
                    // The transfer is set to expire 10 seconds after the attempt, whether or not
                    // the launch succeeded.
                    ui.postDelayed(() -> SessionTransfer.expire(transfer), 10_000);
                });
            } catch (Exception exception) {
                connection.close();
                ui.post(() -> {
                    if (active && token == generation) {
                        operation = null;
                        session = null;
                        setBusy(false);
                        showAccount();
                        status.setText(error(exception));
                    }
                });
            }
        });
    }

    /**
     * Common teardown at the start of every stage. It removes every stage-specific panel, strip
     * and launcher, dismisses the loading cover, clears actions and the card, and nulls the field
     * references, then lays out the new stage. Callers must set stage before calling it, because
     * layoutStage and the card title sizes read it.
     */
    private void heading(String number, String title, String subtitle) {
        if (nationPanel != null) {
            frame.removeView(nationPanel);
            nationPanel = null;
        }
        if (serverPanel != null) {
            serverPanel.animate().cancel();
            frame.removeView(serverPanel);
            serverPanel = null;
        }
        if (loginStrip != null) {
            frame.removeView(loginStrip);
            loginStrip = null;
        }
        if (launcher != null) {
            frame.removeView(launcher);
            launcher = null;
        }
        patchBar = null;
        hideLoading();
        actions.clear();
        card.removeAllViews();
        password = null;
        account = null;
        remember = null;
        startButton = null;
        layoutStage();
        step.setText(number + "  /  04");
        if (stage != 1) {
            text(card, title, stage >= 3 ? 16 : 22, GOLD).setTypeface(Typeface.create("serif", Typeface.BOLD));
            text(card, subtitle, stage >= 3 ? 10 : 12, MUTED);
            gap(4);
        }
    }

    private void status(String message) {
        status = text(card, message, 14, TEXT);
    }

    /**
     * Busy controls drop to half opacity. Start also needs ready, and it uses 0.4 opacity whenever
     * it is unusable.
     */
    private void setBusy(boolean value) {
        busy = value;
        for (View action : actions) {
            action.setEnabled(!value);
            action.setAlpha(value ? .5f : 1f);
        }
        if (startButton != null) {
            startButton.setEnabled(!value && ready);
            startButton.setAlpha(value || !ready ? .4f : 1f);
        }
        if (launcher != null) launcher.setReady(!value && ready);
        if (serverPanel != null) serverPanel.setBusy(value);
    }

    /**
     * Keeps the intro scene only on stages 0 to 2 and the throne only on 3 and 4. Nation choice,
     * stage 5, clears the throne like the earlier stages. The brand is hidden whenever stage is
     * above 0. The card width follows the screen: on a 1080 px screen, stage 2 gives round(1080 x
     * 0.23) = 248 px.
     */
    private void layoutStage() {
        if (stage == 0 || stage == 1 || stage == 2) {
            ensureIntro();
        } else {
            clearIntro();
        }
        scroll.setVisibility(stage == 1 ? View.GONE : View.VISIBLE);
        card.setBackground(stage == 2 ? new LoginChrome(skin, true) : panel(0xE0080808, 0xFFA68B54));
        if (stage >= 3 && stage != 5) {
            if (brand != null) brand.setVisibility(View.GONE);
        } else {
            clearThrone();
            if (brand != null) brand.setVisibility(View.VISIBLE);
        }
        if (brand != null && stage > 0) brand.setVisibility(View.GONE);
        int screen = getResources().getDisplayMetrics().widthPixels;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                Math.round(screen * (stage == 2 ? .23f : stage == 0 ? .48f : .31f)), WRAP_CONTENT,
                stage == 0 ? Gravity.BOTTOM | Gravity.RIGHT : stage == 2 ? Gravity.CENTER_VERTICAL | Gravity.LEFT
                        : Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        lp.setMargins(dp(20), dp(22), dp(20), dp(20));
        scroll.setLayoutParams(lp);
        card.setPadding(dp(16), dp(10), dp(16), dp(12));
    }

    /**
     * Creates the intro scene once. Its first event reports whether it loaded, and the bridge then
     * presents it on the launcher or reveals it on other stages. On success it marks the intro
     * ready, finishes any pending scene switch, and runs the waiting showAccount. A failure
     * records introFailed, so the next showAccount recreates the scene.
     */
    private void ensureIntro() {
        if (intro == null) {
            introFailed = false;
            introReady = false;
            intro = new IntroView(this, audio, delivered -> {
                IntroView eventSource = intro;
                if (!delivered) {
                    introFailed = true;
                    introWaiting = null;
                    if (sceneSwitching) sceneFailed("Orc sahnesi yüklenemedi. Yeniden dene.");
                    else if (status != null) {
                        status.setText("Orc sahnesi yüklenemedi. Yeniden dene.");
                    }
                    return;
                }
                Consumer<Boolean> revealed = ready -> {
                    if (intro != eventSource || !active) return;
                    introReady = ready;
                    introFailed = !ready;
                    if (!ready) {
                        introWaiting = null;
                        if (sceneSwitching) sceneFailed("Orc görüntüsü hazırlanamadı. Yeniden dene.");
                        else status.setText("Orc görüntüsü hazırlanamadı. Yeniden dene.");
                        return;
                    }
                    if (sceneSwitching) sceneFinished();
                    if (stage == 1 || stage == 2) audio.intro();
                    Runnable waiting = introWaiting;
                    introWaiting = null;
                    if (waiting != null) waiting.run();
                };
                if (stage == 0) bridge.presented(eventSource, revealed);
                else bridge.reveal(eventSource, revealed);
            });
            // Inserted at index 1, below the bridge layer, like the throne.
            frame.addView(intro, 1, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        } else if (introReady && (stage == 1 || stage == 2)) {
            audio.intro();
        }
    }

    private void clearIntro() {
        introFailed = false;
        introReady = false;
        introWaiting = null;
        if (intro != null) {
            intro.dispose();
            detachScene(intro);
            intro = null;
        }
        // Stops music only when the intro track is the one playing.
        if (audio != null && audio.scene.equals("intro")) audio.stopTracks();
    }

    /**
     * Abandons every scene and pending hold, returns to the launcher and shows its failure state
     * with the given message.
     */
    private void sceneFailed(String message) {
        sceneSwitching = false;
        bridge.cancel();
        hideConnecting();
        clearIntro();
        clearThrone();
        showLauncher();
        status.setText(message);
        if (launcher != null) launcher.failure();
    }

    private void sceneFinished() {
        sceneSwitching = false;
        sceneDestination = 0;
        hideConnecting();
    }

    private void hideConnecting() {
        if (connectingDialog != null) {
            // The field is cleared before dismissing, so later calls find no dialog.
            Dialog dialog = connectingDialog;
            connectingDialog = null;
            dialog.dismiss();
        }
    }

    /**
     * Keeps the current scene on screen while the destination scene is built;
     * returns true when the rebuild runs later from the bridge callback.
     */
    private boolean holdForScene(int destination, Runnable rebuild) {
        // Re-entrant call from the rebuild below: build directly.
        if (applyingSwap) return false;
        // A switch is already in progress; this request is dropped, and the earlier rebuild runs
        // instead.
        if (sceneSwitching) return true;
        boolean introShown = destination == 1 && intro != null && nationPanel == null && throne == null;
        boolean sceneExists = ((destination == 3 || destination == 4) && throne != null && nationPanel == null)
                || (destination == 5 && nationPanel != null);
        // No hold is needed when the destination's scene already exists, for example returning to
        // selection while the throne is still attached.
        if (sceneExists || introShown) return false;
        // The view to keep on screen, in priority order: nation panel, throne, launcher, intro.
        View source = nationPanel != null ? nationPanel : throne != null ? throne : launcher != null ? launcher : intro;
        if (source == null) return false;
        int token = generation;
        String shown = status.getText().toString();
        sceneSwitching = true;
        sceneDestination = destination;
        if (destination == 3 || destination == 4) previewReady = false;
        if (connectingDialog == null) {
            connectingDialog = ConnectionNotice.show(this, () -> {});
        }
        // The player cannot cancel the dialog during the scene swap.
        connectingDialog.setCancelable(false);
        Consumer<Boolean> complete = delivered -> {
            if (!active || token != generation) return;
            if (!delivered) {
                sceneSwitching = false;
                hideConnecting();
                status.setText("Sahne görüntüsü hazırlanamadı. Yeniden dene.");
                return;
            }
            // A message the caller showed after asking for the swap moves to the new stage.
            String message = status.getText().toString();
            applyingSwap = true;
            try { rebuild.run(); }
            finally { applyingSwap = false; }
            if (!message.equals(shown)) status.setText(message);
        };
        // If the bridge is already holding the screen, for example during the game connection, the
        // rebuild runs right away.
        if (bridge.isHeld()) complete.accept(true);
        else bridge.holdScreen(source, frame, complete);
        return true;
    }

    private void hideLoading() {
        if (loading != null) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            loading = null;
        }
    }

    /**
     * Scales character-stage sizes down on short screens and never up. For example, a 1080 px tall
     * screen at density 3 gives 1080 / 1800 = 0.6, while any screen at least 600 dp tall gives 1.
     */
    private float characterScale() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return Math.min(1f, metrics.heightPixels / (600f * metrics.density));
    }

    /**
     * Returns an sp size for setTextSize's default unit: font(14) at scale 0.6 gives 8.4.
     */
    private float font(float dp) {
        return dp * characterScale();
    }

    /**
     * Converts dp to pixels, including characterScale. For example, 16 dp at density 3 and scale
     * 0.6 gives round(28.8) = 29 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density * characterScale());
    }

    private GradientDrawable panel(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(4));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * Appends a label to the row with text sized by font and 5 dp of vertical padding.
     */
    private TextView text(LinearLayout row, String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(font(size));
        view.setPadding(0, dp(5), 0, dp(5));
        row.addView(view);
        return view;
    }

    private void gap(int value) {
        Space space = new Space(this);
        card.addView(space, new LinearLayout.LayoutParams(1, dp(value)));
    }

    private Button button(String label, boolean selected, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(selected ? 0xFF171E23 : TEXT);
        button.setTextSize(font(16));
        button.setTypeface(Typeface.create("serif", Typeface.BOLD));
        button.setTextColor(selected ? 0xFFFFE4A0 : TEXT);
        button.setBackground(new BitmapDrawable(getResources(), skin.image(selected ? "pressed.png" : "button.png")));
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(MATCH_PARENT, dp(46));
        parameters.topMargin = dp(stage >= 3 ? 4 : 9);
        if (stage >= 3) {
            parameters.height = dp(38);
            button.setTextSize(font(13));
            button.setPadding(dp(5), 0, dp(5), 0);
            button.setIncludeFontPadding(false);
        }
        card.addView(button, parameters);
        button.setOnClickListener(ignored -> action.run());
        actions.add(button);
        return button;
    }

    /**
     * Builds a labelled input on the card and adds it to actions. With save disabled the framework
     * does not restore its text after recreation, and on Android O and later autofill is turned
     * off for it.
     */
    private EditText field(String label, boolean secure) {
        text(card, label, 12, MUTED);
        EditText edit = new EditText(this);
        edit.setSingleLine(true);
        edit.setTextSize(font(17));
        edit.setTextColor(TEXT);
        edit.setHintTextColor(MUTED);
        // Secure fields are masked; plain fields get no keyboard suggestions.
        edit.setInputType(secure
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        edit.setBackground(panel(0xFF0B1721, 0xFF415262));
        edit.setPadding(dp(13), 0, dp(13), 0);
        edit.setSaveEnabled(false);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        card.addView(edit, new LinearLayout.LayoutParams(MATCH_PARENT, dp(44)));
        actions.add(edit);
        return edit;
    }
}
