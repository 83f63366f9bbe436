/*
 * Shows the tracker device list and narrows it by a device-mode filter. On every start it shows a
 * progress indicator and asks the cloud for the device list, passing a GetCloudImpl built from the
 * shared OkhttpServiceManager and UserBeanManager. The completion event in onEventMainThread
 * writes the global user bean to the cache and to file, then runs updateModeFilter and
 * updateFilteredDeviceList in that order before handing the result to updateDeviceInfoList. The
 * filter list is seeded from intent extras or saved state and defaults to "all". It can later be
 * replaced by the focused device's mode or by a pick in the mode dialog, which triggers another
 * sync.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.mainentry;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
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
import com.quaronex.smarttown.server.GetCloudImpl;
import com.quaronex.smarttown.server.databean.DevEventBean;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.adapter.DeviceModeAdapter;
import com.quaronex.smarttown.viewactivity.customactivity.locationactivity.BaseLocationActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.other.SettingActivity;
import com.valtano.OkhttpServiceManager;
import com.valtano.eventbus.CloudApiFinishEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class TrackerActivityImpl extends BaseLocationActivity implements AdapterView.OnItemClickListener
{
    /**
     * Built once with this activity and reused by both syncDeviceList and onRefreshList.
     */
    private OkhttpServiceManager mOkHttpManager = new OkhttpServiceManager(this);
    private UserBeanManager mUserBeanManager;
    private DeviceModeAdapter deviceModeAdapter;
    /**
     * Index 0 is always the "all" entry, followed by the tracker types, so a dialog row position
     * maps straight to an index here in onItemClick.
     */
    private ArrayList<DeviceTypeConstants.DeviceTypeItem> mDeviceTypeItems;
    private Dialog mDialog;
    /**
     * The mode id highlighted in the dialog; updateModeFilter and onItemClick keep it equal to the
     * first filter entry.
     */
    private String selectTypeId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // If any extras exist, saved state is not read, even when the extras lack
        // DEVICE_MODE_FILTER; the filter is then null and falls back to "all" below.
        if (this.getIntent().getExtras() != null)
        {
            if (this.getIntent().getExtras().containsKey("fcmDevType"))
                GlobalVariables.getInstance().setCurrentDeviceType(this.getIntent().getExtras().getString("fcmDevType"));

            mDeviceModeFilter = this.getIntent().getExtras().getStringArrayList("DEVICE_MODE_FILTER");
        }
        else if (savedInstanceState != null)
        {
            // Restored after recreation
            mDeviceModeFilter = savedInstanceState.getStringArrayList("DEVICE_MODE_FILTER");
        }
        // A missing or empty filter becomes ["all"], so later code can read get(0) without a size
        // check.
        mDeviceModeFilter = mDeviceModeFilter == null ? new ArrayList<String>() : mDeviceModeFilter;
        if (mDeviceModeFilter.size() == 0)
            mDeviceModeFilter.add("all");

        CacheImpl cacheImpl = new CacheImpl(this);
        mUserBeanManager = new UserBeanManager(this, cacheImpl);
        // Loads the cached user data for device type "BLT-001" before any network sync.
        mUserBeanManager.getCache(this, this.getDeviceType());

        // Battery charge settings value
        this.setBatteryRange(4.15, 3.48);

        this.setTitleBar(R.string.menuTracker);

        // Initialize deviceMode
        ArrayList<DeviceTypeConstants.DeviceTypeItem> typeItemArrayList = DeviceTypeConstants.createDeviceTypes(DeviceTypeConstants.ClassType.TRACKER);
        // "all" is added first, ahead of the tracker types, to keep the index 0 rule above.
        mDeviceTypeItems = new ArrayList<>();
        mDeviceTypeItems.add(new DeviceTypeConstants.DeviceTypeItem("all", R.string.allMode));
        for(DeviceTypeConstants.DeviceTypeItem typeItem : typeItemArrayList)
        {
            mDeviceTypeItems.add(typeItem);
        }

        deviceModeAdapter = new DeviceModeAdapter(this, mDeviceTypeItems);
        // The dialog selection always starts at "all", even when a restored filter names another
        // mode.
        selectTypeId = mDeviceTypeItems.get(0).getTypeId();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Runs on every start, so the list is fetched again whenever the screen returns to the
        // foreground.
        syncDeviceList();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Keep the mode filter across recreation.
        outState.putStringArrayList("DEVICE_MODE_FILTER", mDeviceModeFilter);
    }

    private void syncDeviceList()
    {
        // Dismissed in onEventMainThread on both success and failure.
        this.showProgress();
        GetCloudImpl getCloud = new GetCloudImpl(this, mOkHttpManager, mUserBeanManager);
        // The reply arrives asynchronously and ends in onEventMainThread.
        mOkHttpManager.getDeviceList(Utility.getClientToken(this), getCloud);
    }

    public void onEventMainThread(CloudApiFinishEvent event)
    {
        this.dismissProgress();
        if (event.isFail)
        {
            // The event's error code is formatted into the timeout message.
            String dialogMsg = String.format(getString(R.string.networkConnectionTimeout), event.errorCode);
            Utility.showAlertDialog(this, getString(R.string.warning), dialogMsg, getString(R.string.ok), null,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Pressing OK closes the screen, so a failed fetch leaves no empty
                            // list behind.
                            TrackerActivityImpl.this.finish();
                        }
                    });
        }
        else
        {
            // The cache and file are written before the user bean is read below; an IOException is
            // only printed, and the list update still goes ahead.
            try
            {
                //--------  update cache
                mUserBeanManager.updateCache(this.getDeviceType(), GlobalVariables.getInstance().getUserBean());
                // ------ update file
                GlobalVariables.getInstance().SaveToFile(this.getApplication());
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }


            // With no user bean, the list is cleared by passing two empty lists.
            if(GlobalVariables.getInstance().getUserBean() == null)
                updateDeviceInfoList(new ArrayList<DeviceInfo>(), new ArrayList<DevEventBean>());
            else
            {
                // The order matters because updateModeFilter may replace the filter that
                // updateFilteredDeviceList reads.
                updateModeFilter();
                updateFilteredDeviceList();
            }
        }
    }

    /** Must run before updateFilteredDeviceList().
     *  Switches the mode filter to the mode of the focused device.
     * */
    private void updateModeFilter()
    {
        UserBean userBean = GlobalVariables.getInstance().getUserBean();

        // With no focused device, or none matching its id, the filter is left unchanged.
        if (null != focusDeviceID && null != userBean)
        {
            ArrayList<DeviceInfo> infos = userBean.getDeviceInfoArrayList();

            infos = infos != null ? infos : new ArrayList<DeviceInfo>();
            for (DeviceInfo info : infos)
            {
                if (info.getDeviceId().equalsIgnoreCase(focusDeviceID))
                {
                    String mode = info.getDeviceSettings().getDeviceMode();
                    mDeviceModeFilter.clear();
                    // Modes are split on "-", so "A-B" gives ["A", "B"]; only the first part
                    // becomes selectTypeId and is used by filterList.
                    mDeviceModeFilter.addAll(Arrays.asList(mode.split("-")));
                    selectTypeId = mDeviceModeFilter.get(0);
                    break;
                }
            }
        }

    }

    /**
     * Updates the device and event lists by the mode filter.
     * */
    private void updateFilteredDeviceList()
    {
        UserBean userBean = GlobalVariables.getInstance().getUserBean();
        // Null lists from the user bean become empty lists, so the loops below run zero times
        // instead of failing.
        ArrayList<DeviceInfo> infos = userBean.getDeviceInfoArrayList() == null ? new ArrayList<DeviceInfo>() : userBean.getDeviceInfoArrayList();
        ArrayList<DevEventBean> events = userBean.getDevLastGeoListBean() == null ? new ArrayList<DevEventBean>() : userBean.getDevLastGeoListBean();

        final ArrayList<DeviceInfo> filterList = filterList(infos);
        final ArrayList<DevEventBean> filterEvent = new ArrayList<>();
        // Each filtered device collects every event whose device id matches, ignoring case. Events
        // come out grouped in device order, and events of filtered-out devices are dropped.
        for (DeviceInfo deviceInfo : filterList)
        {
            for (DevEventBean devEvent : events)
            {
                if (devEvent.getDevId().equalsIgnoreCase(deviceInfo.getDeviceId()))
                {
                    filterEvent.add(devEvent);
                }
            }
        }
        updateDeviceInfoList(filterList, filterEvent);
    }

    /** filter list by mode */
    private ArrayList<DeviceInfo> filterList(ArrayList<DeviceInfo> list)
    {
        // Works on a copy so that removing entries never changes the list being iterated.
        ArrayList<DeviceInfo> subList = new ArrayList<>();
        subList.addAll(list);
        // Remove devices whose mode doesn't contain the selected mode
        for (DeviceInfo info : list)
        {
            final String mode = info.getDeviceSettings().getDeviceMode();
            // If get all, filter nothing
            if(mDeviceModeFilter.get(0).equalsIgnoreCase("all"))
                break;
            // This is a case-sensitive substring match on the first filter entry. Filter "B" keeps
            // a device whose mode is "A-B" and removes one whose mode is "A".
            if (!mode.contains(mDeviceModeFilter.get(0)))
                subList.remove(info);
        }
        return subList;
    }

    @Override
    protected int getTabImageId()
    {
        return R.drawable.ico_all_device_tracker;
    }

    @Override
    public String getDetailMessageType()
    {
        return "LIST_FRAGMENT";
    }

    @Override
    public String getSingleMessageType()
    {
        return "MSG_FRAGMENT";
    }

    @Override
    protected void onSlidingTabClick(int tabPosition)
    {
    }

    @Override
    public void onDropUpHistoryView()
    {
    }

    @Override
    public void onDropDownHistoryView()
    {
        // Pulling the history view down shows the geofence again.
        this.setGeofenceVisible(true);
    }

    @Override
    public void startSettingActivity()
    {
        // Hands the current filter list to the settings screen.
        startActivity(new Intent(this, SettingActivity.class).putExtra("DEVICE_MODE_FILTER", mDeviceModeFilter));
    }

    @Override
    public GeofenceBean getGeofenceBean()
    {
        return Utility.getGeofenceBean(this);
    }

    @Override
    public String getDeviceType()
    {
        // Used as the cache key in getCache and updateCache.
        return "BLT-001";
    }

    @Override
    public Location getCurrentGpsLocation()
    {
        return Utility.getCurrentGpsLocation(this);
    }

    @Override
    public void onRefreshList()
    {
        // Refresh device & event
        GetCloudImpl getCloud = new GetCloudImpl(this, mOkHttpManager, mUserBeanManager );
        // Unlike syncDeviceList, no progress is shown here, but the completion event still calls
        // dismissProgress.
        mOkHttpManager.getDeviceList(Utility.getClientToken(this), getCloud);
    }

    @Override
    public void onClickTitleView()
    {
        // A new dialog is built on each title click, and mDialog always points to the latest one.
        mDialog = new Dialog(this, R.style.devModeDialogStyle);
        mDialog.setContentView(R.layout.view_change_device_mode);
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();

        final ListView deviceModeLV = (ListView) mDialog.findViewById(R.id.list_change_mode);
        deviceModeLV.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        deviceModeLV.setOnItemClickListener(this);
        deviceModeLV.setAdapter(deviceModeAdapter);
        // Posting defers the highlight until the list view has handled its queued work after the
        // adapter was attached.
        deviceModeLV.post(new Runnable()
        {
            @Override
            public void run()
            {
                deviceModeAdapter.setSelectedItem(selectTypeId);
            }
        });


        Button cancelBtn = (Button) mDialog.findViewById(R.id.btn_change_mode_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Lets the button close the dialog directly, without picking a mode.
                if (mDialog != null && mDialog.isShowing())
                    mDialog.dismiss();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The adapter was built from the same list, so the clicked position indexes
        // mDeviceTypeItems.
        selectTypeId = mDeviceTypeItems.get(position).getTypeId();
        deviceModeAdapter.setSelectedItem(selectTypeId);

        // The filter becomes just the picked id; picking "all" turns filtering off.
        mDeviceModeFilter.clear();
        mDeviceModeFilter.add(selectTypeId);

        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();

        // Refetches so the new filter is applied when the result arrives. If a focused device is
        // set, updateModeFilter replaces this pick with that device's mode.
        syncDeviceList();
    }
}
