/*
 * Declares a group model contract in which every operation but onDestroy takes only an
 * IThingDataCallback, which receives either an IGroupResult or a mutable GroupDeviceDetailBean
 * list.
 */
package com.calverex.group_usecase_api.core.model

import com.calverex.group_usecase_api.bean.GroupDeviceDetailBean
import com.calverex.group_usecase_api.core.result.IGroupResult
import com.calverex.smart.sdk.api.IThingDataCallback

interface IGroupModel {
    fun loadGroup(cb: IThingDataCallback<IGroupResult>)
    fun removeGroup(cb: IThingDataCallback<IGroupResult>)
    fun queryGroupDevices(cb: IThingDataCallback<MutableList<GroupDeviceDetailBean>>)
    fun fetchGroupDevices(cb: IThingDataCallback<MutableList<GroupDeviceDetailBean>>)
    fun onDestroy()
}
