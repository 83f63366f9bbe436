/*
 * Shows the latest event of one device from the globally held user's device list: its name, the
 * day and time of that event, its picture or default icon, and a message that depends on the
 * device type. newInstance puts a tab position in the arguments. onResume first calls
 * updateDeviceInfo, which resolves the device and fills the header views, and then
 * getCurrentDeviceType, which reads the device type held in GlobalVariables and fills the gauge
 * and message views. That order is needed because getCurrentDeviceType reads currentDeviceInfo and
 * mAirValue, which only updateDeviceInfo sets.
 */
package com.quaronex.smarttown.viewactivity.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.quaronex.smarttown.GlobalVariables;
import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.DeviceInfo;
import com.quaronex.smarttown.dataobject.DeviceSettings;
import com.quaronex.smarttown.dataobject.UserBean;
import com.quaronex.smarttown.server.databean.DevEventBean;
import com.quaronex.smarttown.util.CircleTransform2;
import com.quaronex.smarttown.util.Utility;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valtano.customslide.GaugeItemView;

public class HisoryInfoMsgFramgent extends BaseFragment {

    private final String TAG = getClass().getSimpleName();
    /**
     * Argument key for the tab position: 0 selects no device, and n selects the device at list
     * index n - 1.
     */
    private static final String TAB_POS = "TAB_POS";


    /**
     * Made visible only in the BLA-001 case, with progress set to the reading times 1.5.
     */
    @InjectView(R.id.ivGauge)
    GaugeItemView ivGauge;
    @InjectView(R.id.ivIcon)
    ImageView ivIcon;
    /**
     * Made visible when the device has a picture and a non-zero mask resource.
     */
    @InjectView(R.id.ivIconseMask)
    ImageView ivIconseMask;
    @InjectView(R.id.tvDevName)
    TextView tvDevName;

    @InjectView(R.id.tvDay)
    TextView tvDay;
    @InjectView(R.id.tvTime)
    TextView tvTime;
    @InjectView(R.id.tvMsg1)
    TextView tvMsg1;
    @InjectView(R.id.tvMsg2)
    TextView tvMsg2;
    @InjectView(R.id.tvMsg3)
    TextView tvMsg3;

    private int mCurrentTabPosition;
    private DeviceSettings mCurrentDevSettings;
    private DeviceInfo currentDeviceInfo;
    private String mCurrentDevType;
    private DevEventBean mCurrentDevLastEventBean;


    private UserBean mUserBean;

    /**
     * Raw value string of the last event, parsed as a double for the BLA-001 gauge and rating.
     */
    private String mAirValue;


    /**
     * Because the position is stored in the arguments Bundle, it comes back when the framework
     * recreates the fragment. For example, newInstance(3) later shows the device at list index 2.
     */
    public static HisoryInfoMsgFramgent newInstance(int i) {
        HisoryInfoMsgFramgent frgment = new HisoryInfoMsgFramgent();
        Bundle args = new Bundle();
        args.putInt(TAB_POS, i);
        frgment.setArguments(args);
        return frgment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,

                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_history_info_msg, container, false);
        ButterKnife.inject(this, v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateDeviceInfo();

        getCurrentDeviceType();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }


    /**
     * Re-reads the tab position and the user on each call, so every resume picks up the current
     * device list. With position 0 nothing is read or shown.
     */
    public void updateDeviceInfo() {
        mCurrentTabPosition = getArguments().getInt(TAB_POS);
        mUserBean = GlobalVariables.getInstance().getUserBean();
        if (mCurrentTabPosition != 0) {
            currentDeviceInfo = mUserBean.getDeviceInfoArrayList().get(mCurrentTabPosition - 1);
            mCurrentDevSettings = currentDeviceInfo.getDeviceSettings();
            mCurrentDevLastEventBean = mUserBean.getDeviceInfoArrayList().get(mCurrentTabPosition - 1).getDevEventBean();
            mAirValue = mCurrentDevLastEventBean.getValue();

            // The event time string is turned into a timestamp, then formatted separately as a
            // date and as a 24-hour time.
            long updateTime = Utility.getTimeStampForString(mCurrentDevLastEventBean.getTime());
            String date = Utility.getDateFormat(updateTime);
            String time = Utility.get24HoursTimeFormat(updateTime);
            String devName = mCurrentDevSettings.getDeviceName();

            tvDevName.setText(devName);
            tvTime.setText(time);

            // Events from today show the today label; older ones show the date inserted into the
            // day format string.
            if (Utility.isToday(updateTime))
                tvDay.setText(getString(R.string.today));
            else
                tvDay.setText(String.format(getContext().getString(R.string.day), date));
            tvTime.setText(time);

            if (currentDeviceInfo.isHasPict()) {
                int width = getResources().getDimensionPixelSize(R.dimen.icon_wh);
                int height = getResources().getDimensionPixelSize(R.dimen.icon_wh);

                // Glide loads the picture URL, applies CircleTransform2, scales the result to the
                // square icon_wh size, and keeps both the source and the transformed image in its
                // disk cache.
                Glide.with(getActivity()).load(currentDeviceInfo.getPictUrl())
                        .transform(new CircleTransform2(getActivity()))
                        .override(width, height)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(ivIcon);

                // Resource id 0 means no mask, and then the overlay's visibility is left
                // untouched.
                if (currentDeviceInfo.getMaskPict() != 0) {
                    ivIconseMask.setImageResource(currentDeviceInfo.getMaskPict());
                    ivIconseMask.setVisibility(View.VISIBLE);
                }
            } else {
                ivIcon.setImageResource(currentDeviceInfo.getDefaultPict());
            }

        }


    }

    /**
     * Chooses the message views by the device type held in GlobalVariables, not by a value read
     * from currentDeviceInfo.
     */
    private void getCurrentDeviceType() {
        mCurrentDevType = GlobalVariables.getInstance().getCurrentDeviceType();
        currentDeviceInfo.getDevEventBean();
        Log.d(TAG, "getCurrentDeviceType : " + mCurrentDevType);
        switch (mCurrentDevType) {
            case "BLA-001": //PM25
                tvMsg1.setVisibility(View.VISIBLE);
                tvMsg2.setVisibility(View.VISIBLE);
                tvMsg3.setVisibility(View.VISIBLE);
                ivGauge.setVisibility(View.VISIBLE);
                // Example: value "40.7" gives progress 61 (61.05 truncated) and text "40", since
                // intValue truncates both; 40.7 then falls in the second band below.
                Double degree = Double.parseDouble(mAirValue);
                Double ans = degree * 1.5;
                ivGauge.setProgress(ans.intValue());
                tvMsg3.setText(String.valueOf(degree.intValue()));

                // Bands are: up to 35, above 35 to 53, above 53 to 70, and above 70.
                // HistoryInfoChartFragment colours its gauge and bars with the same limits.
                if (degree <= 35) {
                    //Green 優良
                    tvMsg2.setText(R.string.pm25Msg1);
                    tvMsg2.setTextColor(Utility.getColorResId(getActivity(), R.color.air_green));
                } else if (degree > 35 && degree <= 53) {
                    //Orange 普通
                    tvMsg2.setText(R.string.pm25Msg2);
                    tvMsg2.setTextColor(Utility.getColorResId(getActivity(), R.color.air_orange));
                } else if (degree > 53 && degree <= 70) {
                    //Red 不良
                    tvMsg2.setText(R.string.pm25Msg3);
                    tvMsg2.setTextColor(Utility.getColorResId(getActivity(), R.color.air_red));
                } else if (degree > 70) {
                    //Purple　有害
                    tvMsg2.setText(R.string.pm25Msg4);
                    tvMsg2.setTextColor(Utility.getColorResId(getActivity(), R.color.air_purple));
                }

                break;

            // Nothing is changed here, so the message and gauge views keep their layout state.
            case "BLT-001"://TEMP and Humidity
                break;

            // A trigger of "1", in any letter case, shows the alert text in red; any other trigger
            // shows the normal text in gray.
            case "BLW-001": //PIR Detected
                //Check if Alert
                if (currentDeviceInfo.getDevEventBean().getTrigger().equalsIgnoreCase("1")) {
                    tvMsg1.setText(R.string.pirAlert);
                    tvMsg1.setTextColor(Color.RED);
                } else {
                    tvMsg1.setText(R.string.normal);
                    tvMsg1.setTextColor(Color.GRAY);
                }

                tvMsg1.setVisibility(View.VISIBLE);
                break;
            // Other types leave every message view as it is.
            default:

                break;
        }
    }
}
