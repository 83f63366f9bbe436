/*
 * Carries one public int radius from the constructor, with no range check.
 */
package com.valtano.eventbus;

public class SettingRadiusEvent {
    public int mRadius;

    public SettingRadiusEvent(int radius) {
        mRadius = radius;
    }
}
