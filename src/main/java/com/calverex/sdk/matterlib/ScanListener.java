/*
 * Receives each BLE scan result with its RSSI, or a scan error code.
 */
package com.calverex.sdk.matterlib;

import com.calverex.sdk.blescan.ScanLeBean;

public interface ScanListener {

    void onDeviceFound(ScanLeBean scanResult, int rssi);
    void onScanError(int errorCode);
}
