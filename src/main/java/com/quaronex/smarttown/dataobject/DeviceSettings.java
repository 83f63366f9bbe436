/*
 * Holds a device's profile settings. The @SerializedName fields use the keys Gson reads from the
 * "profile" JSON that DeviceInfo carries; the others are settings set through setters, several
 * with preset starting values such as battery 100, geofence radius 100 and temperature value 40.
 * Getters for the JSON-mapped location, owner and name fields replace null with an empty string
 * and store it, so the first read fills the field in. getDeviceMode does the same with "other".
 * The tracker-name and device-name accessors share the deviceName field, and clone copies every
 * field, since all of them are primitives or Strings.
 */
package com.quaronex.smarttown.dataobject;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DeviceSettings implements Serializable, Cloneable {
    @SerializedName("town")
    private String town;
    @SerializedName("area")
    private String area;
    @SerializedName("city")
    private String city;
    /**
     * The trigger time is kept as a string exactly as received; nothing here parses it.
     */
    @SerializedName("homesafety_trigger_time")
    private String homesafetyTriggerTime;
    @SerializedName("owner_name")
    private String ownerName;
    /**
     * The JSON key "avatar" maps to avatarFileName. Its getter returns "" for null but, unlike
     * getTown, leaves the field itself null.
     */
    @SerializedName("avatar")
    private String avatarFileName;
    @SerializedName("owner_tel")
    private String ownerTel;
    @SerializedName("owner_address")
    private String ownerAddress;
    /**
     * This field backs both getDeviceName and getTrackerName. Only getDeviceName turns null into
     * "", so the two getters can return different values for an unset name.
     */
    @SerializedName("device_name")
    private String deviceName;
    /**
     * Coordinates arrive under "GPS_N" (latitude) and "GPS_E" (longitude) and are stored as
     * strings. A null reads as "", not "0", so callers that parse them must handle the empty
     * string.
     */
    @SerializedName("GPS_N")
    private String latitude;
    @SerializedName("GPS_E")
    private String longitude;
    /**
     * When no mode is present, getDeviceMode reports and stores "other".
     */
    @SerializedName("mode")
    private String deviceMode;
    /**
     * This is the JSON-mapped notification flag. isNotificationOn is a separate field with no key,
     * and each setter changes only its own field.
     */
    @SerializedName("notification_status")
    private boolean notificationStatus;

    /**
     * The geofence centre is stored under these names but reached through
     * getGeofenceLatitude/getGeofenceLongitude, which return null until set.
     */
    private String geofence_N;
    private String geofence_E;
    private String sensitivityValue;
    private int profileMode;
    private String updateTime;
    private String deviceStatus;
    /**
     * The share count is held as a String starting at "0", not as an int.
     */
    private String shareNumber = "0";
    /**
     * Battery reads 100 until set; setBattery stores any int without a range check.
     */
    private int battery = 100;
    private String fwVersion;
    private String email;
    private String serviceArea;
    private String serviceAreaCode;
    private String BLEMacAddress;
    private String BLEuuid;
    private String BLEssid;
    private String BLEversion;

    private boolean isAddFavorite = false;
    private boolean isAntiTheftOn = false;
    private boolean isNotificationOn = false;
    private boolean isEmailOn = false;
    private boolean isGeofenceOn = false;
    /**
     * The radius starts at 100 and setGeofenceRadius accepts any int, including zero or negative
     * values.
     */
    private int geofenceRadius = 100;
    private boolean isAccelerometerOn = false;
    private boolean isGpsOn = false;
    private boolean isTemperatureOn = false;
    /**
     * The temperature value starts at 40 until setTemperatureValue changes it.
     */
    private int temperatureValue = 40;
    private boolean isSmartLocationOn = false;
    /**
     * "other" here is the same text as the "other" id that ends each list in DeviceTypeConstants.
     */
    private String DEFAULT_STRING = "";
    private String DEFAULT_MODE = "other";

    public DeviceSettings() {
    }


    /**
     * Returns deviceName as stored, so it can be null where getDeviceName would return "".
     */
    public String getTrackerName() {
        return deviceName;
    }


    public void setTrackerName(String trackerName) {
        this.deviceName = trackerName;
    }


    public int getProfileMode() {
        return profileMode;
    }


    public void setProfileMode(int profileMode) {
        this.profileMode = profileMode;
    }


    public String getAvatarFileName() {
        return avatarFileName == null ? DEFAULT_STRING : avatarFileName;
    }


    public void setAvatarFileName(String avatarFileName) {
        this.avatarFileName = avatarFileName;
    }


    public String getUpdateTime() {
        return updateTime;
    }


    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }


    public String getDeviceStatus() {
        return deviceStatus;
    }


    public void setDeviceStatus(String deviceStatus) {
        this.deviceStatus = deviceStatus;
    }


    public String getOwnerName() {
        return ownerName;
    }


    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }


    public boolean isAddFavorite() {
        return isAddFavorite;
    }


    public void setAddFavorite(boolean isAddFavorite) {
        this.isAddFavorite = isAddFavorite;
    }


    public String getShareNumber() {
        return shareNumber;
    }


    public void setShareNumber(String shareNumber) {
        this.shareNumber = shareNumber;
    }


    public int getBattery() {
        return battery;
    }


    public void setBattery(int battery) {
        this.battery = battery;
    }

    public boolean isAntiTheftOn() {
        return isAntiTheftOn;
    }


    public void setAntiTheftOn(boolean isAntiTheftOn) {
        this.isAntiTheftOn = isAntiTheftOn;
    }


    public boolean isNotificationOn() {
        return isNotificationOn;
    }


    public void setNotificationOn(boolean isNotificationOn) {
        this.isNotificationOn = isNotificationOn;
    }


    public boolean isEmailOn() {
        return isEmailOn;
    }


    public void setEmailOn(boolean isEmailOn) {
        this.isEmailOn = isEmailOn;
    }


    public String getEmail() {
        return email;
    }


    public void setEmail(String email) {
        this.email = email;
    }

    public String getfwVersion() {
        return fwVersion;
    }


    public void setfwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public boolean isGeofenceOn() {
        return isGeofenceOn;
    }


    public void setGeofenceOn(boolean isGeofenceOn) {
        this.isGeofenceOn = isGeofenceOn;
    }


    public String getGeofenceLatitude() {
        return geofence_N;
    }


    public void setGeofenceLatitude(String geofenceLatitude) {
        this.geofence_N = geofenceLatitude;
    }


    public String getGeofenceLongitude() {
        return geofence_E;
    }


    public void setGeofenceLongitude(String geofenceLongitude) {
        this.geofence_E = geofenceLongitude;
    }


    public int getGeofenceRadius() {
        return geofenceRadius;
    }


    public void setGeofenceRadius(int geofenceRadius) {
        this.geofenceRadius = geofenceRadius;
    }


    public boolean isAccelerometerOn() {
        return isAccelerometerOn;
    }


    public void setAccelerometerOn(boolean isAccelerometerOn) {
        this.isAccelerometerOn = isAccelerometerOn;
    }


    public boolean isGpsOn() {
        return isGpsOn;
    }


    public void setGpsOn(boolean isGpsOn) {
        this.isGpsOn = isGpsOn;
    }


    public boolean isTemperatureOn() {
        return isTemperatureOn;
    }


    public void setTemperatureOn(boolean isTemperatureOn) {
        this.isTemperatureOn = isTemperatureOn;
    }

    public int getTemperatureValue() {
        return temperatureValue;
    }


    public void setTemperatureValue(int temperatureValue) {
        this.temperatureValue = temperatureValue;
    }

    public String getBLEMacAddress() {
        return BLEMacAddress;
    }


    public void setBLEMacAddress(String BLEMacAddress) {
        this.BLEMacAddress = BLEMacAddress;
    }


    public String getBLEuuid() {
        return BLEuuid;
    }


    public void setBLEuuid(String BLEuuid) {
        this.BLEuuid = BLEuuid;
    }


    public String getBLEssid() {
        return BLEssid;
    }


    public void setBLEssid(String BLEssid) {
        this.BLEssid = BLEssid;
    }
    public String getBLEversion() {
        return BLEversion;
    }


    public void setBLEversion(String BLEversion) {
        this.BLEversion = BLEversion;
    }

    public String getServiceArea() {
        return serviceArea;
    }


    public void setServiceArea(String serviceArea) {
        this.serviceArea = serviceArea;
    }


    public String getServiceAreaCode() {
        return serviceAreaCode;
    }


    public void setServiceAreaCode(String serviceAreaCode) {
        this.serviceAreaCode = serviceAreaCode;
    }

    public String getSensitivityValue() {
        return sensitivityValue;
    }


    public void setSensitivityValue(String sensitivityValue) {
        this.sensitivityValue = sensitivityValue;
    }

    public boolean isSmartLocationOn() {
        return isSmartLocationOn;
    }


    public void setSmartLocationOn(boolean smartLocationOn) {
        isSmartLocationOn = smartLocationOn;
    }

    /**
     * A null town is replaced by "" and written back, so after one read the field is non-null.
     * Later serialization of this object then carries "" instead of a missing value.
     */
    public String getTown() {
        if(town == null) town = DEFAULT_STRING;
        return town;
    }


    public void setTown(String town) {
        this.town = town;
    }

    public String getArea() {
        if(area == null) area = DEFAULT_STRING;
        return area;
    }


    public void setArea(String area) {
        this.area = area;
    }
/**
 * Follows the same write-back rule as getTown: the first read of a null city stores "".
 */
public String getCity() {
        if(city == null) city = DEFAULT_STRING;
        return city;
    }


    public void setCity(String city) {
        this.city = city;
    }

    public String getHomesafetyTriggerTime() {
        if(homesafetyTriggerTime == null) homesafetyTriggerTime = DEFAULT_STRING;
        return homesafetyTriggerTime;
    }


    public void setHomesafetyTriggerTime(String homesafetyTriggerTime) {
        this.homesafetyTriggerTime = homesafetyTriggerTime;
    }

    /**
     * Named with a get prefix although it returns a boolean; it reads notificationStatus, not
     * isNotificationOn.
     */
    public boolean getNotificationStatus() {
        return notificationStatus;
    }


    public void setNotificationStatus(boolean notificationStatus) {
        this.notificationStatus = notificationStatus;
    }


    public String getOwnerTel() {
        if(ownerTel == null) ownerTel = DEFAULT_STRING;
        return ownerTel;
    }


    public void setOwnerTel(String ownerTel) {
        this.ownerTel = ownerTel;
    }

    public String getOwnerAddress() {
        if(ownerAddress == null) ownerAddress = DEFAULT_STRING;
        return ownerAddress;
    }


    public void setOwnerAddress(String ownerAddress) {
        this.ownerAddress = ownerAddress;
    }

    public String getDeviceName() {
        if(deviceName == null) deviceName = DEFAULT_STRING;
        return deviceName;
    }


    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }


    public String getLatitude() {
        if(latitude == null) latitude = DEFAULT_STRING;
        return latitude;
    }


    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }


    public String getLongitude() {
        if(longitude == null) longitude = DEFAULT_STRING;
        return longitude;
    }


    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }


    /**
     * A null mode becomes "other" and is stored, so the object is changed by the read.
     */
    public String getDeviceMode() {
        if(deviceMode == null) deviceMode = DEFAULT_MODE;
        return deviceMode;
    }


    public void setDeviceMode(String deviceMode) {
        this.deviceMode = deviceMode;
    }

    /**
     * Every field is a primitive or an immutable String, so this shallow copy shares no mutable
     * state with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
