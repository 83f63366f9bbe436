/*
 * Pairs a location array with a radius, both given to the constructor and each replaceable later;
 * the array is kept and returned as the same reference.
 */
package com.quaronex.smarttown.dataobject;

public class RecordLocationInfo {

    private double[] gpsLocation;
    private double gpsRadius;

    public RecordLocationInfo(double[] gpsLocation, double gpsRadius) {
        this.gpsLocation = gpsLocation;
        this.gpsRadius = gpsRadius;
    }

    public double[] getGpsLocation() {
        return gpsLocation;
    }

    public void setGpsLocation(double[] gpsLocation) {
        this.gpsLocation = gpsLocation;
    }

    public double getGpsRadius() {
        return gpsRadius;
    }

    public void setGpsRadius(double gpsRadius) {
        this.gpsRadius = gpsRadius;
    }
}
