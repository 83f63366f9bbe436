/*
 * Shows a device's event history as rows of date, time, device name and a status message. The
 * message and colours are chosen by the current device type held in GlobalVariables, not by each
 * event. getView formats the event time as today or a dated day, then branches on that type:
 * location rows turn red when an hour or more from the adapter's creation time, air rows are
 * graded by numeric value, and two other types map trigger and alert codes to a message and
 * colour. The creation time and, for a single device, the first timed-out row found persist in
 * fields across getView calls.
 */
package com.quaronex.smarttown.viewactivity.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quaronex.smarttown.GlobalVariables;
import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.HistoryInfo;
import com.quaronex.smarttown.server.databean.DevEventBean;
import com.quaronex.smarttown.util.Utility;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

public class HistoryInfoListAdapter extends BaseAdapter {
    private final String TAG = getClass().getSimpleName();

    private ArrayList<HistoryInfo> mHistoryInfoList;
    /**
     * Set once the first timed-out row is bound in single-device mode; after that only the row at
     * mMarkPosition stays red.
     */
    private boolean isMarkTimeout = false;
    private boolean isAllDevice;
    /**
     * Captured once in the constructor, so the one-hour check measures against when the adapter
     * was built, not when a row is drawn.
     */
    private long mCurrentTime;
    private long mLastOnlineTime;
    private int mMarkPosition;
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ArrayList<DevEventBean> mDevEventBeanList;

    public static class ViewHolder {
        private TextView tvDate;
        private TextView tvTime;
        private TextView tvDevName;
        private TextView tvMsg;
        private TextView tvLocation;
    }

    public HistoryInfoListAdapter(Context context, ArrayList<DevEventBean> devEventBeanList, boolean isAllDevice) {
        mContext = context;
        this.isAllDevice = isAllDevice;
        mDevEventBeanList = devEventBeanList;
        mLayoutInflater = LayoutInflater.from(context);
        mCurrentTime = System.currentTimeMillis();
        isMarkTimeout = false; // reset mark time
    }

    @Override
    public int getCount() {
        // A null list counts as empty, and getView returns an unfilled row if it is reached with a
        // null list.
        return (mDevEventBeanList == null) ? 0 : mDevEventBeanList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDevEventBeanList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.view_history_item, parent, false);
            holder = new ViewHolder();
            holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
            holder.tvDevName = (TextView) convertView.findViewById(R.id.tvDevName);
            holder.tvMsg = (TextView) convertView.findViewById(R.id.tvMsg);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (mDevEventBeanList == null) {
            return convertView;
        }

        // The event's time text becomes milliseconds here, and that value feeds both the today
        // test and the date and time strings.
        DevEventBean devEventBean = mDevEventBeanList.get(position);
        long updateTime = Utility.getTimeStampForString(devEventBean.getTime()); // mUpdateTime from DevEventBeanList;
        String date = Utility.getDateFormat(updateTime);
        String time = Utility.get24HoursTimeFormat(updateTime);

        // An event from today shows the today label; any other event shows its date through the
        // day format string. The time shows in 24-hour form either way.
        if (Utility.isToday(updateTime)) {
            holder.tvDate.setText(mContext.getResources().getString(R.string.today));
            holder.tvTime.setText(time);
        } else {
            holder.tvDate.setText(String.format(mContext.getString(R.string.day), date));
            holder.tvTime.setText(time);
        }
        // The branch comes from the globally selected device type, so every row of one adapter is
        // drawn by the same case, whatever each event holds.
        switch (GlobalVariables.getInstance().getCurrentDeviceType()) {
        case "BLT-001":
            String gpsStatus = devEventBean.getGpsStatus(); // 0:locate 1:online
            String sos = devEventBean.getReport(); // 17:sos

            holder.tvDevName.setText(devEventBean.getDevName());

            // set text color
            if (gpsStatus.equalsIgnoreCase("0")) {
                holder.tvMsg.setText(R.string.locate);
                holder.tvMsg.setTextColor(Utility.getColorResId(mContext, R.color.flood_msg_color));
            } else {
                holder.tvMsg.setText(R.string.online);
                holder.tvMsg.setTextColor(Color.GRAY);
            }

            // check one hour timeout
            mLastOnlineTime = updateTime;

            // In the all-device view, every row an hour or more from mCurrentTime is red. For
            // example, an event 90 minutes before creation gives 5400000 ms, which is at least
            // 3600000, so the whole row is red. Math.abs means events an hour or more after
            // creation also count.
            if (isAllDevice) {
                if (Math.abs(mCurrentTime - mLastOnlineTime) >= 3600000L) {
                    holder.tvDate.setTextColor(Color.RED);
                    holder.tvTime.setTextColor(Color.RED);
                    holder.tvDevName.setTextColor(Color.RED);
                    holder.tvMsg.setTextColor(Color.RED);
                } else {
                    setNormalColor(holder, gpsStatus);
                }
            } else {
                if (Math.abs(mCurrentTime - mLastOnlineTime) >= 3600000L) {
                    // For one device, only one row is red: the first position getView finds timed
                    // out. That follows the order rows are bound while scrolling, not list order.
                    // Later timed-out rows get normal colours, and the remembered position turns
                    // red again whenever it is rebound.
                    if (!isMarkTimeout) {
                        // mark the first timeout location
                        mMarkPosition = position;
                        // set this location red color
                        holder.tvDate.setTextColor(Color.RED);
                        holder.tvTime.setTextColor(Color.RED);
                        holder.tvDevName.setTextColor(Color.RED);
                        holder.tvMsg.setTextColor(Color.RED);
                        isMarkTimeout = true;
                    } else if (mMarkPosition != position) {
                        setNormalColor(holder, gpsStatus);
                    } else {
                        holder.tvDate.setTextColor(Color.RED);
                        holder.tvTime.setTextColor(Color.RED);
                        holder.tvDevName.setTextColor(Color.RED);
                        holder.tvMsg.setTextColor(Color.RED);
                    }
                } else {
                    setNormalColor(holder, gpsStatus);
                }
            }

            // set text for sos
            if (sos.equalsIgnoreCase("17")) {
                // The report value "17" is checked last, so it overrides both the message text and
                // the colour chosen above.
                holder.tvMsg.setText(R.string.sos);
                holder.tvMsg.setTextColor(Color.RED);
            }
            break;
        case "BLA-001":
            holder.tvDevName.setText(devEventBean.getDevName());
            // parseDouble throws on a non-numeric or null value. The integer text set next is
            // replaced by a graded message for any number; only NaN matches none of the ranges.
            // For example, "42.7" is above 35 and at most 53, so it shows pm25Msg2 in orange.
            Double degree = Double.parseDouble(devEventBean.getValue());
            holder.tvMsg.setText(String.valueOf(degree.intValue()));
            if(degree<=35.0){
                holder.tvMsg.setText(R.string.pm25Msg1);	//good
                holder.tvMsg.setTextColor(Utility.getColorResId(mContext,R.color.air_green));
            }else if(degree> 35.0&&degree<=53.0){
                holder.tvMsg.setText(R.string.pm25Msg2);	//moderate
                holder.tvMsg.setTextColor(Utility.getColorResId(mContext,R.color.air_orange));
            }else if(degree> 53.0&&degree<=70.0){
                holder.tvMsg.setText(R.string.pm25Msg3);	//unhealthy
                holder.tvMsg.setTextColor(Utility.getColorResId(mContext,R.color.air_red));
            }else if(degree> 70.0){
                holder.tvMsg.setText(R.string.pm25Msg4);	//very unhealthy
                holder.tvMsg.setTextColor(Utility.getColorResId(mContext,R.color.air_purple));
            }
            break;
        case "BLP-001":
            holder.tvDevName.setText(devEventBean.getDevName());
            String alert = devEventBean.getAlert();
            String trigger = devEventBean.getTrigger(); // 0:Normal 1:Alert
            // check if Trigger is Normal
            switch (trigger) {
            // Trigger "1" shows pirAlert in red only for one exact alert string, and the trigger
            // message in grey for any other.
            case "1":
                if (alert.equalsIgnoreCase("0000010000000000")) {
                    holder.tvMsg.setText(R.string.pirAlert);
                    holder.tvMsg.setTextColor(Color.RED);
                } else {
                    holder.tvMsg.setText(R.string.trigger);
                    holder.tvMsg.setTextColor(Color.GRAY);
                }
                break;
            // Trigger "0" recognises two alert strings; any other is logged to Crashlytics and
            // shown as normal in grey.
            case "0":
                if (alert.equalsIgnoreCase("0000000000000010")) {
                    holder.tvMsg.setText(R.string.normal);
                    holder.tvMsg.setTextColor(Color.GRAY);
                } else if (alert.equalsIgnoreCase("0000001000000000")) {
                    holder.tvMsg.setText(R.string.pirAlert);
                    holder.tvMsg.setTextColor(Color.RED);
                } else {
                    Crashlytics.log(String.format("SafeHome can't parse alert message : %s", alert));
                    holder.tvMsg.setText(R.string.normal);
                    holder.tvMsg.setTextColor(Color.GRAY);
                }
                break;
            // default is PirAlert to red
            default:
                // An unrecognised trigger is logged and shown as an alert in red rather than as
                // normal.
                Crashlytics.log(String.format("SafeHome can't parse Trigger message : %s", trigger));
                holder.tvMsg.setText(R.string.pirAlert);
                holder.tvMsg.setTextColor(Color.RED);
                break;
            }
            break;
        case "BLW-001":
            holder.tvDevName.setText(devEventBean.getDevName());
            // Reads the same bean as devEventBean. Only trigger "1" shows pirAlert in red; any
            // other value, including empty, shows normal in grey.
            String trigger2 = mDevEventBeanList.get(position).getTrigger();//0.正常。1.漏水。
            if (trigger2.equalsIgnoreCase("1")) {
                holder.tvMsg.setText(R.string.pirAlert);
                holder.tvMsg.setTextColor(Color.RED);
            } else {
                holder.tvMsg.setText(R.string.normal);
                holder.tvMsg.setTextColor(Color.GRAY);
            }
            break;
        default:
            break;
        }

        return convertView;
    }

    /** Black texts, with the message in the flood colour for a located row (gpsStatus "0"), else grey. */
    private void setNormalColor(ViewHolder holder, String gpsStatus) {
        holder.tvDate.setTextColor(Color.BLACK);
        holder.tvTime.setTextColor(Color.BLACK);
        holder.tvDevName.setTextColor(Color.BLACK);
        if (gpsStatus.equalsIgnoreCase("0")) {
            holder.tvMsg.setTextColor(Utility.getColorResId(mContext, R.color.flood_msg_color));
        } else {
            holder.tvMsg.setTextColor(Color.GRAY);
        }
    }
}
