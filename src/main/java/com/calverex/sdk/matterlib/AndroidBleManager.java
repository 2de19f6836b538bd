/*
 * Bridges the chip platform's BLE calls to the app's BLE stack using two tables keyed by 1-based
 * connection ids: one of raw BluetoothGatt objects and one of device MAC strings. Write, subscribe
 * and unsubscribe act only when a MAC is registered for the id, and go through BleRequestManager
 * or BleInstance. Their results return to the AndroidChipPlatform through handleWriteConfirmation,
 * handleSubscribeComplete, handleIndicationReceived and handleUnsubscribeComplete. The close paths
 * try one table and then the other. setAndroidChipPlatform must run before any result arrives,
 * because the callbacks use getPlatform() without a null check.
 */
package com.calverex.sdk.matterlib;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.os.Build;

import chip.platform.AndroidChipPlatform;
import chip.platform.BleCallback;

import com.calverex.sdk.ble.service.BleInstance;
import com.calverex.sdk.blelib.connect.response.BleNotifyResponse;
import com.calverex.sdk.blelib.connect.response.BleUnnotifyResponse;
import com.calverex.sdk.matter.discover.ble.bean.IndicationReceived;
import com.calverex.smart.android.ble.connect.request.XRequest;
import com.calverex.smart.android.ble.connect.request.XResponse;
import com.calverex.smart.android.common.task.ThingExecutor;
import com.calverex.smart.android.common.utils.L;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@SuppressLint("MissingPermission")
public class AndroidBleManager implements BleManagerInterface {
    private static final String TAG = "thing_matter AndroidBleManager";

    /**
     * Standard Bluetooth Client Characteristic Configuration Descriptor UUID, kept as a string.
     */
    private static String CCCD_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * A connection id is its slot index plus one, so id 0 never names a slot. Removed connections
     * leave a null slot that addConnection can reuse.
     */
    private final List<BluetoothGatt> connections = new ArrayList<BluetoothGatt>(INITIAL_CAPACITY);
    /**
     * Follows the same id-to-index rule but is kept apart from the GATT list, and its methods are
     * not synchronized, unlike the GATT ones.
     */
    private final List<String> connectionMacs = new ArrayList<>(INITIAL_CAPACITY);
    /**
     * Receives every write, subscribe, unsubscribe and indication result, and is read through
     * getPlatform() from BLE callback threads.
     */
    private AndroidChipPlatform platform;
    /**
     * Only called from the close paths, and always after a null check.
     */
    private BleCallback bleCallback;


    @Override
    public void setAndroidChipPlatform(AndroidChipPlatform platform) {
        this.platform = platform;
    }

    @Override
    public int init() {
        return 0;
    }

    @Override
    public void setBleCallback(BleCallback bleCallback) {
        this.bleCallback = bleCallback;
    }

    @Override
    public BluetoothGattCallback getCallback() {
        return null;
    }

    /**
     * Being static, it already holds 4 when the instance list fields above are built, even though
     * it is declared below them.
     */
    public static final int INITIAL_CAPACITY         = 4;
    public AndroidChipPlatform getPlatform()
    {
        return platform;
    }


    /**
     * Matches by object reference and returns the 1-based id, or 0 when nothing matches; a null
     * argument never matches, not even a freed null slot.
     */
    private synchronized int findConnId(BluetoothGatt connection)
    {
        for (int i = 0; i < connections.size(); ++i)
        {
            if (connections.get(i) == connection && connection != null)
            {
                return i + 1;
            }
        }
        return 0;
    }

    @Override
    public synchronized int addConnection(BluetoothGatt connection)
    {
        L.i(TAG, "addConnection " + connection.toString());
        // Reuses the first freed slot: with slots [A, null, C], a new connection lands at index 1
        // and gets id 2.
        for (int i = 0; i < connections.size(); ++i)
        {
            if (connections.get(i) == null)
            {
                connections.set(i, connection);
                return i + 1;
            }
        }
        // With no freed slot the table is emptied, so the new connection becomes the only entry at
        // id 1 and earlier ids stop resolving.
        if(connections.size() != 0)
            connections.clear();
        connections.add(0,connection);
        return 1;
    }
    @Override
    public synchronized BluetoothGatt removeConnection(int connId)
    {
        L.i(TAG, "removeConnection " + connId);
        // Turns the 1-based id into an index; an id of 0 or below falls out of range and is
        // logged.
        connId -= 1;
        if (0 <= connId && connId < connections.size())
        {
            // Nulls the slot instead of removing it, so the other ids keep their indices; returns
            // what was there, which is null if it was already removed.
            return connections.set(connId, null);
        }
        L.e(TAG, "Trying to remove unknown connId " + (connId + 1));
        return null;
    }

    @Override
    public long setFlag(long flag, boolean updateValue) {
        return 0;
    }

    @Override
    public boolean hasFlag(long flag) {
        return false;
    }

    @Override
    public int addConnectionMac(String mac) {
        L.i(TAG, "addConnection " + mac);
        // Only one MAC connection is kept at a time
        if(connectionMacs.size() != 0)
            connectionMacs.clear();
        for (int i = 0; i < connectionMacs.size(); ++i)
        {
            if (connectionMacs.get(i) == null)
            {
                connectionMacs.set(i, mac);
                return i + 1;
            }
        }
        // The list was just cleared, so the MAC always ends up alone at index 0 and the method
        // returns id 1.
        connectionMacs.add(0, mac);
        return 1;
    }

    @Override
    public String getConnectionMac(int connId) {
        connId -= 1;
        if (0 <= connId && connId < connectionMacs.size())
        {
            return connectionMacs.get(connId);
        }
        L.e(TAG, "getConnectionMac Unknown connId " + (connId + 1));
        return null;
    }

    @Override
    public void onNewConnection(int connId) {
    }

    @Override
    public synchronized BluetoothGatt getConnection(int connId)
    {
        connId -= 1;
        if (0 <= connId && connId < connections.size())
        {
            return connections.get(connId);
        }
        L.e(TAG, "Unknown connId " + (connId + 1));
        return null;
    }

    @Override
    public String removeConnectionMac(int connId) {
        L.i(TAG, "removeConnectionMac " + connId);
        connId -= 1;
        if (0 <= connId && connId < connectionMacs.size())
        {
            // Removes the entry outright instead of nulling it, so any later entries shift down
            // one id.
            return connectionMacs.remove(connId);
        }
        L.e(TAG, "Trying to remove unknown connId " + (connId + 1));
        return null;
    }

    @Override
    public boolean onCloseConnection(int connId) {
        L.i(TAG, "onCloseConnection " + connId);
        // The MAC table is checked first; when a MAC exists, the GATT table is left alone and
        // onCloseBleComplete is not called.
        String mac = getConnectionMac(connId);
        if(mac != null){
            L.i(TAG, "onCloseConnection " + connId);
            // The shared BLE tool disconnects by MAC before the entry is dropped.
            BleInstance.getInstance().getTool().disconnect(mac);
            removeConnectionMac(connId);
            return true;
        }

        BluetoothGatt connection = getConnection(connId);
        if (connection != null)
        {
            // Closes the GATT object, then frees its slot, then notifies the callback with the
            // same id.
            connection.close();
            removeConnection(connId);
            if (bleCallback != null)
            {
                bleCallback.onCloseBleComplete(connId);
            }
        }
        else
        {
            L.i(TAG, "Tried to close BLE connection, but connection was not found.");
        }

        // Returns true in every branch, even when neither table knows the id.
        return true;
    }

    @Override
    public void onNotifyChipConnectionClosed(int connId) {
        L.i(TAG, "onNotifyChipConnectionClosed " + connId);
        // Unlike onCloseConnection, this checks the GATT table first, and a GATT found here is
        // only dropped from the table, not closed.
        BluetoothGatt connection = getConnection(connId);
        if (connection != null)
        {
            removeConnection(connId);
            if (bleCallback != null)
            {
                bleCallback.onNotifyChipConnectionClosed(connId);
            }
        }
        else
        {
            String mac = getConnectionMac(connId);
            if(mac != null){
                // The MAC path hands off to onCloseConnection, which disconnects and removes the
                // MAC before the callback hears of it; the log below still runs on this path.
                onCloseConnection(connId);
                if (bleCallback != null)
                {
                    bleCallback.onNotifyChipConnectionClosed(connId);
                }
            }
            L.i(TAG, "Tried to notify connection closed, but BLE connection was not found.");
        }
    }

    @Override
    public int onGetMTU(int connId) {
        // Every device reports 0 except the listed quirk models, which report DEFAULT_MTU (23).
        int mtu = 0;
        if (DeviceQuirks.mtuIncompatible)
        {
            mtu = DeviceQuirks.DEFAULT_MTU;
            L.e(TAG, "Detected Manufacturer/Model with MTU incompatibiility. Reporting MTU: " + mtu);
        }

        return mtu;
    }

    @Override
    public boolean onSendWriteRequest(int connId, byte[] svcId, byte[] charId, byte[] value) {
        L.i(TAG, "--onSendWriteRequest--");
        // Without a registered MAC nothing is queued and no confirmation reaches the platform, yet
        // the method still returns true.
        String mac = getConnectionMac(connId);
        if(mac != null){
            UUID service = bytesToUuid(svcId);
            UUID characteristic = bytesToUuid(charId);
            L.i(TAG, "onSendWriteRequest mac: " + mac);
            // The payload is split using the shared chunkSize, and the pieces are sent as the
            // command of one queued request.
            byte[][] chunks = XRequest.splitByteByLength(value, chunkSize);
            XRequest request = new XRequest();
            request.setServiceUuid(service);
            request.setCharacterUuid(characteristic);
            request.setMac(mac);
            request.setCommand(chunks);

            request.setResponse(new XResponse() {
                @Override
                public void onCommandSuccess() {
                    // The UUIDs are turned back into 16-byte arrays with the same layout that
                    // bytesToUuid read.
                    byte[] writeServiceId = uuidToBytes(service);
                    byte[] writeCharacteristicId = uuidToBytes(characteristic);
                    L.i(TAG, "onSendWriteRequest success: " + mac);
                    getPlatform().handleWriteConfirmation(connId, writeServiceId, writeCharacteristicId, true);
                }

                @Override
                public void onError(Exception e) {
                    L.w(TAG, "onSendWriteRequest onError: " + e);
                    // A failure reports false for the same connection and UUIDs.
                    getPlatform().handleWriteConfirmation(connId, uuidToBytes(service), uuidToBytes(characteristic), false);
                }
            });
            BleRequestManager.getInstance().addRequest(request);
        }else{
            L.i(TAG, "write over");
        }

        return true;
    }

    /**
     * Holds one subscription's connection id and its original UUID bytes. onResponse reports the
     * subscribe result, and onNotify turns each notification into an indication for the platform.
     */
    public class SubscribeResponse implements BleNotifyResponse{
        private final IndicationReceived received;
        private final int connId;
        private final byte[] serviceUuidBytes;
        private final byte[] characteristicUuidBytes;
        public SubscribeResponse(IndicationReceived received, int connId, byte[] serviceUuidBytes, byte[] characteristicUuidBytes){
            this.received = received;
            this.connId = connId;
            this.serviceUuidBytes = serviceUuidBytes;
            this.characteristicUuidBytes = characteristicUuidBytes;
        }
        @Override
        public void onNotify(String mac, UUID serviceUuid, UUID characteristicUuid, byte[] bytes) {
            L.w(TAG, "funOpenNotifyAction onNotify: " + mac);
            L.w(TAG, "funOpenNotifyAction current thread: " + Thread.currentThread().getName());
            // Uses the UUIDs from the notification itself, not the stored ones.
            byte[] service = uuidToBytes(serviceUuid);
            byte[] characteristic = uuidToBytes(characteristicUuid);
            IndicationHandler indicationHandler = new IndicationHandler(service, characteristic, bytes);
            // Registers a handler that carries this notification's data on the shared
            // IndicationReceived, then starts handling; the handler unregisters itself when it
            // runs.
            this.received.registerListener(indicationHandler);
            this.received.startHandleIndication();
        }

        @Override
        public void onResponse(int status) {
            L.w(TAG, "funOpenNotifyAction onSuccess: " + status);
            // Sends the original svcId and charId arrays, and reports success only when the status
            // equals GATT_SUCCESS.
            getPlatform().handleSubscribeComplete(connId, serviceUuidBytes, characteristicUuidBytes,  status == BluetoothGatt.GATT_SUCCESS);
        }

        /**
         * A new one is built for each notification, and it captures that notification's data, so
         * later notifications cannot change it.
         */
        public class IndicationHandler implements IndicationReceived.IndicationListener{
            private final byte[] serviceUuidBytes;
            private final byte[] characteristicUuidBytes;
            private final byte[] data;

            public IndicationHandler(byte[] serviceUuidBytes, byte[] characteristicUuidBytes, byte[] data){
                this.serviceUuidBytes = serviceUuidBytes;
                this.characteristicUuidBytes = characteristicUuidBytes;
                this.data = data;
            }

            @Override
            public void handleIndication() {

                // Unregisters first so the same IndicationReceived can take the next
                // notification's handler.
                received.unregisterListener();
                L.w(TAG, "funOpenNotifyAction current thread: " + Thread.currentThread().getName());
                // The platform call is wrapped in an IndicationTask and handed to ThingExecutor
                // rather than made inline.
                ThingExecutor.getInstance().excutorCallerRunsPolicy(new IndicationTask());
                L.w(TAG, "funOpenNotifyAction over: " + Thread.currentThread().getName());
            }


            public class IndicationTask implements Runnable{
                @Override
                public void run() {
                    // connId comes from the enclosing SubscribeResponse.
                    getPlatform().handleIndicationReceived(connId, serviceUuidBytes, characteristicUuidBytes, data);
                }
            }
        }
    }

    @Override
    public boolean onSubscribeCharacteristic(int connId, byte[] svcId, byte[] charId) {
        L.i(TAG, "--onSubscribeCharacteristic--");
        String mac = getConnectionMac(connId);
        if (mac != null){
            UUID service = bytesToUuid(svcId);
            UUID characteristic = bytesToUuid(charId);
            L.i(TAG, "custom channel");

            // Each subscribe call gets a fresh IndicationReceived, shared by every notification on
            // that subscription.
            IndicationReceived received = new IndicationReceived();

            // indicate on BleInstance's tool starts the subscription, and its completion arrives
            // through SubscribeResponse.onResponse.
            BleInstance.getInstance().getTool().indicate(mac
                    , service
                    , characteristic
                    , new SubscribeResponse(received, connId, svcId, charId));
        }
        return true;
    }

    @Override
    public boolean onUnsubscribeCharacteristic(int connId, byte[] svcId, byte[] charId) {
        L.i(TAG, "--onUnsubscribeCharacteristic--");
        String mac = getConnectionMac(connId);
        if (mac != null){
            UUID service = bytesToUuid(svcId);
            UUID characteristic = bytesToUuid(charId);
            L.i(TAG, "custom channel");
            // Unsubscribe goes through BleRequestManager's client, not BleInstance. Without a MAC,
            // no completion is reported, but true is still returned.
            BleRequestManager.getInstance().getClient().unindicate(mac
                    , service
                    , characteristic
                    , new BleUnnotifyResponse() {
                        @Override
                        public void onResponse(int status) {
                            L.w(TAG, "onUnsubscribeCharacteristic onSuccess: " + status);
                            getPlatform().handleUnsubscribeComplete(connId, svcId, charId, status == BluetoothGatt.GATT_SUCCESS);
                        }
                    });
        }
        return true;
    }



    /**
     * Writes the UUID big-endian: the most significant half fills bytes 0 to 7 and the least
     * significant half fills bytes 8 to 15. For example, msb 0x0102030405060708 gives bytes 01
     * through 08 at indices 0 to 7, and bytesToUuid reverses this.
     */
    public static byte[] uuidToBytes(UUID uuid) {
        byte[] result = new byte[16];
        long lsb = uuid.getLeastSignificantBits();
        for (int i = 0; i < 8; i++) {
            // Fills from the end backwards, taking the low byte each time; since only 8 bytes are
            // taken, the sign fill of the shift never reaches a stored byte.
            result[15 - i] = (byte) (lsb & 0xff);
            lsb >>= 8;
        }
        long msb = uuid.getMostSignificantBits();
        for (int i = 0; i < 8; i++) {
            result[7 - i] = (byte) (msb & 0xff);
            msb >>= 8;
        }
        return result;
    }

    // Anything other than 16 bytes yields the all-zero UUID
    private static UUID bytesToUuid(byte[] bytes) {
        long msb = 0;
        long lsb = 0;
        if (bytes.length == 16) {
            for (int i = 0; i < 8; i++)
                msb = (msb << 8) | (bytes[i] & 0xff);
            for (int i = 8; i < 16; i++)
                lsb = (lsb << 8) | (bytes[i] & 0xff);
        }
        return new UUID(msb, lsb);
    }

    /**
     * Shared by every instance and read on each write to split the payload, so a change affects
     * only requests built afterwards.
     */
    public static int chunkSize;
    // Devices that misreport their MTU and must be limited to the default
    public static class DeviceQuirks
    {
        public static boolean mtuIncompatible         = false;
        public static final int DEFAULT_MTU                    = 23;
        /**
         * Runs once, when DeviceQuirks is first used, and compares Build.MANUFACTURER and
         * Build.MODEL exactly, case-sensitively.
         */
        static
        {
            final String manufacturer = Build.MANUFACTURER;
            if ("OnePlus".equals(manufacturer))
            {
                mtuIncompatible = "ONE A2005".equals(Build.MODEL);
            }
            else if ("motorola".equals(manufacturer))
            {
                mtuIncompatible = "XT1575".equals(Build.MODEL) || "XT1585".equals(Build.MODEL);
            }
            else
            {
                mtuIncompatible = false;
            }
        }

        /**
         * The class is used only through its static members.
         */
        private DeviceQuirks() {}
    }
}
