/*
 * Collects crash and session diagnostics for the app and shows them to the user as a report that
 * can be shared. init reads crash text left by the previous process and installs a Java
 * uncaught-exception handler and a native crash hook. It then queues recover(), which matches the
 * previous session's saved state against Android's recorded process exits and builds a Report.
 * Lifecycle callbacks (worldStart, worldState, worldEnd, loginState, taskRemoved, trim) update
 * volatile flags on the caller's thread and queue persist() calls, and a self-rescheduling sampler
 * records loading stage and memory while a world is in the foreground. All file and session work
 * runs on the single WORK thread, so session, sample and lastMemory are only touched there.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class CrashLog {
    static final String TAG = "CrossTestCrash";
    /**
     * A single worker thread runs every queued and scheduled task in order, so session updates
     * never interleave. It is a daemon so it never keeps the process alive, and it runs just below
     * normal priority.
     */
    private static final ScheduledThreadPoolExecutor WORK = new ScheduledThreadPoolExecutor(1, runnable -> {
        Thread thread = new Thread(runnable, "MobileKO-diagnostics");
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    });
    /**
     * Guards init against running twice. showDiagnostics also checks it to decide whether it must
     * load the previous session itself.
     */
    private static boolean ready;
    private static Context app;
    /**
     * Holds the current process's session. It stays null until init's queued task creates it,
     * which is why every task checks for null first.
     */
    private static Properties session;
    /**
     * Holds the previous process's session.properties, loaded before this process overwrites that
     * file. recover uses it to correlate exits.
     */
    private static Properties prior = new Properties();
    /**
     * Holds the concatenated native and Java crash text from the previous run. An empty string
     * means no crash text was found.
     */
    private static String exception = "";
    private static volatile Report latest;
    private static volatile Report pending;
    /**
     * These flags are written on UI callback threads and read on the worker thread, hence
     * volatile. persist copies them into the session.
     */
    private static volatile boolean world;
    private static volatile boolean foreground;
    private static volatile boolean removed;
    private static volatile boolean loginVisible;
    /**
     * Holds the future of the next scheduled sample. It is read and replaced only on the worker
     * thread.
     */
    private static ScheduledFuture<?> sample;
    private static long lastMemory;
    /**
     * Weak references keep a finished activity from being held in memory by this static state.
     */
    private static WeakReference<Activity> worldOwner = new WeakReference<>(null);
    private static WeakReference<Activity> login = new WeakReference<>(null);

    private static File home(Context context) { return new File(context.getFilesDir(), "diagnostics"); }
    private static File contextFile(Context context) { return new File(home(context), "session.properties"); }

    /**
     * Wraps each task so that a throwable is logged by class name only. The next queued task still
     * runs on the same worker.
     */
    private static void queue(Runnable task) {
        WORK.execute(() -> {
            try { task.run(); } catch (Throwable failure) {
                Log.w(TAG, "Diagnostic task unavailable: " + failure.getClass().getSimpleName());
            }
        });
    }

    /**
     * Reads at most 128 * 1024 of the file through DiagnosticFiles.text.
     */
    private static String read(File file) { return DiagnosticFiles.text(file, DiagnosticFiles.TEXT_LIMIT); }
    /**
     * Write failures are dropped, because diagnostics must never interrupt the app.
     */
    private static void write(File file, String text) {
        try { DiagnosticFiles.save(file, text.getBytes(StandardCharsets.UTF_8)); }
        catch (IOException ignored) {}
    }

    /**
     * Produces "versionName / versionCode", for example "1.4 / 14". Any failure yields
     * "unavailable".
     */
    private static String version(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName + " / " + info.versionCode;
        } catch (Throwable ignored) {
            return "unavailable";
        }
    }

    /**
     * Later calls return at once. Crash text is read synchronously here, before the handlers are
     * installed and before the queued recover runs, so recover sees what the previous process left
     * behind.
     */
    static void init(Context context) {
        if (ready) return;
        ready = true;
        app = context.getApplicationContext();
        // Makes sample futures that are cancelled leave the executor queue immediately instead of
        // waiting until their delay expires.
        WORK.setRemoveOnCancelPolicy(true);
        File nativeCrash = new File(app.getFilesDir(), "crash-native.txt");
        File javaCrash = new File(app.getFilesDir(), "crash-java.txt");
        exception = read(nativeCrash) + read(javaCrash);
        // Loaded before the queued task calls persist, which rewrites the same file with the new
        // session.
        prior = DiagnosticFiles.properties(contextFile(app));

        // The previous default handler is kept so that the normal crash handling still runs after
        // the report is written.
        Thread.UncaughtExceptionHandler inherited = Thread.getDefaultUncaughtExceptionHandler();
        // Runs on the crashing thread and writes the report synchronously. Work queued at this
        // point might never run before the process dies.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                StringWriter writer = new StringWriter();
                PrintWriter out = new PrintWriter(writer);
                out.println("MobileKO Java failure; build=" + version(app)
                        + " pid=" + android.os.Process.myPid() + " time_ms=" + System.currentTimeMillis());
                out.println("thread=" + thread.getName());
                throwable.printStackTrace(out);
                // Appends the native trace when it is available. A failure here must not stop the
                // Java report from being written.
                try { out.print(CppShell.crashTrace()); } catch (Throwable ignored) {}
                out.flush();
                write(javaCrash, writer.toString());
                Log.e(TAG, writer.toString());
            } catch (Throwable ignored) {}
            // Without an inherited handler, the process kills itself and exits with status 10, so
            // a crashed process never lingers.
            if (inherited != null) inherited.uncaughtException(thread, throwable);
            else {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        });
        try {
            // Hands the native crash file's path to native code. This is the same file init read
            // above, so native crash text shows up in the next run's report.
            CppShell.crashInit(nativeCrash.getAbsolutePath(), PatchAssets.code(app), BuildConfigVersion.name(app));
        } catch (Throwable error) {
            Log.w(TAG, "Native diagnostic handler unavailable", error);
        }
        // recover must run before session is recreated and persisted, because it depends on prior
        // and exception. crash-java.txt is deleted only after recover has included it in the
        // report.
        queue(() -> {
            recover(app, true);
            javaCrash.delete();
            session = new Properties();
            long now = System.currentTimeMillis();
            session.setProperty("pid", Integer.toString(android.os.Process.myPid()));
            session.setProperty("started_ms", Long.toString(now));
            session.setProperty("build", version(app));
            // A stage of -1 marks a session in which no world loading has started yet. worldStart
            // resets it to 0.
            session.setProperty("stage", "-1");
            session.setProperty("trim_level", "0");
            persist(false);
        });
    }

    /**
     * Forwards a note to the native crash handler. Any failure is ignored.
     */
    static void note(String value) { try { CppShell.crashNote(value); } catch (Throwable ignored) {} }

    /**
     * The flags are set right away on the caller's thread so schedule's checks already see them.
     * The queued task re-checks ownership because a later worldStart may have replaced this
     * activity. Resetting lastMemory to 0 makes the first sample include memory. The first sample
     * runs 500 ms later.
     */
    static void worldStart(Activity activity) {
        worldOwner = new WeakReference<>(activity);
        world = true;
        foreground = true;
        removed = false;
        queue(() -> {
            if (session == null || worldOwner.get() != activity) return;
            session.setProperty("stage", "0");
            session.remove("samples");
            lastMemory = 0L;
            persist(false);
            schedule(500L);
        });
    }

    /**
     * Calls from any activity other than the current world owner are ignored. The sampler resumes
     * only when the world is still active and the activity is in the foreground. Otherwise it is
     * cancelled.
     */
    static void worldState(Activity activity, boolean isForeground) {
        if (worldOwner.get() != activity) return;
        foreground = isForeground;
        queue(() -> {
            if (session == null) return;
            persist(false);
            if (isForeground && world) schedule(500L);
            else cancelSample();
        });
    }

    /**
     * Clearing the owner makes any later worldState or worldEnd calls from this activity no-ops.
     * The final persist records world=false.
     */
    static void worldEnd(Activity activity) {
        if (worldOwner.get() != activity) return;
        worldOwner = new WeakReference<>(null);
        world = false;
        foreground = false;
        queue(() -> {
            cancelSample();
            persist(false);
        });
    }

    /**
     * loginVisible is always recorded, because showPending needs it. foreground follows login
     * visibility only while no world is active. During a world it follows the world activity.
     */
    static void loginState(boolean visible) {
        loginVisible = visible;
        if (world) return;
        foreground = visible;
        queue(() -> {
            if (session != null) persist(false);
        });
    }

    /**
     * Marks the task as removed. This also stops sampling, since schedule refuses to run while
     * removed is true.
     */
    static void taskRemoved() {
        removed = true;
        foreground = false;
        queue(() -> {
            cancelSample();
            persist(false);
        });
    }

    /**
     * Stores the most recent trim level the caller passes. Each call overwrites the previous
     * value.
     */
    static void trim(int level) {
        queue(() -> {
            if (session != null) {
                session.setProperty("trim_level", Integer.toString(level));
                persist(false);
            }
        });
    }

    /**
     * Cancels with mayInterrupt false, so a sample that is already running finishes normally.
     */
    private static void cancelSample() {
        ScheduledFuture<?> current = sample;
        if (current != null) {
            current.cancel(false);
            sample = null;
        }
    }

    /**
     * Implements the self-rescheduling sampler. The flags are checked both here and when the task
     * runs, because they can change during the delay.
     */
    private static void schedule(long delay) {
        cancelSample();
        if (!world || !foreground || removed) return;
        sample = WORK.schedule(() -> {
            try {
                if (!world || !foreground || removed) return;
                // While the stage is below 100, every sample includes memory and runs every 2 s.
                // From stage 100 on, samples run every 15 s and include memory only once 60 s have
                // passed. For example, with lastMemory 45 s ago, the next sample skips memory and
                // the one after it, at 60 s, includes memory.
                int stage = NativeWorld.loadingStage();
                session.setProperty("stage", Integer.toString(stage));
                long now = System.currentTimeMillis();
                persist(stage < 100 || now - lastMemory >= 60_000L);
                // Rescheduling from inside the running task calls cancelSample on its own future.
                // Because that cancel does not interrupt, the current run still completes.
                schedule(stage < 100 ? 2_000L : 15_000L);
            } catch (Throwable ignored) {
                Log.w(TAG, "Loading diagnostic sample unavailable");
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Copies the flags, optionally appends a memory sample, then rewrites the whole properties
     * file. It does nothing until init has set app and the queued task has created session.
     */
    private static void persist(boolean memory) {
        if (session == null || app == null) return;
        long now = System.currentTimeMillis();
        session.setProperty("updated_ms", Long.toString(now));
        session.setProperty("foreground", Boolean.toString(foreground));
        session.setProperty("world", Boolean.toString(world));
        session.setProperty("removed", Boolean.toString(removed));
        if (memory) {
            try {
                ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo system = new ActivityManager.MemoryInfo();
                manager.getMemoryInfo(system);
                Debug.MemoryInfo process = new Debug.MemoryInfo();
                Debug.getMemoryInfo(process);
                Runtime runtime = Runtime.getRuntime();
                String stage = session.getProperty("stage");
                // Each sample is one line of space-separated key=value pairs, so it can be read
                // straight from the properties file.
                String sample = "time_ms=" + now + " stage=" + stage
                        + " pss_kb=" + process.getTotalPss()
                        + " native_heap_bytes=" + Debug.getNativeHeapAllocatedSize()
                        + " java_used_bytes=" + (runtime.totalMemory() - runtime.freeMemory())
                        + " java_max_bytes=" + runtime.maxMemory()
                        + " device_available_bytes=" + system.availMem
                        + " device_total_bytes=" + system.totalMem
                        + " device_low_memory=" + system.lowMemory
                        + " graphics_kb=" + process.getMemoryStat("summary.graphics")
                        + " private_other_kb=" + process.getMemoryStat("summary.private-other");
                if (world) {
                    // Render statistics are added only while a world is active. Their failure
                    // leaves the rest of the sample intact.
                    try { sample += ' ' + NativeWorld.renderDiagnostics(); } catch (Throwable ignoredRender) {}
                }
                // Keeps the last 7 earlier lines and adds the new one, for at most 8. With 10 old
                // lines the loop starts at index 3 and keeps indices 3 to 9. An empty property
                // splits into one empty string, which is skipped.
                String[] old = session.getProperty("samples", "").split("\n");
                StringBuilder samples = new StringBuilder();
                for (int i = Math.max(0, old.length - 7); i < old.length; i++) {
                    if (!old[i].isEmpty()) samples.append(old[i]).append('\n');
                }
                session.setProperty("samples", samples.append(sample).toString());
                lastMemory = now;
            } catch (Throwable error) {
                session.setProperty("memory_sample", "unavailable");
            }
        }
        // Persisting is best effort. A failed write keeps the previous file.
        try { DiagnosticFiles.properties(contextFile(app), session); } catch (IOException ignored) {}
    }

    /**
     * Returns a 64-character lowercase hex SHA-256 of the text. If the digest is unavailable, it
     * falls back to the hex of String.hashCode.
     */
    private static String id(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder();
            for (byte value : digest) output.append(String.format(Locale.ROOT, "%02x", value & 255));
            return output.toString();
        } catch (Exception ignored) { return Integer.toHexString(text.hashCode()); }
    }

    /**
     * Keeps only the lines in the last 128 * 1024 of the log that contain one of the listed
     * markers. Each kept line is cut to 1024 characters. A read failure returns a placeholder
     * line.
     */
    private static String runtimeTail(File file) {
        try {
            String content = new String(DiagnosticFiles.tail(file, DiagnosticFiles.TEXT_LIMIT), StandardCharsets.UTF_8);
            StringBuilder retained = new StringBuilder();
            for (String line : content.split("\n")) {
                // matches() must cover the whole line, hence the leading and trailing ".*" around
                // the marker alternatives.
                if (line.matches(".*(?:GL: |ZONE_|INTRO_UPLOAD |LIVE_SCENE_READY|SCENE_GPU_READY |GPU_TEXTURES |NPC_MODEL_READY |WORLD_OK|TERRAIN_OK|COLLISION_OK|ASSET_OK|EQUIPMENT_READY|PLAYER_TIMING |PLAYER_RESOURCES |RENDER_LOAD |RENDER_TIMING |WORLD_PIPELINE |FRAME_PACING |NPC_SKIN_FALLBACK |diagnostic_queue_dropped=).*")) {
                    if (line.length() > 1024) line = line.substring(0, 1024);
                    retained.append(line).append('\n');
                }
            }
            return retained.toString();
        } catch (IOException ignored) { return "Local runtime log unavailable\n"; }
    }

    /**
     * Holds a copy of one ApplicationExitInfo record. source is kept so the trace stream can be
     * opened later.
     */
    private static final class Exit {
        int reason, status, pid, importance; long time, pss, rss; ApplicationExitInfo source;
        String describe() {
            return "time_ms=" + time + " pid=" + pid + " reason=" + reason + " ("
                    + DiagnosticFiles.reason(reason) + ") status=" + status
                    + " importance=" + importance + " pss_kb=" + pss + " rss_kb=" + rss;
        }
    }

    /**
     * Holds an immutable report. id is the deduplication key stored as "reported-id", text is
     * shown in the dialog, and files become the entries of the shared archive.
     */
    private static final class Report {
        final String id, title, text; final Map<String, byte[]> files;
        Report(String id, String title, String text, Map<String, byte[]> files) {
            this.id = id; this.title = title; this.text = text; this.files = files;
        }
    }

    /**
     * Builds the report for the previous session. With allowAutomatic it may also queue the report
     * for display at login. It always updates "seen-time" and last-os-exit.txt.
     */
    private static Report recover(Context context, boolean allowAutomatic) {
        // "seen-time" holds the newest exit timestamp already seen. It is passed to
        // CrashExitPolicy.shouldShow so older exits can be told apart.
        SharedPreferences preferences = context.getSharedPreferences("crash-exit-history", Context.MODE_PRIVATE);
        long previousSeen = preferences.getLong("seen-time", 0L);
        long now = System.currentTimeMillis();
        List<Exit> exits = new ArrayList<>();
        StringBuilder exitText = new StringBuilder();
        // pid, started_ms and updated_ms come from the previous session. Each defaults to 0 if
        // missing.
        int current = (int) DiagnosticFiles.number(prior, "pid", 0L);
        long started = DiagnosticFiles.number(prior, "started_ms", 0L);
        long updated = DiagnosticFiles.number(prior, "updated_ms", 0L);
        long newSeen = previousSeen;
        // Exit records are only available from API 30. On older versions exits stays empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // Asks for up to 8 recent exits of any pid (pid 0). Records from other processes
                // of the package are skipped.
                for (ApplicationExitInfo info : manager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 8)) {
                    if (!context.getPackageName().equals(info.getProcessName())) continue;
                    Exit exit = new Exit();
                    exit.reason = info.getReason(); exit.status = info.getStatus(); exit.pid = info.getPid();
                    exit.importance = info.getImportance(); exit.time = info.getTimestamp();
                    exit.pss = info.getPss(); exit.rss = info.getRss(); exit.source = info;
                    exits.add(exit);
                    newSeen = Math.max(newSeen, exit.time);
                }
            } catch (Throwable error) {
                exitText.append("OS exit metadata unavailable: ")
                        .append(error.getClass().getSimpleName()).append('\n');
            }
        }
        // Sorts newest first, so both the matching loop and the fallback prefer recent exits.
        exits.sort((left, right) -> Long.compare(right.time, left.time));
        Exit selected = null;
        // An exit matches the previous session when it has the same pid, comes after its start,
        // and falls no more than 2 s before and 120 s after its last update. With updated=100000,
        // an exit at 98500 matches, but one at 221000 does not, because 121000 exceeds 120000.
        for (Exit exit : exits) {
            if (exit.pid == current && exit.time >= started && exit.time >= updated - 2_000L
                    && exit.time - updated <= 120_000L) { selected = exit; break; }
        }
        // If no exit matches, the newest exit is used.
        if (selected == null && !exits.isEmpty()) selected = exits.get(0);
        for (Exit exit : exits) exitText.append(exit.describe()).append('\n');
        if (exits.isEmpty()) exitText.append("Android did not provide a previous-process exit record. This does not prove a clean exit.\n");
        write(new File(context.getFilesDir(), "last-os-exit.txt"), exitText.toString());

        boolean correlated = selected != null && CrashExitPolicy.interrupted(
                selected.reason, selected.status, selected.pid, current, selected.time, started, updated, now,
                Boolean.parseBoolean(prior.getProperty("foreground")), Boolean.parseBoolean(prior.getProperty("world")),
                Boolean.parseBoolean(prior.getProperty("removed")),
                (int) DiagnosticFiles.number(prior, "stage", -1L));
        // Crash text from the previous run alone counts as a failure, whatever the exit record
        // says.
        boolean failure = !exception.isEmpty()
                || selected != null && CrashExitPolicy.shouldShow(false, selected.reason, selected.status, selected.time, previousSeen);
        // The id combines the crash text, the chosen exit, the previous pid and the last update
        // time. Recovering the same previous session again gives the same id, so a report already
        // shown is not shown again.
        String id = id(exception + '|' + (selected == null ? "" : selected.describe()) + '|' + current + '|' + updated);
        // An automatic report needs permission, evidence of a failure or an interruption, and an
        // id that differs from the last one shown.
        boolean automatic = allowAutomatic && (failure || correlated) && !id.equals(preferences.getString("reported-id", ""));
        String title = correlated && !failure ? "Önceki oturum tamamlanamadı" : "Hata tanı raporu";
        StringBuilder report = new StringBuilder("MobileKO Android diagnostic report\n");
        report.append("created_ms=").append(now).append(" current_build=").append(version(context)).append('\n');
        report.append("manufacturer=").append(Build.MANUFACTURER).append(" model=").append(Build.MODEL)
                .append(" device=").append(Build.DEVICE).append('\n');
        report.append("android=").append(Build.VERSION.RELEASE).append(" sdk=").append(Build.VERSION.SDK_INT)
                .append(" abis=").append(Arrays.toString(Build.SUPPORTED_ABIS)).append('\n');
        report.append("fingerprint=").append(Build.FINGERPRINT).append('\n');
        if (!AndroidDeviceAdmission.approvalCode().isEmpty())
            report.append("device_approval_code=").append(AndroidDeviceAdmission.approvalCode()).append('\n');
        report.append("classification=").append(failure ? "failure evidence"
                : correlated ? "correlated foreground interruption; not proof of a native crash"
                : "manual diagnostics / no proven failure").append('\n');
        report.append("selected_exit: ").append(selected == null ? "unavailable" : selected.describe()).append("\n\nPrevious session:\n");
        // Sorting the keys keeps the previous-session section in a stable order between reports.
        TreeSet<String> keys = new TreeSet<>(prior.stringPropertyNames());
        for (String key : keys) report.append(key).append('=').append(prior.getProperty(key)).append('\n');
        report.append("\nRecent Android exits:\n").append(exitText);
        if (!exception.isEmpty()) report.append("\nJava/native report:\n").append(exception);
        // The limit counts characters, not bytes, so the UTF-8 file can be larger than 128 KiB.
        String text = report.length() > 128 * 1024 ? report.substring(0, 128 * 1024) : report.toString();
        // A LinkedHashMap keeps the entries in the order they are added here.
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("REPORT.txt", text.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream priorBytes = new ByteArrayOutputStream();
        try { prior.store(priorBytes, "Previous process context"); } catch (IOException ignored) {}
        files.put("previous-session.properties", priorBytes.toByteArray());
        files.put("android-exits.txt", exitText.toString().getBytes(StandardCharsets.UTF_8));
        put(files, "native-last-stop.txt", read(new File(context.getFilesDir(), "last-stop.txt")));
        put(files, "runtime-selected.txt", runtimeTail(new File(context.getFilesDir(), "runtime.log")));
        put(files, "runtime-selected-previous.txt", runtimeTail(new File(context.getFilesDir(), "runtime.log.1")));
        if (!exception.isEmpty()) put(files, "exception.txt", exception);
        // The earlier failure report is read before this call may overwrite it at the automatic
        // step below.
        put(files, "previous-report.txt", read(new File(home(context), "last-failure.txt")));
        // A trace is attached only for native crashes and ANRs on API 30 and up. It is attached in
        // manual mode, or when the report will be shown automatically.
        if (selected != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && (automatic || !allowAutomatic)
                && (selected.reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                || selected.reason == ApplicationExitInfo.REASON_ANR)) {
            try (InputStream stream = selected.source.getTraceInputStream()) {
                if (stream != null) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] chunk = new byte[16 * 1024];
                    int read;
                    while (true) {
                        read = stream.read(chunk);
                        // The loop stops at end of stream, on a zero-length read, or when the next
                        // chunk would push the total past 2 MiB. Only the first case leaves read
                        // below 0.
                        if (read <= 0 || bytes.size() + read > DiagnosticFiles.TRACE_LIMIT) break;
                        bytes.write(chunk, 0, read);
                    }
                    // Only a trace read through to its end is attached.
                    if (read < 0) {
                        files.put(selected.reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                                ? "android-tombstone.pb" : "android-anr-trace.txt", bytes.toByteArray());
                    }
                }
            } catch (Throwable ignored) {}
        }
        // latest always holds the most recently built report, manual or automatic.
        Report stored = new Report(id, title, text, files);
        latest = stored;
        // pending waits for showPending, which only displays it while login is visible and no
        // world is active. The text is also saved so the next report can include it as
        // previous-report.txt.
        if (automatic) {
            pending = stored;
            write(new File(home(context), "last-failure.txt"), text);
            write(new File(context.getFilesDir(), "last-crash.txt"), text);
            Activity activity = login.get();
            if (activity != null) activity.runOnUiThread(() -> showPending(activity));
        }
        // seen-time advances on manual calls as well, so viewing diagnostics also marks these
        // exits as seen.
        preferences.edit().putLong("seen-time", newSeen).apply();
        return stored;
    }

    /**
     * Empty values are left out, so the archive never contains empty entries.
     */
    private static void put(Map<String, byte[]> files, String name, String value) {
        if (!value.isEmpty()) files.put(name, value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Always records the activity as the login target, even when nothing is shown, so a later
     * recover can post to it. pending is cleared and the id stored before the dialog opens, so the
     * report appears only once.
     */
    static void showPending(Activity activity) {
        login = new WeakReference<>(activity);
        Report report = pending;
        if (report == null || !loginVisible || world || activity.isFinishing() || activity.isDestroyed()) return;
        pending = null;
        activity.getSharedPreferences("crash-exit-history", Context.MODE_PRIVATE).edit()
                .putString("reported-id", report.id).apply();
        dialog(activity, report, false);
    }

    /**
     * When init never ran, loads the previous session and crash text here first. recover runs with
     * allowAutomatic false, so it sets no pending report and writes no failure copies. Dismissing
     * the manual dialog finishes the activity.
     */
    static void showDiagnostics(Activity activity) {
        Context context = activity.getApplicationContext();
        queue(() -> {
            if (!ready) {
                prior = DiagnosticFiles.properties(contextFile(context));
                exception = read(new File(context.getFilesDir(), "crash-native.txt"))
                        + read(new File(context.getFilesDir(), "crash-java.txt"));
            }
            Report generated = recover(context, false);
            activity.runOnUiThread(() -> {
                if (!activity.isFinishing() && !activity.isDestroyed()) dialog(activity, generated, true);
            });
        });
    }

    /**
     * manual selects the fixed title and makes dismissal finish the activity. Otherwise the
     * report's own title is used.
     */
    private static void dialog(Activity activity, Report report, boolean manual) {
        TextView message = new TextView(activity);
        message.setText(report.text);
        message.setTextIsSelectable(true);
        message.setTypeface(Typeface.MONOSPACE);
        message.setTextSize(11.0f);
        // Converts 12 dp to pixels. At density 2.75 that gives 33 px horizontally and 16 px
        // vertically.
        int pad = Math.round(12.0f * activity.getResources().getDisplayMetrics().density);
        message.setPadding(pad, pad / 2, pad, pad / 2);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(message);
        // The buttons get null listeners here. Their real listeners are attached in onShow, so
        // clicking Share or Copy does not close the dialog.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(manual ? "Tanı raporu" : report.title)
                .setView(scroll)
                .setPositiveButton("Raporu paylaş", null)
                .setNeutralButton("Kopyala", null)
                .setNegativeButton("Kapat", null)
                .create();
        dialog.setOnDismissListener(ignored -> { if (manual) activity.finish(); });
        dialog.setOnShowListener(ignored -> {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(button -> {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText("MobileKO tanı raporu", report.text));
                    Toast.makeText(activity, "Rapor panoya kopyalandı", Toast.LENGTH_SHORT).show();
                }
            });
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
                // Share is disabled while the archive is built off the UI thread, so repeated taps
                // cannot start parallel zips. Both the success path and the failure path re-enable
                // it if the activity is still alive.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                queue(() -> {
                    try {
                        // Zips the report files into the cache directory on the worker thread.
                        File archive = DiagnosticFiles.zip(activity.getCacheDir(), report.files);
                        // Builds the content URI by hand from the package name plus ".diagnostics"
                        // and the archive's file name.
                        Uri uri = new Uri.Builder().scheme("content")
                                .authority(activity.getPackageName() + ".diagnostics")
                                .appendPath(archive.getName()).build();
                        activity.runOnUiThread(() -> {
                            if (activity.isFinishing() || activity.isDestroyed()) return;
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            Intent share = new Intent(Intent.ACTION_SEND).setType("application/zip")
                                    .putExtra(Intent.EXTRA_STREAM, uri)
                                    .putExtra(Intent.EXTRA_SUBJECT, "MobileKO tanı raporu")
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            share.setClipData(ClipData.newRawUri("MobileKO diagnostic", uri));
                            try {
                                activity.startActivity(Intent.createChooser(share, "Tanı raporunu paylaş"));
                            } catch (ActivityNotFoundException error) {
                                Toast.makeText(activity, "Paylaşım uygulaması bulunamadı; Kopyala seçeneğini kullanabilirsiniz.", Toast.LENGTH_LONG).show();
                            }
                        });
                    } catch (IOException error) {
                        activity.runOnUiThread(() -> {
                            if (activity.isFinishing() || activity.isDestroyed()) return;
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            Toast.makeText(activity, "Dosya hazırlanamadı; Kopyala seçeneğini kullanabilirsiniz.", Toast.LENGTH_LONG).show();
                        });
                    }
                });
            });
        });
        dialog.show();
    }
}
