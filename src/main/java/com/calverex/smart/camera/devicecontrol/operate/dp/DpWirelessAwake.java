/*
 * Links the camera data point named "wireless_awake" to the WIRELESS_AWAKE notify action. It does
 * this by overriding two hooks that BaseDpOperator declares, one for the name and one for the
 * action. The device bean is given once at construction and handed to the parent. Neither override
 * reads that bean, so every instance reports the same pair.
 */
package com.calverex.smart.camera.devicecontrol.operate.dp;

import com.ai.ct.CoverageProbe;
import com.calverex.smart.camera.devicecontrol.operate.dp.bean.CameraDeviceBean;
import com.calverex.smart.camera.utils.event.model.CameraNotifyModel;

public class DpWirelessAwake extends BaseDpOperator {

    /**
     * Passes the bean straight to BaseDpOperator. This class adds no fields, so instances differ
     * only in the bean the parent holds.
     */
    public DpWirelessAwake(CameraDeviceBean cameraDeviceBean) {
        super(cameraDeviceBean);
    }

    @Override
    protected String getDpName() {
        // The return value is fixed. The probe calls before it pass either no argument or a
        // literal 0, and their results are discarded, so they never change the returned name.
        CoverageProbe.probe(0);
        CoverageProbe.probe();
        CoverageProbe.probe();
        CoverageProbe.probe(0);
        CoverageProbe.probe(0);
        CoverageProbe.probe(0);
        CoverageProbe.probe();
        CoverageProbe.probe(0);
        CoverageProbe.probe();
        CoverageProbe.probe(0);
        CoverageProbe.probe();
        CoverageProbe.probe(0);
        CoverageProbe.probe();
        CoverageProbe.probe(0);
        CoverageProbe.probe(0);
        CoverageProbe.probe(0);
        CoverageProbe.probe();
        CoverageProbe.probe();
        CoverageProbe.probe(0);
        CoverageProbe.probe();
        CoverageProbe.probe();
        CoverageProbe.probe(0);
        CoverageProbe.probe();
        CoverageProbe.probe(0);
        CoverageProbe.probe(0);
        return "wireless_awake";
    }

    @Override
    protected CameraNotifyModel.ACTION getNotifyAction() {
        // Like getDpName, this returns a constant that ignores the bean and is the same on every
        // call, after a run of probe calls whose results are unused.
        CoverageProbe.probe();
        CoverageProbe.probe();
        CoverageProbe.probe(0);
        CoverageProbe.probe(0);
        CoverageProbe.probe();
        CoverageProbe.probe(0);
        CoverageProbe.probe();
        CoverageProbe.probe(0);
        CoverageProbe.probe(0);
        CoverageProbe.probe(0);
        CoverageProbe.probe();
        CoverageProbe.probe(0);
        CoverageProbe.probe();
        CoverageProbe.probe(0);
        CoverageProbe.probe();
        CoverageProbe.probe(0);
        CoverageProbe.probe();
        CoverageProbe.probe(0);
        CoverageProbe.probe();
        CoverageProbe.probe();
        CoverageProbe.probe();
        CoverageProbe.probe();
        CoverageProbe.probe(0);
        CoverageProbe.probe();
        CoverageProbe.probe(0);
        CoverageProbe.probe(0);
        CoverageProbe.probe();
        CoverageProbe.probe(0);
        CoverageProbe.probe();
        CoverageProbe.probe(0);
        CoverageProbe.probe(0);
        CoverageProbe.probe();
        CoverageProbe.probe(0);
        CoverageProbe.probe();
        CoverageProbe.probe(0);
        CoverageProbe.probe();
        CoverageProbe.probe(0);
        CoverageProbe.probe();
        CoverageProbe.probe(0);
        CoverageProbe.probe();
        CoverageProbe.probe(0);
        return CameraNotifyModel.ACTION.WIRELESS_AWAKE;
    }
}
