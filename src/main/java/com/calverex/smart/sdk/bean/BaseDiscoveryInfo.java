/*
 * Shared base of MatterDiscoveryInfo and BleDiscoveryResult. Both fields stay null until something
 * fills them.
 */
package com.calverex.smart.sdk.bean;

/**
 * What every discovery channel knows of a device, and what pairing established with it.
 */
public class BaseDiscoveryInfo {
    public UuidInfo uuidInfo;
    public EstablishResult establishResult;
}
