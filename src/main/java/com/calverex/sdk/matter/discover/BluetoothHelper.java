/*
 * Wraps BleClient.connect so that only the latest attempt can report. pendingMac holds the MAC
 * being connected, and the first callback whose MAC matches it clears it and is forwarded. Answers
 * for any other MAC are dropped, so starting a new connect silences the one before it.
 */
package com.calverex.sdk.matter.discover;

import android.bluetooth.BluetoothDevice;

import com.calverex.sdk.ble.service.BleClient;

/**
 * The BLE connection attempt of the current pairing; a new pairing drops one still in progress.
 */
public enum BluetoothHelper {
    INSTANCE;

    private String pendingMac;

    public synchronized void connect(BluetoothDevice device, BleClient.ConnectResponse response) {
        pendingMac = device.getAddress();
        BleClient.getInstance().connect(device, new BleClient.ConnectResponse() {
            @Override
            public void onConnected(String connectedMac) {
                if (settle(connectedMac)) {
                    response.onConnected(connectedMac);
                }
            }

            @Override
            public void onError(String failedMac, int status) {
                if (settle(failedMac)) {
                    response.onError(failedMac, status);
                }
            }
        });
    }

    /**
     * Returns true at most once per attempt; after connect(A) and then connect(B), a later answer
     * for A returns false and is swallowed.
     */
    private synchronized boolean settle(String mac) {
        if (!mac.equals(pendingMac)) {
            return false;
        }
        pendingMac = null;
        return true;
    }

    /**
     * Closes only an attempt that has not answered yet; once settled, a connection is no longer
     * tracked here and stays open.
     */
    public synchronized void onDestroy() {
        if (pendingMac != null) {
            BleClient.getInstance().disconnect(pendingMac);
            pendingMac = null;
        }
    }
}
