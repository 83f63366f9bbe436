package com.quaronex.smarttown.viewactivity.mainscreen;

import android.util.Log;

import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.CommunityActivityImpl;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.FloodingActivityImpl;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.HomeSafetyActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.TrackerActivityImpl;

public class MainActivityFactory {
    private static final String TAG = "MainActivityFactory";

    public static Class<?> createLocationActivityClass(String sDeviceType) {
        Class<?> selectedActivity;

        Log.d(TAG, "Device Type : " + sDeviceType);
        switch (sDeviceType) {
            case "BLT-001":
                selectedActivity = TrackerActivityImpl.class;
                break;
            case "BLP-001":
                selectedActivity = HomeSafetyActivity.class;
                break;
            case "BLA-001":
            case "BLA-002":
                selectedActivity = CommunityActivityImpl.class;
                break;
            case "BLW-001":
                selectedActivity = FloodingActivityImpl.class;
                break;
            default:
                selectedActivity = TrackerActivityImpl.class;
                break;
        }

        return selectedActivity;
    }
}
