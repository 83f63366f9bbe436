/*
 * Lets a user request a password reset by email. The submit button is enabled only while the email
 * field is non-empty. A valid address travels as a message to a background HandlerThread, where
 * ApiHandler checks connectivity, lowercases the address and calls the reset API. The outcome
 * returns to the main thread as one of three codes through UIHandler, which either shows an alert
 * and clears isSubmitting or opens the success screen and finishes. The isSubmitting flag, read
 * and written only on the main thread, stops duplicate requests while one is queued or running.
 */
package com.quaronex.smarttown.viewactivity.registration;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.server.ApiManager;
import com.quaronex.smarttown.server.object.CloudServerJson;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class ForgotPasswordActivity extends BaseActivity
        implements DialogInterface.OnClickListener {

    // UI handler
    private UIHandler uiHandler;
    /**
     * Result codes that ApiHandler posts to uiHandler and that UIHandler.handleMessage switches
     * on.
     */
    private static final int NO_ACCOUNT_FOUND = 100;
    private static final int NO_INTERNET = 101;
    private static final int SEND_SUCCESS = 102;

    private static final String FORGOT_PWD = "ForgotPwd";
    private EditText mGivenEmailEdit;
    private Button mSubmitBtn;
    private ApiManager mApiManager;

    private Context mContext;

    private ApiHandler apiHandler;

    // True while a reset request is queued or running.
    private boolean isSubmitting = false;

    /**
     * Remembers the last enabled state applied, so afterTextChanged calls setEnabled only when the
     * field changes between empty and non-empty; starts true to match the button being disabled in
     * initForgotPwdView.
     */
    private boolean isEmpty = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_forgot_password);
        initForgotPwdView();

        mApiManager = new ApiManager(mContext);
        // A dedicated thread keeps the blocking reset call off the main thread; its looper is quit
        // in onDestroy.
        HandlerThread apiThread = new HandlerThread("apiThread");
        apiThread.start();
        apiHandler = new ApiHandler(apiThread.getLooper());

        // Created on the main thread, so the Handler binds to the main looper and handleMessage
        // can touch views.
        uiHandler = new UIHandler(this);

    }

    @Override
    protected void onDestroy() {
        // Quitting the looper ends apiThread and drops any reset message still waiting in its
        // queue.
        apiHandler.getLooper().quit();
        super.onDestroy();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The positive button opens VerifyEmailActivity with the entered address; any other button
        // only dismisses the dialog.
        if (DialogInterface.BUTTON_POSITIVE == which) {
            startVerifyEmailActivity();
        } else {
            dialog.dismiss();
        }
    }

    private View.OnClickListener mTitleLeftImgListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private View.OnClickListener mSubmitBtnListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Request a password reset once the address is valid
            if (!Utility.isEmailValid(mGivenEmailEdit.getText().toString())) {
                Utility.showAlertDialog(mContext, "", getResources()
                        .getString(R.string.notValidEmail),
                        getString(R.string.ok), null);
            } else {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mGivenEmailEdit.getWindowToken(), 0);
                // The keyboard is hidden even on a repeated tap, but the tap is then ignored while
                // an earlier request is pending, so at most one reset message is queued at a time.
                if (isSubmitting) {
                    return;
                }
                isSubmitting = true;
                // The address is read here and passed to the API thread with the message.
                apiHandler.obtainMessage(Api.RESET_PWD,
                        mGivenEmailEdit.getText().toString()).sendToTarget();
            }
        }
    };

    TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Enable the submit button only while an address is entered
            if (mGivenEmailEdit.length() != 0) {
                if (isEmpty == true) {
                    mSubmitBtn.setEnabled(true);
                    isEmpty = false;
                }
            } else {
                if (isEmpty == false) {
                    mSubmitBtn.setEnabled(false);
                    isEmpty = true;
                }
            }
        }
    };

    /**
     * Sets up the title bar, with a back button that finishes the activity, and wires the email
     * field and submit button.
     */
    private void initForgotPwdView() {
        // init the title
        TextView title = (TextView) findViewById(R.id.txt_titlebar);
        title.setText(getResources().getString(R.string.forgotPw));
        Button titleLeftImg = (Button) findViewById(R.id.btn_title_left);
        titleLeftImg.setText(R.string.back);
        titleLeftImg.setVisibility(View.VISIBLE);
        titleLeftImg.setOnClickListener(mTitleLeftImgListener);

        mGivenEmailEdit = (EditText) findViewById(R.id.edit_mail);
        mGivenEmailEdit.addTextChangedListener(mTextWatcher);

        mSubmitBtn = (Button) findViewById(R.id.btn_forgot_submit);
        mSubmitBtn.setOnClickListener(mSubmitBtnListener);
        // Starts disabled because the field is empty; mTextWatcher enables it once text is
        // entered.
        mSubmitBtn.setEnabled(false);
    }

    /**
     * Passes the message type and the entered address to SuccessfulActivity, then finishes so Back
     * does not return to this form.
     */
    private void startSuccessfullyActivity() {
        Intent intent = new Intent(this, SuccessfulActivity.class);
        intent.putExtra("msgType", SuccessfulActivity.MSG_TYPE.PASSWORD_RECOVERY);
        intent.putExtra("mailAddr", mGivenEmailEdit.getText().toString());
        startActivity(intent);
        finish();
    }

    private void setWarningMessage() {
        TextView messageTextView = (TextView) findViewById(
                R.id.txt_forgot_pwd_msg);
        messageTextView
                .setText(getResources().getString(R.string.noAccountFound));
        messageTextView
                .setTextColor(Utility.getColorResId(mContext, R.color.red));
    }

    private void startVerifyEmailActivity() {
        Intent intent = new Intent();
        intent.setClass(this, VerifyEmailActivity.class);
        intent.putExtra("mailAddr", mGivenEmailEdit.getText().toString());
        startActivity(intent);
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a destroyed
     * activity alive; messages are ignored once the activity is gone or finishing.
     */
    private static class UIHandler extends Handler {
        // Weak reference to the forgot-password activity.
        private WeakReference<ForgotPasswordActivity> refActivity;

        public UIHandler(ForgotPasswordActivity activity) {
            refActivity = new WeakReference<ForgotPasswordActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ForgotPasswordActivity activity = refActivity.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            switch (msg.what) {
            // Both failure cases clear isSubmitting so the user can submit again after dismissing
            // the alert.
            case NO_ACCOUNT_FOUND:
                activity.isSubmitting = false;
                Utility.showAlertDialog(activity, null,
                        activity.getString(R.string.noAccountFound),
                        activity.getString(R.string.ok), null);
                break;
            case NO_INTERNET:
                activity.isSubmitting = false;
                Utility.showAlertDialog(activity, null,
                        activity.getString(R.string.noNetworkConnectivity),
                        activity.getString(R.string.ok), null);
                break;
            // isSubmitting stays set here because the activity finishes after starting the success
            // screen.
            case SEND_SUCCESS:
                activity.startSuccessfullyActivity();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Non-static so it can use the activity's mContext, mApiManager and uiHandler; handleMessage
     * runs on apiThread.
     */
    private class ApiHandler extends Handler {
        public ApiHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Connectivity is checked before looking at msg.what, so any message yields
            // NO_INTERNET while offline.
            if (!Utility.isInternetAvailable(mContext)) {
                uiHandler.sendEmptyMessage(NO_INTERNET);
                return;
            }

            switch (msg.what) {
            case Api.RESET_PWD:
                // Lowercasing with Locale.ENGLISH keeps the result independent of the device
                // locale; a non-null response counts as success and null is reported as no account
                // found.
                CloudServerJson cloudServerJson = mApiManager
                        .retestPWD(((String) msg.obj)
                                .toLowerCase(Locale.ENGLISH));
                if (cloudServerJson != null) {
                    uiHandler.sendEmptyMessage(SEND_SUCCESS);
                } else {
                    uiHandler.sendEmptyMessage(NO_ACCOUNT_FOUND);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Message codes for apiHandler; RESET_PWD is the only one.
     */
    private class Api {
        public static final int RESET_PWD = 0;
    }
}
