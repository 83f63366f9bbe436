/*
 * Extends SupportMapFragment to show a map, check for Google Play services on attach, and track a
 * location-services client's connection. onAttach calls isGooglePlayServicesAvailable, which shows
 * the error dialog when the services are unusable; the result is only logged. googleApiClient
 * exists only after initialGoogleApiClient finds the GPS or network provider enabled and sets
 * getService. onStart and onStop then connect and disconnect it, and the connection callbacks keep
 * isConnected, which isGoogleApiClientConnect reports. The fragment instance is retained across
 * configuration changes.
 */
package com.quaronex.smarttown.viewactivity.fragment;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

public class GPSMapFragment extends SupportMapFragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "GPSMapFragment";
    /**
     * Request code handed to the error dialog; the host activity gets the resolution result back
     * under this value.
     */
    private static final int RQS_GooglePlayServices = 1;
    /**
     * Guards connect and disconnect: false means googleApiClient was never built and is still
     * null.
     */
    private boolean getService = false;
    /**
     * Set by onConnected and cleared by onConnectionFailed; onConnectionSuspended leaves it
     * unchanged.
     */
    private boolean isConnected = false;
    private LocationManager locationManager;
    private MapReadyCallback callback;
    private GoogleApiClient googleApiClient;
    public interface MapReadyCallback {
        void onMapReady(GoogleMap googleMap);
    }
    public static GPSMapFragment newInstance() {
        return new GPSMapFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // 檢查 GooglePlayServices 是否有效的
        if(isGooglePlayServicesAvailable()){
            Log.d(TAG, "GooglePlayServices is available");
        }else
            Log.d(TAG, "GooglePlayServices not available");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 旋轉裝置等設定變更時保留此 Fragment 實例
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private boolean isGooglePlayServicesAvailable(){
        boolean mapAvailable = true;
        // Runs from onAttach after super, so getActivity is already set. Any code other than
        // SUCCESS returns false, and getErrorDialog can return null for a code it cannot resolve,
        // hence the null check.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if(ConnectionResult.SUCCESS != resultCode){
            android.app.Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode,
                    getActivity(), RQS_GooglePlayServices);
            if (dialog != null) dialog.show();
            mapAvailable = false;
        }
        return mapAvailable;
    }


    private void initialGoogleApiClient(){
        Context context = getActivity();
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider being on is enough. With both off, only a toast appears and getService
        // stays false, so onStart and onStop skip the client.
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            getService = true;
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }else Toast.makeText(context, "Please turn on GPS services.",
                Toast.LENGTH_LONG).show();
    }

    // fragment start
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        // Connects on each start once the client exists; the matching disconnect is in onStop.
        if(getService) googleApiClient.connect();
    }

    // fragment stop
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        if(getService)  googleApiClient.disconnect();
    }

    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed");
        isConnected = false;
    }

    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected");
        isConnected = true;
    }

    public void onConnectionSuspended(int i) {
        Log.d(TAG, "onConnectionSuspended");
    }

    public void setMapCallback(MapReadyCallback cb){
        callback = cb;
    }

    /**
     * Reports the last state the callbacks set, and false before any connection.
     */
    public boolean isGoogleApiClientConnect(){
        return isConnected;
    }

}
