/*
 * Decides whether the device shows positive signs of root access and reports the first check that
 * fired. `evaluate` runs three checks in a fixed order and returns on the first hit: the process's
 * effective uid, then a list of su binary paths, then the process's mount table. Every system
 * access goes through `Probe`, so the checks can run against a substitute. Each probe call is
 * wrapped so that a thrown exception only counts as no evidence from that check.
 */
package org.bellaza.preview;

import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

final class RootSignals {
    /**
     * FILE_LIMIT caps how many bytes of each su candidate are read and scanned, and MOUNT_LIMIT
     * caps the read of the mount table.
     */
    static final int FILE_LIMIT = 64 * 1024;
    static final int MOUNT_LIMIT = 256 * 1024;
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
            "/vendor/bin/su", "/system/bin/.ext/.su", "/system/xbin/daemonsu",
            "/debug_ramdisk/su",
    };
    private static final String[] ROOT_MOUNTS = {
            "/sbin/.magisk", "/debug_ramdisk/.magisk", "/magisk", "/data/adb/magisk",
            "/data/adb/modules", "/data/adb/ksu", "/data/adb/apatch",
    };

    /**
     * reason is a fixed tag naming the check that decided the result, or the tag for finding
     * nothing.
     */
    static final class Verdict {
        final boolean rooted;
        final String reason;
        Verdict(boolean rooted, String reason) {
            this.rooted = rooted;
            this.reason = reason;
        }
    }

    static final class Stat {
        final boolean regular;
        final boolean executable;
        final int owner;
        final int mode;
        Stat(boolean regular, boolean executable, int owner, int mode) {
            this.regular = regular;
            this.executable = executable;
            this.owner = owner;
            this.mode = mode;
        }
    }

    /**
     * Any method may throw; evaluate treats a throw, or a null stat or read, as no evidence and
     * moves on to the next candidate or check.
     */
    interface Probe {
        int effectiveUid() throws Exception;
        Stat stat(String path) throws Exception;
        byte[] read(String path, int limit) throws Exception;
    }

    static Verdict evaluate() {
        return evaluate(new SystemProbe());
    }

    static Verdict evaluate(Probe probe) {
        try {
            if (probe.effectiveUid() == 0) return new Verdict(true, "effective-uid-root");
        } catch (Exception ignored) {
        }
        // A candidate is only examined further if it is a regular file, owned by uid 0 and
        // executable by this process.
        for (String candidate : SU_PATHS) {
            try {
                Stat stat = probe.stat(candidate);
                if (stat == null || !stat.regular || !stat.executable || stat.owner != 0) continue;
                // A root-owned su with the setuid bit (04000) set is enough on its own, so the
                // file is not read in that case.
                if ((stat.mode & 04000) != 0) return new Verdict(true, "setuid-root-su");
                byte[] data = probe.read(candidate, FILE_LIMIT);
                // Only files starting with the ELF magic bytes are scanned, so scripts, empty
                // files and files shorter than four bytes are skipped.
                if (data == null || data.length < 4 || data[0] != 0x7f || data[1] != 'E'
                        || data[2] != 'L' || data[3] != 'F') {
                    continue;
                }
                // ISO_8859_1 maps each byte to exactly one char, so ASCII marker strings embedded
                // in binary data still match; only the first FILE_LIMIT bytes are searched.
                String content = new String(data, 0, Math.min(data.length, FILE_LIMIT),
                        StandardCharsets.ISO_8859_1);
                if (content.contains("MAGISKSU") || content.contains("MagiskSU")
                        || content.contains("KernelSU") || content.contains("APatch")
                        || content.contains("SuperSU")) {
                    return new Verdict(true, "root-framework-su");
                }
            } catch (Exception ignored) {
            }
        }
        try {
            byte[] data = probe.read("/proc/self/mountinfo", MOUNT_LIMIT);
            if (data != null) {
                String content = new String(data, 0, Math.min(data.length, MOUNT_LIMIT),
                        StandardCharsets.UTF_8);
                // Cutting at the last newline drops a final line that the MOUNT_LIMIT cap may have
                // truncated; if the data holds no newline at all, no line is checked.
                int cut = content.lastIndexOf('\n');
                if (cut >= 0) {
                    for (String line : content.substring(0, cut).split("\n")) {
                        String[] fields = line.split(" ");
                        // In the proc mountinfo format, field 3 is the root within the source
                        // filesystem and field 4 is the mount point; lines lacking the " - "
                        // separator or ten fields are skipped.
                        if (fields.length < 10 || !line.contains(" - ")) continue;
                        if (rootMount(fields[3]) || rootMount(fields[4])) {
                            return new Verdict(true, "active-root-framework-mount");
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return new Verdict(false, "no-positive-root-evidence");
    }

    /**
     * Matches a path equal to a listed root or below it, so "/data/adb/modules/x" matches but
     * "/data/adb/modulesx" does not.
     */
    private static boolean rootMount(String mount) {
        for (String root : ROOT_MOUNTS) {
            if (mount.equals(root) || mount.startsWith(root + "/")) return true;
        }
        return false;
    }

    private static final class SystemProbe implements Probe {
        public int effectiveUid() {
            return Os.geteuid();
        }

        /**
         * executable comes from File.canExecute for this process, not from the mode bits, while
         * owner and mode are the raw stat values.
         */
        public Stat stat(String path) throws Exception {
            StructStat stat = Os.stat(path);
            return new Stat(OsConstants.S_ISREG(stat.st_mode),
                    new File(path).canExecute(), stat.st_uid, stat.st_mode);
        }

        /**
         * Reads in 4096-byte chunks until limit bytes or end of file; with limit 65536 a larger
         * file yields exactly 65536 bytes, a shorter one all of its bytes.
         */
        public byte[] read(String path, int limit) throws Exception {
            try (FileInputStream input = new FileInputStream(path);
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int remaining = limit;
                while (remaining > 0) {
                    int read = input.read(buffer, 0, Math.min(buffer.length, remaining));
                    if (read < 0) break;
                    output.write(buffer, 0, read);
                    remaining -= read;
                }
                return output.toByteArray();
            }
        }
    }
}
