/*
 * Discovery entry points: an NSD search with a timeout and two long handles that reports through
 * IMatterNsdDiscoverListener, a BLE connect with a timeout, and cancellation.
 */
package com.calverex.sdk.matter.api;

import com.calverex.smart.sdk.api.IDiscoveryServiceListener;

public interface IDiscoverBonjourService {
    void startDiscoveryServicesByNsd(boolean onNetwork, long timeout, long callbackHandle, long contextHandle,
                                     IMatterNsdDiscoverListener listener);

    void connectDeviceByBle(int connectType, boolean supportNfc, long timeoutInterval,
                            IDiscoveryServiceListener connectDeviceListener);

    void cancelDiscover();
}
