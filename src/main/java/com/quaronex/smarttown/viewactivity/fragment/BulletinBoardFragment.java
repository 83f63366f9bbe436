/*
 * Shows an expandable list of bulletins for the user's city, area and town, and tracks which ones
 * the user has opened. On each resume, or each new-message event from EventBus, a network fetch
 * starts on a worker thread. Its callback posts a message to ViewHandler, which refills the shared
 * list on the main thread and refreshes the adapter. Expanding a group records its serial id in
 * the read list held by the user info, saves that info on another worker thread and, on success,
 * recomputes and broadcasts the unread flag. The fragment, adapter and handler share one bulletin
 * list and one read list, which are changed in place and never reassigned after onCreate.
 */
package com.quaronex.smarttown.viewactivity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.quaronex.smarttown.GlobalValue;
import com.quaronex.smarttown.GlobalVariables;
import com.quaronex.smarttown.R;
import com.quaronex.smarttown.dataobject.BulletinInfo;
import com.quaronex.smarttown.server.databean.UserInfoBean;
import com.quaronex.smarttown.util.ConstantValue;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.adapter.BulletinListAdapter;
import com.crashlytics.android.Crashlytics;
import com.valtano.OkhttpServiceManager;
import com.valtano.eventbus.BulletinNewMsgEvent;
import com.valtano.eventbus.BulletinReadChangeEvent;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BulletinBoardFragment extends BaseFragment {
    /**
     * Cap on how many read serial ids are kept; it is also passed to Utility.hasUnread when the
     * unread flag is computed.
     */
    public final static int CONSIDERED_MAX_RECORD = 5;
    /**
     * Message codes for ViewHandler; worker-thread callbacks send these so that view work runs on
     * the main thread.
     */
    private static final int SET_BULLETIN_BOARD = 100;
    private static final int DATA_SAVE_SUCCESS = 101;
    private static final int DATA_SAVE_FAIL = 102;
    private static final int SET_BULLETIN_BOARD_FAIL = 103;
    private final String TAG = getClass().getSimpleName();

    private BulletinListAdapter mBulletinListAdapter;
    private ExpandableListView mBulletinListView;
    private ViewHandler mHandler;
    private ProgressBar progressBar;
    private List<BulletinInfo> mBulletinInfoList = new ArrayList<>();
    private ArrayList<Integer> mReadList = new ArrayList<>();
    private ImageView mExpandIcon;
    /**
     * Location filters for the fetch; they stay empty strings when no user info is loaded.
     */
    private String city = "", area = "", town = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserInfoBean userInfoBean = GlobalVariables.getInstance().getUserInfoBean();
        mReadList = userInfoBean == null ? null : userInfoBean.getRead();
        // A null read list becomes an empty one, so contains, size and add in recordReadItem need
        // no null checks. The user info holds it, so the saved info carries the read ids.
        mReadList = mReadList == null ? new ArrayList<Integer>() : mReadList;
        if (userInfoBean != null)
            userInfoBean.setRead(mReadList);
        mBulletinInfoList = Utility.getBulletinInfoList(getActivity());
        mBulletinInfoList = mBulletinInfoList == null ? new ArrayList<BulletinInfo>() : mBulletinInfoList;
        // Created here on the main thread, so the handler is bound to the main looper and
        // handleMessage runs on the UI thread. It gets the same list instances as the fragment.
        mHandler = new ViewHandler(this, mReadList, mBulletinInfoList);
        // Paired with unregister in onDestroy, so onEventMainThread receives events for the
        // fragment's whole lifetime, not only while it is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_bulletin_board, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar_bulletin);
        mBulletinListView = (ExpandableListView) view.findViewById(R.id.bulletin_board);
        // The adapter reads the same lists the fragment mutates, so setBulletinBoard and the
        // expand listener only need notifyDataSetChanged to show changes.
        mBulletinListAdapter = new BulletinListAdapter(getActivity(), mBulletinInfoList, mReadList);
        mBulletinListView.setAdapter(mBulletinListAdapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches every time the screen returns. By then onCreateView has set progressBar, which
        // getBulletinBoard uses.
        getBulletinBoard();
    }

    private void getBulletinBoard() {
        progressBar.setVisibility(View.VISIBLE);
        UserInfoBean userInfoBean = GlobalVariables.getInstance().getUserInfoBean();
        if (userInfoBean != null) {
            city = userInfoBean.getCity();
            area = userInfoBean.getArea();
            town = userInfoBean.getTown();
        }
        // The network call runs off the main thread, and its callback only posts messages to
        // mHandler instead of touching views. An exception thrown while starting the call is
        // reported to Crashlytics.
        Thread thr = new Thread() {
            @Override
            public void run() {
                try {
                    OkhttpServiceManager ok = new OkhttpServiceManager(getActivity());
                    ok.getBulletinBoard(city, area, town, new OkhttpServiceManager.OnResponseListener() {
                        @Override
                        public void handleAPICallback(int statusCode, String errorCode, String exception) {
                            if (statusCode == ConstantValue.CallbackState.GET_BULLETIN_BOARD_SUCCESS.ordinal()) {
                                mHandler.sendEmptyMessage(SET_BULLETIN_BOARD);
                            } else {
                                Message msg = Message.obtain();
                                msg.what = SET_BULLETIN_BOARD_FAIL;
                                // The exception text becomes the toast message that handleError
                                // shows.
                                msg.obj = exception;
                                mHandler.sendMessage(msg);
                            }
                        }
                    });
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        };
        thr.start();
    }

    private void setBulletinBoard() {
        // Clear and addAll keep the same list object that the adapter and ViewHandler hold. The
        // data is reread from Utility rather than taken from the callback.
        mBulletinInfoList.clear();
        mBulletinInfoList.addAll(Utility.getBulletinInfoList(getActivity()));
        progressBar.setVisibility(View.INVISIBLE);
        // Returning false leaves expanding and collapsing to the list view. The click only
        // remembers the tapped header's icon, so the expand and collapse listeners below can swap
        // its image.
        mBulletinListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                mExpandIcon = (ImageView) view.findViewById(R.id.expand_icon);
                return false;
            }
        });
        mBulletinListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                mExpandIcon.setImageResource(R.drawable.btn_collapse_n);
                // Opening a group counts as reading it; groupPosition is used directly as an index
                // into mBulletinInfoList.
                recordReadItem(mBulletinInfoList.get(groupPosition).getSerial_id());
                mBulletinListAdapter.notifyDataSetChanged();
            }
        });

        mBulletinListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                mExpandIcon.setImageResource(R.drawable.btn_expand_n);
            }
        });
        mBulletinListAdapter.notifyDataSetChanged();
    }

    private void recordReadItem(int serial_id) {
        // Serial id -1 and ids already stored are ignored, so expanding the same group again sends
        // no save request.
        if (!mReadList.contains(serial_id) && serial_id != -1) {
            // The list is kept sorted, so index 0 holds the smallest id. For example, with a full
            // list [3, 7, 9, 12, 15], reading 20 drops 3 and gives [7, 9, 12, 15, 20]. Reading 1
            // also drops 3 and sorts to [1, 7, 9, 12, 15].
            if (mReadList.size() >= CONSIDERED_MAX_RECORD)
                mReadList.remove(0);
            mReadList.add(serial_id);
            Collections.sort(mReadList);
            // When user info existed in onCreate, this read list was set on it, so sending the
            // global user info carries the new id.
            editUserInfo();
        }
    }

    private void editUserInfo() {
        Log.d(TAG, "editUserInfo");
        Thread thr = new Thread() {
            @Override
            public void run() {
                try {
                    OkhttpServiceManager ok = new OkhttpServiceManager(getActivity());
                    // On success the unread flag is recomputed. On failure, or if the call throws,
                    // a DATA_SAVE_FAIL toast is shown.
                    ok.editUserInfo(GlobalVariables.getInstance().getUserInfoBean(), new OkhttpServiceManager.OnResponseListener() {
                        @Override
                        public void handleAPICallback(int statusCode, String errorCode, String exception) {
                            if (statusCode == ConstantValue.CallbackState.EDIT_USER_INFO_SUCCESS.ordinal()) {
                                mHandler.sendEmptyMessage(DATA_SAVE_SUCCESS);
                            } else {
                                mHandler.sendEmptyMessage(DATA_SAVE_FAIL);
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(DATA_SAVE_FAIL);
                }
            }
        };
        thr.start();
    }

    /**
     * Stores on the application object whether any bulletin is still unread, and posts the result
     * as a BulletinReadChangeEvent for other subscribers.
     */
    private void syncUnreadStatus(Context context, List<BulletinInfo> mBulletinInfoList, List<Integer> read_list) {
        boolean HasUnread = Utility.hasUnread(BulletinBoardFragment.CONSIDERED_MAX_RECORD, mBulletinInfoList, read_list);
        // The application context is cast to GlobalValue, so the app must run with that
        // Application class.
        GlobalValue globalValue = (GlobalValue) context.getApplicationContext();
        globalValue.setBulletinBoardHasUnRead(HasUnread);
        EventBus.getDefault().post(new BulletinReadChangeEvent(HasUnread));
    }

    private void handleError(String errorMessage) {
        progressBar.setVisibility(View.INVISIBLE);
        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * The class is static and holds the fragment through a weak reference, so queued messages do
     * not keep a destroyed fragment alive. Messages that arrive after the fragment has been
     * collected are dropped.
     */
    private static class ViewHandler extends Handler {
        private WeakReference<BulletinBoardFragment> refActivity;
        private ArrayList<Integer> mReadList;
        private List<BulletinInfo> mBulletinInfoList;

        public ViewHandler(BulletinBoardFragment page, ArrayList<Integer> mReadList, List<BulletinInfo> mBulletinInfoList) {
            refActivity = new WeakReference<>(page);
            this.mReadList = mReadList;
            this.mBulletinInfoList = mBulletinInfoList;
        }

        @Override
        public void handleMessage(Message msg) {
            if (refActivity.get() != null) {
                switch (msg.what) {
                    case SET_BULLETIN_BOARD:
                        refActivity.get().setBulletinBoard();
                        break;
                    case DATA_SAVE_SUCCESS:
                        // The list view's context is used to reach the application object. The
                        // list arguments are the fragment's own lists, which this handler also
                        // holds.
                        refActivity.get().syncUnreadStatus(refActivity.get().mBulletinListView.getContext(), mBulletinInfoList, mReadList);
                        break;
                    case DATA_SAVE_FAIL:
                        refActivity.get().handleError("DATA_SAVE_FAIL");
                        break;
                    case SET_BULLETIN_BOARD_FAIL:
                        refActivity.get().handleError((String) msg.obj);
                        break;
                }
            }
        }
    }

    /**
     * greenrobot EventBus calls this method on the main thread, so getBulletinBoard can change the
     * progress bar directly.
     */
    public void onEventMainThread(BulletinNewMsgEvent event) {
        getBulletinBoard();
    }
}
