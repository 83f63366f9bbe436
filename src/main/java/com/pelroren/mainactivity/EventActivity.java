/*
 * Lists abnormal events for one device, loaded page by page from the cloud, and lets the user
 * switch its notifications on or off. Network calls run on a private HandlerThread through
 * apiHandler: message 3 loads a page and message 22 saves the notification switch. List changes
 * and view updates are posted back to the main thread through uiHandler. historyArray is the
 * shared list: it is replaced on resume, cleared on pull-to-refresh, appended to with each page,
 * and read by the adapter. Device data arrives as intent extras, and the notification state goes
 * back as the activity result on leaving.
 */
package com.pelroren.mainactivity;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.content.IntentCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.HistoryInfo;
import com.quaronex.smarttown.server.ApiManager;
import com.quaronex.smarttown.server.ParseResult;
import com.quaronex.smarttown.server.object.CloudServerJson;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.BaseActivity;
import com.quaronex.smarttown.viewactivity.adapter.MainHistoryAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EventActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener{

    private static final String TAG = EventActivity.class.getSimpleName();
    private Context mContext;
    /**
     * Page size sent with each query; dataIndex is the offset of the first row, so the second page
     * starts at "20".
     */
    private static final int EVENT_DATA_COUNT = 20;

    private SwipeRefreshLayout swipeRefreshLayout;
    private SwipeRefreshLayout refreshNoEventLayout;
    private ListView mListView;
    private MainHistoryAdapter adapter;
    private ApiManager apiManager;
    private ArrayList<HistoryInfo> historyArray;

    private String devMac;
    private String devId;
    private String bindDeviceTime;
    private String currentTime;
    private String previousTime;
    /**
     * Row offset of the next page, kept as a string. It is reset to "0" on resume and refresh, and
     * set to the adapter count when the user scrolls to the end.
     */
    private String dataIndex = "0";
    private boolean isNotificationOn = false;

    /**
     * Bound to the background thread started in onCreate; only messages 3 and 22 do anything
     * there.
     */
    private Handler apiHandler;
    private static final int UPDATE_EVENT_VIEW = 2000;
    private static final int SAVE_SUCCESS = 2001;
    private static final int SAVE_FAIL = 2002;
    private static final int DEV_NOT_EXIST = 2003;

    private UIHandler uiHandler;
    /**
     * Main-thread handler that holds the activity through a WeakReference, so queued messages do
     * not keep a finished activity alive.
     */
    private static class UIHandler extends Handler {
        private WeakReference<EventActivity> refActivity;

        public UIHandler(EventActivity localActivity) {
            this.refActivity = new WeakReference<>(localActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            final EventActivity localActivity = refActivity.get();
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_EVENT_VIEW:
                    localActivity.updateEventView();
                    break;

                case SAVE_SUCCESS:
                    Utility.showToast(localActivity, localActivity.getString(R.string.dataSaveSuccess));
                    break;

                case SAVE_FAIL:
                    Utility.showToast(localActivity, localActivity.getString(R.string.dataSaveFail));
                    break;

                case DEV_NOT_EXIST:
                    // The server reported that the device no longer exists; after OK, the task
                    // restarts at MainActivity and this screen closes.
                    Utility.showAlertDialog(localActivity, null, localActivity.getString(R.string.trackerNotExist), localActivity.getString(R.string.ok), null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // restart application
                            Intent intent = new Intent(localActivity, MainActivity.class);
                            ComponentName cn = intent.getComponent();
                            // makeRestartActivityTask builds an intent that clears the current
                            // task and starts MainActivity as its root.
                            Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
                            localActivity.startActivity(mainIntent);
                            localActivity.finish();
                        }
                    });
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);
        mContext = this;

        // Extras must be read before the views are built, because initNotificationLayout sets the
        // switch from isNotificationOn.
        getBundle();
        initEventView();

        apiManager = new ApiManager(this);
        uiHandler = new UIHandler(this);

        // Started once per activity instance and stopped from onDestroy; every ApiManager call
        // below runs on it, off the main thread.
        HandlerThread apiThread = new HandlerThread("apiThread");
        apiThread.start();
        apiHandler = new Handler(apiThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // query abnormal events
                    case 3:
                        Utility.setEventList(mContext, null);
                        // Keeps only the text before the first '.', so anything from the dot on is
                        // dropped; the bind time must be supplied by the bundle and must contain a
                        // dot.
                        String dateString = bindDeviceTime.substring(0, bindDeviceTime.indexOf("."));
                        // The window starts 1000 before the parsed bind time and ends at the
                        // current clock, so an event stamped exactly at the bind time is included.
                        long timeStamp = Utility.getTimeStampForString(dateString) - 1000;
                        currentTime = String.valueOf(System.currentTimeMillis());
                        previousTime = String.valueOf(timeStamp);

                        // Requests at most EVENT_DATA_COUNT rows within that window, starting at
                        // row dataIndex.
                        CloudServerJson cJson =apiManager.queryAbnormalEvent(devMac, previousTime, currentTime, dataIndex, String.valueOf(EVENT_DATA_COUNT));
                        if (cJson != null) {
                            if (historyArray == null) {
                                Log.d(TAG, "historyArray is null, new ArrayList<>");
                                historyArray = new ArrayList<>();
                            }

                            ArrayList<HistoryInfo> arrayList = ParseResult.parseEventInfo(mContext, (JSONObject) cJson.getJsonObj());
                            if (arrayList != null) {
                                final ArrayList<HistoryInfo> pageArray = arrayList;
                                // The page is appended on the main thread, where the adapter reads
                                // the list. This post is queued ahead of UPDATE_EVENT_VIEW below,
                                // so the view updates after the rows are added.
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        historyArray.addAll(pageArray);
                                    }
                                });
                            }
                            // Runs on this thread before the posted addAll, so the logged size
                            // does not yet include this page.
                            Log.d(TAG, "historyArray size: "+historyArray.size());
                        }else {
                            // With no response the list is emptied, so updateEventView switches to
                            // the no-event layout.
                            Log.d(TAG,"cJson is null");
                            Utility.setEventList(mContext, null);
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    historyArray.clear();
                                }
                            });
                        }
                        // Sent in both branches and after the posts above, so a failed query still
                        // stops the refresh spinner or sends the dialog message.
                        uiHandler.sendEmptyMessage(UPDATE_EVENT_VIEW);
                        break;

                    // edit notification setting
                    case 22:
                        // The toggle listener has already set isNotificationOn before it sent this
                        // message.
                        cJson = apiManager.editNotification(apiManager.getToken(), devId, isNotificationOn);
                        if (cJson != null) {
                            try {
                                String codeStr = ((JSONObject) cJson.getJsonObj()).getJSONObject("status").getString("code");
                                // Status code 1464 means the device is gone, and any other code
                                // counts as saved. A null response reports failure, while a
                                // JSONException sends no message at all.
                                if(codeStr.equalsIgnoreCase(String.valueOf(1464))){
                                    uiHandler.sendEmptyMessage(DEV_NOT_EXIST);
                                }else{
                                    uiHandler.sendEmptyMessage(SAVE_SUCCESS);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else
                            uiHandler.sendEmptyMessage(SAVE_FAIL);
                        break;
                }
                // Returning false lets the Handler's own handleMessage run too, which does nothing
                // for a plain Handler.
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Each resume reloads from the first page into a new list. The adapter was dropped in
        // onStop, so updateEventView builds a new one around this list.
        dataIndex = "0";
        historyArray = new ArrayList<>();
        // Message 0 goes to the ApiManager dialog handler before the load; updateEventView later
        // sends 1 unless a swipe refresh is running.
        apiManager.dialogHandler.sendEmptyMessage(0);
        apiHandler.sendEmptyMessage(3);
    }

    private void getBundle(){
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            devMac = bundle.getString("eventDevMAC");
            bindDeviceTime = bundle.getString("eventDevBindTime");
            // saveSettings uses the same key for the result it returns.
            isNotificationOn = bundle.getBoolean("eventDevNotifyStatua");
            devId = bundle.getString("deviceGid");
        }
    }

    private void initEventView() {
        TextView title = (TextView) findViewById(R.id.txt_titlebar);
        title.setText(getResources().getString(R.string.event));

        Button titleLeftImg = (Button) findViewById(R.id.btn_title_left);
        titleLeftImg.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_close_selector, 0 , 0 ,0);
        titleLeftImg.setBackgroundResource(R.color.transparent);
        titleLeftImg.setVisibility(View.VISIBLE);
        titleLeftImg.setOnClickListener(this);

        mListView = (ListView) findViewById(R.id.list_event);
        mListView.setOnScrollListener(this);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_event_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        refreshNoEventLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_no_event_layout);
        refreshNoEventLayout.setOnRefreshListener(this);

        initNotificationLayout();
    }

    private void initNotificationLayout(){
        ToggleButton notificationSwitch = (ToggleButton) findViewById(R.id.btn_notification_toggle);
        // setChecked runs before the listener is attached, so setting the initial state does not
        // trigger a save.
        notificationSwitch.setChecked(isNotificationOn);
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isNotificationOn = isChecked;
                // Each toggle queues one save. Rapid toggles queue several, and each sends the
                // value that is current when it runs.
                apiHandler.sendEmptyMessage(22);
            }
        });
    }

    private void updateEventView() {
        Log.d(TAG, "updateEventView()");
        // Only the visible layout can be refreshing. If it is not, the load came from resume or
        // scrolling, so dialog message 1 is sent instead.
        if (swipeRefreshLayout.getVisibility() == View.VISIBLE) {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
                mListView.setEnabled(true);

            } else
                apiManager.dialogHandler.sendEmptyMessage(1);

        } else {
            if (refreshNoEventLayout.isRefreshing()) {
                refreshNoEventLayout.setRefreshing(false);
                mListView.setEnabled(true);

            } else
                apiManager.dialogHandler.sendEmptyMessage(1);
        }

        if (historyArray !=null && historyArray.size() > 0) {
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            refreshNoEventLayout.setVisibility(View.GONE);
            // The adapter keeps a reference to historyArray, so later pages only need
            // notifyDataSetChanged. It is rebuilt after onStop because onResume replaces the list.
            if(adapter == null)
                mListView.setAdapter(adapter = new MainHistoryAdapter(this, historyArray));
            else
                adapter.notifyDataSetChanged();
        } else {
            swipeRefreshLayout.setVisibility(View.GONE);
            refreshNoEventLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
        // Dropping the adapter forces a new one bound to the list created in the next onResume.
        // Only pending loads are removed; a queued notification save still runs.
        adapter = null;
        apiHandler.removeMessages(3);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Queued last, so a notification save still pending goes out before the thread ends.
        apiHandler.post(new Runnable() {
            @Override
            public void run() {
                apiHandler.getLooper().quit();
            }
        });
    }

    @Override
    public void onRefresh() {
        if(swipeRefreshLayout.getVisibility() == View.VISIBLE)
            swipeRefreshLayout.setRefreshing(true);
        else
            refreshNoEventLayout.setRefreshing(true);
        // The list is disabled while refreshing and is enabled again in updateEventView.
        mListView.setEnabled(false);

        dataIndex = "0";
        // Cleared on the main thread before the reload is queued; the new first page is then
        // appended to the emptied list.
        if(historyArray != null)
            historyArray.clear();
        apiHandler.sendEmptyMessage(3);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            // getChildAt takes an index among the visible children, while getLastVisiblePosition
            // returns an adapter position, so v is null once that position reaches the child
            // count.
            View v = mListView.getChildAt(mListView.getLastVisiblePosition());

            // Loads the next page when the last visible row is the adapter's last one; for
            // example, with 20 rows, position 19 sets dataIndex to "20". Earlier rows stay in the
            // list.
            if (v == null && mListView.getLastVisiblePosition() == (adapter.getCount() -1)) {
                dataIndex = String.valueOf(adapter.getCount());
                apiManager.dialogHandler.sendEmptyMessage(0);
                apiHandler.sendEmptyMessage(3);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Only sets the result; the caller finishes or lets the back key go on afterwards.
     */
    private void saveSettings() {
        Intent intent = new Intent();
        intent.putExtra("eventDevNotifyStatua", isNotificationOn);
        setResult(RESULT_OK, intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_title_left:
                saveSettings();
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The result is set before super.onKeyUp processes the back press.
        if(keyCode == KeyEvent.KEYCODE_BACK)
            saveSettings();
        return super.onKeyUp(keyCode, event);
    }

}
