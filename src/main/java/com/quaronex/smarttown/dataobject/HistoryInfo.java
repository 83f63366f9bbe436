/*
 * Holds one history entry with an alert text, time, temperature, location, GPS status, signal,
 * battery and name fields. Its one piece of logic turns an integer trigger code into its decimal
 * digits, kept in a fixed array that getTriggerType returns in place of the integer. The
 * constructor and setTriggerType both perform that split.
 */
package com.quaronex.smarttown.dataobject;

import android.util.Log;

import java.util.Arrays;

//历史记录
public class HistoryInfo {
    private String alert;
    private int triggerType;
    /**
     * Decimal digits of the trigger code, lowest digit at index 0; an int has at most 10 digits,
     * so 16 slots never overflow and the unused slots stay 0.
     */
    private int[] triggerTypeArray = new int[16];
    private long time;
    private int temperatureValue;
    private double[] gpsLocation;
    private String GpsStatus;
    private int loraSignal;
    private int batteryPower;
    private String bindName;
    private String locationNmae;
    private String devNmae;

    /**
     * Leaves every field at its default, so gpsLocation is null until an array is set.
     */
    public HistoryInfo() {

    }

    /**
     * Splits triggerType into digits, e.g. 305 gives 5, 0, 3 at indexes 0 to 2; zero or a negative
     * value leaves every slot 0. alert, locationNmae and devNmae are not set here and stay null.
     */
    public HistoryInfo(int triggerType, long time, int temperatureValue, double[] gpsLocation,
                       String GpsStatus, int loraSignal, int batteryPower, String bindName) {
        this.triggerType = triggerType;
        Log.d("aaa", "triggerType :" + triggerType);
        int i = 0;
        // The loop divides this.triggerType down to 0, so afterwards only the array keeps the
        // code.
        while (this.triggerType > 0) {
            this.triggerTypeArray[i] = this.triggerType % 10;
            this.triggerType = this.triggerType / 10;
            i++;
        }
        this.time = time;
        this.temperatureValue = temperatureValue;
        this.gpsLocation = gpsLocation;
        this.GpsStatus = GpsStatus;
        this.loraSignal = loraSignal;
        this.batteryPower = batteryPower;
        this.bindName = bindName;
    }

    public String getLocationNmae() {
        return locationNmae;
    }

    public void setLocationNmae(String locationNmae) {
        this.locationNmae = locationNmae;
    }

    public String getDevNmae() {
        return devNmae;
    }

    public void setDevNmae(String devNmae) {
        this.devNmae = devNmae;
    }

    public String getAlert() {
        return alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    /**
     * Returns the digit array itself, not the int passed to the constructor or setter.
     */
    public int[] getTriggerType() {
        return triggerTypeArray;
    }

    public void setTriggerType(int triggerType) {
        this.triggerType = triggerType;
        // Clearing first is needed because a shorter code would otherwise leave digits of the
        // previous one in the higher slots, e.g. 12 after 305 would read 2, 1, 3.
        Arrays.fill(triggerTypeArray, 0);
        int i = 0;
        while (this.triggerType > 0) {
            triggerTypeArray[i] = this.triggerType % 10;
            this.triggerType = this.triggerType / 10;
            i++;
        }
    }

    public long getTime() {
        return this.time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getTemperatureValue() {
        return temperatureValue;
    }

    public void setTemperatureValue(int temperatureValue) {
        this.temperatureValue = temperatureValue;
    }

    public double[] getGpsLocation() {
        return gpsLocation;
    }

    public void setGpsLocation(double[] gpsLocation) {
        this.gpsLocation = gpsLocation;
    }

    /**
     * Writes into the existing array, so gpsLocation must already hold at least two elements;
     * index 0 takes latitude and index 1 longitude.
     */
    public void setGpsLocation(double latitude, double longitude) {
        this.gpsLocation[0] = latitude;
        this.gpsLocation[1] = longitude;
    }

    public String getGpsStatus() {
        return GpsStatus;
    }

    public void setGpsStatus(String gpsStatus) {
        GpsStatus = gpsStatus;
    }

    public int getLoRaSignal() {
        return loraSignal;
    }

    public void setLoRaSignal(int loraSignal) {
        this.loraSignal = loraSignal;
    }

    public int getBatteryPower() {
        return batteryPower;
    }

    public void setBatteryPower(int batteryPower) {
        this.batteryPower = batteryPower;
    }

    public String getBindName() {
        return bindName;
    }

    public void setBindName(String bindName) {
        this.bindName = bindName;
    }
}
