package com.quaronex.smarttown.dataobject;

import com.quaronex.smarttown.server.databean.DevEventBean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Devices of one device type and their latest events. Held in GlobalVariables (Java
 * serialization) and cached per device model by Reservoir (Gson). Both lists start empty, so a
 * fresh bean never returns null.
 */
public class UserBean implements Serializable {
    private ArrayList<DeviceInfo> deviceInfoArrayList = new ArrayList<>();
    private ArrayList<DevEventBean> devLastGeoListBean = new ArrayList<>();

    public ArrayList<DeviceInfo> getDeviceInfoArrayList() {
        return deviceInfoArrayList;
    }

    public void setDeviceInfoArrayList(ArrayList<DeviceInfo> deviceInfoArrayList) {
        this.deviceInfoArrayList = deviceInfoArrayList;
    }

    public ArrayList<DevEventBean> getDevLastGeoListBean() {
        return devLastGeoListBean;
    }

    public void setDevLastGeoListBean(ArrayList<DevEventBean> devLastGeoListBean) {
        this.devLastGeoListBean = devLastGeoListBean;
    }
}
