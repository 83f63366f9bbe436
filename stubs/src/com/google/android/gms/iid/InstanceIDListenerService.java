// Stand-in for Google Cloud Messaging (not served here): the host delivers messages by calling the service; tokens are made on this device.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Told by the host, through {@link #onTokenRefresh}, that the token should be fetched again.
 */
public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
