/*
 * Stand-in for PatchAssets' two natives in the library openko_preview, which is not rebuilt:
 * readBundled reads the plain copy of a file from the AssetManager (the files under
 * src/main/assets), and canRead allows every path. No decoding is done.
 */
package org.bellaza.preview.stubs;

import android.content.res.AssetManager;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.bellaza.preview.PatchAssets", isInAndroidSdk = false)
public class ShadowPatchAssets {
  @Implementation
  protected static byte[] readBundled(AssetManager manager, String path, String patchRoot)
      throws IOException {
    try (InputStream in = manager.open(path)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[16384];
      for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
      return out.toByteArray();
    }
  }

  @Implementation
  protected static boolean canRead(String path) { return true; }
}
