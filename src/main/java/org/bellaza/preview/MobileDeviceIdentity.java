/*
 * A stable identity for this install: 40 lower-case hex characters drawn once from SecureRandom
 * and kept in private preferences, so every session of the install reports the same id. Clearing
 * the app's data makes a new one.
 */
package org.bellaza.preview;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

final class MobileDeviceIdentity {
    static synchronized String get(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device-identity", Context.MODE_PRIVATE);
        String id = prefs.getString("id", "");
        if (id.length() == 40) return id;
        byte[] random = new byte[20];
        new SecureRandom().nextBytes(random);
        StringBuilder hex = new StringBuilder(40);
        for (byte b : random) hex.append(String.format("%02x", b & 0xff));
        id = hex.toString();
        prefs.edit().putString("id", id).commit();
        return id;
    }

    private MobileDeviceIdentity() {}
}
