/*
 * Sends each refreshed Firebase instance token to the server. The callback reads the new token,
 * then starts a one-shot HandlerThread and posts a single message to it. That message builds an
 * ApiManager and calls updateLoginData, but only if a login token is already stored.
 */
package com.valtano.fcm;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.quaronex.smarttown.server.ApiManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyInstanceIdService extends FirebaseInstanceIdService {

    private static final int UPDATE_LOGIN_DATA = 1000;
    private static final String TAG = "FCM";

    @Override
    public void onTokenRefresh() {

        // Get updated InstanceID token.
        final String token = FirebaseInstanceId.getInstance().getToken();
        // Logs only whether a token came back, never the token itself.
        Log.d(TAG, "token refreshed:" + (token != null));




        final HandlerThread apiThread = new HandlerThread("apiThread");
        apiThread.start();
        Handler mApiHandler = new Handler(apiThread.getLooper(),new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what){
                    case UPDATE_LOGIN_DATA:
                        // The ApiManager is built on the background thread, so its server call
                        // runs off the main thread.
                        ApiManager mApiManager = new ApiManager(getApplicationContext() , false);
                        // only update when a login token exists
                        if(mApiManager.getToken() != null) {
                            Log.d(TAG, "updateLoginData");
                            mApiManager.updateLoginData(mApiManager.getToken(), token);
                        }
                        break;
                }
                // The thread quits after any message, even one no case matched, so each refresh
                // leaves no thread running.
                apiThread.quit();
                return false;
            }
        });

        mApiHandler.sendEmptyMessage(UPDATE_LOGIN_DATA);




    }


}
