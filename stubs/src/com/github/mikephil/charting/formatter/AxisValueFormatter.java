// Stand-in for MPAndroidChart 3.0.0-beta1 (not served here): draws plain bars only; no labels, grid or touch.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/**
 * Turns an axis value into its label text.
 */
public interface AxisValueFormatter {
    String getFormattedValue(float value, AxisBase axis);

    int getDecimalDigits();
}
