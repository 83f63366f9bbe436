/*
 * Finishes adding a tracker. It binds to BluetoothLeService and connects to the device from the
 * "activateDevice" extra, then writes JSON commands over GATT in a fixed chain, where most replies
 * in the GattUpdateReceiver callback write the next command (POGO status, speaker binding,
 * shaking, bind, tracker info, firmware version, channel info). The channel info reply hands
 * control to a background HandlerThread that runs blocking server calls, with steps passing
 * control on by queuing message numbers (user numbers, country list, device list, bind, and later
 * edit device info). Screen changes requested from the API thread go through ViewHandler as
 * ViewType ordinals. Fields such as macAddress, gid, hasOtherUserBind and mCountryName are written
 * by one stage and read by later ones, so the stages depend on this order.
 */
package com.pelroren.mainactivity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.CountryCode;
import com.quaronex.smarttown.server.ApiManager;
import com.quaronex.smarttown.server.object.CloudServerJson;
import com.quaronex.smarttown.server.object.DeviceUserNumber;
import com.quaronex.smarttown.util.DescriptionContentEnum;
import com.quaronex.smarttown.util.ProfileModeEnum;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.BaseActivity;
import com.quaronex.smarttown.viewactivity.adapter.DescriptionAdapter;
import com.quaronex.smarttown.viewactivity.adapter.ProfileAdapter;
import com.quaronex.smarttown.viewactivity.mainscreen.adddevice.bt.service.BluetoothLeService;
import com.quaronex.smarttown.viewactivity.mainscreen.adddevice.bt.service.BtUtility;
import com.quaronex.smarttown.viewactivity.mainscreen.adddevice.bt.service.GattUpdateReceiver;
import com.valtano.eventbus.BindingFlowNotCompletedEvent;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Description:
 * The last process of setup new device.
 * It connects to the device over BT, checks the POGO pin status and then receives some information for this device.
 * Next it will view {@link ViewType#CONFIRM_DEVICE} to confirm binding is complete or not.
 * If the device is not bound by another user, the user gives the device a name and then {@link ViewType#SET_PROFILE}
 * view will be shown to select a profile for this device.
 * On the other hand, when the device is already bound or a network error happens, the get device list API or edit
 * device info API is sent and setup fail is shown to the user if needed.
 * </p>
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ConfirmActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

    private static final String TAG = ConfirmActivity.class.getSimpleName();

    /**
     * Device being set up, read from the "activateDevice" extra in onCreate. Its address is used
     * to connect, and its name supplies the default device name suffix and the not-connected
     * message.
     */
    private BluetoothDevice mBluetoothDevice;
    /**
     * Set from the local binder in onServiceConnected and cleared when the service disconnects or
     * the activity is destroyed.
     */
    private BluetoothLeService mBluetoothLeService;
    /**
     * Created only after the service initializes. It writes commands to the device and returns
     * each reply, with the command it answers, to receiverResultCallback. It stays null otherwise,
     * which is why onDestroy checks it before unregistering.
     */
    private GattUpdateReceiver mGattUpdateReceiver;

    private ApiManager apiManager;
    /**
     * Runs on the "apiThread" looper, so the blocking ApiManager calls stay off the main thread.
     * The integer in msg.what picks the server call.
     */
    private Handler apiHandler;
    /**
     * Main-thread handler that takes ViewType ordinals from the API thread and the BT callback.
     * The two polling runnables are also posted on it.
     */
    private ViewHandler mHandler;

    private ProfileAdapter profileAdapter;

    private ListView profileLV;
    private ListView descriptionLV;

    private Button titleLeftImg;

    private EditText nameEdit;

    private RelativeLayout titleBarLayout;
    private RelativeLayout connectBtLayout;
    private RelativeLayout waitConfirmLayout;
    private RelativeLayout selectProfileLayout;
    private RelativeLayout setupDeviceLayout;

    private AnimationDrawable frameAnimation;

    /**
     * Elapsed-realtime start of the current wait, shared by the shake poll and the command-timeout
     * poll. It is reset when each wait begins. Zero means no wait has started, which the shake
     * check treats as not timed out.
     */
    private long clickTime = 0;

    /**
     * Poll interval for both runnables: each run posts itself again after 500 ms until its limit
     * is passed.
     */
    private static final long DELAY_MILLIS = 500;
    /**
     * Once more than 30000 ms pass without a shaking reply, the shake poll gives up and opens the
     * fail screen.
     */
    private static final long SHAKE_TIMEOUT = 30000;

    /**
     * Constant value of the chosen profile, not its list position. It is written into the profile
     * command and used to look up the report period.
     */
    private int profileMode;
    /**
     * Ordinal of the view last passed to showView. It starts at 0, which is CONNECT_BT. Back
     * handling, onResume, onClick and serviceDiscoveredFinish branch on it.
     */
    private int viewTypeInt = 0;

    /**
     * Set by the device-list step when the device's mac is listed and another user holds it. It
     * decides whether Save goes straight to edit device info or writes the profile to the device
     * first. It is passed to SetupFailActivity as "alreadyBinding".
     */
    private boolean isAlreadyBind = false;;
    /**
     * Set before the network-failure SETUP_FAIL messages sent from the API thread, and passed to
     * SetupFailActivity as "noNetwork".
     */
    private boolean isNoNetwork = false;;
    /**
     * True when the server's device list already holds 16 or more entries. It is passed as
     * "over16Devices".
     */
    private boolean isBinding16Devices;
    private boolean isWriteCmdSuccess = false;
    /**
     * True when the server reports a nonzero user number for the device. It chooses between naming
     * the device and going straight to setup, and between editing the firmware version and editing
     * the name and service area.
     */
    private boolean hasOtherUserBind = false;
    /**
     * Sensor flags set by showDescriptionContent for the chosen profile. The GPS, accelerometer
     * and temperature alarm flags go into the profile command.
     */
    private boolean isGeofenceOn = false;
    private boolean isAccelerometerOn = false;
    private boolean isGpsOn = false;
    private boolean isTemperatureOn = false;
    /**
     * True from sending the shaking command until its reply arrives. onStart uses it to restart
     * the shake poll that onStop removed.
     */
    private boolean isShakeWaiting = false;

    /**
     * Starts as the default name built from the BLE name in the tracker info reply. It then holds
     * the text accepted by the naming dialog, which editName sends.
     */
    private String deviceName;
    /**
     * Both come from the tracker info reply. sn is sent with the bind call, and LoRaMAC, with its
     * colons removed, forms macAddress.
     */
    private String sn;
    private String LoRaMAC;
    /**
     * Server-side id of this device, found by matching macAddress in the device list. Every edit
     * call passes it.
     */
    private String gid;
    /**
     * Exact string of the last profile command written. onResult matches replies against it to
     * recognize the profile answer.
     */
    private String setProfileCmdStr;
    /**
     * Key used for this device in every server call, built in the tracker info branch.
     */
    private String macAddress;
    /**
     * Read from the getNowFwVer reply, or "0" when the reply lacks it or cannot be read. It is
     * sent by editFwVersion.
     */
    private String currentFWVersion;
    private String btFwVersion;

    /**
     * mCountryCode comes from the channel info reply. Step 25 resolves mCountryName from it,
     * falling back to DEFAULT_COUNTRY_NAME.
     */
    private String mCountryCode;
    private String mCountryName;
    private static final String DEFAULT_COUNTRY_NAME = "Taiwan";
    /**
     * Any non-null obj on a SETUP_FAIL message makes ViewHandler start SetupFailActivity without
     * the three reason extras. This constant only serves as that non-null marker.
     */
    private static final int SHOW_DEFAULT_SETUP_FAIL = 999;

    /**
     * All kind of view that should be shown on {@link ConfirmActivity}.
     */
    private enum ViewType {

        /**
         * The initialize view when activity created, at this view activity would do connect to device and register the
         * receiver to receive some characteristics that selected by device.
         */
        CONNECT_BT,
        /**
         * After the POGO pin is plugged in, {@link ConfirmActivity} writes the binding commands to the device and
         * notifies the user whether device binding is completed.
         */
        CONFIRM_DEVICE,
        /**
         * In this view, user needs to give name for device and tap next to next step.
         */
        GIVE_NAME,
        /**
         * This view would show a list for all profiles, user could tap one of profile then get the description for this profile below.
         */
        SET_PROFILE,
        /**
         * User tap save from {@link ViewType#SET_PROFILE} will then jump to this view, which shows the setup progress.
         */
        SETUP_DEVICE,
        /**
         * When setup process is successfully finished, dismiss current {@link ConfirmActivity} and redirect to
         * {@link SetupCompletedActivity}.
         */
        SETUP_SUCCESS,
        /**
         * Some bad conditions may happen when dealing with device binding or new network connection, to notice user it is
         * failed must redirect to {@link SetupFailActivity} and notify user the reason of setup fail.
         */
        SETUP_FAIL,
        /**
         * After POGO status is received from BT device, indicate to show {@link ViewType#CONFIRM_DEVICE}.
         */
        PLUGIN_SUCCESS,
        /**
         * After POGO status is received from BT device, if POGO status is not plugged in, show an alert dialog to warn
         * user that POGO should be properly plugged in.
         */
        PLUGIN_FAIL,
        /**
         * Each BT command has timeout, here is the case code for timeout.
         */
        CMD_TIMEOUT
    }

    /**
     * Handles {@link ViewType} messages to make sure the view is modified on the main thread.
     */
    private static class ViewHandler extends Handler {

        /**
         * Held weakly so that queued messages do not keep a finished activity reachable.
         */
        private WeakReference<ConfirmActivity> refActivity;

        public ViewHandler(ConfirmActivity activity) {
            refActivity = new WeakReference<ConfirmActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ConfirmActivity activity = refActivity.get();
            // msg.what must be a valid ViewType ordinal, because values() is indexed with it
            // directly.
            final ViewType whichView = ViewType.values()[msg.what];

            switch (whichView) {
                case CONFIRM_DEVICE:
                    // Non-cancelable, so the dialog closes only through Next. Next either shows
                    // the setup progress and queues edit device info at once when another user
                    // holds the device, or opens the naming dialog.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                    dialog.setCancelable(false);
                    dialog.setMessage(activity.getString(R.string.bindingComplete));
                    dialog.setPositiveButton(activity.getString(R.string.next), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (activity.hasOtherUserBind) {
                                activity.showView(ViewType.SETUP_DEVICE.ordinal());
                                // edit device info
                                activity.apiHandler.sendEmptyMessage(14);
                            }
                            else {
                                activity.showView(ViewType.GIVE_NAME.ordinal());
                            }
                        }
                    });
                    dialog.show();
                    break;
                // Setup is done: open the completion screen and close this one.
                case SETUP_SUCCESS:
                    activity.startActivity(new Intent(activity.getApplicationContext(), SetupCompletedActivity.class));
                    activity.finish();
                    break;
                case SETUP_FAIL:
                    // A null obj sends the reason flags. For example, a remove-device reply whose
                    // code is not 1464 sends obj 999, so SetupFailActivity gets none of
                    // alreadyBinding, noNetwork or over16Devices.
                    Intent setupFailIntent = new Intent(activity.getApplicationContext(), SetupFailActivity.class);
                    if (msg.obj == null) {
                        setupFailIntent.putExtra("alreadyBinding", activity.isAlreadyBind);
                        setupFailIntent.putExtra("noNetwork", activity.isNoNetwork);
                        setupFailIntent.putExtra("over16Devices", activity.isBinding16Devices);
                    }

                    activity.startActivity(setupFailIntent);
                    activity.finish();
                    break;
                // POGO reports plugged in: show the waiting layout and write the speaker binding
                // command, whose reply onResult handles next.
                case PLUGIN_SUCCESS:
                    activity.showView(ViewType.CONFIRM_DEVICE.ordinal());
                    activity.mGattUpdateReceiver.setWriteCharacteristic("{\"speaker\":\"binding\"}");
                    break;
                // The OK button closes the activity, so setup has to be started again after the
                // device is plugged in.
                case PLUGIN_FAIL:
                    Utility.showAlertDialog(activity, null, activity.getString(R.string.plugPowerAdapterMsg), activity.getString(R.string.ok), null, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    });
                    break;
                // Sent by timeoutRunnable when no POGO reply arrived within 6000 ms. OK closes the
                // activity.
                case CMD_TIMEOUT:
                    Utility.showAlertDialog(activity, null, activity.getString(R.string.connectingFailed), activity.getString(R.string.ok), null, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    });
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm);

        apiManager = new ApiManager(this);
        mHandler = new ViewHandler(this);

        // The thread is started before apiHandler is built on its looper. onDestroy quits that
        // looper.
        HandlerThread apiThread = new HandlerThread("apiThread");
        apiThread.start();

        if (getIntent() != null) {
            // The extra is required: onServiceConnected reads its address and name without a null
            // check.
            mBluetoothDevice = getIntent().getParcelableExtra("activateDevice");
        }

        // show loading dialog
        apiManager.dialogHandler.sendEmptyMessage(0);
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE starts the service if needed. All Bluetooth work waits for
        // onServiceConnected.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        // Each case runs one blocking server call on the API thread and reports to the UI only
        // through mHandler. After channel info the queue runs 11, then 25, then 8 (queued by 11,
        // so it lands behind 25), then 4. Case 14 comes later from Save, from the profile reply or
        // from the confirm dialog, and 6 from the EventBus event.
        apiHandler = new Handler(apiThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 4: // bind device
                        Log.d(TAG, "ApiType.BIND_DEVICE");
                        // Once bound, the user confirms and goes on to naming (or straight to
                        // setup when another account already holds the device).
                        if (apiManager.bindDevice(apiManager.getToken(), macAddress, "Tracker", sn,
                                "0000001000000000", Utility.getUserName(ConfirmActivity.this)) != null) {
                            // Any non-null reply counts as success, whatever its content. Null
                            // means the call failed and is reported as no network.
                            mHandler.sendEmptyMessage(ViewType.CONFIRM_DEVICE.ordinal());
                        }
                        else {
                            isNoNetwork = true;
                            mHandler.sendEmptyMessage(ViewType.SETUP_FAIL.ordinal());
                        }
                        break;
                    case 6: // remove device
                        // With no mac yet there is nothing to remove, so the step does nothing.
                        if (macAddress != null) {
                            CloudServerJson cloudServerJson = apiManager.removeDevice(macAddress, apiManager.getToken());
                            if (cloudServerJson != null) {
                                try {
                                    // Reads status.code from the reply. 1464 is the only code that
                                    // skips the fail screen, and a parse error is only logged.
                                    String codeStr = ((JSONObject) cloudServerJson.getJsonObj()).getJSONObject("status")
                                            .getString("code");
                                    if (!codeStr.equalsIgnoreCase(String.valueOf(1464))) {
                                        Message message = new Message();
                                        message.what = ViewType.SETUP_FAIL.ordinal();
                                        message.obj = SHOW_DEFAULT_SETUP_FAIL;
                                        mHandler.sendMessage(message);
                                    }

                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                        break;
                    case 11: // get devices user numbers
                        Log.d(TAG, "ApiType.GET_DEVICES_USER_NUMBERS");
                        // Reset first so that a value from an earlier run cannot carry over.
                        hasOtherUserBind = false;
                        List<String> deviceMacList = new ArrayList<>();
                        deviceMacList.add(macAddress);

                        List<DeviceUserNumber> userNumberList = apiManager.getDeviceUserNumber(deviceMacList);
                        if (userNumberList != null) {
                            // Only the first entry is used: it sets hasOtherUserBind, queues the
                            // device-list step, and the loop breaks. An empty list queues nothing,
                            // so the chain stops there.
                            for (DeviceUserNumber userNumber : userNumberList) {
                                hasOtherUserBind = (userNumber.getUserNumber() != 0);
                                apiHandler.sendEmptyMessage(8);
                                break;
                            }
                        }
                        else {
                            isNoNetwork = true;
                            mHandler.sendEmptyMessage(ViewType.SETUP_FAIL.ordinal());
                        }

                        break;
                    case 8: // get device list
                        Log.d(TAG, "ApiType.GET_DEVICE_LIST");
                        CloudServerJson getDeviceJson = apiManager.getDeviceList(apiManager.getToken());
                        if (getDeviceJson != null) {
                            try {
                                JSONArray ary = ((JSONObject) getDeviceJson.getJsonObj()).getJSONArray("device_list");
                                Log.d(TAG, "ary.length() = " + ary.length());
                                // Fewer than 16 listed devices lets binding go on. For example, 15
                                // entries continue, while 16 end on the fail screen with
                                // over16Devices set.
                                if (ary.length() < 16) {
                                    isBinding16Devices = false;

                                    for (int i = 0; i < ary.length(); i++) {
                                        JSONObject obj = ary.getJSONObject(i);
                                        // The mac comparison ignores case. gid and isAlreadyBind
                                        // are taken only when another user holds the device, so
                                        // for a device held only by this user gid is looked up
                                        // later in step 14.
                                        if (obj.getString("mac").equalsIgnoreCase(macAddress)) {
                                            if (hasOtherUserBind) {
                                                gid = obj.getString("gid");
                                                isAlreadyBind = true;
                                                break;
                                            }
                                        }
                                    }
                                    // Case 4 binds the device, ending the chain started by case 11.
                                    apiHandler.sendEmptyMessage(4);
                                }
                                else {
                                    isBinding16Devices = true;
                                    mHandler.sendEmptyMessage(ViewType.SETUP_FAIL.ordinal());
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                isNoNetwork = true;
                                mHandler.sendEmptyMessage(ViewType.SETUP_FAIL.ordinal());
                            }
                        }
                        else {
                            isNoNetwork = true;
                            mHandler.sendEmptyMessage(ViewType.SETUP_FAIL.ordinal());
                        }
                        break;
                    case 14: // edit device info
                        Log.d(TAG, "ApiType.EDIT_DEVICE_INFO");
                        // Fetches the device list again when gid is unset, for example when the
                        // device was not held by another user. If several entries match, the last
                        // one wins. If none match, gid keeps its previous value.
                        if (gid == null || gid.equalsIgnoreCase("") || gid.isEmpty()) {
                            CloudServerJson editDeviceJson = apiManager.getDeviceList(apiManager.getToken());
                            if (editDeviceJson != null) {
                                try {
                                    JSONArray ary = ((JSONObject) editDeviceJson.getJsonObj()).getJSONArray("device_list");
                                    for (int i = 0; i < ary.length(); i++) {
                                        JSONObject obj = ary.getJSONObject(i);
                                        if (obj.getString("mac").equalsIgnoreCase(macAddress)) {
                                            gid = obj.getString("gid");
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    isNoNetwork = true;
                                    mHandler.sendEmptyMessage(ViewType.SETUP_FAIL.ordinal());
                                    // The break leaves the switch, so no edit call or success
                                    // message follows a failed lookup.
                                    break;
                                }
                            }
                            else {
                                isNoNetwork = true;
                                mHandler.sendEmptyMessage(ViewType.SETUP_FAIL.ordinal());
                                break;
                            }
                        }

                        // Only a device already bound by another user gets its firmware version
                        // edited on the server. Otherwise the new device gets the name given to it
                        // and the service area read from it. Either way setup then succeeds.
                        if (hasOtherUserBind) {
                            apiManager.editFwVersion(apiManager.getToken(), gid, currentFWVersion);
                        }
                        else {
                            Log.d(TAG, "mCountryName" + mCountryName);
                            apiManager.editName(apiManager.getToken(), gid, deviceName);
                            apiManager.editServiceArea(apiManager.getToken(), gid, mCountryName, mCountryCode);
                        }
                        // Success is sent once the edit calls return. Their replies are not
                        // examined.
                        mHandler.sendEmptyMessage(ViewType.SETUP_SUCCESS.ordinal());
                        break;
                    // Maps mCountryCode to a name from the server's country list. It runs before
                    // step 8, so mCountryName is set before step 14, which can only follow bind,
                    // reads it.
                    case 25: // request whole country
                        Log.d(TAG, "REQUEST_WHOLE_COUNTRY");
                        ArrayList<CountryCode> countryCodeArray = apiManager.requestWholeCountryCode(apiManager.getToken());
                        if (countryCodeArray != null) {
                            // A null list sets the default name, and an empty list leaves
                            // mCountryName unchanged.
                            if (countryCodeArray.size() > 0) {
                                // Each non-matching entry sets the default until a match sets its
                                // channel info and breaks. For example, with list [A, B] and code
                                // B, A sets the default and B then replaces it.
                                for (CountryCode countryCode : countryCodeArray) {
                                    Log.d(TAG, "country info :" + countryCode.toString());
                                    if (countryCode.getCountryCode().equalsIgnoreCase(mCountryCode)) {
                                        Log.d(TAG, "country info :" + countryCode.toString());
                                        mCountryName = countryCode.getChannelInfo();
                                        break;
                                    }
                                    else {
                                        mCountryName = DEFAULT_COUNTRY_NAME;
                                    }
                                }
                            }
                        }
                        else {
                            mCountryName = DEFAULT_COUNTRY_NAME;
                        }
                        break;
                    default:
                        break;
                }
                // Returning false passes the message on to Handler.handleMessage, which does
                // nothing for a plain Handler.
                return false;
            }
        });

        // Must run before any showView call, because showView uses the layout fields looked up
        // here.
        initConfirmView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so events arrive only while the activity is
        // started.
        EventBus.getDefault().register(this);
        // Restarts the shake poll if the shaking reply is still pending. clickTime is not reset,
        // so time spent stopped counts against the 30000 ms limit.
        if (isShakeWaiting) {
            mHandler.postDelayed(shakeResponseRunnable, DELAY_MILLIS);
        }
    }

    /**
     * Get {@link BindingFlowNotCompletedEvent} event from EventBus.
     *
     * @param event getting event from EventBus.
     */
    public void onEventMainThread(BindingFlowNotCompletedEvent event) {
        Log.d(TAG, "BindingFlowNotCompletedEvent");
        // The removal runs on the API thread. apiHandler is null only before onCreate builds it.
        if (apiHandler != null) {
            // remove device
            apiHandler.sendEmptyMessage(6);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        // Each resume clears the bound flag. The CONNECT_BT view is shown again only while
        // viewTypeInt, which onBackPressed and serviceDiscoveredFinish consult, is still CONNECT_BT.
        isAlreadyBind = false;

        if (viewTypeInt == ViewType.CONNECT_BT.ordinal()) {
            showView(ViewType.CONNECT_BT.ordinal());
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Both polls are removed while stopped. onStart restarts only the shake poll.
        EventBus.getDefault().unregister(this);
        if (mHandler != null) {
            mHandler.removeCallbacks(shakeResponseRunnable);
            mHandler.removeCallbacks(timeoutRunnable);
        }

        // The animation exists only once SETUP_DEVICE has been shown.
        if (frameAnimation != null) {
            frameAnimation.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver exists only if the Bluetooth service initialized.
        if (mGattUpdateReceiver != null) {
            unregisterReceiver(mGattUpdateReceiver);
        }
        isWriteCmdSuccess = false;
        // bindService is called in every onCreate, so unbinding here has no condition.
        unbindService(mServiceConnection);
        mBluetoothLeService = null;
        if (apiHandler != null) {
            // Quitting ends the API thread, and messages still queued on it are dropped.
            apiHandler.getLooper().quit();
        }
    }

    /**
     * Initialize {@link ConfirmActivity} UI.
     */
    private void initConfirmView() {
        TextView title = (TextView)findViewById(R.id.txt_titlebar);
        title.setText(getResources().getString(R.string.addNewDevice));

        titleLeftImg = (Button)findViewById(R.id.btn_title_left);
        titleLeftImg.setText(R.string.back);
        titleLeftImg.setVisibility(View.VISIBLE);
        titleLeftImg.setOnClickListener(this);

        titleBarLayout = (RelativeLayout) findViewById(R.id.layout_title_bar);
        // The title bar stays hidden until CONFIRM_DEVICE shows it.
        titleBarLayout.setVisibility(View.INVISIBLE);

        connectBtLayout = (RelativeLayout) findViewById(R.id.layout_connection_bt);
        waitConfirmLayout = (RelativeLayout) findViewById(R.id.layout_wait_confirm);
        selectProfileLayout = (RelativeLayout) findViewById(R.id.layout_select_profile);
        setupDeviceLayout = (RelativeLayout) findViewById(R.id.layout_setup_device);
    }

    /**
     * Setup view by giving {@link ViewType} ordinal.
     *
     * @param viewTypeOrdinal {@link ViewType} ordinal.
     */
    private void showView(int viewTypeOrdinal) {
        // The view is recorded before the switch, so ordinals with no case below still update
        // viewTypeInt.
        final ViewType whichView = ViewType.values()[viewTypeOrdinal];
        viewTypeInt = whichView.ordinal();

        switch (whichView) {
            case CONNECT_BT:
                // Leaves the connecting layout as set in the layout file and hides only the
                // waiting layout.
                waitConfirmLayout.setVisibility(View.INVISIBLE);
                break;
            case CONFIRM_DEVICE:
                titleBarLayout.setVisibility(View.VISIBLE);
                connectBtLayout.setVisibility(View.GONE);
                waitConfirmLayout.setVisibility(View.VISIBLE);
                break;
            case GIVE_NAME:
                selectProfileLayout.setVisibility(View.INVISIBLE);
                // The naming dialog opens over the hidden profile list, so going back from
                // SET_PROFILE re-edits the name.
                showCustomDialog(ViewType.GIVE_NAME.ordinal(), R.style.dialogStyle, R.layout.view_name);
                break;
            case SET_PROFILE:
                selectProfileLayout.setVisibility(View.VISIBLE);
                titleLeftImg.setText(R.string.back);
                break;
            case SETUP_DEVICE:
                // Hides the back button so setup cannot be left from the title bar while the
                // device is being configured.
                titleLeftImg.setVisibility(View.INVISIBLE);
                waitConfirmLayout.setVisibility(View.INVISIBLE);
                selectProfileLayout.setVisibility(View.INVISIBLE);
                setupDeviceLayout.setVisibility(View.VISIBLE);

                TextView setupTxt = (TextView)findViewById(R.id.txt_setup_device_msg);
                setupTxt.setText(getResources().getString(R.string.setupMsg));

                ImageView loadingImg = (ImageView)findViewById(R.id.img_search_loading);
                // The loading image's background must be an AnimationDrawable for this cast.
                frameAnimation = (AnimationDrawable)loadingImg.getBackground();
                frameAnimation.start();
                break;
        }
    }

    /**
     * Setup a custom dialog by giving {@link ViewType} ordinal, {@link R.style} and layout resource ID.
     *
     * @param viewTypeOrdinal {@link ViewType} ordinal.
     * @param theme The theme of Dialog, which needed defined in {@link R.style}.
     * @param layoutResID The XML layout resource ID.
     */
    private void showCustomDialog(int viewTypeOrdinal, int theme, int layoutResID) {

        // Not cancelable, so the naming dialog closes only through a valid Next.
        Dialog dialog = new Dialog(this, theme);
        dialog.setCancelable(false);
        dialog.getWindow().setDimAmount(0.6f);
        dialog.setContentView(layoutResID);
        dialog.show();

        // Only the GIVE_NAME layout gets wired. Any other ordinal just shows the layout.
        if (viewTypeOrdinal == ViewType.GIVE_NAME.ordinal()) {
            Button nextBtn = (Button)dialog.findViewById(R.id.btn_give_name_next);
            nextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The content check comes first, then the length check. For example, a
                    // one-character name that passes the content check still gets the length
                    // message, while 2 to 15 characters go on.
                    if (!Utility.isDeviceNameValid(nameEdit.getText().toString())) {
                        Utility.showAlertDialog(ConfirmActivity.this, "", getString(R.string.notValidDevicename), getString(R.string.ok), null);
                    }
                    else if (nameEdit.length() < 2 || nameEdit.length() > 15) {
                        Utility.showAlertDialog(ConfirmActivity.this, "", getString(R.string.notValidDevicenameLength), getString(R.string.ok), null);
                    }
                    else {
                        // showSelectProfileView runs after every valid Next, so the Save listener
                        // and adapter are rebuilt each time the user returns from the naming
                        // dialog.
                        deviceName = nameEdit.getText().toString();
                        showView(ViewType.SET_PROFILE.ordinal());
                        showSelectProfileView();
                        dialog.dismiss();
                    }
                }
            });

            // Looked up after the listener is set. A click can happen only after this line has
            // run, so nameEdit is assigned by then. The field is prefilled with the current name
            // and the cursor is placed at the end.
            nameEdit = (EditText)dialog.findViewById(R.id.edit_give_name);
            nameEdit.setText(deviceName);
            nameEdit.setSelection(nameEdit.getText().length());
        }
    }

    /**
     * Initialize the select profile view to set UI and give some listeners for some views.
     */
    private void showSelectProfileView() {
        Button saveBtn = (Button)findViewById(R.id.btn_select_profile_save);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows progress first, then starts the server or device step.
                showView(ViewType.SETUP_DEVICE.ordinal());
                // Save triggers the edit device info call only when the device was found already
                // bound. Otherwise the chosen profile is written to the device first, and its
                // reply sends the edit device info call.
                if (isAlreadyBind) {
                    // edit device info
                    apiHandler.sendEmptyMessage(14);
                }
                else {
                    writeProfileSettings();
                }

            }
        });

        // A new adapter replaces the previous one each time the view is set up.
        profileAdapter = new ProfileAdapter(this);
        profileLV = (ListView)findViewById(R.id.list_select_profile);
        profileLV.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        profileLV.setOnItemClickListener(this);
        profileLV.setAdapter(profileAdapter);
        // Posted so it runs after layout, when the rows exist as child views for setSelectedIcon.
        // It preselects position 1 with the same steps as onItemClick.
        profileLV.post(new Runnable() {
            @Override
            public void run() {
                int value = ProfileModeEnum.ByIndex(1).getConstantValue();
                showDescriptionContent(value);
                setSelectedIcon(1);
                profileAdapter.setSelectedItem(1);
                profileMode = value;
            }
        });
        // Assigned before the posted runnable runs on the main thread, so setDescriptionList finds
        // it.
        descriptionLV = (ListView)findViewById(R.id.list_description);
    }

    /**
     * Indicates the selected profile item would be shown when user tap a profile item from list.
     *
     * @param position item position
     */
    private void setSelectedIcon(int position) {
        // Only rows on screen have child views, so positions are shifted by the first visible
        // position and null views are skipped. For example, with first visible 3, i = 5 maps to
        // child 2.
        for (int i = 0; i < profileLV.getCount(); i++) {
            View view = profileLV.getChildAt(i - profileLV.getFirstVisiblePosition());
            if (view != null) {
                ImageView checkImg = (ImageView)view.findViewById(R.id.img_profile_check);
                if (i == position) {
                    checkImg.setBackgroundResource(R.drawable.btn_checkbox_blue);
                }
                else {
                    checkImg.setBackgroundResource(R.color.transparent);
                }
            }
        }
    }

    /**
     * Set description list when profile item was tapped.
     *
     * @param descriptions description String array.
     */
    private void setDescriptionList(String[] descriptions) {
        // Each selection replaces the description adapter with one built from the new strings.
        DescriptionAdapter descriptionAdapter = new DescriptionAdapter(this, descriptions);
        descriptionLV.setAdapter(descriptionAdapter);
    }

    /**
     * When profile item is tapped, need to setup description list content and some components' status.
     *
     * @param profileMode profile mode constant value.
     */
    private void showDescriptionContent(int profileMode) {
        // Switches on the profile's constant value, not its list position. A value with no case
        // leaves the description and flags unchanged. For example, 3 turns GPS and the temperature
        // alarm off and the accelerometer on.
        switch (profileMode) {
            case 1:
                setDescriptionList(new String[]{getString(DescriptionContentEnum.INTENSIVE.stringResId)});
                isGeofenceOn = false;
                isAccelerometerOn = true;
                isGpsOn = true;
                isTemperatureOn = true;
                break;
            case 2:
                setDescriptionList(new String[]{getString(DescriptionContentEnum.GREEN.stringResId)});
                isGeofenceOn = false;
                isAccelerometerOn = true;
                isGpsOn = true;
                isTemperatureOn = true;
                break;
            case 3:
                setDescriptionList(new String[]{getString(DescriptionContentEnum.DOOR.stringResId)});
                isGeofenceOn = false;
                isAccelerometerOn = true;
                isGpsOn = false;
                isTemperatureOn = false;
                break;
            case 255:
                setDescriptionList(new String[]{getString(DescriptionContentEnum.DEVELOPER.stringResId)});
                isGeofenceOn = false;
                isAccelerometerOn = true;
                isGpsOn = true;
                isTemperatureOn = true;
                break;
        }
    }

    /**
     * Compile setup information to one JSON format string and then write to device.
     */
    private void writeProfileSettings() {
        // Every field is written as a string. profile is the constant value, and report_period
        // comes from the ProfileModeEnum entry for it.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("profile", String.valueOf(profileMode));
            jsonObject.put("GPS", isGpsOn ? "on" : "off");
            jsonObject.put("accelerometer", isAccelerometerOn ? "on" : "off");
            jsonObject.put("temperature", "40");
            jsonObject.put("temperature_alarm", isTemperatureOn ? "on" : "off");
            jsonObject.put("report_period", ProfileModeEnum.ByConstantValueInt(profileMode).getReportPeriod());
            jsonObject.put("g_sens", String.valueOf(0.71875f));

            // Kept so that onResult can recognize the reply to exactly this command.
            setProfileCmdStr = jsonObject.toString();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "write cmd string: " + setProfileCmdStr);
        // The device's profile_update reply queues edit device info in onResult.
        mGattUpdateReceiver.setWriteCharacteristic(setProfileCmdStr);
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_title_left:
                // Back from the profile list reopens the naming dialog. From any other view it
                // closes the activity.
                if (viewTypeInt == ViewType.SET_PROFILE.ordinal()) {
                    showView(ViewType.GIVE_NAME.ordinal());
                }
                else {
                    finish();
                }

                break;
        }
    }

    /** Callback method to be invoked when an item in this AdapterView has been clicked. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Turns the position into a constant through ProfileModeEnum.ByIndex, then updates the
        // description, check icon, adapter selection and profileMode.
        int value = ProfileModeEnum.ByIndex(position).getConstantValue();
        showDescriptionContent(value);
        setSelectedIcon(position);
        profileAdapter.setSelectedItem(position);
        profileMode = value;
    }

    @Override
    public void onBackPressed() {

        // Only CONFIRM_DEVICE uses the default back action, and SET_PROFILE returns to naming.
        // Back does nothing on every other view.
        if (viewTypeInt == ViewType.CONFIRM_DEVICE.ordinal()) {
            super.onBackPressed();
        }
        else if (viewTypeInt == ViewType.SET_PROFILE.ordinal()) {
            showView(ViewType.GIVE_NAME.ordinal());
        }
    }

    /** Defines callbacks for service gatt update intent. */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        /**
         * Class for interacting with the main interface of the service.
         *
         * @param componentName service
         * @param service service.
         */
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // If initialization fails, the loader is hidden and the fail screen opens without
            // reason extras.
            if (!mBluetoothLeService.initialize()) {
                Log.d(TAG, "Unable to initialize Bluetooth");
                // hide loading dialog
                apiManager.dialogHandler.sendEmptyMessage(1);
                startActivity(new Intent(getApplicationContext(), SetupFailActivity.class));
                finish();
            }
            else {
                Log.d(TAG, "mBluetoothDevice.getAddress() : " + mBluetoothDevice.getAddress() +
                        " ; mBluetoothDevice.getName() : : " + mBluetoothDevice.getName() +
                        " ; mBluetoothDevice.getUuids() : " + BtUtility.getBTuuid(ConfirmActivity.this));
                // Connects by address, then registers the receiver for GATT updates. The callback
                // below drives the command chain from here on.
                mBluetoothLeService.connect(mBluetoothDevice.getAddress());
                mGattUpdateReceiver = new GattUpdateReceiver(mBluetoothLeService);
                registerReceiver(mGattUpdateReceiver, mGattUpdateReceiver.makeGattUpdateIntentFilter());
                // Each reply arrives with the command string it answers, and the branches compare
                // that string to decide what to write next. The order is getPogoSt, speaker
                // binding, bind shaking, bind bind, trackerinfo get, getNowFwVer, channelinfo
                // getChInfo, and later the profile command.
                mGattUpdateReceiver.receiverResultCallback = new GattUpdateReceiver.ReceiverResultCallback() {
                    @Override
                    public void onResult(JSONObject job, String commandStr) {
                        // A null reply ends setup on the fail screen, whatever command it
                        // answered.
                        if (job != null) {
                            if (commandStr.equalsIgnoreCase("{\"speaker\":\"binding\"}")) {
                                try {
                                    // Starts the shake wait: clickTime marks its start, and the
                                    // shake poll fails setup if no shaking reply comes within
                                    // 30000 ms.
                                    if (job.getString("speaker").equalsIgnoreCase("binding")) {
                                        mGattUpdateReceiver.setWriteCharacteristic("{\"bind\":\"shaking\"}");
                                        clickTime = SystemClock.elapsedRealtime();
                                        isShakeWaiting = true;
                                        mHandler.postDelayed(shakeResponseRunnable, DELAY_MILLIS);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    isWriteCmdSuccess = false;
                                    startActivity(new Intent(getApplicationContext(), SetupFailActivity.class));
                                    finish();
                                    Log.d(TAG, "Exception - bind speaker failed");
                                }
                            }
                            else if (commandStr.equalsIgnoreCase("{\"bind\":\"shaking\"}")) {
                                try {
                                    // Shaking is confirmed: write bind and stop the shake poll.
                                    if (job.getString("bind").equalsIgnoreCase("shaking")) {
                                        mGattUpdateReceiver.setWriteCharacteristic("{\"bind\":\"bind\"}");
                                        isShakeWaiting = false;
                                        mHandler.removeCallbacks(shakeResponseRunnable);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    isWriteCmdSuccess = false;
                                    startActivity(new Intent(getApplicationContext(), SetupFailActivity.class));
                                    finish();
                                }
                            }
                            else if (commandStr.equalsIgnoreCase("{\"trackerinfo\":\"get\"}")) {
                                try {
                                    String BleSSIDStr = mBluetoothDevice.getName();

                                    // Keeps the part after the last underscore. With no
                                    // underscore, lastIndexOf gives -1 and the whole name is kept.
                                    // For example, "XX_1A2B" gives "1A2B".
                                    BleSSIDStr = BleSSIDStr.substring(BleSSIDStr.lastIndexOf("_") + 1, BleSSIDStr.length());

                                    deviceName = (getString(R.string.devDefaultName) + BleSSIDStr).toUpperCase();

                                    sn = job.getString("SN");

                                    LoRaMAC = job.getString("MAC");
                                    LoRaMAC = LoRaMAC.replace(":", "");
                                    // Colons are stripped and "101a" is prefixed, all lower-cased.
                                    // For example, "AA:BB:CC" becomes "101aaabbcc".
                                    macAddress = ("101a" + LoRaMAC).toLowerCase();

                                    Log.d(TAG, "deviceName: " + deviceName + " ;SN: " + sn + "; LoRaMAC: " + LoRaMAC + "; macAddress: " + macAddress);
                                    isWriteCmdSuccess = true;
                                    mGattUpdateReceiver.setWriteCharacteristic("{\"system_cmd\":\"getNowFwVer\"}");

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    isWriteCmdSuccess = false;
                                    startActivity(new Intent(getApplicationContext(), SetupFailActivity.class));
                                    finish();
                                }
                            }
                            else if (commandStr.equalsIgnoreCase("{\"bind\":\"bind\"}")) {
                                try {
                                    // Bind accepted: request tracker info next.
                                    if (job.getString("bind").equalsIgnoreCase("bind")) {
                                        mGattUpdateReceiver.setWriteCharacteristic("{\"trackerinfo\":\"get\"}");

                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    isWriteCmdSuccess = false;
                                    startActivity(new Intent(getApplicationContext(), SetupFailActivity.class));
                                    finish();
                                }
                            } else if (commandStr.equalsIgnoreCase("{\"system_cmd\":\"getNowFwVer\"}")) {
                                Log.d(TAG, "GET_FW_VERSION");
                                try {
                                    // A reply without system_cmd_ret sets version "0" and
                                    // continues. A JSON error also sets "0", but then channel info
                                    // is not requested.
                                    if (job.toString().contains("system_cmd_ret")) {
                                        currentFWVersion = job.getString("system_cmd_ret");
                                    }
                                    else {
                                        currentFWVersion = "0";
                                    }
                                    Log.d(TAG, "currentFWVersion :" + job.toString());

                                    mGattUpdateReceiver.setWriteCharacteristic("{\"channelinfo\":\"getChInfo\"}");

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    currentFWVersion = "0";
                                    Log.d(TAG, "Exception - get FW version fail");
                                }
                            }
                            else if (commandStr.equalsIgnoreCase(setProfileCmdStr)) {
                                try {
                                    // Only "success" queues edit device info. Any other value
                                    // sends nothing.
                                    if (job.getString("profile_update").equalsIgnoreCase("success")) {
                                        // edit device info
                                        apiHandler.sendEmptyMessage(14);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    isWriteCmdSuccess = false;
                                    startActivity(new Intent(getApplicationContext(), SetupFailActivity.class));
                                    finish();
                                }
                            }
                            else if (commandStr.equalsIgnoreCase("{\"system_cmd\":\"getPogoSt\"}")) {
                                // Any POGO reply cancels the command timeout before the status is
                                // read.
                                mHandler.removeCallbacks(timeoutRunnable);
                                try {
                                    // Only "1" counts as plugged in.
                                    Boolean isPlugin = job.getString("system_cmd_ret").equalsIgnoreCase("1");
                                    Log.d(TAG, "isPlugin :" + job.toString());

                                    if (isPlugin) {
                                        mHandler.sendEmptyMessage(ViewType.PLUGIN_SUCCESS.ordinal());
                                    }
                                    else {
                                        Log.d(TAG, "[POGO pin status] fail");
                                        mHandler.sendEmptyMessage(ViewType.PLUGIN_FAIL.ordinal());
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    isWriteCmdSuccess = false;
                                    Log.d(TAG, "[POGO pin status] Exception");
                                    mHandler.sendEmptyMessage(ViewType.PLUGIN_FAIL.ordinal());
                                }
                            }

                            else if (commandStr.equalsIgnoreCase("{\"channelinfo\":\"getChInfo\"}")) {
                                Log.d(TAG, "GET_CHANNEL_INFO");
                                try {
                                    Log.d(TAG, "Country job " + job.toString());
                                    // The chain continues only when the reply carries CountryCode.
                                    // Otherwise setup ends with the default fail screen.
                                    if (job.toString().contains("CountryCode")) {
                                        mCountryCode = job.getString("CountryCode");
                                        Log.d(TAG, "CountryCode " + mCountryCode);
                                        // get devices user numbers, then request whole country
                                        apiHandler.sendEmptyMessage(11);
                                        // Both calls join the API queue in this order. Step 11
                                        // then queues 8 behind 25, so the country name is set
                                        // before the device list and bind run.
                                        apiHandler.sendEmptyMessage(25);
                                    }
                                    else {
                                        Log.d(TAG, "[Get channel info] fail");
                                        isWriteCmdSuccess = false;
                                        startActivity(new Intent(getApplicationContext(), SetupFailActivity.class));
                                        finish();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.d(TAG, "[Get channel info] Exception");
                                    isWriteCmdSuccess = false;
                                    startActivity(new Intent(getApplicationContext(), SetupFailActivity.class));
                                    finish();
                                }
                            }
                        }
                        else {
                            isWriteCmdSuccess = false;
                            startActivity(new Intent(getApplicationContext(), SetupFailActivity.class));
                            finish();
                        }
                    }

                    @Override
                    public void serviceDiscoveredFinish(boolean isFinish) {
                        // hide loading dialog
                        apiManager.dialogHandler.sendEmptyMessage(1);

                        if (isFinish) {
                            // Services discovered: ask for the POGO pin status and start the command timeout.
                            if (viewTypeInt == ViewType.CONNECT_BT.ordinal()) {
                                mGattUpdateReceiver.setWriteCharacteristic("{\"system_cmd\":\"getPogoSt\"}");

                                // clickTime starts the 6000 ms command timeout, which is polled
                                // every 500 ms.
                                clickTime = SystemClock.elapsedRealtime();
                                mHandler.postDelayed(timeoutRunnable, DELAY_MILLIS);
                            }

                        }
                        else {
                            // Failed discovery on the first view shows an alert naming the device
                            // whose OK closes the activity. Later it goes straight to the fail
                            // screen.
                            if (viewTypeInt == ViewType.CONNECT_BT.ordinal()) {
                                Utility.showAlertDialog(ConfirmActivity.this, null,
                                        String.format(getString(R.string.notConnectMsg), mBluetoothDevice.getName().toUpperCase()),
                                        getString(R.string.ok), null, new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                finish();
                                            }
                                        });
                            }
                            else {
                                startActivity(new Intent(getApplicationContext(), SetupFailActivity.class));
                                finish();
                            }
                        }
                    }

                    @Override
                    public void onFWResult(String version) {
                        Log.d(TAG, "BT FW version : " + version);
                        btFwVersion = version;
                    }
                };

                Log.d(TAG, "onServiceConnected");
            }
        }

        /**
         * Called when a service has been disconnected.
         *
         * @param componentName service.
         */
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Losing the service at any stage ends setup on the fail screen.
            mBluetoothLeService = null;
            // hide loading dialog
            apiManager.dialogHandler.sendEmptyMessage(1);
            startActivity(new Intent(getApplicationContext(), SetupFailActivity.class));
            finish();
        }
    };

    /** Shaking timeout this runnable would be called. */
    Runnable shakeResponseRunnable = new Runnable() {
        @Override
        public void run() {
            // A clickTime of 0 means no wait has started, so the poll keeps going. For example,
            // with a start at 10000 ms, at 40500 ms the gap of 30500 exceeds 30000 and setup
            // fails.
            if ((clickTime > 0) && (Math.abs(SystemClock.elapsedRealtime() - clickTime) > SHAKE_TIMEOUT)) {
                isShakeWaiting = false;
                // Drops any other pending copy so that the fail screen opens only once.
                mHandler.removeCallbacks(shakeResponseRunnable);
                startActivity(new Intent(getApplicationContext(), SetupFailActivity.class));
                finish();
            }
            else {
                mHandler.postDelayed(shakeResponseRunnable, DELAY_MILLIS);
            }
        }
    };

    /**
     * If a BT command times out, remove this runnable and send ui handler message {@link ViewType#CMD_TIMEOUT}.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // For example, with clickTime set at 5000, at 11500 the gap of 6500 exceeds 6000 and
            // CMD_TIMEOUT is sent. Earlier runs post the poll again.
            if (Math.abs(SystemClock.elapsedRealtime() - clickTime) > 6000) {
                mHandler.sendEmptyMessage(ViewType.CMD_TIMEOUT.ordinal());
                mHandler.removeCallbacks(timeoutRunnable);
                Log.d(TAG, "remove BT CMD timeout.");
            }
            else {
                mHandler.postDelayed(timeoutRunnable, DELAY_MILLIS);
            }
        }
    };

}
