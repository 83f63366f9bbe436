/*
 * Shows a list of trackers, each row with an avatar chosen by the device's profile mode and its
 * tracker name, and highlights at most one row as selected. The selection is a single position
 * kept in the adapter: setSelectedItem changes it and asks the list to redraw, and getView
 * compares each row's position against it when binding. Rows are inflated once and recycled
 * through a ViewHolder stored in the view's tag.
 */
package com.quaronex.smarttown.viewactivity.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.DeviceInfo;
import com.quaronex.smarttown.util.UIFunction;
import com.quaronex.smarttown.util.Utility;

import java.util.ArrayList;

public class SelectTrackerAdapter extends BaseAdapter {
    public static class ViewHolder {
        public RelativeLayout layout;
        public ImageView icon;
        public TextView trackerName;
        public ImageView checkImg;
    }

    private Activity activity;
    private ArrayList<DeviceInfo> deviceInfoArray;
    /**
     * Position of the highlighted row; -1 matches no position, so nothing is highlighted until
     * setSelectedItem is called.
     */
    private int selectedItem;

    public SelectTrackerAdapter(Activity activity, ArrayList<DeviceInfo> deviceInfoArray) {
        super();
        this.activity = activity;
        // The caller's list itself is kept, not a copy, so later changes to it appear after the
        // next notifyDataSetChanged.
        this.deviceInfoArray = deviceInfoArray;
        this.selectedItem = -1;
    }

    @Override
    public int getCount() {
        return deviceInfoArray.size();
    }

    @Override
    public Object getItem(int position) {
        return deviceInfoArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;

        if (convertView == null) {
            vi = activity.getLayoutInflater().inflate(R.layout.cell_of_select_tracker_list, parent, false);
            holder = new ViewHolder();
            holder.layout = (RelativeLayout) vi.findViewById(R.id.layout_select_tracker_cell);
            holder.icon = (ImageView) vi.findViewById(R.id.img_tracker_icon);
            holder.checkImg = (ImageView) vi.findViewById(R.id.img_select_tracker_check);
            holder.trackerName = (TextView) vi.findViewById(R.id.txt_tracker_name);
            vi.setTag(holder);
        }
        else {
            holder = (ViewHolder) vi.getTag();
        }


        // Both branches set the background and check image because a recycled row may still carry
        // the highlight of the position it showed before.
        if (selectedItem == position) {
            holder.layout.setBackgroundColor(Utility.getColorResId(activity, R.color.blue2));
            holder.checkImg.setBackgroundResource(R.drawable.btn_checkbox);
        }
        else {
            holder.layout.setBackgroundColor(Utility.getColorResId(activity, R.color.light_blue));
            holder.checkImg.setBackgroundResource(R.color.transparent);
        }

        UIFunction.setDummyAvatarImg(holder.icon, this.deviceInfoArray.get(position).getDeviceSettings().getProfileMode());
        holder.trackerName.setText(this.deviceInfoArray.get(position).getDeviceSettings().getTrackerName());

        return vi;
    }

    /**
     * Any position may be passed; one outside 0..getCount()-1 simply highlights no row.
     */
    public void setSelectedItem(int position) {
        this.selectedItem = position;
        notifyDataSetChanged();
    }
}
