/*
 * Stand-in for the Matter controller library's BLE callback (the library is not served): the
 * members the project calls.
 */
package chip.platform;

public interface BleCallback {
    void onCloseBleComplete(int connId);

    void onNotifyChipConnectionClosed(int connId);
}
