/*
 * Collects one found device: how it was found, its SDK flags and network type, and per channel
 * either mdnsResult or bleResult. nodeId and thingProductId are filled as pairing goes on.
 */
package com.calverex.smart.sdk.bean;

import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

/**
 * A device found for pairing, with what pairing learns of it on the way.
 */
public class DiscoveryResult {
    /**
     * Distinct from ConnectResult.DiscoveryType even though both list BLE and MDNS.
     */
    public enum DiscoveryType {
        BLE,
        MDNS
    }

    public DiscoveryType discoveryType;
    public boolean isThingMatter;
    public boolean thingActive;
    public boolean isBLEGateway;
    public MatterDeviceTypeEnum deviceType;
    public MatterDiscoveryInfo mdnsResult;
    public BleDiscoveryResult bleResult;
    public long nodeId;
    public String thingProductId;

    /**
     * A device connected over BLE: its MAC and the BLE manager's connection id.
     */
    public static class BleDiscoveryResult extends BaseDiscoveryInfo {
        public String mac;
        public int connId;
        public int discriminator;
    }
}
