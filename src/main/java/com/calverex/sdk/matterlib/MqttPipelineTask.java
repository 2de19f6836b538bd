package com.calverex.sdk.matterlib;

import com.calverex.smart.link.DeviceLink;
import com.calverex.smart.sdk.api.IThingDataCallback;

/**
 * Sends the command over the cloud's MQTT link to the device.
 */
public class MqttPipelineTask extends PipelineTask {
    public MqttPipelineTask(String devId) {
        super(devId);
    }

    public static boolean isMqttAvailable(String devId) {
        return DeviceLink.MQTT.isOnline(devId);
    }

    @Override
    protected boolean isAvailable() {
        return isMqttAvailable(devId);
    }

    @Override
    protected void send(String command, String json, IThingDataCallback<String> callback) {
        DeviceLink.MQTT.send(devId, command, json, callback);
    }
}
