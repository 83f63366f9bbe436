package com.quaronex.smarttown.viewactivity.mainscreen.adddevice.bt.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the broadcasts of {@link BluetoothLeService} into {@link ReceiverResultCallback} calls,
 * and writes the screens' commands to the tracker.
 * <p>
 * The tracker answers each command with one JSON object, which may arrive split over several
 * notifications. The object is passed to onResult together with the last command written, so
 * the screens match replies by command text. Callbacks run on the main thread.
 */
public class GattUpdateReceiver extends BroadcastReceiver {
    private final static String TAG = GattUpdateReceiver.class.getSimpleName();
    private final static Charset UTF_8 = Charset.forName("UTF-8");

    private final BluetoothLeService mBluetoothLeService;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /** Set by whichever screen currently talks to the tracker. */
    public ReceiverResultCallback receiverResultCallback;

    private volatile String mLastCommand = "";

    // Reassembly of the reply that is arriving: its bytes so far, the brace depth, and whether
    // the scan is inside a JSON string (and just after a backslash there).
    private final ByteArrayOutputStream mReply = new ByteArrayOutputStream();
    private int mDepth = 0;
    private boolean mInString = false;
    private boolean mEscaped = false;

    public interface ReceiverResultCallback {
        /**
         * @param job        the tracker's reply, or null when it could not be read or the command
         *                   could not be written.
         * @param commandStr the last command written, as passed to setWriteCharacteristic.
         */
        void onResult(JSONObject job, String commandStr);

        /**
         * @param isFinish true once the link is ready for commands; false when it failed or
         *                 dropped.
         */
        void serviceDiscoveredFinish(boolean isFinish);

        /**
         * @param version the tracker's BLE firmware revision, read once per connection.
         */
        void onFWResult(String version);
    }

    public GattUpdateReceiver(BluetoothLeService bluetoothLeService) {
        mBluetoothLeService = bluetoothLeService;
    }

    public IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    /**
     * Writes a JSON command, such as {"system_cmd":"getNowFwVer"}. Its reply reaches onResult
     * with this string.
     */
    public void setWriteCharacteristic(String json) {
        setWriteCharacteristic(json, json.getBytes(UTF_8));
    }

    /**
     * Writes raw data, such as an OTA piece. Its reply reaches onResult with command, the
     * command the data belongs to.
     */
    public void setWriteCharacteristic(final String command, byte[] data) {
        Log.d(TAG, "write: " + command + " (" + data.length + " bytes)");
        mLastCommand = command;
        if (!mBluetoothLeService.writeCharacteristic(data)) {
            // No link: report that no reply will come, on the main thread like the replies.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (receiverResultCallback != null) {
                        receiverResultCallback.onResult(null, command);
                    }
                }
            });
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
            // A new link: any part of a reply from before is void.
            resetReply();
        } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
            if (receiverResultCallback != null) {
                receiverResultCallback.serviceDiscoveredFinish(true);
            }
        } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
            if (receiverResultCallback != null) {
                receiverResultCallback.serviceDiscoveredFinish(false);
            }
        } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
            byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
            if (data == null) {
                return;
            }
            String uuid = intent.getStringExtra(BluetoothLeService.EXTRA_UUID);
            if (BluetoothLeService.FIRMWARE_REVISION_UUID.toString().equals(uuid)) {
                if (receiverResultCallback != null) {
                    receiverResultCallback.onFWResult(new String(data, UTF_8).trim());
                }
            } else {
                appendReply(data);
            }
        }
    }

    /**
     * Adds notified bytes to the reply and hands over every JSON object they complete. Braces
     * and quotes are ASCII, so they can be found in the bytes without decoding them first.
     */
    private void appendReply(byte[] data) {
        for (byte b : data) {
            if (mDepth == 0 && b != '{') {
                continue;   // nothing between replies matters
            }
            mReply.write(b);
            if (mInString) {
                if (mEscaped) {
                    mEscaped = false;
                } else if (b == '\\') {
                    mEscaped = true;
                } else if (b == '"') {
                    mInString = false;
                }
            } else if (b == '"') {
                mInString = true;
            } else if (b == '{') {
                mDepth++;
            } else if (b == '}' && --mDepth == 0) {
                String text = new String(mReply.toByteArray(), UTF_8);
                resetReply();
                deliverReply(text);
            }
        }
    }

    private void deliverReply(String text) {
        Log.d(TAG, "reply to " + mLastCommand + ": " + text);
        JSONObject job = null;
        try {
            job = new JSONObject(text);
        } catch (JSONException e) {
            Log.w(TAG, "Unreadable reply: " + text);
        }
        if (receiverResultCallback != null) {
            receiverResultCallback.onResult(job, mLastCommand);
        }
    }

    private void resetReply() {
        mReply.reset();
        mDepth = 0;
        mInString = false;
        mEscaped = false;
    }
}
