/*
 * Base class for device objects keyed by devId. Every construction, not only the first, asks
 * OperationalDeviceManager to resolve the known devices.
 */
package com.calverex.sdk.matterlib;

/**
 * A known Matter device, by its device id. Using one starts resolving the known devices on the
 * operational network.
 */
public abstract class BaseMatterDevice {
    protected final String devId;

    protected BaseMatterDevice(String devId) {
        this.devId = devId;
        OperationalDeviceManager.getInstance().resolveKnownDevices();
    }
}
