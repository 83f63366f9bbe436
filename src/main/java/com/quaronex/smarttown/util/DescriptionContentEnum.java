package com.quaronex.smarttown.util;

import com.quaronex.smarttown.R;

/**
 * Description text shown under each profile mode when it is selected.
 */
public enum DescriptionContentEnum {
    INTENSIVE(R.string.profileIntensiveDescription),
    GREEN(R.string.profileGreenDescription),
    DOOR(R.string.profileDoorDescription),
    DEVELOPER(R.string.profileDeveloperDescription);

    public final int stringResId;

    DescriptionContentEnum(int stringResId) {
        this.stringResId = stringResId;
    }
}
