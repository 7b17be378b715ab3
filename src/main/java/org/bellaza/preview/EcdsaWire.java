/*
 * Converts P-256 ECDSA signatures between the DER SEQUENCE of two INTEGERs and the fixed 64-byte r
 * then s form, and pads a non-negative BigInteger coordinate to 32 unsigned bytes. raw validates
 * strictly and rejects any encoding that is not minimal, while der always writes the minimal form,
 * so der(raw(x)) returns x for canonical input.
 */
package org.bellaza.preview;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

final class EcdsaWire {
    static byte[] raw(byte[] der) {
        // Only short-form lengths are accepted: with at most 72 bytes the body is under 128, so
        // der[1] is the whole body length.
        if (der == null || der.length < 8 || der.length > 72 || der[0] != 0x30 ||
                (der[1] & 0xff) != der.length - 2) throw new IllegalArgumentException("Invalid P-256 signature");
        byte[] raw = new byte[64]; int at = 2;
        for (int part = 0; part < 2; part++) {
            if (at + 2 > der.length || der[at++] != 2) throw new IllegalArgumentException("Invalid signature integer");
            // A set high bit on the first content byte would make the INTEGER negative, so it is
            // rejected.
            int size = der[at++] & 0xff; if (size < 1 || size > 33 || at + size > der.length ||
                    (der[at] & 0x80) != 0) throw new IllegalArgumentException("Invalid signature width");
            // A leading zero is allowed only when the next byte has its high bit set.
            if (size > 1 && der[at] == 0 && (der[at + 1] & 0x80) == 0)
                throw new IllegalArgumentException("Noncanonical signature");
            int offset = der[at] == 0 ? 1 : 0; int width = size - offset;
            if (width > 32) throw new IllegalArgumentException("Invalid signature width");
            // Right-aligns each value in its 32-byte half, e.g. a 31-byte r lands in raw[1..31]
            // and raw[0] stays 0.
            System.arraycopy(der, at + offset, raw, part * 32 + 32 - width, width); at += size;
        }
        if (at != der.length) throw new IllegalArgumentException("Trailing signature data");
        return raw;
    }

    static byte[] der(byte[] raw) {
        if (raw == null || raw.length != 64) throw new IllegalArgumentException("Invalid signature width");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int part = 0; part < 2; part++) {
            int start = part * 32, end = start + 32;
            while (start < end - 1 && raw[start] == 0) start++;
            // A set top bit gets a 0x00 prefix so the INTEGER stays positive.
            boolean sign = (raw[start] & 0x80) != 0;
            body.write(2); body.write(end - start + (sign ? 1 : 0));
            if (sign) body.write(0);
            body.write(raw, start, end - start);
        }
        byte[] content = body.toByteArray(), der = new byte[content.length + 2];
        der[0] = 0x30; der[1] = (byte) content.length;
        System.arraycopy(content, 0, der, 2, content.length);
        return der;
    }

    static byte[] coordinate(BigInteger value) {
        byte[] encoded = value.toByteArray(), out = new byte[32];
        // toByteArray adds a sign byte for values whose top bit is set, giving 33 bytes; that byte
        // is dropped, and shorter values are left-padded with zeros.
        int offset = encoded.length == 33 && encoded[0] == 0 ? 1 : 0;
        if (encoded.length - offset > 32 || value.signum() < 0)
            throw new IllegalArgumentException("Invalid coordinate");
        System.arraycopy(encoded, offset, out, 32 - (encoded.length - offset), encoded.length - offset);
        return out;
    }
}
