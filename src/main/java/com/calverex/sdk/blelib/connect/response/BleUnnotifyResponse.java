/*
 * Single callback that answers a request to turn indications off.
 */
package com.calverex.sdk.blelib.connect.response;

public interface BleUnnotifyResponse {
    /**
     * 0 once indications are disabled, else a GATT status.
     */
    void onResponse(int code);
}
