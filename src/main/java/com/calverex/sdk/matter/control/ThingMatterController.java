/*
 * Enum singleton holding one volatile flag that any thread can set; the class has a setter for it
 * and no getter.
 */
package com.calverex.sdk.matter.control;

/**
 * Whether the device being paired is one of this SDK's own.
 */
public enum ThingMatterController {
    INSTANCE;

    private volatile boolean pairThingDevice;

    public void setPairThingDevice(boolean pairThingDevice) {
        this.pairThingDevice = pairThingDevice;
    }
}
