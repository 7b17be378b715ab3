/*
 * The preview overlay of the shared UiStudio. A studio tool may drop edited files into
 * files/ui-preview of the app: files.json maps asset paths (layouts, texts, textures) to names
 * under blobs/. Each watch checks whether files.json changed since the last look; if so it builds
 * a preview candidate from it, puts the candidate's screens into the screens already loaded (the
 * Screen objects stay, so holders see the new content), drops the cached textures, points the
 * shared instance at the overlay, bumps its revision and redraws every watched view. A broken
 * overlay is refused and changes nothing.
 */
package org.bellaza.preview;

import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

final class UiStudioPreview {
    final UiStudio ui;
    /**
     * Weakly held, so a watched view that is gone drops out.
     */
    final Set<View> views = Collections.newSetFromMap(new WeakHashMap<>());
    long seen;

    UiStudioPreview(UiStudio ui) { this.ui = ui; }

    void watch(View view) {
        synchronized (views) { views.add(view); }
        refresh();
    }

    void refresh() {
        File root = new File(ui.context.getFilesDir(), "ui-preview");
        File map = new File(root, "files.json");
        if (!map.isFile() || map.lastModified() == seen) return;
        seen = map.lastModified();
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (FileInputStream input = new FileInputStream(map)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = input.read(buffer)) > 0; ) raw.write(buffer, 0, n);
            }
            JSONObject files = new JSONObject(raw.toString("UTF-8"));
            UiStudio candidate = UiStudio.previewCandidate(ui.context, root, files);
            synchronized (ui) {
                // Every screen is built first, so one broken screen leaves all of them as they were.
                Map<String, UiStudio.Screen> next = new HashMap<>();
                for (String id : ui.screens.keySet()) next.put(id, candidate.screen(id));
                for (Map.Entry<String, UiStudio.Screen> entry : next.entrySet()) ui.screens.get(entry.getKey()).replace(entry.getValue());
                ui.textures.clear();
                ui.previewRoot = root;
                ui.previewFiles = files;
                ui.revision++;
            }
        } catch (Exception e) {
            Log.w("OpenKO", "UI preview refused", e);
            return;
        }
        synchronized (views) { for (View view : new ArrayList<>(views)) view.postInvalidate(); }
    }
}
