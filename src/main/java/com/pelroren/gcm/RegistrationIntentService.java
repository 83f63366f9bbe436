package com.pelroren.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Gets the GCM registration token and hands it to MainActivity, which sends it to the server:
 * the token goes out in a "com.spott.gcm.action" broadcast under the "registerToken" extra.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    /** The GCM sender id (the Cloud Messaging project number); a placeholder until one is set. */
    private static final String SENDER_ID = "YOUR_SENDER_ID";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.d(TAG, "GCM registration token received");

            // Kept inside the app package: only MainActivity's receiver needs it.
            Intent tokenIntent = new Intent("com.spott.gcm.action");
            tokenIntent.setPackage(getPackageName());
            tokenIntent.putExtra("registerToken", token);
            sendBroadcast(tokenIntent);

            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).apply();
        } catch (IOException e) {
            Log.d(TAG, "Failed to get the registration token", e);
            // Try again on the next start.
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));
    }
}
