/*
 * Stand-in for the cloud's device business module (the maker's cloud can't be had): which devices
 * support the multi-fabric command pipeline, and each one's channels, from an in-memory table
 * that examples and tests fill with setDevice.
 */
package com.calverex.sdk.matter.business;

import com.calverex.smart.interior.device.bean.CommunicationEnum;
import com.calverex.smart.interior.device.bean.DeviceRespBean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum ModuleBusiness {
    INSTANCE;

    private final Map<String, DeviceRespBean> pipelineDevices = new ConcurrentHashMap<>();

    public void setDevice(String devId, CommunicationEnum... modes) {
        DeviceRespBean bean = new DeviceRespBean();
        for (CommunicationEnum mode : modes) {
            DeviceRespBean.CommunicationModuleT module = new DeviceRespBean.CommunicationModuleT();
            module.setType(mode.getType());
            bean.getCommunication().getCommunicationModes().add(module);
        }
        pipelineDevices.put(devId, bean);
    }

    public void reset() {
        pipelineDevices.clear();
    }

    public boolean isSupportMultipleFabricPipelines(String devId) {
        return pipelineDevices.containsKey(devId);
    }

    public DeviceRespBean getDeviceRespBean(String devId) {
        return pipelineDevices.get(devId);
    }
}
