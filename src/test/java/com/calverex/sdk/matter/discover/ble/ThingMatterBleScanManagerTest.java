/*
 * Tests the singleton BLE scan manager under Robolectric. Test-support helpers push advertisements
 * into whatever platform scan callbacks the manager has registered, and the test's BleScanCallback
 * collects the parsed beans and discriminators in arrival order. Each test starts the SDK first,
 * and tearDown stops the shared INSTANCE so a scan left running by one test cannot deliver results
 * into the next. Scan failures, a denied scan permission and ScanRecord's own service-data parsing
 * are covered as well.
 */
package com.calverex.sdk.matter.discover.ble;

import static com.calverex.testing.MatterTestSupport.advertise;
import static com.calverex.testing.MatterTestSupport.advertisement;
import static com.calverex.testing.MatterTestSupport.scanCallbacks;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.os.ParcelUuid;

import com.calverex.sdk.blescan.ScanLeBean;
import com.calverex.sdk.matter.discover.BleScanCallback;
import com.calverex.sdk.matter.discover.ble.bean.ThingMatterLeBean;
import com.calverex.sdk.sigmesh.bean.ScanRecord;
import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;
import com.calverex.testing.MatterTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThingMatterBleScanManagerTest {
    /**
     * found and discriminators are filled together in one callback, so index i of both lists
     * describes the same advertisement.
     */
    private final List<ScanLeBean> found = new ArrayList<>();
    private final List<Integer> discriminators = new ArrayList<>();
    /**
     * Receives only the codes the manager passes on; a failure it handles by retrying never shows
     * up here.
     */
    private final List<Integer> failures = new ArrayList<>();
    private final BleScanCallback callback = new BleScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            failures.add(errorCode);
        }

        @Override
        public void onDeviceFound(ScanLeBean scanLeBean, int discriminator) {
            found.add(scanLeBean);
            discriminators.add(discriminator);
        }
    };
    /**
     * Kept so a test can change the application's granted permissions through its shadow.
     */
    private Application app;

    @Before
    public void setUp() {
        app = MatterTestSupport.startSdk();
    }

    @After
    public void tearDown() {
        // INSTANCE is process-wide, so a scan still running at the end of a test must be stopped
        // here or its callback stays registered.
        ThingMatterBleScanManager.INSTANCE.stopScan();
    }

    @Test
    public void scanParsesEachAdvertisementAndStopsAfterTimeout() {
        // The 10 000 ms timeout is matched by advancing the main looper by 10 000 ms at the end of
        // the test.
        ThingMatterBleScanManager.INSTANCE.startScan(10_000, callback);
        BluetoothDevice wifiDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:00:01:01");
        BluetoothDevice oldDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:00:01:02");
        // With 0x03 in the fourth argument the parsed bean reports isThingMatter, isBLEGateway and
        // a WIFI device type; passing null there, as for the second device, leaves those SDK bytes
        // out.
        byte[] wifiRecord = advertisement(3840, 0xFFF1, 0x8001, 0x03, 1);
        advertise(wifiDevice, wifiRecord);
        advertise(oldDevice, advertisement(0x123, 0x1234, 0x5678, null, 0));

        // One discriminator per advertisement, in the order the advertisements were pushed.
        assertEquals(List.of(3840, 0x123), discriminators);
        ThingMatterLeBean first = (ThingMatterLeBean) found.get(0).parseObject;
        assertEquals(0xFFF1, first.vendorId);
        assertEquals(0x8001, first.productId);
        assertTrue(first.isThingMatter());
        assertTrue(first.isBLEGateway());
        assertEquals(MatterDeviceTypeEnum.WIFI, first.getDeviceType());
        // The raw record and the device are handed on unchanged next to the parsed object.
        assertArrayEquals(wifiRecord, found.get(0).scanRecord);
        assertEquals(wifiDevice, found.get(0).device);
        ThingMatterLeBean second = (ThingMatterLeBean) found.get(1).parseObject;
        assertEquals(0x1234, second.vendorId);
        assertFalse(second.isThingMatter());
        assertNull("no SDK bytes: an old device", second.getDeviceType());

        // Moving the main looper past the timeout runs the manager's stop, which unregisters the
        // platform callback.
        MatterTestSupport.advanceMain(10_000);
        assertTrue(scanCallbacks().isEmpty());
    }

    @Test
    public void scanFailureReachesCallbackAndAlreadyStartedIsRetriedFirst() {
        ThingMatterBleScanManager.INSTANCE.startScan(10_000, callback);
        ScanCallback registered = scanCallbacks().iterator().next();

        // SCAN_FAILED_ALREADY_STARTED is handled inside the manager: the scan is restarted with
        // exactly one callback registered, and the client hears nothing.
        registered.onScanFailed(ScanCallback.SCAN_FAILED_ALREADY_STARTED);
        assertTrue("retried instead of reported", failures.isEmpty());
        assertEquals(1, scanCallbacks().size());

        // Any other code is reported once to the client, and the scan is torn down with no
        // callback left.
        registered.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        assertEquals(List.of(ScanCallback.SCAN_FAILED_INTERNAL_ERROR), failures);
        assertTrue(scanCallbacks().isEmpty());
    }

    @Test
    public void deniedScanPermissionStartsNoScan() {
        // With BLUETOOTH_SCAN denied, startScan must return before registering any platform
        // callback.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);

        ThingMatterBleScanManager.INSTANCE.startScan(10_000, callback);

        assertTrue(scanCallbacks().isEmpty());
    }

    @Test
    public void scanRecordReadsServiceDataAndRejectsTruncatedStructures() {
        byte[] record = advertisement(100, 1, 2, null, 0);
        // FFF6 is given in full Bluetooth base-UUID form because service data is looked up by
        // 128-bit ParcelUuid.
        byte[] serviceData = ScanRecord.parseFromBytes(record)
                .getServiceData(ParcelUuid.fromString("0000FFF6-0000-1000-8000-00805F9B34FB"));
        assertEquals(8, serviceData.length);
        // Byte 1 holds the discriminator passed to advertisement; 100 fits in a signed byte, so it
        // compares equal to the int, whereas a value above 127 would read back negative.
        assertEquals(100, serviceData[1]);

        // Dropping two bytes leaves the last structure shorter than its length byte claims, and
        // the whole parse returns null instead of a partial record.
        byte[] truncated = java.util.Arrays.copyOf(record, record.length - 2);
        assertNull(ScanRecord.parseFromBytes(truncated));
    }
}
