package com.quaronex.smarttown.viewactivity.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.server.databean.MessageInfo;
import com.quaronex.smarttown.server.databean.PictUrls;
import com.quaronex.smarttown.util.CircleTransform;
import com.quaronex.smarttown.util.Utility;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The Class EventAdapter.
 * <p>
 * show event message's info.
 * </p>
 * <p>
 * See {@link com.quaronex.smarttown.server.databean.MessageInfo}.
 * </p>
 */
public class EventAdapter extends BaseAdapter {

    /** The activity. */
    private Activity activity;

    /** The message info array list. */
    private ArrayList<MessageInfo> messageInfoArrayList;

    /** The pict urls map. */
    private Map<MessageInfo, PictUrls> pictUrlsMap;

    /** The inflater. */
    private LayoutInflater mLayoutInflater;

    /** The view holder. */
    private ViewHolder holder;

    /**
     * Instantiates a new event adapter.
     *
     * @param context
     *            the context
     * @param messageInfoArrayList
     *            the message info array list
     * @param pictUrlsMap
     *            the pict urls map
     */
    public EventAdapter(Context context, ArrayList<MessageInfo> messageInfoArrayList, Map<MessageInfo, PictUrls> pictUrlsMap) {
        activity = (Activity) context;
        this.messageInfoArrayList = messageInfoArrayList;
        this.pictUrlsMap = pictUrlsMap;
        mLayoutInflater = LayoutInflater.from(context);

    }

    @Override
    public int getCount() {
        return messageInfoArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return messageInfoArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int resIcon;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.cell_of_event_list, parent, false);
            holder = new ViewHolder();
            holder.ivDevIcon = (ImageView) convertView.findViewById(R.id.ivSettingIcon);
            holder.ivIconseMask = (ImageView) convertView.findViewById(R.id.ivIconseMask);
            holder.textMessage = (TextView) convertView.findViewById(R.id.txt_event_alert_msg);
            holder.textDateTime = (TextView) convertView.findViewById(R.id.txt_event_alert_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Picks the fallback icon by device type. BLA-001 and BLA-002 share one icon, and unknown
        // types get the tracker icon.
        switch (messageInfoArrayList.get(position).getDevice_type()) {
        case "BLT-001":
            resIcon = R.drawable.ico_device_tracker;
            break;
        case "BLA-001":
            resIcon = R.drawable.ico_device_red;
            break;
        case "BLA-002":
            resIcon = R.drawable.ico_device_red;
            break;
        case "BLW-001":
            resIcon = R.drawable.ico_device_flooding_alert;
            break;
        case "BLP-001":
            resIcon = R.drawable.ico_device_home;
            break;
        default:
            resIcon = R.drawable.ico_device_tracker;
            break;
        }
        // Messages with a picture entry load it through Picasso, cropped to a circle. The type
        // icon shows while the picture loads and if loading fails. The lookup relies on
        // MessageInfo's equals and hashCode.
        if (!pictUrlsMap.containsKey(messageInfoArrayList.get(position))) {
            Picasso.with(activity).cancelRequest(holder.ivDevIcon);
            holder.ivDevIcon.setImageResource(resIcon);
        } else {
            Picasso.with(activity).load(pictUrlsMap.get(messageInfoArrayList.get(position)).getLink())
                    .transform(new CircleTransform()).placeholder(resIcon).error(resIcon).into(holder.ivDevIcon);
        }

        // For device message
        // Device may only has one line message display,
        // if message over View max width,will use
        // ellipsize="marquee" to display.
        holder.textMessage.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A marquee only scrolls while the TextView is selected, so this call is what starts the
        // scrolling.
        holder.textMessage.setSelected(true);
        holder.textMessage.setSingleLine(true);
        holder.textMessage.setText(messageInfoArrayList.get(position).getMessage_content());

        // Both branches set a color because rows are recycled. Any status other than "unread" is
        // drawn in black.
        if (messageInfoArrayList.get(position).getStatus().equals("unread")) {
            holder.textMessage.setTextColor(Utility.getColorResId(activity, R.color.bulletin_unread));
        } else {
            holder.textMessage.setTextColor(Utility.getColorResId(activity, R.color.black));
        }

        // Filter the date is or today to display
        long updateTime = Utility.getTimeStampForString(messageInfoArrayList.get(position).getTime());
        // A time stamp of 0 gives an empty date and "00:00", so such a row shows " 00:00" unless
        // it counts as today.
        String date = getDateFormat(updateTime);
        String time = getTimeFormat(updateTime);
        // Today's messages show the localized "today" word in place of the date, e.g. "Today
        // 14:07:09".
        if (Utility.isToday(updateTime)) {
            holder.textDateTime.setText(activity.getString(R.string.today)+" "+time);
        } else {
            holder.textDateTime.setText(date+" "+time);
        }

        return convertView;
    }

    /**
     * A holder for {@link View} {@link R.layout.cell_of_event_list}.
     */
    public static class ViewHolder {

        /** The image view for device. */
        private ImageView ivDevIcon;

        /** The image view for unread. */
        private ImageView ivIconseMask;

        /** The message. */
        private TextView textMessage;

        /** The update time. */
        private TextView textDateTime;
    }

    /**
     * Get the formatted data and time string.(currently and date)
     * 
     * @param timeStamp
     *            the time
     * @return the date format
     */
    private String getDateFormat(long timeStamp) {
        // Formats the month without padding and the day with two digits, in the device's default
        // time zone. For example, 5 March gives "3/05". Returns an empty string for 0.
        String formatDate = "";
        if (timeStamp != 0) {
            SimpleDateFormat sdfDate = new SimpleDateFormat("M/dd", Locale.getDefault());
            Calendar cal = Calendar.getInstance();
            TimeZone tz = cal.getTimeZone();
            sdfDate.setTimeZone(tz);
            Date date = new Date(timeStamp);
            formatDate = sdfDate.format(date);
        }

        return formatDate;
    }

    /**
     * Get the formatted data and time string.(currently and time)
     * 
     * @param timeStamp
     *            the time
     * @return the time format
     */
    private String getTimeFormat(long timeStamp) {
        // Formats a 24-hour time with seconds, e.g. "09:05:30". A stamp of 0 yields "00:00", which
        // has no seconds.
        String formatTime = "00:00";
        if (timeStamp != 0) {
            SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            Calendar cal = Calendar.getInstance();
            TimeZone tz = cal.getTimeZone();
            sdfTime.setTimeZone(tz);
            Date time = new Date(timeStamp);
            formatTime = sdfTime.format(time);
        }

        return formatTime;
    }
}
