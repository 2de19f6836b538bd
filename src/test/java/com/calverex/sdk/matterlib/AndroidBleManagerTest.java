/*
 * Tests AndroidBleManager, which bridges the CHIP platform to GATT connections made through
 * BleClient. A connection opened by BleClient is registered with addConnectionMac to get an int
 * id, and subscribe, write, unsubscribe and close calls keyed by that id become GATT operations.
 * Their outcomes are reported to AndroidChipPlatform, whose recorded lists the tests inspect.
 * chunkSize is static, learnt from the MTU on connect, and splits long writes, so tests set it
 * explicitly before depending on it.
 */
package com.calverex.sdk.matterlib;

import static com.calverex.testing.MatterTestSupport.C1;
import static com.calverex.testing.MatterTestSupport.C2;
import static com.calverex.testing.MatterTestSupport.MATTER_SERVICE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import chip.platform.AndroidChipPlatform;

import com.calverex.sdk.ble.service.BleClient;
import com.calverex.testing.MatterTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AndroidBleManagerTest {
    private AndroidBleManager manager;
    private AndroidChipPlatform platform;

    @Before
    public void setUp() {
        MatterTestSupport.startSdk();
        manager = new AndroidBleManager();
        // Built around the manager so that every completion or failure lands in the platform's
        // lists.
        platform = new AndroidChipPlatform(manager);
    }

    @Test
    public void bridgeSubscribesForwardsIndicationsWritesInChunksAndCloses() throws Exception {
        String mac = MatterTestSupport.nextMac();
        BluetoothDevice device = MatterTestSupport.bleDevice(mac);
        List<String> connected = new ArrayList<>();
        // Under Robolectric the connect completes before the call returns, so connected can be
        // checked right away.
        BleClient.getInstance().connect(device, new BleClient.ConnectResponse() {
            @Override
            public void onConnected(String connectedMac) {
                connected.add(connectedMac);
            }

            @Override
            public void onError(String failedMac, int status) {
            }
        });
        assertEquals(List.of(mac), connected);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        // Every later call is keyed by this id; after closing, getConnectionMac returns null for
        // it.
        int connId = manager.addConnectionMac(mac);
        // Service and characteristic UUIDs are passed as raw bytes, in the form the platform
        // supplies them.
        byte[] svc = AndroidBleManager.uuidToBytes(MATTER_SERVICE);

        assertTrue(manager.onSubscribeCharacteristic(connId, svc, AndroidBleManager.uuidToBytes(C2)));
        assertEquals(List.of(connId), platform.subscribeCompletes);

        BluetoothGattCharacteristic c2 = gatt.getService(MATTER_SERVICE).getCharacteristic(C2);
        // Two notifications are pushed straight through the GATT callback, as a device would send
        // them.
        for (byte[] value : new byte[][]{{1, 2}, {3}}) {
            c2.setValue(value);
            shadowGatt.getGattCallback().onCharacteristicChanged(gatt, c2);
        }
        // Indications reach the platform on another thread, so the test polls for up to 5 s, then
        // waits 50 ms more so that any extra delivery would show up in the size check.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (platform.indications.size() < 2 && System.nanoTime() < deadline) {
            Thread.sleep(10);
        }
        Thread.sleep(50);
        assertEquals(2, platform.indications.size());
        List<String> received = new ArrayList<>();
        for (byte[] bytes : platform.indications) {
            received.add(java.util.Arrays.toString(bytes));
        }
        // Membership rather than order is checked, because cross-thread delivery order is not
        // asserted.
        assertTrue(received.contains("[1, 2]"));
        assertTrue(received.contains("[3]"));

        // With 20-byte chunks the 50 bytes go out as 20, 20 and 10, so the last write is the final
        // 10 bytes ending in 7.
        AndroidBleManager.chunkSize = 20;
        byte[] value = new byte[50];
        value[49] = 7;
        assertTrue(manager.onSendWriteRequest(connId, svc, AndroidBleManager.uuidToBytes(C1), value));
        assertArrayEquals("the last of three writes", new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 7},
                shadowGatt.getLatestWrittenBytes());
        // One confirmation for the whole value, not one per chunk.
        assertEquals(List.of(connId), platform.writeConfirmations);

        assertTrue(manager.onUnsubscribeCharacteristic(connId, svc, AndroidBleManager.uuidToBytes(C2)));
        assertEquals(List.of(connId), platform.unsubscribeCompletes);

        // Closing closes the GATT handle and drops the id-to-MAC mapping.
        assertTrue(manager.onCloseConnection(connId));
        assertTrue(shadowGatt.isClosed());
        assertNull(manager.getConnectionMac(connId));
    }

    @Test
    public void failedWriteAndSubscriptionChangesReachThePlatformAsFailures() {
        String mac = MatterTestSupport.nextMac();
        connect(MatterTestSupport.bleDevice(mac));
        int connId = manager.addConnectionMac(mac);
        byte[] svc = AndroidBleManager.uuidToBytes(MATTER_SERVICE);
        // C1 is used as a characteristic without indications, so subscribing and unsubscribing
        // both fail; the write goes to a random, absent characteristic.
        byte[] noIndications = AndroidBleManager.uuidToBytes(C1);

        manager.onSubscribeCharacteristic(connId, svc, noIndications);
        manager.onUnsubscribeCharacteristic(connId, svc, noIndications);
        manager.onSendWriteRequest(connId, svc, AndroidBleManager.uuidToBytes(java.util.UUID.randomUUID()), new byte[]{1});

        assertTrue(platform.subscribeCompletes.isEmpty());
        assertTrue(platform.unsubscribeCompletes.isEmpty());
        // Each of the three failures is reported once with the connection id, and no completion is
        // recorded.
        assertEquals(List.of(connId, connId, connId), platform.failures);
    }

    @Test
    public void mtuLearntOnConnectSetsChunkSize() {
        // Reset to 0 so that a positive value afterwards can only have come from the connect.
        AndroidBleManager.chunkSize = 0;
        connect(MatterTestSupport.bleDevice(MatterTestSupport.nextMac()));
        assertTrue(AndroidBleManager.chunkSize > 0);
        // 2 × chunk + 1 bytes split into 3 pieces; with a chunk of 20, 41 bytes give 20, 20 and 1.
        assertEquals(3, XRequestSplit.countPieces(new byte[AndroidBleManager.chunkSize * 2 + 1], AndroidBleManager.chunkSize));
    }

    private static void connect(BluetoothDevice device) {
        BleClient.getInstance().connect(device, new BleClient.ConnectResponse() {
            @Override
            public void onConnected(String mac) {
            }

            @Override
            public void onError(String mac, int status) {
            }
        });
    }

    private static final class XRequestSplit {
        static int countPieces(byte[] data, int length) {
            return com.calverex.smart.android.ble.connect.request.XRequest.splitByteByLength(data, length).length;
        }
    }
}
