/*
 * Process-wide holder of one BLE manager, one AndroidChipPlatform built on it, and device
 * controllers keyed by fabric id and created on first use. Every controller shares that platform
 * and is created with the same vendor id and controller node id, so only the fabric id tells them
 * apart.
 */
package com.calverex.sdk.matterlib;

import android.app.Application;

import chip.devicecontroller.ChipDeviceController;
import chip.platform.AndroidChipPlatform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the Matter platform: the BLE transport, and one device controller per fabric. Pairing
 * commissions into the SDK's own fabric.
 */
public final class MatterSdkManager {
    public static final long SDK_FABRIC_ID = 1L;
    /**
     * Vendor id the SDK's fabrics are issued under (the Matter test vendor).
     */
    public static final int SDK_VENDOR_ID = 0xFFF1;
    private static final long CONTROLLER_NODE_ID = 112233L;
    private static final long MAX_OPERATIONAL_NODE_ID = 0xFFFFFFEFFFFFFFFFL;
    private static final MatterSdkManager INSTANCE = new MatterSdkManager();

    private final AndroidBleManager bleManager = new AndroidBleManager();
    private final AndroidChipPlatform platform = new AndroidChipPlatform(bleManager);
    /**
     * A concurrent map, so computeIfAbsent creates at most one controller per fabric even when
     * several threads ask at once.
     */
    private final Map<Long, ChipDeviceController> controllers = new ConcurrentHashMap<>();

    private MatterSdkManager() {
    }

    public static MatterSdkManager getInstance() {
        return INSTANCE;
    }

    public MatterSdkManager withApplication(Application application) {
        return this;
    }

    /**
     * Makes sure the controller of the SDK's fabric exists before a pairing starts.
     */
    public void prepare() {
        // Called only for its side effect: the first call creates the controller, and later calls
        // reuse it.
        getDeviceController(SDK_FABRIC_ID);
    }

    public AndroidBleManager getBLEManager() {
        return bleManager;
    }

    public ChipDeviceController getDeviceController(long fabricId) {
        return controllers.computeIfAbsent(fabricId,
                id -> new ChipDeviceController(platform, id, SDK_VENDOR_ID, CONTROLLER_NODE_ID));
    }

    /**
     * The cloud's node id as an operational node id; ids outside the operational range of the
     * Matter specification are refused.
     */
    public long toDeviceNodeId(long nodeId) {
        // The comparison is unsigned: 0 is refused, 0x1234 is returned unchanged, and a negative
        // long such as 0xFFFFFFF000000000 counts as above the limit and is refused.
        if (nodeId == 0 || Long.compareUnsigned(nodeId, MAX_OPERATIONAL_NODE_ID) > 0) {
            throw new IllegalArgumentException("not an operational node id: " + Long.toHexString(nodeId));
        }
        return nodeId;
    }
}
