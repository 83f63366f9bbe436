package com.quaronex.smarttown.util;

import com.quaronex.smarttown.R;

/**
 * Tracker profile modes. Declaration order is the row order of ProfileAdapter (and of the
 * profile_mode string array), so ByIndex maps a list position straight to a mode.
 */
public enum ProfileModeEnum {
    DEVELOPER(255, R.string.profileDeveloperTracker, 0),
    INTENSIVE(1, R.string.profileIntensiveTracking, 1),
    GREEN(2, R.string.profileGreenTracker, 60),
    DOOR(3, R.string.doorSensor, 240);

    private final int constantValue;
    private final int stringResId;
    /**
     * Default "report_period" written to the device, in minutes; 0 means every 10 seconds.
     */
    private final int reportPeriod;

    ProfileModeEnum(int constantValue, int stringResId, int reportPeriod) {
        this.constantValue = constantValue;
        this.stringResId = stringResId;
        this.reportPeriod = reportPeriod;
    }

    /**
     * Mode shown at the given ProfileAdapter row (0 developer, 1 intensive, 2 green, 3 door).
     */
    public static ProfileModeEnum ByIndex(int listPos) {
        return values()[listPos];
    }

    /**
     * Mode for a device profile value. Unknown values, such as the 0 of an unset DeviceSettings,
     * give INTENSIVE, the default selection.
     */
    public static ProfileModeEnum ByConstantValueInt(int constantValue) {
        for (ProfileModeEnum mode : values()) {
            if (mode.constantValue == constantValue) {
                return mode;
            }
        }
        return INTENSIVE;
    }

    public int getConstantValue() {
        return constantValue;
    }

    public int getStringResId() {
        return stringResId;
    }

    public int getReportPeriod() {
        return reportPeriod;
    }
}
