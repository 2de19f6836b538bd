/*
 * Connects ThingMatterDeviceConnectManager's map of operational instance names to device ids with
 * OperationalDeviceResolver's queue. resolveKnownDevices queues names, and onServiceResolved marks
 * a name discovered. That discovered mark is what MatterPipelineTask checks, by device id, before
 * it sends over Matter.
 */
package com.calverex.sdk.matterlib;

import com.calverex.sdk.matter.presenter.ThingMatterDeviceConnectManager;

/**
 * Finds the known devices on the operational network: queues their instance names for
 * resolving and marks each resolved one discovered.
 */
public final class OperationalDeviceManager {
    private static final OperationalDeviceManager INSTANCE = new OperationalDeviceManager();

    private OperationalDeviceManager() {
    }

    public static OperationalDeviceManager getInstance() {
        return INSTANCE;
    }

    /**
     * Queues the names of the known devices not yet discovered and starts the queue.
     */
    public void resolveKnownDevices() {
        ThingMatterDeviceConnectManager connectManager = ThingMatterDeviceConnectManager.INSTANCE;
        OperationalDeviceResolver resolver = OperationalDeviceResolver.getInstance();
        connectManager.getOperationalDeviceMap().forEach((name, devId) -> {
            if (!connectManager.isDiscovered(devId)) {
                resolver.enqueueResolve(name);
            }
        });
        // The queue is started even when this call added no name.
        resolver.resolveNext();
    }

    public void onServiceResolved(String operationalName) {
        ThingMatterDeviceConnectManager.INSTANCE.markDiscovered(operationalName);
    }
}
