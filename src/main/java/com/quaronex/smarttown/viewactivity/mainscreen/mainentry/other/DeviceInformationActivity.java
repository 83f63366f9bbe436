/*
 * Shows one device from the signed-in user's device list, lets the user edit its name, photo,
 * mode, trigger time, address or phone, saves the edits, and deletes or unbinds the device.
 * initView picks the device whose gid matches the "select_device" extra and clones its settings
 * into mNewDeviceSettings, which receives every edit; the device's own settings are replaced only
 * when the server reports a successful edit. Edits made in EditNamePhotoActivity come back through
 * onActivityResult, keyed by request codes 0, 1, 11 and 12. All server calls report to the shared
 * mOnResponseListener, which tells results apart by comparing status with CallbackState ordinals
 * and chains the multi-step unbind flow. That flow stores its intermediate state in mUnbindState,
 * masterMac and mDynamicGeoInfoBean.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.mainentry.other;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.quaronex.smarttown.GlobalVariables;
import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.DeviceInfo;
import com.quaronex.smarttown.dataobject.DeviceSettings;
import com.quaronex.smarttown.dataobject.UserBean;
import com.quaronex.smarttown.server.databean.DynamicGeoInfoBean;
import com.quaronex.smarttown.server.databean.DynamicGeoMember;
import com.quaronex.smarttown.server.databean.UserInfoBean;
import com.quaronex.smarttown.util.CircleTransform2;
import com.quaronex.smarttown.util.ConstantValue;
import com.quaronex.smarttown.util.Utility;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valtano.OkhttpServiceManager;

import java.util.ArrayList;

/**
 * Registers itself as the listener of the trigger-time seek bar. Progress p on that bar stands for
 * p + 2 hours throughout this class.
 */
public class DeviceInformationActivity extends Activity implements SeekBar.OnSeekBarChangeListener {
    private final String TAG = getClass().getSimpleName();
    private Context mContext;

    // ActionBar
    @InjectView(R.id.btn_title_left)
    Button btnLeft;
    @InjectView(R.id.btn_title_right)
    Button btnRight;
    // Content
    @InjectView(R.id.ivIcon)
    ImageView ivIcon;
    @InjectView(R.id.rlAddress)
    RelativeLayout rlAddress;
    @InjectView(R.id.rlPhone)
    RelativeLayout rlPhone;
    @InjectView(R.id.rlActiveTime)
    RelativeLayout rlActiveTime;
    @InjectView(R.id.ivIconseMask)
    ImageView ivIconseMask;
    @InjectView(R.id.btnPIRModel1)
    Button btnModeLeft;
    @InjectView(R.id.btnPIRModel2)
    Button btnModeMid;
    @InjectView(R.id.btnPIRModel3)
    Button btnModeRight;

    @InjectView(R.id.btnDelete)
    Button btnDelete;

    @InjectView(R.id.tvDeviceName)
    TextView tvDeviceName;

    // 3 modes
    @InjectView(R.id.layoutSeekBar)
    RelativeLayout layoutSeekBar;
    @InjectView(R.id.txt_mode_hint)
    TextView txtModeHint;
    @InjectView(R.id.txt_hours)
    TextView txtHours;

    /**
     * Working copy of the device settings that all edits go into. It is sent by the save button
     * and assigned to the device only after EDIT_DEV_SUCCESS, so cancelling leaves the device's
     * settings untouched.
     */
    private DeviceSettings mNewDeviceSettings;

    private OkhttpServiceManager mOkhttpServiceManager;

    /**
     * Progress dialog; it is null whenever no dialog is showing, and showProgress and
     * dismissProgress keep it that way.
     */
    private Dialog mDialog;

    // Data
    private UserBean mUserBean;
    /**
     * Position of the shown device in mUserBean's device list. It is used both to read the device
     * and to remove it from the list once deletion succeeds.
     */
    private int mDevInfoSelectIndex;
    private String mCurrentDevType;
    private String mDevId;
    private String mDevName;
    private String mDevAddress;
    private String mDevPhone;
    /**
     * Trigger time in hours as a decimal string, read only for BLP-001 devices.
     */
    private String mDevSettingTime;

    /**
     * These two are looked up only for BLT-001 devices and stay null otherwise, which is why
     * onActivityResult checks them before updating the text.
     */
    private TextView mAddressText;
    private TextView mPhoneText;
    private DeviceInfo mCurrentDevice;

    // delete state
    private DynamicGeoInfoBean mDynamicGeoInfoBean;

    /**
     * Describes how the device to delete takes part in the dynamic geo list, which decides whether
     * unbindDevice calls the slave or the master unbind and which boolean it passes.
     */
    public enum UnbindState {
        SINGLE_SLAVE,
        NOT_SINGLE_SLAVE,
        DYNAMIC_GEO_MASTER,
        NOT_DYNAMIC_GEO_MASTER
    }
    /**
     * Set by getUnbindStatus and read again when the unbind callback arrives, to decide whether
     * the dynamic geo settings must also be cleared.
     */
    private UnbindState mUnbindState;
    /**
     * MAC of a master device taken from the dynamic geo list, passed when a slave is unbound.
     */
    private String masterMac;
    private boolean isOwner;
    /**
     * Set only by the save button, so that EDIT_DEV_SUCCESS finishes the screen instead of just
     * showing a toast.
     */
    private boolean isSaveButton = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_information);
        // Must come after setContentView so the generated injector finds the ids in the inflated
        // layout.
        ButterKnife.inject(this);

        // initActionBar assigns mContext, which initView and the Glide call depend on, so it must
        // run first.
        initActionBar();

        initView();
    }

    private void initActionBar() {
        mContext = this;

        TextView txtTitlebar = (TextView) findViewById(R.id.txt_titlebar);
        txtTitlebar.setText(R.string.information);

        btnLeft.setText(R.string.cancel);
        btnLeft.setVisibility(View.VISIBLE);

        btnRight.setText(R.string.save);
        btnRight.setVisibility(View.VISIBLE);
        // Save starts disabled and grey; each edit path enables it and turns its text white.
        btnRight.setEnabled(false);
        btnRight.setTextColor(Utility.getColorResId(mContext, R.color.text_gray));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView() {
        mOkhttpServiceManager = new OkhttpServiceManager(this);

        mCurrentDevType = GlobalVariables.getInstance().getCurrentDeviceType();

        // Get bean
        mUserBean = GlobalVariables.getInstance().getUserBean();

        // Seek bar for the trigger time
        SeekBar seekbar = (SeekBar) findViewById(R.id.seekbar_time_setting);
        seekbar.setOnSeekBarChangeListener(this);

        // Only owners get the extra settings reset before removal in onClickDelete.
        isOwner = getIntent().getBooleanExtra("is_owner", false);

        String selectDeviceId =  getIntent().getStringExtra("select_device");
        // The loop keeps the last gid match. If nothing matches, the index stays 0 and the first
        // device in the list is shown.
        for (int i = 0 ; i < mUserBean.getDeviceInfoArrayList().size() ; i++) {
            if (mUserBean.getDeviceInfoArrayList().get(i).getGid().equals(selectDeviceId)) {
                mDevInfoSelectIndex = i;
            }
        }

        // The list must hold at least one device; an empty list makes get throw here.
        mCurrentDevice = mUserBean.getDeviceInfoArrayList().get(mDevInfoSelectIndex);
        try {
            // Edits go into a clone so the cached device's settings stay unchanged until the
            // server confirms the save.
            mNewDeviceSettings = (DeviceSettings) (mCurrentDevice.getDeviceSettings().clone());
        }
        catch (CloneNotSupportedException cloneException) {
            cloneException.printStackTrace();
            // If cloning fails, editing starts from empty settings instead of the device's current
            // ones.
            mNewDeviceSettings = new DeviceSettings();
        }

        if (mCurrentDevice != null) {
            mDevId = mCurrentDevice.getDeviceId();
            mDevName = mCurrentDevice.getDeviceSettings().getDeviceName();

            // Each device type reveals its own rows: BLP-001 shows mode and trigger time, BLT-001
            // shows address and phone, and the other types show neither.
            switch (mCurrentDevType) {
                // mode, trigger time
                case "BLP-001":
                    rlActiveTime.setVisibility(View.VISIBLE);

                    // seek bar time
                    mDevSettingTime = mCurrentDevice.getDeviceSettings().getHomesafetyTriggerTime();

                    // left : security mode
                    // right : home mode
                    // center : care mode
                    String pirMode = mCurrentDevice.getDeviceSettings().getDeviceMode();

                    // An unknown or null mode leaves all three mode buttons unselected and the
                    // hint unchanged.
                    if (pirMode != null) {
                        switch (pirMode) {
                            case "security":
                                btnModeLeft.setSelected(true);
                                btnModeMid.setSelected(false);
                                btnModeRight.setSelected(false);
                                txtModeHint.setText(getString(R.string.securityModeHint));
                                // The time slider only matters in care mode, so it is hidden for
                                // security and home.
                                layoutSeekBar.setVisibility(View.INVISIBLE);
                                break;
                            case "care":
                                btnModeLeft.setSelected(false);
                                btnModeMid.setSelected(true);
                                btnModeRight.setSelected(false);
                                txtModeHint.setText(getString(R.string.careModeHint));
                                layoutSeekBar.setVisibility(View.VISIBLE);
                                break;
                            case "home":
                                btnModeLeft.setSelected(false);
                                btnModeMid.setSelected(false);
                                btnModeRight.setSelected(true);
                                txtModeHint.setText(getString(R.string.homeModeHint));
                                layoutSeekBar.setVisibility(View.INVISIBLE);
                                break;
                            default:
                                break;
                        }
                    }

                    // Maps stored hours to slider progress by subtracting 2. For example, "5"
                    // gives progress 3, and onProgressChanged then shows 5 hours. Values of 2 or
                    // less clamp to progress 0. The string must be a decimal integer for parseInt.
                    if (mDevSettingTime != null && !mDevSettingTime.isEmpty()){
                        if (Integer.parseInt(mDevSettingTime) > 2) {
                            // A nonzero setProgress changes the value, so SeekBar calls
                            // onProgressChanged, which draws the thumb and fills txtHours.
                            seekbar.setProgress(Integer.parseInt(mDevSettingTime) - 2);
                        } else {
                            // setProgress(0) on a bar already at 0 makes no change and fires no
                            // callback, so the thumb label and the "2" hours text are drawn by
                            // hand here.
                            seekbar.setProgress(0);
                            setSeekBarValue(seekbar);
                            txtHours.setText(String.format(getString(R.string.hours), "2"));
                        }
                    } else {
                        seekbar.setProgress(0);
                        setSeekBarValue(seekbar);
                        txtHours.setText(String.format(getString(R.string.hours), "2"));
                    }
                    break;

                // address, phone
                case "BLT-001":
                    rlAddress.setVisibility(View.VISIBLE);
                    rlPhone.setVisibility(View.VISIBLE);

                    mDevAddress = mCurrentDevice.getDeviceSettings().getOwnerAddress();
                    mDevPhone = mCurrentDevice.getDeviceSettings().getOwnerTel();

                    // Address and phone are shown through formatted strings, and onActivityResult
                    // reuses these same views after an edit.
                    mAddressText = (TextView) findViewById(R.id.txt_address);
                    mAddressText.setText(String.format(getString(R.string.deviceEditAddress), mDevAddress));
                    mPhoneText = (TextView) findViewById(R.id.txt_phone);
                    mPhoneText.setText(String.format(getString(R.string.deviceEditPhone), mDevPhone));
                    break;

                case "BLA-001":
                case "BLA-002":
                case "BLW-001":
                default:
                    break;
            }
        }

        // The same dimension is used for both sides, so the loaded picture is resized to a square
        // before the circle transform.
        int width = getResources().getDimensionPixelSize(R.dimen.icon_wh);
        int height = getResources().getDimensionPixelSize(R.dimen.icon_wh);

        // Devices with a picture load it from getPictUrl through Glide; the others use their
        // built-in default image.
        if (mCurrentDevice.isHasPict()) {

            // set mask
            if (mCurrentDevice.getMaskPict() != 0) {
                ivIconseMask.setImageResource(mCurrentDevice.getMaskPict());
                ivIconseMask.setVisibility(View.VISIBLE);
            }

            Glide
                    .with(mContext)
                    .load(mCurrentDevice.getPictUrl())
                    .transform(new CircleTransform2(mContext))
                    .override(width, height)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(ivIcon);
        }
        else {
            ivIcon.setImageResource(mCurrentDevice.getDefaultPict());
        }


        tvDeviceName.setText(mDevName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A null data intent is ignored for every request code, so a cancelled editor changes
        // nothing.
        if (data != null) {
            switch (requestCode) {
                // Request 1 is the name editor. The new name is shown at once but only reaches the
                // device after a save.
                case 1:
                    Log.d(TAG, "dev name :" + data.getStringExtra("editDevName"));
                    mNewDeviceSettings.setDeviceName(data.getStringExtra("editDevName"));
                    tvDeviceName.setText(mNewDeviceSettings.getDeviceName());

                    btnRight.setEnabled(true);
                    btnRight.setTextColor(Utility.getColorResId(mContext, R.color.white));
                    break;
                // Request 0 is the photo editor and matches REQUEST_CAMERA. The new picture name
                // is stored for the device and the picture is downloaded; the result arrives as
                // DOWNLOAD_PICT_SUCCESS.
                case 0:
                    if (resultCode == Activity.RESULT_OK) {
                        String photoName = data.getStringExtra("editDevPhoto");

                        Utility.clearPictName(mContext, mCurrentDevice.getDeviceId());
                        Utility.setPictName(mContext, mCurrentDevice.getDeviceId(), photoName);

                        // download photo
                        mOkhttpServiceManager.downloadPicture(mDevId, photoName, mOnResponseListener);
                    }
                    break;
                // Request 11 returns the address and request 12 below returns the phone; each
                // updates the working copy and, if the row exists, its text.
                case 11:
                    mNewDeviceSettings.setOwnerAddress(data.getStringExtra("editDevAddress"));

                    if (mAddressText != null) {
                        mDevAddress = mNewDeviceSettings.getOwnerAddress();
                        mAddressText.setText(String.format(getString(R.string.deviceEditAddress), mDevAddress));
                    }

                    btnRight.setEnabled(true);
                    btnRight.setTextColor(Utility.getColorResId(mContext, R.color.white));
                    break;

                case 12:
                    mNewDeviceSettings.setOwnerTel(data.getStringExtra("editDevPhone"));

                    if (mPhoneText != null) {
                        mDevPhone = mNewDeviceSettings.getOwnerTel();
                        mPhoneText.setText(String.format(getString(R.string.deviceEditPhone), mDevPhone));
                    }

                    btnRight.setEnabled(true);
                    btnRight.setTextColor(Utility.getColorResId(mContext, R.color.white));
                    break;

                default:
                    break;
            }
        }
    }

    private static final int REQUEST_CAMERA = 0;

    /**
     * Opens the photo editor, asking for camera permission first if it is not granted. On API 23
     * and up, onRequestPermissionsResult opens the editor once the permission is granted; on older
     * versions the editor opens directly.
     */
    @OnClick(R.id.rlIcon)
    public void onClickIcon() {
        Log.d(TAG, "onClickIcon()");

        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            }
            else {
                startActivityForResult(new Intent(this, EditNamePhotoActivity.class)
                        .putExtra("editDevPhoto", "")
                        .putExtra("deviceGid", mDevId), 0);
            }
        }
        else {
            startActivityForResult(new Intent(this, EditNamePhotoActivity.class)
                    .putExtra("editDevPhoto", "")
                    .putExtra("deviceGid", mDevId), 0);
        }
    }

    @OnClick(R.id.tvDeviceName)
    public void onClickDeviceName() {
        Log.d(TAG, "onClickDeviceName()");

        Intent intent = new Intent(this, EditNamePhotoActivity.class)
                .putExtra("editDevName", mDevName)
                .putExtra("deviceGid", mDevId);

        // The current name is passed so the editor can prefill it; the result comes back under
        // request 1.
        startActivityForResult(intent, 1);
    }

    @Optional
    @OnClick(R.id.ivAddressMore)
    public void onClickAddressMore() {
        Log.d(TAG, "onClickAddressMore()");

        Intent intent = new Intent(this, EditNamePhotoActivity.class)
                .putExtra("editDevAddress", mDevAddress)
                .putExtra("deviceGid", mDevId);

        startActivityForResult(intent, 11);
    }

    @Optional
    @OnClick(R.id.ivPhoneMore)
    public void onClickPhoneMore() {
        Log.d(TAG, "onClickPhoneMore()");
        Intent intent = new Intent(this, EditNamePhotoActivity.class)
                .putExtra("editDevPhone", mDevPhone)
                .putExtra("deviceGid", mDevId);

        startActivityForResult(intent, 12);
    }

    @OnClick(R.id.btn_title_left)
    public void onClickCancelBtn() {
        // Closes without saving; the edits held in mNewDeviceSettings are dropped.
        finish();
    }

    @OnClick(R.id.btn_title_right)
    public void onClickSaveBtn() {
        Log.d(TAG, "onClickSaveBtn()");

        // isSaveButton is set before the call so the success callback closes the screen instead of
        // showing a toast.
        showProgress();
        isSaveButton = true;
        mOkhttpServiceManager.editDeviceInfo(mDevId, mNewDeviceSettings, mOnResponseListener);
    }

    @OnClick(R.id.btnDelete)
    public void onClickDelete() {
        // Asks for confirmation before deleting; only the positive button starts removal.
        Utility.showAlertDialog(
                mContext,
                getResources().getString(R.string.warning),
                getResources().getString(R.string.confirmDelete),
                getResources().getString(R.string.ok),
                getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (DialogInterface.BUTTON_POSITIVE == which) {
                            // BLT-001 devices first fetch the dynamic geo list. The callback then
                            // calls unbindDevice, which picks the unbind request from the list.
                            // The other types are removed by MAC right away.
                            if (mCurrentDevice.getType().equalsIgnoreCase("BLT-001")) {
                                mOkhttpServiceManager.getDynamicGeoList(mOnResponseListener);
                            }
                            else {
                                showProgress();

                                if (mCurrentDevice.getType().equalsIgnoreCase("BLA-001")
                                        || mCurrentDevice.getType().equalsIgnoreCase("BLA-002")
                                        || mCurrentDevice.getType().equalsIgnoreCase("BLW-001")) {

                                    // For an owner of BLA-001, BLA-002 or BLW-001, city, area and
                                    // town are blanked on the device's live settings object and
                                    // saved first. removeDevice then runs from that callback
                                    // whatever status it reports.
                                    if (isOwner) {
                                        DeviceSettings deviceSettings =
                                                mCurrentDevice.getDeviceSettings();
                                        deviceSettings.setCity("");
                                        deviceSettings.setArea("");
                                        deviceSettings.setTown("");

                                        mOkhttpServiceManager.editDeviceInfo(mCurrentDevice.getGid(),
                                                deviceSettings, new OkhttpServiceManager.OnResponseListener() {
                                                    @Override
                                                    public void handleAPICallback(int status, String errorCode, String errorMsg) {
                                                        // Posts the removal to the UI thread, so it runs
                                                        // there whichever thread delivered the edit
                                                        // callback.
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                mOkhttpServiceManager.removeDevice(mCurrentDevice.getMac(), mOnResponseListener);
                                                            }
                                                        });
                                                    }
                                                });
                                    }
                                    else {
                                        mOkhttpServiceManager.removeDevice(mCurrentDevice.getMac(), mOnResponseListener);
                                    }
                                }
                                else {
                                    mOkhttpServiceManager.removeDevice(mCurrentDevice.getMac(), mOnResponseListener);
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Shared handler for the three mode buttons. It tells them apart by view id and keeps exactly
     * one selected, matching the mode written into the working copy.
     */
    @OnClick({R.id.btnPIRModel2, R.id.btnPIRModel1, R.id.btnPIRModel3})
    public void onClick(View view) {
        // Save is enabled on any tap, even when the tapped mode is already the current one.
        btnRight.setEnabled(true);
        btnRight.setTextColor(Utility.getColorResId(mContext, R.color.white));

        switch (view.getId()) {
            case R.id.btnPIRModel2:
                mNewDeviceSettings.setDeviceMode("care");

                btnModeLeft.setSelected(false);
                btnModeMid.setSelected(true);
                btnModeRight.setSelected(false);
                txtModeHint.setText(getString(R.string.careModeHint));
                // Only care mode shows the trigger-time slider; security and home hide it.
                layoutSeekBar.setVisibility(View.VISIBLE);
                break;
            case R.id.btnPIRModel1:
                mNewDeviceSettings.setDeviceMode("security");

                btnModeLeft.setSelected(true);
                btnModeMid.setSelected(false);
                btnModeRight.setSelected(false);
                txtModeHint.setText(getString(R.string.securityModeHint));
                layoutSeekBar.setVisibility(View.INVISIBLE);
                break;
            case R.id.btnPIRModel3:
                mNewDeviceSettings.setDeviceMode("home");

                btnModeLeft.setSelected(false);
                btnModeMid.setSelected(false);
                btnModeRight.setSelected(true);
                txtModeHint.setText(getString(R.string.homeModeHint));
                layoutSeekBar.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * A dialog is created and shown only when none exists, so repeated calls while one is visible
     * do nothing.
     */
    private void showProgress() {
        if (mDialog == null) {
            mDialog = new Dialog(this, R.style.loadingDialogStyle);
            mDialog.setContentView(R.layout.view_loading_dialog);
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
            if (!mDialog.isShowing())
                mDialog.show();
        }
    }

    private void dismissProgress() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            // Clearing the reference lets the next showProgress build a new dialog.
            mDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves like Cancel and discards unsaved edits.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The editor opens only for the camera request with a granted first result; a denial or an
        // empty result array leaves the screen unchanged.
        if(requestCode == REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(new Intent(this, EditNamePhotoActivity.class)
                    .putExtra("editDevPhoto", "")
                    .putExtra("deviceGid", mDevId), 0);
        }
    }

    /**
     * Single callback for every server request on this screen. It matches status against
     * CallbackState ordinals and sends UI work through runOnUiThread.
     */
    private OkhttpServiceManager.OnResponseListener mOnResponseListener = new OkhttpServiceManager.OnResponseListener() {

        @Override
        public void handleAPICallback(final int status, final String errorCode, final String errorMsg) {
            if (status == ConstantValue.CallbackState.EDIT_DEV_SUCCESS.ordinal()) {
                dismissProgress();

                // The working copy becomes the device's settings only here, once the server
                // confirms the edit.
                mCurrentDevice.setDeviceSettings(mNewDeviceSettings);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Update UI
                        tvDeviceName.setText(mNewDeviceSettings.getDeviceName());

                        // After a save-button request the screen closes; other successful edits
                        // just show a toast.
                        if (!isSaveButton)
                            Utility.showToast(getApplicationContext(), getApplicationContext().getString(R.string.dataSaveSuccess));
                        else
                            finish();
                    }
                });
            }
            else if (status == ConstantValue.CallbackState.DOWNLOAD_PICT_SUCCESS.ordinal()) {
                Log.d(TAG, "DOWNLOAD_PICT_SUCCESS");

                dismissProgress();

                // The downloaded picture's path comes from the stored picture bean. It is written
                // to the device and to per-device storage, replacing any older entry.
                String picPath = Utility.getPictBean(getApplicationContext()).getPictUrl();

                mCurrentDevice.setPictUrl(picPath);
                mCurrentDevice.setHasPict(true);

                Utility.clearPict(mContext, mCurrentDevice.getDeviceId());
                Utility.setPict(mContext, mCurrentDevice.getDeviceId(), picPath);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The picture is loaded at the info_cell_period_time_width size, which
                        // differs from the icon_wh size used in initView.
                        int width = getResources().getDimensionPixelSize(R.dimen.info_cell_period_time_width);
                        int height = getResources().getDimensionPixelSize(R.dimen.info_cell_period_time_width);

                        Glide
                                .with(DeviceInformationActivity.this.getApplicationContext())
                                .load(mCurrentDevice.getPictUrl())
                                .transform(new CircleTransform2(getApplicationContext()))
                                .override(width, height)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(ivIcon);
                    }
                });
            }
            else if (status == ConstantValue.CallbackState.UNBIND_DEV_SUCCESS.ordinal()) {
                dismissProgress();

                // Removes the deleted device from the shared list by the index chosen in initView,
                // so other screens using that list no longer show it.
                ArrayList<DeviceInfo> deviceInfoBeans = mUserBean.getDeviceInfoArrayList();
                deviceInfoBeans.remove(mDevInfoSelectIndex);

                finish();
            }
            else if (status == ConstantValue.CallbackState.GET_DYNAMIC_GEO_LIST_SUCCESS.ordinal()) {
                // With the geo list loaded, the unbind request can be chosen.
                unbindDevice();
            }
            else if (status == ConstantValue.CallbackState.UNBIND_SLAVE_SUCCESS.ordinal() ||
                    status == ConstantValue.CallbackState.UNBIND_WHOLE_MASTER_SUCCESS.ordinal()) {
                // A single slave or a dynamic geo master also needs its dynamic geo settings
                // cleared. If the user info is not loaded yet, it is fetched first and cleared
                // when GET_USER_INFO_SUCCESS arrives.
                if (mUnbindState == UnbindState.SINGLE_SLAVE || mUnbindState == UnbindState.DYNAMIC_GEO_MASTER) {
                    if (GlobalVariables.getInstance().getUserInfoBean() == null) {
                        mOkhttpServiceManager.getUserInfo(mOnResponseListener);
                    }
                    else {
                        clearDynamicGeoSetting();

                        finish();
                    }
                }
                else {
                    // Other unbind states only drop the device locally and close.
                    dismissProgress();

                    ArrayList<DeviceInfo> deviceInfoBeans = mUserBean.getDeviceInfoArrayList();
                    deviceInfoBeans.remove(mDevInfoSelectIndex);

                    finish();
                }
            }
            else if (status == ConstantValue.CallbackState.GET_USER_INFO_SUCCESS.ordinal()) {
                clearDynamicGeoSetting();

                finish();
            }
            else {
                // Any status not matched above counts as a failure. The user sees the error code,
                // and closing the alert closes the screen.
                dismissProgress();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String errorMsgs = String.format(getString(R.string.networkConnectionTimeout), errorCode);

                        // In debug mode the alert and the log also carry the network class and the
                        // raw error message.
                        if (Utility.isIsDebugMode(getApplicationContext())) {
                            errorMsgs += "\nNetwork Class : " + Utility.getNetworkClass(getApplicationContext()) + "\n" + errorMsg;
                            Log.d(TAG, "Error Msg : " + errorMsgs);
                        }

                        Utility.showAlertDialog(mContext,
                                getResources().getString(R.string.warning),
                                errorMsgs,
                                getResources().getString(R.string.ok),
                                null,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }
                        );
                    }
                });
            }
        }
    };

    /**
     * Reads the stored dynamic geo bean and classifies device id. Example: a list with master A
     * and slaves B and C gives NOT_SINGLE_SLAVE for B, DYNAMIC_GEO_MASTER for A, and
     * NOT_DYNAMIC_GEO_MASTER for any other id. It also sets masterMac as a side effect.
     */
    private UnbindState getUnbindStatus(String id) {
        UnbindState unbindState;

        mDynamicGeoInfoBean = Utility.getDynamicGeoInfoBean(mContext);
        // With no stored bean the result is NOT_DYNAMIC_GEO_MASTER, but this branch does not
        // assign mUnbindState.
        if (mDynamicGeoInfoBean == null) {
            Log.d(TAG, "dynamicGeoInfoBean is null");

            unbindState = UnbindState.NOT_DYNAMIC_GEO_MASTER;
        }
        else {
            ArrayList<DynamicGeoMember> dynamicFencingLists = mDynamicGeoInfoBean.getDynamic_fencing_list();
            boolean isSlave = false;
            boolean isMaster = false;

            int slaveAmount = 0;
            // Each entry is checked against id and also counted, since the slave count covers the
            // whole list and not just entries for this device.
            for (int i = 0 ; i < dynamicFencingLists.size() ; i++) {
                Log.d(TAG, i + " : slave?" + dynamicFencingLists.get(i).getIs_slave() + " ; master?" + dynamicFencingLists.get(i).getIs_master());

                if (dynamicFencingLists.get(i).getDevice_id().equalsIgnoreCase(id)) {
                    if (dynamicFencingLists.get(i).getIs_slave()) {
                        isSlave = true;
                    }
                    if (dynamicFencingLists.get(i).getIs_master()) {
                        isMaster = true;
                    }
                }

                if (dynamicFencingLists.get(i).getIs_slave()) {
                    slaveAmount++;
                }

                // Every master entry is looked up, so when several exist masterMac ends up holding
                // the last one found among the user's devices.
                if (dynamicFencingLists.get(i).getIs_master()) {
                    queryMasterMac(dynamicFencingLists.get(i).getDevice_id());
                }
            }

            Log.d(TAG, "slaveAmount : " + slaveAmount);
            if (isSlave) {
                // Being the only slave in the list gives SINGLE_SLAVE, which later also clears the
                // dynamic geo settings.
                if (slaveAmount > 1) {
                    unbindState = UnbindState.NOT_SINGLE_SLAVE;
                    mUnbindState = unbindState;
                }
                else {
                    unbindState = UnbindState.SINGLE_SLAVE;
                    mUnbindState = unbindState;
                }
            }
            else if (isMaster) {
                unbindState = UnbindState.DYNAMIC_GEO_MASTER;
                mUnbindState = unbindState;
            }
            else {
                unbindState = UnbindState.NOT_DYNAMIC_GEO_MASTER;
                mUnbindState = unbindState;
            }
        }

        return unbindState;
    }

    /**
     * Sets masterMac to the MAC of the user's device whose gid matches deviceId. It is left
     * unchanged when none matches.
     */
    private void queryMasterMac(String deviceId) {
        ArrayList<DeviceInfo> deviceInfoBean = mUserBean.getDeviceInfoArrayList();
        for (int j = 0 ; j < deviceInfoBean.size() ; j++) {
            if (deviceInfoBean.get(j).getGid().equalsIgnoreCase(deviceId)) {
                masterMac = deviceInfoBean.get(j).getMac();
            }
        }
    }

    /**
     * getUnbindStatus must run first because it fills masterMac, which the slave calls use. The
     * boolean passed is true for a lone slave or a geo master, and false otherwise.
     */
    private void unbindDevice() {
        switch (getUnbindStatus(mDevId)) {
            case SINGLE_SLAVE:
                Log.d(TAG, "SINGLE_SLAVE");

                mOkhttpServiceManager.unbindSlaveDevice(mCurrentDevice.getMac(), masterMac, true, mOnResponseListener);
                break;
            case NOT_SINGLE_SLAVE:
                Log.d(TAG, "NOT_SINGLE_SLAVE");

                mOkhttpServiceManager.unbindSlaveDevice(mCurrentDevice.getMac(), masterMac, false, mOnResponseListener);
                break;
            case DYNAMIC_GEO_MASTER:
                Log.d(TAG, "DYNAMIC_GEO_MASTER");

                mOkhttpServiceManager.unbindMasterDevice(mCurrentDevice.getMac(), true, mOnResponseListener);
                break;
            case NOT_DYNAMIC_GEO_MASTER:
                Log.d(TAG, "NOT_DYNAMIC_GEO_MASTER");

                mOkhttpServiceManager.unbindMasterDevice(mCurrentDevice.getMac(), false, mOnResponseListener);
                break;
            default:
                break;
        }

        Log.d(TAG, "unbind MAC : " + mCurrentDevice.getMac() + "; master MAC: " + masterMac);
    }

    /**
     * Blanks the dynamic geo colour and name and turns notifications off, both in the global user
     * info (sent to the server) and in the locally stored geo bean. It then removes the device
     * from the list. It expects the user info and mDynamicGeoInfoBean to be non-null.
     */
    private void clearDynamicGeoSetting() {
        UserInfoBean userInfoBean = GlobalVariables.getInstance().getUserInfoBean();
        userInfoBean.setDynamic_geo_color("");
        userInfoBean.setDynamic_geo_name("");
        userInfoBean.setDynamic_notification_status("false");

        GlobalVariables.getInstance().setUserInfoBean(userInfoBean);

        // The editUserInfo result also goes to mOnResponseListener; the callers call finish right
        // after this method returns.
        mOkhttpServiceManager.editUserInfo(userInfoBean, mOnResponseListener);

        mDynamicGeoInfoBean.setDynamic_geo_color("");
        mDynamicGeoInfoBean.setDynamic_geo_name("");
        mDynamicGeoInfoBean.setDynamic_notification_status(false);
        Utility.setDynamicGeoInfoBean(mContext, mDynamicGeoInfoBean);

        dismissProgress();

        ArrayList<DeviceInfo> deviceInfoBeans = mUserBean.getDeviceInfoArrayList();
        deviceInfoBeans.remove(mDevInfoSelectIndex);
    }

    // Draws the current value onto the seek bar thumb
    private void setSeekBarValue(SeekBar seekBar) {
        // Draws the current hour count onto a mutable copy of the thumb bitmap and installs it as
        // the new thumb.
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.btn_slot_n);
        Bitmap bmp = thumb.copy(Bitmap.Config.ARGB_8888, true);
        Canvas c = new Canvas(bmp);
        // The label is progress + 2, so progress 0 shows "2".
        String s = Integer.toString(seekBar.getProgress() + 2);
        Paint p = new Paint();
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setTextSize(36);
        p.setColor(Color.WHITE);
        int bounds = (int) p.measureText(s);
        // Text is vertically centred: ascent is negative, so with a 60 px canvas, ascent -34 and
        // descent 9 the baseline is 30 - (-25 / 2) = 42 after the int cast.
        int height = (int) (c.getHeight() / 2 - ((p.descent() + p.ascent()) / 2));

        c.drawText(s, (bmp.getWidth() - bounds) / 2, height, p);
        seekBar.setThumb(new BitmapDrawable(getResources(), bmp));

        // Only the decoded source is recycled; the copy stays in use by the new thumb drawable.
        thumb.recycle();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Fires for user drags and for programmatic setProgress changes, keeping the thumb label
        // and the hours text in step.
        setSeekBarValue(seekBar);

        txtHours.setText(String.format(getString(R.string.hours), String.valueOf(progress + 2)));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Touching the slider counts as an edit and enables save even before the value changes.
        btnRight.setEnabled(true);
        btnRight.setTextColor(Utility.getColorResId(mContext, R.color.white));
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekbar) {
        // The value is written to the working copy only when the drag ends, as hours: for example,
        // progress 4 is stored as "6".
        mNewDeviceSettings.setHomesafetyTriggerTime(String.valueOf(seekbar.getProgress() + 2));
    }

}
