/*
 * Pipeline step used when the device is both discovered on the network and present in
 * MatterDeviceCache. It opens a session through ThingMatterDeviceConnectManager and invokes the
 * JSON command on the controller of the device's fabric. Any error it reports goes to
 * PipelineTask's wrapper, which passes the command on to nextTask if one is set.
 */
package com.calverex.sdk.matterlib;

import chip.devicecontroller.ChipDeviceController;

import com.calverex.sdk.matter.api.ConnectedDeviceCallback;
import com.calverex.sdk.matter.presenter.ThingMatterDeviceConnectManager;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.bean.ThingMatterDeviceBean;

/**
 * Sends the command over Matter, to a known device discovered on the operational network.
 */
public class MatterPipelineTask extends PipelineTask {
    public MatterPipelineTask(String devId) {
        super(devId);
    }

    @Override
    protected boolean isAvailable() {
        return ThingMatterDeviceConnectManager.INSTANCE.isDiscovered(devId)
                && MatterDeviceCache.getInstance().getMatterDeviceBean(devId) != null;
    }

    @Override
    protected void send(String command, String json, IThingDataCallback<String> callback) {
        ThingMatterDeviceBean bean = MatterDeviceCache.getInstance().getMatterDeviceBean(devId);
        // The bean is fetched again here rather than taken from isAvailable; its fabric id selects
        // both the session and the controller that invokes the command.
        ThingMatterDeviceConnectManager.INSTANCE.getConnectedDevicePointer(bean.getFabricId(), bean.getNodeId(), new ConnectedDeviceCallback() {
            @Override
            public void onDeviceConnected(long devicePointer) {
                MatterSdkManager.getInstance().getDeviceController(bean.getFabricId()).invokeJsonCommand(devicePointer, json,
                        new ChipDeviceController.JsonCommandCallback() {
                            @Override
                            public void onResponse(String response) {
                                callback.onSuccess(response);
                            }

                            @Override
                            public void onError(Exception error) {
                                // String.valueOf turns a missing exception message into the text
                                // null instead of passing null on.
                                callback.onError(PUBLISH_ERROR, String.valueOf(error.getMessage()));
                            }
                        });
            }

            @Override
            public void onConnectionFailure(long nodeId, String errorMessage) {
                // Uses the same 3036 code as a failed connection in MatterCommissioner.
                callback.onError("3036", errorMessage);
            }
        });
    }
}
