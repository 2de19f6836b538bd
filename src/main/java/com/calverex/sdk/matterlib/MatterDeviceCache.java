/*
 * Looks up cached device nodes through FabricLocalCacheManager, either for one device id or for
 * every device id found among CacheStore's keys.
 */
package com.calverex.sdk.matterlib;

import com.calverex.smart.sdk.bean.DeviceNodeBean;
import com.calverex.smart.sdk.bean.ThingMatterDeviceBean;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the known devices that FabricLocalCacheManager keeps.
 */
public final class MatterDeviceCache {
    private static final String DEVICE_NODE_PREFIX = "DEVICE_NODE_";
    private static final MatterDeviceCache INSTANCE = new MatterDeviceCache();

    private MatterDeviceCache() {
    }

    public static MatterDeviceCache getInstance() {
        return INSTANCE;
    }

    public ThingMatterDeviceBean getMatterDeviceBean(String devId) {
        List<DeviceNodeBean> nodes = FabricLocalCacheManager.getInstance().getDeviceFabricNodes(Collections.singleton(devId));
        // With no cached node the result is null; with several, only the first is used.
        if (nodes.isEmpty()) {
            return null;
        }
        DeviceNodeBean node = nodes.get(0);
        return new ThingMatterDeviceBean(node.devId, node.fabricId, node.nodeId);
    }

    public List<DeviceNodeBean> getAllNodes() {
        Set<String> ids = new HashSet<>();
        for (String key : CacheStore.keys()) {
            // A key such as DEVICE_NODE_abc yields the id abc; the set drops ids seen twice before
            // the single lookup.
            if (key.startsWith(DEVICE_NODE_PREFIX)) {
                ids.add(key.substring(DEVICE_NODE_PREFIX.length()));
            }
        }
        return FabricLocalCacheManager.getInstance().getDeviceFabricNodes(ids);
    }
}
