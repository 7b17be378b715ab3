/*
 * Checks and uses a 173-byte signed device approval receipt. The little-endian layout is: an
 * 8-byte magic and a 16-byte audience, then not-before and expiry longs at offsets 24 and 32, a
 * build int at 40 and a variant byte at 44. The 64-byte device public key point sits at 45, and a
 * 64-byte service signature at 109 covers the first 109 bytes. validate checks each field in turn
 * and returns the expiry. proof signs a server challenge together with the receipt using the
 * device private key, and appends that signature to a copy of the receipt.
 */
package org.bellaza.preview;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

final class DeviceAdmissionReceipt {
    /**
     * BYTES is PAYLOAD plus a 64-byte signature.
     */
    static final int BYTES = 173;
    static final int PAYLOAD = 109;
    static final byte[] AUDIENCE = "MobileKOAndroid1".getBytes(StandardCharsets.US_ASCII);
    static final byte[] PROOF_DOMAIN = {
            75, 79, 65, 68, 45, 112, 114, 111, 111, 102, 45, 118, 49, 0, 0, 0
    };

    static long validate(byte[] receipt, PublicKey serviceKey, PublicKey deviceKey,
                         int expectedBuild, long now) throws GeneralSecurityException {
        // The exact length lets the fixed offsets below be read without bounds errors.
        if (receipt == null || receipt.length != BYTES)
            throw new GeneralSecurityException("Invalid device approval");
        ByteBuffer input = ByteBuffer.wrap(receipt).order(ByteOrder.LITTLE_ENDIAN);
        byte[] magic = new byte[8];
        byte[] audience = new byte[16];
        input.get(magic);
        input.get(audience);
        if (!Arrays.equals(magic, "KOAD0001".getBytes(StandardCharsets.US_ASCII))
                || !Arrays.equals(audience, AUDIENCE))
            throw new GeneralSecurityException("Device approval belongs to another service");
        // Times are compared with now in the same units. Not-before may sit up to 60 ahead of now,
        // expiry must be after both now and not-before, and the lifetime may be at most 30 * 60 =
        // 1800 for variant 1 or 90 * 60 = 5400 for variant 2.
        long notBefore = input.getLong();
        long expires = input.getLong();
        int build = input.getInt();
        int variant = input.get() & 0xff;
        if ((variant != 1 && variant != 2) || notBefore < 0 || expires < 0
                || notBefore > now + 60 || expires <= now || expires <= notBefore
                || expires - notBefore > (variant == 2 ? 90L * 60L : 30L * 60L)
                || build != expectedBuild)
            throw new GeneralSecurityException("Device approval expired or does not match this build");
        if (!(deviceKey instanceof ECPublicKey))
            throw new GeneralSecurityException("Unsupported device key");
        ECPublicKey key = (ECPublicKey) deviceKey;
        if (key.getParams().getCurve().getField().getFieldSize() != 256)
            throw new GeneralSecurityException("Unsupported device key");
        // Rebuilds the 64-byte X || Y point of a 256-bit curve key from its two 32-byte
        // coordinates and compares it in constant time with the bytes stored at 45.
        byte[] point = new byte[64];
        System.arraycopy(EcdsaWire.coordinate(key.getW().getAffineX()), 0, point, 0, 32);
        System.arraycopy(EcdsaWire.coordinate(key.getW().getAffineY()), 0, point, 32, 32);
        if (!MessageDigest.isEqual(point, Arrays.copyOfRange(receipt, 45, 109)))
            throw new GeneralSecurityException("Device approval key mismatch");
        // The signature is checked last, over bytes 0 to 108, after the signature bytes are passed
        // through EcdsaWire.der.
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(serviceKey);
        verifier.update(receipt, 0, PAYLOAD);
        if (!verifier.verify(EcdsaWire.der(Arrays.copyOfRange(receipt, PAYLOAD, BYTES))))
            throw new GeneralSecurityException("Invalid approval signature");
        return expires;
    }

    /**
     * Requires a 32-byte challenge and a full-length receipt. The domain bytes, challenge and
     * receipt are signed in that order, so the verifier must hash them in the same order.
     */
    static byte[] proof(byte[] receipt, byte[] challenge, PrivateKey deviceKey)
            throws GeneralSecurityException {
        if (challenge == null || challenge.length != 32 || receipt == null || receipt.length != BYTES)
            throw new GeneralSecurityException("Invalid session challenge");
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(deviceKey);
        signer.update(PROOF_DOMAIN);
        signer.update(challenge);
        signer.update(receipt);
        // Output is 237 bytes: the receipt, followed by the 64 bytes EcdsaWire.raw gives for the
        // device signature.
        byte[] proof = new byte[BYTES + 64];
        System.arraycopy(receipt, 0, proof, 0, BYTES);
        System.arraycopy(EcdsaWire.raw(signer.sign()), 0, proof, BYTES, 64);
        return proof;
    }
}
