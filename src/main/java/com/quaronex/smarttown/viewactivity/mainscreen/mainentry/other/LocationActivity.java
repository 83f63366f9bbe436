/*
 * Shows one device type's screen: a map fragment, or a home picture for BLP-001, above a tab strip
 * whose tab 0 is "all devices" and whose tab n is device n-1 of mDeviceInfoList, with a history
 * panel below that can slide up or down. onCreate takes the device type from notification extras
 * or from GlobalVariables, and getDevInfo starts a network request. The CloudApiFinishEvent
 * handler then runs updateDeviceInfo and initTabView, and the next MapReadyEvent selects the
 * wanted tab. The flags isDropUpAction, isDetailMsgType and isNotify carry layout state between
 * the click handlers and the EventBus handlers, which run on the main thread.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.mainentry.other;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.quaronex.smarttown.GlobalVariables;
import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.DeviceInfo;
import com.quaronex.smarttown.dataobject.UserBean;
import com.quaronex.smarttown.dataobject.cache.CacheImpl;
import com.quaronex.smarttown.dataobject.cache.UserBeanManager;
import com.quaronex.smarttown.server.GetCloudImpl;
import com.quaronex.smarttown.server.GetTownDataImpl;
import com.quaronex.smarttown.util.ConstantValue;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.BaseActivity;
import com.quaronex.smarttown.viewactivity.adapter.HistoryViewPagerAdapter;
import com.quaronex.smarttown.util.Custom.CustomViewPager;
import com.quaronex.smarttown.viewactivity.cutsomview.slidingtab.SlidingTabLayout;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.geofence.MapSetting;
import com.quaronex.smarttown.viewactivity.map.GpsMapFragmentV2;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.valtano.OkhttpServiceManager;
import com.valtano.eventbus.ChangeDataEvent;
import com.valtano.eventbus.ChangeDevNameEvent;
import com.valtano.eventbus.CloudApiFinishEvent;
import com.valtano.eventbus.DropDownUpEvent;
import com.valtano.eventbus.MapReadyEvent;
import com.valtano.eventbus.SettingMarkerEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class LocationActivity extends BaseActivity {
    private final String TAG = getClass().getSimpleName();

    /**
     * Intent extra key under which a caller can pass a string list; onCreate reads it into
     * mDeviceModeFilter.
     */
    public static final String DEVICE_MODE_FILTER = "DEVICE_MODE_FILTER";

    /**
     * Device type code set in onCreate. It selects the request in getDevInfo, the layout in
     * updateDeviceInfo and the battery voltage range for a tab.
     */
    private String mCurrentDevType = "";
    private ArrayList<String> mDeviceModeFilter = new ArrayList<>();

    @InjectView(R.id.historyLayout)
    LinearLayout historyLayout;
    @InjectView(R.id.tabLayout)
    RelativeLayout tabLayout;
    @InjectView(R.id.historyBar)
    RelativeLayout historyBar;
    @InjectView(R.id.layout_title_bar)
    RelativeLayout layoutTitleBar;

    @InjectView(R.id.btnDropDown)
    ImageButton btnDropDown;
    @InjectView(R.id.btnGeofence)
    ImageButton btnGeofence;
    @InjectView(R.id.btn_title_left)
    Button btnTitleLeft;
    @InjectView(R.id.btn_title_right)
    Button btnTitleRight;
    @InjectView(R.id.txt_titlebar)
    TextView txtTitlebar;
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
    private HistoryViewPagerAdapter mHistoryViewPagerAdapter;

    private Context mContext;
    private UserBean mUserBean;
    private ArrayList<DeviceInfo> mDeviceInfoList;
    private ArrayList<Integer> mDevIconList = new ArrayList<>();
    private ArrayList<String> mDevNameList = new ArrayList<>();
    /**
     * True after dropDownHisotyView has run, either from the drop-down button or from tab 0 while
     * isDetailMsgType is false. It is posted in DropDownUpEvent so the map can follow.
     */
    private boolean isDropUpAction = false;
    /**
     * True in the normal layout and false after a ChangeDataEvent switches to the marker layout;
     * every change is also saved through Utility.setMapStatus.
     */
    private boolean isDetailMsgType = true;
    private SlidingTabLayout mSlidingTabLayout;

    private MapSetting mMapSetting;
    private String mDetailMsgType, mSingleMsgType;
    /**
     * Set once device data is ready, so that the next MapReadyEvent selects mCurrentTabPos; that
     * handler clears it again, so the selection happens once per load.
     */
    private boolean isNotify = false;

    private OkhttpServiceManager mOkhttpServiceManager = new OkhttpServiceManager(this);
    private GetCloudImpl mGetCloudImpl;
    private GetTownDataImpl mGetTownDataImpl;

    private Dialog mDialog;

    /**
     * Selected tab: 0 means all devices, and n means mDeviceInfoList entry n-1.
     */
    private int mCurrentTabPos = 0;
    /**
     * Selection marker image of the selected tab. It is hidden when another tab is picked, so only
     * one marker shows at a time.
     */
    private ImageView mLastSelectedTab, ivFirstTab;

    private UserBeanManager mUserBeanManager;

    /**
     * Gid of the device from the fcmDevId extra. When it is not empty, loading finishes on that
     * device's tab (see getListIndexByGid). It is cleared after MapReadyEvent so later reloads
     * open on the tab already chosen.
     */
    private String deviceId = "";

    /**
     * Kept in a field because Picasso holds targets only weakly, and a local Target could be
     * collected before the image arrives. The home picture is shown while loading and on failure.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps_map);
        // Must follow setContentView, because the injector looks the views up in the layout just
        // set.
        ButterKnife.inject(this);

        Log.d(TAG, "onCreate");

        CacheImpl cacheImpl = new CacheImpl(this);
        mUserBeanManager = new UserBeanManager(this, cacheImpl);


        if (getIntent().getExtras() != null) {
            deviceId = getIntent().getExtras().getString("fcmDevId", "");
            mCurrentDevType = getIntent().getExtras().getString("fcmDevType", "");
            // getStringArrayList returns null when the key is absent, hence the fallback to an
            // empty list below.
            mDeviceModeFilter = getIntent().getExtras().getStringArrayList(DEVICE_MODE_FILTER);

            if (mDeviceModeFilter == null) {
                mDeviceModeFilter = new ArrayList<>();
            }
        }

        // Both extras present means a notification launch, which also becomes the global current
        // type. Otherwise the type comes from GlobalVariables and that type's cached user data is
        // loaded.
        if (!deviceId.isEmpty() && !mCurrentDevType.isEmpty()) {
            GlobalVariables.getInstance().setCurrentDeviceType(mCurrentDevType);
        } else {
            mCurrentDevType = GlobalVariables.getInstance().getCurrentDeviceType();
            mUserBeanManager.getCache(mContext, mCurrentDevType);
        }

        // initView creates the lists and mMapSetting that later steps fill and use, so it runs
        // before the request that leads to updateDeviceInfo.
        initView();
        getDevInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // onResume runs on every return to the screen, and greenrobot EventBus throws if the same
        // subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);


        // mUserBean is set only in setTabImage, so it is non-null only after data was loaded once.
        // In that case the screen is rebuilt on return, for example from SettingActivity, and
        // isNotify lets the next MapReadyEvent reselect the tab.
        if (mUserBean != null) {
            Log.d(TAG, "update UI");
            updateDeviceInfo();
            initTabView();
            isNotify = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Paired with the register in onResume, so events still arrive while the activity is
        // stopped. Clearing the image drops the view's reference to the loaded bitmap.
        EventBus.getDefault().unregister(this);
        ivHomeSafety.setImageDrawable(null);
    }

    /**
     * Shows the loading dialog and starts the request for the current type; the
     * CloudApiFinishEvent handler dismisses the dialog. BLT-001 and BLP-001 use the device-list
     * call with the client token, while BLA-001, BLA-002 and BLW-001 use the user-info call. Any
     * other type sends no request.
     */
    private void getDevInfo() {
        Log.d(TAG, "getDevInfo");
        showProgress();

        if (mCurrentDevType != null) {
            switch (mCurrentDevType) {
                case "BLT-001":
                case "BLP-001":
                    Log.d(TAG, "getDevInfo 1");
                    mGetCloudImpl = new GetCloudImpl(this, mOkhttpServiceManager, mUserBeanManager);
                    mOkhttpServiceManager.getDeviceList(Utility.getClientToken(this), mGetCloudImpl);
                    break;
                case "BLA-001":
                case "BLA-002":
                case "BLW-001":
                    Log.d(TAG, "getDevInfo 2");
                    mGetTownDataImpl = new GetTownDataImpl(this, mOkhttpServiceManager, mUserBeanManager);
                    mOkhttpServiceManager.getUserInfo(mGetTownDataImpl);
                    break;
            }
        }
    }

    /**
     * Sets the per-type map fragment, title, message fragment names for the history pager, and tab
     * icons. BLP-001 shows the home picture instead of a map and hides the drop-down button. The
     * default branch changes nothing, and then mUserBean stays unset because setTabImage is not
     * called.
     */
    private void updateDeviceInfo() {
        Log.d(TAG, "getCurrentDeviceType : " + mCurrentDevType);
        switch (mCurrentDevType) {
            case "BLT-001":
                setFragment(R.id.mapFrameLayout, GpsMapFragmentV2.newInstance(mMapSetting));
                txtTitlebar.setText(R.string.menuTracker);
                mDetailMsgType = "LIST_FRAGMENT";
                mSingleMsgType = "MSG_FRAGMENT";
                setTabImage(R.drawable.ico_all_device_tracker);
                break;
            case "BLA-001":
            case "BLA-002":
                setFragment(R.id.mapFrameLayout, GpsMapFragmentV2.newInstance(mMapSetting));
                txtTitlebar.setText(R.string.menuSecure);
                mDetailMsgType = "CHART_FRAGMENT";
                mSingleMsgType = "MSG_FRAGMENT";
                setTabImage(R.drawable.ico_all_device_community);
                break;
            case "BLP-001":
                txtTitlebar.setText(R.string.menuHomeSafety);
                btnDropDown.setVisibility(View.INVISIBLE);
                layoutHomeSafetyMask.setVisibility(View.VISIBLE);
                ivHomeSafety.setVisibility(View.VISIBLE);
                mDetailMsgType = "LIST_FRAGMENT";
                mSingleMsgType = "MSG_FRAGMENT";
                setTabImage(R.drawable.ico_all_device_home);

                setPIRPict("");
                break;
            case "BLW-001":
                setFragment(R.id.mapFrameLayout, GpsMapFragmentV2.newInstance(mMapSetting));
                txtTitlebar.setText(R.string.menuFloodingAlert);
                mDetailMsgType = "LIST_FRAGMENT";
                mSingleMsgType = "MSG_FRAGMENT";
                setTabImage(R.drawable.ico_all_device_flooding);
                break;
            default:
                break;
        }
    }

    private void initView() {
        Log.d(TAG, "initView()");
        // mContext is assigned here, so code before this call sees it as null.
        mContext = this;

        mMapSetting = new MapSetting();
        mMapSetting.setMapType("MAIN_PAGE");
        mMapSetting.setMainPageType(GlobalVariables.getInstance().getCurrentDeviceType());
        Utility.setMapSetting(this, mMapSetting);

        btnTitleLeft.setText(R.string.back);
        btnTitleLeft.setVisibility(View.VISIBLE);
        btnTitleRight.setText(R.string.setting);
        btnTitleRight.setVisibility(View.VISIBLE);

        // Passing false posts no events, because the activity has not registered with EventBus
        // until onResume.
        dropUpHisotyView(false);
        isDropUpAction = false;
        isDetailMsgType = true;
        Utility.setMapStatus(getApplicationContext(), isDetailMsgType);
        mDevIconList = new ArrayList<>();
        mDevNameList = new ArrayList<>();
        mDeviceInfoList = new ArrayList<>();
    }

    /**
     * Builds the history pager and tab strip from the lists filled by setTabImage, so it must
     * follow updateDeviceInfo. Paging is disabled, so pages change only through tab clicks or
     * setCurrentItem.
     */
    private void initTabView() {
        Log.d(TAG, "setTabView()");
        tvDevName.setText(R.string.allDevice);
        ivBatteryBg.setVisibility(View.INVISIBLE);
        ivBattery.setVisibility(View.INVISIBLE);
        tvBattery.setVisibility(View.INVISIBLE);
        ivLoraSignal.setVisibility(View.INVISIBLE);

        mHistoryViewPagerAdapter = new HistoryViewPagerAdapter(this, getSupportFragmentManager(),
                mDevNameList, mDetailMsgType, mSingleMsgType);

        mHistoryViewPager = (CustomViewPager) findViewById(R.id.pager);
        mHistoryViewPager.setPagingEnabled(false);
        mHistoryViewPager.setAdapter(mHistoryViewPagerAdapter);

        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        mSlidingTabLayout.setCustomTabView(R.layout.view_tab_item, R.id.textViewDownTitle, R.id.ivIcon);
        mSlidingTabLayout.setViewPager(mHistoryViewPager, mDevIconList, mDevNameList);

        // Marks tab 0 as selected when it exists and makes it the tab whose marker the click
        // listener hides next.
        if (mSlidingTabLayout.getTabView(0) != null) {
            ivFirstTab = (ImageView) mSlidingTabLayout.getTabView(0).findViewById(R.id.ivIconSelect);
            ivFirstTab.setVisibility(View.VISIBLE);
            mLastSelectedTab = ivFirstTab;
        }

        mSlidingTabLayout.setDividerColors(Utility.getColorResId(this, R.color.transparent));

        mSlidingTabLayout.setOnTabClickListener(new SlidingTabLayout.onTabClickListener() {
            @Override
            public void onClickItem(int tabPosition, View view) {
                Log.d(TAG, "onClickItem");

                mCurrentTabPos = tabPosition;
                ImageView ivIconSelect = (ImageView) view.findViewById(R.id.ivIconSelect);

                // Reacts only when the selection changes; clicking the already selected tab skips
                // the marker and picture work below.
                if (!ivIconSelect.equals(mLastSelectedTab)) {
                    ivIconSelect.setVisibility(View.VISIBLE);
                    mLastSelectedTab.setVisibility(View.INVISIBLE);
                    mLastSelectedTab = ivIconSelect;

                    // Tab 0 is "all", so valid tabs run from 0 to size. For example, with 3
                    // devices the tabs are 0 to 3.
                    if (tabPosition <= mDeviceInfoList.size()) { // check current last device index
                        // Map types tell the map which marker to show. BLP-001 first cancels
                        // pending loads tagged loadPict, so an older device's picture cannot
                        // replace the new one.
                        if (!mCurrentDevType.equalsIgnoreCase("BLP-001"))
                            EventBus.getDefault().post(new SettingMarkerEvent(tabPosition));
                        else {
                            Picasso.with(getApplicationContext()).cancelTag("loadPict");

                            if (tabPosition != 0) {
                                Log.d(TAG, "PIR pict url : " + mDeviceInfoList.get(tabPosition - 1).getPictUrl());
                                // Requests the picture of device tabPosition - 1 by its id and
                                // avatar file name; pictListener records that device for
                                // mOnResponseListener.
                                mOkhttpServiceManager.downloadPicture(mDeviceInfoList.get(tabPosition - 1).getDeviceId(),
                                        mDeviceInfoList.get(tabPosition - 1).getDeviceSettings().getAvatarFileName(),
                                        pictListener(mDeviceInfoList.get(tabPosition - 1)));
                            } else {
                                setPIRPict("");
                            }

                        }
                    }
                }

                // A device tab shows that device's name, battery and signal, both parsed from
                // strings. Tab 0 or an empty list hides them and shows the "all devices" text.
                if (tabPosition != 0 && mDeviceInfoList.size() > 0) { // current pos is a device tab && device count > 0
                    ivLoraSignal.setVisibility(View.VISIBLE);
                    tvDevName.setText(mDeviceInfoList.get(tabPosition - 1).getDeviceSettings().getTrackerName());
                    double batteryValue = Double.parseDouble(mDeviceInfoList.get(tabPosition - 1).getDevEventBean().getBattery());

                    // Voltage range per type: BLT-001 uses 4.15 to 3.48 V, BLP-001 uses 3.3 to 2.1
                    // V, and the others use 4.15 to 3.25 V.
                    if (mCurrentDevType.equalsIgnoreCase("BLT-001"))
                        updateBattery(batteryValue, 4.15, 3.48);
                    else if (mCurrentDevType.equalsIgnoreCase("BLP-001")) // PIR
                        updateBattery(batteryValue, 3.3, 2.1);
                    else
                        updateBattery(batteryValue, 4.15, 3.25);

                    ivBattery.setVisibility(View.VISIBLE);
                    tvBattery.setVisibility(View.VISIBLE);
                    ivBatteryBg.setVisibility(View.VISIBLE);
                    updateSignal(Double.parseDouble(mDeviceInfoList.get(tabPosition - 1).getDevEventBean().getSignal()));
                } else { // current pos is all device tab
                    ivBattery.setVisibility(View.INVISIBLE);
                    tvBattery.setVisibility(View.INVISIBLE);
                    ivBatteryBg.setVisibility(View.INVISIBLE);
                    ivLoraSignal.setVisibility(View.INVISIBLE);
                    tvBattery.setVisibility(View.INVISIBLE);
                    tvDevName.setText(R.string.allDevice);
                }

                // While in the marker layout, tab 0 drops the history panel down, and device tabs
                // hide the signal icon.
                if (!isDetailMsgType) {
                    if (tabPosition == 0) {
                        isDropUpAction = true;
                        dropDownHisotyView();
                    } else {
                        ivLoraSignal.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    private void setFragment(int id, Fragment fragment) {
        Log.d(TAG, "setFragment()");
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        fragmentTransaction.replace(id, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Reads the user bean from GlobalVariables and rebuilds the tab lists. Index 0 holds the given
     * "all" icon and text, and each device then follows in mDeviceInfoList order, which keeps tab
     * n matched to device n-1.
     */
    private void setTabImage(Integer allIcon) {
        Log.d(TAG, "setTabImage");

        mUserBean = GlobalVariables.getInstance().getUserBean();
        Log.d(TAG, "user bean is null ?" + (mUserBean == null));

        mDeviceInfoList = mUserBean.getDeviceInfoArrayList();
        Log.d(TAG, "device size :" + mDeviceInfoList.size());

        // Clearing first keeps repeated calls, such as from onResume, from adding the tabs twice.
        if (mDevIconList.size() != 0 || mDevNameList.size() != 0) {
            mDevIconList.clear();
            mDevNameList.clear();
        }

        mDevIconList.add(allIcon);
        mDevNameList.add(getResources().getString(R.string.all));

        for (DeviceInfo deviceInfo : mDeviceInfoList) {
            mDevNameList.add(deviceInfo.getDeviceSettings().getDeviceName());
            mDevIconList.add(deviceInfo.getDefaultPict());
        }
    }

    /**
     * Marker layout for tab tabPos, which must be 1 or more because it reads device tabPos - 1. It
     * moves the button and history panel down by two bar heights minus 20 px, sets the map to
     * main_map_h_2 and moves the pager to that tab.
     */
    private void clickMarker(int tabPos) {
        btnDropDown.setBackgroundResource(R.drawable.btn_dropdown_selector);
        btnDropDown.animate().translationY(historyBar.getHeight() + historyBar.getHeight() - 20);
        historyLayout.animate().translationY(historyBar.getHeight() + historyBar.getHeight() - 20);
        tabLayout.setBackgroundColor(getResources().getColor(R.color.white));
        onMapViewChanged((int) getResources().getDimension(R.dimen.main_map_h_2));
        ivLoraSignal.setVisibility(View.INVISIBLE);

        double batteryValue = Double.parseDouble(mDeviceInfoList.get(tabPos - 1).getDevEventBean().getBattery());
        if (mCurrentDevType.equalsIgnoreCase("BLT-001"))
            updateBattery(batteryValue, 4.15, 3.48);
        else
            updateBattery(batteryValue, 4.15, 3.25);

        mHistoryViewPager.getAdapter().notifyDataSetChanged();
        mHistoryViewPager.setCurrentItem(tabPos);
    }

    /**
     * Restores the default layout: no translation, map at main_map_h, title bar shown and geofence
     * button hidden. With isEventBusReady true, it also posts the panel state and the selected
     * tab.
     */
    private void dropUpHisotyView(boolean isEventBusReady) {
        btnDropDown.setBackgroundResource(R.drawable.btn_dropdown_selector);
        btnDropDown.animate().translationY(0);
        historyLayout.animate().translationY(0);
        tabLayout.setBackgroundColor(getResources().getColor(R.color.white));
        btnGeofence.setVisibility(View.INVISIBLE);
        layoutTitleBar.setVisibility(View.VISIBLE);

        if (mCurrentTabPos != 0)
            ivLoraSignal.setVisibility(View.VISIBLE);

        onMapViewChanged((int) getResources().getDimension(R.dimen.main_map_h));
        Log.d(TAG, "Event Bus Status : " + isEventBusReady);
        if (isEventBusReady) {
            EventBus.getDefault().post(new DropDownUpEvent(isDropUpAction));
            EventBus.getDefault().post(new SettingMarkerEvent(mCurrentTabPos));
        }
    }

    /**
     * Slides the history panel down by its own height minus 20 px, leaving a strip visible, and
     * hides the title bar. A height of -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the map fills
     * its parent. Only BLT-001 shows the geofence button.
     */
    private void dropDownHisotyView() {
        btnDropDown.setBackgroundResource(R.drawable.btn_dropup);
        btnDropDown.animate().translationY(historyLayout.getHeight() - historyBar.getHeight() - historyBar.getHeight() - historyBar.getHeight());
        historyLayout.animate().translationY(historyLayout.getHeight() - 20);
        tabLayout.setBackgroundColor(getResources().getColor(R.color.transparent));

        if (mCurrentDevType.equals("BLT-001"))
            btnGeofence.setVisibility(View.VISIBLE);

        layoutTitleBar.setVisibility(View.INVISIBLE);
        onMapViewChanged(-1);
    }

    /**
     * Toggles between the default and dropped-down layouts. Returning to the default also restores
     * the detail message mode and refreshes the pager. Both branches then post the new state and
     * the current tab.
     */
    @OnClick(R.id.btnDropDown)
    public void onClickDropDowntBtn(View v) {
        if (isDropUpAction) {
            isDropUpAction = false;
            isDetailMsgType = true;
            Utility.setMapStatus(getApplicationContext(), isDetailMsgType);
            mHistoryViewPager.getAdapter().notifyDataSetChanged();
            dropUpHisotyView(false);
        } else {
            isDropUpAction = true;
            dropDownHisotyView();
        }

        EventBus.getDefault().post(new DropDownUpEvent(isDropUpAction));
        EventBus.getDefault().post(new SettingMarkerEvent(mCurrentTabPos));
    }

    @OnClick(R.id.btnGeofence)
    public void onClickGeofenceBtn() {
        startActivity(new Intent(this, GeoListActivity.class));
    }

    @OnClick(R.id.btn_title_left)
    public void onClickLeftBtn() {
        onBackPressed();
    }

    @OnClick(R.id.btn_title_right)
    public void onClickRightBtn() {
        startActivity(new Intent(this, SettingActivity.class));
    }


    /**
     * The title-bar back button also ends up here. The user bean is written to the cache for the
     * current type, and a failure there is only printed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        try {
            mUserBeanManager.updateCache(mCurrentDevType, mUserBean);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param batteryPower Current power
     * @param maxValue     Full power
     * @param minValue     Min power
     */
    private void updateBattery(double batteryPower, double maxValue, double minValue) {
        Utility.getBatteryPercent(batteryPower, maxValue, minValue);
        double avgValue = (maxValue - minValue) / 3;
        double quarterValue = (maxValue - minValue) / 4;
        double midValue = minValue + avgValue * 2;

        Log.d(TAG, "batteryPower : " + batteryPower +
                ", quarterValue : " + quarterValue +
                ", midValue : " + midValue);

        if (batteryPower >= maxValue) { // full power
            ivBattery.setImageResource(R.drawable.ico_battery_full);
            tvBattery.setText(R.string.batteryPercent100);
        } else if (batteryPower >= minValue + quarterValue * 3 && batteryPower < maxValue) { // 3/4 power
            ivBattery.setImageResource(R.drawable.ico_battery_75);
            tvBattery.setText(R.string.batteryPercent75);
        } else if (batteryPower >= minValue + quarterValue * 2 && batteryPower < minValue + quarterValue * 3) {
            ivBattery.setImageResource(R.drawable.ico_battery_50);
            tvBattery.setText(R.string.batteryPercent50);
        } else if (batteryPower >= minValue + quarterValue && batteryPower < minValue + quarterValue * 2) {
            ivBattery.setImageResource(R.drawable.ico_battery_25);
            tvBattery.setText(R.string.batteryPercent25);
        } else {
            ivBattery.setImageResource(R.drawable.ico_battery_bg);
            tvBattery.setText(R.string.batteryPercent0);
        }
    }

    /**
     * Maps an RSSI-like value to five bars, with 0 treated as the weakest. For example, -120 falls
     * in -125 to -115 and gets bar 3. A value matching no branch, such as NaN, leaves the icon
     * unchanged.
     */
    private void updateSignal(Double signalValue) {

        if (signalValue == 0) {
            ivLoraSignal.setImageResource(R.drawable.ico_lora_signal_1);
        } else if (signalValue < -130) {
            ivLoraSignal.setImageResource(R.drawable.ico_lora_signal_1);
        } else if (signalValue >= -130 && signalValue < -125) {
            ivLoraSignal.setImageResource(R.drawable.ico_lora_signal_2);
        } else if (signalValue >= -125 && signalValue < -115) {
            ivLoraSignal.setImageResource(R.drawable.ico_lora_signal_3);
        } else if (signalValue >= -115 && signalValue < -100) {
            ivLoraSignal.setImageResource(R.drawable.ico_lora_signal_4);
        } else if (signalValue >= -100) {
            ivLoraSignal.setImageResource(R.drawable.ico_lora_signal_5);
        }
    }

    /**
     * Sets the map container's layout height in pixels, where -1 means match parent. The logged
     * height is the one from before the change.
     */
    private void onMapViewChanged(int height) {
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.mapFrameLayout);

        ViewGroup.LayoutParams params = frameLayout.getLayoutParams();

        Log.d(TAG, "onMapViewChanged height: " + frameLayout.getHeight());
        params.height = height;
        frameLayout.setLayoutParams(params);
    }

    /**
     * On failure, shows the error code, plus the network class and exception in debug mode;
     * pressing OK finishes the activity. On success, builds the screen and, for a notification
     * launch, finds the device's tab. BLP-001 selects that tab directly, while other types are
     * selected in the MapReadyEvent handler through isNotify.
     */
    public void onEventMainThread(CloudApiFinishEvent event) {
        Log.d(TAG, "CloudApiFinishEvent ");
        if (mDialog != null) {
            dismissProgress();
        }

        if (event.isFail) {
            String dialogMsg = String.format(getString(R.string.networkConnectionTimeout), event.errorCode);

            if (Utility.isIsDebugMode(this)) {
                dialogMsg += "\nNetwork Class : " + Utility.getNetworkClass(this) + "\n" + event.exception;
                Log.d(TAG, "Error Msg : " + dialogMsg);
            }

            Utility.showAlertDialog(mContext, mContext.getString(R.string.warning),
                    dialogMsg, mContext.getString(R.string.ok), null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
        } else {
            updateDeviceInfo();
            initTabView();

            if (!deviceId.equalsIgnoreCase("")) {
                mCurrentTabPos = getListIndexByGid();
                isNotify = true;
                if (mCurrentDevType.equalsIgnoreCase("BLP-001"))
                    mSlidingTabLayout.setSelection(mCurrentTabPos);

            } else {
                isNotify = true;
            }
        }
    }

    /**
     * Switches to the marker layout for event.pos, and clears isDropUpAction so the next drop-down
     * press drops down.
     */
    public void onEventMainThread(ChangeDataEvent event) {
        Log.d(TAG, "ChangeDataEvent : " + event.pos);
        isDetailMsgType = false;
        isDropUpAction = false;
        Utility.setMapStatus(getApplicationContext(), isDetailMsgType);
        clickMarker(event.pos);
    }

    public void onEventMainThread(MapReadyEvent event) {
        if (isNotify) {
            Log.d(TAG, "MapReadyEvent");
            // A tab past the last device falls back to tab 0.
            if (mCurrentTabPos <= mDeviceInfoList.size()) {
                mSlidingTabLayout.setSelection(mCurrentTabPos);
            } else {
                mSlidingTabLayout.setSelection(0);
            }

            isNotify = false;
            deviceId = "";
        }
    }

    public void onEventMainThread(ChangeDevNameEvent event) {
        Log.d(TAG, "ChangeDevNameEvent : " + event.devName);
        tvDevName.setText(event.devName);
    }

    /**
     * Creates and shows a non-cancelable dialog only when none exists. dismissProgress sets the
     * field back to null, so the next call builds a new one.
     */
    private void showProgress() {
        if (mDialog == null) {
            mDialog = new Dialog(this, R.style.loadingDialogStyle);
            mDialog.setContentView(R.layout.view_loading_dialog);
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
            if (!mDialog.isShowing())
                mDialog.show();
        }
    }

    private void dismissProgress() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Returns the tab index of the first device whose gid matches deviceId, ignoring case, and 0
     * when none matches. For example, a match at list index 2 gives tab 3.
     */
    private int getListIndexByGid() {
        if (mDeviceInfoList != null && mDeviceInfoList.size() > 0) {
            for (int i = 0; i < mDeviceInfoList.size(); i++) {
                if (mDeviceInfoList.get(i).getGid().equalsIgnoreCase(deviceId)) {
                    Log.d(TAG, "deviceId : " + deviceId + " ; index : " + i);
                    return i + 1;
                }
            }
        }

        return 0;
    }

    /**
     * A null or empty URL shows the default home picture. Otherwise the load is posted to the
     * view's queue so its width and height are measured before the resize and centerCrop. The
     * loadPict tag lets the tab listener cancel the load.
     */
    private void setPIRPict(final String pictUrl) {

        if (pictUrl != null && !pictUrl.equals("")) {
            ivHomeSafety.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "w: " + ivHomeSafety.getWidth() + " ; h: " + ivHomeSafety.getHeight());
                    Picasso.with(getApplicationContext())
                            .load(pictUrl).centerCrop()
                            .resize(ivHomeSafety.getWidth(), ivHomeSafety.getHeight())
                            .noPlaceholder()
                            .tag("loadPict")
                            .into(target);
                }
            });

        } else {
            ivHomeSafety.setImageResource(R.drawable.pict_home);
        }
    }

    /**
     * Device of the most recent picture callback, handed from pictListener to mOnResponseListener.
     */
    private DeviceInfo mPictDeviceInfo;

    /**
     * Wraps the shared listener so the callback knows which device the download was for.
     */
    private OkhttpServiceManager.OnResponseListener pictListener(final DeviceInfo deviceInfo) {
        return new OkhttpServiceManager.OnResponseListener() {
            @Override
            public void handleAPICallback(int status, String errorCode, String exception) {
                mPictDeviceInfo = deviceInfo;
                mOnResponseListener.handleAPICallback(status, errorCode, exception);
            }
        };
    }

    /**
     * The device the picture was requested for receives it; the view shows it only while that
     * device's tab is still selected. View updates go through runOnUiThread, so they run on the
     * main thread whichever thread delivers the callback.
     */
    private OkhttpServiceManager.OnResponseListener mOnResponseListener = new OkhttpServiceManager.OnResponseListener() {
        @Override
        public void handleAPICallback(int status, final String errorCode, final String exception) {
            // The status is compared against the enum's ordinal, so the order of CallbackState
            // constants matters.
            if (status == ConstantValue.CallbackState.DOWNLOAD_PICT_SUCCESS.ordinal()) {
                Log.d(TAG, "DOWNLOAD_PICT_SUCCESS");
                String pictUrl = Utility.getPictBean(getApplicationContext()).getPictUrl();
                // Copying the field into a local keeps the device fixed for the posted runnable,
                // even if a later callback replaces mPictDeviceInfo first.
                final DeviceInfo currentDeviceInfo = mPictDeviceInfo;
                currentDeviceInfo.setPictUrl(pictUrl);
                currentDeviceInfo.setHasPict(true);
                // Replaces the stored picture URL saved under this device id.
                Utility.clearPict(mContext, currentDeviceInfo.getDeviceId());
                Utility.setPict(mContext, currentDeviceInfo.getDeviceId(), pictUrl);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mCurrentTabPos > 0 && mCurrentTabPos <= mDeviceInfoList.size()
                                && mDeviceInfoList.get(mCurrentTabPos - 1) == currentDeviceInfo)
                            setPIRPict(currentDeviceInfo.getPictUrl());
                    }
                });
            } else {
                // Any status other than success shows the default home picture.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setPIRPict("");
                    }
                });
            }
        }
    };
}
