/*
 * Turns server JSON replies into lists of history, event, location, device and member objects, and
 * hands most of them to Utility setters. The three history parsers walk value.hits.hits, read each
 * hit's _source and its data object, and fill absent data fields with fixed defaults before
 * building records. Each parser reuses one static list that lives across calls and instances: it
 * is cleared or replaced at the start of a call, and every parser but parseDeviceInfoReturn sets
 * it to null when a step throws. A list returned by one call may be emptied by the next call of
 * the same parser.
 */
package com.quaronex.smarttown.server;

import android.content.Context;
import android.util.Log;

import com.quaronex.smarttown.dataobject.DeviceInfo;
import com.quaronex.smarttown.dataobject.GpsInfo;
import com.quaronex.smarttown.dataobject.HistoryInfo;
import com.quaronex.smarttown.dataobject.MemberInfo;
import com.quaronex.smarttown.util.Utility;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * parseHistoryInfo and parseDeviceInfo need an instance, but like the static parsers they read and
 * write only static fields, so all instances share one cache.
 */
public class ParseResult {
    /**
     * Signal value stored when a hit's data has no SIGS; parseHistoryInfo, parseEventInfo and
     * parseGpsHistory all use it.
     */
    public static final int LORA_DEFAULT_VALUE = -135;
    /**
     * Battery value stored when a hit's data has no BATL.
     */
    public static final int BATTERY_DEFAULT_VALUE = 64;

    /**
     * One cached result per parser; being static, each outlives any instance and is shared between
     * calls.
     */
    private static ArrayList<HistoryInfo> gpsHistoryList;
    private static ArrayList<HistoryInfo> eventList;
    private static ArrayList<GpsInfo> gpsInfoList;
    private static ArrayList<DeviceInfo> deviceInfoList;
    private static ArrayList<MemberInfo> memberList;
    /**
     * Set by parseHistoryInfo to the first hit that qualifies, or left null when none does.
     */
    private static HistoryInfo firstGpsInfo;
    /**
     * Reloaded from Utility at the start of each parseGpsHistory call, so the comparison uses the
     * saved location rather than whatever an earlier call left here.
     */
    private static HistoryInfo gpsInfo = null;

    public void parseHistoryInfo(Context context, JSONObject jsonObject) {

        // 將陣列 Array Clear 確保緩存的值全部被清除，可以安全賦值
        boolean isGpsDataRecorded = false;
        // Reset so a reply with no qualifying hit saves null rather than the previous call's
        // record.
        if (firstGpsInfo != null) {
            firstGpsInfo = null;
        }

        if (gpsInfoList != null) {
            gpsInfoList.clear();
        } else {
            gpsInfoList = new ArrayList<>();
        }

        try {
            // 解析 JSON 字串
            JSONObject obj = jsonObject.getJSONObject("value");
            JSONObject obj1 = obj.getJSONObject("hits");
            JSONArray jsonArray = obj1.getJSONArray("hits");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj2 = jsonArray.getJSONObject(i).getJSONObject("_source");
                // ALRT is parsed as a decimal int, so leading zeros drop: "0000000100000000"
                // becomes 100000000. A value beyond int range, such as "0000010000000000", throws
                // NumberFormatException and sends the whole call to the catch.
                int type = Integer.valueOf(obj2.getString("ALRT"));
                JSONObject obj_data = obj2.getJSONObject("data");

                String GpsStatus;
                int signal;
                long timeStamp;
                int temp;
                int battery;
                double gps_n;
                double gps_e;
                double[] gpsLocation;

                // 解析 Server 回傳資料，data 為 Server 儲存的穿戴裝置資料, 欄位包含 GPS_STA, SIGS..
                String objDataStr = obj_data.toString();

                // 若回傳資料缺少 GPS_STA，預設讓狀態為 0
                if (objDataStr.contains("GPS_STA")) {
                    // Presence is tested on the serialized text of data, so a key name found
                    // anywhere in it, even inside another value, counts as present; getString then
                    // throws if the key itself is missing.
                    GpsStatus = obj_data.getString("GPS_STA");
                } else {
                    GpsStatus = "0";
                }
                // 若回傳資料缺少 SIGS，預設為LORA_DEFAULT_VALUE
                if (objDataStr.contains("SIGS")) {
                    signal = obj_data.getInt("SIGS");
                } else {
                    signal = LORA_DEFAULT_VALUE;
                }
                // 若回傳資料缺少 AP_TS，預設為0
                if (objDataStr.contains("AP_TS")) {
                    timeStamp = obj_data.getLong("AP_TS");
                } else {
                    timeStamp = 0;
                }
                // 若回傳資料缺少 TEMP，預設為0
                if (objDataStr.contains("TEMP")) {
                    temp = obj_data.getInt("TEMP");
                } else {
                    temp = 0;
                }
                // 若回傳資料缺少 BATL，預設為BATTERY_DEFAULT_VALUE
                if (objDataStr.contains("BATL")) {
                    battery = obj_data.getInt("BATL");
                } else {
                    battery = BATTERY_DEFAULT_VALUE;
                }
                // 若回傳資料缺少 GPS_N，預設為0
                if (objDataStr.contains("GPS_N")) {
                    gps_n = obj_data.getDouble("GPS_N");
                } else {
                    gps_n = 0;
                }
                // 若回傳資料缺少 GPS_E，預設為0
                if (objDataStr.contains("GPS_E")) {
                    gps_e = obj_data.getDouble("GPS_E");
                } else {
                    gps_e = 0;
                }
                // Index 0 holds GPS_N and index 1 holds GPS_E; with both keys absent the point is
                // (0, 0).
                gpsLocation = new double[]{gps_n, gps_e};

                // ALRT 為 0000000100000000 或 0000001000000000 的資料不作為第一筆定位點
                if (!obj2.getString("ALRT").equalsIgnoreCase("0000000100000000")
                        && !obj2.getString("ALRT").equalsIgnoreCase("0000001000000000")) {
                    // 只記錄第一筆符合條件的資料
                    if (!isGpsDataRecorded) {
                        // The flag is never cleared, so later qualifying hits cannot replace this
                        // one; with ALRT values "0000000100000000" then "0000000000000001", the
                        // first is skipped and the second is recorded.
                        firstGpsInfo = new HistoryInfo(type, timeStamp, temp, gpsLocation, GpsStatus, signal, battery, "");
                        isGpsDataRecorded = true;
                    }
                }

                // ALRT 為 0000001000000000 以外的資料加入定位點列表
                if (!obj2.getString("ALRT").equalsIgnoreCase("0000001000000000")) {
                    // Only "0000001000000000" hits are left out here, so "0000000100000000" hits,
                    // though never chosen as first, still appear in the list.
                    gpsInfoList.add(new GpsInfo(gpsLocation, timeStamp, signal, battery));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The partly built list is dropped, but firstGpsInfo keeps any record set before the
            // exception, so the two saved values can disagree.
            gpsInfoList = null;
        }
        // Both values are saved even after a failure, so the stored list is null whenever parsing
        // threw.
        Utility.setFirstGpsInfo(context, firstGpsInfo);
        Utility.setGpsInfoList(context, gpsInfoList);
    }

    public static ArrayList<HistoryInfo> parseEventInfo(Context context, JSONObject jsonObject) {
        // 將陣列 Array Clear 確保緩存的值全部被清除，可以安全賦值
        if (eventList != null) {
            eventList.clear();
        } else {
            eventList = new ArrayList<>();
        }
        try {
            // 解析 JSON 字串
            JSONObject obj = jsonObject.getJSONObject("value");
            JSONObject obj1 = obj.getJSONObject("hits");
            JSONArray jsonArray = obj1.getJSONArray("hits");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj2 = jsonArray.getJSONObject(i).getJSONObject("_source");
                // Same decimal parse as in parseHistoryInfo; an out-of-range ALRT ends the call in
                // the catch.
                int type = Integer.valueOf(obj2.getString("ALRT"));
                // @timestamp is required on every hit, even those whose AP_TS is used, because
                // getString throws when it is absent.
                String bindingTimeStamp = obj2.getString("@timestamp");
                JSONObject obj_data = obj2.getJSONObject("data");

                String bindName;
                String GpsStatus;
                int signal;
                long timeStamp;
                int temp;
                int battery;
                double gps_n;
                double gps_e;
                double[] gpsLocation;

                // 若 Server 資料缺少 bind_name，預設為空字串
                if (obj2.toString().contains("bind_name")) {
                    // bind_name is looked up in the text of the whole _source, including data, so
                    // a data key with that name also passes the check.
                    bindName = obj2.getString("bind_name");
                } else {
                    bindName = "";
                }

                // 解析 Server 回傳資料，data 為 Server 儲存的穿戴裝置資料, 欄位包含 GPS_STA, SIGS..
                String objDataStr = obj_data.toString();

                // 若回傳資料缺少 GPS_STA，預設讓狀態為 0
                if (objDataStr.contains("GPS_STA")) {
                    GpsStatus = obj_data.getString("GPS_STA");
                } else {
                    GpsStatus = "0";
                }
                // 若回傳資料缺少 SIGS，預設為LORA_DEFAULT_VALUE
                if (objDataStr.contains("SIGS")) {
                    signal = obj_data.getInt("SIGS");
                } else {
                    signal = LORA_DEFAULT_VALUE;
                }
                // 若回傳資料缺少 AP_TS，預設為0
                if (objDataStr.contains("AP_TS")) {
                    timeStamp = obj_data.getLong("AP_TS");
                } else {
                    timeStamp = 0;
                }
                // 若回傳資料缺少 TEMP，預設為0
                if (objDataStr.contains("TEMP")) {
                    temp = obj_data.getInt("TEMP");
                } else {
                    temp = 0;
                }
                // 若回傳資料缺少 BATL，預設為BATTERY_DEFAULT_VALUE
                if (objDataStr.contains("BATL")) {
                    battery = obj_data.getInt("BATL");
                } else {
                    battery = BATTERY_DEFAULT_VALUE;
                }
                // 若回傳資料缺少 GPS_N，預設為0
                if (objDataStr.contains("GPS_N")) {
                    gps_n = obj_data.getDouble("GPS_N");
                } else {
                    gps_n = 0;
                }
                // 若回傳資料缺少 GPS_E，預設為0
                if (objDataStr.contains("GPS_E")) {
                    gps_e = obj_data.getDouble("GPS_E");
                } else {
                    gps_e = 0;
                }
                gpsLocation = new double[]{gps_n, gps_e};

                // ALRT 為 0000000100000000 或 0000001000000000 時，改用 @timestamp 作為事件時間
                if (obj2.getString("ALRT").equalsIgnoreCase("0000000100000000")
                        || obj2.getString("ALRT").equalsIgnoreCase("0000001000000000")) {
                    // Keeps the text before the first dot; when @timestamp has no dot, indexOf
                    // gives -1, substring throws, and eventList becomes null.
                    String dateString = bindingTimeStamp.substring(0, bindingTimeStamp.indexOf("."));
                    // This replaces AP_TS, or its 0 default, for these two ALRT values only.
                    timeStamp = Utility.getTimeStampForString(dateString);
                }

                // Every hit is added in reply order, carrying its bind name.
                eventList.add(new HistoryInfo(type, timeStamp, temp, gpsLocation, GpsStatus, signal, battery, bindName));
            }
        } catch (Exception e) {
            e.printStackTrace();
            eventList = null;
        }
        Utility.setEventList(context, eventList);
        // Returns the same list object that was stored through Utility; the next call clears it.
        return eventList;
    }

    public static ArrayList<HistoryInfo> parseGpsHistory(Context context, JSONObject jsonObject) {
        // 將陣列 Array Clear 確保緩存的值全部被清除，可以安全賦值
        boolean hasFirstGPSRecorded = false;
        // Loaded before the loop so each hit is compared with the saved location, not with an
        // empty one.
        gpsInfo = Utility.getGpsInfo(context);

        if (gpsHistoryList != null) {
            gpsHistoryList.clear();
        } else {
            gpsHistoryList = new ArrayList<>();
        }
        try {
            // 解析 JSON 字串
            JSONObject obj = jsonObject.getJSONObject("value");
            JSONObject obj1 = obj.getJSONObject("hits");
            JSONArray jsonArray = obj1.getJSONArray("hits");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj2 = jsonArray.getJSONObject(i).getJSONObject("_source");
                int type = Integer.valueOf(obj2.getString("ALRT"));
                String bindingTimeStamp = obj2.getString("@timestamp");
                JSONObject obj_data = obj2.getJSONObject("data");

                String GpsStatus;
                int signal;
                long timeStamp;
                int temp;
                int battery;
                double gps_n;
                double gps_e;

                // 解析 Server 回傳資料，data 為 Server 儲存的穿戴裝置資料, 欄位包含 GPS_STA, SIGS..
                String objDataStr = obj_data.toString();
                // 若回傳資料缺少 GPS_STA，預設讓狀態為 0
                if (objDataStr.contains("GPS_STA")) {
                    GpsStatus = obj_data.getString("GPS_STA");
                } else {
                    GpsStatus = "0";
                }
                // 若回傳資料缺少 SIGS，預設為LORA_DEFAULT_VALUE
                if (objDataStr.contains("SIGS")) {
                    signal = obj_data.getInt("SIGS");
                } else {
                    signal = LORA_DEFAULT_VALUE;
                }
                // 若回傳資料缺少 AP_TS，預設為0
                if (objDataStr.contains("AP_TS")) {
                    timeStamp = obj_data.getLong("AP_TS");
                } else {
                    timeStamp = 0;
                }
                // 若回傳資料缺少 TEMP，預設為0
                if (objDataStr.contains("TEMP")) {
                    temp = obj_data.getInt("TEMP");
                } else {
                    temp = 0;
                }
                // 若回傳資料缺少 BATL，預設為BATTERY_DEFAULT_VALUE
                if (objDataStr.contains("BATL")) {
                    battery = obj_data.getInt("BATL");
                } else {
                    battery = BATTERY_DEFAULT_VALUE;
                }
                // 若回傳資料缺少 GPS_N，預設為0
                if (objDataStr.contains("GPS_N")) {
                    gps_n = obj_data.getDouble("GPS_N");
                } else {
                    gps_n = 0;
                }
                // 若回傳資料缺少 GPS_E，預設為0
                if (objDataStr.contains("GPS_E")) {
                    gps_e = obj_data.getDouble("GPS_E");
                } else {
                    gps_e = 0;
                }

                // Logs the raw @timestamp next to the parsed ALRT and AP_TS of each hit.
                Log.d("ParseResult", "bindingTimeStamp: " + bindingTimeStamp + " ; ALRT: " + type + " ; AP_TS: " + timeStamp);
                double[] gpsLocation = new double[]{gps_n, gps_e};

                // 第一筆有座標且時間比已保存點位新的資料，作為最新定位點
                if (gpsLocation[0] != 0 || gpsLocation[1] != 0) {
                    // A (0, 0) point, which is also the default for missing coordinates, never
                    // qualifies. The flag is set only when gpsInfo is replaced, so an older hit is
                    // skipped and a later one can still win. For example, with a saved time of
                    // 1000 and hits at 900 then 1200, both with coordinates, gpsInfo becomes the
                    // 1200 hit.
                    if (!hasFirstGPSRecorded && (gpsInfo == null || (gpsInfo != null && gpsInfo.getTime() < timeStamp))) {
                        gpsInfo = new HistoryInfo(type, timeStamp, temp, gpsLocation, GpsStatus, signal, battery, "");
                        hasFirstGPSRecorded = true;
                    }
                }

                // 每筆資料皆加入 GPS 歷史列表
                gpsHistoryList.add(new HistoryInfo(type, timeStamp, temp, gpsLocation, GpsStatus, signal, battery, ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
            gpsHistoryList = null;
        }
        // gpsInfo is saved even when nothing replaced it or the call failed, so the stored
        // location survives a reply with no newer point.
        Utility.setGpsInfo(context, gpsInfo);
        Utility.setGpsHistoryList(context, gpsHistoryList);
        return gpsHistoryList;
    }

    public void parseDeviceInfo(Context context, JSONObject jsonObject) {

        // 將陣列 Array Clear 確保緩存的值全部被清除，可以安全賦值
        if (deviceInfoList != null) {
            // The cleared list is discarded right after, since Gson assigns a new one below.
            deviceInfoList.clear();
        } else {
            deviceInfoList = new ArrayList<>();
        }
        Gson gson = new Gson();
        try {
            // 解析 JSON 字串
            JSONArray ary = jsonObject.getJSONArray("device_list");
            Type listType = new TypeToken<ArrayList<DeviceInfo>>() {
            }.getType();
            // Gson maps each array element to a DeviceInfo through the TypeToken's generic list
            // type.
            deviceInfoList = gson.fromJson(ary.toString(), listType);

            if (deviceInfoList != null) {
                // Walks from the end so a removal shifts only indices already checked; with three
                // devices, removing index 2 and then 1 leaves index 0 untouched. Only entries
                // whose type equals Tracker, ignoring case, survive, and null is tested first so
                // equalsIgnoreCase is never called on it.
                for (int i = deviceInfoList.size() - 1; i >= 0; i--) {
                    if (deviceInfoList.get(i).getType() == null
                            || !deviceInfoList.get(i).getType().equalsIgnoreCase("Tracker")
                            || deviceInfoList.get(i).getType().isEmpty()
                            || deviceInfoList.get(i).getType().equalsIgnoreCase("")) {
                        // 只保留型號為 Tracker 的裝置
                        deviceInfoList.remove(i);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            deviceInfoList = null;
        }

        // Stored even when null after a failure.
        Utility.setDeviceInfoList(context, deviceInfoList);
    }

    public static ArrayList<DeviceInfo> parseDeviceInfoReturn(Context context, JSONObject jsonObject) {
        Gson gson = new Gson();
        try {
            JSONArray ary = jsonObject.getJSONArray("device_list");
            Type listType = new TypeToken<ArrayList<DeviceInfo>>() {
            }.getType();

            // The array is deserialized once only to test for null and again for the list kept, so
            // the cached list is cleared only when a result exists.
            if (gson.fromJson(ary.toString(), listType) != null) {
                if (deviceInfoList != null) {
                    deviceInfoList.clear();
                } else {
                    deviceInfoList = new ArrayList<>();
                }
                deviceInfoList = gson.fromJson(ary.toString(), listType);

                if (deviceInfoList != null) {
                    for (int i = deviceInfoList.size() - 1; i >= 0; i--) {
                        if (deviceInfoList.get(i).getType() == null
                                || !deviceInfoList.get(i).getType().equalsIgnoreCase("Tracker")
                                || deviceInfoList.get(i).getType().isEmpty()
                                || deviceInfoList.get(i).getType().equalsIgnoreCase("")) {
                            // 只保留型號為 Tracker 的裝置
                            deviceInfoList.remove(i);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Unlike parseDeviceInfo, the catch leaves deviceInfoList as it was, so a failed call
            // saves and returns the previous filtered list, or null if none was ever built.
            e.printStackTrace();
        }
        Utility.setDeviceInfoList(context, deviceInfoList);
        return deviceInfoList;
    }

    /**
     * Unlike the other parsers, takes no Context and stores nothing through Utility; the result
     * lives only in memberList and the returned value.
     */
    public static ArrayList<MemberInfo> parseDeviceUserList(JSONObject jsonObject) {

        // 將陣列 Array Clear 確保緩存的值全部被清除，可以安全賦值
        if (memberList != null) {
            memberList.clear();
        } else {
            memberList = new ArrayList<>();
        }
        Gson gson = new Gson();
        try {
            // 解析 JSON 字串
            JSONArray ary = jsonObject.getJSONArray("user_list");
            Type listType = new TypeToken<ArrayList<MemberInfo>>() {
            }.getType();
            // Replaces the cleared list with the one Gson builds from user_list.
            memberList = gson.fromJson(ary.toString(), listType);
        } catch (Exception e) {
            e.printStackTrace();
            // The caller gets null on any failure, including a reply without user_list.
            memberList = null;
        }
        return memberList;
    }
}
