package com.calverex.smart.thingsmart_device_detail.api

import androidx.lifecycle.LifecycleObserver
import com.calverex.smart.api.service.MicroService

/**
 * 设备详情 Activity 生命周期感知监听类，需要实现  {@link LifecycleObserver}
 */
abstract class IPluginDeviceDetailLifecycleService : MicroService() {

    /**
     * 返回 LifecycleObserver  {@link LifecycleObserver}
     *
     * @return LifecycleObserver
     */
    abstract val lifecycleObserver: LifecycleObserver?
}
