/*
 * Device id, fabric id and node id, set once in the constructor; unlike DeviceNodeBean, its fields
 * cannot change after creation.
 */
package com.calverex.smart.sdk.bean;

public class ThingMatterDeviceBean {
    private final String devId;
    private final long fabricId;
    private final long nodeId;

    public ThingMatterDeviceBean(String devId, long fabricId, long nodeId) {
        this.devId = devId;
        this.fabricId = fabricId;
        this.nodeId = nodeId;
    }

    public String getDevId() {
        return devId;
    }

    public long getFabricId() {
        return fabricId;
    }

    public long getNodeId() {
        return nodeId;
    }
}
