package com.quaronex.smarttown.viewactivity.registration;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quaronex.smarttown.GlobalVariables;
import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.cache.CacheImpl;
import com.quaronex.smarttown.dataobject.cache.UserBeanManager;
import com.quaronex.smarttown.server.ApiManager;
import com.quaronex.smarttown.server.ApiMessage;
import com.quaronex.smarttown.server.databean.UserInfoBean;
import com.quaronex.smarttown.server.object.CloudServerJson;
import com.quaronex.smarttown.util.ConstantValue;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.BaseActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.MenuActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.userinfo.UserInfoActivity;
import com.crashlytics.android.Crashlytics;
import com.valtano.OkhttpServiceManager;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements DialogInterface.OnClickListener {
    private static final String TAG = "LoginActivity";

    private EditText mId;
    private EditText mPwd;
    private ImageButton mPwdBtn;
    private boolean isShowPwd = false;

    private Button mSignInBtn;

    private Context mContext;

    private ApiManager mApiManager;

    private static final String SERVICE_NAME = "HA";

    private ApiHandler apiHandler;

    private UIHandler uiHandler;

    private HandlerThread mApiThread;

    private static final int USERINFOVALID = 1;
    private static final int BULLETIN_BOARD_UNREAD_SYNC_FINISH = 1000;
    private static final int EVENT_UNREAD_SYNC_FINISH = 1001;
    private static final int LAUNCH_MAIN = 1002;
    private boolean isBBSyncFinish = false;
    private boolean isEventSyncFinish = false;

    private class Api {
        private static final int LOGIN = 1;
        private static final int CHECK_IDENTIFIER = 2;
        private static final int VERIFY_EMAIL = 3;
        private static final int CHECK_SERVICE = 4;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        mContext = this;
        setContentView(R.layout.activity_login);
        showView();

        HandlerThread apiThread = new HandlerThread("apiThread");
        apiThread.start();
        mApiThread = apiThread;
        apiHandler = new ApiHandler(apiThread.getLooper());
        uiHandler = new UIHandler(this);
    }

    @Override
    protected void onDestroy() {
        if (mApiThread != null) {
            mApiThread.quit();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mApiManager = new ApiManager(this);

        String fromAction = getIntent().getStringExtra("FROM_SIGN_OUT");

        if(fromAction != null && fromAction.equalsIgnoreCase("FROM_SIGN_OUT")){
            CacheImpl cacheImpl = new CacheImpl(LoginActivity.this);
            UserBeanManager userBeanManager = new UserBeanManager(LoginActivity.this, cacheImpl);
            userBeanManager.clearCache();
        }

        isBBSyncFinish = false;
        isEventSyncFinish = false;
    }

    /**
     * Init layout
     */
    private void showView() {
        Log.d(TAG, "on showView()");
        mId = (EditText) findViewById(R.id.edit_userName);

        isShowPwd = false;
        mPwd = (EditText) findViewById(R.id.edit_pwd);
        // text | password
        mPwd.setInputType(129);

        mPwdBtn = (ImageButton) findViewById(R.id.btn_show_hide_pwd);
        mPwdBtn.setBackgroundResource(R.drawable.btn_password_n);
        mPwdBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isShowPwd) {
                    mPwd.setInputType(129);
                    mPwd.setSelection(mPwd.getText().length());
                    mPwdBtn.setBackgroundResource(R.drawable.btn_password_n);
                    isShowPwd = false;
                } else {
                    // text | visible password
                    mPwd.setInputType(145);
                    mPwd.setSelection(mPwd.getText().length());
                    mPwdBtn.setBackgroundResource(R.drawable.btn_password_p);
                    isShowPwd = true;
                }
            }
        });

        mSignInBtn = (Button) findViewById(R.id.btn_login);
        mSignInBtn.setOnClickListener(mSignInBtnListener);

        Button mForgotPwdBtn = (Button) findViewById(R.id.btn_forgot_pwd);
        mForgotPwdBtn.setOnClickListener(mForgotPwdBtnListener);

        String userName = Utility.getLoginName(mContext);
        if (userName != null) {
            mId.setText(userName);
            mId.setSelection(mId.getText().length());
            mPwd.setText("");
        }

        TextView createAccountRemindMsg = (TextView) findViewById(R.id.txt_create_account_remind_msg);
        createAccountRemindMsg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, RegistrationActivity.class);
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * Open the Successful page.
     */
    private void startSuccessfullyActivity() {
        Intent intent = new Intent(this, SuccessfulActivity.class);
        intent.putExtra("msgType", SuccessfulActivity.MSG_TYPE.EMAIL_SENT);
        intent.putExtra("mailAddr", mId.getText().toString());
        startActivity(intent);
    }

    /**
     * Handle CloudServerJson for next request.
     */
    private class ApiHandler extends Handler {
        private ApiHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (!Utility.isInternetAvailable(mContext)) {
                String dialogMsg = String.format(getString(R.string.networkConnectionTimeout), "10");
                Utility.showAlertDialog(mContext, "",
                        dialogMsg,
                        getString(R.string.ok),
                        null);
            } else {
                switch (msg.what) {
                    case Api.LOGIN:
                        if (!isFinishing()) {
                            mApiManager.dialogHandler.sendEmptyMessage(0);
                        }

                        mApiManager.digestLogin(mId.getText().toString(), mPwd.getText().toString(), new ApiManager.ApiManagerCallback() {
                            @Override
                            public void handleUICallback(int status) {

                            }

                            @Override
                            public void handleAPICallback(int status, CloudServerJson cloudServerJson) {
                                boolean isHAActivated = false;
                                Log.d(TAG, "cloudServerJson:" + cloudServerJson);
                                if (status == ConstantValue.CallbackState.LOGIN_SUCCESS.ordinal()) {
                                    try {
                                        JSONArray array = ((JSONObject) cloudServerJson.getJsonObj()).getJSONObject("info").getJSONArray("service_list");
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject object = array.getJSONObject(i);
                                            if (object.getString("type").equalsIgnoreCase(SERVICE_NAME)) {
                                                isHAActivated = true;
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    if (!isHAActivated) {
                                        apiHandler.sendEmptyMessage(Api.CHECK_SERVICE);
                                    } else {
                                        Utility.setSecondTime(mContext, true);
                                        Utility.setNotifyAvailable(mContext, true);
                                        try {
                                            Utility.setUserPwd(mContext, mPwd.getText().toString());
                                            Utility.setClientToken(mContext, mApiManager.getToken());
                                            Utility.setLoginName(mContext, mId.getText().toString());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        getUserInfo();
                                    }
                                } else {
                                    mApiManager.dialogHandler.sendEmptyMessage(1);
                                    if (ApiManager.getCode() != null) {
                                        ApiMessage.showDialog(mContext, ApiManager.getCode(), true);
                                    }
                                }
                            }
                        });
                        break;
                    case Api.CHECK_IDENTIFIER:
                        CloudServerJson loginJson = mApiManager.checkIdentifier(mId.getText().toString());

                        boolean isEmailValidation = false;

                        if (loginJson != null) {

                            if (loginJson.getJsonObj() instanceof JSONObject) {
                                JSONObject obj = (JSONObject) loginJson.getJsonObj();
                                if (obj.has("value")) {
                                    try {
                                        isEmailValidation = obj.getJSONObject("value").getBoolean("email_vd");
                                        Log.d(TAG, "Is email validation :" + isEmailValidation);
                                        Utility.setEmailVerified(mContext, isEmailValidation);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }

                            if (mId.getText().toString().contains("@")) {
                                if (isEmailValidation) {
                                    apiHandler.sendEmptyMessage(Api.LOGIN);
                                } else {
                                    Log.d(TAG, "email:" + mId.getText().toString());
                                    Utility.showAlertDialog(LoginActivity.this, getResources().getString(R.string.resend),
                                            getResources().getString(R.string.resendMessageForDialog, mId.getText().toString()),
                                            getResources().getString(R.string.resend),
                                            getResources().getString(R.string.notNow),
                                            LoginActivity.this);
                                }
                            } else {
                                //phone
                                apiHandler.sendEmptyMessage(Api.LOGIN);
                            }
                        } else {
                            if (ApiManager.getCode() != null) {
                                ApiMessage.showDialog(LoginActivity.this, ApiManager.getCode(), true);
                            }
                        }
                        break;
                    case Api.VERIFY_EMAIL:
                        CloudServerJson verifyEmailJson = mApiManager.requestEmailValidation(mId.getText().toString().toLowerCase(Locale.ENGLISH));
                        if (verifyEmailJson != null) {
                            startSuccessfullyActivity();
                        } else {
                            if (ApiManager.getCode() != null) {
                                ApiMessage.showDialog(LoginActivity.this, ApiManager.getCode(), true);
                            }
                        }
                        break;
                    case Api.CHECK_SERVICE:
                        CloudServerJson getServiceJson = mApiManager.getServiceInfo(mApiManager.getToken(), SERVICE_NAME);
                        mApiManager.dialogHandler.sendEmptyMessage(1);
                        if (getServiceJson != null) {
                            Utility.setSecondTime(mContext, true);
                            Utility.setNotifyAvailable(mContext, true);
                            try {
                                Utility.setUserPwd(mContext, mPwd.getText().toString());
                                Utility.setClientToken(mContext, mApiManager.getToken());
                                Utility.setLoginName(mContext, mId.getText().toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            getUserInfo();
                        } else {
                            if (ApiManager.getCode() != null) {
                                ApiMessage.showDialog(LoginActivity.this, ApiManager.getCode(), true);
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Handle the onClick event for SignIn button.
     */
    private View.OnClickListener mSignInBtnListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mId.length() == 0 && mPwd.length() == 0) {
                Utility.showAlertDialog(mContext, getString(R.string.inputAccountInfo),
                        R.string.ok,
                        new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            } else if (mId.length() == 0 || mPwd.length() == 0) {
                Utility.showAlertDialog(mContext, getString(R.string.loginFailed),
                        R.string.ok,
                        new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            } else {
                //check identifier
                apiHandler.sendEmptyMessage(Api.CHECK_IDENTIFIER);
            }
        }
    };

    private View.OnClickListener mForgotPwdBtnListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(mContext, ForgotPasswordActivity.class);
            mContext.startActivity(intent);
        }
    };

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (DialogInterface.BUTTON_POSITIVE == which) {
            apiHandler.sendEmptyMessage(Api.VERIFY_EMAIL);
        } else {
            dialog.dismiss();
        }
    }

    private void getUserInfo() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    OkhttpServiceManager ok = new OkhttpServiceManager(mContext);
                    ok.getUserInfo(new OkhttpServiceManager.OnResponseListener() {
                        @Override
                        public void handleAPICallback(int code, String apiCode, String message) {
                            UserInfoBean userInfoBean = GlobalVariables.getInstance().getUserInfoBean();
                            if (userInfoBean != null && Utility.checkTownShipValid(userInfoBean)) {
                                syncUnReadStatus(GlobalVariables.getInstance().getUserInfoBean());
                                syncEventUnReadStatus();
                            } else {
                                startActivityForResult(new Intent(LoginActivity.this, UserInfoActivity.class), USERINFOVALID);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    private void syncUnReadStatus(UserInfoBean userInfoBean) {
        final String city = userInfoBean.getCity();
        final String area = userInfoBean.getArea();
        final String town = userInfoBean.getTown();

        Thread thread = new Thread() {
            public void run() {
                try {
                    OkhttpServiceManager ok = new OkhttpServiceManager(getApplicationContext());
                    ok.getBulletinBoard(city, area, town, new OkhttpServiceManager.OnResponseListener() {
                        @Override
                        public void handleAPICallback(int status, String code, String message) {
                            uiHandler.sendEmptyMessage(BULLETIN_BOARD_UNREAD_SYNC_FINISH);
                        }
                    });

                } catch (Exception e) {
                    Crashlytics.logException(e);
                }

            }
        };

        thread.start();


    }

    private void syncEventUnReadStatus() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    OkhttpServiceManager ok = new OkhttpServiceManager(mContext);
                    ok.getMsgBoxList(
                            Utility.getUserId(mContext),
                            Utility.getTSforFirstInstall(),
                            String.valueOf(60),
                            new OkhttpServiceManager.OnResponseListener() {
                                @Override
                                public void handleAPICallback(int code, String apiCode, String message) {
                                    uiHandler.sendEmptyMessage(EVENT_UNREAD_SYNC_FINISH);
                                }
                            });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case USERINFOVALID:
                if (data != null) {
                    mApiManager.dialogHandler.sendEmptyMessage(0);
                    UserInfoBean infoBean = (UserInfoBean) data.getSerializableExtra("userinfobean");
                    syncUnReadStatus(infoBean);
                    syncEventUnReadStatus();
                } else {
                    mApiManager.dialogHandler.sendEmptyMessage(1);
                }
                break;
        }
    }

    private static class UIHandler extends Handler {
        private WeakReference<LoginActivity> refActivity;

        public UIHandler(LoginActivity localActivity) {
            refActivity = new WeakReference<LoginActivity>(localActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            LoginActivity localActivity = refActivity.get();
            super.handleMessage(msg);
            switch (msg.what) {
                case BULLETIN_BOARD_UNREAD_SYNC_FINISH:
                    localActivity.isBBSyncFinish = true;
                    localActivity.uiHandler.sendEmptyMessage(LAUNCH_MAIN);
                    break;
                case EVENT_UNREAD_SYNC_FINISH:
                    localActivity.isEventSyncFinish = true;
                    localActivity.uiHandler.sendEmptyMessage(LAUNCH_MAIN);
                    break;
                case LAUNCH_MAIN:
                    localActivity.mApiManager.dialogHandler.sendEmptyMessage(1);
                    if (localActivity.isBBSyncFinish && localActivity.isEventSyncFinish) {
                        localActivity.mApiManager.dialogHandler.sendEmptyMessage(1);
                        Intent intent = new Intent(localActivity, MenuActivity.class);
                        ComponentName cn = intent.getComponent();
                        Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
                        localActivity.startActivity(mainIntent);
                        localActivity.finish();
                    }
                    break;
            }
        }
    }
}
