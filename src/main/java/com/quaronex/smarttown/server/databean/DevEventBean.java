/*
 * Carries one device reading or event as Gson fills it from JSON, with most fields tied to a key
 * by @SerializedName. Most String getters swap a null field for a fallback, so callers can format
 * values without null checks. Readings such as signal, battery and value fall back to "0", and
 * text fields fall back to an empty string. The apTS, gatewayId and msg getters, and the double
 * and int fields, return what was stored as is. msg and msgColor have no annotation, so Gson
 * matches them by their field names.
 */
package com.quaronex.smarttown.server.databean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DevEventBean implements Serializable{
    /**
     * Fallback strings used by the getters. Signal and battery return DEFAULT_DOUBLE, which is a
     * String, so a null reading comes back as the text "0".
     */
    private String DEFAULT_DOUBLE = "0";
    private int DEFAULT_INTEGER = 0;
    private String DEFAULT_STRING = "";

    @SerializedName("SIGS")
    private String signal;

    //AP_TS

    @SerializedName("AP_TS")
    private String apTS;


    public String getSignal() {
        // A missing SIGS key yields "0" here, while the field itself stays null.
        return signal == null ? DEFAULT_DOUBLE : signal;
    }

    public void setSignal(String signal) {
        this.signal = signal;
    }

    /**
     * Unlike most getters in this class, returns null when AP_TS was absent.
     */
    public String getApTS() {
        return apTS;
    }

    public void setApTS(String apTS) {
        this.apTS = apTS;
    }

    //GWID
    @SerializedName("GWID")
    private String gatewayId;

    public String getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }


    @SerializedName("BATL")
    private String battery;

    public String getBattery() {
        return battery == null ? DEFAULT_DOUBLE : battery;
    }

    public void setBattery(String battery) {
        this.battery = battery;
    }

    /**
     * Primitive doubles: when GPS_N or GPS_E is absent the field keeps 0.0, so a missing
     * coordinate and a coordinate of 0 read the same.
     */
    @SerializedName(value = "GPS_N")
    private double latitude;

    @SerializedName(value = "GPS_E")
    private double longitude;

    @SerializedName(value = "GPS_STA")
    private String gpsStatus;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getGpsStatus() {
        return gpsStatus == null ? DEFAULT_STRING : gpsStatus;
    }

    public void setGpsStatus(String gpsStatus) {
        this.gpsStatus = gpsStatus;
    }

    @SerializedName("device_id")
    private String devId;
    public String getDevId() {
        return devId == null ? DEFAULT_STRING : devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    @SerializedName("device_name")
    private String devName;
    public String getDevName() {
        return devName == null ? DEFAULT_STRING : devName;
    }
    public void setDevName(String devName) {
        this.devName = devName;
    }

    @SerializedName("@timestamp")
    private String time;
    public String getTime() {
        return time == null ? DEFAULT_STRING : time;
    }
    public void setTime(String time) {
        this.time = time;
    }

    @SerializedName("value")
    private String value;
    public String getValue() {
        // Uses a literal "0" rather than DEFAULT_DOUBLE; both give the same text.
        return value == null ? "0" : value;
    }
    public void setValue(String value) {
        this.value = value;
    }


    @SerializedName("trigger")
    private String trigger;
    public String getTrigger() {
        return trigger == null ? DEFAULT_STRING : trigger;
    }
    public void setTrigger(String trigger) {
        this.trigger = trigger;
    }

    @SerializedName("ALRT")
    private String alert;
    public String getAlert() {
        return alert == null ? DEFAULT_STRING : alert;
    }
    public void setAlert(String alert) {
        this.alert = alert;
    }

    @SerializedName("gid")
    private String gid;
    public String getGid() {
        return gid == null ? DEFAULT_STRING : gid;
    }
    public void setGid(String gid) {
        this.gid = gid;
    }


    @SerializedName("mac")
    private String mac;
    public String getMac() {
        return mac == null ? DEFAULT_STRING : mac;
    }
    public void setMac(String mac) {
        this.mac = mac;
    }


    @SerializedName("report")
    private String report;
    public String getReport() {
        // Writes the fallback back into the field. After the first read the object holds "" rather
        // than null, so Gson, which skips null fields by default, will then write the report key
        // when serializing it.
        if(report == null) report = DEFAULT_STRING;
        return report;
    }
    public void setReport(String report) {
        this.report = report;
    }

    @SerializedName("avatar")
    private String avatar;
    public String getAvatar() {
        return avatar == null ? DEFAULT_STRING : avatar;
    }
    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    @SerializedName("bind_time")
    private String bindTime;
    public String getBindTime() {
        return bindTime == null ? DEFAULT_STRING : bindTime;
    }
    public void setBindTime(String bindTime) {
        this.bindTime = bindTime;
    }

    @SerializedName("Temperature")
    private String temperature;
    public String getTemperature() {
        return temperature == null ? DEFAULT_STRING : temperature;
    }
    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    @SerializedName("Humidity")
    private String humidity;
    public String getHumidity() {
        return humidity == null ? DEFAULT_STRING : humidity;
    }
    public void setHumidity(String humidity) {
        this.humidity = humidity;
    }

    private String msg;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }


    /**
     * An int, so a value that was never set reads as 0.
     */
    private int msgColor;

    public int getMsgColor() {
        return msgColor;
    }

    public void setMsgColor(int msgColor) {
        this.msgColor = msgColor;
    }

}
