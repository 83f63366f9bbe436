/*
 * Shows a result screen for one of three outcomes named by the "msgType" extra, and for a
 * completed registration turns the OK tap into a login followed by saving the user's location. The
 * tap sends LOGIN to ApiHandler, which runs on the "apiThread" HandlerThread, checks connectivity
 * and calls digestLogin with the registered id and password. A successful login builds a
 * UserInfoBean from the town setting and passes it to addUserLocationInfo, whose success chains to
 * editUserInfo, each on a fresh Thread. Each failed step sends DATA_SAVE_FAIL to ViewHandler and
 * the last step's success sends DATA_SAVE_SUCCESS; ViewHandler then either stores the credentials
 * and token and restarts the task at MenuActivity, or shows a timeout toast, and finishes.
 */
package com.quaronex.smarttown.viewactivity.registration;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.IntentCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quaronex.smarttown.GlobalVariables;
import com.quaronex.smarttown.R;
import com.quaronex.smarttown.server.ApiManager;
import com.quaronex.smarttown.server.databean.UserInfoBean;
import com.quaronex.smarttown.server.object.CloudServerJson;
import com.quaronex.smarttown.util.ConstantValue;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.BaseActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.MenuActivity;
import com.valtano.OkhttpServiceManager;

import java.lang.ref.WeakReference;

public class SuccessfulActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Chooses the texts shown in parseMsgType; only REGISTERED_COMPLETELY makes OK log in, and the
     * other two just finish.
     */
    public enum MSG_TYPE {
        PASSWORD_RECOVERY,
        REGISTERED_COMPLETELY,
        EMAIL_SENT
    }

    private TextView hintTextView, msgTextView;
    private String mailAddress = "";
    private Context mContext;
    private MSG_TYPE msgType;
    /**
     * Static, so onDestroy clears it only when it still belongs to this instance's thread.
     */
    private static ApiHandler apiHandler;
    /**
     * Recreated on every onResume, so the login, the dialog messages and the token read in
     * ViewHandler all use the instance from the latest resume.
     */
    private ApiManager mApiManager;
    private HandlerThread mApiThread;

    /**
     * Credentials from the registration screen, used by digestLogin and saved through Utility
     * after a successful save.
     */
    private String registerId;
    private String registerPwd;

    private SuccessfulActivity.ViewHandler mHandler;

    private static final String TAG = "SuccessfulActivity";
    /**
     * LOGIN goes to ApiHandler on the background thread; the two DATA_SAVE codes go to
     * ViewHandler.
     */
    private static final int LOGIN = 100;
    private static final int DATA_SAVE_SUCCESS = 101;
    private static final int DATA_SAVE_FAIL = 102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_successful);
        mContext = this;
        // The thread must be started before getLooper, which waits until the thread has prepared
        // its looper; LOGIN and its connectivity check and login call are then handled off the
        // main thread.
        mApiThread = new HandlerThread("apiThread");
        mApiThread.start();
        apiHandler = new ApiHandler(mApiThread.getLooper());
        // Built here on the main thread, so results sent from the worker threads are handled on
        // the main looper.
        mHandler = new SuccessfulActivity.ViewHandler(this);
        findViews();
        getData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mApiManager = new ApiManager(mContext);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The looper comparison keeps this instance from clearing a handler that a newer instance
        // has already put in the static field. Quitting stops the background looper and drops any
        // LOGIN still queued.
        if (apiHandler != null && apiHandler.getLooper() == mApiThread.getLooper()) {
            apiHandler = null;
        }
        mApiThread.quit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (msgType.equals(MSG_TYPE.REGISTERED_COMPLETELY)) {
            apiHandler.sendEmptyMessage(LOGIN);
        } else {
            finish();
        }
    }

    private void findViews() {
        hintTextView = (TextView) findViewById(R.id.successful_hint);
        msgTextView = (TextView) findViewById(R.id.successful_msg);
        Button okBtn = (Button) findViewById(R.id.successful_ok);
        okBtn.setOnClickListener(this);
    }

    /**
     * Expects extras with mailAddr, registerID, registerPWD and msgType; msgType is read back as
     * the serialized enum and sets the screen text at once.
     */
    private void getData() {
        if (getIntent() != null) {
            mailAddress = getIntent().getExtras().getString("mailAddr");
            registerId = getIntent().getExtras().getString("registerID");
            registerPwd = getIntent().getExtras().getString("registerPWD");
            msgType = (MSG_TYPE) getIntent().getExtras().get("msgType");
            parseMsgType(msgType);
        }
    }

    private void parseMsgType(MSG_TYPE msgType) {
        Log.d(TAG, "msgType : " + msgType);
        String msg = "";
        switch (msgType) {
            case PASSWORD_RECOVERY:
                // Only the password recovery hint includes the mail address, formatted into the
                // string resource; registration hides the hint line entirely.
                setHintTextView(getResources().getString(R.string.successfulEmailSentTo, mailAddress), View.VISIBLE);
                msg = getResources().getString(R.string.successfulCheckEmailMsg);
                break;
            case REGISTERED_COMPLETELY:
                setHintTextView("", View.GONE);
                msg = getResources().getString(R.string.successfulRegisterMsg);
                break;
            case EMAIL_SENT:
                setHintTextView(getResources().getString(R.string.successfulSentTo), View.VISIBLE);
                msg = getResources().getString(R.string.successfulPleaseFollowMsg);
                break;
            default:
                break;
        }
        // A type matching no case leaves msg empty, which clears the message line.
        msgTextView.setText(msg);
    }
    private void setHintTextView(String hintMsg, int visibility) {
        hintTextView.setText(hintMsg);
        hintTextView.setVisibility(visibility);
    }

    /**
     * Runs on a new thread and sends city, area and town. Only a callback status equal to the
     * ordinal of ADD_USER_LOCATION_INFO_SUCCESS moves on to editUserInfo, so both calls must
     * succeed before the screen leaves; any other status, or an exception while setting up the
     * call, sends DATA_SAVE_FAIL.
     */
    private void addUserLocationInfo(final UserInfoBean userInfoBean) {
        Log.d(TAG, "addUserLocationInfo");
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    OkhttpServiceManager ok = new OkhttpServiceManager(mContext);
                    ok.addUserLocationInfo(userInfoBean.getCity(), userInfoBean.getArea(), userInfoBean.getTown(), new OkhttpServiceManager.OnResponseListener(){
                        @Override
                        public void handleAPICallback(int status, String errorCode, String exception){
                            if (status == ConstantValue.CallbackState.ADD_USER_LOCATION_INFO_SUCCESS.ordinal()) {
                                editUserInfo(userInfoBean);
                            } else {
                                mHandler.sendEmptyMessage(DATA_SAVE_FAIL);
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(DATA_SAVE_FAIL);
                }
            }
        };
        thread.start();
    }

    /**
     * Second step of the save chain. On EDIT_USER_INFO_SUCCESS the bean becomes the global user
     * info before DATA_SAVE_SUCCESS is sent, so it is already stored when ViewHandler opens
     * MenuActivity; failures and setup exceptions send DATA_SAVE_FAIL.
     */
    private void editUserInfo(final UserInfoBean userInfoBean) {
        Log.d(TAG, "editUserInfo");
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    OkhttpServiceManager ok = new OkhttpServiceManager(mContext);
                    ok.editUserInfo(userInfoBean, new OkhttpServiceManager.OnResponseListener(){
                        @Override
                        public void handleAPICallback(int status, String errorCode, String exception){
                            if (status == ConstantValue.CallbackState.EDIT_USER_INFO_SUCCESS.ordinal()) {
                                GlobalVariables.getInstance().setUserInfoBean(userInfoBean);
                                mHandler.sendEmptyMessage(DATA_SAVE_SUCCESS);
                            } else {
                                mHandler.sendEmptyMessage(DATA_SAVE_FAIL);
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(DATA_SAVE_FAIL);
                }
            }
        };
        thread.start();
    }

    /**
     * Handles results on the main looper and holds the activity weakly so that queued results
     * don't keep it alive.
     */
    private static class ViewHandler extends Handler {
        private WeakReference<SuccessfulActivity> refActivity;

        public ViewHandler(SuccessfulActivity activity) {
            this.refActivity = new WeakReference<SuccessfulActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final SuccessfulActivity activity = refActivity.get();
            // Every result closes the progress dialog that ApiHandler opened with message 0.
            activity.mApiManager.dialogHandler.sendEmptyMessage(1);

            switch (msg.what) {

                case DATA_SAVE_SUCCESS:
                    // The intent from makeRestartActivityTask clears the current task and makes
                    // MenuActivity its root, so back from the menu does not return to the
                    // registration screens.
                    Utility.setSecondTime(activity, true);
                    Intent intent = new Intent(activity, MenuActivity.class);
                    ComponentName cn = intent.getComponent();
                    Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
                    activity.startActivity(mainIntent);
                    Utility.setNotifyAvailable(activity, true);
                    // Credential storage has its own try, so a failure there is only printed and
                    // the activity still finishes. The token is whatever the resumed ApiManager
                    // holds after digestLogin.
                    try {
                        Utility.setUserPwd(activity, activity.registerPwd);
                        Utility.setClientToken(activity, activity.mApiManager.getToken());
                        Utility.setLoginName(activity, activity.registerId);
                        Log.d(TAG, "-----> token saved");
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    activity.finish();
                    break;
                case DATA_SAVE_FAIL:
                    // Any failure only closes the screen with a toast; nothing done earlier in the
                    // chain is undone here.
                    Utility.showToast(activity, activity.getString(R.string.networkConnectionTimeout));
                    activity.finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Non-static so it can use the activity's fields and methods directly, while its messages run
     * on mApiThread instead of the main thread.
     */
    private class ApiHandler extends Handler {

        public ApiHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Connectivity is checked for each message. Without it an alert is shown and no LOGIN
            // work happens, so no DATA_SAVE message is sent and the screen stays open.
            if (!Utility.isInternetAvailable(mContext)) {
                Utility.showAlertDialog(mContext, "",
                        getResources().getString(R.string.noNetworkConnectivity), getString(R.string.ok), null);
                return;
            }
            switch (msg.what) {
                case LOGIN:
                    try {
                        // The email-verified flag is reset before logging in; if that throws, it
                        // is only printed and the login still goes ahead.
                        Utility.setEmailVerified(mContext, false);
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                    // Message 0 opens the progress indicator that ViewHandler closes with message
                    // 1, on success or on failure.
                    mApiManager.dialogHandler.sendEmptyMessage(0);
                    mApiManager.digestLogin(registerId, registerPwd, new ApiManager.ApiManagerCallback() {
                        @Override
                        public void handleUICallback(int status) {
                        }

                        @Override
                        public void handleAPICallback(int status, CloudServerJson cloudServerJson) {
                            Log.d(TAG, "cloudServerJson:" + cloudServerJson);
                            // Worked case: on LOGIN_SUCCESS the bean gets the town setting's city,
                            // area and town, and sos becomes the string "false" from
                            // String.valueOf(false). Any other status goes straight to
                            // DATA_SAVE_FAIL.
                            if(status == ConstantValue.CallbackState.LOGIN_SUCCESS.ordinal()) {
                                UserInfoBean userInfoBean = new UserInfoBean();
                                userInfoBean.setCity(Utility.getTownSetting().getCity());
                                userInfoBean.setArea(Utility.getTownSetting().getArea());
                                userInfoBean.setTown(Utility.getTownSetting().getTown());
                                userInfoBean.setSos(String.valueOf(false));
                                Log.d(TAG, "city: " +  Utility.getTownSetting().getCity() +
                                        ", area: " + Utility.getTownSetting().getArea()  +
                                        ", town: " + Utility.getTownSetting().getTown());

                                addUserLocationInfo(userInfoBean);
                            }else {
                                mHandler.sendEmptyMessage(DATA_SAVE_FAIL);
                            }
                        }
                    });

                    break;
                default:
                    break;
            }
        }
    }
}
