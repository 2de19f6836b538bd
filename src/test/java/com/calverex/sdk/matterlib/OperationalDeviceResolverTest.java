/*
 * Drives OperationalDeviceResolver through the simulated DNS-SD host in MatterTestSupport. Cached
 * nodes show up as operational instance names in ThingMatterDeviceConnectManager, and creating a
 * ThingMatterMultipleFabricDevice starts resolving them. Resolve answers and failures then decide
 * which devices count as discovered. The tests watch which names have a pending resolve, to show
 * that only one resolve is open at a time and that nothing is resolved while off Wi-Fi.
 */
package com.calverex.sdk.matterlib;

import static com.calverex.testing.MatterTestSupport.cacheNode;
import static com.calverex.testing.MatterTestSupport.isResolving;
import static com.calverex.testing.MatterTestSupport.resolveAnswer;
import static com.calverex.testing.MatterTestSupport.resolveFailure;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calverex.sdk.matter.presenter.ThingMatterDeviceConnectManager;
import com.calverex.sdk.matter.presenter.ThingMatterMultipleFabricDevice;
import com.calverex.testing.MatterTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OperationalDeviceResolverTest {
    private static final String TYPE = "_matter._tcp.";
    private final ThingMatterDeviceConnectManager connectManager = ThingMatterDeviceConnectManager.INSTANCE;

    /**
     * startSdk resets the resolver's queue and turns Wi-Fi on before each test, so resolves queued
     * by one test do not reach the next.
     */
    @Before
    public void setUp() {
        MatterTestSupport.startSdk();
    }

    /**
     * Keeps only the instance names that currently have a resolve listener registered for the
     * operational type; names with no pending resolve are left out.
     */
    private List<String> resolving(Map<String, String> names) {
        List<String> out = new ArrayList<>();
        for (String name : names.keySet()) {
            if (isResolving(TYPE, name)) {
                out.add(name);
            }
        }
        return out;
    }

    @Test
    public void knownDevicesAreResolvedOneAfterAnotherOnWifi() throws Exception {
        cacheNode("op-a", 1, 5);
        cacheNode("op-b", 1, 6);
        Map<String, String> names = connectManager.getOperationalDeviceMap();
        assertEquals(2, names.size());
        String nameOfA = names.entrySet().stream().filter(e -> e.getValue().equals("op-a")).findFirst().get().getKey();
        // The instance name is sixteen upper-case hex digits, a dash, then the node id as sixteen
        // hex digits, so node 5 ends in 0000000000000005.
        assertTrue(nameOfA.matches("[0-9A-F]{16}-0000000000000005"));

        // Only the constructor is called; the checks below show that this alone starts the resolve
        // queue.
        new ThingMatterMultipleFabricDevice("op-a");
        List<String> first = resolving(names);
        // Exactly one of the two names is pending, so the resolves run one after another rather
        // than together.
        assertEquals(1, first.size());
        String firstDevice = names.get(first.get(0));
        resolveAnswer(TYPE, first.get(0), "127.0.0.101", 5540, Map.of());
        assertTrue(connectManager.isDiscovered(firstDevice));

        List<String> second = resolving(names);
        second.removeAll(first);
        // Answering the first resolve frees the resolver to start the second name, which is the
        // only pending one left.
        assertEquals("the next one is resolved", 1, second.size());
        resolveFailure(TYPE, second.get(0));
        // A failed resolve leaves that device undiscovered.
        assertFalse(connectManager.isDiscovered(names.get(second.get(0))));
    }

    @Test
    public void offWifiNothingResolvesAndResetEmptiesTheQueue() throws Exception {
        cacheNode("op-c", 1, 7);
        Map<String, String> names = connectManager.getOperationalDeviceMap();
        MatterTestSupport.setWifi(false);

        new ThingMatterMultipleFabricDevice("op-c");
        assertTrue(resolving(names).isEmpty());

        // reset drops what was queued while off Wi-Fi, so resolveNext back on Wi-Fi finds nothing
        // to start.
        OperationalDeviceResolver.getInstance().reset();
        MatterTestSupport.setWifi(true);
        OperationalDeviceResolver.getInstance().resolveNext();
        assertTrue("queue emptied", resolving(names).isEmpty());
        assertFalse(connectManager.isDiscovered("op-c"));
    }
}
