/*
 * Starts and stops NsdManager service discovery and keeps the active discovery listener of each
 * browse in a map keyed by callback handle. Each found service is forwarded to the
 * NsdResolveListener with the handles its browse was started with. Lost services are not reported.
 */
package com.calverex.sdk.matterlib;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.calverex.sdk.matter.discover.NsdManagerInstance;
import com.calverex.smart.android.common.utils.L;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Browses DNS-SD service types with Android's NsdManager. Each browse is named by its callback
 * handle; browsing again under the same handle replaces the earlier browse.
 */
public class NsdServiceBrowser {
    private static final String TAG = "thing_matter NsdServiceBrowser";

    private final Context context;
    private final Map<Long, NsdManager.DiscoveryListener> browses = new ConcurrentHashMap<>();

    public NsdServiceBrowser(Context context) {
        this.context = context;
    }

    public void browse(final String serviceType, final long callbackHandle, final long contextHandle,
                       final NsdResolveListener listener) {
        // Stopping first ends any earlier discovery under this handle, so browsing again replaces
        // it instead of leaving two running.
        stop(callbackHandle, listener);
        NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String type, int errorCode) {
                L.w(TAG, "browse " + type + " failed: " + errorCode);
                // Removes the entry only if it still maps to this listener, so a newer browse
                // under the same handle stays registered.
                browses.remove(callbackHandle, this);
            }

            @Override
            public void onStopDiscoveryFailed(String type, int errorCode) {
                L.w(TAG, "stop browse " + type + " failed: " + errorCode);
            }

            @Override
            public void onDiscoveryStarted(String type) {
                L.i(TAG, "browse started " + type);
            }

            @Override
            public void onDiscoveryStopped(String type) {
                L.i(TAG, "browse stopped " + type);
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                listener.handleServiceBrowse(new String[]{serviceInfo.getServiceName()}, serviceType,
                        callbackHandle, contextHandle);
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
            }
        };
        // The listener is stored before discovery starts, so stop can find it as soon as browse
        // returns.
        browses.put(callbackHandle, discoveryListener);
        manager().discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    public void stop(long callbackHandle, NsdResolveListener listener) {
        NsdManager.DiscoveryListener discoveryListener = browses.remove(callbackHandle);
        if (discoveryListener != null) {
            try {
                manager().stopServiceDiscovery(discoveryListener);
            } catch (IllegalArgumentException e) {
                L.w(TAG, "browse was not active: " + e);
            }
        }
    }

    private NsdManager manager() {
        return NsdManagerInstance.INSTANCE.getNsdManager(context);
    }
}
