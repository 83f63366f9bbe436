/*
 * Shows the community (PM2.5) device list. On each start it asks the server for the user's info,
 * and the result comes back as a CloudApiFinishEvent on the main thread. A successful result is
 * written to the per-type cache and the global state file, then the device list is rebuilt and
 * narrowed by the device mode filter. The filter comes from the launching intent and defaults to
 * "all". Picking a mode in the dialog opened from the title view replaces the filter and starts a
 * fresh sync, and the filter list is also handed to the settings screen.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.mainentry;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.quaronex.smarttown.GlobalVariables;
import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.DeviceInfo;
import com.quaronex.smarttown.dataobject.DeviceTypeConstants;
import com.quaronex.smarttown.dataobject.GeofenceBean;
import com.quaronex.smarttown.dataobject.UserBean;
import com.quaronex.smarttown.dataobject.cache.CacheImpl;
import com.quaronex.smarttown.dataobject.cache.UserBeanManager;
import com.quaronex.smarttown.server.GetTownDataImpl;
import com.quaronex.smarttown.server.databean.DevEventBean;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.adapter.DeviceModeAdapter;
import com.quaronex.smarttown.viewactivity.customactivity.locationactivity.BaseLocationActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.other.SettingActivity;
import com.valtano.OkhttpServiceManager;
import com.valtano.eventbus.CloudApiFinishEvent;

import java.io.IOException;
import java.util.ArrayList;

public class CommunityActivityImpl extends BaseLocationActivity implements AdapterView.OnItemClickListener {

    /**
     * Built when the activity object is constructed. It is shared by every sync and refresh, so
     * all user-info requests go through this one manager.
     */
    private OkhttpServiceManager mOkHttpManager = new OkhttpServiceManager(this);
    /**
     * Created in onCreate, so onStart and the event handler depend on onCreate having run first.
     */
    private UserBeanManager mUserBeanManager;

    private Dialog mDialog; //for device mode selection
    /**
     * Options shown in the mode dialog: the "all" entry at index 0 followed by the PM25 types, so
     * a list position maps straight to an item here.
     */
    private ArrayList<DeviceTypeConstants.DeviceTypeItem> mDeviceTypeItems;
    private DeviceModeAdapter deviceModeAdapter;
    /**
     * Type id of the highlighted dialog entry. It starts as the "all" entry and changes only in
     * onItemClick.
     */
    private String selectTypeId;   //device mode

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleBar(R.string.menuSecure);

        if (getIntent().getExtras() != null) {
            // A launch from a notification may carry fcmDevType, which is written to the global
            // current device type.
            if (getIntent().getExtras().containsKey("fcmDevType")) {
                GlobalVariables.getInstance().setCurrentDeviceType(getIntent().getExtras().getString("fcmDevType"));
            }
            mDeviceModeFilter = getIntent().getExtras().getStringArrayList("DEVICE_MODE_FILTER");
        }
        //防呆需要
        mDeviceModeFilter = (mDeviceModeFilter == null) ? new ArrayList<>() : mDeviceModeFilter;
        // A missing or empty filter becomes ["all"], so updateDeviceList can always read index 0.
        if( mDeviceModeFilter.size() == 0 ){
            mDeviceModeFilter.add("all");
        }

        CacheImpl cacheImpl = new CacheImpl(this);  //in device
        mUserBeanManager = new UserBeanManager(this, cacheImpl);
        // Loads what is cached under "BLA-001" before the first sync runs.
        mUserBeanManager.getCache(this, getDeviceType()); //get file from cache manager

        //device mode selection
        ArrayList<DeviceTypeConstants.DeviceTypeItem> typeItemArrayList = DeviceTypeConstants.createDeviceTypes(DeviceTypeConstants.ClassType.PM25);
        mDeviceTypeItems = new ArrayList<>();
        mDeviceTypeItems.add(new DeviceTypeConstants.DeviceTypeItem("all", R.string.allMode));  //顯示抓所有裝置
        for (DeviceTypeConstants.DeviceTypeItem typeItem : typeItemArrayList) {
            mDeviceTypeItems.add(typeItem);
        }
        deviceModeAdapter = new DeviceModeAdapter(this, mDeviceTypeItems);
        selectTypeId = mDeviceTypeItems.get(0).getTypeId();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including a return from settings, so the list is fetched again each
        // time the screen becomes visible.
        syncCommunityDeviceList();
    }

    // call the api
    private void syncCommunityDeviceList() {
        // The spinner is closed in onEventMainThread on both success and failure.
        showProgress();
        GetTownDataImpl mGetTownDataImpl = new GetTownDataImpl(this, mOkHttpManager, mUserBeanManager);
        mOkHttpManager.getUserInfo(mGetTownDataImpl); //GET user info
    }

    // api處理 網路操作超時
    public void onEventMainThread(CloudApiFinishEvent event) {
        dismissProgress();
        // On failure the error code is formatted into the timeout message, and tapping OK closes
        // this activity.
        if (event.isFail) {
            String dialogMsg = String.format(getString(R.string.networkConnectionTimeout), event.errorCode);
            Utility.showAlertDialog(this, getString(R.string.warning), dialogMsg, getString(R.string.ok), null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CommunityActivityImpl.this.finish();
                }
            });
        } else {
            // On success the user bean is cached under this screen's type and the globals are
            // saved. A failed save is only printed, and the list is still updated.
            mUserBeanManager.updateCache(getDeviceType(), GlobalVariables.getInstance().getUserBean()); //update chache
            try {
                GlobalVariables.getInstance().SaveToFile(getApplication());
            } catch (IOException e) {
                e.printStackTrace();
            }
            updateDeviceList();
        }
    }

    /**
     * Rebuilds the list from the global user bean, turning a null bean or null lists into empty
     * lists so that updateDeviceInfoList never receives null.
     */
    private void updateDeviceList() {
        UserBean userBean = GlobalVariables.getInstance().getUserBean();    //get userBean info
        if (userBean == null) {
            updateDeviceInfoList(new ArrayList<DeviceInfo>(), new ArrayList<DevEventBean>());
        } else {
            ArrayList<DeviceInfo> infos = (userBean.getDeviceInfoArrayList() == null) ? new ArrayList<DeviceInfo>() : userBean.getDeviceInfoArrayList();
            ArrayList<DevEventBean> events = (userBean.getDevLastGeoListBean() == null) ? new ArrayList<DevEventBean>() : userBean.getDevLastGeoListBean();

            // Only the first filter entry is checked, ignoring case. "all" or "pm25" shows the
            // full lists; anything else, such as a type id picked in the dialog that is neither of
            // these, shows an empty list.
            if( mDeviceModeFilter.get(0).equalsIgnoreCase("all") || mDeviceModeFilter.get(0).equalsIgnoreCase("pm25")) {
                updateDeviceInfoList(infos, events);
            }else{
                updateDeviceInfoList(new ArrayList<DeviceInfo>(), new ArrayList<DevEventBean>());
            }
        }
    }

    @Override
    public String getDeviceType() {   //set deviceType for tag in this dir
        // Key used for loading and updating the cache.
        return "BLA-001";
    }

    @Override
    protected int getTabImageId() {  //set tab icon
        return R.drawable.ico_all_device_community;
    }

    @Override
    public String getDetailMessageType() {  //set tab func name
        return "CHART_FRAGMENT";
    }

    @Override
    public String getSingleMessageType() {
        return "MSG_FRAGMENT";
    }

    @Override
    protected void onSlidingTabClick(int tabPosition) {
    }

    @Override
    public void onDropUpHistoryView() {
    }

    @Override
    public void onDropDownHistoryView() {
    }

    @Override
    public GeofenceBean getGeofenceBean() {
        return Utility.getGeofenceBean(this);
    }

    @Override
    public Location getCurrentGpsLocation() { //get longitude, latitude
        return Utility.getCurrentGpsLocation(this);
    }

    /**
     * Sends the same request as syncCommunityDeviceList but without showing the spinner; the event
     * handler still calls dismissProgress.
     */
    @Override
    public void onRefreshList() {
        GetTownDataImpl mGetTownDataImpl = new GetTownDataImpl(this, mOkHttpManager, mUserBeanManager);
        mOkHttpManager.getUserInfo(mGetTownDataImpl); //GET user info
    }

    @Override
    public void startSettingActivity() {
        // Passes the current filter list to the settings screen.
        startActivity(new Intent(this, SettingActivity.class).putExtra("DEVICE_MODE_FILTER", mDeviceModeFilter));
    }

// call the device mode list when tab title click
    @Override
    public void onClickTitleView() {
        // A new dialog is built on each title click. The adapter and mDeviceTypeItems are reused,
        // so the last selection carries over between openings.
        mDialog = new Dialog(this, R.style.devModeDialogStyle); //set style
        mDialog.setContentView(R.layout.view_change_device_mode);
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();

        ListView deviceModeLV = (ListView) mDialog.findViewById(R.id.list_change_mode); //set listView
        deviceModeLV.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE); //set a choice
        deviceModeLV.setOnItemClickListener(this);  //option event
        deviceModeLV.setAdapter(deviceModeAdapter); //custom adapter
        //在列表創建好加入列表

        deviceModeLV.post(new Runnable() {
            @Override
            public void run() {
                // Runs after the list has been attached, restoring the highlight for the last
                // picked selectTypeId.
                deviceModeAdapter.setSelectedItem(selectTypeId);
            }
        });

        Button cancelBtn = (Button) mDialog.findViewById(R.id.btn_change_mode_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against dismissing a dialog that is already closed.
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        });
    }
// when you click to a deviceType list, the dialog will close and call the device into this.
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
       // The position indexes mDeviceTypeItems directly because the adapter was built from that
       // same list. The filter is replaced by this single id, the dialog is closed, and a fresh
       // sync shows the list for it; picking "all" at index 0 brings back the full list.
       selectTypeId = mDeviceTypeItems.get(position).getTypeId();
        deviceModeAdapter.setSelectedItem(selectTypeId);
        mDeviceModeFilter.clear();
        mDeviceModeFilter.add(selectTypeId);
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        syncCommunityDeviceList();
    }
}
