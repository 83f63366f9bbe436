/*
 * Tests the legacy tracker screens under Robolectric, starting each one from a simulated GCM
 * message rather than from the app's menus. trackerWithReports builds the cloud side: user USER, a
 * device bound under MAC with stored settings, and two reports. pushOpens signs in, hands a
 * message to the real listener service and starts the intent its only notification carries. Tests
 * then act on the pager, its info page or the screens it starts, and check the cloud device
 * snapshot through profile. comeBack and keyboard replay the lifecycle and window changes the
 * system would make, and the package-private helpers are also used by LegacyDeviceSettingsTest.
 */
package com.quaronex.smarttown;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.JsonObject;
import com.pelroren.gcm.MyGcmListenerService;
import com.pelroren.gcm.RegistrationIntentService;
import com.pelroren.mainactivity.EventActivity;
import com.pelroren.mainactivity.FwUpgradeActivity;
import com.pelroren.mainactivity.MainActivity;
import com.pelroren.mainactivity.MemberListActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.other.EditNamePhotoActivity;
import com.quaronex.smarttown.viewactivity.registration.SelectTrackerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cloud.CloudServer;
import tracker.Tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The legacy tracker screens (com.pelroren), reached only from a GCM message: the pager with the
 * tracker's map and history and its info page, events, members and the tracker picker.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class LegacyTrackerTest {
    /**
     * This account name is shared with LegacyDeviceSettingsTest. Sign-in here uses password1.
     */
    static final String USER = "legacyuser";
    /**
     * The cloud id the tracker is bound under. Every report addresses the device by it.
     */
    private static final String MAC = "101a0000aa01";
    /**
     * The simulated tracker's advertised Bluetooth address, also stored in the cloud profile as
     * BLEMacAddress.
     */
    static final String BLE_MAC = "C4:BE:84:12:34:56";
    /** Height of the soft keyboard, in pixels. */
    private static final int KEYBOARD_PX = 300;

    /**
     * JUnit makes a new test instance, and so a new TestCloud, for each test method.
     */
    @Rule
    public TestCloud cloud = new TestCloud();

    /** The map page shows the tracker and its history, full map draws it, the bell rings it. */
    @Test
    public void gcmMessageOpensThePagerOnTheMapWithTheHistoryAndTheBellRingsTheTracker() throws Exception {
        CloudServer c = cloud.server();
        String gid = trackerWithReports(c);
        Tracker tracker = AppHost.trackerOnTheAir(BLE_MAC, "SPOTT_3456");
        // The two reports give two history rows once loaded.
        Activity main = openFromPush(gid, 2);

        assertEquals("Bike", text(main, R.id.txt_main_tracker_name));
        assertEquals("Battery: 75%", text(main, R.id.txt_battery));
        // The cloud profile's battery comes to 192, the BATL of the latest report, while the label
        // shows 75%.
        AppHost.await(() -> "192".equals(profile(gid).get("battery").getAsString()), 10000);
        System.out.println("Screenshot: " + AppHost.screenshot(main, "legacy_pager_map"));

        GoogleMap map = map(main);
        // The first press opens the full map; the second press below closes it again.
        main.findViewById(R.id.btn_drop_down_up).performClick();
        // the two history points and the tracker's own marker
        assertEquals(3, map.getMarkers().size());
        main.findViewById(R.id.btn_drop_down_up).performClick();

        // The bell toggles ringing: the first press starts it on the tracker and the second stops
        // it.
        main.findViewById(R.id.img_pict_bell).performClick();
        AppHost.await(tracker::isRinging, 10000);
        main.findViewById(R.id.img_pict_bell).performClick();
        AppHost.await(() -> !tracker.isRinging(), 10000);
    }

    /** The message is posted and broadcast, the pager clears the badge and uploads the GCM token. */
    @Test
    public void gcmMessageIsNotifiedAndThePagerUploadsTheRegistrationToken() throws Exception {
        CloudServer c = cloud.server();
        String gid = trackerWithReports(c);
        // A report with a non-zero ALRT raises the user's badge to 1, which is checked after
        // sign-in.
        report(c, "0000000000000100", 24.82, 120.99, 192);
        AppHost.signIn(USER, "password1");
        assertEquals(1, c.userSnapshot(USER).get("badge").getAsInt());

        // deliver calls the listener directly. The bracketed name, Bike, becomes gcmDevName in the
        // broadcast.
        deliver("message", "Temperature alarm [Bike]", "device_id", gid, "badgeNumber", "1");
        Notification n = onlyNotification();
        assertEquals("Temperature alarm [Bike]", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent told = lastBroadcast("com.spott.gcm.action.notify");
        assertEquals(gid, told.getStringExtra("gcmDevId"));
        assertEquals("Bike", told.getStringExtra("gcmDevName"));
        // A message without a bracketed name is notified too.
        deliver("message", "Battery low", "device_id", gid, "badgeNumber", "1");
        // onlyNotification still finds exactly one notification, so the second message replaced
        // the first rather than adding to it.
        assertEquals("Battery low", onlyNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Without brackets the broadcast name is an empty string, not a missing extra.
        assertEquals("", lastBroadcast("com.spott.gcm.action.notify").getStringExtra("gcmDevName"));

        // The pager is started from the intent saved in the notification's PendingIntent, as a tap
        // would start it.
        Activity main = AppHost.start(shadowOf(n.contentIntent).getSavedIntent());
        // There are three rows: the two reports of trackerWithReports and the alert report.
        awaitHistory(main, 3);
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_notification_new).getVisibility());
        // Opening the pager sets the cloud badge back to 0, while the new-event mark stays
        // visible.
        AppHost.await(() -> c.userSnapshot(USER).get("badge").getAsInt() == 0, 10000);

        // Robolectric records started services without running them, so the registration service
        // is built and its intent is handled here.
        Intent registration = shadowOf(main).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
        String token = lastBroadcast("com.spott.gcm.action").getStringExtra("registerToken");
        // The token the service broadcast must be the one the app uploads as push_token.
        AppHost.await(() -> !c.userSnapshot(USER).get("push_token").isJsonNull(), 10000);
        assertEquals(token, c.userSnapshot(USER).get("push_token").getAsString());
    }

    /** The info page shows the tracker; its temperature, smart location and photo are kept by the cloud. */
    @Test
    public void infoPageShowsTheTrackerAndKeepsItsSettings() throws Exception {
        CloudServer c = cloud.server();
        String gid = trackerWithReports(c);
        Activity main = openFromPush(gid, 2);
        toInfoPage(main);

        // The page reflects the stored settings: Bike, profileMode 1 shown as intensive tracking,
        // fwVersion 0.12, Taiwan and temperature 40.
        assertEquals("Bike", text(main, R.id.txt_info_tracker_name));
        assertEquals(main.getString(R.string.profileIntensiveTracking), text(main, R.id.txt_info_profile_type));
        assertEquals("0.12", text(main, R.id.txt_info_fw_version));
        assertEquals("0000AA01", text(main, R.id.txt_info_sn));
        assertEquals("Taiwan", text(main, R.id.txt_service_area));
        assertEquals("40", text(main, R.id.edit_temperature_value));
        System.out.println("Screenshot: " + AppHost.screenshot(main, "legacy_pager_info"));

        EditText temperature = (EditText) main.findViewById(R.id.edit_temperature_value);
        // The value is taken when the keyboard hides, so each edit is wrapped in a show and a hide
        // of the keyboard.
        keyboard(main, true);
        temperature.setText("61");
        keyboard(main, false);
        // 61 is refused with the temperature alert, and confirming it restores 40. 35 is then
        // accepted and reaches the cloud.
        confirm(main.getString(R.string.temperatureAlertMsg));
        assertEquals("40", temperature.getText().toString());
        keyboard(main, true);
        temperature.setText("35");
        keyboard(main, false);
        AppHost.await(() -> profile(gid).has("temperatureValue")
                && profile(gid).get("temperatureValue").getAsInt() == 35, 10000);

        // One click on this page's btn_toggle turns smart location on in the cloud.
        main.findViewById(R.id.btn_toggle).performClick();
        AppHost.await(() -> profile(gid).has("isSmartLocationOn")
                && profile(gid).get("isSmartLocationOn").getAsBoolean(), 10000);

        // the name editor renames the tracker on the cloud
        main.findViewById(R.id.txt_info_tracker_name).performClick();
        // The name row asks for the editor for a result; editor starts it and checks its type.
        Activity editName = editor(main);
        Dialog naming = ShadowDialog.getLatestDialog();
        ((EditText) naming.findViewById(R.id.edit_reName)).setText("Scooter");
        naming.findViewById(R.id.btn_edit_name_save).performClick();
        AppHost.await(editName::isFinishing, 10000);
        // comeBack delivers the editor's result, after which the page shows Scooter and the cloud
        // holds it.
        comeBack(main, editName);
        assertEquals("Scooter", text(main, R.id.txt_info_tracker_name));
        assertEquals("Scooter", profile(gid).get("device_name").getAsString());

        // the photo editor takes a picture, uploads it, makes it the tracker's and returns its file name
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permissions granted and these two apps installed, the photo flow can start the
        // capture and crop intents.
        AppHost.installApp("camera", MediaStore.ACTION_IMAGE_CAPTURE, null);
        AppHost.installApp("cropper", "com.android.camera.action.CROP", "image/*");
        main.findViewById(R.id.btn_info_tracker_avatar).performClick();
        Activity editPhoto = editor(main);
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_take_photo).performClick();
        // The first result answers the capture and the second answers the crop. Each
        // getNextStartedActivityForResult call removes the request it returns, so the order
        // matters.
        shadowOf(editPhoto).receiveResult(shadowOf(editPhoto).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        shadowOf(editPhoto).receiveResult(shadowOf(editPhoto).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        AppHost.await(editPhoto::isFinishing, 20000);
        comeBack(main, editPhoto);
        // The avatar name held in the cloud profile must appear among the device's uploaded files.
        assertTrue(c.deviceSnapshot(gid).getAsJsonArray("files").toString().contains(profile(gid).get("avatar").getAsString()));
        ImageView avatar = (ImageView) main.findViewById(R.id.btn_info_tracker_avatar);
        // The avatar view becomes a BitmapDrawable only after the picture has loaded, so it is
        // awaited.
        AppHost.await(() -> avatar.getDrawable() instanceof BitmapDrawable, 10000);
    }

    /** Starts the editor the info page asked a result of. */
    private static Activity editor(Activity main) throws Exception {
        Activity editor = AppHost.followForResult(main);
        assertTrue(editor instanceof EditNamePhotoActivity);
        return editor;
    }

    /**
     * The firmware row finds the tracker over BLE (its MAC is then kept by the cloud), reads
     * its version and offers the cloud's newer firmware.
     */
    @Test
    public void firmwareRowReadsTheTrackerOverBleAndOffersTheNewerFirmware() throws Exception {
        CloudServer c = cloud.server();
        String gid = trackerWithReports(c);
        // An empty BLEMacAddress and fwVersion 0 make the row find the tracker by scanning and
        // read its version itself.
        c.editDevice(USER, gid, "{\"BLEMacAddress\":\"\",\"fwVersion\":\"0\"}");
        Tracker tracker = AppHost.trackerOnTheAir(BLE_MAC, "SPOTT_3456");
        tracker.setFwVersion("0.12");
        Activity main = openFromPush(gid, 2);
        toInfoPage(main);

        main.findViewById(R.id.layout_info_fw).performClick();
        // The offer names 0.13 after the tracker reported 0.12.
        confirm(main.getString(R.string.fwAvailableMsg, "0.13"));
        assertEquals(BLE_MAC, profile(gid).get("BLEMacAddress").getAsString());
        // The version was asked for with this system command.
        assertTrue(tracker.getReceivedCommands().contains("{\"system_cmd\":\"getNowFwVer\"}"));
        // The upgrade request carries the tracker's version and a URL made of the cloud base URL
        // and /fw/WSMS-116_AT/0.13.bin.
        Intent upgrade = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FwUpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals("0.12", upgrade.getStringExtra("fwVersion"));
        assertEquals(c.baseUrl() + "/fw/WSMS-116_AT/0.13.bin", upgrade.getStringExtra("fwUrl"));
    }

    /** Reset to default and remove, each confirmed, are kept by the cloud and restart the pager. */
    @Test
    public void infoPageResetsAndRemovesTheTracker() throws Exception {
        CloudServer c = cloud.server();
        String gid = trackerWithReports(c);
        // The uid is read first so that removal can later be checked against the device's members.
        String uid = c.userSnapshot(USER).getAsJsonObject("account").get("uid").getAsString();
        Activity main = openFromPush(gid, 2);
        toInfoPage(main);

        main.findViewById(R.id.txt_reset_default).performClick();
        // Reset takes two confirmations, resetDefaultMsg and then deleteMsg2.
        confirm(main.getString(R.string.resetDefaultMsg));
        confirm(main.getString(R.string.deleteMsg2));
        // Reset is done when the success toast shows and the pager has asked to start itself
        // again.
        AppHost.await(() -> main.getString(R.string.resetSuccessfully).equals(ShadowToast.getTextOfLatestToast())
                && shadowOf(main).peekNextStartedActivity() != null, 10000);
        // After reset the cloud name is Tracker_aa01, ending in the last four characters of MAC,
        // and profileMode is gone.
        assertEquals("Tracker_aa01", profile(gid).get("device_name").getAsString());
        assertFalse(profile(gid).has("profileMode"));
        Activity reset = AppHost.follow(main);
        assertTrue(reset instanceof MainActivity);
        // The restarted pager still lists the two reports.
        awaitHistory(reset, 2);
        assertEquals("Tracker_aa01", text(reset, R.id.txt_main_tracker_name));

        toInfoPage(reset);
        reset.findViewById(R.id.txt_delete_device).performClick();
        // Removal takes a single confirmation.
        confirm(reset.getString(R.string.deleteMsg1));
        AppHost.await(() -> reset.getString(R.string.deleteSuccessfully).equals(ShadowToast.getTextOfLatestToast())
                && shadowOf(reset).peekNextStartedActivity() != null, 10000);
        // The device snapshot still exists, but this user is no longer among its members.
        assertFalse(c.deviceSnapshot(gid).get("members").toString().contains(uid));
        Activity emptied = AppHost.follow(reset);
        // With no tracker left, the pager shows its empty layout and the add-tracker button.
        AppHost.await(() -> emptied.findViewById(R.id.layout_main_no_tracker).getVisibility() == View.VISIBLE
                && text(emptied, R.id.btn_add_tracker).equals(emptied.getString(R.string.addTracker)), 10000);
    }

    /** The info page's member row lists the users sharing the tracker. */
    @Test
    public void infoPageOpensTheMemberList() throws Exception {
        CloudServer c = cloud.server();
        String gid = trackerWithReports(c);
        // A second account bound to the same MAC shares the tracker, so the list shows two
        // members.
        c.createUser("sharer", "sharer@mail.example", "password1", true);
        c.bindDevice("sharer", MAC, "Tracker");
        Activity main = openFromPush(gid, 2);
        toInfoPage(main);

        main.findViewById(R.id.layout_info_member).performClick();
        Activity members = AppHost.follow(main);
        assertTrue(members instanceof MemberListActivity);
        ListView list = (ListView) members.findViewById(R.id.list_member);
        AppHost.await(() -> list.getAdapter() != null && list.getChildCount() == 2, 10000);
        List<String> texts = AppHost.texts(members);
        assertTrue(texts.toString(), texts.contains(USER) && texts.contains("sharer"));
        System.out.println("Screenshot: " + AppHost.screenshot(members, "legacy_members"));
    }

    /** The event button clears the badge and opens the events; the switch is kept by the cloud. */
    @Test
    public void eventButtonOpensTheEventsAndTheSwitchIsKept() throws Exception {
        CloudServer c = cloud.server();
        String gid = trackerWithReports(c);
        // The alert report adds a third history row and an event.
        report(c, "0000000000000100", 24.82, 120.99, 192);
        Activity main = openFromPush(gid, 3);
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_notification_new).getVisibility());

        // Pressing the event button hides the new-event mark before the event screen is followed.
        main.findViewById(R.id.btn_notification).performClick();
        AppHost.idle();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.img_notification_new).getVisibility());
        Activity events = AppHost.follow(main);
        assertTrue(events instanceof EventActivity);
        // the abnormal report is listed first, above the binding
        ListView rows = (ListView) events.findViewById(R.id.list_event);
        AppHost.await(() -> rows.getChildCount() == 2, 10000);
        // 26 is the TEMP every report sends, shown with the degree sign.
        assertEquals("26" + events.getString(R.string.degree),
                ((TextView) rows.getChildAt(0).findViewById(R.id.txt_history_cell_temperature)).getText().toString());
        System.out.println("Screenshot: " + AppHost.screenshot(events, "legacy_events"));

        // Turning the switch on is stored as isNotificationOn true.
        events.findViewById(R.id.btn_notification_toggle).performClick();
        AppHost.await(() -> profile(gid).has("isNotificationOn")
                && profile(gid).get("isNotificationOn").getAsBoolean(), 10000);
    }

    /** The picker lists the account's trackers and the pager switches to the one picked. */
    @Test
    public void trackerPickerSwitchesTheTracker() throws Exception {
        CloudServer c = cloud.server();
        String gid = trackerWithReports(c);
        // A second tracker named Car gives the picker two rows, with Car second.
        String car = c.bindDevice(USER, "101a0000bb02", "Tracker");
        c.editDevice(USER, car, "{\"device_name\":\"Car\",\"profileMode\":2}");
        Activity main = openFromPush(gid, 2);

        main.findViewById(R.id.btn_title_right).performClick();
        Activity picker = AppHost.follow(main);
        assertTrue(picker instanceof SelectTrackerActivity);
        ListView list = (ListView) picker.findViewById(R.id.list_select_tracker);
        AppHost.await(() -> list.getAdapter() != null && list.getChildCount() == 2, 10000);
        assertEquals("Car", ((TextView) list.getChildAt(1).findViewById(R.id.txt_tracker_name)).getText().toString());
        System.out.println("Screenshot: " + AppHost.screenshot(picker, "legacy_picker"));

        // Row 1 is picked, then the left title button closes the picker with its result.
        list.performItemClick(list.getChildAt(1), 1, 1);
        picker.findViewById(R.id.btn_title_left).performClick();
        comeBack(main, picker);
        // After comeBack the pager switches to Car.
        AppHost.await(() -> "Car".equals(text(main, R.id.txt_main_tracker_name)), 10000);
    }

    // ---------------------------------------------------------------------------------------

    /**
     * A tracker of the legacy kind (type "Tracker") bound to a new account, with its settings as
     * the pairing left them and two position reports.
     */
    static String trackerWithReports(CloudServer c) throws InterruptedException {
        // The uid this returns is not needed here.
        AppHost.signUp(c, USER);
        String gid = c.bindDevice(USER, MAC, "Tracker");
        // Tests read these values back, and some override them with editDevice.
        c.editDevice(USER, gid, "{\"device_name\":\"Bike\",\"profileMode\":1,\"fwVersion\":\"0.12\","
                + "\"BLEMacAddress\":\"" + BLE_MAC + "\",\"BLEssid\":\"SPOTT_3456\",\"serviceArea\":\"Taiwan\","
                + "\"serviceAreaCode\":\"TW\",\"temperatureValue\":40}");
        // Two plain reports with batteries 180 and then 192, so 192 is the latest.
        report(c, "0000000000000000", 24.80, 120.97, 180);
        report(c, "0000000000000000", 24.81, 120.98, 192);
        return gid;
    }

    /** A report of the tracker through the devices' gateway, stamped now. */
    private static void report(CloudServer c, String alert, double lat, double lng, int battery)
            throws InterruptedException {
        // The 5 ms sleep gives each report a later AP_TS than the one before, since the stamp is
        // System.currentTimeMillis.
        Thread.sleep(5);
        // The payload is joined as text, so lat and lng appear in Java's double form, such as 24.8
        // for 24.80.
        c.report("{\"account\":{\"mac\":\"" + MAC + "\"},\"device_type\":\"Tracker\",\"ALRT\":\"" + alert + "\","
                + "\"data\":{\"GPS_STA\":\"1\",\"SIGS\":-110,\"AP_TS\":" + System.currentTimeMillis()
                + ",\"TEMP\":26,\"BATL\":" + battery + ",\"GPS_N\":" + lat + ",\"GPS_E\":" + lng + "}}");
    }

    /** Opens the pager from a GCM message (pushOpens) and waits for its history. */
    private static Activity openFromPush(String gid, int historyRows) throws Exception {
        Activity main = pushOpens(gid);
        awaitHistory(main, historyRows);
        return main;
    }

    /**
     * Logs in, delivers a GCM message about the tracker and opens what its notification opens; the
     * screens the login asked for are dropped.
     */
    static Activity pushOpens(String gid) throws Exception {
        Activity login = AppHost.signIn(USER, "password1");
        // The message carries gid and Bike in brackets, so its notification opens the pager on
        // this device.
        deliver("message", "Left the geofence [Bike]", "device_id", gid, "badgeNumber", "1");
        Intent open = shadowOf(onlyNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The non-short-circuit | pops one entry from both queues on each pass, and the loop ends
        // when both are empty.
        while (shadowOf(login).getNextStartedActivity() != null | shadowOf(login).getNextStartedActivityForResult() != null) {
            // dropped
        }
        // The pager is started with the notification's intent; the screens the login asked for are
        // never followed.
        return AppHost.start(open);
    }

    private static void awaitHistory(Activity main, int rows) throws InterruptedException {
        ListView history = (ListView) main.findViewById(R.id.list_gps_history);
        // The wait needs exactly the given row count and the latest dialog closed.
        AppHost.await(() -> history.getAdapter() != null && history.getAdapter().getCount() == rows
                && !ShadowDialog.getLatestDialog().isShowing(), 10000);
    }

    /** Swipes the pager to the info page. */
    static void toInfoPage(Activity main) {
        ((ViewPager) main.findViewById(R.id.viewPagerForMain)).setCurrentItem(MainActivity.INFO_FRAGMENT, false);
        // Idling lets the info page lay out and run posted work before the caller reads it.
        AppHost.idle();
    }

    /** Hands a GCM message to the app's listener service, as the host does. */
    private static void deliver(String... keyValues) {
        Bundle data = new Bundle();
        // Arguments are key-value pairs. An odd count makes keyValues[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            data.putString(keyValues[i], keyValues[i + 1]);
        }
        // A new service is built and created for each message, and onMessageReceived is called
        // directly. Idling then runs the work it posted.
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("sender", data);
        AppHost.idle();
    }

    private static Notification onlyNotification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // The test fails unless exactly one notification is posted.
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The search runs from the newest broadcast, so a repeated action yields its latest
        // intent. Finding none fails the test.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no broadcast " + action);
    }

    /** Waits for the dialog with this message and presses its positive button. */
    static void confirm(String message) throws InterruptedException {
        AppHost.await(() -> {
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            // Only the latest alert dialog is checked, and only while it is showing.
            return shown != null && shown.isShowing() && message.equals(String.valueOf(shadowOf(shown).getMessage()));
        }, 10000);
        // The positive button is pressed, then idling runs the confirmed action.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    /** The map the location page draws on. */
    private static GoogleMap map(Activity main) {
        SupportMapFragment fragment = (SupportMapFragment) ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag("TAG_GPS_FRAGMENT");
        GoogleMap[] map = new GoogleMap[1];
        // getMapAsync hands the map to a callback. Idling runs it so the array is filled before
        // returning; otherwise the result is null.
        fragment.getMapAsync(m -> map[0] = m);
        AppHost.idle();
        return map[0];
    }

    /**
     * The caller was covered by the finished screen: it stops, gets its result and comes back, as
     * the system does.
     */
    static void comeBack(Activity caller, Activity finished) {
        // The finished screen must already be finishing, so its result code and data are final.
        assertTrue(finished.isFinishing());
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        // The caller is paused and stopped before the result, then restarted, started and resumed,
        // the order the system uses when a covering screen returns.
        instrumentation.callActivityOnPause(caller);
        instrumentation.callActivityOnStop(caller);
        // This removes the pending for-result request so the result is matched to it.
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        instrumentation.callActivityOnRestart(caller);
        instrumentation.callActivityOnStart(caller);
        instrumentation.callActivityOnResume(caller);
        AppHost.idle();
    }

    /**
     * Shows or hides the soft keyboard as the system does for a focused text field: the window's
     * visible frame shrinks by the keyboard's height, then grows back.
     */
    private static void keyboard(Activity activity, boolean shown) {
        // Robolectric reports the display's size as the window's visible frame
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // Showing shrinks the height by KEYBOARD_PX and hiding adds it back; for example a
        // 600-pixel frame becomes 300 and then 600 again.
        display.setHeight(frame.height() + (shown ? -KEYBOARD_PX : KEYBOARD_PX));
        // Dispatching a global layout lets the app's layout listeners see the new frame.
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        AppHost.idle();
    }

    private JsonObject profile(String gid) {
        // A new snapshot is read on each call, so later cloud writes are seen.
        return cloud.server().deviceSnapshot(gid).getAsJsonObject("profile");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

}
