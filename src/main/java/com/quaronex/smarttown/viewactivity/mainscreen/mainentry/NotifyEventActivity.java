/*
 * Shows the user's event messages in a pull-to-refresh list, opens the related device screen on a
 * tap and marks messages read one at a time or all at once. Each resume or refresh starts a chain.
 * getEventData fetches messages on a worker thread, and success posts UPDATE_EVENT_VIEW to
 * UIHandler. The handler fills the parallel message and id lists through updateEventView, then
 * calls getDeviceList, which feeds downloadPictUrl to attach picture URLs. Reads go through
 * editMsgBox, whose success message flips the local status. The lists are only appended to, so
 * onStop and onRefresh clear them before another fetch.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.mainentry;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quaronex.smarttown.GlobalValue;
import com.quaronex.smarttown.GlobalVariables;
import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.DeviceInfo;
import com.quaronex.smarttown.server.databean.MessageInfo;
import com.quaronex.smarttown.server.databean.MessageList;
import com.quaronex.smarttown.server.databean.PictUrls;
import com.quaronex.smarttown.util.ConstantValue;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.BaseActivity;
import com.quaronex.smarttown.viewactivity.adapter.EventAdapter;
import com.quaronex.smarttown.viewactivity.mainscreen.MainActivityFactory;
import com.valtano.OkhttpServiceManager;
import com.valtano.eventbus.NewNotifyReadChangeEvent;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NotifyEventActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {
    /**
     * Passed as the string "60" for the count argument of getMsgBoxList.
     */
    public static final int EVENT_DATA_COUNT = 60;
    /**
     * Messages whose source equals this value are skipped by updateEventView, so they get no row,
     * no id entry and no picture.
     */
    public static final String MSG_SCR_BULLETIN_BOARD = "Bulletin_board";
    private static final String TAG = NotifyEventActivity.class.getSimpleName();

    private static final int PAGE_COUNT = 5;

    /**
     * Message codes for UIHandler: the first rebuilds the list after a successful fetch, the
     * second marks one message read after a successful edit; onStop removes queued messages of
     * both.
     */
    private static final int UPDATE_EVENT_VIEW = 2000;
    private static final int UPDATE_EVENT_STATUS = 2001;

    private Context mContext;
    private UIHandler uiHandler;
    private Dialog mDialog;

    private ListView mListView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private EventAdapter adapter;
    /**
     * msgInfoArray and msgIdArray are parallel: updateEventView appends a message and its id
     * together and every clear empties both, so index i in one matches index i in the other, which
     * editMsgBox relies on.
     */
    private ArrayList<MessageInfo> msgInfoArray;
    private ArrayList<String> msgIdArray;

    /**
     * Devices matched to messages by getDeviceList, one entry per message that has a matching
     * device, so a device can repeat; this is the input to downloadPictures.
     */
    private ArrayList<DeviceInfo> deviceInfoArray;
    /**
     * Picture URLs keyed by the message object; handed to the adapter when it is created and
     * filled once the picture download succeeds.
     */
    private Map<MessageInfo, PictUrls> pictUrlsMap;

    /**
     * Kept so onStop can dismiss the read-all confirmation if it is still open.
     */
    private AlertDialog alertDialog;
    private String dataIndex = "0";
    /**
     * Only ever set to true, by onStop's scan; onResume and onRefresh reset it so an old result
     * does not carry into a new load.
     */
    private boolean hasUnReadEvent = false;
    /**
     * Set in onStop and cleared in onResume; while set, UIHandler drops a successful list fetch.
     */
    private boolean isStopped = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notify_event);

        // The message list, id list and map are created once here and later cleared and refilled
        // in place, so the objects given to the adapter stay the same.
        msgInfoArray = new ArrayList<>();
        msgIdArray = new ArrayList<>();
        deviceInfoArray = new ArrayList<>();
        pictUrlsMap = new HashMap<>();
        mContext = this;
        // Created on the main thread, so its messages are handled there; worker-thread results
        // pass through it before touching lists or views.
        uiHandler = new UIHandler(this);

        initEventView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Every resume starts a fresh load into lists that onStop has already emptied.
        dataIndex = "0";
        hasUnReadEvent = false;
        isStopped = false;
        showProgress();
        getEventData();
    }
    private void initEventView() {
        TextView title = (TextView) findViewById(R.id.txt_titlebar);
        title.setText(getResources().getString(R.string.event));

        Button titleLeftImg = (Button) findViewById(R.id.btn_title_left);
        titleLeftImg.setText(R.string.back);
        titleLeftImg.setVisibility(View.VISIBLE);
        titleLeftImg.setOnClickListener(this);

        mListView = (ListView) findViewById(R.id.list_event);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on an unread message also sends the read update, but the navigation below
                // happens at once without waiting for that reply.
                if (msgInfoArray.get(position).getStatus().equals("unread")) {
                    editMsgBox(position, "read");
                }
                //preset device type before opening the location activity
                String deviceType = msgInfoArray.get(position).getDevice_type();
                GlobalVariables.getInstance().setCurrentDeviceType(deviceType);

                // The destination activity class depends on the tapped message's device type, and
                // the message source goes along as the "fcmDevId" extra.
                Intent intent = new Intent(
                        NotifyEventActivity.this,
                        MainActivityFactory.createLocationActivityClass(deviceType));

                intent.putExtra("fcmDevId",((MessageInfo)parent.getItemAtPosition(position)).getMessage_source());
                startActivity(intent);
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.refresh_event_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        Button mAllReadBtn = (Button)findViewById(R.id.btn_read_all_event);
        mAllReadBtn.setOnClickListener(this);
    }

    /**
     * The caller shows either the progress dialog or the refresh spinner first; the offline
     * branch, a failed reply and a successful reply through updateEventView each end the progress
     * dialog.
     */
    private void getEventData() {
        Log.d(TAG, "getEventData");

        if(!Utility.isInternetAvailable(mContext)) {
            dismissProgress();
            Utility.showAlertDialog(mContext, "", getString(R.string.networkConnectionTimeout2), getString(R.string.ok), null);
        }else {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        OkhttpServiceManager ok = new OkhttpServiceManager(NotifyEventActivity.this);
                        // Arguments are the user id, the first-install timestamp and the count;
                        // the fetched messages are read later through Utility.getMessageBean, not
                        // from this callback.
                        ok.getMsgBoxList(Utility.getUserId(mContext), Utility.getTSforFirstInstall(),
                                String.valueOf(EVENT_DATA_COUNT), new OkhttpServiceManager.OnResponseListener() {
                            @Override
                            public void handleAPICallback(int state, String reason, String exception) {
                                if (state == ConstantValue.CallbackState.GET_MSG_BOX_LIST_SUCCESS.ordinal()) {
                                    // Only a signal is posted; the handler checks isStopped, so a
                                    // reply that arrives after onStop is not appended to the
                                    // cleared lists.
                                    uiHandler.sendEmptyMessage(UPDATE_EVENT_VIEW);
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            swipeRefreshLayout.setRefreshing(false);
                                            // Re-enabling the list undoes onRefresh's disable, so
                                            // taps work again after a failed refresh.
                                            mListView.setEnabled(true);
                                            dismissProgress();
                                        }
                                    });
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            thread.start();
        }
    }
    /**
     * Runs after each successful list update to link messages to devices; the matching reads
     * Utility.getDeviceInfoList on the main thread and then starts the picture download, and with
     * no messages it stops there.
     */
    private void getDeviceList(){
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    OkhttpServiceManager ok = new OkhttpServiceManager(NotifyEventActivity.this);
                    ok.getDeviceList(Utility.getClientToken(mContext), new OkhttpServiceManager.OnResponseListener() {
                                @Override
                                public void handleAPICallback(int state, String reason, String exception) {
                                    if (state == ConstantValue.CallbackState.GET_DEV_LIST_SUCCESS.ordinal()) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ArrayList<DeviceInfo> deviceInfos = Utility.getDeviceInfoList(mContext);
                                                if(msgInfoArray != null && msgInfoArray.size() != 0 ){
                                                    deviceInfoArray = new ArrayList<>();
                                                    for(MessageInfo messageInfo : msgInfoArray){

                                                        // Only the first device whose gid equals the message
                                                        // source, ignoring case, is taken. Example: sources
                                                        // A, A, B against devices a and c give [a, a], since
                                                        // B has no match.
                                                        for(int i =0; i < deviceInfos.size(); i++){
                                                            if(messageInfo.getMessage_source().equalsIgnoreCase(deviceInfos.get(i).getGid())){
                                                                deviceInfoArray.add(deviceInfos.get(i));
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    downloadPictUrl();
                                                }
                                            }
                                        });


                                    }
                                }
                            });
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }
    /**
     * Sends the matched devices to downloadPictures; on success it attaches the URLs from
     * Utility.getPictsBean to messages and redraws the list.
     */
    private void downloadPictUrl(){
        Log.d(TAG, "downloadPictUrl : "+ deviceInfoArray.size());
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    OkhttpServiceManager ok = new OkhttpServiceManager(NotifyEventActivity.this);
                    ok.downloadPictures(deviceInfoArray, new OkhttpServiceManager.OnResponseListener() {
                                @Override
                                public void handleAPICallback(int state, String reason, String exception) {
                                    if (state == ConstantValue.CallbackState.DOWNLOAD_PICTS_SUCCESS.ordinal()){

                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                doCacheUrlInMap(msgInfoArray, Utility.getPictsBean(mContext).getPictUrls());
                                                adapter.notifyDataSetChanged();
                                            }

                                            // Matches on exact string equality of message source
                                            // and device id; if several PictUrls share a device
                                            // id, the last one wins because put overwrites.
                                            private void doCacheUrlInMap(ArrayList<MessageInfo> msgInfoArray, ArrayList<PictUrls> pictUrlList) {
                                                for (MessageInfo messageInfo : msgInfoArray) {
                                                    for (PictUrls pictUrl : pictUrlList) {
                                                        if(messageInfo.getMessage_source().equals(pictUrl.getDeviceId())){
                                                            pictUrlsMap.put(messageInfo, pictUrl);
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * index is a position in msgIdArray/msgInfoArray. The id and message are read when this is
     * called, and on success the message comes back in obj so its local status can be updated.
     */
    private void editMsgBox(final int index, final String status) {
        Log.d(TAG, "editMsgBox");
        final String msgId = msgIdArray.get(index);
        final MessageInfo messageInfo = msgInfoArray.get(index);

        // Each call starts its own thread and request, so read-all starts one per unread message.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    OkhttpServiceManager ok = new OkhttpServiceManager(NotifyEventActivity.this);
                    ok.editMsgBox(msgId, status, new OkhttpServiceManager.OnResponseListener() {
                        @Override
                        public void handleAPICallback(int state, String reason, String exception) {
                            // A failure posts nothing, so the message keeps its unread status
                            // locally.
                            if (state == ConstantValue.CallbackState.EDIT_MSG_BOX_SUCCESS.ordinal()) {
                                Message message = new Message();
                                message.what = UPDATE_EVENT_STATUS;
                                message.arg1 = index;
                                message.obj = messageInfo;
                                uiHandler.sendMessage(message);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * Runs on the main thread from UIHandler and turns the stored message reply into list rows.
     */
    private void updateEventView() {
        Log.d(TAG, "updateEventView()");

        // Ends whichever indicator started the load: the refresh spinner if a pull is in progress,
        // otherwise the progress dialog.
        if(swipeRefreshLayout.isRefreshing()){
            swipeRefreshLayout.setRefreshing(false);
            mListView.setEnabled(true);
        }else {
            dismissProgress();
        }

        if (msgInfoArray == null) {
            msgInfoArray = new ArrayList<>();
        }

        if (msgIdArray == null) {
            msgIdArray = new ArrayList<>();
        }

        if (pictUrlsMap == null){
            pictUrlsMap = new HashMap<>();
        }

        // Appends rather than replaces, so the lists must be empty beforehand, which onStop and
        // onRefresh ensure, or a repeated load would list its messages twice.
        ArrayList<MessageList> messageLists = Utility.getMessageBean(mContext).getMessageList();

        if (messageLists != null) {
            for (MessageList messageList : messageLists) {
                if (!messageList.getMessageInfo().getMessage_source().equals(MSG_SCR_BULLETIN_BOARD)) {
                    msgInfoArray.add(messageList.getMessageInfo());
                    msgIdArray.add(messageList.getId());
                }
            }
        }

        // The adapter is built only once messages exist, over the same list and map objects held
        // in the fields; after that, later loads only notify it.
        if (msgInfoArray != null && msgInfoArray.size() > 0) {
            if (adapter == null) {
                adapter = new EventAdapter(mContext, msgInfoArray, pictUrlsMap);
                mListView.setAdapter(adapter);
            }
            else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");

        // Scans the messages before they are cleared below; any single unread one sets the flag.
        for (int i = 0; i < msgInfoArray.size(); i++) {
            if (msgInfoArray.get(i).getStatus().equals("unread")) {
                hasUnReadEvent = true;
            }
        }

        // The application object stores the unread state and a NewNotifyReadChangeEvent announces
        // it to EventBus subscribers.
        GlobalValue globalValue = (GlobalValue) getApplicationContext();
        if (hasUnReadEvent) {
            globalValue.setEventHasUnRead(true);
            EventBus.getDefault().post(new NewNotifyReadChangeEvent(true));
        } else {
            globalValue.setEventHasUnRead(false);
            EventBus.getDefault().post(new NewNotifyReadChangeEvent(false));
        }

        // From here on, UPDATE_EVENT_VIEW is ignored and queued messages are removed; a status
        // update arriving later finds the list empty and skips the status change.
        isStopped = true;
        uiHandler.removeMessages(UPDATE_EVENT_VIEW);
        uiHandler.removeMessages(UPDATE_EVENT_STATUS);


        // Emptying the lists lets the next onResume load start from nothing.
        if (msgInfoArray != null) {
            msgInfoArray.clear();
        }
        if (msgIdArray != null) {
            msgIdArray.clear();
        }
        if(pictUrlsMap != null){
            pictUrlsMap.clear();
        }

        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
        // A pull-to-refresh whose reply is dropped above ends here; onResume fetches again.
        swipeRefreshLayout.setRefreshing(false);
        mListView.setEnabled(true);

        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * The list is disabled while its backing lists are empty, so item clicks cannot index into
     * them; a reply from the server re-enables it.
     */
    @Override
    public void onRefresh() {

        swipeRefreshLayout.setRefreshing(true);
        mListView.setEnabled(false);

        dataIndex = "0";
        hasUnReadEvent = false;

        if(msgInfoArray != null) {
            msgInfoArray.clear();
        }
        if(msgIdArray != null){
            msgIdArray.clear();
        }
        if(pictUrlsMap != null){
            pictUrlsMap.clear();
        }
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }

        getEventData();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_read_all_event:
                // The confirmation appears only when there are messages; Yes sends one read update
                // per unread message, each by its current index.
                if (msgInfoArray != null && msgInfoArray.size() > 0) {
                    alertDialog = new AlertDialog.Builder(mContext)
                            .setMessage(getString(R.string.isAllEventRead))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                for (int i = 0; i < msgInfoArray.size(); i++) {
                                                    if (msgInfoArray.get(i).getStatus().equals("unread")) {
                                                        editMsgBox(i, "read");
                                                    }
                                                }
                                                dialog.dismiss();
                                            }
                                        }
                                    })
                            .setNegativeButton(getString(R.string.no),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                }
                break;
            case R.id.btn_title_left:
                finish();
                break;
        }
    }

    //close this screen when the back key is pressed.
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back finishes the activity, and the key still goes on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Creates and shows a dialog only when none exists; dismissProgress drops the reference, so
     * each load gets a new dialog, and a second call while one is open does nothing.
     */
    private void showProgress() {
        if (mDialog == null) {
            mDialog = new Dialog(this, R.style.loadingDialogStyle);
            mDialog.setContentView(R.layout.view_loading_dialog);
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
            if (!mDialog.isShowing()) {
                mDialog.show();
            }
        }
    }
    private void dismissProgress() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
    }
    /**
     * Holds the activity through a WeakReference so queued messages do not keep a finished
     * activity alive.
     */
    private static class UIHandler extends Handler {

        private WeakReference<NotifyEventActivity> refActivity;

        public UIHandler(NotifyEventActivity localActivity) {
            refActivity = new WeakReference<NotifyEventActivity>(localActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            NotifyEventActivity localActivity = refActivity.get();

            super.handleMessage(msg);
            switch (msg.what) {
                // The device lookup runs only after the list update, because its matching walks
                // msgInfoArray as filled by updateEventView.
                case UPDATE_EVENT_VIEW:
                    if (localActivity.isStopped) {
                        break;
                    }
                    localActivity.updateEventView();
                    localActivity.getDeviceList();
                    break;
                case UPDATE_EVENT_STATUS:
                    // The size check skips the status change once onStop or onRefresh has emptied
                    // the list.
                    if (localActivity.msgInfoArray != null && localActivity.msgInfoArray.size() > 0) {
                        // obj is the message at the list position passed to editMsgBox.
                        ((MessageInfo) msg.obj).setStatus("read");
                    }
                    if (localActivity.adapter != null) {
                        localActivity.adapter.notifyDataSetChanged();
                    }

                    // Each successful edit records the global state as having no unread events;
                    // onStop recomputes it from the list when the screen stops.
                    GlobalValue globalValue = (GlobalValue) localActivity.getApplicationContext();
                    globalValue.setEventHasUnRead(false);
                    EventBus.getDefault().post(new NewNotifyReadChangeEvent(false));
                    break;
                default:
                    break;
            }
        }
    }
}
