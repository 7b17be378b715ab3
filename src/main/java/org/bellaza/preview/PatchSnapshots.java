/*
 * Picks snapshot directories under a patch home and returns their paths as one newline-separated
 * string. Both public entry points share one scan: roots filters the child directories of the home
 * by name and version, and copyRoots also accepts directories that have no "complete" marker file.
 */
package org.bellaza.preview;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

final class PatchSnapshots {
    static File home(File root, boolean full) { return new File(root, full ? "mobile-patches-full" : "mobile-patches"); }
    static String roots(File home, int version) throws IOException { return roots(home, version, false); }
    static String copyRoots(File home, int version) throws IOException { return roots(home, version, true); }

    private static String roots(File home, int version, boolean copyReady) throws IOException {
        // A home that is missing or unreadable gives null here, which yields an empty result
        // rather than an exception.
        File[] children = home.getCanonicalFile().listFiles();
        if (children == null) return "";
        ArrayList<File> roots = new ArrayList<>();
        for (File child : children) {
            String name = child.getName();
            int split = name.indexOf('-');
            // A name must be two positive numbers without leading zeros, joined by a dash, with
            // the first not above version; symlinked entries and plain files are skipped, since a
            // link's absolute path differs from its canonical path.
            if (!name.matches("[1-9][0-9]{0,9}-[1-9][0-9]{0,9}") ||
                Long.parseLong(name.substring(0, split)) > version || !child.getAbsoluteFile().equals(child.getCanonicalFile()) || !child.isDirectory()) continue;
            File ready = new File(child, "complete");
            if (copyReady || ready.isFile() && ready.getAbsoluteFile().equals(ready.getCanonicalFile())) roots.add(child);
        }
        // Newest first: sorted descending by the first number, then by the second, so with version
        // 5 the names "3-7", "5-2", "6-1" and "5-9" become 5-9, 5-2, 3-7.
        roots.sort((a, b) -> {
            String[] x = a.getName().split("-"), y = b.getName().split("-");
            int high = Long.compare(Long.parseLong(y[0]), Long.parseLong(x[0]));
            return high == 0 ? Long.compare(Long.parseLong(y[1]), Long.parseLong(x[1])) : high;
        });
        StringBuilder selected = new StringBuilder();
        // At most eight paths are returned, with backslashes turned into forward slashes.
        for (int i = 0; i < Math.min(8, roots.size()); i++) {
            if (selected.length() != 0) selected.append('\n');
            selected.append(roots.get(i).getAbsolutePath().replace('\\', '/'));
        }
        return selected.toString();
    }
}
