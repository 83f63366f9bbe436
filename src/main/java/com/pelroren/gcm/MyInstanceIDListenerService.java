package com.pelroren.gcm;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Every token refresh, repeated ones included, starts RegistrationIntentService again. A running
 * service just gets another intent.
 */
public class MyInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "MyInstanceIDLS";

    /**
     * Called if InstanceID token is updated; hands the work to RegistrationIntentService.
     */
    @Override
    public void onTokenRefresh() {
        Log.d(TAG, "onTokenRefresh()");
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
