/*
 * Collects settings for a newly added device and sends them to the server. onCreate reads the
 * intent extras, shapes the form for the device type and starts a background HandlerThread. Next
 * posts message 14 to that thread and shows a progress dialog through ApiManager's dialogHandler
 * with message 0. The handler calls editDeviceInfo with the field text, the user's city, area and
 * town, the coordinates, the mode and the trigger time. A non-null reply opens the success page
 * and a null reply opens the fail page. Both pages hide the dialog with message 1 and finish this
 * screen. For "pir" devices, three buttons choose the mode and a slider sets the trigger hours.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.adddevice.qrcode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.quaronex.smarttown.GlobalVariables;
import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.DeviceTypeConstants;
import com.quaronex.smarttown.server.ApiManager;
import com.quaronex.smarttown.server.databean.UserInfoBean;
import com.quaronex.smarttown.server.object.CloudServerJson;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.BaseActivity;

/**
 * Implements the slider and focus listeners itself, so the trigger-time slider and the field
 * checks on focus loss are all handled in this class.
 */
public class AddDeviceSettingActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener, View.OnFocusChangeListener{
    private final String TAG = getClass().getSimpleName();

    @InjectView(R.id.btn_title_left)
    Button btnLeft;
    @InjectView(R.id.etDeviceName)
    EditText etDeviceName;
    @InjectView(R.id.etName)
    EditText etName;
    @InjectView(R.id.etAddress)
    EditText etAddress;
    @InjectView(R.id.etPhone)
    EditText etPhone;
    @InjectView(R.id.rlActiveTime)
    RelativeLayout rlActiveTime;
    @InjectView(R.id.btnPIRModel1)
    Button btnPIRModel1;
    @InjectView(R.id.btnPIRModel2)
    Button btnPIRModel2;
    @InjectView(R.id.btnPIRModel3)
    Button btnPIRModel3;
    @InjectView(R.id.layoutSeekBar)
    RelativeLayout layoutSeekBar;
    @InjectView(R.id.txt_mode_hint)
    TextView txtModeHint;
    @InjectView(R.id.txt_hours)
    TextView txtHours;

    /**
     * mSaveMode and mPIRTriggerTime are sent as they are. They stay null unless the device-type
     * switch, a mode button or the slider sets them. For "pm2.5", for example, both are sent as
     * null unless one of these sets them.
     */
    private String mDeviceName, mDeviceType, mDeviceId, mLatitude, mLongitude, mSaveMode, mPIRTriggerTime;
    private DeviceTypeConstants.DeviceTypeItem mDeviceTypeItem;
    private ApiManager mApiManager;
    /**
     * Runs on the background thread's looper, so the network call in handleMessage stays off the
     * main thread. onDestroy quits this looper.
     */
    private Handler apiHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_setting);
        ButterKnife.inject(this);
        ((TextView)findViewById(R.id.txt_titlebar)).setText(R.string.addDevice);
        btnLeft.setText(R.string.back);
        btnLeft.setVisibility(View.VISIBLE);
        getBundle();
        initAddDeviceSettingView();
        mApiManager = new ApiManager(this);

        HandlerThread apiThread = new HandlerThread("apiThread");
        apiThread.start();
        apiHandler = new Handler(apiThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                CloudServerJson cloudServerJson;
                switch (msg.what) {
                    // 14 is the only message code handled here, and only onClickNextBtn sends it.
                    case 14:
                        Log.d(TAG, "mLatitude " + mLatitude + " mLongitude " + mLongitude);

                        // UserInfoBean
                        UserInfoBean userInfoBean = GlobalVariables.getInstance().getUserInfoBean();
                        // Empty strings are sent for city, area and town when no user info is
                        // stored.
                        String city = "";
                        String area = "";
                        String town = "";

                        if (userInfoBean != null) {
                            city = userInfoBean.getCity();
                            area = userInfoBean.getArea();
                            town = userInfoBean.getTown();
                        }

                        // The EditText contents are read when the message is handled, not when
                        // Next was tapped.
                        cloudServerJson = mApiManager.editDeviceInfo(mApiManager.getToken(), mDeviceId,
                                etDeviceName.getText().toString(), etName.getText().toString(),
                                etAddress.getText().toString(), etPhone.getText().toString(),
                                false, mPIRTriggerTime, city, area, town, mLatitude, mLongitude,
                                "", mSaveMode);

                        // A null reply counts as failure. The success page is started through
                        // runOnUiThread because this code runs on the background thread.
                        if (cloudServerJson != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startAddSuccessPage();
                                }
                            });

                        } else {
                            startAddFailPage();

                        }
                        break;
                }

                // Returning false tells the Handler the message was not consumed by this callback.
                return false;
            }
        });
    }

    /**
     * Without extras every field listed here stays null. It must run before
     * initAddDeviceSettingView, which reads mDeviceName, mDeviceType and mDeviceTypeItem.
     */
    private void getBundle() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mDeviceType = bundle.getString("DEV_TYPE");
            mDeviceId = bundle.getString("DEV_GID");
            mDeviceName = bundle.getString("deviceName");
            mLatitude = bundle.getString("DEV_LATITUDE");
            mLongitude = bundle.getString("DEV_LONGITUDE");
            mDeviceTypeItem = bundle.getParcelable("DEV_CLASS");
        }
    }

    private void initAddDeviceSettingView() {
        etName.setText(Utility.getUserName(this));
        etName.setOnFocusChangeListener(this);
        etDeviceName.setText(mDeviceName);
        // Puts the cursor after the prefilled device name.
        etDeviceName.setSelection(etDeviceName.getText().length());
        etDeviceName.setOnFocusChangeListener(this);
        etAddress.setOnFocusChangeListener(this);
        etPhone.setOnFocusChangeListener(this);

        // Phone input accepts only digits, parentheses, '-', '#', '+' and space. Reporting
        // TYPE_CLASS_TEXT keeps a text keyboard so those symbols can be typed.
        etPhone.setKeyListener(new NumberKeyListener() {
            @Override
            protected char[] getAcceptedChars() {
                return new char[] { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '(', '-', ')', '#', '+', ' ' };
            }

            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_TEXT;
            }
        });


        switch (mDeviceType) {
            // PIR defaults to care mode with the second button selected. Progress 4 maps to 4 + 2
            // = 6 hours, which matches the "6" stored in mPIRTriggerTime and shown in txtHours.
            case "pir":
                etName.setVisibility(View.GONE);
                etAddress.setVisibility(View.GONE);
                etPhone.setVisibility(View.GONE);
                rlActiveTime.setVisibility(View.VISIBLE);
                mSaveMode = "care";
                btnPIRModel1.setSelected(false);
                btnPIRModel2.setSelected(true);
                btnPIRModel3.setSelected(false);
                txtModeHint.setText(getString(R.string.careModeHint));
                layoutSeekBar.setVisibility(View.VISIBLE);
                SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar_time_setting);
                seekBar.setOnSeekBarChangeListener(this);
                seekBar.setProgress(4);
                // The thumb number is drawn here as well, because setProgress fires no progress
                // callback when the value is already 4.
                setSeekBarValue(seekBar);
                txtHours.setText(String.format(getString(R.string.hours), "6"));
                mPIRTriggerTime = "6";
                break;
            case "tracker":
                // Tracker devices send their type item's id as the mode.
                mSaveMode = mDeviceTypeItem.getTypeId();
                break;
            // pm2.5 and flood devices hide the name and phone fields but keep the address field.
            case "pm2.5":
                etName.setVisibility(View.GONE);
                etPhone.setVisibility(View.GONE);
                break;
            case "flood":
                etName.setVisibility(View.GONE);
                etPhone.setVisibility(View.GONE);
                break;
            default:
                break;
        }

    }

    @OnClick (R.id.btn_title_left)
    public void onClickBackBtn() {
        onBackPressed();
    }

    /**
     * The progress dialog shown by message 0 is hidden with message 1 in startAddSuccessPage or
     * startAddFailPage.
     */
    @OnClick (R.id.btnNext)
    public void onClickNextBtn() {
        // send the device settings to the server
        apiHandler.sendEmptyMessage(14);
        mApiManager.dialogHandler.sendEmptyMessage(0);
    }

    /**
     * Each button sets its mode string, selects itself and deselects the other two, and shows its
     * hint. The slider is shown only for care mode. INVISIBLE keeps its space in the layout, and
     * mPIRTriggerTime is kept whatever the mode.
     */
    @OnClick ({R.id.btnPIRModel1, R.id.btnPIRModel2, R.id.btnPIRModel3})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnPIRModel1:
                mSaveMode = "security";
                btnPIRModel1.setSelected(true);
                btnPIRModel2.setSelected(false);
                btnPIRModel3.setSelected(false);
                txtModeHint.setText(getString(R.string.securityModeHint));
                layoutSeekBar.setVisibility(View.INVISIBLE);
                break;
            case R.id.btnPIRModel2:
                mSaveMode = "care";
                btnPIRModel1.setSelected(false);
                btnPIRModel2.setSelected(true);
                btnPIRModel3.setSelected(false);
                txtModeHint.setText(getString(R.string.careModeHint));
                layoutSeekBar.setVisibility(View.VISIBLE);
                break;
            case R.id.btnPIRModel3:
                mSaveMode = "home";
                btnPIRModel1.setSelected(false);
                btnPIRModel2.setSelected(false);
                btnPIRModel3.setSelected(true);
                txtModeHint.setText(getString(R.string.homeModeHint));
                layoutSeekBar.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Finishing this screen means Back from the success page does not return to the form.
     */
    private void startAddSuccessPage() {
        mApiManager.dialogHandler.sendEmptyMessage(1);

        Intent intent = new Intent(this, AddDeviceSuccessfulActivity.class);
        startActivity(intent);
        finish();
    }

    private void startAddFailPage() {
        mApiManager.dialogHandler.sendEmptyMessage(1);

        // Every null reply is reported to the fail page with noNetwork set to true.
        startActivity(new Intent(this, AddDeviceFailActivity.class)
                .putExtra("noNetwork", true));
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Quitting the looper ends the background thread and drops any pending message 14.
     */
    @Override
    protected void onDestroy() {
        apiHandler.getLooper().quit();
        super.onDestroy();
    }

    /**
     * Draws progress + 2 onto the thumb image, so progress 4 shows "6". The decoded resource is
     * copied to a mutable ARGB_8888 bitmap because Canvas can draw only into a mutable one. Only
     * the original is recycled, because the copy now backs the thumb drawable.
     */
    private void setSeekBarValue(SeekBar seekBar) {
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.btn_slot_n);
        Bitmap bmp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas c = new Canvas(bmp);
        String text = Integer.toString(seekBar.getProgress() + 2);
        Paint p = new Paint();
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setTextSize(36);
        p.setColor(0xffffffff);
        int width = (int) p.measureText(text);
        // ascent is negative, so subtracting half of (descent + ascent) from the half height moves
        // the baseline down until the text is centred vertically.
        int yPos = (int) ((c.getHeight() / 2) - ((p.descent() + p.ascent()) / 2)) ;
        c.drawText(text, (bmp.getWidth() - width) / 2, yPos, p);
        seekBar.setThumb(new BitmapDrawable(getResources(), bmp));
        bitmap.recycle();
    }

    /**
     * Updates the thumb and the hours label on every change. The value sent to the server is
     * stored only when the user releases the slider.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        setSeekBarValue(seekBar);
        txtHours.setText(String.format(getString(R.string.hours), String.valueOf(progress + 2)));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // On release, progress 0 becomes "2" hours.
        mPIRTriggerTime = String.valueOf(seekBar.getProgress() + 2);
    }

    /**
     * Checks each field only when it loses focus and only shows an alert. The text stays as typed.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            // The device name is checked for allowed characters first, then for a length of 2 to
            // 15.
            case R.id.etDeviceName:
                if(!hasFocus) {
                    if(!Utility.isDeviceNameValid(etDeviceName.getText().toString())) {
                        Utility.showAlertDialog(this, null, getString(R.string.notValidDevicename), getString(R.string.ok), null);
                    } else if(etDeviceName.length() < 2 || etDeviceName.length() > 15) {
                        Utility.showAlertDialog(this, null, getString(R.string.notValidDevicenameLength), getString(R.string.ok), null);
                    }
                }
                break;
            // The name is checked in the other order: first a length of 3 to 20, then allowed
            // characters.
            case R.id.etName:
                if(!hasFocus) {
                    if(etName.length() < 3 || etName.length() > 20) {
                        Utility.showAlertDialog(this, null, getResources().getString(R.string.notValidUsernameLength), getString(R.string.ok), null);
                    } else if (!Utility.isUserNameValid(etName.getText().toString())) {
                        Utility.showAlertDialog(this, null, getResources().getString(R.string.notValidUsername), getString(R.string.ok), null);
                    }
                }
                break;

            // An empty address passes. A non-empty address must be at most 50 characters and pass
            // the same character check as the device name.
            case R.id.etAddress:
                if(!hasFocus) {
                    if(etAddress.length() < 0 || etAddress.length() > 50) {
                        Utility.showAlertDialog(this, null, getString(R.string.notValidAddressLength), getString(R.string.ok), null);
                    } else if(etAddress.length() > 0) {
                        if(!Utility.isDeviceNameValid(etAddress.getText().toString())) {
                            Utility.showAlertDialog(this, null, getString(R.string.notValidAddress), getString(R.string.ok), null);
                        }
                    }
                }
                break;
            // The phone number may be at most 20 characters.
            case R.id.etPhone:
                if(!hasFocus) {
                    if(etPhone.length() < 0 || etPhone.length() > 20) {
                        Utility.showAlertDialog(this, null, getString(R.string.notValidPhoneLength), getString(R.string.ok), null);
                    }
                }
                break;
        }
    }
}
