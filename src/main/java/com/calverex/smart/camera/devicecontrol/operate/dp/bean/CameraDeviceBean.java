/*
 * Holds the id of one camera device, set in the constructor and left mutable.
 */
package com.calverex.smart.camera.devicecontrol.operate.dp.bean;

public class CameraDeviceBean {
    public String devId;

    public CameraDeviceBean(String devId) {
        this.devId = devId;
    }
}
