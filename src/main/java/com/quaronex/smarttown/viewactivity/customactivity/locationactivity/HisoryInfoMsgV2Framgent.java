/*
 * Shows one device's latest event as a card: the device name, the day and time of the event, a
 * picture, and a device-type-specific message or air-quality gauge. The host activity supplies
 * everything through MapInteractionListener, and the fragment reads it again on every resume.
 * updateDeviceInfo fills the header views and caches the device and its raw event value.
 * adjustMessageUI then uses those cached fields to show the PIR alert text or the PM2.5 gauge, so
 * it must run after updateDeviceInfo.
 */
package com.quaronex.smarttown.viewactivity.customactivity.locationactivity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.DeviceInfo;
import com.quaronex.smarttown.dataobject.DeviceSettings;
import com.quaronex.smarttown.server.databean.DevEventBean;
import com.quaronex.smarttown.util.CircleTransform2;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.fragment.BaseFragment;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valtano.customslide.GaugeItemView;

public class HisoryInfoMsgV2Framgent extends BaseFragment {

    private final String TAG = getClass().getSimpleName();
    private static final String TAB_POS = "TAB_POS";
    /**
     * Set in onAttach and cleared in onDetach. Both update methods dereference it, so they may run
     * only while the fragment is attached.
     */
    private MapInteractionListener mActionListenr = null;
    private DeviceSettings mCurrentDevSettings;
    private DevEventBean mCurrentDevLastEventBean;
    private String mCurrentDevType;
    /**
     * Raw value string of the device's last event, cached by updateDeviceInfo and parsed as PM2.5
     * in adjustMessageUI.
     */
    private String mAirValue;
    /**
     * Assigned only when the current tab is not 0. adjustMessageUI's BLW-001 branch reads its
     * event trigger.
     */
    private DeviceInfo currentDeviceInfo;
    @InjectView(R.id.ivGauge)
    GaugeItemView ivGauge;
    @InjectView(R.id.ivIcon)
    ImageView ivIcon;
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

    public HisoryInfoMsgV2Framgent() {
    }

    public static HisoryInfoMsgV2Framgent newInstance(int tabPosition) {
        HisoryInfoMsgV2Framgent fragment = new HisoryInfoMsgV2Framgent();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Attaching to an activity that does not implement MapInteractionListener throws
        // immediately, not later at first use.
        if (activity instanceof MapInteractionListener) {
            mActionListenr = (MapInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActionListenr = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history_info_msg, container, false);
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onResume() {
        // updateDeviceInfo must come first because adjustMessageUI reads the mAirValue and
        // currentDeviceInfo that it caches.
        super.onResume();
        updateDeviceInfo();
        adjustMessageUI();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    /**
     * Tab 0 is the all-devices tab and leaves the views untouched. Tab n maps to index n-1 of the
     * device list, so tab 2 shows device 1.
     */
    public void updateDeviceInfo() {
        int currentPosition = mActionListenr.getCurrentTabPosition();
        if (currentPosition != 0) {
            currentDeviceInfo = mActionListenr.getDeviceInfoList().get(currentPosition - 1);
            mCurrentDevSettings = currentDeviceInfo.getDeviceSettings();
            mCurrentDevLastEventBean = mActionListenr.getDeviceInfoList().get(currentPosition - 1).getDevEventBean();
            mAirValue = mCurrentDevLastEventBean.getValue();
            // The event's time string becomes a timestamp, which is then formatted twice: as a
            // date for the day label and as 24-hour time.
            long lastGpsTimeStamp = Utility.getTimeStampForString(mCurrentDevLastEventBean.getTime());
            String lastGpsDate = Utility.getDateFormat(lastGpsTimeStamp);
            String lastGpsTimeString = Utility.get24HoursTimeFormat(lastGpsTimeStamp);
            String lastGpsName = mCurrentDevSettings.getDeviceName();
            tvDevName.setText(lastGpsName);
            tvTime.setText(lastGpsTimeString);
            // A timestamp falling today shows the fixed "today" string. Any other day is inserted
            // into the R.string.day format.
            boolean isToday = Utility.isToday(lastGpsTimeStamp);
            if (isToday) {
                tvDay.setText(getString(R.string.today));
            } else {
                tvDay.setText(String.format(getContext().getString(R.string.day), lastGpsDate));
            }
            tvTime.setText(lastGpsTimeString);
            // Glide loads the picture URL, crops it to a circle, scales it to an icon_wh square
            // and caches both source and result. A mask overlay is shown only when the mask
            // resource id is nonzero. Devices without a picture get their default drawable
            // instead.
            if (currentDeviceInfo.isHasPict()) {
                int bitmapWidth = getResources().getDimensionPixelSize(R.dimen.icon_wh);
                int bitmapHeight = getResources().getDimensionPixelSize(R.dimen.icon_wh);
                Glide.with(getActivity())
                        .load(currentDeviceInfo.getPictUrl())
                        .transform(new CircleTransform2(getActivity()))
                        .override(bitmapWidth, bitmapHeight)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(ivIcon);
                if (currentDeviceInfo.getMaskPict() != 0) {
                    ivIconseMask.setImageResource(currentDeviceInfo.getMaskPict());
                    ivIconseMask.setVisibility(View.VISIBLE);
                }
            } else {
                ivIcon.setImageResource(currentDeviceInfo.getDefaultPict());
            }
        }
    }

    private void adjustMessageUI() {
        mCurrentDevType = mActionListenr.getDeviceType();
        // The device type chosen by the host decides which message views become visible. BLT-001
        // and unknown types change nothing, so those views keep their layout state.
        switch (mCurrentDevType) {
            case "BLW-001":
                // The trigger "1", compared ignoring case, means a PIR alert in red. Any other
                // trigger shows the normal text in grey.
                if (currentDeviceInfo.getDevEventBean().getTrigger().equalsIgnoreCase("1")) {
                    tvMsg1.setText(R.string.pirAlert);
                    tvMsg1.setTextColor(Color.RED);
                } else {
                    tvMsg1.setText(R.string.normal);
                    tvMsg1.setTextColor(Color.GRAY);
                }

                tvMsg1.setVisibility(View.VISIBLE);
                break;
            case "BLT-001":
                break;
            case "BLA-001":
                tvMsg1.setVisibility(View.VISIBLE);
                tvMsg2.setVisibility(View.VISIBLE);
                tvMsg3.setVisibility(View.VISIBLE);
                ivGauge.setVisibility(View.VISIBLE);
                // A non-numeric value falls back to 0, which lands in the first, green band.
                Double pm25Value = 0.0;
                if (Utility.isNumeric(mAirValue)) {
                    pm25Value = Double.parseDouble(mAirValue);
                }

                // The gauge progress is 1.5 times PM2.5, truncated. A value of 47 gives 70.5, so
                // progress is 70, and tvMsg3 shows 47.
                Double ans = pm25Value * 1.50;
                ivGauge.setProgress(ans.intValue());
                tvMsg3.setText(String.valueOf(pm25Value.intValue()));
                // Bands: up to 35 is green, above 35 up to 53 is orange, above 53 up to 70 is red,
                // and above 70 is purple. 47 therefore gets pm25Msg2 in orange.
                if (pm25Value <= 35) {
                    tvMsg2.setText(R.string.pm25Msg1);
                    tvMsg2.setTextColor(Utility.getColorResId(getActivity(), R.color.air_green));
                } else if (pm25Value > 35 && pm25Value <= 53) {
                    tvMsg2.setText(R.string.pm25Msg2);
                    tvMsg2.setTextColor(Utility.getColorResId(getActivity(), R.color.air_orange));
                } else if (pm25Value > 53 && pm25Value <= 70) {
                    tvMsg2.setText(R.string.pm25Msg3);
                    tvMsg2.setTextColor(Utility.getColorResId(getActivity(), R.color.air_red));
                } else if (pm25Value > 70) {
                    tvMsg2.setText(R.string.pm25Msg4);
                    tvMsg2.setTextColor(Utility.getColorResId(getActivity(), R.color.air_purple));
                }
                break;
            default:
                break;
        }
    }
}
