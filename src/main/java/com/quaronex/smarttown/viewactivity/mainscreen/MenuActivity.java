package com.quaronex.smarttown.viewactivity.mainscreen;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quaronex.smarttown.GlobalValue;
import com.quaronex.smarttown.GlobalVariables;
import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.QRCodeContent;
import com.quaronex.smarttown.server.ApiManager;
import com.quaronex.smarttown.server.databean.UserInfoBean;
import com.quaronex.smarttown.util.ConstantValue;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.fragment.LeftDrawerFragment;
import com.quaronex.smarttown.viewactivity.mainscreen.adddevice.qrcode.AddDeviceFailActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.adddevice.qrcode.AddDeviceFlowActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.adddevice.qrcode.QRCodeCaptureActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.BulletinBoardActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.ChiefInfoActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.CommunityActivityImpl;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.FloodingActivityImpl;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.HomeSafetyActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.NotifyEventActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.TrackerActivityImpl;
import com.quaronex.smarttown.viewactivity.mainscreen.userinfo.UserInfoActivity;
import com.quaronex.smarttown.viewactivity.registration.VerifyEmailActivity;
import com.google.api.client.repackaged.com.google.common.base.Preconditions;
import com.google.api.client.repackaged.com.google.common.base.Strings;
import com.google.api.services.androidpublisher.AndroidPublisher;
import com.google.api.services.androidpublisher.model.Apk;
import com.google.api.services.androidpublisher.model.ApksListResponse;
import com.google.api.services.androidpublisher.model.AppEdit;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.valtano.OkhttpServiceManager;
import com.valtano.customslide.SlidingMenu;
import com.valtano.customslide.app.SlidingActivity;
import com.valtano.eventbus.BulletinNewMsgEvent;
import com.valtano.eventbus.BulletinReadChangeEvent;
import com.valtano.eventbus.NewNotifyMsgEvent;
import com.valtano.eventbus.NewNotifyReadChangeEvent;
import com.valtano.googleplay.AndroidPublisherHelper;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

/**
 * This is menu activity.
 * Can see home safety, security, tracker and flooding alert.
 *
 */

public class MenuActivity extends SlidingActivity implements LeftDrawerFragment.OnMenuItemClickListener {
    private static final String TAG = "MenuActivity";
    private static final String DRAWER_LEFT_FRAGMENT = "DRAWER_LEFT_FRAGMENT";

	private ApiManager apiManager;

    private ImageView imgUnRead;
    private ImageView imgEventUnRead;

    private GlobalValue mApp;

    private UIHandler uiHandler;
    private static final int GET_VERSION_CODE = 101;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);

        ButterKnife.inject(this);
        mApp = (GlobalValue)getApplication();

		imgUnRead = (ImageView) findViewById(R.id.img_bulletin_unread);
        imgEventUnRead = (ImageView) findViewById(R.id.img_notify_unread);
        initDrawerLayout();

		EventBus.getDefault().register(this);
        uiHandler = new UIHandler(this);
		checkVersion();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        initUnreadImage();
        initEventUnreadImage();

        apiManager = new ApiManager(this);

        final String token = FirebaseInstanceId.getInstance().getToken();

        if (token != null && !token.equalsIgnoreCase(Utility.getFirebaseToken())) {

            Utility.setFirebaseToken(token);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    apiManager.updateLoginData(apiManager.getToken(), token);
                }
            }).start();
        }
    }

    public void onEventMainThread(BulletinReadChangeEvent event) {
        if (imgUnRead == null) {
            return;
        }

        imgUnRead.setVisibility(event.isRead() ? View.VISIBLE : View.INVISIBLE);
    }

    public void onEventMainThread(BulletinNewMsgEvent event) {
        if (imgUnRead == null) {
            return;
        }
        initUnreadImage();
    }

    private void initUnreadImage() {
        GlobalValue gv = (GlobalValue)getApplication();
        imgUnRead.setVisibility(gv.isBulletinBoardHasUnRead() ? View.VISIBLE : View.INVISIBLE);
    }

    public void onEventMainThread(NewNotifyReadChangeEvent event) {
        if (imgEventUnRead == null) {
            return;
        }

        imgEventUnRead.setVisibility(event.isRead() ? View.VISIBLE : View.INVISIBLE);
    }

    public void onEventMainThread(NewNotifyMsgEvent event) {
        if (imgEventUnRead == null) {
            return;
        }
        initEventUnreadImage();
    }

    private void initEventUnreadImage() {
        GlobalValue gv = (GlobalValue)getApplication();
        imgEventUnRead.setVisibility(gv.isEventHasUnRead() ? View.VISIBLE : View.INVISIBLE);
    }

    private void initDrawerLayout() {
        // configure the SlidingMenu
        SlidingMenu menu = getSlidingMenu();
        menu.setMode(0);
        menu.setTouchModeAbove(2);
        menu.setTouchModeBehind(0);
        menu.setShadowWidth(50);
        menu.setBehindOffset(getResources().getDisplayMetrics().widthPixels / 5);
        menu.setAboveOffset(0);
        setBehindContentView(R.layout.drawer_layout);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.drawerLay, new LeftDrawerFragment(), DRAWER_LEFT_FRAGMENT)
                .commit();
    }

	@OnClick(R.id.btnHostInfo)
	public void onClickHostInfo(View v) {
		Log.d(TAG, "onClickHostInfo()");

		if (!Utility.isInternetAvailable(this)) {
			Utility.showAlertDialog(this, "", getString(R.string.networkConnectionTimeout2), getString(R.string.ok), null);
		} else {
			apiManager.dialogHandler.sendEmptyMessage(0);
			getUserInfo();
		}
	}

	@OnClick(R.id.btnHomeSafety)
	public void onClickHomeSafety(View v) {
		Log.d(TAG, "onClickHomeSafety()");
		Intent intent = new Intent(this, HomeSafetyActivity.class);
        GlobalVariables.getInstance().setCurrentDeviceType("BLP-001");
		startActivity(intent);
	}

	@OnClick(R.id.btnSecure)
	public void onClickSecure(View v) {
		Log.d(TAG, "onClickSecure()");
		Intent intent = new Intent(this, CommunityActivityImpl.class);
        GlobalVariables.getInstance().setCurrentDeviceType("BLA-001");
		startActivity(intent);
	}

    @OnClick(R.id.btnLeftMenu)
    public void onClickMenu(View v) {
        Log.d(TAG, "onClickMenu()");
        toggle();
    }

	@OnClick(R.id.btnTracker)
	public void onClickTracker(View v) {
		Log.d(TAG, "onClickTracker()");
		Intent intent = new Intent(this, TrackerActivityImpl.class);
        GlobalVariables.getInstance().setCurrentDeviceType("BLT-001");
		startActivity(intent);
	}

    @OnClick(R.id.btnFloodingAlert)
    public void onClickFloodingAlert(View v) {
        Log.d(TAG, "onClickFloodingAlert()");
        Intent intent = new Intent(this, FloodingActivityImpl.class);
        GlobalVariables.getInstance().setCurrentDeviceType("BLW-001");
        startActivity(intent);
    }

    @OnClick(R.id.btnBulletBoard)
    public void onClickBulletinBoard(View v) {
        Log.d(TAG, "onClickFloodingAlert()");
        if (!Utility.isInternetAvailable(this)) {
            Utility.showAlertDialog(this, "", getString(R.string.networkConnectionTimeout2), getString(R.string.ok), null);
        } else {
            Intent intent = new Intent(this, BulletinBoardActivity.class);
            startActivity(intent);
        }
    }

    @OnClick(R.id.btnAddDevice)
    public void onClickAddDevice(View view) {
        if (Utility.checkPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA})) {
            Log.d(TAG, "onClickAddDevice()");
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.setOrientationLocked(false);
            integrator.setCaptureActivity(QRCodeCaptureActivity.class);
            integrator.addExtra("titleEnable", "true");
            integrator.initiateScan();
        }
    }

    @OnClick(R.id.btn_notify)
    public void onClickNotifyEvent(View view) {
        Log.d(TAG, "onClickNotifyEvent()");
        Intent intent = new Intent(this, NotifyEventActivity.class);
        startActivity(intent);
    }

	@Override
    public void onMenuItemClick(LeftDrawerFragment.MenuType menuType) {
        switch (menuType) {
            case VERIFY_EMAIL:
                Intent intent = new Intent(MenuActivity.this, VerifyEmailActivity.class);
                intent.putExtra("mailAddr", Utility.getUserEmail(MenuActivity.this));
                startActivity(intent);
                break;
            default:
                break;
        }
    }
	

	private String[] mQRCodeKey = {
			"mac",
			"model",
			"date",
			"sn",
			"url"
	};
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (result != null) {
			if (result.getContents() == null) {
				Log.d(TAG, "Scan cancel.");
			} else {
				if (!result.getContents().isEmpty()) {
					Log.d(TAG, "Scan result: " + result.getContents());

					if (!result.getContents().contains(":")) {
						startActivity(new Intent(this, AddDeviceFailActivity.class).putExtra("wrongQrcode",true));
					} else {
						String type = result.getContents().substring(0, result.getContents().indexOf(":")).toLowerCase();
						if (type.contains("pir") || type.contains("pm2.5") || type.contains("tracker") || type.contains("flood")) {
							QRCodeContent qrcode = new QRCodeContent();

							// expected format: type://key=value&key=value...
							String[] qrcodetypekeyarray = result.getContents().split("://");
							String mType = qrcodetypekeyarray[0];
							Log.d(TAG,"type = "+mType);
							qrcode.setType(mType.toLowerCase());

							if (qrcodetypekeyarray.length < 2) {
								Log.d(TAG, "wrong qr code format.");
								startActivity(new Intent(this, AddDeviceFailActivity.class).putExtra("wrongQrcode",true));
								return;
							}

							String[] qrcodeSplitarray = qrcodetypekeyarray[1].split("&");
							String[] value = new String[mQRCodeKey.length];

							Log.d(TAG,"split & = "+ Arrays.deepToString(qrcodeSplitarray));

							for (int i=0;i<qrcodeSplitarray.length;i++) {
								try {
									String[] datalist = qrcodeSplitarray[i].split("=");
									for (int j=0; j<mQRCodeKey.length; j++) {
										if (datalist[0].equals(mQRCodeKey[j])) {
											value[j] = datalist[1];
											break;
										}
									}
								} catch (Exception e) {
									Log.d(TAG, "Wrong QR code format");
								}
							}

							if (value.length != mQRCodeKey.length) {
								Log.d(TAG, "wrong qr code format.");
								startActivity(new Intent(this, AddDeviceFailActivity.class).putExtra("wrongQrcode",true));
							} else {
								if (value[0] != null && value[1] != null && value[2] != null && value[3] != null && value[4] != null) {
									qrcode.setMac(value[0].toLowerCase());
									qrcode.setModel(value[1].toUpperCase());
									qrcode.setDate(value[2]);
									qrcode.setSn(value[3]);
									qrcode.setUrl(value[4]);

									mApp.setQRCodeContent(qrcode);

									Log.d(TAG,"   type : " + qrcode.getType());
									Log.d(TAG,"   Mac : " + qrcode.getMac());
									Log.d(TAG,"   Model : " + qrcode.getModel());
									Log.d(TAG,"   Date : " + qrcode.getDate());
									Log.d(TAG,"   sn : " + qrcode.getSn());
									Log.d(TAG,"   Url : " + qrcode.getUrl());

									startActivity(new Intent(this, AddDeviceFlowActivity.class).putExtra("DEV_MAC",qrcode.getMac()));
								} else {
									Log.d(TAG, "wrong qr code format.");
									startActivity(new Intent(this, AddDeviceFailActivity.class).putExtra("wrongQrcode",true));
								}
							}
						}
					}
				} else {
					Log.d(TAG, "qr code is empty.");

					startActivity(new Intent(this, AddDeviceFailActivity.class).putExtra("wrongQrcode",true));
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void getUserInfo() {
		Log.d(TAG, "getUserInfo");
		Thread entryThread = new Thread() {
			@Override
			public void run() {
				try {
					OkhttpServiceManager ok = new OkhttpServiceManager(MenuActivity.this);
					ok.getUserInfo(new OkhttpServiceManager.OnResponseListener() {
						@Override
						public void handleAPICallback(int state, String response, String err) {
							apiManager.dialogHandler.sendEmptyMessage(1);
							if (state == ConstantValue.CallbackState.GET_USER_INFO_SUCCESS.ordinal()) {
								UserInfoBean userInfoBean = GlobalVariables.getInstance().getUserInfoBean();

								if (Utility.checkTownShipValid(userInfoBean)) {
									Intent i = new Intent(MenuActivity.this, ChiefInfoActivity.class);
									startActivity(i);
								} else {
									Intent i = new Intent(MenuActivity.this, UserInfoActivity.class);
									i.putExtra("finishactivity", ChiefInfoActivity.class);
									startActivity(i);
								}
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					apiManager.dialogHandler.sendEmptyMessage(1);
				}
			}
		};
		entryThread.start();
	}

	/**
	 * check version
	 */
	private void checkVersion(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Preconditions.checkArgument(!Strings.isNullOrEmpty("com.quaronex.smarttown"),"ApplicationConfig.PACKAGE_NAME cannot be null or empty!");
					AndroidPublisher service = AndroidPublisherHelper.init("Example-Application", "YOUR_SERVICE_ACCOUNT_EMAIL",MenuActivity.this);
					AndroidPublisher.Edits edits = service.edits();

					AndroidPublisher.Edits.Insert editRequest = edits.insert("com.quaronex.smarttown", null);
					AppEdit appEdit = editRequest.execute();

					ApksListResponse apksResponse = edits.apks().list("com.quaronex.smarttown", appEdit.getId()).execute();
					List<Apk> apks = apksResponse.getApks();
					Apk anApk = apks.get(apks.size()-1);


					Integer versioncode  =anApk.getVersionCode();

					Message msg = uiHandler.obtainMessage();
					msg.obj = versioncode;
					msg.what = GET_VERSION_CODE;
					uiHandler.sendMessage(msg);


				} catch (IOException | GeneralSecurityException e) {
					Log.e("test", "Exception was thrown while updating listing",e);
				}
			}
		}).start();
	}

	private void checkVersionCode(Context context,int latestCode){
		PackageManager manager = context.getPackageManager();
		PackageInfo info = null;

		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor;
			int lastcheckcode =info.versionCode;
			if (!pref.contains("CheckVersionCode")) {
				editor = pref.edit();
				editor.putInt("CheckVersionCode",info.versionCode);
				editor.apply();
			} else {
				lastcheckcode = pref.getInt("CheckVersionCode",info.versionCode);
			}
			Log.i(TAG,"InfoName:"+info.versionName);
			Log.i(TAG, "InfoCode:" + info.versionCode);
			Log.i(TAG, "LatestCode:" + String.valueOf(latestCode));
			Log.i(TAG, "CheckCode:" + String.valueOf(lastcheckcode));


			if (lastcheckcode < latestCode) {
				showUpdateDialog(context);

				editor = pref.edit();
				editor.putInt("CheckVersionCode",latestCode);
				editor.apply();

			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}


	private void showUpdateDialog(final Context context){
		final AlertDialog.Builder alertbuilder = new AlertDialog.Builder(context);
		alertbuilder.setMessage(R.string.updatestring);
		alertbuilder.setCancelable(true);

		alertbuilder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						try {
							context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.quaronex.smarttown")));
						} catch (ActivityNotFoundException anfe) {
							context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.quaronex.smarttown")));
						}
						dialog.dismiss();
					}
				});

		alertbuilder.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						dialog.dismiss();
					}
				});
		final AlertDialog alert = alertbuilder.create();

		alert.show();
	}

    private static class UIHandler extends Handler {
        private WeakReference<MenuActivity> refActivity;

        public UIHandler(MenuActivity activity) {
            refActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MenuActivity activity = refActivity.get();

            if (activity == null) {
                return;
            }
            super.handleMessage(msg);

            switch (msg.what) {
                case GET_VERSION_CODE:
					activity.checkVersionCode(activity,(Integer)msg.obj);
                    break;
                default:
                    break;
            }
        }
    }
}
