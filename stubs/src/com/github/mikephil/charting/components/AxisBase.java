// Stand-in for MPAndroidChart 3.0.0-beta1 (not served here): draws plain bars only; no labels, grid or touch.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.AxisValueFormatter;

/**
 * An axis: its value range, when set, and its label formatter. Grid lines, axis lines and labels
 * are not drawn, so their switches are accepted and ignored.
 */
public abstract class AxisBase {
    private AxisValueFormatter valueFormatter;
    private boolean minCustom;
    private boolean maxCustom;
    private float minimum;
    private float maximum;

    public void setDrawGridLines(boolean enabled) {
    }

    public void setDrawAxisLine(boolean enabled) {
    }

    public void setDrawLabels(boolean enabled) {
    }

    public void setLabelCount(int count) {
    }

    public void setLabelCount(int count, boolean force) {
    }

    public void setAxisMinValue(float min) {
        minCustom = true;
        minimum = min;
    }

    public void setAxisMaxValue(float max) {
        maxCustom = true;
        maximum = max;
    }

    public boolean isAxisMinCustom() {
        return minCustom;
    }

    public float getAxisMinimum() {
        return minimum;
    }

    public boolean isAxisMaxCustom() {
        return maxCustom;
    }

    public float getAxisMaximum() {
        return maximum;
    }

    public void setValueFormatter(AxisValueFormatter formatter) {
        valueFormatter = formatter;
    }
}
