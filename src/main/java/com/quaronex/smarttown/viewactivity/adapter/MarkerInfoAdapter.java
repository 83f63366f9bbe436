/*
 * Supplies the whole info window for markers on a GoogleMap. In NORMAL_MODE it inflates a layout,
 * shows the marker title plus a degree sign as the temperature, and parses the snippet as a long
 * timestamp for the time and the date (or "today"). In any other mode it returns the view it last
 * inflated, or null if it has inflated none. A null return lets the map fall back to
 * getInfoContents, which also returns null, so the default window is used.
 */
package com.quaronex.smarttown.viewactivity.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.util.Utility;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * MarkerInfoAdapter.java: A custom marker info window.
 */

public class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {
	private Activity activity;
	private View view;

	public static final int SIMPLE_MODE = 1;
	public static final int NORMAL_MODE = 2;

	/**
	 * Starts at 0, which matches neither mode, so nothing is inflated until setInfoWindowType is
	 * called.
	 */
	private int infoWindowType;

	public MarkerInfoAdapter(Context context) {
		// The context must be an Activity because its layout inflater and strings are used; any
		// other Context makes this cast throw ClassCastException.
		activity = (Activity) context;
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		if (infoWindowType == NORMAL_MODE) {
			view = activity.getLayoutInflater().inflate(R.layout.marker_info_window, null);
			TextView temp = (TextView) view.findViewById(R.id.txt_now_temp);
			temp.setText(marker.getTitle() + activity.getString(R.string.degree));

			// The snippet must be a decimal long string, or Long.parseLong throws
			// NumberFormatException while the window is built.
			String time = Utility.get24HoursTimeFormat(Long.parseLong(marker.getSnippet()));
			String date = Utility.getDateFormat(Long.parseLong(marker.getSnippet()));
			TextView snippet_time = (TextView) view.findViewById(R.id.txt_now_time);
			TextView snippet_date = (TextView) view.findViewById(R.id.txt_now_date);
			snippet_time.setText(time);
			if (Utility.isToday(Long.parseLong(marker.getSnippet()))) {
				snippet_date.setText(activity.getString(R.string.today));
			} else {
				snippet_date.setText(date);
			}
		}

		// Position the info window relative to the marker image.
		marker.setInfoWindowAnchor(0.5f, 0.25f);
		return view;
	}

	public void setInfoWindowType(int mode) {
		infoWindowType = mode;
	}
}
