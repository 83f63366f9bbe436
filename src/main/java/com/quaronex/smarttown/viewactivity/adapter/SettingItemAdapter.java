/*
 * Lists devices on a settings screen, each row showing the device name, a picture or a default
 * icon, an optional mask overlay, a notification toggle and an info button. Row clicks and toggle
 * changes are forwarded, with the row position, to an OnItemBtnClickListener supplied by the
 * owner. Rows are recycled through a ViewHolder whose fields ButterKnife fills from the item
 * layout. The toggle and the info button are shown only for devices the user owns.
 */
package com.quaronex.smarttown.viewactivity.adapter;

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

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.quaronex.smarttown.GlobalVariables;
import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.DeviceInfo;
import com.quaronex.smarttown.dataobject.DeviceSettings;
import com.quaronex.smarttown.util.CircleTransform2;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

public class SettingItemAdapter extends BaseAdapter {

    private final String TAG = getClass().getSimpleName();

    /**
     * Callback for row actions: onClickInfo fires from both the name text and the info button, and
     * onClickSwitch fires on each checked change after the row is bound.
     */
    public interface OnItemBtnClickListener {
        void onClickSwitch(CompoundButton buttonView, int position, boolean isChecked);

        void onClickInfo(int position);
    }

    private OnItemBtnClickListener mListener;
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private List<DeviceInfo> mDeviceList;

    public SettingItemAdapter(Context mContext, ArrayList<DeviceInfo> dataList, OnItemBtnClickListener listener) {
        this.mContext = mContext;
        mLayoutInflater = LayoutInflater.from(mContext);
        // The caller's list is held directly, so removeItem and outside changes both alter what is
        // shown.
        mDeviceList = dataList;
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mDeviceList.size();
    }

    @Override
    public Object getItem(int i) {
        return mDeviceList.get(i);
    }


    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    /**
     * Only removes from the list; the rows redraw after notifyDataSetChanged is called, and later
     * positions shift down by one.
     */
    public void removeItem(int pos) {
        mDeviceList.remove(pos);
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.item_setting, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final DeviceInfo deviceInfo = mDeviceList.get(position);
        DeviceSettings deviceSettings = deviceInfo.getDeviceSettings();

        // The old listener is detached first so that setting the checked state of a recycled row
        // does not report a change for the position it showed before.
        holder.btnSwitch.setOnCheckedChangeListener(null);
        if (deviceSettings.getNotificationStatus()) {
            holder.btnSwitch.setChecked(true);
        } else {
            holder.btnSwitch.setChecked(false);
        }

        int iconHeight = mContext.getResources().getDimensionPixelSize(R.dimen.icon_wh);
        int iconWidth = mContext.getResources().getDimensionPixelSize(R.dimen.icon_wh);

        Log.d(TAG, deviceSettings.getDeviceName());
        holder.tvSettingDevice.setText(deviceSettings.getDeviceName());
        // Captures this call's position; since each bind replaces the listeners, a recycled row
        // always reports its current position.
        holder.tvSettingDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onClickInfo(position);
            }
        });
        holder.btnSwitch.setChecked(deviceSettings.getNotificationStatus());
        holder.btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onClickInfo(position);
            }
        });
        holder.btnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mListener.onClickSwitch(compoundButton, position, isChecked);
            }
        });

        // The mask is hidden first and shown again only when the device has a picture and a
        // nonzero mask resource, so recycled rows never keep an old mask.
        holder.ivIconseMask.setVisibility(View.GONE);
        if (deviceInfo.isHasPict()) {
            if (deviceInfo.getMaskPict() != 0) {
                holder.ivIconseMask.setImageResource(deviceInfo.getMaskPict());
                holder.ivIconseMask.setVisibility(View.VISIBLE);
            }
            Log.d(TAG, "url :" + deviceInfo.getPictUrl());
            Glide.with(mContext).load(deviceInfo.getPictUrl())
                    .transform(new CircleTransform2(mContext))
                    .override(iconWidth, iconHeight)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.ivSettingIcon);
        } else {
            // Clearing cancels any Glide load still aimed at this recycled view, so it cannot
            // later overwrite the default picture.
            Glide.clear(holder.ivSettingIcon);
            holder.ivSettingIcon.setImageResource(deviceInfo.getDefaultPict());
        }

        GlobalVariables.getInstance().getCurrentDeviceType();

        // Non-owners see neither the toggle nor the info button, though tapping the name still
        // calls onClickInfo.
        if (!deviceInfo.isOwnerForUi()) {
            holder.btnInfo.setVisibility(View.GONE);
            holder.btnSwitch.setVisibility(View.GONE);
        } else {
            holder.btnInfo.setVisibility(View.VISIBLE);
            holder.btnSwitch.setVisibility(View.VISIBLE);
        }

        return view;
    }

    public class ViewHolder {
        @InjectView(R.id.ivSettingIcon)
        ImageView ivSettingIcon;
        @InjectView(R.id.tvSettingDevice)
        TextView tvSettingDevice;
        @InjectView(R.id.ivIconseMask)
        ImageView ivIconseMask;
        @InjectView(R.id.btnSwitch)
        ToggleButton btnSwitch;
        @InjectView(R.id.btnInfo)
        Button btnInfo;


        public ViewHolder(View itemView) {
            ButterKnife.inject(this, itemView);
        }
    }
}
