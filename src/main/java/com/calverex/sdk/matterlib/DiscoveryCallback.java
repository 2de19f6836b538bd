/*
 * Receives each found device as a DiscoveryBean, or an error as a code and a message string.
 */
package com.calverex.sdk.matterlib;

import com.calverex.sdk.matter.discover.bean.DiscoveryBean;

public interface DiscoveryCallback {
    void onDiscovered(DiscoveryBean discoveryBean);

    void onError(String errorCode, String errorMessage);
}
