/*
 * Lists members with a round badge holding the first letter of each name, followed by the full
 * name. Every time a row is bound, the badge drawable gets a new random color filter, so a row's
 * color can change when it is redrawn or scrolled back into view. Cells are reused through a
 * ViewHolder kept in each view's tag.
 */
package com.quaronex.smarttown.viewactivity.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.MemberInfo;
import com.quaronex.smarttown.util.UIFunction;

import java.util.ArrayList;

/**
 * MemberAdapter.java: A adapter that display member profile information in list view.
 */

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MemberAdapter extends BaseAdapter {
	private static final String TAG = "MemberAdapter";
	private Activity activity;
	private ArrayList<MemberInfo> memberInfoArray;

	public MemberAdapter(Activity activity, ArrayList<MemberInfo> memberArrays) {
		this.activity = activity;
		this.memberInfoArray = memberArrays;
	}

	@Override
	public int getCount() {
		return memberInfoArray.size();
	}

	@Override
	public Object getItem(int position) {
		return memberInfoArray.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		// A ViewHolder is created only for a freshly inflated cell; a recycled cell brings its
		// holder back through getTag.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.cell_of_member_list, parent, false);
			holder = new ViewHolder();
			holder.charBgView = convertView.findViewById(R.id.view_char_bg);
			holder.charText = (TextView) convertView.findViewById(R.id.txt_member_char);
			holder.nameText = (TextView) convertView.findViewById(R.id.txt_member_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Drawable drawable = activity.getResources().getDrawable(R.drawable.ico_char_bg);
		// SRC mode replaces the drawable's pixels with a color picked by
		// UIFunction.createRandomColor on each bind.
		drawable.setColorFilter(UIFunction.createRandomColor(), PorterDuff.Mode.SRC);
		holder.charBgView.setBackground(drawable);
		
		String nameStr = memberInfoArray.get(position).getName();
		// Stays the NUL character when the name is null or empty, so the badge then shows a
		// one-character string holding NUL.
		char temp = '\0';
		if (nameStr != null && !nameStr.isEmpty() && !nameStr.equalsIgnoreCase("")) {
			temp = nameStr.charAt(0);
		}
		// Upper-cases only the first character, for example "alice" shows "A" in the badge and
		// "alice" as the name.
		holder.charText.setText(String.valueOf(temp).toUpperCase());
		holder.nameText.setText(nameStr);

		return convertView;
	}

	public class ViewHolder {
		View charBgView;
		TextView charText;
		TextView nameText;
	}
}
