package com.quaronex.smarttown.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.quaronex.smarttown.GlobalValue;
import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.BulletinInfo;
import com.quaronex.smarttown.dataobject.DeviceInfo;
import com.quaronex.smarttown.dataobject.DeviceSettings;
import com.quaronex.smarttown.dataobject.GeofenceBean;
import com.quaronex.smarttown.dataobject.GpsInfo;
import com.quaronex.smarttown.dataobject.HistoryInfo;
import com.quaronex.smarttown.dataobject.TownInfoObj;
import com.quaronex.smarttown.server.databean.CityLastDataBean;
import com.quaronex.smarttown.server.databean.DevEventBean;
import com.quaronex.smarttown.server.databean.DeviceLastGeoListBean;
import com.quaronex.smarttown.server.databean.DynamicGeoInfoBean;
import com.quaronex.smarttown.server.databean.MessageBean;
import com.quaronex.smarttown.server.databean.PictBean;
import com.quaronex.smarttown.server.databean.PictsBean;
import com.quaronex.smarttown.server.databean.RelateDataBean;
import com.quaronex.smarttown.server.databean.TownShipListBean;
import com.quaronex.smarttown.server.databean.UserInfoBean;
import com.quaronex.smarttown.util.Custom.CustomClickableSpan;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.geofence.MapSetting;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens. Most methods wrap the getters and setters of the
 * GlobalValue application object. The login session (token, user name, id, e-mail, password,
 * expiration), the login name, the notification flags and the per-device picture data are also
 * kept in the default SharedPreferences, so they survive the process being killed: GlobalValue
 * holds them only in static fields.
 */
public class Utility {
    private static final String TAG = "Utility";

    private static final String KEY_TOKEN = "clientToken";
    private static final String KEY_USER_NAME = "userName";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_USER_EMAIL = "userEmail";
    private static final String KEY_USER_PWD = "userPwd";
    private static final String KEY_EXPIRATION = "tokenExpiration";
    private static final String KEY_LOGIN_NAME = "loginName";
    private static final String KEY_SECOND_TIME = "isSecondTime";
    private static final String KEY_NOTIFY_AVAILABLE = "isNotifyAvailable";
    private static final String KEY_EMAIL_VERIFIED = "isEmailVerified";
    private static final String KEY_PICT_PREFIX = "pictUrl_";
    private static final String KEY_PICT_NAME_PREFIX = "pictName_";
    private static final String KEY_NEW_NOTIFICATION_PREFIX = "newNotification_";

    /** Colour keys of geofence icons; each key names the drawable "ico_<key>". */
    private static final String[] GEO_ICON_COLORS = {
            "00b3ee", "ff8800", "8dc21f", "e5004f", "a05fd5", "ffc600"
    };

    /** User name: letters of any script, digits, '.', '_' and '-'. Length is checked by callers. */
    private static final Pattern USER_NAME_PATTERN = Pattern.compile("[\\p{L}\\p{N}._\\-]+");
    /** Password: printable ASCII without spaces. Length is checked by callers. */
    private static final Pattern PASSWORD_PATTERN = Pattern.compile("[\\x21-\\x7E]+");
    /** Device, geofence and address names: letters, digits, spaces and a little punctuation. */
    private static final Pattern DEVICE_NAME_PATTERN = Pattern.compile("[\\p{L}\\p{N} ._\\-,#()/']+");
    /** Longest text callers pass to isDeviceNameValid (an address, 50 characters). */
    private static final int DEVICE_NAME_MAX_LENGTH = 50;

    private static final Random RANDOM = new Random();

    /**
     * The application context, kept from the most recent Context-taking call. getServerURL(),
     * getServerURLWithHttps() and getTSforFirstInstall() take no Context and GlobalValue has no
     * static accessor for itself, so this reference is the simplest way for them to read
     * resources and package data; every screen and service calls a Context-taking method first.
     */
    private static Context sAppContext;

    private static Bitmap sPictureBitmap;
    private static String sFirebaseToken;
    private static TownInfoObj sTownSetting;

    private Utility() {
    }

    // ---------------------------------------------------------------------------------------
    // Application object and preferences
    // ---------------------------------------------------------------------------------------

    private static GlobalValue app(Context context) {
        Context appContext = context.getApplicationContext();
        sAppContext = appContext;
        return (GlobalValue) appContext;
    }

    private static Context appContext() {
        if (sAppContext == null) {
            throw new IllegalStateException("Utility needs a Context-taking call first");
        }
        return sAppContext;
    }

    private static SharedPreferences prefs(Context context) {
        sAppContext = context.getApplicationContext();
        return PreferenceManager.getDefaultSharedPreferences(sAppContext);
    }

    /**
     * Returns the in-memory value and copies it to the preferences when it changed. When the
     * in-memory value is null (a new process), the stored copy is returned instead.
     */
    private static String syncString(Context context, String key, String memoryValue) {
        SharedPreferences preferences = prefs(context);
        if (memoryValue != null) {
            if (!memoryValue.equals(preferences.getString(key, null))) {
                preferences.edit().putString(key, memoryValue).apply();
            }
            return memoryValue;
        }
        return preferences.getString(key, null);
    }

    private static void putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.apply();
    }

    // ---------------------------------------------------------------------------------------
    // Session
    // ---------------------------------------------------------------------------------------

    public static String getClientToken(Context context) {
        GlobalValue globalValue = app(context);
        String token = syncString(context, KEY_TOKEN, globalValue.getToken());
        globalValue.setToken(token);
        return token;
    }

    /**
     * Stores the token of a new login. The user name, id, e-mail and expiration that the login
     * put into GlobalValue are saved with it.
     */
    public static void setClientToken(Context context, String token) {
        app(context).setToken(token);
        putString(context, KEY_TOKEN, token);
        getUserName(context);
        getUserId(context);
        getUserEmail(context);
        getExpiration(context);
    }

    /**
     * Signs the session out: clears the token and its expiration, so GlobalValue does not log in
     * again with the stored credentials when the old expiration passes.
     */
    public static void clearClientToken(Context context) {
        GlobalValue globalValue = app(context);
        globalValue.setToken(null);
        globalValue.setExpiration(null);
        putString(context, KEY_TOKEN, null);
        putString(context, KEY_EXPIRATION, null);
    }

    public static String getUserName(Context context) {
        GlobalValue globalValue = app(context);
        String name = syncString(context, KEY_USER_NAME, globalValue.getName());
        globalValue.setName(name);
        return name;
    }

    public static String getUserId(Context context) {
        GlobalValue globalValue = app(context);
        String id = syncString(context, KEY_USER_ID, globalValue.getId());
        globalValue.setId(id);
        return id;
    }

    public static String getUserEmail(Context context) {
        GlobalValue globalValue = app(context);
        String email = syncString(context, KEY_USER_EMAIL, globalValue.getEmail());
        globalValue.setEmail(email);
        return email;
    }

    public static String getUserPwd(Context context) {
        GlobalValue globalValue = app(context);
        String pwd = syncString(context, KEY_USER_PWD, globalValue.getPwd());
        globalValue.setPwd(pwd);
        return pwd;
    }

    public static void setUserPwd(Context context, String pwd) {
        app(context).setPwd(pwd);
        putString(context, KEY_USER_PWD, pwd);
    }

    public static String getExpiration(Context context) {
        GlobalValue globalValue = app(context);
        String expiration = syncString(context, KEY_EXPIRATION, globalValue.getExpiration());
        globalValue.setExpiration(expiration);
        return expiration;
    }

    /**
     * Returns true when the token has expired. The expiration is the epoch-milliseconds decimal
     * string that the server returns at login; text that is not a number counts as expired.
     */
    public static boolean checkToken(String expiration) {
        try {
            return System.currentTimeMillis() >= Long.parseLong(expiration.trim());
        } catch (RuntimeException e) {
            return true;
        }
    }

    public static String getLoginName(Context context) {
        return prefs(context).getString(KEY_LOGIN_NAME, null);
    }

    public static void setLoginName(Context context, String loginName) {
        putString(context, KEY_LOGIN_NAME, loginName);
    }

    public static void setSecondTime(Context context, boolean isSecondTime) {
        prefs(context).edit().putBoolean(KEY_SECOND_TIME, isSecondTime).apply();
    }

    public static boolean getEmailVerified(Context context) {
        return prefs(context).getBoolean(KEY_EMAIL_VERIFIED, app(context).getEmailVerified());
    }

    public static void setEmailVerified(Context context, boolean verified) {
        app(context).setEmailVerified(verified);
        prefs(context).edit().putBoolean(KEY_EMAIL_VERIFIED, verified).apply();
    }

    public static boolean isNotifyAvailable(Context context) {
        return prefs(context).getBoolean(KEY_NOTIFY_AVAILABLE, app(context).getNotifyAvailable());
    }

    public static void setNotifyAvailable(Context context, boolean available) {
        app(context).setNotifyAvailable(available);
        prefs(context).edit().putBoolean(KEY_NOTIFY_AVAILABLE, available).apply();
    }

    public static String getFirebaseToken() {
        return sFirebaseToken;
    }

    public static void setFirebaseToken(String token) {
        sFirebaseToken = token;
    }

    public static boolean isNodeMode(Context context) {
        app(context);
        return GlobalValue.isNodeMode();
    }

    public static boolean isIsDebugMode(Context context) {
        app(context);
        return GlobalValue.isIsDebugMode();
    }

    // ---------------------------------------------------------------------------------------
    // Server
    // ---------------------------------------------------------------------------------------

    /** The bare server host name, from the string resource server_host. */
    public static String getServerURL() {
        return appContext().getString(R.string.server_host);
    }

    /** "https://" plus the server host; callers append the path. */
    public static String getServerURLWithHttps() {
        return "https://" + getServerURL();
    }

    /** First install time of the app, as an epoch-milliseconds decimal string ("0" if unknown). */
    public static String getTSforFirstInstall() {
        try {
            Context context = appContext();
            long time = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            return String.valueOf(time);
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    public static boolean isInternetAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /** Kind of the active network for debug messages: "WIFI", "2G", "3G", "4G", "?" or "-". */
    public static String getNetworkClass(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return "-";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return "?";
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            default:
                return "?";
        }
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    // ---------------------------------------------------------------------------------------
    // GlobalValue wrappers
    // ---------------------------------------------------------------------------------------

    public static ArrayList<DeviceInfo> getDeviceInfoList(Context context) {
        return app(context).getDeviceInfoList();
    }

    public static void setDeviceInfoList(Context context, ArrayList<DeviceInfo> deviceInfoList) {
        app(context).setDeviceInfoList(deviceInfoList);
    }

    public static void setDeviceSettingsList(Context context, ArrayList<DeviceSettings> deviceSettingsList) {
        app(context).setDeviceSettingsList(deviceSettingsList);
    }

    public static void setDeviceSettings(Context context, DeviceSettings deviceSettings, int index) {
        app(context).setDeviceSettings(deviceSettings, index);
    }

    public static void setGeofenceSetting(Context context, int index, boolean isGeofenceOn,
                                          String latitude, String longitude, int radius) {
        app(context).setGeofenceSetting(index, isGeofenceOn, latitude, longitude, radius);
    }

    public static HistoryInfo getGpsInfo(Context context) {
        return app(context).getGpsInfo();
    }

    public static void setGpsInfo(Context context, HistoryInfo gpsInfo) {
        app(context).setGpsInfo(gpsInfo);
    }

    public static ArrayList<GpsInfo> getGpsInfoList(Context context) {
        return app(context).getGpsInfoList();
    }

    public static void setGpsInfoList(Context context, ArrayList<GpsInfo> gpsInfoList) {
        app(context).setGpsInfoList(gpsInfoList);
    }

    public static void setGpsHistoryList(Context context, ArrayList<HistoryInfo> gpsHistoryList) {
        app(context).setGpsHistoryList(gpsHistoryList);
    }

    public static void setEventList(Context context, ArrayList<HistoryInfo> eventList) {
        app(context).setEventList(eventList);
    }

    public static void setFirstGpsInfo(Context context, HistoryInfo firstGpsInfo) {
        app(context).setFirstGpsInfo(firstGpsInfo);
    }

    public static boolean getMapStatus(Context context) {
        return app(context).getMapStatus();
    }

    public static void setMapStatus(Context context, boolean isFullMap) {
        app(context).setMapStatus(isFullMap);
    }

    public static MapSetting getMapSetting(Context context) {
        return app(context).getMapSetting();
    }

    public static void setMapSetting(Context context, MapSetting mapSetting) {
        app(context).setMapSetting(mapSetting);
    }

    public static Location getCurrentGpsLocation(Context context) {
        return app(context).getCurrentGpsLocation();
    }

    public static void setCurrentGpsLocation(Context context, Location location) {
        app(context).setCurrentGpsLocation(location);
    }

    public static DynamicGeoInfoBean getDynamicGeoInfoBean(Context context) {
        return app(context).getDynamicGeoInfoBean();
    }

    public static void setDynamicGeoInfoBean(Context context, DynamicGeoInfoBean dynamicGeoInfoBean) {
        app(context).setDynamicGeoInfoBean(dynamicGeoInfoBean);
    }

    public static TownShipListBean getTownShipListBean(Context context) {
        return app(context).getTownShipListBean();
    }

    public static void setTownShipListBean(Context context, TownShipListBean townShipListBean) {
        app(context).setTownShipListBean(townShipListBean);
    }

    public static DeviceLastGeoListBean getDeviceLastGeoListBean(Context context) {
        return app(context).getDeviceLastGeoListBean();
    }

    public static void setDeviceLastGeoListBean(Context context, DeviceLastGeoListBean deviceLastGeoListBean) {
        app(context).setDeviceLastGeoListBean(deviceLastGeoListBean);
    }

    public static PictBean getPictBean(Context context) {
        return app(context).getPictBean();
    }

    public static void setPictBean(Context context, PictBean pictBean) {
        app(context).setPictBean(pictBean);
    }

    public static PictsBean getPictsBean(Context context) {
        return app(context).getPictsBean();
    }

    public static void setPictsBean(Context context, PictsBean pictsBean) {
        app(context).setPictsBean(pictsBean);
    }

    /** Stores the related-device data bean (GlobalValue.setRelateDataBean). */
    public static void setRelativeDataBeann(Context context, RelateDataBean relateDataBean) {
        app(context).setRelateDataBean(relateDataBean);
    }

    public static ArrayList<DevEventBean> getHistoryDevEventList(Context context) {
        return app(context).getHistoryDevEventList();
    }

    public static void setHistoryDevEventList(Context context, ArrayList<DevEventBean> historyDevEventList) {
        app(context).setHistoryDevEventList(historyDevEventList);
    }

    public static List<BulletinInfo> getBulletinInfoList(Context context) {
        return app(context).getBulletinInfoList();
    }

    public static void setBulletinInfoList(Context context, List<BulletinInfo> bulletinInfoList) {
        app(context).setBulletinInfoList(bulletinInfoList);
    }

    public static CityLastDataBean getCityLastDataBean(Context context) {
        return app(context).getCityLastDataBean();
    }

    public static void setCityLastDataBean(Context context, CityLastDataBean cityLastDataBean) {
        app(context).setCityLastDataBean(cityLastDataBean);
    }

    public static GeofenceBean getGeofenceBean(Context context) {
        return app(context).getGeofenceBean();
    }

    public static void setGeofenceBean(Context context, GeofenceBean geofenceBean) {
        app(context).setGeofenceBean(geofenceBean);
    }

    public static MessageBean getMessageBean(Context context) {
        return app(context).getMessageBean();
    }

    public static void setMessageBean(Context context, MessageBean messageBean) {
        app(context).setMessageBean(messageBean);
    }

    /** Township chosen during registration; held only for the running process. */
    public static TownInfoObj getTownSetting() {
        return sTownSetting;
    }

    public static void setTownSetting(TownInfoObj townInfoObj) {
        sTownSetting = townInfoObj;
    }

    // ---------------------------------------------------------------------------------------
    // Pictures and notifications per device
    // ---------------------------------------------------------------------------------------

    /** Stored picture URL of a device, or null. */
    public static String getPict(Context context, String deviceId) {
        return prefs(context).getString(KEY_PICT_PREFIX + deviceId, null);
    }

    public static void setPict(Context context, String deviceId, String pictUrl) {
        putString(context, KEY_PICT_PREFIX + deviceId, pictUrl);
    }

    public static void clearPict(Context context, String deviceId) {
        putString(context, KEY_PICT_PREFIX + deviceId, null);
    }

    /** Stored picture (avatar) file name of a device, or null. */
    public static String getPictName(Context context, String deviceId) {
        return prefs(context).getString(KEY_PICT_NAME_PREFIX + deviceId, null);
    }

    public static void setPictName(Context context, String deviceId, String pictName) {
        putString(context, KEY_PICT_NAME_PREFIX + deviceId, pictName);
    }

    public static void clearPictName(Context context, String deviceId) {
        putString(context, KEY_PICT_NAME_PREFIX + deviceId, null);
    }

    public static boolean hasNewNotification(Context context, String deviceId) {
        return prefs(context).getBoolean(KEY_NEW_NOTIFICATION_PREFIX + deviceId, false);
    }

    public static void setNewNotification(Context context, String deviceId, boolean hasNew) {
        prefs(context).edit().putBoolean(KEY_NEW_NOTIFICATION_PREFIX + deviceId, hasNew).apply();
    }

    public static void clearNewNotification(Context context, String deviceId) {
        prefs(context).edit().remove(KEY_NEW_NOTIFICATION_PREFIX + deviceId).apply();
    }

    /**
     * Downloads and decodes an image, blocking; the result (null on failure) is then read with
     * getPictureBitmap(). Call it off the main thread.
     */
    public static void downloadPicture(String url) {
        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "downloadPicture: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        sPictureBitmap = bitmap;
    }

    public static Bitmap getPictureBitmap() {
        return sPictureBitmap;
    }

    public static void setPictureBitmap(Bitmap bitmap) {
        sPictureBitmap = bitmap;
    }

    /** Path of the app's "spott" folder in its external files dir (internal if none), created if missing. */
    public static String createSpottFolder(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File folder = new File(base, "spott");
        if (!folder.exists() && !folder.mkdirs()) {
            Log.d(TAG, "Can not create folder: " + folder);
        }
        return folder.getAbsolutePath();
    }

    // ---------------------------------------------------------------------------------------
    // Bulletins
    // ---------------------------------------------------------------------------------------

    /**
     * True when the bulletin with this serial id is in the list and its id is not in the read
     * list. Bulletins without a serial id (-1) can never be marked read, so they count as read.
     */
    public static boolean isUnread(List<BulletinInfo> bulletinInfoList, int serialId, ArrayList<Integer> readList) {
        if (bulletinInfoList == null || serialId == -1) {
            return false;
        }
        for (BulletinInfo bulletinInfo : bulletinInfoList) {
            if (bulletinInfo.getSerial_id() == serialId) {
                return readList == null || !readList.contains(serialId);
            }
        }
        return false;
    }

    /**
     * True when one of the first max bulletins (newest first) is unread, see isUnread.
     */
    public static boolean hasUnread(int max, List<BulletinInfo> bulletinInfoList, List<Integer> readList) {
        if (bulletinInfoList == null) {
            return false;
        }
        int count = Math.min(max, bulletinInfoList.size());
        for (int i = 0; i < count; i++) {
            int serialId = bulletinInfoList.get(i).getSerial_id();
            if (serialId != -1 && (readList == null || !readList.contains(serialId))) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Devices and geofences
    // ---------------------------------------------------------------------------------------

    /**
     * Battery icon (first) and percentage text (second) for a battery voltage between min (empty)
     * and max (full), in quarters of that range.
     */
    public static Pair<Integer, Integer> getBatteryResourceID(double value, double max, double min) {
        double quarter = (max - min) / 4;
        if (value >= max) {
            return new Pair<>(R.drawable.ico_battery_full, R.string.batteryPercent100);
        } else if (value >= min + quarter * 3) {
            return new Pair<>(R.drawable.ico_battery_75, R.string.batteryPercent75);
        } else if (value >= min + quarter * 2) {
            return new Pair<>(R.drawable.ico_battery_50, R.string.batteryPercent50);
        } else if (value >= min + quarter) {
            return new Pair<>(R.drawable.ico_battery_25, R.string.batteryPercent25);
        }
        return new Pair<>(R.drawable.ico_battery_bg, R.string.batteryPercent0);
    }

    /** Battery percentage (0-100) of a voltage between min (empty) and max (full). */
    public static int getBatteryPercent(double value, double max, double min) {
        if (max <= min) {
            return 0;
        }
        int percent = (int) Math.round((value - min) * 100 / (max - min));
        return Math.max(0, Math.min(100, percent));
    }

    /**
     * LoRa signal icon for an RSSI in dBm, with the bars of UIFunction.getLoRaData; 0 (no
     * reading) and NaN get one bar.
     */
    public static int getSignalIcon(double signal) {
        if (Double.isNaN(signal) || signal == 0) {
            return R.drawable.ico_lora_signal_1;
        }
        return UIFunction.getLoRaData((int) Math.floor(signal)).getResIdDrawable();
    }

    /** A distance in metres as kilometres, e.g. 1500 gives "1.5 km". */
    public static String meterConvertToKM(long meters) {
        return String.format(Locale.US, "%.1f km", meters / 1000.0);
    }

    /** A random geofence colour key; the icon drawable is "ico_" + key. */
    public static String getGeoIconDrawable() {
        return GEO_ICON_COLORS[RANDOM.nextInt(GEO_ICON_COLORS.length)];
    }

    /** True when the township (city, area and town) of the user is set. */
    public static boolean checkTownShipValid(UserInfoBean userInfoBean) {
        return userInfoBean != null
                && !TextUtils.isEmpty(userInfoBean.getCity())
                && !TextUtils.isEmpty(userInfoBean.getArea())
                && !TextUtils.isEmpty(userInfoBean.getTown());
    }

    // ---------------------------------------------------------------------------------------
    // Validation
    // ---------------------------------------------------------------------------------------

    /** Characters of a user name; callers check the 3-20 length themselves. */
    public static boolean isUserNameValid(String name) {
        return name != null && USER_NAME_PATTERN.matcher(name).matches();
    }

    /** Characters of a password; callers check the 8-15 length themselves. */
    public static boolean isPasswordValid(String password) {
        return password != null && PASSWORD_PATTERN.matcher(password).matches();
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Device, geofence or address name: not blank, at most 50 characters, letters, digits, spaces
     * and . _ - , # ( ) / ' only. Callers check their own tighter lengths.
     */
    public static boolean isDeviceNameValid(String name) {
        return name != null && name.trim().length() > 0
                && name.length() <= DEVICE_NAME_MAX_LENGTH
                && DEVICE_NAME_PATTERN.matcher(name).matches();
    }

    public static boolean isNumeric(String text) {
        if (text == null) {
            return false;
        }
        try {
            Double.parseDouble(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The array without repeated entries, keeping the first occurrence of each. */
    public static String[] ArrayRemoveDuplicate(String[] array) {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (String item : array) {
            set.add(item);
        }
        return set.toArray(new String[set.size()]);
    }

    // ---------------------------------------------------------------------------------------
    // Time
    // ---------------------------------------------------------------------------------------

    /**
     * Epoch milliseconds of a server UTC time such as "2017-03-01T08:00:00.000Z"; the fraction and
     * the 'Z' may be missing ("2017-03-01T08:00:00"). Returns 0 for text that does not parse.
     */
    public static long getTimeStampForString(String text) {
        if (text == null) {
            return 0;
        }
        String s = text.trim();
        if (s.endsWith("Z")) {
            s = s.substring(0, s.length() - 1);
        }
        long millis = 0;
        int dot = s.indexOf('.');
        try {
            if (dot >= 0) {
                String fraction = (s.substring(dot + 1) + "000").substring(0, 3);
                millis = Long.parseLong(fraction);
                s = s.substring(0, dot);
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(s).getTime() + millis;
        } catch (ParseException | NumberFormatException e) {
            return 0;
        }
    }

    /** Epoch milliseconds of a server "@timestamp" text, see getTimeStampForString. */
    public static long getTimeStamp(String timestamp) {
        return getTimeStampForString(timestamp);
    }

    /** Local date, e.g. "2017/03/01". */
    public static String getDateFormat(long timeStamp) {
        return format("yyyy/MM/dd", timeStamp);
    }

    /** Local date and time for bulletins, e.g. "2017/03/01 16:00". */
    public static String getDateFormat2(long timeStamp) {
        return format("yyyy/MM/dd HH:mm", timeStamp);
    }

    /** Local 24-hour time, e.g. "16:05". */
    public static String get24HoursTimeFormat(long timeStamp) {
        return format("HH:mm", timeStamp);
    }

    private static String format(String pattern, long timeStamp) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeStamp));
    }

    /** True when the time falls on the current local day. */
    public static boolean isToday(long timeStamp) {
        Calendar now = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(timeStamp);
        return now.get(Calendar.YEAR) == time.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == time.get(Calendar.DAY_OF_YEAR);
    }

    /** Epoch milliseconds of local midnight at the start of the given date's day. */
    public static long getStartOfDayTimeStamp(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    // ---------------------------------------------------------------------------------------
    // UI
    // ---------------------------------------------------------------------------------------

    public static int getColorResId(Context context, int colorResId) {
        return ContextCompat.getColor(context, colorResId);
    }

    public static float convertDpToPixel(int dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Applies the span to the text between the first two occurrences of token and removes both
     * tokens, e.g. "Read ##terms## now" becomes "Read terms now" with "terms" clickable. Text
     * without a token pair is returned unchanged.
     */
    public static CharSequence setSpanBetweenTokens(CharSequence text, String token, CustomClickableSpan span) {
        String string = text.toString();
        int tokenStart = string.indexOf(token);
        if (tokenStart < 0) {
            return text;
        }
        int start = tokenStart + token.length();
        int end = string.indexOf(token, start);
        if (end < 0) {
            return text;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        builder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.delete(end, end + token.length());
        builder.delete(tokenStart, start);
        return builder;
    }

    /**
     * True when every permission is granted. Otherwise the missing ones are requested from the
     * activity and false is returned; the user repeats the action after granting.
     */
    public static boolean checkPermissions(Context context, String[] permissions) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, missing.toArray(new String[missing.size()]), 0);
        }
        return false;
    }

    public static void showToast(final Context context, final String message) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Message dialog whose buttons just close it. A null or empty title or button is left out. */
    public static void showAlertDialog(Context context, String title, String message,
                                       String positiveText, String negativeText) {
        showAlertDialog(context, title, message, positiveText, negativeText, null);
    }

    /**
     * Message dialog; the listener (may be null) gets both buttons' clicks, with
     * DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE. A null or empty title or button is left
     * out. Back cancels it only when it has no button, so otherwise one of the buttons always
     * runs.
     */
    public static void showAlertDialog(final Context context, final String title, final String message,
                                       final String positiveText, final String negativeText,
                                       final DialogInterface.OnClickListener listener) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (context instanceof Activity && ((Activity) context).isFinishing()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setCancelable(TextUtils.isEmpty(positiveText) && TextUtils.isEmpty(negativeText));
                if (!TextUtils.isEmpty(title)) {
                    builder.setTitle(title);
                }
                if (!TextUtils.isEmpty(positiveText)) {
                    builder.setPositiveButton(positiveText, listener);
                }
                if (!TextUtils.isEmpty(negativeText)) {
                    builder.setNegativeButton(negativeText, listener);
                }
                builder.show();
            }
        });
    }

    /** Message dialog with one button, whose text is a string resource. */
    public static void showAlertDialog(Context context, String message, int positiveTextResId,
                                       DialogInterface.OnClickListener listener) {
        showAlertDialog(context, null, message, context.getString(positiveTextResId), null, listener);
    }

    /** Dialogs and toasts are built on the main thread; callers also use them from workers. */
    private static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
