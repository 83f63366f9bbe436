/*
 * Lets the user set up or edit a geofence's radius and the devices it notifies, next to a child
 * map fragment. On each resume it reloads the map setting, the user and the geofence bean, then
 * builds the screen for the geofence type in its arguments. A dynamic geofence shows a row of
 * device tabs, one of them the master, behind a QR-scan tab at position 0; a static geofence hides
 * that row. Distance buttons, tab clicks and QR scans change the current static or dynamic info
 * bean and post EventBus radius, name and marker events. The notify list's switches write each
 * device's flag into the bean's member list, and a static edit is also sent to the server.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.mainentry.geofence;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.quaronex.smarttown.GlobalVariables;
import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.DeviceInfo;
import com.quaronex.smarttown.dataobject.GeofenceBean;
import com.quaronex.smarttown.dataobject.QRCodeContent;
import com.quaronex.smarttown.dataobject.UserBean;
import com.quaronex.smarttown.server.databean.DynamicGeoInfoBean;
import com.quaronex.smarttown.server.databean.DynamicGeoMember;
import com.quaronex.smarttown.server.databean.StaticGeoInfoBean;
import com.quaronex.smarttown.server.databean.StaticGeoMember;
import com.quaronex.smarttown.util.ConstantValue;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.cutsomview.slidingtab.SlidingTabLayout;
import com.quaronex.smarttown.viewactivity.mainscreen.adddevice.qrcode.QRCodeCaptureActivity;
import com.quaronex.smarttown.viewactivity.map.GpsMapFragmentV2;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.valtano.OkhttpServiceManager;
import com.valtano.customslide.CustomIntentIntegrator;
import com.valtano.eventbus.SettingMarkerEvent;
import com.valtano.eventbus.SettingNameEvent;
import com.valtano.eventbus.SettingRadiusEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;

public class AddGeofenceFragment extends Fragment implements GeofenceDeviceListAdapter.OnAlarmCheckListener {
    private final String TAG = getClass().getSimpleName();
    private OkhttpServiceManager mOkhttpServiceManager;
    private GeofenceBean mGeofenceBean;
    private UserBean mUserBean;
    private MapSetting mMapSetting;

    /**
     * These two values are passed to the back listener to say whether the notify list or the map
     * is in front.
     */
    public static final String GEO_NOTIFY_LIST = "geoNotifyList";
    public static final String GEO_MAP = "geoMap";
    /**
     * Set to GEO_NOTIFY_LIST when More is pressed and back to GEO_MAP by showGeoMapView.
     */
    private String mBackType;
    private GeofenceDeviceListAdapter mGeofenceDeviceListAdapter;
    /**
     * Set by initDistance, so onClick depends on updateDeviceInfo having run first in onResume.
     */
    private Button mLastSelectDistance;
    private View mView;
    private SlidingTabLayout mSlidingTabLayout;
    /**
     * Tab 0 is the QR-scan tab, so tab i stands for row i - 1 of mDeviceInfoList and the first
     * device sits at tab 1.
     */
    private final int InitDynamicGeoIndex = 1;
    /**
     * The icon and name lists run in parallel: entry 0 is the QR icon with an empty name, and
     * entry i is row i - 1 of mDeviceInfoList.
     */
    private ArrayList<Integer> mDevIconList = new ArrayList<>();
    private ArrayList<String> mDevNameList = new ArrayList<>();
    /**
     * Rows behind both the notify list and the device tabs; each build in initView replaces the
     * list.
     */
    private ArrayList<DeviceInfo> mDeviceInfoList;
    /**
     * Tab position of the master device, -1 until a dynamic view has been built.
     */
    private int mSelectedIndex = -1;
    /**
     * Order fixes the slot each value takes in onActivityResult: 0 mac, 1 model, 2 date, 3 sn, 4
     * url.
     */
    private String[] mQRCodeKey = new String[]{"mac", "model", "date", "sn", "url"};
    /**
     * The selection marker that is showing now; it is hidden when a different tab is chosen.
     */
    private ImageView mLastSelectedTab;
    /**
     * Taken from the geofence bean on each resume; user changes are written into these two beans.
     */
    private StaticGeoInfoBean mNewStaticGeoInfoBean;
    private DynamicGeoInfoBean mNewDynamicGeoInfoBean;
    /**
     * Non-null only between showProgress and dismissProgress.
     */
    private Dialog mDialog;
    private String mAddGeofenceType;
    /**
     * Set from the loaded bean by initDistance and changed by the distance buttons to 100, 250,
     * 500, 1000 or 1500.
     */
    private int mNewRadius;

    /**
     * Filled by the view injector in onCreateView and nulled in onDestroyView, so these fields are
     * usable only between the two.
     */
    @InjectView(R.id.tabLayout)
    RelativeLayout tabLayout;
    @InjectView(R.id.tvMsg1)
    TextView tvMsg1;
    @InjectView(R.id.tvMsg2)
    TextView tvMsg2;
    @InjectView(R.id.lvGeofenceNotifyList)
    ListView lvGeofenceNotifyList;
    @InjectView(R.id.btnDistance1)
    Button btnDistance1;
    @InjectView(R.id.btnDistance2)
    Button btnDistance2;
    @InjectView(R.id.btnDistance3)
    Button btnDistance3;
    @InjectView(R.id.btnDistance4)
    Button btnDistance4;
    @InjectView(R.id.btnDistance5)
    Button btnDistance5;
    @InjectView(R.id.btnMore)
    Button btnMore;

    /**
     * Every result dismisses the progress dialog first. Only EDIT_STATIC_GET_LIST_SUCCESS counts
     * as success. Any other result shows an alert on the UI thread, and its OK button finishes the
     * host activity; a fragment no longer attached shows none.
     */
    private OkhttpServiceManager.OnResponseListener mOnResponseListener = new OkhttpServiceManager.OnResponseListener() {
        @Override
        public void handleAPICallback(int result, final String errorCode, final String errorMessage) {
            dismissProgress();
            final Activity activity = getActivity();
            // On success nothing more is needed, as the member's flag was set on the bean before
            // the request was sent.
            if (result == ConstantValue.CallbackState.EDIT_STATIC_GET_LIST_SUCCESS.ordinal()) {

            } else if (activity != null) {
                // The alert is posted to the UI thread; the isAdded check inside covers a fragment
                // that detaches before the runnable runs, since getString needs an attached
                // fragment.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded())
                            return;
                        String msg = String.format(getString(R.string.networkConnectionTimeout), errorCode);
                        // In debug mode the message also carries the network class and the
                        // server's error message.
                        if (Utility.isIsDebugMode(getActivity())) {
                            msg = msg + "\nNetwork Class : " + Utility.getNetworkClass(getActivity()) + "\n" + errorMessage;
                            Log.d(TAG, "Error Msg : " + msg);
                        }

                        Utility.showAlertDialog(getActivity(),
                                getString(R.string.warning),
                                msg,
                                getString(R.string.ok), null,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK leaves this screen entirely by finishing the host
                                        // activity.
                                        getActivity().finish();
                                    }
                                });
                    }
                });
            }
        }
    };

    /**
     * Tells the host which view is in front, GEO_NOTIFY_LIST or GEO_MAP.
     */
    public interface BackListener {
        void backType(String type);
    }

    private BackListener mBackListener;
    private onDistanceClickListener mOnDistanceClickListener;

    public interface onDistanceClickListener {
        void onClickItem(double distance);
    }

    /**
     * No-arg constructor for framework re-creation. A fragment built this way takes its geofence
     * type from its arguments and its host as the back listener in onCreate.
     */
    public AddGeofenceFragment() {

    }

    /**
     * The type goes into the arguments so it survives re-creation; the listener is kept only in a
     * field, and after re-creation onCreate falls back to the host activity.
     */
    public AddGeofenceFragment(String geoType, BackListener backListener) {
        Bundle arguments = new Bundle();
        arguments.putString("GEO_TYPE", geoType);
        setArguments(arguments);
        this.mBackListener = backListener;
    }

    /**
     * Clears the previous selection, then maps the button to a radius: btnDistance1 gives 100, 2
     * gives 250, 3 gives 500, 4 gives 1000 and 5 gives 1500. More keeps the radius, shows the
     * notify list and reports GEO_NOTIFY_LIST. In every case the radius event is posted, the
     * static bean takes the radius if present, and the clicked button becomes the selected one,
     * More included.
     */
    @OnClick({R.id.btnDistance1, R.id.btnDistance2, R.id.btnDistance3, R.id.btnDistance4, R.id.btnDistance5, R.id.btnMore})
    public void onClick(View view) {
        if (mLastSelectDistance.isSelected()) {
            mLastSelectDistance.setSelected(false);
        }
        switch (view.getId()) {
            case R.id.btnDistance1:
                mNewRadius = 100;
                break;
            case R.id.btnDistance2:
                mNewRadius = 250;
                break;
            case R.id.btnDistance3:
                mNewRadius = 500;
                break;
            case R.id.btnDistance4:
                mNewRadius = 1000;
                break;
            case R.id.btnDistance5:
                mNewRadius = 1500;
                break;
            case R.id.btnMore:
                lvGeofenceNotifyList.setVisibility(View.VISIBLE);
                mBackType = GEO_NOTIFY_LIST;
                mBackListener.backType(mBackType);
                break;
        }
        // Also posted for More, carrying the unchanged radius.
        EventBus.getDefault().post(new SettingRadiusEvent(this.mNewRadius));
        // Only the static bean takes the new radius here; the dynamic bean's distance is left as
        // it was.
        if (mNewStaticGeoInfoBean != null) {
            mNewStaticGeoInfoBean.setGeo_distance(mNewRadius);
        }
        view.setSelected(true);
        // All six bound ids are Buttons, so the cast holds.
        mLastSelectDistance = (Button) view;
    }

    public static AddGeofenceFragment newInstance(String geoType, BackListener backListener) {
        AddGeofenceFragment fragment = new AddGeofenceFragment(geoType, backListener);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs arguments, which the two-argument constructor sets and framework re-creation
        // restores.
        mAddGeofenceType = getArguments().getString("GEO_TYPE");
        // With no listener passed in, the host activity must implement BackListener or this cast
        // throws.
        if (mBackListener == null)
            mBackListener = (BackListener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_add_geofence, container, false);
        ButterKnife.inject(this, mView);
        return mView;
    }

    /**
     * Order matters: updateDeviceInfo loads the map setting and beans that initView reads, and
     * initView fills mDeviceInfoList, which setNotifyList hands to the adapter. All of it runs
     * again on each resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        updateDeviceInfo();
        initView();
        setNotifyList();
        Log.d(TAG, "test : " + Utility.getGeoIconDrawable());
    }

    private void initView() {
        Log.d(TAG, "initView()");
        // A new map fragment is made for the type and replaces any earlier one in mapFrameLayout
        // on every resume.
        GpsMapFragmentV2 gpsMapFragment = GpsMapFragmentV2.newInstance(mAddGeofenceType);
        setFragment(R.id.mapFrameLayout, gpsMapFragment);
        tabLayout.setBackgroundColor(getResources().getColor(R.color.indicator_fill));

        // A null type, or any other string, skips both branches, so only the map and the tab
        // background are set up.
        if (mAddGeofenceType != null) {
            switch (mAddGeofenceType) {
                case "DYNAMIC_GEO":
                    tvMsg1.setVisibility(View.GONE);
                    // ADD_GEO builds fresh member lists from all the user's devices; any other
                    // page type loads the existing members.
                    if (mMapSetting.getGeoPageType().equalsIgnoreCase("ADD_GEO")) {
                        initDynamicGeoInfo();
                    } else {
                        updateDynamicGeoInfo();
                    }
                    break;
                case "STATIC_GEO":
                    if (mMapSetting.getGeoPageType().equalsIgnoreCase("ADD_GEO")) {
                        initStaticGeoInfo();
                    } else {
                        updateStaticGeoInfo();
                    }
                    // A static geofence hides the second message and the device tab row; a dynamic
                    // one hides the first message instead.
                    tvMsg2.setVisibility(View.GONE);
                    tabLayout.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * set fragment
     *
     * @param id       view id
     * @param fragment fragment
     */
    private void setFragment(int id, Fragment fragment) {
        Log.d(TAG, "setFragment()");
        // The child manager keeps the map fragment inside this fragment's own view.
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        fragmentTransaction.replace(id, fragment);
        fragmentTransaction.commit();
    }

    private void updateDeviceInfo() {
        Log.d(TAG, "updateDeviceInfo()");
        // Loads everything the later steps read; the static info bean is checked first, and the
        // dynamic one supplies the radius when no static bean is set.
        mMapSetting = Utility.getMapSetting(getActivity());
        mOkhttpServiceManager = new OkhttpServiceManager(AddGeofenceFragment.this.getActivity());
        mUserBean = GlobalVariables.getInstance().getUserBean();
        mGeofenceBean = Utility.getGeofenceBean(getActivity());
        mNewStaticGeoInfoBean = mGeofenceBean.getCurrentStaticGeoInfoBean();
        mNewDynamicGeoInfoBean = mGeofenceBean.getCurrentDynamicGeoInfoBean();
        if (mNewStaticGeoInfoBean != null) {
            initDistance(mNewStaticGeoInfoBean.getGeo_distance());
        } else {
            initDistance(mNewDynamicGeoInfoBean.getDistance());
        }
    }

    /**
     * Makes one enabled member per user device, in the same order as mDeviceInfoList, so in add
     * mode a switch row's position indexes the member list directly. It also sets the icon colour,
     * mode "1" and the enabled flag on the bean.
     */
    private void initStaticGeoInfo() {
        ArrayList<StaticGeoMember> staticGeoMembers = new ArrayList<>();
        mDeviceInfoList = mUserBean.getDeviceInfoArrayList();
        for (DeviceInfo deviceInfo : mDeviceInfoList) {
            StaticGeoMember staticGeoMember = new StaticGeoMember();
            staticGeoMember.setDevice_enable(true);
            staticGeoMember.setDevice_name(deviceInfo.getDeviceSettings().getDeviceName());
            staticGeoMember.setDevice_id(deviceInfo.getGid());
            staticGeoMembers.add(staticGeoMember);
            // Marks each device geo-enabled so its switch starts on, matching the enabled member.
            deviceInfo.setGeoEnable(true);
        }
        mNewStaticGeoInfoBean.setGeo_list(staticGeoMembers);
        mNewStaticGeoInfoBean.setGoe_color(Utility.getGeoIconDrawable());
        mNewStaticGeoInfoBean.setGeo_mode("1");
        mNewStaticGeoInfoBean.setGeo_enable(true);
    }

    /**
     * Builds the tab lists with the QR entry first and one entry per user device. Each member gets
     * the bean's distance as a string, notify on and option UPDATE. When no master is set, the
     * first device (tab 1, row 0) becomes master, which needs at least one device.
     */
    private void initDynamicGeoInfo() {
        Log.d(TAG, "initDynamicGeoInfo()");
        mDevIconList = new ArrayList<>();
        mDevNameList = new ArrayList<>();
        mDevIconList.add(R.drawable.ico_qr_code);
        mDevNameList.add("");
        mDeviceInfoList = mUserBean.getDeviceInfoArrayList();
        final ArrayList<DynamicGeoMember> dynamicGeoMembers = new ArrayList<>();
        // Starts at tab 1; initTabView may move it to the master's tab.
        mSelectedIndex = InitDynamicGeoIndex;
        if (mNewDynamicGeoInfoBean.getMasterDevInfo() == null) {
            mNewDynamicGeoInfoBean.setMasterIndex(mSelectedIndex);
            mNewDynamicGeoInfoBean.setMasterDevInfo(mDeviceInfoList.get(mSelectedIndex - 1));
        }
        DeviceInfo masterDevInfo = mNewDynamicGeoInfoBean.getMasterDevInfo();
        for (int i = 0; i < mDeviceInfoList.size(); i++) {
            DeviceInfo deviceInfo = mDeviceInfoList.get(i);
            deviceInfo.setGeoEnable(true);
            String distance = String.valueOf(mNewDynamicGeoInfoBean.getDistance());
            DynamicGeoMember dynamicGeoMember = new DynamicGeoMember();
            dynamicGeoMember.setDistance(distance);
            dynamicGeoMember.setIs_slave(false);
            dynamicGeoMember.setIs_master(false);
            dynamicGeoMember.setDevice_id(mDeviceInfoList.get(i).getGid());
            dynamicGeoMember.setOption("UPDATE");
            dynamicGeoMember.setNotity_status(true);
            dynamicGeoMember.setDistance(distance);
            // The master is matched by device name, ignoring case, so every device bearing the
            // master's name is flagged master.
            if (deviceInfo.getDeviceSettings().getDeviceName().equalsIgnoreCase(masterDevInfo.getDeviceSettings().getDeviceName())) {
                dynamicGeoMember.setIs_master(true);
                dynamicGeoMember.setIs_slave(false);
            }
            dynamicGeoMembers.add(dynamicGeoMember);
            mDevIconList.add(R.drawable.ico_device_tracker_selector);
            mDevNameList.add(deviceInfo.getDeviceSettings().getDeviceName());
            Log.d(TAG, "dev id " + deviceInfo.getGid() + " dev name " + deviceInfo.getDeviceSettings().getDeviceName());
            // The tab row is rebuilt after each device is added, so the last pass shows every
            // device.
            initTabView();
        }
        // Posts the name of the tab that initTabView left selected.
        EventBus.getDefault().post(new SettingNameEvent(mDevNameList.get(mSelectedIndex)));
        mNewDynamicGeoInfoBean.setDynamic_fencing_list(dynamicGeoMembers);
    }

    /**
     * Keeps only the user's devices that appear in the member list, in the user's device order,
     * and takes each device's enable flag from its member's notify status. For example, devices A,
     * B, C with members C, A give rows A, C and tabs QR, A, C. A device named by two members is
     * added twice.
     */
    private void updateDynamicGeoInfo() {
        Log.d(TAG, "updateDynamicGeoInfo()");
        mDevIconList = new ArrayList<>();
        mDevNameList = new ArrayList<>();
        mDeviceInfoList = new ArrayList<DeviceInfo>();
        mDevIconList.add(R.drawable.ico_qr_code);
        mDevNameList.add("");
        ArrayList<DeviceInfo> deviceInfos = mUserBean.getDeviceInfoArrayList();
        for (DeviceInfo deviceInfo : deviceInfos) {
            for (DynamicGeoMember dynamicGeoMember : mNewDynamicGeoInfoBean.getDynamic_fencing_list()) {
                if (deviceInfo.getGid().equalsIgnoreCase(dynamicGeoMember.getDevice_id())) {
                    mDevIconList.add(R.drawable.ico_device_tracker_selector);
                    mDevNameList.add(deviceInfo.getDeviceSettings().getDeviceName());
                    Log.d(TAG, "dev id " + deviceInfo.getGid() + " dev name " + deviceInfo.getDeviceSettings().getDeviceName());
                    deviceInfo.setGeoEnable(dynamicGeoMember.isNotity_status());
                    mDeviceInfoList.add(deviceInfo);
                }
            }
        }
        initTabView();
    }

    /**
     * Goes through the members in order and takes the first user device with the same id, ignoring
     * case; members with no device are skipped. For example, members X, B with X unknown give the
     * single row B. The result is also stored in the geofence bean.
     */
    private void updateStaticGeoInfo() {
        Log.d(TAG, "updateHistoryData()");
        mDeviceInfoList = new ArrayList<>();
        ArrayList<StaticGeoMember> staticGeoMembers = mNewStaticGeoInfoBean.getGeo_list();
        ArrayList<DeviceInfo> deviceInfos = mUserBean.getDeviceInfoArrayList();
        for (StaticGeoMember staticGeoMember : staticGeoMembers) {
            for (DeviceInfo deviceInfo : deviceInfos) {
                if (staticGeoMember.getDevice_id().equalsIgnoreCase(deviceInfo.getGid())) {
                    deviceInfo.setGeoEnable(staticGeoMember.getDevice_enable());
                    mDeviceInfoList.add(deviceInfo);
                    break;
                }
            }
        }
        mGeofenceBean.setGeoDevInfos(mDeviceInfoList);
    }

    private void setNotifyList() {
        Log.d(TAG, "setNotifyList()");
        // This fragment is the adapter's switch listener, so switch positions refer to rows of
        // mDeviceInfoList.
        mGeofenceDeviceListAdapter = new GeofenceDeviceListAdapter(getContext(), mDeviceInfoList, AddGeofenceFragment.this);
        lvGeofenceNotifyList.setAdapter(mGeofenceDeviceListAdapter);
    }

    /**
     * Sets up the tabs from the icon and name lists, then shows the select image on the master's
     * tab. In ADD_GEO the name search starts at 1 to skip the QR tab; in edit mode it starts at 0,
     * where the empty name matches only a master with an empty name. When several names match, the
     * last one wins.
     */
    private void initTabView() {
        Log.d(TAG, "setTabView()");
        mSlidingTabLayout = (SlidingTabLayout) mView.findViewById(R.id.tabs);
        mSlidingTabLayout.setCustomTabView(R.layout.view_tab_item, R.id.textViewDownTitle, R.id.ivIcon);
        mSlidingTabLayout.setViewType("BTN_LIST");
        mSlidingTabLayout.setTabView(mDevIconList, mDevNameList);
        if (mMapSetting.getGeoPageType().equalsIgnoreCase("ADD_GEO")) {
            DeviceInfo masterDevInfo = mNewDynamicGeoInfoBean.getMasterDevInfo();
            if (masterDevInfo != null) {
                for (int i = 1; i < mDevNameList.size(); i++) {
                    if (mDevNameList.get(i).equalsIgnoreCase(masterDevInfo.getDeviceSettings().getDeviceName())) {
                        if (mSlidingTabLayout.getTabView(i) != null) {
                            ImageView ivFirstTab = (ImageView) mSlidingTabLayout.getTabView(i)
                                    .findViewById(R.id.ivIconSelect);
                            ivFirstTab.setVisibility(View.VISIBLE);
                            mLastSelectedTab = ivFirstTab;
                            mSelectedIndex = i;
                        }
                    }
                }
            }
            // In add mode the tab at mSelectedIndex is marked even when no name matched, so the
            // default index 1 shows the first device as selected.
            if (mSlidingTabLayout.getTabView(mSelectedIndex) != null) {
                ImageView ivFirstTab = (ImageView) mSlidingTabLayout.getTabView(mSelectedIndex)
                        .findViewById(R.id.ivIconSelect);
                ivFirstTab.setVisibility(View.VISIBLE);
                mLastSelectedTab = ivFirstTab;
            }
        } else {
            DeviceInfo masterDevInfo = mNewDynamicGeoInfoBean.getMasterDevInfo();
            if (masterDevInfo != null) {
                for (int i = 0; i < mDevNameList.size(); i++) {
                    if (mDevNameList.get(i).equalsIgnoreCase(masterDevInfo.getDeviceSettings().getDeviceName())) {
                        if (mSlidingTabLayout.getTabView(i) != null) {
                            ImageView ivFirstTab = (ImageView) mSlidingTabLayout.getTabView(i)
                                    .findViewById(R.id.ivIconSelect);
                            ivFirstTab.setVisibility(View.VISIBLE);
                            mLastSelectedTab = ivFirstTab;
                            mSelectedIndex = i;
                        }
                    }

                }
            }


        }
        // Tab 0 starts a QR scan; any other tab makes its device the master and posts its name.
        // Both cases post a marker event with the tab position.
        mSlidingTabLayout.setOnTabClickListener(new SlidingTabLayout.onTabClickListener() {
            @Override
            public void onClickItem(int tabPostion, View view) {
                Log.d(TAG, "onClickItem");
                if (tabPostion != 0) {
                    // save last index
                    ImageView ivIconSelect = (ImageView) view.findViewById(R.id.ivIconSelect);
                    ivIconSelect.setVisibility(View.VISIBLE);
                    // The old marker is hidden only when a different tab is chosen, so tapping the
                    // current tab keeps its marker visible.
                    if (mSelectedIndex != tabPostion && mLastSelectedTab != null)
                        mLastSelectedTab.setVisibility(View.INVISIBLE);
                    mLastSelectedTab = ivIconSelect;
                    mSelectedIndex = tabPostion;
                    try {
                        // Tab i maps to row i - 1 because tab 0 is the QR tab; the bean gets a
                        // clone of the row, not the row itself.
                        DeviceInfo deviceInfo = (DeviceInfo) mDeviceInfoList.get(tabPostion - 1).clone();
                        mNewDynamicGeoInfoBean.setMasterDevInfo(deviceInfo);
                        mNewDynamicGeoInfoBean.setMasterIndex(tabPostion);
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                    EventBus.getDefault().post(new SettingNameEvent(mDevNameList.get(tabPostion)));
                } else {
                    // The scan starts only when Utility.checkPermissions returns true for storage
                    // and camera; its result is parsed in onActivityResult.
                    if (Utility.checkPermissions(getActivity(),
                            new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.CAMERA}
                    )) {
                        CustomIntentIntegrator integrator = new CustomIntentIntegrator(AddGeofenceFragment.this);
                        integrator.setOrientationLocked(false);
                        integrator.setCaptureActivity(QRCodeCaptureActivity.class);
                        integrator.addExtra("titleEnable", "false");
                        integrator.initiateScan();
                    }
                }
                EventBus.getDefault().post(new SettingMarkerEvent(tabPostion));
            }
        });
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // A transparent indicator and divider colour 0 leave neither one visible.
                return getResources().getColor(R.color.transparent);
            }

            @Override
            public int getDividerColor(int position) {
                return 0;
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    /**
     * position is the row in mDeviceInfoList. On an add it indexes the bean's member list directly,
     * which is built in the same order. On an edit the member is found by the row's device id, as
     * the rows skip members without a device and the dynamic rows keep the user's device order.
     * In the dynamic case the master's switch is forced back on and its status stays true. With no
     * master set, nothing is recorded. A static edit is sent to the server at once behind a
     * progress dialog, while a static add is only stored locally.
     */
    @Override
    public void onClickSwitch(CompoundButton buttonView, int position, boolean isActivated) {
        DynamicGeoMember dynamicGeoMember;
        if (mMapSetting.getGeoPageType().equalsIgnoreCase("EDIT_GEO")) {
            String gid = mDeviceInfoList.get(position).getGid();
            if (mMapSetting.getGeoType().equalsIgnoreCase("DYNAMIC_GEO")) {
                ArrayList<DynamicGeoMember> members = mNewDynamicGeoInfoBean.getDynamic_fencing_list();
                // Counting down leaves position at the lowest matching member; if no member
                // matches, position stays the row index. For example, matches at 1 and 3 give
                // position 1.
                for (int i = members.size() - 1; i >= 0; i--)
                    if (members.get(i).getDevice_id().equalsIgnoreCase(gid))
                        position = i;
                dynamicGeoMember = mNewDynamicGeoInfoBean.getDynamic_fencing_list().get(position);
                DeviceInfo masterDevInfo = mNewDynamicGeoInfoBean.getMasterDevInfo();
                if (masterDevInfo != null) {
                    if (dynamicGeoMember.getDevice_id().equalsIgnoreCase(mNewDynamicGeoInfoBean.getMasterDevInfo().getGid())) {
                        // The master's switch is forced back on.
                        buttonView.setChecked(true);
                        mNewDynamicGeoInfoBean.getDynamic_fencing_list().get(position).setNotity_status(true);
                    } else {
                        mNewDynamicGeoInfoBean.getDynamic_fencing_list().get(position)
                                .setNotity_status(isActivated);
                    }
                }
            } else {
                ArrayList<StaticGeoMember> members = mNewStaticGeoInfoBean.getGeo_list();
                for (int i = members.size() - 1; i >= 0; i--)
                    if (members.get(i).getDevice_id().equalsIgnoreCase(gid))
                        position = i;
                // The progress dialog is dismissed by mOnResponseListener when the reply comes.
                showProgress();
                mNewStaticGeoInfoBean.getGeo_list().get(position).setDevice_enable(isActivated);
                mOkhttpServiceManager.editStaticGeo(mNewStaticGeoInfoBean, mOnResponseListener);
            }
        } else {
            if (mMapSetting.getGeoType().equalsIgnoreCase("DYNAMIC_GEO")) {
                dynamicGeoMember = mNewDynamicGeoInfoBean.getDynamic_fencing_list().get(position);
                DeviceInfo masterDevInfo = mNewDynamicGeoInfoBean.getMasterDevInfo();
                if (masterDevInfo != null) {
                    if (dynamicGeoMember.getDevice_id().equalsIgnoreCase(mNewDynamicGeoInfoBean.getMasterDevInfo().getGid())) {
                        buttonView.setChecked(true);
                        mNewDynamicGeoInfoBean.getDynamic_fencing_list().get(position).setNotity_status(true);
                    } else {
                        mNewDynamicGeoInfoBean.getDynamic_fencing_list().get(position)
                                .setNotity_status(isActivated);
                    }
                }
            } else {
                mNewStaticGeoInfoBean.getGeo_list().get(position).setDevice_enable(isActivated);
            }
        }
    }

    /**
     * Creates and shows a dialog only when none exists, so calls made while one is showing do
     * nothing.
     */
    private void showProgress() {
        if (mDialog == null) {
            mDialog = new Dialog(getActivity(), R.style.loadingDialogStyle);
            mDialog.setContentView(R.layout.view_loading_dialog);
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
            if (!mDialog.isShowing()) {
                mDialog.show();
            }
        }
    }

    /**
     * The field is nulled on dismissal so the next showProgress builds a new dialog.
     */
    private void dismissProgress() {
        if ((mDialog != null) && (mDialog.isShowing())) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Marks the button for the stored radius. Any value without a button selects btnDistance1 but
     * keeps the value: 300 selects btnDistance1 and leaves mNewRadius at 300.
     */
    private void initDistance(int radius) {
        Log.d(TAG, "initDistance : " + radius);
        mNewRadius = radius;
        switch (radius) {
            case 100:
                mLastSelectDistance = btnDistance1;
                btnDistance1.setSelected(true);
                break;
            case 250:
                mLastSelectDistance = btnDistance2;
                btnDistance2.setSelected(true);
                break;
            case 500:
                mLastSelectDistance = btnDistance3;
                btnDistance3.setSelected(true);
                break;
            case 1000:
                mLastSelectDistance = btnDistance4;
                btnDistance4.setSelected(true);
                break;
            case 1500:
                mLastSelectDistance = btnDistance5;
                btnDistance5.setSelected(true);
                break;
            default:
                mLastSelectDistance = btnDistance1;
                btnDistance1.setSelected(true);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() == null) {
                Log.d(TAG, "Scan cancel.");
            } else {
                if (!result.getContents().isEmpty()) {
                    Log.d(TAG, "Scan result: " + result.getContents());
                    if (!result.getContents().contains(":")) {
                        showWarningDialog(getString(R.string.noScanResult));
                    } else {
                        // Only the text before the first ':' is checked for a known type,
                        // lowercased.
                        String content = result.getContents().substring(0, result.getContents().indexOf(":")).toLowerCase();
                        if (!content.contains("pir") && !content.contains("pm2.5") && !content.contains("tracker") && !content.contains("flood")) {
                            showWarningDialog(getString(R.string.noScanResult));
                        } else {
                            QRCodeContent qrCodeContent = new QRCodeContent();
                            String[] qrCodeTypeKeySplit = result.getContents().split("://");
                            Log.d(TAG, "type = " + qrCodeTypeKeySplit[0]);
                            // content without "://" has no key/value part
                            if (qrCodeTypeKeySplit.length < 2) {
                                showWarningDialog(getString(R.string.noScanResult));
                                return;
                            }
                            qrCodeContent.setType(qrCodeTypeKeySplit[0].toLowerCase());
                            String[] qrCodeSplitArray = qrCodeTypeKeySplit[1].split("&");
                            String[] qrCodeValue = new String[mQRCodeKey.length];
                            String[] splitValueString;
                            Log.d(TAG, "split & = " + Arrays.deepToString(qrCodeSplitArray));

                            for (int i = 0; i < qrCodeSplitArray.length; i++) {
                                try {
                                    // A matched key without a value, such as "mac=", splits into a
                                    // single part, so reading part 1 throws; the catch shows the
                                    // warning and parsing goes on with the next pair. For
                                    // "url=a=b" only "a" is taken.
                                    splitValueString = qrCodeSplitArray[i].split("=");
                                    for (int j = 0; j < mQRCodeKey.length; j++) {
                                        // When a key repeats, the later pair overwrites the
                                        // earlier value.
                                        if (splitValueString[0].equals(mQRCodeKey[j])) {
                                            qrCodeValue[j] = splitValueString[1];
                                            break;
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.d(TAG, "Wrong QR code format");
                                    showWarningDialog(getString(R.string.noScanResult));
                                }
                            }
                            // qrCodeValue has one slot per key, so extra pairs are ignored and a
                            // missing key leaves its slot null.
                            if (qrCodeValue.length == mQRCodeKey.length) {
                                // If any of the five keys is absent, the warning is shown.
                                if (qrCodeValue[0] == null || qrCodeValue[1] == null || qrCodeValue[2] == null
                                        || qrCodeValue[3] == null || qrCodeValue[4] == null) {
                                    showWarningDialog(getString(R.string.noScanResult));
                                } else {
                                    qrCodeContent.setMac(qrCodeValue[0].toLowerCase());
                                    qrCodeContent.setModel(qrCodeValue[1].toUpperCase());
                                    qrCodeContent.setDate(qrCodeValue[2]);
                                    qrCodeContent.setSn(qrCodeValue[3]);
                                    qrCodeContent.setUrl(qrCodeValue[4]);
                                    Log.d(TAG, "   type : " + qrCodeContent.getType());
                                    Log.d(TAG, "   Mac : " + qrCodeContent.getMac());
                                    Log.d(TAG, "   Model : " + qrCodeContent.getModel());
                                    Log.d(TAG, "   Date : " + qrCodeContent.getDate());
                                    Log.d(TAG, "   sn : " + qrCodeContent.getSn());
                                    Log.d(TAG, "   Url : " + qrCodeContent.getUrl());

                                    // The index is a tab position, row + 1, with 0 meaning no row
                                    // has this MAC.
                                    int index = getSlidingTabSelectedIndex(qrCodeContent.getMac());
                                    Log.d(TAG, "getSlidingTabSelectedIndex : " + index);
                                    if (index > 0) {
                                        try {
                                            DeviceInfo deviceInfo = (DeviceInfo) mDeviceInfoList.get(index - 1).clone();
                                            mNewDynamicGeoInfoBean.setMasterDevInfo(deviceInfo);
                                            mNewDynamicGeoInfoBean.setMasterIndex(index);
                                            // The dynamic geofence name is formatted from the
                                            // matched tab's device name.
                                            mNewDynamicGeoInfoBean.setDynamic_geo_name(String.format(getString(R.string.dynamicGeoName), mDevNameList.get(index)));
                                        } catch (CloneNotSupportedException e) {
                                            e.printStackTrace();
                                        }
                                        mGeofenceBean.setCurrentDynamicGeoInfoBean(mNewDynamicGeoInfoBean);
                                    } else {
                                        showWarningDialog(getString(R.string.noScanResult));
                                    }
                                }
                            } else {
                                Log.d(TAG, "Wrong QR code format");
                                showWarningDialog(getString(R.string.noScanResult));
                            }
                        }
                    }
                } else {
                    Log.d(TAG, "QR code is empty.");
                    showWarningDialog(getString(R.string.noScanResult));
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * get Sliding Tab select index
     *
     * @param mac QR code content mac
     * @return selected Tab Index
     */
    private int getSlidingTabSelectedIndex(String mac) {
        // Returns row + 1 so the result lines up with tab positions; MACs are compared ignoring
        // case. A null or empty list, or no match, gives 0.
        if (mDeviceInfoList != null && mDeviceInfoList.size() > 0) {
            for (int i = 0; i < mDeviceInfoList.size(); i++) {
                if (mDeviceInfoList.get(i).getMac().equalsIgnoreCase(mac)) {
                    return i + 1;
                }
            }
        }
        return 0;
    }

    /**
     * show warning dialog
     *
     * @param message dialog message
     */
    private void showWarningDialog(String message) {
        // OK only closes the dialog, and the screen stays as it was.
        Utility.showAlertDialog(getContext(), message, R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Acts only while the notify list is in front: it reports GEO_MAP, hides the list and
     * reapplies the button selection from the stored radius, taken from the static bean when there
     * is one.
     */
    public void showGeoMapView() {
        if (mBackType.equalsIgnoreCase(GEO_NOTIFY_LIST)) {
            mBackType = GEO_MAP;
            mBackListener.backType(mBackType);
            lvGeofenceNotifyList.setVisibility(View.GONE);
            if (mNewStaticGeoInfoBean != null) {
                initDistance(mNewStaticGeoInfoBean.getGeo_distance());
            } else {
                initDistance(mNewDynamicGeoInfoBean.getDistance());
            }
        }
    }
}
