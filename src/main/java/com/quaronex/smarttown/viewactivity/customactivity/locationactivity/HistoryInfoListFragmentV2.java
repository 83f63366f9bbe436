/*
 * Lists location-history events in a pull-to-refresh list. On each resume it asks the host
 * MapInteractionListener for the current tab: tab 0 lists every device's last event with device
 * names, and any other tab lists one device's history plus a warning banner when that device is in
 * "care" mode. Pulling down starts a refresh through the host, and a CloudApiFinishEvent received
 * over EventBus stops the spinner. Tapping a row posts a ChangeDevNameEvent. The EventBus
 * registration is made in onResume and released in onStop.
 */
package com.quaronex.smarttown.viewactivity.customactivity.locationactivity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.DeviceInfo;
import com.quaronex.smarttown.server.databean.DevEventBean;
import com.quaronex.smarttown.viewactivity.adapter.HistoryInfoListAdapter;
import com.quaronex.smarttown.viewactivity.fragment.BaseFragment;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.valtano.eventbus.ChangeDevNameEvent;
import com.valtano.eventbus.CloudApiFinishEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class HistoryInfoListFragmentV2 extends BaseFragment implements AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener, SwipyRefreshLayout.OnRefreshListener {

    private final String TAG = getClass().getSimpleName();
    private static final String TAB_POS = "TAB_POS";
    /**
     * Looked up with findViewById instead of being injected, so ButterKnife.reset does not clear
     * it.
     */
    private ListView mListView;
    private MapInteractionListener mActionListener = null;
    /**
     * The same list that is handed to the adapter. onItemClick indexes it by row position, so the
     * two must stay in step.
     */
    private ArrayList<DevEventBean> devEventBeanList;
    private HistoryInfoListAdapter mHistoryInfoListAdapter;
    @InjectView(R.id.warning_msg_layout)
    RelativeLayout warningMsgLayout;
    @InjectView(R.id.tvMsg)
    TextView tvMsg;
    @InjectView(R.id.refresh_history_layout)
    SwipyRefreshLayout refresh_history_layout;


    public HistoryInfoListFragmentV2() {
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof MapInteractionListener) {
            mActionListener = (MapInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActionListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    @Override
    public void onRefresh(final SwipyRefreshLayoutDirection direction) {
        Log.d(TAG, "direction" + direction.name());
        // Shows the spinner, which stays until onEventMainThread receives a CloudApiFinishEvent.
        refresh_history_layout.setRefreshing(true);
        mActionListener.onRefreshList();
    }

    public static HistoryInfoListFragmentV2 newInstance(int tabPosition) {
        HistoryInfoListFragmentV2 fragment = new HistoryInfoListFragmentV2();
        Bundle args = new Bundle();
        // Stores the tab under TAB_POS. getCurrentDevInfo, however, takes the current tab from the
        // listener.
        args.putInt(TAB_POS, tabPosition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history_info, container, false);
        mListView = (ListView) view.findViewById(R.id.list_gps_history);
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is rebuilt on every resume so the list reflects the host's current data.
        initView();
        getCurrentDevInfo();

        // Registration is guarded because greenrobot EventBus throws when the same subscriber
        // registers twice. onStop unregisters it.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    private void initView() {
        refresh_history_layout.setOnRefreshListener(this);
        refresh_history_layout.setDirection(SwipyRefreshLayoutDirection.TOP);
    }


    /**
     * devEventBeanList starts as the host's last-location list. It is replaced by device n-1's
     * history only when the lookup succeeds. For an out-of-range tab the IndexOutOfBoundsException
     * keeps the last-location list and switches device names on, as on tab 0.
     */
    private void getCurrentDevInfo() {
        boolean isShowDevName = false;
        Log.d(TAG, "getCurrentDevInfo");
        devEventBeanList = mActionListener.getDevLastGeoListBean();
        int mCurrentTabPosition = mActionListener.getCurrentTabPosition();
        if (mCurrentTabPosition == 0) {
            //allDevice
            isShowDevName = true;
            warningMsgLayout.setVisibility(View.GONE);
        } else {
            Log.d(TAG, "pos :" + mCurrentTabPosition);
            ArrayList<DeviceInfo> list = mActionListener.getDeviceInfoList();
            try {
                DeviceInfo deviceInfo = list.get(mCurrentTabPosition - 1);
                if (deviceInfo.getDeviceSettings().getDeviceMode().equals("care")) {
                    warningMsgLayout.setVisibility(View.VISIBLE);
                    // The home-safety trigger time is shown as text inside the homeSafetyMsg2
                    // format.
                    String triggerTime = String.valueOf(deviceInfo.getDeviceSettings().getHomesafetyTriggerTime());
                    tvMsg.setText(String.format(getString(R.string.homeSafetyMsg2), triggerTime));
                } else {
                    warningMsgLayout.setVisibility(View.GONE);
                }
                devEventBeanList = list.get(mCurrentTabPosition - 1).getHistoryDevEventList();
            } catch (IndexOutOfBoundsException e) {
                isShowDevName = true;
            }
        }
        // With a null list the previous adapter, if any, stays in place. Otherwise a fresh adapter
        // is bound along with the click and scroll listeners.
        if (devEventBeanList != null) {
            if (mHistoryInfoListAdapter != null) {
                mHistoryInfoListAdapter = null;
            }
            mHistoryInfoListAdapter = new HistoryInfoListAdapter(getContext(), devEventBeanList, isShowDevName);
            mListView.setAdapter(mHistoryInfoListAdapter);
            mListView.setOnItemClickListener(this);
            mListView.setOnScrollListener(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Posts the tapped event's device name so other EventBus subscribers can react to the
        // selection.
        if (devEventBeanList != null && devEventBeanList.size() > 0) {
            EventBus.getDefault().post(new ChangeDevNameEvent(devEventBeanList.get(position).getDevName()));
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
        // Pairs with the guarded registration in onResume.
        EventBus.getDefault().unregister(this);
    }

    /**
     * greenrobot EventBus calls this on the main thread because of its method name. It ends the
     * spinner started in onRefresh.
     */
    public void onEventMainThread(CloudApiFinishEvent event) {
        Log.d(TAG, "CloudApiFinishEvent ");
        refresh_history_layout.setRefreshing(false);
    }
}
