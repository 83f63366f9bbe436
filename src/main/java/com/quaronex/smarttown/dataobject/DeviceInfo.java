/*
 * Carries one device's record: Gson reads the @SerializedName fields from JSON, and the remaining
 * fields hold display, picture and location state set through setters. Several string getters
 * return an empty string in place of null, and getDeviceSettings creates an empty DeviceSettings
 * the first time it finds none, so callers who read through these getters avoid null for those
 * fields. getDeviceId/setDeviceId and getGid/setGid read and write the same gid field. clone is
 * Object's shallow copy, so a clone shares its DeviceSettings, event bean and history list with
 * the original.
 */
package com.quaronex.smarttown.dataobject;

import com.quaronex.smarttown.server.databean.DevEventBean;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class DeviceInfo implements Cloneable, Serializable {
    /**
     * Latitude and longitude start as "0", but if either is later set to null its getter returns
     * "" rather than "0".
     */
    private String latitude = "0";
    private String longitude = "0";
    /**
     * The field has the same name as its type; in setDevEventBean the bare name DevEventBean
     * therefore refers to this field, not the class.
     */
    private DevEventBean DevEventBean;
    /**
     * This flag is separate from the JSON-mapped isOwner: setOwner and setOwnerForUi each change
     * only their own field, so the two can differ.
     */
    private boolean isOwnerForUi = false;
    private boolean hasPict = false;
    private String pictUrl;
    private int defaultPict;
    private int maskPict;
    private String alert;
    private int defaultPictBg;
    private ArrayList<DevEventBean> historyDevEventList;

    private boolean geoEnable;

    /**
     * These are instance fields, not static, so every DeviceInfo carries its own copy, and Java
     * serialization includes them in the object's state.
     */
    private String DEFAULT_DOUBLE = "0";
    private int DEFAULT_INTEGER = 0;
    private String DEFAULT_STRING = "";

    @SerializedName("gid")
    private String gid;
    @SerializedName("mac")
    private String mac;
    @SerializedName("level")
    private int level;
    /**
     * The JSON key "time" lands in bindDeviceTime, and the constructor's bindTime parameter writes
     * the same field.
     */
    @SerializedName("time")
    private String bindDeviceTime;
    @SerializedName("isOwner")
    private boolean isOwner;
    @SerializedName("SN")
    private String SN;
    @SerializedName("type")
    private String type;
    /**
     * The JSON "profile" object is read into a DeviceSettings. It may be absent, in which case
     * getDeviceSettings supplies an empty one.
     */
    @SerializedName("profile")
    private DeviceSettings deviceSettings;

    public DeviceInfo() {
    }

    /**
     * Parameters map by position; profile may be null because getDeviceSettings creates the
     * settings object lazily.
     */
    public DeviceInfo(String gid, String mac, int level, String bindTime, boolean isOwner, String sn, String type, DeviceSettings profile) {
        this.gid = gid;
        this.mac = mac;
        this.level = level;
        this.bindDeviceTime = bindTime;
        this.isOwner = isOwner;
        this.SN = sn;
        this.type = type;
        this.deviceSettings = profile;
    }

    /**
     * Reads the same gid field as getGid. A null id comes back as "", so callers can compare or
     * concatenate without a null check.
     */
    public String getDeviceId() {
        return gid == null ? DEFAULT_STRING : gid;
    }

    public void setDeviceId(String deviceId) {
        this.gid = deviceId;
    }

    public String getMac() {
        return mac == null ? DEFAULT_STRING : mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getBindDeviceTime() {
        return bindDeviceTime;
    }

    public void setBindDeviceTime(String bindTime) {
        this.bindDeviceTime = bindTime;
    }

    public boolean isOwner() {
        return isOwner;
    }

    public void setOwner(boolean owner) {
        this.isOwner = owner;
    }

    /**
     * Unlike getMac and getType, this getter returns null unchanged when no SN was set.
     */
    public String getSN() {
        return SN;
    }

    public void setSN(String SN) {
        this.SN = SN;
    }

    public String getType() {
        return type == null ? DEFAULT_STRING : type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * On the first call with no settings, this stores a new empty DeviceSettings, so later calls
     * return that same instance. A read can therefore change the object; a clone taken afterwards
     * shares this instance with the original.
     */
    public DeviceSettings getDeviceSettings() {
        if (deviceSettings == null) deviceSettings = new DeviceSettings();
        return deviceSettings;
    }

    public void setDeviceSettings(DeviceSettings deviceSettings) {
        this.deviceSettings = deviceSettings;
    }

    public String getGid() {
        return gid == null ? DEFAULT_STRING : gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public DevEventBean getDevEventBean() {
        return DevEventBean;
    }

    public void setDevEventBean(DevEventBean devEventBean) {
        DevEventBean = devEventBean;
    }

    public boolean isHasPict() {
        return hasPict;
    }

    public void setHasPict(boolean hasPict) {
        this.hasPict = hasPict;
    }

    public String getPictUrl() {
        return pictUrl;
    }

    public void setPictUrl(String pictUrl) {
        this.pictUrl = pictUrl;
    }

    public int getDefaultPict() {
        return defaultPict;
    }

    public void setDefaultPict(int defaultPict) {
        this.defaultPict = defaultPict;
    }

    public int getMaskPict() {
        return maskPict;
    }

    public void setMaskPict(int maskPict) {
        this.maskPict = maskPict;
    }

    public String getAlert() {
        return alert == null ? DEFAULT_STRING : alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public int getDefaultPictBg() {
        return defaultPictBg;
    }

    public void setDefaultPictBg(int defaultPictBg) {
        this.defaultPictBg = defaultPictBg;
    }

    /**
     * Returns the stored list itself, which is null until set, so additions made by the caller
     * appear in this object too.
     */
    public ArrayList<DevEventBean> getHistoryDevEventList() {
        return historyDevEventList;
    }

    public void setHistoryDevEventList(ArrayList<DevEventBean> historyDevEventList) {
        this.historyDevEventList = historyDevEventList;
    }


    /**
     * Returns "" (not "0") when latitude has been set to null; getLongitude behaves the same way.
     */
    public String getLatitude() {
        return latitude == null ? DEFAULT_STRING : latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude == null ? DEFAULT_STRING : longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public boolean isGeoEnable() {
        return geoEnable;
    }

    public void setGeoEnable(boolean geoEnable) {
        this.geoEnable = geoEnable;
    }

    public boolean isOwnerForUi() {
        return isOwnerForUi;
    }

    public void setOwnerForUi(boolean ownerForUi) {
        isOwnerForUi = ownerForUi;
    }

    /**
     * Object.clone copies field values only. The copy shares deviceSettings, the event bean and
     * historyDevEventList with the original, so editing the settings through one shows in the
     * other. String and primitive fields are unaffected.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
