// Stand-in for Firebase Cloud Messaging (not served here): the host delivers messages by calling the service; the token is made on this device.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Told by the host, through {@link #onTokenRefresh}, that the token changed.
 */
public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
