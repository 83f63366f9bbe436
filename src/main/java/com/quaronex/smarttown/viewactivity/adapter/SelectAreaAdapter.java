/*
 * Lists country entries by their channel info text and marks one selected row with a darker blue
 * background and a checkbox image. The selection lives only in selectedItem, which starts at -1 so
 * no row is marked, and setSelectedItem changes it and triggers a redraw. Recycled cells are reset
 * on every bind because both the selected and the normal branch set the background and the check
 * image.
 */
package com.quaronex.smarttown.viewactivity.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.CountryCode;
import com.quaronex.smarttown.util.Utility;

import java.util.ArrayList;

/**
 * SelectAreaAdapter.java: A adapter that display countries area list information in list view.
 */

public class SelectAreaAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<CountryCode> countryCodeArray;
	private int selectedItem;

	public SelectAreaAdapter(Activity activity, ArrayList<CountryCode> countryCodeArray) {
		this.activity = activity;
		this.countryCodeArray = countryCodeArray;
		// -1 can never equal a list position, so no row is highlighted until setSelectedItem is
		// called.
		selectedItem = -1;
	}

	@Override
	public int getCount() {
		return countryCodeArray.size();
	}

	@Override
	public Object getItem(int position) {
		return countryCodeArray.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.cell_of_service_area_list, parent, false);
			holder = new ViewHolder();
			holder.layout = (RelativeLayout) convertView.findViewById(R.id.layout_service_area_cell);
			holder.checkImg = (ImageView) convertView.findViewById(R.id.img_select_area_check);
			holder.areaName = (TextView) convertView.findViewById(R.id.txt_area_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// In the normal branch the check image is cleared with a transparent color resource, so a
		// recycled cell cannot keep an old checkbox.
		if(selectedItem == position) {
			holder.layout.setBackgroundColor(Utility.getColorResId(activity, R.color.blue2));
			holder.checkImg.setBackgroundResource(R.drawable.btn_checkbox);
		} else {
			holder.layout.setBackgroundColor(Utility.getColorResId(activity, R.color.light_blue));
			holder.checkImg.setBackgroundResource(R.color.transparent);
		}
		
		// The label comes from CountryCode.getChannelInfo, not from a separate name field.
		holder.areaName.setText(countryCodeArray.get(position).getChannelInfo());
		return convertView;
	}

	/**
	 * Any int is accepted; a value outside the list range simply leaves every row unselected after
	 * the redraw.
	 */
	public void setSelectedItem(int position) {
		selectedItem = position;
		notifyDataSetChanged();
	}
	
	public static class ViewHolder {
		public RelativeLayout layout;
		public ImageView checkImg;
		public TextView areaName;
		
	}
}
