/*
 * Singleton that forwards BLE requests to the shared BleClient. addRequest writes each request at
 * once and keeps no queue of its own. getClient fetches the client on every call instead of
 * holding on to it.
 */
package com.calverex.sdk.matterlib;

import com.calverex.sdk.ble.service.BleClient;
import com.calverex.smart.android.ble.connect.request.XRequest;

public final class BleRequestManager {
    private static final BleRequestManager INSTANCE = new BleRequestManager();

    private BleRequestManager() {
    }

    public static BleRequestManager getInstance() {
        return INSTANCE;
    }

    public BleClient getClient() {
        return BleClient.getInstance();
    }

    public void addRequest(XRequest request) {
        getClient().write(request);
    }
}
