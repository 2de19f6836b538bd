/*
 * Contract between the Matter controller's Android platform layer and a BLE implementation. The
 * platform and callback are set first, then connections are registered to get integer ids. Later
 * calls for writes, subscriptions, MTU queries and closing address a connection by that id.
 */
package com.calverex.sdk.matterlib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import chip.platform.AndroidChipPlatform;
import chip.platform.BleCallback;

/**
 * The BLE transport that the Matter controller drives: connection ids for GATT connections and
 * MAC connections, writes, subscriptions and closing.
 */
public interface BleManagerInterface {
    void setAndroidChipPlatform(AndroidChipPlatform platform);

    int init();

    void setBleCallback(BleCallback bleCallback);

    BluetoothGattCallback getCallback();

    /**
     * Returns an int id, which the connection methods below take as connId.
     */
    int addConnection(BluetoothGatt connection);

    BluetoothGatt removeConnection(int connId);

    long setFlag(long flag, boolean updateValue);

    boolean hasFlag(long flag);

    int addConnectionMac(String mac);

    String getConnectionMac(int connId);

    void onNewConnection(int connId);

    BluetoothGatt getConnection(int connId);

    String removeConnectionMac(int connId);

    boolean onCloseConnection(int connId);

    void onNotifyChipConnectionClosed(int connId);

    int onGetMTU(int connId);

    boolean onSendWriteRequest(int connId, byte[] svcId, byte[] charId, byte[] value);

    boolean onSubscribeCharacteristic(int connId, byte[] svcId, byte[] charId);

    boolean onUnsubscribeCharacteristic(int connId, byte[] svcId, byte[] charId);
}
