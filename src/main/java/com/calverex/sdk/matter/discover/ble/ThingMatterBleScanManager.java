/*
 * Runs MatterBleScanner for a bounded time and turns each advertisement carrying 0xFFF6 service
 * data into a ScanLeBean whose parseObject is a ThingMatterLeBean. startScan registers this enum
 * as the scanner's listener, starts scanning, and schedules stopScan on the main looper after the
 * timeout. Both startScan and stopScan first remove any pending timeout. The callback is a single
 * slot that each startScan replaces and nothing clears.
 */
package com.calverex.sdk.matter.discover.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.calverex.sdk.blescan.ScanLeBean;
import com.calverex.sdk.matter.discover.BleScanCallback;
import com.calverex.sdk.matter.discover.MatterBleScanner;
import com.calverex.sdk.matter.discover.ble.bean.ThingMatterLeBean;
import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

/**
 * Scans for commissionable Matter devices for a given time and parses each advertisement's 0xFFF6
 * service data: opcode (byte 0), 12-bit discriminator and 4-bit version (bytes 1-2), vendor id
 * (3-4), product id (5-6), additional-data flags (7), all little-endian. The SDK's own devices add
 * a flags byte (8: bit 0 a device of this SDK, bit 1 a BLE gateway) and a network-type byte (9:
 * MatterDeviceTypeEnum's type).
 */
public enum ThingMatterBleScanManager implements MatterBleScanner.ScanListener {
    INSTANCE;

    private static final ParcelUuid MATTER_SERVICE = ParcelUuid.fromString("0000FFF6-0000-1000-8000-00805F9B34FB");
    /**
     * Opcode through additional-data flags come to eight bytes; shorter service data is dropped.
     */
    private static final int MATTER_FIELDS_LENGTH = 8;

    /**
     * Main-looper handler, so the timeout's stopScan runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeoutTask = this::stopScan;
    private volatile BleScanCallback callback;

    public void startScan(long timeout, BleScanCallback callback) {
        this.callback = callback;
        // Cancels a timeout left by an earlier scan so it cannot cut this scan short.
        handler.removeCallbacks(timeoutTask);
        MatterBleScanner.INSTANCE.setScanCallback(this);
        MatterBleScanner.INSTANCE.startScan();
        // postDelayed counts in milliseconds.
        handler.postDelayed(timeoutTask, timeout);
    }

    public void stopScan() {
        handler.removeCallbacks(timeoutTask);
        MatterBleScanner.INSTANCE.stopScan();
    }

    @Override
    public void onError(int errorCode) {
        // Scanner errors are forwarded only while a callback is set.
        BleScanCallback current = callback;
        if (current != null) {
            current.onScanFailed(errorCode);
        }
    }

    @Override
    public void onDeviceFound(boolean isConnectable, ScanRecord record, BluetoothDevice device) {
        BleScanCallback current = callback;
        byte[] data = record == null ? null : record.getServiceData(MATTER_SERVICE);
        if (current == null || data == null || data.length < MATTER_FIELDS_LENGTH) {
            return;
        }
        ThingMatterLeBean leBean = new ThingMatterLeBean();
        // For example, bytes 1-2 of 0x34 0x1F give 0x1F34; the mask keeps 0xF34, which is 3892,
        // and drops the four version bits.
        leBean.discriminator = ((data[1] & 0xFF) | ((data[2] & 0xFF) << 8)) & 0x0FFF;
        // Low byte first, so 0xF1 0xFF gives 0xFFF1; each id falls in 0-65535.
        leBean.vendorId = (data[3] & 0xFF) | ((data[4] & 0xFF) << 8);
        leBean.productId = (data[5] & 0xFF) | ((data[6] & 0xFF) << 8);
        leBean.additionalFlags = data[7] & 0xFF;
        // The SDK bytes are read only when both are present; with 9 bytes, thingMatter and
        // bleGateway stay false and deviceType stays null.
        if (data.length >= MATTER_FIELDS_LENGTH + 2) {
            leBean.thingMatter = (data[8] & 0x01) != 0;
            leBean.bleGateway = (data[8] & 0x02) != 0;
            // The & 0xFF passes the type as 0-255 rather than as a negative byte.
            leBean.deviceType = MatterDeviceTypeEnum.fromType(data[9] & 0xFF);
        }
        ScanLeBean scanLeBean = new ScanLeBean();
        scanLeBean.device = device;
        // record cannot be null here, because data came from it.
        scanLeBean.scanRecord = record.getBytes();
        scanLeBean.parseObject = leBean;
        current.onDeviceFound(scanLeBean, leBean.discriminator);
    }
}
