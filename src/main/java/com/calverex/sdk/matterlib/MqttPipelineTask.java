/*
 * Pipeline step bound to the MQTT device link; isMqttAvailable reports that link's online state
 * for a device without building a task.
 */
package com.calverex.sdk.matterlib;

import com.calverex.smart.link.DeviceLink;

/**
 * Sends the command over the cloud's MQTT link to the device.
 */
public class MqttPipelineTask extends LinkPipelineTask {
    public MqttPipelineTask(String devId) {
        super(devId, DeviceLink.MQTT);
    }

    public static boolean isMqttAvailable(String devId) {
        return DeviceLink.MQTT.isOnline(devId);
    }
}
