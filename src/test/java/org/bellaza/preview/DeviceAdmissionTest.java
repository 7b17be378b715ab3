/*
 * Builds device approval receipts byte by byte with fresh P-256 keys and checks
 * DeviceAdmissionReceipt, DeviceApprovalProof, DeviceAdmissionFailure and EcdsaWire against them.
 * The receipt helper signs its own 109-byte body, so validation, expiry, forged signatures and the
 * challenge proof are all tested with known keys and times. The DER cases pin the exact encoding
 * of raw r and s and the refusal of padded or negative integers.
 */
package org.bellaza.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import org.junit.Test;

/** Device approval receipts, their challenge proof, operator approval and the ECDSA wire forms. */
public class DeviceAdmissionTest {
  /**
   * Fixed current time passed to every validation, so window checks are predictable.
   */
  private static final long NOW = 1_700_000_000L;
  private static final int BUILD = 42;
  /**
   * A new service and device key pair per test instance; the service key signs receipts and the
   * device key is both embedded in them and used for proofs.
   */
  private final KeyPair service = pair(), device = pair();

  private static KeyPair pair() {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
      generator.initialize(new ECGenParameterSpec("secp256r1"));
      return generator.generateKeyPair();
    } catch (GeneralSecurityException e) { throw new AssertionError(e); }
  }

  /**
   * Right-aligns a big-endian value in 32 bytes: a 33-byte toByteArray result with a leading sign
   * byte loses that byte, and a 31-byte one gains one leading zero.
   */
  private static byte[] fixed32(BigInteger value) {
    byte[] bytes = value.toByteArray(), out = new byte[32];
    int n = Math.min(bytes.length, 32);
    System.arraycopy(bytes, bytes.length - n, out, 32 - n, n);
    return out;
  }

  /** Lays the receipt out as the class comment gives it; the signer writes raw r || s. */
  private byte[] receipt(KeyPair signer, long notBefore, long expires) throws Exception {
    ECPublicKey key = (ECPublicKey) device.getPublic();
    ByteBuffer out = ByteBuffer.allocate(173).order(ByteOrder.LITTLE_ENDIAN)
        .put("KOAD0001".getBytes(StandardCharsets.US_ASCII)).put("MobileKOAndroid1".getBytes(StandardCharsets.US_ASCII))
        .putLong(notBefore).putLong(expires).putInt(BUILD).put((byte) 1)
        .put(fixed32(key.getW().getAffineX())).put(fixed32(key.getW().getAffineY()));
    Signature sign = Signature.getInstance("SHA256withECDSAinP1363Format");
    sign.initSign(signer.getPrivate());
    sign.update(out.array(), 0, 109);
    return out.put(sign.sign()).array();
  }

  @Test
  public void validReceiptGivesExpiryAndChallengeProof() throws Exception {
    byte[] receipt = receipt(service, NOW - 10, NOW + 290);
    // A window from NOW - 10 to NOW + 290 covers NOW, so validate returns the expiry.
    assertEquals(NOW + 290, DeviceAdmissionReceipt.validate(receipt, service.getPublic(), device.getPublic(), BUILD, NOW));

    byte[] challenge = new byte[32];
    Arrays.fill(challenge, (byte) 7);
    byte[] proof = DeviceAdmissionReceipt.proof(receipt, challenge, device.getPrivate());
    // The proof is the receipt unchanged followed by a 64-byte device signature: 173 + 64 = 237.
    assertEquals(237, proof.length);
    assertArrayEquals(receipt, Arrays.copyOf(proof, 173));
    Signature verify = Signature.getInstance("SHA256withECDSAinP1363Format");
    verify.initVerify(device.getPublic());
    // The signed data is a 16-byte ASCII label padded with NUL bytes, then the challenge, then the
    // receipt.
    verify.update("KOAD-proof-v1\0\0\0".getBytes(StandardCharsets.US_ASCII));
    verify.update(challenge);
    verify.update(receipt);
    assertTrue(verify.verify(Arrays.copyOfRange(proof, 173, 237)));
  }

  @Test
  public void expiredOrWronglySignedReceiptIsDenied() throws Exception {
    GeneralSecurityException expired = assertThrows(GeneralSecurityException.class, () ->
        DeviceAdmissionReceipt.validate(receipt(service, NOW - 300, NOW), service.getPublic(), device.getPublic(), BUILD, NOW));
    assertEquals("Device approval expired or does not match this build", expired.getMessage());
    GeneralSecurityException forged = assertThrows(GeneralSecurityException.class, () ->
        DeviceAdmissionReceipt.validate(receipt(pair(), NOW, NOW + 60), service.getPublic(), device.getPublic(), BUILD, NOW));
    assertEquals("Invalid approval signature", forged.getMessage());
    // The failure becomes a two-element result: a status word and the exception message.
    assertArrayEquals(new String[] {"denied", "Invalid approval signature"}, DeviceAdmissionFailure.result(forged));
  }

  @Test
  public void operatorApprovalMessageCodeAndShortReceipt() throws Exception {
    byte[] account = new byte[32], challenge = new byte[64];
    Arrays.fill(account, (byte) 1);
    Arrays.fill(challenge, (byte) 2);
    ByteBuffer message = ByteBuffer.wrap(DeviceApprovalProof.message(account, 7, challenge)).order(ByteOrder.LITTLE_ENDIAN);
    // A 30-byte label plus a 32-byte account ends at 62, where the 4-byte little-endian counter
    // sits; the 64-byte challenge runs from 66, so 130 bytes in all.
    assertEquals(130, message.capacity());
    assertEquals("MobileKO-operator-approval-v1\0", new String(message.array(), 0, 30, StandardCharsets.US_ASCII));
    assertEquals(7, message.getInt(62));
    assertArrayEquals(challenge, Arrays.copyOfRange(message.array(), 66, 130));
    // A counter of 0 is refused.
    assertThrows(GeneralSecurityException.class, () -> DeviceApprovalProof.message(account, 0, challenge));

    assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD",
        DeviceApprovalProof.code("abc".getBytes(StandardCharsets.US_ASCII)));

    assertEquals(NOW + 290, DeviceApprovalProof.validateReceipt(receipt(service, NOW - 10, NOW + 290),
        service.getPublic(), device.getPublic(), BUILD, NOW));
    // The same layout with a 610-unit window is refused here, though the 300-unit window above
    // passes.
    GeneralSecurityException tooLong = assertThrows(GeneralSecurityException.class, () ->
        DeviceApprovalProof.validateReceipt(receipt(service, NOW - 10, NOW + 600), service.getPublic(), device.getPublic(), BUILD, NOW));
    assertEquals("Invalid operator approval", tooLong.getMessage());
  }

  @Test
  public void derIsMinimalAndNonMinimalDerIsRejected() {
    byte[] raw = new byte[64];
    raw[31] = 1;            // r = 1: leading zeros dropped
    raw[32] = (byte) 0x80;  // s has its top bit set: a 0x00 sign byte goes first
    byte[] der = EcdsaWire.der(raw);
    // r encodes as 02 01 01 and s as 02 21 00 plus its 32 bytes, so the sequence body is 3 + 35 =
    // 38 and the whole encoding 40 bytes.
    assertArrayEquals(new byte[] {0x30, 38, 2, 1, 1, 2, 33, 0, (byte) 0x80}, Arrays.copyOf(der, 9));
    assertEquals(40, der.length);
    assertArrayEquals(raw, EcdsaWire.raw(der));

    IllegalArgumentException padded = assertThrows(IllegalArgumentException.class,
        () -> EcdsaWire.raw(new byte[] {0x30, 8, 2, 2, 0, 1, 2, 2, 0, 1}));
    assertEquals("Noncanonical signature", padded.getMessage());
    assertThrows(IllegalArgumentException.class,
        () -> EcdsaWire.raw(new byte[] {0x30, 6, 2, 1, (byte) 0x80, 2, 1, 1}));
  }
}
