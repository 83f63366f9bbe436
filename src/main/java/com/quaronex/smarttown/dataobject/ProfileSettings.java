/*
 * Carries a tracker's advanced settings between screens as a Parcelable. writeToParcel writes the
 * mode, three switch bytes, the temperature value and two strings. The Parcel constructor reads
 * them back in exactly that order, and CREATOR wraps that constructor for the framework. Setters
 * exist only for the three switches and the report period, so a receiving screen can change those
 * and pass the object back. The mode, temperature value and gSensor stay as they were set at
 * construction.
 */
package com.quaronex.smarttown.dataobject;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Advanced tracker settings passed between InfoFragment and AdvancedSettingActivity as an intent
 * extra. reportPeriod holds the seek bar position as text ("0".."7"), gSensor the g_sens value.
 */
public class ProfileSettings implements Parcelable {
    private int profileMode;
    private boolean isAccelerometerOn;
    private boolean isGpsOn;
    private boolean isTemperatureOn;
    private int temperatureValue;
    private String reportPeriod;
    private String gSensor;

    public ProfileSettings(int profileMode, boolean accelOn, boolean gpsOn, boolean tempOn,
                           int tempValue, String reportPeriod, String gSensor) {
        this.profileMode = profileMode;
        this.isAccelerometerOn = accelOn;
        this.isGpsOn = gpsOn;
        this.isTemperatureOn = tempOn;
        this.temperatureValue = tempValue;
        this.reportPeriod = reportPeriod;
        this.gSensor = gSensor;
    }

    /**
     * This reads in the same order as writeToParcel. Reordering only one side corrupts every field
     * after the change.
     */
    protected ProfileSettings(Parcel in) {
        profileMode = in.readInt();
        // Each switch is one byte, and any nonzero byte reads as true.
        isAccelerometerOn = in.readByte() != 0;
        isGpsOn = in.readByte() != 0;
        isTemperatureOn = in.readByte() != 0;
        temperatureValue = in.readInt();
        // readString gives null when null was written, so reportPeriod and gSensor can arrive as
        // null.
        reportPeriod = in.readString();
        gSensor = in.readString();
    }

    public static final Creator<ProfileSettings> CREATOR = new Creator<ProfileSettings>() {
        @Override
        public ProfileSettings createFromParcel(Parcel in) {
            return new ProfileSettings(in);
        }

        @Override
        public ProfileSettings[] newArray(int size) {
            return new ProfileSettings[size];
        }
    };

    public int getProfileMode() {
        return profileMode;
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

    public String getReportPeriod() {
        return reportPeriod;
    }

    /**
     * The value is not checked against the seek bar range. Any text, including null, is stored as
     * given.
     */
    public void setReportPeriod(String reportPeriod) {
        this.reportPeriod = reportPeriod;
    }

    public String getGSensor() {
        return gSensor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Ints and flag bytes come first, then the strings, and this order must stay in step with
        // the Parcel constructor.
        dest.writeInt(profileMode);
        dest.writeByte((byte) (isAccelerometerOn ? 1 : 0));
        dest.writeByte((byte) (isGpsOn ? 1 : 0));
        dest.writeByte((byte) (isTemperatureOn ? 1 : 0));
        dest.writeInt(temperatureValue);
        dest.writeString(reportPeriod);
        dest.writeString(gSensor);
    }
}
