/*
 * Checks the per-device node cache of FabricLocalCacheManager after the SDK starts. It saves a
 * batch of nodes, looks them up by a set of device ids, overwrites one node and removes another,
 * all through the same singleton.
 */
package com.calverex.sdk.matterlib;

import static org.junit.Assert.assertEquals;

import com.calverex.smart.sdk.bean.DeviceNodeBean;
import com.calverex.testing.MatterTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FabricLocalCacheManagerTest {

    private static DeviceNodeBean node(String devId, long fabricId, long nodeId) {
        DeviceNodeBean node = new DeviceNodeBean();
        node.devId = devId;
        node.fabricId = fabricId;
        node.nodeId = nodeId;
        return node;
    }

    @Test
    public void nodesAreSavedReadOverwrittenAndRemovedPerDevice() {
        MatterTestSupport.startSdk();
        FabricLocalCacheManager cache = FabricLocalCacheManager.getInstance();
        cache.saveMatterNodes(new ArrayList<>(List.of(node("a", 1, 10), node("b", 2, 20))));

        // A LinkedHashSet keeps the order a, unknown, b, so the result order can be checked. The
        // unknown id yields no entry, which is why two nodes come back and not three.
        Set<String> ids = new LinkedHashSet<>(List.of("a", "unknown", "b"));
        List<DeviceNodeBean> nodes = cache.getDeviceFabricNodes(ids);
        assertEquals(2, nodes.size());
        assertEquals("a", nodes.get(0).devId);
        assertEquals(10L, nodes.get(0).nodeId);
        assertEquals(2L, nodes.get(1).fabricId);

        cache.saveMatterNode(node("a", 1, 11));
        // The overwrite is read back through MatterDeviceCache rather than the node cache, so a
        // single save reaches that cache as well.
        assertEquals(11L, MatterDeviceCache.getInstance().getMatterDeviceBean("a").getNodeId());

        cache.removeMatterNodesCache("a");
        // After removing a, the same three ids give only b's node.
        nodes = cache.getDeviceFabricNodes(ids);
        assertEquals(1, nodes.size());
        assertEquals("b", nodes.get(0).devId);
    }
}
