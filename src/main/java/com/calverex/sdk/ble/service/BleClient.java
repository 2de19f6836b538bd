/*
 * Keeps one Link per MAC address in a concurrent map, and each Link is also the GATT callback for
 * its own connection. A connection is reported ready only after a chain of steps completes:
 * connect, then service discovery, then the MTU exchange. That last step also publishes the
 * payload size to AndroidBleManager.chunkSize. Reads, writes and CCCD changes first look up the
 * Link and the characteristic, and answer failure at once when either is missing. Otherwise the
 * answer comes later on the matching Link callback. A disconnect removes the Link, so later calls
 * for that MAC fail until connect runs again.
 */
package com.calverex.sdk.ble.service;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.calverex.sdk.blelib.connect.response.BleNotifyResponse;
import com.calverex.sdk.blelib.connect.response.BleUnnotifyResponse;
import com.calverex.sdk.matterlib.AndroidBleManager;
import com.calverex.smart.android.ble.connect.request.XRequest;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.base.ThingSmartSdk;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's BLE client over Android GATT: connect by MAC (services discovered, MTU learnt), read a
 * characteristic, write a request piece by piece, enable or disable indications through the CCCD,
 * disconnect.
 */
@SuppressLint("MissingPermission")
public final class BleClient {
    private static final String TAG = "thing_matter BleClient";
    /**
     * The standard Client Characteristic Configuration descriptor, which a central writes to turn
     * notifications or indications on and off.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Asked for once service discovery is done; the peer may grant less, and chunkSize follows the
     * granted value, so 247 gives 244.
     */
    private static final int PREFERRED_MTU = 247;
    private static final BleClient INSTANCE = new BleClient();

    /**
     * Keyed by MAC; an entry lives from connect until disconnect or a disconnect callback removes
     * it, and every operation looks its Link up here.
     */
    private final Map<String, Link> links = new ConcurrentHashMap<>();

    private BleClient() {
    }

    public static BleClient getInstance() {
        return INSTANCE;
    }

    /**
     * onConnected comes at most once per Link, after the MTU exchange; onError comes only from a
     * disconnect callback that arrives before the link was ready, carrying that callback's status.
     */
    public interface ConnectResponse {
        void onConnected(String mac);

        void onError(String mac, int status);
    }

    /**
     * status is a GATT status; value is null whenever the failure is answered locally, without a
     * GATT callback.
     */
    public interface ReadResponse {
        void onResponse(int status, byte[] value);
    }

    /**
     * The Link goes into links before connectGatt, because the disconnect callback acts only when
     * links.remove(mac) finds an entry; autoConnect false makes a direct attempt.
     */
    public void connect(BluetoothDevice device, ConnectResponse response) {
        String mac = device.getAddress();
        Link link = new Link(mac, response);
        links.put(mac, link);
        link.gatt = device.connectGatt(ThingSmartSdk.getApplication(), false, link);
    }

    /**
     * Removing the Link first means the later disconnect callback finds no entry, so it neither
     * closes the gatt again nor calls onError for this link.
     */
    public void disconnect(String mac) {
        Link link = links.remove(mac);
        if (link != null && link.gatt != null) {
            link.gatt.disconnect();
            link.gatt.close();
        }
    }

    /**
     * The request's command is an array of pieces; each piece is one characteristic write, and the
     * next one is sent only after onCharacteristicWrite reports success for the previous one.
     */
    public void write(XRequest request) {
        Link link = links.get(request.getMac());
        BluetoothGattCharacteristic characteristic = link == null ? null
                : link.characteristic(request.getServiceUuid(), request.getCharacterUuid());
        if (characteristic == null) {
            request.getResponse().onError(new IllegalStateException("not connected: " + request.getMac()));
            return;
        }
        // Only one write per link is tracked; a new write replaces pendingWrite and restarts at
        // piece 0.
        link.pendingWrite = request;
        link.pendingIndex = 0;
        link.writeNext(characteristic);
    }

    /**
     * Reads a characteristic once; a link or characteristic that isn't there answers GATT_FAILURE.
     */
    public void read(String mac, UUID service, UUID character, ReadResponse response) {
        Link link = links.get(mac);
        BluetoothGattCharacteristic characteristic = link == null ? null : link.characteristic(service, character);
        if (characteristic == null) {
            response.onResponse(BluetoothGatt.GATT_FAILURE, null);
            return;
        }
        // Registered before readCharacteristic so that a quick callback finds it; it is keyed by
        // characteristic UUID, so a second read of the same characteristic replaces the first
        // read's response.
        link.readResponses.put(character, response);
        // false means the stack did not queue the read and no callback will follow, so the
        // response is taken back and failure is answered now.
        if (!link.gatt.readCharacteristic(characteristic)) {
            link.readResponses.remove(character);
            response.onResponse(BluetoothGatt.GATT_FAILURE, null);
        }
    }

    /**
     * The response gets the CCCD write status through onDescriptorWrite, then stays registered and
     * receives every indicated value until unindicate removes it.
     */
    public void indicate(String mac, UUID service, UUID character, BleNotifyResponse response) {
        Link link = links.get(mac);
        if (link == null) {
            response.onResponse(BluetoothGatt.GATT_FAILURE);
            return;
        }
        // Put in place before the descriptor write so that onDescriptorWrite can find it.
        link.notifyResponses.put(character, response);
        if (!link.setIndications(service, character, true)) {
            link.notifyResponses.remove(character);
            response.onResponse(BluetoothGatt.GATT_FAILURE);
        }
    }

    public void unindicate(String mac, UUID service, UUID character, BleUnnotifyResponse response) {
        Link link = links.get(mac);
        if (link == null) {
            response.onResponse(BluetoothGatt.GATT_FAILURE);
            return;
        }
        // Dropping the notify response stops values from being delivered at once, even before the
        // peer acknowledges the descriptor write.
        link.notifyResponses.remove(character);
        // onDescriptorWrite checks unnotifyResponses first, so the disable answer goes to this
        // response.
        link.unnotifyResponses.put(character, response);
        if (!link.setIndications(service, character, false)) {
            link.unnotifyResponses.remove(character);
            response.onResponse(BluetoothGatt.GATT_FAILURE);
        }
    }

    /**
     * Holds the state of one connection. ready turns true at the first MTU callback and never goes
     * back; pendingWrite and pendingIndex follow the single multi-piece write in progress.
     */
    private final class Link extends BluetoothGattCallback {
        final String mac;
        final ConnectResponse connectResponse;
        final Map<UUID, BleNotifyResponse> notifyResponses = new ConcurrentHashMap<>();
        final Map<UUID, BleUnnotifyResponse> unnotifyResponses = new ConcurrentHashMap<>();
        final Map<UUID, ReadResponse> readResponses = new ConcurrentHashMap<>();
        volatile BluetoothGatt gatt;
        volatile boolean ready;
        XRequest pendingWrite;
        int pendingIndex;

        Link(String mac, ConnectResponse connectResponse) {
            this.mac = mac;
            this.connectResponse = connectResponse;
        }

        /**
         * Returns null when gatt is not set yet, when services are not discovered yet, or when the
         * service or the characteristic is absent.
         */
        BluetoothGattCharacteristic characteristic(UUID service, UUID character) {
            BluetoothGattService gattService = gatt == null ? null : gatt.getService(service);
            return gattService == null ? null : gattService.getCharacteristic(character);
        }

        /**
         * Enabling takes two steps: setCharacteristicNotification turns on local delivery, and the
         * CCCD write tells the peer. true only means the descriptor write was queued. Disabling
         * writes DISABLE_NOTIFICATION_VALUE, which clears both the notify bit and the indicate
         * bit.
         */
        @SuppressWarnings("deprecation")
        boolean setIndications(UUID service, UUID character, boolean enable) {
            BluetoothGattCharacteristic characteristic = characteristic(service, character);
            if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, enable)) {
                return false;
            }
            BluetoothGattDescriptor cccd = characteristic.getDescriptor(CCCD);
            if (cccd == null) {
                return false;
            }
            cccd.setValue(enable ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return gatt.writeDescriptor(cccd);
        }

        /**
         * Sends the piece at pendingIndex. If the stack refuses it, pendingWrite is cleared before
         * onError, so a late write callback finds null and returns.
         */
        @SuppressWarnings("deprecation")
        void writeNext(BluetoothGattCharacteristic characteristic) {
            byte[][] pieces = pendingWrite.getCommand();
            characteristic.setValue(pieces[pendingIndex]);
            if (!gatt.writeCharacteristic(characteristic)) {
                XRequest failed = pendingWrite;
                pendingWrite = null;
                failed.getResponse().onError(new IllegalStateException("write refused: " + mac));
            }
        }

        /**
         * A connected state with GATT_SUCCESS stores the callback's gatt and starts discovery. A
         * disconnected state acts only while links still holds this MAC, which also keeps a second
         * disconnect callback from acting twice.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                this.gatt = gatt;
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && links.remove(mac) != null) {
                L.w(TAG, "disconnected " + mac + " status " + status);
                gatt.close();
                // After ready, a drop is only logged, because the connect response has already had
                // onConnected.
                if (!ready) {
                    connectResponse.onError(mac, status);
                }
            }
        }

        /**
         * The MTU is requested whatever the discovery status is; readiness waits on the MTU
         * callback, not on discovery.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            gatt.requestMtu(PREFERRED_MTU);
        }

        /**
         * chunkSize is a static field, so the most recent MTU exchange of any link sets it for all
         * of them; a peer that keeps the default 23 gives 20.
         */
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // The ATT header takes 3 bytes of every packet.
            AndroidBleManager.chunkSize = mtu - 3;
            // Guards against a second MTU callback calling onConnected again.
            if (!ready) {
                ready = true;
                connectResponse.onConnected(mac);
            }
        }

        /**
         * Moves through the pieces on each success. With three pieces, the callbacks at index 0
         * and 1 send pieces 1 and 2, and the callback at index 2 raises the index to 3 and reports
         * onCommandSuccess.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            XRequest request = pendingWrite;
            // null when no write is pending or the write has already failed, so stray write
            // callbacks are ignored.
            if (request == null) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                pendingWrite = null;
                request.getResponse().onError(new IllegalStateException("write status " + status));
            } else if (++pendingIndex < request.getCommand().length) {
                writeNext(characteristic);
            } else {
                pendingWrite = null;
                request.getResponse().onCommandSuccess();
            }
        }

        /**
         * Removing the response means each read is answered once; a read callback for a UUID with
         * no waiting response is ignored.
         */
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            ReadResponse read = readResponses.remove(characteristic.getUuid());
            if (read != null) {
                read.onResponse(status, characteristic.getValue());
            }
        }

        /**
         * The status goes through as it is, so GATT_SUCCESS, which is 0, is the success value the
         * response interfaces describe. The notify response is only read, not removed, because it
         * must stay registered for incoming values.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            UUID character = descriptor.getCharacteristic().getUuid();
            BleUnnotifyResponse unnotify = unnotifyResponses.remove(character);
            if (unnotify != null) {
                unnotify.onResponse(status);
                return;
            }
            BleNotifyResponse notify = notifyResponses.get(character);
            if (notify != null) {
                notify.onResponse(status);
            }
        }

        /**
         * Each indicated value goes to the notify response registered for that characteristic
         * UUID, with the service UUID taken from the characteristic.
         */
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BleNotifyResponse notify = notifyResponses.get(characteristic.getUuid());
            if (notify != null) {
                notify.onNotify(mac, characteristic.getService().getUuid(), characteristic.getUuid(),
                        characteristic.getValue());
            }
        }
    }
}
