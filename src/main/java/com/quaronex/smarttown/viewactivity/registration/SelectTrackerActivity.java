/*
 * Lets the user pick one tracker from a list and hands the chosen list position back to the caller
 * as the "deviceIdentifier" result extra. onCreate reads the starting position and group id from
 * the intent, then builds a CheckTrackerManager whose onTrackerExist callback reports a status and
 * a position. On an EXIST or NO_EXIST status the device list is reloaded from Utility, and
 * UIHandler rebuilds the adapter and highlights that position. Pulling to refresh repeats the
 * check with the list disabled, and while a refresh is running the close button and the back key
 * are ignored.
 */
package com.quaronex.smarttown.viewactivity.registration;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.DeviceInfo;
import com.quaronex.smarttown.server.ApiManager;
import com.quaronex.smarttown.util.CheckTrackerManager;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.BaseActivity;
import com.quaronex.smarttown.viewactivity.adapter.SelectTrackerAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SelectTrackerActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        CheckTrackerManager.TrackerExistCallback, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Message codes for UIHandler: SHOW_SELECTED_VIEW rebuilds the list and restores the
     * selection, and DISMISS_SWIPE_REFRESH ends the refresh state and re-enables the list.
     */
    private static final int SHOW_SELECTED_VIEW = 100;
    private static final int DISMISS_SWIPE_REFRESH = 101;

    /**
     * List position of the selected tracker. It starts from the intent extra (0 when there are no
     * extras), is overwritten by every tracker check and every tap, and is what saveSettings
     * returns.
     */
    private int deviceIdPos;
    private String deviceGid;
    private ListView mTrackerList;
    private UIHandler uiHandler;
    private ApiManager apiManager;
    private SelectTrackerAdapter selectTrackerAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ArrayList<DeviceInfo> deviceInfoArray ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_tracker);

        apiManager = new ApiManager(this);
        uiHandler = new UIHandler(this);
        getBundle();
        initSelectTrackerView();

        // Without a connection no check is started, so the list never gets an adapter and only the
        // alert is shown.
        if(Utility.isInternetAvailable(this)) {
            // Message 0 to the dialog handler is paired with message 1, which onTrackerExist or
            // UIHandler sends once the check answers.
            apiManager.dialogHandler.sendEmptyMessage(0);
            // Nothing beyond construction and setTrackerExistCallback is called here; the outcome
            // arrives through onTrackerExist.
            CheckTrackerManager checkTrackerManager = new CheckTrackerManager(this, deviceGid);
            checkTrackerManager.setTrackerExistCallback(this);
        } else {
            Utility.showAlertDialog(this, null,
                    getResources().getString(R.string.noNetworkConnectivity), getString(R.string.ok), null);
        }
    }

    private void getBundle() {
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            deviceIdPos = bundle.getInt("deviceIdentifier");
            deviceGid = bundle.getString("deviceGid");
        } else {
            deviceIdPos = 0;
        }
    }

    private void initSelectTrackerView() {
        TextView titleTxt = (TextView) findViewById(R.id.txt_titlebar);
        titleTxt.setText(R.string.mySPOTTs);
        Button titleLeftImg  = (Button) findViewById(R.id.btn_title_left);
        titleLeftImg.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_close_selector, 0, 0, 0);
        titleLeftImg.setBackgroundResource(R.color.transparent);
        titleLeftImg.setVisibility(View.VISIBLE);
        titleLeftImg.setOnClickListener(this);

        mTrackerList = (ListView) findViewById(R.id.list_select_tracker);
        mTrackerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mTrackerList.setOnItemClickListener(this);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_select_tracker_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    /**
     * Only records the result and leaves finishing to the caller. If the user never tapped, the
     * position returned is the intent value or the one last reported by the tracker check.
     */
    private void saveSettings() {
        Intent intent = new Intent();
        intent.putExtra("deviceIdentifier", deviceIdPos);
        setResult(RESULT_OK, intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_title_left:
                // While a swipe refresh is running the button does nothing until
                // DISMISS_SWIPE_REFRESH clears the refreshing state.
                if(!swipeRefreshLayout.isRefreshing()) {
                    saveSettings();
                    finish();
                }
                break;
            default:
                break;

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps can only arrive after SHOW_SELECTED_VIEW has set an adapter, because the list has
        // no items before that, so selectTrackerAdapter is set by then.
        deviceIdPos = position;
        selectTrackerAdapter.setSelectedItem(position);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returning false during a refresh skips super.onKeyUp, which is where the framework turns
        // a back key release into onBackPressed, so back is ignored until the refresh ends.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(swipeRefreshLayout.isRefreshing()) {
                return false;
            }else {
                saveSettings();
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * The first branch ends whichever progress indicator this check used: the swipe spinner for a
     * refresh, or the dialog for the initial check. The position is taken for every status, but
     * the list is reloaded only for EXIST and NO_EXIST; any other status leaves the old list in
     * place.
     */
    @Override
    public void onTrackerExist(int status, int position) {
        if(swipeRefreshLayout.isRefreshing()) {
            uiHandler.sendEmptyMessage(DISMISS_SWIPE_REFRESH);
        } else {
            apiManager.dialogHandler.sendEmptyMessage(1);
        }

        deviceIdPos = position;
        switch (status) {
            case CheckTrackerManager.Status.EXIST:
            case CheckTrackerManager.Status.NO_EXIST:
                deviceInfoArray = Utility.getDeviceInfoList(this);
                uiHandler.sendEmptyMessage(SHOW_SELECTED_VIEW);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        // Disabling the list stops taps from changing the selection while a check that will
        // overwrite deviceIdPos is running; DISMISS_SWIPE_REFRESH enables it again.
        mTrackerList.setEnabled(false);
        CheckTrackerManager checkTrackerManager = new CheckTrackerManager(this, deviceGid);
        checkTrackerManager.setTrackerExistCallback(this);
    }

    /**
     * Runs on the looper of the thread that built it in onCreate, so list and refresh-view updates
     * requested from onTrackerExist happen there. The weak reference keeps queued messages from
     * holding on to the activity.
     */
    private static class UIHandler extends Handler {
        private WeakReference<SelectTrackerActivity> refActivity;

        public UIHandler(SelectTrackerActivity activity) {
            this.refActivity = new WeakReference<SelectTrackerActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final SelectTrackerActivity activity = refActivity.get();
            super.handleMessage(msg);

            // Every message, including DISMISS_SWIPE_REFRESH, also sends dialog message 1.
            activity.apiManager.dialogHandler.sendEmptyMessage(1);
            switch (msg.what) {
                case SHOW_SELECTED_VIEW:
                    // A new adapter is built for each reload, so the selection held by the old
                    // adapter is lost and has to be restored below.
                    activity.selectTrackerAdapter = new SelectTrackerAdapter(activity, activity.deviceInfoArray);
                    activity.mTrackerList.setAdapter(activity.selectTrackerAdapter);
                    // Posted to the list so the selection is applied after the list has taken the
                    // new adapter, using deviceIdPos as it stands when the runnable runs.
                    activity.mTrackerList.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.selectTrackerAdapter.setSelectedItem(activity.deviceIdPos);
                        }
                    });
                    break;
                case DISMISS_SWIPE_REFRESH:
                    activity.swipeRefreshLayout.setRefreshing(false);
                    activity.mTrackerList.setEnabled(true);
                    break;
                default:
                    break;
            }
        }
    }
}
