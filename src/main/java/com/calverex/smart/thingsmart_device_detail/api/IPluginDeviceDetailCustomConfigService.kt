package com.calverex.smart.thingsmart_device_detail.api

import com.calverex.smart.api.service.MicroService
import com.calverex.smart.sdk.bean.DeviceBean

/**
 * Implementations decide whether the custom config entry is added and shown; getDeviceBean may
 * return null, so callers must handle a missing device.
 */
abstract class IPluginDeviceDetailCustomConfigService : MicroService() {

    /**
     * 是否支持定制配网
     * 如果返回 true，则添加定制配网的入口
     *
     * @return 是否支持定制配网
     */
    abstract fun isCustomConfigEnabled(): Boolean

    /**
     * 是否样式展示
     *
     * @return 是否样式展示
     */
    abstract fun isCustomConfigVisible(): Boolean

    /**
     * 根据 deviceID 获取设备 DeviceBean
     *
     * @param devId 设备 ID
     * @return 设备 DeviceBean
     */
    abstract fun getDeviceBean(devId: String): DeviceBean?
}
