package com.quaronex.smarttown.viewactivity.mainscreen.adddevice.bt.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Bound service that holds the GATT link to one tracker. Every GATT event goes out as a broadcast
 * (the ACTION_ constants below), which {@link GattUpdateReceiver} turns into callbacks.
 * <p>
 * After the services are discovered the service turns on notifications of the notify
 * characteristic and reads the BLE firmware revision. Only then is
 * {@link #ACTION_GATT_SERVICES_DISCOVERED} sent, so the link is ready for commands when it
 * arrives. A failure on the way disconnects, which sends {@link #ACTION_GATT_DISCONNECTED}.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class.getSimpleName();

    public final static String ACTION_GATT_CONNECTED = "com.quaronex.smarttown.bt.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.quaronex.smarttown.bt.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.quaronex.smarttown.bt.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.quaronex.smarttown.bt.ACTION_DATA_AVAILABLE";
    /** The value of the characteristic (byte[]) in ACTION_DATA_AVAILABLE. */
    public final static String EXTRA_DATA = "com.quaronex.smarttown.bt.EXTRA_DATA";
    /** The UUID (String) of the characteristic the data came from. */
    public final static String EXTRA_UUID = "com.quaronex.smarttown.bt.EXTRA_UUID";

    // The screens name no UUIDs. The tracker is taken to carry its JSON commands over a Nordic UART
    // style service: the app writes to the RX characteristic and the tracker answers through
    // notifications of the TX characteristic. Its BLE firmware is the standard Firmware Revision
    // String of the Device Information service.
    public final static UUID TRACKER_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public final static UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public final static UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public final static UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public final static UUID FIRMWARE_REVISION_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    private final static UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Bytes per write: the default ATT MTU of 23 less the 3-byte header. Longer data, such as a
     * profile command or an OTA piece, is written in packets of this size, one after another.
     */
    private final static int PACKET_SIZE = 20;

    private final IBinder mBinder = new LocalBinder();

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic mWriteCharacteristic;

    /** Packets still to write. Also the lock for the write state, because writes come from any thread. */
    private final LinkedList<byte[]> mWriteQueue = new LinkedList<>();
    private boolean mWriting = false;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The last client is gone, so the link is released.
        close();
        return super.onUnbind(intent);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server.");
                broadcastUpdate(ACTION_GATT_CONNECTED);
                if (!gatt.discoverServices()) {
                    Log.w(TAG, "Service discovery did not start.");
                    gatt.disconnect();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server, status " + status);
                synchronized (mWriteQueue) {
                    mWriteQueue.clear();
                    mWriting = false;
                }
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(TRACKER_SERVICE_UUID);
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                Log.w(TAG, "onServicesDiscovered: no tracker service, status " + status);
                gatt.disconnect();
                return;
            }
            BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID);
            mWriteCharacteristic = service.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
            if (notify == null || mWriteCharacteristic == null || !gatt.setCharacteristicNotification(notify, true)) {
                Log.w(TAG, "onServicesDiscovered: cannot use the tracker characteristics");
                gatt.disconnect();
                return;
            }
            BluetoothGattDescriptor config = notify.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
            if (config == null) {
                readFirmwareRevision(gatt);
                return;
            }
            // The tracker sends its replies only once notifications are on at its side too.
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!gatt.writeDescriptor(config)) {
                gatt.disconnect();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                readFirmwareRevision(gatt);
            } else {
                Log.w(TAG, "Enabling notifications failed, status " + status);
                gatt.disconnect();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            }
            // The firmware revision is the last setup step.
            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (mWriteQueue) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.w(TAG, "Write failed, status " + status + "; dropping " + mWriteQueue.size() + " packets");
                    mWriteQueue.clear();
                }
                writeNextPacket();
            }
        }
    };

    /**
     * Reads the BLE firmware revision when the tracker has one; otherwise setup ends here.
     */
    private void readFirmwareRevision(BluetoothGatt gatt) {
        BluetoothGattService info = gatt.getService(DEVICE_INFO_SERVICE_UUID);
        BluetoothGattCharacteristic revision = info == null ? null : info.getCharacteristic(FIRMWARE_REVISION_UUID);
        if (revision == null || !gatt.readCharacteristic(revision)) {
            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
        }
    }

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
        intent.putExtra(EXTRA_DATA, characteristic.getValue());
        sendBroadcast(intent);
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return false when the device has no Bluetooth.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Connects to the GATT server of the tracker, dropping any earlier link. The result arrives
     * as a broadcast.
     *
     * @param address the tracker's BLE address, such as "C4:BE:84:12:34:56"; an invalid address
     *                throws IllegalArgumentException.
     * @return true if the connection was started.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        close();
        // autoConnect false: connect now rather than whenever the tracker shows up.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        return mBluetoothGatt != null;
    }

    /**
     * Disconnects the link; ACTION_GATT_DISCONNECTED follows.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Releases the link. No broadcast follows.
     */
    public void close() {
        synchronized (mWriteQueue) {
            mWriteQueue.clear();
            mWriting = false;
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
            mWriteCharacteristic = null;
        }
    }

    /**
     * Queues data for the tracker's write characteristic, in packets of PACKET_SIZE bytes.
     *
     * @return false if the link is not ready, so nothing was queued.
     */
    public boolean writeCharacteristic(byte[] data) {
        synchronized (mWriteQueue) {
            if (mBluetoothGatt == null || mWriteCharacteristic == null) {
                Log.w(TAG, "writeCharacteristic: not connected");
                return false;
            }
            for (int start = 0; start < data.length; start += PACKET_SIZE) {
                mWriteQueue.add(Arrays.copyOfRange(data, start, Math.min(data.length, start + PACKET_SIZE)));
            }
            if (!mWriting) {
                writeNextPacket();
            }
            return true;
        }
    }

    /**
     * Starts the next queued write. Each one waits for onCharacteristicWrite of the one before,
     * because GATT runs one operation at a time. Call with mWriteQueue held.
     */
    private void writeNextPacket() {
        byte[] packet = mWriteQueue.poll();
        if (packet == null || mBluetoothGatt == null || mWriteCharacteristic == null) {
            mWriting = false;
            return;
        }
        mWriting = true;
        mWriteCharacteristic.setValue(packet);
        if (!mBluetoothGatt.writeCharacteristic(mWriteCharacteristic)) {
            Log.w(TAG, "Write did not start; dropping " + mWriteQueue.size() + " packets");
            mWriteQueue.clear();
            mWriting = false;
        }
    }
}
