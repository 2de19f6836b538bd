/*
 * Listens to the refresh-flag overload of sendEnhancedCommissioningCommand: it may receive an
 * SSID, then the setup codes or an error.
 */
package com.calverex.smart.sdk.api;

public interface IThingMultipleFabricCallback {
    /**
     * The SSID of a Wi-Fi device, which the other ecosystem's device has to be on.
     */
    void onNetworkInfo(String ssid);

    void onSuccess(IThingMatterMultipleFabricDevice.SetupCodePayload payload);

    void onError(String errorCode, String errorMessage);
}
