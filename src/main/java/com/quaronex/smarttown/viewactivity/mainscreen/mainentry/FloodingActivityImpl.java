/*
 * Shows the flood-alert device list for type "BLW-001". On each start it requests the user's info
 * through GetTownDataImpl and waits for a CloudApiFinishEvent delivered on the main thread. A
 * success stores the user bean in the cache under this type, saves the global state to file and
 * rebuilds the list with no mode filtering. A failure shows a timeout dialog whose OK button
 * closes the activity. Refresh repeats the same request, and tapping the title view does nothing.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.mainentry;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.quaronex.smarttown.GlobalVariables;
import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.DeviceInfo;
import com.quaronex.smarttown.dataobject.GeofenceBean;
import com.quaronex.smarttown.dataobject.UserBean;
import com.quaronex.smarttown.dataobject.cache.CacheImpl;
import com.quaronex.smarttown.dataobject.cache.UserBeanManager;
import com.quaronex.smarttown.server.GetTownDataImpl;
import com.quaronex.smarttown.server.databean.DevEventBean;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.customactivity.locationactivity.BaseLocationActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.other.SettingActivity;
import com.valtano.OkhttpServiceManager;
import com.valtano.eventbus.CloudApiFinishEvent;

import java.io.IOException;
import java.util.ArrayList;

//deviceMode -> BLW-001
public class FloodingActivityImpl extends BaseLocationActivity {
    /**
     * Built when the activity object is constructed and reused for every user-info request.
     */
    private OkhttpServiceManager mOkHttpManager = new OkhttpServiceManager(this);
    private UserBeanManager mUserBeanManager;

    // create layout, create when activity create
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleBar(R.string.menuFloodingAlert);

        if (getIntent().getExtras() != null) {
            // A launch from a notification may carry fcmDevType, which is written to the global
            // current device type.
            if (getIntent().getExtras().containsKey("fcmDevType")) {
                GlobalVariables.getInstance().setCurrentDeviceType(getIntent().getExtras().getString("fcmDevType"));
            }
        }

        CacheImpl cacheImpl = new CacheImpl(this);
        mUserBeanManager = new UserBeanManager(this, cacheImpl);
        // Loads what is cached under "BLW-001" before the first sync runs.
        mUserBeanManager.getCache(this, getDeviceType());
    }

    @Override
    protected void onStart() {
        super.onStart();
        syncFloodingDeviceList();
    }

    /**
     * No spinner is shown here, although the event handler still calls dismissProgress.
     */
    private void syncFloodingDeviceList() {
        GetTownDataImpl mGetTownDataImpl = new GetTownDataImpl(this, mOkHttpManager, mUserBeanManager);
        mOkHttpManager.getUserInfo(mGetTownDataImpl); //GET user info

    }

    public void onEventMainThread(CloudApiFinishEvent event) {  //加邊GET的，將user的裝置狀態去更新
        dismissProgress();
        // On failure the error code is formatted into the timeout message, and tapping OK closes
        // this activity.
        if (event.isFail) {
            String dialogMsg = String.format(getString(R.string.networkConnectionTimeout), event.errorCode);
            Utility.showAlertDialog(this, getString(R.string.warning), dialogMsg, getString(R.string.ok), null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FloodingActivityImpl.this.finish();
                }
            });
        } else {
            // The user bean is cached under this type, then the globals are saved. A failed save
            // is only printed, and the list is still refreshed.
            mUserBeanManager.updateCache(getDeviceType(), GlobalVariables.getInstance().getUserBean());
            try {
                GlobalVariables.getInstance().SaveToFile(getApplication());
            } catch (IOException e) {
                e.printStackTrace();
            }
            updateDeviceList();
        }
    }

    /**
     * A null bean or null lists become empty lists, so updateDeviceInfoList never receives null.
     */
    private void updateDeviceList() {
        UserBean userBean = GlobalVariables.getInstance().getUserBean();
        if (userBean == null) {
            updateDeviceInfoList(new ArrayList<DeviceInfo>(), new ArrayList<DevEventBean>());
        } else {
            ArrayList<DeviceInfo> infos = (userBean.getDeviceInfoArrayList() == null) ? new ArrayList<DeviceInfo>() : userBean.getDeviceInfoArrayList();
            ArrayList<DevEventBean> events = (userBean.getDevLastGeoListBean() == null) ? new ArrayList<DevEventBean>() : userBean.getDevLastGeoListBean();
            // Unlike the community screen, every device and event is shown here regardless of
            // mDeviceModeFilter.
            updateDeviceInfoList(infos, events);
        }
    }

    @Override
    protected int getTabImageId() {
        return R.drawable.ico_all_device_flooding;
    }

// msg & list
    @Override
    public String getDetailMessageType() {
        return "LIST_FRAGMENT";
    }

    @Override
    public String getSingleMessageType() {
        return "MSG_FRAGMENT";
    }

    @Override
    public String getDeviceType() {
        // Key used for loading and updating the cache.
        return "BLW-001";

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
    }   //事件定位

    @Override
    public Location getCurrentGpsLocation() {
        return Utility.getCurrentGpsLocation(this);
    }

    @Override
    public void onRefreshList() {
        // Same request as onStart; the result again arrives in onEventMainThread.
        syncFloodingDeviceList();
    }

    @Override
    public void startSettingActivity() {
        // mDeviceModeFilter is never set in this class, so whatever value the base activity holds
        // is passed to settings.
        startActivity(new Intent(this, SettingActivity.class).putExtra("DEVICE_MODE_FILTER", mDeviceModeFilter));
    }

    @Override
    public void onClickTitleView() {
    }
}
