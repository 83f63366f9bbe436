/*
 * Shows the members of one device in a list. onCreate reads the device id from the "deviceGid"
 * extra, builds the title bar and list, starts a background HandlerThread and posts message 10 to
 * an ApiHandler on it. That handler fetches and parses the user list into memberInfoList, then
 * signals UIHandler on the main thread, which binds the list to a MemberAdapter. memberInfoList is
 * the state the two threads share: it is written only by ApiHandler and read only by
 * showMemberData after the signal. onDestroy quits the worker thread.
 */
package com.pelroren.mainactivity;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.MemberInfo;
import com.quaronex.smarttown.server.ApiManager;
import com.quaronex.smarttown.server.ParseResult;
import com.quaronex.smarttown.server.object.CloudServerJson;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.BaseActivity;
import com.quaronex.smarttown.viewactivity.adapter.MemberAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class MemberListActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = "MemberListActivity";
    private ListView memberLV;

    /**
     * Stays null when the activity is started without a "deviceGid" extra, and is passed to the
     * request as is.
     */
    private String deviceId;
    private ArrayList<MemberInfo> memberInfoList;

    private ApiManager apiManager;

    /**
     * Built in onCreate with no looper argument, so it binds to the main thread and its messages
     * run on the UI thread.
     */
    private UIHandler uiHandler;

    private HandlerThread apiThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_list);

        getBundle();
        initInvitationView();
        apiManager = new ApiManager(MemberListActivity.this);
        // apiManager and uiHandler must both be set before message 10 is sent, because the worker
        // thread uses both as soon as it handles it.
        uiHandler = new UIHandler(this);
        apiThread = new HandlerThread("apiThread");
        apiThread.start();
        ApiHandler apiHandler = new ApiHandler(apiThread.getLooper());
        // 10: request the device's user list
        apiHandler.sendEmptyMessage(10);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (apiThread != null) {
            // Quitting the looper discards queued messages, so a request that has not started yet
            // never runs after the screen is closed.
            apiThread.quit();
        }
        super.onDestroy();
    }

    private void getBundle() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            deviceId = bundle.getString("deviceGid");
        }
    }

    private void initInvitationView() {
        TextView title = (TextView)findViewById(R.id.txt_titlebar);
        title.setText(getResources().getString(R.string.memberList));

        Button titleLeftBtn = (Button)findViewById(R.id.btn_title_left);
        titleLeftBtn.setText(R.string.back);
        titleLeftBtn.setVisibility(View.VISIBLE);
        titleLeftBtn.setOnClickListener(this);

        memberLV = (ListView)findViewById(R.id.list_member);
    }

    private void showMemberData() {
        // Null when the fetch returned nothing, in which case the list is left without an adapter.
        if (memberInfoList != null) {
            MemberAdapter adapter = new MemberAdapter(this, memberInfoList);
            memberLV.setAdapter(adapter);
        }
    }

    @Override
    public void onClick(View v) {
        // The back button is the only view registered with this listener.
        switch (v.getId()) {
            case R.id.btn_title_left:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Runs on apiThread's looper, so the blocking network call stays off the main thread; it is a
     * non-static inner class so it can write the activity's fields.
     */
    private class ApiHandler extends Handler {

        public ApiHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // When offline the request is dropped and no message goes to uiHandler, so the list
            // stays empty.
            if(!Utility.isInternetAvailable(MemberListActivity.this)){
                Utility.showAlertDialog(MemberListActivity.this, "",
                        getResources().getString(R.string.noNetworkConnectivity),
                        getString(R.string.ok), null);
            }
            else {
                switch (msg.what) {
                    case 10:
                        CloudServerJson cloudJson = apiManager.getDeviceUserList(apiManager.getToken(), deviceId);
                        if(cloudJson != null) {
                            memberInfoList = ParseResult.parseDeviceUserList((JSONObject) cloudJson.getJsonObj());
                        } else {
                            Log.d(TAG, "getDeviceUserList is null");
                            memberInfoList = null;
                        }
                        // The message carries no data; UIHandler only reads the shared field.
                        uiHandler.sendMessage(Message.obtain());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Static and holding only a weak reference, so a queued message does not keep a finished
     * activity from being collected.
     */
    private static class UIHandler extends Handler {

        private WeakReference<MemberListActivity> refActivity;

        public UIHandler(MemberListActivity localActivity) {
            refActivity = new WeakReference<MemberListActivity>(localActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            MemberListActivity localActivity = refActivity.get();
            super.handleMessage(msg);
            // The activity has already been collected, so there is no view to update.
            if (localActivity == null) {
                return;
            }
            localActivity.showMemberData();
        }
    }
}
