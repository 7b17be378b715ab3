package org.bellaza.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

/** The emulator decision and the root decision, the latter against a substitute probe. */
public class DeviceSignalsTest {
  @Test
  public void emulatorNeedsANameOrVendorFilesBackedByAPlatformSignal() {
    EmulatorSignals.Verdict studio = EmulatorSignals.evaluate("google", "sdk_gphone64_x86_64", "sdk_gphone64_x86_64", "ranchu", 0);
    assertTrue(studio.emulator);
    assertEquals("named-emulator:ranchu", studio.reason);

    EmulatorSignals.Verdict nameOnly = EmulatorSignals.evaluate("Nox", "SM-G988N", "z3q", "qcom", 0);
    assertFalse(nameOnly.emulator);
    assertEquals("name-without-emulator-platform:nox", nameOnly.reason);

    // Names match at word starts only: "phenox" is not "nox".
    assertEquals("no-known-emulator", EmulatorSignals.evaluate("samsung", "Phenox", "z3q", "qcom", EmulatorSignals.X86).reason);

    int bits = EmulatorSignals.EMULATOR_VENDOR | EmulatorSignals.NATIVE_BRIDGE;
    EmulatorSignals.Verdict vendor = EmulatorSignals.evaluate("samsung", "SM-G988N", "z3q", "qcom", bits);
    assertTrue(vendor.emulator);
    assertEquals("named-emulator:vendor-files", vendor.reason);
    assertEquals(bits, vendor.nativeBits);
  }

  /** uid < 0 throws; one su path answers with the given stat and bytes; mounts null throws. */
  private static RootSignals.Probe probe(int uid, String su, int mode, String content, String mounts) {
    return new RootSignals.Probe() {
      public int effectiveUid() {
        if (uid < 0) throw new SecurityException();
        return uid;
      }

      public RootSignals.Stat stat(String path) throws Exception {
        if (!path.equals(su)) throw new FileNotFoundException(path);
        return new RootSignals.Stat(true, true, 0, mode);
      }

      public byte[] read(String path, int limit) throws Exception {
        String text = path.equals(su) ? content : path.equals("/proc/self/mountinfo") ? mounts : null;
        if (text == null) throw new FileNotFoundException(path);
        return text.getBytes(StandardCharsets.ISO_8859_1);
      }
    };
  }

  private static String reason(RootSignals.Probe probe) {
    RootSignals.Verdict verdict = RootSignals.evaluate(probe);
    assertEquals(!verdict.reason.equals("no-positive-root-evidence"), verdict.rooted);
    return verdict.reason;
  }

  @Test
  public void rootDecisionTakesTheFirstCheckThatFires() {
    String magiskMount = "36 35 98:0 /adb/modules /data/adb/modules rw,relatime shared:1 - ext4 /dev/block/dm-0 rw";
    assertEquals("effective-uid-root", reason(probe(0, "/system/xbin/su", 04755, "", magiskMount + "\n")));
    assertEquals("setuid-root-su", reason(probe(10123, "/system/xbin/su", 04755, "", null)));
    assertEquals("root-framework-su", reason(probe(10123, "/sbin/su", 0755, "\u007fELF..MagiskSU..", null)));
    // A script su is not scanned; the mount table then decides.
    assertEquals("active-root-framework-mount", reason(probe(10123, "/sbin/su", 0755, "#!MagiskSU", magiskMount + "\n")));
    // A last line without a newline may be cut short, so it is not checked.
    assertEquals("no-positive-root-evidence", reason(probe(10123, "/sbin/su", 0755, "#!MagiskSU", magiskMount)));
    assertEquals("no-positive-root-evidence", reason(probe(-1, "none", 0, "", null)));
  }
}
