/*
 * Decides from build identity strings and native probe bits whether the device is an emulator.
 * evaluate folds brand, model, product and hardware into one lowercase space-separated string and
 * looks for a known name. It returns emulator=true only when a name or the EMULATOR_VENDOR bit is
 * backed by a platform signal: a matching hardware token, or any of the QEMU, X86, NATIVE_BRIDGE
 * or EMULATOR_DEVICE bits. A name alone gives false, with a reason that names it.
 */
package org.bellaza.preview;

import java.util.Locale;

/** Yalnız isim okumayan; güçlü native/x86 ve jenerik platform kokusu olmadan hiçbir şey söylemez. */
final class EmulatorSignals {
    static final class Verdict {
        final boolean emulator; final int nativeBits; final String reason;
        Verdict(boolean emulator, int nativeBits, String reason) {
            this.emulator = emulator; this.nativeBits = nativeBits; this.reason = reason;
        }
    }

    /**
     * Bit flags combined into the nativeBits argument, which evaluate copies unchanged into the
     * Verdict.
     */
    static final int QEMU = 1 << 0, EMULATOR_DEVICE = 1 << 1, EMULATOR_VENDOR = 1 << 2,
            X86 = 1 << 3, NATIVE_BRIDGE = 1 << 4;

    static final String[] NAMES = { "bluestacks", "msi app player", "ldplayer", "leidian", "nox",
            "memu", "microvirt", "mumu", "netease", "gameloop", "tencent", "genymotion", "vbox86",
            "goldfish", "ranchu", "sdk gphone", "android sdk built for", "subsystem for android",
            "hpe device", "koplayer", "droid4x", "andy", "smartgaga" };

    static Verdict evaluate(String brand, String model, String product, String hardware, int nativeBits) {
        // The space padding lets the leading-space checks in named match at the start of any word,
        // e.g. "nox" matches "nox player" but not "phenox".
        String text = " " + words(brand) + " " + words(model) + " " + words(product) + " " +
                words(hardware) + " ";
        String name = named(text);
        boolean vendor = (nativeBits & EMULATOR_VENDOR) != 0;
        boolean generic = has(" " + words(hardware) + " ", " ranchu", " goldfish", " vbox86",
                " android x86") || (nativeBits & (QEMU | X86 | NATIVE_BRIDGE | EMULATOR_DEVICE)) != 0;
        if ((name != null || vendor) && generic) {
            return new Verdict(true, nativeBits, "named-emulator:" + (name != null ? name : "vendor-files"));
        }
        return new Verdict(false, nativeBits,
                name != null ? "name-without-emulator-platform:" + name : "no-known-emulator");
    }

    static String named(String text) {
        // The first match in NAMES order wins, and matching is by word prefix, so a candidate also
        // matches longer words that begin with it.
        for (String candidate : NAMES) if (text.contains(" " + candidate)) return candidate;
        return null;
    }

    private static String words(String value) {
        // Null becomes empty; e.g. "SDK_gphone-x86" becomes "sdk gphone x86".
        return value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
    }

    private static boolean has(String text, String... values) {
        for (String value : values) if (text.contains(value)) return true;
        return false;
    }
}
