/*
 * Moves one geofence's settings between Android components through a Parcel. writeToParcel writes
 * the name, the on/off flag as a byte, the location array and the radius. The Parcel constructor
 * reads them back in that same order, and CREATOR wraps that constructor for the framework. The
 * name and on/off state have no getters and are only carried through the Parcel.
 */
package com.quaronex.smarttown.dataobject;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A named geofence: on/off state, centre and radius. Passed to GeofencesSettingActivity as an
 * intent extra. gpsLocation is read as {latitude, longitude}; the array is stored and returned
 * without copying.
 */
public class GeofencesSettings implements Parcelable {
    private String name;
    private boolean isGeofenceOn;
    private double[] gpsLocation;
    private int gpsRadius;

    public GeofencesSettings(String name, boolean on, double[] gpsLocation, int radius) {
        this.name = name;
        this.isGeofenceOn = on;
        this.gpsLocation = gpsLocation;
        this.gpsRadius = radius;
    }

    protected GeofencesSettings(Parcel in) {
        name = in.readString();
        // The flag travels as one byte: 1 for true and 0 for false. Any nonzero byte reads back as
        // true.
        isGeofenceOn = in.readByte() != 0;
        // The array length is read first. An array that was written as null comes back as null, so
        // getGpsLocation may return null.
        gpsLocation = in.createDoubleArray();
        gpsRadius = in.readInt();
    }

    public static final Creator<GeofencesSettings> CREATOR = new Creator<GeofencesSettings>() {
        @Override
        public GeofencesSettings createFromParcel(Parcel in) {
            return new GeofencesSettings(in);
        }

        @Override
        public GeofencesSettings[] newArray(int size) {
            return new GeofencesSettings[size];
        }
    };

    public double[] getGpsLocation() {
        return gpsLocation;
    }

    public int getGpsRadius() {
        return gpsRadius;
    }

    @Override
    public int describeContents() {
        // 0 means the contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor field for field. A field added on only one
        // side shifts every later read.
        dest.writeString(name);
        dest.writeByte((byte) (isGeofenceOn ? 1 : 0));
        dest.writeDoubleArray(gpsLocation);
        dest.writeInt(gpsRadius);
    }
}
