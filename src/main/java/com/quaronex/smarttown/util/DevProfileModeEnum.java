package com.quaronex.smarttown.util;

import com.quaronex.smarttown.R;

/**
 * Device models and the label used as the prefix of a new device's default name.
 */
public enum DevProfileModeEnum {
    BLA_001("BLA-001", R.string.pm2_5),
    BLA_002("BLA-002", R.string.pm2_5),
    BLP_001("BLP-001", R.string.pir),
    BLT_001("BLT-001", R.string.tracker),
    BLW_001("BLW-001", R.string.flood);

    private final String deviceModel;
    private final int stringResId;

    DevProfileModeEnum(String deviceModel, int stringResId) {
        this.deviceModel = deviceModel;
        this.stringResId = stringResId;
    }

    /**
     * Matches the model ignoring case. Returns null for a model not listed here.
     */
    public static DevProfileModeEnum ByDeviceModel(String deviceModel) {
        for (DevProfileModeEnum mode : values()) {
            if (mode.deviceModel.equalsIgnoreCase(deviceModel)) {
                return mode;
            }
        }
        return null;
    }

    public int getStringResId() {
        return stringResId;
    }
}
