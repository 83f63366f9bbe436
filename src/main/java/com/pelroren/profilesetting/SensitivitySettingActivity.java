/*
 * Lets the user choose a tracker's motion sensitivity on a seek bar, test it and save it to the
 * tracker over a Bluetooth GATT receiver taken from InfoFragment, and then to the server. On start
 * it writes a profile-get command; the receiver callback turns the reported g_sens into a percent,
 * and UIHandler moves the seek bar to it. Save writes a profile JSON, and a "success" reply hands
 * off to the background apiHandler, whose server result comes back to UIHandler, which finishes
 * the activity. Test mode writes detect and stop commands and updates a moving indicator from the
 * replies. Replies are matched by the exact command string written, and save and stop are guarded
 * by a polling timeout.
 */
package com.pelroren.profilesetting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.server.ApiManager;
import com.quaronex.smarttown.server.object.CloudServerJson;
import com.quaronex.smarttown.util.UIFunction;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.mainscreen.adddevice.bt.service.BtUtility;
import com.quaronex.smarttown.viewactivity.mainscreen.adddevice.bt.service.GattUpdateReceiver;
import com.pelroren.mainactivity.InfoFragment;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class SensitivitySettingActivity extends Activity implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private static final String TAG = SensitivitySettingActivity.class
			.getSimpleName();
	/**
	 * Message codes handled by UIHandler.handleMessage; the GATT callback and the API thread post
	 * these so that every view change runs on the main thread, where uiHandler was created.
	 */
	private static final int SAVE_FAIL = 0;
	private static final int SAVE_SUCCESS = 1;
	private static final int DETECT_FAIL = 2;
	private static final int DETECT_SUCCESS = 3;
	private static final int STOP_FAIL = 4;
	private static final int STOP_SUCCESS = 5;
	private static final int CMD_TIMEOUT = 6;
	private static final int SET_PERCENT = 7;
	/**
	 * Poll interval for timeoutRunnable, which reposts itself at this rate until more than 6000 ms
	 * have passed since clickTime.
	 */
	private static final long DELAY_MILLIS = 500;

	/**
	 * Ordinal of the ViewType last shown by showView; the title button, the back key and the seek
	 * bar listeners all branch on it.
	 */
	private int viewTypeInt = 0;
	private Context mContext;
	private UIHandler uiHandler;
	private Handler apiHandler;
	private TextView title;
	private ImageView movingImg;
	private Button titleLeftBtn;
	private Button sensitiveBtn1, sensitiveBtn2, sensitiveBtn3;
	private SeekBar seekBar;
	private TextView testSensitiveMsg, movingResultTxt;
	private RelativeLayout sensitiveSettingLayout, movingLayout, failedLayout,
			connectingLayout;
	private AnimationDrawable frameAnimation;
	private int deviceIdPos;
	/**
	 * percent holds the sensitivity as a decimal string from 1 upward (seek bar progress plus
	 * one); saveCmdStr and doDetectingCmdStr keep the exact JSON last written, so onResult can
	 * tell which command a reply answers by comparing strings.
	 */
	private String percent, saveCmdStr, doDetectingCmdStr, deviceGid;
	private GattUpdateReceiver mGattUpdateReceiver;
	private ApiManager apiManager;
	/**
	 * Set only from the get-profile reply: true when the tracker's value differed from the percent
	 * passed in, in which case leaving the screen returns the current percent to the caller.
	 */
	private boolean isNeedToUpdate;
	/**
	 * Elapsed-realtime stamp of the last command that started timeoutRunnable; the 6000 ms limit
	 * is measured from it.
	 */
	private long clickTime = 0;

	public enum ViewType {
		SENSITIVE_SETTING, BT_DETECT, DETECT_TEST, FIND_DEVICE_FAILED, TEST_CONNECTING
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sensitivity_setting);
		mContext = SensitivitySettingActivity.this;
		apiManager = new ApiManager(this);
		uiHandler = new UIHandler(this);
		// Server calls run on this background looper so network work stays off the main thread;
		// onDestroy quits it.
		HandlerThread apiThread = new HandlerThread("apiThread");
		apiThread.start();
		// getBundle must run before initSensitivitySettingView, which parses percent to place the
		// seek bar.
		getBundle();
		initSensitivitySettingView();

		// Handles message 20, which onResult posts after the tracker confirms a save; a null reply
		// from editSensitivity counts as failure, anything else as success, and either result goes
		// back to uiHandler.
		apiHandler = new Handler(apiThread.getLooper(), new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msz) {
				switch (msz.what) {
				case 20: {// edit sensitivity on server
					CloudServerJson cJson = apiManager.editSensitivity(
							apiManager.getToken(), deviceGid, percent);
					if ((cJson == null)) {
						uiHandler.sendEmptyMessage(SAVE_FAIL);// save fail
					} else {
						uiHandler.sendEmptyMessage(SAVE_SUCCESS);// save success
					}
					break;
				}
				default:
					break;
				}
				// Returning false lets the Handler's own handleMessage run as well, which for a
				// plain Handler does nothing.
				return false;
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume starts from the settings view; isNeedToUpdate keeps the result of the last
		// get-profile reply.
		showView(ViewType.SENSITIVE_SETTING.ordinal());
	}

	private void getBundle() {
		// Reads the device position, server id and starting percent, then asks the tracker for its
		// current profile; the reply arrives in receiverResultCallback.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			deviceIdPos = bundle.getInt("deviceIdentifier");
			deviceGid = bundle.getString("deviceGid");
			percent = bundle.getString("sensitivityPercent");
			mGattUpdateReceiver = InfoFragment.getGattUpdateReceiver();
			mGattUpdateReceiver
					.setWriteCharacteristic("{\"profile\":\"get\"}");
			mGattUpdateReceiver.receiverResultCallback = new GattUpdateReceiver.ReceiverResultCallback() {

				@Override
				public void onResult(JSONObject job, String commnadStr) {
					Log.d(TAG, "onResult");
					if (job != null) {
						if (commnadStr.equalsIgnoreCase("{\"profile\":\"get\"}")) {// [get profiles]
							// A reply arrived, so any pending timeout poll is cancelled.
							uiHandler.removeCallbacks(timeoutRunnable);
							try {
								String str = job.toString();
								if (str.contains("g_sens")) {
									float g_sens = Float.valueOf(job
											.getString("g_sens"));
									Log.d(TAG, "g_sens :" + g_sens);
									int percentInt;
									// Maps g_sens to a percent on two linear segments meeting at
									// 0.71875. Above it, 1.0 gives 0/0.005625+1 = 1, and 0.8 gives
									// 0.2/0.005625+1 = 36.6, rounded to 37. At or below it,
									// 0.71875 gives 50, and 0.5 gives 50+0.21875/0.013125 = 66.7,
									// rounded to 67. A smaller g_sens means a higher percent.
									if (g_sens > 0.71875F) {
										percentInt = Math
												.round((1.0F - g_sens) / 0.005625F + 1.0F);
									} else {
										percentInt = Math
												.round((50.0F + (0.71875F - g_sens) / 0.013125F));
									}
									// Flags an update when the tracker's percent, compared as
									// text, differs from the one the caller passed in.
									if (String.valueOf(percentInt)
											.equalsIgnoreCase(percent)) {// if
																			// percent
																			// same,
																			// no
																			// need
																			// to
																			// update
										isNeedToUpdate = false;
									} else {
										isNeedToUpdate = true;
									}
									percent = String.valueOf(percentInt);
									Log.d(TAG,
											"real percent value from tracker : "
													+ percent);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Log.d(TAG, "[Get profile] Exception - fail");
							}
							// SET_PERCENT is sent even when the reply had no g_sens or failed to
							// parse; the seek bar is then reset to the unchanged percent.
							uiHandler.sendEmptyMessage(SET_PERCENT);
						} else if (commnadStr.equalsIgnoreCase(saveCmdStr)) {// [save]
							uiHandler.removeCallbacks(timeoutRunnable);
							try {
								// Only a "success" profile_update moves on to the server update on
								// apiHandler; any other answer or a missing key ends in SAVE_FAIL,
								// which finishes the screen.
								String result = job.getString("profile_update");
								if (result.equalsIgnoreCase("success")) {
									apiHandler
											.sendEmptyMessage(20);
								} else {
									uiHandler.sendEmptyMessage(SAVE_FAIL);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Log.d(TAG, "[Save] Exception - fail");
								uiHandler.sendEmptyMessage(SAVE_FAIL);
							}
						} else if (commnadStr
								.equalsIgnoreCase(doDetectingCmdStr)) {// [detecting]
							// Detect replies do not cancel any timeout; "shaking" switches the
							// indicator to moving, and any other answer becomes DETECT_FAIL, which
							// UIHandler ignores.
							try {
								String result = job.getString("gsen_test");
								if (result.equalsIgnoreCase("shaking")) {
									uiHandler.sendEmptyMessage(DETECT_SUCCESS);
								} else {
									uiHandler.sendEmptyMessage(DETECT_FAIL);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Log.d(TAG, "[Detecting] Exception - fail");
								uiHandler.sendEmptyMessage(DETECT_FAIL);
							}
						} else if (commnadStr
								.equalsIgnoreCase("{\"gsen_test\":\"stop\"}")) {// [stop]
							// Whatever the stop answer, UIHandler returns to the BT_DETECT view.
							uiHandler.removeCallbacks(timeoutRunnable);
							try {
								String result = job.getString("gsen_test");
								if (result.equalsIgnoreCase("stop")) {
									uiHandler.sendEmptyMessage(STOP_SUCCESS);
								} else {
									uiHandler.sendEmptyMessage(STOP_FAIL);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Log.d(TAG, "[Stop] Exception - fail");
								uiHandler.sendEmptyMessage(STOP_FAIL);
							}
						}
					} else {
						uiHandler.sendEmptyMessage(SAVE_FAIL);
					}
				}

				@Override
				public void serviceDiscoveredFinish(boolean isSuccess) {
					Log.d(TAG, "serviceDiscoveredFinish :" + isSuccess);
					if (!isSuccess) {
						Utility.showAlertDialog(mContext, null,
								getString(R.string.connectingFailed),
								getString(R.string.ok), null,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										finish();
									}
								});
					}
				}

				@Override
				public void onFWResult(String version) {
					return;
				}

			};
		} else {
			deviceIdPos = 0;
		}
	}

	/**
	 * Registers this activity as the click and seek bar listener before setProgress, so a changed
	 * progress also passes through onProgressChanged.
	 */
	private void initSensitivitySettingView() {
		title = (TextView) findViewById(R.id.txt_titlebar);
		title.setText(this.getResources().getString(R.string.sensitivitySetting));
		titleLeftBtn = (Button) findViewById(R.id.btn_title_left);
		titleLeftBtn.setText(R.string.back);
		titleLeftBtn.setVisibility(View.VISIBLE);
		titleLeftBtn.setOnClickListener(this);
		sensitiveBtn1 = (Button) findViewById(R.id.btn_sensitivity_1);
		sensitiveBtn1.setOnClickListener(this);
		sensitiveBtn2 = (Button) findViewById(R.id.btn_sensitivity_2);
		sensitiveBtn2.setOnClickListener(this);
		sensitiveBtn3 = (Button) findViewById(R.id.btn_sensitivity_3);
		sensitiveBtn3.setOnClickListener(this);
		Button tryAgain = (Button) findViewById(R.id.btn_try_again_connect);
		tryAgain.setOnClickListener(this);
		seekBar = (SeekBar) findViewById(R.id.seekbar_sensitivity_setting);
		seekBar.setOnSeekBarChangeListener(this);
		seekBar.setProgress(Integer.parseInt(percent) - 1);
		// Called directly too: if the progress already equals percent minus one, setProgress fires
		// no onProgressChanged and the thumb would not get its number drawn.
		setSeekBarValue(seekBar);
		testSensitiveMsg = (TextView) findViewById(R.id.txt_sensitivity_test_msg);
		movingResultTxt = (TextView) findViewById(R.id.txt_moving);
		movingImg = (ImageView) findViewById(R.id.img_pict_tracker_moving);
		sensitiveSettingLayout = (RelativeLayout) findViewById(R.id.layout_sensitivity_setting);
		movingLayout = (RelativeLayout) findViewById(R.id.layout_pict_tracker_moving);
		failedLayout = (RelativeLayout) findViewById(R.id.layout_sensitivity_failed);
		connectingLayout = (RelativeLayout) findViewById(R.id.layout_sensitivity_connecting);
	}

	/**
	 * Switches panels and button roles for one ViewType and records its ordinal in viewTypeInt.
	 * Button 1 is reused: its text is set to enterTestMode or detecting here, and onClick decides
	 * what to do by reading that text back.
	 */
	private void showView(int viewTypeOrdinal) {
		ViewType whichView = ViewType.values()[viewTypeOrdinal];
		viewTypeInt = whichView.ordinal();
		switch (whichView) {
		case SENSITIVE_SETTING:
			title.setText(this.getResources().getString(R.string.sensitivitySetting));
			sensitiveSettingLayout.setVisibility(View.VISIBLE);
			failedLayout.setVisibility(View.GONE);
			connectingLayout.setVisibility(View.GONE);
			testSensitiveMsg.setVisibility(View.INVISIBLE);
			sensitiveBtn1.setVisibility(View.VISIBLE);
			sensitiveBtn1.setText(getString(R.string.enterTestMode));
			sensitiveBtn2.setVisibility(View.VISIBLE);
			sensitiveBtn2.setText(getString(R.string.save));
			sensitiveBtn3.setVisibility(View.GONE);
			movingLayout.setVisibility(View.GONE);
			titleLeftBtn.setText(R.string.back);
			break;
		case BT_DETECT:
			title.setText(this.getResources().getString(R.string.test));
			sensitiveSettingLayout.setVisibility(View.VISIBLE);
			failedLayout.setVisibility(View.GONE);
			connectingLayout.setVisibility(View.GONE);
			testSensitiveMsg.setVisibility(View.VISIBLE);
			testSensitiveMsg.setText(getString(R.string.sensitivityTestMsg));
			sensitiveBtn1.setVisibility(View.VISIBLE);
			sensitiveBtn1.setText(getString(R.string.detecting));
			sensitiveBtn2.setVisibility(View.GONE);
			sensitiveBtn3.setVisibility(View.GONE);
			movingLayout.setVisibility(View.GONE);
			titleLeftBtn.setText(R.string.back);
			break;
		case DETECT_TEST:
			title.setText(this.getResources().getString(R.string.test));
			sensitiveSettingLayout.setVisibility(View.VISIBLE);
			failedLayout.setVisibility(View.GONE);
			connectingLayout.setVisibility(View.GONE);
			testSensitiveMsg.setVisibility(View.VISIBLE);
			testSensitiveMsg.setText(getString(R.string.shakeTestMsg));
			sensitiveBtn1.setVisibility(View.GONE);
			sensitiveBtn2.setVisibility(View.GONE);
			sensitiveBtn3.setVisibility(View.VISIBLE);
			sensitiveBtn3.setText(getString(R.string.stop));
			movingLayout.setVisibility(View.VISIBLE);
			titleLeftBtn.setText(R.string.back);
			movingResultTxt.setText(getString(R.string.notMoving));
			movingImg.setImageResource(R.drawable.pict_tracker_not_moving);
			break;
		case FIND_DEVICE_FAILED:
			title.setText(this.getResources().getString(R.string.test));
			sensitiveSettingLayout.setVisibility(View.GONE);
			failedLayout.setVisibility(View.VISIBLE);
			connectingLayout.setVisibility(View.GONE);
			testSensitiveMsg.setVisibility(View.GONE);
			sensitiveBtn1.setVisibility(View.GONE);
			sensitiveBtn2.setVisibility(View.GONE);
			sensitiveBtn3.setVisibility(View.GONE);
			movingLayout.setVisibility(View.GONE);
			titleLeftBtn.setText(R.string.cancel);
			break;
		case TEST_CONNECTING:
			title.setText(this.getResources().getString(R.string.test));
			sensitiveSettingLayout.setVisibility(View.GONE);
			failedLayout.setVisibility(View.GONE);
			connectingLayout.setVisibility(View.VISIBLE);
			testSensitiveMsg.setVisibility(View.GONE);
			sensitiveBtn1.setVisibility(View.GONE);
			sensitiveBtn2.setVisibility(View.GONE);
			sensitiveBtn3.setVisibility(View.GONE);
			movingLayout.setVisibility(View.GONE);
			titleLeftBtn.setText(R.string.cancel);
			// The image's background must be an AnimationDrawable for this cast; onStop stops the
			// animation.
			ImageView loadingImg = (ImageView) findViewById(R.id.img_search_loading);
			frameAnimation = (AnimationDrawable) loadingImg.getBackground();
			frameAnimation.start();
			break;
		default:
			break;
		}
	}

	/**
	 * Example: progress 49 draws "50" centred on the thumb icon.
	 */
	private void setSeekBarValue(SeekBar seekBar) {// show the percent value that
													// user set
		// load the original Bitmap
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.ico_sensitivity);
		// Draws on a mutable ARGB_8888 copy because a Canvas needs a mutable bitmap; the decoded
		// original is recycled once the copy is in use.
		Bitmap bmp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas c = new Canvas(bmp);
		String text = Integer.toString(seekBar.getProgress() + 1);
		Paint p = new Paint();
		p.setTypeface(Typeface.DEFAULT_BOLD);
		p.setTextSize(36);
		p.setColor(Color.WHITE);
		int width = (int) p.measureText(text);
		// Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
		// until the glyphs sit centred at half the bitmap height.
		int yPos = (int) ((c.getHeight() / 2) - ((p.descent() + p.ascent()) / 2));
		c.drawText(text, (bmp.getWidth() - width) / 2, yPos, p);
		seekBar.setThumb(new BitmapDrawable(getResources(), bmp));
		bitmap.recycle();
	}

	/**
	 * Writes a full profile with fixed values and only g_sens taken from percent, sends 0 to the
	 * API manager's dialog handler (every UIHandler message sends 1), then starts the 6000 ms
	 * timeout.
	 */
	private void saveSettings() {// send setting value to tracker
		apiManager.dialogHandler.sendEmptyMessage(0);
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("profile", "3");
			jsonObject.put("GPS", "off");
			jsonObject.put("accelerometer", "on");
			jsonObject.put("temperature", "40");
			jsonObject.put("temperature_alarm", "off");
			jsonObject.put("report_period", "240");
			jsonObject.put("g_sens",
					UIFunction.getSensitivityValue(Integer.parseInt(percent)));
			// Stored so onResult can recognise the save reply by exact string match.
			saveCmdStr = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "write cmd string: " + saveCmdStr);
		mGattUpdateReceiver.setWriteCharacteristic(saveCmdStr);
		clickTime = SystemClock.elapsedRealtime();
		uiHandler.postDelayed(timeoutRunnable, DELAY_MILLIS);
	}

	/**
	 * Asks the tracker to report movement at the chosen g_sens; unlike save and stop, this starts
	 * no timeout, and replies arrive as DETECT_SUCCESS or DETECT_FAIL.
	 */
	private void detectTest() {// send detecting cmd to tracker
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("gsen_test", "test");
			jsonObject.put("g_sens",
					UIFunction.getSensitivityValue(Integer.parseInt(percent)));
			doDetectingCmdStr = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "write cmd string: " + doDetectingCmdStr);
		mGattUpdateReceiver.setWriteCharacteristic(doDetectingCmdStr);
	}

	/**
	 * Returns RESULT_OK with the current percent under "sensitivityPercent", the same key
	 * getBundle reads.
	 */
	private void setResultBeforeQuit() {// return the changed percent value to
										// the calling activity
		Intent intent = new Intent();
		intent.putExtra("sensitivityPercent", percent);
		setResult(Activity.RESULT_OK, intent);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (frameAnimation != null)
			frameAnimation.stop();
		if (uiHandler != null)
			uiHandler.removeCallbacks(timeoutRunnable);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mGattUpdateReceiver != null)
			mGattUpdateReceiver.receiverResultCallback = null;
		if (apiHandler != null)
			apiHandler.getLooper().quit();
	}

	/**
	 * Static, holding only a weak reference, so queued messages do not keep the activity alive.
	 */
	private static class UIHandler extends Handler {
		private WeakReference<SensitivitySettingActivity> refActivity;

		public UIHandler(SensitivitySettingActivity activity) {
			refActivity = new WeakReference<SensitivitySettingActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SensitivitySettingActivity activity = refActivity.get();
			super.handleMessage(msg);
			// Every message, not only save results, sends 1 to the API manager's dialog handler,
			// pairing with the 0 sent in saveSettings.
			activity.apiManager.dialogHandler
					.sendEmptyMessage(1);
			switch (msg.what) {
			case SAVE_FAIL:
				Utility.showToast(activity,
						activity.getString(R.string.dataSaveFail));
				// A failed save still returns the percent when the tracker's reading differed from
				// the value passed in; what is returned is the current percent, which may be the
				// user's unsaved choice.
				if (activity.isNeedToUpdate) {
					activity.setResultBeforeQuit();
				}
				activity.finish();
				break;
			case SAVE_SUCCESS:
				Utility.showToast(activity,
						activity.getString(R.string.dataSaveSuccess));
				activity.setResultBeforeQuit();
				activity.finish();
				break;
			case DETECT_FAIL:
				break;
			case SET_PERCENT:
				// setProgress calls onProgressChanged when the value changes, which rewrites
				// percent with the same value and redraws the thumb.
				activity.seekBar.setProgress(Integer.parseInt(activity.percent) - 1);
				activity.setSeekBarValue(activity.seekBar);
				break;
			case DETECT_SUCCESS:
				Log.d(TAG, "DETECT_SUCCESS");
				activity.movingResultTxt.setText(activity.getString(R.string.moving));// change to moving
				activity.movingImg.setImageResource(R.drawable.pict_tracker_moving);
				break;
			case STOP_FAIL:
				activity.showView(ViewType.BT_DETECT.ordinal());
				break;
			case STOP_SUCCESS:
				activity.showView(ViewType.BT_DETECT.ordinal());
				break;
			case CMD_TIMEOUT:
				// The alert's OK does nothing, so the user stays on the current view.
				Utility.showAlertDialog(activity, null,
						activity.getString(R.string.connectingFailed),
						activity.getString(R.string.ok), null,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_left:
			// From settings the title button leaves, returning the percent only when
			// isNeedToUpdate. From DETECT_TEST it shows settings first, then sends stop with a
			// timeout, and the stop reply later switches to BT_DETECT. From any other view it only
			// goes back to settings.
			if (viewTypeInt == SensitivitySettingActivity.ViewType.SENSITIVE_SETTING.ordinal()) {
				if(isNeedToUpdate){
					setResultBeforeQuit();
				}
				finish();
			} else if (viewTypeInt == SensitivitySettingActivity.ViewType.DETECT_TEST.ordinal()) {
				showView(ViewType.SENSITIVE_SETTING.ordinal());
				// stop detecting
				mGattUpdateReceiver.setWriteCharacteristic("{\"gsen_test\":\"stop\"}");
				clickTime = SystemClock.elapsedRealtime();
				uiHandler.postDelayed(timeoutRunnable, DELAY_MILLIS);
			} else {
				showView(ViewType.SENSITIVE_SETTING.ordinal());// back to
																// sensitive
																// setting
			}
			break;
		// Try again only shows the connecting panel; this branch writes no command.
		case R.id.btn_try_again_connect:
			showView(ViewType.TEST_CONNECTING.ordinal());
			break;
		case R.id.btn_sensitivity_1:
			if (sensitiveBtn1.getText().toString()
					.equalsIgnoreCase(getString(R.string.enterTestMode))) {// go
																			// to
																			// test
																			// mode
				if (BtUtility.isBtEnable(mContext)) {
					showView(ViewType.BT_DETECT.ordinal());
				}
			} else if (sensitiveBtn1.getText().toString()
					.equalsIgnoreCase(getString(R.string.detecting))) {// before
																		// go
																		// to
																		// detect
																		// test
				showView(ViewType.DETECT_TEST.ordinal());
				detectTest();// send cmd to trigger tracker to check whether
								// sensitivity is too low or not, if accel value
								// change, it's means works.
			}
			break;
		case R.id.btn_sensitivity_2:
			if (sensitiveBtn2.getText().toString()
					.equalsIgnoreCase(getString(R.string.save))) {// save sensor
																	// setting
																	// value to
																	// tracker
																	// and
																	// send to
																	// &
																	// update to
																	// server
				saveSettings();
			}
			break;
		// Stop from DETECT_TEST; the view changes only when STOP_SUCCESS or STOP_FAIL arrives, or
		// a timeout alert appears after 6000 ms.
		case R.id.btn_sensitivity_3:
			// stop sensitive testing
			mGattUpdateReceiver.setWriteCharacteristic("{\"gsen_test\":\"stop\"}");
			clickTime = SystemClock.elapsedRealtime();
			uiHandler.postDelayed(timeoutRunnable, DELAY_MILLIS);
			break;
		default:
			break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Runs for user drags and for setProgress calls alike; percent is progress plus one, so
		// progress 0 gives percent 1.
		percent = String.valueOf(progress + 1);
		setSeekBarValue(seekBar);// show the percent value that user set
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

		// A new drag in test mode resets the indicator to not moving; onStopTrackingTouch then
		// resends detect with the new g_sens.
		if (viewTypeInt == ViewType.DETECT_TEST.ordinal()) {
			movingResultTxt.setText(getString(R.string.notMoving));// not moving
			movingImg.setImageResource(R.drawable.pict_tracker_not_moving);
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

		if (viewTypeInt == ViewType.DETECT_TEST.ordinal()) {
			detectTest();// send cmd to trigger tracker to check whether
							// sensitivity is too low or not, if accel value
							// change, it's means works.
		}
	}

	@Override
	public void onBackPressed() {
		// Mirrors the title button, except that in DETECT_TEST the view stays as it is until the
		// stop reply switches it to BT_DETECT.
		if (viewTypeInt == SensitivitySettingActivity.ViewType.SENSITIVE_SETTING.ordinal()) {// leave
																							// the
																							// screen
			if(isNeedToUpdate){
				setResultBeforeQuit();
			}
			super.onBackPressed();
		} else if (viewTypeInt == SensitivitySettingActivity.ViewType.DETECT_TEST.ordinal()) {// stop
																								// sensitive
																								// testing
			mGattUpdateReceiver
					.setWriteCharacteristic("{\"gsen_test\":\"stop\"}");
			clickTime = SystemClock.elapsedRealtime();
			uiHandler.postDelayed(timeoutRunnable, DELAY_MILLIS);
		} else {
			showView(ViewType.SENSITIVE_SETTING.ordinal());// back to sensitive
															// setting
		}
	}

	/**
	 * Polls every 500 ms. For a command at t=0 it checks at about 500, 1000 and so on; the first
	 * check more than 6000 ms after clickTime, around the thirteenth, sends CMD_TIMEOUT and stops
	 * reposting. A matching reply removes it earlier.
	 */
	Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			if (Math.abs(SystemClock.elapsedRealtime() - clickTime) > 6000) {
				uiHandler.sendEmptyMessage(CMD_TIMEOUT);
				// Removes any other queued copy, since several commands may each have posted the
				// runnable while sharing the one clickTime.
				uiHandler.removeCallbacks(timeoutRunnable);
				Log.d(TAG, "remove BT CMD timeout.");
			} else {
				uiHandler.postDelayed(timeoutRunnable, DELAY_MILLIS);
			}
		}
	};
}
