/*
 * Lets the user pick a service area for a BLE-connected device and applies it to both the device
 * and the cloud. Cloud calls run on a background HandlerThread driven by apiHandler message codes
 * (25 loads, 26 fetches the chosen area and checks the POGO pin, 18 saves), device commands go out
 * through the shared GattUpdateReceiver, and its replies arrive in receiverResultCallback, which
 * posts result codes to UIHandler on the main thread. A save runs 26, the POGO pin check, the area
 * write to the device, 18, then quit, and each step starts only when the step before it succeeds.
 * Every device command arms cmdTimeoutRunnable and each matched reply cancels it, while all steps
 * share clickTime, countryCodeArray, areaInfoArray and selectedListPos.
 */
package com.pelroren.mainactivity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.AreaInfo;
import com.quaronex.smarttown.dataobject.CountryCode;
import com.quaronex.smarttown.server.ApiManager;
import com.quaronex.smarttown.server.object.CloudServerJson;
import com.quaronex.smarttown.util.CheckTrackerManager;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.BaseActivity;
import com.quaronex.smarttown.viewactivity.adapter.SelectAreaAdapter;
import com.quaronex.smarttown.viewactivity.mainscreen.adddevice.bt.service.GattUpdateReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TrackerExistCallback lets onTrackerExist restart the initial load with message 25.
 */
public class ServiceAreaActivity extends BaseActivity implements android.view.View.OnClickListener,
        android.widget.AdapterView.OnItemClickListener, CheckTrackerManager.TrackerExistCallback {
    private static final String TAG = ServiceAreaActivity.class.getSimpleName();
    private int deviceIdPos;
    private String deviceGid;
    /**
     * countryCode is the code the device reports, or cloudCountryCode from the intent when the
     * device reply lacks it or cannot be parsed.
     */
    private String cloudCountryCode, countryCode;
    private Context mContext;
    private ListView mAreaList;
    /**
     * Index into countryCodeArray, set by getSelectedAreaPos and by taps and read by message 26 to
     * pick which country's area info to fetch.
     */
    private int selectedListPos;
    private SelectAreaAdapter selectAreaAdapter;
    private ArrayList<CountryCode> countryCodeArray;
    private ArrayList<AreaInfo> areaInfoArray;
    /**
     * Holds the exact set-area command last written, so its reply can be told apart from the other
     * two commands.
     */
    private String setAreaInfoCmdStr;
    private GattUpdateReceiver mGattUpdateReceiver;
    private UIHandler uiHandler;
    /**
     * Polling interval of the command timeout; the timeout itself is twelve intervals.
     */
    private static final long DELAY_MILLIS = 500;
    /**
     * These codes go to uiHandler only; the 18, 25 and 26 codes go to apiHandler, so the two sets
     * never meet in one switch.
     */
    private static final int SHOW_SELECTED_VIEW = 100, CMD_TIMEOUT = 101, PLUGIN_FAIL = 102, SET_AREA_FAIL = 103, SET_AREA_SUCCESS = 104,
            SAVE_FAIL = 105, SAVE_SUCCESS = 106;
    /**
     * Time the pending device command was sent, on the elapsedRealtime clock, which keeps running
     * during sleep.
     */
    private long clickTime = 0;

    private ApiManager apiManager;
    private Handler apiHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_area);
        mContext = this;
        apiManager = new ApiManager(this);
        // Built on the main thread, so its messages are handled on the main looper.
        uiHandler = new UIHandler(this);
        // Background thread for ApiManager calls; its looper is quit in onDestroy.
        HandlerThread apiThread = new HandlerThread("apiThread");
        apiThread.start();
        // Must run before message 25 is sent, since that message writes through
        // mGattUpdateReceiver and the reply falls back to cloudCountryCode.
        getBundle();
        initServiceAreaView();
        apiHandler = new Handler(apiThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 18:
                        // save the selected service area to the cloud
                        apiManager.dialogHandler.sendEmptyMessage(0);
                        // Uses the first AreaInfo fetched by message 26; this case is reached only
                        // after the device accepted that same area.
                        CloudServerJson cJson = apiManager.editServiceArea(apiManager.getToken(), deviceGid, areaInfoArray.get(0).getChannelInfo(), areaInfoArray.get(0).getCountryCode());
                        if (cJson != null)
                            uiHandler.sendEmptyMessage(SAVE_SUCCESS);
                        else uiHandler.sendEmptyMessage(SAVE_FAIL);
                        break;
                    case 25:
                        // load all country codes, then ask the device for its current channel info
                        apiManager.dialogHandler.sendEmptyMessage(0);
                        countryCodeArray = apiManager.requestWholeCountryCode(apiManager.getToken());
                        if (countryCodeArray != null) {
                            // clickTime is set and the timeout posted before the write, so the
                            // wait for the reply is covered from the start.
                            clickTime = SystemClock.elapsedRealtime();
                            uiHandler.postDelayed(cmdTimeoutRunnable, DELAY_MILLIS);
                            mGattUpdateReceiver.setWriteCharacteristic("{\"channelinfo\":\"getChInfo\"}");
                        } else {
                            apiManager.dialogHandler.sendEmptyMessage(1);
                        }
                        break;
                    case 26:
                        // load area info for the selected country, then check the POGO pin status
                        apiManager.dialogHandler.sendEmptyMessage(0);
                        if (countryCodeArray != null) {
                            // If countryCodeArray is null, areaInfoArray keeps whatever it held
                            // before this message.
                            areaInfoArray = apiManager.requestCountryCode(apiManager.getToken(), countryCodeArray.get(selectedListPos).getCountryCode());
                        }
                        if (areaInfoArray != null) {
                            clickTime = SystemClock.elapsedRealtime();
                            uiHandler.postDelayed(cmdTimeoutRunnable, DELAY_MILLIS);
                            mGattUpdateReceiver.setWriteCharacteristic("{\"system_cmd\":\"getPogoSt\"}");
                        } else {
                            apiManager.dialogHandler.sendEmptyMessage(1);
                        }
                        break;
                }
                // Returning false lets Handler.handleMessage run as well, which does nothing in a
                // plain Handler.
                return false;
            }
        });
        // Starts the load chain: country list, then the device's current channel info, then
        // SHOW_SELECTED_VIEW.
        apiHandler.sendEmptyMessage(25);
    }

    private void getBundle() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            deviceIdPos = bundle.getInt("deviceIdentifier");
            deviceGid = bundle.getString("deviceGid");
            cloudCountryCode = bundle.getString("serviceAreaCode");
            // set BLE service callback listener
            mGattUpdateReceiver = InfoFragment.getGattUpdateReceiver();
            mGattUpdateReceiver.receiverResultCallback = new GattUpdateReceiver.ReceiverResultCallback() {
                @Override
                public void onResult(JSONObject job, String commandStr) {
                    Log.d(TAG, "onResult");
                    if (job != null) {
                        // Replies are matched to the command that was sent by a case-insensitive
                        // string comparison.
                        if (commandStr.equalsIgnoreCase("{\"system_cmd\":\"getPogoSt\"}")) {
                            uiHandler.removeCallbacks(cmdTimeoutRunnable);
                            try {
                                // Only "1" counts as plugged in; any other value, or a missing
                                // key, ends in PLUGIN_FAIL.
                                Boolean isPlugin = job.getString("system_cmd_ret").equalsIgnoreCase("1");
                                Log.d(TAG, "isPlugin :" + job.toString());
                                if (isPlugin)
                                    writeServiceAreaSettings();
                                else {
                                    Log.d(TAG, "[POGO pin status] fail");
                                    uiHandler.sendEmptyMessage(PLUGIN_FAIL);
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                Log.d(TAG, "[POGO pin status] Exception");
                                uiHandler.sendEmptyMessage(PLUGIN_FAIL);
                            }
                        } else if (commandStr.equalsIgnoreCase("{\"channelinfo\":\"getChInfo\"}")) {
                            uiHandler.removeCallbacks(cmdTimeoutRunnable);
                            try {
                                // Checks the whole JSON text for the key before reading it,
                                // falling back to the cloud code when it is absent.
                                if (job.toString().contains("CountryCode")) {
                                    countryCode = job.getString("CountryCode");
                                } else {
                                    Log.d(TAG, "[Get channel info] fail");
                                    countryCode = cloudCountryCode;
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                Log.d(TAG, "[Get channel info] Exception");
                                countryCode = cloudCountryCode;
                            }
                            // Sent in every outcome, so the list always shows, preselecting the
                            // device code or the cloud code.
                            uiHandler.sendEmptyMessage(SHOW_SELECTED_VIEW);
                        } else if (commandStr.equalsIgnoreCase(setAreaInfoCmdStr)) {
                            uiHandler.removeCallbacks(cmdTimeoutRunnable);
                            try {
                                if (job.getString("channelinfo").equalsIgnoreCase("success"))
                                    uiHandler.sendEmptyMessage(SET_AREA_SUCCESS);
                                else {
                                    Log.d(TAG, "[set area info] fail");
                                    uiHandler.sendEmptyMessage(SET_AREA_FAIL);
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                Log.d(TAG, "[set area info] Exception");
                                uiHandler.sendEmptyMessage(SET_AREA_FAIL);
                            }
                        }
                    } else {
                        // A null reply for any command shows the connection failure dialog; the
                        // timeout runnable is left running here.
                        showConnectionFailDialog();
                    }
                }

                @Override
                public void serviceDiscoveredFinish(boolean isFinish) {
                    Log.d(TAG, "serviceDiscoveredFinish :" + isFinish);
                    // Only a failed service discovery reaches the dialog, and dismissing it closes
                    // the activity.
                    if (isFinish) return;
                    Utility.showAlertDialog(mContext, null, getString(R.string.connectingFailed), getString(R.string.ok), null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }

                @Override
                public void onFWResult(String version) {
                }
            };
        } else
            deviceIdPos = 0;
    }

    private void initServiceAreaView() {
        ((TextView) findViewById(R.id.txt_titlebar)).setText(R.string.serviceArea);
        Button titleLeftBtn = (Button) findViewById(R.id.btn_title_left);
        titleLeftBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_close_selector, 0, 0, 0);
        titleLeftBtn.setBackgroundResource(R.color.transparent);
        titleLeftBtn.setVisibility(View.VISIBLE);
        titleLeftBtn.setOnClickListener(this);
        Button titleRightBtn = (Button) findViewById(R.id.btn_title_right);
        titleRightBtn.setText(getString(R.string.save));
        titleRightBtn.setVisibility(View.VISIBLE);
        titleRightBtn.setOnClickListener(this);
        mAreaList = (ListView) findViewById(R.id.list_select_service);
        // Single choice keeps at most one area checked, matching the single selectedListPos.
        mAreaList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mAreaList.setOnItemClickListener(this);
    }

    /**
     * Returns the case-insensitive match of countryCode in countryCodeArray, or 0 when there is no
     * match, the list is empty or null, or countryCode is null; for codes A, B, C and countryCode
     * "b" it returns 1.
     */
    private int getSelectedAreaPos() {
        if (countryCodeArray != null && countryCodeArray.size() > 0) {
            for (int i = 0; i < countryCodeArray.size(); i++) {
                if (countryCodeArray.get(i).getCountryCode().equalsIgnoreCase(countryCode))
                    return i;
            }
        }
        return 0;
    }

    /**
     * Hands the caller the device position and the saved channel info; reached only after the
     * cloud save succeeds.
     */
    private void quit() {
        Intent intent = new Intent();
        intent.putExtra("deviceIdentifier", deviceIdPos);
        intent.putExtra("serviceArea", areaInfoArray.get(0).getChannelInfo());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_title_left:
                finish();
                break;
            case R.id.btn_title_right:
                // Starts the save chain with the currently selected list position.
                apiHandler.sendEmptyMessage(26);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only marks the choice; nothing reaches the device or the cloud until Save is pressed.
        selectedListPos = position;
        selectAreaAdapter.setSelectedItem(position);
    }

    /**
     * Rechecks every 500 ms and fires CMD_TIMEOUT once more than 6000 ms have passed since
     * clickTime; posted at 0, it stays quiet through the check at 6000 ms and fires at about 6500
     * ms, the thirteenth check.
     */
    Runnable cmdTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (Math.abs(SystemClock.elapsedRealtime() - clickTime) > (DELAY_MILLIS * 12)) {
                uiHandler.sendEmptyMessage(CMD_TIMEOUT);
                // Clears any copy that may still be queued, so the timeout message is sent once.
                uiHandler.removeCallbacks(cmdTimeoutRunnable);
                Log.d(TAG, "remove fw command timeout.");
            } else {
                uiHandler.postDelayed(cmdTimeoutRunnable, DELAY_MILLIS);
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Drops pending timeout checks and result messages before the activity goes away, then
        // stops the background looper.
        uiHandler.removeCallbacksAndMessages(null);
        apiHandler.getLooper().quit();
        super.onDestroy();
    }

    /**
     * Holds the activity weakly, so queued messages do not keep a closed activity alive.
     */
    private static class UIHandler extends Handler {
        private WeakReference<ServiceAreaActivity> refActivity;

        public UIHandler(ServiceAreaActivity activity) {
            refActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ServiceAreaActivity activity = refActivity.get();
            super.handleMessage(msg);
            if (activity == null)
                return;
            // Signals the dialog handler with 1 for every message, even when the activity is
            // finishing.
            activity.apiManager.dialogHandler.sendEmptyMessage(1);
            if (activity.isFinishing())
                return;
            switch (msg.what) {
                case SHOW_SELECTED_VIEW:
                    activity.selectAreaAdapter = new SelectAreaAdapter(activity, activity.countryCodeArray);
                    activity.selectedListPos = activity.getSelectedAreaPos();
                    activity.mAreaList.setAdapter(activity.selectAreaAdapter);
                    // Deferred with post so the selection is applied after the list has taken the
                    // new adapter.
                    activity.mAreaList.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.selectAreaAdapter.setSelectedItem(activity.selectedListPos);
                        }
                    });
                    break;
                case CMD_TIMEOUT:
                    Utility.showAlertDialog(activity, null, activity.getString(R.string.connectingFailed), activity.getString(R.string.ok), null);
                    break;
                case PLUGIN_FAIL:
                    Utility.showAlertDialog(activity, null, activity.getString(R.string.plugPowerAdapterMsg), activity.getString(R.string.ok), null);
                    break;
                case SET_AREA_FAIL:
                case SAVE_FAIL:
                    Utility.showAlertDialog(activity, null, activity.getString(R.string.conversionFail), activity.getString(R.string.ok), null);
                    break;
                case SET_AREA_SUCCESS:
                    // The device accepted the area, so the cloud save (message 18) runs next.
                    activity.apiHandler.sendEmptyMessage(18);
                    break;
                case SAVE_SUCCESS:
                    activity.quit();
                    break;
            }
        }
    }

    private void showConnectionFailDialog() {
        Utility.showAlertDialog(mContext, null, getString(R.string.connectingFailed), getString(R.string.ok), null);
    }

    /**
     * Builds the set command from the first AreaInfo, stores it in setAreaInfoCmdStr for reply
     * matching, arms the timeout and writes it to the device.
     */
    private void writeServiceAreaSettings() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("channelinfo", areaInfoArray.get(0).getChannelInfo());
            jsonObject.put("CountryCode", areaInfoArray.get(0).getCountryCode());
            jsonObject.put("A1", areaInfoArray.get(0).getA1());
            jsonObject.put("A2", areaInfoArray.get(0).getA2());
            jsonObject.put("B1", areaInfoArray.get(0).getB1());
            jsonObject.put("B2", areaInfoArray.get(0).getB2());
            jsonObject.put("offset1", areaInfoArray.get(0).getOffset1());
            jsonObject.put("offset2", areaInfoArray.get(0).getOffset2());
            setAreaInfoCmdStr = jsonObject.toString();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        Log.d(TAG, "write cmd string: " + setAreaInfoCmdStr);
        clickTime = SystemClock.elapsedRealtime();
        uiHandler.postDelayed(cmdTimeoutRunnable, DELAY_MILLIS);
        mGattUpdateReceiver.setWriteCharacteristic(setAreaInfoCmdStr);
    }

    /**
     * EXIST reloads from message 25 with the new position; NO_EXIST shows a dialog that closes the
     * activity.
     */
    @Override
    public void onTrackerExist(int status, int position) {
        apiManager.dialogHandler.sendEmptyMessage(1);
        deviceIdPos = position;
        switch (status) {
            case CheckTrackerManager.Status.EXIST:
                apiHandler.sendEmptyMessage(25);
                break;
            case CheckTrackerManager.Status.NO_EXIST:
                Utility.showAlertDialog(mContext, null, getString(R.string.trackerNotExist), getString(R.string.ok), null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                break;
        }
    }
}
