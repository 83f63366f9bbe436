/*
 * Shows and edits the settings of one tracker, chosen by its position in the locally stored device
 * list, and keeps that list, a cloud backend and a Bluetooth LE link in step. Taps and lifecycle
 * events post numbered messages to a background HandlerThread, apiHandler, which calls ApiManager;
 * results come back to the main thread through the static UIHandler as MethodType codes that show
 * toasts and dialogs or refresh views. Firmware, advanced, sensitivity and service-area actions
 * store the requested action in BT_M_type and first confirm through CheckTrackerManager that the
 * tracker exists. They then scan for or reuse a BLE MAC, bind BluetoothLeService, and run
 * startBTMethod once GATT services are discovered, with a polling runnable giving up after about
 * six seconds. setTrackerData writes into views that initInfoFragment looks up, so
 * initInfoFragmentData has an effect only after the view has been created.
 */
package com.pelroren.mainactivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.IntentCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.DeviceInfo;
import com.quaronex.smarttown.dataobject.DeviceSettings;
import com.quaronex.smarttown.dataobject.ProfileSettings;
import com.quaronex.smarttown.server.ApiManager;
import com.quaronex.smarttown.server.object.CloudServerJson;
import com.quaronex.smarttown.util.CheckTrackerManager;
import com.quaronex.smarttown.util.ProfileModeEnum;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.fragment.BaseFragment;
import com.quaronex.smarttown.viewactivity.mainscreen.adddevice.bt.service.BLEScan;
import com.quaronex.smarttown.viewactivity.mainscreen.adddevice.bt.service.BluetoothLeService;
import com.quaronex.smarttown.viewactivity.mainscreen.adddevice.bt.service.BtUtility;
import com.quaronex.smarttown.viewactivity.mainscreen.adddevice.bt.service.GattUpdateReceiver;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.other.EditNamePhotoActivity;
import com.quaronex.smarttown.viewactivity.ota.FwVersionActivity;
import com.pelroren.profilesetting.AdvancedSettingActivity;
import com.pelroren.profilesetting.SensitivitySettingActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for view clicks, dialog buttons, BLE scan events, pull-to-refresh and
 * the tracker-exists check, so each of these callbacks has to separate its cases by view id,
 * button or status.
 */
public class InfoFragment extends BaseFragment implements
                                                    View.OnClickListener,
                                                    DialogInterface.OnClickListener,
                                                    BLEScan.BLEScanCallback,
                                                    SwipeRefreshLayout.OnRefreshListener,
                                                    CheckTrackerManager.TrackerExistCallback {

    private static final String TAG = "InfoFragment";
    /**
     * Static, so each onCreate replaces the handler for every instance; the static unbindService
     * depends on it having been created first.
     */
    private static UIHandler uiHandler;
    /**
     * Non-null only while a GATT receiver is registered and the service is bound; unbind and the
     * UNBIND_SERVICE case use it as the "link is live" flag, and getGattUpdateReceiver exposes it
     * to other classes.
     */
    private static GattUpdateReceiver mGattUpdateReceiver;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout infoTransparentLayout, temperatureLayout, sensitivityLayout, smartLocationLayout, advancedLayout;
    public ImageView avatarBtn;
    private TextView deviceName, profileType, serviceArea, sensitivityPercent, loraMac, version;
    private EditText tempEdit;
    private ToggleButton smartLocationSwitch;
    private ProfileSettings mProfileSettings;
    /**
     * deviceInfo and trackerSettings are filled by setTrackerData; click handlers, API cases and
     * BLE callbacks all dereference them, so tracker data has to be loaded before any of them run.
     */
    private ArrayList<DeviceInfo> deviceInfoList;
    private DeviceInfo deviceInfo;
    private DeviceSettings trackerSettings;
    private Context mContext;
    /**
     * currentTemp holds the last temperature text known to be saved, which lets message 15 skip an
     * unchanged value; downloadFileName and downloadFileUrl carry avatar data between
     * onActivityResult, message 29 and UPDATE_AVATAR.
     */
    private String devNameStr = "", downloadFileName, downloadFileUrl, fwUrlStr, currentTemp;
    private OnMainScreenChangeListener mListener;
    /**
     * deviceIdPos indexes deviceInfoList and the stored settings; BT_M_type holds the MethodType
     * action that startBTMethod runs once the BLE link is ready.
     */
    private int deviceIdPos = 0, BT_M_type;
    /**
     * isServiceDiscovered lets onTrackerExist run startBTMethod straight away when GATT discovery
     * has already finished; isShowKeyboard is kept by the layout listener so onHideKeyboard and
     * onStop save the temperature only after the keyboard was really shown.
     */
    private boolean isServiceDiscovered = false, isCheckBLEversion = false, isSmartLocationOn = false, isShowKeyboard = false;
    private BLEScan mBLEScan;
    private ApiManager apiManager;
    private Handler apiHandler;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;
    private BluetoothLeService mBluetoothLeService;
    /**
     * Current tracker firmware as a number, taken from the stored settings or read over GATT, and
     * compared with the server version in message 7.
     */
    private double currentFWVersion;
    /**
     * Start time of a GATT connection attempt; the timeout runnable measures elapsed time from
     * here.
     */
    private long clickTime = 0;
    /**
     * A change in visible window height larger than this many pixels counts as the soft keyboard
     * opening or closing; smaller changes are ignored.
     */
    private final static int MIN_KEYBOARD_HEIGHT_PX = 150;
    /**
     * Polling interval of the connection-timeout runnable; against its 6000 ms limit it checks
     * about twelve times before giving up.
     */
    private static final long DELAY_MILLIS = 500;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach()");
        // When the context is not an Activity, mContext and mListener stay null, and later calls
        // through mListener would fail.
        if(context instanceof Activity) {
            Activity context_activity = (Activity) context;
            try {
                mContext = context;
                mListener = (OnMainScreenChangeListener)context_activity;
            }
            catch(ClassCastException e) {
                // Rethrows with a readable message so a host activity that lacks
                // OnMainScreenChangeListener fails at attach time rather than on first use.
                throw new ClassCastException(context_activity.toString() + " must implement OnMainScreenChangeListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        // The UI handler is created here on the main thread, so its messages and posted runnables
        // run on the main looper and may touch views.
        uiHandler = new UIHandler(this);
        // A dedicated looper thread keeps the blocking ApiManager calls in apiHandler off the main
        // thread; onDestroy stops it.
        HandlerThread apiThread =new HandlerThread("apiThread");
        apiThread.start();

        mBLEScan = new BLEScan(getContext());
        mBLEScan.setBLEScanCallback(this);

        // Message codes: 5 reset to default, 6 remove device, 15 save temperature, 7 check
        // firmware, 19 push BLE MAC, 21 save smart location, 29 fetch avatar. These are plain
        // literals, separate from the MethodType codes that UIHandler reads.
        apiHandler = new Handler(apiThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                CloudServerJson bJson;
                JSONObject jsonObject;
                String code;
                switch(msg.what){
                    case 5: // reset to default
                        // A null response sends nothing back, and a JSONException is only logged,
                        // so in both cases the user sees no result.
                        bJson = apiManager.resetDeviceToDefault(apiManager.getToken(), deviceInfo.getDeviceId());
                        if(bJson != null) {
                            try {
                                jsonObject = (JSONObject) bJson.getJsonObj();
                                code = jsonObject.getJSONObject("status").getString("code");
                                // String.valueOf(1464) gives "1464"; when the response status code
                                // equals it, the device is treated as gone and DEV_NOT_EXIST shows
                                // the not-exist dialog. Any other code counts as success.
                                if (code.equalsIgnoreCase(String.valueOf(1464))) {
                                    uiHandler.sendEmptyMessage(MethodType.DEV_NOT_EXIST);
                                } else {
                                    //success
                                    Utility.showToast(getActivity(),getString(R.string.resetSuccessfully));
                                    // Restarts MainActivity as a fresh task, so this screen is
                                    // left after a successful reset.
                                    startMainActivity();
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                        break;
                    case 6: // delete tracker
                        // Same response handling as reset, but the device is addressed by its MAC
                        // rather than its device id.
                        bJson = apiManager.removeDevice(deviceInfo.getMac(), apiManager.getToken());
                        if(bJson != null) {
                            try {
                                jsonObject = (JSONObject) bJson.getJsonObj();
                                code = jsonObject.getJSONObject("status").getString("code");
                                if (code.equalsIgnoreCase(String.valueOf(1464))) {
                                    uiHandler.sendEmptyMessage(MethodType.DEV_NOT_EXIST);
                                } else {
                                    //success
                                    Utility.showToast(getActivity(), getString(R.string.deleteSuccessfully));
                                    startMainActivity();
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                        break;
                    case 15: //update data
                        // Skips the call when the text still equals the last saved value. Example:
                        // currentTemp "25" and text "30" sends 30; on success currentTemp becomes
                        // "30", so hiding the keyboard again with "30" sends nothing.
                        if(!tempEdit.getText().toString().equalsIgnoreCase(currentTemp)) {
                            Log.d(TAG, "integer temp : " + Integer.valueOf(tempEdit.getText().toString()));
                            // Integer.valueOf would throw on non-numeric text; both callers,
                            // onHideKeyboard and onStop, parse the text before posting 15.
                            bJson = apiManager.editTemperature(apiManager.getToken(), deviceInfo.getDeviceId(), Integer.valueOf(tempEdit.getText().toString()));
                            if (bJson != null) {
                                try {
                                    jsonObject = (JSONObject) bJson.getJsonObj();
                                    code = jsonObject.getJSONObject("status").getString("code");
                                    if (code.equalsIgnoreCase(String.valueOf(1464))) {
                                        uiHandler.sendEmptyMessage(MethodType.DEV_NOT_EXIST);
                                    } else {
                                        //success
                                        uiHandler.sendEmptyMessage(MethodType.SAVE_SUCCESS);
                                        trackerSettings.setTemperatureValue(Integer.valueOf(tempEdit.getText().toString()));
                                        currentTemp = tempEdit.getText().toString();
                                    }
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                uiHandler.sendEmptyMessage(MethodType.SAVE_FAIL);
                            }
                        }
                        break;
                    case 7: //check FW version
                        String version = "";
                        // Asks the backend about the newest firmware for a fixed model string, and
                        // sends the wait-closing 1 to dialogHandler right after the call, whatever
                        // the result.
                        bJson = apiManager.getFirmwareInfo("WSMS-116_AT");
                        apiManager.dialogHandler.sendEmptyMessage(1);
                        if(bJson != null) {
                            jsonObject = (JSONObject) bJson.getJsonObj();
                            try {
                                version = jsonObject.getString("version");
                                fwUrlStr = jsonObject.getString("url");
                                String size = jsonObject.getString("size");
                                Log.d(TAG, "version: "+ version + " ; fwUrlStr: " + fwUrlStr + " ; size: " + size);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                // The JSON fields are read in order; if "version" itself failed it
                                // is still empty and the failure is reported. If only "url" or
                                // "size" failed, the version already read is still used below.
                                if (version.isEmpty()) {
                                    uiHandler.sendEmptyMessage(MethodType.GET_FW_INFO_FAIL);
                                    // This break leaves the whole case 7 from inside the catch, so
                                    // no version comparison is attempted.
                                    break;
                                }
                            }

                            // Compares the versions as doubles, not as strings. Example: device
                            // 0.13 against server "0.2" gives 0.13 < 0.2, so the upgrade dialog is
                            // shown.
                            if (currentFWVersion < Double.parseDouble(version)) {
                                String title = getActivity().getString(R.string.fwAvailable);
                                String msgStr = String.format(getActivity().getString(R.string.fwAvailableMsg), version);
                                String yesStr = getActivity().getString(R.string.yes);
                                String noStr = getActivity().getString(R.string.no);
                                Utility.showAlertDialog(mContext, title, msgStr, yesStr, noStr, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // Yes starts FwUpgradeActivity with request code 6;
                                                // No releases the BLE link through unbind and closes
                                                // the dialog.
                                                startFwUpgradeActivity();
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                unbind();
                                                dialog.dismiss();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                });
                            } else {
                                // No newer firmware: opens FwVersionActivity with the current
                                // version and a fixed value for the BT firmware field.
                                Intent noUpgradeIntent = new Intent(getActivity(), FwVersionActivity.class);
                                noUpgradeIntent.putExtra("fwVersion", currentFWVersion);
                                noUpgradeIntent.putExtra("btFwVersion", 0.02);
                                startActivity(noUpgradeIntent);
                            }

                        } else {
                            uiHandler.sendEmptyMessage(MethodType.GET_FW_INFO_FAIL);
                        }
                        break;
                    case 19: //update BL mac address
                        // Sends the BLE MAC held in trackerSettings to the backend; the response
                        // is not checked.
                        apiManager.editBleMac(apiManager.getToken(), deviceInfo.getDeviceId(),trackerSettings.getBLEMacAddress());
                        break;
                    case 21: //SmartLocation
                        // Sends the switch state that the toggle listener stored in
                        // isSmartLocationOn; trackerSettings is updated only after the backend
                        // answers with a status other than the not-exist code.
                        bJson = apiManager.editSmartLocation(apiManager.getToken(), deviceInfo.getDeviceId(),isSmartLocationOn);
                        if(bJson != null) {
                            apiManager.dialogHandler.sendEmptyMessage(1);
                            try {
                                jsonObject = (JSONObject) bJson.getJsonObj();
                                code = jsonObject.getJSONObject("status").getString("code");
                                if (code.equalsIgnoreCase(String.valueOf(1464))) {
                                    uiHandler.sendEmptyMessage(MethodType.DEV_NOT_EXIST);
                                } else {
                                    //success
                                    trackerSettings.setSmartLocationOn(isSmartLocationOn);
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            // With no response, the toggle is reset to the last saved value; this
                            // goes through uiHandler because views may be changed only on the main
                            // thread.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    smartLocationSwitch.setChecked(trackerSettings.isSmartLocationOn());
                                }
                            });
                            uiHandler.sendEmptyMessage(MethodType.SAVE_FAIL);
                        }
                        break;
                    case 29: // download avatar
                        bJson = apiManager.downloadPicture(apiManager.getToken(), deviceInfo.getDeviceId(), downloadFileName);
                        if(bJson != null) {
                            try {
                                jsonObject = (JSONObject) bJson.getJsonObj();
                                // The avatar is fetched from the "temporary_url" in the response;
                                // a missing field or a null response leaves downloadFileUrl empty,
                                // which makes UPDATE_AVATAR choose the default avatar.
                                downloadFileUrl = jsonObject.getString("temporary_url");
                                if(downloadFileUrl != null && !downloadFileUrl.equalsIgnoreCase("")) {
                                    Utility.downloadPicture(downloadFileUrl);
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                downloadFileUrl = "";
                            }
                        } else {
                            downloadFileUrl = "";
                        }
                        // Sent on every outcome so the avatar is chosen and the pull-to-refresh
                        // spinner stopped even when the download failed.
                        uiHandler.sendEmptyMessage(MethodType.UPDATE_AVATAR);
                        break;
                }
                // Returning false lets Handler fall through to its own handleMessage, which does
                // nothing for a plain Handler.
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        // Inflated without attaching to the container; view lookup and listeners are set up in
        // onViewCreated.
        View rootView = inflater.inflate(R.layout.fragment_info, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initInfoFragment(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated()");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
        // Releases any BLE binding still held from an earlier visit each time the fragment starts.
        unbind();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        // A new ApiManager is created on every resume, so apiManager is null until the first
        // onResume and anything that uses it must run after that.
        apiManager = new ApiManager(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
        // If the fragment stops while the keyboard is still up, onHideKeyboard never runs, so the
        // pending temperature is saved here; it is posted only when the text parses as an integer.
        if(isShowKeyboard) {
            isShowKeyboard = false;
            tempEdit.setCursorVisible(false);
            try {
                Integer.parseInt(tempEdit.getText().toString());
                apiHandler.sendEmptyMessage(15);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        if(uiHandler != null) {
            // Stops the GATT timeout runnable so it does not fire while the fragment is stopped.
            uiHandler.removeCallbacks(runnable);
        }
        // Stops any BLE scan and clears the scanner's pending callbacks, so no scan result or
        // timeout arrives after stop.
        mBLEScan.scanLeDevice(false);
        mBLEScan.removeHandlerCallbacksAndMessages();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView()");
        if(keyboardLayoutListener != null) {
            // The listener sits on the activity's decor view, which outlives this fragment's view;
            // removing it keeps it from running against views that have been destroyed.
            getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
            keyboardLayoutListener = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The quit is posted onto apiThread itself, so Looper.myLooper() there is apiThread's
        // looper, and API messages queued before it still run first.
        apiHandler.post(new Runnable() {
            @Override
            public void run() {
                Looper.myLooper().quit();
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach()");
        // Also releases the BLE binding on detach, while getActivity is still available to
        // unregister and unbind.
        unbind();
    }

    private void getBundle() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Reads the list position from the fragment arguments under "deviceIdentifier",
            // falling back to 0 when there are none.
            deviceIdPos = bundle.getInt("deviceIdentifier");
        } else {
            deviceIdPos =0;
        }
    }

    private void initInfoFragment(View v) {
        TextView title = (TextView) v.findViewById(R.id.txt_titlebar);
        title.setText(getResources().getString(R.string.edit));
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh_info_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        infoTransparentLayout = (RelativeLayout) v.findViewById(R.id.layout_info_transparent_view);
        avatarBtn = (ImageView) v.findViewById(R.id.btn_info_tracker_avatar);
        avatarBtn.setOnClickListener(this);
        deviceName = (TextView) v.findViewById(R.id.txt_info_tracker_name);
        deviceName.setOnClickListener(this);
        profileType = (TextView) v.findViewById(R.id.txt_info_profile_type);
        temperatureLayout = (RelativeLayout) v.findViewById(R.id.view_info_temperature);
        // Temperature, sensitivity and advanced rows start hidden; setViewByProfile shows the ones
        // that fit the profile mode.
        temperatureLayout.setVisibility(View.GONE);
        tempEdit = (EditText) v.findViewById(R.id.edit_temperature_value);
        tempEdit.setCursorVisible(false);
        tempEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Strips any '+' the keyboard lets through. Example: "+25" becomes "25"; setText
                // calls this listener again, but the new text has no '+', so it stops there.
                if(s.toString().contains("+")) {
                    tempEdit.setText(s.toString().replace("+",""));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        sensitivityLayout = (RelativeLayout) v.findViewById(R.id.view_sensitivity_setting);
        sensitivityLayout.setVisibility(View.GONE);
        sensitivityLayout.setOnClickListener(this);
        RelativeLayout devFwVersionLayout = (RelativeLayout) v.findViewById(R.id.layout_info_fw);
        devFwVersionLayout.setOnClickListener(this);
        RelativeLayout memberListLayout = (RelativeLayout) v.findViewById(R.id.layout_info_member);
        memberListLayout.setOnClickListener(this);
        advancedLayout = (RelativeLayout) v.findViewById(R.id.view_advanced_setting);
        advancedLayout.setVisibility(View.GONE);
        advancedLayout.setOnClickListener(this);
        RelativeLayout serviceAreaLayout = (RelativeLayout) v.findViewById(R.id.view_service_area);
        serviceAreaLayout.setOnClickListener(this);
        smartLocationLayout = (RelativeLayout) v.findViewById(R.id.view_smart_location);
        TextView smartLocationTitle = (TextView) smartLocationLayout.findViewById(R.id.txt_info_cell_title);
        smartLocationTitle.setText(getString(R.string.smartLocation));
        smartLocationSwitch = (ToggleButton) smartLocationLayout.findViewById(R.id.btn_toggle);

        // Each row and its arrow button share one case in onClick, so tapping either starts the
        // same action.
        ImageButton smartLocationBtn = (ImageButton) v.findViewById(R.id.btn_smart_location);
        smartLocationBtn.setOnClickListener(this);
        ImageButton sensitivityMoreBtn = (ImageButton) v.findViewById(R.id.btn_more_sensitivity);
        sensitivityMoreBtn.setOnClickListener(this);
        ImageButton fwUpgradeMoreBtn = (ImageButton) v.findViewById(R.id.btn_more_fw);
        fwUpgradeMoreBtn.setOnClickListener(this);
        ImageButton memberListMoreBtn = (ImageButton) v.findViewById(R.id.btn_more_member);
        memberListMoreBtn.setOnClickListener(this);
        ImageButton advancedMoreBtn = (ImageButton) v.findViewById(R.id.btn_more_advance);
        advancedMoreBtn.setOnClickListener(this);
        ImageButton serviceMoreBtn = (ImageButton) v.findViewById(R.id.btn_more_service_area);
        serviceMoreBtn.setOnClickListener(this);
        sensitivityPercent = (TextView) v.findViewById(R.id.txt_sensitivity);
        version = (TextView) v.findViewById(R.id.txt_info_fw_version);
        loraMac = (TextView) v.findViewById(R.id.txt_info_sn);
        serviceArea = (TextView) v.findViewById(R.id.txt_service_area);
        TextView resetDefault = (TextView) v.findViewById(R.id.txt_reset_default);
        resetDefault.setOnClickListener(this);
        TextView deleteDevice = (TextView) v.findViewById(R.id.txt_delete_device);
        deleteDevice.setOnClickListener(this);




        // Detects the soft keyboard by watching how the visible window frame of the decor view
        // changes height on each global layout.
        final View decorView = getActivity().getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private int lastVisibleDecorViewHeight;
            private final Rect windowVisibleDisplayFrame = new Rect();

            @Override
            public void onGlobalLayout() {
                decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
                final int visibleDecorViewHeight = windowVisibleDisplayFrame.height();

                // On the first layout lastVisibleDecorViewHeight is still 0, so that pass only
                // records the starting height.
                if (lastVisibleDecorViewHeight != 0) {
                    // Example: visible height falls from 1800 to 1000; 1800 > 1000 + 150, so the
                    // keyboard counts as shown, with height equal to decor height minus the frame
                    // bottom. A rise from 1000 to 1800 meets 1000 + 150 < 1800 and counts as
                    // hidden.
                    if (lastVisibleDecorViewHeight > visibleDecorViewHeight + MIN_KEYBOARD_HEIGHT_PX) { // Keyboard is shown.
                        final int currentKeyboardHeight = decorView.getHeight() - windowVisibleDisplayFrame.bottom;
                        onShowKeyboard(currentKeyboardHeight);
                        isShowKeyboard = true;
                    } else if (lastVisibleDecorViewHeight + MIN_KEYBOARD_HEIGHT_PX < visibleDecorViewHeight) { // Keyboard is hidden.
                        // Hide handling, which saves the temperature, runs only after a detected
                        // show, so an unrelated growth of the window does not trigger a save.
                        if(isShowKeyboard){
                            onHideKeyboard();
                            isShowKeyboard = false;
                        }
                    }
                }
                // The baseline is updated on every layout, so each comparison is against the
                // previous layout only.
                lastVisibleDecorViewHeight = visibleDecorViewHeight;
            }
        });
    }


    public void initInfoFragmentData(int position) {
        Log.d(TAG, "initInfoFragmentData()");
        // Reloads the stored list on each call; position must be a valid index, since
        // setTrackerData calls get on it without a check.
        deviceInfoList = Utility.getDeviceInfoList(getActivity());
        deviceIdPos = position;
        if (deviceInfoList != null) {
            setTrackerData();
        }
    }

    private void setTrackerData() {
        // Binds the fragment to the device at deviceIdPos; when that device has no settings
        // object, the views keep their previous contents.
        deviceInfo = deviceInfoList.get(deviceIdPos);
        trackerSettings = deviceInfo.getDeviceSettings();
        if(trackerSettings != null) {
            int profileMode = trackerSettings.getProfileMode();
            deviceName.setText(devNameStr = trackerSettings.getTrackerName());
            profileType.setText(ProfileModeEnum.ByConstantValueInt(profileMode).getStringResId());
            // Profile mode 3 shows a sensitivity percentage and has no smart location row; every
            // other mode drives the smart location switch.
            if(profileMode == 3) {
                sensitivityPercent.setText(String.format(getString(R.string.sensitivityPercent), trackerSettings.getSensitivityValue()));
            } else {
                try {
                    // Any exception while reading the flag is treated as smart location off.
                    isSmartLocationOn = trackerSettings.isSmartLocationOn();
                } catch (Exception e) {
                    isSmartLocationOn = false;
                }
                // The state is set before the listener is attached on the first load, so showing
                // the stored value does not post a save.
                smartLocationSwitch.setChecked(isSmartLocationOn);

                smartLocationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Each user toggle stores the new state, opens the wait with 0, and posts
                        // 21 so the background thread sends it to the backend.
                        isSmartLocationOn = isChecked;
                        apiManager.dialogHandler.sendEmptyMessage(0);
                        apiHandler.sendEmptyMessage(21);
                    }
                });

            }
            version.setText(trackerSettings.getfwVersion());
            // Removes every "101a" substring from the MAC before showing it in upper case; for
            // example "101aab12" is shown as "AB12".
            String mac = deviceInfo.getMac().replace("101a","");
            loraMac.setText(mac.toUpperCase());
            serviceArea.setText(trackerSettings.getServiceArea());
            setViewByProfile(profileMode);
        }
    }


    /**
     * Mode 255 shows temperature, smart location and advanced rows; modes 1 and 2 show the same
     * without advanced; mode 3 shows only sensitivity; any other value leaves visibility as it
     * was.
     */
    private void setViewByProfile(int profileMode) {
        switch (profileMode) {
            case 255:
                temperatureLayout.setVisibility(View.VISIBLE);
                smartLocationLayout.setVisibility(View.VISIBLE);
                advancedLayout.setVisibility(View.VISIBLE);
                sensitivityLayout.setVisibility(View.GONE);
                tempEdit.setText(String.valueOf(trackerSettings.getTemperatureValue()));
                tempEdit.setSelection(tempEdit.getText().length());
                // Records the shown temperature as the saved baseline that message 15 compares
                // against.
                currentTemp = String.valueOf(trackerSettings.getTemperatureValue());
                break;
            case 1:
            case 2:
                temperatureLayout.setVisibility(View.VISIBLE);
                smartLocationLayout.setVisibility(View.VISIBLE);
                advancedLayout.setVisibility(View.GONE);
                sensitivityLayout.setVisibility(View.GONE);
                tempEdit.setText(String.valueOf(trackerSettings.getTemperatureValue()));
                tempEdit.setSelection(tempEdit.getText().length());
                currentTemp = String.valueOf(trackerSettings.getTemperatureValue());
                break;
            case 3:
                temperatureLayout.setVisibility(View.GONE);
                smartLocationLayout.setVisibility(View.GONE);
                advancedLayout.setVisibility(View.GONE);
                sensitivityLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.view_sensitivity_setting:
            case R.id.btn_more_sensitivity:
                // Each of these actions needs the network: without it an alert is shown; with it
                // the action is stored in BT_M_type and checkTrackerExist starts, and the flow
                // continues in onTrackerExist.
                if(!Utility.isInternetAvailable(mContext)) {
                    Utility.showAlertDialog(mContext, null, getResources().getString(R.string.turnOnWifi), getString(R.string.ok), null);
                } else {
                    BT_M_type = MethodType.SENSITIVITY_SETTING;
                    checkTrackerExist();
                }
                break;
            case R.id.view_advanced_setting:
            case R.id.btn_more_advance:
                if(!Utility.isInternetAvailable(mContext)) {
                    Utility.showAlertDialog(mContext, null, getResources().getString(R.string.turnOnWifi), getString(R.string.ok), null);
                } else {
                    BT_M_type = MethodType.ADVANCED_SETTING;
                    checkTrackerExist();
                }
                break;
            case R.id.view_service_area:
            case R.id.btn_more_service_area:
                if(!Utility.isInternetAvailable(mContext)) {
                    Utility.showAlertDialog(mContext, null, getResources().getString(R.string.turnOnWifi), getString(R.string.ok), null);
                } else {
                    BT_M_type = MethodType.SERVICE_AREA;
                    checkTrackerExist();
                }
                break;
            case R.id.txt_reset_default:
                String message = getString(R.string.resetDefaultMsg);
                String positive = getString(R.string.yes);
                String negative = getString(R.string.no);
                // Reset takes two confirmations: this dialog, then a second one shown from its Yes
                // button.
                showRemoveConfirmDialog(message, positive, negative);
                break;
            case R.id.txt_delete_device:
                // Delete needs only this one confirmation before message 6 is posted.
                showRemoveConfirmDialog(getString(R.string.deleteMsg1), getString(R.string.yes), getString(R.string.no));
                break;
            case R.id.layout_info_fw:
            case R.id.btn_more_fw:
                if(!Utility.isInternetAvailable(mContext)) {
                    Utility.showAlertDialog(mContext, null, getResources().getString(R.string.turnOnWifi), getString(R.string.ok), null);
                } else {
                    BT_M_type = MethodType.FW_UPGRADE;
                    checkTrackerExist();
                }
                break;
            case R.id.layout_info_member:
            case R.id.btn_more_member:
                // The member list opens directly, without the network or tracker-exists check used
                // by the other rows.
                Intent memberIntent = new Intent(getActivity(), MemberListActivity.class);
                memberIntent.putExtra("deviceGid", deviceInfo.getDeviceId());
                startActivity(memberIntent);
                break;
            case R.id.btn_smart_location:
                showCustomDialog(R.style.dialogStyle, R.layout.view_smart_location_explanation);
                break;
            case R.id.btn_info_tracker_avatar:
                Intent editPhotoIntent = new Intent(getActivity(), EditNamePhotoActivity.class);
                editPhotoIntent.putExtra("editDevPhoto","");
                editPhotoIntent.putExtra("deviceGid", deviceInfo.getDeviceId());
                // Request code 0 returns the avatar file name to onActivityResult; request code 1
                // below returns the edited name.
                startActivityForResult(editPhotoIntent, 0);
                break;
            case R.id.txt_info_tracker_name:
                Intent editNameIntent = new Intent(getActivity(), EditNamePhotoActivity.class);
                editNameIntent.putExtra("editDevName", devNameStr);
                editNameIntent.putExtra("deviceGid", deviceInfo.getDeviceId());
                startActivityForResult(editNameIntent, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Chooses the next step by comparing the shown message with string resources: resetDefaultMsg
     * leads to a second dialog with deleteMsg2, deleteMsg1 posts 6, and any other message
     * (deleteMsg2 here) posts 5 to reset.
     */
    private void showRemoveConfirmDialog(final String message, String positive, String negative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (message.equalsIgnoreCase(getString(R.string.resetDefaultMsg))) {
                    // These locals shadow the outer parameters and hold the text for the second
                    // reset confirmation.
                    String message = getString(R.string.deleteMsg2);
                    String positive = getString(R.string.yes);
                    String negative = getString(R.string.no);
                    showRemoveConfirmDialog(message, positive, negative);
                } else if (message.equalsIgnoreCase(getString(R.string.deleteMsg1))) {
                    apiHandler.sendEmptyMessage(6);
                } else {
                    apiHandler.sendEmptyMessage(5);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }


    private void showCustomDialog(int theme, int layoutResID) {
        final Dialog dialog = new Dialog(getContext(), theme);
        // The dialog can't be dismissed by back or an outside tap, so the layout must contain
        // btn_explanation_confirm, the only way to close it.
        dialog.setCancelable(false);
        dialog.getWindow().setDimAmount(0.6f);
        dialog.setContentView(layoutResID);
        dialog.show();

        Button okBtn = (Button) dialog.findViewById(R.id.btn_explanation_confirm);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 0 avatar, 1 name, 5 advanced settings, 6 firmware upgrade, 8 service
        // area, 9 sensitivity; each acts only on RESULT_OK.
        switch(requestCode) {
            case 0: //editPhotoIntent -> avatarFileName
                if(resultCode == Activity.RESULT_OK) {
                    // A non-empty file name opens the wait and fetches the avatar through 29; an
                    // empty one makes the host show the default avatar for the profile mode.
                    downloadFileName = data.getExtras().getString("editDevPhoto");
                    if(downloadFileName != null && !downloadFileName.equalsIgnoreCase("")) {
                        apiManager.dialogHandler.sendEmptyMessage(0);
                        apiHandler.sendEmptyMessage(29);
                        trackerSettings.setAvatarFileName(downloadFileName);
                    } else {
                        mListener.setDefaultAvatar(trackerSettings.getProfileMode());
                    }
                }
                break;
            case 1: // editNameIntent -> device name
                if(resultCode == Activity.RESULT_OK) {
                    devNameStr = data.getExtras().getString("editDevName");
                    deviceName.setText(devNameStr);
                    trackerSettings.setTrackerName(devNameStr);

                }
                break;
            case 5: // edit advanced settings
                if(resultCode == Activity.RESULT_OK) {
                    // New profile settings release the BLE link before they are copied into
                    // trackerSettings and stored.
                    mProfileSettings = data.getExtras().getParcelable("advancedSettings");
                    if(mProfileSettings != null) {
                        unbind();
                        saveSettingsToLocal();
                    }
                }
                break;
            case 6: // FW upgrade
                if(resultCode == Activity.RESULT_OK) {
                    // After an upgrade the new version string replaces the shown one and the
                    // stored setting, and the BLE link is released.
                    String newVersion = data.getExtras().getString("fwVersion");
                    version.setText(newVersion);
                    trackerSettings.setfwVersion(newVersion);
                    unbind();
                }
                break;
            case 8:
                if(resultCode == Activity.RESULT_OK) {
                    // The service-area screen also returns a list position, which replaces
                    // deviceIdPos.
                    deviceIdPos = data.getExtras().getInt("deviceIdentifier");
                    String area = data.getExtras().getString("serviceArea");
                    serviceArea.setText(area);
                    trackerSettings.setServiceArea(area);
                }
                break;
            case 9:
                if(resultCode == Activity.RESULT_OK) {
                    String percent = data.getExtras().getString("sensitivityPercent");
                    // The new percentage goes to the stored list, the label and the in-memory
                    // settings, so all three agree.
                    saveSensitivityPercentToLocal(percent);
                    sensitivityPercent.setText(String.format(getString(R.string.sensitivityPercent), percent));
                    trackerSettings.setSensitivityValue(percent);
                }
                break;
            default:

                break;
        }

    }

    //saveGlobalData
    private void saveSettingsToLocal() {
        // Copies profile mode and the accelerometer, GPS and temperature switches from the
        // returned settings, then stores trackerSettings at deviceIdPos.
        profileType.setText(ProfileModeEnum.ByConstantValueInt(mProfileSettings.getProfileMode()).getStringResId());
        trackerSettings.setProfileMode(mProfileSettings.getProfileMode());
        trackerSettings.setAccelerometerOn(mProfileSettings.isAccelerometerOn());
        trackerSettings.setGpsOn(mProfileSettings.isGpsOn());
        trackerSettings.setTemperatureOn(mProfileSettings.isTemperatureOn());
        Utility.setDeviceSettings(getContext(), trackerSettings, deviceIdPos);
    }

    public void saveInfoDataToLocal() {
        // Posts message 19, which sends the BLE MAC to the backend; nothing is written to local
        // storage here.
        apiHandler.sendEmptyMessage(19);
    }

    private void saveSensitivityPercentToLocal(String  sensitivityValue) {
        Log.d(TAG, "updateSensitivityPercent()");
        ArrayList<DeviceInfo> infoList = Utility.getDeviceInfoList(mContext);
        if (infoList != null) {
            Log.d(TAG, "sensitivity index :" + deviceIdPos + "sensitivity value : " + sensitivityValue);
            // The stored list is changed only when it exists and is non-empty, and the entry at
            // deviceIdPos is then written back as a whole.
            if(infoList.size() > 0) {
                infoList.get(deviceIdPos).getDeviceSettings().setSensitivityValue(sensitivityValue);
                Utility.setDeviceInfoList(mContext, infoList);
            }
        }
    }

    private void BindService() {
        // Opens the wait before binding; onServiceConnected, serviceDiscoveredFinish or the
        // timeout later closes it or reports failure.
        apiManager.dialogHandler.sendEmptyMessage(0);
        Intent gattServiceIntent = new Intent(getActivity(), BluetoothLeService.class);
        getActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }


    private void startFwUpgradeActivity() {
        Intent fwUpgradeIntent = new Intent(getContext(), FwUpgradeActivity.class);
        fwUpgradeIntent.putExtra("deviceName", trackerSettings.getTrackerName());
        // fwUrlStr comes from message 7, so this is reached only after that firmware check has
        // run.
        fwUpgradeIntent.putExtra("fwUrl", fwUrlStr);
        fwUpgradeIntent.putExtra("fwVersion", String.valueOf(currentFWVersion));
        fwUpgradeIntent.putExtra("deviceGid", deviceInfo.getDeviceId());
        startActivityForResult(fwUpgradeIntent, 6);
    }

    //=======BT service=========
    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast to LocalBinder requires the service to run in this process and hand back
            // its local binder.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // When Bluetooth can't be initialized the binding is dropped at once and the user is
            // told, so no receiver is registered and mGattUpdateReceiver stays null.
            if (!mBluetoothLeService.initialize()) {
                Log.d(TAG, "Unable to initialize Bluetooth");
                isServiceDiscovered = false;
                apiManager.dialogHandler.sendEmptyMessage(1);
                Utility.showToast(getContext(), getString(R.string.btConnectionFail));
                getActivity().unbindService(mServiceConnection);
                mBluetoothLeService = null;
                return;
            }
            // Automatically connects to the device upon successful start-up initialization.
            mBluetoothLeService.connect(trackerSettings.getBLEMacAddress());
            // Storing the receiver statically marks the link as live for unbind and the
            // UNBIND_SERVICE handling.
            mGattUpdateReceiver = new GattUpdateReceiver(mBluetoothLeService);
            getActivity().registerReceiver(mGattUpdateReceiver, mGattUpdateReceiver.makeGattUpdateIntentFilter());
            // Replies from the device and GATT events arrive through this callback object.
            mGattUpdateReceiver.receiverResultCallback = new GattUpdateReceiver.ReceiverResultCallback() {
                @Override
                public void onResult(JSONObject job, String commandStr) {
                    // response to command
                    Log.d(TAG, "onResult");
                    if(job != null) {
                        // Reply to the version query written in startBTMethod; the value is parsed
                        // as a double and handed to the firmware check (7), and a missing field
                        // reports GET_FW_VERSION_FAIL.
                        if(commandStr.equalsIgnoreCase("{\"system_cmd\":\"getNowFwVer\"}")) {
                                try {
                                    currentFWVersion = Double.parseDouble(job.getString("system_cmd_ret"));
                                    Log.d(TAG, "get currentFWVersion from BT device:" + job.toString());
                                    apiHandler.sendEmptyMessage(7);
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                    Log.d(TAG, "[OTA] Exception - get FW version fail");
                                    uiHandler.sendEmptyMessage(MethodType.GET_FW_VERSION_FAIL);
                                }

                        } else if(commandStr.equalsIgnoreCase("{\"system_cmd\":\"setNowFwVer\",\"system_cmd_arg\":\"0.13\"}")) {
                            try {
                                job.getString("system_cmd_ret");
                                Log.d(TAG, "set fw version result :" + job.toString());
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else {
                        apiManager.dialogHandler.sendEmptyMessage(1);
                        // A null reply means the command failed; the alert uses this fragment as
                        // its listener, so its positive button runs unbind.
                        Utility.showAlertDialog(getContext(), null, getString(R.string.btConnectionFail), getString(R.string.ok),null, InfoFragment.this);
                    }
                }
                @Override
                public void serviceDiscoveredFinish(boolean isFinish) {
                    Log.d(TAG, "serviceDiscoveredFinish :" + isFinish);
                    apiManager.dialogHandler.sendEmptyMessage(1);
                    isServiceDiscovered = isFinish;

                    // Once discovery has finished, the timeout is cancelled and the stored action
                    // runs; a failed discovery posts UNBIND_SERVICE, which shows the
                    // connection-failed dialog.
                    if(isFinish) {
                        uiHandler.removeCallbacks(runnable);
                        startBTMethod();
                    } else {
                        unbindService();
                    }
                }

                @Override
                public void onFWResult(String version) {
                    Log.d(TAG, "111111111111  :" + version);
                    // Acts only while isCheckBLEversion is set, and clears it first so a repeated
                    // result opens the version screen once.
                    if(isCheckBLEversion) {
                        isCheckBLEversion = false;
                        Intent noUpgradeIntent = new Intent(getActivity(), FwVersionActivity.class);
                        noUpgradeIntent.putExtra("fwVersion", currentFWVersion);
                        noUpgradeIntent.putExtra("btFwVersion", version);
                        startActivity(noUpgradeIntent);
                        unbind();
                    }
                }
            };
            // Starts the connection timeout: the runnable first checks after DELAY_MILLIS and
            // keeps rescheduling until 6000 ms have passed since clickTime.
            clickTime = SystemClock.elapsedRealtime();
            uiHandler.postDelayed(runnable, DELAY_MILLIS);
            Log.d(TAG, "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected (ComponentName componentName){
            Log.d(TAG, "onServiceDisconnected");
            // On a lost connection the wait is closed and the service reference cleared, so the
            // next action binds again.
            apiManager.dialogHandler.sendEmptyMessage(1);
            mBluetoothLeService = null;
            isServiceDiscovered = false;
            Utility.showToast(getContext(), getString(R.string.btConnectionFail));
        }
    };

    private void startBTMethod() {
        switch (BT_M_type) {
            case MethodType.FW_UPGRADE:
                // check current FW version by BT or backend
                apiManager.dialogHandler.sendEmptyMessage(0);

                // A stored version of "0" or "" is treated as unknown and read from the device
                // over GATT; otherwise the stored string is parsed. Example: "0.13" gives 0.13 and
                // goes straight to message 7.
                if(trackerSettings.getfwVersion().equalsIgnoreCase("0") || trackerSettings.getfwVersion().equalsIgnoreCase("")) {
                    mGattUpdateReceiver.setWriteCharacteristic("{\"system_cmd\":\"getNowFwVer\"}");
                } else {
                    currentFWVersion = Double.parseDouble(trackerSettings.getfwVersion());
                    Log.d(TAG, "currentFWVersion :" + currentFWVersion);
                    apiHandler.sendEmptyMessage(7);
                }
                break;
            case MethodType.ADVANCED_SETTING:
                Intent profileIntent = new Intent(getActivity(), AdvancedSettingActivity.class);
                // The screen gets a snapshot built from the current settings plus two fixed
                // strings; its changes come back with request code 5.
                ProfileSettings profileSettings = new ProfileSettings(trackerSettings.getProfileMode(), trackerSettings.isAccelerometerOn(),
                        trackerSettings.isGpsOn(), trackerSettings.isTemperatureOn(), trackerSettings.getTemperatureValue(), "1", "0.71875");
                profileIntent.putExtra("advancedData", profileSettings);
                profileIntent.putExtra("deviceGid", deviceInfo.getDeviceId());
                startActivityForResult(profileIntent, 5);
                break;
            case MethodType.SENSITIVITY_SETTING:
                Intent sensitivityIntent = new Intent(getContext(), SensitivitySettingActivity.class);
                // The sensitivity and service-area screens get the list position and device id and
                // return their results with request codes 9 and 8.
                sensitivityIntent.putExtra("deviceIdentifier", deviceIdPos);
                sensitivityIntent.putExtra("deviceGid", deviceInfo.getDeviceId());
                sensitivityIntent.putExtra("sensitivityPercent", trackerSettings.getSensitivityValue());
                startActivityForResult(sensitivityIntent , 9);
                break;
            case MethodType.SERVICE_AREA:
                Intent selectServiceIntent = new Intent(getContext(), ServiceAreaActivity.class);
                selectServiceIntent.putExtra("deviceIdentifier", deviceIdPos);
                selectServiceIntent.putExtra("deviceGid", deviceInfo.getDeviceId());
                selectServiceIntent.putExtra("serviceAreaCode", trackerSettings.getServiceAreaCode());
                startActivityForResult(selectServiceIntent, 8);
                break;
            default:
                break;
        }

    }

    //===========BT API============

    public static GattUpdateReceiver getGattUpdateReceiver() {
        // Returns null when no GATT link is active, so callers must check the result.
        if(mGattUpdateReceiver != null) {
            Log.d(TAG, "mGattUpdateReceiver != null");
        } else {
            Log.d(TAG, "mGattUpdateReceiver = null");
        }
        return mGattUpdateReceiver;
    }

    public static void unbindService() {
        Log.d(TAG, "unbindService()");
        // Doesn't unbind directly: it posts UNBIND_SERVICE so UIHandler shows the
        // connection-failed dialog, and its OK button calls unbind. uiHandler must exist, i.e.
        // onCreate must have run.
        uiHandler.sendEmptyMessage(MethodType.UNBIND_SERVICE);
    }

    private void unbind() {
        Log.d(TAG, "unbind()");
        // Guarded by the receiver, so after the first call further calls do nothing until a new
        // connection registers one; the receiver is unregistered before the service is unbound.
        if(mGattUpdateReceiver != null) {
            getActivity().unregisterReceiver(mGattUpdateReceiver);
            getActivity().unbindService(mServiceConnection);
            mGattUpdateReceiver = null;
            mBluetoothLeService = null;
            isServiceDiscovered = false;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
            // Handles the positive button of the Bluetooth-failure alert shown from onResult by
            // dropping the link.
            if(DialogInterface.BUTTON_POSITIVE == which) {
                isServiceDiscovered = false;
                unbind();
            }
    }

    public void onKeyUp(int keyCode, KeyEvent event) {
        // The back key pushes the BLE MAC to the backend before leaving.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveInfoDataToLocal();
        }
    }

    @Override
    public void onScanResult(BluetoothDevice device, int Rssi) {
        // Only devices whose name starts with "SPOTT" and equals the stored BLE name, ignoring
        // case, are accepted.
        if(device.getName() != null && device.getName().startsWith("SPOTT")) {
            if(device.getName().equalsIgnoreCase(trackerSettings.getBLEssid())) {
                // The found address is stored, sent to the backend through 19, and used for
                // binding right away, after the scan is stopped so no second match binds again.
                trackerSettings.setBLEMacAddress(device.getAddress());
                apiHandler.sendEmptyMessage(19);
                Log.d(TAG, "onScanResult device name:" + device.getName() + " ; mac: " + device.getAddress());
                mBLEScan.stopScan();
                mBLEScan.removeHandlerCallbacksAndMessages();
                Intent gattServiceIntent = new Intent(getActivity(), BluetoothLeService.class);
                getActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {

    }

    @Override
    public void onScanFailed(int errorCode) {

    }

    @Override
    public void isShowScanImage(Boolean startAnimation) {
        if(startAnimation) {
            // Opens the wait when the scan animation starts; a timeout closes it through
            // UIHandler.
            apiManager.dialogHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void scanTimeout(int status) {
        Log.d(TAG, "  scanTimeout  ");
        // The scan found no matching device in time; UIHandler closes the wait and shows a toast.
        uiHandler.sendEmptyMessage(MethodType.BT_SCAN_TIMEOUT);
    }

    /**
     * Static, with a weak reference, so queued messages do not hold the fragment strongly; it runs
     * on the main looper because it is created in onCreate.
     */
    private static class UIHandler extends Handler
    {
        private WeakReference<InfoFragment> refFragment;

        public UIHandler(InfoFragment fragment) {
            refFragment = new WeakReference<InfoFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            InfoFragment fragment = refFragment.get();
            super.handleMessage(msg);
                // Every message first sends 1 to dialogHandler, the same code the other ends of a
                // wait send, so each result arriving here closes a pending wait.
                fragment.apiManager.dialogHandler.sendEmptyMessage(1);
            switch(msg.what) {
                case MethodType.BT_SCAN_TIMEOUT:
                    Utility.showToast(fragment.getContext(), fragment.getString(R.string.notFindDevices));
                    break;
                case MethodType.SAVE_SUCCESS:
                    Utility.showToast(fragment.getContext(), fragment.getString(R.string.dataSaveSuccess));
                    break;
                case MethodType.SAVE_FAIL:
                    Utility.showToast(fragment.getContext(), fragment.getString(R.string.dataSaveFail));
                    break;
                case MethodType.TEMP_FORMAT_WRONG:
                    Utility.showAlertDialog(fragment.getContext(), null, fragment.getString(R.string.temperatureAlertMsg), fragment.getString(R.string.ok), null);
                    // A rejected temperature is put back to the stored value after the alert.
                    fragment.tempEdit.setText(String.valueOf(fragment.trackerSettings.getTemperatureValue()));
                    break;
                case MethodType.UNBIND_SERVICE:
                case MethodType.GET_FW_VERSION_FAIL:
                    // The alert is shown only while a GATT link is live, and OK releases it; with
                    // no link the message is ignored.
                    if(fragment.mGattUpdateReceiver != null) {
                        Utility.showAlertDialog(fragment.getContext(), null, fragment.getString(R.string.connectingFailed), fragment.getString(R.string.ok), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                fragment.unbind();
                            }
                        });
                    }
                    break;
                case MethodType.REFRESH_FINISH:
                    // arg1 carries the CheckTrackerManager status set in onTrackerExist.
                    fragment.updateInfoViewData(msg.arg1);
                    break;
                case MethodType.GET_FW_INFO_FAIL:
                    Utility.showAlertDialog(fragment.getContext(), null, fragment.getString(R.string.networkConnectionTimeout), fragment.getString(R.string.ok), null);
                    // When the firmware info can't be fetched, the user is told and the BLE link
                    // is released.
                    fragment.unbind();
                    break;
                case MethodType.DEV_NOT_EXIST:
                    fragment.showNotExistDialog();
                    break;
                case MethodType.UPDATE_AVATAR:
                    if(fragment.downloadFileUrl != null && !fragment.downloadFileUrl.equalsIgnoreCase("")) {
                        // A non-empty temporary URL means a custom avatar was fetched; otherwise
                        // the default for the profile mode is shown, and the refresh spinner is
                        // stopped either way.
                        fragment.mListener.setAvatar(fragment.trackerSettings.getProfileMode());
                    } else {
                        fragment.mListener.setDefaultAvatar(fragment.trackerSettings.getProfileMode());
                    }
                    fragment.disableRefreshLoading();
                    break;
            }
        }
    }

    /**
     * One int space serves two uses: UIHandler message codes, and the actions stored in BT_M_type
     * (FW_UPGRADE, ADVANCED_SETTING, SENSITIVITY_SETTING, SERVICE_AREA). Each use reads only its
     * own values, so overlapping numbers do not mix.
     */
    private class MethodType{
        public static final int  BT_SCAN_TIMEOUT = 0,
                FW_UPGRADE = 1,
                GET_FW_VERSION_FAIL = 2,
                ADVANCED_SETTING = 3,
                SAVE_SUCCESS =4,
                SAVE_FAIL = 5,
                GET_FW_INFO_FAIL = 6,
                UNBIND_SERVICE = 7,
                SENSITIVITY_SETTING = 8,
                SERVICE_AREA = 9,
                TEMP_FORMAT_WRONG = 10,
                REFRESH_FINISH = 11,
                DEV_NOT_EXIST = 12,
                UPDATE_AVATAR = 13;
    }

    private void onShowKeyboard(int keyboardHeight) {
        Log.d(TAG, "keyboard is shown");
        // Page swiping is turned off while the keyboard is up, so a horizontal gesture during
        // editing does not leave the page.
        mListener.setPagingEnabled(false);
        tempEdit.setCursorVisible(true);
    }

    private void onHideKeyboard() {
        Log.d(TAG, "keyboard is hidden");
        mListener.setPagingEnabled(true);
        tempEdit.setCursorVisible(false);
        if(!tempEdit.getText().toString().isEmpty() && !tempEdit.getText().toString().equalsIgnoreCase("")) {
            try {
                int tempInt = Integer.parseInt(tempEdit.getText().toString());
                // Accepts -10 to 60 inclusive. Example: "-5" posts 15; "75", empty text or text
                // that is not a number posts TEMP_FORMAT_WRONG, which restores the stored value.
                if(tempInt >=-10 && tempInt <=60) {
                    apiHandler.sendEmptyMessage(15);
                } else {
                    uiHandler.sendEmptyMessage(MethodType.TEMP_FORMAT_WRONG);
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                uiHandler.sendEmptyMessage(MethodType.TEMP_FORMAT_WRONG);
            }
        } else {
            uiHandler.sendEmptyMessage(MethodType.TEMP_FORMAT_WRONG);
        }
    }

    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        // The transparent overlay is shown and enabled during the refresh, and
        // disableRefreshLoading hides it again.
        infoTransparentLayout.setVisibility(View.VISIBLE);
        infoTransparentLayout.setEnabled(true);
        // The result comes back through onTrackerExist; the refresh spinner being on is what marks
        // it as a refresh rather than an action.
        CheckTrackerManager checkTrackerManager = new CheckTrackerManager(mContext, deviceInfo.getDeviceId());
        checkTrackerManager.setTrackerExistCallback(this);
    }

    private void checkTrackerExist() {
        // Same check as a refresh but with the wait opened, so onTrackerExist takes its
        // non-refresh branch and closes the wait.
        apiManager.dialogHandler.sendEmptyMessage(0);
        CheckTrackerManager checkTrackerManager = new CheckTrackerManager(mContext, deviceInfo.getDeviceId());
        checkTrackerManager.setTrackerExistCallback(this);
    }

    @Override
    public void onTrackerExist(int status, int position) {
        // The checker returns the tracker's current position, which replaces deviceIdPos before it
        // is used.
        deviceIdPos = position;
        if(swipeRefreshLayout.isRefreshing()) {
            //update view
            Message message = new Message();
            message.what = MethodType.REFRESH_FINISH;
            message.arg1 = status;
            // A refresh result is passed on as a message so the views are updated in UIHandler on
            // the main thread.
            uiHandler.sendMessage(message);
        } else {
            apiManager.dialogHandler.sendEmptyMessage(1);
            switch (status) {
                case CheckTrackerManager.Status.ERROR:
                    break;
                case CheckTrackerManager.Status.EXIST:
                    // With Bluetooth off nothing further happens; the wait has already been closed
                    // above.
                    if (!BtUtility.isBtEnable(getContext())) {
                    } else {
                        // Without a stored BLE MAC the device must first be found by scanning, and
                        // onScanResult then binds; with one, the service is bound, or the action
                        // runs at once when services were already discovered.
                        if(trackerSettings.getBLEMacAddress().equalsIgnoreCase("") || trackerSettings.getBLEMacAddress().isEmpty()) {
                            mBLEScan.scanLeDevice(true);
                        } else {
                            if(!isServiceDiscovered) {
                                BindService();
                            } else {
                                startBTMethod();
                            }
                        }
                    }
                    break;
                case CheckTrackerManager.Status.NO_EXIST:
                    showNotExistDialog();
                    break;
                default:
                    break;
            }
        }
    }

    private void updateInfoViewData(int status) {
        switch (status) {
            case CheckTrackerManager.Status.ERROR:
                disableRefreshLoading();
                break;
            case CheckTrackerManager.Status.EXIST:
                deviceInfoList = Utility.getDeviceInfoList(mContext);
                // After the check, the device's settings are reloaded from storage, written back
                // at deviceIdPos, and the host is told the current position before the views are
                // refilled.
                Utility.setDeviceSettings(mContext, deviceInfoList.get(deviceIdPos).getDeviceSettings(), deviceIdPos);
                mListener.setDeviceIdPos(deviceIdPos);
                setTrackerData();
                // A stored avatar name is fetched through 29, whose UPDATE_AVATAR stops the
                // spinner; without one the default avatar is set and the spinner stopped here.
                downloadFileName = deviceInfoList.get(deviceIdPos).getDeviceSettings().getAvatarFileName();
                if(downloadFileName != null && !downloadFileName.equalsIgnoreCase("")) {
                    apiHandler.sendEmptyMessage(29);
                } else {
                    mListener.setDefaultAvatar(trackerSettings.getProfileMode());
                    disableRefreshLoading();
                }
                break;
            case CheckTrackerManager.Status.NO_EXIST:
                disableRefreshLoading();
                showNotExistDialog();
                break;
            default:
                break;
        }
    }

    private void disableRefreshLoading() {
        swipeRefreshLayout.setRefreshing(false);
        infoTransparentLayout.setVisibility(View.GONE);
        infoTransparentLayout.setEnabled(false);
    }

    private void showNotExistDialog() {
        Utility.showAlertDialog(mContext, null, getString(R.string.trackerNotExist), getString(R.string.ok), null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startMainActivity();
                // After OK the main activity is restarted as a new task and this activity
                // finishes, since the tracker no longer exists.
                getActivity().finish();
            }
        });
    }

    private void startMainActivity() {
        Intent intent = new Intent(getContext(), MainActivity.class);
        ComponentName cn = intent.getComponent();
        // makeRestartActivityTask builds an intent that clears the current task and starts
        // MainActivity as its new root.
        Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
        startActivity(mainIntent);
    }

    // Times out the GATT connection attempt
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Example: clickTime at 0 ms; checks at 500, 1000 and so on reschedule until elapsed
            // time passes 6000, e.g. the check at 6500. If discovery still hasn't finished by
            // then, UNBIND_SERVICE reports the failure, and polling stops either way.
            if (Math.abs(SystemClock.elapsedRealtime() - clickTime) > 6000) {
                if(!isServiceDiscovered) {
                    uiHandler.sendEmptyMessage(MethodType.UNBIND_SERVICE);
                }
                uiHandler.removeCallbacks(runnable);
                Log.d("InfoFragment", "remove timeout for connect GATT server.");
            } else {
                uiHandler.postDelayed(runnable, DELAY_MILLIS);
            }
        }
    };
}
