/*
 * Both entry points connect a scanned device through BluetoothHelper. dealWithScanResult reports
 * the link at once. dealWithAutoScanResult first reads C3, asks the cloud for the passcode and
 * writes it into the payload. On success the MAC is registered with the Matter BLE manager, the
 * returned id is kept in a shared field, and mac and id go to the listener as a
 * BleDiscoveryResult. Failures reach the same listener as string codes: 3035 when the BLE
 * connection fails, and 3014 when no passcode can be had, in which case the link is closed first.
 */
package com.calverex.sdk.matter.discover.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.ble.service.BleClient;
import com.calverex.sdk.blescan.ScanLeBean;
import com.calverex.sdk.matter.activator.SetupPayload;
import com.calverex.sdk.matter.discover.BluetoothHelper;
import com.calverex.sdk.matter.discover.ble.bean.ThingMatterLeBean;
import com.calverex.sdk.matter.util.uuid.ThingMatterUUIDParser;
import com.calverex.sdk.matterlib.AndroidBleManager;
import com.calverex.sdk.matterlib.MatterCloudApi;
import com.calverex.sdk.matterlib.MatterSdkManager;
import com.calverex.smart.android.base.ThingSmartSdk;
import com.calverex.smart.sdk.api.IDiscoveryServiceListener;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.bean.DiscoveryResult;
import com.calverex.smart.sdk.bean.ThingMatterPairInfoBean;
import com.calverex.smart.sdk.bean.UuidInfo;

import java.util.UUID;
import java.util.function.Consumer;

/**
 * Connects a scanned device over BLE for pairing and hands the Matter BLE manager's connection id
 * to the registered listener.
 */
public enum BleServiceConnectManager {
    INSTANCE;

    /**
     * The same 0xFFF6 service the scanner reads advertisements from; here it is the GATT service
     * that holds C3.
     */
    private static final UUID MATTER_SERVICE = UUID.fromString("0000FFF6-0000-1000-8000-00805F9B34FB");
    /**
     * C3 of the Matter specification: the additional commissioning-related data.
     */
    private static final UUID ADDITIONAL_DATA = UUID.fromString("64630238-8772-45F2-B87D-748A83218F04");
    /**
     * Bit 0 of ThingMatterLeBean.additionalFlags; when it is clear, the C3 read is skipped.
     */
    private static final int ADDITIONAL_DATA_FLAG = 0x01;

    /**
     * A single slot: registering replaces the previous listener, and while it is null every answer
     * is dropped.
     */
    private volatile IDiscoveryServiceListener listener;
    /**
     * 0 means no link. It is set by serviceConnected and reset by getConnection once the BLE
     * manager no longer knows the id.
     */
    private volatile int connection;

    public void registerConnectServiceListener(IDiscoveryServiceListener listener) {
        this.listener = listener;
    }

    /**
     * The connection id of the current pairing's BLE link, or 0 when none is open.
     */
    public int getConnection() {
        int current = connection;
        // When the BLE manager has no MAC for the id, the link is gone; resetting the field makes
        // later calls answer 0 without asking again.
        if (current != 0 && bleManager().getConnectionMac(current) == null) {
            connection = 0;
            return 0;
        }
        return current;
    }

    /**
     * A device picked from an automatic scan (no passcode in hand): connected the same way, then
     * its rotating identifier is read from C3 (announced by the advertisement's additional-data
     * flag) and its passcode is fetched from the cloud into the payload before the listener hears
     * of the connection. Without an identifier or a passcode the link is closed and 3014 reported.
     */
    public void dealWithAutoScanResult(ScanLeBean scanLeBean, SetupPayload payload) {
        // ThingMatterBleScanManager stores a ThingMatterLeBean here for every scan result; any
        // other object throws ClassCastException before any connection is made.
        ThingMatterLeBean leBean = (ThingMatterLeBean) scanLeBean.parseObject;
        connect(scanLeBean.device, mac -> {
            // Checked only after connecting, so a device without the flag still gets a connection,
            // which noPasscode then closes.
            if ((leBean.additionalFlags & ADDITIONAL_DATA_FLAG) == 0) {
                noPasscode(mac, "no additional data advertised");
                return;
            }
            BleClient.getInstance().read(mac, MATTER_SERVICE, ADDITIONAL_DATA, (status, value) -> {
                // A failed read skips parsing and leaves uuidInfo null; a malformed value gives
                // parseUuidInfo a null identifier.
                UuidInfo uuidInfo = status == BluetoothGatt.GATT_SUCCESS
                        ? ThingMatterUUIDParser.INSTANCE.parseUuidInfo(rotatingIdentifier(value)) : null;
                if (uuidInfo == null) {
                    noPasscode(mac, "no rotating identifier");
                    return;
                }
                // The cloud request body is a JSON array holding one object with uuid, counter and
                // encryptedStr.
                JSONArray devices = new JSONArray();
                devices.add(new JSONObject().fluentPut("uuid", uuidInfo.uuid).fluentPut("counter", uuidInfo.counter)
                        .fluentPut("encryptedStr", uuidInfo.encryptedData));
                new MatterCloudApi().getPairInfo(devices.toJSONString(), new IThingDataCallback<ThingMatterPairInfoBean>() {
                    @Override
                    public void onSuccess(ThingMatterPairInfoBean bean) {
                        // Any nonzero status is treated as having no passcode.
                        if (bean.status != 0) {
                            noPasscode(mac, "passcode does not exist");
                            return;
                        }
                        // Set before serviceConnected so the listener finds the pin already in the
                        // payload; a passcode that is not a decimal number throws
                        // NumberFormatException out of onSuccess.
                        payload.setupPinCode = Long.parseLong(bean.passcode);
                        serviceConnected(mac);
                    }

                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        noPasscode(mac, errorMessage);
                    }
                });
            });
        });
    }

    /**
     * No C3 read and no cloud lookup: the link is reported as soon as BluetoothHelper says it is
     * connected.
     */
    public void dealWithScanResult(BluetoothDevice device) {
        connect(device, this::serviceConnected);
    }

    /**
     * Connection failures from both entry points end here as 3035 with the GATT status, so status
     * 8 gives "BLE connection failed, status = 8".
     */
    private void connect(BluetoothDevice device, Consumer<String> onConnected) {
        BluetoothHelper.INSTANCE.connect(device, new BleClient.ConnectResponse() {
            @Override
            public void onConnected(String mac) {
                onConnected.accept(mac);
            }

            @Override
            public void onError(String mac, int status) {
                // Read into a local once, so a concurrent register cannot swap listeners between
                // the null check and the call.
                IDiscoveryServiceListener current = listener;
                if (current != null) {
                    current.onError("3035", "BLE connection failed, status = " + status);
                }
            }
        });
    }

    private void serviceConnected(String mac) {
        // The id from addConnectionMac replaces any earlier one, so getConnection shows only the
        // latest pairing's link.
        connection = bleManager().addConnectionMac(mac);
        DiscoveryResult.BleDiscoveryResult result = new DiscoveryResult.BleDiscoveryResult();
        result.mac = mac;
        result.connId = connection;
        IDiscoveryServiceListener current = listener;
        if (current != null) {
            current.onServiceConnected(result);
        }
    }

    private void noPasscode(String mac, String message) {
        // The link is closed before reporting, so the listener never gets a 3014 while the link is
        // still open.
        BleClient.getInstance().disconnect(mac);
        IDiscoveryServiceListener current = listener;
        if (current != null) {
            current.onError("3014", message);
        }
    }

    /**
     * C3 holds a Matter TLV anonymous structure (0x15) whose first element, context tag 0 as an
     * octet string with a one-byte length (0x30 0x00 n), is the rotating identifier. It is given
     * back as hex, the form the TXT record's TRI carries; null when the value holds no such element.
     */
    private static String rotatingIdentifier(byte[] tlv) {
        // The length byte is taken as 0-255 and must fit in what remains. For example, 15 30 00 02
        // AB CD gives "abcd", while a length of 0x10 with only six bytes present is rejected.
        if (tlv == null || tlv.length < 4 || tlv[0] != 0x15 || tlv[1] != 0x30 || tlv[2] != 0
                || tlv.length < 4 + (tlv[3] & 0xFF)) {
            return null;
        }
        StringBuilder hex = new StringBuilder();
        // Lowercase hex, two digits per byte, so n bytes give 2n characters; bytes after the
        // identifier are ignored.
        for (int i = 4; i < 4 + (tlv[3] & 0xFF); i++) {
            hex.append(String.format("%02x", tlv[i]));
        }
        return hex.toString();
    }

    private static AndroidBleManager bleManager() {
        // Looked up on every call, going through MatterSdkManager with the application context
        // each time.
        return MatterSdkManager.getInstance().withApplication(ThingSmartSdk.getApplication()).getBLEManager();
    }
}
