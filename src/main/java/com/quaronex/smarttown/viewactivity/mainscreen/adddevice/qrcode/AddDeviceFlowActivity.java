/*
 * Runs the add-device steps after a QR scan while a loading animation plays, then hands off to the
 * success, failure, device-setting or tracker-type screen. onResume calls startFlow, which posts
 * message 11 once to a Handler on a background HandlerThread. Step 11 counts the users already
 * holding the device and posts step 4. Step 4 binds the device and, when nobody else holds it,
 * posts step 14 and looks up the device's gid. Step 14 sends name, place, coordinates and type
 * values through editDeviceInfo. Outcomes reach the main thread through ViewHandler or
 * runOnUiThread, and fields such as mDeviceId, devName and isAlreadyBind are written on the
 * background thread and read on the main thread.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.adddevice.qrcode;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.quaronex.smarttown.GlobalValue;
import com.quaronex.smarttown.GlobalVariables;
import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.QRCodeContent;
import com.quaronex.smarttown.server.ApiManager;
import com.quaronex.smarttown.server.databean.UserInfoBean;
import com.quaronex.smarttown.server.object.CloudServerJson;
import com.quaronex.smarttown.server.object.DeviceUserNumber;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.BaseActivity;
import com.quaronex.smarttown.viewactivity.map.GoogleApiClientImpl;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddDeviceFlowActivity extends BaseActivity {
    private final String TAG = getClass().getSimpleName();

    private GoogleApiClient mGoogleApiClient;
    private GoogleApiClientImpl mGoogleApiClientImpl;
    /**
     * These request codes are matched in onActivityResult to tell a location-settings result apart
     * from a connection-resolution result.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 0x1;
    private static final int REQUEST_CODE_RESOLVE_ERR = 7;

    /**
     * Message codes posted to mHandler and handled by ViewHandler on the main thread.
     */
    private static final int SETUP_SUCCESS = 100;
    private static final int SETUP_FAIL = 101;

    /**
     * The gid of the bound device, taken from the device list in step 4; it stays null if no
     * listed mac matches.
     */
    private String mDeviceId;
    /**
     * Holds the full MAC from the DEV_MAC extra until initDevInfo cuts it to its last four
     * characters.
     */
    private String mDeviceMac;
    private String mLatitude, mLongitude;
    /**
     * Profile place values sent in step 14; they stay empty strings unless initDevInfo finds a
     * user profile.
     */
    private String city = "",area="",town ="";
    private String devName = "";
    /**
     * Set only when a device that other users hold answers the bind with code 1458; ViewHandler
     * sends it to the fail screen as the alreadyBinding extra.
     */
    private boolean isAlreadyBind = false;
    /**
     * Written by step 11 and read by step 4 to choose between the already-bound check and the full
     * setup.
     */
    private boolean hasOtherUserBind = false;
    /**
     * Nothing ever clears this flag, so the flow starts at most once for each instance of the
     * activity.
     */
    private boolean isFlowStarted = false;
    private UserInfoBean userInfoBean;

    private ApiManager mApiManager;
    private Handler mApiHandler;
    private QRCodeContent mQRCodeContent;
    private AddDeviceFlowActivity.ViewHandler mHandler;

    @InjectView(R.id.ivLoading)
    ImageView ivLoading;
    private AnimationDrawable mLoadingAnimation;

    @InjectView(R.id.btn_title_left)
    Button btnLeft;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_flow);
        ButterKnife.inject(this);

        ((TextView) findViewById(R.id.txt_titlebar)).setText(R.string.addDevice);
        btnLeft.setText(R.string.back);
        btnLeft.setVisibility(View.VISIBLE);

        ivLoading.setBackgroundResource(R.drawable.animation_loading);
        mLoadingAnimation = (AnimationDrawable) ivLoading.getBackground();

        mApiManager = new ApiManager(this);
        // The handler is created on the main thread, so its messages run there, and the background
        // steps use it to leave this screen.
        mHandler = new AddDeviceFlowActivity.ViewHandler(this);
        // This is the scan result held by the application; when it is null, onResume skips both
        // the naming and the flow.
        mQRCodeContent = ((GlobalValue) getApplication()).getQRCodeContent();
        getBundle();

        // Every API call runs on this thread one message at a time, so a step posted from inside
        // another step runs only after the current step returns.
        HandlerThread apiThread = new HandlerThread("apiThread");
        apiThread.start();
        mApiHandler = new Handler(apiThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                CloudServerJson cloudServerJson;
                String code = "";
                switch (msg.what) {
                    case 11: // query how many users already bound this device
                        hasOtherUserBind = false;
                        List<String> deviceMacList = new ArrayList<>();
                        deviceMacList.add(mQRCodeContent.getMac());
                        List<DeviceUserNumber> userNumberList = mApiManager.getDeviceUserNumber(deviceMacList);
                        if (userNumberList != null) {
                            // Only the first entry is read: hasOtherUserBind becomes true when its
                            // user count is not zero, and then step 4 is queued. An empty list
                            // queues nothing further.
                            for (DeviceUserNumber userNumber : userNumberList) {
                                hasOtherUserBind = userNumber.getUserNumber() != 0;
                                mApiHandler.sendEmptyMessage(4);
                                break;
                            }
                        }else
                            mHandler.sendEmptyMessage(SETUP_FAIL);
                        break;

                    case 4: // bind the device
                        final String deviceMac = mQRCodeContent.getMac();
                        // The bind request; the status code it returns decides the outcome only on
                        // the branch where other users already hold the device.
                        cloudServerJson = mApiManager.bindDevice(mApiManager.getToken(),
                                deviceMac,
                                mQRCodeContent.getModel(), "",
                                "0000001000000000", Utility.getUserName(AddDeviceFlowActivity.this));
                        if (cloudServerJson != null) {
                            try {
                                code = ((JSONObject) cloudServerJson.getJsonObj())
                                        .getJSONObject("status")
                                        .getString("code");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                mHandler.sendEmptyMessage(SETUP_FAIL);
                                // This break leaves the whole switch, so a reply without
                                // status.code ends step 4 on the failure screen.
                                break;
                            }
                            if(hasOtherUserBind) {
                                // Code 1458 sets isAlreadyBind, which makes the fail screen show
                                // the already-bound text; any other code opens the success screen.
                                if(code.equals(String.valueOf(1458))){//has already bound
                                    isAlreadyBind = true;
                                    mHandler.sendEmptyMessage(SETUP_FAIL);
                                }else{
                                    mHandler.sendEmptyMessage(SETUP_SUCCESS);
                                }
                            }else {
                                // The coordinates are set before step 14 is queued, because step
                                // 14 sends them.
                                setLatLng();
                                // Step 14 is only queued here and runs after this step returns. By
                                // then mDeviceId has been filled from the device list fetched
                                // below.
                                mApiHandler.sendEmptyMessage(14);
                                cloudServerJson = mApiManager.getDeviceList(mApiManager.getToken());
                                if (cloudServerJson != null) {
                                    try {
                                        JSONArray ary = ((JSONObject) cloudServerJson.getJsonObj())
                                                .getJSONArray("device_list");
                                        // Every entry is scanned, and the last one whose mac
                                        // matches ignoring case sets mDeviceId; for example, a
                                        // scanned aabbccddeeff matches a listed AABBCCDDEEFF.
                                        for (int i = 0; i < ary.length(); i++) {
                                            JSONObject obj = ary.getJSONObject(i);
                                            if (obj.getString("mac").equalsIgnoreCase(deviceMac)) {
                                                mDeviceId = obj.getString("gid");
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        mHandler.sendEmptyMessage(SETUP_FAIL);
                                        break;
                                    }

                                    // Trackers go to AddTrackerTypeActivity and every other type
                                    // goes to AddDeviceSettingActivity, both with the same extras.
                                    // startActivity is posted to the UI thread, while finish is
                                    // called from this thread.
                                    if (mQRCodeContent.getType().equals("tracker")) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                startActivity(new Intent(AddDeviceFlowActivity.this,
                                                        AddTrackerTypeActivity.class)
                                                        .putExtra("DEV_TYPE", mQRCodeContent.getType())
                                                        .putExtra("DEV_GID", mDeviceId)
                                                        .putExtra("deviceName", devName)
                                                        .putExtra("DEV_LATITUDE", mLatitude)
                                                        .putExtra("DEV_LONGITUDE", mLongitude));
                                            }
                                        });
                                        finish();
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                startActivity(new Intent(AddDeviceFlowActivity.this,
                                                        AddDeviceSettingActivity.class)
                                                        .putExtra("DEV_TYPE", mQRCodeContent.getType())
                                                        .putExtra("DEV_GID", mDeviceId)
                                                        .putExtra("deviceName", devName)
                                                        .putExtra("DEV_LATITUDE", mLatitude)
                                                        .putExtra("DEV_LONGITUDE", mLongitude));
                                            }
                                        });
                                        finish();
                                    }
                                } else {//device list fail
                                    mHandler.sendEmptyMessage(SETUP_FAIL);
                                }
                            }
                        } else
                            mHandler.sendEmptyMessage(SETUP_FAIL);
                        break;

                    case 14: // edit device info
                        // The values depend on the type: a tracker sends an empty first value and
                        // "other", a pir sends "6" and "care", and pm2.5 or flood send both values
                        // empty.
                        String enableMeteor = "";
                        String enableBabyCare = "";
                        if (mQRCodeContent.getType().equals("tracker")) {
                            enableBabyCare = "other";
                        } else if (mQRCodeContent.getType().equals("pir")) {
                            enableMeteor = "6";
                            enableBabyCare = "care";
                        }

                        // The return value is ignored; the next screen was already chosen in step
                        // 4.
                        mApiManager.editDeviceInfo(mApiManager.getToken(),
                                mDeviceId,
                                devName,
                                Utility.getUserName(AddDeviceFlowActivity.this),
                                "", "", false,
                                enableMeteor,
                                city, area,
                                town,
                                mLatitude, mLongitude,
                                "",
                                enableBabyCare);
                        break;
                }
                // Returning false lets the Handler's own handleMessage run as well, and the base
                // Handler's version does nothing.
                return false;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new impl is made on every start; initGoogleClient reuses any existing client but hands
        // it to this new impl.
        mGoogleApiClientImpl = new GoogleApiClientImpl(AddDeviceFlowActivity.this);
        initGoogleClient();
        mGoogleApiClient.connect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLoadingAnimation.start();
        // Cleared on each resume, so the fail screen gets the already-bound text only when the
        // current bind answered 1458.
        isAlreadyBind = false;
        if (mQRCodeContent != null) {
            userInfoBean = GlobalVariables.getInstance().getUserInfoBean();
            initDevInfo();
            // Only the first resume starts the sequence from message 11. pm2.5 and flood also need city,
            // area and town on the profile, or the screen closes after a warning.
            if (mQRCodeContent.getType().equals("pm2.5") || mQRCodeContent.getType().equals("flood")) {
                if (userInfoBean == null || userInfoBean.getCity().equals("") || userInfoBean.getArea().equals("") || userInfoBean.getTown().equals("")) {
                    Utility.showAlertDialog(AddDeviceFlowActivity.this, null, getString(R.string.noVillageWarning),
                            getString(R.string.ok), null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                } else {
                    startFlow();
                }
            } else {
                startFlow();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLoadingAnimation.stop();
        // Location updates are stopped only while the client is connected.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClientImpl.stopUpdateCurrentLocation();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mGoogleApiClient.disconnect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quitting the looper ends apiThread, and any messages still queued there are dropped.
        mApiHandler.getLooper().quit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles results for the two request codes above; any other request code or result code
        // is ignored.
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.i(TAG, "User agreed to make required location settings changes.");
                        // The user accepted the location settings, so updates start on the
                        // existing impl.
                        if (mGoogleApiClientImpl != null)
                            mGoogleApiClientImpl.startUpdateCurrentLocation();
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.i(TAG, "User chose not to make required location settings changes.");
                        if (mGoogleApiClient != null)
                            mGoogleApiClient.disconnect();
                        // On cancel the old client is discarded. Setting mGoogleApiClient to null
                        // makes initGoogleClient build a new client registered with the new impl
                        // before it reconnects.
                        mGoogleApiClientImpl = new GoogleApiClientImpl(AddDeviceFlowActivity.this);
                        mGoogleApiClient = null;
                        initGoogleClient();
                        mGoogleApiClient.connect();
                        break;
                }
                break;
            case REQUEST_CODE_RESOLVE_ERR:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // Only RESULT_OK retries the connection; any other result leaves the
                        // client as it is.
                        if (mGoogleApiClient != null)
                            mGoogleApiClient.connect();
                        break;
                }
                break;
        }
    }

    /**
     * Builds the client only when none exists, registering the current impl for connection
     * callbacks and failures with the location API. The impl always receives a reference to
     * whichever client is now held.
     */
    private void initGoogleClient() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(AddDeviceFlowActivity.this)
                    .addConnectionCallbacks(mGoogleApiClientImpl)
                    .addOnConnectionFailedListener(mGoogleApiClientImpl)
                    .addApi(LocationServices.API)
                    .build();
        }
        mGoogleApiClientImpl.setGoogleApiClient(mGoogleApiClient);
    }

    @OnClick(R.id.btn_title_left)
    public void onClickBackBtn(){
       onBackPressed();
    }


    /**
     * Holds the activity through a WeakReference, so a queued message does not keep a finished
     * activity from being collected.
     */
    private static class ViewHandler extends Handler {
        private WeakReference<AddDeviceFlowActivity> refActivity;
        private ViewHandler(AddDeviceFlowActivity activity){
            refActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AddDeviceFlowActivity activity = refActivity.get();
            switch (msg.what) {
                case SETUP_SUCCESS:
                    activity.startActivity(new Intent(activity.getApplicationContext(),
                            AddDeviceSuccessfulActivity.class));
                    activity.finish();
                    break;
                // Only alreadyBinding is passed, so AddDeviceFailActivity shows either its
                // already-bound text or its generic failure text.
                case SETUP_FAIL:
                    Intent setupFailIntent = new Intent(activity.getApplicationContext(),
                            AddDeviceFailActivity.class);
                    setupFailIntent.putExtra("alreadyBinding",activity.isAlreadyBind);
                    activity.startActivity(setupFailIntent);
                    activity.finish();
                    break;
            }
        }
    }
    /**
     * DEV_MAC stays null when the intent has no extras.
     */
    private void getBundle() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mDeviceMac = bundle.getString("DEV_MAC");
        }
    }

    /**
     * Falls back to "0.0" for both values when no GPS fix is returned; for example, a fix at
     * 25.03, 121.56 gives mLatitude "25.03" and mLongitude "121.56".
     */
    private void setLatLng() {
        Location location = Utility.getCurrentGpsLocation(AddDeviceFlowActivity.this);
        if (location != null) {
            mLatitude = String.valueOf(location.getLatitude());
            mLongitude = String.valueOf(location.getLongitude());
        } else {
            mLatitude = "0.0";
            mLongitude = "0.0";
        }
        Log.d(TAG, "mLatitude " + mLatitude + " mLongitude " + mLongitude);
    }

    /**
     * The isFlowStarted guard means later resumes, such as returning from a settings dialog, do
     * not post step 11 again.
     */
    private void startFlow() {
        if (!isFlowStarted) {
            isFlowStarted = true;
            mApiHandler.sendEmptyMessage(11);
        }
    }

    /**
     * Runs on every resume. It cuts the MAC to its last four characters, so AABBCCDDEEFF becomes
     * EEFF and a pir device is named with the pir string plus "_EEFF". A later run leaves a
     * four-character value unchanged, and types other than the four listed keep devName empty.
     */
    private void initDevInfo(){
        if(userInfoBean != null) {
            city = userInfoBean.getCity();
            area = userInfoBean.getArea();
            town = userInfoBean.getTown();
        }
        mDeviceMac = mDeviceMac.substring(mDeviceMac.length()-4,mDeviceMac.length());
        switch (mQRCodeContent.getType()) {
            case "pir":
                devName = getString(R.string.pir) + "_" + mDeviceMac;
                break;

            case "tracker":
                devName = getString(R.string.tracker) + "_" + mDeviceMac;
                break;

            case "pm2.5":
                devName = getString(R.string.pm2_5) + "_" + mDeviceMac;
                break;

            case "flood":
                devName = getString(R.string.flood) + "_" + mDeviceMac;
                break;
        }
    }
}
