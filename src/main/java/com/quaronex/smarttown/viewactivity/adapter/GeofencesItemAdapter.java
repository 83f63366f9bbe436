/*
 * Lists geofences, each row showing a colour icon, the name, and an alarm toggle whose changes go
 * to the OnAlarmCheckListener with the row position. Rows reuse a ViewHolder whose views Butter
 * Knife binds, and the icon drawable is looked up by a name built from the bean's colour. The
 * toggle's listener is detached while its state is restored from the bean, so only user changes
 * reach the callback.
 */
package com.quaronex.smarttown.viewactivity.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.server.databean.StaticGeoInfoBean;

import java.util.ArrayList;

public class GeofencesItemAdapter extends BaseAdapter {
    private final String TAG = getClass().getSimpleName();

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ArrayList<StaticGeoInfoBean> mStaticGeoInfoBeanArrayList;
    private OnAlarmCheckListener mListener;

    public interface OnAlarmCheckListener {
        void onClickSwitch(int position, boolean isChecked);
    }

    public GeofencesItemAdapter(Context context, ArrayList<StaticGeoInfoBean> staticGeoInfoBeanArrayList, OnAlarmCheckListener listener) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mStaticGeoInfoBeanArrayList = staticGeoInfoBeanArrayList;
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mStaticGeoInfoBeanArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return mStaticGeoInfoBeanArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers must tell rows apart by position.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_geofences, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        StaticGeoInfoBean staticGeoInfoBean = mStaticGeoInfoBeanArrayList.get(position);
        String color=staticGeoInfoBean.getGoe_color();
        // A non-empty colour selects the drawable named "ico_" plus that value, so a colour "abc"
        // gives ico_abc. A null or empty colour falls back to ico_00b3ee.
        if(color!=null&&!color.equalsIgnoreCase("")){
            holder.ivColorIcon.setImageDrawable(getGeoIcon("ico_"+color));
        }else{
            holder.ivColorIcon.setImageDrawable(getGeoIcon("ico_00b3ee"));//default : blue
        }
        holder.tvGeoName.setText(staticGeoInfoBean.getGeo_name());
        // The old listener is removed before setChecked. On a recycled row it still holds the
        // previous row's position, and setChecked would otherwise report a change the user never
        // made.
        holder.switchAlarm.setOnCheckedChangeListener(null);
        holder.switchAlarm.setChecked(staticGeoInfoBean.getGeo_enable());
        holder.switchAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // position is the final parameter captured at bind time, which is why a fresh
                // listener is attached on every bind.
                mListener.onClickSwitch(position,isChecked);
            }
        });

        return convertView;
    }
    /**
     * Get geoicon form resources
     *
     * @param iconId
     *            drawable name of the icon
     * @return the icon drawable
     */
    private Drawable getGeoIcon(String iconId) {
        Resources resources = mContext.getResources();
        // getIdentifier returns 0 when no drawable has that name, and getDrawable then throws
        // Resources.NotFoundException, so every colour used needs a matching ico_ drawable.
        final int resourceId = resources.getIdentifier(iconId, "drawable", mContext.getPackageName());
        return resources.getDrawable(resourceId);
    }

    public class ViewHolder {
        @InjectView(R.id.ivColorIcon)
        ImageView ivColorIcon;
        @InjectView(R.id.tvGeoName)
        TextView tvGeoName;
        @InjectView(R.id.switchAlarm)
        ToggleButton switchAlarm;

        public ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
