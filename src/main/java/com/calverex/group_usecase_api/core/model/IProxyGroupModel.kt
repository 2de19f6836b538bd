/*
 * Extends IGroupModel with isProxyAvailable, which returns directly instead of through a callback.
 */
package com.calverex.group_usecase_api.core.model

interface IProxyGroupModel  : IGroupModel {
    fun isProxyAvailable(): Boolean
}
