/*
 * Turns names and texts received from the server into the text shown to the player. The reader
 * keeps each received byte as one ISO-8859-1 char; the server's text is windows-1254, the same
 * encoding GameLog uses for outgoing chat, so the bytes are decoded again in that encoding.
 */
package org.bellaza.preview;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

final class WireNames {
    private static final Charset TEXT = Charset.forName("windows-1254");

    private WireNames() {}

    /**
     * null gives "". A string holding a char above 0xFF did not come from the reader's bytes and
     * is returned as it is. Example: the bytes "Y" 0xFD "lmaz" read as "Yýlmaz" become "Yılmaz".
     */
    static String display(String wire) {
        if (wire == null) return "";
        for (int i = 0; i < wire.length(); i++) if (wire.charAt(i) > 0xFF) return wire;
        return new String(wire.getBytes(StandardCharsets.ISO_8859_1), TEXT);
    }
}
