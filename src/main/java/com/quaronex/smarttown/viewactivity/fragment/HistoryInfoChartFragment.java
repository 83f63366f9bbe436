/*
 * Shows one device's latest PM2.5 reading on a gauge with a rated text, its latest temperature and
 * humidity, and a bar chart of up to 24 history values coloured by the same rating bands. onResume
 * skips every update unless the global user exists and has at least one device. Otherwise it runs
 * updateDeviceInfo, initView, setGaugeData and setChartData, in that order. The order matters:
 * updateDeviceInfo sets mAirValue, the history list and the x-axis formatter; initView hands that
 * formatter to the chart; and setChartData needs the chart that initView finds.
 */
package com.quaronex.smarttown.viewactivity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.quaronex.smarttown.GlobalVariables;
import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.DeviceInfo;
import com.quaronex.smarttown.dataobject.DeviceSettings;
import com.quaronex.smarttown.dataobject.UserBean;
import com.quaronex.smarttown.server.databean.DevEventBean;
import com.quaronex.smarttown.util.Utility;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.valtano.MyAxisValueFormatter;
import com.valtano.customslide.GaugeItemView;

import java.util.ArrayList;
import java.util.List;

public class HistoryInfoChartFragment extends BaseFragment {

    private BarChart mChart;
    /**
     * History events of the device. setChartData and the axis labels both read this list from its
     * end backwards.
     */
    private ArrayList<DevEventBean> mDevEventBeanList;
    private DevEventBean mCurrentDevLastEventBean;
    private UserBean mUserBean;
    private int mCurrentTabPosition;
    private DeviceSettings mCurrentDevSettings;
    private static final String TAB_POS = "TAB_POS";
    private final String TAG = getClass().getSimpleName();
    private DeviceInfo currentDeviceInfo;
    private String mAirValue;
    /**
     * Built in updateDeviceInfo from the event times and handed to the x axis in initView, so it
     * must exist before initView runs.
     */
    private MyAxisValueFormatter mMyAxisValueFormatter;

    private View view;
    /**
     * Fixed top of the y axis, so bar heights share one scale from 0 to 120 whatever the data.
     */
    private static final int CHART_RANGE = 120;
    /**
     * Largest number of bars drawn, and the maximum of the x axis.
     */
    private static final int CHART_COUNT = 24;

    private int[] COLORFUL_COLORS = new int[CHART_COUNT];

    @InjectView(R.id.tvDay)
    TextView tvDay;
    @InjectView(R.id.ivGauge)
    GaugeItemView ivGauge;
    @InjectView(R.id.tvMsg1)
    TextView tvMsg1;
    @InjectView(R.id.tvMsg2)
    TextView tvMsg2;
    @InjectView(R.id.tvMsg3)
    TextView tvMsg3;
    @InjectView(R.id.tvTime)
    TextView tvTime;
    @InjectView(R.id.tvMsg4)
    TextView tvMsg4;

    /**
     * The tab position lives in the arguments Bundle, so it survives recreation. Position n shows
     * the device at list index n - 1.
     */
    public static HistoryInfoChartFragment newInstance(int i) {
        HistoryInfoChartFragment frgment = new HistoryInfoChartFragment();
        Bundle args = new Bundle();
        args.putInt(TAB_POS, i);
        frgment.setArguments(args);
        return frgment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,

                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_history_info_chart, container, false);
        ButterKnife.inject(this, view);
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        // A null user or an empty device list skips every update, leaving the views as inflated.
        mUserBean = GlobalVariables.getInstance().getUserBean();
        if (mUserBean != null && mUserBean.getDeviceInfoArrayList().size() > 0) {

            updateDeviceInfo();
            initView();

            setGaugeData();

            setChartData();

        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    public void initView() {
        // The chart is looked up from the fragment's view on every resume, not bound by
        // ButterKnife.
        mChart = (BarChart) getView().findViewById(R.id.chart);

        // if more than 60 entries are displayed in the chart, no values will be
        // drawn
        mChart.setMaxVisibleValueCount(60);

        // scaling can now only be done on x- and y-axis separately
        mChart.setPinchZoom(false);
        mChart.setFitBars(true);
        mChart.setDrawBarShadow(false);

        mChart.setDrawGridBackground(false);

        // With touch off, the chart cannot be panned or zoomed.
        mChart.setTouchEnabled(false);

        mChart.setDescription("");

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // mMyAxisValueFormatter must already have been built by updateDeviceInfo; it supplies the
        // x-axis labels from the event times.
        xAxis.setValueFormatter(mMyAxisValueFormatter);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);


        YAxis leftAxis = mChart.getAxisLeft();
        // Eight labels, not forced, across the fixed range from 0 to CHART_RANGE set below.
        leftAxis.setLabelCount(8, false);
        leftAxis.setDrawGridLines(false);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(15f);
        leftAxis.setAxisMinValue(0f);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setAxisMaxValue(CHART_RANGE);
        // The right axis is kept but draws no line, labels or grid.
        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setDrawAxisLine(false);
        rightAxis.setDrawLabels(false);
        rightAxis.setDrawGridLines(false);


    }

    /**
     * Returns one colour per entry, in entry order, so colour k belongs to bar k. The limits match
     * setGaugeData: for example, 53 gives orange and 53.5 gives red.
     */
    public List<Integer> setColor(List<BarEntry> barEntries) {
        List<Integer> colorList = new ArrayList<>();

        for (BarEntry barEntry : barEntries) {
            if (barEntry.getY() <= 35) {
                //Green 優良
                colorList.add(Utility.getColorResId(getContext(), R.color.air_green));
            } else if (barEntry.getY() > 35 && barEntry.getY() <= 53) {
                //Orange 普通
                colorList.add(Utility.getColorResId(getContext(), R.color.air_orange));
            } else if (barEntry.getY() > 53 && barEntry.getY() <= 70) {
                //Red 不良
                colorList.add(Utility.getColorResId(getContext(), R.color.air_red));
            } else if (barEntry.getY() > 70) {
                //Purple　有害
                colorList.add(Utility.getColorResId(getContext(), R.color.air_purple));
            }
        }

        return colorList;
    }


    private void setChartData() {

        // The x axis spans 0 to CHART_COUNT with 5 labels, so bars at x = 1 to 24 fit whatever the
        // number of events.
        mChart.getXAxis().setAxisMinValue(0);
        mChart.getXAxis().setAxisMaxValue(CHART_COUNT);
        mChart.getXAxis().setLabelCount(5);

        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
        float val;

        if (mDevEventBeanList != null) {
            int j = 0;
            // Walks the history from its last element backwards and numbers bars from 1, capped at
            // CHART_COUNT. With 30 events, indices 29 down to 6 become x = 1 to 24; with 10
            // events, only x = 1 to 10 are drawn.
            for (int i = (mDevEventBeanList.size() - 1); i >= 0 && j < CHART_COUNT; i--) {
                if (i < mDevEventBeanList.size()) {
                    // A value string that is not a number throws NumberFormatException here and
                    // stops the whole update.
                    val = Float.parseFloat(mDevEventBeanList.get(i).getValue());
                } else {
                    val = 0;
                }
                yVals1.add(new BarEntry(j + 1, val));
                j++;
            }
        }

        BarDataSet barDataSet;


        barDataSet = new BarDataSet(yVals1, "");

        // If the chart already holds a data set, its values and colors are replaced and the chart
        // is refreshed.
        if (mChart.getData() != null &&
                ((BarData) mChart.getData()).getDataSetCount() > 0) {

            // The data set built just above goes unused in this branch. The chart's own first set
            // is updated in place, and both the data object and the chart are notified before
            // invalidate redraws.
            barDataSet = (BarDataSet) ((BarData) mChart.getData()).getDataSetByIndex(0);
            barDataSet.setValues(yVals1);
            barDataSet.setColors(setColor(yVals1));
            ((BarData) mChart.getData()).notifyDataChanged();
            mChart.notifyDataSetChanged();
            mChart.invalidate();

        } else {
            // On the first fill, value labels are hidden and each bar is one x unit wide, so bars
            // at consecutive x positions touch.
            barDataSet.setColors(setColor(yVals1));
            barDataSet.setDrawValues(false);

            BarData barData = new BarData(barDataSet);
            barData.setBarWidth(1f);

            mChart.setData(barData);
        }
    }

    /**
     * With tab position 0 nothing is read, which leaves the formatter, the history list and
     * mAirValue as they were.
     */
    public void updateDeviceInfo() {
        mCurrentTabPosition = getArguments().getInt(TAB_POS);
        if (mCurrentTabPosition != 0) {
            ArrayList<String> chartXtime = new ArrayList<>();

            currentDeviceInfo = mUserBean.getDeviceInfoArrayList().get(mCurrentTabPosition - 1);
            mDevEventBeanList = currentDeviceInfo.getHistoryDevEventList();


            mCurrentDevSettings = currentDeviceInfo.getDeviceSettings();
            mCurrentDevLastEventBean = mUserBean.getDeviceInfoArrayList().get(mCurrentTabPosition - 1).getDevEventBean();
            mAirValue = mCurrentDevLastEventBean.getValue();

            // The event time goes through getTimeStamp, then is formatted as a date and as a
            // 24-hour time.
            long updateTime = Utility.getTimeStamp(mCurrentDevLastEventBean.getTime());
            String date = Utility.getDateFormat(updateTime);
            String time = Utility.get24HoursTimeFormat(updateTime);
            tvTime.setText(time);

            if (Utility.isToday(updateTime))
                tvDay.setText(getString(R.string.today));
            else
                tvDay.setText(String.format(getContext().getString(R.string.day), date));
            tvTime.setText(time);


            // Temperature and humidity arrive as strings and are rounded to whole numbers: "23.6"
            // gives 24 and "23.4" gives 23.
            int temp = Math.round(Float.parseFloat(mCurrentDevLastEventBean.getTemperature()));
            int humidity = Math.round(Float.parseFloat(mCurrentDevLastEventBean.getHumidity()));

            tvMsg4.setText(String.format(getString(R.string.tempHumidity), temp, humidity));



            //Get Event record time list

            ArrayList<String> devTimeTemp = new ArrayList<>();
            // Event times are copied in list order and then reversed, so the first label belongs
            // to the last event, which is the event setChartData places at x = 1. The formatter is
            // then built from the reversed list.
            for (DevEventBean devEventBean : mDevEventBeanList) {
                devTimeTemp.add(devEventBean.getTime());
            }
            for (int g = devTimeTemp.size() - 1; g >= 0; g--) {
                chartXtime.add(devTimeTemp.get(g));
            }

            //Init Xaxis

            mMyAxisValueFormatter = new MyAxisValueFormatter(chartXtime);

        }

    }

    /**
     * Uses the same mapping as the message fragment's PM2.5 case, but tvMsg1 holds the number and
     * tvMsg3 the rating. For example, "75.4" gives progress 113 (113.1 truncated), text "75" and
     * the purple band.
     */
    private void setGaugeData() {
        Double degree = Double.parseDouble(mAirValue);
        Double ans = degree * 1.5;
        ivGauge.setProgress(ans.intValue());

        tvMsg1.setText(String.valueOf(degree.intValue()));

        if (degree <= 35) {
            //Green 優良
            tvMsg3.setText(R.string.pm25Msg1);
            tvMsg3.setTextColor(Utility.getColorResId(getActivity(), R.color.air_green));
        } else if (degree > 35 && degree <= 53) {
            //Orange 普通
            tvMsg3.setText(R.string.pm25Msg2);
            tvMsg3.setTextColor(Utility.getColorResId(getActivity(), R.color.air_orange));
        } else if (degree > 53 && degree <= 70) {
            //Red 不良
            tvMsg3.setText(R.string.pm25Msg3);
            tvMsg3.setTextColor(Utility.getColorResId(getActivity(), R.color.air_red));
        } else if (degree > 70) {
            //Purple　有害
            tvMsg3.setText(R.string.pm25Msg4);
            tvMsg3.setTextColor(Utility.getColorResId(getActivity(), R.color.air_purple));
        }

    }


}
