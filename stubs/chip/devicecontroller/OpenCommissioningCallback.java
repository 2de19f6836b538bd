/*
 * Stand-in for the Matter controller library's commissioning-window callback (not served).
 */
package chip.devicecontroller;

public interface OpenCommissioningCallback {
    void onSuccess(long deviceId, String manualPairingCode, String qrCode);

    void onError(int status, long deviceId);
}
