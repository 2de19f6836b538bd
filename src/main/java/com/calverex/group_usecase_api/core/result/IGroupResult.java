/*
 * Exposes one long group id through a single getter, with nothing else.
 */
package com.calverex.group_usecase_api.core.result;

public interface IGroupResult {
    long getGroupId();
}
