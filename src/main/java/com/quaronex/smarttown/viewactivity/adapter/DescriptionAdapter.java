/*
 * Feeds a list view one row per string in the given array: each row is the platform's one-line
 * text layout, reused when a recycled row is offered, and a null array gives an empty list.
 */
package com.quaronex.smarttown.viewactivity.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows each description string as one text row.
 */
public class DescriptionAdapter extends BaseAdapter {

    private final Activity activity;
    private final String[] descriptions;

    public DescriptionAdapter(Activity activity, String[] descriptions) {
        this.activity = activity;
        this.descriptions = descriptions;
    }

    @Override
    public int getCount() {
        // A null array counts as zero rows, so the list asks for no position and getItem and
        // getView never index it.
        return descriptions == null ? 0 : descriptions.length;
    }

    @Override
    public Object getItem(int position) {
        return descriptions[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflates only when there is no recycled row; attach is false because the list adds
            // the row itself.
            view = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(descriptions[position]);
        return view;
    }
}
