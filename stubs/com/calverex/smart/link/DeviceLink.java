/*
 * Stand-in for the device's LAN link and the cloud's MQTT link (neither can be had here). Each
 * carries the pipeline's JSON command to the simulated device with that device id and brings its
 * JSON answer back, while the device is online and reachable on that link; examples and tests set
 * the link with setOnline. The device answers as the fabric the SDK commissioned it into.
 */
package com.calverex.smart.link;

import chip.devicecontroller.SimulatedMatterDevice;

import com.calverex.sdk.matterlib.MatterSdkManager;
import com.calverex.smart.sdk.api.IThingDataCallback;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public enum DeviceLink {
    LAN,
    MQTT;

    private final Set<String> online = ConcurrentHashMap.newKeySet();

    public void setOnline(String devId, boolean isOnline) {
        if (isOnline) {
            online.add(devId);
        } else {
            online.remove(devId);
        }
    }

    public boolean isOnline(String devId) {
        SimulatedMatterDevice device = SimulatedMatterDevice.byDevId(devId);
        return online.contains(devId) && device != null && device.online;
    }

    public void send(String devId, String command, String json, IThingDataCallback<String> callback) {
        SimulatedMatterDevice device = SimulatedMatterDevice.byDevId(devId);
        SimulatedMatterDevice.Fabric sdkFabric = device == null ? null : device.fabricOf(MatterSdkManager.SDK_FABRIC_ID);
        if (!isOnline(devId) || sdkFabric == null) {
            callback.onError("DevErrorCode.DEV_OFFLINE", name() + " link down: " + devId);
            return;
        }
        String answer;
        try {
            answer = device.handleJson(json, sdkFabric.fabricIndex);
        } catch (RuntimeException e) {
            callback.onError("DevErrorCode.DEV_COMMAND_FAILED", command + ": " + e.getMessage());
            return;
        }
        callback.onSuccess(answer);
    }
}
