/*
 * Tests how ThingMatterMultipleFabricDevice picks a channel. One simulated device is reachable
 * only over the Matter operational channel; the other has no operational presence but is
 * registered with ModuleBusiness for LAN then MQTT, and is marked online through DeviceLink.
 * Batched basic-information reads, enhanced commissioning that replaces an open foreign window,
 * listing and removing fabrics, and availability as channels drop are covered. Ids come from a
 * static counter so per-device state never leaks between tests.
 */
package com.calverex.sdk.matter.presenter;

import static com.calverex.testing.MatterTestSupport.discoveredDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import chip.devicecontroller.SimulatedMatterDevice;

import com.calverex.sdk.matter.business.ModuleBusiness;
import com.calverex.sdk.matter.presenter.pipeline.MatterCommandUtils;
import com.calverex.smart.interior.device.bean.CommunicationEnum;
import com.calverex.smart.link.DeviceLink;
import com.calverex.smart.sdk.api.IThingMatterMultipleFabricDevice.SetupCodePayload;
import com.calverex.smart.sdk.api.IThingMultipleFabricCallback;
import com.calverex.smart.sdk.bean.OperationalFabricInfo;
import com.calverex.smart.sdk.bean.ThingMatterAttributeBasicInfo;
import com.calverex.testing.MatterTestSupport;
import com.calverex.testing.MatterTestSupport.Captured;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MultipleFabricPipelineTest {
    /**
     * Static so each test's setUp gets new "pipe-m"/"pipe-q" ids despite JUnit's new instance per
     * test.
     */
    private static int next;
    /**
     * Matter channel only: no pipeline support, discovered on the operational network.
     */
    private SimulatedMatterDevice matterDevice;
    /**
     * Pipeline support over LAN (down) then MQTT (up); not on the operational network. It joined
     * another ecosystem's fabric before the SDK's.
     */
    private SimulatedMatterDevice mqttDevice;

    @Before
    public void setUp() throws Exception {
        MatterTestSupport.startSdk();
        next++;
        matterDevice = discoveredDevice("pipe-m" + next, 60 + next);
        // Created with add but not through discoveredDevice, so it cannot be reached over the
        // operational channel.
        mqttDevice = SimulatedMatterDevice.add(555, 20202021L, 0x1234, 0x5679);
        mqttDevice.devId = "pipe-q" + next;
        // Added first, the foreign fabric gets index 1; the SDK's fabric (vendor 0xFFF1, subject
        // 112233) gets index 2, which the window and remove assertions depend on.
        mqttDevice.addFabric(9, 0x1111, 3, null, 1L);
        mqttDevice.addFabric(1, 0xFFF1, 70 + next, null, 112233L);
        // Only MQTT is marked online here; LAN stays offline unless a test brings it up, so
        // commands go over MQTT by default.
        ModuleBusiness.INSTANCE.setDevice(mqttDevice.devId, CommunicationEnum.LAN, CommunicationEnum.MQTT);
        DeviceLink.MQTT.setOnline(mqttDevice.devId, true);
    }

    /**
     * Records each callback as a string in call order, so tests can check that network info
     * arrives before success or error.
     */
    private static final class FabricCallback implements IThingMultipleFabricCallback {
        final List<String> events = new ArrayList<>();
        SetupCodePayload payload;

        @Override
        public void onNetworkInfo(String ssid) {
            events.add("network " + ssid);
        }

        @Override
        public void onSuccess(SetupCodePayload setupCodePayload) {
            payload = setupCodePayload;
            events.add("success");
        }

        @Override
        public void onError(String errorCode, String errorMessage) {
            events.add("error " + errorCode);
        }
    }

    @Test
    public void basicInformationIsGatheredOverTheMatterChannel() {
        matterDevice.basicInformation.put("VendorName", "Acme");
        matterDevice.basicInformation.put("ProductName", "Plug");
        matterDevice.basicInformation.put("SoftwareVersionString", "1.0.2");
        matterDevice.basicInformation.put("UniqueID", "u-1");
        Captured<ThingMatterAttributeBasicInfo> info = new Captured<>();
        ThingMatterMultipleFabricDevice device = new ThingMatterMultipleFabricDevice(matterDevice.devId);

        device.queryAttributeBasicInfo(info);

        assertEquals("Acme", info.value.vendorName);
        assertEquals("Plug", info.value.productName);
        assertEquals(Integer.valueOf(0x1234), info.value.vendorId);
        assertEquals("1.0.2", info.value.softwareVersionString);
        assertEquals("u-1", info.value.uniqueId);
        // The basic-info attribute list is sent in groups; at a group size of 5 it must form
        // exactly 4 groups.
        assertEquals(4, MatterCommandUtils.INSTANCE.groupJSONArray(MatterCommandUtils.INSTANCE.getBasicInfoData(), 5).size());

        matterDevice.failingReads.add("BasicInformation.VendorID");
        matterDevice.failingReads.add("BasicInformation.ProductID");
        // Clearing the values and failing the id reads on the same instance must give 3037, which
        // shows nothing from the first query is cached on the object.
        matterDevice.basicInformation.clear();
        Captured<ThingMatterAttributeBasicInfo> nothing = new Captured<>();
        device.queryAttributeBasicInfo(nothing);
        assertEquals("nothing kept from the first query", "3037", nothing.error);
    }

    @Test
    public void enhancedCommissioningOverMqttClosesTheOpenWindowThenOpensItsOwn() {
        mqttDevice.ssid = "HomeWiFi";
        // An already-open window that the SDK did not open; the command must close it before
        // opening its own.
        mqttDevice.openWindow(2, 12121212L, 1);
        FabricCallback callback = new FabricCallback();

        new ThingMatterMultipleFabricDevice(mqttDevice.devId).sendEnhancedCommissioningCommand(false, callback);

        assertEquals(List.of("network HomeWiFi", "success"), callback.events);
        assertEquals(1, mqttDevice.windowStatus);
        assertEquals("opened for the SDK's fabric", Integer.valueOf(2), mqttDevice.windowAdminFabricIndex);
        // Rebuilt from the discriminator and passcode the simulator recorded for the new window,
        // so the callback's codes must describe the window that was actually opened.
        SetupCodePayload expected = MatterCommandUtils.INSTANCE.generateSetupCodePayload(
                mqttDevice.windowDiscriminator, mqttDevice.windowPasscode);
        assertEquals(expected.manualPairingCode, callback.payload.manualPairingCode);
        assertEquals(expected.qrCode, callback.payload.qrCode);

        // With supportedFabrics 2 and both fabrics already taken, the command reports 3059 after
        // the SSID.
        mqttDevice.supportedFabrics = 2;
        FabricCallback full = new FabricCallback();
        new ThingMatterMultipleFabricDevice(mqttDevice.devId).sendEnhancedCommissioningCommand(true, full);
        assertEquals(List.of("network HomeWiFi", "error 3059"), full.events);

        mqttDevice.supportedFabrics = 5;
        // Fabric list unreadable: the SSID is still reported, then 3037.
        mqttDevice.failingReads.add("OperationalCredentials.Fabrics");
        FabricCallback noFabrics = new FabricCallback();
        new ThingMatterMultipleFabricDevice(mqttDevice.devId).sendEnhancedCommissioningCommand(false, noFabrics);
        assertEquals(List.of("network HomeWiFi", "error 3037"), noFabrics.events);
    }

    @Test
    public void fabricsAreListedOverLanAndOnlyAnotherFabricCanBeRemoved() {
        // With LAN online the LAN channel, first in registration order, is used for listing.
        DeviceLink.LAN.setOnline(mqttDevice.devId, true);
        ThingMatterMultipleFabricDevice device = new ThingMatterMultipleFabricDevice(mqttDevice.devId);
        Captured<List<OperationalFabricInfo>> before = new Captured<>();
        device.readFabrics(before);
        assertEquals(2, before.value.size());
        // Fabrics are listed by index, so the foreign fabric 9 comes first.
        assertEquals(9L, before.value.get(0).fabricId);
        assertEquals(0x1111, before.value.get(0).vendorId);

        Captured<Integer> own = new Captured<>();
        // Index 2 is the SDK's own fabric and is refused with 3056; removing index 1 succeeds with
        // value 0 and leaves only index 2.
        device.removeFabric(2, own);
        assertEquals("3056", own.error);
        Captured<Integer> other = new Captured<>();
        device.removeFabric(1, other);
        assertEquals(Integer.valueOf(0), other.value);

        Captured<List<OperationalFabricInfo>> after = new Captured<>();
        device.readFabrics(after);
        assertEquals(1, after.value.size());
        assertEquals(2, after.value.get(0).fabricIndex);
    }

    @Test
    public void pipelineIsAvailableWhileAnyChannelIs() {
        // The Matter-only device counts as available through its operational channel even without
        // pipeline support.
        assertTrue(new ThingMatterMultipleFabricDevice(matterDevice.devId).checkPipelineAvailable());
        ThingMatterMultipleFabricDevice overMqtt = new ThingMatterMultipleFabricDevice(mqttDevice.devId);
        assertTrue(overMqtt.checkPipelineAvailable());

        // With MQTT offline and LAN never brought up here, no channel remains: availability is
        // false and readFabrics fails with 3037 and a null value.
        DeviceLink.MQTT.setOnline(mqttDevice.devId, false);
        assertFalse(overMqtt.checkPipelineAvailable());
        Captured<List<OperationalFabricInfo>> unreachable = new Captured<>();
        overMqtt.readFabrics(unreachable);
        assertEquals("every channel failed", "3037", unreachable.error);
        assertNull(unreachable.value);
        // An empty device id is never available.
        assertFalse(new ThingMatterMultipleFabricDevice("").checkPipelineAvailable());
    }
}
