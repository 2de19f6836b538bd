/*
 * End-to-end tests of ConnectMatterDevice commissioning a simulated device. A ConnectDeviceBuilder
 * carries the setup payload, timeout, space and callbacks, and startDiscover then finds the device
 * either from BLE advertisements or from injected mDNS browse and resolve answers. Success ends
 * with the SDK's fabric on the device. The shared connect callback turns onFound, onConnected and
 * onError into strings in events, so each test asserts the exact order. MatterCloudApi stubs
 * provide CATs, products, pairing passcodes and denied spaces; await and settle let background
 * steps finish before assertions.
 */
package com.calverex.sdk.matterlib;

import static com.calverex.testing.MatterTestSupport.advertise;
import static com.calverex.testing.MatterTestSupport.advertisement;
import static com.calverex.testing.MatterTestSupport.await;
import static com.calverex.testing.MatterTestSupport.browseAnswer;
import static com.calverex.testing.MatterTestSupport.browsing;
import static com.calverex.testing.MatterTestSupport.idleMain;
import static com.calverex.testing.MatterTestSupport.resolveAnswer;
import static com.calverex.testing.MatterTestSupport.scanCallbacks;
import static com.calverex.testing.MatterTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import chip.devicecontroller.SimulatedMatterDevice;

import com.calverex.sdk.matter.activator.IDynamicDiscoveryListener;
import com.calverex.sdk.matter.activator.SetupPayload;
import com.calverex.sdk.matter.presenter.ThingMatterMultipleFabricDevice;
import com.calverex.smart.sdk.api.IThingConnectDeviceCallback;
import com.calverex.smart.sdk.api.MatterDiscoveryCallback;
import com.calverex.smart.sdk.bean.ConnectDeviceBuilder;
import com.calverex.smart.sdk.bean.ConnectResult;
import com.calverex.smart.sdk.bean.DiscoveryResult;
import com.calverex.smart.sdk.bean.ThingMatterDiscovery;
import com.calverex.smart.sdk.enums.DiscoveryCapability;
import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;
import com.calverex.testing.MatterTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConnectMatterDeviceTest {
    /**
     * mDNS service type browsed for commissionable devices, and the type the answers are injected
     * under.
     */
    private static final String TYPE = "_matterc._udp.";
    /**
     * Default space; one case uses SPACE + 1 as a space the cloud stub denies.
     */
    private static final long SPACE = 100L;
    private static final long PASSCODE = 20202021L;
    private final List<String> events = new ArrayList<>();
    private final List<ConnectResult> results = new ArrayList<>();
    private final IThingConnectDeviceCallback callback = new IThingConnectDeviceCallback() {
        @Override
        public void onFound(boolean isThingMatter, MatterDeviceTypeEnum deviceType) {
            events.add("found " + isThingMatter + " " + deviceType);
        }

        @Override
        public void onConnected(ConnectResult result) {
            results.add(result);
            events.add("connected");
        }

        @Override
        public void onError(String errorCode, String errorMessage) {
            events.add("error " + errorCode);
        }
    };

    @Before
    public void setUp() {
        MatterTestSupport.startSdk();
    }

    /**
     * 30 s timeout; "gw-1" shows up as the result's gwId in the Thread test.
     */
    private ConnectMatterDevice pairing(SetupPayload payload) {
        ConnectDeviceBuilder builder = new ConnectDeviceBuilder().setSetupPayload(payload).setTimeout(30_000)
                .setSpaceId(SPACE).setGwId("gw-1").setConnectCallback(callback);
        return new ConnectMatterDevice(builder);
    }

    private static SetupPayload payload(int discriminator, long passcode, DiscoveryCapability capability) {
        SetupPayload payload = new SetupPayload();
        payload.discriminator.value = discriminator;
        payload.setupPinCode = passcode;
        payload.discoveryCapabilities.add(capability);
        return payload;
    }

    /**
     * A fresh MAC per device keeps BLE shadow state apart; networkFeatureMap decides whether the
     * result is WIFI or THREAD.
     */
    private static SimulatedMatterDevice bleDevice(int discriminator, int network) {
        SimulatedMatterDevice device = SimulatedMatterDevice.add(discriminator, PASSCODE, 0xFFF1, 0x8001);
        device.mac = MatterTestSupport.nextMac();
        device.networkFeatureMap = network;
        return device;
    }

    private void advertiseOverBle(SimulatedMatterDevice device, int networkType) throws Exception {
        // An advertisement pushed before the scan registers its callback would be lost, so the
        // test waits for the registration first.
        await(() -> !scanCallbacks().isEmpty());
        advertise(MatterTestSupport.bleDevice(device.mac),
                advertisement(device.discriminator, device.vendorId, device.productId, 1, networkType));
        settle();
    }

    @Test
    public void wifiDeviceOverBleIsCommissionedIntoTheSdkFabric() throws Exception {
        // The CATs stored for SPACE must end up on the fabric written to the device.
        MatterCloudApi.putSpaceCats(SPACE, List.of(0xFFFF0001L));
        SimulatedMatterDevice device = bleDevice(3840, SimulatedMatterDevice.NETWORK_WIFI);

        pairing(payload(3840, PASSCODE, DiscoveryCapability.BLE)).startDiscover();
        advertiseOverBle(device, 1);

        // onFound always comes before onConnected; true is isThingMatter, taken from the
        // advertisement's flag argument 1.
        assertEquals(List.of("found true WIFI", "connected"), events);
        ConnectResult result = results.get(0);
        assertEquals(ConnectResult.DiscoveryType.BLE, result.discoveryType);
        assertEquals(MatterDeviceTypeEnum.WIFI, result.typeEnum);
        // The first commissioned node gets node id 1, and the device's fabric entry carries the
        // same id.
        assertEquals(1L, result.nodeId);
        assertEquals(1, device.fabrics.size());
        assertEquals(MatterSdkManager.SDK_FABRIC_ID, device.fabrics.get(0).fabricId);
        assertEquals(1L, device.fabrics.get(0).nodeId);
        assertEquals(List.of(0xFFFF0001L), device.fabrics.get(0).cats);
    }

    /**
     * Advertises the device with the additional-data flag; its C3 serves the SDK's identifier
     * (node id reusable, counter 1, the uuid) as Matter TLV.
     */
    private BluetoothDevice advertiseWithIdentifier(SimulatedMatterDevice device, String uuid) throws Exception {
        await(() -> !scanCallbacks().isEmpty());
        ByteArrayOutputStream c3 = new ByteArrayOutputStream();
        // The length byte counts the four bytes after it plus the uuid, so it grows with the
        // uuid's length.
        c3.write(new byte[] {0x15, 0x30, 0x00, (byte) (4 + uuid.length()), 1, 0, 1, (byte) uuid.length()});
        c3.write(uuid.getBytes(StandardCharsets.US_ASCII));
        c3.write(0x18);
        // The shadow device serves these bytes when its C3 characteristic is read.
        BluetoothDevice bluetoothDevice = MatterTestSupport.bleDevice(device.mac, c3.toByteArray());
        byte[] record = advertisement(device.discriminator, device.vendorId, device.productId, 1, 1);
        // Service data byte 7, the additional-data flags, follows the record's 7 header bytes.
        record[7 + 7] = 1;
        advertise(bluetoothDevice, record);
        settle();
        return bluetoothDevice;
    }

    @Test
    public void bleDeviceListedByTheActivatorPairsWithThePasscodeItsIdentifierNames() throws Exception {
        MatterCloudApi.putProduct(0xFFF1, 0x8001, "Plug", "icon://plug");
        MatterCloudApi.putPairInfo("uuid1234", String.valueOf(PASSCODE));
        List<ThingMatterDiscovery> listed = new ArrayList<>();
        ThingMatterDiscoveryActivator activator = new ThingMatterDiscoveryActivator();
        activator.startDiscovery(new IDynamicDiscoveryListener() {
            @Override
            public void onFound(ThingMatterDiscovery discovery) {
                listed.add(discovery);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                events.add("listing error " + errorCode);
            }
        });
        SimulatedMatterDevice device = bleDevice(3850, SimulatedMatterDevice.NETWORK_WIFI);
        advertiseWithIdentifier(device, "uuid1234");
        // The activator is stopped before pairing so its scan does not compete with the pairing's
        // scan.
        activator.onDestroy();
        SetupPayload listedPayload = listed.get(0).getPayload();
        // The listed payload has no passcode; pairing has to get it from the cloud, using the uuid
        // read from C3.
        assertEquals(0L, listedPayload.setupPinCode);

        pairing(listedPayload).startDiscover();
        // Advertised again because the new pairing starts its own scan.
        advertiseWithIdentifier(device, "uuid1234");
        assertEquals(List.of("found true WIFI", "connected"), events);
        assertEquals(1L, results.get(0).nodeId);
        assertEquals(1L, device.fabrics.get(0).nodeId);

        events.clear();
        SimulatedMatterDevice unknown = bleDevice(3851, SimulatedMatterDevice.NETWORK_WIFI);
        pairing(payload(3851, 0, DiscoveryCapability.BLE)).startDiscover();
        // The cloud has no passcode for this uuid, so pairing fails with 3014 after onFound,
        // writes no fabric and leaves the GATT link disconnected.
        BluetoothDevice link = advertiseWithIdentifier(unknown, "uuid9999");
        assertEquals(List.of("found true WIFI", "error 3014"), events);
        assertTrue(unknown.fabrics.isEmpty());
        assertFalse(shadowOf(shadowOf(link).getBluetoothGatts().get(0)).isConnected());
    }

    @Test
    public void deviceOnTheNetworkIsPairedAtItsAdvertisedAddress() throws Exception {
        SimulatedMatterDevice device = SimulatedMatterDevice.add(77, PASSCODE, 0xFFF1, 0x8002);
        device.ipAddress = "127.0.0.81";
        device.networkFeatureMap = SimulatedMatterDevice.NETWORK_ETHERNET;

        ConnectDeviceBuilder builder = new ConnectDeviceBuilder()
                .setSetupPayload(payload(77, PASSCODE, DiscoveryCapability.ON_NETWORK)).setTimeout(30_000)
                .setSpaceId(SPACE).setConnectCallback(callback).setCallback(new MatterDiscoveryCallback() {
                    @Override
                    public void onDiscovered(DiscoveryResult result) {
                        events.add("discovered " + result.nodeId);
                    }

                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        events.add("discovery error");
                    }
                });
        new ConnectMatterDevice(builder).startDiscover();
        // Answers are injected only after browsing has started, or they would go unheard.
        await(() -> browsing(TYPE));
        settle();
        browseAnswer(TYPE, "pair-8");
        settle();
        // D matches the payload's discriminator 77, and VP is vendor+product in decimal: 65521 =
        // 0xFFF1, 32770 = 0x8002.
        resolveAnswer(TYPE, "pair-8", "127.0.0.81", 5540, Map.of("D", "77", "VP", "65521+32770", "CM", "1"));
        settle();

        // The discovery callback leaves onFound to its interface, so only the connect callback hears it.
        assertEquals(List.of("found false ON_NETWORK", "discovered 1", "connected"), events);
        ConnectResult result = results.get(0);
        // Discovery type, address and port come from the resolve answer.
        assertEquals(ConnectResult.DiscoveryType.MDNS, result.discoveryType);
        assertEquals("127.0.0.81", result.ipAddress);
        assertEquals(5540, result.port);
        assertEquals(1, device.fabrics.size());
    }

    @Test
    public void devicesPairedInTwoHomesKeepTheirOwnValuesAndRefuseASecondPairing() throws Exception {
        List<SimulatedMatterDevice> devices = new ArrayList<>();
        // Two homes, each with its own discriminator (3900, 3901) and supportedFabrics (6, 9), so
        // reading them back shows per-device values were not mixed up; resolveKnown makes each
        // node reachable for the reads.
        for (long home : new long[] {6101, 6202}) {
            SimulatedMatterDevice device = bleDevice(3900 + devices.size(), SimulatedMatterDevice.NETWORK_WIFI);
            device.devId = "home" + home;
            device.supportedFabrics = 6 + 3 * devices.size();
            devices.add(device);
            new ConnectMatterDevice(new ConnectDeviceBuilder().setTimeout(30_000).setSpaceId(home).setConnectCallback(callback)
                    .setSetupPayload(payload(device.discriminator, PASSCODE, DiscoveryCapability.BLE))).startDiscover();
            advertiseOverBle(device, 1);
            MatterTestSupport.resolveKnown(device.devId, results.get(results.size() - 1).nodeId);
        }
        for (SimulatedMatterDevice device : devices) {
            MatterTestSupport.Captured<Integer> supported = new MatterTestSupport.Captured<>();
            new ThingMatterMultipleFabricDevice(device.devId).readSupportedFabrics(supported);
            assertEquals(Integer.valueOf(device.supportedFabrics), supported.value);
        }

        events.clear();
        // Pairing the first device again fails with the commissioning error and leaves its single
        // fabric in place.
        pairing(payload(3900, PASSCODE, DiscoveryCapability.BLE)).startDiscover();
        advertiseOverBle(devices.get(0), 1);
        assertEquals(List.of("found true WIFI", "error " + chip.devicecontroller.ChipDeviceController.ERROR_COMMISSIONING), events);
        assertEquals(1, devices.get(0).fabrics.size());
    }

    @Test
    public void threadDeviceReportsUuidAndProductIdReadFromIt() throws Exception {
        // UniqueID and ProductLabel read from the device become the result's uuid and
        // thingProductId.
        SimulatedMatterDevice device = bleDevice(1000, SimulatedMatterDevice.NETWORK_THREAD);
        device.basicInformation.put("UniqueID", "uuid-thread");
        device.basicInformation.put("ProductLabel", "pid-thread");

        pairing(payload(1000, PASSCODE, DiscoveryCapability.BLE)).startDiscover();
        advertiseOverBle(device, 2);

        ConnectResult result = results.get(0);
        assertEquals(MatterDeviceTypeEnum.THREAD, result.typeEnum);
        assertEquals("uuid-thread", result.uuid);
        assertEquals("pid-thread", result.thingProductId);
        assertEquals("gw-1", result.gwId);
        assertTrue(result.isThingMatter);
    }

    @Test
    public void wrongPasscodeFailsAndReleasesTheBleConnection() throws Exception {
        SimulatedMatterDevice device = bleDevice(2000, SimulatedMatterDevice.NETWORK_WIFI);

        // A passcode that differs from the device's fails after onFound, adds no fabric, releases
        // the BLE connection to 0 and returns PairState to IDLE so a new pairing can start.
        pairing(payload(2000, 11223344L, DiscoveryCapability.BLE)).startDiscover();
        advertiseOverBle(device, 1);

        assertEquals(List.of("found true WIFI", "error " + chip.devicecontroller.ChipDeviceController.ERROR_INVALID_PASSCODE), events);
        assertTrue(device.fabrics.isEmpty());
        assertEquals(0, com.calverex.sdk.matter.discover.ble.BleServiceConnectManager.INSTANCE.getConnection());
        assertEquals(PairState.IDLE, PairState.state);
    }

    @Test
    public void missingPayloadAndAbsentDeviceFailWithTheirCodes() throws Exception {
        // A null payload fails at once with 3013; idleMain flushes the main looper so the error is
        // delivered.
        pairing(null).startDiscover();
        idleMain();
        assertEquals(List.of("error 3013"), events);

        events.clear();
        pairing(payload(3000, PASSCODE, DiscoveryCapability.BLE)).startDiscover();
        await(() -> !scanCallbacks().isEmpty());
        // Advancing past the 30 s timeout with no device advertising gives 3007.
        MatterTestSupport.advanceMain(30_000);
        assertEquals(List.of("error 3007"), events);

        SimulatedMatterDevice late = bleDevice(3000, SimulatedMatterDevice.NETWORK_WIFI);
        pairing(payload(3000, PASSCODE, DiscoveryCapability.BLE)).startDiscover();
        advertiseOverBle(late, 1);
        // The earlier 3007 remains in events; the new search finds the device and connects, and
        // the timed-out search adds no event of its own.
        assertEquals("the timed-out search pairs nothing", List.of("error 3007", "found true WIFI", "connected"), events);
        assertEquals(1, late.fabrics.size());
    }

    @Test
    public void mdnsGatewayDeniedSpaceAndUnknownSharedDeviceFail() throws Exception {
        // Each row is instance name, address, DT, CM and the expected last event: 3060 for the
        // case the test name calls a gateway, 3063 for the denied space, 3062 for CM 2.
        String[][] cases = {
                {"gw-9", "127.0.0.91", "14", "1", "error 3060"},
                {"denied-9", "127.0.0.92", "0", "1", "error 3063"},
                {"shared-9", "127.0.0.93", "0", "2", "error 3062"}};
        MatterCloudApi.denySpace(SPACE + 1);
        int discriminator = 900;
        for (String[] c : cases) {
            events.clear();
            SimulatedMatterDevice device = SimulatedMatterDevice.add(++discriminator, PASSCODE, 1, 2);
            device.ipAddress = c[1];
            ConnectDeviceBuilder builder = new ConnectDeviceBuilder()
                    .setSetupPayload(payload(discriminator, PASSCODE, DiscoveryCapability.ON_NETWORK))
                    .setTimeout(30_000).setSpaceId(c[4].endsWith("3063") ? SPACE + 1 : SPACE).setConnectCallback(callback);
            new ConnectMatterDevice(builder).startDiscover();
            await(() -> browsing(TYPE));
            settle();
            browseAnswer(TYPE, c[0]);
            settle();
            resolveAnswer(TYPE, c[0], c[1], 5540, Map.of("D", String.valueOf(discriminator), "DT", c[2], "CM", c[3]));
            settle();
            // Only the last event is checked, since onFound may come before the error.
            assertEquals(c[4], events.get(events.size() - 1));
        }
        assertFalse(events.contains("connected"));
    }
}
