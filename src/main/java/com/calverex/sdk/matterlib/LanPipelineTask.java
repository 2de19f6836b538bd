/*
 * A LinkPipelineTask fixed to DeviceLink.LAN. isLanAvailable lets a caller check the LAN link by
 * device id before building a task.
 */
package com.calverex.sdk.matterlib;

import com.calverex.smart.link.DeviceLink;

/**
 * Sends the command over the device's LAN link.
 */
public class LanPipelineTask extends LinkPipelineTask {
    public LanPipelineTask(String devId) {
        super(devId, DeviceLink.LAN);
    }

    public static boolean isLanAvailable(String devId) {
        return DeviceLink.LAN.isOnline(devId);
    }
}
