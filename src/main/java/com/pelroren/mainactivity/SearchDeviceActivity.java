/*
 * Scans for nearby Bluetooth LE devices and lists those whose name starts with "SPOTT" so the user
 * can pick one to activate. Every onResume and every pull-to-refresh go through
 * showView(SEARCH_DEVICE), which clears both lists, starts a BLEScan and the loading animation,
 * and binds a new SearchDeviceResultAdapter. BLEScan then reports each device through onScanResult
 * and reports timeouts through scanTimeout. deviceArrayList and rssiArrayList are parallel: entry
 * i of one belongs with entry i of the other. Tapping a row stops the scan and opens
 * ConfirmActivity with the chosen device, and onStop stops scanning and the animation.
 */
package com.pelroren.mainactivity;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.BaseActivity;
import com.quaronex.smarttown.viewactivity.adapter.SearchDeviceResultAdapter;
import com.quaronex.smarttown.viewactivity.mainscreen.adddevice.bt.service.BLEScan;

import java.util.ArrayList;
import java.util.List;

/**
 * TargetApi(21) only silences lint for API 21 classes such as ScanResult; it does not check the
 * running platform version.
 */
@TargetApi(21)
public class SearchDeviceActivity extends BaseActivity implements AdapterView.OnItemClickListener, BLEScan.BLEScanCallback {
    
    private final static String TAG = SearchDeviceActivity.class.getSimpleName();

    /**
     * Callers pass ordinal() values to showView instead of the enum itself.
     */
    private enum ViewType {SEARCH_DEVICE, RESULT_DEVICE}

    private TextView descriptionTxt;
    private ListView deviceLV;
    private AnimationDrawable frameAnimation;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SearchDeviceResultAdapter resultAdapter;

    /**
     * Both lists are handed to the adapter in setListData; onScanResult appends to them together
     * and then calls notifyDataSetChanged.
     */
    private ArrayList<BluetoothDevice> deviceArrayList = new ArrayList<BluetoothDevice>();
    private ArrayList<Integer> rssiArrayList = new ArrayList<Integer>();

    private BLEScan mBLEScan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searching_device);

        mBLEScan = new BLEScan(this);
        mBLEScan.setBLEScanCallback(this);

        initSearchDeviceView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showView(ViewType.SEARCH_DEVICE.ordinal());
    }

    private void initSearchDeviceView() {
        TextView title = (TextView)findViewById(R.id.txt_titlebar);
        title.setText(getResources().getString(R.string.addNewDevice));

        Button titleLeftImg = (Button)findViewById(R.id.btn_title_left);
        titleLeftImg.setText(R.string.cancel);
        titleLeftImg.setVisibility(View.VISIBLE);
        titleLeftImg.setOnClickListener(mTitleLeftImgListener);

        ImageView loadingImg = (ImageView)findViewById(R.id.img_search_loading);
        // The layout must give this image an AnimationDrawable background, or this cast throws
        // ClassCastException.
        frameAnimation = (AnimationDrawable) loadingImg.getBackground();

        descriptionTxt = (TextView)findViewById(R.id.txt_search_device_msg);

        deviceLV = (ListView)findViewById(R.id.list_result_device);
        deviceLV.setOnItemClickListener(this);

        //restart scan from here
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_bt_dev_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                // make sure the ble scan process is stop
                if (frameAnimation.isRunning()){
                    Log.d(TAG, "Need to stop scan BT device.");
                    // the previous scan may still be running, stop it first
                    mBLEScan.removeHandlerCallbacksAndMessages();
                    mBLEScan.scanLeDevice(false);
                    frameAnimation.stop();
                }
                showView(ViewType.SEARCH_DEVICE.ordinal());
                // The spinner is hidden at once because showView returns as soon as the new scan
                // has started, not when it ends.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void setListData() {
        Log.d(TAG, "setListData()");
        // Both lists are cleared together so their indexes stay aligned and results from an
        // earlier scan do not remain.
        deviceArrayList.clear();
        rssiArrayList.clear();
        mBLEScan.scanLeDevice(true);
        frameAnimation.start();
        resultAdapter = new SearchDeviceResultAdapter(this, deviceArrayList, rssiArrayList);
        deviceLV.setAdapter(resultAdapter);
    }

    private void showView(int viewTypeOrdinal) {
        if(viewTypeOrdinal == ViewType.SEARCH_DEVICE.ordinal()) {
            setListData();
            descriptionTxt.setText(getResources().getString(R.string.searchNewDevice));
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }
        else if(viewTypeOrdinal == ViewType.RESULT_DEVICE.ordinal()) {
            descriptionTxt.setText(getResources().getString(R.string.pickupMsg));
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Callbacks still queued in BLEScan are removed too, so none of them runs while the screen
        // is hidden.
        mBLEScan.stopScan();
        mBLEScan.removeHandlerCallbacksAndMessages();

        if(frameAnimation != null)
            frameAnimation.stop();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getApplicationContext(), ConfirmActivity.class);
        // The row position indexes deviceArrayList directly, which matches because the adapter was
        // built on that same list; BluetoothDevice is Parcelable, so it fits in the extra.
        intent.putExtra("activateDevice", deviceArrayList.get(position));
        mBLEScan.scanLeDevice(false);
        frameAnimation.stop();
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    private View.OnClickListener mTitleLeftImgListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    @Override
    public void onScanResult(BluetoothDevice device, int Rssi) {
        Log.d(TAG, "onScanResult device name:"+device.getName() + " ; rssi: " + Rssi);
        boolean isNewDevice = true;
        // Runs for every result, including ones filtered out below, and only swaps the description
        // text.
        showView(ViewType.RESULT_DEVICE.ordinal());
        if (device.getName() != null) {
            if (device.getName().startsWith("SPOTT")) {
                // Duplicates are matched by name, ignoring case, not by address. For example, if
                // two devices are both named "SPOTT-01", only the first is listed and its first
                // RSSI is kept.
                for (int i = 0; i < deviceArrayList.size(); i++) {
                    if (device.getName().equalsIgnoreCase(deviceArrayList.get(i).getName()))
                        isNewDevice = false;
                }
                if (isNewDevice) {
                    deviceArrayList.add(device);
                    rssiArrayList.add(Rssi);
                    resultAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {

    }

    @Override
    public void onScanFailed(int errorCode) {

    }

    @Override
    public void isShowScanImage(Boolean startAnimation) {
        // Only stops the animation; setListData is what starts it.
        if (!startAnimation)
            frameAnimation.stop();
    }

    @Override
    public void scanTimeout(int status) {
        Log.d(TAG, "scanTimeout()");
        // Reacts only when nothing was found: status 2 opens SetupFailActivity, and any other
        // status shows the turn-on-Bluetooth message.
        if (deviceArrayList.size() == 0) {
            if (status == 2) {
                Intent intent = new Intent(this, SetupFailActivity.class);
                startActivity(intent);
            }
            else {
                Utility.showAlertDialog(this, null, getString(R.string.turnOnBTMsg), getString(R.string.ok), null);
            }
        }
    }
}
