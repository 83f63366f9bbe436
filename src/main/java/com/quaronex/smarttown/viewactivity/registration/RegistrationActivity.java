/*
 * Runs the account sign-up screen. Four text fields are checked as the user types and when each
 * loses focus, and the register button is enabled only while all four are filled and the two
 * passwords match. A tap on register checks every rule again in order and requires a township to
 * have been chosen on the township screen. It then posts the name, password and email to a handler
 * on a background HandlerThread, which calls the server through ApiManager and either opens the
 * success screen or shows the server's error code. A global layout listener infers soft keyboard
 * show and hide from changes in the window's visible height.
 */
package com.quaronex.smarttown.viewactivity.registration;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.TownInfoObj;
import com.quaronex.smarttown.server.ApiManager;
import com.quaronex.smarttown.server.ApiMessage;
import com.quaronex.smarttown.server.object.CloudServerJson;
import com.quaronex.smarttown.util.Custom.CustomClickableSpan;
import com.quaronex.smarttown.util.Custom.LinkTouchMovementMethod;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.BaseActivity;

public class RegistrationActivity extends BaseActivity {
    /**
     * The visible window height must change by more than this many pixels between two layouts
     * before the change counts as the keyboard appearing or disappearing, so small resizes are
     * ignored.
     */
    private static final int MIN_KEYBOARD_HEIGHT_PX = 150;
    private static final String TAG = "RegistrationActivity";
    private Context context;
    private ApiManager apiManager;
    private EditText nameEdit, emailEdit, pwdEdit, pwdConfirmEdit;
    private Button registerBtn;
    /**
     * Mirrors whether the register button is currently disabled, so the text watcher calls
     * setEnabled only when the state actually flips.
     */
    private boolean isEmpty = true;
    /**
     * Set by the text watcher whenever password and confirmation are equal and non-empty; read by
     * the register click, the confirmation focus listener and the keyboard-hide callback.
     */
    private boolean isPwdConfirmed = false;
    private boolean isShowKeyboard = false;
    /**
     * Static, so it is shared across instances; onCreate assigns a handler bound to this
     * instance's background looper, and onDestroy clears it only when it still belongs to that
     * looper.
     */
    private static ApiHandler apiHandler;
    private HandlerThread apiThread;
    /**
     * Volatile because the UI thread sets it when a request is posted and the API thread resets it
     * when an attempt fails; while true, further register taps post nothing, so a double tap
     * cannot queue two registrations.
     */
    private volatile boolean isRegistering = false;

    private class Api {
        /**
         * The only message code ApiHandler acts on; any other code falls through its switch and
         * does nothing.
         */
        private static final int REGISTER_ACCOUNT = 0;
    }

    private View.OnClickListener titleLeftImgListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The title-bar back button and the system back key share the same
            // leave-with-confirmation path.
            doDataCleanAlert();
        }
    };

    private View.OnClickListener registerBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Rules run in a fixed order and only the first failure is reported, with focus moved
            // to the offending field (the password-match case moves no focus). A name that passes
            // the character rule but has 2 characters fails here on the 3 to 20 length check.
            if (!Utility.isUserNameValid(nameEdit.getText().toString())) {
                Utility.showAlertDialog(context, "", getResources().getString(R.string.notValidUsername), getString(R.string.ok), null);
                nameEdit.requestFocus();
            } else if (nameEdit.length() < 3 || nameEdit.length() > 20) {
                Utility.showAlertDialog(context, "", getResources().getString(R.string.notValidUsernameLength), getString(R.string.ok), null);
                nameEdit.requestFocus();
            } else if (!Utility.isEmailValid(emailEdit.getText().toString())) {
                Utility.showAlertDialog(context, "", getResources().getString(R.string.notValidEmail), getString(R.string.ok), null);
                emailEdit.requestFocus();
            } else if (!Utility.isPasswordValid(pwdEdit.getText().toString())) {
                Utility.showAlertDialog(context, "", getResources().getString(R.string.notValidPw), getString(R.string.ok), null);
                pwdEdit.requestFocus();
            } else if (pwdEdit.length() < 8 || pwdEdit.length() > 15) {
                Utility.showAlertDialog(context, "", getResources().getString(R.string.notValidPwLength), getString(R.string.ok), null);
                pwdEdit.requestFocus();
            } else if (!isPwdConfirmed) {
                Utility.showAlertDialog(context, "", getResources().getString(R.string.confirmPwNotMatch), getString(R.string.ok), null);
            } else {
                // check township setting
                TownInfoObj townInfoObj = Utility.getTownSetting();
                // Registration needs city, area and town all set; a township object with any of
                // them null is treated the same as no township at all.
                if (townInfoObj == null || townInfoObj.getCity() == null || townInfoObj.getArea() == null || townInfoObj.getTown() == null) {
                    Utility.showAlertDialog(context, "", getResources().getString(R.string.setupTownshipInfo), getString(R.string.ok), null);
                } else if (!isRegistering) {
                    isRegistering = true;
                    // Array order is name, password, email; both ApiHandler and
                    // startSuccessfullyActivity index into it by that order.
                    apiHandler.obtainMessage(Api.REGISTER_ACCOUNT, new String[] {nameEdit.getText().toString(),
                            pwdEdit.getText().toString(), emailEdit.getText().toString()}).sendToTarget();
                }
            }
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The same watcher is attached to all four fields, so this runs on every edit of any
            // of them. Once the two passwords match while a password field has focus, the keyboard
            // is hidden right away.
            if (isATheSameWithB(pwdEdit.getText().toString(), pwdConfirmEdit.getText().toString())) {
                isPwdConfirmed = true;
                if (pwdEdit.isFocused() || pwdConfirmEdit.isFocused()) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(pwdConfirmEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            } else {
                isPwdConfirmed = false;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Recomputes the match only while a password field has focus, then derives the button
            // state. Example: name and email filled, password "abcd1234", confirmation "abcd123"
            // gives no match and a disabled button; typing "4" makes them equal and enables it.
            if (pwdEdit.isFocused() || pwdConfirmEdit.isFocused()) {
                if (isATheSameWithB(pwdEdit.getText().toString(), pwdConfirmEdit.getText().toString())) {
                    isPwdConfirmed = true;
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(pwdConfirmEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } else {
                    isPwdConfirmed = false;
                }
            }

            if (nameEdit.length() != 0 && emailEdit.length() != 0 && pwdEdit.length() != 0
                    && pwdConfirmEdit.length() != 0 && isPwdConfirmed) {
                if (isEmpty) {
                    registerBtn.setEnabled(true);
                    isEmpty = false;
                }
            } else {
                if (!isEmpty) {
                    registerBtn.setEnabled(false);
                    isEmpty = true;
                }
            }
        }
    };

    private View.OnFocusChangeListener nameEditListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            // A false flag means the field just lost focus. Length is tested before the character
            // rule here, the reverse of the order used by the register click.
            if (!b) {
                if (nameEdit.length() < 3 || nameEdit.length() > 20) {
                    Utility.showAlertDialog(context, "", getResources().getString(R.string.notValidUsernameLength), getString(R.string.ok), null);
                } else if (!Utility.isUserNameValid(nameEdit.getText().toString())) {
                    Utility.showAlertDialog(context, "", getResources().getString(R.string.notValidUsername), getString(R.string.ok), null);
                }
            }
        }
    };

    private View.OnFocusChangeListener emailEditListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            if (!b) {
                if (!Utility.isEmailValid(emailEdit.getText().toString())) {
                    Utility.showAlertDialog(context, "", getResources().getString(R.string.notValidEmail), getString(R.string.ok), null);
                }
            }
        }
    };

    private View.OnFocusChangeListener pwdEditListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            // Same pattern as the name field, with a length range of 8 to 15 checked before the
            // character rule.
            if (!b) {
                if (pwdEdit.length() < 8 || pwdEdit.length() > 15) {
                    Utility.showAlertDialog(context, "", getResources().getString(R.string.notValidPwLength), getString(R.string.ok), null);
                } else if (!Utility.isPasswordValid(pwdEdit.getText().toString())) {
                    Utility.showAlertDialog(context, "", getResources().getString(R.string.notValidPw), getString(R.string.ok), null);
                }
            }
        }
    };

    private View.OnFocusChangeListener pwdConfirmEditListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            if (!b) {
                // Relies on the flag as last computed by the text watcher, so no string comparison
                // is done here.
                if (!isPwdConfirmed) {
                    Utility.showAlertDialog(context, "", getResources().getString(R.string.confirmPwNotMatch), getString(R.string.ok), null);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_registration);

        initRegisterView();

        apiManager = new ApiManager(context);
        apiThread = new HandlerThread("apiThread");
        apiThread.start();
        // Binding the handler to the background looper keeps the blocking registerAccount call off
        // the UI thread.
        apiHandler = new ApiHandler(apiThread.getLooper());
        // Clears any township chosen earlier when the screen first opens, so each registration
        // starts without one.
        if (savedInstanceState == null) {
            Utility.setTownSetting(null);
        }
        isShowKeyboard = false;
    }

    @Override
    protected void onDestroy() {
        // The static field may already hold a handler from a newer instance; comparing loopers
        // keeps this instance from clearing that one.
        if (apiHandler != null && apiHandler.getLooper() == apiThread.getLooper()) {
            apiHandler = null;
        }
        // Quitting the looper ends the background thread; messages still queued are not delivered.
        apiThread.quit();
        super.onDestroy();
    }

    private void initRegisterView() {
        TextView title = (TextView) findViewById(R.id.txt_titlebar);
        title.setText(getResources().getString(R.string.createNewAccount));

        Button titleLeftImg = (Button) findViewById(R.id.btn_title_left);
        titleLeftImg.setText(R.string.back);
        titleLeftImg.setVisibility(View.VISIBLE);
        titleLeftImg.setOnClickListener(titleLeftImgListener);

        registerBtn = (Button) findViewById(R.id.btn_title_right);
        registerBtn.setText(R.string.register);
        registerBtn.setVisibility(View.VISIBLE);
        registerBtn.setOnClickListener(registerBtnListener);
        // Starts disabled to match the initial isEmpty value of true.
        registerBtn.setEnabled(false);

        nameEdit = (EditText) findViewById(R.id.edit_userName);
        nameEdit.addTextChangedListener(textWatcher);
        nameEdit.setOnFocusChangeListener(nameEditListener);
        emailEdit = (EditText) findViewById(R.id.edit_mail);
        emailEdit.addTextChangedListener(textWatcher);
        emailEdit.setOnFocusChangeListener(emailEditListener);

        pwdEdit = (EditText) findViewById(R.id.edit_pwd);
        pwdEdit.addTextChangedListener(textWatcher);
        pwdEdit.setOnFocusChangeListener(pwdEditListener);
        pwdConfirmEdit = (EditText) findViewById(R.id.edit_confirm_pwd);
        pwdConfirmEdit.addTextChangedListener(textWatcher);
        pwdConfirmEdit.setOnFocusChangeListener(pwdConfirmEditListener);

        Button btnTownSetting = (Button) findViewById(R.id.btnTownSetting);
        btnTownSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RegistrationActivity.this, EditTownInfoActivity.class);
                startActivity(intent);
            }
        });

        /** the text of txt_register_remind_msg marks parts between tokens;
         * each marked part becomes a clickable span with its own normal and pressed colors */
        TextView registerRemindMsg = (TextView)findViewById(R.id.txt_register_remind_msg);
        // A transparent highlight keeps a tapped span from leaving a colored background behind.
        registerRemindMsg.setHighlightColor(Utility.getColorResId(context, R.color.transparent));
        registerRemindMsg.setMovementMethod(new LinkTouchMovementMethod());

        CharSequence txt = getString(R.string.registerRemindMsg);
        int normalTextColor = Utility.getColorResId(context, R.color.dark_gray);
        int pressedTextColor = Utility.getColorResId(context, R.color.dark_blue);
        int pressedBackgroundColor = Utility.getColorResId(context, R.color.transparent);
        // Each part of the text marked by the given token becomes one clickable span; the "##"
        // span and the "$$" span both open a web page through startWebBrowser.
        txt = Utility.setSpanBetweenTokens(txt, "##", new CustomClickableSpan(normalTextColor,
                                                                              pressedTextColor,
                                                                              pressedBackgroundColor) {
            @Override
            public void onClick(View widget) {
                Log.d(TAG, "terms of service click");
                startWebBrowser("http://www.townportal.example");
            }
        });
        txt = Utility.setSpanBetweenTokens(txt, "$$", new CustomClickableSpan( normalTextColor,
                                                                               pressedTextColor,
                                                                               pressedBackgroundColor) {
            @Override
            public void onClick(View widget) {
                Log.d(TAG, "privacy policy click");
                startWebBrowser("http://www.townportal.example");
            }
        });
        registerRemindMsg.setText(txt);

        //initialize the listener to detect the keyboard's visibility status and trigger the keyboard show/hide callback
        final View decorView = getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Cached visible frame of the window and the last visible height of the decor view
            private final Rect windowVisibleDisplayFrame = new Rect();
            private int lastVisibleDecorViewHeight;


            @Override
            public void onGlobalLayout() {
                // Retrieve the current visible size of the decor view.
                decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);

                int visibleDecorViewHeight = windowVisibleDisplayFrame.height();
                // The first layout only records a baseline height. Example: a height dropping from
                // 1800 to 1000 exceeds 1000 + 150, so the keyboard counts as shown with height
                // equal to the decor view height minus the frame bottom. Going from 1000 back to
                // 1800 counts as hidden, but only after a show was seen; a change of 100 pixels
                // triggers neither.
                if (lastVisibleDecorViewHeight != 0) {
                    if (lastVisibleDecorViewHeight > visibleDecorViewHeight + MIN_KEYBOARD_HEIGHT_PX) {
                        // The visible frame's bottom edge sits at the top of the keyboard, so the
                        // space below it is taken as the keyboard height.
                        int currentKeyboardHeight = decorView.getHeight() - windowVisibleDisplayFrame.bottom;
                        onShowKeyboard(currentKeyboardHeight);
                        isShowKeyboard = true;
                    } else if (lastVisibleDecorViewHeight + MIN_KEYBOARD_HEIGHT_PX < visibleDecorViewHeight && isShowKeyboard) {
                        onHideKeyboard();
                        isShowKeyboard = false;
                    }
                }
                lastVisibleDecorViewHeight = visibleDecorViewHeight;
            }
        });

    }
    private void startWebBrowser(String link) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        startActivity(browserIntent);
    }

    /* do something when the softkeyboard is shown */
    private void onShowKeyboard(int keyboardHeight) {
        Log.d(TAG, "keyboard is shown");

    }

    /* do something when the softkeyboard is hidden */
    private void onHideKeyboard() {

        Log.d(TAG, "keyboard is hidden");
        // Warns about a mismatch only if the confirmation field still has focus when the keyboard
        // closes.
        if (pwdConfirmEdit.hasFocus() && !isPwdConfirmed) {
            Utility.showAlertDialog(context, "", getResources().getString(R.string.confirmPwNotMatch), getString(R.string.ok), null);
        }
    }
    private boolean isATheSameWithB(String str1, String str2) {
        // The first string must be non-empty, so two empty fields never count as matching; equals
        // alone decides the rest.
        return (str1.length() > 0) && (str1.length() == str2.length()) && str1.equals(str2);
    }

    private void startSuccessfullyActivity(String[] form) {
        Intent intent = new Intent(this, SuccessfulActivity.class);
        intent.putExtra("msgType", SuccessfulActivity.MSG_TYPE.REGISTERED_COMPLETELY);
        // Only the name and password are passed on; the email is not included.
        intent.putExtra("registerID", form[0]);
        intent.putExtra("registerPWD", form[1]);

        startActivity(intent);
        // Finishing removes the registration screen, so back from the success screen does not
        // return here.
        finish();
    }

    @Override
    public void onBackPressed() {
        doDataCleanAlert();
    }

    private void doDataCleanAlert() {
        // Only name, email and password count as entered data; text in the confirmation field
        // alone does not prompt.
        if (isEditHasData()) {
            Utility.showAlertDialog(this, "",
                                    getString(R.string.leave_registration_alert),
                                    getString(R.string.ok), getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Only the positive button leaves the screen; the negative button just
                            // dismisses the dialog.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                finish();
                            }
                        }
                    });
        } else {
            finish();
        }
    }

    private boolean isEditHasData() {
        return nameEdit.getText().length() > 0 ||
                emailEdit.getText().length() > 0 ||
                pwdEdit.getText().length() > 0;
    }

    private class ApiHandler extends Handler {
        public ApiHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Connectivity is checked before any request; without a network the flag is reset so
            // the user can tap register again.
            if (!Utility.isInternetAvailable(context)) {
                Utility.showAlertDialog(context, "", getResources().getString(R.string.noNetworkConnectivity),
                        getString(R.string.ok), null);
                isRegistering = false;
            } else {
                switch (msg.what) {
                    case Api.REGISTER_ACCOUNT:
                        String[] form = (String[]) msg.obj;
                        // registerAccount receives password, email, name, taken from array slots
                        // 1, 2 and 0. A non-null result is treated as success.
                        CloudServerJson cloudServerJson = apiManager.registerAccount(form[1], form[2], form[0]);

                        Log.d(TAG, "cloudServerJson:"+cloudServerJson);
                        if (cloudServerJson != null) {
                            // On success isRegistering stays true, which blocks further taps while
                            // the screen finishes.
                            startSuccessfullyActivity(form);
                        } else {
                            //if the registration is not successful, inspect the reason from the message code
                            if (ApiManager.getCode() != null) {
                                // The failure reason comes from a static code kept by ApiManager;
                                // if it is null, no dialog appears and the attempt ends silently.
                                ApiMessage.showDialog(context, ApiManager.getCode(), false);
                            }
                            isRegistering = false;
                        }
                        break;
                }
            }
        }
    }

}
