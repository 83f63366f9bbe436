// Stand-in for MPAndroidChart 3.0.0-beta1 (not served here): draws plain bars only; no labels, grid or touch.
package com.github.mikephil.charting.components;

/**
 * A vertical axis. Without a set maximum, the top of the range is the largest value plus
 * {@link #setSpaceTop} percent.
 */
public class YAxis extends AxisBase {

    public enum YAxisLabelPosition {
        OUTSIDE_CHART, INSIDE_CHART
    }

    private float spaceTop = 10f;

    /** Labels are not drawn, so their position is ignored. */
    public void setPosition(YAxisLabelPosition position) {
    }

    public void setSpaceTop(float percent) {
        spaceTop = percent;
    }

    public float getSpaceTop() {
        return spaceTop;
    }
}
