/*
 * Checks that DpWirelessAwake, built for one camera device and used through BaseDpOperator,
 * reports the data point name wireless_awake and the WIRELESS_AWAKE notify action.
 */
package com.calverex.smart.camera.devicecontrol.operate.dp;

import static org.junit.Assert.assertEquals;

import com.calverex.smart.camera.devicecontrol.operate.dp.bean.CameraDeviceBean;
import com.calverex.smart.camera.utils.event.model.CameraNotifyModel;

import org.junit.Test;

public class DpWirelessAwakeTest {

    @Test
    public void namesTheWirelessAwakeDataPointAndItsAction() {
        BaseDpOperator operator = new DpWirelessAwake(new CameraDeviceBean("cam-1"));
        assertEquals("wireless_awake", operator.getDpName());
        assertEquals(CameraNotifyModel.ACTION.WIRELESS_AWAKE, operator.getNotifyAction());
    }
}
