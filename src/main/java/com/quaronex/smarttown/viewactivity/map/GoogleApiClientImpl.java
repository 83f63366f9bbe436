/*
 * Drives location tracking from Play services connection callbacks. A GoogleApiClient must be
 * passed in through setGoogleApiClient, with this object registered as its listener. On connect,
 * it builds a location request, wraps it in a settings request and checks the device's location
 * settings. If the settings pass and the client is still connected, updates start and each fix
 * goes to a CurrentLocationImpl, which stores it. If the settings need changing, a resolution
 * dialog is shown; both resolution paths cast the context to Activity, so it must be one.
 */
package com.quaronex.smarttown.viewactivity.map;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;

public class GoogleApiClientImpl implements GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {
    /**
     * Request code for the settings dialog. The host Activity compares results against it, which
     * is why it is not private.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 1;
    private static final int REQUEST_CODE_RESOLVE_ERR = 7;                       // 請求解決play service錯誤code
    private final String TAG = this.getClass().getSimpleName();

    private Context mContext;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;
    /**
     * One listener instance is reused by start and stop, so removeLocationUpdates removes the same
     * listener that was registered.
     */
    private CurrentLocationImpl mCurrentLocationImpl;



    public GoogleApiClientImpl(Context context ){
        mContext = context;
        mCurrentLocationImpl = new CurrentLocationImpl(context);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d(TAG,"onConnected");
        // The order matters: the settings request embeds mLocationRequest and the check uses the
        // settings request, so each step needs the one before it.
        createLocationRequest();
        buildLocationSettingsRequest();
        checkLocationSettings();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Nothing is undone here; any registered updates are left as they are.
        Log.d(TAG,"onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.i(TAG,"Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
        try {
            // Launches Play services' own recovery flow, and the outcome returns to the Activity
            // under REQUEST_CODE_RESOLVE_ERR. A context that is not an Activity throws
            // ClassCastException here.
            connectionResult.startResolutionForResult((Activity) mContext, REQUEST_CODE_RESOLVE_ERR);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    //設定 Location Request 參數
    protected void createLocationRequest() {
        Log.d(TAG,"createLocationRequest");
        mLocationRequest = new LocationRequest();
        // 1*60*1000 = 60000 ms, so one fix per minute is requested. setFastestInterval accepts
        // fixes as often as every 5000 ms when other requests produce them.
        mLocationRequest.setInterval(1*60*1000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    //設定 Location Settings Request 參數
    protected void buildLocationSettingsRequest() {
        Log.d(TAG,"buildLocationSettingsRequest");
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .setAlwaysShow(true)
                .addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();

    }

    //檢查裝置定位功能是否開啟
    protected void checkLocationSettings() {
        Log.d(TAG,"checkLocationSettings");
        // This call is asynchronous. mGoogleApiClient must already be set and connected, which
        // holds when it is reached from onConnected.
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(
                        mGoogleApiClient,
                        mLocationSettingsRequest
                );
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                final LocationSettingsStates states = locationSettingsResult.getLocationSettingsStates();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        Log.d(TAG,"SUCCESS");
                        // All location settings are satisfied. The client can
                        // initialize location requests here.
                        if(mGoogleApiClient.isConnected()){
                            // The result arrives later, so the client may have disconnected in the
                            // meantime; updates start only if it is still connected.
                            startUpdateCurrentLocation();
                        }

                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.d(TAG,"RESOLUTION_REQUIRED");
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            status.startResolutionForResult(
                                    (Activity) mContext,
                                    REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                        break;
                    // No dialog is shown and no updates start, so the location stays at whatever
                    // was last stored.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.
                        Log.d(TAG,"SETTINGS_CHANGE_UNAVAILABLE");

                        break;
                }
            }
        });

    }

    public void startUpdateCurrentLocation(){
        Log.d(TAG,"startUpdateCurrentLocation");
        // Both fine and coarse permissions must already be granted. This class never asks for
        // them; without them it only logs and starts nothing.
        if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, mCurrentLocationImpl);
        }else{
            Log.d(TAG,"Has not permission");
        }
    }

    public void stopUpdateCurrentLocation(){
        Log.d(TAG,"stopUpdateCurrentLocation");
        if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Uses the same permission check as start; if a permission was revoked after starting,
            // the removal is skipped too.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mCurrentLocationImpl);
        }else{
            Log.d(TAG,"Has not permission");
        }
    }



    ////// set get
    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    /**
     * Must be called before the client connects, because onConnected leads to
     * checkLocationSettings, which passes this client to Play services.
     */
    public void setGoogleApiClient(GoogleApiClient googleApiClient) {
        this.mGoogleApiClient = googleApiClient;
    }


}
