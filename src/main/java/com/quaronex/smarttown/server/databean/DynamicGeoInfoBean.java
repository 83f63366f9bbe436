/*
 * Groups the settings of one dynamic fence: the notification flag, the member list, a distance,
 * the master device and its index, and a display colour and name. The fields have no
 * @SerializedName, so Gson matches keys to the field names as written. clone is shallow. The copy
 * shares the same member list, StatusBean and DeviceInfo, so changing a member through one object
 * changes it for the other.
 */
package com.quaronex.smarttown.server.databean;

import com.quaronex.smarttown.dataobject.DeviceInfo;

import java.util.ArrayList;

public class DynamicGeoInfoBean implements Cloneable{
    private boolean dynamic_notification_status;
    private ArrayList<DynamicGeoMember> dynamic_fencing_list;
    private StatusBean status;
    private DeviceInfo masterDevInfo;

    // 距離設定
    private int distance;

    private int masterIndex;

    // CB 顏色
    private String dynamic_geo_color;
    // CB 名稱
    private String dynamic_geo_name;

    /**
     * This getter and isDynamic_notification_status read the same field and return the same value.
     */
    public boolean getDynamic_notification_status() {
        return dynamic_notification_status;
    }

    public void setDynamic_notification_status(boolean dynamic_notification_status) {
        this.dynamic_notification_status = dynamic_notification_status;
    }

    public StatusBean getStatus() {
        return status;
    }

    public void setStatus(StatusBean status) {
        this.status = status;
    }

    public boolean isDynamic_notification_status() {
        return dynamic_notification_status;
    }

    public ArrayList<DynamicGeoMember> getDynamic_fencing_list() {
        return dynamic_fencing_list;
    }

    public void setDynamic_fencing_list(ArrayList<DynamicGeoMember> dynamic_fencing_list) {
        this.dynamic_fencing_list = dynamic_fencing_list;
    }

    public DeviceInfo getMasterDevInfo() {
        return masterDevInfo;
    }

    public void setMasterDevInfo(DeviceInfo masterDevInfo) {
        this.masterDevInfo = masterDevInfo;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }


    public int getMasterIndex() {
        return masterIndex;
    }

    public void setMasterIndex(int masterIndex) {
        this.masterIndex = masterIndex;
    }

    public String getDynamic_geo_color() {
        return dynamic_geo_color;
    }

    public void setDynamic_geo_color(String dynamic_geo_color) {
        this.dynamic_geo_color = dynamic_geo_color;
    }

    public String getDynamic_geo_name() {
        return dynamic_geo_name;
    }

    public void setDynamic_geo_name(String dynamic_geo_name) {
        this.dynamic_geo_name = dynamic_geo_name;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
