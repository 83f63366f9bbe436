/*
 * Lists the tracker profiles named in the profile_mode string array, each with an icon taken from
 * imgResId at the same index. The row at selectedItem gets a translucent blue background and the
 * others white. setSelectedItem changes the index and asks the list to redraw.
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
import com.quaronex.smarttown.util.Utility;

/**
 * ProfileAdapter.java: A adapter that display profile settings for different tracker devices in list view.
 */

public class ProfileAdapter extends BaseAdapter {
	private Activity activity;
	private String[] trackerType;
	/**
	 * Matched to profile_mode by index, so the string array must have no more than these four
	 * entries or getView throws ArrayIndexOutOfBoundsException.
	 */
	private int[] imgResId = { R.drawable.ico_profile_developer_tracker, R.drawable.ico_profile_intensive_tracking, R.drawable.ico_profile_green_tracker, R.drawable.ico_profile_door_sensor };
	/**
	 * Defaults to 0, so the first profile shows as selected until setSelectedItem is called.
	 */
	private int selectedItem;

	public ProfileAdapter(Activity activity) {
		this.activity = activity;
		trackerType = activity.getResources().getStringArray(R.array.profile_mode);
	}

	@Override
	public int getCount() {
		return trackerType.length;
	}

	@Override
	public Object getItem(int position) {
		return trackerType[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Cells are inflated only when no recycled view is passed in; otherwise the tagged
		// ViewHolder is reused.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.cell_of_select_profile_list, parent, false);
			holder = new ViewHolder();
			holder.layout = (RelativeLayout) convertView.findViewById(R.id.layout_select_profile_cell);
			holder.icon = (ImageView) convertView.findViewById(R.id.img_profile_icon);
			holder.type = (TextView) convertView.findViewById(R.id.txt_profile_trackertype);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Both branches set a color, so a recycled cell that was once highlighted loses the
		// highlight when bound to another position.
		if (selectedItem == position) {
			holder.layout.setBackgroundColor(Utility.getColorResId(activity, R.color.blue_fifty_transparent));
		} else {
			holder.layout.setBackgroundColor(Utility.getColorResId(activity, R.color.white));
		}
		
		holder.icon.setBackgroundResource(imgResId[position]);
		holder.type.setText(trackerType[position]);
		return convertView;
	}
	
	/**
	 * notifyDataSetChanged makes the list rebind the visible rows, which moves the highlight to
	 * the new position.
	 */
	public void setSelectedItem(int position) {
		selectedItem = position;
		notifyDataSetChanged();
	}

	public static class ViewHolder {
		public RelativeLayout layout;
		public ImageView icon;
		public TextView type;
	}
}
