/*
 * Fills a ListView with one row per HistoryInfo record, and it also holds a place-name lookup that
 * is started separately from drawing. Each row shows a GPS validity icon, the date (or a "today"
 * label), the time and the temperature, with alternating row backgrounds. searchPlace queries the
 * Places nearby search on a worker thread for each record's coordinates and posts each result to
 * UIHandler, with the record index in msg.what and the result kind in msg.arg1. An empty place
 * name starts a Geocoder lookup through getAddress on another thread, whose text comes back as
 * RESULT_OF_SEARCH_ADDRESS and is stored in addressArray at the same index. onPlaceSearchResult
 * applies the same null, empty or name rule for GooglePlaceCallback callers, and stopQuery sets
 * the flag that the search loop checks before each record.
 */
package com.quaronex.smarttown.viewactivity.adapter;

import android.content.Context;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.HistoryInfo;
import com.quaronex.smarttown.dataobject.places.Http;
import com.quaronex.smarttown.dataobject.places.Places;
import com.quaronex.smarttown.util.Utility;
import com.pelroren.GooglePlacesReadTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * MainHistoryAdapter.java: A adapter that display select history information from different sensor in list view.
 */

public class MainHistoryAdapter extends BaseAdapter implements GooglePlacesReadTask.GooglePlaceCallback {
	private static final String TAG = "MainHistoryAdapter";
	private LayoutInflater mLayoutInflater;
	/**
	 * Held by reference, not copied, so changes the caller makes to the list show up on the next
	 * getCount or getView; row position equals list index.
	 */
	private ArrayList<HistoryInfo> historyInfoArray;
	/**
	 * Indexed in parallel with historyInfoArray: the lookup for record i is written to slot i.
	 */
	private ArrayList<String> addressArray;
	private UIHandler handler;
	private Context mContext;
	/**
	 * The search thread reads this before each record, so setting it stops later requests but does
	 * not cut short an HTTP read already in progress.
	 */
	private boolean isStopQuery;        // For current page and fragment, outside can assign stop request. 
	
	private static final String PLACES_NEARBY_SEARCH_URL = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?";
	/**
	 * Message arg1 values that tell UIHandler which kind of result a message carries; msg.what
	 * always holds the record index.
	 */
	private static final int RESULT_OF_SEARCH_PLACE=1000;
	private static final int RESULT_OF_SEARCH_ADDRESS=1001;
	
	public MainHistoryAdapter(Context context, ArrayList<HistoryInfo> historyArrays) {
		mContext = context;
		this.historyInfoArray = historyArrays;
		mLayoutInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return historyInfoArray.size();
	}

	@Override
	public Object getItem(int position) {
		return historyInfoArray.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		// A new cell is inflated only when no recycled view is passed in; a recycled view reuses
		// the ViewHolder stored in its tag, so no findViewById calls are repeated.
		if(convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.cell_of_main_history_list, parent, false);
			holder = new ViewHolder();
			holder.ImgIndicate = (ImageView) convertView.findViewById(R.id.img_history_cell_indicator);
			holder.textAddress = (TextView) convertView.findViewById(R.id.txt_history_cell_address);
			holder.textDate = (TextView) convertView.findViewById(R.id.txt_history_cell_date);
			holder.textTime = (TextView) convertView.findViewById(R.id.txt_history_cell_time);
			holder.textTemp = (TextView) convertView.findViewById(R.id.txt_history_cell_temperature);
			holder.cellLayout = (RelativeLayout) convertView.findViewById(R.id.layout_main_history_cell);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Even positions get light gray and odd ones white, so position 0 is gray and position 1
		// is white, whatever the recycled view showed before.
		if((position % 2) == 0) {
			holder.cellLayout.setBackgroundColor(Color.parseColor("#F2F2F2"));
		} else {
			holder.cellLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
		}
		
		// Reset on every bind so a recycled cell never keeps a color set for another row.
		holder.textTemp.setTextColor(Utility.getColorResId(mContext, R.color.dark_gray));
		
		// isValid.. gps
		if (historyInfoArray.get(position).getGpsStatus().equals("1")) {
			holder.ImgIndicate.setImageResource(R.drawable.ico_gps_location);
			holder.ImgIndicate.setEnabled(false);
		} else {
			holder.ImgIndicate.setImageResource(R.drawable.ico_gps_location_invalid);
			holder.ImgIndicate.setEnabled(true);
			holder.ImgIndicate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utility.showAlertDialog(mContext, mContext.getResources().getString(R.string.gpsInvalidAlert), mContext.getResources().getString(R.string.gpsInvalidMsg),
							mContext.getResources().getString(R.string.ok), null);
				}
			});
		}
		
		// The address line is hidden on every bind, so lookup results in addressArray do not
		// appear in the row.
		holder.textAddress.setVisibility(View.GONE);
		
		long updateTime = historyInfoArray.get(position).getTime();
		String date = Utility.getDateFormat(updateTime);		
		String time = Utility.get24HoursTimeFormat(updateTime);
		// For a timestamp from today the date field shows the localized "today" string, and the
		// time is shown in both branches.
		if (Utility.isToday(updateTime)) {
			holder.textDate.setText(mContext.getResources().getString(R.string.today));
			holder.textTime.setText(time);
		} else {
			holder.textDate.setText(date);
			holder.textTime.setText(time);
		}
		holder.textTemp.setText(historyInfoArray.get(position).getTemperatureValue() + mContext.getResources().getString(R.string.degree));
		
		return convertView;
	}

	public static class ViewHolder {
		private RelativeLayout cellLayout;
		private ImageView ImgIndicate;
		private TextView textAddress;
		private TextView textDate;
		private TextView textTime;
		private TextView textTemp;
	}
	
	public void stopQuery(boolean isStop){
		this.isStopQuery=isStop;
	}

	/**
	 * Fires one request per record, in index order, on a single background thread; obj is the
	 * first place name, "" when the parser returns null, and null on any exception.
	 */
	private void searchPlace() {
		Log.d(TAG, "searchPlace");
		final String GOOGLE_API_KEY = mContext.getResources().getString(R.string.google_browser_key);
		Thread googlePlacesThread = new Thread() {
			public void run() {
				for(int i=0;i<historyInfoArray.size();i++){
					if(!isStopQuery){
						double dLatitude        = historyInfoArray.get(i).getGpsLocation()[0];
						double dLongtitude      = historyInfoArray.get(i).getGpsLocation()[1];
		
						StringBuilder googlePlacesUrl = new StringBuilder(PLACES_NEARBY_SEARCH_URL);
						googlePlacesUrl.append("location=" + dLatitude + "," + dLongtitude);
						// Ranking by distance puts the nearest place first, which is why only
						// entry 0 of the parsed list is used.
						googlePlacesUrl.append("&rankby=distance");																			// distance
						googlePlacesUrl.append("&types=establishment|store");																// support more types, use | as split.
						googlePlacesUrl.append("&key=" + GOOGLE_API_KEY);
		
						Places placeJsonParser = new Places();
						try {
							Http http = new Http();
							String googlePlacesData = http.read(googlePlacesUrl.toString());
							JSONObject googlePlacesJson = new JSONObject(googlePlacesData);
							List<HashMap<String, String>> googlePlacesList = placeJsonParser.parse(googlePlacesJson);
		
							Message msg = new Message();
							msg.arg1 = RESULT_OF_SEARCH_PLACE;
							msg.what = i;
							// A null list sends "" so the handler falls back to reverse geocoding,
							// for example record 3 with no nearby place triggers getAddress for
							// record 3's coordinates.
							if (googlePlacesList != null) {
								msg.obj = googlePlacesList.get(0).get("place_name");
								handler.sendMessage(msg);
							} else {
								msg.obj = "";
								handler.sendMessage(msg);
							}
		
						} catch (Exception e) {
							Log.d("LocationFragment", "Exception - googlePlacesThread: " + e.toString());
							Message msg = new Message();
							msg.arg1 = RESULT_OF_SEARCH_PLACE;
							msg.what = i;
							msg.obj = null;
							handler.sendMessage(msg);
						}
					}
				}
			}
		};

		googlePlacesThread.start();
	}

	/**
	 * Geocoder.getFromLocation blocks, so callers here run it on a worker thread; it returns admin
	 * area, locality and thoroughfare of the first match joined with no separator, "" when there
	 * is no match, and null on an exception.
	 */
	private String getAddress(double latitude, double longtitude) {
		String addressString = "";
		try {
			Geocoder geo = new Geocoder(mContext);
			List<Address> addresses = geo.getFromLocation(latitude, longtitude, 1);
			if (addresses != null && addresses.size() > 0) {
				addressString = addresses.get(0).getAdminArea() + addresses.get(0).getLocality() + addresses.get(0).getThoroughfare();
			}
		} catch (Exception e) {
			Log.d("LocationFragment", "Exception - getAddress: " + e.toString());
			addressString = null;
		}
		return addressString;
	}

	@Override
	public void onPlaceSearchResult(int progress, String placeName) {
		if (historyInfoArray.size() > 0) {
			if (placeName == null) {
				addressArray.set(progress, mContext.getResources().getString(R.string.canNotDisplay));
			} else if (placeName.equalsIgnoreCase("")) {
				final int progress_ = progress;
				final double latitude = historyInfoArray.get(progress).getGpsLocation()[0];
				final double longitude = historyInfoArray.get(progress).getGpsLocation()[1];
				Thread thread = new Thread() {
					public void run() {
						String address = getAddress(latitude, longitude);

						Message msg = new Message();
						msg.what = progress_;
						msg.obj = address;
						msg.arg1 = RESULT_OF_SEARCH_ADDRESS;
						handler.sendMessage(msg);
					}
				};
				thread.start();
			} else {
				addressArray.set(progress, placeName);
			}
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Holds the adapter only through a WeakReference, so messages still queued do not keep the
	 * adapter and its Context alive.
	 */
	private static class UIHandler extends Handler{
		private WeakReference<MainHistoryAdapter> refAdapter;
		
		public UIHandler(MainHistoryAdapter localAdapter){
			refAdapter = new WeakReference<MainHistoryAdapter>(localAdapter);
		}
		
		@Override
		public void handleMessage(Message msg) {
			final MainHistoryAdapter localAdapter = refAdapter.get();
			super.handleMessage(msg);
			// Dispatches on arg1 because msg.what is already used for the record index.
			switch (msg.arg1) {
			case RESULT_OF_SEARCH_PLACE:
				if(localAdapter.historyInfoArray.size()>0){
					int progress = msg.what;
					if (msg.obj == null) {
						localAdapter.addressArray.set(progress, localAdapter.mContext.getResources().getString(R.string.canNotDisplay));
					} else if(msg.obj.equals("")) {
						final int progress_ = progress;
						final double latitude = localAdapter.historyInfoArray.get(progress).getGpsLocation()[0];
						final double longitude = localAdapter.historyInfoArray.get(progress).getGpsLocation()[1];
						Thread thread = new Thread() {
							public void run() {
								String address = localAdapter.getAddress(latitude, longitude);
		
								Message msg = new Message();
								msg.what = progress_;
								msg.obj = address;
								msg.arg1 = RESULT_OF_SEARCH_ADDRESS;
								localAdapter.handler.sendMessage(msg);
							}
						};
						thread.start();
					} else {
						localAdapter.addressArray.set(progress, msg.obj.toString());
					}
					localAdapter.notifyDataSetChanged();
				}
				break;
				
			case RESULT_OF_SEARCH_ADDRESS:
				// Both null (the geocoder threw) and "" (no match) map to the "can not display"
				// string for index msg.what.
				if (msg.obj == null || msg.obj.equals("")) {
					localAdapter.addressArray.set(msg.what, localAdapter.mContext.getResources().getString(R.string.canNotDisplay));
				}else {
					localAdapter.addressArray.set(msg.what, (String) msg.obj);
				}
				break;
			}
		}
		
	}
	
	/**
	 * Pairs a numeric id with a URL string; being a non-static inner class, each instance also
	 * holds its enclosing adapter.
	 */
	public class ParsePlace{
		private int id;
		private String url;
		
		public ParsePlace(int id,String url){
			this.id = id;
			this.url = url;
		}
		
		public void setParseId(int id){
			this.id = id;
		}
		public int getParseId(){
			return this.id;
		}
		public void setParseUrl(String url){
			this.url = url;
		}
		public String getParseUrl(){
			return this.url;
		}
	}
}
