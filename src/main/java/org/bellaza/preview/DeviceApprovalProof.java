/*
 * Builds and checks the inputs for operator approval of a device. message lays out the bytes to be
 * signed: the 30-byte domain string, a 32-byte account, a positive request number as a
 * little-endian int and a challenge of 64 to 128 bytes. code gives a 64-character uppercase hex
 * SHA-256 of a challenge. validateReceipt runs the general receipt checks, then also requires
 * variant 1 and a lifetime of at most 5 * 60 = 300. Required carries an approval code and a reason
 * alongside a fixed message.
 */
package org.bellaza.preview;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;

final class DeviceApprovalProof {
    /**
     * The trailing NUL is part of the domain, which makes it 30 bytes long.
     */
    private static final byte[] DOMAIN = "MobileKO-operator-approval-v1\0".getBytes(StandardCharsets.US_ASCII);

    static byte[] message(byte[] account, int request, byte[] challenge)
            throws GeneralSecurityException {
        if (account == null || account.length != 32 || request <= 0 || challenge == null
                || challenge.length < 64 || challenge.length > 128)
            throw new GeneralSecurityException("Invalid device approval request");
        // Example: a 64-byte challenge gives a 30 + 32 + 4 + 64 = 130-byte message.
        return ByteBuffer.allocate(DOMAIN.length + 32 + 4 + challenge.length)
                .order(ByteOrder.LITTLE_ENDIAN).put(DOMAIN).put(account).putInt(request)
                .put(challenge).array();
    }

    /**
     * Splits each digest byte into two nibbles and writes them high first; the result is always 64
     * characters.
     */
    static String code(byte[] challenge) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(challenge);
        StringBuilder out = new StringBuilder(hash.length * 2);
        for (byte value : hash)
            out.append("0123456789ABCDEF".charAt((value & 0xff) >>> 4))
                    .append("0123456789ABCDEF".charAt(value & 0x0f));
        return out.toString();
    }

    static long validateReceipt(byte[] receipt, PublicKey service, PublicKey device,
                                int build, long now) throws GeneralSecurityException {
        long expires = DeviceAdmissionReceipt.validate(receipt, service, device, build, now);
        ByteBuffer buffer = ByteBuffer.wrap(receipt).order(ByteOrder.LITTLE_ENDIAN);
        // Byte 44 is the variant, and the two longs at 32 and 24 are expiry and not-before; this
        // narrows the 1800 the general check allows down to 300.
        if (receipt[44] != 1 || buffer.getLong(32) - buffer.getLong(24) > 5L * 60L)
            throw new GeneralSecurityException("Invalid operator approval");
        return expires;
    }

    /**
     * Thrown as a GeneralSecurityException, so DeviceAdmissionFailure.retryable treats it as a
     * denial.
     */
    static final class Required extends GeneralSecurityException {
        final String code;
        final String reason;

        Required(String approvalCode, String reason) {
            super("Device not approved. Please send the approval code to support.");
            this.code = approvalCode;
            this.reason = reason;
        }
    }
}
