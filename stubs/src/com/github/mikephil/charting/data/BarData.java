// Stand-in for MPAndroidChart 3.0.0-beta1 (not served here): draws plain bars only; no labels, grid or touch.
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

/**
 * The data sets of a bar chart and the bar width, in x units.
 */
public class BarData {
    private final List<BarDataSet> dataSets;
    private float barWidth = 0.85f;

    public BarData(BarDataSet... dataSets) {
        this.dataSets = Arrays.asList(dataSets);
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public BarDataSet getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    public void setBarWidth(float width) {
        barWidth = width;
    }

    /** The chart computes its ranges from the data on each draw, so there is nothing to recompute. */
    public void notifyDataChanged() {
    }

    public float getBarWidth() {
        return barWidth;
    }
}
