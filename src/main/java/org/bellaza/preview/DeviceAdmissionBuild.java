/*
 * Groups the device admission settings as compile-time constants: endpoint, signer digest,
 * certificate and key pins, emulator allow list and enforcement flags.
 */
package org.bellaza.preview;

final class DeviceAdmissionBuild {
    static final String URL = "";
    static final String SIGNER_SHA256 = "625278e96575425d4cd3a83fcf69840f5447b3628b30f4f35efe813bb1a3bcaa";
    static final String TLS_CERT = "";
    static final String ISSUER_SPKI = "";
    static final String[] EMULATOR_ALLOW = new String[0];
    static final boolean ENFORCE = false;
    static final boolean EMULATOR_ONLY = true;
    static final boolean BLOCK_ROOT = false;
}
