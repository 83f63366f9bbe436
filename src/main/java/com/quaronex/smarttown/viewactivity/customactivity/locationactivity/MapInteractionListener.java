/*
 * Callback contract that an activity must implement to host the location-history fragments.
 * Through it the fragments read map state, device data, the device type and the selected tab, and
 * request a refresh.
 */
package com.quaronex.smarttown.viewactivity.customactivity.locationactivity;

import android.location.Location;

import com.quaronex.smarttown.dataobject.DeviceInfo;
import com.quaronex.smarttown.dataobject.GeofenceBean;
import com.quaronex.smarttown.server.databean.DevEventBean;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.geofence.MapSetting;

import java.util.ArrayList;

/**
 * 位置任务监听
 */
public interface MapInteractionListener {
    void setMapStatus(boolean isMapLoaded);

    boolean getMapStatus();

    MapSetting getMapSetting();

    GeofenceBean getGeofenceBean();

    Location getCurrentGpsLocation();

    String getDeviceType();

    ArrayList<DeviceInfo> getDeviceInfoList();

    /**
     * Used as the event list for tab 0 and as a fallback when the tab has no matching device.
     */
    ArrayList<DevEventBean> getDevLastGeoListBean();

    /**
     * 0 selects the all-devices tab. Any value n refers to index n-1 of getDeviceInfoList.
     */
    int getCurrentTabPosition();

    /**
     * Called on pull-to-refresh. The list fragment keeps its spinner running until a
     * CloudApiFinishEvent arrives.
     */
    void onRefreshList();
}
