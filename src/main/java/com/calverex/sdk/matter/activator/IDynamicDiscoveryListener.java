/*
 * Reports each discovery result through onFound, or an error as a string code and message.
 */
package com.calverex.sdk.matter.activator;

import com.calverex.smart.sdk.bean.ThingMatterDiscovery;

public interface IDynamicDiscoveryListener {
    void onFound(ThingMatterDiscovery discovery);

    void onError(String errorCode, String errorMessage);
}
