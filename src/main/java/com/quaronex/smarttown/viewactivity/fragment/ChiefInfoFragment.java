/*
 * Shows a township chief's profile for the user's city, area and town: basic details, a photo,
 * tappable phone, mail, FB and bulletin-board lines, and three longer text sections. onCreate and
 * each ChiefSettingEvent call getTownShipInfo, which runs the request on a new thread while a
 * loading dialog shows. On success, the first bean of the list read back through Utility becomes
 * mTownShipInfoBean. A Timer then polls every 200 ms until the fragment is added, and posts
 * SET_CHIEF_INFO to ViewHandler, which runs setupBasicInfo, setupPhoto and setupMoreInfo on the
 * main thread.
 */
package com.quaronex.smarttown.viewactivity.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.quaronex.smarttown.GlobalVariables;
import com.quaronex.smarttown.R;
import com.quaronex.smarttown.server.ApiManager;
import com.quaronex.smarttown.server.databean.TownShipInfoBean;
import com.quaronex.smarttown.server.databean.UserInfoBean;
import com.quaronex.smarttown.util.ConstantValue;
import com.quaronex.smarttown.util.Custom.CustomClickableSpan;
import com.quaronex.smarttown.util.Custom.LinkTouchMovementMethod;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.ChiefInfoActivity;
import com.squareup.picasso.Picasso;
import com.valtano.OkhttpServiceManager;
import com.valtano.eventbus.ChiefSettingEvent;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class ChiefInfoFragment extends BaseFragment {
	private final String TAG = getClass().getSimpleName();
	/**
	 * The only message code ViewHandler acts on; the timer sends it once the fragment is added.
	 */
	private static final int SET_CHIEF_INFO = 100;
	@InjectView(R.id.tvName) TextView tvName;
	@InjectView(R.id.tvSex) TextView tvSex;
	@InjectView(R.id.tvParty) TextView tvParty;
	@InjectView(R.id.tvTown) TextView tvTown;
	@InjectView(R.id.tvPhone) TextView tvPhone;
	@InjectView(R.id.tvMail) TextView tvMail;
	@InjectView(R.id.tvAddress) TextView tvAddress;
	@InjectView(R.id.tvEducation) TextView tvEducation;
	@InjectView(R.id.tvFB) TextView tvFB;
	@InjectView(R.id.tvEBB) TextView tvEBB;
	@InjectView(R.id.tvExperienceContent) TextView tvExperienceContent;
	@InjectView(R.id.tvCurrentContent) TextView tvCurrentContent;
	@InjectView(R.id.tvPoliticsContent) TextView tvPoliticsContent;
	@InjectView(R.id.ivPhoto) ImageView ivPhoto;

	private ApiManager apiManager;
	private ChiefInfoActivity mChiefInfoAct;
	private ViewHandler mHandler;
	private Dialog mDialog;
	private TownShipInfoBean mTownShipInfoBean;
	/**
	 * volatile because the Timer thread reads it while onDestroy writes it on the main thread.
	 */
	private volatile boolean mDestroyed;

	/**
	 * EventBus delivers each posted ChiefSettingEvent here on the main thread, because onCreate
	 * registers the fragment. It reloads the chief for the user bean's current city, area and
	 * town, showing the dialog first.
	 */
	public void onEventMainThread(ChiefSettingEvent event){
		UserInfoBean userInfoBean;
		if(mDialog != null)
			mDialog.show();
		userInfoBean = GlobalVariables.getInstance().getUserInfoBean();
		getTownShipInfo(userInfoBean.getCity(), userInfoBean.getArea(),
						userInfoBean.getTown(), null, null);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UserInfoBean userInfoBean;
		// The cast requires the host to be ChiefInfoActivity; any other host throws
		// ClassCastException here.
		mChiefInfoAct = (ChiefInfoActivity)getActivity();
		mDestroyed = false;
		// Created on the main thread, so its messages are handled there, where the views may be
		// changed.
		mHandler = new ViewHandler(this);

		// Pairs with the unregister in onDestroy; between the two, ChiefSettingEvent posts reach
		// onEventMainThread.
		EventBus.getDefault().register(this);
		apiManager = new ApiManager(mChiefInfoAct);
		userInfoBean = GlobalVariables.getInstance().getUserInfoBean();
		mDialog = new Dialog(mChiefInfoAct, R.style.loadingDialogStyle);
		mDialog.setContentView(R.layout.view_loading_dialog);
		// Neither back nor an outside tap closes the dialog; only the request callback or the
		// exception path dismisses it.
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		// With no user bean yet, nothing loads until a ChiefSettingEvent arrives.
		if(userInfoBean != null) {
			mDialog.show();
			getTownShipInfo(userInfoBean.getCity(), userInfoBean.getArea(),
					userInfoBean.getTown(), null, null);
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chief_info, container, false);
		ButterKnife.inject(this, view);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Set before unregistering, so a later timer tick sees it and cancels instead of polling
		// on.
		mDestroyed = true;
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Needs mTownShipInfoBean set and the views injected; ViewHandler calls it on the main thread.
	 */
	private void setupBasicInfo(){
		int normalTextColor;
		int pressedTextColor;
		int pressedBackgroundColor;

		// Each call hides its view when the value is null or empty. The text is still set below,
		// so a hidden view simply carries the formatted string.
		isVisibleTextView(tvName, mTownShipInfoBean.getName());
		isVisibleTextView(tvSex, mTownShipInfoBean.getSex());
		isVisibleTextView(tvParty, mTownShipInfoBean.getParty());
		isVisibleTextView(tvTown, mTownShipInfoBean.getTown());
		isVisibleTextView(tvAddress, mTownShipInfoBean.getOffice());
		isVisibleTextView(tvEducation, mTownShipInfoBean.getEducation());
		tvName.setText(String.format(getString(R.string.name), mTownShipInfoBean.getName()));
		tvSex.setText(String.format(getString(R.string.sex), mTownShipInfoBean.getSex()));
		tvParty.setText(String.format(getString(R.string.party), mTownShipInfoBean.getParty()));
		tvTown.setText(String.format(getString(R.string.town), mTownShipInfoBean.getTown()));
		tvAddress.setText(String.format(getString(R.string.address), mTownShipInfoBean.getOffice()));
		tvEducation.setText(String.format(getString(R.string.education), mTownShipInfoBean.getEducation()));

		// Colours given to each CustomClickableSpan for normal text, pressed text and pressed
		// background.
		normalTextColor = ContextCompat.getColor(mChiefInfoAct, R.color.flood_msg_color);
		pressedTextColor = ContextCompat.getColor(mChiefInfoAct, R.color.dark_blue);
		pressedBackgroundColor = ContextCompat.getColor(mChiefInfoAct, R.color.transparent);
		/* Phone */
		if(isVisibleTextView(tvPhone, mTownShipInfoBean.getPhone())) {
			// LinkTouchMovementMethod lets the span receive taps; setSpanBetweenTokens applies the
			// span to the text between the ## markers of the formatted string.
			tvPhone.setMovementMethod(new LinkTouchMovementMethod());
			CharSequence phoneClicker = String.format(getString(R.string.phone), mTownShipInfoBean.getPhone());
			phoneClicker =
					Utility.setSpanBetweenTokens(phoneClicker, "##",
							new CustomClickableSpan(normalTextColor, pressedTextColor, pressedBackgroundColor) {
								@Override
								public void onClick(View v) {
									Log.d(TAG, "click phone");
									// Checked again at tap time, because a later load can replace
									// mTownShipInfoBean after the span was built. ACTION_DIAL
									// opens the dialer with the number filled in and does not
									// place the call.
									if (mTownShipInfoBean.getPhone() != null && !mTownShipInfoBean.getPhone().equalsIgnoreCase("")) {
										Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mTownShipInfoBean.getPhone()));
										startActivity(phoneIntent);
									}
								}
							});
			tvPhone.setText(phoneClicker);
		}
		/* Email */
		if(isVisibleTextView(tvMail, mTownShipInfoBean.getEmail())) {
			tvMail.setMovementMethod(new LinkTouchMovementMethod());
			CharSequence emailClicker = String.format(getString(R.string.mail), mTownShipInfoBean.getEmail());
			emailClicker =
					Utility.setSpanBetweenTokens(emailClicker, "##",
							new CustomClickableSpan(normalTextColor, pressedTextColor, pressedBackgroundColor) {
								@Override
								public void onClick(View v) {
									Log.d(TAG, "click email");
									if (mTownShipInfoBean.getEmail() != null && !mTownShipInfoBean.getEmail().equalsIgnoreCase("")) {
										// ACTION_SENDTO with a mailto: URI narrows the handlers to
										// mail apps.
										Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mTownShipInfoBean.getEmail()));
										startActivity(emailIntent);
									}
								}
							});
			tvMail.setText(emailClicker);
		}
		/* FB */
		if(isVisibleTextView(tvFB, mTownShipInfoBean.getFb())) {
			tvFB.setMovementMethod(new LinkTouchMovementMethod());
			// Unlike phone and mail, the label is the plain resource text; the FB address itself
			// is used only on tap, opened with ACTION_VIEW.
			CharSequence fbClicker = getString(R.string.fb);
			fbClicker =
					Utility.setSpanBetweenTokens(fbClicker, "##",
							new CustomClickableSpan(normalTextColor, pressedTextColor, pressedBackgroundColor) {
								@Override
								public void onClick(View v) {
									Log.d(TAG, "click FB");
									if (mTownShipInfoBean.getFb() != null && !mTownShipInfoBean.getFb().equalsIgnoreCase("")) {
										Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mTownShipInfoBean.getFb()));
										startActivity(browserIntent);
									}
								}
							});
			tvFB.setText(fbClicker);
		}
		/* EBB */
		tvEBB.setMovementMethod(new LinkTouchMovementMethod());
		// This line has no visibility check, so it is always shown; the address opened on tap
		// depends on the city.
		CharSequence ebbClicker = getString(R.string.ebb);
		ebbClicker =
				Utility.setSpanBetweenTokens(ebbClicker, "##",
						new CustomClickableSpan(normalTextColor, pressedTextColor, pressedBackgroundColor) {
							@Override
							public void onClick(View v) {
								Log.d(TAG, "click EBB");
								// Default target, replaced by the second address when the city
								// equals either of the two listed names.
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://203.0.113.10:3000"));
								if(mTownShipInfoBean.getCity().equals("新竹縣") || mTownShipInfoBean.getCity().equals("新竹市")) {
									browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://bulletin-board.example/electronic-bulletin-board/"));
								}
								startActivity(browserIntent);
							}
						});
		tvEBB.setText(ebbClicker);
	}

	/**
	 * Returns true and shows tv only for a non-null, non-empty string. Otherwise it sets GONE, so
	 * the row takes no space in the layout.
	 */
	private boolean isVisibleTextView(TextView tv, String contentStr){
		boolean isVisible = false;
		if (contentStr != null && !contentStr.equalsIgnoreCase(""))
		{
			tv.setVisibility(View.VISIBLE);
			isVisible = true;
		}
		else tv.setVisibility(View.GONE);
		return isVisible;
	}

	private void setupPhoto(){
		// Picasso loads the image asynchronously into ivPhoto; with no URL, the bundled
		// placeholder drawable is shown instead.
		if(mTownShipInfoBean.getPhotoUrl() != null && !mTownShipInfoBean.getPhotoUrl().equals(""))
			Picasso.with(mChiefInfoAct.getApplicationContext()).load(mTownShipInfoBean.getPhotoUrl()).into(ivPhoto);
		else ivPhoto.setImageResource(R.drawable.pict_dummy);
	}

	private void setupMoreInfo(){
		// Set without visibility checks, so empty values leave these views blank but still
		// visible.
		tvExperienceContent.setText(mTownShipInfoBean.getExperience());
		tvCurrentContent.setText(mTownShipInfoBean.getIncumbent());
		tvPoliticsContent.setText(mTownShipInfoBean.getPolitics());
	}

	/**
	 * index and limit pass straight through to the service; both callers here pass null.
	 */
	private void getTownShipInfo(final String city, final String area,
	                             final String town, final String index, final String limit){
		Log.d(TAG, "getTownShipInfo :city: " + city + " ; area: " + area
						+ " ; town: " + town);
		// The request runs off the main thread, and view updates are not made here; they go
		// through mHandler.
		Thread thread = new Thread(){
			public void run(){
				try {
					OkhttpServiceManager ok = new OkhttpServiceManager(mChiefInfoAct);
					ok.getTownShipInfo(city, area, town, index, limit,
							new OkhttpServiceManager.OnResponseListener() {
								public void handleAPICallback(int state,
								                              String errCode,
								                              String errMsg) {
									// Dismissed for every callback state, success or not. Only the
									// success state with at least one bean goes on to show data.
									mDialog.dismiss();
									if (state == ConstantValue.CallbackState.GET_TOWN_SHIT_INFO_SUCCESS.ordinal()) {
										TownShipInfoBean[] townShipInfoBean;
										townShipInfoBean = Utility.getTownShipListBean(mChiefInfoAct).getList();
										// An empty list leaves the earlier bean and the views as
										// they were.
										if (townShipInfoBean.length > 0) {
											mTownShipInfoBean = townShipInfoBean[0];
											// The reply can arrive before the fragment is
											// attached, so ticks start at once and repeat every
											// 200 ms. Example: the reply comes at 0 ms and the
											// fragment is added at 450 ms; the ticks at 0, 200 and
											// 400 ms do nothing, and the one at 600 ms posts
											// SET_CHIEF_INFO and cancels.
											final Timer timer = new Timer();
											timer.schedule(new TimerTask() {
												@Override
												public void run() {
													if (ChiefInfoFragment.this.isAdded()) {
														mHandler.sendEmptyMessage(SET_CHIEF_INFO);
														timer.cancel();
													} else if (mDestroyed) {
														timer.cancel();
													}
												}
											}, 0, 200);     //每 200ms 執行一次
										}
									}
								}
							});
				}catch (Exception e){
					Log.d(TAG, e.toString());
					e.printStackTrace();
					// On any exception, the dialog closes and apiManager's dialogHandler receives
					// message 1.
					mDialog.dismiss();
					apiManager.dialogHandler.sendEmptyMessage(1);
				}
			}
		};
		thread.start();
	}

	/**
	 * Static, and holds the fragment only through a WeakReference, so a queued message does not
	 * keep the fragment alive.
	 */
	private static class ViewHandler extends Handler {
		private WeakReference<ChiefInfoFragment> refActivity;
		private ViewHandler(ChiefInfoFragment view) {
			refActivity = new WeakReference<ChiefInfoFragment>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			ChiefInfoFragment activity = refActivity.get();
			// Any what other than SET_CHIEF_INFO is ignored.
			switch(msg.what) {
				case SET_CHIEF_INFO:
					activity.setupBasicInfo();
					activity.setupPhoto();
					activity.setupMoreInfo();
					break;
			}
		}
	}
}
