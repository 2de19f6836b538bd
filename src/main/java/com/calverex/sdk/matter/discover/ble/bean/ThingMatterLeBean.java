/*
 * Filled in field by field by ThingMatterBleScanManager.onDeviceFound; the getters return the raw
 * fields.
 */
package com.calverex.sdk.matter.discover.ble.bean;

import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

/**
 * What a Matter BLE advertisement (service data 0xFFF6) says. Device type, gateway flag and the
 * SDK mark come from the bytes after the Matter fields; a device without them has no device type.
 */
public class ThingMatterLeBean {
    /**
     * 0-4095, already masked to 12 bits.
     */
    public int discriminator;
    /**
     * 0-65535, assembled low byte first.
     */
    public int vendorId;
    public int productId;
    /**
     * 0-255; bit 0 is what BleServiceConnectManager checks before reading C3.
     */
    public int additionalFlags;
    public boolean thingMatter;
    public boolean bleGateway;
    public MatterDeviceTypeEnum deviceType;

    public boolean isBLEGateway() {
        return bleGateway;
    }

    public MatterDeviceTypeEnum getDeviceType() {
        return deviceType;
    }

    public boolean isThingMatter() {
        return thingMatter;
    }
}
