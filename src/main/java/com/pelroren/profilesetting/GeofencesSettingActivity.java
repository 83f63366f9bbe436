/*
 * Lets the user place a circular geofence for one tracker on a Google map, set its radius with a
 * seek bar, switch it on or off, and save it through the server API. onResume reads the intent
 * extras, builds the views and asks for the map; onMapReady sets up the map and creates a
 * CheckTrackerManager whose result in onTrackerExist reloads the stored device list and posts to
 * UIHandler to draw the marker and circle or show a missing-tracker dialog. Map clicks, marker
 * drags and the seek bar update the shared fields locationLatlng and circleRadius and append to or
 * overwrite an edit history list. The save button posts message 17 to a background HandlerThread
 * that calls editGeofence and hands the result back to UIHandler, which stores the settings
 * locally with save() on success and finishes.
 */
package com.pelroren.profilesetting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.DeviceInfo;
import com.quaronex.smarttown.dataobject.DeviceSettings;
import com.quaronex.smarttown.dataobject.GeofencesSettings;
import com.quaronex.smarttown.dataobject.RecordLocationInfo;
import com.quaronex.smarttown.server.ApiManager;
import com.quaronex.smarttown.server.object.CloudServerJson;
import com.quaronex.smarttown.util.CheckTrackerManager;
import com.quaronex.smarttown.util.UIFunction;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.BaseActivity;
import com.quaronex.smarttown.viewactivity.fragment.GPSMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself as the listener for the map, its markers, the seek bar, view
 * clicks and the tracker check, so all of these callbacks share the fields below.
 */
public class GeofencesSettingActivity extends BaseActivity implements  GPSMapFragment.MapReadyCallback,
                                                                      GoogleMap.OnMapLoadedCallback,
                                                                      GoogleMap.OnMapClickListener,
                                                                      GoogleMap.OnMarkerClickListener,
                                                                      GoogleMap.OnMarkerDragListener,
                                                                      SeekBar.OnSeekBarChangeListener, View.OnClickListener,
                                                                      OnMapReadyCallback, CheckTrackerManager.TrackerExistCallback {

    private final static String TAG = "GeofencesSettingActivity";
    private final static String TAG_GPS_FRAGMENT = "TAG_GPS_FRAGMENT";

    /**
     * geofencesSetting comes from the "geofencesData" extra and seeds showMarkerOnMap;
     * nowGeofencesSetting comes from "geofencesNowData" and is used only by the now-location
     * button.
     */
    private GeofencesSettings geofencesSetting, nowGeofencesSetting;
    private Button titleRightBtn;
    private SeekBar seekBar;
    private TextView coverAreaText;
    private GoogleMap gMap;
    private GPSMapFragment mapFragment;
    /**
     * At most one marker and one circle exist; both stay null until first drawn, and setMarker and
     * setCircle remove the old object before adding a new one.
     */
    private Marker choseMarker;
    private Circle markerCircle;
    /**
     * The centre the camera was last moved to by a load or by the now-location button.
     */
    private LatLng trackLatLng;

    // location info
    private String deviceGid;
    /**
     * Chosen centre as [latitude, longitude]; each change allocates a new array instead of writing
     * into the old one, and it stays null until a centre is loaded or picked, which the save
     * button checks.
     */
    private double[] locationLatlng;
    /**
     * Radius in metres as a double; it is truncated to int when sent or stored, e.g. 505.4 becomes
     * 505.
     */
    private double circleRadius = 0;


    private RelativeLayout controlViewLayout;
    /**
     * Pixel height used as the map's top padding.
     */
    private int switchViewHeight;
    private ToggleButton geofencesSwitch;
    private static final int ZOOM_LEVEL = 15;
    /**
     * The seek bar maps onto radii from MIN_RADIUS to MAX_RADIUS metres.
     */
    private static final int MIN_RADIUS = 10;
    private static final int MAX_RADIUS = 1000;
    /**
     * Radius loaded from stored settings; new circles, reset and clearMap start from it.
     */
    private int defaultRadius = 0;
    /**
     * Index of the last entry in recordLocationInfoArray, -1 when the list is empty; seek bar
     * changes overwrite the entry at this index instead of appending.
     */
    private int recordArrayPos = -1;
    /**
     * Index into deviceSettings; it starts from the intent and is then replaced by the position
     * the tracker check reports.
     */
    private int deviceIdPos = 0;

    private ArrayList<DeviceInfo> deviceInfoArray;
    private ArrayList<DeviceSettings> deviceSettings;
    /**
     * History of centre and radius edits; map clicks and drag ends append to it, and loading a
     * stored geofence resets it to a single entry.
     */
    private ArrayList<RecordLocationInfo> recordLocationInfoArray = new ArrayList<RecordLocationInfo>();

    private boolean isGeofenceOn = false;

    /**
     * Runs on its own HandlerThread so the editGeofence call stays off the main thread; results
     * return through uiHandler.
     */
    private Handler apiHandler;
    private ApiManager apiManager;
    /**
     * Message codes handled by UIHandler on the main thread.
     */
    private static final int SAVE_FAIL = 0x00;
    private static final int SAVE_SUCCESS = 0x01;
    private static final int SHOW_MARKER = 0x02;
    private static final int UPDATE_MARKER = 0x03;
    private static final int SHOW_NO_EXIST_DIALOG = 0x04;
    private UIHandler uiHandler;
    private Context mContext;

    private static final int DEV_NOT_EXIST = 0x05;

    /**
     * Sets up the ApiManager, the main-thread UIHandler and the background apiHandler; views and
     * the map are built later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geofences_setting);

        mContext = this;
        apiManager = new ApiManager(this);
        // Created on the main thread, so its messages are handled on the main looper.
        uiHandler = new UIHandler(this);

        // The thread's looper is quit in onDestroy.
        HandlerThread apiThread = new HandlerThread("apiThread");
        apiThread.start();
        apiHandler = new Handler(apiThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Message 17 is the save request posted by the title bar's right button.
                switch (msg.what) {
                    // edit geofence request
                    case 17:
                        // Sends 0 to dialogHandler before the call; UIHandler sends 1 when any
                        // reply arrives.
                        apiManager.dialogHandler.sendEmptyMessage(0);
                        // Reads locationLatlng, which onClick ensures is non-null before posting
                        // 17.
                        final CloudServerJson cJson = apiManager.editGeofence(apiManager.getToken(), deviceGid, isGeofenceOn, String.valueOf(locationLatlng[0]), String.valueOf(locationLatlng[1]), (int) circleRadius);
                        if (cJson != null) {
                            try {
                                // Reads status.code from the response JSON; the string "1464"
                                // leads to DEV_NOT_EXIST and any other code counts as success.
                                String codeStr = ((JSONObject) cJson.getJsonObj()).getJSONObject("status").getString("code");
                                if (codeStr.equalsIgnoreCase(String.valueOf(1464))) {
                                    uiHandler.sendEmptyMessage(DEV_NOT_EXIST);
                                } else {
                                    uiHandler.sendEmptyMessage(SAVE_SUCCESS);
                                }
                            } catch (JSONException e) {
                                // On a JSONException no message is posted to uiHandler, so no
                                // toast or finish follows.
                                e.printStackTrace();
                            }
                        } else {
                            // A null response counts as failure: UIHandler shows a toast and
                            // finishes without storing anything locally.
                            uiHandler.sendEmptyMessage(SAVE_FAIL);
                        }
                        break;
                }
                // Returning false also lets the Handler's own handleMessage run, which does
                // nothing by default.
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
        // Extras must be read before the views are built and the map is requested, since the
        // tracker check uses deviceGid.
        getBundle();
        initGeofencesSettingView();

        // The tracker check starts in onMapReady, because its result draws on the map.
        apiManager.dialogHandler.sendEmptyMessage(0);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops a save request still waiting in the queue; one already running on the background
        // thread still completes.
        apiHandler.removeMessages(17);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the background thread; any messages still queued are discarded.
        apiHandler.getLooper().quit();
    }

    private void initGeofencesSettingView() {
        // title bar
        TextView title = (TextView) findViewById(R.id.txt_titlebar);
        title.setText(getResources().getString(R.string.geofences));

        Button titleLeftBtn = (Button) findViewById(R.id.btn_title_left);
        titleLeftBtn.setText(R.string.back);
        titleLeftBtn.setVisibility(View.VISIBLE);
        titleLeftBtn.setOnClickListener(this);

        titleRightBtn = (Button) findViewById(R.id.btn_title_right);
        titleRightBtn.setText(R.string.save);
        // Hidden until the user changes something: map clicks, drag ends, releasing the seek bar,
        // the switch and the now-location button make it visible.
        titleRightBtn.setVisibility(View.INVISIBLE);
        titleRightBtn.setOnClickListener(this);

        // geofence map
        FragmentManager fm = getSupportFragmentManager();
        // An existing fragment with this tag is reused, for example after a configuration change,
        // so a second map is not added.
        mapFragment = (GPSMapFragment) fm.findFragmentByTag(TAG_GPS_FRAGMENT);
        if(mapFragment == null) {
            mapFragment = GPSMapFragment.newInstance();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.add(R.id.geofences_map, mapFragment, TAG_GPS_FRAGMENT);
            fragmentTransaction.commit();
        }

        // The map is delivered to onMapReady.
        mapFragment.getMapAsync(this);

        // control seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar_geofence_setting);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setEnabled(true);
        coverAreaText = (TextView) findViewById(R.id.txt_cover_area_dist);

        // now location button
        Button nowLocationBtn = (Button) findViewById(R.id.btn_nowlocation);
        nowLocationBtn.setOnClickListener(this);

        // Matches the top padding to the switch row height.
        switchViewHeight = UIFunction.getPixelsByDimen(mContext, R.dimen.info_cell_height);
        geofencesSwitch = (ToggleButton) findViewById(R.id.btn_geofences_toggle);
        controlViewLayout = (RelativeLayout) findViewById(R.id.layout_geofences_controlview);
        ViewTreeObserver observer = controlViewLayout.getViewTreeObserver();
        // Waits for controlViewLayout to be measured so its height can pad the bottom of the map;
        // the listener removes itself after its first call.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // If the map is not ready yet, onMapReady applies the same padding when it
                // arrives.
                if (gMap != null) {
                    gMap.setPadding(0, switchViewHeight, 0, controlViewLayout.getHeight());
                }

                // removeOnGlobalLayoutListener exists from API 16; older versions need the
                // deprecated name.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    controlViewLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    controlViewLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    private void getBundle() {
        // Without extras every field keeps its current value.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            geofencesSetting = (GeofencesSettings)bundle.getParcelable("geofencesData");
            nowGeofencesSetting = (GeofencesSettings) bundle.getParcelable("geofencesNowData");
            deviceGid = bundle.getString("deviceGid");
            // getInt returns 0 when the extra is missing.
            deviceIdPos = bundle.getInt("deviceIdentifier");
            isGeofenceOn = bundle.getBoolean("geofencesStatus");
        }
    }

    private void setCameraFocusOnMe(LatLng latLng) {
        // Animates to the point at zoom level 15.
        CameraPosition camPosition = new CameraPosition.Builder().target(latLng).zoom(ZOOM_LEVEL).build();
        gMap.animateCamera(CameraUpdateFactory.newCameraPosition(camPosition));
    }

    private void setMarker(LatLng latLng) {
        if (choseMarker != null) choseMarker.remove();
        MarkerOptions markerOpt = new MarkerOptions();
        // The icon is rendered from a layout using the device's profile mode, so deviceSettings
        // must be loaded and deviceIdPos in range before this runs.
        markerOpt.icon(BitmapDescriptorFactory.fromBitmap(UIFunction.getBitmapFromView(this, R.layout.view_avatar_with_dot, deviceSettings.get(deviceIdPos).getProfileMode())));
        markerOpt.draggable(true);
        markerOpt.position(latLng);
        choseMarker = gMap.addMarker(markerOpt);
        choseMarker.setDraggable(true);
    }

    private void setCircle(LatLng latLng) {
        if (markerCircle != null) markerCircle.remove();
        CircleOptions circleOpt = new CircleOptions();
        circleOpt.center(latLng);
        // New circles start at the loaded default radius, not at circleRadius.
        circleOpt.radius(defaultRadius);
        circleOpt.fillColor(Utility.getColorResId(mContext, R.color.blue_transparent));
        circleOpt.strokeColor(Utility.getColorResId(mContext, R.color.blue_transparent));
        circleOpt.strokeWidth(1);
        markerCircle = gMap.addCircle(circleOpt);
        coverAreaText.setText(Utility.meterConvertToKM(defaultRadius));
        Log.d(TAG, " circle:" + markerCircle.getRadius() + " latlng:" + latLng);
        Log.d(TAG, "------------------------------");
    }

    private void clearMap() {
        // Returns to an empty map: radius back to the default, text at zero, seek bar at 0 and
        // disabled, marker and circle removed and nulled.
        circleRadius = defaultRadius;
        coverAreaText.setText(Utility.meterConvertToKM(0));
        seekBar.setProgress(0);
        seekBar.setEnabled(false);
        if (choseMarker != null) {
            choseMarker.remove();
            choseMarker = null;
        }
        if (markerCircle != null) {
            markerCircle.remove();
            markerCircle = null;
        }
    }

    private void reset() {
        // Restores the loaded default radius and recentres on trackLatLng; markerCircle must
        // already exist.
        circleRadius = defaultRadius;
        markerCircle.setRadius(defaultRadius);
        seekBar.setProgress(getProgress(defaultRadius));
        coverAreaText.setText(Utility.meterConvertToKM(defaultRadius));
        setCameraFocusOnMe(trackLatLng);
    }

    private void save() {
        Log.d(TAG, "save");
        Utility.setGeofenceSetting(mContext, deviceIdPos, isGeofenceOn,
                String.valueOf(locationLatlng[0]),
                String.valueOf(locationLatlng[1]),
                (int) circleRadius);

        Intent intent = new Intent();
        intent.putExtra("deviceIdentifier", deviceIdPos);
        setResult(RESULT_OK, intent);
    }

    private int getProgress(int defaultRadius) {
        // Converts a radius in metres to a 0–100 style value, e.g. 500 gives 500 / 990 * 100 =
        // 50.5, truncated to 50.
        return (int) (((float) defaultRadius / (MAX_RADIUS - MIN_RADIUS)) * 100);
    }

    private void showMarkerOnMap() {
        if (geofencesSetting != null) {
            // Draws from the intent's geofence data, setting both the current and the default
            // radius.
            circleRadius = defaultRadius = geofencesSetting.getGpsRadius();
            double latitude = geofencesSetting.getGpsLocation()[0];
            double longitude = geofencesSetting.getGpsLocation()[1];
            // A coordinate exactly equal to 0 counts as unset, and fixed fallback coordinates are
            // used instead.
            if (latitude == 0 || longitude == 0) {
                latitude = 25.0339133;
                longitude = 121.5678947;
            }
            locationLatlng = new double[2];
            locationLatlng[0] = latitude;
            locationLatlng[1] = longitude;
            trackLatLng = new LatLng(latitude, longitude);
            // The camera moves first, then the marker and circle are added, then the seek bar is
            // synced.
            setCameraFocusOnMe(trackLatLng);
            setMarker(trackLatLng);
            setCircle(trackLatLng);
            seekBar.setProgress(getProgress(defaultRadius));

            // The history restarts with the loaded position as its only entry, at index 0.
            recordLocationInfoArray.clear();
            recordArrayPos = -1;
            recordLocationInfoArray.add(new RecordLocationInfo(locationLatlng, circleRadius));
            recordArrayPos++;
        }
    }

    private void setUpdateMarker() {
        if (deviceSettings != null) {
            // Same as showMarkerOnMap, but reads from the stored device list; parseDouble throws
            // on null or non-numeric coordinate strings.
            circleRadius = defaultRadius = deviceSettings.get(deviceIdPos).getGeofenceRadius();
            double latitude = Double.parseDouble(deviceSettings.get(deviceIdPos).getGeofenceLatitude());
            double longitude = Double.parseDouble(deviceSettings.get(deviceIdPos).getGeofenceLongitude());
            if (latitude == 0 || longitude == 0) {
                latitude = 25.0339133;
                longitude = 121.5678947;
            }
            locationLatlng = new double[2];
            locationLatlng[0] = latitude;
            locationLatlng[1] = longitude;
            trackLatLng = new LatLng(latitude, longitude);
            setCameraFocusOnMe(trackLatLng);
            setMarker(trackLatLng);
            setCircle(trackLatLng);
            seekBar.setProgress(getProgress(defaultRadius));

            recordLocationInfoArray.clear();
            recordArrayPos = -1;
            recordLocationInfoArray.add(new RecordLocationInfo(locationLatlng, circleRadius));
            recordArrayPos++;
        }
    }

    private void setSwitchStatus() {
        // The state is set before the listener is attached, so the initial value does not reveal
        // the save button.
        geofencesSwitch.setChecked(isGeofenceOn);
        geofencesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                titleRightBtn.setVisibility(View.VISIBLE);
                isGeofenceOn = isChecked;
            }
        });
    }

    /**
     * @see com.quaronex.smarttown.viewactivity.fragment.GPSMapFragment.MapReadyCallback
     */

    @Override
    public void onMapReady(GoogleMap map) {
        Log.d(TAG, "onMapReady");
        // A null map only logs, but the tracker check below is still created.
        if (map != null) {
            gMap = map;
            UiSettings uis = gMap.getUiSettings();
            uis.setZoomControlsEnabled(true);
            uis.setCompassEnabled(true);
            uis.setMapToolbarEnabled(false);

            // controlViewLayout may still have height 0 here; the global layout listener applies
            // the padding again once it is measured.
            gMap.setPadding(0, switchViewHeight, 0, controlViewLayout.getHeight());

            gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            gMap.setOnMapLoadedCallback(this);
            gMap.setOnMapClickListener(this);
            gMap.setOnMarkerClickListener(this);
            gMap.setOnMarkerDragListener(this);
            try {
                // setMyLocationEnabled can throw SecurityException when the location permission is
                // missing.
                gMap.setMyLocationEnabled(false);
            } catch (SecurityException se) {
                se.printStackTrace();
            }
        } else {
            Log.d(TAG, "map is null");
        }

        // Creates the tracker check for deviceGid; its result arrives in onTrackerExist.
        CheckTrackerManager checkTrackerManager = new CheckTrackerManager(mContext, deviceGid);
        checkTrackerManager.setTrackerExistCallback(this);
    }

    @Override
    public void onMapLoaded() {
        Log.d(TAG, "onMapLoaded");
    }

    /**
     * Moves the existing marker and circle to the tapped point, or creates them there at the
     * default radius, then records the point as a new history entry.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        titleRightBtn.setVisibility(View.VISIBLE);

        if (choseMarker != null && markerCircle != null) {
            choseMarker.setPosition(latLng);
            markerCircle.setCenter(latLng);
            markerCircle.setRadius(circleRadius);
        } else {
            setCameraFocusOnMe(latLng);
            setMarker(latLng);
            setCircle(latLng);
            seekBar.setProgress(getProgress(defaultRadius));
        }
        locationLatlng = new double[2];
        locationLatlng[0] = latLng.latitude;
        locationLatlng[1] = latLng.longitude;
        // Advancing recordArrayPos makes later seek bar changes overwrite this new entry.
        recordLocationInfoArray.add(new RecordLocationInfo(locationLatlng, circleRadius));
        recordArrayPos++;
    }

    /**
     * @see GoogleMap.OnMarkerClickListener
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Stores the tapped marker's position; returning false keeps the map's default click
        // behaviour.
        locationLatlng = new double[2];
        locationLatlng[0] = marker.getPosition().latitude;
        locationLatlng[1] = marker.getPosition().longitude;
        return false; // If this listener handle the event and consume it, return true
    }

    /**
     * @see GoogleMap.OnMarkerDragListener
     */
    @Override
    public void onMarkerDrag(Marker marker) {
        // Keeps the circle centred on the marker while it moves; markerCircle must exist.
        markerCircle.setCenter(marker.getPosition());
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        Log.d(TAG, "onMarkerDragEnd");
        titleRightBtn.setVisibility(View.VISIBLE);

        // Commits the dropped position and appends a history entry with the current radius.
        locationLatlng = new double[2];
        locationLatlng[0] = marker.getPosition().latitude;
        locationLatlng[1] = marker.getPosition().longitude;
        recordLocationInfoArray.add(new RecordLocationInfo(locationLatlng, circleRadius));
        recordArrayPos++;
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        Log.d(TAG, "onMarkerDragStart");
        markerCircle.setCenter(marker.getPosition());
    }

    /**
     * @see SeekBar.OnSeekBarChangeListener
     */
    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Only user moves change the radius; the code's own setProgress calls are ignored here.
        if (fromUser) {
            double radius = MIN_RADIUS;
            if (choseMarker != null) {
                if (progress > 0) {
                    // Linear scale from MIN_RADIUS up to MAX_RADIUS; with a max of 100, progress
                    // 50 gives 9.9 * 50 + 10 = 505 m, and progress 0 stays at 10 m.
                    radius = ((double) (MAX_RADIUS - MIN_RADIUS) / (double) bar.getMax()) * progress + MIN_RADIUS;
                }
                if (markerCircle != null) {
                    markerCircle.setRadius(radius);
                    circleRadius = radius;
                    coverAreaText.setText(Utility.meterConvertToKM((long) radius));
                    // Overwrites the current history entry instead of appending, so recordArrayPos
                    // must already be at least 0.
                    recordLocationInfoArray.set(recordArrayPos, new RecordLocationInfo(locationLatlng, circleRadius));
                }

            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
        Log.d(TAG, "onStartTrackingTouch");
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        Log.d(TAG, "onStopTrackingTouch");
        titleRightBtn.setVisibility(View.VISIBLE);
    }

    /**
     * @see View.OnClickListener
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_nowlocation:
                // Does nothing unless current-location data was passed in and a marker and circle
                // are on the map.
                if (nowGeofencesSetting == null || choseMarker == null || markerCircle == null) {
                    break;
                }
                double latitude = nowGeofencesSetting.getGpsLocation()[0];
                double longitude = nowGeofencesSetting.getGpsLocation()[1];
                // Same fallback as loading: a zero coordinate is replaced by the fixed
                // coordinates.
                if (latitude == 0 || longitude == 0) {
                    latitude = 25.0339133;
                    longitude = 121.5678947;
                }

                locationLatlng = new double[2];
                locationLatlng[0] = latitude;
                locationLatlng[1] = longitude;
                trackLatLng = new LatLng(latitude, longitude);
                choseMarker.setPosition(trackLatLng);
                markerCircle.setCenter(trackLatLng);
                // Only the centre moves; the current radius is kept and the seek bar is synced to
                // it.
                markerCircle.setRadius(circleRadius);
                seekBar.setProgress(getProgress((int) circleRadius));
                coverAreaText.setText(Utility.meterConvertToKM((long) circleRadius));
                setCameraFocusOnMe(trackLatLng);
                titleRightBtn.setVisibility(View.VISIBLE);
                break;

            // title bar
            case R.id.btn_title_left:
                // Finishing without setResult returns RESULT_CANCELED to the caller.
                finish();
                break;
            case R.id.btn_title_right:
                // The request goes to the background thread only after a centre has been set.
                if (locationLatlng != null) {
                    apiHandler.sendEmptyMessage(17);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Behaves like the title bar's back button.
        finish();
    }

    /**
     * Posting through uiHandler makes the drawing run on the main thread whatever thread this
     * callback arrives on.
     */
    @Override
    public void onTrackerExist(int status, int position) {
        // Sends 1, matching the 0 sent in onResume.
        apiManager.dialogHandler.sendEmptyMessage(1);
        deviceIdPos = position;
        switch (status) {
            // Both 0 and 1 reload the stored device list; 0 draws the intent's tracker from the
            // intent data, 1 draws from the list, and 2 shows the missing-tracker dialog. Any
            // other status only sends 1 to dialogHandler.
            case CheckTrackerManager.Status.ERROR:
                deviceIdPos = getIntent().getIntExtra("deviceIdentifier", 0);
                loadDeviceSettings();
                uiHandler.sendEmptyMessage(SHOW_MARKER);
                break;
            case CheckTrackerManager.Status.EXIST:
                loadDeviceSettings();

                // The stored on/off state overrides the intent's "geofencesStatus".
                isGeofenceOn = deviceSettings.get(deviceIdPos).isGeofenceOn();
                uiHandler.sendEmptyMessage(UPDATE_MARKER);
                break;
            case CheckTrackerManager.Status.NO_EXIST:
                uiHandler.sendEmptyMessage(SHOW_NO_EXIST_DIALOG);
                break;
        }
    }

    /** Reloads the stored device list and takes each device's settings into deviceSettings. */
    private void loadDeviceSettings() {
        // deviceSettings index i matches deviceInfoArray index i, so deviceIdPos indexes both
        // lists.
        deviceInfoArray = Utility.getDeviceInfoList(mContext);
        deviceSettings = new ArrayList<DeviceSettings>();
        for (int i = 0; i < deviceInfoArray.size(); i++) {
            deviceSettings.add(deviceInfoArray.get(i).getDeviceSettings());
        }
    }

    /**
     * Static, and holds the activity only through a WeakReference, so queued messages do not keep
     * it alive.
     */
    private static class UIHandler extends Handler {
        private WeakReference<GeofencesSettingActivity> refActivity;

        public UIHandler(GeofencesSettingActivity activity) {
            refActivity = new WeakReference<GeofencesSettingActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final GeofencesSettingActivity activity = refActivity.get();
            super.handleMessage(msg);

            // Every message first sends 1 to dialogHandler, matching the 0 sent before the save
            // call or in onResume.
            activity.apiManager.dialogHandler.sendEmptyMessage(1);
            switch (msg.what) {
                case SAVE_FAIL:
                    Utility.showToast(activity, activity.getString(R.string.dataSaveFail));
                    // On failure nothing is stored locally and no result is set before finishing.
                    activity.finish();
                    break;
                case SAVE_SUCCESS:
                    Utility.showToast(activity, activity.getString(R.string.dataSaveSuccess));
                    // save() stores the settings locally and sets RESULT_OK before the activity
                    // finishes.
                    activity.save();
                    activity.finish();
                    break;

                case SHOW_MARKER:
                    // The switch is set before the marker and circle are drawn.
                    activity.setSwitchStatus();
                    activity.showMarkerOnMap();
                    break;

                case UPDATE_MARKER:
                    activity.setSwitchStatus();
                    activity.setUpdateMarker();
                    break;

                case SHOW_NO_EXIST_DIALOG:
                    Utility.showAlertDialog(activity, null, activity.getString(R.string.trackerNotExist),
                                            activity.getString(R.string.ok), null,
                                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            final Intent intent = new Intent();
                            // Returns RESULT_OK with the device index so the caller knows which
                            // tracker is missing; the DEV_NOT_EXIST dialog below finishes without
                            // setting a result.
                            intent.putExtra("deviceIdentifier", activity.deviceIdPos);
                            activity.setResult(RESULT_OK, intent);
                            activity.finish();
                        }
                    });
                    break;

                case DEV_NOT_EXIST:
                    Utility.showAlertDialog(activity, null, activity.getString(R.string.trackerNotExist),
                                            activity.getString(R.string.ok), null,
                                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            activity.finish();
                        }
                    });
                    break;
            }
        }
    }
}
