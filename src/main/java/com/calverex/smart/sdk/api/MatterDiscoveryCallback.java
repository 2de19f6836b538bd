/*
 * Callback of discovery-and-PASE flows; ConnectDeviceBuilder holds one next to an
 * IThingConnectDeviceCallback.
 */
package com.calverex.smart.sdk.api;

import com.calverex.smart.sdk.bean.DiscoveryResult;
import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

/**
 * Hears a pairing that ends at discovery and PASE: the device found, then the paired result.
 */
public interface MatterDiscoveryCallback {
    /**
     * Optional: called only when the implementing class overrides it.
     */
    default void onFound(boolean isThingMatter, MatterDeviceTypeEnum deviceType) {
    }

    /**
     * The result has both mdnsResult and bleResult fields; discoveryType tells which channel found
     * the device.
     */
    void onDiscovered(DiscoveryResult result);

    void onError(String errorCode, String errorMessage);
}
