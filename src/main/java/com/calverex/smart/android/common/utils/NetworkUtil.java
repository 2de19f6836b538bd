/*
 * Tells whether the active network is a connected Wi-Fi network, using the deprecated NetworkInfo
 * API of ConnectivityManager. The class only has a static helper and cannot be instantiated.
 */
package com.calverex.smart.android.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtil {
    private NetworkUtil() {
    }

    /**
     * True when the active network is a connected Wi-Fi network.
     */
    @SuppressWarnings("deprecation")
    public static boolean isWifi(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing system service and no active network both leave info null, so the method
        // returns false instead of throwing.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A connected cellular network, or Wi-Fi that is still connecting, also gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
