/*
 * Carries one position report: a location array, a long time value, a LoRa signal reading and a
 * battery reading, all set by the constructor and each replaceable through its own setter.
 */
package com.quaronex.smarttown.dataobject;

//GPS
public class GpsInfo {
    /**
     * Stored as passed in, with no length check; the getter returns this same array, so changes
     * made through it are seen here too.
     */
    private double[] gpsLocation;
    private long time;
    private int LoRaSignal;
    private int batteryPower;

    public GpsInfo(double[] gpsLocation, long time, int LoRaSignal, int batteryPower) {
        this.gpsLocation = gpsLocation;
        this.time = time;
        this.LoRaSignal = LoRaSignal;
        this.batteryPower = batteryPower;
    }

    public double[] getGpsLocation() {
        return gpsLocation;
    }

    public void setGpsLocation(double[] gpsLocation) {
        this.gpsLocation = gpsLocation;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getLoRaSignal() {
        return LoRaSignal;
    }

    public void setLoRaSignal(int LoRaSignal) {
        this.LoRaSignal = LoRaSignal;
    }

    public int getBatteryPower() {
        return batteryPower;
    }

    public void setBatteryPower(int batteryPower) {
        this.batteryPower = batteryPower;
    }
}
