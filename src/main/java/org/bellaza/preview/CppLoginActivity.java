/*
 * Hosts the login screen on a black FrameLayout managed by CppShell, with the native side created
 * through loginCreate. Lifecycle, back, memory-trim and world-result events are forwarded to the
 * native handle as numeric codes. A handle of 0 means there is no native side, so every forward
 * checks it first. onDestroy destroys the shell, then zeroes the handle so later callbacks stop
 * forwarding.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

public final class CppLoginActivity extends Activity {
    /**
     * The handle is also copied into shell.handle so the shell can reach the native side.
     */
    private long handle; private CppShell shell;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setWindowAnimations(0);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        immersive();
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(0xFF000000);
        setContentView(root);
        shell = new CppShell(this, root, false);
        handle = CppShell.loginCreate(shell, shell.rootInfo(), getResources().getDisplayMetrics().density,
            CppShell.touchSlop(this), ViewConfiguration.getDoubleTapTimeout()); shell.handle = handle;
        // Compares only width and height, so a pure move does not refresh the native root info.
        root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (handle != 0 && (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop))
                CppShell.refresh(handle, shell.rootInfo());
        });
        // Event 0 is sent only after the layout listener exists. The first sync and any pending
        // crash report follow it.
        CppShell.event(handle, 0, 0); shell.syncNow(); CrashLog.showPending(this);
    }
    @Override protected void onResume() { super.onResume(); CrashLog.loginState(true); CrashLog.showPending(this); }
    @Override protected void onPause() { CrashLog.loginState(false); super.onPause(); }
    private void immersive() { CppShell.immersive(this); }
    /**
     * Event 1 and frame start pair with event 2 and frame stop in onStop.
     */
    @Override protected void onStart() { super.onStart(); if (handle != 0) { CppShell.event(handle, 1, 0); shell.startFrames(); } }
    @Override protected void onStop() { if (handle != 0) { CppShell.event(handle, 2, 0); shell.stopFrames(); } super.onStop(); }
    @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if (focus) immersive(); }
    /**
     * While the handle is live, back goes to native code, and the default behavior runs only
     * without a handle.
     */
    @Override public void onBackPressed() { if (handle != 0) CppShell.event(handle, 3, 0); else super.onBackPressed(); }
    @Override public void onTrimMemory(int level) { super.onTrimMemory(level); if (handle != 0) CppShell.event(handle, 5, level); }
    @Override protected void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request, result, data);
        // Only request 8 is forwarded, with a null intent reported as false plus a null exit
        // string.
        if (request == 8 && handle != 0) CppShell.worldResult(handle, data != null, data == null ? null : data.getStringExtra("worldExit")); }
    @Override public boolean dispatchTouchEvent(MotionEvent event) { boolean result = super.dispatchTouchEvent(event);
        // Logging skips moves and leaves the dispatch result unchanged.
        if (CppShell.DEBUG_TOUCH && event.getActionMasked() != MotionEvent.ACTION_MOVE)
            Log.d("CrossTestShell", "activity touch action=" + event.getActionMasked() + " -> " + result); return result; }
    @Override protected void onDestroy() {
        if (shell != null) shell.destroy();
        // Zeroed after shell.destroy so any later callback sees no native handle.
        handle = 0; super.onDestroy();
    }
}
