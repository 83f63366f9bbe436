/*
 * Runs a chain of cloud requests after the device list arrives. It keeps the devices of the
 * current type, requests their last geo info, then fetches history for one device at a time and
 * downloads missing avatars one at a time. Each next request is issued from the callback of the
 * previous one, with this object as the listener. Results collect in mUserBean and are pushed to
 * UserBeanManager; failures are posted as CloudApiFinishEvent on EventBus. The two index fields
 * drive the sequential loops, and the shown code never resets them.
 */
package com.quaronex.smarttown.server;

import android.content.Context;
import android.util.Log;

import com.quaronex.smarttown.GlobalVariables;
import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.DeviceInfo;
import com.quaronex.smarttown.dataobject.UserBean;
import com.quaronex.smarttown.dataobject.cache.UserBeanManager;
import com.quaronex.smarttown.server.databean.DevEventBean;
import com.quaronex.smarttown.server.databean.DeviceLastGeoListBean;
import com.quaronex.smarttown.util.ConstantValue;
import com.quaronex.smarttown.util.Utility;
import com.valtano.OkhttpServiceManager;
import com.valtano.eventbus.CloudApiFinishEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;

public class GetCloudImpl implements OkhttpServiceManager.OnResponseListener {

    /**
     * Sent as the count limit on every history request.
     */
    private static final String HISTORY_COUNT_LIMIT = "20";
    private final String TAG = this.getClass().getSimpleName();
    private Context mContext;
    private UserBean mUserBean;
    private UserBeanManager mUserBeanManager;
    private OkhttpServiceManager mOkhttpServiceManager;
    /**
     * Devices whose type matches mCurrentType, rebuilt on each device-list success; the history
     * loop indexes into it with mGetHistoryIndex.
     */
    private ArrayList<DeviceInfo> mCurrentTypeDevInfoList;
    /**
     * Devices queued for an avatar download. Entries are appended on last-info success and never
     * removed.
     */
    private ArrayList<DeviceInfo> mHasNotPitcDevInfos;
    private String mCurrentType;
    /**
     * Position in mHasNotPitcDevInfos of the download in progress.
     */
    private int mPictDownloadIndex = 0;
    /**
     * Position in mCurrentTypeDevInfoList of the history request in progress.
     */
    private int mGetHistoryIndex = 0;


    public GetCloudImpl(Context context, OkhttpServiceManager okhttpServiceManager, UserBeanManager userBeanManager) {
        mContext = context;
        // The device type is read once here, so later changes to the global type do not affect
        // this instance.
        mCurrentType = GlobalVariables.getInstance().getCurrentDeviceType();
        mOkhttpServiceManager = okhttpServiceManager;
        mUserBean = new UserBean();
        mUserBeanManager = userBeanManager;
        mHasNotPitcDevInfos = new ArrayList<>();

    }

    @Override
    public void handleAPICallback(int status, String errorCode, String exception) {
        if (status == ConstantValue.CallbackState.GET_DEV_LIST_SUCCESS.ordinal()) {
            Log.d(TAG, "GET_DEV_LIST_SUCCESS");

            ArrayList<DeviceInfo> allDevInfos = Utility.getDeviceInfoList(mContext);

            mCurrentTypeDevInfoList = new ArrayList<>();

            for (DeviceInfo deviceInfo : allDevInfos) {
                // The type comparison ignores case. Matching devices are marked as owned for the
                // UI before they are collected.
                if (mCurrentType.equalsIgnoreCase(deviceInfo.getType())) {
                    deviceInfo.setOwnerForUi(true);
                    mCurrentTypeDevInfoList.add(deviceInfo);
                }
            }

            mUserBean.setDeviceInfoArrayList(mCurrentTypeDevInfoList);

            // With no matching devices, an empty geo list is stored and the user bean is pushed at
            // once, ending the chain without geo, history or avatar requests.
            if (mCurrentTypeDevInfoList.size() == 0) {
                DeviceLastGeoListBean deviceLastGeoListBean = new DeviceLastGeoListBean();
                Utility.setDeviceLastGeoListBean(mContext, deviceLastGeoListBean);

                mUserBean.setDevLastGeoListBean(Utility.getDeviceLastGeoListBean(mContext).getDevice_list());
                mUserBeanManager.updateUserBean(mUserBean);

            } else {
                mOkhttpServiceManager.getLastGeoInfo(this);
            }


        } else if (status == ConstantValue.CallbackState.GET_DEV_LIST_FAILURE.ordinal()) {
            Log.d(TAG, "GET_DEV_LIST_FAILURE");

            //show error message
            EventBus.getDefault().post(new CloudApiFinishEvent(true, errorCode, exception));

        } else if (status == ConstantValue.CallbackState.GET_DEV_LAST_INFO_SUCCESS.ordinal()) {
            Log.d(TAG, "GET_DEV_LAST_INFO_SUCCESS");

            // The current time in milliseconds becomes the end of the history window.
            String time = String.valueOf(Calendar.getInstance().getTimeInMillis());

            ArrayList<DeviceInfo> allDevInfos = mUserBean.getDeviceInfoArrayList();

            ArrayList<DevEventBean> devEvents = Utility.getDeviceLastGeoListBean(mContext).getDevice_list();

            Log.d(TAG, "dev size :" + allDevInfos.size());


            for (DeviceInfo deviceInfo : allDevInfos) {
                for (DevEventBean devEventBean : devEvents) {
                    // Each device is compared with every event by gid against devId, ignoring
                    // case; each match attaches the event and updates the device icons through
                    // setAlert.
                    if (deviceInfo.getGid().equalsIgnoreCase(devEventBean.getDevId())) {

                        deviceInfo.setDevEventBean(devEventBean);
                        Log.d(TAG, "devEventBean : name " + devEventBean.getDevName()
                                + " gid :" + devEventBean.getDevId() + " trigger " + devEventBean.getTrigger());

                        //set alert for sos & gpsStatus
                        setAlert(deviceInfo);
                    }
                }

                String pictUrl = Utility.getPict(mContext, deviceInfo.getDeviceId());
                String pictName = Utility.getPictName(mContext, deviceInfo.getDeviceId());
                String pictFileName = deviceInfo.getDeviceSettings().getAvatarFileName();

                Log.d(TAG, "pictUrl : " + pictUrl + ", pictName : " + pictName + ", pictFileName" + pictFileName);

                // A download is queued when the stored name differs from the settings file name,
                // or when the stored name or URL is empty, but only if the settings name is
                // non-empty. Example: stored "a.jpg" and settings "b.jpg" queues the device, while
                // equal names with a stored URL reuse the cached URL.
                if (!pictFileName.equalsIgnoreCase(pictName) || pictName.equalsIgnoreCase("") || pictUrl.equalsIgnoreCase("")) {
                    if (!pictFileName.equalsIgnoreCase("") && pictFileName != null) {
                        mHasNotPitcDevInfos.add(deviceInfo);
                    }
                } else {
                    Log.d(TAG, "URL: " + pictUrl);
                    deviceInfo.setPictUrl(pictUrl);
                    deviceInfo.setHasPict(true);
                }


            }

            // The history request and the first avatar download are both started from here, and
            // each then continues its own chain from its callbacks.
            try {
                //get history
                String bindTime = "";
                // The bind time is cut at its first '.' and converted to a timestamp; an empty
                // bind time is sent as "". A bind time with no '.' makes substring throw, which
                // the catch below turns into a failure event.
                String bindingTimeStamp = mCurrentTypeDevInfoList.get(mGetHistoryIndex).getBindDeviceTime();
                if (!bindingTimeStamp.equalsIgnoreCase("")) {
                    String dateString = bindingTimeStamp.substring(0, bindingTimeStamp.indexOf("."));
                    long timeStamp = Utility.getTimeStampForString(dateString);
                    bindTime = String.valueOf(timeStamp);
                }

                mOkhttpServiceManager.getRelatedDeviceData(mCurrentTypeDevInfoList.get(mGetHistoryIndex).getMac(),
                        bindTime, time, "0", HISTORY_COUNT_LIMIT, null, this);


                //get avatar
                if (mHasNotPitcDevInfos.size() > 0) {
                    mOkhttpServiceManager.downloadPicture(mHasNotPitcDevInfos.get(mPictDownloadIndex).getDeviceId(),
                            mHasNotPitcDevInfos.get(mPictDownloadIndex).getDeviceSettings().getAvatarFileName(), this);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Posts the failure with the errorCode received in this callback and the exception
                // text.
                EventBus.getDefault().post(new CloudApiFinishEvent(true, errorCode, e.toString()));
            }


        } else if (status == ConstantValue.CallbackState.GET_DEV_LAST_INFO_FAILURE.ordinal()) {
            Log.d(TAG, "GET_DEV_LAST_INFO_FAILURE");
            //show error message
            EventBus.getDefault().post(new CloudApiFinishEvent(true, errorCode, exception));

        } else if (status == ConstantValue.CallbackState.GET_RELATED_DEV_DATA_SUCCESS.ordinal()) {
            Log.d(TAG, "GET_RELATED_DEV_DATA_SUCCESS");
            Log.d(TAG, "mGetHistoryIndex  :" + mGetHistoryIndex);

            String time = String.valueOf(Calendar.getInstance().getTimeInMillis());

            ArrayList<DeviceInfo> allDevInfos = mUserBean.getDeviceInfoArrayList();
            // The history just fetched is read back through Utility, and the gid of its first
            // event chooses the device it belongs to. An empty list leaves every device unchanged.
            ArrayList<DevEventBean> historyDevEventList = Utility.getHistoryDevEventList(mContext);
            if (historyDevEventList.size() > 0) {
                String gid = historyDevEventList.get(0).getGid();
                for (DeviceInfo deviceInfo : allDevInfos) {
                    if (deviceInfo.getGid().equalsIgnoreCase(gid)) {
                        deviceInfo.setHistoryDevEventList(historyDevEventList);
                    }
                }
            }

            //set user bean data
            if (mGetHistoryIndex == allDevInfos.size() - 1) {
                mUserBean.setDevLastGeoListBean(Utility.getDeviceLastGeoListBean(mContext).getDevice_list());
                mUserBeanManager.updateUserBean(mUserBean);
            }

            //handle the loop of same api, to check more device history
            if (mGetHistoryIndex < allDevInfos.size() - 1) {
                mGetHistoryIndex++;

                String bindTime = "";
                String bindingTimeStamp = mCurrentTypeDevInfoList.get(mGetHistoryIndex).getBindDeviceTime();
                if (!bindingTimeStamp.equalsIgnoreCase("")) {
                    String dateString = bindingTimeStamp.substring(0, bindingTimeStamp.indexOf("."));
                    long timeStamp = Utility.getTimeStampForString(dateString);
                    bindTime = String.valueOf(timeStamp);
                }

                mOkhttpServiceManager.getRelatedDeviceData(mCurrentTypeDevInfoList.get(mGetHistoryIndex).getMac(),
                        bindTime, time, "0", HISTORY_COUNT_LIMIT, null, this);
            }

        } else if (status == ConstantValue.CallbackState.GET_RELATED_DEV_DATA_FAILURE.ordinal()) {
            Log.d(TAG, "GET_RELATED_DEV_DATA_FAILURE");
            Log.d(TAG, "mGetHistoryIndex  :" + mGetHistoryIndex);

            String time = String.valueOf(Calendar.getInstance().getTimeInMillis());

            // The failed device gets an empty history so that it still has a list. The index guard
            // stops an out-of-range index from throwing.
            if (mGetHistoryIndex < mCurrentTypeDevInfoList.size()) {
                mCurrentTypeDevInfoList.get(mGetHistoryIndex).setHistoryDevEventList(new ArrayList<DevEventBean>());
            }


            // When the last device fails, this branch posts the failure event; the user bean is
            // not pushed here.
            if (mGetHistoryIndex == mCurrentTypeDevInfoList.size() - 1) {


                //show error message
                EventBus.getDefault().post(new CloudApiFinishEvent(true, errorCode, exception));
            }

            // A failure before the last device does not stop the chain: the next device is
            // requested just as in the success branch.
            if (mGetHistoryIndex < mCurrentTypeDevInfoList.size() - 1) {
                mGetHistoryIndex++;

                String bindTime = "";
                String bindingTimeStamp = mCurrentTypeDevInfoList.get(mGetHistoryIndex).getBindDeviceTime();
                if (!bindingTimeStamp.equalsIgnoreCase("")) {
                    String dateString = bindingTimeStamp.substring(0, bindingTimeStamp.indexOf("."));
                    long timeStamp = Utility.getTimeStampForString(dateString);
                    bindTime = String.valueOf(timeStamp);
                }

                mOkhttpServiceManager.getRelatedDeviceData(mCurrentTypeDevInfoList.get(mGetHistoryIndex).getMac(),
                        bindTime, time, "0", HISTORY_COUNT_LIMIT, null, this);
            }


        } else if (status == ConstantValue.CallbackState.DOWNLOAD_PICT_SUCCESS.ordinal()) {
            Log.d(TAG, "DOWNLOAD_PICT_SUCCESS");
            Log.d(TAG, "PictDownloadIndex  :" + mPictDownloadIndex);

            // Guards the index before the finished download is applied to its device.
            if (mPictDownloadIndex < mHasNotPitcDevInfos.size()) {

                // The URL is read back through Utility after the download. Saving it with the file
                // name under the device id lets a later pass match the names and skip the
                // download.
                String pictUrl = Utility.getPictBean(mContext).getPictUrl();
                mHasNotPitcDevInfos.get(mPictDownloadIndex).setPictUrl(pictUrl);
                mHasNotPitcDevInfos.get(mPictDownloadIndex).setHasPict(true);

                Utility.setPict(mContext, mHasNotPitcDevInfos.get(mPictDownloadIndex).getDeviceId(), pictUrl);
                Utility.setPictName(mContext, mHasNotPitcDevInfos.get(mPictDownloadIndex).getDeviceId(), mHasNotPitcDevInfos.get(mPictDownloadIndex).getDeviceSettings().getAvatarFileName());

            }


            // Requests the next queued avatar; after the last entry the chain stops.
            if (mPictDownloadIndex < mHasNotPitcDevInfos.size() - 1) {
                mPictDownloadIndex++;
                mOkhttpServiceManager.downloadPicture(mHasNotPitcDevInfos.get(mPictDownloadIndex).getDeviceId(),
                        mHasNotPitcDevInfos.get(mPictDownloadIndex).getDeviceSettings().getAvatarFileName(), this);
            }


        } else if (status == ConstantValue.CallbackState.DOWNLOAD_PICT_FAILURE.ordinal()) {
            Log.d(TAG, "DOWNLOAD_PICT_FAILURE");
            Log.d(TAG, "PictDownloadIndex  :" + mPictDownloadIndex);

            // On failure the device is marked as having no picture, and the loop still moves on to
            // the next entry.
            if (mPictDownloadIndex < mHasNotPitcDevInfos.size()) {
                mHasNotPitcDevInfos.get(mPictDownloadIndex).setHasPict(false);
            }


            if (mPictDownloadIndex < mHasNotPitcDevInfos.size() - 1) {
                mPictDownloadIndex++;
                mOkhttpServiceManager.downloadPicture(mHasNotPitcDevInfos.get(mPictDownloadIndex).getDeviceId(),
                        mHasNotPitcDevInfos.get(mPictDownloadIndex).getDeviceSettings().getAvatarFileName(), this);
            }


        }
    }

    /**
     * Sets the mask, background and icon resources from the device's latest event according to
     * mCurrentType; types other than the two handled cases are left unchanged.
     */
    private void setAlert(DeviceInfo deviceInfo) {
        Log.d(TAG, "getCurrentDeviceType : " + mCurrentType);
        DevEventBean devEventBean = deviceInfo.getDevEventBean();
        switch (mCurrentType) {
            case "BLT-001":
                String gpsStatus = devEventBean.getGpsStatus();
                String sos = devEventBean.getReport();

                // alert rule according to sos & gpsStatus, sos takes precedence
                if ("17".equalsIgnoreCase(sos)) {
                    deviceInfo.setMaskPict(R.drawable.ico_device_red_mask);
                    deviceInfo.setDefaultPictBg(R.drawable.pict_location_alert);
                    deviceInfo.setDefaultPict(R.drawable.ico_device_tracker_alert);
                } else {
                    if (gpsStatus.equalsIgnoreCase("1")) {
                        deviceInfo.setMaskPict(0);
                        deviceInfo.setDefaultPictBg(R.drawable.pict_location);
                        deviceInfo.setDefaultPict(R.drawable.ico_device_tracker);
                    } else {
                        deviceInfo.setMaskPict(R.drawable.ico_device_red_mask);
                        deviceInfo.setDefaultPictBg(R.drawable.pict_location_alert);
                        deviceInfo.setDefaultPict(R.drawable.ico_device_tracker_alert);
                    }
                }
                break;
            case "BLP-001":
                String alert = devEventBean.getAlert();
                // a 16-char alert carries the regular flag at index 14
                String isRegular = "1";
                if (alert.length() == 16) {
                    isRegular = String.valueOf(alert.charAt(14));
                }

                // alert rule according to trigger & isRegular
                if (devEventBean.getTrigger().equalsIgnoreCase("1")) {
                    deviceInfo.setDefaultPict(R.drawable.ico_device_home);
                    deviceInfo.setMaskPict(0);
                } else if (isRegular.equalsIgnoreCase("1")) {
                    deviceInfo.setDefaultPict(R.drawable.ico_device_home);
                    deviceInfo.setMaskPict(0);
                } else {
                    deviceInfo.setDefaultPict(R.drawable.ico_device_home);
                    deviceInfo.setMaskPict(R.drawable.ico_device_red_mask);
                }
                break;

        }
    }
}
