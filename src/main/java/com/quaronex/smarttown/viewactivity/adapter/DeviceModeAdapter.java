/*
 * Backs a single-choice list of device types, where each row shows a type's name and a check image
 * that only the selected row displays. getView builds rows with a recycled ViewHolder.
 * setSelectedItem maps a type id to a row index and asks the list to redraw so the check moves.
 * Until a match is found, selectedItem keeps its default of 0, so the first row shows as checked.
 */
package com.quaronex.smarttown.viewactivity.adapter;

import android.app.Activity;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.DeviceTypeConstants;

import java.util.ArrayList;

public class DeviceModeAdapter extends BaseAdapter {

    /** The activity. */
    private Activity activity;

    /** The m device type items. */
    private ArrayList<DeviceTypeConstants.DeviceTypeItem> mDeviceTypeItems;

    /** The selected item. */
    private int selectedItem;

    /**
     * Instantiates a new device mode adapter.
     * 
     * @param activity
     *            the activity
     * @param mDeviceTypeItems
     *            the device type items
     */
    public DeviceModeAdapter(Activity activity, ArrayList<DeviceTypeConstants.DeviceTypeItem> mDeviceTypeItems) {
        this.activity = activity;
        this.mDeviceTypeItems = mDeviceTypeItems;
    }

    // @formatter:off
    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getCount()
     */
    // @formatter:on
    @Override
    public int getCount() {
        return mDeviceTypeItems.size();
    }

    // @formatter:off
    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItem(int)
     */
    // @formatter:on
    @Override
    public Object getItem(int position) {
        return mDeviceTypeItems.get(position);
    }

    // @formatter:off
    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItemId(int)
     */
    // @formatter:on
    @Override
    public long getItemId(int position) {
        return position;
    }

    // @formatter:off
    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    // @formatter:on
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means no row is being recycled, so the layout is inflated and its
        // views are cached in a ViewHolder stored as the tag. A recycled row reuses that holder
        // and skips findViewById.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.cell_of_change_mode_list, parent, false);
            holder = new ViewHolder();
            holder.mode = (TextView) convertView.findViewById(R.id.txt_mode_name);
            holder.checkImg = (ImageView) convertView.findViewById(R.id.img_check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Two names get a RelativeSizeSpan from index 2 to 3, which draws only the third character
        // at half the text size; the string needs at least three characters or setSpan throws. All
        // other names go through Html.fromHtml, so markup inside those string resources is
        // rendered rather than shown as text.
        if (mDeviceTypeItems.get(position).getNameStrId() == R.string.CH2ODetector) {
            SpannableString spannableString = new SpannableString(activity.getString(R.string.CH2ODetector));
            spannableString.setSpan(new RelativeSizeSpan((float) 0.5), 2, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.mode.setText(spannableString);
        } else if (mDeviceTypeItems.get(position).getNameStrId() == R.string.CO2Detector) {
            SpannableString spannableString = new SpannableString(activity.getString(R.string.CO2Detector));
            spannableString.setSpan(new RelativeSizeSpan((float) 0.5), 2, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.mode.setText(spannableString);
        } else {
            holder.mode.setText(Html.fromHtml(activity.getString(mDeviceTypeItems.get(position).getNameStrId())));
        }

        // Both branches set the background, because a recycled row may still show the check from
        // the row it last displayed.
        if (selectedItem == position) {
            holder.checkImg.setBackgroundResource(R.drawable.btn_checkbox_orange);
        } else {
            holder.checkImg.setBackgroundResource(R.color.transparent);
        }

        return convertView;
    }

    /**
     * A holder for {@link View} {@link cell_of_change_mode_list}.
     * 
     */
    public static class ViewHolder {

        /** The mode. */
        public TextView mode;

        /** The check img. */
        public ImageView checkImg;
    }

    /**
     * Set the selected item.
     * 
     * @param typeId
     *            the selected item
     */
    public void setSelectedItem(String typeId) {
        // Matching ignores case and the loop does not stop at a hit, so with duplicate ids the
        // last match wins. For example, ids "a", "b", "A" with typeId "a" leave selectedItem at 2.
        // With no match, selectedItem keeps its previous value.
        for (int i = 0; i < mDeviceTypeItems.size(); i++) {
            if (mDeviceTypeItems.get(i).getTypeId().equalsIgnoreCase(typeId)) {
                selectedItem = i;
            }
        }
        // Redraws the visible rows so getView moves the check to the new index.
        notifyDataSetChanged();
    }

}
