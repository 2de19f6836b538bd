/*
 * Declares an abstract MicroService subclass that adds no members of its own.
 */
package com.calverex.smart.thingsmart_device_detail.api

import com.calverex.smart.api.service.MicroService

abstract class IPluginDeviceDetailInfoService : MicroService()
