/*
 * Keeps one device id in a volatile field, and each call to startKeeper replaces the previous id.
 */
package com.calverex.sdk.matter.presenter;

/**
 * Remembers the Wi-Fi device paired over BLE whose connection is kept for what follows pairing.
 */
public enum PaseConnectionKeeper {
    INSTANCE;

    private volatile long keptDeviceId;

    public void startKeeper(long deviceId) {
        keptDeviceId = deviceId;
    }
}
