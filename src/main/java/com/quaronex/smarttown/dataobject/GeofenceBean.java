/*
 * Groups one set of geofence data in plain mutable fields: a user info bean, a list of device
 * infos, the current static and current dynamic geo info beans, and a boolean flag. It has no
 * logic beyond getting and setting them, and each getter returns the stored reference itself
 * rather than a copy.
 */
package com.quaronex.smarttown.dataobject;

import com.quaronex.smarttown.server.databean.DynamicGeoInfoBean;
import com.quaronex.smarttown.server.databean.StaticGeoInfoBean;
import com.quaronex.smarttown.server.databean.UserInfoBean;

import java.util.ArrayList;

public class GeofenceBean {

    private UserInfoBean userInfoBean;

    /**
     * Null until setGeoDevInfos is called; the getter hands back this same list, so changes made
     * to it by a caller show up here.
     */
    private ArrayList<DeviceInfo> geoDevInfos;

    /**
     * Starts false and changes only through setHasDynamicGeo; nothing here ties it to whether
     * currentDynamicGeoInfoBean is set.
     */
    private boolean hasDynamicGeo = false;

    private StaticGeoInfoBean currentStaticGeoInfoBean;

    private DynamicGeoInfoBean currentDynamicGeoInfoBean;

    public UserInfoBean getUserInfoBean() {
        return userInfoBean;
    }

    public void setUserInfoBean(UserInfoBean userInfoBean) {
        this.userInfoBean = userInfoBean;
    }

    public StaticGeoInfoBean getCurrentStaticGeoInfoBean() {
        return currentStaticGeoInfoBean;
    }

    public void setCurrentStaticGeoInfoBean(StaticGeoInfoBean currentStaticGeoInfoBean) {
        this.currentStaticGeoInfoBean = currentStaticGeoInfoBean;
    }

    public ArrayList<DeviceInfo> getGeoDevInfos() {
        return geoDevInfos;
    }

    public void setGeoDevInfos(ArrayList<DeviceInfo> geoDevInfos) {
        this.geoDevInfos = geoDevInfos;
    }

    public boolean isHasDynamicGeo() {
        return hasDynamicGeo;
    }

    public void setHasDynamicGeo(boolean hasDynamicGeo) {
        this.hasDynamicGeo = hasDynamicGeo;
    }

    public DynamicGeoInfoBean getCurrentDynamicGeoInfoBean() {
        return currentDynamicGeoInfoBean;
    }

    public void setCurrentDynamicGeoInfoBean(DynamicGeoInfoBean currentDynamicGeoInfoBean) {
        this.currentDynamicGeoInfoBean = currentDynamicGeoInfoBean;
    }
}
