/*
 * Callback of a discovery service: either a connected BLE result, or an error code with a message.
 */
package com.calverex.smart.sdk.api;

import com.calverex.smart.sdk.bean.DiscoveryResult;

public interface IDiscoveryServiceListener {
    void onServiceConnected(DiscoveryResult.BleDiscoveryResult bleResult);

    void onError(String errorCode, String errorMsg);
}
