package com.quaronex.smarttown.viewactivity.mainscreen.adddevice.bt.service;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

/**
 * Scans for BLE devices for up to SCAN_PERIOD. Every device found is reported, whatever its name;
 * the callers pick the trackers out. The same device may be reported more than once.
 * Results, failures and timeouts reach the callback through the main thread's queue, so always
 * after scanLeDevice(true) has returned; isShowScanImage comes straight from scanLeDevice and the
 * timeout.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BLEScan {
    private final static String TAG = BLEScan.class.getSimpleName();

    /** A scan stops after 10 s. */
    private static final long SCAN_PERIOD = 10000;
    /** scanTimeout status: the scan ran its full period. */
    private static final int STATUS_SCAN_TIMEOUT = 2;
    /** scanTimeout status: Bluetooth is off or missing, so no scan started. */
    private static final int STATUS_BT_OFF = 1;

    private final BluetoothAdapter mBluetoothAdapter;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner mScanner;
    private BLEScanCallback mBLEScanCallback;
    private boolean mScanning = false;

    public interface BLEScanCallback {
        void onScanResult(BluetoothDevice device, int rssi);

        void onBatchScanResults(List<ScanResult> results);

        void onScanFailed(int errorCode);

        /** True when a scan starts, false when it stops. */
        void isShowScanImage(Boolean startAnimation);

        /** 2 when the scan period ended, 1 when Bluetooth is off. */
        void scanTimeout(int status);
    }

    public BLEScan(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
    }

    public void setBLEScanCallback(BLEScanCallback callback) {
        mBLEScanCallback = callback;
    }

    /**
     * Starts a scan (ending any running one first), or stops the running scan.
     */
    public void scanLeDevice(boolean enable) {
        if (enable) {
            stopScan();
            mHandler.removeCallbacks(mTimeoutRunnable);
            mScanner = (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
                    ? mBluetoothAdapter.getBluetoothLeScanner() : null;
            if (mScanner == null) {
                Log.d(TAG, "Bluetooth is off; no scan.");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mBLEScanCallback.scanTimeout(STATUS_BT_OFF);
                    }
                });
                return;
            }
            mHandler.postDelayed(mTimeoutRunnable, SCAN_PERIOD);
            mScanning = true;
            mBLEScanCallback.isShowScanImage(true);
            mScanner.startScan(mScanCallback);
        } else {
            mHandler.removeCallbacks(mTimeoutRunnable);
            if (mScanning) {
                stopScan();
                mBLEScanCallback.isShowScanImage(false);
            }
        }
    }

    /**
     * Stops the running scan without telling the callback.
     */
    public void stopScan() {
        if (mScanning && mScanner != null && mBluetoothAdapter.isEnabled()) {
            // The scanner throws when Bluetooth was turned off meanwhile; the scan is over then.
            mScanner.stopScan(mScanCallback);
        }
        mScanning = false;
    }

    public void removeHandlerCallbacksAndMessages() {
        mHandler.removeCallbacksAndMessages(null);
    }

    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "Scan period over.");
            stopScan();
            mBLEScanCallback.isShowScanImage(false);
            mBLEScanCallback.scanTimeout(STATUS_SCAN_TIMEOUT);
        }
    };

    /**
     * Results are handed over through mHandler, so removeHandlerCallbacksAndMessages also drops
     * results not yet delivered, and none arrive while scanLeDevice(true) is still running.
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mBLEScanCallback.onScanResult(result.getDevice(), result.getRssi());
                }
            });
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mBLEScanCallback.onBatchScanResults(results);
                }
            });
        }

        @Override
        public void onScanFailed(final int errorCode) {
            Log.w(TAG, "Scan failed: " + errorCode);
            mScanning = false;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mBLEScanCallback.onScanFailed(errorCode);
                }
            });
        }
    };
}
