/*
 * NsdServiceBrowser calls handleServiceBrowse once for each found service, always with a
 * one-element name array and the two handles given to its browse call.
 */
package com.calverex.sdk.matterlib;

import java.util.Map;

/**
 * Receives DNS-SD browse and resolve answers. The two trailing longs are the handles of the browse
 * or resolve that produced the answer.
 */
public interface NsdResolveListener {
    void handleServiceBrowse(String[] serviceNames, String serviceType, long callbackHandle, long contextHandle);

    void handleServiceResolve(String serviceName, String serviceType, String hostName, String address, int port,
                              Map<String, byte[]> attributes, long callbackHandle, long contextHandle);

    void onResolveFailed(String serviceName, String errorInfo);
}
