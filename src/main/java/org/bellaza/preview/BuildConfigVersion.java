/*
 * The installed build's version name (the manifest's versionName), as the crash hook and reports
 * name the build. Empty when the package manager cannot say.
 */
package org.bellaza.preview;

import android.content.Context;

final class BuildConfigVersion {
    static String name(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception unavailable) {
            return "";
        }
    }
}
