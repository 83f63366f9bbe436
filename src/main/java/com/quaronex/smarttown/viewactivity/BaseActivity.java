/*
 * A base activity that builds a message handler when it is created and, on every resume, closes
 * itself if it is a TourGuideActivity and a client token is stored. The nested handler turns
 * callback-state codes into toast messages that use one shared text format.
 */
package com.quaronex.smarttown.viewactivity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.util.ConstantValue;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.registration.TourGuideActivity;

import java.lang.ref.WeakReference;

public class BaseActivity extends FragmentActivity{

    private ViewHandler mHandler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler only holds a weak reference, so queued messages do not keep this activity
        // reachable.
        mHandler = new ViewHandler(this);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        String clientToken = Utility.getClientToken(getApplicationContext());
        // The check runs on every resume, so returning to the tour guide after a token has been
        // saved closes it.
        if ((clientToken != null) && this instanceof TourGuideActivity) {
            // This guard keeps finish from being called again on an activity that is already
            // closing.
            if(!isFinishing()) {
                this.finish();
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The handler is static with a weak reference, so it keeps no implicit reference to the outer
     * activity.
     */
    private static class ViewHandler extends Handler {
        private WeakReference<BaseActivity> refActivity;

        public ViewHandler(BaseActivity activity) {
            refActivity = new WeakReference<BaseActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            String msgFormat;
            String dialogMsg;
            BaseActivity activity = refActivity.get();
            // Senders must put a CallbackState ordinal in msg.what. Any value other than these
            // three is ignored.
            if (msg.what == ConstantValue.CallbackState.CONNECT_SERVER_EXCEPTION.ordinal()) {
                msgFormat = activity.getString(R.string.networkConnectionTimeout);
                dialogMsg = String.format(msgFormat, "CONNECT_SERVER_EXCEPTION");
                Utility.showToast(activity, dialogMsg);
            } else if (msg.what == ConstantValue.CallbackState.CONNECTION_TIME_OUT
                .ordinal()) {
                msgFormat = activity.getString(R.string.networkConnectionTimeout);
                // All three branches fill the same networkConnectionTimeout format. Only the
                // inserted label differs, and for a timeout it is "4".
                dialogMsg = String.format(msgFormat, "4");
                Utility.showToast(activity, dialogMsg);
            } else if (msg.what == ConstantValue.CallbackState.LOGIN_FAILURE.ordinal()) {
                msgFormat = activity.getString(R.string.networkConnectionTimeout);
                dialogMsg = String.format(msgFormat, "LOGIN_FAILURE");
                Utility.showToast(activity, dialogMsg);
            }
        }
    }
}
