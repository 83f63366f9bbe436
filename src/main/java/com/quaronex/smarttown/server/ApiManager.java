package com.quaronex.smarttown.server;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.quaronex.smarttown.GlobalValue;
import com.quaronex.smarttown.dataobject.AreaInfo;
import com.quaronex.smarttown.dataobject.CountryCode;
import com.quaronex.smarttown.server.object.CloudServerJson;
import com.quaronex.smarttown.server.object.DeviceOwner;
import com.quaronex.smarttown.server.object.DeviceUserNumber;
import com.quaronex.smarttown.util.ConstantValue;
import com.quaronex.smarttown.util.Utility;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Blocking client of the cloud calls not covered by OkhttpServiceManager. Every call except
 * digestLogin runs on the caller's thread, so callers use it from a HandlerThread. A call returns
 * the reply when the HTTP status is 200 and status.code is the call's success code (or one of the
 * codes its callers read themselves, such as 1464 or 1458); otherwise it returns null and getCode()
 * holds the reason: the HTTP status, -997 connect failure, -998 timeout, -999 no network, or the
 * server's status.code.
 */
public class ApiManager {

    private static final String TAG = "ApiManager";

    private static final String USER = "/v1/user/";
    private static final String TRACKER = "/tracker/v1/";
    private static final String CAM = "/cam/v1/";
    private static final int[] NONE = {};
    /** Device calls whose callers read 1464 (device does not exist) from the returned object. */
    private static final int[] DEV_NOT_EXIST = {1464};

    private static final ThreadLocal<String> sCode = new ThreadLocal<>();
    /** One client for all instances, so they share its connection pool. */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .build();

    private final Context mContext;
    /** When true, a successful digestLogin also stores the new session through Utility. */
    private final boolean mKeepSession;
    private volatile String mToken;

    /**
     * what=0 shows a progress dialog on the caller's Activity, what=1 dismisses it. Runs on the main
     * looper, so it can be used from any thread.
     */
    public Handler dialogHandler;

    public ApiManager(Context context) {
        this(context, false);
    }

    public ApiManager(Context context, boolean keepSession) {
        mContext = context;
        mKeepSession = keepSession;
        dialogHandler = new Handler(Looper.getMainLooper()) {
            private ProgressDialog mDialog;

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0 && mContext instanceof Activity && !((Activity) mContext).isFinishing()
                        && (mDialog == null || !mDialog.isShowing())) {
                    mDialog = ProgressDialog.show(mContext, null, null, true, false);
                } else if (msg.what == 1 && mDialog != null) {
                    if (mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    mDialog = null;
                }
            }
        };
    }

    /**
     * The code of the last failed call on the calling thread, as a numeric string.
     */
    public static String getCode() {
        return sCode.get();
    }

    /**
     * The token of this instance's login, or else the stored session token (null when signed out).
     */
    public String getToken() {
        return mToken != null ? mToken : Utility.getClientToken(mContext);
    }

    /**
     * Logs in on a background thread and reports LOGIN_SUCCESS or LOGIN_FAILURE on the main thread.
     * The password goes out as its SHA-1 digest. On success the token is kept for getToken(), and
     * the token, the user's name, id, e-mail and the token expiration (epoch ms) go to GlobalValue,
     * where Utility.getClientToken (used by OkhttpServiceManager) finds the new session.
     */
    public void digestLogin(final String user, final String pwd, final ApiManagerCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final CloudServerJson json = request("POST", USER + "login", 1210, NONE,
                        "id", user, "pwd", SecurityUtils.hash("SHA-1", pwd));
                final String code = getCode();
                if (json != null) {
                    JSONObject reply = (JSONObject) json.getJsonObj();
                    JSONObject info = reply.optJSONObject("info");
                    JSONObject account = info != null && info.optJSONObject("account") != null
                            ? info.optJSONObject("account") : new JSONObject();
                    mToken = reply.optString("token");
                    if (mContext.getApplicationContext() instanceof GlobalValue) {
                        GlobalValue globalValue = (GlobalValue) mContext.getApplicationContext();
                        globalValue.setToken(mToken);
                        globalValue.setExpiration(reply.optString("expiration"));
                        globalValue.setName(account.optString("id"));
                        globalValue.setId(account.optString("uid"));
                        globalValue.setEmail(account.optString("email"));
                    }
                    if (mKeepSession) {
                        Utility.setClientToken(mContext, mToken);
                    }
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        sCode.set(code);
                        int state = (json != null ? ConstantValue.CallbackState.LOGIN_SUCCESS
                                : ConstantValue.CallbackState.LOGIN_FAILURE).ordinal();
                        callback.handleUICallback(state);
                        callback.handleAPICallback(state, json);
                    }
                });
            }
        }).start();
    }

    // Account

    /** Reply value.email_vd tells whether the e-mail of this name or e-mail is verified. */
    public CloudServerJson checkIdentifier(String id) {
        return request("GET", USER + "check_identifier", 1214, NONE, "id", id);
    }

    public CloudServerJson requestEmailValidation(String email) {
        return request("POST", USER + "email_validation", 1238, NONE, "email", email);
    }

    /** Sends a password-reset mail. */
    public CloudServerJson retestPWD(String email) {
        return request("POST", USER + "reset_password", 1236, NONE, "email", email);
    }

    public CloudServerJson registerAccount(String pwd, String email, String name) {
        return request("POST", USER + "register", 1212, NONE, "pwd", pwd, "email", email, "name", name);
    }

    /** Activates the named service (such as "HA") for the account. */
    public CloudServerJson getServiceInfo(String token, String service) {
        return request("POST", USER + "get_service_info", 1220, NONE, "token", token, "service", service);
    }

    /** Registers the push token of this device. */
    public void updateLoginData(final String token, final String pushToken) {
        runOffMainThread(new Runnable() {
            @Override
            public void run() {
                request("POST", USER + "update_login_data", 1241, NONE, "token", token, "push_token", pushToken);
            }
        });
    }

    public void updateBadgeNumber(final String token, final String badge) {
        runOffMainThread(new Runnable() {
            @Override
            public void run() {
                request("POST", USER + "badge", 1242, NONE, "token", token, "badge", badge);
            }
        });
    }

    // Devices

    public CloudServerJson getDeviceList(String token) {
        return request("POST", USER + "get_device_list", 1232, NONE, "token", token, "profile", "true");
    }

    /** Binds a device; status.code 1458 (already bound to this user) comes back in the object. */
    public CloudServerJson bindDevice(String token, String mac, String model, String sn, String alert, String userName) {
        return request("POST", USER + "add_device", 1230, new int[]{1458}, "token", token, "mac", mac,
                "model", model, "sn", sn, "alert", alert, "user_name", userName);
    }

    /** Unbinds the device of this MAC; status.code 1464 comes back in the object. */
    public CloudServerJson removeDevice(String mac, String token) {
        return request("POST", USER + "rm_device", 1234, DEV_NOT_EXIST, "token", token, "device_id", mac);
    }

    /** Number of users bound to each MAC, in request order. */
    public List<DeviceUserNumber> getDeviceUserNumber(List<String> macs) {
        return list(request("POST", USER + "device_user_number", 1235, NONE, "token", getToken(),
                "device_mac", new JSONArray(macs).toString()), "value",
                new TypeToken<ArrayList<DeviceUserNumber>>() {}.getType());
    }

    /** The owner of each device, one entry per gid in request order. */
    public List<DeviceOwner> requestDeviceOwnerByGid(List<String> gids) {
        return list(request("POST", USER + "device_owner", 1237, NONE, "token", getToken(),
                "device_id", new JSONArray(gids).toString()), "value",
                new TypeToken<ArrayList<DeviceOwner>>() {}.getType());
    }

    /** Reply user_list[] holds the users bound to the device. */
    public CloudServerJson getDeviceUserList(String token, String gid) {
        return request("POST", USER + "device_user_list", 1233, NONE, "token", token, "device_id", gid);
    }

    public CloudServerJson editDeviceInfo(String token, String gid, String deviceName, String ownerName,
                                          String ownerAddress, String ownerTel, boolean notification,
                                          String triggerTime, String city, String area, String town,
                                          String latitude, String longitude, String email, String mode) {
        return editDevice(token, gid, NONE, "device_name", deviceName, "owner_name", ownerName,
                "owner_address", ownerAddress, "owner_tel", ownerTel, "notification_status", notification,
                "homesafety_trigger_time", triggerTime, "city", city, "area", area, "town", town,
                "GPS_N", latitude, "GPS_E", longitude, "email", email, "mode", mode);
    }

    public CloudServerJson editMainScreen(String token, String gid, String ownerName) {
        return editDevice(token, gid, NONE, "owner_name", ownerName);
    }

    public CloudServerJson editName(String token, String gid, String name) {
        return editDevice(token, gid, DEV_NOT_EXIST, "device_name", name);
    }

    /** Makes an uploaded file the device's avatar. */
    public CloudServerJson editPhoto(String token, String gid, String file) {
        return editDevice(token, gid, DEV_NOT_EXIST, "avatar", file);
    }

    /** The legacy screens' switch, read back as DeviceSettings.isNotificationOn. */
    public CloudServerJson editNotification(String token, String gid, boolean on) {
        return editDevice(token, gid, DEV_NOT_EXIST, "isNotificationOn", on);
    }

    public CloudServerJson editTemperature(String token, String gid, Integer value) {
        return editDevice(token, gid, DEV_NOT_EXIST, "temperatureValue", value);
    }

    public CloudServerJson editSmartLocation(String token, String gid, boolean on) {
        return editDevice(token, gid, DEV_NOT_EXIST, "isSmartLocationOn", on);
    }

    public CloudServerJson editAdvancedSetting(String token, String gid, boolean accelerometer, boolean gps,
                                               boolean temperature) {
        return editDevice(token, gid, NONE, "isAccelerometerOn", accelerometer, "isGpsOn", gps,
                "isTemperatureOn", temperature);
    }

    public CloudServerJson editGeofence(String token, String gid, boolean on, String latitude, String longitude,
                                        int radius) {
        return editDevice(token, gid, DEV_NOT_EXIST, "isGeofenceOn", on, "geofence_N", latitude,
                "geofence_E", longitude, "geofenceRadius", radius);
    }

    public CloudServerJson editSensitivity(String token, String gid, String percent) {
        return editDevice(token, gid, NONE, "sensitivityValue", percent);
    }

    public CloudServerJson editServiceArea(String token, String gid, String channelInfo, String countryCode) {
        return editDevice(token, gid, NONE, "serviceArea", channelInfo, "serviceAreaCode", countryCode);
    }

    public void editBleMac(String token, String gid, String bleMac) {
        editDevice(token, gid, NONE, "BLEMacAddress", bleMac);
    }

    public void editBattery(String token, String gid, int battery) {
        editDevice(token, gid, NONE, "battery", battery);
    }

    public void editFwVersion(String token, String gid, String version) {
        editDevice(token, gid, NONE, "fwVersion", version);
    }

    public CloudServerJson resetDeviceToDefault(String token, String gid) {
        return request("POST", TRACKER + "reset_device", 1200, DEV_NOT_EXIST, "token", token, "device_id", gid);
    }

    // Data, firmware and service areas

    /** Reports of the device between from and to (epoch ms), newest first: value.hits.hits[]. */
    public CloudServerJson getRelatedDeviceData(String mac, String from, String to, String index, String limit) {
        return request("POST", TRACKER + "data_query", 1200, NONE, "mac", mac, "from", from, "to", to,
                "index", index, "limit", limit);
    }

    /** Like getRelatedDeviceData, limited to reports with a raised ALRT flag. */
    public CloudServerJson queryAbnormalEvent(String mac, String from, String to, String index, String limit) {
        return request("POST", TRACKER + "data_query", 1200, NONE, "mac", mac, "from", from, "to", to,
                "index", index, "limit", limit, "type", "abnormal");
    }

    /** Reply version, url and size of the newest firmware of the model. */
    public CloudServerJson getFirmwareInfo(String model) {
        return request("GET", TRACKER + "firmware_info", 1200, NONE, "model", model);
    }

    public ArrayList<CountryCode> requestWholeCountryCode(String token) {
        return list(request("GET", TRACKER + "country_list", 1200, NONE, "token", token), "country_list",
                new TypeToken<ArrayList<CountryCode>>() {}.getType());
    }

    public ArrayList<AreaInfo> requestCountryCode(String token, String countryCode) {
        return list(request("GET", TRACKER + "country_code", 1200, NONE, "token", token, "CountryCode", countryCode),
                "area_list", new TypeToken<ArrayList<AreaInfo>>() {}.getType());
    }

    // Pictures

    /** Reply temporary_url is a link to the stored picture. */
    public CloudServerJson downloadPicture(String token, String gid, String file) {
        return request("GET", CAM + "event_download", 1200, NONE, "token", token, "dev", gid, "file", file);
    }

    /** Uploads the picture at localPath for the device. */
    public CloudServerJson uploadPicture(String token, String gid, String localPath) {
        sCode.remove();
        try {
            CloudServerJson json = HttpUpload.uploadFile(Utility.getServerURLWithHttps() + CAM + "event",
                    token, gid, "HA", localPath);
            return accept(json.getStatusCode(), json.getJsonObj(), 1200, NONE);
        } catch (Exception e) {
            return failure(e);
        }
    }

    /** Reply data[] lists the device's uploaded files in upload order, each with its file name. */
    public CloudServerJson getDeviceEventList(String token, String gid) {
        return request("GET", CAM + "event_list", 1200, NONE, "token", token, "dev", gid);
    }

    // Transport

    private CloudServerJson editDevice(String token, String gid, int[] codesInObject, Object... settings) {
        JSONObject info = new JSONObject();
        try {
            for (int i = 0; i < settings.length; i += 2) {
                info.put((String) settings[i], settings[i + 1]);
            }
        } catch (JSONException e) {
            Log.e(TAG, "device_info", e);
        }
        return request("POST", TRACKER + "edit_device", 1223, codesInObject, "token", token, "device_id", gid,
                "device_info", info.toString());
    }

    /**
     * Sends one signed request (api_key, api_token, time) with the given name/value pairs, as the
     * query of a GET or as a form body otherwise. Null values are left out.
     */
    private CloudServerJson request(String method, String path, int successCode, int[] codesInObject,
                                    String... params) {
        sCode.remove();
        if (!Utility.isInternetAvailable(mContext)) {
            sCode.set(String.valueOf(ApiMessage.ERROR_NO_NETWORKCONNECTIVITY));
            return null;
        }
        String time = String.valueOf(Calendar.getInstance().getTimeInMillis());
        HttpUrl.Builder url = HttpUrl.parse(Utility.getServerURLWithHttps() + path).newBuilder();
        FormBody.Builder form = new FormBody.Builder()
                .add("api_key", "YOUR_API_KEY")
                .add("api_token", SecurityUtils.hash("SHA-1", "YOUR_API_SECRET" + time))
                .add("time", time);
        for (int i = 0; i < params.length; i += 2) {
            if (params[i + 1] != null) {
                form.add(params[i], params[i + 1]);
            }
        }
        FormBody body = form.build();
        Request.Builder builder = new Request.Builder();
        if (method.equals("GET")) {
            for (int i = 0; i < body.size(); i++) {
                url.addQueryParameter(body.name(i), body.value(i));
            }
            builder.get();
        } else {
            builder.method(method, body);
        }
        try (Response response = CLIENT.newCall(builder.url(url.build()).build()).execute()) {
            String text = response.body().string();
            Object json = text.isEmpty() ? null : new JSONTokener(text).nextValue();
            return accept(response.code(), json, successCode, codesInObject);
        } catch (Exception e) {
            return failure(e);
        }
    }

    /** The reply when HTTP 200 carries an accepted status.code; otherwise null with getCode() set. */
    private static CloudServerJson accept(int httpCode, Object json, int successCode, int[] codesInObject) {
        if (httpCode != 200) {
            sCode.set(String.valueOf(httpCode));
            return null;
        }
        JSONObject status = json instanceof JSONObject ? ((JSONObject) json).optJSONObject("status") : null;
        int code = status == null ? 0 : status.optInt("code");
        boolean accepted = code == successCode;
        for (int c : codesInObject) {
            accepted |= code == c;
        }
        if (!accepted) {
            sCode.set(String.valueOf(status == null ? HttpStatus.SC_NO_CONTENT : code));
            return null;
        }
        CloudServerJson result = new CloudServerJson();
        result.setStatusCode(httpCode);
        result.setJsonObj(json);
        return result;
    }

    private static CloudServerJson failure(Exception e) {
        Log.e(TAG, "request failed", e);
        if (e instanceof SocketTimeoutException) {
            sCode.set(String.valueOf(ApiMessage.ERROR_CONNECTION_TIME_OUT));
        } else if (e instanceof IOException) {
            sCode.set(String.valueOf(ApiMessage.ERROR_CONNECT_SERVER_EXCEPTION));
        } else {
            sCode.set(String.valueOf(HttpStatus.SC_NO_CONTENT));
        }
        return null;
    }

    /** The array under key of a successful reply, read with Gson; null when the call failed. */
    private static <T> ArrayList<T> list(CloudServerJson json, String key, Type type) {
        if (json == null) {
            return null;
        }
        JSONArray array = ((JSONObject) json.getJsonObj()).optJSONArray(key);
        return new Gson().fromJson(array == null ? "[]" : array.toString(), type);
    }

    /** Runs a request on a new thread when called on the main thread, else in place. */
    private static void runOffMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(task).start();
        } else {
            task.run();
        }
    }

    /**
     * Result of digestLogin. Both methods get a ConstantValue.CallbackState ordinal, LOGIN_SUCCESS
     * or LOGIN_FAILURE; handleAPICallback also gets the reply (null on failure).
     */
    public interface ApiManagerCallback {
        void handleUICallback(int state);

        void handleAPICallback(int state, CloudServerJson json);
    }
}
