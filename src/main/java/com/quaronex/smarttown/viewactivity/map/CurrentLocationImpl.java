/*
 * Receives fused location updates, logs each new fix and stores it through Utility under the given
 * context; it keeps no state of its own.
 */
package com.quaronex.smarttown.viewactivity.map;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.quaronex.smarttown.util.Utility;
import com.google.android.gms.location.LocationListener;

public class CurrentLocationImpl implements LocationListener{



    private final String TAG= this.getClass().getSimpleName();
    private Context mContext;

    public CurrentLocationImpl(Context context){
        mContext = context;
    }
    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "location :"+ location.toString());
        Utility.setCurrentGpsLocation(mContext,location);
    }
}
