/*
 * Drives one pairing on the SDK fabric's controller. startPase registers a fresh Commissioning
 * listener and opens PASE, and the controller then reports PASE completion, commissioning info and
 * commissioning completion to that listener. After commissioning, it opens an operational session
 * and reads the Network Commissioning feature map to classify the device. Every outcome goes to
 * the pair callback that was set last.
 */
package com.calverex.sdk.matterlib;

import chip.devicecontroller.ChipClusters;
import chip.devicecontroller.ChipDeviceController;

import com.calverex.sdk.matter.presenter.MatterNocChainIssuer;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.sdk.api.MatterDevicePairCallback;
import com.calverex.smart.sdk.bean.DiscoveryResult;
import com.calverex.smart.sdk.bean.EstablishResult;
import com.calverex.smart.sdk.bean.PASEParameters;
import com.calverex.smart.sdk.bean.ThreadNetworkScanResult;
import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

/**
 * Runs PASE with the setup passcode, over the BLE connection or the advertised address, then
 * commissions the device into the SDK's fabric under the cloud's node id, with the NOC chain's
 * CASE authenticated tags, and reads which network it is on. A failure is reported with the
 * controller's error number as the code.
 */
public final class PaseSession {
    private static final String TAG = "thing_matter PaseSession";
    /**
     * Feature bits of the Network Commissioning FeatureMap as the Matter specification defines
     * them: bit 0 is Wi-Fi and bit 1 is Thread.
     */
    private static final long WIFI_FEATURE = 0x1;
    private static final long THREAD_FEATURE = 0x2;
    private static final PaseSession INSTANCE = new PaseSession();

    /**
     * Volatile and copied into a local before each null check, so a concurrent setPairCallback
     * cannot turn an already checked callback into null in the middle of a call.
     */
    private volatile MatterDevicePairCallback pairCallback;

    private PaseSession() {
    }

    public static PaseSession getInstance() {
        return INSTANCE;
    }

    public void setPairCallback(MatterDevicePairCallback pairCallback) {
        this.pairCallback = pairCallback;
    }

    public void startPase(PASEParameters parameters) {
        DiscoveryResult result = parameters.getDiscoveryResult();
        MatterSdkManager sdkManager = MatterSdkManager.getInstance();
        ChipDeviceController controller = sdkManager.getDeviceController(MatterSdkManager.SDK_FABRIC_ID);
        // Throws IllegalArgumentException before any listener is set or any connection is started
        // when the cloud's node id is outside the operational range.
        long deviceId = sdkManager.toDeviceNodeId(result.nodeId);
        // The listener is set before PASE starts, so every callback of this attempt reaches the
        // Commissioning bound to this device id and gateway id; a later startPase replaces it.
        controller.setCompletionListener(new Commissioning(controller, deviceId, parameters.getGwId()));
        // A BLE discovery uses the open BLE connection id; any other type uses the mDNS address
        // and port.
        if (result.discoveryType == DiscoveryResult.DiscoveryType.BLE) {
            controller.establishPaseConnection(deviceId, result.bleResult.connId, parameters.getSetupPinCode());
        } else {
            controller.establishPaseConnection(deviceId, result.mdnsResult.ipAddress, result.mdnsResult.port,
                    parameters.getSetupPinCode());
        }
    }

    private void fail(int errorCode, String message) {
        L.w(TAG, message + ": " + errorCode);
        MatterDevicePairCallback callback = pairCallback;
        if (callback != null) {
            // The controller's numeric error becomes the string code; with no callback set, the
            // failure is only logged.
            callback.onError(String.valueOf(errorCode), message);
        }
    }

    private final class Commissioning implements ChipDeviceController.CompletionListener {
        private final ChipDeviceController controller;
        private final long deviceId;
        private final String gwId;

        Commissioning(ChipDeviceController controller, long deviceId, String gwId) {
            this.controller = controller;
            this.deviceId = deviceId;
            this.gwId = gwId;
        }

        @Override
        public void onPairingComplete(int errorCode) {
            if (errorCode != 0) {
                fail(errorCode, "PASE failed");
                return;
            }
            MatterLogger.log(TAG, "PASE established, commissioning");
            // Commissioning continues only after PASE has succeeded, and it passes the NOC chain
            // issuer's CASE authenticated tags for the new node.
            controller.commissionDevice(deviceId, MatterNocChainIssuer.INSTANCE.getCaseAuthenticatedTags());
        }

        @Override
        public void onReadCommissioningInfo(int vendorId, int productId, int discriminator, long passcode) {
            MatterDevicePairCallback callback = pairCallback;
            if (callback != null) {
                // The passcode is narrowed to int; a Matter setup passcode has at most eight
                // decimal digits, so it fits.
                callback.onReadCommissioningInfo(vendorId, productId, discriminator, (int) passcode);
            }
        }

        @Override
        public void onCommissioningComplete(long nodeId, int errorCode) {
            if (errorCode != 0) {
                fail(errorCode, "commissioning failed");
                return;
            }
            // nodeId is the one the controller reports for the commissioned node; the feature map
            // is read on endpoint 0 over a new operational session.
            controller.getConnectedDevicePointer(nodeId, new ChipDeviceController.GetConnectedDeviceCallback() {
                @Override
                public void onDeviceConnected(long devicePointer) {
                    new ChipClusters.NetworkCommissioningCluster(devicePointer, 0)
                            .readFeatureMapAttribute(new ChipClusters.LongAttributeCallback() {
                                @Override
                                public void onSuccess(long featureMap) {
                                    established(featureMap);
                                }

                                @Override
                                public void onError(Exception error) {
                                    fail(ChipDeviceController.ERROR_COMMISSIONING, "read network failed " + error);
                                }
                            });
                }

                @Override
                public void onConnectionFailure(long failedNodeId, Exception error) {
                    fail(ChipDeviceController.ERROR_NOT_CONNECTED, "operational connection failed " + error);
                }
            });
        }

        private void established(long featureMap) {
            EstablishResult establishResult = new EstablishResult();
            // Wi-Fi is tested first, so a feature map of 0x3 counts as Wi-Fi, 0x2 as Thread, and 0
            // or 0x4 as on-network.
            if ((featureMap & WIFI_FEATURE) != 0) {
                establishResult.typeEnum = MatterDeviceTypeEnum.WIFI;
            } else if ((featureMap & THREAD_FEATURE) != 0) {
                establishResult.typeEnum = MatterDeviceTypeEnum.THREAD;
                establishResult.threadNetworkScanResult = new ThreadNetworkScanResult();
                // Only a Thread device carries the gateway id, inside its Thread network scan
                // result.
                establishResult.threadNetworkScanResult.gwId = gwId;
            } else {
                establishResult.typeEnum = MatterDeviceTypeEnum.ON_NETWORK;
            }
            MatterDevicePairCallback callback = pairCallback;
            if (callback != null) {
                callback.matterPairSuccess(establishResult);
            }
        }
    }
}
