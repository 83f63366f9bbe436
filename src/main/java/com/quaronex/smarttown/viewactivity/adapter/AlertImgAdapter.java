/*
 * An adapter that shows one alert icon for each integer trigger code in a list. Codes 3, 2 and 4
 * also get a tap handler that opens a dialog explaining the alert. Codes 8 and 9 show only an
 * icon. Count and items come straight from the list given to the constructor.
 */
package com.quaronex.smarttown.viewactivity.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.util.Utility;

import java.util.ArrayList;

public class AlertImgAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * The list is kept, not copied, so changes to it appear the next time the adapter is queried.
     */
    private ArrayList<Integer> triggerType;
    public static class ViewHolder {
        private ImageView imgAlert;
    }

    public AlertImgAdapter(Activity activity, ArrayList<Integer> triggerType) {
        super();
        this.activity = activity;
        this.triggerType = triggerType;
    }

    @Override
    public int getCount() {
        return triggerType.size();
    }

    @Override
    public Object getItem(int position) {
        return triggerType.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.cell_of_event_icon_list,
                parent, false);
            holder = new ViewHolder();

            holder.imgAlert = (ImageView)convertView.findViewById(R.id.img_event_alert_icon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Each entry is an Integer unboxed for the comparison, so a null entry throws
        // NullPointerException. The checks are independent ifs, and codes other than 2, 3, 4, 8
        // and 9 show no icon and have no click listener.
        holder.imgAlert.setOnClickListener(null);
        // This reset and the cleared listener above matter for recycled cells. For example, a cell
        // reused from a code-3 row for a code-8 row then shows only the battery icon and opens no
        // motion dialog when tapped.
        holder.imgAlert.setBackgroundResource(0);
        if (triggerType.get(position) == 3) {
            holder.imgAlert.setBackgroundResource(R.drawable.ico_motion);
            //show warning
            holder.imgAlert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The dialog uses the generic alert title with the motion message and an OK
                    // button.
                    Utility.showAlertDialog(activity, activity.getString(R.string.alert),
                        activity.getString(R.string.motionDetectedMsg),
                        activity.getString(R.string.ok), null);
                }
            });
        }

        if (triggerType.get(position) == 2) {
            holder.imgAlert.setBackgroundResource(R.drawable.ico_alert_temperature);
            holder.imgAlert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Utility.showAlertDialog(activity, activity.getString(R.string.alert),
                        activity.getString(R.string.temperatureDetectedMsg),
                        activity.getString(R.string.ok), null);
                }
            });
        }

        if (triggerType.get(position) == 4) {
            holder.imgAlert.setBackgroundResource(R.drawable.ico_act_out);
            holder.imgAlert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Unlike the other dialogs, the title here is the geofences string rather than
                    // the alert string.
                    Utility.showAlertDialog(activity, activity.getString(R.string.geofences),
                        activity.getString(R.string.geogenceDetectedMsg),
                        activity.getString(R.string.ok), null);
                }
            });
        }
        // Codes 8 and 9 set an icon but attach no click listener, so tapping them does nothing.
        if (triggerType.get(position) == 8) {
            holder.imgAlert.setBackgroundResource(R.drawable.ico_low_battery);
        }

        if (triggerType.get(position) == 9) {
            holder.imgAlert.setBackgroundResource(R.drawable.ico_add_tracker);
        }

        return convertView;
    }

}
