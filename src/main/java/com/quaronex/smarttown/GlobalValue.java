/*
 * Application subclass that serves as the process-wide data store and the hook for activity
 * lifecycle events. On start it installs MultiDex, starts crash reporting, registers itself for
 * activity callbacks, seeds a geofence list, restores the persisted GlobalVariables singleton and
 * initialises the Reservoir cache. Its callbacks track when the app returns to the foreground so
 * the login token can be re-checked. They also clear the launcher badge on pause and save
 * GlobalVariables whenever an activity saves state. The rest is getters and setters over static
 * and instance fields, plus a few flags kept in default SharedPreferences; the device-info and
 * device-settings lists are kept index-aligned.
 */
package com.quaronex.smarttown;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.v4.content.IntentCompat;
import android.util.Log;

import com.anupcowkur.reservoir.Reservoir;
import com.quaronex.smarttown.dataobject.BulletinInfo;
import com.quaronex.smarttown.dataobject.DeviceInfo;
import com.quaronex.smarttown.dataobject.DeviceSettings;
import com.quaronex.smarttown.dataobject.GeofenceBean;
import com.quaronex.smarttown.dataobject.GeofencesSettings;
import com.quaronex.smarttown.dataobject.GpsInfo;
import com.quaronex.smarttown.dataobject.HistoryInfo;
import com.quaronex.smarttown.dataobject.MemberInfo;
import com.quaronex.smarttown.dataobject.QRCodeContent;
import com.quaronex.smarttown.server.ApiManager;
import com.quaronex.smarttown.server.databean.CityLastDataBean;
import com.quaronex.smarttown.server.databean.DevEventBean;
import com.quaronex.smarttown.server.databean.DeviceLastGeoListBean;
import com.quaronex.smarttown.server.databean.DynamicGeoInfoBean;
import com.quaronex.smarttown.server.databean.MessageBean;
import com.quaronex.smarttown.server.databean.PictBean;
import com.quaronex.smarttown.server.databean.PictsBean;
import com.quaronex.smarttown.server.databean.RelateDataBean;
import com.quaronex.smarttown.server.databean.TownShipListBean;
import com.quaronex.smarttown.server.object.CloudServerJson;
import com.quaronex.smarttown.server.object.ServiceInfoObj;
import com.quaronex.smarttown.util.ConstantValue;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.geofence.MapSetting;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Registered as its own ActivityLifecycleCallbacks in onCreate, so every activity in the process
 * reports to the callback methods below.
 */
public class GlobalValue extends Application implements Application.ActivityLifecycleCallbacks {
    private String TAG = getClass().getSimpleName();
    public static boolean mIsProductionMode = true;
    public static boolean mIsDebugMode = false;
    private static boolean mNodeMode = false;
    public static boolean mDebugMode;
    /**
     * Static, so getMapStatus and setMapStatus share one value across the process even though
     * those accessors are instance methods.
     */
    public static boolean mIsFullMap;

    /**
     * These bean fields live in memory only. They start null and are not written to the
     * GlobalVariables file, so they are empty again after the process restarts.
     */
    private CityLastDataBean cityLastDataBean;
    private MapSetting mapSetting;
    private TownShipListBean townShipListBean;
    private ArrayList<DevEventBean> cityLastDevEventList;
    private List<BulletinInfo> bulletinInfoList;
    private DynamicGeoInfoBean dynamicGeoInfoBean;
    private ArrayList<DevEventBean> historyDevEventList;
    private DeviceLastGeoListBean deviceLastGeoListBean;
    private PictBean pictBean;
    private PictsBean pictsBean;
    private RelateDataBean relativeDataBean;
    private GeofenceBean geofenceBean;
    private MessageBean messageBean;

    /**
     * Filled by setFakeGeoData during onCreate, so getGeoList returns two entries until a caller
     * changes the list.
     */
    private ArrayList<GeofencesSettings> mGeofencesSettingsList;
    private String mCurrentDeviceType;
    /**
     * Becomes true on the first resume that finds the app in the foreground. It is cleared only
     * when a stop finds the app no longer in the foreground, and it gates the token check in
     * onActivityResumed.
     */
    private boolean isAPPInForeground;

    // qrcode content
    private QRCodeContent mQRCodeContent;

    // Service Information
    private ServiceInfoObj mServiceInfoObj;

    // Device Information
    private static ArrayList<DeviceInfo> mDeviceInfoList;
    // Device Settings
    private static ArrayList<DeviceSettings> mDeviceSettingsList;
    // All GPS history list
    private static ArrayList<HistoryInfo> mAllGpsHistoryList;
    // Family Group member Information
    private static ArrayList<MemberInfo> mMemberInfoList;

    // GPS dataBean name information
    private static ArrayList<GpsInfo> mGpsInfoList;
    // GPS real time Information
    private static HistoryInfo mGpsInfo;
    // GPS history Information
    private static ArrayList<HistoryInfo> mGpsHistoryList;
    // GPS event Information
    private static ArrayList<HistoryInfo> mEventList;
    // first GPS history Information
    private static HistoryInfo mFirstGpsInfo;

    // GPS real time Information
    private Location mCurrentGpsLocation;

    // user profile
    private static String mUserName;
    private static String mUserId;
    private static String mUserPwd;
    private static String mEmail;
    private static boolean mEmailVerified;

    // user token from server
    private static String mToken;
    /**
     * These statics, like the profile and device statics above, last only for the process and are
     * not saved by GlobalVariables. Note that onActivityResumed reads the expiration through
     * Utility.getExpiration, not from mExpiration.
     */
    private static String mExpiration;
    private static String mUUID;
    private static String mRegistrationToken;
    private static boolean mNotifyAvailable;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs here, before onCreate, so classes in secondary dex files can be
        // loaded by everything onCreate touches.
        MultiDex.install(this);
    }

    public void onCreate() {
        super.onCreate();
        // Crash reporting starts first so that failures in the later startup steps are reported.
        Fabric.with(this, new Crashlytics());
        Log.d(TAG,"onCreate()");
        // Global lifecycle callback
        registerActivityLifecycleCallbacks(this);

        // set tmp geo data
        setFakeGeoData();

        // A missing settings file is handled inside LoadFromFile, which returns normally. Only a
        // read error or class error reaches the catches below, and both restart the task at
        // WelcomeActivity.
        try {
            GlobalVariables.getInstance().LoadFromFile(this);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            startWelcomeActivity();
        } catch (IOException e) {
            e.printStackTrace();
            startWelcomeActivity();
        }

        try{
            // Initialises the Reservoir cache with a 500000 size limit. A failure is only logged,
            // and startup continues.
            Reservoir.init(this,500000L);
        }catch (Exception e){
            Log.d(TAG,e.toString());
            e.printStackTrace();
        }
    }

    private ApiManager mApiManager;

    /**
     * makeRestartActivityTask builds an intent with the new-task and clear-task flags. That lets
     * an Application context start an activity and drops any activities already in the task.
     */
    private void startWelcomeActivity(){
        Intent intent = new Intent(this, WelcomeActivity.class);
        ComponentName cn = intent.getComponent();
        Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
        startActivity(mainIntent);
    }

    /**
     * Replaces the geofence list with two fixed entries that share the same coordinate pair and
     * radius 2; the first is enabled and the second is not. Because onCreate calls this, each
     * process start resets the list.
     */
    private void setFakeGeoData(){
        mGeofencesSettingsList=new ArrayList<GeofencesSettings>();

        GeofencesSettings geo1= new GeofencesSettings("學校",true,new double[]{121.1110,23.4440},2);
        GeofencesSettings geo2= new GeofencesSettings("以Alex為中心",false,new double[]{121.1110,23.4440},2);

        mGeofencesSettingsList.add(geo1);
        mGeofencesSettingsList.add(geo2);
    }

    /**
     * Returns the live list, not a copy, so changes made by one caller are seen by every later
     * caller.
     */
    public ArrayList<GeofencesSettings> getGeoList(){
        return mGeofencesSettingsList;
    }



    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    /**
     * Runs the foreground check directly, so the result is read synchronously on the calling
     * thread. The isAPPInForeground flag limits the token check to the first resume after
     * the app returns from the background, not every activity switch.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        // check if app is in foreground
        boolean foreground = new ForegroundCheckTask().isAppOnForeground(getApplicationContext());
        // Both conditions are needed. Coming back from the background finds foreground true while
        // the flag is false, whereas later resumes in the same session find the flag already true
        // and skip the check.
        if (foreground && !isAPPInForeground) {
            Log.d(TAG,"APP is in foreground");
            isAPPInForeground = true;
            // A null expiration skips the token check entirely, as when no login has been stored.
            String expiration = Utility.getExpiration(this);
            if (expiration != null) {
                // check token(login status)
                boolean isTokenExpire = Utility.checkToken(expiration);
                if (isTokenExpire) {
                    Log.d(TAG, "Token is revoked");
                    ApiManager apiManager = new ApiManager(this, true);
                    apiManager.digestLogin(Utility.getUserName(this), Utility.getUserPwd(this), new ApiManager.ApiManagerCallback() {
                        @Override
                        public void handleUICallback(int callBackState) {

                        }
                        @Override
                        public void handleAPICallback(int callBackState, CloudServerJson jsonData) {
                            // Callback states arrive as enum ordinals, so they are compared
                            // through ordinal() rather than as enum values.
                            if (callBackState == ConstantValue.CallbackState.LOGIN_FAILURE.ordinal()) {
                            }
                        }
                    });
                } else {
                    Log.d(TAG, "Token is not revoked");
                }
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            // Resets the launcher icon badge count to 0 whenever any activity pauses. Exceptions
            // from the badge call are printed and swallowed so that pausing is not interrupted.
            ShortcutBadger.setBadge(getApplicationContext(), 0);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // check if app is in foreground
        boolean foreground = new ForegroundCheckTask().isAppOnForeground(getApplicationContext());
        // When the app switches between its own activities, the new activity has already resumed
        // by the time the old one stops. The check therefore stays true and the flag is kept; only
        // a real move to the background clears it.
        if(!foreground){
            Log.d(TAG,"APP is not in foreground");
            isAPPInForeground = false;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        try {
            // Writes the GlobalVariables singleton to its file each time any activity saves state.
            // An IOException, including one raised because a field's type is not Serializable, is
            // printed and that save is skipped.
            GlobalVariables.getInstance().SaveToFile(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public boolean isBulletinBoardHasUnRead() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Defaults to true when the key has never been written, so a fresh install reports unread
        // bulletins.
        boolean unRead = settings.getBoolean("isBulletinBoardHasUnRead", true);
        return unRead;
    }

    public void setBulletinBoardHasUnRead(boolean unRead) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("isBulletinBoardHasUnRead", unRead);
        // apply writes to disk asynchronously, but the in-memory preferences update at once, so an
        // immediate isBulletinBoardHasUnRead call already sees the new value.
        editor.apply();
    }

    public boolean isEventHasUnRead() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Also defaults to true, so events count as unread until setEventHasUnRead(false) is
        // stored.
        boolean unRead = settings.getBoolean("isEventHasUnRead", true);
        return unRead;
    }

    public void setEventHasUnRead(boolean unRead) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("isEventHasUnRead", unRead);
        editor.apply();
    }

    /**
     * Inner class. The lifecycle callbacks call isAppOnForeground on it directly; doInBackground
     * runs the same check off the main thread when the task is executed with a Context.
     */
    class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Context... params) {
            // Expects at least one Context argument; params[0] is read without a length check.
            final Context context = params[0].getApplicationContext();
            return isAppOnForeground(context);
        }

        private boolean isAppOnForeground(Context context) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            // getRunningAppProcesses can return null, and that case is treated as not in the
            // foreground.
            if (appProcesses == null) {
                return false;
            }
            final String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                // Only a process whose name equals the package name counts. A process with a
                // suffixed name does not match, even when it is in the foreground.
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
            return false;
        }
    }

    public ArrayList<DeviceInfo> getDeviceInfoList() {
        return mDeviceInfoList;
    }

    /**
     * Stores the caller's list itself. The device-settings setters below later write into its
     * elements by index.
     */
    public void setDeviceInfoList(ArrayList<DeviceInfo> deviceInfoList) {
        mDeviceInfoList = deviceInfoList;
    }

    public ArrayList<DeviceSettings> getDeviceSettingsList() {
        return mDeviceSettingsList;
    }

    public void setDeviceSettingsList(ArrayList<DeviceSettings> deviceSettingsList) {
        mDeviceSettingsList = deviceSettingsList;

        // Pairs entries by position: with three settings, device 0 gets settings 0, device 1 gets
        // settings 1 and device 2 gets settings 2. mDeviceInfoList must be non-null and at least
        // as long as the new list, because the field has already been replaced before this loop
        // runs.
        for(int i = 0; i < mDeviceSettingsList.size(); i++) {
            mDeviceInfoList.get(i).setDeviceSettings(mDeviceSettingsList.get(i));
        }
    }

    public void setDeviceSettings(DeviceSettings deviceSettings, int index) {
        // Keeps both lists aligned at the same position; index must be in range for both of them.
        mDeviceSettingsList.set(index, deviceSettings);
        mDeviceInfoList.get(index).setDeviceSettings(deviceSettings);
    }

    public void setGeofenceSetting(int index, boolean isGeofenceOn, String latitude, String longitude, int radius) {
        // Mutates the settings object already stored in the list rather than replacing it.
        mDeviceSettingsList.get(index).setGeofenceOn(isGeofenceOn);
        mDeviceSettingsList.get(index).setGeofenceLatitude(latitude);
        mDeviceSettingsList.get(index).setGeofenceLongitude(longitude);
        mDeviceSettingsList.get(index).setGeofenceRadius(radius);

        // Hands that same object to the matching DeviceInfo, so both lists refer to one instance.
        mDeviceInfoList.get(index).setDeviceSettings(mDeviceSettingsList.get(index));
    }

    public ArrayList<MemberInfo> getMemberInfoList() {
        return mMemberInfoList;
    }

    public void setMemberInfoList(ArrayList<MemberInfo> memberInfoList) {
        mMemberInfoList = memberInfoList;
    }

    public HistoryInfo getGpsInfo() {
        return mGpsInfo;
    }

    public void setGpsInfo(HistoryInfo gpsInfo) {
        mGpsInfo = gpsInfo;
    }

    public ArrayList<HistoryInfo> getEventList() {
        return mEventList;
    }

    public void setEventList(ArrayList<HistoryInfo> eventList) {
        mEventList = eventList;
    }

    public ArrayList<HistoryInfo> getGpsHistoryList() {
        return mGpsHistoryList;
    }

    public void setGpsHistoryList(ArrayList<HistoryInfo> gpsHistoryList) {
        mGpsHistoryList = gpsHistoryList;
    }

    public ArrayList<GpsInfo> getGpsInfoList() {
        return mGpsInfoList;
    }

    public void setGpsInfoList(ArrayList<GpsInfo> gpsInfoList) {
        mGpsInfoList = gpsInfoList;
    }

    public HistoryInfo getFirstGpsInfo() {
        return mFirstGpsInfo;
    }

    public void setFirstGpsInfo(HistoryInfo firstGpsInfo) {
        mFirstGpsInfo = firstGpsInfo;
    }

    // get user name
    public String getName() {
        return mUserName;
    }

    // set user name
    public void setName(String name) {
        mUserName = name;
    }

    // get user id
    public String getId() {
        return mUserId;
    }

    // set user id
    public void setId(String id) {
        mUserId = id;
    }

    // get user password
    public String getPwd() {
        return mUserPwd;
    }

    // set user password
    public void setPwd(String pwd) {
        mUserPwd = pwd;
    }

    // get user email
    public String getEmail() {
        return mEmail;
    }

    // set user email
    public void setEmail(String email) {
        mEmail = email;
    }

    // get user token
    public String getToken() {
        return mToken;
    }

    // set user token
    public void setToken(String token) {
        mToken = token;
    }

    // get token expiration date
    public String getExpiration() {
        return mExpiration;
    }

    // set token expiration date
    public void setExpiration(String expiration) {
        mExpiration = expiration;
    }

    // get phone uuid
    public String getUUID() {
        return mUUID;
    }

    // set phone uuid
    public void setUUID(String uuid) {
        mUUID = uuid;
    }

    // get registration token
    public String getRegistrationToken() {
        return mRegistrationToken;
    }

    // set registration token
    public void setRegistrationToken(String registrationToken) {
        mRegistrationToken = registrationToken;
    }

    // set email verified or not
    public void setEmailVerified(boolean verified) {
        mEmailVerified = verified;
    }

    // get email verified or not
    public boolean getEmailVerified() {
        return mEmailVerified;
    }

    // set notification function available or not
    public void setNotifyAvailable(boolean isNotificationOn) {
        mNotifyAvailable = isNotificationOn;
    }

    // get notification function available or not
    public boolean getNotifyAvailable() {
        return mNotifyAvailable;
    }

    // get service information
    public ServiceInfoObj getServiceInfoObj() {
        return mServiceInfoObj;
    }

    // set service information
    public void setServiceInfoObj(ServiceInfoObj mServiceInfoObj) {
        this.mServiceInfoObj = mServiceInfoObj;
    }

    // check node mode or not
    public static boolean isNodeMode() {
        return mNodeMode;
    }

    public void setDeviceResetFlag(boolean isDeviceReset) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        // Kept in default SharedPreferences, so unlike the fields above it survives process
        // restarts.
        editor.putBoolean("DEVICE_RESET_FLAG", isDeviceReset);
        editor.apply();
    }

    public boolean getDeviceResetFlag() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Reads false until setDeviceResetFlag is first called.
        boolean isDeviceReset = settings.getBoolean("DEVICE_RESET_FLAG", false);
        return isDeviceReset;
    }

    public void setAPIManager(ApiManager mgr) {
        // Only stores the reference. The re-login in onActivityResumed builds its own separate
        // ApiManager.
        mApiManager = mgr;
    }

    public QRCodeContent getQRCodeContent() {
        return mQRCodeContent;
    }

    public void setQRCodeContent(QRCodeContent qrCodeContent) {
        mQRCodeContent = qrCodeContent;
    }

    // get fullmap status or not
    public boolean getMapStatus() {
        return mIsFullMap;
    }

    // set fullmap status
    public void setMapStatus(boolean isFullMap) {
        mIsFullMap = isFullMap;
    }

    public ArrayList<HistoryInfo> getAllGpsHistoryList() {
        return mAllGpsHistoryList;
    }

    public void setAllGpsHistoryList(ArrayList<HistoryInfo> allGpsHistoryList) {
        mAllGpsHistoryList = allGpsHistoryList;
    }

    public Location getCurrentGpsLocation() {
        return mCurrentGpsLocation;
    }

    public void setCurrentGpsLocation(Location currentGpsLocation) {
        // The location stays null until this setter is called and, being an instance field, is not
        // persisted.
        mCurrentGpsLocation = currentGpsLocation;
    }

    public MapSetting getMapSetting() {
        return mapSetting;
    }

    public void setMapSetting(MapSetting mapSetting) {
        this.mapSetting = mapSetting;
    }

    public DynamicGeoInfoBean getDynamicGeoInfoBean() {
        return dynamicGeoInfoBean;
    }

    public void setDynamicGeoInfoBean(DynamicGeoInfoBean dynamicGeoInfoBean) {
        this.dynamicGeoInfoBean = dynamicGeoInfoBean;
    }

    public TownShipListBean getTownShipListBean() {
        return townShipListBean;
    }

    public void setTownShipListBean(TownShipListBean townShipListBean) {
        this.townShipListBean = townShipListBean;
    }

    public DeviceLastGeoListBean getDeviceLastGeoListBean() {
        return deviceLastGeoListBean;
    }

    public void setDeviceLastGeoListBean(DeviceLastGeoListBean deviceLastGeoListBean) {
        this.deviceLastGeoListBean = deviceLastGeoListBean;
    }



    public PictBean getPictBean() {
        return pictBean;
    }

    public void setPictBean(PictBean pictBean) {
        this.pictBean = pictBean;
    }


    public PictsBean getPictsBean() {
        return pictsBean;
    }

    public void setPictsBean(PictsBean pictsBean) {
        this.pictsBean = pictsBean;
    }


    public RelateDataBean getRelateDataBean() {
        return relativeDataBean;
    }

    public void setRelateDataBean(RelateDataBean relativeDataBean) {
        this.relativeDataBean = relativeDataBean;
    }

    public ArrayList<DevEventBean> getHistoryDevEventList() {
        return historyDevEventList;
    }

    public void setHistoryDevEventList(ArrayList<DevEventBean> historyDevEventList) {
        this.historyDevEventList = historyDevEventList;
    }

    public List<BulletinInfo> getBulletinInfoList() {
        return bulletinInfoList;
    }

    public void setBulletinInfoList(List<BulletinInfo> bulletinInfoList) {
        this.bulletinInfoList = bulletinInfoList;
    }

    public CityLastDataBean getCityLastDataBean() {
        return cityLastDataBean;
    }

    public void setCityLastDataBean(CityLastDataBean cityLastDataBean) {
        this.cityLastDataBean = cityLastDataBean;
    }

    public ArrayList<DevEventBean> getCityLastDevEventList() {
        return cityLastDevEventList;
    }

    public void setCityLastDevEventList(ArrayList<DevEventBean> cityLastDevEventList) {
        this.cityLastDevEventList = cityLastDevEventList;
    }

    public GeofenceBean getGeofenceBean() {
        return geofenceBean;
    }

    public void setGeofenceBean(GeofenceBean geofenceBean) {
        this.geofenceBean = geofenceBean;
    }

    public MessageBean getMessageBean() {
        return messageBean;
    }

    public void setMessageBean(MessageBean messageBean) {
        this.messageBean = messageBean;
    }

    /**
     * This accessor pair uses mIsDebugMode; mDebugMode is a separate field that is not touched
     * here.
     */
    public static boolean isIsDebugMode() {
        return mIsDebugMode;
    }

    public static void setDebugMode(boolean isDebugMode) {
        mIsDebugMode = isDebugMode;
    }

    /**
     * Reflects the lifecycle tracking above: true from the first foreground resume until a stop
     * finds the app in the background.
     */
    public boolean isAPPInForeground() {
        return isAPPInForeground;
    }
}
