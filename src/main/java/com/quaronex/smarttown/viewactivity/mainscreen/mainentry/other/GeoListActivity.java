/*
 * Lists the user's geofences and lets the user switch notification per entry, open an entry for
 * editing, add a geofence or go to deletion. Each onResume starts a chain of requests that all
 * report to one shared listener. The chain asks for the static geofence list, then user info,
 * then, if the user has a dynamic geofence name, the dynamic geofence list, which is added to the
 * list as one more entry with id "0". Each branch that ends the chain rebuilds the adapter on the
 * UI thread and hides the loading dialog. A switch toggle sends either a user-info edit for the
 * dynamic entry or a static geofence edit, with the dialog shown until the reply arrives.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.mainentry.other;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.quaronex.smarttown.GlobalVariables;
import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.DeviceInfo;
import com.quaronex.smarttown.dataobject.GeofenceBean;
import com.quaronex.smarttown.dataobject.UserBean;
import com.quaronex.smarttown.server.databean.DynamicGeoInfoBean;
import com.quaronex.smarttown.server.databean.DynamicGeoMember;
import com.quaronex.smarttown.server.databean.StaticGeoInfoBean;
import com.quaronex.smarttown.server.databean.UserInfoBean;
import com.quaronex.smarttown.util.ConstantValue;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.adapter.GeofencesItemAdapter;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.geofence.AddGeofenceActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.geofence.DeleteGeofenceActivity;
import com.valtano.OkhttpServiceManager;

import java.util.ArrayList;

public class GeoListActivity extends Activity implements GeofencesItemAdapter.OnAlarmCheckListener,AdapterView.OnItemClickListener {
    private final String TAG = getClass().getSimpleName();
    /**
     * Intent extra key that carries the tapped list position to AddGeofenceActivity in edit mode.
     */
    public static final String EDIT_GEO_POS = "EDIT_GEO_POS";
    @InjectView(R.id.btn_title_left)Button btnLeft;
    @InjectView(R.id.btn_title_right)Button btnRight;
    @InjectView(R.id.lvGeoList)ListView lvGeoList;
    @InjectView(R.id.btnAddGeo) Button btnAddGeo;

    private UserBean mUserBean;
    private UserInfoBean mUserInfoBean;
    /**
     * Rows of the list. Positions from onClickSwitch and onItemClick index into it, so it must
     * match the order of the adapter's data.
     */
    private ArrayList<StaticGeoInfoBean> mStaticGeoInfoBeanArrayList;
    private GeofencesItemAdapter mAdapter;
    private OkhttpServiceManager mOkhttpServiceManager;
    /**
     * Replaced on every refresh and handed to Utility.setGeofenceBean; it records whether a
     * dynamic geofence exists and holds its current info.
     */
    private GeofenceBean mGeofenceBean;
    /**
     * Copy of the toggled static geofence carrying the new enable flag; kept so that the success
     * reply can swap it into the list by geo id.
     */
    private StaticGeoInfoBean mNewStaticGeoInfoBean;
    /**
     * Non-null only between showProgress and dismissProgress, because dismissProgress sets it back
     * to null.
     */
    private Dialog mDialog;
    /**
     * callbackAction is compared with CallbackState ordinals to tell which request answered and
     * whether it succeeded; list updates go through runOnUiThread.
     */
    private OkhttpServiceManager.OnResponseListener mOnResponseListener = new  OkhttpServiceManager.OnResponseListener() {

        public void handleAPICallback(int callbackAction, String errorCode, String errorMsg) {
            if(callbackAction == ConstantValue.CallbackState.GET_STATIC_GEO_LIST_SUCCESS.ordinal()) {
                Log.d(TAG, "GET_STATIC_GEO_LIST_SUCCESS");
                // The list is read from GlobalVariables rather than from the callback; either
                // outcome moves on to getUserInfo, so a failed static list still leads to a list
                // being shown.
                mStaticGeoInfoBeanArrayList = GlobalVariables.getInstance().getStaticGeoInfoListBean().getGeo_list();
                mOkhttpServiceManager.getUserInfo(this);

            } else if(callbackAction == ConstantValue.CallbackState.GET_STATIC_GEO_LIST_FAILURE.ordinal()){
                Log.d(TAG, "GET_STATIC_GEO_LIST_FAILURE");
                // An empty list rather than null, so that the dynamic entry can still be added and
                // the adapter gets a list.
                mStaticGeoInfoBeanArrayList = new ArrayList();
                mOkhttpServiceManager.getUserInfo(this);

            } else if(callbackAction == ConstantValue.CallbackState.GET_USER_INFO_SUCCESS.ordinal()) {
                Log.d(TAG, "GET_USER_INFO_SUCCESS");
                mUserInfoBean = GlobalVariables.getInstance().getUserInfoBean();
                // A null user info or an empty dynamic geo name means there is no dynamic
                // geofence, so the chain stops and only the static entries are shown.
                if(mUserInfoBean != null && !mUserInfoBean.getDynamic_geo_name().equalsIgnoreCase("")) {
                    mOkhttpServiceManager.getDynamicGeoList(this);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateList();
                        }
                    });
                    mGeofenceBean.setHasDynamicGeo(false);
                }

            } else if(callbackAction == ConstantValue.CallbackState.GET_USER_INFO_FAILURE.ordinal()) {
                Log.d(TAG, "GET_USER_INFO_FAILURE");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateList();
                    }
                });

            } else if(callbackAction == ConstantValue.CallbackState.GET_DYNAMIC_GEO_LIST_SUCCESS.ordinal()) {
                Log.d(TAG, "GET_DYNAMIC_GEO_LIST_SUCCESS");
                // For each dynamic member, the user's device with the same gid (ignoring case) is
                // found. The master's device is recorded. A non-empty distance string must be an
                // integer for parseInt: "200" sets the radius to 200 and turns on the member's
                // notify flag, while "" turns the flag off. Members with no matching device stay
                // untouched.
                ArrayList<DeviceInfo> deviceInfos  = mUserBean.getDeviceInfoArrayList();
                DynamicGeoInfoBean dynamicGeoInfoBean = Utility.getDynamicGeoInfoBean(getApplicationContext());
                DeviceInfo masterDev;
                for(DynamicGeoMember dynamicGeoMember: dynamicGeoInfoBean.getDynamic_fencing_list()) {
                    for(DeviceInfo deviceInfo: deviceInfos) {
                        if(deviceInfo.getGid().equalsIgnoreCase(dynamicGeoMember.getDevice_id())) {
                            String distance = dynamicGeoMember.getDistance();
                            if(dynamicGeoMember.getIs_master()) {
                                masterDev = deviceInfo;
                                dynamicGeoInfoBean.setMasterDevInfo(masterDev);
                            }
                            if(!distance.equalsIgnoreCase("")) {
                                dynamicGeoInfoBean.setDistance(Integer.parseInt(distance));
                                dynamicGeoMember.setNotity_status(true);
                            } else {
                                dynamicGeoMember.setNotity_status(false);
                            }
                            Log.d(TAG, "distance : " + distance );
                        }
                    }
                }
                mGeofenceBean.setCurrentDynamicGeoInfoBean(dynamicGeoInfoBean);
                // The dynamic geofence is shown as a StaticGeoInfoBean with id "0", the marker
                // onClickSwitch checks. Its enable flag comes from the status string, where "true"
                // gives true and any other text gives false. Because it is appended, it is always
                // the last row.
                StaticGeoInfoBean dynamicGeoInfoForList = new StaticGeoInfoBean();
                dynamicGeoInfoForList.setGeo_name(mUserInfoBean.getDynamic_geo_name());
                dynamicGeoInfoForList.setGoe_color(mUserInfoBean.getDynamic_geo_color());
                dynamicGeoInfoForList.setGeo_enable(Boolean.parseBoolean(mUserInfoBean.getDynamic_notification_status()));
                dynamicGeoInfoForList.setGeo_id("0");
                mGeofenceBean.setHasDynamicGeo(true);
                mStaticGeoInfoBeanArrayList.add(dynamicGeoInfoForList);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateList();
                    }
                });

            }else if(callbackAction == ConstantValue.CallbackState.GET_DYNAMIC_GEO_LIST_FAILURE.ordinal()) {
                Log.d(TAG, "GET_DYNAMIC_GEO_LIST_FAILURE");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateList();
                    }
                });

            } else if(callbackAction == ConstantValue.CallbackState.EDIT_STATIC_GET_LIST_SUCCESS.ordinal()) {
                Log.d(TAG, "EDIT_STATIC_GET_LIST_SUCCESS");
                dismissProgress();
                // Puts the edited copy in place of the first entry with the same geo id; break
                // stops the loop after that match.
                for(StaticGeoInfoBean bean:mStaticGeoInfoBeanArrayList) {
                    if(bean.getGeo_id().equalsIgnoreCase(mNewStaticGeoInfoBean.getGeo_id())) {
                        mStaticGeoInfoBeanArrayList.set(mStaticGeoInfoBeanArrayList.indexOf(bean), mNewStaticGeoInfoBean);
                        break;
                    }
                }


            } else if(callbackAction == ConstantValue.CallbackState.EDIT_STATIC_GET_LIST_FAILURE.ordinal()) {
                Log.d(TAG, "EDIT_DYNAMIC_GEO_LIST_SUCCESS");
                dismissProgress();
                // The error dialog's OK button closes this activity.
                showErrorDialog(errorCode, errorMsg);

            } else if(callbackAction == ConstantValue.CallbackState.EDIT_DYNAMIC_GEO_LIST_SUCCESS.ordinal()) {
                Log.d(TAG, "EDIT_DYNAMIC_GEO_LIST_SUCCESS");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateList();
                    }
                });

            } else if(callbackAction == ConstantValue.CallbackState.EDIT_USER_INFO_SUCCESS.ordinal()) {
                Log.d(TAG, "EDIT_USER_INFO_SUCCESS");
                dismissProgress();
            } else if(callbackAction == ConstantValue.CallbackState.EDIT_USER_INFO_FAILURE.ordinal()) {
                Log.d(TAG, "EDIT_USER_INFO_FAILURE");
                dismissProgress();
                showErrorDialog(errorCode, errorMsg);
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geo_list);
        // Must follow setContentView so that the views to bind already exist.
        ButterKnife.inject(this);
    }

    private void initActionBar() {
        ((TextView) findViewById(R.id.txt_titlebar)).setText(R.string.geo_title);
        btnLeft.setText(R.string.back);
        btnLeft.setVisibility(View.VISIBLE);
        btnRight.setText(R.string.delete);
        btnRight.setVisibility(View.VISIBLE);
    }


    /**
     * Reloads on every resume, so changes made on the add, edit and delete screens show up on
     * return.
     */
    protected void onResume() {
        super.onResume();
        initActionBar();
        updateGeoInfo();
    }

    private void updateGeoInfo() {
        showProgress();
        // Each refresh starts from a new GeofenceBean, so a dynamic geofence from an earlier load
        // is not carried over.
        mGeofenceBean = new GeofenceBean();
        Utility.setGeofenceBean(this, mGeofenceBean);
        mUserBean = GlobalVariables.getInstance().getUserBean();
        mOkhttpServiceManager = new OkhttpServiceManager(this);
        mOkhttpServiceManager.getStaticGeoList(mOnResponseListener);
        // Hides the add button only when the device list exists and is empty; a null list leaves
        // it as it is.
        if(mUserBean.getDeviceInfoArrayList() != null && mUserBean.getDeviceInfoArrayList().size() <= 0) {
            btnAddGeo.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only called through runOnUiThread from the listener, since it touches views; it builds a new
     * adapter over the current list each time.
     */
    private void updateList() {
        dismissProgress();
        mAdapter = new GeofencesItemAdapter(this, mStaticGeoInfoBeanArrayList, this);
        lvGeoList.setAdapter(mAdapter);
        lvGeoList.setOnItemClickListener(this);
    }

    @OnClick(R.id.btn_title_left)
    public void onClickBackBtn() {
        onBackPressed();
    }

    @OnClick(R.id.btn_title_right)
    public void onClickDeleteBtn() {
        startActivity(new Intent(this, DeleteGeofenceActivity.class));
    }

    @OnClick(R.id.btnAddGeo)
    public void onClickAddGeoBtn() {
        Intent eventIntent = new Intent(this, AddGeofenceActivity.class);
        eventIntent.putExtra("MAP_PAGE_TYPE", "ADD_GEO");
        startActivity(eventIntent);
    }


    @Override
    public void onClickSwitch(int position, boolean isActivated) {
        Log.d(TAG, "onClickSwitch() item: " + mStaticGeoInfoBeanArrayList.get(position).getGeo_name()
                +", isActivated: " + isActivated);
        StaticGeoInfoBean staticGeoInfoBean = mStaticGeoInfoBeanArrayList.get(position);

        // Id "0" marks the dynamic entry. Its status is stored as the string "true" or "false" in
        // the global UserInfoBean, and editUserInfo sends it.
        if(staticGeoInfoBean.getGeo_id().equalsIgnoreCase("0")) {
            UserInfoBean userInfoBean = GlobalVariables.getInstance().getUserInfoBean();
            userInfoBean.setDynamic_notification_status(String.valueOf(isActivated));
            showProgress();
            mOkhttpServiceManager.editUserInfo(userInfoBean, mOnResponseListener);
        } else {
            try {
                // Static entries are edited on a clone, so the list keeps the old value until the
                // EDIT_STATIC success branch swaps the copy in.
                mNewStaticGeoInfoBean =(StaticGeoInfoBean) staticGeoInfoBean.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                mNewStaticGeoInfoBean = new StaticGeoInfoBean();
            }

            mNewStaticGeoInfoBean.setGeo_enable(isActivated);
            showProgress();
            mOkhttpServiceManager.editStaticGeo(mNewStaticGeoInfoBean, mOnResponseListener);
        }


    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.d(TAG, "onItemClick");
            Log.d(TAG, "editGeoPos : " + position + "size : " + mStaticGeoInfoBeanArrayList.size());
            // Opens the map screen in "EDIT_GEO" mode with the tapped position. The dynamic entry,
            // being last, has a position equal to the number of static entries.
            Intent eventIntent = new Intent(this, AddGeofenceActivity.class);
            eventIntent.putExtra("MAP_PAGE_TYPE", "EDIT_GEO");
            eventIntent.putExtra(EDIT_GEO_POS, position);
            startActivity(eventIntent);
    }

    /**
     * Creates and shows a dialog only when none exists, so repeated calls do not stack dialogs.
     * Back and outside taps cannot cancel it, so it stays until dismissProgress.
     */
    private void showProgress() {
        if(mDialog ==null) {
            mDialog = new Dialog(this, R.style.loadingDialogStyle);
            mDialog.setContentView(R.layout.view_loading_dialog);
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
            if(!mDialog.isShowing()) {
                mDialog.show();
            }
        }

    }
    private void dismissProgress() {
        // Resetting mDialog to null lets the next showProgress build a fresh dialog.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Prepares each member of the current dynamic geofence and sends it with editDynamicGeoList.
     * The member whose device id matches the master's gid becomes master, and every other member
     * becomes a slave. Each member gets the shared radius as its distance, except that in "UPDATE"
     * mode members with notify off get "". For example, with radius 200 in "UPDATE", a notified
     * member gets "200" and the others get "". The geofence name is also copied into the global
     * user info.
     */
    private void setDynamicGeo(String setingType) {
        ArrayList<DynamicGeoMember> dynamicGeoMembers = mGeofenceBean.getCurrentDynamicGeoInfoBean().getDynamic_fencing_list();
        String radius = String.valueOf(mGeofenceBean.getCurrentDynamicGeoInfoBean().getDistance());
        for(DynamicGeoMember dynamicGeoMember: dynamicGeoMembers) {
            DeviceInfo materDev = mGeofenceBean.getCurrentDynamicGeoInfoBean().getMasterDevInfo();
            //for master
            if(dynamicGeoMember.getDevice_id().equalsIgnoreCase(materDev.getGid())) {
                dynamicGeoMember.setIs_master(true);
                dynamicGeoMember.setIs_slave(false);
            } else {
                dynamicGeoMember.setIs_master(false);
                dynamicGeoMember.setIs_slave(true);
            }

            if(dynamicGeoMember.isNotity_status()) {
                dynamicGeoMember.setDistance(radius);
            } else if(setingType.equalsIgnoreCase("UPDATE")) {
                dynamicGeoMember.setDistance("");
            } else {
                dynamicGeoMember.setDistance(radius);
            }
            dynamicGeoMember.setOption(setingType);
            Log.d(TAG, "device id : " + dynamicGeoMember.getDevice_id()
                    + "\n option : " + dynamicGeoMember.getOption()
                    + "\n getIs_master: " + dynamicGeoMember.getIs_master()
                    + "\n getIs_slave: " + dynamicGeoMember.getIs_slave()
                    + "\n getDistance: " + dynamicGeoMember.getDistance()
                    + "\n getStatus: " + dynamicGeoMember.isNotity_status()
                    + "\n goe name: " + mGeofenceBean.getCurrentDynamicGeoInfoBean().getDynamic_geo_name()
                    + "\n radius : " + radius);
        }
        UserInfoBean userInfoBean = GlobalVariables.getInstance().getUserInfoBean();
        userInfoBean.setDynamic_geo_name(mGeofenceBean.getCurrentDynamicGeoInfoBean().getDynamic_geo_name());
        mOkhttpServiceManager.editDynamicGeoList(mGeofenceBean.getCurrentDynamicGeoInfoBean(), mOnResponseListener);
    }
    private void showErrorDialog(String errorCode, String errorMsg) {
        // The message is formatted with the error code. Debug mode adds the network class and the
        // raw error text.
        String dialogMsg = String.format(getString(R.string.networkConnectionTimeout),errorCode);
        if(Utility.isIsDebugMode(getApplicationContext())) {
            dialogMsg += "\nNetwork Class : " + Utility.getNetworkClass(getApplicationContext()) + "\n" + errorMsg;
            Log.d(TAG, "Error Msg : " + dialogMsg);
        }
        Utility.showAlertDialog(getApplicationContext(), getApplicationContext().getString(R.string.warning),
                dialogMsg, getApplicationContext().getString(R.string.ok), null, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

}
