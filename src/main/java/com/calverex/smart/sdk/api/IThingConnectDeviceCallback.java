/*
 * Callback of a connect flow. onFound reports whether the device is flagged isThingMatter and its
 * network type. onConnected then delivers the paired device, or onError delivers the failure.
 */
package com.calverex.smart.sdk.api;

import com.calverex.smart.sdk.bean.ConnectResult;
import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

public interface IThingConnectDeviceCallback {
    void onFound(boolean isThingMatter, MatterDeviceTypeEnum deviceType);

    void onConnected(ConnectResult result);

    void onError(String errorCode, String errorMessage);
}
