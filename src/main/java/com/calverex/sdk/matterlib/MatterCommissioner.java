/*
 * Opens an operational session to an already commissioned node through the SDK fabric's
 * controller, then reads two Basic Information attributes one after the other and hands them back
 * as a pair of uuid and product id. The caller's callback is answered exactly once: onSuccess with
 * both strings, onError with 3036 when the session cannot be opened, or onError with 3037 when
 * either read fails.
 */
package com.calverex.sdk.matterlib;

import android.util.Pair;

import chip.devicecontroller.ChipClusters;
import chip.devicecontroller.ChipDeviceController;

import com.calverex.smart.home.sdk.callback.IThingResultCallback;

/**
 * Reads, from a commissioned Thread device of the SDK's fabric, the SDK's uuid (Basic
 * Information UniqueID) and the SDK's product id (Basic Information ProductLabel).
 */
public final class MatterCommissioner {
    private MatterCommissioner() {
    }

    public static void pairThreadDevice(long deviceNodeId, IThingResultCallback<Pair<String, String>> callback) {
        ChipDeviceController controller = MatterSdkManager.getInstance().getDeviceController(MatterSdkManager.SDK_FABRIC_ID);
        controller.getConnectedDevicePointer(deviceNodeId, new ChipDeviceController.GetConnectedDeviceCallback() {
            @Override
            public void onDeviceConnected(long devicePointer) {
                // Endpoint 0 is the root endpoint, where the Matter specification places Basic
                // Information.
                ChipClusters.BasicInformationCluster cluster = new ChipClusters.BasicInformationCluster(devicePointer, 0);
                cluster.readUniqueIDAttribute(new ChipClusters.CharStringAttributeCallback() {
                    @Override
                    public void onSuccess(String uuid) {
                        // The product label read starts only after the uuid has arrived, so a
                        // failed uuid read never triggers it.
                        cluster.readProductLabelAttribute(new ChipClusters.CharStringAttributeCallback() {
                            @Override
                            public void onSuccess(String productId) {
                                callback.onSuccess(new Pair<>(uuid, productId));
                            }

                            @Override
                            public void onError(Exception error) {
                                callback.onError("3037", "read product id failed " + error);
                            }
                        });
                    }

                    @Override
                    public void onError(Exception error) {
                        callback.onError("3037", "read uuid failed " + error);
                    }
                });
            }

            @Override
            public void onConnectionFailure(long nodeId, Exception error) {
                callback.onError("3036", "connect failed " + error);
            }
        });
    }
}
