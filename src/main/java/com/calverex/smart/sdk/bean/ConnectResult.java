/*
 * Flat public fields filled in by the pairing code. Its DiscoveryType has the same constants as
 * DiscoveryResult.DiscoveryType, but the two enums are distinct types and cannot be assigned to
 * each other.
 */
package com.calverex.smart.sdk.bean;

import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

/**
 * A paired device as the app receives it.
 */
public class ConnectResult {
    public enum DiscoveryType {
        BLE,
        MDNS
    }

    public DiscoveryType discoveryType;
    public MatterDeviceTypeEnum typeEnum;
    public long nodeId;
    public String uuid;
    public String ipAddress;
    public int port;
    public String gwId;
    public String thingProductId;
    public boolean isThingMatter;
    public boolean thingActive;
}
