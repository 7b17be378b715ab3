/*
 * Runs the world screen as a NativeActivity with a CppShell that has no root view, creating the
 * native handle through worldCreate before super.onCreate. Resume and pause send event codes 7 and
 * 6, start or stop frames, and move WorldSessionService between foreground and background.
 * CrashLog and PartyVoiceAudio are told about each state change.
 */
package org.bellaza.preview;

import android.app.NativeActivity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewConfiguration;

/** Native world screen; lifecycle and input events are forwarded to the native handle. */
public final class CppWorldActivity extends NativeActivity {
    private long handle; private CppShell shell;

    /**
     * Everything up to event 9 runs before NativeActivity's own onCreate, and event 0 is sent only
     * after the layout listener is registered.
     */
    @Override protected void onCreate(Bundle saved) {
        CppShell.immersive(this);
        shell = new CppShell(this, null, true);
        CrashLog.worldStart(this);
        handle = CppShell.worldCreate(shell, shell.rootInfo(), getResources().getDisplayMetrics().density,
            CppShell.touchSlop(this), ViewConfiguration.getDoubleTapTimeout()); shell.handle = handle;
        if (handle != 0) CppShell.event(handle, 9, 0);
        getWindow().setWindowAnimations(0);
        super.onCreate(saved); overridePendingTransition(0, 0);
        // Refresh the native root info on every layout pass.
        getWindow().getDecorView().addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> { if (handle != 0) CppShell.refresh(handle, shell.rootInfo()); });
        if (handle != 0) CppShell.event(handle, 0, 0);
    }
    @Override protected void onResume() {
        super.onResume();
        // The session is held and marked foreground before event 7, and only when a handle exists.
        if (handle != 0) { WorldSessionService.hold(this); WorldSessionService.background(this, false);
            CrashLog.worldState(this, true); CppShell.event(handle, 7, 0); shell.startFrames(); }
    }
    @Override public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus); if (focus) CppShell.immersive(this);
    }
    /**
     * Voice audio moves to the background on every stop, whether or not a handle exists.
     */
    @Override protected void onStop() { PartyVoiceAudio.background(); super.onStop(); }
    @Override protected void onPause() {
        PartyVoiceAudio.pause();
        CrashLog.worldState(this, false);
        // The session is marked background before event 6 and the frame stop, and super.onPause
        // runs last.
        if (handle != 0) { WorldSessionService.background(this, true); CppShell.event(handle, 6, 0); shell.stopFrames(); } super.onPause();
    }
    @Override public void onRequestPermissionsResult(int request, String[] names, int[] grants) {
        super.onRequestPermissionsResult(request, names, grants);
        PartyVoiceAudio.permissionResult(request, grants);
    }
    @Override public void onTrimMemory(int level) { super.onTrimMemory(level); CrashLog.trim(level); }
    @Override public void onLowMemory() { super.onLowMemory(); CrashLog.trim(ComponentCallbacks2.TRIM_MEMORY_COMPLETE); }
    @Override public void onBackPressed() { if (handle != 0) CppShell.event(handle, 3, 0); else super.onBackPressed(); }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        // The shell gets the first chance to consume the result, and super runs only when it
        // declines.
        if (shell == null || !shell.clanImageActivityResult(request, result, data)) super.onActivityResult(request, result, data);
    }
    /**
     * Gives access to the default back handling, which onBackPressed skips while the handle is
     * live.
     */
    void superBack() { super.onBackPressed(); }
    @Override protected void onDestroy() { CrashLog.worldEnd(this);
        // Crash logging ends, the session is released and the shell destroyed before the handle is
        // zeroed.
        WorldSessionService.release(this); if (shell != null) shell.destroy(); handle = 0; super.onDestroy(); }
}
