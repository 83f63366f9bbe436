/*
 * Shows a Google map inside a fragment in one of two modes, chosen from a stored map setting once
 * the map has loaded. On the main page it places one avatar marker per device and fits the camera
 * around them; a tab event can instead show one device plus its recent position trail. On the
 * geofence page it draws the fence being edited as a tinted polygon with a circular hole and a
 * centre marker, and it writes the chosen centre and radius into the current static or dynamic geo
 * bean. onStart connects a location client, onResume asks for the map and registers on the event
 * bus, onMapReady sets the listeners, and onMapLoaded calls updateMapInfo. Map clicks and bus
 * events then redraw through shared fields: mMarkerSet, the mNew centre, radius, polygon and
 * marker, and the static mGeoType and mMapSetting.
 */
package com.quaronex.smarttown.viewactivity.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.quaronex.smarttown.GlobalVariables;
import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.DeviceInfo;
import com.quaronex.smarttown.dataobject.GeofenceBean;
import com.quaronex.smarttown.dataobject.UserBean;
import com.quaronex.smarttown.server.databean.DevEventBean;
import com.quaronex.smarttown.server.databean.DynamicGeoInfoBean;
import com.quaronex.smarttown.server.databean.StaticGeoInfoBean;
import com.quaronex.smarttown.server.databean.StaticGeoInfoListBean;
import com.quaronex.smarttown.util.CircleTransform2;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.customactivity.locationactivity.MapInteractionListener;
import com.quaronex.smarttown.viewactivity.fragment.BaseFragment;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.geofence.MapSetting;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.SphericalUtil;
import com.valtano.eventbus.ChangeDataEvent;
import com.valtano.eventbus.DropDownUpEvent;
import com.valtano.eventbus.MapReadyEvent;
import com.valtano.eventbus.SettingMarkerEvent;
import com.valtano.eventbus.SettingRadiusEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that to show the Map
 */
public class GpsMapFragmentV2 extends BaseFragment implements
        OnMapReadyCallback,
        GoogleMap.OnMapLoadedCallback,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMarkerClickListener{

    private final String TAG = getClass().getSimpleName();
    /**
     * onActivityResult matches this code for the location-settings dialog; on RESULT_OK it
     * restarts location updates.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 0x1;
    /**
     * onActivityResult matches this code for a connection-error resolution; on RESULT_OK the
     * client reconnects.
     */
    private static final int REQUEST_CODE_RESOLVE_ERR = 7;
    /**
     * Set in onMapReady and nulled in onPause; onMapLoaded checks it, but most drawing methods
     * dereference it directly.
     */
    private GoogleMap mMap;
    private SupportMapFragment mapFragment;
    private View mView;
    private GoogleApiClient mGoogleApiClient;
    /**
     * A new instance is created in every onStart; it serves as the client's callbacks and starts
     * or stops location updates.
     */
    private GoogleApiClientImpl mGoogleApiClientImpl;
    /**
     * Centre of the fence being edited. Map clicks, setGeoMaker and the dynamic master device set
     * it; the radius event and setOlderGeofenceMaker read it.
     */
    private double mNewLatitude, mNewLongitude;
    /**
     * Fence radius in metres, starting at 100; setPolygonCircle overwrites it on every draw.
     */
    private int mNewRadius = 100;
    /**
     * Zoom used for fence markers and for the camera move in setPolygonCircle.
     */
    private float mNewZoom = 15.0f;
    /**
     * The edited fence is drawn as this polygon plus mNewMarker, and removePolygonMaker takes both
     * off the map together.
     */
    private Polygon mNewPolygon;
    private Marker mNewMarker;
    /**
     * Static, so newInstance(String) sets it for every instance, and the latest call wins.
     */
    private static String mGeoType;
    private StaticGeoInfoBean mNewStaticGeoInfoBean;
    private DynamicGeoInfoBean mNewDynamicGeoInfoBean;
    /**
     * Markers of the current main-page draw. A redraw replaces the whole list, and
     * getBitmapFromView's image callback compares list identity to drop stale updates.
     */
    private ArrayList<Marker> mMarkerSet;
    private GeofenceBean mGeofenceBean;
    private ArrayList<DeviceInfo> mCurrentDevInfoList;
    /**
     * The device whose marker is being built; getBitmapFromView reads its picture fields.
     */
    private DeviceInfo mCurrentDevInfo;
    private UserBean mUserBean;
    private OnTouchListener mListener;
    private String mCurrentDevType;
    /**
     * Static; newInstance(MapSetting) sets it, and updateMapInfo replaces it with the stored
     * setting.
     */
    private static MapSetting mMapSetting;
    /**
     * -1 until the first SettingMarkerEvent; afterwards 0 means all devices and n means device n-1
     * of the host list.
     */
    private int mCurrentTabPos = -1;

    @InjectView(R.id.btnCurrentLocation) ImageButton btnCurrentLocation;
    @InjectView(R.id.btnZoomIn) ImageButton btnZoomIn;
    @InjectView(R.id.btnZoomOut) ImageButton btnZoomOut;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment GpsMapFragmentV2.
     */
    public static GpsMapFragmentV2 newInstance(String geoType) {
        GpsMapFragmentV2 fragment = new GpsMapFragmentV2();
        // The type is kept in the static field rather than in the fragment's arguments.
        mGeoType = geoType;
        return fragment;
    }
    /**
     * Leaves mGeoType as it was, so the geo type still comes from an earlier newInstance(String)
     * call.
     */
    public static GpsMapFragmentV2 newInstance(MapSetting mapSetting) {
        GpsMapFragmentV2 fragment = new GpsMapFragmentV2();
        mMapSetting = mapSetting;
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only these two request codes are handled; any other code or result is ignored.
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.i(TAG, "User agreed to make required location settings changes.");

                        // The impl only exists after onStart, hence the null check.
                        if(mGoogleApiClientImpl != null){
                            mGoogleApiClientImpl.startUpdateCurrentLocation();
                        }

                        break;
                    case Activity.RESULT_CANCELED:
                        Log.i(TAG, "User chose not to make required location settings changes.");
                        break;
                }
                break;
            case (REQUEST_CODE_RESOLVE_ERR ):
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // Make sure the request was successful
                        if (mGoogleApiClient != null)
                            mGoogleApiClient.connect();
                        break;
                }
                break;

        }
    }

    /**
     * onCreateView for fragment.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.fragment_map, container, false);

        // A transparent, full-size overlay is added as the layout's last child, so it sees touches
        // first and reports presses and releases to mListener. It does not consume the event, so
        // the map beneath still gets the gesture.
        TouchableWrapper frameLayout = new TouchableWrapper(getActivity());
        frameLayout.setBackgroundColor(
                getResources().getColor(android.R.color.transparent));

        ((ViewGroup)mView).addView(frameLayout,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        // Injection runs after the overlay is added and binds the three buttons from mView.
        ButterKnife.inject(this, mView);
        return mView;
    }
    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
        // Refreshed on each resume; the GEO_PAGE branch reads its device list.
        mUserBean = GlobalVariables.getInstance().getUserBean();

        // Asked for on every resume because onPause drops mMap.
        initMapView();

        // Registration lasts until onStop, while onResume can run several times in between, so a
        // second register is avoided.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }
    @Override
    public void onStart() {
        super.onStart();
        // mGoogleApiClient is built only on the first start, with that start's impl as its
        // callbacks. Later starts only hand the existing client to the new impl. connect must
        // follow initGoogleClient, because the client is null before the first call.
        mGoogleApiClientImpl = new GoogleApiClientImpl(getContext());
        initGoogleClient();
        mGoogleApiClient.connect();
    }
    @Override
    public void onPause() {
        super.onPause();

        // Updates are stopped only on a connected client.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClientImpl.stopUpdateCurrentLocation();
        }

        // clear removes every marker, circle and polygon. With mMap null, onMapLoaded skips its
        // work until the next onMapReady supplies a map.
        if(mMap != null){
            mMap.clear();
            mMap = null;
        }

    }
    @Override
    public void onStop() {
        super.onStop();
        // Pairs with connect in onStart and with register in onResume.
        mGoogleApiClient.disconnect();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    /**
     * Zoom changes by one level; the location button moves the camera to the GPS fix at zoom 20.
     */
    @OnClick({R.id.btnCurrentLocation, R.id.btnZoomIn, R.id.btnZoomOut})
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnCurrentLocation:
                getCurrentLocation();
                break;
            case R.id.btnZoomIn:
                mMap.animateCamera(CameraUpdateFactory.zoomIn());
                break;
            case R.id.btnZoomOut:
                mMap.animateCamera(CameraUpdateFactory.zoomOut());
                break;
            default:
                break;
        }
    }
    /**
     * Only marker clicks and the loaded callback are set here. setStaticGeo registers the
     * map-click listener, and drawing waits for onMapLoaded.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        Log.d(TAG, "onMapReady()");

        mMap = map;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        mMap.setOnMarkerClickListener(this);
        mMap.setOnMapLoadedCallback(this);
    }

    @Override
    public void onMapLoaded() {
        Log.d(TAG, "onMapLoaded()");

        if(mMap != null){
            updateMapInfo();
        }
    }
    /**
     * Registered only in setStaticGeo. It replaces the fence with one centred on the tapped point
     * at the current radius. Only STATIC_GEO gets a new marker and has the bean updated.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        removePolygonMaker(mNewPolygon, mNewMarker);

        mNewLatitude = latLng.latitude;
        mNewLongitude = latLng.longitude;
        mNewPolygon = setPolygonCircle(mNewLatitude, mNewLongitude, mNewRadius);
        if(mGeoType.equalsIgnoreCase("STATIC_GEO")){
            mNewMarker = setMarker(mNewLatitude, mNewLongitude, mNewZoom, R.drawable.ico_geo_dot_fixed, 0);

            mNewStaticGeoInfoBean.setGeo_gps_e(mNewLongitude);
            mNewStaticGeoInfoBean.setGeo_gps_n(mNewLatitude);
            mNewStaticGeoInfoBean.setGeo_distance(mNewRadius);
        }
    }
    /**
     * On a single-device tab of the main page, tapping a device marker (not a trail marker) sets
     * the map status and posts the tab position. Returning false keeps the map's default marker
     * behaviour.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        Log.d(TAG, "tag : " + marker.getTag() + " tabPos : " + mCurrentTabPos);

        // The map-type check comes first, so the untagged fence markers of the geo page never
        // reach getTag().equals.
        if(mMapSetting.getMapType().equalsIgnoreCase("MAIN_PAGE")
                                && mCurrentTabPos > 0 && !marker.getTag().equals("isLocus")){
            Utility.setMapStatus(getActivity(), true);
            EventBus.getDefault().post(new ChangeDataEvent(mCurrentTabPos));
        }
        return false;
    }

    private void initMapView(){
        // The map is a child fragment of fragment_map; getMapAsync later calls onMapReady with it.
        mapFragment =   (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fragmentMap);

        mapFragment.getMapAsync(this);
    }
    private void updateMapInfo(){
        Log.d(TAG, "updateMapInfo()");

        UiSettings uiSetting = mMap.getUiSettings();
        uiSetting.setMapToolbarEnabled(false);
        uiSetting.setCompassEnabled(false);

        // While the stored map status is false, the control buttons are hidden.
        if(!Utility.getMapStatus(getContext())){
            setGeoMapView();
        }
        // The stored setting replaces the one given to newInstance. A map type other than the two
        // cases draws nothing.
        mMapSetting = Utility.getMapSetting(getContext());

        switch (mMapSetting.getMapType()){
            case "MAIN_PAGE":

                // A fresh list is needed because mMarkerSet is null until here, and its identity
                // marks the current draw.
                mMarkerSet = new ArrayList<>();
                mCurrentDevInfoList = getHostDeviceList();
                setManiPageMaker(mNewZoom, mCurrentDevInfoList, true);
                break;

            case "GEO_PAGE":

                mCurrentDevInfoList = mUserBean.getDeviceInfoArrayList();
                mGeofenceBean = Utility.getGeofenceBean(getContext());
                // mGeoType from newInstance is copied into the setting before the static or
                // dynamic choice below.
                mMapSetting.setGeoType(mGeoType);
                setGeoMapView();

                if(mMapSetting.isStaticType()){
                    setStaticGeo();
                } else {
                    setDynamiGeo();
                }

                break;
        }
    }
    /**
     * The main page's devices: the host's current list, or the user's devices for a host that is
     * no MapInteractionListener.
     */
    private ArrayList<DeviceInfo> getHostDeviceList(){
        // Both the first draw and every tab event use this list, so event.pos-1 indexes the same
        // order.
        return getActivity() instanceof MapInteractionListener
                ? ((MapInteractionListener) getActivity()).getDeviceInfoList()
                : GlobalVariables.getInstance().getUserBean().getDeviceInfoArrayList();
    }
    /**
     * INVISIBLE keeps the buttons' layout space; the DropDownUpEvent for full map shows them
     * again.
     */
    private void setGeoMapView(){
        btnCurrentLocation.setVisibility(View.INVISIBLE);
        btnZoomIn.setVisibility(View.INVISIBLE);
        btnZoomOut.setVisibility(View.INVISIBLE);
    }

    /**
     * Adds one marker per device at its last event position and appends it to mMarkerSet. With
     * isAllTab it fits the camera to all markers. MapReadyEvent is posted only for a non-empty
     * list.
     */
    private void setManiPageMaker(float zoom, ArrayList<DeviceInfo> deviceInfoList, boolean isAllTab){
        mCurrentDevType = GlobalVariables.getInstance().getCurrentDeviceType();
        Log.d(TAG, "getCurrentDeviceType : " + mCurrentDevType);

        if((deviceInfoList != null) && (deviceInfoList.size() > 0)) {
            Log.d(TAG, "setManiPageMaker dev size: "+deviceInfoList.size());
            for(DeviceInfo deviceInfo : deviceInfoList){
                Log.d(TAG, "dev name: "+deviceInfo.getDeviceSettings().getDeviceName());

                double latitude, longitude;
                if(deviceInfo.getDevEventBean() == null){
                    // A device with no event is placed at 0,0.
                    latitude = longitude = 0.0;
                }else {
                    latitude = deviceInfo.getDevEventBean().getLatitude();
                    longitude = deviceInfo.getDevEventBean().getLongitude();
                }

                // Must be set before setMarker, because getBitmapFromView reads this device's
                // picture and mask.
                mCurrentDevInfo = deviceInfo;
                Marker marker = setMarker(latitude, longitude, zoom, deviceInfo.getDefaultPict(), deviceInfo.getDefaultPictBg());
                marker.setTag("location");
                mMarkerSet.add(marker);
            }
            // Single-device tabs skip the fit, so the camera follows setMarker's animation to the
            // marker at the given zoom.
            if((isAllTab == true) && (mMarkerSet.size() > 0)){
                LatLngBounds.Builder builder  = new LatLngBounds.Builder();
                for (Marker marker : mMarkerSet)
                    builder .include(marker.getPosition());
                LatLngBounds bounds = builder .build();
                // Zero padding; the bounds are first widened so one marker or close markers don't
                // zoom in to the maximum.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(adjustBoundsForMaxZoomLevel(bounds), 0);
                mMap.moveCamera(cu);
            }

            EventBus.getDefault().post(new MapReadyEvent());
        }
    }
    /**
     * Stores the centre and radius, then draws the fence polygon and centre marker. For STATIC_GEO
     * it also writes the bean and broadcasts whether the centre is set; a centre with either
     * coordinate exactly 0, such as the 0,0 fallback, sends false.
     */
    private void setGeoMaker(double latitude, double longitude, int radius, Integer marker){
        Log.d(TAG, "getGeoMapData current mGeoType : " + mMapSetting.getGeoType());
        mNewLatitude = latitude;
        mNewLongitude = longitude;
        mNewRadius = radius;

        mNewPolygon = setPolygonCircle(mNewLatitude, mNewLongitude, mNewRadius);
        mNewMarker = setMarker(mNewLatitude, mNewLongitude, mNewZoom, marker, 0);

        if(mMapSetting.getGeoType().equalsIgnoreCase("STATIC_GEO")){
            mNewStaticGeoInfoBean.setGeo_gps_e(mNewLongitude);
            mNewStaticGeoInfoBean.setGeo_gps_n(mNewLatitude);
            mNewStaticGeoInfoBean.setGeo_distance(mNewRadius);

            if(mNewLongitude != 0 && mNewLatitude != 0)
                setBroadcast(true);
            else
                setBroadcast(false);
        }
    }
    private void setStaticGeo(){

        // Map taps can move the fence only in static mode.
        mMap.setOnMapClickListener(this);
        mNewStaticGeoInfoBean = mGeofenceBean.getCurrentStaticGeoInfoBean();


        if(mMapSetting.isAddGeoPage()) {

            // A null fix draws no fence. With a fix, the camera first animates to zoom 20, then
            // setGeoMaker animates to mNewZoom with radius 100.
            Location location = getCurrentLocation();
            if(location != null){
                setGeoMaker(location.getLatitude(), location.getLongitude(), 100, R.drawable.ico_geo_dot_fixed);
            }

        } else {//edit geo page
            StaticGeoInfoBean staticGeoInfoBean = mGeofenceBean.getCurrentStaticGeoInfoBean();
            setGeoMaker(staticGeoInfoBean.getGeo_gps_n(), staticGeoInfoBean.getGeo_gps_e(), staticGeoInfoBean.getGeo_distance(), R.drawable.ico_geo_dot_fixed);
        }

        // Drawn after the edited fence, because it compares the saved fences with mNewLatitude and
        // mNewLongitude.
        setOlderGeofenceMaker();
    }
    /**
     * The dynamic fence is centred on the master device's latest event, with the bean's distance
     * as radius. The add page needs a master device with an event, and the edit page draws nothing
     * without a master.
     */
    private void setDynamiGeo(){
        mNewDynamicGeoInfoBean = mGeofenceBean.getCurrentDynamicGeoInfoBean();

        if(mMapSetting.isAddGeoPage()) {

            DeviceInfo masterDev = mNewDynamicGeoInfoBean.getMasterDevInfo();
            mNewLatitude = masterDev.getDevEventBean().getLatitude();
            mNewLongitude = masterDev.getDevEventBean().getLongitude();
            mNewRadius = mNewDynamicGeoInfoBean.getDistance();

            setGeoMaker(mNewLatitude, mNewLongitude, mNewRadius, R.drawable.ico_geo_dynamic_dot);
        } else {//edit geo page

            DeviceInfo masterDev = mNewDynamicGeoInfoBean.getMasterDevInfo();
            if(masterDev != null){

                mNewLatitude = masterDev.getDevEventBean().getLatitude();
                mNewLongitude = masterDev.getDevEventBean().getLongitude();
                mNewRadius = mNewDynamicGeoInfoBean.getDistance();

                setGeoMaker(mNewLatitude, mNewLongitude, mNewRadius, R.drawable.ico_geo_dynamic_dot);
            }
        }
    }
    /**
     * Draws every saved static fence as a plain circle. On the edit page, the circle whose centre
     * exactly equals the edited centre is removed again, so that fence shows only as the polygon.
     */
    private void setOlderGeofenceMaker(){
        Log.d(TAG, "setOlderGeofenceMaker");
        StaticGeoInfoListBean staticGeoInfoListBeen = GlobalVariables.getInstance().getStaticGeoInfoListBean();
        ArrayList<StaticGeoInfoBean> StaticGeoInfoBeans = staticGeoInfoListBeen.getGeo_list();

        for(StaticGeoInfoBean staticGeoInfoBean : StaticGeoInfoBeans) {
            double latitude = staticGeoInfoBean.getGeo_gps_n();
            double longitude = staticGeoInfoBean.getGeo_gps_e();
            int radius = staticGeoInfoBean.getGeo_distance();

            Circle circle = setCircle(latitude, longitude, radius);

            if (latitude == mNewLatitude && longitude == mNewLongitude && !mMapSetting.isAddGeoPage()){
                if(circle!= null)
                    circle.remove();
            }
        }
    }
    /**
     * Draws up to 10 trail markers tagged isLocus at zoom 6, starting from index 1 and skipping
     * entries whose report is "17". Example: 15 entries with entries 2 and 5 at "17" give markers
     * for entries 1, 3, 4 and 6 through 12, then the loop stops.
     */
    private void setLocus(ArrayList<DevEventBean> historyInfoList){
        Log.d(TAG, "setLocus ");
        int locationCounter = 0;

        if(historyInfoList != null){
            for(int i=1; i< historyInfoList.size(); i++){
                double latitude = historyInfoList.get(i).getLatitude();
                double longitude = historyInfoList.get(i).getLongitude();

                if(!historyInfoList.get(i).getReport().equalsIgnoreCase("17")) {
                    Marker marker = setMarker(latitude, longitude, 6, R.drawable.ico_location_blue, 0);
                    marker.setTag("isLocus");
                    mMarkerSet.add(marker);
                    locationCounter++;
                }
                if(locationCounter == 10){
                    break;
                }
            }
        }
    }
    private GoogleMap getMap() {
        return mMap;
    }
    /**
     * A non-zero imageBg composes an avatar bitmap, while zero uses the plain resource. Any
     * exception while composing falls back to the resource. The marker is centred on the point,
     * and the camera animates to it at the given zoom.
     */
    private Marker setMarker(double latitude, double longitude, float zoom, int image, int imageBg){

        LatLng sydney = new LatLng(latitude, longitude);
        // Creating an instance of MarkerOptions to set position
        MarkerOptions markerOpt = new MarkerOptions();

        try {
            if(imageBg != 0){
                Bitmap bitmap = getBitmapFromView(getContext(), R.layout.view_avatar, image, imageBg);
                markerOpt.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
            } else {
                markerOpt.icon(BitmapDescriptorFactory.fromResource(image));
            }
        }catch (Exception ex){
            ex.printStackTrace();
            markerOpt.icon(BitmapDescriptorFactory.fromResource(image));
        }

        markerOpt.draggable(false);
        markerOpt.position(sydney);
        markerOpt.anchor(0.5f, 0.5f);

        // Adding marker on the Google Map
        Marker marker = mMap.addMarker(markerOpt);
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(sydney, zoom));

        return marker;
    }
    /**
     * Radius in metres, with a 1px stroke and the fill colour from resources.
     */
    private Circle setCircle(double latitude, double longitude, int radius){
        Log.d(TAG, "setCircle");

        LatLng sydney = new LatLng(latitude, longitude);
        // Creating an instance of CircleOptions to set position
        CircleOptions circleOpt = new CircleOptions();
        // Setting position on the CircleOptions
        circleOpt.center(sydney);
        // Radius in meter
        circleOpt.radius(radius);
        circleOpt.fillColor(Utility.getColorResId(getContext(), R.color.geofence_cirle_mask));
        circleOpt.strokeWidth(1);
        // Adding circle on the Google Map
        Circle circle = mMap.addCircle(circleOpt);

        return circle;
    }
    /**
     * Tints a square extending 2 degrees each way from the centre and cuts a circular hole of
     * mNewRadius metres, so everything outside the fence is shaded. Also overwrites mNewRadius and
     * animates the camera to the centre.
     */
    private Polygon setPolygonCircle(double latitude, double longitude, int radius){

        mNewRadius = radius;
        LatLng locationSF = new LatLng(latitude, longitude);

        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), mNewZoom));

        List<LatLng> points = new ArrayList<LatLng>();
        points.add(new LatLng(locationSF.latitude - 2, locationSF.longitude - 2));
        points.add(new LatLng(locationSF.latitude - 2, locationSF.longitude + 2));
        points.add(new LatLng(locationSF.latitude + 2, locationSF.longitude + 2));
        points.add(new LatLng(locationSF.latitude + 2, locationSF.longitude - 2));


        // Convert Circle to LatLng List
        List<LatLng> hole = new ArrayList<LatLng>();
        // The hole has 360 points, one per degree of heading. For example, heading 0 with radius
        // 100 gives the point 100 m north of the centre.
        for (int i = 0, d = 0; i < 360; i++, d += 1) {
            hole.add(SphericalUtil.computeOffset(locationSF, mNewRadius, d));
        }

        Polygon polygon = mMap.addPolygon(new PolygonOptions()
                .addAll(points)
                .addHole(hole)
                .strokeWidth(1)
                .strokeColor(getResources().getColor(R.color.geofence_cirle_line))
                .fillColor(getResources().getColor(R.color.new_geofence_cirle_mask)));

        return polygon;
    }
    private void removePolygonMaker(Polygon polygon, Marker marker){

        // If either one is null, neither is removed.
        if(polygon != null && marker != null){
            polygon.remove();
            marker.remove();
        }
    }
    private Location getCurrentLocation(){

        Log.d(TAG, "getCurrentLocation");
        Location currentLocation = null;
        // A null fix leaves the camera unchanged and is returned as is.
        currentLocation = Utility.getCurrentGpsLocation(getContext());

        if(currentLocation != null){
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 20.0f));
        }

        return currentLocation;
    }
    private void initGoogleClient() {
        // Built once per fragment instance and reused across restarts.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(mGoogleApiClientImpl)
                    .addOnConnectionFailedListener(mGoogleApiClientImpl)
                    .addApi(LocationServices.API)
                    .build();
        }

        mGoogleApiClientImpl.setGoogleApiClient(mGoogleApiClient);
    }

    /**
     * Called on every press and release over the map area through TouchableWrapper.
     */
    public interface OnTouchListener {
        void onTouch();
    }
    public void setListener(OnTouchListener listener) {
        mListener = listener;
    }
    private class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {

            // Only ACTION_DOWN and ACTION_UP notify the listener; moves do not, and nothing
            // happens without a listener.
            if(mListener != null)
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        mListener.onTouch();
                        break;

                    case MotionEvent.ACTION_UP:
                        mListener.onTouch();
                        break;
                }
            return super.dispatchTouchEvent(event);
        }
    }

    /**
     * Inflates the avatar layout and renders it to a bitmap straight away. A device without a
     * picture shows avatarImg. A device with a picture loads it asynchronously, so the returned
     * bitmap lacks the photo, and the marker's icon is replaced once the image arrives.
     */
    private Bitmap getBitmapFromView(Context context, int resource, int avatarImg, int avatarBg) {

        //Get the view
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(resource, null);

        final ImageView mapAvatarImg = (ImageView) view.findViewById(R.id.img_avatar_photo);
        ImageView ivAvatarBg = (ImageView) view.findViewById(R.id.img_avatar_bg);
        ImageView ivMask = (ImageView) view.findViewById(R.id.ivIconseMask);

        if(mCurrentDevInfo.isHasPict() == false){
            mapAvatarImg.setBackgroundResource(avatarImg);
        } else {
            int width = getResources().getDimensionPixelSize(R.dimen.icon_wh);
            int height = getResources().getDimensionPixelSize(R.dimen.icon_wh);

            // The marker for this device is added to mMarkerSet at this index right after this call.
            final ArrayList<Marker> markers = mMarkerSet;
            final int markerIndex = markers.size();
            // Circle-cropped at the icon size, with the transformed result cached on disk.
            Glide.with(getActivity()).load(mCurrentDevInfo.getPictUrl())
                    .transform(new CircleTransform2(getActivity()))
                    .override(width, height)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(new SimpleTarget<GlideDrawable>(width, height) {
                        // The callback captured the list and the index the marker will get. A
                        // later redraw makes mMarkerSet a new list, so a late image for an old
                        // draw changes no marker. A paused fragment has a null mMap and is skipped
                        // too.
                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                            mapAvatarImg.setImageDrawable(resource);
                            // A marker already on the map is given the redrawn avatar.
                            if (mMap != null && markers == mMarkerSet && markerIndex < markers.size()) {
                                // Reuses the size from the layout pass done below when the bitmap
                                // was first built.
                                view.measure(view.getWidth(), view.getHeight());
                                view.layout(0, 0, view.getWidth(), view.getHeight());
                                Bitmap photoBitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                                        view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                                view.draw(new Canvas(photoBitmap));
                                markers.get(markerIndex).setIcon(BitmapDescriptorFactory.fromBitmap(photoBitmap));
                            }
                        }
                    });
            // A non-zero mask resource is shown over the photo.
            if(mCurrentDevInfo.getMaskPict() != 0) {
                ivMask.setImageResource(mCurrentDevInfo.getMaskPict());
                ivMask.setVisibility(View.VISIBLE);
            }
        }
        ivAvatarBg.setBackgroundResource(avatarBg);

        //Provide it with a layout params. It should necessarily be wrapping the
        //content as we not really going to have a parent for it.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The view has no parent, so it gets wrap-content params, is measured and laid out against
        // the screen size, and the bitmap takes its measured size.
        view.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));

        //Pre-measure the view so that height and width don't remain null.
        view.measure(dm.widthPixels, dm.heightPixels);

        //Assign a size and position to the view and all of its descendants
        view.layout(0, 0, dm.widthPixels, dm.heightPixels);

        //Create the bitmap
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                view.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);

        //Create a canvas with the specified bitmap to draw into
        Canvas canvas = new Canvas(bitmap);

        //Render this view (and all of its children) to the given Canvas
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Widens tight bounds so newLatLngBounds does not zoom too far. Each side moves by 0.005 minus
     * half the span, so the span becomes 0.01 degrees: one marker (span 0) goes from lat-0.005 to
     * lat+0.005. Latitude is checked first, and longitude is widened only when latitude is wide
     * enough.
     */
    private LatLngBounds adjustBoundsForMaxZoomLevel(LatLngBounds bounds) {
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;
        double deltaLat = Math.abs(sw.latitude - ne.latitude);
        double deltaLon = Math.abs(sw.longitude - ne.longitude);

        final double zoomN = 0.005; // minimum zoom coefficient

        if (deltaLat < zoomN) {
            sw = new LatLng(sw.latitude - (zoomN - deltaLat / 2), sw.longitude);
            ne = new LatLng(ne.latitude + (zoomN - deltaLat / 2), ne.longitude);
            bounds = new LatLngBounds(sw, ne);
        }
        else if (deltaLon < zoomN) {
            sw = new LatLng(sw.latitude, sw.longitude - (zoomN - deltaLon / 2));
            ne = new LatLng(ne.latitude, ne.longitude + (zoomN - deltaLon / 2));
            bounds = new LatLngBounds(sw, ne);
        }

        return bounds;
    }

    /**
     * On the main page it clears the map and redraws: tab 0 shows all devices with a camera fit,
     * and tab n shows device n-1 plus its trail. Errors such as an index past the list end are
     * caught and printed. On the geo page, a tab above 0 makes device n-1 the dynamic fence's
     * master and redraws around it; tab 0 changes nothing.
     */
    public void onEventMainThread(SettingMarkerEvent event) {
        Log.d(TAG, "SettingMarkerEvent");

        ArrayList<DeviceInfo> deviceInfoList = new ArrayList<>();
        mCurrentTabPos = event.pos;

        if(mMapSetting.getMapType().equalsIgnoreCase("MAIN_PAGE")){

            // A new list first, so image callbacks from the previous draw no longer touch markers.
            mMarkerSet = new ArrayList<>();
            mMap.clear();
            mCurrentDevInfoList = getHostDeviceList();

            if(event.pos == 0){
                deviceInfoList = mCurrentDevInfoList;
                setManiPageMaker(16, deviceInfoList, true);
            } else {
                try{
                    Log.d(TAG, "pos :" + mCurrentDevInfoList.get(event.pos-1).getDeviceSettings().getDeviceName());

                    DeviceInfo deviceInfo = mCurrentDevInfoList.get(event.pos-1);
                    deviceInfoList.add(deviceInfo);

                    // mCurrentDevType still holds the value read by the previous setManiPageMaker
                    // call, since this check runs before the redraw.
                    if(mCurrentDevType.equals("BLT-001")){
                        setLocus(deviceInfo.getHistoryDevEventList());
                    }

                    setManiPageMaker(16, deviceInfoList, false);

                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        } else {

            if(event.pos != 0){
                // mCurrentDevInfoList here is the user's list set by the GEO_PAGE branch of
                // updateMapInfo.
                DeviceInfo masterDev = mCurrentDevInfoList.get(event.pos-1);
                mNewLatitude = masterDev.getDevEventBean().getLatitude();
                mNewLongitude = masterDev.getDevEventBean().getLongitude();
                mNewRadius = mNewDynamicGeoInfoBean.getDistance();
                mMap.clear();
                setGeoMaker(mNewLatitude, mNewLongitude, mNewRadius, R.drawable.ico_geo_dynamic_dot);

                mNewDynamicGeoInfoBean.setMasterDevInfo(masterDev);
                mNewDynamicGeoInfoBean.setMasterIndex(event.pos - 1);
            }
        }
    }
    /**
     * Redraws the edited fence at the same centre with the new radius, using the static or dynamic
     * icon. Only the dynamic bean's distance is written here.
     */
    public void onEventMainThread(SettingRadiusEvent event) {
        Log.d(TAG, "SettingRadiusEvent radius : " + event.mRadius);
        removePolygonMaker(mNewPolygon, mNewMarker);

        mNewPolygon = setPolygonCircle(mNewLatitude, mNewLongitude, event.mRadius);
        mNewRadius = event.mRadius;

        if(mGeoType.equals("STATIC_GEO")){
            mNewMarker = setMarker(mNewLatitude, mNewLongitude, mNewZoom, R.drawable.ico_geo_dot_fixed, 0);
        } else {
            mNewMarker = setMarker(mNewLatitude, mNewLongitude, mNewZoom, R.drawable.ico_geo_dynamic_dot, 0);

            mNewDynamicGeoInfoBean.setDistance(mNewRadius);
        }
    }

    public void onEventMainThread(DropDownUpEvent event) {
        Log.d(TAG, "DropDownUpEvent : " + event.isFullMap);

        // Buttons are shown only for the full map; otherwise they are hidden as on the geo page.
        if(!event.isFullMap)
            setGeoMapView();
        else
        {
            btnCurrentLocation.setVisibility(View.VISIBLE);
            btnZoomIn.setVisibility(View.VISIBLE);
            btnZoomOut.setVisibility(View.VISIBLE);
        }
    }
    private void setBroadcast(Boolean isMapReady){
        // Sends the boolean as extra mapReady to any receiver of this action; setGeoMaker passes
        // whether the centre is non-zero.
        Intent intent = new Intent("com.quaronex.smarttown.action.mapready");
        intent.putExtra("mapReady", isMapReady);
        getActivity().sendBroadcast(intent);
    }
}
