/*
 * Turns incoming push messages into system notifications, and drops all of them while no client
 * token is stored. A data payload with device_type "bulletinboard" goes to the bulletin path. Any
 * other data payload, with or without device_type, goes to the tracker path. A message with no
 * data but a notification body goes to the generic path. Each path builds a back-stack
 * PendingIntent and passes it to sendNotification. The tracker and bulletin paths also mark unread
 * state on GlobalValue and post an EventBus event so listeners can refresh.
 */
package com.valtano.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.quaronex.smarttown.GlobalValue;
import com.quaronex.smarttown.R;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.mainscreen.MainActivityFactory;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.BulletinBoardActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.TrackerActivityImpl;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valtano.eventbus.BulletinNewMsgEvent;
import com.valtano.eventbus.NewNotifyMsgEvent;

import de.greenrobot.event.EventBus;

import java.util.Map;

public class MyMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM";

    private static final String BULLETINBOARDMSG= "bulletinboard";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // The null check comes first, so the empty-string comparison never runs on null.
        if( Utility.getClientToken(getApplicationContext())==null||
                Utility.getClientToken(getApplicationContext()).equalsIgnoreCase("")){
            //未登入的話 不要顯示通知
            return;
        }


        Log.d(TAG,"getFrom:"+remoteMessage.getFrom());
        Log.d(TAG,"getMessageId:"+remoteMessage.getMessageId());

        // The data payload takes precedence, so a message carrying both data and a notification
        // body is handled only by the data paths.
        if (remoteMessage.getData() != null && remoteMessage.getData().size() != 0 ) {
            Log.d(TAG,"getData:"+remoteMessage.getData());

            if( remoteMessage.getData().containsKey("device_type") ) {
                // Only an exact, case-sensitive match selects the bulletin path; any other device
                // type is treated as a tracker message.
                if (remoteMessage.getData().get("device_type").equals(BULLETINBOARDMSG)){
                    onReceiveBulletinMsg(remoteMessage.getData().get("message"));
                }else{
                    onReceiveTrackerMsg(remoteMessage.getData());
                }
            }else{
                // Without device_type the tracker path still runs, with deviceType read back as
                // null.
                onReceiveTrackerMsg(remoteMessage.getData());
            }


        }else if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getBody() != null){
            Log.d(TAG,"getNotification getBody:"+remoteMessage.getNotification().getBody() );
            onReceiveNotification( remoteMessage.getNotification().getBody());
        }

    }


    /**
     * Reads its values by key from the data map, so any missing key yields null.
     */
    private void onReceiveTrackerMsg(Map<String, String>data){
        String deviceType = data.get("device_type");
        String badgeNumber = data.get("badgeNumber");
        String deviceId = data.get("device_id");
        String msg = data.get("message");

        // The factory picks the activity to open from the device type, and the same call supplies
        // the parent stack below it, so Back leads to that activity's declared parents.
        Intent resultIntent = new Intent(this, MainActivityFactory.createLocationActivityClass(deviceType));
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The opened activity receives the device type and id under these two extra keys.
        resultIntent.putExtra("fcmDevType",deviceType);
        resultIntent.putExtra("fcmDevId",deviceId);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivityFactory.createLocationActivityClass(deviceType));
        stackBuilder.addNextIntent(resultIntent);

        // A time-based request code gives each message its own PendingIntent, so each notification
        // keeps its own device type and id.
        PendingIntent resultPendingIntent =stackBuilder.getPendingIntent((int) System.currentTimeMillis(),PendingIntent.FLAG_UPDATE_CURRENT);
        // The notification is shown first, then GlobalValue is marked unread.
        sendNotification(msg, resultPendingIntent);
        ((GlobalValue) getApplication()).setEventHasUnRead(true);
        // Posted after the unread flag is set, so subscribers that read GlobalValue on this event
        // already see it as true.
        EventBus.getDefault().post(new NewNotifyMsgEvent());
    }

    /**
     * Marks the bulletin board unread before building the notification, and opens
     * BulletinBoardActivity on top of its parent stack.
     */
    private void onReceiveBulletinMsg(String msg){
        ((GlobalValue) getApplication()).setBulletinBoardHasUnRead(true);
        Intent resultIntent = new Intent(this, BulletinBoardActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(BulletinBoardActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 is constant, so every bulletin notification shares one PendingIntent.
        // FLAG_UPDATE_CURRENT only refreshes its extras, and this intent has none.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        sendNotification(msg,resultPendingIntent);
        // Posted after both the unread flag and the notification, so listeners see both in place.
        EventBus.getDefault().post(new BulletinNewMsgEvent());
    }


    /**
     * Plain notification messages open TrackerActivityImpl, with no unread flag and no event
     * posted.
     */
    private void onReceiveNotification(String msg){
        Intent resultIntent = new Intent(this, TrackerActivityImpl.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);


        // Empty strings are put rather than leaving the keys out, so the activity reads "" instead
        // of null for both extras.
        resultIntent.putExtra("fcmDevType","");
        resultIntent.putExtra("fcmDevId","");

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(TrackerActivityImpl.class);
        stackBuilder.addNextIntent(resultIntent);

        // Request code 0 is shared by all generic notifications, which is harmless here because
        // their extras are always the same.
        PendingIntent resultPendingIntent =stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
        sendNotification(msg, resultPendingIntent);

    }

    /**
     * Builds one notification with a fixed title and msg as both the short and the expanded text.
     * It uses the default sound and lights, and it is dismissed when tapped.
     */
    private void sendNotification(String msg , PendingIntent resultPendingIntent ){
        Log.d(TAG,"sendNotification()");

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        int defaults = 0;
        // ORs the two default bits into the flag set; vibration is not among them.
        defaults = defaults | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;

        //Notification
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle("SmartTown notification");
        style.bigText(msg);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.notification_01)
                .setAutoCancel(true)
                .setDefaults(defaults)
                .setContentTitle("SmartTown notification")
                .setContentText(msg)
                .setContentIntent(resultPendingIntent)
                .setStyle(style);

        // Casting the millisecond clock to int keeps its low 32 bits, which may be negative, so
        // each call normally gets a new id and notifications stack up; two calls in the same
        // millisecond share an id and the second replaces the first.
        int mNotificationId = (int) System.currentTimeMillis();
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotifyMgr.notify(mNotificationId, notificationBuilder.build());


    }

}
