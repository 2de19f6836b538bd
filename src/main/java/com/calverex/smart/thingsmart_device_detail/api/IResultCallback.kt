/*
 * Kotlin alias that lets device-detail code name IThingDataCallback as IResultCallback; both are
 * the same type.
 */
package com.calverex.smart.thingsmart_device_detail.api

import com.calverex.smart.sdk.api.IThingDataCallback

typealias IResultCallback<T> = IThingDataCallback<T>
