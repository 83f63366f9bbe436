/*
 * Tests of the FCM path as the host would drive it. deliver builds a data map, creates
 * MyMessagingService through Robolectric and calls onMessageReceived. The tests then read posted
 * notifications from the NotificationManager shadow and, through target, the screen each
 * notification's PendingIntent opens. They check the bulletin and device pushes, including the
 * menu's unread markers; that nothing is posted when logged out; and that a token refresh reaches
 * the cloud user record.
 */
package com.quaronex.smarttown;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.BulletinBoardActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.CommunityActivityImpl;
import com.valtano.fcm.MyInstanceIdService;
import com.valtano.fcm.MyMessagingService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cloud.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FCM messages as the host delivers them to MyMessagingService, and the push-token upload. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PushTest {
    /**
     * A new rule instance, and so a new cloud server, for each test method.
     */
    @Rule
    public TestCloud cloud = new TestCloud();

    @Test
    public void bulletinPushPostsANotificationThatOpensTheBulletinBoard() throws Exception {
        CloudServer c = cloud.server();
        Activity menu = AppHost.signUpAndLogin(c, "pushuser");
        // The bulletin unread marker starts hidden, so its change below is caused by the push.
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.img_bulletin_unread).getVisibility());
        // The bulletin is posted for the user's town before the push, so the board opened from the
        // notification has content to show.
        c.postBulletin(AppHost.TOWN[0], AppHost.TOWN[1], AppHost.TOWN[2], "Road works", "Main street is closed.");

        deliver("device_type", "bulletinboard", "message", "Road works");
        // onlyNotification fails unless exactly one notification was posted.
        Notification n = onlyNotification();
        assertEquals("Road works", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The still-open menu must show the unread marker once the push arrives.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.img_bulletin_unread).getVisibility());

        Intent open = target(n);
        assertEquals(BulletinBoardActivity.class.getName(), open.getComponent().getClassName());
        final Activity board = AppHost.start(open);
        // The board loads from the cloud asynchronously, so the test polls for the title for up to
        // 10000 ms.
        AppHost.await(() -> AppHost.texts(board).contains("Road works"), 10000);
    }

    @Test
    public void devicePushPostsANotificationThatOpensThatDevicesScreen() throws Exception {
        CloudServer c = cloud.server();
        Activity menu = AppHost.signUpAndLogin(c, "pushuser");
        // The sensor belongs to a second account but sits in the push user's town, so the push
        // user is not its owner.
        c.createUser("chief", "chief@mail.example", "password1", true);
        String gid = c.bindDevice("chief", "aa:bb:cc:00:00:02", "BLA-001");
        c.editDevice("chief", gid, "{\"device_name\":\"School gate\",\"city\":\"" + AppHost.TOWN[0]
                + "\",\"area\":\"" + AppHost.TOWN[1] + "\",\"town\":\"" + AppHost.TOWN[2] + "\"}");
        c.report("{\"device_type\":\"BLA-001\",\"account\":{\"gid\":\"" + gid + "\"},\"data\":{\"BATL\":\"3.6\","
                + "\"SIGS\":\"-95\",\"GPS_N\":24.79,\"GPS_E\":120.99,\"value\":\"80\","
                + "\"Temperature\":\"23.5\",\"Humidity\":\"61\"}}");
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.img_notify_unread).getVisibility());

        // "badgeNumber" is passed as a string, like every value in an FCM data map.
        deliver("device_type", "BLA-001", "device_id", gid, "message", "PM2.5 is high", "badgeNumber", "1");
        Notification n = onlyNotification();
        assertEquals("PM2.5 is high", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.img_notify_unread).getVisibility());

        // The air-quality screen opens on that sensor.
        Activity screen = AppHost.start(target(n));
        // The exact class is compared, so a subclass would fail.
        assertEquals(CommunityActivityImpl.class, screen.getClass());
        TextView name = (TextView) screen.findViewById(R.id.tvDevName);
        // The device name arrives from the cloud, so the test polls for it rather than reading it
        // once.
        AppHost.await(() -> "School gate".equals(name.getText().toString()), 10000);
    }

    @Test
    public void noNotificationWhenLoggedOut() throws Exception {
        // The app is launched and its first screen followed without any login, so both pushes
        // arrive while logged out.
        AppHost.follow(AppHost.launch());
        deliver("device_type", "bulletinboard", "message", "Road works");
        deliver("device_type", "BLW-001", "device_id", "G1", "message", "Water detected");
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void tokenRefreshUploadsTheTokenToTheCloud() throws Exception {
        final CloudServer c = cloud.server();
        // Sign-up and sign-in are separate here, and the token is still JSON null afterwards, so
        // any value seen later comes from the refresh call.
        AppHost.signUp(c, "tokenuser");
        AppHost.signIn("tokenuser", "password1");
        assertTrue(c.userSnapshot("tokenuser").get("push_token").isJsonNull());

        // The service is created and onTokenRefresh is called directly, as the host would.
        Robolectric.buildService(MyInstanceIdService.class).create().get().onTokenRefresh();
        final String token = FirebaseInstanceId.getInstance().getToken();
        // The upload is asynchronous, so the test polls the snapshot until push_token is no longer
        // JSON null, then compares it with the instance token.
        AppHost.await(() -> !c.userSnapshot("tokenuser").get("push_token").isJsonNull(), 10000);
        assertEquals(token, c.userSnapshot("tokenuser").get("push_token").getAsString());
    }

    /** Hands a data message to the app's messaging service, as the host does. */
    private static void deliver(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments are read as key/value pairs, so their count must be even: ("device_type",
        // "bulletinboard", "message", "Road works") gives two entries, while an odd count reads
        // past the end of the array.
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        Robolectric.buildService(MyMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("sender", "m" + data.hashCode(), data, null));
        // Idling lets work the service posted to the main looper, such as notifications and UI
        // updates, finish before the caller asserts.
        AppHost.idle();
    }

    private static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    private static Notification onlyNotification() {
        List<Notification> all = notifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    /** The screen a notification opens: the last intent of its content PendingIntent's task stack. */
    private static Intent target(Notification n) {
        // The saved intents are the PendingIntent's task stack; the last one is the screen shown,
        // and the ones before it form the back stack.
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        return stack[stack.length - 1];
    }
}
