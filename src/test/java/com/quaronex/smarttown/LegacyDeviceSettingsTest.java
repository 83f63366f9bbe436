/*
 * Drives the legacy tracker's info-page rows and geofence button end to end under Robolectric,
 * against the TestCloud rule's server and a simulated Bluetooth tracker. Each test first calls
 * fromPush, which prepares the account, the device and the tracker on the air, stores them in the
 * gid and tracker fields, and opens the pager. It then opens a setting screen, changes a value,
 * saves, and waits for the screen to finish. Checks look at both sides: what the tracker received,
 * and the cloud device's profile read through profile(). The two firmware tests instead follow the
 * upgrade screen or the version screen that the firmware row starts.
 */
package com.quaronex.smarttown;

import android.app.Activity;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.pelroren.mainactivity.FwUpgradeActivity;
import com.pelroren.mainactivity.ServiceAreaActivity;
import com.pelroren.profilesetting.AdvancedSettingActivity;
import com.pelroren.profilesetting.GeofencesSettingActivity;
import com.pelroren.profilesetting.SensitivitySettingActivity;
import com.quaronex.smarttown.util.UIFunction;
import com.quaronex.smarttown.viewactivity.ota.FwVersionActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import tracker.Tracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The legacy tracker's settings and firmware update. A GCM message opens the pager;
 * the info page's rows reach the tracker over Bluetooth and open the setting screens, the map
 * page's geofence button opens the geofence screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class LegacyDeviceSettingsTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own TestCloud.
     */
    @Rule
    public TestCloud cloud = new TestCloud();

    /**
     * Both fields are set by fromPush, which every test calls before it reads them. profile()
     * needs gid.
     */
    private Tracker tracker;
    private String gid;

    @Test
    public void advancedSettingsGoToTheTrackerAndTheCloud() throws Exception {
        // openRow waits until the row has asked for its screen for a result, then starts it. The
        // stored profileMode is written before the pager opens.
        Activity advanced = openRow(fromPush("{\"profileMode\":255}", true), R.id.view_advanced_setting);
        assertTrue(advanced instanceof AdvancedSettingActivity);
        SeekBar period = (SeekBar) advanced.findViewById(R.id.seekbar_period);
        AppHost.await(() -> period.getProgress() == 6, 10000); // the tracker reports every 60 min
        ToggleButton gps = (ToggleButton) advanced.findViewById(R.id.view_gps).findViewById(R.id.btn_toggle);
        assertTrue(gps.isChecked());

        // The toggle starts checked, so one click turns GPS off. Save then sends "off" to the
        // tracker and isGpsOn false to the cloud, together with the new period.
        gps.performClick();
        period.setProgress(3);
        advanced.findViewById(R.id.btn_advanced_save).performClick();
        // The checks below rely on the screen finishing only after both writes are done.
        AppHost.await(advanced::isFinishing, 10000);

        assertEquals(advanced.getString(R.string.dataSaveSuccess), ShadowToast.getTextOfLatestToast());
        assertEquals("off", tracker.getProfile().getString("GPS"));
        // The tracker receives the progress value itself, 3, as its report_period string.
        assertEquals("3", tracker.getProfile().getString("report_period"));
        assertFalse(profile().get("isGpsOn").getAsBoolean());
    }

    @Test
    public void sensitivityGoesToTheTrackerAndTheCloud() throws Exception {
        Activity sensitivity = openRow(fromPush("{\"profileMode\":3}", true), R.id.view_sensitivity_setting);
        assertTrue(sensitivity instanceof SensitivitySettingActivity);
        SeekBar bar = (SeekBar) sensitivity.findViewById(R.id.seekbar_sensitivity_setting);
        AppHost.await(() -> bar.getProgress() == 49, 10000); // the tracker's g_sens 0.71875 is 50 %

        // Progress runs one below the percentage, as the wait above shows with 49 for 50. Progress
        // 19 is therefore saved as sensitivity 20, and the tracker gets getSensitivityValue(20) as
        // g_sens.
        bar.setProgress(19);
        sensitivity.findViewById(R.id.btn_sensitivity_2).performClick();
        AppHost.await(sensitivity::isFinishing, 10000);

        assertEquals(sensitivity.getString(R.string.dataSaveSuccess), ShadowToast.getTextOfLatestToast());
        assertEquals(UIFunction.getSensitivityValue(20), tracker.getProfile().getString("g_sens"));
        assertEquals("20", profile().get("sensitivityValue").getAsString());
    }

    @Test
    public void serviceAreaGoesToTheTrackerAndTheCloud() throws Exception {
        // No extra settings are given, so the device keeps the Taiwan/TW area that
        // trackerWithReports stores. Picking Japan must change both the tracker's channel info and
        // the cloud.
        Activity area = openRow(fromPush(null, true), R.id.view_service_area);
        assertTrue(area instanceof ServiceAreaActivity);
        ListView list = (ListView) area.findViewById(R.id.list_select_service);
        // Waiting for the adapter and all four rows keeps the click from landing before the rows
        // exist.
        AppHost.await(() -> list.getAdapter() != null && list.getChildCount() == 4, 10000);

        shadowOf(list).performItemClick(1); // Japan
        // The title bar's right button saves the chosen area.
        area.findViewById(R.id.btn_title_right).performClick();
        AppHost.await(area::isFinishing, 10000);

        JSONObject channel = tracker.getChannelInfo();
        assertEquals("JP", channel.getString("CountryCode"));
        assertEquals("920600000", channel.getString("B1"));
        JsonObject profile = profile();
        assertEquals("JP", profile.get("serviceAreaCode").getAsString());
        // The cloud keeps both the code, JP, and the region name, AS923.
        assertEquals("AS923", profile.get("serviceArea").getAsString());
    }

    @Test
    public void geofenceMovedOnTheMapIsSavedToTheCloud() throws Exception {
        // The geofence button is on the map page, so the pager is left on its first page.
        Activity main = fromPush(null, false);
        main.findViewById(R.id.btn_return_geofence).performClick();
        Activity geofence = AppHost.followForResult(main);
        assertTrue(geofence instanceof GeofencesSettingActivity);
        // A one-element array lets the getMapAsync lambda hand the map out. The map is ready once
        // it has drawn exactly one circle.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((GeofencesSettingActivity) geofence).getSupportFragmentManager()
                .findFragmentByTag("TAG_GPS_FRAGMENT")).getMapAsync(m -> map[0] = m);
        AppHost.await(() -> map[0] != null && map[0].getCircles().size() == 1, 10000);
        Circle circle = map[0].getCircles().get(0);
        // The pager hands no current position, so the current-location button has none to go to.
        geofence.findViewById(R.id.btn_nowlocation).performClick();

        // The toggle turns the geofence on, and a map click then moves the circle's centre to the
        // clicked point. The centre's longitude confirms the move before saving.
        geofence.findViewById(R.id.btn_geofences_toggle).performClick();
        map[0].clickMap(new LatLng(25.05, 121.52));
        AppHost.idle();
        assertEquals(121.52, circle.getCenter().longitude, 1e-9);
        geofence.findViewById(R.id.btn_title_right).performClick();
        AppHost.await(geofence::isFinishing, 10000);

        // The saved centre reaches the cloud as the strings 25.05 and 121.52, with isGeofenceOn
        // true.
        assertEquals(geofence.getString(R.string.dataSaveSuccess), ShadowToast.getTextOfLatestToast());
        JsonObject profile = profile();
        assertTrue(profile.get("isGeofenceOn").getAsBoolean());
        assertEquals("25.05", profile.get("geofence_N").getAsString());
        assertEquals("121.52", profile.get("geofence_E").getAsString());
    }

    @Test
    public void newerFirmwareIsDownloadedSentToTheTrackerAndRecorded() throws Exception {
        // The cloud publishes a 4096-byte 0.14 image, newer than the 0.12 stored for the tracker,
        // so the firmware row offers it.
        cloud.server().publishFirmware("WSMS-116_AT", "0.14", 4096);
        Activity main = fromPush(null, true);
        main.findViewById(R.id.layout_info_fw).performClick();
        LegacyTrackerTest.confirm(main.getString(R.string.fwAvailableMsg, "0.14"));
        Activity upgrade = AppHost.followForResult(main);
        assertTrue(upgrade instanceof FwUpgradeActivity);
        TextView message = (TextView) upgrade.findViewById(R.id.txt_fwupgrade_msg);

        upgrade.findViewById(R.id.btn_fwupgrade_confirm).performClick(); // the charger is on
        // Up to 20 s are allowed for the message to reach fwUpgrading.
        AppHost.await(() -> message.getText().toString().equals(upgrade.getString(R.string.fwUpgrading)), 20000);
        // Advancing the main looper by the tracker's FLASH_MILLIS delay runs its delayed work,
        // after which the app records 0.14 on the cloud.
        ShadowLooper.idleMainLooper(Tracker.FLASH_MILLIS, TimeUnit.MILLISECONDS);
        AppHost.await(() -> "0.14".equals(profile().get("fwVersion").getAsString()), 10000);

        assertEquals(upgrade.getString(R.string.fwUpgradeSuccess), message.getText().toString());
        byte[] file = cloud.server().firmwareFile("WSMS-116_AT", "0.14");
        // The tracker must hold the published file without its first 160 bytes. For the 4096-byte
        // file that is 3936 bytes.
        assertArrayEquals(Arrays.copyOfRange(file, 160, file.length), tracker.getFirmwareImage());
        // After success the same button closes the screen. comeBack then hands its result to the
        // pager, which shows 0.14 on the info page.
        upgrade.findViewById(R.id.btn_fwupgrade_confirm).performClick();
        LegacyTrackerTest.comeBack(main, upgrade);
        assertEquals("0.14", ((TextView) main.findViewById(R.id.txt_info_fw_version)).getText().toString());
    }

    @Test
    public void firmwareRowShowsTheVersionsWhenNoneIsNewer() throws Exception {
        // With 0.13 stored there is no newer firmware here. The row therefore starts the version
        // screen as a plain start, awaited with peekNextStartedActivity rather than the for-result
        // queue.
        Activity main = fromPush("{\"fwVersion\":\"0.13\"}", true);
        main.findViewById(R.id.layout_info_fw).performClick();
        AppHost.await(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
        Activity versions = AppHost.follow(main);
        assertTrue(versions instanceof FwVersionActivity);
        assertEquals("0.13", ((TextView) versions.findViewById(R.id.txt_fw_upgrade_version)).getText().toString());
        assertEquals("0.02", ((TextView) versions.findViewById(R.id.txt_bt_fw_version)).getText().toString());
    }

    /**
     * The tracker of LegacyTrackerTest (with these settings as well, if any) on the air; a GCM
     * message about it opens the pager, on its info page if asked.
     */
    private Activity fromPush(String settings, boolean infoPage) throws Exception {
        // This signs up LegacyTrackerTest.USER and binds its tracker with two reports. gid is kept
        // for profile().
        gid = LegacyTrackerTest.trackerWithReports(cloud.server());
        if (settings != null) {
            // The extra settings are applied through editDevice after the base ones, so a key such
            // as fwVersion overrides the stored value.
            cloud.server().editDevice(LegacyTrackerTest.USER, gid, settings);
        }
        // BLE_MAC and SPOTT_3456 match the BLEMacAddress and BLEssid stored by trackerWithReports,
        // so the rows can reach this tracker.
        tracker = AppHost.trackerOnTheAir(LegacyTrackerTest.BLE_MAC, "SPOTT_3456");
        tracker.setLoraMac("00:00:AA:01");
        Activity main = LegacyTrackerTest.pushOpens(gid);
        // The pager is ready when it shows the name Bike and its latest dialog has closed.
        AppHost.await(() -> "Bike".equals(((TextView) main.findViewById(R.id.txt_main_tracker_name)).getText().toString())
                && !ShadowDialog.getLatestDialog().isShowing(), 10000);
        if (infoPage) {
            LegacyTrackerTest.toInfoPage(main);
        }
        return main;
    }

    /** Taps a row of the info page, which reaches the tracker and then asks for its screen; starts that. */
    private static Activity openRow(Activity main, int row) throws Exception {
        main.findViewById(row).performClick();
        // The row talks to the tracker before it starts its screen, so the for-result start is
        // awaited instead of expected at once.
        AppHost.await(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 10000);
        return AppHost.followForResult(main);
    }

    private JsonObject profile() {
        // A new snapshot is read on each call, so checks see writes made after the screen
        // finished.
        return cloud.server().deviceSnapshot(gid).getAsJsonObject("profile");
    }
}
