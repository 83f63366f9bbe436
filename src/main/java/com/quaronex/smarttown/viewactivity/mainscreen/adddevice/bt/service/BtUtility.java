package com.quaronex.smarttown.viewactivity.mainscreen.adddevice.bt.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * Bluetooth helpers for the screens.
 */
public class BtUtility {

    /**
     * @return true when the device has Bluetooth and it is on.
     */
    public static boolean isBtEnable(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * @return the UUID of the GATT service the app talks to trackers through.
     */
    public static String getBTuuid(Context context) {
        return BluetoothLeService.TRACKER_SERVICE_UUID.toString();
    }
}
