/*
 * Shows the stored geofence list with a remove button on each row, and deletes the chosen entry
 * through the network service. A row whose geo id is "0" is handled as the current dynamic
 * geofence: its members are marked for deletion and the dynamic geofence is edited, then the user
 * info is saved, and only after that second success is the row removed. Any other row is deleted
 * as a static geofence and removed after one success. The remove listener and the response
 * listener share mRemoveGosPos, mStaticGeoInfoBeans and the progress dialog, and list changes are
 * posted with runOnUiThread.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.mainentry.geofence;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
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
import com.quaronex.smarttown.dataobject.GeofencesSettings;
import com.quaronex.smarttown.dataobject.UserBean;
import com.quaronex.smarttown.server.databean.DynamicGeoInfoBean;
import com.quaronex.smarttown.server.databean.DynamicGeoMember;
import com.quaronex.smarttown.server.databean.StaticGeoInfoBean;
import com.quaronex.smarttown.server.databean.StaticGeoInfoListBean;
import com.quaronex.smarttown.util.ConstantValue;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.BaseActivity;
import com.quaronex.smarttown.viewactivity.adapter.DeleteGeoAdapter;
import com.valtano.OkhttpServiceManager;

import java.util.ArrayList;

/**
 This class's name is different from the page name . This page actually for show the static geofence list
 */
public class DeleteGeofenceActivity
        extends BaseActivity {
    private final String TAG = getClass().getSimpleName();

    @InjectView(R.id.btn_title_left)
    Button btnTitleLeft;
    @InjectView(R.id.btn_title_right)
    Button btnTitleRight;
    @InjectView(R.id.txt_titlebar)
    TextView txtTitlebar;
    @InjectView(R.id.lvDeleteGeoList)
    ListView lvDeleteGeoList;
    private OkhttpServiceManager mOkhttpServiceManager; //Network Connection

    private Dialog mDialog;

    private UserBean mUserBean;
    private GeofenceBean mGeofenceBean;
    private ArrayList<StaticGeoInfoBean> mStaticGeoInfoBeans;
    private ArrayList<GeofencesSettings> mGeofencesSettingsList;

    private DeleteGeoAdapter mDeleteGeoAdapter;

    /**
     * Position of the row being removed, which the response listener reads when a success callback
     * arrives.
     */
    private int mRemoveGosPos;


    private DeleteGeoAdapter.OnItemBtnClickListener mOnItemBtnClickListener = new DeleteGeoAdapter.OnItemBtnClickListener() {
        @Override
        public void onClickRemove(int position) {
            // The dialog stays up until handleAPICallback calls dismissProgress.
            showProgress();
            StaticGeoInfoBean staticGeoInfoBean = mStaticGeoInfoBeans.get(position);
            if (staticGeoInfoBean.getGeo_id().equalsIgnoreCase("0")) {
                // The dynamic path sends the whole current dynamic geofence taken from the stored
                // GeofenceBean, not the row's own bean.
                DynamicGeoInfoBean newDynamicGeoInfoBean = mGeofenceBean.getCurrentDynamicGeoInfoBean();
                DeviceInfo masterDev = newDynamicGeoInfoBean.getMasterDevInfo();
                // Each member gets option DEL. It is marked master when its device id matches the
                // master device's gid, ignoring case, and slave otherwise; with no master device,
                // every member starts as slave.
                for (DynamicGeoMember dynamicGeoMember : newDynamicGeoInfoBean.getDynamic_fencing_list()) {
                    dynamicGeoMember.setOption("DEL");
                    if (masterDev != null) {
                        if (dynamicGeoMember.getDevice_id().equalsIgnoreCase(masterDev.getGid())) {
                            dynamicGeoMember.setIs_master(true);
                            dynamicGeoMember.setIs_slave(false);
                        } else {
                            dynamicGeoMember.setIs_master(false);
                            dynamicGeoMember.setIs_slave(true);
                        }
                    } else {
                        dynamicGeoMember.setIs_master(false);
                        dynamicGeoMember.setIs_slave(true);
                    }
                    Log.d(TAG, "device id : " + dynamicGeoMember.getDevice_id()
                            + "\n option : " + dynamicGeoMember.getOption()
                            + "\n getIs_master: " + dynamicGeoMember.getIs_master()
                            + "\n getIs_slave: " + dynamicGeoMember.getIs_slave()
                            + "\n getDistance: " + dynamicGeoMember.getDistance()
                            + "\n getStatus: " + dynamicGeoMember.isNotity_status()
                            + "\n goe name: " + newDynamicGeoInfoBean.getDynamic_geo_name()
                            + "\n");
                }
                // With no master device, the first member is promoted to master after the loop so
                // the request still carries one master; this requires the member list to be
                // non-empty.
                if (masterDev == null) {
                    newDynamicGeoInfoBean.getDynamic_fencing_list().get(0).setIs_master(true);
                }
                // Clears the dynamic geofence name on the shared user info now; that same object
                // is sent by editUserInfo once the dynamic edit succeeds.
                GlobalVariables.getInstance().getUserInfoBean().setDynamic_geo_name("");
                mOkhttpServiceManager.editDynamicGeoList(newDynamicGeoInfoBean
                        , mOnResponseListener);
            }
            else {
                mOkhttpServiceManager.deleteStaticGeoList(staticGeoInfoBean, mOnResponseListener);
            }
            // Remembered for the success branches, which remove this position from the adapter.
            mRemoveGosPos = position;
        }
    };


    private OkhttpServiceManager.OnResponseListener mOnResponseListener = new OkhttpServiceManager.OnResponseListener() {
        @Override
        public void handleAPICallback(int state, final String errorMsg, final String exception) {
            // Dismissed for every state, including just before the chained editUserInfo call,
            // which shows the dialog again.
            dismissProgress();
            if (state == ConstantValue.CallbackState.DELETE_STATIC_GEO_LIST_SUCCESS.ordinal()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Renumbers the static rows after the removed one to their index before
                        // removal. For example, removing position 1 from four rows whose later ids
                        // are not "0" sets rows 2 and 3 to ids "2" and "3", and then row 1 is
                        // dropped. Rows with id "0" keep that id.
                        for (int i = mRemoveGosPos + 1; i < mStaticGeoInfoBeans.size(); i++) {
                            if (!mStaticGeoInfoBeans.get(i).getGeo_id().equalsIgnoreCase("0")) {
                                mStaticGeoInfoBeans.get(i).setGeo_id(String.valueOf(i));
                            }
                        }
                        // Row removal goes through the adapter, which was built on
                        // mStaticGeoInfoBeans in initView.
                        mDeleteGeoAdapter.removeItem(mRemoveGosPos);
                        mDeleteGeoAdapter.notifyDataSetChanged();
                    }
                });
            } else if (state == ConstantValue.CallbackState.EDIT_DYNAMIC_GEO_LIST_SUCCESS.ordinal()) {
                Log.d(TAG, "EDIT_DYNAMIC_GEO_LIST_SUCCESS");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Second step of the dynamic path: saves the user info with its cleared
                        // dynamic geofence name, and this same listener then receives
                        // EDIT_USER_INFO_SUCCESS.
                        showProgress();
                        mOkhttpServiceManager.editUserInfo(GlobalVariables.getInstance().getUserInfoBean(), mOnResponseListener);
                    }
                });
            }
            else if (state == ConstantValue.CallbackState.EDIT_USER_INFO_SUCCESS.ordinal()) {
                Log.d(TAG, "EDIT_USER_INFO_SUCCESS");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only here, after both server calls have succeeded, is the dynamic row
                        // removed.
                        mDeleteGeoAdapter.removeItem(mRemoveGosPos);
                        mDeleteGeoAdapter.notifyDataSetChanged();
                    }
                });
            }
            else {
                // Any other state, including a failure of either step, shows a warning whose OK
                // button closes the activity.
                Log.d(TAG, "FAIL");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String dialogMsg = String.format(getString(R.string.networkConnectionTimeout), errorMsg);
                        // In debug mode the message also carries the network class and the
                        // exception text.
                        if (Utility.isIsDebugMode(getApplicationContext())) {
                            dialogMsg += "\nNetwork Class : " + Utility.getNetworkClass(getApplicationContext()) + "\n" + exception;
                            Log.d(TAG, "Error Msg : " + dialogMsg);
                        }
                        Utility.showAlertDialog(DeleteGeofenceActivity.this, getString(R.string.warning), dialogMsg, getString(R.string.ok), null, new DialogInterface.OnClickListener() {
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deletegeo);
        ButterKnife.inject(this);
    }


    /**
     * Reloads data and rebuilds the adapter on every resume, so the list reflects the current
     * global state. updateGeoInfo must run first, because initView passes mStaticGeoInfoBeans to
     * the adapter and removals use mOkhttpServiceManager.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateGeoInfo();
        initView();
    }

    private void initView() {
        mDeleteGeoAdapter = new DeleteGeoAdapter(this,
                mStaticGeoInfoBeans, mOnItemBtnClickListener);
        lvDeleteGeoList.setAdapter(mDeleteGeoAdapter);

        btnTitleLeft.setText(R.string.back);
        btnTitleLeft.setVisibility(View.VISIBLE);

        btnTitleRight.setText(R.string.save);
        // The right title button is hidden, and its click case does nothing.
        btnTitleRight.setVisibility(View.INVISIBLE);

        txtTitlebar.setText(R.string.addGeofenceTitle);
        txtTitlebar.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the user, the geofence data and the static list from the shared global and utility
     * stores, and creates a new service client on each call.
     */
    private void updateGeoInfo() {
        mUserBean = GlobalVariables.getInstance().getUserBean();
        mGeofenceBean = Utility.getGeofenceBean(DeleteGeofenceActivity.this);
        mOkhttpServiceManager = new OkhttpServiceManager(this);
        StaticGeoInfoListBean staticGeoInfoListTemp = GlobalVariables.getInstance().getStaticGeoInfoListBean();
        mStaticGeoInfoBeans = staticGeoInfoListTemp.getGeo_list();
        // A missing list becomes an empty one, so the adapter is never given null.
        if (mStaticGeoInfoBeans == null) {
            mStaticGeoInfoBeans = new ArrayList<>();
        }
    }

    @OnClick({
            R.id.btn_title_left,
             R.id.btn_title_right})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_title_left:
                onBackPressed();
                break;
            case R.id.btn_title_right:
                break;
        }
    }

    /**
     * Builds and shows a non-cancelable loading dialog only when none exists; a second call while
     * a dialog is up does nothing.
     */
    private void showProgress() {
        if (mDialog == null) {
            mDialog = new Dialog(DeleteGeofenceActivity.this, R.style.loadingDialogStyle);
            mDialog.setContentView(R.layout.view_loading_dialog);
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
            if (!mDialog.isShowing()) {
                mDialog.show();
            }
        }
    }

    private void dismissProgress() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            // Clearing the reference lets the next showProgress build a fresh dialog.
            mDialog = null;
        }
    }
}
