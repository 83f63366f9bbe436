// Stand-in for Google Cloud Messaging (not served here): the host delivers messages by calling the service; tokens are made on this device.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Receives push messages: the host calls {@link #onMessageReceived} with the sender and the data.
 */
public class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
