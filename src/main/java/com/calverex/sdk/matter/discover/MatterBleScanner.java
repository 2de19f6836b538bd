/*
 * Runs a Bluetooth LE scan for advertisements that carry service data under CHIP_UUID, and
 * forwards each result or failure to one registered ScanListener. The single INSTANCE holds the
 * adapter, one lazily built ScanCallback and the listener. startScan builds the callback and
 * filter and starts the scan. stopScan hands that same callback back to the LE scanner to end it.
 * Set the listener before startScan, or results and errors are dropped.
 */
package com.calverex.sdk.matter.discover;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.ParcelUuid;

import androidx.annotation.RequiresApi;

import com.calverex.sdk.matterlib.PermissionUtil;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.sdk.ThingBaseSdk;

import java.util.ArrayList;
import java.util.List;

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public enum MatterBleScanner {
    INSTANCE;

    private static final String TAG = "MatterBleScanner";

    private final Object mLock = new Object();

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Created once and reused, so stopScan gives the LE scanner the same object that started the
     * scan, which is how Android chooses the scan to stop.
     */
    private volatile ScanCallback mInnerScanCallback;

    /**
     * Allows one automatic restart after SCAN_FAILED_ALREADY_STARTED. It is set true only here, so
     * after that single restart every later failure goes straight to the listener.
     */
    private volatile boolean retryFlag = true;

    private ScanListener scanCallback;

    static private final String CHIP_UUID = "0000FFF6-0000-1000-8000-00805F9B34FB";

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void createNewInnerScanCallback() {
        // Double-checked locking: the volatile read skips the lock once the callback exists, and
        // the second check stops two threads from each building one.
        if (mInnerScanCallback == null) {
            synchronized (mLock) {
                if (mInnerScanCallback == null) {
                    mInnerScanCallback = new ScanCallback() {
                        @Override
                        public void onScanFailed(int errorCode) {
                            super.onScanFailed(errorCode);

                            L.e(TAG,"onScanFailed, errorCode = " + errorCode + ", retryFlag = " + retryFlag);

                            // A scan already registered with this callback is stopped and started
                            // once more. Returning here keeps the listener from hearing an error
                            // that the restart may clear.
                            if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED && retryFlag) {
                                retryFlag = false;
                                stopScan();
                                startScan();
                                return;
                            }

                            // Any other failure, or a repeat after the single retry, is reported
                            // and then the scan is released.
                            if (scanCallback != null) {
                                scanCallback.onError(errorCode);
                            }

                            stopScan();
                        }

                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            super.onScanResult(callbackType, result);

                            if (scanCallback != null) {
                                boolean isConnectable;

                                // ScanResult.isConnectable exists only from API 26, so results on
                                // older systems are reported as connectable.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    isConnectable = result.isConnectable();
                                } else {
                                    isConnectable = true;
                                }

                                scanCallback.onDeviceFound(isConnectable, result.getScanRecord(), result.getDevice());
                            }


                        }
                    };
                }
            }
        }
    }

    /**
     * 获取 BluetoothAdapter
     */
    public BluetoothAdapter getBluetoothAdapter() {
        // Cached after the first call. On a device without Bluetooth getDefaultAdapter gives null,
        // and startScan's calls on it then throw into its catch.
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        return mBluetoothAdapter;
    }

    public void setScanCallback(ScanListener scanCallback) {
        this.scanCallback = scanCallback;
    }

    /**
     * start scan
     */
    public void startScan() {
        try {
            // Without BLUETOOTH_SCAN the method returns without telling the listener.
            if (PermissionUtil.isPermissionDenied(ThingBaseSdk.getApplication(), android.Manifest.permission.BLUETOOTH_SCAN)) {
                L.e(TAG,"stopActivator no connect permission");
                return;
            }

            // enable() is only requested. The scan below is started without waiting for the
            // adapter to turn on; while it is still off there is no LE scanner, and the listener
            // hears that the scan failed.
            if (!getBluetoothAdapter().isEnabled()) {
                L.i(TAG, "BluetoothAdapter isEnabled = " + mBluetoothAdapter.isEnabled());
                mBluetoothAdapter.enable();
            }

            L.i(TAG, "start scanning");

            // Must follow getBluetoothAdapter above: stopScan relies on the callback existing only
            // once mBluetoothAdapter is set.
            createNewInnerScanCallback();

            List<ScanFilter> filterList = new ArrayList<>();
            ScanFilter scanFilter = new ScanFilter.Builder()
                .setServiceData(ParcelUuid.fromString(CHIP_UUID), null)
                .build();

            filterList.add(scanFilter);
            // Low-latency mode spends more power for faster discovery.
            ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            mBluetoothAdapter.getBluetoothLeScanner().startScan(filterList, scanSettings, mInnerScanCallback);
        } catch (Exception e) {
            L.e(TAG, "startScan fail: ", e);
            // Any throw in the block, including one from a null adapter or LE scanner, reaches the
            // listener as SCAN_FAILED_INTERNAL_ERROR.
            if (scanCallback != null) {
                scanCallback.onError(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            }
        }
    }

    /**
     * stop ble scan
     */
    public void stopScan() {
        try {
            L.i(TAG, "stopBleScan");
            // The callback exists only after startScan filled mBluetoothAdapter, so this check
            // also keeps the adapter non-null. The scanner is null while Bluetooth is off.
            if (mInnerScanCallback != null && mBluetoothAdapter.getBluetoothLeScanner() != null) {
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(mInnerScanCallback);
            }
        } catch (Exception e) {
            // Failures here are only logged, and the listener is not told.
            L.w(TAG, "stopBleScan ", e);
        }
    }

    /**
     * Both methods run on the thread of the ScanCallback or of the startScan caller, with no
     * switch to the main thread.
     */
    public interface ScanListener {
        void onError(int errorCode);
        void onDeviceFound(boolean isConnectable, ScanRecord record, BluetoothDevice device);
    }
}
