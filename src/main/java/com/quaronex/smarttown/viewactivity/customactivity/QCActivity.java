/*
 * Lets the user check a device over Bluetooth: it binds to BluetoothLeService for the MAC address
 * typed in, sends one of two JSON commands and shows the reply. A button press starts the binding.
 * onServiceConnected then connects, creates and registers a GattUpdateReceiver, and installs a
 * callback that turns replies and connection results into message codes. UIHandler handles those
 * codes on the main thread, posting to the ApiManager dialog handler and updating the two text
 * views. isServiceConnected and mGattUpdateReceiver together record whether a binding is live, and
 * disconnect() clears both when it releases the receiver and the binding.
 */
package com.quaronex.smarttown.viewactivity.customactivity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.server.ApiManager;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.BaseActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.adddevice.bt.service.BluetoothLeService;
import com.quaronex.smarttown.viewactivity.mainscreen.adddevice.bt.service.GattUpdateReceiver;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class QCActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = QCActivity.class.getSimpleName();
    /**
     * Message codes that the service callbacks post to UIHandler; each value selects one case in
     * handleMessage.
     */
    private static final int CONNECT_FAIL = 0;
    private static final int CONNECT_SUCCESS = 1;
    private static final int DISCONNECT_FAIL = 2;
    private static final int DISCONNECT_SUCCESS = 3;
    private static final int UNBIND_FAIL = 4;
    private static final int UNBIND_SUCCESS = 5;
    private static final int QUERY_FAIL = 6;
    private static final int QUERY_SUCCESS = 7;

    private BluetoothLeService mBluetoothLeService;
    private GattUpdateReceiver mGattUpdateReceiver;
    /**
     * Set only from serviceDiscoveredFinish and reset by disconnect(); it decides whether the
     * connect button binds or disconnects.
     */
    private boolean isServiceConnected = false;
    private ApiManager apiManager;
    /**
     * Holds the latest reply text. The callback writes it before posting QUERY_SUCCESS or
     * UNBIND_SUCCESS, and UIHandler reads it to show the result.
     */
    private String jsonObjString;
    private UIHandler uiHandler;

    private EditText macEditText;
    private TextView devStatusText;
    private TextView resultText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qc);
        apiManager = new ApiManager(this);
        // Created in onCreate on the main thread, so the handler uses the main looper and its
        // messages can safely touch the views.
        uiHandler = new UIHandler(this);
        initNodeView();
    }

    private void initNodeView() {
        Button connect = (Button) findViewById(R.id.btn_connect_disconnect);
        connect.setOnClickListener(this);
        Button query = (Button) findViewById(R.id.btn_query);
        query.setOnClickListener(this);
        Button unbind = (Button) findViewById(R.id.btn_unbind);
        unbind.setOnClickListener(this);

        macEditText = (EditText) findViewById(R.id.edit_mac);
        // Keeps the keyboard hidden when the screen opens, even though the MAC field is present.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        devStatusText = (TextView) findViewById(R.id.txt_dev_status);
        devStatusText.setText("Device status:");
        resultText = (TextView) findViewById(R.id.txt_device_list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset on resume when nothing is bound, so the next press of the connect button binds
        // afresh instead of being taken as a disconnect.
        if (mGattUpdateReceiver == null)
            isServiceConnected = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen releases the receiver and the binding, so a later return starts
        // unbound.
        disconnect();
    }

    private void connect() {
        // Binding is requested only when some MAC text is present; the connect itself happens
        // later in onServiceConnected, which reads the field again.
        if (!macEditText.getText().toString().equalsIgnoreCase("")) {
            // Code for BLE
            Log.d(TAG, "bindService");
            Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
            // BIND_AUTO_CREATE starts the service if needed; the result arrives later through
            // mServiceConnection, not here.
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        } else
            Utility.showToast(getApplicationContext(), getString(R.string.macAddressFail));
    }

    private void disconnect() {
        // The receiver marks a live binding because it is created only after a successful
        // initialize. Clearing it makes repeated calls, from onStop or DISCONNECT_SUCCESS, do
        // nothing.
        if (mGattUpdateReceiver != null) {
            unregisterReceiver(mGattUpdateReceiver);
            unbindService(mServiceConnection);
            isServiceConnected = false;
            mGattUpdateReceiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_connect_disconnect: {
                devStatusText.setText("Device status:");
                resultText.setText("");
                // Acts as a toggle: with no discovered connection it binds; otherwise it goes
                // through DISCONNECT_SUCCESS, so the teardown and status text follow the same
                // handler path as a dropped link.
                if (!isServiceConnected)
                    connect();
                else
                    uiHandler.sendEmptyMessage(DISCONNECT_SUCCESS);
                break;
            }
            case R.id.btn_query: {
                if (mGattUpdateReceiver != null) {
                    resultText.setText("");
                    // This exact string is also compared in onResult, which uses it to decide how
                    // the reply is judged; the two must stay identical.
                    mGattUpdateReceiver.setWriteCharacteristic("{\"system_cmd\":\"getQcInfo\"}");
                    // Posts 0 to the ApiManager dialog handler while the reply is awaited; every
                    // UIHandler message and the no-response path later post 1 to it.
                    apiManager.dialogHandler.sendEmptyMessage(0);
                } else {
                    Log.d(TAG, "mGattUpdateReceiver = null");
                    resultText.setText("Please connect BT device first.");
                }
                break;
            }
            case R.id.btn_unbind: {
                if (mGattUpdateReceiver != null) {
                    resultText.setText("");
                    // Follows the same request and reply pattern as the query, using the unbind
                    // command that onResult matches.
                    mGattUpdateReceiver.setWriteCharacteristic("{\"bind\":\"unbind\"}");
                    apiManager.dialogHandler.sendEmptyMessage(0);
                } else {
                    Log.d(TAG, "mGattUpdateReceiver = null");
                    resultText.setText("Please connect BT device first.");
                }

                break;
            }
            default:
                break;
        }
    }

    /**
     * Code to manage Service lifecycle.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // If initialize fails, no receiver is created, so the binding is dropped here and the
            // screen closes.
            if (!mBluetoothLeService.initialize()) {
                Log.d(TAG, "Unable to initialize Bluetooth");
                Utility.showToast(QCActivity.this, "Bluetooth service can not initialize.");
                // The receiver is never registered on this path, so disconnect() will find nothing
                // to release; the binding is released here instead.
                unbindService(mServiceConnection);
                finish();
            } else {
                try {
                    // Both this callback and UIHandler run on the main thread, so a CONNECT_FAIL
                    // posted here is handled after the receiver below is registered; its
                    // disconnect() then releases the receiver and the binding.
                    mBluetoothLeService.connect(macEditText.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    uiHandler.sendEmptyMessage(CONNECT_FAIL);
                }

                mGattUpdateReceiver = new GattUpdateReceiver(mBluetoothLeService);
                // The receiver's own filter decides which broadcasts from the service reach it.
                registerReceiver(mGattUpdateReceiver, mGattUpdateReceiver.makeGattUpdateIntentFilter());
                mGattUpdateReceiver.receiverResultCallback = new GattUpdateReceiver.ReceiverResultCallback() {
                    @Override
                    public void onResult(JSONObject job, String commandStr) {
                        // A null reply counts as no response: a toast is shown and 1 goes straight
                        // to the dialog handler, since no UIHandler message follows.
                        if (job != null) {
                            if (commandStr.equalsIgnoreCase("{\"system_cmd\":\"getQcInfo\"}")) {
                                // A query reply passes only if its text contains system_cmd_ret
                                // anywhere; any other object, even valid JSON, posts QUERY_FAIL.
                                if (job.toString().contains("system_cmd_ret")) {
                                    jsonObjString = job.toString();
                                    uiHandler.sendEmptyMessage(QUERY_SUCCESS);
                                } else
                                    uiHandler.sendEmptyMessage(QUERY_FAIL);
                            } else if (commandStr.equalsIgnoreCase("{\"bind\":\"unbind\"}")) {
                                try {
                                    // Unbind succeeds only when the reply's bind field equals
                                    // unbind, ignoring case. A missing field throws JSONException,
                                    // which is also reported as UNBIND_FAIL.
                                    if (job.getString("bind").equalsIgnoreCase("unbind")) {
                                        jsonObjString = job.toString();
                                        uiHandler.sendEmptyMessage(UNBIND_SUCCESS);
                                    } else
                                        uiHandler.sendEmptyMessage(UNBIND_FAIL);
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                    uiHandler.sendEmptyMessage(UNBIND_FAIL);
                                }
                            }
                        } else {
                            Utility.showToast(QCActivity.this, "Tracker no response.");
                            apiManager.dialogHandler.sendEmptyMessage(1);
                        }
                    }

                    @Override
                    public void onFWResult(String fw) {

                    }

                    @Override
                    public void serviceDiscoveredFinish(boolean isConnected) {
                        Log.d(TAG, "serviceDiscoveredFinish : " + isConnected);
                        // This is the only place the flag becomes true, so the button switches to
                        // disconnecting only after services are discovered, not just after
                        // binding.
                        isServiceConnected = isConnected;
                        if (isConnected) {
                            uiHandler.sendEmptyMessage(CONNECT_SUCCESS);
                        } else {
                            uiHandler.sendEmptyMessage(DISCONNECT_SUCCESS);
                        }
                    }
                };
                Log.d(TAG, "onServiceConnected");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Runs when the service connection is lost; the cleanup takes the same
            // DISCONNECT_SUCCESS path as a user disconnect.
            uiHandler.sendEmptyMessage(DISCONNECT_SUCCESS);
        }
    };

    /**
     * Static and holding only a weak reference, so queued messages do not keep the activity itself
     * reachable.
     */
    private static class UIHandler extends Handler {
        private WeakReference<QCActivity> refActivity;

        public UIHandler(QCActivity localActivity) {
            refActivity = new WeakReference<QCActivity>(localActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            QCActivity localActivity = refActivity.get();
            super.handleMessage(msg);
            // Every code, success or failure, first posts 1 to the dialog handler, matching the 0
            // posted when a command or connect begins.
            localActivity.apiManager.dialogHandler.sendEmptyMessage(1);
            switch (msg.what) {
                case CONNECT_FAIL:
                    // A failed connect is undone like a disconnect, so the next button press binds
                    // again.
                    localActivity.disconnect();
                    localActivity.devStatusText.setText("Device status: connect failed.");
                    break;
                case CONNECT_SUCCESS:
                    localActivity.devStatusText.setText("Device status: connected.");
                    break;
                case DISCONNECT_FAIL:
                    localActivity.devStatusText.setText("Device status: disconnect failed.");
                    break;
                case DISCONNECT_SUCCESS:
                    // disconnect() also resets isServiceConnected, so the connect button goes back
                    // to binding.
                    localActivity.disconnect();
                    localActivity.devStatusText.setText("Device status: disconnect.");
                    localActivity.resultText.setText("");
                    break;
                case UNBIND_SUCCESS:
                    localActivity.resultText.setText(localActivity.jsonObjString);
                    break;
                case UNBIND_FAIL:
                    localActivity.resultText.setText(localActivity.getString(R.string.unbindFail));
                    break;
                case QUERY_FAIL:
                    localActivity.resultText.setText(localActivity.getString(R.string.queryFail));
                    break;
                case QUERY_SUCCESS:
                    localActivity.resultText.setText(localActivity.jsonObjString);
                    break;
            }
        }
    }
}
