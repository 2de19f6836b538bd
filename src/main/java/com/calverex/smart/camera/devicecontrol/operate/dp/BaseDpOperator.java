/*
 * Base for per-data-point camera operators. Each subclass supplies the data point name and the
 * notify action. All subclasses share the camera bean passed to the constructor, which they reach
 * through the protected final field.
 */
package com.calverex.smart.camera.devicecontrol.operate.dp;

import com.calverex.smart.camera.devicecontrol.operate.dp.bean.CameraDeviceBean;
import com.calverex.smart.camera.utils.event.model.CameraNotifyModel;

/**
 * One data point of a camera: its name and the action notified when it changes.
 */
public abstract class BaseDpOperator {
    protected final CameraDeviceBean cameraDeviceBean;

    public BaseDpOperator(CameraDeviceBean cameraDeviceBean) {
        this.cameraDeviceBean = cameraDeviceBean;
    }

    protected abstract String getDpName();

    protected abstract CameraNotifyModel.ACTION getNotifyAction();
}
