package com.calverex.smart.thingsmart_device_detail.api

import com.calverex.smart.api.service.MicroService
import com.calverex.smart.thingsmart_device_detail.api.bean.ThirdControlTTTBean

/**
 * 设备详情中集成第三方的 api, 需要实现 {@param queryThirdControls} 方法
 */
abstract class IPluginDeviceThirdPartService : MicroService() {

    /**
     * 查询第三方设备
     *
     * @param devId    设备 Id
     * @param callback 返回设备信息
     */
    abstract fun queryThirdControls(devId: String, callback: IResultCallback<List<ThirdControlTTTBean>>)
}
