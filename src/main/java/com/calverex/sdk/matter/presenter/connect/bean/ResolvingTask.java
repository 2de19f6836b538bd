/*
 * Wraps one resolve request for an operational instance name in a Runnable, so it can be queued or
 * handed to an executor. run passes the name, the "_matter._tcp." service type and the listener to
 * the shared NsdResolver.
 */
package com.calverex.sdk.matter.presenter.connect.bean;

import com.calverex.sdk.matter.discover.nsd.NsdResolver;
import com.calverex.sdk.matterlib.NsdResolveListener;

/**
 * Resolves one operational instance name (_matter._tcp).
 */
public class ResolvingTask implements Runnable {
    public static final String OPERATIONAL_SERVICE_TYPE = "_matter._tcp.";

    public final String operationalName;
    private final NsdResolveListener listener;

    public ResolvingTask(String operationalName, NsdResolveListener listener) {
        this.operationalName = operationalName;
        this.listener = listener;
    }

    @Override
    public void run() {
        NsdResolver.getInstance().resolve(operationalName, OPERATIONAL_SERVICE_TYPE, 0L, 0L, listener);
    }
}
