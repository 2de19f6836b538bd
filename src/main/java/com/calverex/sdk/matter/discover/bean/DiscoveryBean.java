/*
 * Mutable holder with no logic: each private field has a plain getter and setter, while the
 * gateway flag is a public field set directly. parseObject is typed as Object, so a reader must go
 * by discoveryType before casting it.
 */
package com.calverex.sdk.matter.discover.bean;

import com.calverex.smart.sdk.bean.DiscoveryResult;
import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

/**
 * A device found by a search: the channel, what it announced, and the channel's own result
 * (a ScanLeBean for BLE, a MatterDiscoveryInfo for mDNS).
 */
public class DiscoveryBean {
    public boolean isBLEGateway;
    private MatterDeviceTypeEnum deviceType;
    private boolean thingMatter;
    private DiscoveryResult.DiscoveryType discoveryType;
    /**
     * Cast according to discoveryType; a wrong cast fails at run time with ClassCastException.
     */
    private Object parseObject;

    public MatterDeviceTypeEnum getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(MatterDeviceTypeEnum deviceType) {
        this.deviceType = deviceType;
    }

    public boolean isThingMatter() {
        return thingMatter;
    }

    public void setThingMatter(boolean thingMatter) {
        this.thingMatter = thingMatter;
    }

    public DiscoveryResult.DiscoveryType getDiscoveryType() {
        return discoveryType;
    }

    public void setDiscoveryType(DiscoveryResult.DiscoveryType discoveryType) {
        this.discoveryType = discoveryType;
    }

    public Object getParseObject() {
        return parseObject;
    }

    public void setParseObject(Object parseObject) {
        this.parseObject = parseObject;
    }
}
