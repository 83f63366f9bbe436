/*
 * Shows the selected tracker's dashboard: a small map that stays non-interactive in compact mode,
 * a paged history list, a door-sensor variant without history, and a no-device screen with an add
 * or retry button. Network work runs on a background HandlerThread through apiHandler's numbered
 * messages, and results come back as UIHandler messages that update the views on the main thread.
 * deviceInfoArray and deviceSettings are filled in the same loop, so one deviceIdPos indexes both
 * for the current device. Tapping the bell or avatar checks that the tracker exists, scans for its
 * BLE address if none is stored, binds BluetoothLeService, and writes a speaker find command over
 * GATT. Runnables on uiHandler poll every 500 ms against clickTime and act as timeouts for the
 * connection, the command and the alert.
 */
package com.pelroren.mainactivity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.IntentCompat;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.DeviceInfo;
import com.quaronex.smarttown.dataobject.DeviceSettings;
import com.quaronex.smarttown.dataobject.GpsInfo;
import com.quaronex.smarttown.dataobject.HistoryInfo;
import com.quaronex.smarttown.server.ApiManager;
import com.quaronex.smarttown.server.BlackloudJsonReadTask;
import com.quaronex.smarttown.server.ParseResult;
import com.quaronex.smarttown.server.object.CloudServerJson;
import com.quaronex.smarttown.server.object.DeviceOwner;
import com.quaronex.smarttown.server.object.ParseJson;
import com.quaronex.smarttown.util.CheckTrackerManager;
import com.quaronex.smarttown.util.UIFunction;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.adapter.MainHistoryAdapter;
import com.quaronex.smarttown.viewactivity.adapter.MarkerInfoAdapter;
import com.quaronex.smarttown.viewactivity.fragment.BaseFragment;
import com.quaronex.smarttown.viewactivity.fragment.GPSMapFragment;
import com.quaronex.smarttown.viewactivity.mainscreen.adddevice.bt.service.BLEScan;
import com.quaronex.smarttown.viewactivity.mainscreen.adddevice.bt.service.BluetoothLeService;
import com.quaronex.smarttown.viewactivity.mainscreen.adddevice.bt.service.BtUtility;
import com.quaronex.smarttown.viewactivity.mainscreen.adddevice.bt.service.GattUpdateReceiver;
import com.quaronex.smarttown.viewactivity.registration.SelectTrackerActivity;
import com.pelroren.profilesetting.GeofencesSettingActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is itself the listener for the map, list, swipe layouts, sliding pane, JSON read
 * task, BLE scanner, tracker check and alert dialogs, so each of those components calls back into
 * methods of this class instead of separate objects.
 */
public class LocationFragment extends BaseFragment implements
        AdapterView.OnItemClickListener,
        OnMapReadyCallback,
        GoogleMap.OnMapLoadedCallback,
        GoogleMap.OnMarkerClickListener,
        View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        SlidingPaneLayout.PanelSlideListener,
        BlackloudJsonReadTask.BlackloudJsonCallback,
        AbsListView.OnScrollListener,
        DialogInterface.OnClickListener,
        BLEScan.BLEScanCallback,
        CheckTrackerManager.TrackerExistCallback,
        GoogleMap.OnCameraChangeListener {

    private final static String TAG = "LocationFragment";
    private final static String TAG_GPS_FRAGMENT = "TAG_GPS_FRAGMENT";

    /**
     * Page size sent as the count argument of every history query; onScrollStateChanged asks for
     * the next page at offset totalDataSize.
     */
    private final static int HISTORY_DATA_COUNT = 20;
    private final static int ZOOM_LEVEL = 15;
    /**
     * Poll period shared by all four timeout runnables; each run checks the elapsed time and
     * either finishes or re-posts itself after this delay.
     */
    private static final long DELAY_MILLIS = 500;
    /**
     * Upper bound for readyRunnable; with a 500 ms period it checks about 20 times before giving
     * up.
     */
    private static final long READY_TIMEOUT = 10000;
    /**
     * How long the avatar keeps rotating after the tracker acknowledges the find command; 9000 /
     * 500 means about 18 re-posts of speakerRunnable before the stop.
     */
    private static final long SPEAKER_ALERT_TIMEOUT = 9000;
    /**
     * Message code that UIHandler turns into the setup-failed dialog; it sits in the same number
     * range as the UPDATE_ and SHOW_ codes, so it must stay distinct from them.
     */
    private static final int CMD_TIMEOUT = 1005;
    public ImageView avatarBtn;
    private View avatarView;
    private GoogleMap gMap;
    private GPSMapFragment mapFragment;
    private Context mContext;
    private BlackloudJsonReadTask blackloudJsonReadTask;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SwipeRefreshLayout refreshNoHistoryLayout;
    private OnMainScreenChangeListener mOnMainScreenListener;
    private ListView mListView;
    private MainHistoryAdapter adapter;
    private FrameLayout frameLayout;
    private RelativeLayout mainListLayout;
    private RelativeLayout titleBarLayout;
    private ImageButton dropDownUpBtn;
    private ImageButton returnGeoBtn;
    private ImageButton loraSignalBtn;
    private RelativeLayout noDeviceLayout;
    private ImageButton gpsLocationBtn;
    private Button addTrackerBtn;
    private TextView trackerNameTxt;
    private TextView batteryPercentTxt;
    /**
     * Camera zoom reused when moving to a history point, so the user's chosen zoom is kept;
     * updateHistoryData resets it to ZOOM_LEVEL.
     */
    private float zoomLevel = 0;
    private boolean isMapReady = false;
    private boolean isMapLoaded = false;
    private boolean isFullMapState = false;
    private boolean isNoDevice = true;
    private boolean isAddDevSuccess = false;

    private UIFunction.LoRaData loraData;
    private ApiManager apiManager;
    private Handler apiHandler;
    private UIHandler uiHandler;
    private ArrayList<HistoryInfo> historyArray;
    private ArrayList<DeviceInfo> deviceInfoArray;
    private ArrayList<MarkerOptions> markerOptArray;
    private ArrayList<DeviceSettings> deviceSettings;
    private String devMac;
    private String currentTime;
    private String previousTime;
    /**
     * Server offset for the next history page, kept as a string because getRelatedDeviceData takes
     * string arguments; "0" means the first page.
     */
    private String dataIndex = "0";

    private Marker mMarker;
    private Marker firstMarker;
    private MarkerOptions firstMarkerOptions;
    private RelativeLayout doorsensorLayout;
    private ImageView bellImg;
    private ImageView ivAvatarBgAnim;
    private Animation mAvatarAnim;
    private AnimationDrawable mAvatarBgAnim;
    private String downloadFileUrl;

    /**
     * Start time shared by every timeout runnable; each step that starts a runnable writes it
     * first, so only the most recently started timer measures from the right moment.
     */
    private long clickTime = 0;
    /**
     * Index of the current device into both deviceInfoArray and deviceSettings; it is also passed
     * to the host through setDeviceIdPos and into child activities as deviceIdentifier.
     */
    private int deviceIdPos = 0;
    /**
     * Ordinal of the last view that showView chose; onPanelClosed reads it to keep paging disabled
     * on the no-device screen.
     */
    private int viewTypeInt = 0;

    private Bitmap markerBitmap;
    private Bitmap smallMarkerBitmap;

    /**
     * Index of the tapped history row, or -1 when none; setMarkerToMap only focuses a row and
     * shows its info window when this is 0 or more.
     */
    private int historySelectedPos = -1;
    /**
     * Count of all history records received, including ones dropped by the trigger-type filter, so
     * it matches the server's offset rather than the number of visible rows.
     */
    private int totalDataSize = 0;

    private BluetoothLeService mBluetoothLeService;
    private BLEScan mBLEScan;
    /**
     * Non-null only between a successful service connection and unbindService; unbindService uses
     * it as the sign that a receiver is registered and the service is bound.
     */
    private static GattUpdateReceiver mGattUpdateReceiver;
    /**
     * True once GATT service discovery finished; onTrackerExist then writes the find command
     * directly instead of binding again.
     */
    private boolean isServiceDiscovered = false;
    /**
     * Toggled by the bell and avatar taps: the first tap starts a find, the next sends the stop
     * command.
     */
    private boolean isBelling = false;
    private boolean isShowFirstMarkerInfo = false;
    private ImageView notifyBadge;
    private String devName;
    private String devId;


    /**
     * showView takes an ordinal and maps it back with values(), so reordering these constants
     * changes which screen each caller gets.
     */
    public enum ViewType {NO_DEVICE, DASHBOARD, DOOR_SENSOR}

    /**
     * Message codes for UIHandler; each one names the main-thread update that the background
     * handler asks for.
     */
    private final static int UPDATE_LORA_BATTERY = 1000;
    private final static int UPDATE_HISTORY_VIEW = 1001;
    private final static int SHOW_NO_DEVICE_VIEW = 1002;
    private final static int SHOW_DASHBOARD_VIEW = 1003;
    private final static int SHOW_TRY_AGAIN_VIEW = 1004;
    private final static int UPDATE_AVATAR = 1006;


    /**
     * Binding callback for BluetoothLeService; the connect, discovery and find-command flow starts
     * here once BindService or onScanResult binds.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The steps run in this order: initialize, connect to the stored BLE address, register
            // the GATT receiver, attach its callback, then start the 6 s connection watchdog.
            // unbindService acts only once mGattUpdateReceiver is set, so a failed initialize
            // releases the binding here.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.d(TAG, "Unable to initialize Bluetooth");
                isServiceDiscovered = false;
                isBelling = false;
                getActivity().unbindService(this);
                apiManager.dialogHandler.sendEmptyMessage(1);
                Utility.showToast(getContext(), getString(R.string.btConnectionFail));
                mAvatarBgAnim.stop();
                ivAvatarBgAnim.setVisibility(View.INVISIBLE);
            } else {
                // Connects to the address stored in the current device's settings; onTrackerExist
                // only binds when that address is not empty.
                mBluetoothLeService.connect(deviceSettings.get(deviceIdPos).getBLEMacAddress());

                // For service discovered callback
                mGattUpdateReceiver = new GattUpdateReceiver(mBluetoothLeService);
                getActivity().registerReceiver(mGattUpdateReceiver, mGattUpdateReceiver.makeGattUpdateIntentFilter());
                // Receives the replies to commands written over GATT and the end of service
                // discovery; commandStr is the exact string that was written.
                mGattUpdateReceiver.receiverResultCallback = new GattUpdateReceiver.ReceiverResultCallback() {
                    @Override
                    public void onResult(JSONObject job, String commandStr) {
                        Log.d(TAG, "onResult");
                        Log.d(TAG, "command : " + commandStr);
                        if (job != null) {
                            // Reply to the find command: the 6 s command timeout is cancelled
                            // first, and an "alert" value in the reply means the tracker is
                            // sounding, so speakerRunnable starts its 9 s run from a new
                            // clickTime.
                            if (commandStr.equalsIgnoreCase("{\"speaker\":\"find\"}")) {
                                uiHandler.removeCallbacks(cmdTimeoutRunnable);
                                try {
                                    if (job.getString("speaker").equalsIgnoreCase("alert")) {

                                        clickTime = SystemClock.elapsedRealtime();
                                        uiHandler.postDelayed(speakerRunnable, DELAY_MILLIS);
                                        mAvatarBgAnim.stop();
                                        ivAvatarBgAnim.setVisibility(View.INVISIBLE);
                                        startAvatarRotateAnim();
                                    }
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            } else if (commandStr.equalsIgnoreCase("{\"speaker\":\"x\"}")) {
                                // Reply to the stop command written by the second bell tap: the
                                // binding is released and the alert timer stopped so the rotation
                                // is not cleared a second time later.
                                unbindService();
                                uiHandler.removeCallbacks(speakerRunnable);
                            }

                        } else {
                            // A null reply ends the find; the dialog gets this fragment as
                            // listener, so its OK button unbinds the service through
                            // onClick(DialogInterface, int).
                            mAvatarBgAnim.stop();
                            ivAvatarBgAnim.setVisibility(View.INVISIBLE);

                            Utility.showAlertDialog(getContext(), null,
                                    getString(R.string.btConnectionFail),
                                    getString(R.string.ok),
                                    null, LocationFragment.this);
                        }
                    }

                    @Override
                    public void onFWResult(String FW_ver) {

                    }


                    // Called when GATT service discovery ends; the loading dialog is hidden either
                    // way and the result is stored so later taps can skip binding.
                    @Override
                    public void serviceDiscoveredFinish(boolean isFinish) {
                        Log.d(TAG, "serviceDiscoveredFinish :" + isFinish);
                        apiManager.dialogHandler.sendEmptyMessage(1);
                        isServiceDiscovered = isFinish;
                        if (isFinish) {
                            // Discovery succeeded, so the connection watchdog is cancelled before
                            // the command watchdog starts; clickTime is reset so the 6 s window
                            // counts from the write.
                            uiHandler.removeCallbacks(runnable);

                            clickTime = SystemClock.elapsedRealtime();
                            uiHandler.postDelayed(cmdTimeoutRunnable, DELAY_MILLIS);

                            // Writing the find command is what leads to onResult above; if no
                            // reply arrives within 6 s, cmdTimeoutRunnable shows the setup-failed
                            // dialog.
                            mGattUpdateReceiver.setWriteCharacteristic("{\"speaker\":\"find\"}");
                        } else {
                            mAvatarBgAnim.stop();
                            ivAvatarBgAnim.setVisibility(View.INVISIBLE);
                            uiHandler.removeCallbacks(runnable);
                            unbindService();
                            Utility.showAlertDialog(getContext(), null, getString(R.string.btConnectionFail),
                                    getString(R.string.ok), null, LocationFragment.this);
                        }

                    }
                };
                // Starts the connection watchdog; serviceDiscoveredFinish cancels it, otherwise it
                // gives up after 6 s.
                clickTime = SystemClock.elapsedRealtime();
                uiHandler.postDelayed(runnable, DELAY_MILLIS);
                Log.d(TAG, "onServiceConnected");

            }
        }

        // The system dropped the service; the reference is cleared and the animation and dialog
        // stopped, but mGattUpdateReceiver stays set until unbindService runs.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "onServiceDisconnected");
            mAvatarBgAnim.stop();
            ivAvatarBgAnim.setVisibility(View.INVISIBLE);
            apiManager.dialogHandler.sendEmptyMessage(1);
            mBluetoothLeService = null;
            isServiceDiscovered = false;
            Utility.showToast(getContext(), getString(R.string.btConnectionFail));
        }
    };

    /**
     * Connection watchdog: for example, with clickTime at 1000 ms it re-posts itself every 500 ms
     * until the clock passes 7000 ms, then hides the dialog and, only if discovery never finished,
     * unbinds and shows the connecting-failed dialog.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (Math.abs(SystemClock.elapsedRealtime() - clickTime) > 6000) {
                apiManager.dialogHandler.sendEmptyMessage(1);
                if (!isServiceDiscovered) {
                    mAvatarBgAnim.stop();
                    ivAvatarBgAnim.setVisibility(View.INVISIBLE);
                    unbindService();
                    Utility.showAlertDialog(getContext(), null,
                            getString(R.string.connectingFailed), getString(R.string.ok),
                            null, LocationFragment.this);
                }
                uiHandler.removeCallbacks(runnable);
                Log.d(TAG, "remove timeout for connect GATT server.");
            } else {
                uiHandler.postDelayed(runnable, DELAY_MILLIS);
            }
        }
    };

    /**
     * Alert timer: after an acknowledged find it keeps re-posting until 9 s have passed, then
     * restores the bell icon, stops the avatar rotation and releases the binding.
     */
    Runnable speakerRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "speakerRunnable");
            if (Math.abs(SystemClock.elapsedRealtime() - clickTime) > SPEAKER_ALERT_TIMEOUT) {
                bellImg.setImageResource(R.drawable.pict_bell);
                avatarBtn.clearAnimation();
                unbindService();
                uiHandler.removeCallbacks(speakerRunnable);
            } else {
                uiHandler.postDelayed(speakerRunnable, DELAY_MILLIS);
            }
        }
    };

    // Waits until the map is ready and loaded; when time is up, stops the loading dialog
    Runnable readyRunnable = new Runnable() {
        // Shares clickTime with the other timers; clickTime > 0 keeps it from timing out before
        // any timed step has stamped a start.
        @Override
        public void run() {
            if (clickTime > 0 && Math.abs(SystemClock.elapsedRealtime() - clickTime) > READY_TIMEOUT) {
                apiManager.dialogHandler.sendEmptyMessage(1);
                swipeRefreshLayout.setVisibility(View.GONE);
                refreshNoHistoryLayout.setVisibility(View.VISIBLE);
                uiHandler.removeCallbacks(readyRunnable);
                // On timeout the history window is set to the start of today up to now, so a later
                // pull-to-refresh page query still has a range.
                currentTime = String.valueOf(System.currentTimeMillis());
                previousTime = String.valueOf(Utility.getStartOfDayTimeStamp(
                        Calendar.getInstance().getTime()));
            } else if (isMapReady && isMapLoaded) {
                // Both map flags are set only by onMapReady and onMapLoaded, so the GPS query
                // starts once the map can take markers and camera moves.
                apiHandler.sendEmptyMessage(0);
                apiManager.dialogHandler.sendEmptyMessage(0);
                uiHandler.removeCallbacks(readyRunnable);
            } else {
                uiHandler.postDelayed(readyRunnable, DELAY_MILLIS);
            }
        }
    };


    /**
     * Command watchdog for the find command; after 6 s without a reply it hands off to UIHandler
     * through CMD_TIMEOUT, since the dialog must be built with the fragment's context.
     */
    Runnable cmdTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (Math.abs(SystemClock.elapsedRealtime() - clickTime) > 6000) {
                uiHandler.sendEmptyMessage(CMD_TIMEOUT);
                uiHandler.removeCallbacks(cmdTimeoutRunnable);
                Log.d(TAG, "remove timeout for audio alert.");
            } else {
                uiHandler.postDelayed(cmdTimeoutRunnable, DELAY_MILLIS);
            }
        }
    };


    /**
     * Static with a weak reference, so pending messages do not hold the fragment; it is created in
     * onCreateView on the main thread and therefore runs on the main looper.
     */
    private static class UIHandler extends Handler {
        private WeakReference<LocationFragment> refFragment;

        public UIHandler(LocationFragment localFragment) {
            this.refFragment = new WeakReference<>(localFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            LocationFragment localFragment = refFragment.get();
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_LORA_BATTERY:
                    localFragment.refreshLoraBattery();
                    break;
                case UPDATE_HISTORY_VIEW:
                    localFragment.updateHistoryData();
                    break;
                case SHOW_NO_DEVICE_VIEW:
                    localFragment.apiManager.dialogHandler.sendEmptyMessage(1);
                    localFragment.showView(ViewType.NO_DEVICE.ordinal());
                    localFragment.addTrackerBtn.setText(localFragment.getString(R.string.addTracker));
                    break;
                case SHOW_DASHBOARD_VIEW:
                    localFragment.apiManager.dialogHandler.sendEmptyMessage(1);
                    // Profile mode 3 selects the door-sensor screen; it shows no loading dialog
                    // because message 0 skips the history query whose UPDATE_HISTORY_VIEW would
                    // hide it.
                    int profileMode = localFragment.deviceSettings.get(localFragment.deviceIdPos).getProfileMode();
                    if (profileMode == 3) {
                        localFragment.showView(ViewType.DOOR_SENSOR.ordinal());
                        localFragment.apiHandler.sendEmptyMessage(0);
                    } else {
                        localFragment.showView(ViewType.DASHBOARD.ordinal());
                        localFragment.apiHandler.sendEmptyMessage(0);
                        localFragment.apiManager.dialogHandler.sendEmptyMessage(0);
                    }

                    // Message 12 saves the rebuilt device settings on the background thread.
                    if (localFragment.deviceInfoArray != null && localFragment.deviceInfoArray.size() > 0) {
                        localFragment.apiHandler.sendEmptyMessage(12);
                    }
                    // The default avatar is set at once; if a file name is stored, message 29
                    // downloads it and UPDATE_AVATAR later swaps it in, or keeps the default if
                    // the URL came back empty.
                    localFragment.mOnMainScreenListener.setDefaultAvatar(profileMode);
                    String downloadFileName = localFragment.deviceSettings.get(localFragment.deviceIdPos).getAvatarFileName();
                    if (downloadFileName != null && !downloadFileName.equalsIgnoreCase("")) {
                        localFragment.apiHandler.sendEmptyMessage(29);
                    }
                    break;
                case SHOW_TRY_AGAIN_VIEW:
                    localFragment.apiManager.dialogHandler.sendEmptyMessage(1);
                    localFragment.showView(ViewType.NO_DEVICE.ordinal());
                    localFragment.addTrackerBtn.setText(localFragment.getString(R.string.tryAgain));
                    break;
                // Setup-failed dialog from cmdTimeoutRunnable; OK releases the BLE binding so the
                // next tap starts from a fresh bind.
                case CMD_TIMEOUT:
                    Utility.showAlertDialog(localFragment.getContext(), null, localFragment.getString(R.string.setupFailMsg),
                            localFragment.getString(R.string.ok), null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    localFragment.unbindService();
                                }
                            });
                    break;
                // downloadFileUrl is set by message 29 before it sends this, and is empty when the
                // download request or its JSON failed.
                case UPDATE_AVATAR:
                    int profileMode2 = localFragment.deviceSettings.get(localFragment.deviceIdPos).getProfileMode();
                    if (localFragment.downloadFileUrl != null && !localFragment.downloadFileUrl.equalsIgnoreCase("")) {
                        localFragment.mOnMainScreenListener.setAvatar(profileMode2);
                    } else {
                        localFragment.mOnMainScreenListener.setDefaultAvatar(profileMode2);
                    }
                    break;
            }

        }
    }


    //create a handler to handle the result
    @SuppressLint("HandlerLeak")

    private Handler.Callback apiCallBack = new Handler.Callback() {
        // Runs on the apiThread looper, so blocking network calls are made here; anything that
        // touches views or historyArray is handed to uiHandler.
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Message 0 queries the latest data since the device was bound, then chains to
                // history (2) unless in door-sensor mode, and always ends with the battery and
                // LoRa refresh.
                case 0: // query GPS data
                    Utility.setGpsInfoList(getContext(), null);
                    // The bind time must contain a '.'; only the text before the first '.' is
                    // parsed, so a value like "A.B" is read as "A".
                    String timeStamp = deviceInfoArray.get(deviceIdPos).getBindDeviceTime();
                    long time = Utility.getTimeStampForString(
                            timeStamp.substring(0, timeStamp.indexOf(".")));

                    // previousTime and currentTime form the query window that message 2 reuses for
                    // every page, so later pages stay in the same range until the next message 0.
                    currentTime = String.valueOf(System.currentTimeMillis());
                    previousTime = String.valueOf(time);
                    devMac = deviceInfoArray.get(deviceIdPos).getMac();

                    // The first page at offset "0" of up to 20 records is handed to ParseResult;
                    // the stored GPS info list was cleared just before, so refreshLoraBattery
                    // falls back to defaults unless new data is stored.
                    CloudServerJson cloudJson = apiManager.getRelatedDeviceData(devMac, previousTime, currentTime,
                            "0", String.valueOf(HISTORY_DATA_COUNT));
                    if (cloudJson != null) {
                        ParseResult apiParseResult = new ParseResult();
                        apiParseResult.parseHistoryInfo(getContext(), (JSONObject) cloudJson.getJsonObj());
                    } else {
                        Log.d(TAG, "getRelatedDeviceData is null");
                        Utility.setGpsInfoList(getContext(), null);
                    }

                    // the history is only queried outside door sensor mode
                    if (deviceSettings.get(deviceIdPos).getProfileMode() != 3)
                        apiHandler.sendEmptyMessage(2);

                    // Sent last so the battery and signal views read whatever this query stored.
                    uiHandler.sendEmptyMessage(UPDATE_LORA_BATTERY);
                    break;

                case 2: // query GPS history data
                    // Message 2 fetches one history page at dataIndex; message 0 and the scroll
                    // handler send it, each after setting the offset.
                    Utility.setGpsHistoryList(getContext(), null);
                    devMac = deviceInfoArray.get(deviceIdPos).getMac();
                    Log.d(TAG, "QUERY_GPS_HISTORY_DATA dataIndex  :" + dataIndex);
                    CloudServerJson queryNormalEvent = apiManager.getRelatedDeviceData(devMac, previousTime, currentTime,
                            dataIndex, String.valueOf(HISTORY_DATA_COUNT));
                    if (queryNormalEvent != null) {
                        if (historyArray == null) {
                            Log.d(TAG, "historyArray is null, new ArrayList<>");
                            historyArray = new ArrayList<>();
                        }

                        // Rows whose trigger-type flags at index 8 or 9 are 1 are left out of the
                        // list; the rest form this page.
                        ArrayList<HistoryInfo> gpsHistoryArray = ParseResult.parseGpsHistory(mContext,
                                (JSONObject) queryNormalEvent.getJsonObj());

                        // Counts every record received, filtered or not; for example, a page of 20
                        // with 3 filtered rows shows 17 rows but moves the next offset by 20.
                        totalDataSize += gpsHistoryArray.size();
                        if (gpsHistoryArray != null) {
                            final ArrayList<HistoryInfo> pageArray = new ArrayList<>();
                            for (HistoryInfo historyInfo : gpsHistoryArray) {
                                int[] triggerType = historyInfo.getTriggerType();
                                Log.d(TAG, "triggerType[9] :" + triggerType[9]);

                                if (triggerType[9] == 1 ||
                                        triggerType[8] == 1)
                                    continue;
                                else
                                    pageArray.add(historyInfo);
                            }
                            // The page is appended on the main thread because historyArray backs
                            // the list adapter; it is posted before UPDATE_HISTORY_VIEW, and the
                            // queue runs them in that order.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    historyArray.addAll(pageArray);
                                }
                            });
                        }
                        Log.d(TAG, "historyArray size: " + historyArray.size() + " ; totalDataSize: " + totalDataSize);
                    } else {
                        Log.d(TAG, "queryNormalEvent is null");
                        Utility.setGpsHistoryList(getContext(), null);
                        // With no response the list is emptied on the main thread, so
                        // updateHistoryData takes the no-data path.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                historyArray.clear();
                            }
                        });
                    }
                    uiHandler.sendEmptyMessage(UPDATE_HISTORY_VIEW);
                    break;

                // Message 19 sends the BLE address just found by onScanResult to the server for
                // the current device.
                case 19: // edit BLE mac address
                    apiManager.editBleMac(Utility.getClientToken(getContext()),
                            deviceInfoArray.get(deviceIdPos).getDeviceId(),
                            deviceSettings.get(deviceIdPos).getBLEMacAddress());
                    break;

                case 12: // store device settings
                    Utility.setDeviceSettingsList(mContext, deviceSettings);
                    break;

                // Message 29 asks the server for a temporary URL for the avatar file and downloads
                // it; any failure leaves downloadFileUrl empty, which UPDATE_AVATAR treats as
                // use-the-default.
                case 29: // download avatar image
                    cloudJson = apiManager.downloadPicture(Utility.getClientToken(getContext()),
                            deviceInfoArray.get(deviceIdPos).getDeviceId(),
                            deviceSettings.get(deviceIdPos).getAvatarFileName());
                    if (cloudJson != null) {
                        try {
                            downloadFileUrl = ((JSONObject) cloudJson.getJsonObj()).getString("temporary_url");
                            if (downloadFileUrl != null && !downloadFileUrl.equalsIgnoreCase("")) {
                                Utility.downloadPicture(downloadFileUrl);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            downloadFileUrl = "";
                        }
                    } else {
                        downloadFileUrl = "";
                    }
                    uiHandler.sendEmptyMessage(UPDATE_AVATAR);
                    break;

                // Message 8 fetches the device list and parses it in a read task; its result
                // arrives in onBlackloudJsonResult, which sends message 9. With no response the
                // retry screen is shown.
                case 8: // device info list
                    cloudJson = apiManager.getDeviceList(Utility.getClientToken(getContext()));
                    if (cloudJson != null) {
                        ParseJson postJson = new ParseJson(mContext, 8, cloudJson.getJsonObj());
                        blackloudJsonReadTask = new BlackloudJsonReadTask();
                        blackloudJsonReadTask.setCallback(LocationFragment.this);
                        blackloudJsonReadTask.execute(new ParseJson[]{postJson});

                    } else {
                        Log.d(TAG, "getDeviceList is null");
                        uiHandler.sendEmptyMessage(SHOW_TRY_AGAIN_VIEW);
                    }

                    break;

                // msg.obj holds the device id list built in onBlackloudJsonResult; an empty list
                // means the account has no device.
                case 9: // query device owner
                    List<String> owner_deviceIdList = (List<String>) msg.obj;
                    if (owner_deviceIdList.size() == 0) {
                        uiHandler.sendEmptyMessage(SHOW_NO_DEVICE_VIEW);
                    } else {
                        List<DeviceOwner> deviceOwnerList = apiManager.requestDeviceOwnerByGid(owner_deviceIdList);
                        if (deviceOwnerList != null) {
                            Log.d(TAG,"deviceOwnerList != null");

                            // Owner names are matched by index, so deviceOwnerList is taken to be
                            // in the same order as the id list; the loop stops at the first failed
                            // edit, leaving later owners unchanged.
                            for (int i = 0; i < deviceSettings.size(); i++) {
                                CloudServerJson json = apiManager.editMainScreen(Utility.getClientToken(getContext()),
                                        deviceInfoArray.get(i).getDeviceId(),
                                        deviceOwnerList.get(i).getOwnerName());
                                if (json == null)
                                    break;
                                deviceSettings.get(i).setOwnerName(deviceOwnerList.get(i).getOwnerName());
                            }

                            // After a successful add, the newest device, at the end of the list,
                            // becomes current.
                            if (isAddDevSuccess) {
                                deviceIdPos = deviceSettings.size() - 1;
                                mOnMainScreenListener.setDeviceIdPos(deviceIdPos);
                                isAddDevSuccess = false;
                            }

                            // A device id from a notification extra selects the matching device;
                            // if several match, the last one wins.
                            if (devId != null) {
                                Log.d(TAG, "dev id : " + devId);
                                for (int i = 0; i < deviceInfoArray.size(); i++) {
                                    if (deviceInfoArray.get(i).getDeviceId().equalsIgnoreCase(devId)) {
                                        deviceIdPos = i;
                                        mOnMainScreenListener.setDeviceIdPos(deviceIdPos);
                                    }
                                }
                            }
                        }
                        // Sent whether or not the owner lookup returned a list, so the dashboard
                        // opens even if owner names could not be updated.
                        uiHandler.sendEmptyMessage(SHOW_DASHBOARD_VIEW);
                    }

                    break;
            }
            // Returning false lets the Handler run its own handleMessage too, which does nothing
            // for a plain Handler.
            return false;
        }
    };

    /**
     * The host must implement OnMainScreenChangeListener; the listener is set here because
     * onCreate already calls it. The notify receiver registered here is unregistered in onDetach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach()");

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mContext = context;
                mOnMainScreenListener = (OnMainScreenChangeListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnMainScreenChangeListener");
            }
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.spott.gcm.action.notify");
        context.registerReceiver(mNotifyReceiver, intentFilter);
    }

    /**
     * setRetainInstance keeps this instance across configuration changes, so onCreate is not run
     * again and fields such as deviceIdPos and deviceSettings survive while the views are rebuilt.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        isNoDevice = true;
        isFullMapState = false;
        deviceIdPos = 0;
        mOnMainScreenListener.setDeviceIdPos(deviceIdPos);

        mBLEScan = new BLEScan(getContext());
        mBLEScan.setBLEScanCallback(this);

        setRetainInstance(true);
    }

    /**
     * Each view creation starts a new background thread for apiHandler; onDestroyView quits it, so
     * messages must not be sent after the view is gone.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        uiHandler = new UIHandler(this);
        HandlerThread apiThread = new HandlerThread("apiThread");
        apiThread.start();
        apiHandler = new Handler(apiThread.getLooper(), apiCallBack);
        return inflater.inflate(R.layout.fragment_location, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initLocationFragment(view);
    }

    /**
     * Map flags are reset because the map fragment calls onMapReady again for the new views.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated()");
        getBundle();
        isMapReady = false;
        isMapLoaded = false;

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Each resume rebuilds the ApiManager, resets paging and selection, and chooses the no-device,
     * full-map, door-sensor or dashboard path from the stored device list.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        apiManager = new ApiManager(getActivity());

        dataIndex = "0";
        historySelectedPos = -1;
        totalDataSize = 0;
        mListView.setSelection(0);

        // A null or empty stored list forces the no-device path, which refetches the list from the
        // server.
        deviceInfoArray = Utility.getDeviceInfoList(mContext);
        if (deviceInfoArray == null || deviceInfoArray != null && deviceInfoArray.size() == 0) {
            isNoDevice = true;
        }

        // No device known: the list is fetched by message 8, and the chain 8, read task, 9 ends in
        // either SHOW_NO_DEVICE_VIEW or SHOW_DASHBOARD_VIEW.
        if (isNoDevice) {
            showView(ViewType.NO_DEVICE.ordinal());
            apiHandler.sendEmptyMessage(8);
            apiManager.dialogHandler.sendEmptyMessage(0);

        } else {

            // deviceSettings is rebuilt in the same order as deviceInfoArray so deviceIdPos keeps
            // pointing at the same device in both.
            deviceInfoArray = Utility.getDeviceInfoList(mContext);
            if (deviceInfoArray != null && deviceInfoArray.size() > 0) {
                if (deviceSettings != null)
                    deviceSettings.clear();

                for (int i = 0; i < deviceInfoArray.size(); i++) {
                    deviceSettings.add(deviceInfoArray.get(i).getDeviceSettings());
                }
            }

            // In full-map mode paging stays off and the data is fetched again; updateHistoryData
            // then redraws all markers.
            if (isFullMapState) {
                mOnMainScreenListener.setPagingEnabled(false);

                if (historyArray != null)
                    historyArray.clear();

                apiHandler.sendEmptyMessage(0);
                apiManager.dialogHandler.sendEmptyMessage(0);

            } else {
                if (deviceSettings == null || deviceSettings.size() <= 0) {
                    showView(ViewType.NO_DEVICE.ordinal());

                } else {

                    // Door-sensor mode fetches only the latest data; the dashboard clears the old
                    // rows and also shows the loading dialog, which the history update hides.
                    if (deviceSettings.get(deviceIdPos).getProfileMode() == 3) {
                        showView(ViewType.DOOR_SENSOR.ordinal());
                        apiHandler.sendEmptyMessage(0);
                    } else {
                        showView(ViewType.DASHBOARD.ordinal());

                        if (historyArray != null)
                            historyArray.clear();

                        apiHandler.sendEmptyMessage(0);
                        apiManager.dialogHandler.sendEmptyMessage(0);
                    }

                    // Default avatar first; message 29 downloads the stored avatar and
                    // UPDATE_AVATAR replaces it.
                    mOnMainScreenListener.setDefaultAvatar(deviceSettings.get(deviceIdPos).getProfileMode());

                    String downloadFileName = deviceSettings.get(deviceIdPos).getAvatarFileName();
                    if (downloadFileName != null && !downloadFileName.equalsIgnoreCase("")) {
                        apiHandler.sendEmptyMessage(29);

                    }
                }
            }
        }

        if (ivAvatarBgAnim != null)
            ivAvatarBgAnim.setVisibility(View.INVISIBLE);
    }


    /**
     * Reloads the stored device list and changes the current index; no view is refreshed here, so
     * the next resume or view update shows the change.
     */
    public void updateDeviceInfo(int position) {
        Log.d(TAG, "updateDeviceInfo()");
        deviceInfoArray = Utility.getDeviceInfoList(mContext);
        this.deviceIdPos = position;
    }


    /**
     * Reads launch extras: an add-success flag and, from a notification, the device id and name;
     * message 9 uses the flag and the id to pick the current device.
     */
    private void getBundle() {
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {
            isAddDevSuccess = bundle.getBoolean("addDevSuccess");
            devId = bundle.getString("gcmDevId");
            devName = bundle.getString("gcmDevName");
            Log.d(TAG, "getBundle()  devName: " + devName + " ; isAddDevSuccess: " + isAddDevSuccess);
            Log.d(TAG, "getBundle()  devId: " + devId);

        }
    }

    /**
     * Binds the views and listeners; it runs for each new view, which is why the map fragment is
     * looked up by tag before a new one is added.
     */
    private void initLocationFragment(View v) {
        TextView titleTxt = (TextView) v.findViewById(R.id.txt_titlebar);
        titleTxt.setText(getString(R.string.spott));

        Button btnLeft = (Button) v.findViewById(R.id.btn_title_left);
        btnLeft.setText(R.string.back);
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setOnClickListener(this);

        Button btnRight = (Button) v.findViewById(R.id.btn_title_right);
        btnRight.setText(R.string.setting);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setOnClickListener(this);

        titleBarLayout = (RelativeLayout) v.findViewById(R.id.layout_title_bar);

        returnGeoBtn = (ImageButton) v.findViewById(R.id.btn_return_geofence);
        returnGeoBtn.setOnClickListener(this);
        returnGeoBtn.setVisibility(View.INVISIBLE);

        ImageButton eventBtn = (ImageButton) v.findViewById(R.id.btn_notification);
        eventBtn.setOnClickListener(this);

        // Reusing the map fragment found by its tag avoids adding a second map after the activity
        // is recreated; getMapAsync then calls onMapReady.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        mapFragment = (GPSMapFragment) fm.findFragmentByTag(TAG_GPS_FRAGMENT);

        if (mapFragment == null) {
            mapFragment = GPSMapFragment.newInstance();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.add(R.id.framelayout_location_map, mapFragment, TAG_GPS_FRAGMENT);
            fragmentTransaction.commit();
        }
        mapFragment.getMapAsync(this);

        trackerNameTxt = (TextView) v.findViewById(R.id.txt_main_tracker_name);
        batteryPercentTxt = (TextView) v.findViewById(R.id.txt_battery);

        // The adapter holds this list, so rows change only when the list is changed and
        // notifyDataSetChanged is called.
        historyArray = new ArrayList<>();
        if (adapter == null) {
            adapter = new MainHistoryAdapter(mContext, historyArray);
        }

        mListView = (ListView) v.findViewById(R.id.list_gps_history);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
        mListView.setAdapter(adapter);

        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh_history_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        refreshNoHistoryLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh_no_history_layout);
        refreshNoHistoryLayout.setOnRefreshListener(this);

        // Map View Layout
        frameLayout = (FrameLayout) v.findViewById(R.id.framelayout_location_map);
        // Half transparent in compact mode; setMapViewStatus switches to fully opaque in full-map
        // mode and back.
        frameLayout.setAlpha(0.5f);

        mainListLayout = (RelativeLayout) v.findViewById(R.id.layout_main_list);
        mainListLayout.setVisibility(View.VISIBLE);

        avatarView = v.findViewById(R.id.view_speaker_avatar);
        avatarBtn = (ImageView) v.findViewById(R.id.img_main_avatar_photo);

        avatarBtn.setOnClickListener(this);
        dropDownUpBtn = (ImageButton) v.findViewById(R.id.btn_drop_down_up);
        dropDownUpBtn.setOnClickListener(this);

        // Same placeholder signal value refreshLoraBattery uses when no GPS info is stored, so the
        // icon starts in that state.
        loraData = UIFunction.getLoRaData(-135);
        loraSignalBtn = (ImageButton) v.findViewById(R.id.btn_lora_signal);
        loraSignalBtn.setBackgroundResource(loraData.getResIdDrawable());

        noDeviceLayout = (RelativeLayout) v.findViewById(R.id.layout_main_no_tracker);
        noDeviceLayout.setVisibility(View.VISIBLE);

        doorsensorLayout = (RelativeLayout) v.findViewById(R.id.layout_main_doorsensor);

        ImageButton pictAddTracker = (ImageButton) v.findViewById(R.id.btn_pict_add_tracker);
        pictAddTracker.setOnClickListener(this);

        addTrackerBtn = (Button) v.findViewById(R.id.btn_add_tracker);
        addTrackerBtn.setOnClickListener(this);

        gpsLocationBtn = (ImageButton) v.findViewById(R.id.btn_main_gps_location);
        gpsLocationBtn.setOnClickListener(this);
        gpsLocationBtn.setVisibility(View.INVISIBLE);

        // Add for Speaker Alert
        bellImg = (ImageView) v.findViewById(R.id.img_pict_bell);
        bellImg.setOnClickListener(this);

        ivAvatarBgAnim = (ImageView) v.findViewById(R.id.ivAvatarBgAnim);
        ivAvatarBgAnim.setVisibility(View.INVISIBLE);

        notifyBadge = (ImageView) v.findViewById(R.id.img_notification_new);
        notifyBadge.setVisibility(View.INVISIBLE);

        // A separate copy of the marker bitmap; onCameraChange scales it and onDetach recycles it
        // without touching the resource's own bitmap.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.ico_map_tracker);
        markerBitmap = bitmapDrawable.getBitmap().copy(Bitmap.Config.ARGB_8888, false);

    }

    /**
     * Switches between the three screens and sets paging; the dashboard and door-sensor screens
     * read the current device's name and notification flag, so both lists must hold deviceIdPos.
     */
    private void showView(int viewTypeOrdinal) {

        ViewType whichView = ViewType.values()[viewTypeOrdinal];
        viewTypeInt = whichView.ordinal();
        switch (whichView) {
            case NO_DEVICE:
                isNoDevice = true;
                noDeviceLayout.setVisibility(View.VISIBLE);
                mainListLayout.setVisibility(View.GONE);
                mOnMainScreenListener.setPagingEnabled(false);
                break;

            case DASHBOARD:
                isNoDevice = false;
                noDeviceLayout.setVisibility(View.GONE);
                mainListLayout.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                doorsensorLayout.setVisibility(View.GONE);
                dropDownUpBtn.setVisibility(View.VISIBLE);

                trackerNameTxt.setText(deviceSettings.get(deviceIdPos).getTrackerName());
                mOnMainScreenListener.setPagingEnabled(true);
                checkInitNotification();
                break;

            case DOOR_SENSOR:
                isNoDevice = false;
                noDeviceLayout.setVisibility(View.GONE);
                mainListLayout.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setVisibility(View.GONE);
                doorsensorLayout.setVisibility(View.VISIBLE);
                dropDownUpBtn.setVisibility(View.GONE);

                trackerNameTxt.setText(deviceSettings.get(deviceIdPos).getTrackerName());
                mOnMainScreenListener.setPagingEnabled(true);
                // The door-sensor screen has no history, so the map is cleared and centred on the
                // fixed fallback coordinate at ZOOM_LEVEL.
                if (gMap != null) {
                    LatLng trackLatLng = new LatLng(25.0339133, 121.5678947);
                    gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(trackLatLng, ZOOM_LEVEL));
                    gMap.clear();

                    if (firstMarker != null)
                        firstMarker = null;
                }

                checkInitNotification();
                break;

        }
    }

    /**
     * Called after each history page; it ends the pull-to-refresh spinner if one is running,
     * otherwise hides the loading dialog, then draws the data or the empty state.
     */
    private void updateHistoryData() {
        Log.d(TAG, "updateHistoryData()");

        if (swipeRefreshLayout.getVisibility() == View.VISIBLE)      {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
                mListView.setEnabled(true);
            } else {
                apiManager.dialogHandler.sendEmptyMessage(1);
            }
        } else {
            if (refreshNoHistoryLayout.isRefreshing()) {
                refreshNoHistoryLayout.setRefreshing(false);
                mListView.setEnabled(true);
            } else {
                apiManager.dialogHandler.sendEmptyMessage(1);
            }
        }

        // With rows present the map is redrawn from scratch; full-map mode places all markers,
        // compact mode only centres on the newest row.
        if (historyArray != null && historyArray.size() > 0) {
            gMap.clear();

            if (firstMarker != null)
                firstMarker = null;
            zoomLevel = ZOOM_LEVEL;

            if (isFullMapState) { // Full Map Mode
                setMarkerToMap();

            } else { // Normal Mode
                // A latitude or longitude of 0.0 is treated as no fix, and the camera uses the
                // fixed fallback coordinate instead.
                if (historyArray.get(0).getGpsLocation()[0] != 0.0 &&
                        historyArray.get(0).getGpsLocation()[0] != 0.0 &&
                        historyArray.get(0).getGpsLocation()[1] != 0.0 &&
                        historyArray.get(0).getGpsLocation()[1] != 0.0) {

                    gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(historyArray.get(0).getGpsLocation()[0],
                                    historyArray.get(0).getGpsLocation()[1]),
                            zoomLevel));
                } else {
                    LatLng trackLatLng = new LatLng(25.0339133, 121.5678947);
                    gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(trackLatLng, ZOOM_LEVEL));
                }
            }
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            refreshNoHistoryLayout.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        } else {
            noDataUpdated();
        }
    }

    /**
     * Empty state: the refreshable no-history layout replaces the list, and the map is cleared and
     * centred on the fallback coordinate.
     */
    private void noDataUpdated() {
        swipeRefreshLayout.setVisibility(View.GONE);
        refreshNoHistoryLayout.setVisibility(View.VISIBLE);

        if (gMap != null) {
            LatLng trackLatLng = new LatLng(25.0339133, 121.5678947);
            gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(trackLatLng, ZOOM_LEVEL));
            gMap.clear();

            if (firstMarker != null)
                firstMarker = null;
        }

    }

    /**
     * Builds one MarkerOptions per history row, so markerOptArray indexes match historyArray, then
     * adds the avatar marker at the stored latest GPS info and focuses a selected row if there is
     * one.
     */
    private void setMarkerToMap() {
        if (historyArray != null && historyArray.size() > 0) {
            if (markerOptArray != null)
                markerOptArray.clear();
            else
                markerOptArray = new ArrayList<>();

            for (int i = 0; i < historyArray.size(); i++) {
                double latitude = historyArray.get(i).getGpsLocation()[0];
                double longitude = historyArray.get(i).getGpsLocation()[1];
                LatLng trackLatLng = new LatLng(latitude, longitude);

                setMarker(trackLatLng, i, historyArray.get(i).getGpsStatus());

                // With smart location on, every row with non-zero coordinates is drawn; otherwise
                // only rows whose GPS status is "1" are drawn.
                if (deviceSettings.get(deviceIdPos).isSmartLocationOn()) {
                    if (latitude != 0.0 && longitude != 0.0)
                        gMap.addMarker(markerOptArray.get(i));
                } else {
                    if (historyArray.get(i).getGpsStatus().equalsIgnoreCase("1"))
                        gMap.addMarker(markerOptArray.get(i));
                }
            }

            HistoryInfo firstGpsInfo = Utility.getGpsInfo(getActivity());
            if (firstGpsInfo != null) {
                LatLng GpsLatLng = new LatLng(firstGpsInfo.getGpsLocation()[0],
                        firstGpsInfo.getGpsLocation()[1]);

                MarkerOptions markerOpt = new MarkerOptions();
                markerOpt.icon(BitmapDescriptorFactory.fromBitmap(
                        UIFunction.getBitmapFromView(mContext, R.layout.view_avatar,
                                deviceSettings.get(deviceIdPos).getProfileMode())));
                markerOpt.draggable(false);

                markerOpt.position(GpsLatLng);
                markerOpt.title(String.valueOf(firstGpsInfo.getTemperatureValue()));
                markerOpt.snippet(String.valueOf(firstGpsInfo.getTime()));
                firstMarkerOptions = markerOpt;

                // firstMarker is the avatar marker; onCameraChange swaps its icon by zoom and the
                // GPS button centres on firstMarkerOptions.
                firstMarker = gMap.addMarker(markerOpt);
                Log.d(TAG, "location :" + firstMarker.getPosition().toString());

                // The current zoom is kept so switching to full-map mode does not reset how far
                // the user zoomed.
                zoomLevel = gMap.getCameraPosition().zoom;
                gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(GpsLatLng, zoomLevel));

                if (historySelectedPos < 0)
                    gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(GpsLatLng, zoomLevel));

            } else {
                LatLng initLatLng = new LatLng(25.0339133, 121.5678947);
                zoomLevel = gMap.getCameraPosition().zoom;

                if (historySelectedPos < 0)
                    gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(initLatLng, zoomLevel));
            }

            // A tapped row with non-zero coordinates gets the camera and an info window, under the
            // same smart-location or status "1" rule used when drawing.
            if (historySelectedPos >= 0) {
                double latitude = historyArray.get(historySelectedPos).getGpsLocation()[0];
                double longitude = historyArray.get(historySelectedPos).getGpsLocation()[1];

                if (latitude != 0.0 && longitude != 0.0) {

                    String currentGpsStatus = historyArray.get(historySelectedPos).getGpsStatus();
                    if (!isShowFirstMarkerInfo) {

                        if (deviceSettings.get(deviceIdPos).isSmartLocationOn()) {
                            setCameraFocusOnMe(new LatLng(latitude, longitude), markerOptArray.get(historySelectedPos), true);
                        } else {
                            if ("1".equalsIgnoreCase(currentGpsStatus))
                                setCameraFocusOnMe(new LatLng(latitude, longitude), markerOptArray.get(historySelectedPos), true);
                        }
                    }
                } else {
                    LatLng trackLatLng = new LatLng(25.0339133, 121.5678947);
                    gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(trackLatLng, ZOOM_LEVEL));
                }
            }
        }
    }

    /**
     * Pull-to-refresh: paging, selection and markers are reset and the list emptied; message 0
     * then refetches, and updateHistoryData stops the spinner when the page arrives.
     */
    @Override
    public void onRefresh() {
        if (swipeRefreshLayout.getVisibility() == View.VISIBLE) {
            swipeRefreshLayout.setRefreshing(true);
        } else {
            refreshNoHistoryLayout.setRefreshing(true);
        }
        // The list stays disabled while it is emptied and refilled; updateHistoryData enables it
        // again when the spinner stops.
        mListView.setEnabled(false);
        isShowFirstMarkerInfo = false;
        gMap.clear();

        if (firstMarker != null)
            firstMarker = null;

        dataIndex = "0";
        historySelectedPos = -1;
        totalDataSize = 0;
        firstMarkerOptions = null;

        if (historyArray != null)
            historyArray.clear();

        Utility.setGpsInfo(getContext(), null);
        apiHandler.sendEmptyMessage(0);
    }

    /**
     * A history row tap stores the selection and moves the camera at the current zoom; a 0.0
     * coordinate falls back to the fixed coordinate at ZOOM_LEVEL.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.list_gps_history:
                historySelectedPos = position;
                double latitude = historyArray.get(position).getGpsLocation()[0];
                double longitude = historyArray.get(position).getGpsLocation()[1];

                zoomLevel = gMap.getCameraPosition().zoom;

                if (deviceSettings.size() > 0) {
                    deviceSettings.get(deviceIdPos).isSmartLocationOn();
                }
                Log.d(TAG, "pos :" + position);
                if (latitude != 0.0 && longitude != 0.0) {
                    isShowFirstMarkerInfo = false;
                    LatLng historyLocation = new LatLng(latitude, longitude);
                    gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(historyLocation, zoomLevel));
                } else {
                    LatLng trackLatLng = new LatLng(25.0339133, 121.5678947);
                    gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(trackLatLng, ZOOM_LEVEL));
                }
                break;
        }
    }

    /**
     * Resource dimensions come back as floats in pixels and are truncated to int for layout sizes.
     */
    private int getPixelsByDimen(int id) {
        return (int) getResources().getDimension(id);
    }

    /**
     * Toggles between compact and full-map modes; each branch flips isFullMapState first, then
     * resizes the map, moves the list and toggles gestures, controls and the extra buttons.
     */
    private void setMapViewStatus() {

        // Leaving full-map mode: the map goes back to main_map_height, the list slides back to 0,
        // gestures go off, and all markers are removed.
        if (isFullMapState) {
            isFullMapState = false;
            mOnMainScreenListener.setPagingEnabled(true);

            titleBarLayout.setVisibility(View.VISIBLE);
            titleBarLayout.animate().translationY(0);

            trackerNameTxt.setText(deviceSettings.get(deviceIdPos).getTrackerName());
            avatarView.setVisibility(View.VISIBLE);
            onMapViewChanged(frameLayout.getWidth(), getPixelsByDimen(R.dimen.main_map_height));

            dropDownUpBtn.setBackgroundResource(R.drawable.btn_dropdown);
            dropDownUpBtn.animate().translationY(0);

            mainListLayout.animate().translationY(0);

            UiSettings uis = gMap.getUiSettings();
            uis.setAllGesturesEnabled(false);
            uis.setZoomControlsEnabled(false);

            frameLayout.setAlpha(0.5f);
            returnGeoBtn.setVisibility(View.INVISIBLE);
            gpsLocationBtn.setVisibility(View.INVISIBLE);

            if (gMap != null)
                gMap.clear();
            if (firstMarker != null)
                firstMarker = null;
            if (mMarker != null) {
                if (mMarker.isInfoWindowShown())
                    mMarker.hideInfoWindow();
            }
        } else {
            // Entering full-map mode: the map grows by the title bar height and markers are drawn
            // by setMarkerToMap.
            isFullMapState = true;
            mOnMainScreenListener.setPagingEnabled(false);

            titleBarLayout.setVisibility(View.GONE);
            titleBarLayout.animate().translationY(0 - titleBarLayout.getHeight());

            trackerNameTxt.setText(deviceSettings.get(deviceIdPos).getTrackerName());
            avatarView.setVisibility(View.GONE);
            onMapViewChanged(frameLayout.getWidth(), frameLayout.getHeight()
                    + getPixelsByDimen(R.dimen.title_bar_height));

            dropDownUpBtn.setBackgroundResource(R.drawable.btn_dropup);
            // Slides the button and the list down by the list height plus 47 px, so both leave the
            // screen together; for a 600 px list both move 647 px.
            dropDownUpBtn.animate().translationY(mainListLayout.getHeight() + 47);

            mainListLayout.animate().translationY(mainListLayout.getHeight() + 47);

            UiSettings uis = gMap.getUiSettings();
            uis.setAllGesturesEnabled(true);
            uis.setZoomControlsEnabled(true);

            frameLayout.setAlpha(1f);
            returnGeoBtn.setVisibility(View.VISIBLE);
            gpsLocationBtn.setVisibility(View.VISIBLE);

            setMarkerToMap();
        }
    }

    /**
     * Uses the first stored GPS info for the battery and signal views and records the battery in
     * the current settings; with none stored it shows the value 64 and the placeholder signal.
     */
    private void refreshLoraBattery() {
        final ArrayList<GpsInfo> gpsInfoList = Utility.getGpsInfoList(mContext);
        if (gpsInfoList != null && gpsInfoList.size() > 0) {
            final GpsInfo gpsInfo = gpsInfoList.get(0);
            Log.d(TAG, "refreshLoraBattery(), gpsInfo is not null, LoRa: "
                    + gpsInfo.getLoRaSignal() + " ; battery power: " + gpsInfo.getBatteryPower());

            // The battery report is a blocking network call, so it runs on its own thread while
            // this method goes on updating the views.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    apiManager.editBattery(Utility.getClientToken(getContext()),
                            deviceInfoArray.get(deviceIdPos).getDeviceId(),
                            gpsInfo.getBatteryPower());
                }
            }).start();

            loraData = UIFunction.getLoRaData(gpsInfo.getLoRaSignal());
            batteryPercentTxt.setText(String.format(getActivity().getString(R.string.batteryPercent),
                    UIFunction.getBatteryPercent(gpsInfo.getBatteryPower())));

            UIFunction.setBatteryImg(getActivity(), gpsInfo.getBatteryPower());
            deviceSettings.get(deviceIdPos).setBattery(gpsInfo.getBatteryPower());
        } else {
            Log.d(TAG, "refreshLoraBattery(), gpsInfo is null, LoRa: -135 ; battery power: 25%");

            loraData = UIFunction.getLoRaData(-135);
            batteryPercentTxt.setText(String.format(getActivity().getString(R.string.batteryPercent),
                    UIFunction.getBatteryPercent(64)));

            UIFunction.setBatteryImg(getActivity(), 64);
            deviceSettings.get(deviceIdPos).setBattery(64);
        }
        loraSignalBtn.setBackgroundResource(loraData.getResIdDrawable());
    }


    /**
     * Keeps the map and sets isMapReady; the map starts with gestures, zoom controls, compass and
     * toolbar off because it is a preview until full-map mode enables gestures.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        Log.d(TAG, "onMapReady()");
        if (map != null) {
            gMap = map;
            isMapReady = true;
            UiSettings uis = gMap.getUiSettings();

            uis.setZoomControlsEnabled(false);
            uis.setCompassEnabled(false);
            uis.setMapToolbarEnabled(false);
            uis.setAllGesturesEnabled(false);
            gMap.setBuildingsEnabled(false);
            gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            // The load callback sets isMapLoaded and resizes the map, the camera listener rescales
            // the avatar marker, and the marker listener remembers the tapped marker.
            gMap.setOnMapLoadedCallback(this);
            gMap.setOnMarkerClickListener(this);
            gMap.setOnCameraChangeListener(this);
            gMap.animateCamera(CameraUpdateFactory.zoomTo(ZOOM_LEVEL));
            MarkerInfoAdapter infoAdapter = new MarkerInfoAdapter(getActivity());
            infoAdapter.setInfoWindowType(2);
            gMap.setInfoWindowAdapter(infoAdapter);

            try {
                gMap.setMyLocationEnabled(false);
            } catch (SecurityException e) {
                e.printStackTrace();
            }

        } else {
            Log.d(TAG, "map is null");
        }
    }

    /**
     * Set after the first full render; the map view is then sized to the compact height.
     */
    @Override
    public void onMapLoaded() {
        Log.d(TAG, "onMapLoaded()");
        isMapLoaded = true;

        if (mapFragment.getView() != null) {
            mapFragment.getView().setLayoutParams(new FrameLayout.LayoutParams(
                    frameLayout.getWidth(), getPixelsByDimen(R.dimen.main_map_height)));
        }
    }

    /**
     * Remembers the tapped marker so its info window can be hidden when leaving full-map mode or
     * stopping; returning false keeps the map's default tap behaviour.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        mMarker = marker;
        return false;
    }

    /**
     * Only in full-map mode: below zoom 16 the avatar view icon is used, 16 to 18 gets 48x62 dp,
     * 18 to 20 gets 37x49 dp, 20 to 21 gets 27x35 dp; for example zoom 19 shows the 37x49 dp icon.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        Log.d(TAG, "onCameraChange : " + cameraPosition.zoom + " isFullMap? " + isFullMapState);
        float zoom = cameraPosition.zoom;

        if (isFullMapState) {
            if (firstMarker != null) {

                if (zoom < 16.0f) {
                    if (firstMarkerOptions != null) {
                        firstMarker.setIcon(
                                BitmapDescriptorFactory.fromBitmap(
                                        UIFunction.getBitmapFromView(mContext, R.layout.view_avatar,
                                                deviceSettings.get(deviceIdPos).getProfileMode())));
                    }
                } else if (zoom >= 16.0f && zoom < 18.0f) {
                    int width = (int) Utility.convertDpToPixel(48, getContext());
                    int height = (int) Utility.convertDpToPixel(62, getContext());

                    if (markerBitmap != null)
                        smallMarkerBitmap = Bitmap.createScaledBitmap(markerBitmap, width, height, false);
                    firstMarker.setIcon(BitmapDescriptorFactory.fromBitmap(smallMarkerBitmap));

                } else if (zoom >= 18.0f && zoom < 20.0f) {

                    int width = (int) Utility.convertDpToPixel(37, getContext());
                    int height = (int) Utility.convertDpToPixel(49, getContext());

                    if (markerBitmap != null)
                        smallMarkerBitmap = Bitmap.createScaledBitmap(markerBitmap, width, height, false);
                    firstMarker.setIcon(BitmapDescriptorFactory.fromBitmap(smallMarkerBitmap));

                } else if (zoom >= 20.0f && zoom <= 21.0f) {
                    int width = (int) Utility.convertDpToPixel(27, getContext());
                    int height = (int) Utility.convertDpToPixel(35, getContext());

                    if (markerBitmap != null)
                        smallMarkerBitmap = Bitmap.createScaledBitmap(markerBitmap, width, height, false);
                    firstMarker.setIcon(BitmapDescriptorFactory.fromBitmap(smallMarkerBitmap));
                }
            }
        }
    }

    /**
     * Animates to latLng at the current zoom; with isShowMarkInfo it adds the marker again and
     * opens its info window, while the GPS button passes false to only move the camera.
     */
    private void setCameraFocusOnMe(LatLng latLng, MarkerOptions marker, boolean isShowMarkInfo) {
        Log.d(TAG, "setCameraFocusOnMe : isShowMarkInfo? " + isShowMarkInfo);
        zoomLevel = gMap.getCameraPosition().zoom;
        CameraPosition camPosition = new CameraPosition.Builder().target(latLng).zoom(zoomLevel).build();

        gMap.animateCamera(CameraUpdateFactory.newCameraPosition(camPosition));
        if (isShowMarkInfo) {
            Marker melbourne = gMap.addMarker(marker);
            melbourne.showInfoWindow();
        }
    }

    /**
     * Appends a marker for history row index to markerOptArray, so setMarkerToMap must create the
     * array first and call this in row order; status "1" picks one icon, any other value the
     * smart-location icon.
     */
    private void setMarker(LatLng latLng, int index, String isValid) {
        MarkerOptions markerOpt = new MarkerOptions();
        if (isValid.equalsIgnoreCase("1"))
            markerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.oval_211));
        else
            markerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_smart_location));

        markerOpt.draggable(false);
        markerOpt.position(latLng);
        markerOpt.title(String.valueOf(historyArray.get(index).getTemperatureValue()));
        markerOpt.snippet(String.valueOf(historyArray.get(index).getTime()));
        markerOptArray.add(markerOpt);
    }

    /**
     * The overlay spans 500 by 500 metres, the units GroundOverlayOptions uses for width and
     * height.
     */
    private void setGroundOverlay(LatLng latLng) {
        GroundOverlayOptions overlayOptions = new GroundOverlayOptions()
                .image(BitmapDescriptorFactory.fromResource(R.drawable.ico_location_orange))
                .position(latLng, 500, 500);
        gMap.addGroundOverlay(overlayOptions);
    }


    /**
     * Resizes the map fragment's view when it exists and sets the bottom padding so map controls
     * clear the overlapping layout.
     */
    private void onMapViewChanged(int width, int height) {
        Log.d(TAG, "onMapViewChanged width: " + width + " ; height: " + height);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        if (mapFragment.getView() != null)
            mapFragment.getView().setLayoutParams(layoutParams);

        if (gMap != null)
            gMap.setPadding(0, 0, 0, getPixelsByDimen(R.dimen.main_zoom_control_tool_margin));
    }


    /**
     * Saves settings, clears the map, cancels every timeout runnable and pending GPS and history
     * messages, stops scanning and releases the BLE binding, so nothing fires after the fragment
     * is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");

        if (deviceInfoArray != null && deviceInfoArray.size() > 0) {
            apiHandler.sendEmptyMessage(12);
        }

        if (gMap != null)
            gMap.clear();
        if (firstMarker != null)
            firstMarker = null;

        if (mMarker != null) {
            if (mMarker.isInfoWindowShown())
                mMarker.hideInfoWindow();
        }
        if (uiHandler != null) {
            uiHandler.removeCallbacks(runnable);
            uiHandler.removeCallbacks(speakerRunnable);
            uiHandler.removeCallbacks(readyRunnable);
            uiHandler.removeCallbacks(cmdTimeoutRunnable);
        }

        // Only messages 0 and 2 are dropped; other queued background work still runs.
        apiHandler.removeMessages(0);
        apiHandler.removeMessages(2);

        mBLEScan.scanLeDevice(false);
        mBLEScan.removeHandlerCallbacksAndMessages();

        Utility.setGpsInfo(getContext(), null);
        firstMarkerOptions = null;
        unbindService();
    }


    /**
     * The quit runnable is posted, so messages queued before it run first; inside it, myLooper is
     * the apiThread looper, and quitting ends that thread.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView()");
        apiHandler.post(new Runnable() {
            @Override
            public void run() {
                Looper.myLooper().quit();
            }
        });
    }

    /**
     * Releases the binding, recycles both marker bitmaps, and unregisters the receiver registered
     * in onAttach, so nothing may use those bitmaps after this.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach()");

        unbindService();
        if (markerBitmap != null)
            markerBitmap.recycle();

        if (smallMarkerBitmap != null)
            smallMarkerBitmap.recycle();


        getActivity().unregisterReceiver(mNotifyReceiver);
    }

    /**
     * Handles every button set up in initLocationFragment; child activities started here report
     * back by request code 2, 7 or 10 in onActivityResult.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_return_geofence:
                double[] ds = {Double.parseDouble(deviceSettings.get(deviceIdPos).getGeofenceLatitude()),
                        Double.parseDouble(deviceSettings.get(deviceIdPos).getGeofenceLongitude())};
                double[] currentGpsLocation = new double[2];
                HistoryInfo mGpsInfo = Utility.getGpsInfo(getActivity());
                if (mGpsInfo != null) {
                    currentGpsLocation[0] = mGpsInfo.getGpsLocation()[0];
                    currentGpsLocation[1] = mGpsInfo.getGpsLocation()[1];
                } else {
                    currentGpsLocation[0] = 25.0339133;
                    currentGpsLocation[1] = 121.5678947;
                }
                // The geofence screen opens only with a network connection and gets the device id,
                // index and geofence flag; it can return a new device index.
                if (Utility.isInternetAvailable(mContext)) {
                    Intent geofenceIntent = new Intent(getActivity(), GeofencesSettingActivity.class);
                    geofenceIntent.putExtra("deviceGid", deviceInfoArray.get(deviceIdPos).getDeviceId());
                    geofenceIntent.putExtra("deviceIdentifier", deviceIdPos);
                    geofenceIntent.putExtra("geofencesStatus", deviceSettings.get(deviceIdPos).isGeofenceOn());
                    startActivityForResult(geofenceIntent, 2);
                } else {
                    Utility.showAlertDialog(mContext, null,
                            getResources().getString(R.string.noNetworkConnectivity),
                            getString(R.string.ok), null);
                }


                break;

            case R.id.btn_main_gps_location:
                // firstMarkerOptions is set only when setMarkerToMap placed the avatar marker, so
                // before that this button does nothing.
                if (firstMarkerOptions != null) {
                    setCameraFocusOnMe(firstMarkerOptions.getPosition(), firstMarkerOptions, false);
                }
                break;

            case R.id.btn_drop_down_up:
                setMapViewStatus();
                break;

            case R.id.btn_pict_add_tracker:
                Intent addDeviceIntent1 = new Intent(getContext(), ActivatePairingActivity.class);
                startActivity(addDeviceIntent1);

                break;

            case R.id.btn_add_tracker:

                // The button text tells add and retry apart: SHOW_NO_DEVICE_VIEW sets the add
                // text, SHOW_TRY_AGAIN_VIEW the retry text, which refetches the device list.
                if (addTrackerBtn.getText().toString().equalsIgnoreCase(getString(R.string.addTracker))) {
                    Intent addDeviceIntent2 = new Intent(getContext(), ActivatePairingActivity.class);
                    startActivity(addDeviceIntent2);
                } else {
                    apiHandler.sendEmptyMessage(8);
                    apiManager.dialogHandler.sendEmptyMessage(0);
                }

                break;

            case R.id.btn_notification:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Opening the event list clears the device's new-notification flag and
                        // badge; the notification setting it returns comes back with request code
                        // 10.
                        Utility.clearNewNotification(mContext,
                                deviceInfoArray.get(deviceIdPos).getDeviceId());
                        notifyBadge.setVisibility(View.INVISIBLE);

                        Intent eventIntent = new Intent(getActivity(), EventActivity.class);
                        eventIntent.putExtra("eventDevMAC", devMac);
                        eventIntent.putExtra("eventDevBindTime", deviceInfoArray.get(deviceIdPos).getBindDeviceTime());
                        eventIntent.putExtra("eventDevNotifyStatua", deviceSettings.get(deviceIdPos).isNotificationOn());
                        eventIntent.putExtra("deviceGid", deviceInfoArray.get(deviceIdPos).getDeviceId());
                        startActivityForResult(eventIntent, 10);

                    }
                });


                break;

            case R.id.img_pict_bell:
            case R.id.img_main_avatar_photo:
                // The find flow needs network access because the tracker check comes first;
                // without it no state is changed.
                if (!Utility.isInternetAvailable(mContext)) {
                    Utility.showAlertDialog(mContext, null,
                            getResources().getString(R.string.turnOnWifi),
                            getString(R.string.ok), null);
                    break;
                }
                // First tap: the background animation starts and the tracker check reports through
                // onTrackerExist, which scans or binds.
                if (!isBelling) {
                    isBelling = true;
                    ivAvatarBgAnim.setVisibility(View.VISIBLE);
                    mAvatarBgAnim = (AnimationDrawable) ivAvatarBgAnim.getDrawable();
                    mAvatarBgAnim.start();
                    CheckTrackerManager checkTrackerManager = new CheckTrackerManager(mContext,
                            deviceInfoArray.get(deviceIdPos).getDeviceId());
                    checkTrackerManager.setTrackerExistCallback(this);
                } else {
                    // Second tap: the view is reset at once and the stop command is written if a
                    // receiver exists; its reply in onResult releases the binding.
                    bellImg.setImageResource(R.drawable.pict_bell);
                    avatarBtn.clearAnimation();
                    isBelling = false;

                    if (mGattUpdateReceiver != null)
                        mGattUpdateReceiver.setWriteCharacteristic("{\"speaker\":\"x\"}");
                }

                break;

            case R.id.btn_title_left:
                getActivity().onBackPressed();
                break;

            case R.id.btn_title_right:
                Intent selectTrackerIntent = new Intent(getContext(), SelectTrackerActivity.class);
                selectTrackerIntent.putExtra("deviceIdentifier", deviceIdPos);
                selectTrackerIntent.putExtra("deviceGid", deviceInfoArray.get(deviceIdPos).getDeviceId());
                startActivityForResult(selectTrackerIntent, 7);
                break;
        }
    }

    /**
     * Called by the host with the released key; back finishes the activity.
     */
    public void onKeyUp(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            getActivity().finish();
        }
    }


    /**
     * A closed panel allows paging again except on the no-device screen; an open panel always
     * blocks it.
     */
    @Override
    public void onPanelClosed(View arg0) {
        Log.d(TAG, "onPanelClosed");
        if (viewTypeInt == ViewType.NO_DEVICE.ordinal()) {
            mOnMainScreenListener.setPagingEnabled(false);
        } else {
            mOnMainScreenListener.setPagingEnabled(true);
        }
    }

    @Override
    public void onPanelOpened(View arg0) {
        Log.d(TAG, "onPanelOpened");
        mOnMainScreenListener.setPagingEnabled(false);
    }

    @Override
    public void onPanelSlide(View arg0, float arg1) {
    }

    /**
     * When scrolling stops (state 0, idle) on the last adapter row, the next page is requested at
     * totalDataSize; after two full pages of 20 the offset is "40".
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == 0) {
            View listViewChildAt = mListView.getChildAt(mListView.getLastVisiblePosition());
            if (listViewChildAt == null) {
                if (mListView.getLastVisiblePosition() == adapter.getCount() - 1) {
                    Log.d(TAG, "onScrollStateChanged()");

                    dataIndex = String.valueOf(totalDataSize);
                    apiHandler.sendEmptyMessage(2);
                    apiManager.dialogHandler.sendEmptyMessage(0);
                }
            }

        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }


    /**
     * Shows the loading dialog and binds; mServiceConnection continues the flow in
     * onServiceConnected.
     */
    private void BindService() {
        apiManager.dialogHandler.sendEmptyMessage(0);
        Intent gattServiceIntent = new Intent(getActivity(), BluetoothLeService.class);
        getActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Acts only while mGattUpdateReceiver is set, so repeated calls from timers, dialogs and
     * lifecycle methods do nothing after the first.
     */
    private void unbindService() {
        Log.d(TAG, "unbindService()");
        if (mGattUpdateReceiver != null) {
            getActivity().unregisterReceiver(mGattUpdateReceiver);
            getActivity().unbindService(mServiceConnection);
            mGattUpdateReceiver = null;
            mBluetoothLeService = null;
            isServiceDiscovered = false;
            isBelling = false;
        }
    }


    /**
     * Positive button of the BLE failure dialogs: discovery state is cleared and the binding
     * released.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (DialogInterface.BUTTON_POSITIVE == which) {
            isServiceDiscovered = false;
            unbindService();
        }
    }

    /**
     * Accepts only devices whose name has the fixed prefix and equals the stored BLE name; the
     * found address is stored, sent to the server by message 19, and the service bound right away.
     */
    @Override
    public void onScanResult(BluetoothDevice device, int Rssi) {
        if (device.getName() != null && device.getName().startsWith("SPOTT")) {
            if (device.getName().equalsIgnoreCase(deviceSettings.get(deviceIdPos).getBLEssid())) {
                deviceSettings.get(deviceIdPos).setBLEMacAddress(device.getAddress());
                apiHandler.sendEmptyMessage(19);

                Log.d(TAG, "onScanResult device name:" + device.getName() + " ; mac: " + device.getAddress());
                // The scan is stopped and its pending callbacks removed before binding, so the
                // device is not matched again and scanTimeout does not fire later.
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

    /**
     * The scanner asks for the loading dialog when it starts; scanTimeout or the service callbacks
     * hide it.
     */
    @Override
    public void isShowScanImage(Boolean startAnimation) {
        if (startAnimation) {
            apiManager.dialogHandler.sendEmptyMessage(0);
        }

    }

    /**
     * No matching device within the scan time: the dialog and animation stop, the find state
     * resets, and the user is told the connection failed.
     */
    @Override
    public void scanTimeout(int status) {
        Log.d(TAG, "  scanTimeout  ");
        apiManager.dialogHandler.sendEmptyMessage(1);
        isServiceDiscovered = false;
        isBelling = false;
        mBluetoothLeService = null;
        Utility.showToast(getContext(), getString(R.string.btConnectionFail));
        mAvatarBgAnim.stop();
        ivAvatarBgAnim.setVisibility(View.INVISIBLE);
    }


    /**
     * Request codes 2 and 7 may return a new device index, which is passed on to the host; code 10
     * returns the notification setting for the current device.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 2:
            case 7:
                if (resultCode == Activity.RESULT_OK) {
                    deviceIdPos = data.getExtras().getInt("deviceIdentifier");
                    mOnMainScreenListener.setDeviceIdPos(deviceIdPos);
                }
                break;

            case 10:
                if (resultCode == Activity.RESULT_OK) {
                    Boolean isNotificationOn = data.getExtras().getBoolean("eventDevNotifyStatua");
                    deviceSettings.get(deviceIdPos).setNotificationOn(isNotificationOn);
                }
                break;

            default:
                break;
        }

    }


    /**
     * Parse type 8 means the device list has been stored; both lists are rebuilt in the same loop
     * and the id list goes to message 9 for the owner lookup.
     */
    @Override
    public void onBlackloudJsonResult(Boolean parseFinish, int parseType) {
        if (parseFinish) {
            switch (parseType) {
                case 8:
                    deviceInfoArray = Utility.getDeviceInfoList(mContext);
                    deviceSettings = new ArrayList<>();
                    List<String> deviceIdList = new ArrayList<>();
                    for (int i = 0; i < deviceInfoArray.size(); i++) {
                        deviceIdList.add(deviceInfoArray.get(i).getDeviceId());
                        deviceSettings.add(deviceInfoArray.get(i).getDeviceSettings());
                    }
                    Message msg = new Message();
                    msg.what = 9;
                    msg.obj = deviceIdList;
                    apiHandler.sendMessage(msg);
                    break;
            }

        } else {
            apiManager.dialogHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Result of the tracker check from a bell or avatar tap; deviceIdPos is replaced by the
     * reported position before either branch reads it.
     */
    @Override
    public void onTrackerExist(int status, int position) {
        Log.d(TAG, "status: " + status);
        deviceIdPos = position;
        switch (status) {
            case CheckTrackerManager.Status.EXIST:
                deviceInfoArray = Utility.getDeviceInfoList(mContext);
                if (BtUtility.isBtEnable(getContext())) {
                    Log.d(TAG, "BLE MAC: " + deviceSettings.get(deviceIdPos).getBLEMacAddress());
                    // No stored BLE address means a scan is needed first; onScanResult then binds.
                    // With an address, the command is written at once if discovery already
                    // finished, otherwise BindService starts the connect flow.
                    if (deviceSettings.get(deviceIdPos).getBLEMacAddress().equalsIgnoreCase("") ||
                            deviceSettings.get(deviceIdPos).getBLEMacAddress().isEmpty()) {
                        mBLEScan.scanLeDevice(true);
                    } else {
                        if (isServiceDiscovered)
                            mGattUpdateReceiver.setWriteCharacteristic("{\"speaker\":\"find\"}");
                        else
                            BindService();
                    }
                } else {
                    mAvatarBgAnim.stop();
                }
                break;

            case CheckTrackerManager.Status.NO_EXIST:
                try {
                    mAvatarBgAnim.stop();
                    ivAvatarBgAnim.setVisibility(View.INVISIBLE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                showNotExistDialog();
                break;
        }
    }


    /**
     * OK restarts the app at MainActivity as a new task with the old stack cleared, then finishes
     * this activity.
     */
    private void showNotExistDialog() {
        Utility.showAlertDialog(mContext, null, getString(R.string.trackerNotExist),
                getString(R.string.ok), null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(getContext(), MainActivity.class);
                        ComponentName cn = intent.getComponent();
                        Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
                        startActivity(mainIntent);
                        getActivity().finish();
                    }
                });
    }

    /**
     * Replaces the background animation with the rotating avatar and the stop icon;
     * speakerRunnable or the second tap restores them.
     */
    private void startAvatarRotateAnim() {
        Log.d(TAG, "startAvatarRotateAnim ");
        ivAvatarBgAnim.setVisibility(View.INVISIBLE);
        mAvatarBgAnim.stop();
        mAvatarAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.animation_abatar_rotate);
        avatarBtn.startAnimation(mAvatarAnim);
        bellImg.setImageResource(R.drawable.pict_tracker_stop);
    }


    /**
     * Shows the notification badge when the current device has a new notification.
     */
    private void checkInitNotification() {
        Log.d(TAG, "checkInitNotification ");

        // Reads the stored new-notification flag for the current device id, so deviceInfoArray
        // must hold deviceIdPos when showView calls this.
        boolean hasNewNotification = Utility.hasNewNotification(mContext, deviceInfoArray.get(deviceIdPos).getDeviceId());
        Log.d(TAG,"Current Device ID : " + deviceInfoArray.get(deviceIdPos).getDeviceId() +
                ", hasNewNotification? " + hasNewNotification);
        if (hasNewNotification)
            notifyBadge.setVisibility(View.VISIBLE);
        else
            notifyBadge.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the badge only when a notify broadcast names the device currently selected; broadcasts
     * for other devices are ignored.
     */
    private BroadcastReceiver mNotifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "NotifyReceiver");
            if (intent.getAction().equalsIgnoreCase("com.spott.gcm.action.notify")
                    && intent.getExtras() != null && deviceInfoArray != null && deviceInfoArray.size() > 0) {
                String name = intent.getExtras().getString("gcmDevName");
                String devId = intent.getExtras().getString("gcmDevId");
                Log.d(TAG, "Notify Receiver : " + name + " Device id :" + devId);
                if (deviceInfoArray.get(deviceIdPos).getDeviceId().equalsIgnoreCase(devId))
                    notifyBadge.setVisibility(View.VISIBLE);
            }
        }
    };

}
