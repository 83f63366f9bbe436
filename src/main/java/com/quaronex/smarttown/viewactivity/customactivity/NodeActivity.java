/*
 * Screen for binding, unbinding and listing cloud devices by MAC suffix and model type, showing
 * raw server JSON or an error text. Button clicks are checked on the main thread, then posted as
 * message codes to a handler on a background HandlerThread, where ApiManager's blocking calls run.
 * Each outcome is stored in jsonObjString and reported by code to UIHandler on the main thread,
 * which updates resultText. The api and UI handlers read separate code sets, so equal numbers such
 * as 4 do not collide; onDestroy quits the background looper.
 */
package com.quaronex.smarttown.viewactivity.customactivity;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.server.ApiManager;
import com.quaronex.smarttown.server.object.CloudServerJson;
import com.quaronex.smarttown.util.DevProfileModeEnum;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.BaseActivity;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NodeActivity extends BaseActivity implements View.OnClickListener{


    /**
     * Outcome codes read only by UIHandler; the background handler uses its own codes 4, 6, 7 and
     * 8.
     */
    private static final int BIND_FAIL = 0;
    private static final int BIND_SUCCESS = 1;
    private static final int UNBIND_FAIL = 2;
    private static final int UNBIND_SUCCESS = 3;
    private static final int GET_DEVICE_FAIL = 4;
    private static final int GET_DEVICE_SUCCESS = 5;

    /**
     * Shares the background handler's code space: it is posted to apiHandler, where it triggers
     * removal of a device that was bound but not renamed.
     */
    private static final int EDIT_FAIL = 7;

    private boolean isGeofenceOn = false;
    private boolean isAccelerometerOn = false;
    private boolean isGpsOn = false;
    private boolean isTemperatureOn = false;

    private EditText macEditText;
    private EditText devTypeEditText;

    private Handler apiHandler;
    private UIHandler uiHandler;

    private ApiManager apiManager;
    private TextView resultText;

    /**
     * Written on the background thread before a success code is posted, and read by UIHandler when
     * that code arrives.
     */
    private String jsonObjString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_node);
        uiHandler = new UIHandler(this);
        apiManager = new ApiManager(this);

        // Network calls run on this thread's looper one message at a time, so a second click waits
        // until the previous request finishes.
        HandlerThread apiThread = new HandlerThread("apiThread");
        apiThread.start();
        apiHandler = new Handler(apiThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {

                    // Bind: the address sent is a fixed prefix plus the 8 characters typed, and
                    // the type is upper-cased, so "bla-001" is sent as "BLA-001".
                    case 4: {
                        //bind device
                        String macAddress = "101a" + macEditText.getText().toString();
                        String deviceType = devTypeEditText.getText().toString().toUpperCase();
                        // Code 0 goes to ApiManager's dialogHandler before each request; UIHandler
                        // sends 1 to it for every outcome.
                        apiManager.dialogHandler.sendEmptyMessage(0);
                        CloudServerJson cloudServerJson = apiManager.bindDevice(apiManager.getToken(), macAddress,
                                deviceType, "", "0000001000000000", Utility.getUserName(NodeActivity.this));


                        if (cloudServerJson != null) {

                            String status = "";
                            try {
                                JSONObject jsonObject = (JSONObject)cloudServerJson.getJsonObj();
                                 status = jsonObject.getJSONObject("status").getString("code");

                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A response without status.code counts as a failed bind; break
                                // leaves the switch without posting anything else.
                                uiHandler.sendEmptyMessage(BIND_FAIL);
                                break;
                            }

                            // Kept before branching, so the text shown on BIND_SUCCESS is always
                            // the bind response, even when the device is then renamed.
                            jsonObjString = cloudServerJson.getJsonObj().toString();

                            // bind device success
                            if (status.equals(String.valueOf(1458))) {
                                uiHandler.sendEmptyMessage(BIND_SUCCESS);

                            }
                            else { // otherwise look up the device's gid and set its name and info
                                // Any status code other than 1458 leads here: the device list is
                                // fetched to find the gid of the device just bound so it can be
                                // named.
                                CloudServerJson jsonGetDevice = apiManager.getDeviceList(apiManager.getToken());
                                if (jsonGetDevice != null) {
                                    JSONObject jsonObject = null;
                                    String gid = null;
                                    try {
                                        jsonObject = (JSONObject) jsonGetDevice.getJsonObj();

                                        JSONArray deviceArray = jsonObject.getJSONArray("device_list");

                                        // MACs are compared case-insensitively; if several entries
                                        // match, the last one's gid is kept, and if none does, gid
                                        // stays null.
                                        for (int i = 0; i < deviceArray.length(); i ++) {
                                            JSONObject deviceObj = deviceArray.getJSONObject(i);
                                            String mactemp = deviceObj.getString("mac");
                                            if (mactemp.equalsIgnoreCase(macAddress)) {

                                                gid = deviceObj.getString("gid");

                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        //send edit fail message
                                        apiHandler.sendEmptyMessage(EDIT_FAIL);
                                        break;

                                    }

                                    // The name prefix is a string resource chosen from the typed
                                    // type through DevProfileModeEnum.ByDeviceModel.
                                    int strResId = DevProfileModeEnum.ByDeviceModel(deviceType).getStringResId();
                                    String macTemp = macEditText.getText().toString();
                                    // excute only posts code 4 for an 8-character entry, so this
                                    // keeps the last four characters: "1234ABCD" gives "ABCD" and
                                    // a name such as "<model string>_ABCD".
                                    macTemp = macTemp.substring(macTemp.length() - 4, macTemp.length());
                                    String deviceName = getString(strResId) + "_" + macTemp;
                                    Log.d("NodeActivity", "name : " + deviceName);
                                    CloudServerJson jsonEdit = apiManager.editDeviceInfo(apiManager.getToken(), gid, deviceName, Utility.getUserName(NodeActivity.this), "", "", false, "6", "", "", "", "0.0", "0.0", "", "care");
                                    // Only a non-null reply is checked here; its content is not
                                    // inspected.
                                    if (jsonEdit != null) {
                                        uiHandler.sendEmptyMessage(BIND_SUCCESS);

                                    } else {
                                        //edit device failed
                                        //send edit fail message
                                        apiHandler.sendEmptyMessage(EDIT_FAIL);
                                    }
                                } else {
                                    //get device list failed

                                    apiHandler.sendEmptyMessage(EDIT_FAIL);
                                }

                            }
                        }
                        else {
                            // A null bind reply, with nothing to parse, reports BIND_FAIL.
                            uiHandler.sendEmptyMessage(BIND_FAIL);
                        }

                        break;
                    }

                    case 6: {
                        //unbind device
                        String macAddrss = "101a" + macEditText.getText().toString();
                        apiManager.dialogHandler.sendEmptyMessage(0);
                        CloudServerJson cloudServerJson = apiManager.removeDevice(macAddrss,  apiManager.getToken());
                        if (cloudServerJson != null) {
                            // Any non-null reply counts as unbound, and its JSON is shown.
                            jsonObjString = cloudServerJson.getJsonObj().toString();
                            uiHandler.sendEmptyMessage(UNBIND_SUCCESS);
                        } else {
                            uiHandler.sendEmptyMessage(UNBIND_FAIL);
                        }
                        break;
                    }

                    // Reached only from the bind case after renaming failed; the removal result is
                    // ignored and BIND_FAIL is always reported.
                    case EDIT_FAIL: { //edit failed and then unbind device
                        String macAddr = "101a" + macEditText.getText().toString();

                        apiManager.removeDevice(macAddr,  apiManager.getToken());

                        uiHandler.sendEmptyMessage(BIND_FAIL);

                        break;
                    }

                    //get device list
                    case 8: {
                        // Device list: only the device_list array is kept for display, and a
                        // missing array reports GET_DEVICE_FAIL.
                        apiManager.dialogHandler.sendEmptyMessage(0);
                        CloudServerJson cloudServerJson = apiManager.getDeviceList(apiManager.getToken());

                        if (cloudServerJson != null) {
                            try {
                                JSONObject jsonObject = (JSONObject) cloudServerJson.getJsonObj();
                                JSONArray array = jsonObject.getJSONArray("device_list");
                                jsonObjString = array.toString();

                                uiHandler.sendEmptyMessage(GET_DEVICE_SUCCESS);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                uiHandler.sendEmptyMessage(GET_DEVICE_FAIL);
                            }
                        } else {
                            uiHandler.sendEmptyMessage(GET_DEVICE_FAIL);
                        }

                        break;
                    }
                    default:
                        break;
                }
                // Returning false lets Handler.handleMessage also run, which does nothing for a
                // plain Handler.
                return false;
            }
        });

        // Sets the view fields that both handlers read, such as macEditText and resultText.
        initNodeView();

    }

    /**
     * Runs on the main looper and holds the activity only weakly, so queued results do not keep a
     * destroyed activity reachable.
     */
    private static class UIHandler extends Handler {
        private WeakReference<NodeActivity> refActivity;
        public UIHandler(NodeActivity localActivity) {
            this.refActivity = new WeakReference<>(localActivity);
        }
        @Override
        public void handleMessage(Message msg) {
            NodeActivity localActivity = refActivity.get();
            super.handleMessage(msg);
            // Every handled code first posts 1 to dialogHandler, pairing with the 0 sent before
            // the request.
            localActivity.apiManager.dialogHandler.sendEmptyMessage(1);

            switch (msg.what) {

                case UNBIND_FAIL:
                    localActivity.resultText.setText(localActivity.getString(R.string.unbindFail));
                    break;
                case UNBIND_SUCCESS:
                    // Success codes show the stored JSON text; failure codes show a fixed string
                    // resource instead.
                    localActivity.resultText.setText(localActivity.jsonObjString);
                    break;
                case BIND_SUCCESS:
                    localActivity.resultText.setText(localActivity.jsonObjString);
                    break;

                case BIND_FAIL:
                    localActivity.resultText.setText(localActivity.getString(R.string.bindFail));

                    break;

                case GET_DEVICE_FAIL: {
                    localActivity.resultText.setText(localActivity.getString(R.string.failedFindDevice));
                    break;
                }

                case GET_DEVICE_SUCCESS : {
                    localActivity.resultText.setText(localActivity.jsonObjString);
                    break;
                }

                default:
                    break;
            }
        }
    }

    private void initNodeView() {
        Button bindBtn = (Button) findViewById(R.id.btn_bind);
        bindBtn.setOnClickListener(this);

        Button unbindBtn = (Button) findViewById(R.id.btn_unbind);
        unbindBtn.setOnClickListener(this);

        Button listDeviceBtn = (Button) findViewById(R.id.btn_list_device);
        listDeviceBtn.setOnClickListener(this);

        macEditText = (EditText) findViewById(R.id.edit_mac);
        devTypeEditText = (EditText) findViewById(R.id.edit_devType);

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        resultText= (TextView) findViewById(R.id.txt_device_list);
    }



    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Ends the background thread's looper; messages still queued on it are dropped.
        apiHandler.getLooper().quit();
        super.onDestroy();
    }





    /**
     * Checks input before posting: an empty or non-8-character MAC shows macAddressFail, and bind
     * (4) also needs a valid type, while unbind (6) skips the type check.
     */
    private void excute(int apiType) {
        if (!macEditText.getText().toString().equalsIgnoreCase("")) {
            if (macEditText.getText().length() == 8) {

                if (apiType == 4) {
                    if (isValidType(devTypeEditText.getText().toString())) {
                        apiHandler.sendEmptyMessage(apiType);
                    } else {
                        Utility.showToast(getApplicationContext(),getString(R.string.devTypeFail));
                    }
                } else {
                    apiHandler.sendEmptyMessage(apiType);
                }

            } else {
                Utility.showToast(getApplicationContext(),getString(R.string.macAddressFail));
            }
        } else {
            Utility.showToast(getApplicationContext(), getString(R.string.macAddressFail));
        }
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_list_device: {
                // Listing needs no input, so it is posted without going through excute.
                apiHandler.sendEmptyMessage(8);
                break;
            }
            case R.id.btn_bind: {
                excute(4);
                break;
            }
            case R.id.btn_unbind: {
                excute(6);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Accepts exactly five model strings, ignoring case; anything else, including empty text, is
     * rejected.
     */
    private boolean isValidType(String devType) {
        if (devType.equalsIgnoreCase("BLT-001") || devType.equalsIgnoreCase("BLA-001") || devType.equalsIgnoreCase("BLA-002") || devType.equalsIgnoreCase("BLP-001") || devType.equalsIgnoreCase("BLW-001")) {
            return true;
        }
        return false;

    }

}
