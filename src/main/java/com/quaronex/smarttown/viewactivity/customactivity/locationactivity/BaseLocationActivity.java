/*
 * Abstract base screen that shows a map fragment above a collapsible history panel with a sliding
 * row of device tabs, plus a header with the selected device's name, battery and signal. onCreate
 * binds views, registers with EventBus, builds a MapSetting and map fragment, and reads a mode
 * filter and a focus device id, then initView and initTabView build the empty lists and the tab
 * pager. Subclasses push data through updateDeviceInfoList, which refills the lists, keeps or
 * moves the selected tab through CurrentSelectTab and posts SettingMarkerEvent. The drop-down
 * button and ChangeDataEvent switch the map between layouts using the shared flags isDropUpAction,
 * isDetailMsgType and mMapStatus.
 */
package com.quaronex.smarttown.viewactivity.customactivity.locationactivity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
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

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.DeviceInfo;
import com.quaronex.smarttown.server.databean.DevEventBean;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.BaseActivity;
import com.quaronex.smarttown.viewactivity.map.GpsMapFragmentV2;
import com.quaronex.smarttown.util.Custom.CustomViewPager;
import com.quaronex.smarttown.viewactivity.cutsomview.slidingtab.SlidingTabLayout;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.geofence.MapSetting;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.other.GeoListActivity;
import com.valtano.eventbus.ChangeDataEvent;
import com.valtano.eventbus.ChangeDevNameEvent;
import com.valtano.eventbus.DropDownUpEvent;
import com.valtano.eventbus.SettingMarkerEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public abstract class BaseLocationActivity extends BaseActivity implements MapInteractionListener , SlidingTabLayout.onTabClickListener {

    private final String TAG = BaseLocationActivity.class.getSimpleName();

    @InjectView(R.id.historyLayout)         LinearLayout    historyLayout;
    @InjectView(R.id.tabLayout)             RelativeLayout  tabLayout;
    @InjectView(R.id.historyBar)            RelativeLayout  historyBar;
    @InjectView(R.id.layout_title_bar)      RelativeLayout  layoutTitleBar;

    @InjectView(R.id.btnDropDown)           ImageButton     btnDropDown;
    @InjectView(R.id.btnGeofence)           ImageButton     btnGeofence;
    @InjectView(R.id.btn_title_left)        Button          btnTitleLeft;
    @InjectView(R.id.btn_title_right)       Button          btnTitleRight;
    @InjectView(R.id.btn_titlebar_title)    Button          btnTitlebarTitle;
    @InjectView(R.id.ivBattery)             ImageView       ivBattery;
    @InjectView(R.id.tvBattery)             TextView        tvBattery;
    @InjectView(R.id.ivLoraSignal)          ImageView       ivLoraSignal;
    @InjectView(R.id.tvDevName)             TextView        tvDevName;
    @InjectView(R.id.ivBatteryBg)           ImageView       ivBatteryBg;

    /**
     * True while the history panel is pulled down and the map fills its frame; onClickDropDowntBtn
     * toggles it and posts it in a DropDownUpEvent.
     */
    private boolean                         isDropUpAction = false;
    /**
     * Set false by a ChangeDataEvent (marker mode) and back to true when the drop-down button
     * collapses the panel; selectDeviceTab reads it.
     */
    private boolean                         isDetailMsgType = true;
    /**
     * Passed to the adapter's setDetailMsgType; it moves together with isDetailMsgType in every
     * path that sets both.
     */
    private boolean                         mMapStatus = false;

    /**
     * Tab 0 is the "All" tab with an empty device id; tab i+1 corresponds to
     * mDeviceInfoList.get(i).
     */
    private CurrentSelectTab                currentSelectTab            = new CurrentSelectTab();
    /**
     * first is the maximum and second the minimum battery value, passed in that order to
     * Utility.getBatteryResourceID; setBatteryRange replaces it.
     */
    private Pair<Double,Double>             mBatteryRange               = new Pair<>(4.15, 3.25);

    private HistoryViewPagerAdapterV2       mHistoryViewPagerAdapter;
    private SlidingTabLayout                mSlidingTabLayout;
    private MapSetting                      mMapSetting;
    private CustomViewPager                 mHistoryViewPager;

    /**
     * mDevIconList and mDevNameList carry one extra leading "All" entry, so they are one longer
     * than mDeviceInfoList; all four are created once in initView and only cleared and refilled
     * afterwards.
     */
    private ArrayList<Integer>              mDevIconList;
    private ArrayList<String>               mDevNameList;
    private ArrayList<DeviceInfo>           mDeviceInfoList;
    private ArrayList<DevEventBean>         mLastDevEventList;

    public final static String              DEVICE_MODE_FILTER         = "DEVICE_MODE_FILTER";
    /**
     * Filled from intent extras or saved state in onCreate; getStringArrayList yields null when
     * the key is missing.
     */
    protected ArrayList<String>             mDeviceModeFilter          = new ArrayList<>();
    /**
     * A device to select once data arrives; updateDeviceInfoList resets it to "" after using it.
     */
    protected String                        focusDeviceID;

    private Dialog                          mDialog;
    /**
     * mLastSelectedTab is the one visible selection marker; selecting another tab hides it and
     * takes the new one's place.
     */
    private ImageView                       mLastSelectedTab,ivFirstTab;

    // Extend by the other activity
    protected abstract  void                onSlidingTabClick(int pos);

    public abstract     void                onClickTitleView();

    public abstract     void                startSettingActivity();
    public abstract     String              getSingleMessageType();
    public abstract     String              getDetailMessageType();

    public abstract     void                onDropDownHistoryView();
    public abstract     void                onDropUpHistoryView();

    @DrawableRes
    protected abstract int                  getTabImageId();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 先設定 view
        setContentView(R.layout.activity_gps_map);
        // Must follow setContentView, since the views it looks up exist only after the layout is
        // inflated.
        ButterKnife.inject(this);
        // Paired with unregister in onDestroy; the onEventMainThread methods below only receive
        // events while registered.
        EventBus.getDefault().register(this);

        // 設定 Fragment
        mMapSetting = new MapSetting();
        // The same settings object goes to Utility and to the map fragment below, and
        // getMapSetting later returns it.
        mMapSetting.setMapType("MAIN_PAGE");
        mMapSetting.setMainPageType(getDeviceType());
        Utility.setMapSetting(this, mMapSetting);

        // 跳頁
        if (getIntent().getExtras() != null){
            mDeviceModeFilter   = getIntent().getExtras().getStringArrayList(DEVICE_MODE_FILTER);
            focusDeviceID       = getIntent().getExtras().getString("fcmDevId", "");
        }else if (savedInstanceState != null){
            mDeviceModeFilter   = savedInstanceState.getStringArrayList(DEVICE_MODE_FILTER);
        }

        setFragment(R.id.mapFrameLayout , GpsMapFragmentV2.newInstance(mMapSetting));

        // initView must run first: it creates the lists that initTabView hands to the adapter and
        // tab layout, which would otherwise receive null.
        initView();
        initTabView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void initView(){
        Log.d(TAG, "initView()");

        btnTitleLeft.setText(R.string.back);
        btnTitleLeft.setVisibility(View.VISIBLE);
        btnTitleRight.setText(R.string.setting);
        btnTitleRight.setVisibility(View.VISIBLE);
        isDropUpAction = false;
        isDetailMsgType = true;
        mMapStatus = true;

        mDevIconList = new ArrayList<>();
        mDevNameList = new ArrayList<>();
        mDeviceInfoList = new ArrayList<>();
        mLastDevEventList = new ArrayList<>();

        // Lays out the collapsed starting position with false so no DropDownUpEvent or
        // SettingMarkerEvent is posted during creation.
        dropUpHisotyView(false);
    }

    private void initTabView(){
        Log.d(TAG, "setTabView()");

        tvDevName.setText(R.string.allDevice);
        // The header starts hidden because the "All" tab is selected and has no battery or signal
        // to show.
        ivBatteryBg.setVisibility(View.INVISIBLE);
        ivBattery.setVisibility(View.INVISIBLE);
        tvBattery.setVisibility(View.INVISIBLE);
        ivLoraSignal.setVisibility(View.INVISIBLE);

        mHistoryViewPagerAdapter = new HistoryViewPagerAdapterV2(this, getSupportFragmentManager(), mDevNameList, getDetailMessageType(), getSingleMessageType());

        mHistoryViewPager       = (CustomViewPager)       findViewById(R.id.pager);
        // With paging off, page changes come from code, such as clickMarker calling
        // setCurrentItem.
        mHistoryViewPager.setPagingEnabled(false);
        mHistoryViewPager.setAdapter(mHistoryViewPagerAdapter);

        mSlidingTabLayout = (SlidingTabLayout)  findViewById(R.id.tabs);
        mSlidingTabLayout.setCustomTabView(R.layout.view_tab_item, R.id.textViewDownTitle, R.id.ivIcon);
        mSlidingTabLayout.setViewPager(mHistoryViewPager,mDevIconList, mDevNameList, mDeviceInfoList);

        // The lists are still empty here, so the first tab view may not exist yet; the null check
        // avoids marking a tab that isn't there.
        if (mSlidingTabLayout.getTabView(0) != null && currentSelectTab.tabPos == 0){
            ivFirstTab = (ImageView) mSlidingTabLayout.getTabView(0).findViewById(R.id.ivIconSelect);
            ivFirstTab.setVisibility(View.VISIBLE);
            mLastSelectedTab = ivFirstTab;
        }

        mSlidingTabLayout.setDividerColors(getResources().getColor(R.color.transparent));
        mSlidingTabLayout.setOnTabClickListener(this);
    }

    private void setFragment(int id , Fragment fragment){
        Log.d(TAG, "setFragment()");
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        // replace removes whatever fragment was already in the container before adding the new
        // one.
        fragmentTransaction.replace(id,fragment);
        fragmentTransaction.commit();
    }

    /**
     * Rebuilds the tab lists and keeps the selection on the same device if possible. Example:
     * selected tab 2 is device B; new list [B, A] finds B at index 0 and moves to tab 1. If B is
     * gone, the check below sees A at index 1 and resets to tab 0. With a shorter list, or tabPos
     * 0, get(tabPos-1) throws IndexOutOfBoundsException, which is caught and also resets to tab 0.
     */
    protected void updateDeviceInfoList(@NonNull ArrayList<DeviceInfo> list , @NonNull ArrayList<DevEventBean> eventList){

        mDeviceInfoList.clear();
        mDevIconList.clear();
        mDevNameList.clear();
        mLastDevEventList.clear();

        mLastDevEventList.addAll(eventList);
        mDeviceInfoList.addAll(list);

        // Entry 0 of the icon and name lists is the "All" tab, using the subclass's tab image.
        mDevIconList.add(getTabImageId());
        mDevNameList.add(getResources().getString(R.string.all));

        for (DeviceInfo deviceInfo : mDeviceInfoList){
            mDevNameList.add    (deviceInfo.getDeviceSettings().getDeviceName());
            mDevIconList.add    (deviceInfo.getDefaultPict());
        }

        // 看目前的 tab Position 是否有改變,有就要把目前的 tab Position 改成新的 index
        for (int i = 0 ; i < mDeviceInfoList.size() ; i++){
            if (mDeviceInfoList.get(i).getDeviceId().equalsIgnoreCase(currentSelectTab.deviceID)){
                currentSelectTab.set(i+1 ,mDeviceInfoList.get(i).getDeviceId());
                break;
            }
        }
        // 目前要 focus 的裝置已經不在列表中,或是如果要 focus 的裝置 = 所有裝置,則將 tab 設為 All
        try {
            // isEmpty is tested first so an empty list resets to tab 0 without calling get.
            if (mDeviceInfoList.isEmpty() || !mDeviceInfoList.get(currentSelectTab.tabPos -1 ).getDeviceId().equalsIgnoreCase(currentSelectTab.deviceID)) {
                currentSelectTab.set(0, "");
            }
        }catch (IndexOutOfBoundsException e){
            currentSelectTab.set(0, "");
        }

        // 如果有要 focus 的裝置,把 tabPos 換掉
        for (int i = 0 ; i < mDeviceInfoList.size() ; i++){
            if (mDeviceInfoList.get(i).getDeviceId().equalsIgnoreCase(focusDeviceID)){
                currentSelectTab.set(i+1 ,mDeviceInfoList.get(i).getDeviceId());
                focusDeviceID = "";
                break;
            }
        }

        mHistoryViewPagerAdapter.setDetailMsgType(getMapStatus());
        mHistoryViewPagerAdapter.notifyDataSetChanged();

        // Tabs are rebuilt before selectDeviceTab, which needs the new tab view at tabPos.
        refreshSlideTabLayout();
        // 必須把選擇到的 tab Position 丟出去
        selectDeviceTab(currentSelectTab.tabPos, mSlidingTabLayout.getTabView(currentSelectTab.tabPos));
        // Tells listeners which tab index is now selected so map markers can follow.
        EventBus.getDefault().post(new SettingMarkerEvent(currentSelectTab.tabPos));
    }

    private void refreshSlideTabLayout(){
        mSlidingTabLayout.setViewPager(mHistoryViewPager, mDevIconList, mDevNameList, mDeviceInfoList);
        // Rebuilt tab views start without a visible marker, so the selected tab's marker is shown
        // again and becomes mLastSelectedTab.
        ivFirstTab = (ImageView) mSlidingTabLayout.getTabView(currentSelectTab.tabPos).findViewById(R.id.ivIconSelect);
        ivFirstTab.setVisibility(View.VISIBLE);
        mLastSelectedTab = ivFirstTab;
    }

    @Override
    public ArrayList<DevEventBean> getDevLastGeoListBean() {
        // Returns the field itself, so a caller sees later clear-and-refill updates.
        return mLastDevEventList;
    }

    @Override
    public ArrayList<DeviceInfo> getDeviceInfoList(){
        return mDeviceInfoList;
    }

    protected void setTitleBar(@StringRes int id){
        btnTitlebarTitle.setText(id);
        // Only the flooding alert title has its compound drawables removed; every other title
        // keeps them.
        switch (id){
            case R.string.menuFloodingAlert:
                btnTitlebarTitle.setCompoundDrawables(null, null, null, null);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean getMapStatus(){
        return mMapStatus;
    }

    @Override
    public void setMapStatus(boolean status){
        mMapStatus = status;
    }

    @Override
    public MapSetting getMapSetting(){
        return mMapSetting;
    }

    @Override
    public int getCurrentTabPosition(){
        return currentSelectTab.tabPos;
    }

    @Override
    public void onClickItem(int tabPosition, View view){
        Log.d(TAG,"onClickItem:" +tabPosition);

        // Selection runs first so the posted event and the subclass hook both see the new tabPos.
        selectDeviceTab(tabPosition, view);
        EventBus.getDefault().post(new SettingMarkerEvent(currentSelectTab.tabPos));

        onSlidingTabClick(tabPosition);
    }

    private void selectDeviceTab(int position, View v){
        // 先把 index position 改變 , 把 DeviceName 更新 (location page)
        // tabPos 代表 index , deviceId , 在 Pager 要去找目前的 List 來更新
        currentSelectTab.set(position, position == 0 ? "" : mDeviceInfoList.get(position -1).getDeviceId());
        // 換圖
        ImageView ivIconSelect = (ImageView) v.findViewById(R.id.ivIconSelect);

        // Reselecting the current tab keeps its marker visible instead of hiding it.
        if (!ivIconSelect.equals(mLastSelectedTab)){
            ivIconSelect.setVisibility(View.VISIBLE);
            mLastSelectedTab.setVisibility( View.INVISIBLE );
            mLastSelectedTab = ivIconSelect;
        }

        if (position != 0 && mDeviceInfoList.size() > 0 ){

            ivLoraSignal.setVisibility(View.VISIBLE);
            tvDevName.setText( mDeviceInfoList.get(position -1).getDeviceSettings().getTrackerName() );
            // Battery and signal are stored as strings on the device's last event and parsed to
            // numbers here.
            double batteryValue = Double.parseDouble( mDeviceInfoList.get(position -1).getDevEventBean().getBattery() );
            // The helper returns a pair whose first is the battery image and second the text
            // resource shown next to it.
            Pair<Integer, Integer> resID = Utility.getBatteryResourceID(batteryValue, mBatteryRange.first, mBatteryRange.second);
            ivBattery.setImageResource( resID.first );
            ivBattery.setVisibility(View.VISIBLE);
            tvBattery.setText(resID.second);
            tvBattery.setVisibility(View.VISIBLE);
            ivBatteryBg.setVisibility(View.VISIBLE);

            int resId = Utility.getSignalIcon(Double.parseDouble(mDeviceInfoList.get(position -1).getDevEventBean().getSignal()));
            ivLoraSignal.setImageResource( resId );

        }else{

            ivBattery.setVisibility(View.INVISIBLE);
            tvBattery.setVisibility(View.INVISIBLE);
            ivBatteryBg.setVisibility(View.INVISIBLE);
            ivLoraSignal.setVisibility(View.INVISIBLE);
            tvBattery.setVisibility(View.INVISIBLE);
            tvDevName.setText( R.string.allDevice );
        }

        // For 如果目前的地圖狀態是 檢視全部的 歷史訊息的話  , 若 Tab 換回全部的裝置要把他直接換回 小地圖
        if (!isDetailMsgType){
            if ( position == 0 ){
                isDropUpAction = true;
                dropDownHistoryView();
            }else{
                ivLoraSignal.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Enters marker mode for one device; tabPos must be at least 1 because the device is read at
     * tabPos-1. Example: with a history bar 100 px tall, the button and panel move down 100+100-20
     * = 180 px and the map shrinks to main_map_h_2.
     */
    private void clickMarker(int tabPos){
        btnDropDown.setBackgroundResource(R.drawable.btn_dropdown_selector);
        btnDropDown.animate().translationY(historyBar.getHeight() + historyBar.getHeight() - 20);
        historyLayout.animate().translationY(historyBar.getHeight() + historyBar.getHeight() - 20);
        tabLayout.setBackgroundColor( getResources().getColor(R.color.white) );
        onMapViewChanged((int) getResources().getDimension(R.dimen.main_map_h_2));

        ivLoraSignal.setVisibility(View.INVISIBLE);
        double batteryValue     = Double.parseDouble( mDeviceInfoList.get(tabPos -1).getDevEventBean().getBattery() );
        Pair<Integer, Integer> battery         = Utility.getBatteryResourceID(batteryValue, mBatteryRange.first, mBatteryRange.second);
        ivBattery.setImageResource(battery.first);
        tvBattery.setText(battery.second);

        mHistoryViewPagerAdapter.setDetailMsgType(getMapStatus());
        // The adapter is told the current map status before the pager jumps to the device's page.
        mHistoryViewPager.getAdapter().notifyDataSetChanged();
        mHistoryViewPager.setCurrentItem(tabPos);
    }
    /**
     * Returns the button and panel to their resting place, shows the title bar and gives the map
     * height main_map_h. Events are posted only when the argument is true; both callers pass
     * false, and onClickDropDowntBtn posts the same two events itself afterwards.
     */
    private void dropUpHisotyView(boolean isEventBusReady){
        btnDropDown.setBackgroundResource(R.drawable.btn_dropdown_selector);
        btnDropDown.animate().translationY(0);
        historyLayout.animate().translationY(0);
        tabLayout.setBackgroundColor(getResources().getColor(R.color.white));

        btnGeofence.setVisibility(View.INVISIBLE);
        layoutTitleBar.setVisibility(View.VISIBLE);
        // The signal icon comes back only when a device tab is selected, since "All" has none.
        if (currentSelectTab.tabPos != 0)
            ivLoraSignal.setVisibility(View.VISIBLE);

        onMapViewChanged((int)getResources().getDimension(R.dimen.main_map_h));
        Log.d( TAG, "Event Bus Status : " + isEventBusReady );
        if (isEventBusReady){
            EventBus.getDefault().post(new DropDownUpEvent(isDropUpAction));
            EventBus.getDefault().post(new SettingMarkerEvent(currentSelectTab.tabPos));
        }
        onDropUpHistoryView();
    }
    /**
     * Example: panel 600 px and bar 100 px move the button by 600-100-100-100 = 300 px and the
     * panel by 580 px, leaving the map to fill the frame.
     */
    private void dropDownHistoryView(){
        btnDropDown.setBackgroundResource(R.drawable.btn_dropup);
        btnDropDown.animate().translationY((historyLayout.getHeight() - historyBar.getHeight()) -  historyBar.getHeight() -  historyBar.getHeight());
        historyLayout.animate().translationY(historyLayout.getHeight() -20);
        tabLayout.setBackgroundColor(getResources().getColor(R.color.transparent));

        layoutTitleBar.setVisibility(View.INVISIBLE);
        // -1 is the value of ViewGroup.LayoutParams.MATCH_PARENT, so the map fills its parent.
        onMapViewChanged(-1);
        onDropDownHistoryView();
    }

    protected void setGeofenceVisible(boolean isVisible){
        btnGeofence.setVisibility(isVisible? View.VISIBLE : View.INVISIBLE);
    }

    @OnClick(R.id.btnDropDown)
    public void onClickDropDowntBtn(View v){
        // A collapse also leaves marker mode, restoring detail mode and refreshing the adapter
        // before the layout moves.
        if (isDropUpAction){
            isDropUpAction    = false;
            isDetailMsgType   = true;
            setMapStatus(true);
            mHistoryViewPagerAdapter.setDetailMsgType(getMapStatus());
            mHistoryViewPager.getAdapter().notifyDataSetChanged();
            dropUpHisotyView(false);
        }else{
            isDropUpAction      = true;
            dropDownHistoryView();
        }
        // Posted after either branch, carrying the flag's new value.
        EventBus.getDefault().post(new DropDownUpEvent(isDropUpAction));
        EventBus.getDefault().post(new SettingMarkerEvent(currentSelectTab.tabPos));
    }

    @OnClick({R.id.btnGeofence})
    public void onClickGeofenceBtn(){
        startActivity(new Intent(this, GeoListActivity.class));
    }

    @OnClick(R.id.btn_title_left)
    public void onClickLeftBtn() {
        onBackPressed();
    }

    @OnClick(R.id.btn_title_right)
    public void onClickRightBtn(){
        startSettingActivity();
    }

    @OnClick(R.id.btn_titlebar_title)
    public void onClickTitleBtn(){
        onClickTitleView();
    }

    private void onMapViewChanged(int height){
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.mapFrameLayout);
        ViewGroup.LayoutParams params = frameLayout.getLayoutParams();
        // Height is in pixels; callers pass dimension values or -1.
        params.height = height;
        frameLayout.setLayoutParams(params);
    }

    /**
     * greenrobot EventBus delivers onEventMainThread methods on the main thread, so views can be
     * changed here directly.
     */
    public void onEventMainThread(ChangeDataEvent event) {

        Log.d(TAG, "ChangeDataEvent : " + event.pos);

        // Switches into marker mode: detail mode off, panel treated as collapsed, then clickMarker
        // reshapes the layout for event.pos.
        isDetailMsgType   = false;
        isDropUpAction    = false;
        setMapStatus(false);
        clickMarker(event.pos);
    }

    public void onEventMainThread(ChangeDevNameEvent event) {

        Log.d(TAG, "ChangeDevNameEvent : " + event.devName);
        tvDevName.setText(event.devName);
    }

    protected void showProgress(){
        // The dialog is built once and reused; it cannot be dismissed by the back key or an
        // outside touch.
        if (mDialog == null){
            mDialog = new Dialog(this, R.style.loadingDialogStyle);
            mDialog.setContentView(R.layout.view_loading_dialog);
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
        }
        if (mDialog.isShowing() == false)
            mDialog.show();
    }

    protected void dismissProgress(){
        if (mDialog != null){
            if (mDialog.isShowing()){
                mDialog.dismiss();
                // Nulled after dismissing, so the next showProgress builds a fresh dialog.
                mDialog = null;
            }
        }
    }

    protected void setBatteryRange(Double max, Double min){
        // Arguments are maximum then minimum, matching how mBatteryRange is read.
        mBatteryRange = new Pair<>(max, min);
    }

    /**
     * Keeps the selected index and device id together so updateDeviceInfoList can find the same
     * device after the list changes.
     */
    private class CurrentSelectTab {
        public int tabPos= 0 ;
        public String deviceID = "";

        public void set(int pos, String deviceID){
            this.tabPos = pos;
            this.deviceID = deviceID;
        }
    }
}
