/*
 * Declares the operations for opening a Matter device to another fabric and managing its fabrics.
 * These cover getting an enhanced-commissioning passcode, sending the window-opening command to
 * get QR and manual codes, and reading and removing fabrics. Every result arrives through a
 * callback, except generateQrCodeStr and checkPipelineAvailable, which return directly. The nested
 * MultipleFabricPasscode carries the window values from getMultipleFabricPasscode into
 * generateQrCodeStr and the first sendEnhancedCommissioningCommand overload.
 */
package com.calverex.smart.sdk.api;

import com.calverex.smart.sdk.bean.OperationalFabricInfo;
import com.calverex.smart.sdk.bean.ThingMatterAttributeBasicInfo;

import java.util.List;

/**
 * Sharing a Matter device with another home or ecosystem (another fabric).
 */
public interface IThingMatterMultipleFabricDevice {

    void getMultipleFabricPasscode(IThingDataCallback<MultipleFabricPasscode> callback);

    /**
     * Same callback and result type as getMultipleFabricPasscode; this variant is the one to call
     * when a freshly fetched passcode is wanted.
     */
    void getMultipleFabricPasscodeForceRefresh(IThingDataCallback<MultipleFabricPasscode> callback);

    /**
     * Synchronous: it builds the QR string from the passcode values alone, with no callback.
     */
    String generateQrCodeStr(MultipleFabricPasscode passcode);

    void getWifiDeviceSsid(IThingDataCallback<String> callback);

    void queryAttributeBasicInfo(IThingDataCallback<ThingMatterAttributeBasicInfo> callback);

    void revokeCommissioningCommand(IThingDataCallback<Void> callback);

    /**
     * Both fabric reads return a count as an Integer: the fabrics the device supports, and the
     * fabrics already commissioned.
     */
    void readSupportedFabrics(IThingDataCallback<Integer> callback);

    void readCommissionedFabrics(IThingDataCallback<Integer> callback);

    void readAccessControlSubjects(IThingDataCallback<List<Long>> callback);

    /**
     * Takes an already fetched passcode and answers through a plain data callback with the QR and
     * manual codes.
     */
    void sendEnhancedCommissioningCommand(MultipleFabricPasscode passcode, IThingDataCallback<SetupCodePayload> callback);

    /**
     * Takes a refresh flag instead of a passcode and answers through IThingMultipleFabricCallback,
     * which can also report a Wi-Fi SSID before the codes.
     */
    void sendEnhancedCommissioningCommand(boolean forceRefresh, IThingMultipleFabricCallback callback);

    void readFabrics(IThingDataCallback<List<OperationalFabricInfo>> callback);

    /**
     * The index to pass is the fabricIndex of an OperationalFabricInfo returned by readFabrics.
     */
    void removeFabric(Integer fabricIndex, IThingDataCallback<Integer> callback);

    boolean checkPipelineAvailable();

    /**
     * The values of an enhanced commissioning window: setup passcode and discriminator, window
     * duration (s) and PBKDF iterations, and the device's vendor, product and payload version.
     */
    class MultipleFabricPasscode {
        public int vendorId;
        public int pid;
        public int version;
        public long passcode;
        public int discriminator;
        public int duration;
        public long iteration;

        @Override
        public String toString() {
            // Leaves out passcode, iteration and version, so logging one does not print the setup
            // passcode.
            return "MultipleFabricPasscode{vendorId=" + vendorId + ", pid=" + pid + ", discriminator=" + discriminator
                    + ", duration=" + duration + '}';
        }
    }

    class SetupCodePayload {
        /**
         * Two encodings of the same setup code: a QR string and the manual pairing digits.
         */
        public String qrCode;
        public String manualPairingCode;

        public SetupCodePayload() {
        }

        public SetupCodePayload(String qrCode, String manualPairingCode) {
            this.qrCode = qrCode;
            this.manualPairingCode = manualPairingCode;
        }
    }
}
