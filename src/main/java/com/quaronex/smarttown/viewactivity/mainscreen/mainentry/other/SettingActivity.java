/*
 * Shows the user's devices for the current device type as a settings list, where each row has a
 * notification switch and an info button. onResume re-reads the user and device type from
 * GlobalVariables, then setupActionBar sets the title and either builds the list at once or first
 * asks the server for the device list. One shared listener handles each server reply. It syncs
 * owner and settings data into the shown devices, starts one avatar download per matched device,
 * counts finished downloads and builds the adapter once all are in. A switch tap sends a
 * notification edit, and on success the new status is copied into that device's settings.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.mainentry.other;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.quaronex.smarttown.GlobalVariables;
import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.DeviceInfo;
import com.quaronex.smarttown.dataobject.DeviceSettings;
import com.quaronex.smarttown.dataobject.UserBean;
import com.quaronex.smarttown.util.ConstantValue;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.BaseActivity;
import com.quaronex.smarttown.viewactivity.adapter.SettingItemAdapter;
import com.valtano.OkhttpServiceManager;

import java.util.ArrayList;

public class SettingActivity extends BaseActivity {
    private final String TAG = getClass().getSimpleName();

    /**
     * Intent extra keys used when opening DeviceInformationActivity: the selected device id and
     * its owner flag.
     */
    public static final String SELECT_DEVICE = "select_device";
    public static final String IS_OWNER = "is_owner";

    @InjectView(R.id.btn_title_left) Button btnLeft;
    @InjectView(R.id.lvSettingItem) ListView lvSettingItem;

    private SettingItemAdapter mAdapter;
    private OkhttpServiceManager mOkhttpServiceManager;
    private UserBean mUserBean;
    /**
     * Devices behind the list rows; the adapter's click positions index into this list.
     */
    private ArrayList<DeviceInfo> mCurrentDevInfoList;
    private String mCurrentDevType;
    private ArrayList<Boolean> mChangeSwitchStatusList;
    /**
     * The settings sent by the latest switch tap and the device they were for; the
     * EDIT_DEV_SUCCESS branch copies the status from one to the other, so only the latest tap is
     * tracked.
     */
    private DeviceSettings mNewDeviceSettings;
    private DeviceInfo mCurrentDev;
    private Context mContext;
    private Dialog mDialog;
    /**
     * Devices that started an avatar download, and how many downloads have finished, success or
     * failure. With two matched devices, the first callback makes the count 1 and the second makes
     * it 2, equal to the size, so initDeviceList runs.
     */
    private ArrayList<DeviceInfo> mLoadPictDevInfoList;
    private int mLoadPictCount = 0;
    /**
     * Only the first entry is used by filterList; it is never null once onCreate finishes.
     */
    private ArrayList<String> mDeviceModeFilter = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ButterKnife.inject(this);

        //這個要的DeviceMode清單是從上一個Activity傳過來的
        if(getIntent().getExtras() != null){
            mDeviceModeFilter = getIntent().getExtras().getStringArrayList("DEVICE_MODE_FILTER");
        }

        // getStringArrayList gives null when the key is missing, so fall back to an empty list,
        // which filterList treats as no filter.
        if(mDeviceModeFilter == null){
            mDeviceModeFilter = new ArrayList<String>();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume, so returning from another screen reloads the user, the device
        // type and the list.
        mOkhttpServiceManager = new OkhttpServiceManager(this);
        mUserBean = GlobalVariables.getInstance().getUserBean();
        mCurrentDevType = GlobalVariables.getInstance().getCurrentDeviceType();

        //有拿到DeviceInfoArrayList
        if(mUserBean!= null) {
            // Without a user, setupActionBar is skipped, so no title is set and no list is built.
            mCurrentDevInfoList = mUserBean.getDeviceInfoArrayList();
            mChangeSwitchStatusList = new ArrayList<>();
            setupActionBar();
        }
    }

    /**
     * BLP-001 and BLT-001 filter the stored devices and build the list at once; BLA-001 filters
     * and then fetches the server list; BLW-001 fetches without filtering. Any other type starts
     * no load.
     */
    private void setupActionBar() {
        mContext = this;

        int title = 0;

        switch (mCurrentDevType) {
            case "BLP-001":
                title = R.string.menuHomeSafety;
                mCurrentDevInfoList = filterList(mCurrentDevInfoList);
                initDeviceList();
                break;
            case "BLA-001":
                title = R.string.menuSecure;
                showProgress();
                mCurrentDevInfoList = filterList(mCurrentDevInfoList);
                // The list is built later by the listener, after the server reply and the avatar
                // downloads.
                mOkhttpServiceManager.getDeviceList(Utility.getClientToken(this), mOnResponseListener);
                break;
            case "BLT-001":
                title = R.string.menuTracker;
                mCurrentDevInfoList = filterList(mCurrentDevInfoList);
                initDeviceList();
                break;
            case "BLW-001":
                showProgress();
                mOkhttpServiceManager.getDeviceList(Utility.getClientToken(this), mOnResponseListener);
                title = R.string.menuFloodingAlert;
                break;
        }

        TextView txtTitleBar = (TextView)findViewById(R.id.txt_titlebar);
        txtTitleBar.setText(title);
        btnLeft.setText(R.string.back);
        btnLeft.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces any earlier adapter with one over the current mCurrentDevInfoList. Both callbacks
     * read the tapped device from that same list by position.
     */
    private void initDeviceList(){
        mAdapter = new SettingItemAdapter(SettingActivity.this, mCurrentDevInfoList, new SettingItemAdapter.OnItemBtnClickListener() {
            @Override
            public void onClickInfo(int position) {
                DeviceInfo deviceInfo = mCurrentDevInfoList.get(position);

                // Only devices marked ownerForUi open the information screen.
                if(deviceInfo.isOwnerForUi()) {
                    Intent intent = new Intent(SettingActivity.this, DeviceInformationActivity.class);
                    intent.putExtra(SELECT_DEVICE, deviceInfo.getDeviceId());
                    intent.putExtra(IS_OWNER, deviceInfo.isOwner());
                    startActivity(intent);
                }else {
                    Log.d(TAG, "you are not owner");
                }
            }

            @Override
            public void onClickSwitch(CompoundButton buttonView, int position, boolean isChecked) {
                DeviceInfo deviceInfo = mCurrentDevInfoList.get(position);

                // For non-owners the switch is flipped back and disabled, so the row keeps the old
                // state and cannot be toggled again.
                if(deviceInfo.isOwnerForUi()) {
                    // The new DeviceSettings carries only the notification status; it and the
                    // device are kept in fields for the listener's success branch.
                    mNewDeviceSettings = new DeviceSettings();
                    mCurrentDev = mCurrentDevInfoList.get(position);
                    mNewDeviceSettings.setNotificationStatus(isChecked);
                    showProgress();
                    mOkhttpServiceManager.editNotifyStatus(mCurrentDev.getGid(), mNewDeviceSettings, mOnResponseListener);
                }else {
                    buttonView.setChecked(!isChecked);
                    buttonView.setEnabled(false);
                    Log.d(TAG, "you are not owner");
                }
            }
        });

        lvSettingItem.setAdapter(mAdapter);
    }

    @OnClick(R.id.btn_title_left)
    public void onClickBackBtn() {
        onBackPressed();
    }

    private void initChangeSwitchStatusList(){
        for(DeviceInfo deviceInfo : mCurrentDevInfoList){
            mChangeSwitchStatusList.add(deviceInfo.getDeviceSettings().getNotificationStatus());
        }
    }

    /**
     * A dialog is created and shown only when none exists; dismissProgress nulls the field, so
     * each show and dismiss pair uses a new dialog. It cannot be cancelled, so the user waits for
     * the reply.
     */
    private void showProgress(){
        if(mDialog == null) {
            mDialog = new Dialog(this, R.style.loadingDialogStyle);
            mDialog.setContentView(R.layout.view_loading_dialog);
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
            if(! mDialog.isShowing()) {
                mDialog.show();
            }
        }
    }

    private void dismissProgress() {
        if(mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Shared by the list fetch, the notification edit and each forwarded download result; the
     * branch is picked by comparing status with CallbackState ordinals, and UI work is posted
     * through runOnUiThread.
     */
    private OkhttpServiceManager.OnResponseListener mOnResponseListener = new OkhttpServiceManager.OnResponseListener() {
        @Override
        public void handleAPICallback(int status, final String errorCode, final String exception) {
            // Runs first for every reply, including each forwarded download result.
            dismissProgress();
            if(status == ConstantValue.CallbackState.EDIT_DEV_SUCCESS.ordinal()) {

                //更改伺服器同步
                mCurrentDev.getDeviceSettings().setNotificationStatus(
                        mNewDeviceSettings.getNotificationStatus());

            }else if(status == ConstantValue.CallbackState.GET_DEV_LIST_SUCCESS.ordinal()) {

                // There is new info.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Reset on each list reply so counts from an earlier load do not carry
                        // over.
                        mLoadPictDevInfoList = new ArrayList<>();
                        mLoadPictCount = 0;

                        // Stored devices are matched to shown devices by gid, ignoring case. A
                        // match copies over the notification status, settings and owner flag and
                        // sets ownerForUi, so only matched devices react to taps.
                        ArrayList<DeviceInfo> deviceInfos = Utility.getDeviceInfoList(mContext);

                        for (DeviceInfo deviceInfo : deviceInfos) {
                            for (DeviceInfo currentDeviceInfo : mCurrentDevInfoList) {
                                Log.d(TAG, "1. gid :" + currentDeviceInfo.getGid() + " ; 2. gid : " + deviceInfo.getGid() + "; isOwner: " + deviceInfo.isOwner());
                                if (currentDeviceInfo.getGid().equalsIgnoreCase(deviceInfo.getGid())) {

                                    currentDeviceInfo.getDeviceSettings().setNotificationStatus(deviceInfo.getDeviceSettings().getNotificationStatus());
                                    currentDeviceInfo.setOwnerForUi(true);
                                    currentDeviceInfo.setDeviceSettings(deviceInfo.getDeviceSettings());
                                    currentDeviceInfo.setOwner(deviceInfo.isOwner());
                                    Log.d(TAG, "dev list success pict url : " + currentDeviceInfo.getPictUrl());
                                    Log.d(TAG, "AvatarFileName url : " + currentDeviceInfo.getDeviceSettings().getAvatarFileName());

                                    mLoadPictDevInfoList.add(currentDeviceInfo);
                                    // A final copy lets the inner callback keep this device while
                                    // the loop moves on.
                                    final DeviceInfo pictDeviceInfo = currentDeviceInfo;
                                    mOkhttpServiceManager.downloadPicture(currentDeviceInfo.getDeviceId(), currentDeviceInfo.getDeviceSettings().getAvatarFileName(), new OkhttpServiceManager.OnResponseListener() {
                                        @Override
                                        public void handleAPICallback(int status, String errorCode, String exception) {
                                            // The picture goes to the device it was downloaded for,
                                            // read before another download replaces the shared bean.
                                            if (status == ConstantValue.CallbackState.DOWNLOAD_PICT_SUCCESS.ordinal()) {
                                                String pictUrl = Utility.getPictBean(mContext).getPictUrl();
                                                pictDeviceInfo.setPictUrl(pictUrl);
                                                pictDeviceInfo.setHasPict(true);

                                                Log.d(TAG,"download success pict url :" + pictUrl);

                                                Utility.setPict(mContext, pictDeviceInfo.getDeviceId(), pictUrl);
                                                Utility.setPictName(mContext, pictDeviceInfo.getDeviceId(), pictDeviceInfo.getDeviceSettings().getAvatarFileName());
                                            }
                                            // Forwarding lets the outer listener count this
                                            // download, success or failure.
                                            mOnResponseListener.handleAPICallback(status, errorCode, exception);
                                        }
                                    });
                                    // Stop at the first gid match, so each stored device starts at
                                    // most one download.
                                    break;
                                }
                            }
                        }

                        // With no matches, no download will ever report back, so the list is built
                        // here instead.
                        if(mLoadPictDevInfoList.size() == 0) {
                            initDeviceList();
                        }
                    }
                });
            } else if(status == ConstantValue.CallbackState.DOWNLOAD_PICT_SUCCESS.ordinal()){

                Log.d(TAG, "DOWNLOAD_PICT_SUCCESS");

                // Each finished download adds one, and the UI thread checks the count against the
                // number started.
                mLoadPictCount++;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if(mLoadPictCount == mLoadPictDevInfoList.size()) {
                            initDeviceList();
                        }

                    }
                });
            } else if(status == ConstantValue.CallbackState.DOWNLOAD_PICT_FAILURE.ordinal()){

                Log.d(TAG, "DOWNLOAD_PICT_FAILURE");

                // Failed downloads count too, so a missing avatar does not keep the list from
                // being built.
                mLoadPictCount++;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if(mLoadPictCount == mLoadPictDevInfoList.size()) {
                            initDeviceList();
                        }

                    }
                });
            } else {
                // Any other status shows a warning with the error code, and pressing OK closes the
                // screen.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String msg = String.format(getString(R.string.networkConnectionTimeout), errorCode);

                        // Debug mode adds the network class and the exception text to the message.
                        if (Utility.isIsDebugMode(getApplicationContext())) {
                            msg += "\nNetwork Class : " + Utility.getNetworkClass(getApplicationContext()) + "\n" + exception;
                            Log.d(TAG, "Error Msg : " + msg);
                        }

                        Utility.showAlertDialog(mContext, getResources().getString(R.string.warning), msg, getResources().getString(R.string.ok), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                    }
                });

            }
        }
    };

    /**
     * Returns a copy of list without the devices whose mode does not contain the first filter
     * entry; a first entry of "all" or "pm25", in any case, keeps everything. With filter ["door"]
     * and modes "doorSensor" and "motion", only the first device stays, and this contains check is
     * case-sensitive.
     */
    private ArrayList<DeviceInfo> filterList(ArrayList<DeviceInfo> list){
        ArrayList<DeviceInfo> result = new ArrayList<>();
        // Copying first lets the loop walk the input list while devices are removed from the
        // result.
        result.addAll(list);
        // No mode filter passed in: keep every device
        if (mDeviceModeFilter.isEmpty()) {
            return result;
        }
        String mode;
        for(DeviceInfo deviceInfo : list){
            mode = deviceInfo.getDeviceSettings().getDeviceMode();
            if (mDeviceModeFilter.get(0).equalsIgnoreCase("all")) {
                break;
            } else if(mDeviceModeFilter.get(0).equalsIgnoreCase("pm25")) {
                break;
            } else {
                if (!mode.contains(mDeviceModeFilter.get(0))) {
                    result.remove(deviceInfo);
                }
            }
        }

        return result;

    }
}
