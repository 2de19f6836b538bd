/*
 * One fabric entry. fabricIndex is what removeFabric takes; the other fields identify the fabric
 * and the device's node within it.
 */
package com.calverex.smart.sdk.bean;

/**
 * One fabric a device has joined, as its Operational Credentials cluster lists it.
 */
public class OperationalFabricInfo {
    public int fabricIndex;
    public long fabricId;
    public int vendorId;
    public long nodeId;
    public String label;
}
