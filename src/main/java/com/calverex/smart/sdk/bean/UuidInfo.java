/*
 * Filled by ThingMatterUUIDParser. The tests expect a null result, not an empty UuidInfo, when the
 * uuid part is absent or the input is not hex.
 */
package com.calverex.smart.sdk.bean;

/**
 * What the SDK's rotating identifier carries: the device's uuid, the rotation counter, the
 * encrypted part (hex) and whether the cloud may reuse the device's node id.
 */
public class UuidInfo {
    public String uuid;
    public int counter;
    public String encryptedData;
    public boolean nodeIdReuseFlag;
}
