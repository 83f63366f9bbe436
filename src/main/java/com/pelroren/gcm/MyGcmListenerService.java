/*
 * Handles incoming GCM push messages. onMessageReceived pulls a tracker name and device id out of
 * the data bundle into fields. When notifications are enabled, sendNotification reads those fields
 * to fill a broadcast and a notification that opens MainActivity, and the launcher badge is set
 * from the message's badge count. The fields are the only link between the two methods, so they
 * must be filled before sendNotification runs.
 */
package com.pelroren.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.util.Utility;
import com.pelroren.mainactivity.MainActivity;
import com.google.android.gms.gcm.GcmListenerService;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MyGcmListenerService extends GcmListenerService {

	private static final String TAG = "MyGcmListenerService";
	private String trackerName;
	private String mDevId;

	/**
	 * Called when message is received.
	 * 
	 * @param from
	 *            SenderID of the sender.
	 * @param data
	 *            Data bundle containing message data as key/value pairs. For Set
	 *            of keys use data.keySet().
	 */
	@Override
	public void onMessageReceived(String from, Bundle data) {
		String message = data.getString("message");
		String badgeNumber = data.getString("badgeNumber");
		Log.d(TAG, "From: " + from);
		Log.d(TAG, "Data : " + data);
		if (message != null) {
			int open = message.lastIndexOf("[");
			int close = message.lastIndexOf("]");
			// The name is the text inside the last bracket pair: for "Alert [Car1]" open is 6 and
			// close is 11, giving "Car1". With no brackets both are -1, and a "]" before the last
			// "[" also fails the check, so the name becomes empty.
			trackerName = close > open ? message.substring(open+1, close) : "";
			mDevId = data.getString("device_id");
		} else {
			trackerName = "";
			mDevId = "";
		}

		if (Utility.isNotifyAvailable(getApplicationContext())) {
			sendNotification(message);
			Utility.setNewNotification(getApplicationContext(), mDevId, true);
			
			try {
				Log.d(TAG, "badge Num :" + badgeNumber);
				// A missing or non-numeric badgeNumber makes Integer.valueOf throw; the catch logs
				// it, and the notification already shown stays.
				int badgeNum = Integer.valueOf(badgeNumber);
				ShortcutBadger.setBadge(getApplicationContext(), badgeNum);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Create and show a simple notification containing the received GCM
	 * message.
	 * 
	 * @param message
	 *            GCM message received.
	 */
	private void sendNotification(String message) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("gcmDevName", trackerName);
		intent.putExtra("gcmDevId", mDevId);
		// With request code 0 and FLAG_UPDATE_CURRENT, a pending intent left from an earlier
		// message is reused with this message's extras, so a tap opens MainActivity for the latest
		// tracker.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /*
																		 * Request
																		 * code
																		 */, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		// The same name and id also go out as a broadcast, so any receiver registered for this
		// action gets them.
		Intent broadCaseIntent = new Intent("com.spott.gcm.action.notify");
		broadCaseIntent.putExtra("gcmDevName", trackerName);
		broadCaseIntent.putExtra("gcmDevId", mDevId);
		sendBroadcast(broadCaseIntent);
		RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		int defaults = 0;
		defaults = defaults | Notification.DEFAULT_SOUND
				| Notification.DEFAULT_LIGHTS;

		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.setBigContentTitle("SPOTT notification");
		bigTextStyle.bigText(message);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.ico_notification_event)
				.setAutoCancel(true).setDefaults(defaults)
				.setContentTitle("SPOTT notification").setContentText(message)
				.setContentIntent(pendingIntent).setStyle(bigTextStyle);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The fixed id 1 makes each new message replace the previous notification instead of
		// adding another.
		notificationManager.notify(1 /* ID of notification */,
				notificationBuilder.build());
	}

}
