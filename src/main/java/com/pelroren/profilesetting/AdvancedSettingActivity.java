/*
 * Reads a device's profile over a Bluetooth GATT link, lets the user change the accelerometer, GPS
 * and temperature-alarm switches and a report period, then writes the profile back to the device
 * and stores the switches on the server. getBundle sends a profile "get" command, arms a polling
 * timeout and installs the receiver callback, which parses the reply into profileSettings and
 * posts SET_DATA so UIHandler fills the views. Saving writes a JSON command that is also kept in
 * setProfileCmdStr, so the callback can match the device's reply to it. A success reply sends
 * message 13 to the background apiThread, whose server result returns to UIHandler as success or
 * failure. profileSettings is shared by the callback, the view listeners and the api thread.
 */
package com.pelroren.profilesetting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.ProfileSettings;
import com.quaronex.smarttown.server.ApiManager;
import com.quaronex.smarttown.server.object.CloudServerJson;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.BaseActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.adddevice.bt.service.GattUpdateReceiver;
import com.pelroren.mainactivity.InfoFragment;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvancedSettingActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = AdvancedSettingActivity.class.getSimpleName();
    /**
     * Message codes handled by UIHandler; code 13, used on apiHandler, belongs to a separate
     * queue.
     */
    private static final int PROFILE_SETTING_FAIL = 0;
    private static final int PROFILE_SETTING_SUCCESS = 1;
    private static final int SET_DATA = 2;
    private static final int CMD_TIMEOUT = 3;
    /**
     * Interval at which timeoutRunnable re-checks, and the delay before its first run.
     */
    private static final long DELAY_MILLIS = 500;
    /**
     * Last profile "set" command written; onResult compares reply commands against it to tell a
     * set reply from a get reply, and it stays null until saveSettings succeeds in building it.
     */
    private String setProfileCmdStr;
    // Intent data
    private String deviceId;
    private UIHandler uiHandler;
    private ProfileSettings profileSettings;
    private ToggleButton AccelerometerSwitch;
    private ToggleButton gpsSwitch;
    private ToggleButton TemperatureSwitch;
    private SeekBar seekBar;
    private int progressValue;
    private TextView periodTime;
    private TextView periodUnit;
    private Bundle bundle;
    private GattUpdateReceiver mGattUpdateReceiver;
    private ApiManager apiManager;
    private Handler apiHandler;
    /**
     * Elapsed-realtime stamp taken when the "get" command is written; timeoutRunnable measures
     * from it.
     */
    private long clickTime = 0;
    /**
     * Polls every 500 ms rather than waiting once: posted at t=0, it runs near 500, 1000, … ms and
     * first sees more than 6000 ms elapsed near 6500 ms, then posts CMD_TIMEOUT. Only the "get"
     * command arms it; the get reply removes it.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (Math.abs(SystemClock.elapsedRealtime() - clickTime) > 6000L) { // NOTE: cmd timeout is 6sec.
                uiHandler.sendEmptyMessage(CMD_TIMEOUT);
                // The else branch is not taken here, so the runnable is not re-posted; this
                // removal also drops any copy still queued.
                uiHandler.removeCallbacks(timeoutRunnable);
                Log.d(TAG, "remove timeout for get profile setting.");
            } else {
                uiHandler.postDelayed(timeoutRunnable, DELAY_MILLIS);
            }
        }
    };

    /**
     * Override
     **/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_setting);
        apiManager = new ApiManager(this);
        // uiHandler and apiManager must exist before getBundle, which posts timeoutRunnable on
        // uiHandler and messages apiManager.dialogHandler.
        uiHandler = new UIHandler(this);
        HandlerThread apiThread = new HandlerThread("apiThread");
        apiThread.start();
        getBundle();
        initProfileSettingView();

        // apiHandler is assigned after getBundle; the callback only uses it after a "set" reply,
        // which needs saveSettings to have run first.
        apiHandler = new Handler(apiThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // edit advanced setting on the server
                    case 13:
                        // Only the three on/off flags go to the server; the report period,
                        // temperature value and g_sens reach only the device.
                        CloudServerJson cJson = apiManager.editAdvancedSetting(Utility.getClientToken(getApplicationContext()), deviceId, profileSettings.isAccelerometerOn(), profileSettings.isGpsOn(), profileSettings.isTemperatureOn());
                        // success or fail message
                        if (cJson != null) {
                            uiHandler.sendEmptyMessage(PROFILE_SETTING_SUCCESS);
                        } else {
                            uiHandler.sendEmptyMessage(PROFILE_SETTING_FAIL);
                        }
                        break;
                }
                // Returning false lets the Handler also run its own handleMessage, which the
                // default Handler leaves empty.
                return false;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (uiHandler != null) {
            // Stops the timeout from posting a CMD_TIMEOUT dialog after the screen is left; a
            // message already sent is not removed.
            uiHandler.removeCallbacks(timeoutRunnable);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (apiHandler != null) {
            // Quitting the looper ends apiThread and drops any message 13 still queued.
            apiHandler.getLooper().quit();
        }
    }

    /**
     * Looks up and labels the views only; their values are filled by setData once the device
     * replies.
     */
    private void initProfileSettingView() {
        TextView title = (TextView) findViewById(R.id.txt_titlebar);
        title.setText(getResources().getString(R.string.advancedSetting));

        Button titleLeftBtn = (Button) findViewById(R.id.btn_title_left);
        titleLeftBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_close_selector, 0, 0, 0);
        titleLeftBtn.setBackgroundResource(R.color.transparent);
        titleLeftBtn.setVisibility(View.VISIBLE);
        titleLeftBtn.setOnClickListener(this);

        Button saveBtn = (Button) findViewById(R.id.btn_advanced_save);
        saveBtn.setOnClickListener(this);

        RelativeLayout accelerometerLayout = (RelativeLayout) findViewById(R.id.view_accelerometer);
        RelativeLayout gpsLayout = (RelativeLayout) findViewById(R.id.view_gps);
        RelativeLayout tempLayout = (RelativeLayout) findViewById(R.id.view_temperature);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.view_period);
        // The period controls are looked up inside the view_period container.
        seekBar = (SeekBar) layout.findViewById(R.id.seekbar_period);
        periodTime = (TextView) layout.findViewById(R.id.txt_period_time);
        periodUnit = (TextView) layout.findViewById(R.id.txt_period_unit);

        initAccelerometerLayout(accelerometerLayout);
        initGpsLayout(gpsLayout);
        initTemperatureLayout(tempLayout);
    }

    /**
     * Without intent extras nothing is written to the device and no callback is installed.
     */
    private void getBundle() {
        bundle = getIntent().getExtras();
        if (bundle != null) {
            deviceId = bundle.getString("deviceGid");
            // Dialog handler
            apiManager.dialogHandler.sendEmptyMessage(0);
            mGattUpdateReceiver = InfoFragment.getGattUpdateReceiver();
            mGattUpdateReceiver.setWriteCharacteristic("{\"profile\":\"get\"}");
            clickTime = SystemClock.elapsedRealtime();
            uiHandler.postDelayed(timeoutRunnable, DELAY_MILLIS);
            // Assigning this field replaces whatever callback the shared receiver held before.
            mGattUpdateReceiver.receiverResultCallback = new GattUpdateReceiver.ReceiverResultCallback() {
                @Override
                public void onResult(JSONObject job, String commandStr) {
                    Log.d(TAG, "onResult");
                    if (job != null) {
                        // Replies are matched by their command string, compared
                        // case-insensitively.
                        if (commandStr.equalsIgnoreCase("{\"profile\":\"get\"}")) {
                            uiHandler.removeCallbacks(timeoutRunnable);
                            try {
                                int profileType;
                                // Presence is tested with contains on the whole JSON text, which
                                // also matches inside other keys or values: a reply holding only
                                // "profile_update" passes this test, then getString("profile")
                                // throws and the catch path is taken.
                                if (job.toString().contains("profile")) {
                                    profileType = Integer.valueOf(job.getString("profile"));
                                } else {
                                    // Absent keys fall back to profile 1, GPS on, accelerometer
                                    // on, temperature 40, alarm on, period "1" and g_sens
                                    // "0.0625".
                                    profileType = 1;
                                }
                                boolean isGPSOn;
                                if (job.toString().contains("GPS")) {
                                    if (job.getString("GPS").equalsIgnoreCase("on")) {
                                        isGPSOn = true;
                                    } else {
                                        isGPSOn = false;
                                    }
                                } else {
                                    isGPSOn = true;
                                }
                                boolean isAccelerometerOn;
                                if (job.toString().contains("accelerometer")) {
                                    if (job.getString("accelerometer").equalsIgnoreCase("on")) {
                                        isAccelerometerOn = true;
                                    } else {
                                        isAccelerometerOn = false;
                                    }
                                } else {
                                    isAccelerometerOn = true;
                                }
                                int tempValue;
                                // Only this field is checked with has, so the "temperature_alarm"
                                // key does not count as "temperature".
                                if (job.has("temperature")) {
                                    tempValue = Integer.valueOf(job.getString("temperature"));
                                } else {
                                    tempValue = 40;
                                }
                                boolean isTempOn;
                                if (job.toString().contains("temperature_alarm")) {
                                    if (job.getString("temperature_alarm").equalsIgnoreCase("on")) {
                                        isTempOn = true;
                                    } else {
                                        isTempOn = false;
                                    }
                                } else {
                                    isTempOn = true;
                                }
                                String reportPeriod;
                                if (job.toString().contains("report_period")) {
                                    reportPeriod = job.getString("report_period");
                                    // Device periods 60 and 240 map to slider positions 6 and 7,
                                    // which showPeriodValue shows as 1 and 4 hours; any other
                                    // value is used as the position itself, so "3" stays "3" and
                                    // shows 3 min.
                                    if (reportPeriod.equalsIgnoreCase("60")) {
                                        reportPeriod = "6";
                                    } else if (reportPeriod.equalsIgnoreCase("240")) {
                                        reportPeriod = "7";
                                    }
                                } else {
                                    reportPeriod = "1";
                                }
                                String gSen;
                                if (job.toString().contains("g_sens")) {
                                    gSen = job.getString("g_sens");
                                } else {
                                    gSen = "0.0625";
                                }

                                profileSettings = new ProfileSettings(profileType, isAccelerometerOn, isGPSOn, isTempOn, tempValue, reportPeriod, gSen);
                                // jump to show initial view
                                uiHandler.sendEmptyMessage(SET_DATA);

                            } catch (JSONException e) {
                                e.printStackTrace();
                                // On a parse error the settings passed in the intent under
                                // "advancedData" are shown instead.
                                profileSettings = bundle.getParcelable("advancedData");
                                uiHandler.sendEmptyMessage(SET_DATA);
                            }
                        } else if (commandStr.equalsIgnoreCase(setProfileCmdStr)) {
                            try {
                                // Only "success" leads on to the server update; any other value
                                // shows the failure toast and closes the screen.
                                if (job.getString("profile_update").equalsIgnoreCase("success")) {
                                    apiHandler.sendEmptyMessage(13);

                                } else {
                                    uiHandler.sendEmptyMessage(PROFILE_SETTING_FAIL);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.d(TAG, "[Set Profile] Exception - fail");
                                uiHandler.sendEmptyMessage(PROFILE_SETTING_FAIL);
                            }
                        }

                    } else {
                        // A null reply fails the same way for both the get and set commands.
                        uiHandler.sendEmptyMessage(PROFILE_SETTING_FAIL);
                    }

                }

                @Override
                public void onFWResult(String echoClient) {
                }

                @Override
                public void serviceDiscoveredFinish(boolean bDisonnect) {
                    Log.d(TAG, "serviceDiscoveredFinish :" + bDisonnect);
                    // Unbinds the service and closes the screen whatever the flag says.
                    InfoFragment.unbindService();
                    finish();
                }
            };
        }
    }

    /**
     * UI Initial
     **/

    private void setData() {
        setAccelerometerData();
        setGpsData();
        setTemperatureData();
        setPeriodData();
    }

    private void initAccelerometerLayout(RelativeLayout v) {
        TextView title = (TextView) v.findViewById(R.id.txt_info_cell_title);
        title.setText(R.string.accelerometerSensor);
        AccelerometerSwitch = (ToggleButton) v.findViewById(R.id.btn_toggle);
    }

    private void initGpsLayout(RelativeLayout v) {
        TextView title = (TextView) v.findViewById(R.id.txt_info_cell_title);
        title.setText(R.string.gpsSensor);
        gpsSwitch = (ToggleButton) v.findViewById(R.id.btn_toggle);
    }

    private void initTemperatureLayout(RelativeLayout v) {
        TextView title = (TextView) v.findViewById(R.id.txt_info_cell_title);
        title.setText(R.string.temperatureSensor);
        TemperatureSwitch = (ToggleButton) v.findViewById(R.id.btn_toggle);
    }

    private void setAccelerometerData() {
        // The listener is attached after setChecked, so on the first call the initial value does
        // not pass through it.
        AccelerometerSwitch.setChecked(profileSettings.isAccelerometerOn());
        AccelerometerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                profileSettings.setAccelerometerOn(isChecked);
            }
        });
    }

    private void setGpsData() {
        gpsSwitch.setChecked(profileSettings.isGpsOn());
        gpsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                profileSettings.setGpsOn(isChecked);
            }
        });
    }

    private void setTemperatureData() {
        TemperatureSwitch.setChecked(profileSettings.isTemperatureOn());
        TemperatureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                profileSettings.setTemperatureOn(isChecked);
            }
        });
    }

    private void setPeriodData() {
        // reportPeriod holds the slider position (0–7) after the mapping in onResult, not the
        // device value.
        progressValue = Integer.valueOf(profileSettings.getReportPeriod());
        showPeriodValue();
        // The seek-bar listener is attached after this, so on the first call the initial position
        // does not write back into profileSettings.
        seekBar.setProgress(Integer.valueOf(profileSettings.getReportPeriod()));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d(TAG, "progress :" + progress);
                progressValue = progress;
                // Stores the slider position as a string; saveSettings converts 6 and 7 back into
                // device values.
                profileSettings.setReportPeriod(String.valueOf(progress));
                showPeriodValue();
            }
        });
    }

    /**
     * Positions 1–5 show that many minutes, 6 shows 1 hour, 7 shows 4 hours, and anything else,
     * including 0, shows 10 sec.
     */
    private void showPeriodValue() {
        if (progressValue > 0 && progressValue < 6) {
            periodTime.setText(String.valueOf(progressValue));
            periodUnit.setText(getString(R.string.min));
        } else if (progressValue == 6) {
            periodTime.setText("1");
            periodUnit.setText(getString(R.string.hour));
        } else if (progressValue == 7) {
            periodTime.setText("4");
            periodUnit.setText(getString(R.string.hour));
        } else {
            periodTime.setText("10");
            periodUnit.setText(getString(R.string.sec));
        }
    }

    /**
     * Reverses the period mapping: 6 → "60", 7 → "240", any other position is sent as its own
     * number, so 3 → "3". All fields except g_sens are sent as strings.
     */
    private void saveSettings() {
        // Dialog handler
        apiManager.dialogHandler.sendEmptyMessage(0);
        String period;
        if (progressValue == 6) {
            period = "60";
        } else if (progressValue == 7) {
            period = "240";
        } else {
            period = String.valueOf(progressValue);
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("profile", String.valueOf(profileSettings.getProfileMode()));
            jsonObject.put("GPS", profileSettings.isGpsOn() ? "on" : "off");
            jsonObject.put("accelerometer", profileSettings.isAccelerometerOn() ? "on" : "off");
            jsonObject.put("temperature", String.valueOf(profileSettings.getTemperatureValue()));
            jsonObject.put("temperature_alarm", profileSettings.isTemperatureOn() ? "on" : "off");
            jsonObject.put("report_period", period);
            jsonObject.put("g_sens", profileSettings.getGSensor());
            // Assigned only if every put succeeds; after a JSONException the previous command
            // string is kept and written again.
            setProfileCmdStr = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "write cmd string: " + setProfileCmdStr);
        // No timeout is armed for this write; the reply arrives in onResult's set branch.
        mGattUpdateReceiver.setWriteCharacteristic(setProfileCmdStr);
    }

    /**
     * Hands the edited settings back to the calling screen under "advancedSettings"; only the
     * success path calls this.
     */
    private void setResultBeforeQuit() {
        Intent intent = new Intent();
        intent.putExtra("advancedSettings", profileSettings);
        setResult(RESULT_OK, intent);
    }

    /**
     * Handler & Listener
     **/

    private static class UIHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep a finished activity alive.
         */
        private WeakReference<AdvancedSettingActivity> refActivity;

        public UIHandler(AdvancedSettingActivity activity) {
            refActivity = new WeakReference<AdvancedSettingActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final AdvancedSettingActivity activity = refActivity.get();
            super.handleMessage(msg);
            // Dialog handler
            activity.apiManager.dialogHandler.sendEmptyMessage(1);
            switch (msg.what) {
                case SET_DATA:
                    activity.setData();

                    break;
                case PROFILE_SETTING_SUCCESS:
                    Utility.showToast(activity, activity.getString(R.string.dataSaveSuccess));
                    activity.setResultBeforeQuit();
                    activity.finish();
                    break;
                // Finishes without setResult, so the caller gets Android's default
                // RESULT_CANCELED.
                case PROFILE_SETTING_FAIL:
                    Utility.showToast(activity, activity.getString(R.string.dataSaveFail));
                    activity.finish();
                    break;
                case CMD_TIMEOUT:
                    // The timeout alert closes the screen only when its button is pressed.
                    Utility.showAlertDialog(activity, null, activity.getString(R.string.setupFailMsg), activity.getString(R.string.ok), null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.finish();
                                }
                            });
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The save button starts the device write; the title-bar button closes the screen without
        // saving.
        switch (v.getId()) {
            case R.id.btn_advanced_save:
                saveSettings();
                break;
            case R.id.btn_title_left:
                finish();
                break;
        }
    }
}
