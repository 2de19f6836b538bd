/*
 * Each resolve builds an NsdServiceInfo from the name and type, wraps the caller's listener in a
 * new ResolveListener, adds that wrapper to the active set, and asks the shared NsdManager to
 * resolve. Whichever callback comes first removes the wrapper from the set and only then forwards,
 * so each resolve answers at most once. release empties the set, which makes every answer still in
 * flight fall through silently. The two long handles are never read here; they are only carried
 * back to handleServiceResolve.
 */
package com.calverex.sdk.matter.discover.nsd;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.calverex.sdk.matter.discover.NsdManagerInstance;
import com.calverex.sdk.matterlib.NsdResolveListener;
import com.calverex.smart.android.base.ThingSmartSdk;

import java.net.InetAddress;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Resolves one DNS-SD instance at a time through Android's NsdManager and hands the host, port and
 * TXT attributes to the listener. After release, answers of earlier resolves are dropped.
 */
public final class NsdResolver {
    private static final NsdResolver INSTANCE = new NsdResolver();

    /**
     * A thread-safe set, changed by resolve and release as well as by the NsdManager callbacks.
     */
    private final Set<NsdManager.ResolveListener> active = new CopyOnWriteArraySet<>();

    private NsdResolver() {
    }

    public static NsdResolver getInstance() {
        return INSTANCE;
    }

    public void resolve(final String serviceName, final String serviceType, final long callbackHandle,
                        final long contextHandle, final NsdResolveListener listener) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(serviceName);
        info.setServiceType(serviceType);
        NsdManager.ResolveListener resolveListener = new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                if (active.remove(this)) {
                    // Failure passes on only the name and the error code, not the type or the
                    // handles.
                    listener.onResolveFailed(serviceName, "resolve failed: " + errorCode);
                }
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                if (active.remove(this)) {
                    // When there is no host, both the host name and the address go out as null,
                    // while the port and attributes are still passed.
                    InetAddress host = serviceInfo.getHost();
                    listener.handleServiceResolve(serviceName, serviceType,
                            host == null ? null : host.getHostName(),
                            host == null ? null : host.getHostAddress(),
                            serviceInfo.getPort(), serviceInfo.getAttributes(), callbackHandle, contextHandle);
                }
            }
        };
        // Added before resolveService so that a callback arriving at once still finds its wrapper
        // in the set.
        active.add(resolveListener);
        NsdManagerInstance.INSTANCE.getNsdManager(ThingSmartSdk.getApplication()).resolveService(info, resolveListener);
    }

    /**
     * Leaves NsdManager's resolves running; it only makes their eventual answers be ignored.
     */
    public void release() {
        active.clear();
    }
}
