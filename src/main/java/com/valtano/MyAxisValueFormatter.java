package com.valtano;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.AxisValueFormatter;

import java.util.ArrayList;

/**
 * Labels the x axis: the value is an entry index into the label list; an index outside the list
 * gets an empty label.
 */
public class MyAxisValueFormatter implements AxisValueFormatter {

    private final ArrayList<String> labels;

    public MyAxisValueFormatter(ArrayList<String> labels) {
        this.labels = labels;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        int index = (int) value;
        if (labels == null || index < 0 || index >= labels.size()) {
            return "";
        }
        return labels.get(index);
    }

    @Override
    public int getDecimalDigits() {
        return 0;
    }
}
