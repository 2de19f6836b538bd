/*
 * One list entry: the setup payload, whether the device is flagged isThingMatter, and the product
 * name and icon to display. deviceType is a public field, while the rest go through getters and
 * setters. Nothing is defaulted, so unfilled values stay null or false.
 */
package com.calverex.smart.sdk.bean;

import com.calverex.sdk.matter.activator.SetupPayload;
import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

/**
 * A nearby device in the activator's list: its setup payload and the product it belongs to.
 */
public class ThingMatterDiscovery {
    public MatterDeviceTypeEnum deviceType;
    private SetupPayload payload;
    private boolean thingMatter;
    private String productName;
    /**
     * The icon is kept as a url string, stored exactly as given.
     */
    private String iconUrlStr;

    public SetupPayload getPayload() {
        return payload;
    }

    public void setPayload(SetupPayload payload) {
        this.payload = payload;
    }

    public boolean isThingMatter() {
        return thingMatter;
    }

    public void setThingMatter(boolean thingMatter) {
        this.thingMatter = thingMatter;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getIconUrlStr() {
        return iconUrlStr;
    }

    public void setIconUrlStr(String iconUrlStr) {
        this.iconUrlStr = iconUrlStr;
    }
}
