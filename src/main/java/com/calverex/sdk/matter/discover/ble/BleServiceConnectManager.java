package com.calverex.sdk.matter.discover.ble;

import android.bluetooth.BluetoothDevice;

import com.calverex.sdk.ble.service.BleClient;
import com.calverex.sdk.blescan.ScanLeBean;
import com.calverex.sdk.matter.activator.SetupPayload;
import com.calverex.sdk.matter.discover.BluetoothHelper;
import com.calverex.sdk.matterlib.AndroidBleManager;
import com.calverex.sdk.matterlib.MatterSdkManager;
import com.calverex.smart.android.base.ThingSmartSdk;
import com.calverex.smart.sdk.api.IDiscoveryServiceListener;
import com.calverex.smart.sdk.bean.DiscoveryResult;

/**
 * Connects a scanned device over BLE for pairing and hands the Matter BLE manager's connection id
 * to the registered listener.
 */
public enum BleServiceConnectManager {
    INSTANCE;

    private volatile IDiscoveryServiceListener listener;
    private volatile int connection;

    public void registerConnectServiceListener(IDiscoveryServiceListener listener) {
        this.listener = listener;
    }

    /**
     * The connection id of the current pairing's BLE link, or 0 when none is open.
     */
    public int getConnection() {
        int current = connection;
        if (current != 0 && bleManager().getConnectionMac(current) == null) {
            connection = 0;
            return 0;
        }
        return current;
    }

    /**
     * A device picked from an automatic scan (no passcode in hand); connected the same way.
     */
    public void dealWithAutoScanResult(ScanLeBean scanLeBean, SetupPayload payload) {
        dealWithScanResult(scanLeBean.device);
    }

    public void dealWithScanResult(BluetoothDevice device) {
        BluetoothHelper.INSTANCE.connect(device, new BleClient.ConnectResponse() {
            @Override
            public void onConnected(String mac) {
                connection = bleManager().addConnectionMac(mac);
                DiscoveryResult.BleDiscoveryResult result = new DiscoveryResult.BleDiscoveryResult();
                result.mac = mac;
                result.connId = connection;
                IDiscoveryServiceListener current = listener;
                if (current != null) {
                    current.onServiceConnected(result);
                }
            }

            @Override
            public void onError(String mac, int status) {
                IDiscoveryServiceListener current = listener;
                if (current != null) {
                    current.onError("3035", "BLE connection failed, status = " + status);
                }
            }
        });
    }

    private static AndroidBleManager bleManager() {
        return MatterSdkManager.getInstance().withApplication(ThingSmartSdk.getApplication()).getBLEManager();
    }
}
