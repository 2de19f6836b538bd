/*
 * Mutable holder of a device id, fabric id and node id; toString prints all three for logs.
 */
package com.calverex.smart.sdk.bean;

/**
 * A known Matter device: its device id, and the fabric and node id it is reached under.
 */
public class DeviceNodeBean {
    public String devId;
    public long fabricId;
    public long nodeId;

    @Override
    public String toString() {
        return "DeviceNodeBean{" + devId + ", fabric " + fabricId + ", node " + nodeId + '}';
    }
}
