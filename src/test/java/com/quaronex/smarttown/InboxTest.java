package com.quaronex.smarttown;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.BulletinBoardActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.FloodingActivityImpl;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.NotifyEventActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import cloud.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The event inbox and the bulletin board, opened from the menu after a real login. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class InboxTest {
    @Rule
    public TestCloud cloud = new TestCloud();

    @Test
    public void inboxListsDeviceMessagesMarksThemReadAndOpensTheDevice() throws Exception {
        CloudServer c = cloud.server();
        String uid = AppHost.signUp(c, "inboxuser");
        String tracker = c.bindDevice("inboxuser", "aa:bb:cc:00:00:01", "BLT-001");
        String flood = c.bindDevice("inboxuser", "aa:bb:cc:00:00:02", "BLW-001");
        c.editDevice("inboxuser", flood, "{\"device_name\":\"Cellar\",\"city\":\"" + AppHost.TOWN[0]
                + "\",\"area\":\"" + AppHost.TOWN[1] + "\",\"town\":\"" + AppHost.TOWN[2] + "\"}");
        c.report("{\"account\":{\"gid\":\"" + flood + "\"},\"data\":{\"BATL\":\"3.6\",\"SIGS\":\"-95\","
                + "\"GPS_N\":24.81,\"GPS_E\":120.98,\"trigger\":\"1\"}}");
        c.setDevicePicture("inboxuser", tracker, png(90, 60));
        c.report("{\"account\":{\"gid\":\"" + tracker + "\"},\"ALRT\":\"0100000000000000\","
                + "\"data\":{\"msg\":\"Tracker left the fence\"}}");
        c.pushMessage(uid, flood, "BLW-001", "Cellar", "Water detected", "1000000000000000");
        c.postBulletin(AppHost.TOWN[0], AppHost.TOWN[1], AppHost.TOWN[2], "Road works", "Main street is closed.");

        Activity menu = AppHost.login("inboxuser", "password1");
        assertEquals(View.VISIBLE, menu.findViewById(R.id.img_notify_unread).getVisibility());

        menu.findViewById(R.id.btn_notify).performClick();
        Activity inbox = open(menu, NotifyEventActivity.class);
        final ListView list = (ListView) inbox.findViewById(R.id.list_event);
        // Picasso batches its results for 200 ms of the (paused) clock before they reach the screen.
        AppHost.await(() -> rows(list) == 2 && picture(list, "Tracker left the fence", 250) != null, 10000);
        assertFalse(AppHost.texts(inbox).contains("Road works"));
        assertEquals(60, picture(list, "Tracker left the fence", 0).getWidth());
        assertTrue(unread(list, "Water detected") && unread(list, "Tracker left the fence"));

        // A row marks its message read and opens its device's screen.
        tap(list, row(list, "Water detected"));
        Intent device = shadowOf(inbox).getNextStartedActivity();
        assertEquals(FloodingActivityImpl.class.getName(), device.getComponent().getClassName());
        assertEquals(flood, device.getStringExtra("fcmDevId"));
        AppHost.await(() -> !unread(list, "Water detected"), 10000);
        Activity cellar = AppHost.start(device);
        TextView name = (TextView) cellar.findViewById(R.id.tvDevName);
        AppHost.await(() -> "Cellar".equals(name.getText().toString()), 10000);
        AppHost.close(cellar);

        // Pulling the list down fetches what came in since.
        c.pushMessage(uid, tracker, "BLT-001", "Kid", "Battery low", "0010000000000000");
        pullDown((SwipeRefreshLayout) inbox.findViewById(R.id.refresh_event_layout));
        AppHost.await(() -> rows(list) == 3, 10000);

        // Mark all read, then leave: the menu's badge goes off.
        inbox.findViewById(R.id.btn_read_all_event).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.await(() -> !unread(list, "Battery low") && !unread(list, "Tracker left the fence"), 10000);
        inbox.findViewById(R.id.btn_title_left).performClick();
        assertTrue(inbox.isFinishing());
        AppHost.close(inbox);
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.img_notify_unread).getVisibility());

        // Reopened, the list comes from the cloud again, all read.
        menu.findViewById(R.id.btn_notify).performClick();
        final ListView again = (ListView) open(menu, NotifyEventActivity.class).findViewById(R.id.list_event);
        AppHost.await(() -> rows(again) == 3, 10000);
        assertFalse(unread(again, "Water detected") || unread(again, "Tracker left the fence")
                || unread(again, "Battery low"));
    }

    @Test
    public void bulletinBoardShowsTheTownsBulletinsKeepsReadMarksAndTheSwitch() throws Exception {
        CloudServer c = cloud.server();
        AppHost.signUp(c, "boarduser");
        c.postBulletin(AppHost.TOWN[0], AppHost.TOWN[1], AppHost.TOWN[2], "Road works", "Main street is closed.");
        c.postBulletin(AppHost.TOWN[0], AppHost.TOWN[1], AppHost.TOWN[2], "Clean-up day", "Meet at the temple at 9.");
        c.postBulletin(AppHost.TOWN[0], AppHost.TOWN[1], "建功里", "Other town", "Not ours.");

        Activity menu = AppHost.login("boarduser", "password1");
        assertEquals(View.VISIBLE, menu.findViewById(R.id.img_bulletin_unread).getVisibility());
        menu.findViewById(R.id.btnBulletBoard).performClick();
        Activity board = open(menu, BulletinBoardActivity.class);
        final ExpandableListView list = (ExpandableListView) board.findViewById(R.id.bulletin_board);
        final View loading = board.findViewById(R.id.progressBar_bulletin);
        AppHost.await(() -> loading.getVisibility() != View.VISIBLE, 10000);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertFalse(AppHost.texts(board).contains("Other town"));
        assertTrue(unreadTitle(list, "Road works") && unreadTitle(list, "Clean-up day"));

        // Opening a bulletin shows its text and keeps it read in the user's info on the cloud.
        tap(list, group(list, "Road works"));
        assertTrue(AppHost.texts(board).contains("Main street is closed."));
        AppHost.await(() -> readMarks(c, "boarduser").equals("[1]"), 10000);

        // The notify switch is saved on the cloud.
        board.findViewById(R.id.btnNotifySwitch).performClick();
        AppHost.await(() -> !c.userSnapshot("boarduser").get("bulletin_notify").getAsBoolean(), 10000);

        // Back right after opening a bulletin: its read mark still reaches the cloud.
        tap(list, group(list, "Clean-up day"));
        board.onBackPressed();
        AppHost.close(board);
        AppHost.await(() -> readMarks(c, "boarduser").equals("[1,2]"), 10000);
        AppHost.await(() -> menu.findViewById(R.id.img_bulletin_unread).getVisibility() == View.INVISIBLE, 10000);

        // After logging in again both are kept.
        Activity again = AppHost.login("boarduser", "password1");
        assertEquals(View.INVISIBLE, again.findViewById(R.id.img_bulletin_unread).getVisibility());
        again.findViewById(R.id.btnBulletBoard).performClick();
        Activity reopened = open(again, BulletinBoardActivity.class);
        final ToggleButton notify = (ToggleButton) reopened.findViewById(R.id.btnNotifySwitch);
        final ExpandableListView list2 = (ExpandableListView) reopened.findViewById(R.id.bulletin_board);
        AppHost.await(() -> !notify.isChecked() && list2.getExpandableListAdapter().getGroupCount() == 2, 10000);
        assertFalse(unreadTitle(list2, "Road works") || unreadTitle(list2, "Clean-up day"));
    }

    /** The read bulletins' serial ids kept in the user's info on the cloud, as JSON text. */
    private static String readMarks(CloudServer c, String user) {
        JsonObject about = c.userSnapshot(user).getAsJsonObject("account").getAsJsonObject("about");
        return String.valueOf(about.get("Read"));
    }

    private static View group(ExpandableListView list, String title) {
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.txt_bulletin_title);
            if (t != null && title.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no bulletin " + title);
    }

    private static boolean unreadTitle(ExpandableListView list, String title) {
        return ((TextView) group(list, title).findViewById(R.id.txt_bulletin_title)).getCurrentTextColor()
                == ContextCompat.getColor(list.getContext(), R.color.bulletin_unread);
    }

    /** Taps a row of a list, as the user does. */
    private static void tap(ListView list, View row) {
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppHost.idle();
    }

    /** Follows the screen the menu asked for, checking it is the expected one. */
    private static Activity open(Activity menu, Class<? extends Activity> expected) throws Exception {
        Activity next = AppHost.follow(menu);
        assertEquals(expected, next.getClass());
        return next;
    }

    /** A PNG of the given size, as a device picture. */
    private static byte[] png(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private static View row(ListView list, String message) {
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (message.equals(((TextView) v.findViewById(R.id.txt_event_alert_msg)).getText().toString())) {
                return v;
            }
        }
        throw new AssertionError("no row " + message);
    }

    /** Lays the list out at its size now, as the next frame would after a data change. */
    private static void layOut(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
    }

    private static boolean unread(ListView list, String message) {
        return ((TextView) row(list, message).findViewById(R.id.txt_event_alert_msg)).getCurrentTextColor()
                == ContextCompat.getColor(list.getContext(), R.color.bulletin_unread);
    }

    /**
     * The device picture Picasso put into a row (a BitmapDrawable subclass), or null while the row
     * shows its type icon (a plain BitmapDrawable); first lets the clock run for runMs.
     */
    private static Bitmap picture(ListView list, String message, long runMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(runMs));
        ImageView icon = (ImageView) row(list, message).findViewById(R.id.ivSettingIcon);
        if (!(icon.getDrawable() instanceof BitmapDrawable) || icon.getDrawable().getClass() == BitmapDrawable.class) {
            return null;
        }
        return ((BitmapDrawable) icon.getDrawable()).getBitmap();
    }

    /** Drags the refresh layout down by a finger, as a user pulls the list to refresh it. */
    private static void pullDown(SwipeRefreshLayout layout) throws Exception {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 40; y <= 1000; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, 1000, 0));
        assertTrue(layout.isRefreshing());
        // The layout calls its listener when the spinner's settle animation ends; view animations
        // do not run here, so the test calls the listener the layout holds.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
