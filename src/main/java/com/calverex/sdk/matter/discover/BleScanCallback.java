/*
 * Scan outcome: each parsed device with its 12-bit discriminator, or the scanner's error code.
 */
package com.calverex.sdk.matter.discover;

import com.calverex.sdk.blescan.ScanLeBean;

public interface BleScanCallback {
    void onScanFailed(int errorCode);

    void onDeviceFound(ScanLeBean scanLeBean, int discriminator);
}
