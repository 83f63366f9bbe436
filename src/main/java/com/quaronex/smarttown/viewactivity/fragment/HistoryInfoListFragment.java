/*
 * Shows device history events in a pull-to-refresh list, either for all devices on tab 0 or for
 * one device on any later tab. Each onResume rebuilds the list from the user data held in
 * GlobalVariables: initView wires the refresh gesture, and getCurrentDevInfo picks the event list,
 * sets up the care-mode message and installs a fresh adapter. A top swipe starts a server request
 * chosen by the current device type, and the spinner stops when a CloudApiFinishEvent reaches
 * onEventMainThread. Tapping a row posts a ChangeDevNameEvent carrying that row's device name.
 */
package com.quaronex.smarttown.viewactivity.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.quaronex.smarttown.GlobalVariables;
import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.DeviceInfo;
import com.quaronex.smarttown.dataobject.HistoryInfo;
import com.quaronex.smarttown.dataobject.UserBean;
import com.quaronex.smarttown.dataobject.cache.CacheImpl;
import com.quaronex.smarttown.dataobject.cache.UserBeanManager;
import com.quaronex.smarttown.server.GetCloudImpl;
import com.quaronex.smarttown.server.GetTownDataImpl;
import com.quaronex.smarttown.server.databean.DevEventBean;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.adapter.HistoryInfoListAdapter;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.valtano.OkhttpServiceManager;
import com.valtano.eventbus.ChangeDevNameEvent;
import com.valtano.eventbus.CloudApiFinishEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class HistoryInfoListFragment extends BaseFragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
		SwipyRefreshLayout.OnRefreshListener {
	private final String TAG = getClass().getSimpleName();
	private static final String TAB_POS = "TAB_POS";
	@InjectView(R.id.tvMsg) TextView tvMsg;
	@InjectView(R.id.ivMsgIcon) ImageView ivMsgIcon;
	@InjectView(R.id.refresh_history_layout) SwipyRefreshLayout refresh_history_layout;
	private ListView mListView;
	private ArrayList<DevEventBean> mDevEventBeanList;
	private HistoryInfoListAdapter mHistoryInfoListAdapter;
	private static LocationListener mLocationListener;
	private int mCurrentTabPosition;
	private UserBean mUserBean;
	private String mCurrentDevType;
	private UserBeanManager mUserBeanManager;
	private ArrayList<HistoryInfo> mHistoryInfoList;
	private String value = "";

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Nulls the injected view fields once the view hierarchy is gone, so no code may touch
		// them until onCreateView injects again.
		ButterKnife.reset(this);
	}

	@Override
	public void onRefresh(SwipyRefreshLayoutDirection direction) {
		Log.d(TAG, "direction" + direction.name());

		// The spinner stays on until onEventMainThread receives a CloudApiFinishEvent.
		// mCurrentDevType is set by getCurrentDevInfo in onResume, and this listener is also
		// attached in onResume, so the field is filled before any swipe.
		refresh_history_layout.setRefreshing(true);
		mUserBeanManager = new UserBeanManager(getActivity(), new CacheImpl(getActivity()));
		OkhttpServiceManager okhttpServiceManager = new OkhttpServiceManager(getActivity());
		// BLT-001 and BLP-001 devices reload the device list from the cloud using the stored
		// client token. Every other type reloads the user info through the town-data handler. Both
		// handlers get the UserBeanManager built just above.
		if (mCurrentDevType.equalsIgnoreCase("BLT-001") || mCurrentDevType.equalsIgnoreCase("BLP-001")) {
			GetCloudImpl getCloud = new GetCloudImpl(getActivity(), okhttpServiceManager, mUserBeanManager);
			okhttpServiceManager.getDeviceList(Utility.getClientToken(getActivity()), getCloud);
		} else {
			GetTownDataImpl getTownData = new GetTownDataImpl(getActivity(), okhttpServiceManager, mUserBeanManager);
			okhttpServiceManager.getUserInfo(getTownData);
		}
	}

	public interface LocationListener {
		void onClickItem(HistoryInfo historyInfo);
	}

	/**
	 * Stores the tab in the arguments so it survives re-creation, and onCreateView reads it back.
	 * Tab 0 means all devices, and tab n means the device at index n - 1.
	 */
	public static HistoryInfoListFragment newInstance(int tabPosition) {
		HistoryInfoListFragment fragment = new HistoryInfoListFragment();
		Bundle args = new Bundle();
		args.putInt(TAB_POS, tabPosition);
		fragment.setArguments(args);
		return fragment;
	}

	public HistoryInfoListFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_history_info, container, false);
		// Needs arguments, so the fragment must come from newInstance; a plain constructor call
		// leaves getArguments null here.
		mCurrentTabPosition = getArguments().getInt(TAB_POS);
		mListView = (ListView) view.findViewById(R.id.list_gps_history);

		ButterKnife.inject(this, view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		initView();
		getCurrentDevInfo();
	}

	private void initView() {
		// The care-mode message and icon stay visible only for BLP-001. getCurrentDevInfo can
		// still hide them for a given tab.
		if (!GlobalVariables.getInstance().getCurrentDeviceType().equalsIgnoreCase("BLP-001")) {
			Log.d(TAG, "current dev Type :" + GlobalVariables.getInstance().getCurrentDeviceType());
			ivMsgIcon.setVisibility(View.GONE);
			tvMsg.setVisibility(View.GONE);
		}
		refresh_history_layout.setOnRefreshListener(this);
		refresh_history_layout.setDirection(SwipyRefreshLayoutDirection.TOP);
	}

	private void getCurrentDevInfo() {
		Log.d(TAG, "getCurrentDevInfo");
		mUserBean = GlobalVariables.getInstance().getUserBean();
		mCurrentDevType = GlobalVariables.getInstance().getCurrentDeviceType();
		boolean isAllDevice = false;
		// Tab 0 uses the combined last-geo event list and never shows the message; isAllDevice is
		// passed on to the adapter.
		if (mCurrentTabPosition == 0) {
			mDevEventBeanList = mUserBean.getDevLastGeoListBean();
			tvMsg.setVisibility(View.GONE);
			ivMsgIcon.setVisibility(View.GONE);
			isAllDevice = true;
		} else {
			Log.d(TAG, "pos :" + mCurrentTabPosition);
			UserBean userBean = GlobalVariables.getInstance().getUserBean();
			ArrayList<DeviceInfo> arrayList = userBean.getDeviceInfoArrayList();
			// Tabs are offset by one from the device list, so tab 1 reads device 0 and tab 2 reads
			// device 1. With an empty device list nothing is picked, and mDevEventBeanList keeps
			// whatever it held before.
			if (arrayList.size() > 0) {
				DeviceInfo deviceInfo = arrayList.get(mCurrentTabPosition - 1);
				// The message applies only to devices in "care" mode. For other devices it is
				// hidden, but its text is still set below.
				if (!deviceInfo.getDeviceSettings().getDeviceMode().equals("care")) {
					tvMsg.setVisibility(View.GONE);
					ivMsgIcon.setVisibility(View.GONE);
				}
				mDevEventBeanList = arrayList.get(mCurrentTabPosition - 1).getHistoryDevEventList();
				String triggerTime = String.valueOf(deviceInfo.getDeviceSettings().getHomesafetyTriggerTime());
				// The trigger time is turned into a string and placed into homeSafetyMsg2; for
				// example, a trigger time of 30 fills the format slot with "30".
				tvMsg.setText(String.format(getString(R.string.homeSafetyMsg2), triggerTime));
			}
		}

		// A new adapter is built on every resume so the list shows the latest user data. If no
		// event list was found, the previous adapter stays on the list.
		if (mDevEventBeanList != null) {
			if (mHistoryInfoListAdapter != null) {
				mHistoryInfoListAdapter = null;
			}
			mHistoryInfoListAdapter = new HistoryInfoListAdapter(getContext(), mDevEventBeanList, isAllDevice);
			mListView.setAdapter(mHistoryInfoListAdapter);
			mListView.setOnItemClickListener(this);
			mListView.setOnScrollListener(this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes the same list that was handed to the adapter, so a row maps straight to
		// its event.
		if (mDevEventBeanList != null) {
			if (mDevEventBeanList.size() > 0) {
				EventBus.getDefault().post(new ChangeDevNameEvent(mDevEventBeanList.get(position).getDevName()));
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart ");
		super.onStart();
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause ");
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop ");
		super.onStop();
		// Only onCreateView sets the tab back from the arguments, so until then an onResume works
		// as tab 0.
		mCurrentTabPosition = 0;
	}

	public void onEventMainThread(CloudApiFinishEvent event) {
		Log.d(TAG, "CloudApiFinishEvent ");
		// Ends the spinner that onRefresh started.
		refresh_history_layout.setRefreshing(false);
	}
}
