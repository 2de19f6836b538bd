/*
 * Fields mirror Basic Information attributes. Numbers are boxed so that an attribute the device
 * did not report can stay null instead of reading as 0.
 */
package com.calverex.smart.sdk.bean;

/**
 * A device's Basic Information attributes.
 */
public class ThingMatterAttributeBasicInfo {
    public String vendorName;
    public Integer vendorId;
    public String productName;
    public Integer productId;
    public String nodeLabel;
    public String location;
    public Integer hardwareVersion;
    public String hardwareVersionString;
    /**
     * Long because a Matter software version is an unsigned 32-bit value and can exceed the int
     * range.
     */
    public Long softwareVersion;
    public String softwareVersionString;
    public String manufacturingDate;
    public String partNumber;
    public String productUrl;
    public String productLabel;
    public String serialNumber;
    public String uniqueId;

    @Override
    public String toString() {
        // Shows only the vendor name, product name and software version string.
        return "ThingMatterAttributeBasicInfo{" + vendorName + " " + productName + ", sw " + softwareVersionString + '}';
    }
}
