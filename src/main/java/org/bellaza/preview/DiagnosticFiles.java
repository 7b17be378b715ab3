/*
 * Reads capped byte prefixes or tails of files, and saves small property files by writing a
 * staging file and renaming it, with a .bak copy kept during the swap. read and properties(File)
 * use the .bak when the main file is missing, which covers the moment in save after the old file
 * is moved aside and before the staged one is renamed in. zip names its target through exportFile,
 * writes a .new staging archive, renames it and then prunes older exports. reason turns an integer
 * code into a label.
 */
package org.bellaza.preview;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class DiagnosticFiles {
    /**
     * Applied both when a context is stored and when it is loaded, so a stored context is always
     * read back whole.
     */
    static final int CONTEXT_LIMIT = 16 * 1024;
    static final int TEXT_LIMIT = 128 * 1024;
    static final int TRACE_LIMIT = 2 * 1024 * 1024;

    /**
     * Returns at most limit bytes; a missing file with no .bak, or a limit of zero or less, gives
     * an empty array. With limit 20000 the loop reads 8192, 8192, then 3616 bytes.
     */
    static byte[] read(File file, int limit) throws IOException {
        if (!file.isFile()) {
            File backup = new File(file + ".bak");
            if (!backup.isFile()) return new byte[0];
            file = backup;
        }
        try (InputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            while (limit > 0) {
                // Asking for min(limit, buffer) keeps the final read from going past the cap.
                int count = input.read(buffer, 0, Math.min(limit, buffer.length));
                if (count <= 0) break;
                output.write(buffer, 0, count);
                limit -= count;
            }
            return output.toByteArray();
        }
    }

    /**
     * A cap can split a multi-byte UTF-8 sequence, which decodes to a replacement character; any
     * read error becomes an empty string.
     */
    static String text(File file, int limit) {
        try {
            return new String(read(file, limit), StandardCharsets.UTF_8);
        } catch (IOException error) {
            return "";
        }
    }

    /**
     * Returns the last min(length, limit) bytes and, unlike read, has no .bak fallback. For a 5 MB
     * file and a 2 MB limit it seeks to 3 MB and reads to the end.
     */
    static byte[] tail(File file, int limit) throws IOException {
        if (!file.isFile()) return new byte[0];
        try (RandomAccessFile source = new RandomAccessFile(file, "r")) {
            // The cast keeps every bit because the minimum is never above limit, which is an int.
            int size = (int) Math.min(source.length(), limit);
            byte[] output = new byte[size];
            source.seek(source.length() - size);
            source.readFully(output);
            return output;
        }
    }

    // Writes through a staging file and keeps the previous version as .bak until the commit succeeds.
    static void save(File file, byte[] data) throws IOException {
        File directory = file.getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Diagnostic directory unavailable");
        File staging = new File(file + ".new");
        File backup = new File(file + ".bak");
        try (FileOutputStream output = new FileOutputStream(staging)) {
            output.write(data);
            // Syncing before the renames means the committed file already holds its data on
            // storage.
            output.getFD().sync();
        }
        // An old .bak is deleted only when a current file will replace it; with no current file
        // the .bak stays as the copy readers fall back on.
        if (file.exists() && backup.exists() && !backup.delete()) throw new IOException("Diagnostic backup unavailable");
        if (file.exists() && !file.renameTo(backup)) throw new IOException("Diagnostic backup failed");
        if (!staging.renameTo(file)) {
            // Puts the previous version back only if the main name is empty, then still reports
            // the failure.
            if (!file.exists()) backup.renameTo(file);
            throw new IOException("Diagnostic commit failed");
        }
        // Once the commit succeeds the backup is no longer needed; a failed delete here is
        // ignored.
        backup.delete();
    }

    static void properties(File file, Properties values) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // store writes escaped text plus a comment and timestamp header; the size check comes
        // before save, so an oversized context never replaces the current file.
        values.store(output, "MobileKO session diagnostics");
        if (output.size() > CONTEXT_LIMIT) throw new IOException("Diagnostic context too large");
        save(file, output.toByteArray());
    }

    static Properties properties(File file) {
        Properties values = new Properties();
        File backup = new File(file + ".bak");
        if (!file.exists() && backup.isFile()) file = backup;
        try {
            values.load(new ByteArrayInputStream(read(file, CONTEXT_LIMIT)));
        } catch (IOException | IllegalArgumentException ignored) {
        }
        return values;
    }

    /**
     * A missing key yields "", which fails to parse and returns fallback, as does any non-numeric
     * text.
     */
    static long number(Properties values, String key, long fallback) {
        try {
            return Long.parseLong(values.getProperty(key, ""));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    static File exportFile(File root, String name) throws IOException {
        // Only the shape made by zip passes: "mk-diag-", 36 hex or hyphen characters as in a
        // random UUID, then ".zip".
        if (name == null || !name.matches("mk-diag-[0-9a-f-]{36}\\.zip")) {
            throw new FileNotFoundException("Invalid diagnostic name");
        }
        File directory = new File(root.getCanonicalFile(), "diagnostic-exports");
        // Rejects the directory when its canonical path differs, such as when it is a symbolic
        // link.
        if (!directory.equals(directory.getCanonicalFile())) {
            throw new FileNotFoundException("Invalid diagnostic directory");
        }
        File file = new File(directory, name);
        if (!file.getCanonicalFile().equals(file.getAbsoluteFile())) {
            throw new FileNotFoundException("Invalid diagnostic location");
        }
        return file;
    }

    static File zip(File root, Map<String, byte[]> entries) throws IOException {
        File target = exportFile(root, "mk-diag-" + UUID.randomUUID() + ".zip");
        File directory = target.getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Diagnostic export unavailable");
        File staging = new File(target + ".new");
        try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(staging))) {
            int total = 0;
            for (Map.Entry<String, byte[]> item : entries.entrySet()) {
                if (!item.getKey().matches("[A-Za-z0-9_.-]{1,80}")) throw new IOException("Invalid diagnostic entry");
                byte[] data = item.getValue();
                total += data.length;
                // The checks run inside the loop, so an empty map gives an empty archive. With
                // three entries of 1.5 MB, total reaches 4.5 MB on the third and the export fails.
                if (entries.size() > 12 || total > 4 * 1024 * 1024) {
                    throw new IOException("Diagnostic export limit exceeded");
                }
                output.putNextEntry(new ZipEntry(item.getKey()));
                output.write(data);
                output.closeEntry();
            }
        } catch (IOException | RuntimeException error) {
            // Any failure, including runtime ones, removes the partial staging archive before
            // rethrowing.
            staging.delete();
            throw error;
        }
        if (!staging.renameTo(target)) {
            staging.delete();
            throw new IOException("Diagnostic export commit failed");
        }
        // Keep only the eight newest exports.
        File[] exports = directory.listFiles((file, name) -> name.matches("mk-diag-[0-9a-f-]{36}\\.zip"));
        if (exports != null) {
            // Sorted newest first, so indexes 8 and up are deleted; target is skipped in case
            // equal timestamps put it late.
            Arrays.sort(exports, Comparator.comparingLong(File::lastModified).reversed());
            for (int index = 8; index < exports.length; index++) if (!exports[index].equals(target)) exports[index].delete();
        }
        return target;
    }

    /**
     * Code 0 maps to UNKNOWN, and any code outside 0 to 17 maps to UNRECOGNIZED.
     */
    static String reason(int value) {
        switch (value) {
            case 1: return "EXIT_SELF";
            case 2: return "SIGNALED";
            case 3: return "LOW_MEMORY";
            case 4: return "JAVA_CRASH";
            case 5: return "NATIVE_CRASH";
            case 6: return "ANR";
            case 7: return "INITIALIZATION_FAILURE";
            case 8: return "PERMISSION_CHANGE";
            case 9: return "EXCESSIVE_RESOURCE_USAGE";
            case 10: return "USER_REQUESTED";
            case 11: return "USER_STOPPED";
            case 12: return "DEPENDENCY_DIED";
            case 13: return "OTHER";
            case 14: return "FREEZER";
            case 15: return "PACKAGE_STATE_CHANGE";
            case 16: return "PACKAGE_UPDATED";
            case 17: return "MEMORY_LIMITER";
            case 0: return "UNKNOWN";
            default: return "UNRECOGNIZED";
        }
    }
}
