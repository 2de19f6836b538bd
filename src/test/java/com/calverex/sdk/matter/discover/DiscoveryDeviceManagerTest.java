/*
 * Robolectric tests of DiscoveryDeviceManager's search. They cover how a setup payload's discovery
 * capabilities and discriminator choose between a BLE scan and a DNS-SD browse, and which found
 * devices reach the registered DiscoveryCallback. Each test starts a search, waits until the scan
 * or browse is running, and feeds advertisements or browse and resolve answers through
 * MatterTestSupport. It then checks found and errors in arrival order. setUp registers the
 * callback, and tearDown unregisters it and cancels the shared DiscoverServiceImp, so both
 * singletons start the next test clean.
 */
package com.calverex.sdk.matter.discover;

import static com.calverex.testing.MatterTestSupport.advertise;
import static com.calverex.testing.MatterTestSupport.advertisement;
import static com.calverex.testing.MatterTestSupport.await;
import static com.calverex.testing.MatterTestSupport.browseAnswer;
import static com.calverex.testing.MatterTestSupport.browsing;
import static com.calverex.testing.MatterTestSupport.resolveAnswer;
import static com.calverex.testing.MatterTestSupport.scanCallbacks;
import static com.calverex.testing.MatterTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;

import com.calverex.sdk.matter.activator.SetupPayload;
import com.calverex.sdk.matter.discover.ble.ThingMatterBleScanManager;
import com.calverex.sdk.matter.discover.bean.DiscoveryBean;
import com.calverex.sdk.matterlib.DiscoveryCallback;
import com.calverex.sdk.matterlib.DiscriminatorMatcher;
import com.calverex.smart.sdk.bean.DiscoveryResult;
import com.calverex.smart.sdk.bean.MatterDiscoveryInfo;
import com.calverex.smart.sdk.enums.DiscoveryCapability;
import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;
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
public class DiscoveryDeviceManagerTest {
    /**
     * Reuses DiscoverServiceImpTest's service type so both test classes browse the same name.
     */
    private static final String TYPE = DiscoverServiceImpTest.TYPE;
    /**
     * Holds each reported bean in arrival order, which the index-based asserts rely on.
     */
    private final List<DiscoveryBean> found = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final DiscoveryCallback callback = new DiscoveryCallback() {
        @Override
        public void onDiscovered(DiscoveryBean bean) {
            found.add(bean);
        }

        @Override
        public void onError(String errorCode, String errorMessage) {
            errors.add(errorCode);
        }
    };

    @Before
    public void setUp() {
        MatterTestSupport.startSdk();
        // Registered before any search starts, so no result of the test is missed.
        DiscoveryDeviceManager.INSTANCE.registerSearchListener(callback);
    }

    @After
    public void tearDown() {
        // INSTANCE outlives each test, so a callback left registered would keep filling a finished
        // test's lists.
        DiscoveryDeviceManager.INSTANCE.unregisterSearchListener(callback);
        DiscoverServiceImp.getInstance().cancelDiscover();
    }

    /**
     * Builds a SetupPayload from a discriminator, whether that discriminator is the short form,
     * and the capabilities; the search reads all three.
     */
    private static SetupPayload payload(int discriminator, boolean shortDiscriminator, DiscoveryCapability... capabilities) {
        SetupPayload payload = new SetupPayload();
        payload.discriminator.value = discriminator;
        payload.discriminator.shortDiscriminator = shortDiscriminator;
        payload.discoveryCapabilities.addAll(List.of(capabilities));
        return payload;
    }

    private static BluetoothDevice device(String mac) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    @Test
    public void bleOnlyPayloadReportsMatchingAdvertisementAndScanFailure() throws Exception {
        // BLE only with the full discriminator 3840: the manager scans BLE and, as the next assert
        // shows, starts no DNS-SD browse.
        DiscoveryDeviceManager.INSTANCE.searchDevice(20_000, payload(3840, false, DiscoveryCapability.BLE));
        // Start-up is asynchronous, so the test waits for a scan callback to be registered before
        // advertising.
        await(() -> !scanCallbacks().isEmpty());
        settle();
        assertFalse("no mDNS for a BLE payload", browsing(TYPE));

        // Built with discriminator 100, this advertisement does not match 3840 and is not
        // reported.
        advertise(device("AA:BB:CC:00:02:01"), advertisement(100, 1, 2, 1, 2));
        // Built with 3840, it matches; the asserts then show it as a BLE result of THREAD type
        // flagged isThingMatter.
        advertise(device("AA:BB:CC:00:02:02"), advertisement(3840, 0xFFF1, 0x8001, 1, 2));

        assertEquals(1, found.size());
        DiscoveryBean bean = found.get(0);
        assertEquals(DiscoveryResult.DiscoveryType.BLE, bean.getDiscoveryType());
        assertEquals(MatterDeviceTypeEnum.THREAD, bean.getDeviceType());
        assertTrue(bean.isThingMatter());

        // A scan failure reaches the callback as error 3034, the only error of the test.
        scanCallbacks().iterator().next().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        assertEquals(List.of("3034"), errors);
    }

    @Test
    public void onNetworkPayloadSearchesMdnsOnlyAndReportsTheMatchOnce() throws Exception {
        // ON_NETWORK alone starts a DNS-SD browse and no BLE scan.
        DiscoveryDeviceManager.INSTANCE.searchDevice(20_000, payload(3840, false, DiscoveryCapability.ON_NETWORK));
        await(() -> browsing(TYPE));
        settle();
        assertTrue("no BLE scan", scanCallbacks().isEmpty());

        browseAnswer(TYPE, "other-2");
        browseAnswer(TYPE, "wanted-2");
        settle();
        // Only D 3840 equals the payload's discriminator, so other-2 with D 100 is dropped and
        // wanted-2 is reported exactly once.
        resolveAnswer(TYPE, "other-2", "127.0.0.31", 5540, Map.of("D", "100"));
        resolveAnswer(TYPE, "wanted-2", "127.0.0.32", 5540, Map.of("D", "3840"));
        settle();

        assertEquals(1, found.size());
        assertEquals(DiscoveryResult.DiscoveryType.MDNS, found.get(0).getDiscoveryType());
        assertEquals(MatterDeviceTypeEnum.ON_NETWORK, found.get(0).getDeviceType());
        // For an MDNS result, getParseObject holds the MatterDiscoveryInfo, so the resolved
        // address can be read back.
        assertEquals("127.0.0.32", ((MatterDiscoveryInfo) found.get(0).getParseObject()).ipAddress);
    }

    @Test
    public void shortDiscriminatorAddsMdnsToBleAndMatchesTopFourBits() throws Exception {
        // A short discriminator 0xF with BLE listed makes the manager add a DNS-SD browse to the
        // BLE scan.
        DiscoveryDeviceManager.INSTANCE.searchDevice(20_000, payload(0xF, true, DiscoveryCapability.BLE));
        await(() -> browsing(TYPE));
        settle();
        assertFalse("BLE is listed, so BLE is scanned too", scanCallbacks().isEmpty());

        browseAnswer(TYPE, "low-3");
        browseAnswer(TYPE, "high-3");
        settle();
        // 256 is 0x100, whose top four bits are 0x1, so no match; 3855 is 0xF0F, whose top four
        // bits are 0xF, so a match.
        resolveAnswer(TYPE, "low-3", "127.0.0.41", 5540, Map.of("D", "256"));
        resolveAnswer(TYPE, "high-3", "127.0.0.42", 5540, Map.of("D", "3855"));
        settle();

        assertEquals(1, found.size());
        assertEquals(3855, ((MatterDiscoveryInfo) found.get(0).getParseObject()).discriminator);
        // With the short flag, 0xF00 matches 0xF on its top four bits; without it, 0xF00 is
        // compared whole with 0xF and fails.
        assertTrue(DiscriminatorMatcher.matches(0xF00, 0xF, true));
        assertFalse(DiscriminatorMatcher.matches(0xF00, 0xF, false));
    }

    @Test
    public void bothCapabilitiesScanBothChannels() throws Exception {
        // Both capabilities are listed, so the wait below needs a browse and a scan running.
        DiscoveryDeviceManager.INSTANCE.searchDevice(20_000,
                payload(42, false, DiscoveryCapability.BLE, DiscoveryCapability.ON_NETWORK));
        await(() -> browsing(TYPE) && !scanCallbacks().isEmpty());
        settle();

        // The advertisement arrives before the DNS-SD answer, so found holds the BLE result first
        // and the MDNS result second.
        advertise(device("AA:BB:CC:00:02:03"), advertisement(42, 1, 2, null, 0));
        browseAnswer(TYPE, "dual-4");
        settle();
        resolveAnswer(TYPE, "dual-4", "127.0.0.43", 5540, Map.of("D", "42"));
        settle();

        assertEquals(2, found.size());
        assertEquals(DiscoveryResult.DiscoveryType.BLE, found.get(0).getDiscoveryType());
        assertEquals("old device: no type", null, found.get(0).getDeviceType());
        assertEquals(DiscoveryResult.DiscoveryType.MDNS, found.get(1).getDiscoveryType());
    }

    @Test
    public void autoSearchReportsEveryDeviceButSkipsEnhancedCommissioning() throws Exception {
        // autoSearchDevice takes no payload, so no discriminator filter applies and both the BLE
        // and DNS-SD channels report.
        DiscoveryDeviceManager.INSTANCE.autoSearchDevice();
        settle();

        advertise(device("AA:BB:CC:00:02:04"), advertisement(7, 1, 2, 1, 1));
        browseAnswer(TYPE, "ecm-5");
        browseAnswer(TYPE, "open-5");
        settle();
        // CM 2 marks enhanced commissioning, which auto search skips, so ecm-5 is never reported.
        resolveAnswer(TYPE, "ecm-5", "127.0.0.51", 5540, Map.of("D", "8", "CM", "2"));
        // open-5 carries TRI, which makes its result isThingMatter, as the assert below checks.
        resolveAnswer(TYPE, "open-5", "127.0.0.52", 5540, Map.of("D", "9", "CM", "1", "TRI", "00000001" + "61"));
        settle();

        // Two results remain: the BLE advertisement and open-5.
        assertEquals(2, found.size());
        assertEquals(DiscoveryResult.DiscoveryType.BLE, found.get(0).getDiscoveryType());
        assertTrue(found.get(1).isThingMatter());
        // stopDiscovery with an id plus stopScan end both channels, after which no scan callback
        // may remain.
        DiscoveryDeviceManager.INSTANCE.stopDiscovery(1002L);
        ThingMatterBleScanManager.INSTANCE.stopScan();
        assertTrue(scanCallbacks().isEmpty());
    }
}
