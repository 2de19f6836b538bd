/*
 * A second eager singleton whose getTool returns the shared BleClient; it holds no state of its
 * own.
 */
package com.calverex.sdk.ble.service;

public final class BleInstance {
    private static final BleInstance INSTANCE = new BleInstance();

    private BleInstance() {
    }

    public static BleInstance getInstance() {
        return INSTANCE;
    }

    public BleClient getTool() {
        return BleClient.getInstance();
    }
}
