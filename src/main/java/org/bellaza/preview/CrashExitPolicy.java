/*
 * Decides what an exit that Android recorded for the previous process means for the crash report.
 * shouldShow: the exit is a failure (a Java or native crash, an ANR, a failed start, or a kill by a
 * fault signal: SIGILL, SIGABRT, SIGBUS, SIGFPE, SIGSEGV) that has not been seen yet (newer than
 * seen), or any failure when the user asked for the report (manual). interrupted: the exit ended
 * the previous session itself (its pid, after its start, from 2 s before to 120 s after its last
 * update, not after now) while the user was in it (foreground, or a world still loading,
 * stage 0 to 99) and the task was not removed, for a reason other than a deliberate end (the user
 * or the system stopping or updating the app, a permission change, or a clean exit with status 0).
 */
package org.bellaza.preview;

import android.app.ApplicationExitInfo;

final class CrashExitPolicy {
    static boolean shouldShow(boolean manual, int reason, int status, long time, long seen) {
        boolean failure = reason == ApplicationExitInfo.REASON_CRASH || reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                || reason == ApplicationExitInfo.REASON_ANR || reason == ApplicationExitInfo.REASON_INITIALIZATION_FAILURE
                || reason == ApplicationExitInfo.REASON_SIGNALED
                && (status == 4 || status == 6 || status == 7 || status == 8 || status == 11);
        return failure && (manual || time > seen);
    }

    static boolean interrupted(int reason, int status, int pid, int current, long time, long started, long updated,
                               long now, boolean foreground, boolean world, boolean removed, int stage) {
        boolean owned = pid != 0 && pid == current && time >= started && time >= updated - 2_000L
                && time - updated <= 120_000L && time <= now;
        boolean watched = !removed && (foreground || world && stage >= 0 && stage < 100);
        boolean deliberate = reason == ApplicationExitInfo.REASON_USER_REQUESTED
                || reason == ApplicationExitInfo.REASON_USER_STOPPED
                || reason == ApplicationExitInfo.REASON_PACKAGE_UPDATED
                || reason == ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE
                || reason == ApplicationExitInfo.REASON_PERMISSION_CHANGE
                || reason == ApplicationExitInfo.REASON_EXIT_SELF && status == 0;
        return owned && watched && !deliberate;
    }
}
