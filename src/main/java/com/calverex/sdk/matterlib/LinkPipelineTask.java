/*
 * Implements PipelineTask's availability check and send by passing both to one DeviceLink, so a
 * subclass only chooses the link. Availability is asked of the link on every call rather than
 * cached, so it follows the device going online or offline.
 */
package com.calverex.sdk.matterlib;

import com.calverex.smart.link.DeviceLink;
import com.calverex.smart.sdk.api.IThingDataCallback;

/**
 * A pipeline channel over one of the device's links, available while the device is online on it.
 */
public abstract class LinkPipelineTask extends PipelineTask {
    private final DeviceLink link;

    protected LinkPipelineTask(String devId, DeviceLink link) {
        super(devId);
        this.link = link;
    }

    @Override
    protected boolean isAvailable() {
        return link.isOnline(devId);
    }

    @Override
    protected void send(String command, String json, IThingDataCallback<String> callback) {
        link.send(devId, command, json, callback);
    }
}
