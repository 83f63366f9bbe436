/*
 * Wraps the tracker, camera and user HTTP endpoints of one server in asynchronous calls that all
 * go through a single shared OkHttp client. Each public method builds either a signed GET query or
 * a form or JSON body, enqueues it, and in the callback turns the outcome into a listener call: a
 * success state with empty strings, or a failure state with an error code and text. Successful
 * reads are parsed with Gson or org.json and stored through Utility, GlobalVariables or the
 * GlobalValue application object. Callers therefore read the fetched data from those stores after
 * the success callback, not from the callback arguments. Bulletin and message-box fetches also
 * recompute an unread flag and broadcast it on EventBus.
 */
package com.valtano;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.quaronex.smarttown.GlobalValue;
import com.quaronex.smarttown.GlobalVariables;
import com.quaronex.smarttown.dataobject.BulletinInfo;
import com.quaronex.smarttown.dataobject.DeviceInfo;
import com.quaronex.smarttown.dataobject.DeviceSettings;
import com.quaronex.smarttown.server.SecurityUtils;
import com.quaronex.smarttown.server.databean.CityLastDataBean;
import com.quaronex.smarttown.server.databean.DevEventBean;
import com.quaronex.smarttown.server.databean.DeviceInfoListBean;
import com.quaronex.smarttown.server.databean.DeviceLastGeoListBean;
import com.quaronex.smarttown.server.databean.DynamicGeoInfoBean;
import com.quaronex.smarttown.server.databean.DynamicGeoMember;
import com.quaronex.smarttown.server.databean.MessageBean;
import com.quaronex.smarttown.server.databean.MessageList;
import com.quaronex.smarttown.server.databean.PictBean;
import com.quaronex.smarttown.server.databean.PictsBean;
import com.quaronex.smarttown.server.databean.RelateDataBean;
import com.quaronex.smarttown.server.databean.RelateValueBean;
import com.quaronex.smarttown.server.databean.RelativeHistoryBean;
import com.quaronex.smarttown.server.databean.RelativeHistoryListBean;
import com.quaronex.smarttown.server.databean.RelativeSourceBean;
import com.quaronex.smarttown.server.databean.StaticGeoInfoBean;
import com.quaronex.smarttown.server.databean.StaticGeoInfoListBean;
import com.quaronex.smarttown.server.databean.TownShipListBean;
import com.quaronex.smarttown.server.databean.UserInfoBean;
import com.quaronex.smarttown.util.Utility;
import com.google.gson.Gson;
import com.valtano.eventbus.BulletinReadChangeEvent;
import com.valtano.eventbus.NewNotifyReadChangeEvent;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.quaronex.smarttown.util.ConstantValue.CallbackState.*;

public class OkhttpServiceManager {

    /**
     * Serves as the log tag, and as the tag whose VERBOSE loggability turns on full request and
     * response body logging in the constructor and the body dumps of the static geofence calls.
     */
    private String TAG = getClass().getSimpleName();
    /**
     * Content type for requests whose body is a serialized JSONObject. The other POSTs use
     * FormBody, which sends url-encoded fields instead, so the server reads the same field names
     * from two different encodings depending on the method.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    // Value for url
    private final String TRACKER ="tracker";
    private final String CAM = "cam";
    private final String USER = "user";
    private final String V1 = "v1";

    // Functions of Geo information
    private String GET_DEVICE_LAST_GEOINFO = "get_devices_geoinfo";
    /**
     * Endpoint names come in two shapes. Bare names such as this one become the last path segment
     * of a built HttpUrl for GET requests. Values that start with a slash, such as
     * EDIT_SOS_NOTIFY, are full paths appended to Utility.getServerURLWithHttps() for POST, PUT or
     * DELETE. Moving a value from one kind of call to the other needs the prefix added or removed,
     * or the request goes to an encoded or wrong path.
     */
    private String GET_STATIC_GEO_LIST = "static_geo_list";
    private String EDIT_SOS_NOTIFY = "/tracker/v1/sos_notify_edit";
    private String SEND_SOS_NOTIFY = "sos_notify";
    private String TOWNSHIP_INFO = "township_info";
    private String ADD_STATIC_GEO_LIST = "/tracker/v1/static_geo_list";
    private String EDIT_STATIC_GEO_LIST = "/tracker/v1/edit_static_geo_list";
    private String DELETE_STATIC_GEO_LIST = "/tracker/v1/delete_static_geo_list";
    private String GET_DYNAMIC_GEO_LIST = "dynamic_geo_list";
    private String EDIT_DYNAMIC_GEO_LIST = "/tracker/v1/dynamic_geo_list";
    private String SEARCH_BULLETIN_BOARD = "/tracker/v1/search_bulletin_board";
    private String UNBIND_SINGLE_SLAVE = "/tracker/v1/unbind_with_single_slave_relation";
    private String UNBIND_WHOLE_MASTER = "/tracker/v1/unbind_with_whole_master_relation";
    private String GET_BULLETIN_NOTIFY = "get_bulletin_notify";
    private String SET_BULLETIN_NOTIFY = "/tracker/v1/set_bulletin_notify";


    // Functions of user data
    private String GET_RELATED_DEVICE_DATA = "/tracker/v1/data_query";
    /**
     * User endpoints sit under /v1/user instead of /tracker/v1. In getUserInfo and editUserInfo
     * they are sent with the client token alone, without the api_key, api_token and time fields
     * the tracker calls carry.
     */
    private String GET_USER_INFO = "/v1/user/get_info";
    private String USER_GET_SERVICE_INFO = "/v1/user/get_service_info";
    private String EDIT_USER_INFO = "/v1/user/edit_info";


    // Functions of device information
    private String USER_GET_DEVICE_LIST = "/v1/user/get_device_list";
    /**
     * DOWNLOAD_PICTURE and DOWNLOAD_PICTURES are segment names under cam/v1 used with GET, while
     * UPLOAD_PICTURE is a full path used with a form POST.
     */
    private String DOWNLOAD_PICTURE = "event_download";
    private String DOWNLOAD_PICTURES = "multi_event_download";
    private String UPLOAD_PICTURE = "/cam/v1/event";
    private String TRACKER_EDIT_DEVICE = "/tracker/v1/edit_device";
    private String REMOVE_DEV = "/v1/user/rm_device";

    private String DEV_LATEST_INFO_IN_CITY = "devices_latest_info";
    /**
     * Shared by addUserLocationInfo, which POSTs to it, and deleteUserLocationInfo, which sends
     * DELETE. The HTTP method, not the path, selects the action.
     */
    private String ADD_USER_LOCATION_INFO = "/tracker/v1/add_user_location_info";

    // Functions of message
    private String GET_MSG_BOX_LIST = "message_box";
    /**
     * GET_MSG_BOX_LIST and EDIT_MSG_BOX name the same message_box resource: the first is read with
     * a signed GET, the second is changed with a JSON POST.
     */
    private String EDIT_MSG_BOX = "/tracker/v1/message_box";

    /**
     * Used to fetch the stored client token and user id and to hand data to Utility's storage
     * calls. It is also cast through getApplicationContext() to GlobalValue when unread flags
     * change. It is held for the life of this object.
     */
    private Context mContext;
    /**
     * One client for every call, so all requests share its connection pool, dispatcher threads and
     * the logging interceptor configured in the constructor.
     */
    private final OkHttpClient client;

    /**
     * Builds the shared client once. Creating a new manager creates a new client with its own
     * pool, so reusing one instance keeps connections shared across calls.
     */
    public OkhttpServiceManager(Context context) {
        mContext = context;
        // Forwards each line produced by OkHttp's logging interceptor to logcat under TAG at debug
        // level.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {

                Log.d(TAG, "message:"+message);
            }
        });
        // At Level.NONE the interceptor passes requests through without logging. Full bodies,
        // which include tokens and signatures, reach logcat only when TAG is loggable at VERBOSE
        // on the device.
        logging.setLevel(Log.isLoggable(TAG, Log.VERBOSE)
                ? HttpLoggingInterceptor.Level.BODY
                : HttpLoggingInterceptor.Level.NONE);
        // Only the connect timeout is set, to 15 seconds; read and write timeouts keep OkHttp's
        // defaults. A timeout reaches callers through onFailure and becomes a code in
        // checkErrorType.
        client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .connectTimeout(15, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Maps the text of a transport exception to an error code string by substring search, checked
     * in order; the first match wins and anything else yields "3". Callers pass e.toString(),
     * which begins with the exception class name, so class names are matched through it. Example:
     * "java.net.SocketTimeoutException: timeout" gives "4". A text containing both
     * UnknownHostException and SSL handshake timed out gives "7", because that check comes first.
     */
    private String checkErrorType(String error) {
        String errorCode = "3";
        if (error.contains("SocketTimeoutException")) {
            errorCode = "4";
        } else if (error.contains("UnknownHostException")) {
            errorCode = "7";
        } else if (error.contains("FileNotFoundException")) {
            errorCode = "8";
        } else if (error.contains("SSL handshake timed out")) {
            errorCode = "9";
        }
        return errorCode;
    }

    /**
     * Fetches the latest geo event of each device for the current user and device type. Only
     * events that carry a signal are kept, and the filtered bean is stored with
     * Utility.setDeviceLastGeoListBean before GET_DEV_LAST_INFO_SUCCESS is reported.
     */
    public void getLastGeoInfo(final OnResponseListener listener) {
        // Epoch milliseconds as text. The same string is hashed into api_token and sent as time,
        // so the server can recompute the hash from the request; reading the clock twice could
        // make the two values differ by a millisecond and break the match.
        String time = String.valueOf(Calendar.getInstance().getTimeInMillis());

        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host(Utility.getServerURL())
                .addPathSegment(TRACKER)
                .addPathSegment(V1)
                .addPathSegment(GET_DEVICE_LAST_GEOINFO)
                .addQueryParameter("token", Utility.getClientToken(mContext))
                .addQueryParameter("api_key", "YOUR_API_KEY")
                .addQueryParameter("api_token", SecurityUtils.hash("SHA-1", "YOUR_API_SECRET" + time))
                .addQueryParameter("time", time)
                .addQueryParameter("device_type", GlobalVariables.getInstance().getCurrentDeviceType())
                .addQueryParameter("user_id", Utility.getUserId(mContext))
                .build();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        // Only the encoded path is logged, not the query, so this line does not write the token or
        // api_token to the log.
        Log.d(TAG, "url :" + url.encodedPath());
        // enqueue returns at once, and the callback runs later on an OkHttp worker thread. The
        // listener is therefore called off the main thread and has to move any UI work to it.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "getLastGeoInfo onFailure:" + e.toString());
                listener.handleAPICallback(GET_DEV_LAST_INFO_FAILURE.ordinal(), checkErrorType(e.toString()), e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only HTTP 200 bodies are parsed. Any other status, such as 401 or 500, skips the
                // body and reports the numeric HTTP code as the error code, for example "500".
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {
                        // charStream() streams the body into Gson without building a String first.
                        // A malformed body, or a reply without status so that getStatus() returns
                        // null, throws into the catch below and is reported as "2".
                        DeviceLastGeoListBean deviceLastGeoListBean = new Gson().fromJson(response.body().charStream(), DeviceLastGeoListBean.class);
                        String code = deviceLastGeoListBean.getStatus().getCode_toString();
                        // 1200 is the only status code taken as success here; any other server
                        // code is handed to the listener unchanged as the error code.
                        if (code.equals("1200")) {
                            ArrayList<DevEventBean> devEventBeanArrayList = new ArrayList<>();
                            // Events whose signal is null are dropped, so the stored list can be
                            // shorter than the server's. Example: three devices returned, one
                            // without a signal, gives two stored events. A null device_list makes
                            // the for-each throw and ends in the catch with "2".
                            for (DevEventBean devEventBean : deviceLastGeoListBean.getDevice_list()) {
                                if (devEventBean.getSignal() != null) {
                                    devEventBeanArrayList.add(devEventBean);
                                }
                            }
                            // The bean is stored with the filtered list in place of the server's
                            // list, so later readers of Utility never see signal-less entries.
                            deviceLastGeoListBean.setDevice_list(devEventBeanArrayList);
                            // Stored before the listener is called, so a listener that reads the
                            // bean back from Utility on success finds the new data.
                            Utility.setDeviceLastGeoListBean(mContext, deviceLastGeoListBean);
                            listener.handleAPICallback(GET_DEV_LAST_INFO_SUCCESS.ordinal(), "", "");
                        } else {
                            listener.handleAPICallback(GET_DEV_LAST_INFO_FAILURE.ordinal(), code, "");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Code "2" marks a 200 response whose body could not be read as expected.
                        // This keeps it apart from checkErrorType's transport codes and from the
                        // HTTP status codes reported below.
                        listener.handleAPICallback(GET_DEV_LAST_INFO_FAILURE.ordinal(), "2", e.toString());
                    }
                } else {
                    Log.d(TAG, "HttpURLConnection failure");
                    // The body is closed without being read to release the connection.
                    // response.code() is still readable after close, so it can be reported.
                    response.close();
                    listener.handleAPICallback(GET_DEV_LAST_INFO_FAILURE.ordinal(), String.valueOf(response.code()), "");
                }
            }
        });

    }

    /**
     * Configures the SOS notification for the user notify_user_id. The message text and an enable
     * flag go in a JSON body posted to EDIT_SOS_NOTIFY, and the result is only a status code;
     * nothing is stored locally.
     */
    public void editSOSNotify(String userId, String message, boolean notifyEnable, final OnResponseListener listener) {
        JSONObject sosNotifyObject = new JSONObject();
        // If a put throws, the catch only prints the trace, and the request is still sent with
        // whatever fields were added before the failure.
        try {
            String time = String.valueOf(Calendar.getInstance().getTimeInMillis());
            sosNotifyObject.put("token", Utility.getClientToken(mContext));
            sosNotifyObject.put("api_key", "YOUR_API_KEY");
            sosNotifyObject.put("api_token", SecurityUtils.hash("SHA-1", "YOUR_API_SECRET" + time));
            sosNotifyObject.put("time", time);
            sosNotifyObject.put("notify_user_id", userId);
            sosNotifyObject.put("message", message);
            // enable is put as a JSON boolean, not as the string "true" or "false".
            sosNotifyObject.put("enable", notifyEnable);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // RequestBody.create with the JSON media type sends the object's text as application/json.
        // The server therefore reads these fields from a JSON body, unlike the FormBody methods.
        RequestBody formBody = RequestBody.create(JSON, sosNotifyObject.toString());
        Request request = new Request.Builder()
                .url(Utility.getServerURLWithHttps() + EDIT_SOS_NOTIFY)
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "editSOSNotify onFailure:" + e.toString());
                listener.handleAPICallback(EDIT_SOS_NOTIFY_FAILURE.ordinal(), checkErrorType(e.toString()), e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    // string() reads the whole body into memory and closes it. It may be called
                    // only once per response, so the text is kept in jsonData for parsing.
                    String jsonData = response.body().string();
                    try {
                        JSONObject object = new JSONObject(jsonData);
                        // getJSONObject and getString throw JSONException when status or code is
                        // missing, and the catch reports that as "2".
                        String code = object.getJSONObject("status").getString("code");
                        if (code.equals("1200")) {
                            listener.handleAPICallback(EDIT_SOS_NOTIFY_SUCCESS.ordinal(), "", "");
                        } else {
                            listener.handleAPICallback(EDIT_SOS_NOTIFY_FAILURE.ordinal(), code, "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.handleAPICallback(EDIT_SOS_NOTIFY_FAILURE.ordinal(), "2", e.toString());
                    }
                } else {
                    Log.d(TAG, "HttpURLConnection failure");
                    response.close();
                    listener.handleAPICallback(EDIT_SOS_NOTIFY_FAILURE.ordinal(), String.valueOf(response.code()), "");
                }
            }
        });
    }

    /**
     * Triggers an SOS notification with a signed GET. The request carries only the token and the
     * signing fields, no recipient or message.
     */
    public void sendSOSNotify(final OnResponseListener listener) {
        String time = String.valueOf(Calendar.getInstance().getTimeInMillis());

        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host(Utility.getServerURL())
                .addPathSegment(TRACKER)
                .addPathSegment(V1)
                .addPathSegment(SEND_SOS_NOTIFY)
                .addQueryParameter("token", Utility.getClientToken(mContext))
                .addQueryParameter("api_key", "YOUR_API_KEY")
                .addQueryParameter("api_token", SecurityUtils.hash("SHA-1", "YOUR_API_SECRET" + time))
                .addQueryParameter("time", time)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        Log.d(TAG, "url :" + url.encodedPath());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "sendSOSNotify onFailure:" + e.toString());
                listener.handleAPICallback(SEND_SOS_NOTIFY_FAILURE.ordinal(), checkErrorType(e.toString()), e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Same result handling as editSOSNotify: 1200 is success, any other code fails
                // with that code, and unparsable JSON fails with "2".
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String jsonData = response.body().string();
                    try {
                        JSONObject object = new JSONObject(jsonData);
                        String code = object.getJSONObject("status").getString("code");
                        if (code.equals("1200")) {
                            listener.handleAPICallback(SEND_SOS_NOTIFY_SUCCESS.ordinal(), "", "");
                        } else {
                            listener.handleAPICallback(SEND_SOS_NOTIFY_FAILURE.ordinal(), code, "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.handleAPICallback(SEND_SOS_NOTIFY_FAILURE.ordinal(), "2", e.toString());
                    }
                } else {
                    Log.d(TAG, "HttpURLConnection failure");
                    response.close();
                    listener.handleAPICallback(SEND_SOS_NOTIFY_FAILURE.ordinal(), String.valueOf(response.code()), "");
                }
            }
        });

    }

    /**
     * Looks up township data, filtered by any of city, area and town and paged by index and limit,
     * and stores the result through Utility.setTownShipListBean. The parameters are final because
     * the callback reads city, area and town to choose how the reply is parsed.
     */
    public void getTownShipInfo(final String city, final String area, final String town, final String index, final String limit, final OnResponseListener listener) {
        String time = String.valueOf(Calendar.getInstance().getTimeInMillis());

        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host(Utility.getServerURL())
                .addPathSegment(TRACKER)
                .addPathSegment(V1)
                .addPathSegment(TOWNSHIP_INFO)
                .addQueryParameter("token", Utility.getClientToken(mContext))
                .addQueryParameter("api_key", "YOUR_API_KEY")
                .addQueryParameter("api_token", SecurityUtils.hash("SHA-1", "YOUR_API_SECRET" + time))
                .addQueryParameter("time", time)
                .addQueryParameter("city", city)
                .addQueryParameter("area", area)
                .addQueryParameter("town", town)
                .addQueryParameter("index", index)
                .addQueryParameter("limit", limit)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        Log.d(TAG, "url :" + url.encodedPath());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "getTownShipInfo onFailure:" + e.toString());
                listener.handleAPICallback(GET_TOWN_SHIT_INFO_FAILURE.ordinal(), checkErrorType(e.toString()), e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {
                        // Without a location filter the server returns a plain list of city names
                        if (city == null && area == null && town == null) {
                            String responseString = response.body().string();
                            JSONObject object = new JSONObject(responseString);
                            String code = object.getJSONObject("status").getString("code");
                            if (code.equals("1200")) {
                                JSONArray listArray = object.getJSONArray("list");
                                // Copies the list element by element into a String array;
                                // getString turns non-string items into text, so a number 5
                                // becomes "5". An empty list yields a zero-length array and still
                                // counts as success.
                                String[] cityList = new String[listArray.length()];
                                for (int i = 0; i < listArray.length(); i++) {
                                    cityList[i] = listArray.getString(i);
                                }
                                // A new bean holding only cityList is stored, so other fields of a
                                // bean stored earlier are not kept on this path.
                                TownShipListBean townShipListBean = new TownShipListBean();
                                townShipListBean.setCityList(cityList);

                                Utility.setTownShipListBean(mContext, townShipListBean);
                                listener.handleAPICallback(GET_TOWN_SHIT_INFO_SUCCESS.ordinal(), "", "");                            } else {
                                listener.handleAPICallback(GET_TOWN_SHIT_INFO_FAILURE.ordinal(), code, "");
                            }
                        } else {
                            // With at least one filter set, the whole response maps onto
                            // TownShipListBean through Gson and is stored as received, status
                            // included.
                            TownShipListBean townShipListBean = new Gson().fromJson(response.body().charStream(), TownShipListBean.class);
                            String code = townShipListBean.getStatus().getCode_toString();
                            if (code.equals("1200")) {
                                Utility.setTownShipListBean(mContext, townShipListBean);
                                listener.handleAPICallback(GET_TOWN_SHIT_INFO_SUCCESS.ordinal(), "", "");
                            } else {
                                listener.handleAPICallback(GET_TOWN_SHIT_INFO_FAILURE.ordinal(), code, "");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.handleAPICallback(GET_TOWN_SHIT_INFO_FAILURE.ordinal(), "2", e.toString());
                    }

                } else {
                    Log.d(TAG, "HttpURLConnection failure");
                    response.close();
                    listener.handleAPICallback(GET_TOWN_SHIT_INFO_FAILURE.ordinal(), String.valueOf(response.code()), "");
                }
            }
        });
    }

    /**
     * Fetches the user's static geofences and keeps them in memory only, in GlobalVariables,
     * instead of through Utility as most other reads here do.
     */
    public void getStaticGeoList(final OnResponseListener listener) {
        String time = String.valueOf(Calendar.getInstance().getTimeInMillis());

        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host(Utility.getServerURL())
                .addPathSegment(TRACKER)
                .addPathSegment(V1)
                .addPathSegment(GET_STATIC_GEO_LIST)
                .addQueryParameter("token", Utility.getClientToken(mContext))
                .addQueryParameter("api_key", "YOUR_API_KEY")
                .addQueryParameter("api_token", SecurityUtils.hash("SHA-1", "YOUR_API_SECRET" + time))
                .addQueryParameter("time", time)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        Log.d(TAG, "url :" + url.encodedPath());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "getStaitcGeoList onFailure:" + e.toString());
                listener.handleAPICallback(GET_STATIC_GEO_LIST_FAILURE.ordinal(), checkErrorType(e.toString()), e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {
                        StaticGeoInfoListBean staticGeoInfoListBean = new Gson().fromJson(response.body().charStream(), StaticGeoInfoListBean.class);
                        String code = staticGeoInfoListBean.getStatus().getCode_toString();
                        if (code.equals("1200")) {
                            // Replaces the held StaticGeoInfoListBean as a whole; on any failure
                            // path the previously held list stays in place.
                            GlobalVariables.getInstance().setStaticGeoInfoListBean(staticGeoInfoListBean);
                            listener.handleAPICallback(GET_STATIC_GEO_LIST_SUCCESS.ordinal(), "", "");
                        } else {
                            listener.handleAPICallback(GET_STATIC_GEO_LIST_FAILURE.ordinal(), code, "");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.handleAPICallback(GET_STATIC_GEO_LIST_FAILURE.ordinal(), "2", e.toString());
                    }
                } else {
                    Log.d(TAG, "HttpURLConnection failure");
                    response.close();
                    listener.handleAPICallback(GET_STATIC_GEO_LIST_FAILURE.ordinal(), String.valueOf(response.code()), "");
                }
            }
        });
    }

    /**
     * Creates a static geofence from newStaticGeoInfoBean. Centre coordinates, distance, enable
     * flag, mode, colour and the member devices are posted together as one JSON body.
     */
    public void addStaticGeoList(StaticGeoInfoBean newStaticGeoInfoBean, final OnResponseListener listener) {
        String time = String.valueOf(Calendar.getInstance().getTimeInMillis());

        JSONArray jsonArray = new JSONArray();
        JSONObject deviceIds = new JSONObject();
        // Each member device is reduced to device_id, device_name and device_enable. A
        // JSONException on one member skips that member and the loop goes on. An empty geo_list
        // produces an empty array, not a missing field.
        for (int i = 0; i < newStaticGeoInfoBean.getGeo_list().size(); i++) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("device_id", newStaticGeoInfoBean.getGeo_list().get(i).getDevice_id());
                jsonObject.put("device_name", newStaticGeoInfoBean.getGeo_list().get(i).getDevice_name());
                jsonObject.put("device_enable", newStaticGeoInfoBean.getGeo_list().get(i).getDevice_enable());
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            // The member array is wrapped in an object under geo_list, giving text such as
            // {"geo_list":[{"device_id":...}]}.
            deviceIds.put("geo_list", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The outer body is a second JSONObject. A failing put here is swallowed by the catch
        // below, and the request is still sent with the fields added so far.
        JSONObject jos = new JSONObject();
        try {
            jos.put("token", Utility.getClientToken(mContext));
            jos.put("api_key", "YOUR_API_KEY");
            jos.put("api_token", SecurityUtils.hash("SHA-1", "YOUR_API_SECRET" + time));
            jos.put("time", time);
            jos.put("geo_name", newStaticGeoInfoBean.getGeo_name());
            jos.put("geo_gps_n", newStaticGeoInfoBean.getGeo_gps_n());
            jos.put("geo_gps_e", newStaticGeoInfoBean.getGeo_gps_e());
            jos.put("geo_distance", newStaticGeoInfoBean.getGeo_distance());
            jos.put("geo_enable", newStaticGeoInfoBean.getGeo_enable());
            jos.put("geo_mode", newStaticGeoInfoBean.getGeo_mode());
            // geo_list is put as a string, not a nested object, so the body holds escaped JSON
            // text inside JSON: "geo_list":"{\"geo_list\":[...]}".
            jos.put("geo_list", deviceIds.toString());
            // The colour comes from getGoe_color. It is sent on add only; editStaticGeo sends
            // geo_id in its place.
            jos.put("geo_color", newStaticGeoInfoBean.getGoe_color());
        } catch (Exception e) {
            e.toString();
        }

        RequestBody body = RequestBody.create(JSON, jos.toString());

        // The full body, including token and api_token, is logged only when TAG is loggable at
        // VERBOSE.
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.d(TAG,"add_static_format : " + jos.toString());
        }
        // POST to the full path ADD_STATIC_GEO_LIST appended to the https server URL.
        Request request = new Request.Builder()
                .url(Utility.getServerURLWithHttps() + ADD_STATIC_GEO_LIST)
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "addStaticGeoList onFailure:" + e.toString());
                listener.handleAPICallback(ADD_STATIC_GEO_LIST_FAILURE.ordinal(), checkErrorType(e.toString()), e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String jsonData = response.body().string();

                    try {
                        JSONObject object = new JSONObject(jsonData);
                        String code = object.getJSONObject("status").getString("code");
                        if (code.equals("1200")) {
                            listener.handleAPICallback(ADD_STATIC_GEO_LIST_SUCCESS.ordinal(), "", "");
                        } else {
                            listener.handleAPICallback(ADD_STATIC_GEO_LIST_FAILURE.ordinal(), code, "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.handleAPICallback(ADD_STATIC_GEO_LIST_FAILURE.ordinal(), "2", e.toString());
                    }
                } else {
                    Log.d(TAG, "HttpURLConnection failure");

                    response.close();
                    listener.handleAPICallback(ADD_STATIC_GEO_LIST_FAILURE.ordinal(), String.valueOf(response.code()), "");

                }

            }

        });

    }

    /**
     * Updates an existing static geofence, chosen by geo_id, with the same body layout as
     * addStaticGeoList. Success and failure are reported with the EDIT_STATIC_GET_LIST states.
     */
    public void editStaticGeo(StaticGeoInfoBean newStaticGeoInfoBean, final OnResponseListener listener) {
        String time = String.valueOf(Calendar.getInstance().getTimeInMillis());

        JSONArray jsonArray = new JSONArray();
        JSONObject deviceIds = new JSONObject();
        for (int i = 0; i < newStaticGeoInfoBean.getGeo_list().size(); i++) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("device_id", newStaticGeoInfoBean.getGeo_list().get(i).getDevice_id());
                jsonObject.put("device_name", newStaticGeoInfoBean.getGeo_list().get(i).getDevice_name());
                jsonObject.put("device_enable", newStaticGeoInfoBean.getGeo_list().get(i).getDevice_enable());
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            deviceIds.put("geo_list", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject jos = new JSONObject();
        try {
            jos.put("token", Utility.getClientToken(mContext));
            jos.put("api_key", "YOUR_API_KEY");
            jos.put("api_token", SecurityUtils.hash("SHA-1", "YOUR_API_SECRET" + time));
            jos.put("time", time);
            jos.put("geo_name", newStaticGeoInfoBean.getGeo_name());
            jos.put("geo_gps_n", newStaticGeoInfoBean.getGeo_gps_n());
            jos.put("geo_gps_e", newStaticGeoInfoBean.getGeo_gps_e());
            jos.put("geo_distance", newStaticGeoInfoBean.getGeo_distance());
            jos.put("geo_enable", newStaticGeoInfoBean.getGeo_enable());
            jos.put("geo_mode", newStaticGeoInfoBean.getGeo_mode());
            jos.put("geo_list", deviceIds.toString());
            // geo_id selects the fence to change; geo_color is not part of this body.
            jos.put("geo_id", newStaticGeoInfoBean.getGeo_id());
        } catch (Exception e) {
            e.toString();
        }

        RequestBody formBody = RequestBody.create(JSON, jos.toString());

        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.d(TAG,"edit_static_format : " + jos.toString());
        }

        Request request = new Request.Builder()
                .url(Utility.getServerURLWithHttps() + EDIT_STATIC_GEO_LIST)
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "editStaticGeo onFailure:" + e.toString());
                listener.handleAPICallback(EDIT_STATIC_GET_LIST_FAILURE.ordinal(), checkErrorType(e.toString()), e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String jsonData = response.body().string();
                    try {
                        JSONObject object = new JSONObject(jsonData);
                        String code = object.getJSONObject("status").getString("code");
                        if (code.equals("1200")) {
                            listener.handleAPICallback(EDIT_STATIC_GET_LIST_SUCCESS.ordinal(), "", "");
                        } else {
                            listener.handleAPICallback(EDIT_STATIC_GET_LIST_FAILURE.ordinal(), code, "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.handleAPICallback(EDIT_STATIC_GET_LIST_FAILURE.ordinal(), "2", e.toString());
                    }
                } else {
                    Log.d(TAG, "HttpURLConnection failure");
                    response.close();
                    listener.handleAPICallback(EDIT_STATIC_GET_LIST_FAILURE.ordinal(), String.valueOf(response.code()), "");
                }

            }

        });

    }

    /**
     * Deletes one static geofence by geo_id with a url-encoded form POST. Only the id is read from
     * the bean.
     */
    public void deleteStaticGeoList(StaticGeoInfoBean newStaticGeoInfoBean, final OnResponseListener listener) {
        String time = String.valueOf(Calendar.getInstance().getTimeInMillis());
        Log.d(TAG, newStaticGeoInfoBean.getGeo_id());
        RequestBody formBody = new FormBody.Builder()
                .add("token", Utility.getClientToken(mContext))
                .add("api_key", "YOUR_API_KEY")
                .add("api_token", SecurityUtils.hash("SHA-1", "YOUR_API_SECRET" + time))
                .add("time", time)
                .add("geo_id", newStaticGeoInfoBean.getGeo_id())
                .build();

        Request request = new Request.Builder()
                .url(Utility.getServerURLWithHttps() + DELETE_STATIC_GEO_LIST)
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "deleteStaticGeoList onFailure:" + e.toString());
                listener.handleAPICallback(DELETE_STATIC_GEO_LIST_FAILURE.ordinal(), checkErrorType(e.toString()), e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String jsonData = response.body().string();
                    try {
                        JSONObject object = new JSONObject(jsonData);
                        String code = object.getJSONObject("status").getString("code");
                        if (code.equals("1200")) {
                            listener.handleAPICallback(DELETE_STATIC_GEO_LIST_SUCCESS.ordinal(), "", "");
                        } else {
                            listener.handleAPICallback(DELETE_STATIC_GEO_LIST_FAILURE.ordinal(), code, "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.handleAPICallback(DELETE_STATIC_GEO_LIST_FAILURE.ordinal(), "2", e.toString());
                    }
                } else {
                    Log.d(TAG, "HttpURLConnection failure");
                    response.close();
                    listener.handleAPICallback(DELETE_STATIC_GEO_LIST_FAILURE.ordinal(), String.valueOf(response.code()), "");
                }

            }

        });

    }

    /**
     * Fetches the dynamic geofence, a set of member devices with master flag, distance and option.
     * The parsed DynamicGeoInfoBean is stored through Utility.setDynamicGeoInfoBean.
     */
    public void getDynamicGeoList(final OnResponseListener listener) {
        String time = String.valueOf(Calendar.getInstance().getTimeInMillis());

        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host(Utility.getServerURL())
                .addPathSegment(TRACKER)
                .addPathSegment(V1)
                .addPathSegment(GET_DYNAMIC_GEO_LIST)
                .addQueryParameter("token", Utility.getClientToken(mContext))
                .addQueryParameter("api_key", "YOUR_API_KEY")
                .addQueryParameter("api_token", SecurityUtils.hash("SHA-1", "YOUR_API_SECRET" + time))
                .addQueryParameter("time", time)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        Log.d(TAG, "url :" + url.encodedPath());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "getDynamicGeoList onFailure:" + e.toString());
                listener.handleAPICallback(GET_DYNAMIC_GEO_LIST_FAILURE.ordinal(), checkErrorType(e.toString()), e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {

                        // A null status or an unreadable body ends in the catch with "2", and the
                        // dynamic geofence stored earlier stays as it was.
                        DynamicGeoInfoBean dynamicGeoInfoBean = new Gson().fromJson(response.body().charStream(), DynamicGeoInfoBean.class);
                        String code = dynamicGeoInfoBean.getStatus().getCode_toString();
                        if (code.equals("1200")) {
                            Utility.setDynamicGeoInfoBean(mContext, dynamicGeoInfoBean);
                            listener.handleAPICallback(GET_DYNAMIC_GEO_LIST_SUCCESS.ordinal(), "", "");
                        } else {
                            listener.handleAPICallback(GET_DYNAMIC_GEO_LIST_FAILURE.ordinal(), code, "");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.handleAPICallback(GET_DYNAMIC_GEO_LIST_FAILURE.ordinal(), "2", e.toString());

                    }

                } else {
                    Log.d(TAG, "HttpURLConnection failure");
                    response.close();
                    listener.handleAPICallback(GET_DYNAMIC_GEO_LIST_FAILURE.ordinal(), String.valueOf(response.code()), "");
                }

            }

        });

    }

    /**
     * Sends every member of the dynamic geofence, each with its own option, in a single form
     * field, edit_format. The outcome is reported with the EDIT_DYNAMIC_GEO_LIST states.
     */
    public void editDynamicGeoList(DynamicGeoInfoBean dynamicGeoInfoBean, final OnResponseListener listener) {
        String time = String.valueOf(Calendar.getInstance().getTimeInMillis());

        JSONArray jsonArray = new JSONArray();
        JSONObject deviceIds = new JSONObject();

        // The option of the first member alone decides, in the callback, whether a 1400 reply
        // counts as success. The list must be non-empty, or get(0) throws before any request is
        // built. Example: members with options DEL and something else give option DEL.
        String option = dynamicGeoInfoBean.getDynamic_fencing_list().get(0).getOption();

        // Each member becomes an object with device_id, is_master, distance and option, and each
        // object is logged as it is built.
        for (int i = 0; i < dynamicGeoInfoBean.getDynamic_fencing_list().size(); i++) {
            JSONObject jsonObject = new JSONObject();
            DynamicGeoMember dynamicGeoMember = dynamicGeoInfoBean.getDynamic_fencing_list().get(i);
            try {
                jsonObject.put("device_id", dynamicGeoMember.getDevice_id());
                jsonObject.put("is_master", dynamicGeoMember.getIs_master());
                jsonObject.put("distance", dynamicGeoMember.getDistance());
                jsonObject.put("option", dynamicGeoMember.getOption());
                Log.d(TAG,"jsonObject string : "+jsonObject.toString());
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            deviceIds.put("dynamic_fencing_list", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Unlike the static geofence calls, this is a form POST. The member list travels as the
        // JSON text of {"dynamic_fencing_list":[...]} in edit_format.
        RequestBody formBody = new FormBody.Builder()
                .add("token", Utility.getClientToken(mContext))
                .add("api_key", "YOUR_API_KEY")
                .add("api_token", SecurityUtils.hash("SHA-1", "YOUR_API_SECRET" + time))
                .add("time", time)
                .add("edit_format", deviceIds.toString())
                .build();

        // Logged at debug level without the VERBOSE check used for the static geofence bodies.
        // This text holds device ids but no token.
        Log.d(TAG,"edit_dynamic_format : " + deviceIds.toString());
        Request request = new Request.Builder()
                .url(Utility.getServerURLWithHttps() + EDIT_DYNAMIC_GEO_LIST)
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "editDynamicGeoList onFailure:" + e.toString());
                listener.handleAPICallback(EDIT_DYNAMIC_GEO_LIST_FAILURE.ordinal(), checkErrorType(e.toString()), e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String jsonData = response.body().string();
                    try {
                        JSONObject object = new JSONObject(jsonData);
                        String code = object.getJSONObject("status").getString("code");
                        if (code.equals("1200")) {
                            listener.handleAPICallback(EDIT_DYNAMIC_GEO_LIST_SUCCESS.ordinal(), "", "");
                        } else if (option.equalsIgnoreCase("DEL") && code.equals("1400")){
                            // A delete that finds nothing to remove also counts as success
                            listener.handleAPICallback(EDIT_DYNAMIC_GEO_LIST_SUCCESS.ordinal(), "", "");
                        } else {
                            listener.handleAPICallback(EDIT_DYNAMIC_GEO_LIST_FAILURE.ordinal(), code, "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.handleAPICallback(EDIT_DYNAMIC_GEO_LIST_FAILURE.ordinal(), "2", e.toString());
                    }
                } else {
                    Log.d(TAG, "HttpURLConnection failure");
                    response.close();
                    listener.handleAPICallback(EDIT_DYNAMIC_GEO_LIST_FAILURE.ordinal(), String.valueOf(response.code()), "");
                }


            }

        });
    }

    /**
     * Queries the event history of device mac between from and to, paged by index and limit,
     * optionally scoped by the user's city, area and town. The history is flattened into a list of
     * DevEventBean and stored, together with the raw response, through Utility.
     */
    public void getRelatedDeviceData(String mac, String from, String to, String index, String limit, UserInfoBean userInfoBean, final OnResponseListener listener) {
        String time = String.valueOf(Calendar.getInstance().getTimeInMillis());

        FormBody.Builder formBody = new FormBody.Builder();

        // With a null userInfoBean the location fields are left out of the form entirely rather
        // than sent empty.
        if (userInfoBean != null) {
            formBody.add("city", userInfoBean.getCity());
            formBody.add("area", userInfoBean.getArea());
            formBody.add("town", userInfoBean.getTown());
        }

        // No token is added; this call is signed with api_key, api_token and time only.
        formBody.add("api_key", "YOUR_API_KEY");
        formBody.add("api_token", SecurityUtils.hash("SHA-1", "YOUR_API_SECRET" + time));
        formBody.add("time", time);
        formBody.add("limit", limit);
        formBody.add("index", index);
        formBody.add("mac", mac);
        formBody.add("from", from);
        formBody.add("to", to);

        Request request = new Request.Builder()
                .url(Utility.getServerURLWithHttps() + GET_RELATED_DEVICE_DATA)
                .post(formBody.build())
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "getRelatedDeviceData onFailure:" + e.toString());
                listener.handleAPICallback(GET_RELATED_DEV_DATA_FAILURE.ordinal(), checkErrorType(e.toString()), e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {
                    RelateDataBean relativeDataBean = new Gson().fromJson(response.body().charStream(), RelateDataBean.class);
                    String code = relativeDataBean.getStatus().getCode_toString();
                    if (code.equals("1200")) {

                        // The path from value through history to the list and each source is
                        // walked without null checks. A missing level throws into the catch and
                        // yields "2".
                        ArrayList<DevEventBean> devEventHistoryList = new ArrayList<>();
                        RelateValueBean relateValueBean = relativeDataBean.getRelateValueBean();
                        RelativeHistoryBean relativeHistoryBean = relateValueBean.getRelativeHistoryBean();
                        ArrayList<RelativeHistoryListBean> relativeHistoryListBean = relativeHistoryBean.getRelativeHistoryListBeen();
                        // Each entry's DevEventBean is filled from fields held one level up in its
                        // source: the timestamp, the mac and gid of the account object, and the
                        // alert. The beans are changed in place, so the same objects inside
                        // relativeDataBean carry these values too.
                        for (RelativeHistoryListBean relativeHistoryList : relativeHistoryListBean) {
                            RelativeSourceBean relativeSourceBean = relativeHistoryList.getRelativeSourceBean();
                            DevEventBean devEventBean = relativeSourceBean.getDevEventBean();
                            devEventBean.setTime(relativeSourceBean.getTimestamp());
                            devEventBean.setMac(relativeSourceBean.getAccountObj().getMac());
                            devEventBean.setGid(relativeSourceBean.getAccountObj().getGid());
                            devEventBean.setAlert(relativeSourceBean.getAlert());
                            if (relativeSourceBean.getAlert().length() == 16) {
                                String status = String.valueOf(relativeSourceBean.getAlert().charAt(6));
                            }
                            devEventHistoryList.add(devEventBean);
                        }
                        // The raw bean and the flattened list are stored before success is
                        // reported, so a listener reading either on success finds both updated.
                        Utility.setRelativeDataBeann(mContext, relativeDataBean);
                        Utility.setHistoryDevEventList(mContext, devEventHistoryList);

                        listener.handleAPICallback(GET_RELATED_DEV_DATA_SUCCESS.ordinal(), "", "");
                    } else {
                        listener.handleAPICallback(GET_RELATED_DEV_DATA_FAILURE.ordinal(), code, "");
                    }
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.handleAPICallback(GET_RELATED_DEV_DATA_FAILURE.ordinal(), "2", e.toString());
                    }
                } else {
                    Log.d(TAG, "HttpURLConnection failure");
                    response.close();
                    listener.handleAPICallback(GET_RELATED_DEV_DATA_FAILURE.ordinal(), String.valueOf(response.code()), "");
                }
            }
        });
    }

    /**
     * Reads the account for the current token and publishes its about field, parsed as a
     * UserInfoBean, through GlobalVariables.
     */
    public void getUserInfo(final OnResponseListener listener) {
        RequestBody formBody = new FormBody.Builder()
                .add("token", Utility.getClientToken(mContext))
                .build();

        Request request = new Request.Builder()
                .url(Utility.getServerURLWithHttps() + GET_USER_INFO)
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "getUserInfo onFailure:" + e.toString());
                listener.handleAPICallback(GET_USER_INFO_FAILURE.ordinal(), checkErrorType(e.toString()), e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {
                        String responseString = response.body().string();
                        JSONObject object = new JSONObject(responseString);
                        String code = object.getJSONObject("status").getString("code");

                        // Success for this endpoint is 1211, not the 1200 used by the tracker
                        // calls.
                        if (code.equals("1211")) {
                            // about is read only after the status code is checked. A success
                            // response without info.account.about ends in the catch with code "2".
                            String about = object.getJSONObject("info").getJSONObject("account").getString("about");
                            UserInfoBean userInfoBean;
                            // about is JSON text inside the response. Text of two characters or
                            // fewer, such as "{}" or an empty string, is replaced by a new empty
                            // UserInfoBean instead of being parsed. Example: a 14-character about
                            // such as {"city":"ab"} goes through Gson.
                            if (about.length() > 2) {
                                userInfoBean = new Gson().fromJson(about, UserInfoBean.class);
                            } else {
                                userInfoBean = new UserInfoBean();
                            }

                            // The held bean is replaced. getBulletinBoard later reads its Read
                            // list when it recomputes the bulletin unread flag.
                            GlobalVariables.getInstance().setUserInfoBean(userInfoBean);
                            listener.handleAPICallback(GET_USER_INFO_SUCCESS.ordinal(), "", "");
                        } else {
                            listener.handleAPICallback(GET_USER_INFO_FAILURE.ordinal(), code, "");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.handleAPICallback(GET_USER_INFO_FAILURE.ordinal(), "2", e.toString());
                    }
                } else {
                    Log.d(TAG, "HttpURLConnection failure");
                    response.close();
                    listener.handleAPICallback(GET_USER_INFO_FAILURE.ordinal(), String.valueOf(response.code()), "");
                }
            }
        });

    }

    /**
     * Writes userInfoBean back as the account's about object with a PUT. It is the counterpart of
     * getUserInfo, which parses the same fields out of about.
     */
    public void editUserInfo(UserInfoBean userInfoBean, final OnResponseListener listener) {
        JSONObject userInfoObject = new JSONObject();
        try {
            userInfoObject.put("city", userInfoBean.getCity());
            userInfoObject.put("area", userInfoBean.getArea());
            userInfoObject.put("town", userInfoBean.getTown());
            // sos and dynamic_notification_status are held as strings in the bean and sent as JSON
            // booleans. Boolean.parseBoolean gives true only for "true" in any letter case, and
            // false for null or any other text, such as "yes" or "1".
            userInfoObject.put("sos", Boolean.parseBoolean(userInfoBean.getSos()));
            userInfoObject.put("dynamic_notification_status", Boolean.parseBoolean(userInfoBean.getDynamic_notification_status()));
            userInfoObject.put("dynamic_geo_name", userInfoBean.getDynamic_geo_name());
            userInfoObject.put("dynamic_geo_color", userInfoBean.getDynamic_geo_color());
            userInfoObject.put("sos_name", userInfoBean.getSos_name());
            userInfoObject.put("sos_tel", userInfoBean.getSos_tel());
            userInfoObject.put("sos_address", userInfoBean.getSos_address());
            // The Read list goes into a JSON array under the key Read with a capital R. This is
            // the list getBulletinBoard passes on for its unread check.
            userInfoObject.put("Read",new JSONArray(userInfoBean.getRead()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only the token and about are sent, without the api_key signature. about is nested as an
        // object, not as a string the way geo_list is.
        JSONObject jos = new JSONObject();
        try {
            jos.put("token", Utility.getClientToken(mContext));
            jos.put("about", userInfoObject);
        } catch (Exception e) {
            e.toString();
        }

        RequestBody formBody = RequestBody.create(JSON, jos.toString());

        // PUT, unlike the other writers here, which use POST or DELETE.
        Request request = new Request.Builder()
                .url(Utility.getServerURLWithHttps() + EDIT_USER_INFO)
                .put(formBody)
                .build();


        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "editUserInfo onFailure:" + e.toString());
                listener.handleAPICallback(EDIT_USER_INFO_FAILURE.ordinal(), checkErrorType(e.toString()), e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String jsonData = response.body().string();
                    try {
                        JSONObject object = new JSONObject(jsonData);
                        String code = object.getJSONObject("status").getString("code");
                        // This endpoint's success code is 1213; any other code is reported as a
                        // failure.
                        if (code.equals("1213")) {
                            listener.handleAPICallback(EDIT_USER_INFO_SUCCESS.ordinal(), "", "");
                        } else {
                            listener.handleAPICallback(EDIT_USER_INFO_FAILURE.ordinal(), code, "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.handleAPICallback(EDIT_USER_INFO_FAILURE.ordinal(), "2", e.toString());
                    }
                } else {
                    Log.d(TAG, "HttpURLConnection failure");
                    response.close();
                    listener.handleAPICallback(EDIT_USER_INFO_FAILURE.ordinal(), String.valueOf(response.code()), "");
                }
            }
        });

    }

    /**
     * Fetches the device list for the token passed in rather than Utility.getClientToken. The
     * result is stored through Utility.setDeviceInfoList.
     */
    public void getDeviceList(String token, final OnResponseListener listener) {
        String time = String.valueOf(Calendar.getInstance().getTimeInMillis());

        // profile is sent as the text "true" together with the signing fields.
        RequestBody formBody = new FormBody.Builder()
                .add("token", token)
                .add("api_key", "YOUR_API_KEY")
                .add("api_token", SecurityUtils.hash("SHA-1", "YOUR_API_SECRET" + time))
                .add("time", time)
                .add("profile", "true")
                .build();

        Request request = new Request.Builder()
                .url(Utility.getServerURLWithHttps() + USER_GET_DEVICE_LIST)
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "getDeviceList onFailure:" + e.toString());
                listener.handleAPICallback(GET_DEV_LIST_FAILURE.ordinal(), checkErrorType(e.toString()), e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {
                        DeviceInfoListBean deviceInfoListBean = new Gson().fromJson(response.body().charStream(), DeviceInfoListBean.class);
                        String code = deviceInfoListBean.getStatus().getCode_toString();
                        // Success here is 1232. Only the device_list part of the response is
                        // stored; the status is dropped.
                        if (code.equals("1232")) {
                            Utility.setDeviceInfoList(mContext, deviceInfoListBean.getDevice_list());
                            listener.handleAPICallback(GET_DEV_LIST_SUCCESS.ordinal(), "", "");
                        } else {
                            listener.handleAPICallback(GET_DEV_LIST_FAILURE.ordinal(), code, "");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.handleAPICallback(GET_DEV_LIST_FAILURE.ordinal(), "2", e.toString());
                    }

                } else {
                    Log.d(TAG, "HttpURLConnection failure");
                    response.close();
                    listener.handleAPICallback(GET_DEV_LIST_FAILURE.ordinal(), String.valueOf(response.code()), "");
                }
            }
        });
    }


    /**
     * Searches bulletins for a city, area and town over a window from a constant start to now,
     * stores them as BulletinInfo objects and recomputes the bulletin unread flag. ParseException
     * is declared for the start-date parse, which runs synchronously before any request is made.
     */
    public void getBulletinBoard(String city, String area, String town, @NonNull final OnResponseListener listener) throws ParseException {
        String time = String.valueOf(Calendar.getInstance().getTimeInMillis());

        // The start is a constant in the pattern below. SimpleDateFormat parses it in the device's
        // default time zone, so the from value in milliseconds differs between time zones.
        String fromDate = "2016/10/17 00:00";
        DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        Date date = formatter.parse(fromDate);

        // from and to are both epoch milliseconds as text. to reuses the signing time, so the
        // window ends when the request was signed. No token is sent with this call.
        RequestBody formBody = new FormBody.Builder()
                .add("api_key", "YOUR_API_KEY")
                .add("api_token", SecurityUtils.hash("SHA-1", "YOUR_API_SECRET" + time))
                .add("time", time)
                .add("from", String.valueOf(date.getTime()))
                .add("to", time)
                .add("city", city)
                .add("area", area)
                .add("town", town)
                .build();

        Request request = new Request.Builder()
                .url(Utility.getServerURLWithHttps() + SEARCH_BULLETIN_BOARD)
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "getBulletinBoard onFailure:" + e.toString());
                listener.handleAPICallback(GET_BULLETIN_BOARD_FAILURE.ordinal(), checkErrorType(e.toString()), e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {
                        String responseString = response.body().string();
                        JSONObject object = new JSONObject(responseString);
                        String code = object.getJSONObject("status").getString("code");
                        if (code.equals("1200")) {
                            // The hits sit at value.hits.hits, and each hit's fields are read from
                            // its _source object.
                            JSONArray array = object.getJSONObject("value").getJSONObject("hits").getJSONArray("hits");
                            List<BulletinInfo> bulletinInfoList = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                String title = obj.getJSONObject("_source").getString("title");
                                // The @timestamp text is converted by Utility.getTimeStamp and
                                // formatted for display by Utility.getDateFormat2. The local time
                                // declared here shadows the request time of the enclosing method.
                                String timestamp = obj.getJSONObject("_source").getString("@timestamp");
                                String time = Utility.getDateFormat2(Utility.getTimeStamp(timestamp));
                                String content = obj.getJSONObject("_source").getString("content");
                                // serial_id is optional, and -1 marks a bulletin without one.
                                // getInt throws if the value exists but cannot be read as a
                                // number, which fails the whole list with "2".
                                int serial_id = -1;
                                if (obj.getJSONObject("_source").has("serial_id")) {
                                    serial_id = obj.getJSONObject("_source").getInt("serial_id");
                                }

                                BulletinInfo bulletinInfo = new BulletinInfo(title, time, content,serial_id);
                                bulletinInfoList.add(bulletinInfo);
                            }
                            // The list is stored before syncUnreadStatus runs and before the
                            // listener is called, so both see the same data.
                            Utility.setBulletinInfoList(mContext, bulletinInfoList);
                            // A missing UserInfoBean passes null as the read list to
                            // Utility.hasUnread instead of failing here.
                            syncUnreadStatus(bulletinInfoList,GlobalVariables.getInstance().getUserInfoBean() == null ? null : GlobalVariables.getInstance().getUserInfoBean().getRead());
                            listener.handleAPICallback(GET_BULLETIN_BOARD_SUCCESS.ordinal(), "", "");
                        } else {
                            listener.handleAPICallback(GET_BULLETIN_BOARD_FAILURE.ordinal(), code, "");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.handleAPICallback(GET_BULLETIN_BOARD_FAILURE.ordinal(), "2", e.toString());
                    }
                } else {
                    Log.d(TAG, "HttpURLConnection failure");
                    response.close();
                    listener.handleAPICallback(GET_BULLETIN_BOARD_FAILURE.ordinal(), String.valueOf(response.code()), "");
                }
            }
        });
    }

    /**
     * Recomputes whether bulletins are unread with Utility.hasUnread, passing 5 along with the
     * list and the read ids. It then stores the flag in GlobalValue and posts a
     * BulletinReadChangeEvent for subscribers. The cast needs the application object to be a
     * GlobalValue; otherwise a ClassCastException reaches the caller's catch and is reported as
     * "2".
     */
    private void syncUnreadStatus(List<BulletinInfo> bulletinInfoList, List<Integer> readList){
        boolean hasUnread =  Utility.hasUnread(5,bulletinInfoList,readList);
        GlobalValue globalValue = (GlobalValue) mContext.getApplicationContext();
        globalValue.setBulletinBoardHasUnRead(hasUnread);
        EventBus.getDefault().post(new BulletinReadChangeEvent(hasUnread));
    }

    /**
     * Fetches one picture event, file fileName of device deviceId, and stores the parsed PictBean
     * through Utility.setPictBean. An earlier bean is replaced only on status 1200.
     */
    public void downloadPicture(String deviceId, String fileName, final OnResponseListener listener) {

        // GET on cam/v1/event_download carrying only token, dev and file, with no api_key
        // signature.
        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host(Utility.getServerURL())
                .addPathSegment(CAM)
                .addPathSegment(V1)
                .addPathSegment(DOWNLOAD_PICTURE)
                .addQueryParameter("token", Utility.getClientToken(mContext))
                .addQueryParameter("dev", deviceId)
                .addQueryParameter("file", fileName)
                .build();


        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        Log.d(TAG, "url :" + url.encodedPath());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "downloadPicture onFailure:" + e.toString());
                listener.handleAPICallback(DOWNLOAD_PICT_FAILURE.ordinal(), checkErrorType(e.toString()), e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {
                        PictBean pictBean = new Gson().fromJson(response.body().charStream(), PictBean.class);
                        String code = pictBean.getStatus().getCode_toString();
                        if (code.equals("1200")) {
                            Utility.setPictBean(mContext, pictBean);
                            listener.handleAPICallback(DOWNLOAD_PICT_SUCCESS.ordinal(), "", "");
                        } else {
                            listener.handleAPICallback(DOWNLOAD_PICT_FAILURE.ordinal(), code, "");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.handleAPICallback(DOWNLOAD_PICT_FAILURE.ordinal(), "2", e.toString());
                    }
                } else {
                    Log.d(TAG, "HttpURLConnection failure");
                    response.close();
                    listener.handleAPICallback(DOWNLOAD_PICT_FAILURE.ordinal(), String.valueOf(response.code()), "");
                }
            }
        });
    }

    /**
     * Fetches the avatar pictures of several devices in one GET and stores the parsed PictsBean
     * through Utility.setPictsBean.
     */
    public void downloadPictures(ArrayList<DeviceInfo> deviceInfos, final OnResponseListener listener) {
        JSONObject devfileObject = new JSONObject();
        try {
            // Builds a JSON object mapping each device gid to its avatar file name, such as
            // {"g1":"a.jpg","g2":"b.jpg"}, and a repeated gid keeps only the last file name. If a
            // put throws, the loop stops, and the devices added so far are still requested.
            for (DeviceInfo deviceInfo : deviceInfos) {
                devfileObject.put(deviceInfo.getGid(), deviceInfo.getDeviceSettings().getAvatarFileName());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The whole mapping goes as the text of a single dev_file query parameter, percent-encoded
        // by the builder, so the URL length grows with the number of devices.
        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host(Utility.getServerURL())
                .addPathSegment(CAM)
                .addPathSegment(V1)
                .addPathSegment(DOWNLOAD_PICTURES)
                .addQueryParameter("token", Utility.getClientToken(mContext))
                .addQueryParameter("dev_file", devfileObject.toString())
                .build();


        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        Log.d(TAG, "url :" + url.encodedPath());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "downloadPictures onFailure:" + e.toString());
                listener.handleAPICallback(DOWNLOAD_PICTS_FAILURE.ordinal(), checkErrorType(e.toString()), e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {
                        PictsBean pictsBean = new Gson().fromJson(response.body().charStream(), PictsBean.class);
                        String code = pictsBean.getStatus().getCode_toString();
                        if (code.equals("1200")) {
                            Utility.setPictsBean(mContext, pictsBean);
                            listener.handleAPICallback(DOWNLOAD_PICTS_SUCCESS.ordinal(), "", "");
                        } else {
                            listener.handleAPICallback(DOWNLOAD_PICTS_FAILURE.ordinal(), code, "");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.handleAPICallback(DOWNLOAD_PICTS_FAILURE.ordinal(), "2", e.toString());
                    }
                } else {
                    Log.d(TAG, "HttpURLConnection failure");
                    response.close();
                    listener.handleAPICallback(DOWNLOAD_PICTS_FAILURE.ordinal(), String.valueOf(response.code()), "");
                }
            }
        });
    }


    /**
     * Posts token, device id, the fixed type HA and filePath as form fields. The path is sent as
     * text; no file content is read or attached here. Results are reported with the
     * GET_DEV_LIST_SUCCESS and GET_DEV_LIST_FAILURE states.
     */
    public void uploadPicture(String token, String deviceId, String filePath, final OnResponseListener listener) {

        RequestBody formBody = new FormBody.Builder()
                .add("token", token)
                .add("dev", deviceId)
                .add("type", "HA")
                .add("file", filePath)
                .build();

        Request request = new Request.Builder()
                .url(Utility.getServerURLWithHttps() + UPLOAD_PICTURE)
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "uploadPicture onFailure:" + e.toString());
                listener.handleAPICallback(GET_DEV_LIST_FAILURE.ordinal(), checkErrorType(e.toString()), e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String jsonData = response.body().string();
                    try {
                        JSONObject object = new JSONObject(jsonData);
                        String code = object.getJSONObject("status").getString("code");
                        if (code.equals("1200")) {
                            listener.handleAPICallback(GET_DEV_LIST_SUCCESS.ordinal(), "", "");
                        } else {
                            listener.handleAPICallback(GET_DEV_LIST_FAILURE.ordinal(), code, "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.handleAPICallback(GET_DEV_LIST_FAILURE.ordinal(), "2", e.toString());
                    }
                } else {
                    Log.d(TAG, "HttpURLConnection failure");
                    response.close();
                    listener.handleAPICallback(GET_DEV_LIST_FAILURE.ordinal(), String.valueOf(response.code()), "");
                }

            }
        });

    }

    /**
     * Replaces a device's settings. Twelve fields from deviceSettings are packed into one JSON
     * object and posted as the device_info form field for device_id gid.
     */
    public void editDeviceInfo(String gid, DeviceSettings deviceSettings, final OnResponseListener listener) {
        String time = String.valueOf(Calendar.getInstance().getTimeInMillis());

        JSONObject infoObject = new JSONObject();
        try {
            infoObject.put("device_name", deviceSettings.getDeviceName());
            infoObject.put("owner_name", deviceSettings.getOwnerName());
            infoObject.put("owner_address", deviceSettings.getOwnerAddress());
            infoObject.put("owner_tel", deviceSettings.getOwnerTel());
            infoObject.put("notification_status", deviceSettings.getNotificationStatus());
            infoObject.put("homesafety_trigger_time", deviceSettings.getHomesafetyTriggerTime());
            infoObject.put("city", deviceSettings.getCity());
            infoObject.put("area", deviceSettings.getArea());
            infoObject.put("town", deviceSettings.getTown());
            // Latitude and longitude go under the upper-case keys GPS_N and GPS_E, not the
            // geo_gps_n and geo_gps_e keys of the geofence calls.
            infoObject.put("GPS_N", deviceSettings.getLatitude());
            infoObject.put("GPS_E", deviceSettings.getLongitude());
            infoObject.put("mode", deviceSettings.getDeviceMode());
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // device_info holds the JSON text of infoObject. If a put threw above, it carries only the
        // fields added before that point.
        RequestBody formBody = new FormBody.Builder()
                .add("token", Utility.getClientToken(mContext))
                .add("api_key", "YOUR_API_KEY")
                .add("api_token", SecurityUtils.hash("SHA-1", "YOUR_API_SECRET" + time))
                .add("device_id", gid)
                .add("time", time)
                .add("device_info", infoObject.toString())
                .build();

        Request request = new Request.Builder()
                .url(Utility.getServerURLWithHttps() + TRACKER_EDIT_DEVICE)
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "editDeviceInfo onFailure:" + e.toString());
                listener.handleAPICallback(EDIT_DEV_FAILURE.ordinal(), checkErrorType(e.toString()), e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String jsonData = response.body().string();
                    try {
                        JSONObject object = new JSONObject(jsonData);
                        String code = object.getJSONObject("status").getString("code");
                        // 1223 is the success code of edit_device, and editNotifyStatus checks for
                        // the same code.
                        if (code.equals("1223")) {
                            listener.handleAPICallback(EDIT_DEV_SUCCESS.ordinal(), "", "");
                        } else {
                            listener.handleAPICallback(EDIT_DEV_FAILURE.ordinal(), code, "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.handleAPICallback(EDIT_DEV_FAILURE.ordinal(), "2", e.toString());
                    }
                } else {
                    Log.d(TAG, "HttpURLConnection failure");
                    response.close();
                    listener.handleAPICallback(EDIT_DEV_FAILURE.ordinal(), String.valueOf(response.code()), "");
                }
            }
        });

    }

    /**
     * Posts to the same edit_device endpoint as editDeviceInfo, but device_info holds only
     * notification_status. It reports with the same EDIT_DEV states as editDeviceInfo.
     */
    public void editNotifyStatus(String gid, DeviceSettings deviceSettings, final OnResponseListener listener) {
        String time = String.valueOf(Calendar.getInstance().getTimeInMillis());

        JSONObject infoObject = new JSONObject();
        try {
            infoObject.put("notification_status", deviceSettings.getNotificationStatus());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestBody formBody = new FormBody.Builder()
                .add("token", Utility.getClientToken(mContext))
                .add("api_key", "YOUR_API_KEY")
                .add("api_token", SecurityUtils.hash("SHA-1", "YOUR_API_SECRET" + time))
                .add("device_id", gid)
                .add("time", time)
                .add("device_info", infoObject.toString())
                .build();

        Request request = new Request.Builder()
                .url(Utility.getServerURLWithHttps() + TRACKER_EDIT_DEVICE)
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "editNotifyStatus onFailure:" + e.toString());
                listener.handleAPICallback(EDIT_DEV_FAILURE.ordinal(), checkErrorType(e.toString()), e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String jsonData = response.body().string();
                    try {
                        JSONObject object = new JSONObject(jsonData);
                        String code = object.getJSONObject("status").getString("code");
                        if (code.equals("1223")) {
                            listener.handleAPICallback(EDIT_DEV_SUCCESS.ordinal(), "", "");
                        } else {
                            listener.handleAPICallback(EDIT_DEV_FAILURE.ordinal(), code, "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.handleAPICallback(EDIT_DEV_FAILURE.ordinal(), "2", e.toString());
                    }
                } else {
                    Log.d(TAG, "HttpURLConnection failure");
                    response.close();
                    listener.handleAPICallback(EDIT_DEV_FAILURE.ordinal(), String.valueOf(response.code()), "");
                }
            }
        });

    }

    /**
     * Removes a device from the account, sending deviceMac as device_id. Success is 1234, the same
     * code the two unbind calls accept.
     */
    public void removeDevice(String deviceMac, final OnResponseListener listener) {
        String time = String.valueOf(Calendar.getInstance().getTimeInMillis());

        RequestBody formBody = new FormBody.Builder()
                .add("token", Utility.getClientToken(mContext))
                .add("api_key", "YOUR_API_KEY")
                .add("api_token", SecurityUtils.hash("SHA-1", "YOUR_API_SECRET" + time))
                .add("device_id", deviceMac)
                .add("time", time)
                .build();

        Request request = new Request.Builder()
                .url(Utility.getServerURLWithHttps() + REMOVE_DEV)
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "removeDevice onFailure:" + e.toString());
                listener.handleAPICallback(UNBIND_DEV_FAILURE.ordinal(), checkErrorType(e.toString()), e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String jsonData = response.body().string();
                    try {
                        JSONObject object = new JSONObject(jsonData);
                        String code = object.getJSONObject("status").getString("code");
                        if (code.equals("1234")) {
                            listener.handleAPICallback(UNBIND_DEV_SUCCESS.ordinal(), "", "");
                        } else {
                            listener.handleAPICallback(UNBIND_DEV_FAILURE.ordinal(), code, "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.handleAPICallback(UNBIND_DEV_FAILURE.ordinal(), "2", e.toString());
                    }
                }  else {
                    Log.d(TAG, "HttpURLConnection failure");
                    response.close();
                    listener.handleAPICallback(UNBIND_DEV_FAILURE.ordinal(), String.valueOf(response.code()), "");
                }

            }

        });
    }

    /**
     * Fetches the latest data of devices of deviceType in the user's city, area and town and
     * stores it through Utility.setCityLastDataBean. userInfoBean must be non-null, since its
     * fields are read while the URL is built; no token is sent.
     */
    public void getLatestDevInCity(UserInfoBean userInfoBean, String deviceType, final OnResponseListener listener) {
        String time = String.valueOf(Calendar.getInstance().getTimeInMillis());

        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host(Utility.getServerURL())
                .addPathSegment(TRACKER)
                .addPathSegment(V1)
                .addPathSegment(DEV_LATEST_INFO_IN_CITY)
                .addQueryParameter("api_key", "YOUR_API_KEY")
                .addQueryParameter("api_token", SecurityUtils.hash("SHA-1", "YOUR_API_SECRET" + time))
                .addQueryParameter("time", time)
                .addQueryParameter("city", userInfoBean.getCity())
                .addQueryParameter("area", userInfoBean.getArea())
                .addQueryParameter("town", userInfoBean.getTown())
                .addQueryParameter("device_type", deviceType)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();


        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "getDynamicGeoList onFailure:" + e.toString());
                listener.handleAPICallback(GET_LAST_IN_CITY_FAILURE.ordinal(), checkErrorType(e.toString()), e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {

                        CityLastDataBean cityLastDataBean = new Gson().fromJson(response.body().charStream(), CityLastDataBean.class);
                        String code = cityLastDataBean.getStatus().getCode_toString();
                        if (code.equals("1200")) {
                            Utility.setCityLastDataBean(mContext, cityLastDataBean);
                            listener.handleAPICallback(GET_LAST_IN_CITY_SUCCESS.ordinal(), "", "");
                        } else {
                            listener.handleAPICallback(GET_LAST_IN_CITY_FAILURE.ordinal(), code, "");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.handleAPICallback(GET_LAST_IN_CITY_FAILURE.ordinal(), "2", e.toString());
                    }

                } else {
                    Log.d(TAG, "HttpURLConnection failure");
                    response.close();
                    listener.handleAPICallback(GET_LAST_IN_CITY_FAILURE.ordinal(), String.valueOf(response.code()), "");
                }
            }
        });

    }

    /**
     * Registers the user in a city, area and town with a form POST. Only the outcome is reported;
     * nothing is stored locally.
     */
    public void addUserLocationInfo(String city, String area, String town, final OnResponseListener listener) {
        String time = String.valueOf(Calendar.getInstance().getTimeInMillis());

        RequestBody formBody = new FormBody.Builder()
                .add("token", Utility.getClientToken(mContext))
                .add("api_key", "YOUR_API_KEY")
                .add("api_token", SecurityUtils.hash("SHA-1", "YOUR_API_SECRET" + time))
                .add("time", time)
                .add("city", city)
                .add("area", area)
                .add("town", town)
                .build();

        Request request = new Request.Builder()
                .url(Utility.getServerURLWithHttps() + ADD_USER_LOCATION_INFO)
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "addUserLocationInfo onFailure:" + e.toString());
                listener.handleAPICallback(ADD_USER_LOCATION_INFO_FAILURE.ordinal(), checkErrorType(e.toString()), e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String jsonData = response.body().string();
                    try {
                        JSONObject object = new JSONObject(jsonData);
                        String code = object.getJSONObject("status").getString("code");
                        if (code.equals("1200")) {
                            listener.handleAPICallback(ADD_USER_LOCATION_INFO_SUCCESS.ordinal(), "", "");
                        } else {
                            listener.handleAPICallback(ADD_USER_LOCATION_INFO_FAILURE.ordinal(), code, "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.handleAPICallback(ADD_USER_LOCATION_INFO_FAILURE.ordinal(), "2", e.toString());
                    }
                } else {
                    Log.d(TAG, "HttpURLConnection failure");
                    response.close();
                    listener.handleAPICallback(ADD_USER_LOCATION_INFO_FAILURE.ordinal(), String.valueOf(response.code()), "");
                }
            }
        });

    }

    /**
     * Removes the user from a city, area and town. The same form fields as addUserLocationInfo go
     * in the body of a DELETE to the same path.
     */
    public void deleteUserLocationInfo(String city, String area, String town, final OnResponseListener listener) {
        String time = String.valueOf(Calendar.getInstance().getTimeInMillis());

        RequestBody formBody = new FormBody.Builder()
                .add("token", Utility.getClientToken(mContext))
                .add("api_key", "YOUR_API_KEY")
                .add("api_token", SecurityUtils.hash("SHA-1", "YOUR_API_SECRET" + time))
                .add("time", time)
                .add("city", city)
                .add("area", area)
                .add("town", town)
                .build();

        Request request = new Request.Builder()
                .url(Utility.getServerURLWithHttps() + ADD_USER_LOCATION_INFO)
                .delete(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "deleteUserLocationInfo onFailure:" + e.toString());
                listener.handleAPICallback(DELETE_USER_LOCATION_INFO_FAILURE.ordinal(), checkErrorType(e.toString()), e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String jsonData = response.body().string();
                    try {
                        JSONObject object = new JSONObject(jsonData);
                        String code = object.getJSONObject("status").getString("code");
                        if (code.equals("1200")) {
                            listener.handleAPICallback(DELETE_USER_LOCATION_INFO_SUCCESS.ordinal(), "", "");
                        } else {
                            listener.handleAPICallback(DELETE_USER_LOCATION_INFO_FAILURE.ordinal(), code, "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.handleAPICallback(DELETE_USER_LOCATION_INFO_FAILURE.ordinal(), "2", e.toString());
                    }
                } else if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                    String jsonData = response.body().string();
                    try {
                        JSONObject object = new JSONObject(jsonData);
                        String code = object.getJSONObject("status").getString("code");
                        if (code.equals("1400")) {
                            Log.d(TAG, "USER NOT IN THIS TOWN");
                            listener.handleAPICallback(DELETE_USER_LOCATION_INFO_NOT_FOUND.ordinal(), "", "");
                        } else {
                            listener.handleAPICallback(DELETE_USER_LOCATION_INFO_FAILURE.ordinal(), code, "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.handleAPICallback(DELETE_USER_LOCATION_INFO_FAILURE.ordinal(), "2", e.toString());
                    }

                } else {
                    Log.d(TAG, "HttpURLConnection failure");
                    response.close();
                    listener.handleAPICallback(DELETE_USER_LOCATION_INFO_FAILURE.ordinal(), String.valueOf(response.code()), "");
                }
            }
        });
    }

    /**
     * Unbinds device deviceMac from master masterMac with a JSON POST, sending isOnlySlave as the
     * JSON boolean is_only_slave. Success is 1234.
     */
    public void unbindSlaveDevice(String deviceMac, String masterMac, boolean isOnlySlave, final OnResponseListener listener) {
        JSONObject sosNotifyObject = new JSONObject();
        try {
            // time is declared inside the try, so it is in scope only here; the hash and the time
            // field still share this one value.
            String time = String.valueOf(Calendar.getInstance().getTimeInMillis());
            sosNotifyObject.put("token", Utility.getClientToken(mContext));
            sosNotifyObject.put("api_key", "YOUR_API_KEY");
            sosNotifyObject.put("api_token", SecurityUtils.hash("SHA-1", "YOUR_API_SECRET" + time));
            sosNotifyObject.put("time", time);
            sosNotifyObject.put("device_id", deviceMac);
            sosNotifyObject.put("master_id", masterMac);
            sosNotifyObject.put("is_only_slave", isOnlySlave);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        RequestBody formBody = RequestBody.create(JSON, sosNotifyObject.toString());
        Request request = new Request.Builder()
                .url(Utility.getServerURLWithHttps() + UNBIND_SINGLE_SLAVE)
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "unbindSlaveDevice onFailure:" + e.toString());
                listener.handleAPICallback(UNBIND_SLAVE_FAILURE.ordinal(), checkErrorType(e.toString()), e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String jsonData = response.body().string();
                    try {
                        JSONObject object = new JSONObject(jsonData);
                        String code = object.getJSONObject("status").getString("code");
                        if (code.equals("1234")) {
                            listener.handleAPICallback(UNBIND_SLAVE_SUCCESS.ordinal(), "", "");
                        } else {
                            listener.handleAPICallback(UNBIND_SLAVE_FAILURE.ordinal(), code, "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.handleAPICallback(UNBIND_SLAVE_FAILURE.ordinal(), "2", e.toString());
                    }
                } else {
                    Log.d(TAG, "HttpURLConnection failure");
                    response.close();
                    listener.handleAPICallback(UNBIND_SLAVE_FAILURE.ordinal(), String.valueOf(response.code()), "");
                }
            }
        });

    }

    /**
     * Unbinds a master device with a JSON POST to UNBIND_WHOLE_MASTER. isDymanicSetting is sent as
     * the boolean is_dymanic_setting, and success is 1234.
     */
    public void unbindMasterDevice(String deviceMac, boolean isDymanicSetting, final OnResponseListener listener) {
        JSONObject sosNotifyObject = new JSONObject();
        try {
            String time = String.valueOf(Calendar.getInstance().getTimeInMillis());
            sosNotifyObject.put("token", Utility.getClientToken(mContext));
            sosNotifyObject.put("api_key", "YOUR_API_KEY");
            sosNotifyObject.put("api_token", SecurityUtils.hash("SHA-1", "YOUR_API_SECRET" + time));
            sosNotifyObject.put("time", time);
            sosNotifyObject.put("device_id", deviceMac);
            sosNotifyObject.put("is_dymanic_setting", isDymanicSetting);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        RequestBody formBody = RequestBody.create(JSON, sosNotifyObject.toString());
        Request request = new Request.Builder()
                .url(Utility.getServerURLWithHttps() + UNBIND_WHOLE_MASTER)
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG,"unbindMasterDevice onFailure:"+e.toString());
                listener.handleAPICallback(UNBIND_WHOLE_MASTER_FAILURE.ordinal(), checkErrorType(e.toString()), e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String jsonData = response.body().string();
                    try {
                        JSONObject object = new JSONObject(jsonData);
                        String code = object.getJSONObject("status").getString("code");
                        if (code.equals("1234")) {
                            listener.handleAPICallback(UNBIND_WHOLE_MASTER_SUCCESS.ordinal(), "", "");
                        } else {
                            listener.handleAPICallback(UNBIND_WHOLE_MASTER_FAILURE.ordinal(), code, "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.handleAPICallback(UNBIND_WHOLE_MASTER_FAILURE.ordinal(), "2", e.toString());
                    }
                } else {
                    Log.d(TAG, "HttpURLConnection failure");
                    response.close();
                    listener.handleAPICallback(UNBIND_WHOLE_MASTER_FAILURE.ordinal(), String.valueOf(response.code()), "");
                }
            }
        });

    }

    /**
     * Reads messages owned by uid, starting at from and up to limit. The MessageBean is stored
     * through Utility.setMessageBean, and the event unread flag is refreshed from its list.
     */
    public void getMsgBoxList(String uid, String from, String limit, final OnResponseListener listener) {
        String time = String.valueOf(Calendar.getInstance().getTimeInMillis());

        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host(Utility.getServerURL())
                .addPathSegment(TRACKER)
                .addPathSegment(V1)
                .addPathSegment(GET_MSG_BOX_LIST)
                .addQueryParameter("token", Utility.getClientToken(mContext))
                .addQueryParameter("api_key", "YOUR_API_KEY")
                .addQueryParameter("api_token", SecurityUtils.hash("SHA-1", "YOUR_API_SECRET" + time))
                .addQueryParameter("time", time)
                .addQueryParameter("message_owner", uid)
                .addQueryParameter("from", from)
                .addQueryParameter("limit", limit)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        Log.d(TAG, "url :" + url.encodedPath());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "getMsgBoxList onFailure:" + e.toString());
                listener.handleAPICallback(GET_MSG_BOX_LIST_FAILURE.ordinal(), checkErrorType(e.toString()), e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {
                        // Status and message list come from the same Gson-parsed bean, so the
                        // stored bean and the unread computation use identical data.
                        MessageBean messageBean = new Gson().fromJson(response.body().charStream(), MessageBean.class);
                        String code = messageBean.getStatus().getCode_toString();
                        if (code.equals("1200")) {
                            Utility.setMessageBean(mContext, messageBean);
                            listener.handleAPICallback(GET_MSG_BOX_LIST_SUCCESS.ordinal(), "", "");
                            // The unread flag is synced after the listener has been told of
                            // success, so at that moment GlobalValue may still hold the previous
                            // flag. The NewNotifyReadChangeEvent follows afterwards.
                            syncEventUnReadStatus(messageBean.getMessageList());
                        } else {
                            listener.handleAPICallback(GET_MSG_BOX_LIST_FAILURE.ordinal(), code, "");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.handleAPICallback(GET_MSG_BOX_LIST_FAILURE.ordinal(), "2", e.toString());
                    }

                } else {
                    Log.d(TAG, "HttpURLConnection failure");
                    response.close();
                    listener.handleAPICallback(GET_MSG_BOX_LIST_FAILURE.ordinal(), String.valueOf(response.code()), "");
                }
            }
        });
    }

    /**
     * Sets the event unread flag from the message list: true if a message whose source is not
     * Bulletin_board has status unread, otherwise false. Bulletin messages are skipped; the
     * bulletin flag is set separately by syncUnreadStatus. Example: one unread Bulletin_board
     * message plus one read message of another source gives false. A null list changes nothing and
     * posts no event.
     */
    private void syncEventUnReadStatus(ArrayList<MessageList> messageLists) {
        boolean hasUnReadEvent = false;
        if (messageLists != null) {
            for (MessageList messageList : messageLists) {
                // equals is called on the constant, so a null source or status counts as not
                // matching instead of throwing; a null getMessageInfo() would still throw.
                if (!"Bulletin_board".equals(messageList.getMessageInfo().getMessage_source())) {
                    if ("unread".equals(messageList.getMessageInfo().getStatus())) {
                        hasUnReadEvent = true;
                    }
                }
            }

            GlobalValue globalValue = (GlobalValue) mContext.getApplicationContext();

            // Both branches write the flag and post an event, so subscribers get a
            // NewNotifyReadChangeEvent on each fetch that reaches here with a non-null list, even
            // when the value did not change.
            if (hasUnReadEvent) {
                globalValue.setEventHasUnRead(true);
                EventBus.getDefault().post(new NewNotifyReadChangeEvent(true));
            } else {
                globalValue.setEventHasUnRead(false);
                EventBus.getDefault().post(new NewNotifyReadChangeEvent(false));
            }
        }
    }

    /**
     * Sets the status of message id with a JSON POST to message_box. It does not touch the stored
     * MessageBean or the unread flag, which change only on the next getMsgBoxList.
     */
    public void editMsgBox(String id, String status, final OnResponseListener listener) {
        JSONObject msgBoxObject = new JSONObject();
        try {
            String time = String.valueOf(Calendar.getInstance().getTimeInMillis());
            msgBoxObject.put("token", Utility.getClientToken(mContext));
            msgBoxObject.put("api_key", "YOUR_API_KEY");
            msgBoxObject.put("api_token", SecurityUtils.hash("SHA-1", "YOUR_API_SECRET" + time));
            msgBoxObject.put("time", time);
            msgBoxObject.put("id", id);
            msgBoxObject.put("status", status);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        RequestBody formBody = RequestBody.create(JSON, msgBoxObject.toString());
        Request request = new Request.Builder()
                .url(Utility.getServerURLWithHttps() + EDIT_MSG_BOX)
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "editMsgBox onFailure:" + e.toString());
                listener.handleAPICallback(EDIT_MSG_BOX_FAILURE.ordinal(), checkErrorType(e.toString()), e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String jsonData = response.body().string();
                    try {
                        JSONObject object = new JSONObject(jsonData);
                        String code = object.getJSONObject("status").getString("code");
                        if (code.equals("1200")) {
                            listener.handleAPICallback(EDIT_MSG_BOX_SUCCESS.ordinal(), "", "");
                        } else {
                            listener.handleAPICallback(EDIT_MSG_BOX_FAILURE.ordinal(), code, "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.handleAPICallback(EDIT_MSG_BOX_FAILURE.ordinal(), "2", e.toString());
                    }
                } else {
                    Log.d(TAG, "HttpURLConnection failure");
                    response.close();
                    listener.handleAPICallback(EDIT_MSG_BOX_FAILURE.ordinal(), String.valueOf(response.code()), "");
                }
            }
        });


    }

    /**
     * Reads whether bulletin notifications are on for the user and passes the answer to an
     * OnResponseParamsListener as a map entry "value" holding a Boolean; nothing is stored.
     */
    public void getUserBulletinBoardNotifyStatus(final OnResponseParamsListener listener) {
        String time = String.valueOf(Calendar.getInstance().getTimeInMillis());

        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host(Utility.getServerURL())
                .addPathSegment(TRACKER)
                .addPathSegment(V1)
                .addPathSegment(GET_BULLETIN_NOTIFY)
                .addQueryParameter("token", Utility.getClientToken(mContext))
                .addQueryParameter("api_key", "YOUR_API_KEY")
                .addQueryParameter("api_token", SecurityUtils.hash("SHA-1", "YOUR_API_SECRET" + time))
                .addQueryParameter("time", time)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // No callback state is passed here; the listener gets the checkErrorType code and
                // the exception text.
                listener.onFailure(checkErrorType(e.toString()), e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Logs the status code and reason phrase of every response under its own tag
                // rather than TAG.
                Log.d("NotifyStatus", response.code() + " " + response.message());
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String jsonData = response.body().string();
                    try {
                        JSONObject jObject = new JSONObject(jsonData);
                        String code = jObject.getJSONObject("status").getString("code");
                        if (code.equals("1200")) {
                            Map<String, Object> result = new HashMap<>();
                            // getBoolean accepts a JSON boolean or the strings true and false; any
                            // other value throws and is reported as "2".
                            result.put("value", jObject.getBoolean("value"));
                            listener.onSucceess(result);
                        } else {
                            // On a non-success status the second argument is the HTTP reason
                            // phrase of the response, not a message taken from the body.
                            listener.onFailure(code, response.message());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.onFailure("2", e.toString());
                    }
                } else {
                    response.close();
                    listener.onFailure(String.valueOf(response.code()), response.message());
                }
            }
        });
    }

    /**
     * Turns bulletin notifications on or off by posting status as a JSON boolean. Success passes
     * an empty map to onSucceess.
     */
    public void setUserBulletinBoardNotifyStatus(boolean status, final OnResponseParamsListener listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            String time = String.valueOf(Calendar.getInstance().getTimeInMillis());
            jsonObject.put("token", Utility.getClientToken(mContext));
            jsonObject.put("status", status);
            jsonObject.put("api_key", "YOUR_API_KEY");
            jsonObject.put("api_token", SecurityUtils.hash("SHA-1", "YOUR_API_SECRET" + time));
            jsonObject.put("time", time);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        RequestBody formBody = RequestBody.create(JSON, jsonObject.toString());
        Request request = new Request.Builder()
                .url(Utility.getServerURLWithHttps() + SET_BULLETIN_NOTIFY)
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailure(checkErrorType(e.toString()), e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String jsonData = response.body().string();
                    try {
                        JSONObject object = new JSONObject(jsonData);
                        String code = object.getJSONObject("status").getString("code");
                        if (code.equals("1200")) {
                            listener.onSucceess(new HashMap<String, Object>());
                        } else {
                            listener.onFailure(code, response.message());
                        }
                    } catch (JSONException e) {
                        // Only JSONException is caught here, and unlike the other handlers the
                        // trace is not printed.
                        listener.onFailure("2", e.toString());
                    }
                } else {
                    response.close();
                    listener.onFailure(String.valueOf(response.code()), response.message());
                }
            }
        });
    }

    /**
     * Callback used by all methods except the bulletin notify pair. callbackState is the ordinal()
     * of a CallbackState constant, so it follows that enum's declaration order, and reordering the
     * enum changes the numbers the listener receives. errorCode is empty on success; otherwise it
     * is a server status code, an HTTP code, "2" for an unreadable body, or a checkErrorType code.
     */
    public interface OnResponseListener {
        void handleAPICallback(int callbackState, String errorCode, String errorMessage);
    }

    /**
     * Used by the bulletin notify calls, which return data instead of storing it: onSucceess
     * receives a result map, and onFailure receives an error code plus text.
     */
    public interface OnResponseParamsListener {
        void onSucceess(Map<String, Object> response);
        void onFailure(String errorCode, String errorMessage);
    }
}
