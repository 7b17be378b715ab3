/*
 * Where NpcCatalog reads its JSON documents from: the app's game data through PatchAssets.
 * A document that cannot be read or parsed stops the catalog with an unchecked exception.
 */
package org.bellaza.preview;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class NpcUiSource {
    final Context context;

    NpcUiSource(Context context) { this.context = context; }

    JSONObject json(String path) {
        try (InputStream input = PatchAssets.open(context, path)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException ex) {
            throw new IllegalStateException("NPC data: " + path, ex);
        }
    }
}
