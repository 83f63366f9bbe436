/*
 * Drives a device firmware upgrade over a Bluetooth GATT link as a series of screens. It confirms
 * the power adapter is plugged in, downloads the firmware file over HTTP, sends the file's info
 * command and pieces to the device, then waits for the device to flash itself and report the
 * result. Device replies arrive through the GattUpdateReceiver callback set up in getBundle, which
 * matches each reply to the command it answers and posts outcome messages to UIHandler on the main
 * thread. Piece writes run on BleHandler's thread, and the final version report to the server runs
 * on a separate API thread. Fields such as viewStateInt, progressCount, startMCUflash and
 * otaFilePath carry state between these threads and screens, and removeCallback clears pending
 * work before the activity quits.
 */
package com.pelroren.mainactivity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.server.ApiManager;
import com.quaronex.smarttown.util.UIFunction;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.BaseActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.adddevice.bt.service.GattUpdateReceiver;
import com.quaronex.smarttown.viewactivity.ota.Common;
import com.quaronex.smarttown.viewactivity.ota.HttpDownload;
import com.quaronex.smarttown.viewactivity.ota.OtaHandler;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on the confirm button and on the title bar's left button; what a click does
 * depends on viewStateInt and isUpgradeSucceeded.
 */
public class FwUpgradeActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = FwUpgradeActivity.class.getSimpleName();
    /**
     * Message codes: 0 to 3 and 6 to 8 are handled by UIHandler, while 4 and 5 are handled by
     * BleHandler. The server report uses code 0x10 on the API thread instead.
     */
    private static final int DOWNLOAD_FW_FAIL = 0;
    private static final int FW_UPGRADE_TIMEOUT = 1;
    private static final int FW_UPGRADE_FAIL = 2;
    private static final int FW_UPGRADE_SUCCESS = 3;
    private static final int PLUGIN_FAIL = 7;
    private static final int PLUGIN_SUCCESS = 8;
    private static final int SEND_FW_PIECE = 4;
    private static final int RESEND_FW_PIECE = 5;
    private static final int SET_PROGRESS = 6;

    /**
     * Polling interval in milliseconds for upgradeTimeoutRunnable, so a timeout is noticed at most
     * about half a second late.
     */
    private static final long DELAY_MILLIS = 500;

    private TextView titleTxt;
    private Button titleLeftImg;

    private ImageView avatarImg;
    private RelativeLayout loadingImgLayout;
    private TextView upgradeMsgTxt;
    private TextView warningMsgTxt;
    private ProgressBar mProgressBar;
    private Button confirmBtn;
    private LinearLayout progressBarLayout;
    private AnimationDrawable frameAnimation;

    /**
     * The last screen state set by showView. UPGRADE_SUCCEEDED does not update it, so after
     * success it still holds UPGRADING.
     */
    private int viewStateInt;

    /**
     * Screen states passed to showView; their values 100 to 105 don't overlap the message codes
     * above.
     */
    private class FWViewState {
        private static final int PLUG_ADAPTER = 100;
        private static final int DOWNLOADING_FILE = 101;
        private static final int TRANSFERRING_FILE = 102;
        private static final int UPGRADING = 103;
        private static final int UPGRADE_FAILED = 104;
        private static final int UPGRADE_SUCCEEDED = 105;
    }

    private ApiManager apiManager;
    private Context mContext;
    private UIHandler uiHandler;
    private Handler apiHandler;
    private BleHandler bleHandler;

    private String fwUrlStr;
    private String fwVersionStr;
    private String newFwVersionStr;    // fw version reported by the tracker after the upgrade
    private String deviceId;
    /**
     * The info command text built by OtaHandler. A reply whose command equals it is handled as a
     * transfer or flash reply, and BleHandler sends it together with each piece's bytes.
     */
    private String sendFwInfoStr;
    /**
     * Path of the downloaded firmware file, written on the download thread. It stays null until a
     * download succeeds, which the retry branch in onClick checks.
     */
    private String otaFilePath;
    private OtaHandler mOtaHandler;

    private File otaFwDir;

    /**
     * Accumulated progress percentage kept as a double so fractional steps such as 0.52 per piece
     * add up; the progress bar shows its integer part.
     */
    private double progressCount;
    private GattUpdateReceiver mGattUpdateReceiver;
    /**
     * Set when the device reports the whole file received (ret_code 300) and cleared when the
     * upgrade ends, fails or the link drops. While it is true, a reply with ota_ret not "true"
     * decides the flash result.
     */
    private boolean startMCUflash = false;
    /**
     * elapsedRealtime at the start of flashing, used as the base for the timeout check.
     */
    private long flashStartTime = 0;
    /**
     * Set by showView on the success screen; it makes the confirm button quit instead of retrying.
     */
    private boolean isUpgradeSucceeded = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fw_upgrade);

        mContext = this;
        // UIHandler is created on the main thread here, so it uses the main looper and its
        // messages can update views.
        uiHandler = new UIHandler(this);

        mOtaHandler = new OtaHandler();

        // Piece writes run on this dedicated thread rather than the main thread; its looper is
        // quit in onDestroy.
        HandlerThread bleThread = new HandlerThread("bleThread");
        bleThread.start();
        bleHandler = new BleHandler(bleThread.getLooper());

        HandlerThread apiThread = new HandlerThread("apiThread");
        apiThread.start();
        apiManager = new ApiManager(this);
        // Only code 0x10 is handled, which reports the version the device now runs to the server.
        // Returning false lets the Handler's own handleMessage run afterwards, which does nothing
        // for a plain Handler.
        apiHandler = new Handler(apiThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 0x10:
                        apiManager.editFwVersion(apiManager.getToken(), deviceId, newFwVersionStr);
                        break;
                }
                return false;
            }
        });

        isUpgradeSucceeded = false;

        initFwUpgradeView();
        // Every upgrade starts on the plug-adapter screen, where the confirm button asks the
        // device for its connector status.
        showView(FWViewState.PLUG_ADAPTER);

        // Must run after initFwUpgradeView, because it writes into the title text view.
        getBundle();
    }

    private void initFwUpgradeView() {
        titleTxt = (TextView) findViewById(R.id.txt_titlebar);

        titleLeftImg = (Button) findViewById(R.id.btn_title_left);
        titleLeftImg.setText(R.string.cancel);
        titleLeftImg.setVisibility(View.VISIBLE);
        titleLeftImg.setOnClickListener(this);

        avatarImg = (ImageView) findViewById(R.id.img_fwupgrade_avatar);
        loadingImgLayout = (RelativeLayout) findViewById(R.id.img_fwupgrade_loading);
        upgradeMsgTxt = (TextView) findViewById(R.id.txt_fwupgrade_msg);
        warningMsgTxt = (TextView) findViewById(R.id.txt_fwupgrade_warning_msg);
        confirmBtn = (Button) findViewById(R.id.btn_fwupgrade_confirm);
        confirmBtn.setOnClickListener(this);

        progressBarLayout = (LinearLayout) findViewById(R.id.layout_fwupgrade_progressbar);
        mProgressBar = (ProgressBar) findViewById(R.id.fwupgrage_progressbar);
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);
        progressCount = 0;

        ImageView loadingImg = (ImageView) findViewById(R.id.img_search_loading);
        frameAnimation = (AnimationDrawable) loadingImg.getBackground();
        frameAnimation.start();
    }

    /**
     * Reads the device name, firmware URL, version and device id from the launching intent, then
     * installs the callback that receives device replies.
     */
    private void getBundle() {
        if (getIntent() != null) {
            titleTxt.setText(getIntent().getExtras().getString("deviceName"));
            fwUrlStr = getIntent().getExtras().getString("fwUrl");
            // Both version fields start as the current version, so the result returned on quit is
            // that version unless the device reports a new one.
            fwVersionStr = newFwVersionStr = getIntent().getExtras().getString("fwVersion");
            deviceId = getIntent().getExtras().getString("deviceGid");
            // The receiver is obtained from InfoFragment rather than created here; assigning
            // receiverResultCallback replaces any callback it held before.
            mGattUpdateReceiver = InfoFragment.getGattUpdateReceiver();
            mGattUpdateReceiver.receiverResultCallback = new GattUpdateReceiver.ReceiverResultCallback() {
                // Called with the parsed reply and the command text it answers. A null reply is
                // treated as a failure of that command.
                @Override
                public void onResult(JSONObject job, String commandStr) {
                    Log.d(TAG, "onResult");
                    if (job != null) {
                        // Check if ready for OTA
                        if (commandStr.equalsIgnoreCase("{\"tracker_upgrade\":\"true\"}")) {
                            try {
                                // The device answers the upgrade request with "ready" when it can
                                // take a transfer. Any other value, or a missing key, ends in the
                                // failure screen.
                                Boolean isReady = job.getString("tracker_upgrade").equalsIgnoreCase("ready");
                                Log.d(TAG, "isReady :" + job.toString());
                                if (isReady) {
                                    // Send first Fw info
                                    mOtaHandler.setFwInfo(otaFilePath);
                                    // OtaHandler is given the downloaded file and a retry limit of
                                    // 3 before it builds the info command. Writing that command
                                    // starts the transfer, and its replies come back through the
                                    // sendFwInfoStr branch below.
                                    mOtaHandler.setMaxRetry(3);
                                    sendFwInfoStr = mOtaHandler.sendFwInfo();
                                    mGattUpdateReceiver.setWriteCharacteristic(sendFwInfoStr);
                                    showView(FWViewState.TRANSFERRING_FILE);
                                } else {
                                    Log.d(TAG, "[OTA] ready upgrade fail");
                                    uiHandler.sendEmptyMessage(FW_UPGRADE_FAIL);
                                }
                            } catch (JSONException | IllegalStateException ex) {
                                ex.printStackTrace();
                                Log.d(TAG, "[OTA] Exception - ready upgrade fail");
                                uiHandler.sendEmptyMessage(FW_UPGRADE_FAIL);
                            }
                        } else if (commandStr.equalsIgnoreCase(sendFwInfoStr)) {
                            try {
                                // Response keys: ota_ret, ret_code, fw_cnt, upgrading_result, upgraded_fw_ver
                                String jobStr = job.toString();

                                // Read the OTA response fields, with defaults for missing keys
                                String otaRetMsg = "";
                                // Each field is read only when its name appears in the reply text.
                                // fw_cnt defaults to "0", so a resend reply without it asks for
                                // piece 0.
                                String retCodeMsg = "";
                                String fwCntMsg = "0";
                                String upgradeResultMsg = "";
                                if (jobStr.contains("ota_ret")) {
                                    otaRetMsg = job.getString("ota_ret");
                                }
                                if (jobStr.contains("ret_code")) {
                                    retCodeMsg = job.getString("ret_code");
                                }
                                if (jobStr.contains("fw_cnt")) {
                                    fwCntMsg = job.getString("fw_cnt");
                                }
                                if (jobStr.contains("upgrading_result")) {
                                    upgradeResultMsg = job.getString("upgrading_result");
                                }
                                if (jobStr.contains("upgraded_fw_ver")) {
                                    // A reported new version overrides the initial one; a reply
                                    // without that key resets it to the version passed in.
                                    newFwVersionStr = job.getString("upgraded_fw_ver");
                                } else {
                                    newFwVersionStr = fwVersionStr;
                                }
                                // ota_ret "true" means the last write was accepted. ret_code 300
                                // marks the whole file as received, and any other code asks for
                                // the next piece.
                                if(otaRetMsg.equalsIgnoreCase("true")){
                                    if(retCodeMsg.equalsIgnoreCase(Common.OTA_RET_CODE_300)){
                                        // transfer done, start ota flash
                                        Log.d(TAG, "            ret_code:300         !!");

                                        // Flashing starts here. The timeout check runs every 500
                                        // ms and the bar gains 1 point every 2.5 s. For example,
                                        // if OtaHandler's timeout were 90 s, the failure screen
                                        // would appear between 90 and 90.5 s after this point.
                                        flashStartTime = SystemClock.elapsedRealtime();
                                        uiHandler.postDelayed(upgradeTimeoutRunnable, DELAY_MILLIS);
                                        uiHandler.postDelayed(progressRunnable, 2500);

                                        startMCUflash = true;

                                        showView(FWViewState.UPGRADING);
                                    }else{
                                        // send next piece
                                        Log.d(TAG, "fwCntMsg  :" + fwCntMsg);
                                        // OtaHandler returns the bytes of the next piece; the
                                        // write itself is handed to BleHandler so it runs on the
                                        // BLE thread.
                                        byte[] pieceByteArray = mOtaHandler.sendFwPiece();
                                        Message msg = new Message();
                                        msg.what = SEND_FW_PIECE;
                                        msg.obj = pieceByteArray;
                                        bleHandler.sendMessage(msg);

                                        // Progress example: after the 2 points added for the
                                        // download, 50 accepted pieces give 2 + 50 × 0.52 = 28.
                                        Message message = new Message();
                                        message.what = SET_PROGRESS;
                                        message.obj = 0.52;     // 0.52% per fw piece
                                        uiHandler.sendMessage(message);
                                    }
                                }else {
                                    // When ota_ret is not "true", the first digit of ret_code
                                    // picks the case. 1xx is a failed piece; 201 and 202 ask for
                                    // piece fw_cnt again; 203 and 204 are failures; any other 2xx
                                    // code changes nothing here.
                                    if (retCodeMsg.startsWith("1")) {
                                        Log.d(TAG, "[OTA] Err_code:1 - send piece fail");
                                        uiHandler.sendEmptyMessage(FW_UPGRADE_FAIL);
                                    } else if (retCodeMsg.startsWith("2")) {
                                        if (retCodeMsg.equalsIgnoreCase(Common.OTA_RET_CODE_201) || retCodeMsg.equalsIgnoreCase(Common.OTA_RET_CODE_202)) {
                                            // resend Fw piece
                                            byte[] pieceByteArray = mOtaHandler.reSendFwPiece(Integer.parseInt(fwCntMsg));
                                            // For example, ret_code "202" with fw_cnt "17"
                                            // rebuilds piece 17 and queues it as RESEND_FW_PIECE.
                                            // BleHandler writes it the same way as a new piece.
                                            Message msg = new Message();
                                            msg.what = RESEND_FW_PIECE;
                                            msg.obj = pieceByteArray;
                                            bleHandler.sendMessage(msg);
                                        } else if (retCodeMsg.equalsIgnoreCase(Common.OTA_RET_CODE_203) || retCodeMsg.equalsIgnoreCase(Common.OTA_RET_CODE_204)){
                                            Log.d(TAG, "[OTA] Err_code:2 - send piece fail");
                                            uiHandler.sendEmptyMessage(FW_UPGRADE_FAIL);
                                        }
                                    } else {
                                        // any other ret_code (including 301) => tracker fw upgrade fail
                                        Log.d(TAG, "[OTA] Err_code:3 - ret_code:300 fail");
                                        uiHandler.sendEmptyMessage(FW_UPGRADE_FAIL);
                                    }

                                    Log.d(TAG, "startMCUflash  :" + startMCUflash);
                                    // Once flashing has started, this reply also ends it. Pending
                                    // timeout and progress callbacks are removed; upgrading_result
                                    // "true" sets the bar to 100 and queues success, and anything
                                    // else queues failure.
                                    if (startMCUflash) {
                                        uiHandler.removeCallbacks(upgradeTimeoutRunnable);
                                        uiHandler.removeCallbacks(progressRunnable);

                                        if (upgradeResultMsg.equalsIgnoreCase("true")) {
                                            // Fw upgrade Success
                                            progressCount = 100;
                                            mProgressBar.setProgress((int) progressCount);
                                            uiHandler.sendEmptyMessage(FW_UPGRADE_SUCCESS);
                                        } else {
                                            Log.d(TAG, "[OTA] flash fail");
                                            uiHandler.sendEmptyMessage(FW_UPGRADE_FAIL);
                                        }
                                    }
                                }

                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                Log.d(TAG, "[OTA] Exception - send piece fail.");
                                uiHandler.sendEmptyMessage(FW_UPGRADE_FAIL);
                            }
                        }
                        else if(commandStr.equalsIgnoreCase("{\"system_cmd\":\"getPogoSt\"}")){
                            try {
                                // system_cmd_ret "1" means the power connector is attached, and
                                // only then does the download start.
                                Boolean isPlugin = job.getString("system_cmd_ret").equalsIgnoreCase("1");
                                Log.d(TAG, "isPlugin :" + job.toString());
                                if (isPlugin) {
                                    uiHandler.sendEmptyMessage(PLUGIN_SUCCESS);
                                } else {
                                    Log.d(TAG, "[POGO pin status] fail");
                                    uiHandler.sendEmptyMessage(PLUGIN_FAIL);
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                Log.d(TAG, "[POGO pin status] Exception");
                                uiHandler.sendEmptyMessage(PLUGIN_FAIL);
                            }
                        }
                    } else {
                        // Without a parsed reply, the connector query counts as not plugged in and
                        // every other command counts as an upgrade failure.
                        if(commandStr.equalsIgnoreCase("{\"system_cmd\":\"getPogoSt\"}")){
                            uiHandler.sendEmptyMessage(PLUGIN_FAIL);
                        } else {
                            uiHandler.sendEmptyMessage(FW_UPGRADE_FAIL);
                        }
                    }
                }

                @Override
                public void serviceDiscoveredFinish(boolean isFinish) {
                    Log.d(TAG, "serviceDiscoveredFinish :" + isFinish);
                    if(!isFinish){
                        startMCUflash = false;
                        mGattUpdateReceiver = null;
                        removeCallback();
                        showView(FWViewState.UPGRADE_FAILED);
                    }
                }

                @Override
                public void onFWResult(String ver) {

                }
            };
        }
    }


    /**
     * Sets the widgets for one screen state; unknown values change nothing. Only UPGRADING and
     * UPGRADE_SUCCEEDED hide the cancel button, and the result screens draw their image by
     * rendering a layout into a bitmap.
     */
    private void showView(int state) {
        Log.d(TAG, "viewStateInt :" + state);
        switch (state) {
            case FWViewState.PLUG_ADAPTER:
                viewStateInt = state;
                titleLeftImg.setVisibility(View.VISIBLE);
                progressBarLayout.setVisibility(View.GONE);
                confirmBtn.setVisibility(View.VISIBLE);
                confirmBtn.setText(getString(R.string.plugPowerCable));
                upgradeMsgTxt.setText(getString(R.string.plugPowerAdapterMsg));
                avatarImg.setImageResource(R.drawable.pict_pairing_mode);
                break;
            case FWViewState.DOWNLOADING_FILE:
                viewStateInt = state;
                titleLeftImg.setVisibility(View.VISIBLE);
                progressBarLayout.setVisibility(View.VISIBLE);
                confirmBtn.setVisibility(View.GONE);
                upgradeMsgTxt.setText(getString(R.string.fwDownloadMsg));
                warningMsgTxt.setText(getString(R.string.fwWarningMsg));
                avatarImg.setVisibility(View.GONE);
                loadingImgLayout.setVisibility(View.VISIBLE);
                break;
            case FWViewState.TRANSFERRING_FILE:
                viewStateInt = state;
                titleLeftImg.setVisibility(View.VISIBLE);
                progressBarLayout.setVisibility(View.VISIBLE);
                confirmBtn.setVisibility(View.GONE);
                upgradeMsgTxt.setText(getString(R.string.fwTransferFileMsg));
                warningMsgTxt.setText(getString(R.string.fwWarningMsg));
                avatarImg.setVisibility(View.GONE);
                loadingImgLayout.setVisibility(View.VISIBLE);

                break;
            case FWViewState.UPGRADING:
                viewStateInt = state;
                titleLeftImg.setVisibility(View.INVISIBLE);
                progressBarLayout.setVisibility(View.VISIBLE);
                confirmBtn.setVisibility(View.GONE);
                upgradeMsgTxt.setText(getString(R.string.fwUpgrading));
                warningMsgTxt.setText(getString(R.string.fwWaitingMsg));
                avatarImg.setVisibility(View.GONE);
                loadingImgLayout.setVisibility(View.VISIBLE);
                break;
            case FWViewState.UPGRADE_FAILED:
                viewStateInt = state;
                // Clearing this flag makes the confirm button act as Try Again.
                isUpgradeSucceeded = false;
                titleLeftImg.setVisibility(View.VISIBLE);
                progressBarLayout.setVisibility(View.GONE);
                confirmBtn.setVisibility(View.VISIBLE);
                confirmBtn.setText(getString(R.string.tryAgain));
                upgradeMsgTxt.setText(getString(R.string.fwUpgradeFail));
                avatarImg.setVisibility(View.VISIBLE);
                avatarImg.setImageBitmap(UIFunction.getBitmapFromView(mContext, R.layout.view_fw_failed));
                loadingImgLayout.setVisibility(View.GONE);
                break;
            case FWViewState.UPGRADE_SUCCEEDED:
                // viewStateInt is left unchanged here, so it still reads UPGRADING. Back presses
                // are then ignored, and the confirm button quits because isUpgradeSucceeded is
                // true.
                isUpgradeSucceeded = true;
                titleLeftImg.setVisibility(View.INVISIBLE);
                progressBarLayout.setVisibility(View.GONE);
                confirmBtn.setVisibility(View.VISIBLE);
                confirmBtn.setText(getString(R.string.ok));
                upgradeMsgTxt.setText(getString(R.string.fwUpgradeSuccess));
                avatarImg.setVisibility(View.VISIBLE);
                avatarImg.setImageBitmap(UIFunction.getBitmapFromView(mContext, R.layout.view_fw_success));
                loadingImgLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Resets progress to 0 and makes sure the firmware directory exists under the app folder
     * returned by Utility, then starts the download. If the directory can't be created, the
     * failure screen appears and no download runs.
     */
    private void checkOtaFolder() {
        mProgressBar.setProgress(0);
        progressCount = 0;
        String spottFolderPath = Utility.createSpottFolder(mContext);
        otaFwDir = new File(spottFolderPath, Common.MCU_OTA_FW_PATH);
        if (!otaFwDir.exists()) {
            if (!otaFwDir.mkdirs()) {
                Log.d(TAG, "Can not create folder: " + otaFwDir);
                uiHandler.sendEmptyMessage(DOWNLOAD_FW_FAIL);
            } else {
                // download file
                downloadNewFW(fwUrlStr);
            }
        } else {
            // download file
            downloadNewFW(fwUrlStr);
        }
    }

    /**
     * Runs the blocking HTTP download on a new thread, since Android forbids network calls on the
     * main thread. HttpDownload returns the saved file's path, or null on failure.
     */
    private void downloadNewFW(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                otaFilePath = HttpDownload.downloadFile(url, otaFwDir.getAbsolutePath());
                Log.d(TAG, "otaFilePath : " + otaFilePath);
                if (otaFilePath != null) {
                    Log.d(TAG, "download success!");
                    // Registers the file with the media scanner, adds 2 points of progress, then
                    // asks the device to enter upgrade mode; the device's reply drives the rest
                    // through onResult.
                    galleryAddFile(otaFilePath);

                    Message message = new Message();
                    message.what = SET_PROGRESS;
                    message.obj = 2.0;
                    uiHandler.sendMessage(message);

                    // The receiver is copied to a local first because serviceDiscoveredFinish may
                    // set the field to null at any time.
                    GattUpdateReceiver receiver = mGattUpdateReceiver;
                    if(receiver!=null) {
                        receiver.setWriteCharacteristic("{\"tracker_upgrade\":\"true\"}");
                    }
                } else {
                    uiHandler.sendEmptyMessage(DOWNLOAD_FW_FAIL);
                }
            }
        }).start();
    }

    /**
     * Broadcasts a media scan request for the file's URI so the media store indexes the downloaded
     * file.
     */
    private void galleryAddFile(String path) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(path);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    /**
     * Returns newFwVersionStr to the caller. This is the version from the latest OTA reply, or the
     * version this screen was opened with.
     */
    private void setResultBeforeQuit(){
        Intent intent = new Intent();
        intent.putExtra("fwVersion", newFwVersionStr);
        this.setResult(RESULT_OK, intent);
    }

    /**
     * Removes every pending runnable and message from both handlers, so no timeout, progress tick
     * or piece write runs after the screen fails or closes.
     */
    private void removeCallback(){
        if (uiHandler != null) {
            uiHandler.removeCallbacks(upgradeTimeoutRunnable);
            uiHandler.removeCallbacks(progressRunnable);
            uiHandler.removeCallbacksAndMessages(null);
        }

        if (bleHandler != null) {
            bleHandler.removeMessages(SEND_FW_PIECE);
            bleHandler.removeMessages(RESEND_FW_PIECE);
            bleHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Pending work is cleared and the result set before finish, so the caller receives the
     * version.
     */
    private void quit(){
        removeCallback();
        setResultBeforeQuit();
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        startMCUflash = false;
        isUpgradeSucceeded = false;
        // Quitting the two loopers ends the BLE and API threads created in onCreate.
        removeCallback();
        if (bleHandler != null) {
            bleHandler.getLooper().quit();
        }
        if (apiHandler != null) {
            apiHandler.getLooper().quit();
        }
        if (frameAnimation != null) {
            frameAnimation.stop();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_fwupgrade_confirm:
                // Before success, the action depends on the screen. On the plug screen it queries
                // the connector, and on the download screen it checks the network and restarts the
                // download. Otherwise it retries the transfer with the file already downloaded if
                // the receiver still exists, or shows an error that quits when dismissed.
                if(!isUpgradeSucceeded){
                    if(viewStateInt == FWViewState.PLUG_ADAPTER){
                        mGattUpdateReceiver.setWriteCharacteristic("{\"system_cmd\":\"getPogoSt\"}");
                    } else if (viewStateInt == FWViewState.DOWNLOADING_FILE) {
                        if (Utility.isInternetAvailable(mContext)) {
                            showView(FWViewState.DOWNLOADING_FILE);
                            checkOtaFolder();
                        } else {
                            Utility.showAlertDialog(mContext, null, getString(R.string.fwErrorMsg), getString(R.string.ok),
                                    null, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            quit();
                                        }
                                    });
                        }
                    } else if(mGattUpdateReceiver!=null && otaFilePath != null) {
                        showView(FWViewState.TRANSFERRING_FILE);

                        // A retry restarts progress at 2, the same value reached after a download,
                        // then asks the device to enter upgrade mode again.
                        progressCount = 0;
                        Message message = new Message();
                        message.what = SET_PROGRESS;
                        message.obj = 2.0;
                        uiHandler.sendMessage(message);

                        mGattUpdateReceiver.setWriteCharacteristic("{\"tracker_upgrade\":\"true\"}");
                    } else{
                        Utility.showAlertDialog(mContext, null, getString(R.string.fwErrorMsg), getString(R.string.ok),
                                null, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        quit();
                                    }
                                });
                    }
                } else {
                    quit();
                }
                break;
            case R.id.btn_title_left:
                // Cancelling during download or transfer asks for confirmation first; in any other
                // state it quits at once.
                if (viewStateInt == FWViewState.DOWNLOADING_FILE || viewStateInt == FWViewState.TRANSFERRING_FILE) {
                    showCancelDialog();
                } else {
                    quit();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Yes quits with the current result; No only closes the dialog.
     */
    private void showCancelDialog(){
        String dialogMsg = getString(R.string.fwCancelMsg);
        String dialogPosBtn = getString(R.string.yes);
        String dialogNegBtn = getString(R.string.no);

        Utility.showAlertDialog(mContext, null, dialogMsg, dialogPosBtn, dialogNegBtn,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                quit();
                                break;
                        }
                    }
                }
        );
    }

    @Override
    public void onBackPressed() {
        // Back quits directly on the plug and failure screens and asks first during download or
        // transfer. In UPGRADING, including after success, it does nothing, and the default back
        // handling is never called.
        if (viewStateInt == FWViewState.PLUG_ADAPTER || viewStateInt == FWViewState.UPGRADE_FAILED) {
            quit();
        } else if (viewStateInt == FWViewState.DOWNLOADING_FILE || viewStateInt == FWViewState.TRANSFERRING_FILE) {
            showCancelDialog();
        }
    }

    /**
     * Static with a weak reference, so queued messages don't keep a destroyed activity from being
     * collected. It runs on the main looper, which is why the views are updated here.
     */
    private static class UIHandler extends Handler {
        private WeakReference<FwUpgradeActivity> refActivity;

        public UIHandler(FwUpgradeActivity activity) {
            refActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FwUpgradeActivity activity = refActivity.get();
            super.handleMessage(msg);
            switch (msg.what) {
                case DOWNLOAD_FW_FAIL:
                    activity.startMCUflash = false;
                    activity.showView(FWViewState.UPGRADE_FAILED);
                    // A download failure also shows a toast when the network is down.
                    if (!Utility.isInternetAvailable(activity.mContext)) {
                        Utility.showToast(activity.mContext, activity.getString(R.string.networkConnectionTimeout));
                    }
                    break;
                case FW_UPGRADE_FAIL:
                case FW_UPGRADE_TIMEOUT:
                    activity.startMCUflash = false;
                    activity.showView(FWViewState.UPGRADE_FAILED);
                    break;
                case FW_UPGRADE_SUCCESS:
                    activity.startMCUflash = false;
                    activity.showView(FWViewState.UPGRADE_SUCCEEDED);
                    // The server report runs on the API thread and sends newFwVersionStr.
                    activity.apiHandler.sendEmptyMessage(0x10);
                    break;
                case PLUGIN_SUCCESS:
                    // With the connector confirmed, switch to the download screen and begin the
                    // download.
                    activity.showView(FWViewState.DOWNLOADING_FILE);
                    activity.checkOtaFolder();
                    break;
                case PLUGIN_FAIL:
                    Utility.showAlertDialog(activity, null, activity.getString(R.string.plugPowerAdapterMsg), activity.getString(R.string.ok), null);
                    break;
                case SET_PROGRESS:
                    Log.d(TAG, "msg.obj  :" + msg.obj);
                    // Adds the step to the running total and shows its integer part, for example
                    // 2.0 + 0.52 + 0.52 = 3.04 shows 3.
                    activity.progressCount += (Double) msg.obj;
                    Log.d(TAG, "progressCount  :" + activity.progressCount);
                    activity.mProgressBar.setProgress((int) activity.progressCount);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Polls every 500 ms while flashing. Once more than getUpgradeTimeout() seconds have passed,
     * it posts the timeout and stops both flashing callbacks; Math.abs keeps the difference
     * non-negative.
     */
    Runnable upgradeTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (Math.abs(SystemClock.elapsedRealtime() - flashStartTime) > mOtaHandler.getUpgradeTimeout() * 1000L) {
                uiHandler.sendEmptyMessage(FW_UPGRADE_TIMEOUT);
                uiHandler.removeCallbacks(upgradeTimeoutRunnable);
                uiHandler.removeCallbacks(progressRunnable);
                Log.d(TAG,"remove timeout for FW upgrade.");
            } else {
                uiHandler.postDelayed(upgradeTimeoutRunnable, DELAY_MILLIS);
            }
        }
    };

    /**
     * Adds 1 point every 2.5 s while flashing and reposts itself until a device reply, the timeout
     * or removeCallback removes it.
     */
    Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            Message message = new Message();
            message.what = SET_PROGRESS;
            message.obj = 1.0;
            uiHandler.sendMessage(message);
            uiHandler.postDelayed(progressRunnable, 2500);
        }
    };

    /**
     * Non-static so it can read mGattUpdateReceiver and sendFwInfoStr. New and resent pieces are
     * written the same way, as the info command plus the piece bytes.
     */
    private class BleHandler extends Handler{
        public BleHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case SEND_FW_PIECE:
                case RESEND_FW_PIECE:
                    // Copied to a local so a concurrent reset of the field to null can't occur
                    // between the check and the write.
                    GattUpdateReceiver receiver = mGattUpdateReceiver;
                    if(msg.obj!=null && receiver!=null){
                        receiver.setWriteCharacteristic(sendFwInfoStr, (byte[])msg.obj);
                    }
                    break;
            }
        }
    }
}
