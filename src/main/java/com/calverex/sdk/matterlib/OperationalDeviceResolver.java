/*
 * Resolves operational device service names one at a time through a single shared instance. A name
 * is queued as a task, at the back or the front, only when the operational device map knows it and
 * it is not already being resolved. Queuing alone starts nothing. resolveNext takes the head task,
 * records its name as in flight and runs it. Each resolve result or failure sent to this listener
 * frees that name and starts the next task, so the queue drains as a chain. reset empties both
 * collections and releases the NSD resolver.
 */
package com.calverex.sdk.matterlib;

import android.os.Handler;
import android.os.Looper;

import com.calverex.sdk.matter.discover.nsd.NsdResolver;
import com.calverex.sdk.matter.presenter.ThingMatterDeviceConnectManager;
import com.calverex.sdk.matter.presenter.connect.bean.ResolvingTask;
import com.calverex.smart.android.common.utils.NetworkUtil;
import com.calverex.smart.android.network.ThingSmartNetWork;

import java.util.Deque;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class OperationalDeviceResolver implements NsdResolveListener {

    private static final OperationalDeviceResolver INSTANCE = new OperationalDeviceResolver();
    private static final String TAG = "onlineManager  LowQualityDeviceConnectionManager";
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Set<String> resolvingNames = new CopyOnWriteArraySet<>();
    private final Deque<ResolvingTask> pendingTasks = new LinkedList<>();

    private static boolean initialized = false;

    private OperationalDeviceResolver() {

    }



    public static OperationalDeviceResolver getInstance() {
        return INSTANCE;
    }


    @Override
    public void handleServiceBrowse(String[] serviceArr, String regType, long interfaceIndex, long errorCode) {

    }

    @Override
    public void handleServiceResolve(String serviceName, String regType, String domainName, String host, int port, Map<String, byte[]> record, long interfaceIndex, long errorCode) {
        // The name is freed before the next task starts, so a later request for the same service
        // can be queued again.
        resolvingNames.remove(serviceName);
        resolveNext();
        // The device manager is told about this name only after the next resolve has been started.
        OperationalDeviceManager.getInstance().onServiceResolved(serviceName);
    }

    @Override
    public void onResolveFailed(String serviceName, String errorInfo) {
        resolvingNames.remove(serviceName);
        resolveNext();
    }


    public void enqueueResolve(String serviceName) {
        // Only names in flight are checked here, so a name already waiting in the queue can be
        // queued a second time.
        if (!resolvingNames.contains(serviceName) && ThingMatterDeviceConnectManager.INSTANCE.getOperationalDeviceMap().containsKey(serviceName)) {
            ResolvingTask resolvingTask = new ResolvingTask(serviceName, this);
            pendingTasks.add(resolvingTask);
        }
    }

    public void enqueueResolveFirst(String serviceName) {
        if (!resolvingNames.contains(serviceName) && ThingMatterDeviceConnectManager.INSTANCE.getOperationalDeviceMap().containsKey(serviceName)) {
            ResolvingTask resolvingTask = new ResolvingTask(serviceName, this);
            pendingTasks.addFirst(resolvingTask);
        }
    }


    public void resolveNext() {
        // Off Wi-Fi the queue is left as it is, and the chain stops until something calls
        // resolveNext again.
        if (!NetworkUtil.isWifi(ThingSmartNetWork.getAppContext())) {
            return;
        }
        if (pendingTasks.isEmpty()) {
            return;
        }
        ResolvingTask task = pendingTasks.remove();
        final String serviceName = task.operationalName;
        resolvingNames.add(serviceName);
        task.run();
    }

    public void reset() {
        resolvingNames.clear();
        pendingTasks.clear();
        NsdResolver.getInstance().release();
    }

}
