/*
 * Plain holder filled in by the BLE scan; parseObject is typed as Object, so readers cast it.
 */
package com.calverex.sdk.blescan;

import android.bluetooth.BluetoothDevice;

/**
 * One BLE scan result: the device, the raw advertisement bytes and what the scanner parsed from
 * them.
 */
public class ScanLeBean {
    public BluetoothDevice device;
    public byte[] scanRecord;
    public Object parseObject;
}
