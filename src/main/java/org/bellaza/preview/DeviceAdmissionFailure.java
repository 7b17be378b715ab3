/*
 * Sorts device admission failures into retryable transport errors and final denials, and turns a
 * failure into a status and message pair for display.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLPeerUnverifiedException;

final class DeviceAdmissionFailure {
    static boolean retryable(Throwable failure) {
        boolean transport = false;
        // Follows the cause chain at most 16 levels deep. A security or peer-verification error at
        // any depth denies, even if an IOException was seen above it.
        for (int i = 0; failure != null && i < 16; i++, failure = failure.getCause()) {
            if (failure instanceof GeneralSecurityException
                    || failure instanceof SSLPeerUnverifiedException) return false;
            if (failure instanceof IOException) transport = true;
        }
        return transport;
    }

    static String[] result(Exception failure) {
        boolean retry = retryable(failure);
        // Returns two strings, "retry" or "denied" first and the message second; a null message is
        // replaced by a generic one.
        String message = retry
                ? "Device verification is temporarily unavailable. Reconnecting…"
                : failure.getMessage();
        return new String[]{
                retry ? "retry" : "denied",
                message == null ? "Device verification failed. Please try again." : message
        };
    }
}
