/*
 * Shows and changes whether the user receives bulletin board notifications. onCreate fetches the
 * current setting on a worker thread through OkhttpServiceManager, and toggling the switch sends
 * the new value the same way. The network callbacks post messages with the codes below to
 * ViewHandler. ViewHandler then sets the toggle or shows a toast on the main thread, and it holds
 * the activity only weakly.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.mainentry;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.viewactivity.BaseActivity;
import com.crashlytics.android.Crashlytics;
import com.valtano.OkhttpServiceManager;

import java.lang.ref.WeakReference;
import java.util.Map;

public class BulletinBoardActivity extends BaseActivity {

    /**
     * Message codes between the network callbacks and ViewHandler; a successful set is posted but
     * has no handler case, so nothing happens then and the switch keeps the state the user gave
     * it.
     */
    private static final int GET_BULLETIN_NOTIFY_STATUS = 100;
    private static final int GET_BULLETIN_NOTIFY_STATUS_FAIL = 101;
    private static final int SET_BULLETIN_NOTIFY_STATUS = 102;
    private static final int SET_BULLETIN_NOTIFY_STATUS_FAIL = 103;

    private ToggleButton mNotifyStatus;


    /**
     * Created during construction on the main thread, so the Handler is bound to the main Looper
     * and handleMessage runs where views may be touched.
     */
    private BulletinBoardActivity.ViewHandler mHandler = new BulletinBoardActivity.ViewHandler(this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bulletin_board);

        //match Title Bar
        TextView centerTitle = (TextView) findViewById(R.id.txt_titlebar);
        centerTitle.setText(R.string.societybulletin);

        Button btn_back = (Button) findViewById(R.id.btn_title_left);
        btn_back.setText(R.string.back);
        btn_back.setVisibility(View.VISIBLE);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mNotifyStatus = (ToggleButton)findViewById(R.id.btnNotifySwitch);

        // Until the reply arrives, the toggle shows the layout's default state.
        getBulletinNotifyStatus();


    }


    public void onChangeNotify(View v) {

        ToggleButton btn = (ToggleButton)v;
        // isChecked already reflects the flip the user just made, so this sends the new desired
        // value.
        setBulletinNotifyStatus(btn.isChecked());

    }
    private void setBulletinNotifyStatus(final boolean status) {

        // The request runs off the main thread; an exception thrown while building the manager or
        // issuing the call is only logged to Crashlytics and never reaches the handler, so the
        // user sees no message.
        Thread thread = new Thread() {
            public void run() {

                try {
                    OkhttpServiceManager ok = new OkhttpServiceManager(BulletinBoardActivity.this);
                    ok.setUserBulletinBoardNotifyStatus(status, new OkhttpServiceManager.OnResponseParamsListener() {
                        @Override
                        public void onSucceess(Map<String, Object> params) {
                            mHandler.sendEmptyMessage(SET_BULLETIN_NOTIFY_STATUS);
                        }
                        @Override
                        public void onFailure(String errorCode, String exception) {

                            Message msg = Message.obtain();
                            msg.what = SET_BULLETIN_NOTIFY_STATUS_FAIL;
                            // The failure text becomes the toast shown by handleError.
                            msg.obj = exception;

                            mHandler.sendMessage(msg);


                        }
                    });
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        };

        thread.start();


    }

    private void getBulletinNotifyStatus()
    {
        Thread thread = new Thread() {
            public void run() {
                try {
                    OkhttpServiceManager ok = new OkhttpServiceManager(BulletinBoardActivity.this);
                    ok.getUserBulletinBoardNotifyStatus(new OkhttpServiceManager.OnResponseParamsListener() {
                        @Override
                        public void onSucceess(Map<String, Object> params) {

                            Message msg = Message.obtain();
                            msg.what = GET_BULLETIN_NOTIFY_STATUS;
                            // The handler unboxes this as a boolean, so the response must carry a
                            // Boolean under "value".
                            msg.obj = params.get("value");

                            mHandler.sendMessage(msg);

                        }
                        @Override
                        public void onFailure(String errorCode, String exception) {

                            Message msg = Message.obtain();
                            msg.what = GET_BULLETIN_NOTIFY_STATUS_FAIL;
                            msg.obj = exception;
                            mHandler.sendMessage(msg);

                        }
                    });

                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        };

        thread.start();

    }

    private void setNotifyStatus(boolean status) {
        mNotifyStatus.setChecked(status);
    }

    private void handleError(String meesage) {

        Toast.makeText(BulletinBoardActivity.this, meesage, Toast.LENGTH_LONG).show();

    }

    private static class ViewHandler extends Handler{

        private WeakReference<BulletinBoardActivity> refActivity;

        public ViewHandler(BulletinBoardActivity activity){
            refActivity = new WeakReference<BulletinBoardActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity may already have been destroyed and collected when a late reply
            // arrives; the message is then dropped.
            if(refActivity.get() != null) {
                switch (msg.what) {
                    case GET_BULLETIN_NOTIFY_STATUS:
                        refActivity.get().setNotifyStatus((boolean)msg.obj);
                        break;
                    case GET_BULLETIN_NOTIFY_STATUS_FAIL:
                    case SET_BULLETIN_NOTIFY_STATUS_FAIL:
                        // Both failure codes show the error text; falling through into default is
                        // harmless because default only breaks.
                        refActivity.get().handleError((String)msg.obj);
                    default:
                        break;
                }
            }
        }
    }

}
