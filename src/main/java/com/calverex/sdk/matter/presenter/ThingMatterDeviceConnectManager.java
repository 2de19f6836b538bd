/*
 * Maps cached Matter nodes to their operational instance names, records which device ids were seen
 * on the network, and opens connections through each node's fabric controller. markDiscovered
 * turns a found instance name back into a device id by rebuilding the whole name map from the
 * device cache on every call, so a node added to the cache later is matched without extra
 * bookkeeping. getConnectedDevicePointer adapts the controller's callback to
 * ConnectedDeviceCallback.
 */
package com.calverex.sdk.matter.presenter;

import chip.devicecontroller.ChipDeviceController;

import com.calverex.sdk.matter.api.ConnectedDeviceCallback;
import com.calverex.sdk.matterlib.MatterDeviceCache;
import com.calverex.sdk.matterlib.MatterSdkManager;
import com.calverex.smart.sdk.bean.DeviceNodeBean;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Known devices on the operational network: their instance names, which of them were discovered,
 * and connections to them through their fabric's controller.
 */
public enum ThingMatterDeviceConnectManager {
    INSTANCE;

    /**
     * Thread-safe set of device ids; this class only adds to it and never removes from it.
     */
    private final Set<String> discovered = ConcurrentHashMap.newKeySet();

    /**
     * Operational instance name → device id for the cached devices. The name is the fabric's
     * compressed fabric id and the node id, each as 16 upper-case hex digits, joined by '-'.
     */
    public Map<String, String> getOperationalDeviceMap() {
        Map<String, String> map = new HashMap<>();
        MatterSdkManager sdkManager = MatterSdkManager.getInstance();
        for (DeviceNodeBean node : MatterDeviceCache.getInstance().getAllNodes()) {
            long compressedFabricId = sdkManager.getDeviceController(node.fabricId).getCompressedFabricId();
            // Example: compressed fabric id 0x1A and node id 5 give
            // "000000000000001A-0000000000000005". A negative long prints in its two's-complement
            // form, so all 64 bits appear. Locale.ROOT keeps the output in plain ASCII hex.
            map.put(String.format(Locale.ROOT, "%016X-%016X", compressedFabricId, node.nodeId), node.devId);
        }
        return map;
    }

    public boolean isDiscovered(String devId) {
        return devId != null && discovered.contains(devId);
    }

    public void markDiscovered(String operationalName) {
        // An unknown name is ignored, so a discovered device that is not in the cache leaves the
        // set unchanged.
        String devId = getOperationalDeviceMap().get(operationalName);
        if (devId != null) {
            discovered.add(devId);
        }
    }

    public void getConnectedDevicePointer(long fabricId, long nodeId, ConnectedDeviceCallback callback) {
        ChipDeviceController controller = MatterSdkManager.getInstance().getDeviceController(fabricId);
        controller.getConnectedDevicePointer(nodeId, new ChipDeviceController.GetConnectedDeviceCallback() {
            @Override
            public void onDeviceConnected(long devicePointer) {
                callback.onDeviceConnected(devicePointer);
            }

            @Override
            public void onConnectionFailure(long failedNodeId, Exception error) {
                // Only the exception's message is passed on, not the exception itself.
                callback.onConnectionFailure(failedNodeId, error.getMessage());
            }
        });
    }
}
