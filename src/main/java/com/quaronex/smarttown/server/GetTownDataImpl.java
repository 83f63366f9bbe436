/*
 * Runs a chain of asynchronous cloud calls that loads the latest readings of devices of the
 * current type in the user's town. It attaches each device's event history and avatar picture,
 * then hands the result to the UserBeanManager. Every request passes this object as its listener,
 * so handleAPICallback receives each result and issues the next call: user info, then latest
 * devices in the city, then one history request per device, then one picture download per queued
 * device. The two index fields hold the position in these sequential chains between callbacks.
 * Each chain ends either in updateUserBean or in a CloudApiFinishEvent posted on the EventBus,
 * depending on the branch reached last.
 */
package com.quaronex.smarttown.server;

import android.content.Context;
import android.util.Log;

import com.quaronex.smarttown.GlobalVariables;
import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.DeviceInfo;
import com.quaronex.smarttown.dataobject.DeviceSettings;
import com.quaronex.smarttown.dataobject.UserBean;
import com.quaronex.smarttown.dataobject.cache.UserBeanManager;
import com.quaronex.smarttown.server.databean.CityLastDataBean;
import com.quaronex.smarttown.server.databean.CityLastInfoBean;
import com.quaronex.smarttown.server.databean.CityLastValueBean;
import com.quaronex.smarttown.server.databean.DevEventBean;
import com.quaronex.smarttown.server.databean.DeviceLastGeoListBean;
import com.quaronex.smarttown.server.databean.RelativeHistoryBean;
import com.quaronex.smarttown.server.databean.RelativeHistoryListBean;
import com.quaronex.smarttown.server.databean.RelativeSourceBean;
import com.quaronex.smarttown.server.databean.UserInfoBean;
import com.quaronex.smarttown.server.object.AccountObj;
import com.quaronex.smarttown.util.ConstantValue;
import com.quaronex.smarttown.util.Utility;
import com.valtano.OkhttpServiceManager;
import com.valtano.eventbus.CloudApiFinishEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;

public class GetTownDataImpl implements OkhttpServiceManager.OnResponseListener {
	private final String TAG = this.getClass().getSimpleName();

	private UserBean mUserBean;
	private UserBeanManager mUserBeanManager;
	private CityLastDataBean mCityLastDataBean;
	private ArrayList<CityLastValueBean> mCityLastValueBeans;
	private ArrayList<DevEventBean> mDevEventBean;
	private ArrayList<DeviceInfo> mDeviceInfos;
	/**
	 * Devices whose history is being fetched, read from mUserBean right after getDeviceList and
	 * walked by mGetHistoryIndex.
	 */
	private ArrayList<DeviceInfo> mCurrentTypeDevInfoList;
	/**
	 * Devices queued for an avatar download during GET_LAST_IN_CITY_SUCCESS, walked by
	 * mPictDownloadIndex; the list is created once in the constructor and only appended to.
	 */
	private ArrayList<DeviceInfo> mHasNotPitcDevInfos;

	private Context mContext;
	private OkhttpServiceManager mOkhttpServiceManager;
	/**
	 * Each chain callback handles the item at its index, then increments the index and issues the
	 * next request; these indexes are only ever increased in this class.
	 */
	private int mPictDownloadIndex = 0;
	private int mGetHistoryIndex = 0;
	private String mCurrentType;

	public GetTownDataImpl(Context context,
			OkhttpServiceManager okhttpServiceManager,
			UserBeanManager userBeanManager) {
		mContext = context;
		// The device type is read once here, so later changes to the global value do not affect
		// this instance's city query or setAlert.
		mCurrentType = GlobalVariables.getInstance().getCurrentDeviceType();
		mOkhttpServiceManager = okhttpServiceManager;
		// This bean is filled in by the whole chain and is what updateUserBean finally receives.
		mUserBean = new UserBean();
		mUserBeanManager = userBeanManager;
		mHasNotPitcDevInfos = new ArrayList<DeviceInfo>();
	}

	/**
	 * Dispatches by comparing status with CallbackState ordinals, so status must be one of those
	 * ordinals; errorCode and exception are passed on in the posted events.
	 */
	@Override
	public void handleAPICallback(int status, String errorCode,
			String exception) {
		if (status == ConstantValue.CallbackState.GET_LAST_IN_CITY_SUCCESS.ordinal()) {
			Log.d(TAG, "GET_LAST_IN_CITY_SUCCESS");
			// Current time in milliseconds, used as the end of the history range requested below.
			String time = String.valueOf(Calendar.getInstance()
					.getTimeInMillis());
			// The callback carries no payload, so the city data is read back through Utility.
			mCityLastDataBean = Utility.getCityLastDataBean(mContext);
			mCityLastValueBeans = mCityLastDataBean
					.getCityLastValueBeanArrayList();
			// getDeviceList rebuilds mUserBean's device list from mCityLastValueBeans, so that
			// field must be set first.
			getDeviceList();
			mCurrentTypeDevInfoList = mUserBean.getDeviceInfoArrayList();
			// With no recent device, an empty geo list is stored and the user bean is published at
			// once, with no history or picture requests.
			if (mCurrentTypeDevInfoList.size() == 0) {
				DeviceLastGeoListBean deviceLastGeoListBean = new DeviceLastGeoListBean();
				Utility.setDeviceLastGeoListBean(mContext,
						deviceLastGeoListBean);
				mUserBean.setDevLastGeoListBean(Utility
						.getDeviceLastGeoListBean(mContext).getDevice_list());
				mUserBeanManager.updateUserBean(mUserBean);
			} else {
				for (DeviceInfo deviceInfo : mCurrentTypeDevInfoList) {

					Log.d(TAG, "device gid : " + deviceInfo.getGid());
					String pictUrl = Utility.getPict(mContext,
							deviceInfo.getDeviceId());
					String pictName = Utility.getPictName(mContext,
							deviceInfo.getDeviceId());
					String pictFileName = deviceInfo.getDeviceSettings()
							.getAvatarFileName();
					Log.d(TAG, "pictUrl : " + pictUrl
							+ "\n, pictName : " + pictName
							+ "\n, pictFileName : " + pictFileName);
					// A download is needed when the avatar name differs from the name stored for
					// that device id, or when the stored name or URL is empty; for example, stored
					// name "a.png" with avatar "b.png" queues the device. A match reuses the
					// stored URL.
					if (!pictFileName.equalsIgnoreCase(pictName)
							|| pictName.equalsIgnoreCase("")
							|| pictUrl.equalsIgnoreCase("")) {
						// Devices with an empty avatar name are not queued, so they get no picture
						// request.
						if (!pictFileName.equalsIgnoreCase("")
								&& pictFileName != null) {
							mHasNotPitcDevInfos.add(deviceInfo);
						}
					} else {
						deviceInfo.setPictUrl(pictUrl);
						deviceInfo.setHasPict(true);
					}
				}

				// Only the first device's history is requested here. The rest follow one per
				// callback through mGetHistoryIndex. An exception is printed and ends the chain
				// with an error event.
				try {

					// The bind time is cut at its first '.' and converted to a timestamp for the
					// start of the range; an empty bind time sends an empty start. A bind time
					// without '.' makes substring throw, which the catch turns into an error
					// event.
					String bindTime = "";
					String bindingTimeStamp = mCurrentTypeDevInfoList.get(
							mGetHistoryIndex).getBindDeviceTime();
					if (!bindingTimeStamp.equalsIgnoreCase("")) {
						String dateString = bindingTimeStamp.substring(0,
								bindingTimeStamp.indexOf("."));
						long timeStamp = Utility
								.getTimeStampForString(dateString);
						bindTime = String.valueOf(timeStamp);
					}

					// Requests the device at mGetHistoryIndex, 0 on the first pass; the result
					// returns as GET_RELATED_DEV_DATA_SUCCESS or GET_RELATED_DEV_DATA_FAILURE.
					mOkhttpServiceManager.getRelatedDeviceData(
							mCurrentTypeDevInfoList.get(mGetHistoryIndex)
									.getMac(), bindTime, time, "0", "24",
							GlobalVariables.getInstance().getUserInfoBean(),
							this);

				} catch (Exception ex) {
					ex.printStackTrace();
					EventBus.getDefault().post(
							new CloudApiFinishEvent(true, errorCode, ex.toString()));
				}
			}
		} else if (status == ConstantValue.CallbackState.GET_LAST_IN_CITY_FAILURE.ordinal()) {
			EventBus.getDefault().post(
					new CloudApiFinishEvent(true, errorCode, exception));
		} else if (status == ConstantValue.CallbackState.GET_USER_INFO_SUCCESS.ordinal()) {
			UserInfoBean userInfoBean = GlobalVariables.getInstance()
					.getUserInfoBean();

			// Without user info no city request is made: an empty device list and an empty geo
			// list are stored and the user bean is published.
			if (userInfoBean != null) {
				mOkhttpServiceManager.getLatestDevInCity(GlobalVariables
						.getInstance().getUserInfoBean(), mCurrentType, this);
			} else {
				mDeviceInfos = new ArrayList<DeviceInfo>();
				mUserBean.setDeviceInfoArrayList(mDeviceInfos);

				DeviceLastGeoListBean deviceLastGeoListBean = new DeviceLastGeoListBean();
				Utility.setDeviceLastGeoListBean(mContext,
						deviceLastGeoListBean);
				mUserBeanManager.updateUserBean(mUserBean);

			}
		} else if (status == ConstantValue.CallbackState.GET_USER_INFO_FAILURE.ordinal()) {
			EventBus.getDefault().post(
					new CloudApiFinishEvent(true, errorCode, exception));

		} else if (status == ConstantValue.CallbackState.GET_RELATED_DEV_DATA_SUCCESS
				.ordinal()) {
			Log.d(TAG, "GET_RELATED_DEV_DATA_SUCCESS");
			Log.d(TAG, "mGetHistoryIndex  :" + mGetHistoryIndex);
			String time = String.valueOf(Calendar.getInstance()
					.getTimeInMillis());
			ArrayList<DeviceInfo> allDevInfos = mUserBean
					.getDeviceInfoArrayList();

			// The history just fetched is read back through Utility and matched to devices by the
			// gid of its first event; an empty list leaves every device unchanged.
			ArrayList<DevEventBean> historyDevEventList = Utility
					.getHistoryDevEventList(mContext);

			if (historyDevEventList.size() > 0) {

				String gid = historyDevEventList.get(0).getGid();
				// Every device whose gid matches, ignoring case, receives the same list.
				for (DeviceInfo deviceInfo : allDevInfos) {
					if (deviceInfo.getGid().equalsIgnoreCase(gid)) {
						deviceInfo.setHistoryDevEventList(historyDevEventList);
					}
				}
			}

			// This check runs before the increment below, so only one of the two blocks runs: the
			// last device starts the picture chain, or publishes the user bean when nothing is
			// queued, while any earlier device requests the next history. With 3 devices, indexes
			// 0 and 1 request the next device and index 2 finishes.
			if (mGetHistoryIndex == allDevInfos.size() - 1) {
				if (mHasNotPitcDevInfos.size() > 0) {
					mOkhttpServiceManager.downloadPicture(mHasNotPitcDevInfos
							.get(mPictDownloadIndex).getDeviceId(),
							mHasNotPitcDevInfos.get(mPictDownloadIndex)
									.getDeviceSettings().getAvatarFileName(),
							this);
				} else {
					mUserBean.setDevLastGeoListBean(Utility
							.getDeviceLastGeoListBean(mContext)
							.getDevice_list());
					mUserBeanManager.updateUserBean(mUserBean);
				}
			}
			if (mGetHistoryIndex < allDevInfos.size() - 1) {
				mGetHistoryIndex++;

				// Same bind time conversion as in the first request, but with no catch here, so a
				// bind time lacking '.' throws out of handleAPICallback.
				String bindTime = "";
				String bindingTimeStamp = mCurrentTypeDevInfoList.get(
						mGetHistoryIndex).getBindDeviceTime();
				if (!bindingTimeStamp.equalsIgnoreCase("")) {
					String dateString = bindingTimeStamp.substring(0,
							bindingTimeStamp.indexOf("."));
					long timeStamp = Utility
							.getTimeStampForString(dateString);
					bindTime = String.valueOf(timeStamp);
				}

				mOkhttpServiceManager.getRelatedDeviceData(
						mCurrentTypeDevInfoList.get(mGetHistoryIndex)
								.getMac(), bindTime, time, "0", "24",
						GlobalVariables.getInstance().getUserInfoBean(),
						this);
			}

		} else if (status == ConstantValue.CallbackState.GET_RELATED_DEV_DATA_FAILURE
				.ordinal()) {
			Log.d(TAG, "GET_RELATED_DEV_DATA_FAILURE");
			Log.d(TAG, "mGetHistoryIndex  :" + mGetHistoryIndex);
			String time = String.valueOf(Calendar.getInstance()
					.getTimeInMillis());

			// The guard keeps the index inside the list before giving the failed device an empty
			// history.
			if (mGetHistoryIndex < mCurrentTypeDevInfoList.size()) {
				mCurrentTypeDevInfoList.get(mGetHistoryIndex)
						.setHistoryDevEventList(new ArrayList<DevEventBean>());
			}
			// At the last device a failure still starts the picture chain if any picture is
			// queued; otherwise the chain ends with an error event, not updateUserBean.
			if (mGetHistoryIndex == mCurrentTypeDevInfoList.size() - 1) {
				if (mHasNotPitcDevInfos.size() > 0) {
					mOkhttpServiceManager.downloadPicture(mHasNotPitcDevInfos
							.get(mPictDownloadIndex).getDeviceId(),
							mHasNotPitcDevInfos.get(mPictDownloadIndex)
									.getDeviceSettings().getAvatarFileName(),
							this);
				} else {
					EventBus.getDefault().post(
							new CloudApiFinishEvent(true, errorCode, exception));
				}
			}
			if (mGetHistoryIndex < mCurrentTypeDevInfoList.size() - 1) {
				mGetHistoryIndex++;

				String bindTime = "";
				String bindingTimeStamp = mCurrentTypeDevInfoList.get(
						mGetHistoryIndex).getBindDeviceTime();
				if (!bindingTimeStamp.equalsIgnoreCase("")) {
					String dateString = bindingTimeStamp.substring(0,
							bindingTimeStamp.indexOf("."));
					long timeStamp = Utility
							.getTimeStampForString(dateString);
					bindTime = String.valueOf(timeStamp);
				}

				mOkhttpServiceManager.getRelatedDeviceData(
						mCurrentTypeDevInfoList.get(mGetHistoryIndex)
								.getMac(), bindTime, time, "0", "24",
						GlobalVariables.getInstance().getUserInfoBean(),
						this);
			}

		} else if (status == ConstantValue.CallbackState.DOWNLOAD_PICT_SUCCESS.ordinal()) {
			Log.d(TAG, "DOWNLOAD_PICT_SUCCESS");
			if (mPictDownloadIndex < mHasNotPitcDevInfos.size()) {
				// The new URL and avatar name are stored per device id, so the next city load
				// finds matching names at the comparison above and skips this download.
				String pictUrl = Utility.getPictBean(mContext).getPictUrl();
				mHasNotPitcDevInfos.get(mPictDownloadIndex).setPictUrl(pictUrl);
				mHasNotPitcDevInfos.get(mPictDownloadIndex).setHasPict(true);
				Utility.setPict(mContext, mHasNotPitcDevInfos
						.get(mPictDownloadIndex).getDeviceId(), pictUrl);
				Utility.setPictName(mContext,
						mHasNotPitcDevInfos.get(mPictDownloadIndex)
								.getDeviceId(),
						mHasNotPitcDevInfos.get(mPictDownloadIndex)
								.getDeviceSettings().getAvatarFileName());
			}
			// After the last picture, the geo list stored by getDeviceList is attached and the
			// user bean is published; with 2 queued devices this happens at index 1.
			if (mPictDownloadIndex == mHasNotPitcDevInfos.size() - 1) {
				Log.d(TAG, "DOWNLOAD_PICT_END");
				mUserBean.setDevLastGeoListBean(Utility
						.getDeviceLastGeoListBean(mContext).getDevice_list());
				mUserBeanManager.updateUserBean(mUserBean);

			}
			// Otherwise the next queued device is downloaded; each download starts only from the
			// previous one's callback.
			if (mPictDownloadIndex < mHasNotPitcDevInfos.size() - 1) {
				mPictDownloadIndex++;
				mOkhttpServiceManager.downloadPicture(mHasNotPitcDevInfos.get(
						mPictDownloadIndex).getDeviceId(), mHasNotPitcDevInfos
						.get(mPictDownloadIndex).getDeviceSettings()
						.getAvatarFileName(), this);
			}
		} else if (status == ConstantValue.CallbackState.DOWNLOAD_PICT_FAILURE.ordinal()) {
			Log.d(TAG, "DOWNLOAD_PICT_FAILURE");
			// A failed download only marks the device as having no picture; the chain still moves
			// on.
			if (mPictDownloadIndex < mHasNotPitcDevInfos.size()) {
				mHasNotPitcDevInfos.get(mPictDownloadIndex).setHasPict(false);
			}
			// When the last download fails, the chain ends with an error event and the user bean
			// is not published, even if earlier downloads succeeded.
			if (mPictDownloadIndex == mHasNotPitcDevInfos.size() - 1) {
				Log.d(TAG, "DOWNLOAD_PICT_END");
				EventBus.getDefault().post(
						new CloudApiFinishEvent(true, errorCode, exception));

			}
			if (mPictDownloadIndex < mHasNotPitcDevInfos.size() - 1) {
				mPictDownloadIndex++;
				mOkhttpServiceManager.downloadPicture(mHasNotPitcDevInfos.get(
						mPictDownloadIndex).getDeviceId(), mHasNotPitcDevInfos
						.get(mPictDownloadIndex).getDeviceSettings()
						.getAvatarFileName(), this);
			}
		}
	}

	/**
	 * Turns each city value into a DeviceInfo and its latest DevEventBean, taking the first entry
	 * of each history list, so an empty history list throws. Only devices that pass the age check
	 * are kept; their events are stored through Utility as the device geo list and the devices
	 * become mUserBean's list. mCityLastValueBeans must be set before the call.
	 */
	public void getDeviceList() {
		Log.d(TAG, "getDeviceList");
		mDeviceInfos = new ArrayList<DeviceInfo>();
		mDevEventBean = new ArrayList<DevEventBean>();
		for (CityLastValueBean cityLastValueBean : mCityLastValueBeans) {
			DeviceInfo deviceInfo = new DeviceInfo();
			DeviceSettings deviceSettings = new DeviceSettings();

			CityLastInfoBean cityLastInfoBean = cityLastValueBean
					.getCityLastInfoBean();
			RelativeHistoryBean relativeHistoryBean = cityLastInfoBean
					.getRelativeHistoryBean();
			RelativeHistoryListBean relativeHistoryListBean = relativeHistoryBean
					.getRelativeHistoryListBeen().get(0);
			RelativeSourceBean relativeSourceBean = relativeHistoryListBean
					.getRelativeSourceBean();
			DevEventBean devEventBean = relativeSourceBean.getDevEventBean();
			AccountObj accountObj = relativeSourceBean.getAccountObj();

			String gid = accountObj.getGid();
			String mac = accountObj.getMac();
			String avatar = devEventBean.getAvatar();
			String name = devEventBean.getDevName();
			String devType = relativeSourceBean.getDeviceType();
			String time = relativeSourceBean.getTimestamp();

			String bindTime = devEventBean.getBindTime();
			deviceInfo.setBindDeviceTime(bindTime);
			deviceInfo.setGid(gid);
			deviceInfo.setMac(mac);
			deviceInfo.setType(devType);

			deviceSettings.setAvatarFileName(avatar);
			deviceSettings.setDeviceName(name);

			// The report timestamp is copied into the event so the stored geo list carries it.
			devEventBean.setTime(time);

			deviceInfo.setDeviceSettings(deviceSettings);
			deviceInfo.setDevEventBean(devEventBean);

			// Icons are chosen before the age check, so they are set even on devices that are then
			// dropped.
			setAlert(deviceInfo);

			// Because of Math.abs, a timestamp up to seven days in the future also passes;
			// 604800000 is 7 × 24 × 3600 × 1000 milliseconds.
			long lastTime = Utility.getTimeStampForString(time);
			long currentTime = System.currentTimeMillis();

			// keep only devices reported within the last seven days
			if (Math.abs(currentTime - lastTime) < 604800000) {
				mDeviceInfos.add(deviceInfo);
				mDevEventBean.add(devEventBean);

			}

			Log.d(TAG, "gid: " + gid + "\n mac : " + mac + "\n avatar: "
					+ avatar + "\n name: " + name + "\n devType: " + devType
					+ "\n trigger: " + devEventBean.getTrigger()
					+ "\n signal: " + devEventBean.getSignal() + "\n value: "
					+ devEventBean.getValue() + "\n battery:"
					+ devEventBean.getBattery() + "\n name: "
					+ devEventBean.getDevName() + "\n GPS_E: "
					+ devEventBean.getLongitude() + "\n GPS_S: "
					+ devEventBean.getLatitude() + "\n binding time: "
					+ deviceInfo.getBindDeviceTime() + "\n time: " + time
					+ "\n");

		}
		// The stored geo list holds only the kept events, in the same order as mDeviceInfos.
		DeviceLastGeoListBean deviceLastGeoListBean = new DeviceLastGeoListBean();
		deviceLastGeoListBean.setDevice_list(mDevEventBean);
		Utility.setDeviceLastGeoListBean(mContext, deviceLastGeoListBean);
		mUserBean.setDeviceInfoArrayList(mDeviceInfos);

	}

	/**
	 * Sets the default, mask and background picture ids from the device's latest event, chosen by
	 * mCurrentType; any other type leaves them untouched.
	 */
	private void setAlert(DeviceInfo deviceInfo) {
		Log.d(TAG, "setAlert");
		DevEventBean devEventBean = deviceInfo.getDevEventBean();
		switch (mCurrentType) {
		case "BLA-001":
			// A null value sets no pictures; a non-numeric one makes Double.valueOf throw
			// NumberFormatException. Bands: up to 35 green, above 35 to 53 yellow, above 53 to 70
			// red, above 70 purple, the last two with the alert background; for example "54.5"
			// gives red.
			if (devEventBean.getValue() != null) {
				double value = Double.valueOf(devEventBean.getValue());

				if (value <= 35) {
					deviceInfo.setDefaultPictBg(R.drawable.pict_location);
					deviceInfo.setDefaultPict(R.drawable.ico_device_green);
					deviceInfo.setMaskPict(R.drawable.ico_device_green_mask);

				} else if (value > 35 && value <= 53) {
					deviceInfo.setDefaultPictBg(R.drawable.pict_location);
					deviceInfo.setDefaultPict(R.drawable.ico_device_yellow);

					deviceInfo.setMaskPict(R.drawable.ico_device_yellow_mask);

				} else if (value > 53 && value <= 70) {
					deviceInfo.setDefaultPictBg(R.drawable.pict_location_alert);
					deviceInfo.setDefaultPict(R.drawable.ico_device_red);

					deviceInfo.setMaskPict(R.drawable.ico_device_red_mask);

				} else if (value > 70) {
					deviceInfo.setDefaultPictBg(R.drawable.pict_location_alert);
					deviceInfo.setDefaultPict(R.drawable.ico_device_purple);

					deviceInfo.setMaskPict(R.drawable.ico_device_purple_mask);
				}

			}

			break;
		case "BLW-001":
			// Trigger "0" shows the home icon with no mask (0); any other trigger shows the
			// flooding alert icon with the red mask and the alert background. A null trigger
			// throws here.
			if (devEventBean.getTrigger().equalsIgnoreCase("0")) {
				deviceInfo.setDefaultPict(R.drawable.ico_device_home);
				deviceInfo.setMaskPict(0);
				deviceInfo.setDefaultPictBg(R.drawable.pict_location);
			} else {
				deviceInfo.setDefaultPict(R.drawable.ico_device_flooding_alert);
				deviceInfo.setMaskPict(R.drawable.ico_device_red_mask);
				deviceInfo.setDefaultPictBg(R.drawable.pict_location_alert);

			}

			break;
		default:
			break;
		}
	}
}
