/*
 * Indication callbacks: onResponse answers the enable request, and onNotify carries each value
 * received after that.
 */
package com.calverex.sdk.blelib.connect.response;

import java.util.UUID;

public interface BleNotifyResponse {
    void onNotify(String mac, UUID serviceUuid, UUID characteristicUuid, byte[] value);

    /**
     * 0 once indications are enabled, else a GATT status.
     */
    void onResponse(int code);
}
