/*
 * Screen for creating or editing a geofence, either static (a fixed centre and radius) or dynamic
 * (built around a master device). onResume resets the title bar, then reads the intent's
 * MAP_PAGE_TYPE to prepare the working beans kept in the shared GeofenceBean. It also records a
 * MapSetting through Utility and places an AddGeofenceFragment for the chosen type. Saving is
 * disabled until a map-ready broadcast arrives, or until dynamic mode enables it at once. The
 * right button sends add or edit requests through OkhttpServiceManager, and a single response
 * listener closes the screen on success or shows an error dialog. The fragment reports sub-views
 * through backType, which changes what Back does.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.mainentry.geofence;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.quaronex.smarttown.GlobalVariables;
import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.DeviceInfo;
import com.quaronex.smarttown.dataobject.GeofenceBean;
import com.quaronex.smarttown.dataobject.UserBean;
import com.quaronex.smarttown.server.databean.DynamicGeoInfoBean;
import com.quaronex.smarttown.server.databean.DynamicGeoMember;
import com.quaronex.smarttown.server.databean.StaticGeoInfoBean;
import com.quaronex.smarttown.server.databean.StaticGeoInfoListBean;
import com.quaronex.smarttown.server.databean.UserInfoBean;
import com.quaronex.smarttown.util.ConstantValue;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.BaseActivity;
import com.quaronex.smarttown.util.Custom.CustomViewPager;
import com.quaronex.smarttown.viewactivity.cutsomview.slidingtab.SlidingTabLayout;
import com.valtano.OkhttpServiceManager;
import com.valtano.eventbus.SettingNameEvent;

import de.greenrobot.event.EventBus;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Acts as its own radio-group listener for choosing the geofence type, and as the fragment's
 * BackListener.
 */
public class AddGeofenceActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, AddGeofenceFragment.BackListener {
    private final String TAG = getClass().getSimpleName();
    @InjectView(R.id.btn_title_left)
    Button btnTitleLeft;
    @InjectView(R.id.btn_title_right)
    Button btnTitleRight;
    @InjectView(R.id.txt_titlebar)
    TextView txtTitlebar;
    @InjectView(R.id.radiogroup)
    RadioGroup radiogroup;
    @InjectView(R.id.editGeofenceName)
    EditText editGeofenceName;
    @InjectView(R.id.staticGeo)
    RadioButton staticGeo;
    @InjectView(R.id.dynamicGeo)
    RadioButton dynamicGeo;
    @InjectView(R.id.layoutGeoController)
    LinearLayout controllerLayout;
    /**
     * Assigned in onResume before initView, because initView and later colour lookups read it.
     */
    private Context mContext;
    private MapSetting mMapSetting;
    private String mMapType;
    private UserBean mUserBean;
    private OkhttpServiceManager mOkhttpServiceManager;
    private Dialog mDialog;
    private static CustomViewPager mCustomViewPager;
    private SlidingTabLayout mSlidingTabLayout;
    private ArrayList<String> mTitleist = new ArrayList<String>();
    private AddGeofenceViewPagerAdapter mAddGeofenceViewPagerAdapter;
    /**
     * The tab view currently marked selected, kept so a click on another tab can clear it.
     */
    private TextView mLastSelectedTab;
    /**
     * Last settingType passed to setDynamicGeo; the response listener reads it to decide between
     * re-sending as UPDATE and pushing user info.
     */
    private String mEditDynamicGeoType;
    /**
     * Working copy of the dynamic geofence, shared with GeofenceBean so edits are visible through
     * it.
     */
    private DynamicGeoInfoBean mNewDynamicGeoInfoBean;
    private StaticGeoInfoBean mNewStaticGeoInfoBean;
    /**
     * "geoMap" means Back leaves the screen; "geoNotifyList", set by the fragment via backType,
     * means Back returns to the map view instead.
     */
    private String mBackType;
    /**
     * Fragment currently in the frame, recorded by setFragment so onBackPressed can call
     * showGeoMapView on it.
     */
    private AddGeofenceFragment fragment;
    private GeofenceBean mGeofenceBean;
    /**
     * Registered in onResume and unregistered in onPause, so map-ready broadcasts are handled only
     * while the screen is in the foreground.
     */
    private MapReadyReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_geofence);
        // Must follow setContentView, since binding looks the views up in the inflated layout.
        ButterKnife.inject(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"onResume()");

        // onResume can run again after onPause without an onStop, while registration is only
        // undone in onStop; the guard keeps the subscriber from being registered twice.
        if (! EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        mContext = this;
        // initView disables Save first; updateDeviceInfo may then re-enable it for dynamic mode,
        // so swapping these calls would leave Save disabled.
        initView();
        updateDeviceInfo();
        // Enable the save button once the map is ready
        IntentFilter intentFilter = new IntentFilter("com.quaronex.smarttown.action.mapready");
        // A new receiver each time, matching the unregisterReceiver call in onPause.
        mReceiver = new MapReadyReceiver();
        registerReceiver(mReceiver, intentFilter);

        // Reset on every resume so Back leaves the screen until the fragment reports a sub-view.
        mBackType = "geoMap";
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Balances the registration in onResume; leaving it out would register another receiver on
        // each resume.
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Balances the registration guarded in onResume.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Puts the title bar and type chooser into their locked starting state: Save is disabled and
     * grey, and the radio group and dynamic option are disabled. updateDeviceInfo unlocks them
     * only where allowed.
     */
    private void initView() {
        Log.d(TAG, "initView()");
        txtTitlebar.setText(R.string.addGeofenceTitle);

        btnTitleLeft.setText(R.string.no);
        btnTitleLeft.setVisibility(View.VISIBLE);

        btnTitleRight.setText(R.string.save);
        btnTitleRight.setVisibility(View.VISIBLE);
        btnTitleRight.setEnabled(false);
        btnTitleRight.setTextColor(Utility.getColorResId(mContext, R.color.text_gray));

        radiogroup.setEnabled(false);
        dynamicGeo.setEnabled(false);
    }

    /**
     * Prepares the beans, the embedded fragment and the MapSetting for either edit or add mode. In
     * add mode it also enables the type chooser when allowed. The MapSetting is written only after
     * the geo type has been chosen in every branch.
     */
    private void updateDeviceInfo() {
        Log.d(TAG, "updateDeviceInfo()");
        mOkhttpServiceManager = new OkhttpServiceManager(this);
        mUserBean = GlobalVariables.getInstance().getUserBean();
        mGeofenceBean = Utility.getGeofenceBean(this);
        // Record page map setting - for fragment
        mMapSetting = new MapSetting();
        // The extra must be present: calling equalsIgnoreCase on a missing value throws a
        // NullPointerException. "EDIT_GEO" selects edit mode; anything else is treated as add.
        String currentGeoPageType = getIntent().getStringExtra("MAP_PAGE_TYPE");

        // Edit Geofence
        if(currentGeoPageType.equalsIgnoreCase("EDIT_GEO")) {
            // Index into the global static geofence list; it defaults to 0. Only
            // CloneNotSupportedException is caught below, so an index outside the list is not
            // handled here.
            Integer editGeoPos = getIntent().getIntExtra("EDIT_GEO_POS", 0);
            StaticGeoInfoListBean staticGeoInfoBeans = GlobalVariables.getInstance().getStaticGeoInfoListBean();
            Log.d(TAG, "editGeoPos : " + editGeoPos + "size : " + staticGeoInfoBeans.getGeo_list().size());
            try {
                StaticGeoInfoBean staticGeoInfoBean = staticGeoInfoBeans.getGeo_list().get(editGeoPos);
                // A list entry whose geo_id is "0" stands for the dynamic geofence. Its data comes
                // from GeofenceBean rather than from the list entry.
                if (staticGeoInfoBean.getGeo_id().equalsIgnoreCase("0")) {
                    // Dynamic Geo
                    mNewDynamicGeoInfoBean = mGeofenceBean.getCurrentDynamicGeoInfoBean();
                    editGeofenceName.setText(mNewDynamicGeoInfoBean.getDynamic_geo_name());
                    editGeofenceName.setSelection(editGeofenceName.getText().length());
                    mMapSetting.setGeoType("DYNAMIC_GEO");
                    // The type and the name are locked, because a dynamic geofence's name is set
                    // from the device name by onEventMainThread.
                    dynamicGeo.setChecked(true);
                    staticGeo.setEnabled(false);
                    editGeofenceName.setEnabled(false);
                    setFragment(R.id.addGeoFrameLayout, AddGeofenceFragment.newInstance("DYNAMIC_GEO", this));
                    // Dynamic mode enables Save at once instead of waiting for the map-ready
                    // broadcast.
                    btnTitleRight.setEnabled(true);
                    btnTitleRight.setTextColor(Utility.getColorResId(mContext, R.color.white));
                } else {
                    // Static Geo
                    mNewStaticGeoInfoBean = (StaticGeoInfoBean)staticGeoInfoBean.clone();
                    mGeofenceBean.setCurrentStaticGeoInfoBean(mNewStaticGeoInfoBean);
                    editGeofenceName.setText(mNewStaticGeoInfoBean.getGeo_name());
                    editGeofenceName.setSelection(editGeofenceName.getText().length());
                    mMapSetting.setGeoType("STATIC_GEO");
                    setFragment(R.id.addGeoFrameLayout, AddGeofenceFragment.newInstance("STATIC_GEO", this));
                    dynamicGeo.setChecked(false);
                    staticGeo.setEnabled(true);
                }
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                mNewStaticGeoInfoBean = new StaticGeoInfoBean();
            }


        } else {
            // Add Geofence
            if(mGeofenceBean.getCurrentDynamicGeoInfoBean() == null) {
                // Add mode reuses any beans already held by GeofenceBean; otherwise it creates new
                // ones with a distance of 100. Only a new static bean gets the default name.
                mNewDynamicGeoInfoBean = new DynamicGeoInfoBean();
                mNewDynamicGeoInfoBean.setDistance(100);
                mGeofenceBean.setCurrentDynamicGeoInfoBean(mNewDynamicGeoInfoBean);
            } else {
                mNewDynamicGeoInfoBean = mGeofenceBean.getCurrentDynamicGeoInfoBean();
            }

            if(mGeofenceBean.getCurrentStaticGeoInfoBean() == null) {
                mNewStaticGeoInfoBean = new StaticGeoInfoBean();
                mNewStaticGeoInfoBean.setGeo_distance(100);
                editGeofenceName.setText(R.string.staticGeoName);
                editGeofenceName.setSelection(editGeofenceName.getText().length());
                mGeofenceBean.setCurrentStaticGeoInfoBean(mNewStaticGeoInfoBean);
            } else {
                mNewStaticGeoInfoBean = mGeofenceBean.getCurrentStaticGeoInfoBean();
            }

            // The radio button's initial checked state decides the first fragment shown. Only the
            // dynamic branch enables Save immediately.
            if (staticGeo.isChecked()) {
                mMapSetting.setGeoType("STATIC_GEO");
                setFragment(R.id.addGeoFrameLayout, AddGeofenceFragment.newInstance("STATIC_GEO", this));
            } else {
                mMapSetting.setGeoType("DYNAMIC_GEO");
                setFragment(R.id.addGeoFrameLayout, AddGeofenceFragment.newInstance("DYNAMIC_GEO", this));
                btnTitleRight.setEnabled(true);
                btnTitleRight.setTextColor(Utility.getColorResId(mContext, R.color.white));
            }
        }
        // Page and geo type are stored last, so the fragment sees the final type chosen above.
        mMapSetting.setMapType("GEO_PAGE");
        mMapSetting.setGeoPageType(currentGeoPageType);
        Utility.setMapSetting(getApplicationContext(), mMapSetting);

        // Select Static Geo or Dynamic Geo
        if(currentGeoPageType.equalsIgnoreCase("ADD_GEO") && (! mGeofenceBean.isHasDynamicGeo())) {
            // The type chooser gets its listener and is enabled only when adding with no existing
            // dynamic geofence. In every other case, radio changes are ignored.
            radiogroup.setOnCheckedChangeListener(this);
            radiogroup.setEnabled(true);
            dynamicGeo.setEnabled(true);
        }
    }

    private void initTabView() {
        Log.d(TAG, "setTabView()");

        // Builds a non-swiping pager with a sliding tab strip over mTitleist. The first tab starts
        // selected, and a click moves the selected state to the tapped tab.
        mAddGeofenceViewPagerAdapter = new AddGeofenceViewPagerAdapter(this, this
                .getSupportFragmentManager(), mTitleist);

        mCustomViewPager = (CustomViewPager) findViewById(R.id.pager);
        // Swiping is disabled, so the pages do not change by gesture.
        mCustomViewPager.setPagingEnabled(false);
        mCustomViewPager.setAdapter(mAddGeofenceViewPagerAdapter);

        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        mSlidingTabLayout.setDistribute(true);
        mSlidingTabLayout.setViewPager(mCustomViewPager, null, mTitleist);

        // Assumes the strip has at least two tabs; getTabView(1) is cast and used without a check.
        TextView tvTitle1 = (TextView) mSlidingTabLayout.getTabView(0);
        TextView tvTitle2 = (TextView) mSlidingTabLayout.getTabView(1);

        tvTitle1.setBackgroundResource(R.drawable.tab_geofence_type_bg);
        tvTitle1.setTextColor(getResources().getColorStateList(R.color.tab_geofence_type_selector));
        tvTitle1.setSelected(true);
        mLastSelectedTab = tvTitle1;

        tvTitle2.setBackgroundResource(R.drawable.tab_geofence_type_bg);
        tvTitle2.setTextColor(getResources().getColorStateList(R.color.tab_geofence_type_selector));

        mSlidingTabLayout.setOnTabClickListener(new SlidingTabLayout.onTabClickListener() {
            @Override
            public void onClickItem(int position, View view) {
                TextView tvTitle = (TextView) mSlidingTabLayout.getTabView(position);

                // Tapping the already-selected tab changes nothing; otherwise selection moves from
                // the old tab to the new one.
                if (mLastSelectedTab != tvTitle) {
                    tvTitle.setSelected(true);
                    mLastSelectedTab.setSelected(false);
                    mLastSelectedTab = tvTitle;
                }
            }
        });

        // A transparent indicator and a divider colour of 0 (fully transparent ARGB) leave the
        // selected background as the only visual cue.
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.transparent);
            }

            @Override
            public int getDividerColor(int position) {
                return 0;
            }
        });
    }

    /**
     * Replaces whatever is in the container with the given fragment and records it. The cast means
     * only an AddGeofenceFragment may be passed, or a ClassCastException follows. commit schedules
     * the swap rather than performing it immediately.
     */
    private void setFragment(int  id, Fragment fragment)
    {
        Log.d(TAG,"setFragment()");
        this.fragment = (AddGeofenceFragment) fragment;
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        fragmentTransaction.replace(id, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        // In the notify-list sub-view, Back undoes what backType hid and asks the fragment to show
        // the map again, keeping the activity open.
        if (mBackType.equalsIgnoreCase("geoNotifyList")) {
            controllerLayout.setVisibility(View.VISIBLE);
            txtTitlebar.setText(R.string.addGeofenceTitle);
            btnTitleLeft.setVisibility(View.VISIBLE);
            btnTitleRight.setVisibility(View.VISIBLE);
            fragment.showGeoMapView();
        } else {
            super.onBackPressed();
        }
    }

    @OnClick(R.id.btn_title_left)
    public void onClickLeftBtn() {
        onBackPressed();
    }

    @OnClick(R.id.btn_title_right)
    public void onClickRightBtn() {

        // Only static geofences have a user-typed name to check; dynamic names are set from the
        // device name.
        if (mMapSetting.getGeoType().equalsIgnoreCase("STATIC_GEO")) {
            // The name must be 1 to 10 characters long: "Home" passes, while an 11-character name
            // shows the alert and stops the save.
            if (editGeofenceName.length() < 1 || editGeofenceName.length() > 10) {
                Utility.showAlertDialog(mContext, null, getString(R.string.notValidGeoNameLength), getString(R.string.ok), null);
                return;
            }
            if (!Utility.isDeviceNameValid(editGeofenceName.getText().toString())) {
                Utility.showAlertDialog(mContext, null, getString(R.string.notValidGeoName), getString(R.string.ok), null);
                return;
            }
        }

        // The progress dialog stays up until the response listener, or the overlap branch below,
        // dismisses it.
        showProgress();
        Log.d(TAG,"Type : " + mMapSetting.getGeoType());
        if (mMapSetting.getGeoPageType().equalsIgnoreCase("ADD_GEO")) {

            if (mMapSetting.getGeoType().equalsIgnoreCase("DYNAMIC_GEO")) {

                // Set dynamic geo slave and master device
                ArrayList<DynamicGeoMember> dynamicGeoMembers = mNewDynamicGeoInfoBean.getDynamic_fencing_list();
                // The distance turned into text, for example 100 becomes "100", as member
                // distances are strings.
                String radius = String.valueOf(mNewDynamicGeoInfoBean.getDistance());

                for(DynamicGeoMember dynamicGeoMember : dynamicGeoMembers) {
                    DeviceInfo materDev = mNewDynamicGeoInfoBean.getMasterDevInfo();
                    // The member whose device id matches the master's gid becomes master; every
                    // other member becomes a slave.
                    if (dynamicGeoMember.getDevice_id().equalsIgnoreCase(materDev.getGid())) {
                        dynamicGeoMember.setIs_master(true);
                        dynamicGeoMember.setIs_slave(false);
                    } else {
                        dynamicGeoMember.setIs_master(false);
                        dynamicGeoMember.setIs_slave(true);
                    }
                    // Only members with notification on carry the radius; the others get an empty
                    // distance.
                    if (dynamicGeoMember.isNotity_status()) {
                        dynamicGeoMember.setDistance(radius);
                    } else {
                        dynamicGeoMember.setDistance("");
                    }

                    Log.d(TAG, "device id : " + dynamicGeoMember.getDevice_id()
                            + "\n option : " + dynamicGeoMember.getOption()
                            + "\n getIs_master: " + dynamicGeoMember.getIs_master()
                            + "\n getIs_slave: " + dynamicGeoMember.getIs_slave()
                            + "\n getDistance: " + dynamicGeoMember.getDistance()
                            + "\n getStatus: " + dynamicGeoMember.isNotity_status()
                            + "\n goe name: " + mNewDynamicGeoInfoBean.getDynamic_geo_name()
                            + "\n radius : " +  radius);
                }

                // The colour and the name are copied into the global user info, which the listener
                // sends with editUserInfo once this list call succeeds.
                mNewDynamicGeoInfoBean.setDynamic_geo_color(Utility.getGeoIconDrawable());

                UserInfoBean userInfoBean = GlobalVariables.getInstance().getUserInfoBean();
                userInfoBean.setDynamic_geo_name(mNewDynamicGeoInfoBean.getDynamic_geo_name());
                userInfoBean.setDynamic_geo_color(mNewDynamicGeoInfoBean.getDynamic_geo_color());

                mOkhttpServiceManager.editDynamicGeoList(mNewDynamicGeoInfoBean, mOnResponseListener);
            } else {
                // Rejects a new static geofence whose truncated centre matches an existing one: it
                // shows a toast and closes progress without calling the server.
                if (isStaticGeoCenterOverlap(mNewStaticGeoInfoBean, GlobalVariables.getInstance().getStaticGeoInfoListBean().getGeo_list())) {
                    Toast.makeText(this, R.string.geofencegeMsg1, Toast.LENGTH_SHORT).show();
                    dismissProgress();
                } else {
                    saveStaticGeoListToCloud(mNewStaticGeoInfoBean);
                }
            }
        } else {
           if (mMapSetting.getGeoType().equalsIgnoreCase("DYNAMIC_GEO")) {
                // Editing a dynamic geofence happens in two steps: the members are first sent with
                // option "DEL", and the listener then re-sends them as "UPDATE".
                setDynamicGeo("DEL");
            } else {
                // Has no effect here, since showProgress already ran above and mDialog is still
                // set.
                showProgress();
                // Edit static geo
                mNewStaticGeoInfoBean.setGeo_name(editGeofenceName.getText().toString());
                // The name is read from the field at save time, so edits made after opening the
                // screen are included.
                mOkhttpServiceManager.editStaticGeo(mNewStaticGeoInfoBean, mOnResponseListener);
            }
        }
    }

    /**
     * Treats two centres as the same when both coordinates agree after truncating toward zero to
     * three decimals. For example, 121.5678 and 121.5671 both become 121.567 and count as equal.
     * An empty list gives false.
     */
    private boolean isStaticGeoCenterOverlap(StaticGeoInfoBean mNewStaticGeoInfoBean, ArrayList<StaticGeoInfoBean> geo_list) {
        double new_gps_e = new BigDecimal(mNewStaticGeoInfoBean.getGeo_gps_e()).setScale(3, BigDecimal.ROUND_DOWN).doubleValue();
        double new_gps_n = new BigDecimal(mNewStaticGeoInfoBean.getGeo_gps_n()).setScale(3, BigDecimal.ROUND_DOWN).doubleValue();

        for (StaticGeoInfoBean staticGeoInfoBean : geo_list) {
            double gps_e = new BigDecimal(staticGeoInfoBean.getGeo_gps_e()).setScale(3, BigDecimal.ROUND_DOWN).doubleValue();
            double gps_n = new BigDecimal(staticGeoInfoBean.getGeo_gps_n()).setScale(3, BigDecimal.ROUND_DOWN).doubleValue();
            Log.d(TAG, "StaticGeoCompare(" + new_gps_e + ":" + new_gps_n + ") = (" + gps_e + ":" + gps_n + ")");
            // Both axes must match; a match on one coordinate alone is not an overlap.
            if (new_gps_e == gps_e && new_gps_n == gps_n) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the name from the field just before the add request; success arrives as
     * ADD_STATIC_GEO_LIST_SUCCESS.
     */
    private void saveStaticGeoListToCloud(StaticGeoInfoBean mNewStaticGeoInfoBean) {
        // save to cloud
        mNewStaticGeoInfoBean.setGeo_name(editGeofenceName.getText().toString());
        mOkhttpServiceManager.addStaticGeoList(mNewStaticGeoInfoBean, mOnResponseListener);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Called only in add mode, because the listener is attached only there.
        switch (checkedId) {
            case R.id.staticGeo:
                // Choosing static unlocks the name field and resets the default name. Save keeps
                // its current state until the map-ready broadcast arrives.
                editGeofenceName.setEnabled(true);
                editGeofenceName.setText(R.string.staticGeoName);
                editGeofenceName.setSelection(editGeofenceName.getText().length());
                mMapSetting.setGeoType("STATIC_GEO");

                setFragment(R.id.addGeoFrameLayout, AddGeofenceFragment.newInstance("STATIC_GEO", this));
                break;
            case R.id.dynamicGeo:
                btnTitleRight.setEnabled(true);
                btnTitleRight.setTextColor(Utility.getColorResId(mContext, R.color.white));

                // A dynamic geofence needs at least two devices, a master and at least one other.
                // With fewer, a warning is shown and pressing OK closes the screen.
                if (mUserBean.getDeviceInfoArrayList().size() >= 2) {
                    mMapSetting.setGeoType("DYNAMIC_GEO");
                    setFragment(R.id.addGeoFrameLayout, AddGeofenceFragment.newInstance("DYNAMIC_GEO", this));
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utility.showAlertDialog(mContext,
                                    getString(R.string.warning),
                                    getString(R.string.dynamicGeoSizeCheck),
                                    getString(R.string.ok),
                                    null,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                        }
                    });
                }
                break;
        }
    }

    /**
     * Creates and shows a dialog only when none exists, so repeated calls while one is up do
     * nothing. It cannot be cancelled by the user, so each show must be matched by
     * dismissProgress.
     */
    private void showProgress() {
        if (mDialog == null) {
            mDialog = new Dialog(this, R.style.loadingDialogStyle);
            mDialog.setContentView(R.layout.view_loading_dialog);
            mDialog.setCancelable(false); // 設定點選螢幕Dialog不會消失
            mDialog.setCanceledOnTouchOutside(false); // 設定點選螢幕Dialog不會消失
            if (!mDialog.isShowing()) {
                mDialog.show();
            }
        }
    }

    /**
     * Clearing mDialog lets the next showProgress create a fresh dialog; a dialog that is not
     * showing is left in place.
     */
    private void dismissProgress() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Receives every server response for this screen. It first closes progress, then compares
     * status with CallbackState ordinals, posting its dialogs and the UPDATE step through
     * runOnUiThread.
     */
    private OkhttpServiceManager.OnResponseListener mOnResponseListener = new OkhttpServiceManager.OnResponseListener() {
        @Override
        public void handleAPICallback(final int status, final String errorCode, final String exception) {
            dismissProgress();
            if (status == ConstantValue.CallbackState.EDIT_STATIC_GET_LIST_SUCCESS.ordinal()) {
                Log.d(TAG, "EDIT_STATIC_GET_LIST_SUCCESS");
                finish();
            } else if (status == ConstantValue.CallbackState.ADD_STATIC_GEO_LIST_SUCCESS.ordinal()) {
                Log.d(TAG, "ADD_STATIC_GEO_LIST_SUCCESS");
                finish();
            } else if (status == ConstantValue.CallbackState.EDIT_DYNAMIC_GEO_LIST_SUCCESS.ordinal()) {
                Log.d(TAG, "EDIT_DYNAMIC_GEO_LIST_SUCCESS");
                // Adding, or finishing the UPDATE step, pushes user info with this same listener,
                // and its success finishes the screen. After the "DEL" step in edit mode, members
                // are re-sent as UPDATE. In add mode mEditDynamicGeoType is still null, but the
                // first test short-circuits before it is read.
                if (mMapSetting.getGeoPageType().equalsIgnoreCase("ADD_GEO") || mEditDynamicGeoType.equalsIgnoreCase("UPDATE")) {
                    mOkhttpServiceManager.editUserInfo(GlobalVariables.getInstance().getUserInfoBean(), this);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setDynamicGeo("UPDATE");
                        }
                    });
                }
            } else if (status == ConstantValue.CallbackState.EDIT_USER_INFO_SUCCESS.ordinal()) {
                Log.d(TAG, "EDIT_USER_INFO_SUCCESS");
                finish();
            } else {
                // Any other status, including unknown ones, is treated as a failure.
                Log.d(TAG, "FAIL " + status);
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The error code is formatted into the timeout message. Debug mode appends
                        // the network class and the exception text, and pressing OK closes the
                        // screen.
                        String dialogMsg = String.format(getString(R.string.networkConnectionTimeout), errorCode);
                        if (Utility.isIsDebugMode(getApplicationContext())) {
                            dialogMsg = dialogMsg + "\n" + "Network Class : " + Utility.getNetworkClass(getApplicationContext()) + "\n" + exception;
                            Log.d(TAG, "Error Msg : " + dialogMsg);
                        }

                        Utility.showAlertDialog(mContext,
                                getString(R.string.warning),
                                dialogMsg,
                                getString(R.string.ok),
                                null,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }
                        );
                    }
                });
            }
        }
    };

    /**
     * This method will be invoked when a SettingNameEvent is posted
     * @param event
     */
    public void onEventMainThread(SettingNameEvent event) {
        Log.d(TAG, "SettingNameEvent : " + event.name);
        // Dynamic names are set from the device name, so the field is locked; the field and the
        // bean get the same formatted string.
        editGeofenceName.setEnabled(false);
        editGeofenceName.setText(String.format(mContext.getString(R.string.dynamicGeoName), event.name));
        mNewDynamicGeoInfoBean.setDynamic_geo_name(String.format(mContext.getString(R.string.dynamicGeoName), event.name));
    }

    /**
     * Marks every member with settingType as its option. For UPDATE it also reassigns roles, turns
     * notification on for the master, and gives notifying members the radius. For example, with
     * distance 100, master A, B notifying and C not: A is master with "100", B is a slave with
     * "100", and C is a slave with "".
     */
    private void setDynamicGeo(String settingType) {
        Log.d(TAG, "setDynamicGeo(: " + settingType +  ")");
        boolean hasMaster = false;
        DynamicGeoMember dynamicGeoMemberTemp = new DynamicGeoMember();
        // Recorded before the request so the response listener knows which step just finished.
        mEditDynamicGeoType = settingType;
        ArrayList<DynamicGeoMember> dynamicGeoMembers = mNewDynamicGeoInfoBean.getDynamic_fencing_list();
        String radius = String.valueOf(mNewDynamicGeoInfoBean.getDistance());

        for (DynamicGeoMember dynamicGeoMember : dynamicGeoMembers) {
            dynamicGeoMemberTemp = dynamicGeoMember;
            DeviceInfo materDev = mNewDynamicGeoInfoBean.getMasterDevInfo();
            // Tracks whether any member matches the master's gid.
            if (dynamicGeoMember.getDevice_id().equalsIgnoreCase(materDev.getGid())) {
                hasMaster = true;
            }

            if (settingType.equalsIgnoreCase("UPDATE")) {
                if (dynamicGeoMember.getDevice_id().equalsIgnoreCase(materDev.getGid())) {
                    dynamicGeoMember.setIs_master(true);
                    dynamicGeoMember.setNotity_status(true);
                    dynamicGeoMember.setIs_slave(false);
                } else {
                    dynamicGeoMember.setIs_master(false);
                    dynamicGeoMember.setIs_slave(true);
                }
                if (dynamicGeoMember.isNotity_status()) {
                    dynamicGeoMember.setDistance(radius);
                } else {
                    dynamicGeoMember.setDistance("");
                }
            }

            // Runs for both settings, so a "DEL" request carries every member tagged for deletion.
            dynamicGeoMember.setOption(settingType);
            Log.d(TAG, "{ device id : " + dynamicGeoMember.getDevice_id()
                    + "\n option : " + dynamicGeoMember.getOption()
                    + "\n getIs_master: " + dynamicGeoMember.getIs_master()
                    + "\n getIs_slave: " + dynamicGeoMember.getIs_slave()
                    + "\n getDistance: " + dynamicGeoMember.getDistance()
                    + "\n getStatus: " + dynamicGeoMember.isNotity_status()
                    + "\n goe name: " + mNewDynamicGeoInfoBean.getDynamic_geo_name()
                    + "\n radius : " +  radius + "} ");
        }

        // If no member matched, the last member iterated becomes master with the radius. With an
        // empty list the temporary member is a fresh object outside the list, so nothing sent
        // changes.
        if (!hasMaster) {
            dynamicGeoMemberTemp.setIs_master(true);
            dynamicGeoMemberTemp.setDistance(radius);
        }

        // Set user info
        UserInfoBean userInfoBean = GlobalVariables.getInstance().getUserInfoBean();
        userInfoBean.setDynamic_geo_name(mNewDynamicGeoInfoBean.getDynamic_geo_name());

        // The DEL step already shows progress from onClickRightBtn, while UPDATE arrives from the
        // listener after progress was dismissed.
        if (settingType.equalsIgnoreCase("UPDATE")) {
            // Edit dynamic geo
            showProgress();
        }
        mOkhttpServiceManager.editDynamicGeoList(mNewDynamicGeoInfoBean, mOnResponseListener);
    }

    /**
     * Called by the fragment when it switches views. For "geoNotifyList" it hides the type
     * controls and Save and retitles the bar; onBackPressed reverses this. Other values only
     * record the type.
     */
    @Override
    public void backType(String type) {
        mBackType = type;
        if (type.equalsIgnoreCase("geoNotifyList")) {
            controllerLayout.setVisibility(View.GONE);
            txtTitlebar.setText(R.string.geofencegeMsg3);
            btnTitleLeft.setText(R.string.no);
            btnTitleLeft.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the title bar layout unchanged while Save is
            // hidden.
            btnTitleRight.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Enables Save when the map-ready broadcast carries mapReady true; missing extras or false
     * leave it disabled.
     */
    private class MapReadyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already limits deliveries to this action; the check repeats it before
            // reading extras.
            if (intent.getAction().equals("com.quaronex.smarttown.action.mapready")) {
                if (intent.getExtras() != null) {
                    if (intent.getBooleanExtra("mapReady", false)) {
                        btnTitleRight.setEnabled(true);
                        btnTitleRight.setTextColor(Utility.getColorResId(mContext, R.color.white));
                    }
                }
            }
        }
    }
}
