/*
 * Tests ThingMatterDiscoveryActivator's search for commissionable devices, which combines BLE
 * advertisements with DNS-SD results for the _matterc._udp. type. Each found device gets its
 * product name and icon from MatterCloudApi, and DNS-SD results also get a pass code. Results and
 * error codes reach the test through an IDynamicDiscoveryListener that records them in arrival
 * order. Each test starts a session, feeds it simulated answers through MatterTestSupport and
 * calls settle between steps, so background and main-thread work has finished before the next
 * step.
 */
package com.calverex.sdk.matterlib;

import static com.calverex.testing.MatterTestSupport.advertise;
import static com.calverex.testing.MatterTestSupport.advertisement;
import static com.calverex.testing.MatterTestSupport.browseAnswer;
import static com.calverex.testing.MatterTestSupport.resolveAnswer;
import static com.calverex.testing.MatterTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.calverex.sdk.matter.activator.IDynamicDiscoveryListener;
import com.calverex.smart.sdk.bean.ThingMatterDiscovery;
import com.calverex.testing.MatterTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ThingMatterDiscoveryActivatorTest {
    private static final String TYPE = "_matterc._udp.";
    /**
     * Node id reusable, counter 1, uuid "uuid1234".
     */
    private static final String SDK_ID = "010001087575696431323334ff";
    /**
     * Found devices and error codes in arrival order; JUnit creates a new test instance, and so
     * new lists, for each test.
     */
    private final List<ThingMatterDiscovery> found = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final IDynamicDiscoveryListener listener = new IDynamicDiscoveryListener() {
        @Override
        public void onFound(ThingMatterDiscovery discovery) {
            found.add(discovery);
        }

        @Override
        public void onError(String errorCode, String errorMessage) {
            errors.add(errorCode);
        }
    };
    private final ThingMatterDiscoveryActivator activator = new ThingMatterDiscoveryActivator();

    @Before
    public void setUp() {
        MatterTestSupport.startSdk();
        // Products are keyed by vendor and product id. The plug advertises 0xFFF1 and 0x8001 over
        // BLE, and the bulb's TXT value VP 4660+22136 matches the second entry.
        MatterCloudApi.putProduct(0xFFF1, 0x8001, "Plug", "icon://plug");
        MatterCloudApi.putProduct(4660, 22136, "Bulb", "icon://bulb");
        // This pair info supplies the setup pin code asserted for the bulb; the other test uses a
        // TRI value for which no pair info is put.
        MatterCloudApi.putPairInfo("uuid1234", "20202021");
    }

    @After
    public void tearDown() {
        // Ends the session after each test.
        activator.onDestroy();
    }

    @Test
    public void devicesFoundOverBleAndMdnsAreListedOncePerSessionWithCloudProductInfo() throws Exception {
        activator.startDiscovery(listener);
        // settle lets the session register its scan callback and DNS-SD browse first; advertise
        // and browseAnswer only reach listeners that are already registered.
        settle();
        BluetoothDevice plug = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:00:03:01");
        byte[] plugAdvertisement = advertisement(3840, 0xFFF1, 0x8001, 1, 1);
        advertise(plug, plugAdvertisement);
        browseAnswer(TYPE, "bulb-6");
        settle();
        // The TXT record carries the D, VP, CM and TRI keys; the TRI value is the one described on
        // SDK_ID, which links this result to the uuid1234 pair info.
        resolveAnswer(TYPE, "bulb-6", "127.0.0.61", 5540,
                Map.of("D", "300", "VP", "4660+22136", "CM", "1", "TRI", SDK_ID));
        settle();
        // The plug advertises again in the same session; the count of two below shows that the
        // repeat is not reported.
        advertise(plug, plugAdvertisement);
        settle();

        assertEquals(2, found.size());
        assertEquals("Plug", found.get(0).getProductName());
        assertEquals("icon://plug", found.get(0).getIconUrlStr());
        // The discriminator survives the round trip through the advertisement bytes: 3840 is
        // 0xF00, written as 0x00 then 0x0F and read back whole.
        assertEquals(3840, found.get(0).getPayload().discriminator.value);
        assertEquals("Bulb", found.get(1).getProductName());
        assertEquals(20202021L, found.get(1).getPayload().setupPinCode);
        assertTrue(errors.isEmpty());

        // Stopping and starting again opens a new session, so the same advertisement counts as
        // new.
        activator.stopDiscovery();
        activator.startDiscovery(listener);
        settle();
        advertise(plug, plugAdvertisement);
        // No settle follows this advertise, so a BLE find reaches the listener on the calling
        // thread.
        assertEquals("a new session lists it again", 3, found.size());
    }

    @Test
    public void unknownPasscodeOrProductIsReported() throws Exception {
        activator.startDiscovery(listener);
        settle();
        browseAnswer(TYPE, "nopass-7");
        settle();
        resolveAnswer(TYPE, "nopass-7", "127.0.0.71", 5540,
                Map.of("D", "301", "VP", "4660+22136", "TRI", "010001047a7a7a7a"));
        settle();
        advertise(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:00:03:02"),
                advertisement(5, 9, 9, 1, 1));

        assertTrue(found.isEmpty());
        // Both cases report through onError in this order: the DNS-SD result without pair info
        // gives 3014, the BLE advertisement with vendor 9 and product 9 gives PRODUCT_NOT_EXIST,
        // and neither reaches onFound.
        assertEquals(List.of("3014", "PRODUCT_NOT_EXIST"), errors);
    }
}
