/*
 * An adapter that lists geofences, each with a colored icon, a name and a delete button. Pressing
 * delete only reports the row position to the listener given at construction. The caller removes
 * the entry through removeItem, which changes the shared list but does not notify the view. Icons
 * are looked up by a drawable name built from each geofence's color.
 */
package com.quaronex.smarttown.viewactivity.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.server.databean.StaticGeoInfoBean;

import java.util.ArrayList;

public class DeleteGeoAdapter extends BaseAdapter {
    private final String TAG                    = this.getClass().getSimpleName();

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ArrayList<StaticGeoInfoBean> mGeoList;
    private OnItemBtnClickListener mListener;

    public DeleteGeoAdapter(Context context,
                            ArrayList<StaticGeoInfoBean> geoList,
                            OnItemBtnClickListener listener){
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mGeoList = geoList;
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mGeoList.size();
    }

    @Override
    public Object getItem(int position) {
        return mGeoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null){
            convertView = mLayoutInflater.inflate(R.layout.item_delete_geo, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }

        StaticGeoInfoBean staticGeoInfoBean = mGeoList.get(position);
        String color = staticGeoInfoBean.getGoe_color();
        // A color of "ff0000" looks up a drawable named "ico_ff0000". A null or empty color falls
        // back to "ico_00b3ee".
        if((color != null) && !color.equalsIgnoreCase("")){
            holder.ivColorIcon.setImageDrawable(getGeoIcon("ico_" + color));
        }else{
            holder.ivColorIcon.setImageDrawable(getGeoIcon("ico_00b3ee"));
        }
        holder.tvGeoName.setText(staticGeoInfoBean.getGeo_name());
        // A new listener is attached on each bind with the current final position, so a recycled
        // button reports the row it now shows.
        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClickRemove(position);
            }
        });

        return convertView;
    }

    /**
     * This removes by index from the same list object the caller passed in, so the caller's list
     * shrinks too.
     */
    public void removeItem(int pos){
        mGeoList.remove(pos);
    }


    public static interface OnItemBtnClickListener{
        void onClickRemove(int pos);
    }

    public class ViewHolder {
        @InjectView(R.id.ivColorIcon) ImageView ivColorIcon;
        @InjectView(R.id.tvGeoName) TextView tvGeoName;
        @InjectView(R.id.btnDelete) Button btnDelete;


        /**
         * inject fills the annotated fields through the generated injector, which throws if any of
         * the three ids is missing from the row layout.
         */
        ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

    // Looks up a drawable by its resource name
    private Drawable getGeoIcon(String iconId) {
        Resources resources = mContext.getResources();
        // getIdentifier returns 0 when no drawable has that name, and getDrawable(0) then throws
        // Resources.NotFoundException.
        final int resourceId = resources.getIdentifier(iconId, "drawable",
            mContext.getPackageName());

        return resources.getDrawable(resourceId);
    }
}
