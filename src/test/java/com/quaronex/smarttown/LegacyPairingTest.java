/*
 * Walks the Bluetooth pairing flow of the legacy screens under Robolectric, against the TestCloud
 * server and a simulated tracker on the air. Each test first signs a new user in with login, which
 * empties the started-activity queue. It then starts the pairing entry and presses next to reach
 * the scan screen. The success path picks the scanned tracker, waits for the app's bind command,
 * shakes the tracker, names it and picks a profile, then checks the tracker, the cloud device and
 * the pager that follows. The failure path lets the scan run out of time with nothing listed.
 */
package com.quaronex.smarttown;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.pelroren.mainactivity.ActivatePairingActivity;
import com.pelroren.mainactivity.ConfirmActivity;
import com.pelroren.mainactivity.MainActivity;
import com.pelroren.mainactivity.SearchDeviceActivity;
import com.pelroren.mainactivity.SetupCompletedActivity;
import com.pelroren.mainactivity.SetupFailActivity;
import com.pelroren.profilesetting.GeofencesSettingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import tracker.Tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pairing a tracker over Bluetooth, from the legacy pager's add-tracker button (the Intent
 * LocationFragment builds), after a real login: scan, connect, shake, name, profile, bind.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class LegacyPairingTest {
    /**
     * JUnit makes a new test instance, and so a new TestCloud, for each test method.
     */
    @Rule
    public TestCloud cloud = new TestCloud();

    @Test
    public void scannedTrackerIsBoundNamedAndProfiledToTheEndScreen() throws Exception {
        String uid = login("pairuser");
        // Unlike OTHER_3457 in the next test, this advertised name is listed by the scan.
        Tracker tracker = AppHost.trackerOnTheAir("C4:BE:84:12:34:56", "SPOTT_3456");
        tracker.setLoraMac("00:11:AA:BB");

        // pressNext returns the pairing screen itself, whose next started activity is the search
        // screen.
        Activity search = AppHost.follow(pressNext(startPairing()));
        assertTrue(search instanceof SearchDeviceActivity);
        ListView found = (ListView) search.findViewById(R.id.list_result_device);
        // There is exactly one result: the one tracker on the air.
        assertEquals(1, found.getAdapter().getCount());
        assertTrue(AppHost.texts(search).contains("SPOTT_3456"));
        shadowOf(found).performItemClick(0);

        Activity confirm = AppHost.follow(search);
        assertTrue(confirm instanceof ConfirmActivity);
        // The app asks for a shake by sending this bind command, and shake() must then return
        // true.
        AppHost.await(() -> tracker.getReceivedCommands().contains("{\"bind\":\"shaking\"}"), 10000);
        assertTrue(tracker.shake());
        String complete = confirm.getString(R.string.bindingComplete);
        // The dialog is found by its message because other dialogs may be open too. dialogSaying
        // scans every shown dialog.
        AppHost.await(() -> dialogSaying(complete) != null, 10000);
        assertTrue(tracker.isBound());
        // Binding is complete on the tracker and in the cloud before the user dismisses the
        // dialog.
        assertTrue(bound(uid, "101a0011aabb"));

        AlertDialog done = dialogSaying(complete);
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        Dialog naming = ShadowDialog.getLatestDialog();
        EditText name = (EditText) naming.findViewById(R.id.edit_give_name);
        // The suggested name keeps the digits of the advertised name SPOTT_3456.
        assertEquals("TRACKER_3456", name.getText().toString());
        name.setText("Grandpa");
        naming.findViewById(R.id.btn_give_name_next).performClick();
        AppHost.idle();
        // Index 2 becomes profile "2" on the tracker, with a report period of "60".
        shadowOf((ListView) confirm.findViewById(R.id.list_select_profile)).performItemClick(2); // green
        confirm.findViewById(R.id.btn_select_profile_save).performClick();
        // Saving sends the profile and then starts the end screen, so a started activity marks
        // completion.
        AppHost.await(() -> shadowOf(confirm).peekNextStartedActivity() != null, 10000);

        Activity completed = AppHost.follow(confirm);
        assertTrue(completed instanceof SetupCompletedActivity);
        assertTrue(AppHost.texts(completed).contains(completed.getString(R.string.bindingComplete)));
        assertEquals("2", tracker.getProfile().getString("profile"));
        assertEquals("60", tracker.getProfile().getString("report_period"));
        JsonObject device = cloud.server().deviceSnapshot("101a0011aabb");
        assertEquals("Tracker", device.get("type").getAsString());
        assertEquals(tracker.getSerialNumber(), device.get("SN").getAsString());
        JsonObject profile = device.getAsJsonObject("profile");
        assertEquals("Grandpa", profile.get("device_name").getAsString());
        // No area is chosen during pairing, yet the cloud profile holds TW.
        assertEquals("TW", profile.get("serviceAreaCode").getAsString());
        System.out.println("Screenshot: " + AppHost.screenshot(completed, "legacy-pairing-done"));

        // The pager shows the new tracker; its geofence button opens the geofence screen.
        completed.findViewById(R.id.btn_setup_completed).performClick();
        Activity main = AppHost.follow(completed);
        assertTrue(main instanceof MainActivity);
        // The test waits for the pager's latest dialog to close before it uses its buttons.
        AppHost.await(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
        main.findViewById(R.id.btn_return_geofence).performClick();
        Activity geofence = AppHost.followForResult(main);
        assertTrue(geofence instanceof GeofencesSettingActivity);
    }

    @Test
    public void scanFindingNoTrackerEndsOnTheFailScreen() throws Exception {
        login("nofind");
        AppHost.trackerOnTheAir("C4:BE:84:12:34:57", "OTHER_3457"); // not a tracker's name

        Activity search = AppHost.follow(pressNext(startPairing()));
        // Nothing is listed, since the only device on the air has a name the scan does not accept.
        assertEquals(0, ((ListView) search.findViewById(R.id.list_result_device)).getAdapter().getCount());
        // Advancing the main looper ten seconds runs the scan's timed end, which starts the fail
        // screen.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);

        Activity fail = AppHost.follow(search);
        assertTrue(fail instanceof SetupFailActivity);
        assertTrue(AppHost.texts(fail).contains(fail.getString(R.string.setupFailMsg)));
        // The title bar's left button starts the pairing entry again.
        fail.findViewById(R.id.btn_title_left).performClick();
        assertEquals(ActivatePairingActivity.class.getName(),
                shadowOf(fail).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Signs a new user up and in through LoginActivity; returns the uid. The login may ask for
     * MenuActivity twice (both of its syncs can finish before its launch message runs), so the
     * screens it asked for are dropped here, leaving the started-activity queue to the pairing.
     */
    private String login(String user) throws Exception {
        String uid = AppHost.signUp(cloud.server(), user);
        AppHost.login(user, "password1");
        // Each getNextStartedActivity call removes one entry, so the loop ends once the
        // application's queue is empty.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // dropped
        }
        return uid;
    }

    /** The pairing entry, started by the Intent LocationFragment's add-tracker button builds. */
    private static Activity startPairing() throws Exception {
        return AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ActivatePairingActivity.class));
    }

    private static Activity pressNext(Activity pairing) {
        pairing.findViewById(R.id.btn_pairing_next).performClick();
        return pairing;
    }

    /** The shown alert dialog with this message, or null. */
    private static AlertDialog dialogSaying(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Every dialog shown so far is checked, not only the latest, and dismissed ones are
            // skipped. String.valueOf turns a null message into "null". The first match is
            // returned.
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private boolean bound(String uid, String mac) {
        JsonObject device = cloud.server().deviceSnapshot(mac);
        // This is false while the cloud has no such device. Otherwise it is a substring test of
        // the members JSON against the uid.
        return device != null && device.get("members").toString().contains(uid);
    }

}
