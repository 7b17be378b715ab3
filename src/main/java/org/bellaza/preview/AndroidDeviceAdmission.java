/*
 * Device admission on Android. approvalCode is the code of the device approval in progress, the
 * one support is sent (see DeviceApprovalProof.Required), and empty when none is. Admission is off
 * in this build (DeviceAdmissionBuild.ENFORCE is false) and nothing starts an approval, so it stays
 * empty.
 */
package org.bellaza.preview;

final class AndroidDeviceAdmission {
    private static volatile String approval = "";

    static String approvalCode() { return approval; }
}
