package com.calverex.sdk.matterlib;

import com.calverex.smart.link.DeviceLink;
import com.calverex.smart.sdk.api.IThingDataCallback;

/**
 * Sends the command over the device's LAN link.
 */
public class LanPipelineTask extends PipelineTask {
    public LanPipelineTask(String devId) {
        super(devId);
    }

    public static boolean isLanAvailable(String devId) {
        return DeviceLink.LAN.isOnline(devId);
    }

    @Override
    protected boolean isAvailable() {
        return isLanAvailable(devId);
    }

    @Override
    protected void send(String command, String json, IThingDataCallback<String> callback) {
        DeviceLink.LAN.send(devId, command, json, callback);
    }
}
