package com.quaronex.smarttown;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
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
import com.pelroren.mainactivity.InfoFragment;
import com.pelroren.mainactivity.ServiceAreaActivity;
import com.pelroren.profilesetting.AdvancedSettingActivity;
import com.pelroren.profilesetting.GeofencesSettingActivity;
import com.pelroren.profilesetting.SensitivitySettingActivity;
import com.quaronex.smarttown.dataobject.DeviceInfo;
import com.quaronex.smarttown.dataobject.DeviceSettings;
import com.quaronex.smarttown.dataobject.ProfileSettings;
import com.quaronex.smarttown.server.ApiManager;
import com.quaronex.smarttown.server.ParseResult;
import com.quaronex.smarttown.server.object.CloudServerJson;
import com.quaronex.smarttown.util.UIFunction;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.ota.FwVersionActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.adddevice.bt.service.BluetoothLeService;
import com.quaronex.smarttown.viewactivity.mainscreen.adddevice.bt.service.GattUpdateReceiver;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import tracker.Tracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * P4, P7-P10: the legacy tracker's settings and firmware update. Each screen is started, after a
 * real login, by the Intent that the legacy pager builds for it (InfoFragment.startBTMethod and
 * startFwUpgradeActivity, LocationFragment's geofence button), with the Bluetooth link to the
 * tracker that InfoFragment opens first and hands over through getGattUpdateReceiver().
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class LegacyDeviceSettingsTest {
    private static final String MAC = "101a0011aabb";

    @Rule
    public TestCloud cloud = new TestCloud();

    private Tracker tracker;
    private String gid;

    @Test
    public void advancedSettingsGoToTheTrackerAndTheCloud() throws Exception {
        loggedInWithLinkedTracker("advuser");
        Activity advanced = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), AdvancedSettingActivity.class)
                .putExtra("advancedData", new ProfileSettings(1, true, true, true, 40, "1", "0.71875"))
                .putExtra("deviceGid", gid));
        SeekBar period = (SeekBar) advanced.findViewById(R.id.seekbar_period);
        AppHost.await(() -> period.getProgress() == 6, 10000); // the tracker reports every 60 min
        assertTrue(AppHost.texts(advanced).containsAll(Arrays.asList("1", advanced.getString(R.string.hour))));
        ToggleButton gps = (ToggleButton) advanced.findViewById(R.id.view_gps).findViewById(R.id.btn_toggle);
        assertTrue(gps.isChecked());
        System.out.println("Screenshot: " + AppHost.screenshot(advanced, "legacy-advanced"));

        gps.performClick();
        period.setProgress(3);
        advanced.findViewById(R.id.btn_advanced_save).performClick();
        AppHost.await(advanced::isFinishing, 10000);

        assertEquals(advanced.getString(R.string.dataSaveSuccess), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(advanced).getResultCode());
        assertEquals("off", tracker.getProfile().getString("GPS"));
        assertEquals("3", tracker.getProfile().getString("report_period"));
        JsonObject profile = profile();
        assertFalse(profile.get("isGpsOn").getAsBoolean());
        assertTrue(profile.get("isAccelerometerOn").getAsBoolean());
    }

    @Test
    public void sensitivityGoesToTheTrackerAndTheCloud() throws Exception {
        loggedInWithLinkedTracker("sensuser");
        Activity sensitivity = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), SensitivitySettingActivity.class)
                .putExtra("deviceIdentifier", 0)
                .putExtra("deviceGid", gid)
                .putExtra("sensitivityPercent", "30"));
        SeekBar bar = (SeekBar) sensitivity.findViewById(R.id.seekbar_sensitivity_setting);
        AppHost.await(() -> bar.getProgress() == 49, 10000); // the tracker's g_sens 0.71875 is 50 %
        System.out.println("Screenshot: " + AppHost.screenshot(sensitivity, "legacy-sensitivity"));

        bar.setProgress(19);
        sensitivity.findViewById(R.id.btn_sensitivity_2).performClick();
        AppHost.await(sensitivity::isFinishing, 10000);

        assertEquals(sensitivity.getString(R.string.dataSaveSuccess), ShadowToast.getTextOfLatestToast());
        assertEquals("20", shadowOf(sensitivity).getResultIntent().getStringExtra("sensitivityPercent"));
        assertEquals(UIFunction.getSensitivityValue(20), tracker.getProfile().getString("g_sens"));
        assertEquals("20", profile().get("sensitivityValue").getAsString());
    }

    @Test
    public void serviceAreaGoesToTheTrackerAndTheCloud() throws Exception {
        loggedInWithLinkedTracker("areauser");
        Activity area = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ServiceAreaActivity.class)
                .putExtra("deviceIdentifier", 0)
                .putExtra("deviceGid", gid)
                .putExtra("serviceAreaCode", "TW"));
        ListView list = (ListView) area.findViewById(R.id.list_select_service);
        AppHost.await(() -> list.getAdapter() != null && list.getChildCount() == 4, 10000);
        assertTrue(AppHost.texts(area).containsAll(Arrays.asList("Taiwan", "Japan", "Europe", "United States")));
        System.out.println("Screenshot: " + AppHost.screenshot(area, "legacy-service-area"));

        shadowOf(list).performItemClick(1); // Japan
        area.findViewById(R.id.btn_title_right).performClick();
        AppHost.await(area::isFinishing, 10000);

        assertEquals("AS923", shadowOf(area).getResultIntent().getStringExtra("serviceArea"));
        JSONObject channel = tracker.getChannelInfo();
        assertEquals("JP", channel.getString("CountryCode"));
        assertEquals("920600000", channel.getString("B1"));
        JsonObject profile = profile();
        assertEquals("JP", profile.get("serviceAreaCode").getAsString());
        assertEquals("AS923", profile.get("serviceArea").getAsString());
    }

    @Test
    public void geofenceMovedOnTheMapIsSavedToTheCloud() throws Exception {
        loggedInWithLinkedTracker("geouser");
        cloud.server().editDevice("geouser", gid,
                "{\"isGeofenceOn\":false,\"geofence_N\":\"25.04\",\"geofence_E\":\"121.5\",\"geofenceRadius\":200}");
        pagerHoldsTheDeviceList();
        Activity geofence = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), GeofencesSettingActivity.class)
                .putExtra("deviceGid", gid)
                .putExtra("deviceIdentifier", 0)
                .putExtra("geofencesStatus", false));
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((GeofencesSettingActivity) geofence).getSupportFragmentManager()
                .findFragmentByTag("TAG_GPS_FRAGMENT")).getMapAsync(m -> map[0] = m);
        AppHost.await(() -> map[0] != null && map[0].getCircles().size() == 1, 10000);
        Circle circle = map[0].getCircles().get(0);
        assertEquals(25.04, circle.getCenter().latitude, 1e-9);
        assertEquals(200, circle.getRadius(), 1e-9);
        assertEquals("0.2 km", ((TextView) geofence.findViewById(R.id.txt_cover_area_dist)).getText().toString());

        geofence.findViewById(R.id.btn_geofences_toggle).performClick();
        map[0].clickMap(new LatLng(25.05, 121.52));
        AppHost.idle();
        assertEquals(121.52, circle.getCenter().longitude, 1e-9);
        System.out.println("Screenshot: " + AppHost.screenshot(geofence, "legacy-geofence"));
        geofence.findViewById(R.id.btn_title_right).performClick();
        AppHost.await(geofence::isFinishing, 10000);

        assertEquals(geofence.getString(R.string.dataSaveSuccess), ShadowToast.getTextOfLatestToast());
        JsonObject profile = profile();
        assertTrue(profile.get("isGeofenceOn").getAsBoolean());
        assertEquals("25.05", profile.get("geofence_N").getAsString());
        assertEquals("121.52", profile.get("geofence_E").getAsString());
        assertEquals(200, profile.get("geofenceRadius").getAsInt());
    }

    @Test
    public void newerFirmwareIsDownloadedSentToTheTrackerAndRecorded() throws Exception {
        loggedInWithLinkedTracker("fwuser");
        cloud.server().publishFirmware("WSMS-116_AT", "0.14", 4096);
        Activity upgrade = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), FwUpgradeActivity.class)
                .putExtra("deviceName", "Grandpa")
                .putExtra("fwUrl", cloud.server().baseUrl() + "/fw/WSMS-116_AT/0.14.bin")
                .putExtra("fwVersion", "0.13")
                .putExtra("deviceGid", gid));
        TextView message = (TextView) upgrade.findViewById(R.id.txt_fwupgrade_msg);
        assertEquals(upgrade.getString(R.string.plugPowerAdapterMsg), message.getText().toString());

        upgrade.findViewById(R.id.btn_fwupgrade_confirm).performClick(); // the charger is on
        AppHost.await(() -> message.getText().toString().equals(upgrade.getString(R.string.fwUpgrading)), 20000);
        System.out.println("Screenshot: " + AppHost.screenshot(upgrade, "legacy-fw-upgrading"));
        ShadowLooper.idleMainLooper(Tracker.FLASH_MILLIS, TimeUnit.MILLISECONDS);
        AppHost.await(() -> profile().has("fwVersion"), 10000);

        assertEquals(upgrade.getString(R.string.fwUpgradeSuccess), message.getText().toString());
        assertEquals("0.14", tracker.getFwVersion());
        byte[] file = cloud.server().firmwareFile("WSMS-116_AT", "0.14");
        assertArrayEquals(Arrays.copyOfRange(file, 160, file.length), tracker.getFirmwareImage());
        assertEquals("0.14", profile().get("fwVersion").getAsString());
        upgrade.findViewById(R.id.btn_fwupgrade_confirm).performClick();
        assertEquals("0.14", shadowOf(upgrade).getResultIntent().getStringExtra("fwVersion"));
    }

    @Test
    public void versionScreenShowsBothFirmwareVersionsAsTheInfoPageSendsThem() throws Exception {
        // InfoFragment.onFWResult sends the Bluetooth version as the text the tracker reported.
        Activity versions = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), FwVersionActivity.class)
                .putExtra("fwVersion", 0.13)
                .putExtra("btFwVersion", "0.02"));
        assertEquals("0.13", ((TextView) versions.findViewById(R.id.txt_fw_upgrade_version)).getText().toString());
        assertEquals("0.02", ((TextView) versions.findViewById(R.id.txt_bt_fw_version)).getText().toString());
        System.out.println("Screenshot: " + AppHost.screenshot(versions, "legacy-fw-version"));
    }

    /**
     * Logs in a new user with a tracker bound in the cloud and on the air, and opens the link to
     * it as InfoFragment does: binds BluetoothLeService, connects, registers a GattUpdateReceiver
     * and keeps it where the setting screens get it.
     */
    private void loggedInWithLinkedTracker(String user) throws Exception {
        AppHost.signUpAndLogin(cloud.server(), user);
        gid = cloud.server().bindDevice(user, MAC, "Tracker");
        tracker = AppHost.trackerOnTheAir("C4:BE:84:12:34:56", "SPOTT_3456");
        tracker.setLoraMac("00:11:AA:BB");

        Application app = RuntimeEnvironment.getApplication();
        BluetoothLeService[] service = new BluetoothLeService[1];
        app.bindService(new Intent(app, BluetoothLeService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = ((BluetoothLeService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        AppHost.idle();
        assertTrue(service[0].initialize());
        service[0].connect(tracker.getMac());
        GattUpdateReceiver receiver = new GattUpdateReceiver(service[0]);
        app.registerReceiver(receiver, receiver.makeGattUpdateIntentFilter());
        boolean[] ready = new boolean[1];
        receiver.receiverResultCallback = new GattUpdateReceiver.ReceiverResultCallback() {
            @Override
            public void onResult(JSONObject job, String commandStr) {
            }

            @Override
            public void serviceDiscoveredFinish(boolean isFinish) {
                ready[0] = isFinish;
            }

            @Override
            public void onFWResult(String version) {
            }
        };
        AppHost.await(() -> ready[0], 10000);
        ReflectionHelpers.setStaticField(InfoFragment.class, "mGattUpdateReceiver", receiver);
    }

    /** Loads the device list and keeps its settings as the legacy pager does (LocationFragment's cases 8 and 12). */
    private static void pagerHoldsTheDeviceList() {
        Application app = RuntimeEnvironment.getApplication();
        CloudServerJson list = new ApiManager(app).getDeviceList(Utility.getClientToken(app));
        ArrayList<DeviceSettings> settings = new ArrayList<>();
        for (DeviceInfo info : ParseResult.parseDeviceInfoReturn(app, (JSONObject) list.getJsonObj())) {
            settings.add(info.getDeviceSettings());
        }
        Utility.setDeviceSettingsList(app, settings);
    }

    private JsonObject profile() {
        return cloud.server().deviceSnapshot(gid).getAsJsonObject("profile");
    }
}
