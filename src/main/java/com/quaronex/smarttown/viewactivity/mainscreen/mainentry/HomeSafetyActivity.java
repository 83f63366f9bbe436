/*
 * Shows home-safety devices as a tab strip over a pager: an "all" tab first, then one tab per
 * device that passes the chosen mode filter, plus a header with name, battery and signal and a
 * picture for the selected device. onStart shows a loading dialog and requests the device list; a
 * CloudApiFinishEvent then either shows an alert whose OK button finishes the activity, or
 * rebuilds the lists in refreshList and reselects the current tab. Tab positions are one ahead of
 * indexes in mDeviceInfoList because position 0 is the "all" tab. currentSelectTab keeps both the
 * position and the device id so a selection survives a reload. Choosing a mode in the title dialog
 * replaces the filter and reloads, and pager fragments read this state through the
 * MapInteractionListener methods.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.mainentry;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.quaronex.smarttown.GlobalVariables;
import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.DeviceInfo;
import com.quaronex.smarttown.dataobject.DeviceTypeConstants;
import com.quaronex.smarttown.dataobject.GeofenceBean;
import com.quaronex.smarttown.dataobject.UserBean;
import com.quaronex.smarttown.dataobject.cache.CacheImpl;
import com.quaronex.smarttown.dataobject.cache.UserBeanManager;
import com.quaronex.smarttown.server.GetCloudImpl;
import com.quaronex.smarttown.server.databean.DevEventBean;
import com.quaronex.smarttown.util.ConstantValue;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.BaseActivity;
import com.quaronex.smarttown.viewactivity.adapter.DeviceModeAdapter;
import com.quaronex.smarttown.viewactivity.customactivity.locationactivity.HistoryViewPagerAdapterV2;
import com.quaronex.smarttown.viewactivity.customactivity.locationactivity.MapInteractionListener;
import com.quaronex.smarttown.util.Custom.CustomViewPager;
import com.quaronex.smarttown.viewactivity.cutsomview.slidingtab.SlidingTabLayout;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.geofence.MapSetting;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.other.SettingActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.valtano.OkhttpServiceManager;
import com.valtano.eventbus.ChangeDevNameEvent;
import com.valtano.eventbus.CloudApiFinishEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Serves data to the pager's fragments as their MapInteractionListener and handles row clicks in
 * the mode-selection dialog.
 */
public class HomeSafetyActivity extends BaseActivity implements MapInteractionListener,
        AdapterView.OnItemClickListener {

    /**
     * Intent extra key used both to receive the starting filter and to pass the current filter on
     * to SettingActivity.
     */
    public static final String DEVICE_MODE_FILTER = "DEVICE_MODE_FILTER";

    private final String TAG = getClass().getSimpleName();

    @InjectView(R.id.btn_title_left)
    Button btnTitleLeft;
    @InjectView(R.id.btn_title_right)
    Button btnTitleRight;
    @InjectView(R.id.btn_titlebar_title)
    Button btnTitlebarTitle;
    @InjectView(R.id.btnDropDown)
    ImageButton btnDropDown;
    @InjectView(R.id.historyLayout)
    LinearLayout historyLayout;
    @InjectView(R.id.tabLayout)
    RelativeLayout tabLayout;
    @InjectView(R.id.layout_title_bar)
    RelativeLayout layoutTitleBar;
    @InjectView(R.id.historyBar)
    RelativeLayout historyBar;
    @InjectView(R.id.ivBattery)
    ImageView ivBattery;
    @InjectView(R.id.tvBattery)
    TextView tvBattery;
    @InjectView(R.id.ivLoraSignal)
    ImageView ivLoraSignal;
    @InjectView(R.id.tvDevName)
    TextView tvDevName;
    @InjectView(R.id.ivBatteryBg)
    ImageView ivBatteryBg;
    @InjectView(R.id.layoutHomeSafetyMask)
    PercentRelativeLayout layoutHomeSafetyMask;
    @InjectView(R.id.ivHomeSafety)
    ImageView ivHomeSafety;

    private CustomViewPager mHistoryViewPager;

    /**
     * mDevIconList and mDevNameList are parallel tab lists whose index 0 is the "all" tab. The
     * pager adapter is given the mDevNameList object itself, so refreshList edits it in place
     * rather than replacing it.
     */
    private ArrayList<Integer> mDevIconList;
    private ArrayList<String> mDevNameList;
    /**
     * Devices left after filtering; tab position p greater than 0 maps to index p - 1. Fragments
     * receive this same list object through getDeviceInfoList.
     */
    private ArrayList<DeviceInfo> mDeviceInfoList;
    private ArrayList<DeviceTypeConstants.DeviceTypeItem> mDeviceTypeItems;
    /**
     * Last events, narrowed in refreshList to the devices currently in mDeviceInfoList.
     */
    private ArrayList<DevEventBean> mLastDevEventList;
    /**
     * Only the first element is read by filterList; "all" turns filtering off.
     */
    private ArrayList<String> mDeviceModeFilter;
    private HistoryViewPagerAdapterV2 mHistoryViewPagerAdapter;
    private Context mContext;
    private UserBean mUserBean;
    private UserBeanManager mUserBeanManager;

    /**
     * Type id highlighted in the mode dialog; it starts as "all", the first item.
     */
    private String selectTypeId;
    private Dialog mChangeModeDialog;
    private DeviceModeAdapter deviceModeAdapter;

    /**
     * Selection marker currently shown. It is used to hide the old marker and to tell a click on
     * the already-selected tab from a new one.
     */
    private ImageView mLastSelectedTab;
    private ImageView ivFirstTab;
    private SlidingTabLayout mSlidingTabLayout;
    private GetCloudImpl mGetCloudImpl;

    /**
     * Loading dialog. dismissProgress sets it to null, so each showProgress after a dismiss builds
     * a new one.
     */
    private Dialog mDialog;

    /**
     * Passed to the pager adapter as its detail-message type on every refresh.
     */
    private boolean mMapStatus = true;
    private boolean isDetailMsgType = true;
    /**
     * Device to focus on, taken from the launch extras. refreshList uses it once and then clears
     * it.
     */
    private String focusDeviceID;
    private MapSetting mMapSetting;
    private OkhttpServiceManager mOkhttpServiceManager = new OkhttpServiceManager(this);

    private CurrentSelectTab currentSelectTab = new CurrentSelectTab();
    /**
     * tabPos 0 always goes with an empty deviceID, meaning the "all" tab. set changes both values
     * together.
     */
    private class CurrentSelectTab {
        public int tabPos = 0;
        public String deviceID = "";

        public void set(int pos, String deviceID){
            this.tabPos = pos;
            this.deviceID = deviceID;
        }
    }

    /**
     * Picasso holds targets weakly, so keeping this one in a field keeps it reachable while a load
     * runs. Both the placeholder step and a failure show the default home picture.
     */
    private Target target = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            ivHomeSafety.setImageBitmap(bitmap);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            ivHomeSafety.setImageResource(R.drawable.pict_home);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            ivHomeSafety.setImageResource(R.drawable.pict_home);
        }
    };

    /**
     * Handles the picture download for the selected device. selectDeviceTab forwards a result only
     * while that device is still selected, so tabPos is at least 1 here.
     */
    private OkhttpServiceManager.OnResponseListener mOnResponseListener
            = new OkhttpServiceManager.OnResponseListener() {
        @Override
        public void handleAPICallback(int status, String errorCode, String exception) {
            if (status == ConstantValue.CallbackState.DOWNLOAD_PICT_SUCCESS.ordinal()) {
                Log.d(TAG, "DOWNLOAD_PICT_SUCCESS");
                // On success the new picture URL is read back from the stored picture bean rather
                // than taken from the callback arguments.
                String pictUrl = Utility.getPictBean(getApplicationContext()).getPictUrl();
                // Tab to device index, for example tab 2 maps to mDeviceInfoList index 1.
                DeviceInfo deviceInfo = mDeviceInfoList.get(currentSelectTab.tabPos -1);
                deviceInfo.setPictUrl(pictUrl);
                deviceInfo.setHasPict(true);

                // Clearing before setting replaces any picture already stored for this device id.
                Utility.clearPict(mContext, deviceInfo.getDeviceId());
                Utility.setPict(mContext, deviceInfo.getDeviceId(), pictUrl);

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The URL is read from the list again when the runnable runs, not captured
                        // earlier.
                        setPIRPict(mDeviceInfoList.get(currentSelectTab.tabPos -1).getPictUrl());
                    }
                });
            } else {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Any status other than success falls back to the default picture.
                        setPIRPict("");
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps_map);
        // Injection must come before initTitleBarView and initTabView, which use the bound views.
        ButterKnife.inject(this);

        mContext = this;
        mUserBeanManager = new UserBeanManager(this, new CacheImpl(this));
        mUserBean = GlobalVariables.getInstance().getUserBean();

        mDevIconList = new ArrayList<>();
        mDevNameList = new ArrayList<>();
        mDeviceInfoList = new ArrayList<>();
        mLastDevEventList = new ArrayList<>();

        // Optional launch extras: a device type that is stored globally, the mode filter, and a
        // device id to focus on.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("fcmDevType")) {
                GlobalVariables.getInstance().setCurrentDeviceType(getIntent().getExtras().getString("fcmDevType"));
            }
            mDeviceModeFilter = getIntent().getExtras().getStringArrayList(DEVICE_MODE_FILTER);
            focusDeviceID = getIntent().getExtras().getString("fcmDevId", "");
        }

        // A missing filter becomes an empty list, and an empty one becomes ["all"], so filterList
        // can always read element 0.
        mDeviceModeFilter = mDeviceModeFilter == null ?
                new ArrayList<String>() : mDeviceModeFilter;

        if (mDeviceModeFilter.size() == 0) {
            mDeviceModeFilter.add("all");
        }

        mMapSetting = new MapSetting();
        mMapSetting.setMapType("MAIN_PAGE");
        mMapSetting.setMainPageType("BLP-001");
        // Built before initTabView because that method gives this adapter to the pager.
        mHistoryViewPagerAdapter = new HistoryViewPagerAdapterV2(
                this, getSupportFragmentManager(), mDevNameList, "LIST_FRAGMENT", "MSG_FRAGMENT");

        Utility.setMapSetting(this, mMapSetting);
        Utility.setMapStatus(getApplicationContext(), isDetailMsgType);

        initTitleBarView();
        initTabView();

        // Dialog items are "all" followed by the HOME device types, so dialog row positions index
        // straight into mDeviceTypeItems.
        ArrayList<DeviceTypeConstants.DeviceTypeItem> typeItemArrayList
                = DeviceTypeConstants.createDeviceTypes(DeviceTypeConstants.ClassType.HOME);
        mDeviceTypeItems = new ArrayList<>();
        mDeviceTypeItems.add(new DeviceTypeConstants.DeviceTypeItem("all", R.string.allMode));
        for (DeviceTypeConstants.DeviceTypeItem typeItem : typeItemArrayList) {
            mDeviceTypeItems.add(typeItem);
        }

        deviceModeAdapter = new DeviceModeAdapter(this, mDeviceTypeItems);
        this.selectTypeId = mDeviceTypeItems.get(0).getTypeId();
    }

    /**
     * Each start of the activity reloads the device list behind the loading dialog.
     */
    @Override
    protected void onStart() {
        super.onStart();

        showProgress();
        getDevInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");
        btnDropDown.setVisibility(View.INVISIBLE);
        layoutHomeSafetyMask.setVisibility(View.VISIBLE);
        ivHomeSafety.setVisibility(View.VISIBLE);
        // The check stops a double registration, since onResume runs on every return to the
        // foreground but unregistering only happens in onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
        ivHomeSafety.setImageDrawable(null);
    }

    /**
     * When offline, the caller's progress dialog is closed here and no request is made. Otherwise
     * a new GetCloudImpl is built for each request and passed as the callback to getDeviceList.
     * The dialog is also closed in the CloudApiFinishEvent handler.
     */
    private void getDevInfo() {
        Log.d(TAG, "getDevInfo");
        if (!Utility.isInternetAvailable(mContext)) {
            dismissProgress();
            Utility.showAlertDialog(mContext, "",
                    getString(R.string.networkConnectionTimeout2),
                    getString(R.string.ok), null);
        } else {
            mGetCloudImpl = new GetCloudImpl(this, mOkhttpServiceManager, mUserBeanManager);
            mOkhttpServiceManager.getDeviceList(Utility.getClientToken(this), mGetCloudImpl);
        }
    }

    private void initTitleBarView() {
        btnTitlebarTitle.setText(R.string.menuHomeSafety);
        btnTitleLeft.setText(R.string.back);
        btnTitleLeft.setVisibility(View.VISIBLE);
        btnTitleRight.setText(R.string.setting);
        btnTitleRight.setVisibility(View.VISIBLE);
    }

    /**
     * The header starts in its "all devices" state, with battery and signal hidden until a device
     * tab is selected.
     */
    private void initTabView() {
        Log.d(TAG, "setTabView()");

        tvDevName.setText(R.string.allDevice);
        ivBatteryBg.setVisibility(View.INVISIBLE);
        ivBattery.setVisibility(View.INVISIBLE);
        tvBattery.setVisibility(View.INVISIBLE);
        ivLoraSignal.setVisibility(View.INVISIBLE);

        mHistoryViewPager = (CustomViewPager) findViewById(R.id.pager);
        mHistoryViewPager.setPagingEnabled(false);
        mHistoryViewPager.setAdapter(mHistoryViewPagerAdapter);

        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        mSlidingTabLayout.setDefaultIcon(R.drawable.ico_device_home);
        mSlidingTabLayout.setCustomTabView(R.layout.view_tab_item,
                R.id.textViewDownTitle, R.id.ivIcon);

        // At this point the strip has no device data, so tab 0 may not exist yet; the marker is
        // only set if it does.
        if (mSlidingTabLayout.getTabView(0) != null && currentSelectTab.tabPos == 0) {
            ivFirstTab = (ImageView) mSlidingTabLayout.getTabView(0).findViewById(R.id.ivIconSelect);
            ivFirstTab.setVisibility(View.VISIBLE);
            mLastSelectedTab = ivFirstTab;
        }

        mSlidingTabLayout.setDividerColors(Utility.getColorResId(this, R.color.transparent));

        mSlidingTabLayout.setOnTabClickListener(new SlidingTabLayout.onTabClickListener() {
            @Override
            public void onClickItem(int tabPosition, View view) {
                Log.d(TAG, "onClickItem");
                selectDeviceTab(tabPosition, view);
            }
        });
    }

    /**
     * refreshList has already marked the current tab. Clearing mLastSelectedTab makes
     * selectDeviceTab treat that tab as newly chosen, so the picture is loaded again after each
     * reload.
     */
    private void updateDeviceInfo() {
        refreshList();
        mLastSelectedTab = null;
        selectDeviceTab(currentSelectTab.tabPos, mSlidingTabLayout.getTabView(currentSelectTab.tabPos));
    }

    /**
     * Order matters. First filter the devices, then narrow the events to them and build the tab
     * lists. The current tab is then resolved: match the saved device id, fall back to "all" if
     * the index is invalid, and finally let a focus id override. Only after that are the tabs
     * rebuilt and the marker shown.
     */
    private void refreshList() {
        mUserBean = GlobalVariables.getInstance().getUserBean();
        if (mUserBean != null) {
            mDeviceInfoList.clear();
            mDeviceInfoList.addAll(filterList(mUserBean.getDeviceInfoArrayList()));

            if (mUserBean.getDevLastGeoListBean() != null) {
                mLastDevEventList.clear();
                mLastDevEventList.addAll(mUserBean.getDevLastGeoListBean());
            }
        }

        // filter event list
        ArrayList<DevEventBean> filterEvent = new ArrayList<>();
        // An event is kept once for each device whose id matches it, ignoring case. Events for
        // devices that were filtered out are dropped.
        for (DeviceInfo deviceInfo : mDeviceInfoList) {
            for (DevEventBean devEvent : mLastDevEventList) {
                if (devEvent.getDevId().equalsIgnoreCase(deviceInfo.getDeviceId())) {
                    filterEvent.add(devEvent);
                }
            }
        }
        mLastDevEventList.clear();
        mLastDevEventList.addAll(filterEvent);

        Log.d(TAG, "device size :" + mDeviceInfoList.size());
        mDevIconList.clear();
        mDevNameList.clear();

        // Putting "all" at index 0 is what places device i at tab i + 1.
        mDevIconList.add(R.drawable.ico_all_device_home);
        mDevNameList.add(getResources().getString(R.string.all));

        for (DeviceInfo deviceInfo : mDeviceInfoList) {
            mDevNameList.add(deviceInfo.getDeviceSettings().getDeviceName());
            mDevIconList.add(deviceInfo.getDefaultPict());
        }

        // Finds the saved device in the new list. If it is now at index 2 the tab becomes 3; if it
        // is not found, tabPos keeps its old value.
        for (int i = 0; i < mDeviceInfoList.size(); i++) {
            if (mDeviceInfoList.get(i).getDeviceId().equalsIgnoreCase(currentSelectTab.deviceID)) {
                currentSelectTab.set(i + 1, mDeviceInfoList.get(i).getDeviceId());
                break;
            }
        }

        // With an empty list, or a tabPos past the end, the selection resets to "all". For
        // example, tabPos 4 with two devices reads index 3 and throws. tabPos 0 reads index -1,
        // which also throws and resets to the same values.
        try {
            if (mDeviceInfoList.isEmpty() || mDeviceInfoList.get(currentSelectTab.tabPos - 1) == null) {
                currentSelectTab.set(0, "");
            }
        } catch (IndexOutOfBoundsException e) {
            currentSelectTab.set(0, "");
        }

        // A focus id from the launch extras overrides the saved selection, and only once because
        // it is cleared when found.
        for (int i = 0; i < mDeviceInfoList.size(); i++) {
            if (mDeviceInfoList.get(i).getDeviceId().equalsIgnoreCase(focusDeviceID)) {
                currentSelectTab.set(i + 1, mDeviceInfoList.get(i).getDeviceId());
                focusDeviceID = "";
                break;
            }
        }

        mSlidingTabLayout.setViewPager(mHistoryViewPager, mDevIconList, mDevNameList, mDeviceInfoList);
        if (mSlidingTabLayout.getTabView(currentSelectTab.tabPos) != null) {
            ivFirstTab = (ImageView) mSlidingTabLayout.getTabView(currentSelectTab.tabPos).findViewById(R.id.ivIconSelect);
            ivFirstTab.setVisibility(View.VISIBLE);
            mLastSelectedTab = ivFirstTab;
        }
        mHistoryViewPagerAdapter.setDetailMsgType(getMapStatus());
        mHistoryViewPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Copies the list and removes each device whose mode string does not contain the first filter
     * value, a case-sensitive substring test. Looping over the original while removing from the
     * copy keeps the loop's iterator valid. With "all" the loop breaks on its first pass and
     * returns the full copy; a null list gives an empty one.
     */
    private ArrayList<DeviceInfo> filterList(ArrayList<DeviceInfo> list) {
        if (list != null) {
            ArrayList<DeviceInfo> result = new ArrayList<>();
            result.addAll(list);
            for (DeviceInfo info : list) {
                String mode = info.getDeviceSettings().getDeviceMode();

                if (!mDeviceModeFilter.get(0).equalsIgnoreCase("all")) {
                    if (!mode.contains(mDeviceModeFilter.get(0))) {
                        result.remove(info);
                    }
                } else {

                    break;
                }
            }
            return result;
        }
        return new ArrayList<>();
    }

    /**
     * Records the selection first, so download callbacks and getCurrentTabPosition see the new
     * tab.
     */
    private void selectDeviceTab(int position, View selectTab) {
        currentSelectTab.set(position, position == 0 ? "" : mDeviceInfoList.get(position - 1).getDeviceId());

        ImageView ivIconSelect = (ImageView) selectTab.findViewById(R.id.ivIconSelect);
        // Marker swap and picture loading only run when a different tab is chosen; the header
        // below is refreshed every time.
        if (!ivIconSelect.equals(mLastSelectedTab)) {
            ivIconSelect.setVisibility(View.VISIBLE);
            if (mLastSelectedTab != null) {
                mLastSelectedTab.setVisibility(View.INVISIBLE);
            }
            mLastSelectedTab = ivIconSelect;

            if (position <= mDeviceInfoList.size()) {
                // Cancels pending Picasso loads tagged by setPIRPict, so an older device's picture
                // cannot land after this selection.
                Picasso.with(getApplicationContext()).cancelTag("loadPict");
                if (position != 0) {
                    Log.d(TAG, "PIR pict url : " + mDeviceInfoList.get(position - 1).getPictUrl());
                    final String pictDeviceId = mDeviceInfoList.get(position - 1).getDeviceId();
                    mOkhttpServiceManager.downloadPicture(pictDeviceId,
                            mDeviceInfoList.get(position - 1).getDeviceSettings().getAvatarFileName(),
                            new OkhttpServiceManager.OnResponseListener() {
                                @Override
                                public void handleAPICallback(final int status, final String errorCode,
                                                              final String exception) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The response can arrive after the user has switched
                                            // tabs. It is passed on only while its device is still
                                            // the selected one.
                                            if (pictDeviceId.equals(currentSelectTab.deviceID)) {
                                                mOnResponseListener.handleAPICallback(status, errorCode, exception);
                                            }
                                        }
                                    });
                                }
                            });
                } else {
                    setPIRPict("");
                }
            }
        }

        // The battery and signal strings of the device's last event must parse as doubles.
        // Position 0, or an empty list, shows the "all devices" header instead.
        if (position != 0 && mDeviceInfoList.size() > 0) {
            ivLoraSignal.setVisibility(View.VISIBLE);
            tvDevName.setText(mDeviceInfoList.get(position - 1).getDeviceSettings().getTrackerName());

            Pair<Integer, Integer> battery = Utility.getBatteryResourceID(Double.parseDouble(mDeviceInfoList.get(position - 1).getDevEventBean().getBattery()), 3.3, 2.1);
            ivBattery.setImageResource(battery.first);
            ivBattery.setVisibility(View.VISIBLE);
            tvBattery.setText(battery.second);
            tvBattery.setVisibility(View.VISIBLE);
            ivBatteryBg.setVisibility(View.VISIBLE);

            int resID = Utility.getSignalIcon(Double.parseDouble(mDeviceInfoList.get(position - 1).getDevEventBean().getSignal()));
            ivLoraSignal.setImageResource(resID);
        } else {
            ivBattery.setVisibility(View.INVISIBLE);
            tvBattery.setVisibility(View.INVISIBLE);
            ivBatteryBg.setVisibility(View.INVISIBLE);
            ivLoraSignal.setVisibility(View.INVISIBLE);

            tvBattery.setVisibility(View.INVISIBLE);
            tvDevName.setText(R.string.allDevice);
        }
    }

    @OnClick(R.id.btn_title_left)
    public void onClickLeftBtn() {
        onBackPressed();
    }

    /**
     * Passes the current mode filter on to the settings screen.
     */
    @OnClick(R.id.btn_title_right)
    public void onClickRightBtn() {
        startActivity(new Intent(this, SettingActivity.class)
                .putExtra(DEVICE_MODE_FILTER, mDeviceModeFilter));
    }

    @OnClick(R.id.btn_titlebar_title)
    public void onClickTitleBtn() {
        // A new dialog is built on every click, reusing the same adapter.
        mChangeModeDialog = new Dialog(this, R.style.devModeDialogStyle);
        mChangeModeDialog.setContentView(R.layout.view_change_device_mode);
        mChangeModeDialog.setCancelable(true);
        mChangeModeDialog.setCanceledOnTouchOutside(true);
        mChangeModeDialog.show();

        ListView deviceModeLV = (ListView) mChangeModeDialog.findViewById(R.id.list_change_mode);
        deviceModeLV.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        deviceModeLV.setOnItemClickListener(this);
        deviceModeLV.setAdapter(deviceModeAdapter);
        // Deferred with post so the highlight is applied after the list has been set up with its
        // adapter.
        deviceModeLV.post(new Runnable() {
            @Override
            public void run() {
                deviceModeAdapter.setSelectedItem(selectTypeId);
            }
        });

        Button cancelBtn = (Button) mChangeModeDialog.findViewById(R.id.btn_change_mode_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mChangeModeDialog != null && mChangeModeDialog.isShowing()) {
                    mChangeModeDialog.dismiss();
                }
            }
        });
    }

    /**
     * The row position indexes mDeviceTypeItems because the adapter was built from that list. The
     * filter is replaced with the single chosen type and the list reloads. currentSelectTab is
     * kept, so refreshList decides whether the old device is still present.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectTypeId = mDeviceTypeItems.get(position).getTypeId();
        deviceModeAdapter.setSelectedItem(selectTypeId);

        mDeviceModeFilter.clear();
        mDeviceModeFilter.add(selectTypeId);

        if (mChangeModeDialog != null && mChangeModeDialog.isShowing()) {
            mChangeModeDialog.dismiss();
        }
        showProgress();
        getDevInfo();
    }

    /**
     * Writes the in-memory user bean to the cache under the fixed type after leaving; a failure is
     * only printed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            mUserBeanManager.updateCache("BLP-001", mUserBean);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On failure the message carries the error code, plus network class and exception in debug
     * mode, and pressing OK finishes the activity. On success the tabs and header are rebuilt.
     */
    public void onEventMainThread(final CloudApiFinishEvent event) {
        Log.d(TAG, "CloudApiFinishEvent ");
        dismissProgress();
        if (event.isFail) {
            String dialogMsg = String.format(getString(R.string.networkConnectionTimeout),
                    event.errorCode);
            if (Utility.isIsDebugMode(this)) {
                dialogMsg += "\nNetwork Class : " + Utility.getNetworkClass(this) + "\n" + event.exception;
                Log.d(TAG, "Error Msg : " + dialogMsg);
            }

            Utility.showAlertDialog(mContext,
                    mContext.getString(R.string.warning), dialogMsg,
                    mContext.getString(R.string.ok), null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
        } else {
            updateDeviceInfo();
        }
    }


    /**
     * Created lazily as a non-cancellable dialog and only shown if it is not already showing.
     */
    private void showProgress() {

        if (mDialog == null) {
            mDialog = new Dialog(this, R.style.loadingDialogStyle);
            mDialog.setContentView(R.layout.view_loading_dialog);
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
        }
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    private void dismissProgress() {
        // Set to null after dismissing, so the next showProgress creates a fresh dialog.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * A null or empty URL shows the default picture. Otherwise loading is posted so the view has
     * been measured, and its width and height are used to resize. The "loadPict" tag lets
     * selectDeviceTab cancel the load.
     */
    private void setPIRPict(final String pictUrl) {
        if (pictUrl != null && !pictUrl.equals("")) {
            ivHomeSafety.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "w: " + ivHomeSafety.getWidth() + " ; h: " + ivHomeSafety.getHeight());

                    Picasso.with(getApplicationContext())
                            .load(pictUrl)
                            .centerCrop()
                            .resize(ivHomeSafety.getWidth(), ivHomeSafety.getHeight())
                            .placeholder(R.drawable.pict_home)
                            .tag("loadPict")
                            .into(target);
                }
            });
        } else {
            ivHomeSafety.setImageResource(R.drawable.pict_home);
        }
    }

    @Override
    public boolean getMapStatus() {
        return mMapStatus;
    }

    @Override
    public void setMapStatus(boolean staus) {
        mMapStatus = staus;
    }

    @Override
    public MapSetting getMapSetting() {
        return mMapSetting;
    }

    @Override
    public ArrayList<DeviceInfo> getDeviceInfoList() {
        return mDeviceInfoList;
    }

    @Override
    public GeofenceBean getGeofenceBean() {
        return Utility.getGeofenceBean(this);
    }

    @Override
    public String getDeviceType() {
        return "BLP-001";
    }

    @Override
    public Location getCurrentGpsLocation() {
        return Utility.getCurrentGpsLocation(this);
    }

    @Override
    public ArrayList<DevEventBean> getDevLastGeoListBean() {
        return mLastDevEventList;
    }

    /**
     * Reloads without showing the loading dialog; the event handler still rebuilds the tabs on
     * success.
     */
    @Override
    public void onRefreshList() {
        getDevInfo();
    }

    @Override
    public int getCurrentTabPosition() {
        // 0 means the "all" tab; any other value is a device index plus 1.
        return currentSelectTab.tabPos;
    }

    /**
     * Updates only the header text; tab titles keep the old name until the next refresh.
     */
    public void onEventMainThread(ChangeDevNameEvent event){
        Log.d(TAG, "ChangeDevNameEvent : " + event.devName);
        tvDevName.setText(event.devName);
    }
}
