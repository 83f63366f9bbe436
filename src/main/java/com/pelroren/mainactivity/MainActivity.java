/*
 * Hosts two pages, an info page and a location page, in a swipeable pager that opens on the
 * location page. Both pages share one selected device position, deviceIdPos, which the fragments
 * set through the OnMainScreenChangeListener methods. The activity refreshes the info page when it
 * is selected and the location page when scrolling settles. It also starts push registration,
 * sends a received registration token to the server, and clears the badge on resume. When the
 * current tracker is reported as reset, by a flag on resume or by an EventBus event, it offers to
 * restart itself.
 */
package com.pelroren.mainactivity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.IntentCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;

import com.quaronex.smarttown.GlobalValue;
import com.quaronex.smarttown.R;
import com.quaronex.smarttown.server.ApiManager;
import com.quaronex.smarttown.util.Custom.CustomViewPager;
import com.quaronex.smarttown.util.UIFunction;
import com.quaronex.smarttown.util.Utility;
import com.pelroren.gcm.RegistrationIntentService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.valtano.eventbus.CloudApiFinishEvent;
import com.valtano.eventbus.ReceiveResetDefaultEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity implements ViewPager.OnPageChangeListener,
        OnMainScreenChangeListener {

    private static final String TAG = "MainActivity";
    public static final int INFO_FRAGMENT = 0;
    public static final int LOCATION_FRAGMENT = 1;
    /**
     * Request code passed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private CustomViewPager mViewPager;
    private IntentFilter mIntentFilter;
    private ViewPagerAdapter mViewPagerAdapter;
    private ApiManager apiManager;

    public InfoFragment infoFragment;
    public LocationFragment locationFragment;

    /**
     * Selected device position shared by both pages; it starts at 0 and changes only through
     * setDeviceIdPos.
     */
    private int deviceIdPos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_main);

        apiManager = new ApiManager(this);

        // get gcm registration token
        if (checkPlayServices()) {
            Intent intent = new Intent(getApplicationContext(), RegistrationIntentService.class);
            startService(intent);
        }

        // The adapter holds this same list object, so fragments added below are visible to it even
        // before updateFragmentList notifies it.
        List<Fragment> mFragmentList = new ArrayList<>();
        mViewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), mFragmentList);
        mViewPager = (CustomViewPager) findViewById(R.id.viewPagerForMain);

        // After recreation the FragmentManager still holds the earlier pages, and reusing them
        // keeps their state and avoids duplicates. This lookup needs mViewPager assigned just
        // above, because the tag includes its id.
        if(findFragmentByPosition(INFO_FRAGMENT) == null) {
            Log.d(TAG, "findFragmentByPosition is null");
            infoFragment = new InfoFragment();
            locationFragment = new LocationFragment();
        }else {
            Log.d(TAG, "findFragmentByPosition not null");
            infoFragment = (InfoFragment) findFragmentByPosition(INFO_FRAGMENT);
            locationFragment = (LocationFragment) findFragmentByPosition(LOCATION_FRAGMENT);
        }

        mFragmentList.add(infoFragment);
        mFragmentList.add(locationFragment);

        // set view pager
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.addOnPageChangeListener(this);
        // The location page is shown first.
        mViewPager.setCurrentItem(LOCATION_FRAGMENT);
        mViewPagerAdapter.updateFragmentList(mFragmentList);

        // intent filter for the gcm token broadcast
        mIntentFilter = new IntentFilter();
        // Must match the action checked in mReceiver.
        mIntentFilter.addAction("com.spott.gcm.action");
    }

    /**
     * Pages come from a list, and every position simply indexes it. getItemPosition keeps the
     * default, which reports pages as unchanged, so notifyDataSetChanged does not replace
     * fragments that already exist.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter{
        private List<Fragment> fragmentList;

        public ViewPagerAdapter(FragmentManager fm, List<Fragment> fragmentList) {
            super(fm);
            this.fragmentList = fragmentList;
        }

        @Override
        public Fragment getItem(int position) {
            Log.d(TAG, "getItem : " + position);
            Fragment fragment;
            switch (position){
                case INFO_FRAGMENT:
                    fragment = this.fragmentList.get(position);
                    break;
                case LOCATION_FRAGMENT:
                    fragment = this.fragmentList.get(position);
                    break;
                default:
                    fragment = this.fragmentList.get(position);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return this.fragmentList.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        public void updateFragmentList(List<Fragment> fragmentList) {
            this.fragmentList = fragmentList;
            this.notifyDataSetChanged();
        }
    }

    /**
     * Builds the tag FragmentPagerAdapter gives its fragments. getItemId defaults to the position,
     * so page 0 in a pager with id N has tag "android:switcher:N:0". Returns null if that page was
     * never added.
     */
    public Fragment findFragmentByPosition(int position) {
        FragmentPagerAdapter fragmentPagerAdapter = mViewPagerAdapter;
        return getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + mViewPager.getId() + ":"
                        + fragmentPagerAdapter.getItemId(position));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        // Paired with unregister in onStop, so the onEventMainThread methods receive events only
        // while the activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        // Must stay paired with unregisterReceiver in onPause. Unregistering a receiver that is
        // not registered throws IllegalArgumentException. Only senders holding the app's signature
        // permission reach it.
        registerReceiver(mReceiver, mIntentFilter, getPackageName() + ".permission.C2D_MESSAGE", null);

        GlobalValue globalValue = (GlobalValue) getApplication();
        // Shares this activity's ApiManager through the Application object.
        globalValue.setAPIManager(apiManager);

        if(apiManager != null){
            Log.d(TAG, "Remove Badge");
            apiManager.updateBadgeNumber(apiManager.getToken(), "0");
        }
        Log.d(TAG, "globalValue.isDeviceReset(): "+ globalValue.getDeviceResetFlag());

        // The flag is cleared before the dialog is shown, so it appears once per reset.
        if (globalValue.getDeviceResetFlag()) {
            globalValue.setDeviceResetFlag(false);
            Utility.showAlertDialog(this, "Current Tracker does not exist.", R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // restart main activity
                    Intent intent = new Intent(MainActivity.this, MainActivity.class);
                    ComponentName cn = intent.getComponent();
                    // Clears the task and starts a new MainActivity as its root.
                    Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
                    startActivity(mainIntent);
                }
            });

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // unregister receiver
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls methods named onEventMainThread on the main thread; this one reloads the info
     * page only if that page is showing.
     */
    public void onEventMainThread(CloudApiFinishEvent event) {
        Log.d(TAG, "CloudApiFinishEvent");
        if(mViewPager.getCurrentItem() == INFO_FRAGMENT)
            infoFragment.initInfoFragmentData(deviceIdPos);
    }

    public void onEventMainThread(ReceiveResetDefaultEvent event) {
        Log.d(TAG, "ReceiveResetDefaultEvent");
        ((GlobalValue) getApplication()).setDeviceResetFlag(false);
        Utility.showAlertDialog(this, "Current Tracker does not exist.", R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // restart main activity
                Intent intent = new Intent(MainActivity.this, MainActivity.class);
                ComponentName cn = intent.getComponent();
                Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
                startActivity(mainIntent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int resultCode = googleAPI.isGooglePlayServicesAvailable(this);
        // Returns false both when the dialog can let the user fix Play Services and when the
        // device is unsupported; in both cases registration is skipped.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(resultCode)) {
                googleAPI.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.d(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sender must put registerToken in the extras.
            if(intent.getAction().equalsIgnoreCase("com.spott.gcm.action")){
                final String RegisterToken = intent.getExtras().getString("registerToken");
                Log.d(TAG, "RegisterToken received");

                // onReceive runs on the main thread, so the server update runs on a new thread.
                Thread thread = new Thread(new Runnable(){
                    @Override
                    public void run() {
                        apiManager.updateLoginData(apiManager.getToken(), RegisterToken);
                    }
                });
                thread.start();
            }
        }
    };

    public int getDeviceIdPos() {
        return deviceIdPos;
    }

    public void changeFragment(int fragmentId) {
        switch (fragmentId) {
            case INFO_FRAGMENT:
                mViewPager.setCurrentItem(fragmentId);
                break;

            case LOCATION_FRAGMENT:
                mViewPager.setCurrentItem(fragmentId);
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;
        // On the location page every key-up is passed to the fragment and reported as handled, so
        // super never sees it, including the back key.
        if (mViewPager.getCurrentItem() == LOCATION_FRAGMENT) {
            locationFragment.onKeyUp(keyCode);
        } else
            result = super.onKeyUp(keyCode, event);
        return result;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        Log.d(TAG, "onPageSelected :" + position);
        // Info data loads when its page is selected; the location page instead updates in
        // onPageScrollStateChanged once the swipe settles.
        if(mViewPager.getCurrentItem() == INFO_FRAGMENT) {
            infoFragment.initInfoFragmentData(deviceIdPos);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        Log.d(TAG, "onPageScrollStateChanged :" + state);
        if(state == ViewPager.SCROLL_STATE_IDLE && mViewPager.getCurrentItem() == LOCATION_FRAGMENT) {
            locationFragment.updateDeviceInfo(deviceIdPos);
        }
    }

    @Override
    public void setDeviceIdPos(int position) {
        this.deviceIdPos = position;
    }

    @Override
    public void setPagingEnabled(boolean isEnabled) {
        Log.d(TAG, "pagingEnabled :" + isEnabled);
        mViewPager.setPagingEnabled(isEnabled);
    }

    @Override
    public void setDefaultAvatar(int profileMode) {
        UIFunction.setDummyAvatarImg(infoFragment.avatarBtn, profileMode);
        UIFunction.setDummyAvatarImg(locationFragment.avatarBtn, profileMode);
        // Clearing the stored bitmap makes setAvatar fall back to the dummy image.
        Utility.setPictureBitmap(null);
    }

    @Override
    public void setAvatar(int profileMode) {
        Bitmap bitmap = Utility.getPictureBitmap();
        // Both pages always receive the same avatar.
        if (bitmap == null) {
            UIFunction.setDummyAvatarImg(infoFragment.avatarBtn, profileMode);
            UIFunction.setDummyAvatarImg(locationFragment.avatarBtn, profileMode);
        } else {
            infoFragment.avatarBtn.setImageBitmap(bitmap);
            locationFragment.avatarBtn.setImageBitmap(bitmap);
        }
    }
}
