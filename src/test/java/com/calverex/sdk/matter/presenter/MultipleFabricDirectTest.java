/*
 * Tests ThingMatterMultipleFabricDevice against a simulated device reachable directly on the
 * operational network. Covered are passcode retrieval and its caching, QR codes that append the
 * device id as an extra TLV field, reads of SSID, fabric counts and ACL subjects, closing and
 * opening commissioning windows, and the error code returned for each missing piece. Each test
 * takes a fresh device id from a static counter, so cached passcodes or node entries from earlier
 * tests cannot collide. Results come back through Captured, which records the value, the error and
 * the number of calls.
 */
package com.calverex.sdk.matter.presenter;

import static com.calverex.testing.MatterTestSupport.cacheNode;
import static com.calverex.testing.MatterTestSupport.discoveredDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import chip.devicecontroller.SimulatedMatterDevice;
import chip.setuppayload.DiscoveryCapability;
import chip.setuppayload.SetupPayload;
import chip.setuppayload.SetupPayloadParser;

import com.calverex.sdk.matterlib.FabricLocalCacheManager;
import com.calverex.sdk.matterlib.MatterSdkManager;
import com.calverex.smart.sdk.api.IThingMatterMultipleFabricDevice.MultipleFabricPasscode;
import com.calverex.smart.sdk.api.IThingMatterMultipleFabricDevice.SetupCodePayload;
import com.calverex.testing.MatterTestSupport;
import com.calverex.testing.MatterTestSupport.Captured;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MultipleFabricDirectTest {
    /**
     * Static so the counter survives JUnit creating a new test instance for every test.
     */
    private static int next;
    private SimulatedMatterDevice device;
    private ThingMatterMultipleFabricDevice fabricDevice;

    @Before
    public void setUp() throws Exception {
        MatterTestSupport.startSdk();
        // Pre-increment makes the first id "direct-1": eight characters, which the QR length check
        // relies on and which holds while next stays below 10.
        String devId = "direct-" + (++next);
        // Registers a simulated device under devId that is already discovered and present in the
        // local node cache; removing that cache entry later gives a different error.
        device = discoveredDevice(devId, 40 + next);
        fabricDevice = new ThingMatterMultipleFabricDevice(devId);
    }

    @Test
    public void passcodeComesFromTheCloudWithIdsReadFromTheDevice() {
        Captured<MultipleFabricPasscode> first = new Captured<>();
        // A second plain request returns the same passcode as the first; only the force-refresh
        // call fetches a new one.
        fabricDevice.getMultipleFabricPasscode(first);
        Captured<MultipleFabricPasscode> again = new Captured<>();
        fabricDevice.getMultipleFabricPasscode(again);
        Captured<MultipleFabricPasscode> refreshed = new Captured<>();
        fabricDevice.getMultipleFabricPasscodeForceRefresh(refreshed);

        // Vendor and product ids come from the device's own 0x1234/0x5678 values, not from the
        // cloud answer.
        assertEquals(0x1234, first.value.vendorId);
        assertEquals(0x5678, first.value.pid);
        // The passcode must fall between 1 and 99999998 inclusive.
        assertTrue(first.value.passcode >= 1 && first.value.passcode <= 99999998L);
        assertEquals(first.value.passcode, again.value.passcode);
        assertNotEquals(first.value.passcode, refreshed.value.passcode);
    }

    @Test
    public void qrCodeEncodesThePayloadAndTheDeviceIdAsSpecified() throws Exception {
        SetupPayload payload = new SetupPayload();
        payload.vendorId = 0xFFF1;
        payload.productId = 0x8000;
        payload.discoveryCapabilities = Set.of(DiscoveryCapability.BLE);
        payload.discriminator = 3840;
        payload.setupPinCode = 20202021L;
        SetupPayloadParser parser = new SetupPayloadParser();
        // Reference codes for these exact values; the enhanced-commissioning test expects the same
        // manual code because it uses the same passcode and discriminator.
        assertEquals("MT:Y.K9042C00KA0648G00", parser.getQrCodeFromPayload(payload));
        assertEquals("34970112332", parser.getManualEntryCodeFromPayload(payload));

        MultipleFabricPasscode passcode = new MultipleFabricPasscode();
        passcode.vendorId = 0xFFF1;
        passcode.pid = 0x8000;
        passcode.passcode = 20202021L;
        passcode.discriminator = 3840;
        String qr = fabricDevice.generateQrCodeStr(passcode);
        // The device's code is compared with a plain code using ON_NETWORK capability, so the two
        // can differ only where the device id field begins.
        payload.discoveryCapabilities = Set.of(DiscoveryCapability.ON_NETWORK);
        String plain = parser.getQrCodeFromPayload(payload);
        // 11 payload bytes, then 13 TLV bytes (structure, tag 0xE9 with the 8-character device id,
        // end): 24 bytes are 40 base-38 characters, the first 9 bytes as without the field.
        assertEquals(8, device.devId.length());
        // 3 characters for the "MT:" prefix plus the 40 base-38 characters.
        assertEquals(3 + 40, qr.length());
        // Base-38 encodes 3 bytes as 5 characters, so the first 9 bytes give 15 identical
        // characters; the 4th group already mixes payload bytes 10–11 with the first TLV byte and
        // so differs.
        assertEquals(plain.substring(0, 3 + 15), qr.substring(0, 3 + 15));
        passcode.passcode = 11111111L;
        // An invalid passcode such as 11111111 yields an empty string, not an exception.
        assertEquals("an invalid passcode gives no code", "", fabricDevice.generateQrCodeStr(passcode));
    }

    @Test
    public void wifiSsidFabricCountsAndAclSubjectsAreReadFromTheDevice() {
        device.ssid = "HomeWiFi";
        // Adds a second fabric (fabric id 9, vendor 0x1111) whose admin subject 1 belongs to that
        // fabric, not to the SDK's.
        device.addFabric(9, 0x1111, 3, null, 1L);
        SimulatedMatterDevice.AclEntry entry = new SimulatedMatterDevice.AclEntry();
        // Attaching the entry to the SDK fabric's index is what makes subjects 7 and 3 visible to
        // the SDK.
        entry.fabricIndex = device.fabricOf(MatterSdkManager.SDK_FABRIC_ID).fabricIndex;
        entry.subjects.addAll(List.of(7L, 3L));
        device.acl.add(entry);
        Captured<String> ssid = new Captured<>();
        Captured<Integer> supported = new Captured<>();
        Captured<Integer> commissioned = new Captured<>();
        Captured<List<Long>> subjects = new Captured<>();

        fabricDevice.getWifiDeviceSsid(ssid);
        fabricDevice.readSupportedFabrics(supported);
        fabricDevice.readCommissionedFabrics(commissioned);
        fabricDevice.readAccessControlSubjects(subjects);

        assertEquals("HomeWiFi", ssid.value);
        // supportedFabrics is never set here, so 5 is the simulator's own value; 2 commissioned
        // means the SDK fabric plus the one just added.
        assertEquals(Integer.valueOf(5), supported.value);
        assertEquals(Integer.valueOf(2), commissioned.value);
        // Expected order is the SDK fabric's own subject 112233, then the ACL subjects in
        // insertion order; subject 1 of fabric 9 is filtered out.
        assertEquals("the other fabric's subject 1 is not the SDK's to see", List.of(112233L, 7L, 3L), subjects.value);
    }

    @Test
    public void revokeClosesAnOpenWindowAndSucceedsWhenClosed() {
        Captured<Void> closed = new Captured<>();
        // With no window open, revoking still completes exactly once and without an error.
        fabricDevice.revokeCommissioningCommand(closed);
        assertEquals(1, closed.calls);
        assertNull(closed.error);

        device.openWindow(1, 12121212L, 5);
        Captured<Void> open = new Captured<>();
        // With a window open, revoking succeeds and leaves windowStatus at 0.
        fabricDevice.revokeCommissioningCommand(open);
        assertNull(open.error);
        assertEquals(0, device.windowStatus);
    }

    @Test
    public void enhancedCommissioningOpensTheWindowWithThePasscodeValues() throws Exception {
        MultipleFabricPasscode passcode = new MultipleFabricPasscode();
        passcode.passcode = 20202021L;
        passcode.discriminator = 3840;
        passcode.duration = 300;
        passcode.iteration = 1000;
        Captured<SetupCodePayload> payload = new Captured<>();

        // The window is opened with the passcode's value and discriminator; the returned manual
        // code must match the reference computed for 20202021/3840.
        fabricDevice.sendEnhancedCommissioningCommand(passcode, payload);

        assertEquals(1, device.windowStatus);
        assertEquals(20202021L, device.windowPasscode);
        assertEquals("34970112332", payload.value.manualPairingCode);
        assertTrue(payload.value.qrCode.startsWith("MT:"));
    }

    @Test
    public void errorsNameWhatIsMissing() {
        Captured<Integer> failedRead = new Captured<>();
        // failingReads entries name the failing attribute as Cluster.Attribute.
        device.failingReads.add("OperationalCredentials.SupportedFabrics");
        fabricDevice.readSupportedFabrics(failedRead);
        // A failed attribute read gives 3037, an offline device 3036, and a device with no SSID
        // configured also 3037.
        assertEquals("3037", failedRead.error);

        Captured<Integer> unreachable = new Captured<>();
        device.online = false;
        fabricDevice.readCommissionedFabrics(unreachable);
        assertEquals("3036", unreachable.error);

        device.online = true;
        Captured<String> noNetwork = new Captured<>();
        fabricDevice.getWifiDeviceSsid(noNetwork);
        assertEquals("no SSID configured", "3037", noNetwork.error);

        Captured<Integer> uncached = new Captured<>();
        // Without a node cache entry, both attribute reads and opening a window fail with 3028
        // before anything is sent to the device.
        FabricLocalCacheManager.getInstance().removeMatterNodesCache(device.devId);
        fabricDevice.readSupportedFabrics(uncached);
        assertEquals("3028", uncached.error);
        Captured<SetupCodePayload> uncachedWindow = new Captured<>();
        fabricDevice.sendEnhancedCommissioningCommand(new MultipleFabricPasscode(), uncachedWindow);
        assertEquals("3028", uncachedWindow.error);

        // Caches a node that has no simulated device behind it, so it is cached but never
        // resolved, which gives 3027.
        cacheNode("never-resolved", 1, 99);
        Captured<List<Long>> undiscovered = new Captured<>();
        new ThingMatterMultipleFabricDevice("never-resolved").readAccessControlSubjects(undiscovered);
        assertEquals("3027", undiscovered.error);
    }
}
