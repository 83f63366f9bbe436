/*
 * Fills a list with one row per device, showing its tracker name and a toggle set from the
 * device's geofence flag. Toggle changes are not applied to the devices here; they go to the
 * OnAlarmCheckListener with the row position and the new state. Rows are recycled through a
 * ViewHolder stored in the view's tag.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.mainentry.geofence;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.DeviceInfo;

import java.util.ArrayList;

public class GeofenceDeviceListAdapter extends BaseAdapter {

    private final String TAG = getClass().getSimpleName();

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ArrayList<DeviceInfo> mDeviceInfoList;
    private OnAlarmCheckListener mListener;

    public GeofenceDeviceListAdapter(Context context, ArrayList<DeviceInfo> deviceInfoList, OnAlarmCheckListener listener) {
        Log.d(TAG, "GeofenceDeviceListAdapter");
        mContext = context;
        mDeviceInfoList = deviceInfoList;
        mLayoutInflater = LayoutInflater.from(context);
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mDeviceInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDeviceInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay stable when the list changes.
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Log.d(TAG, "getView");
        final ViewHolder holder;
        // A new row is inflated only when no recycled view is offered; otherwise its holder comes
        // back from the tag.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.view_cell_switch, parent, false);
            holder = new ViewHolder();
            holder.tvDeviceName = (TextView) convertView.findViewById(R.id.tvDeviceName);
            holder.tbtnNotifySwitch = (ToggleButton) convertView.findViewById(R.id.tbtnNotifySwitch);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();
        // The old listener is removed first, so setting the checked state of a recycled row does
        // not report a switch for the row it showed before.
        holder.tbtnNotifySwitch.setOnCheckedChangeListener(null);
        holder.tbtnNotifySwitch.setChecked(mDeviceInfoList.get(position).isGeoEnable());
        // The new listener captures this call's position, so each callback names the row currently
        // shown.
        holder.tbtnNotifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mListener.onClickSwitch(buttonView, position, isChecked);
            }
        });
        // Requires each device to have non-null settings.
        holder.tvDeviceName.setText(mDeviceInfoList.get(position).getDeviceSettings().getTrackerName());
        return convertView;
    }


    /**
     * Receives every user toggle with the button, the row position and the new checked state.
     */
    public interface OnAlarmCheckListener {
        void onClickSwitch(CompoundButton buttonView, int position, boolean isChecked);
    }

    public static class ViewHolder {
        private ToggleButton tbtnNotifySwitch;
        private TextView tvDeviceName;
        private Button btnReset;
        private ImageView ivIcon;
        private ImageView ivIconBg;
    }

}
