package com.quaronex.smarttown;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.quaronex.smarttown.viewactivity.mainscreen.MenuActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.adddevice.qrcode.AddDeviceFailActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.adddevice.qrcode.AddDeviceFlowActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.adddevice.qrcode.AddDeviceSettingActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.adddevice.qrcode.AddDeviceSuccessfulActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.adddevice.qrcode.AddTrackerTypeActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.adddevice.qrcode.QRCodeCaptureActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.userinfo.MyDeviceActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a device by scanning its QR code, from the menu's add-device button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AddDeviceTest {
    @Rule
    public TestCloud cloud = new TestCloud();

    @Test
    public void trackerCodeBindsTypesAndNamesTheTracker() throws Exception {
        MenuActivity menu = loginWithCameraAndLocation("qruser");
        Activity flow = scan(menu, "tracker://mac=AABBCCDDEEFF&model=blt-001&date=20170501&sn=S1&url=example.com");
        assertTrue(flow instanceof AddDeviceFlowActivity);

        Activity type = next(flow);
        assertTrue(type instanceof AddTrackerTypeActivity);
        ListView list = (ListView) type.findViewById(R.id.devicelist);
        shadowOf(list).performItemClick(1); // Pet
        type.findViewById(R.id.btnNext).performClick();
        awaitFlowEdit("aabbccddeeff");

        Activity setting = AppHost.follow(type);
        assertTrue(setting instanceof AddDeviceSettingActivity);
        assertEquals("Tracker_eeff", ((EditText) setting.findViewById(R.id.etDeviceName)).getText().toString());
        ((EditText) setting.findViewById(R.id.etAddress)).setText("Main Road 1");
        Activity done = finish(setting);
        assertTrue(done instanceof AddDeviceSuccessfulActivity);

        JsonObject profile = profile("aabbccddeeff");
        assertEquals("pet", profile.get("mode").getAsString());
        assertEquals("Main Road 1", profile.get("owner_address").getAsString());
        assertEquals("121.56", profile.get("GPS_E").getAsString());
        assertEquals(1, cloud.server().deviceSnapshot("aabbccddeeff").getAsJsonArray("members").size());

        done.findViewById(R.id.btnBackToHome).performClick();
        assertEquals(MenuActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
        awaitInMyDevices("Tracker_eeff");
    }

    @Test
    public void pirCodeGoesStraightToSettingsWithItsMode() throws Exception {
        MenuActivity menu = loginWithCameraAndLocation("qruser");
        Activity setting = next(scan(menu, "PIR://mac=0011223344AB&model=blp-001&date=20170501&sn=S2&url=example.com"));
        assertTrue(setting instanceof AddDeviceSettingActivity);
        assertEquals(android.view.View.VISIBLE, setting.findViewById(R.id.rlActiveTime).getVisibility());
        setting.findViewById(R.id.btnPIRModel1).performClick();
        AppHost.idle(); // clicks are debounced until the main looper runs
        assertEquals(setting.getString(R.string.securityModeHint),
                ((TextView) setting.findViewById(R.id.txt_mode_hint)).getText().toString());
        awaitFlowEdit("0011223344ab");
        assertTrue(finish(setting) instanceof AddDeviceSuccessfulActivity);

        JsonObject profile = profile("0011223344ab");
        assertEquals("PIR sensor_44ab", profile.get("device_name").getAsString());
        assertEquals("security", profile.get("mode").getAsString());
        assertEquals("6", profile.get("homesafety_trigger_time").getAsString());
        assertEquals("BLP-001", cloud.server().deviceSnapshot("0011223344ab").get("type").getAsString());
        awaitInMyDevices("PIR sensor_44ab");
    }

    @Test
    public void codesThatAreNotADeviceShowTheFailScreen() throws Exception {
        MenuActivity menu = loginWithCameraAndLocation("qruser");
        Activity fail = scan(menu, "HELLO-1234");
        assertTrue(fail instanceof AddDeviceFailActivity);
        assertTrue(AppHost.texts(fail).contains(fail.getString(R.string.wrongQrcodeMsg)));

        Activity missing = scan(menu, "tracker://mac=AABBCCDDEEFF&model=blt-001");
        assertTrue(missing instanceof AddDeviceFailActivity);
        assertTrue(AppHost.texts(missing).contains(fail.getString(R.string.wrongQrcodeMsg)));

        // A device code with one field more still adds the device.
        Activity extra = scan(menu, "PIR://mac=0011223344AC&model=blp-001&date=20170501&sn=S4&url=example.com&lot=7");
        assertTrue(extra instanceof AddDeviceFlowActivity);
    }

    @Test
    public void deviceOfAnotherUserIsSharedAndABoundOneRefused() throws Exception {
        cloud.server().createUser("owner1", "owner1@mail.example", "password1", true);
        cloud.server().bindDevice("owner1", "aabbccddee01", "BLT-001");
        MenuActivity menu = loginWithCameraAndLocation("qruser");
        String code = "tracker://mac=AABBCCDDEE01&model=blt-001&date=20170501&sn=S3&url=example.com";

        // Shared: the flow binds and ends on success, leaving the owner's settings alone.
        Activity shared = next(scan(menu, code));
        assertTrue(shared instanceof AddDeviceSuccessfulActivity);
        assertEquals(2, cloud.server().deviceSnapshot("aabbccddee01").getAsJsonArray("members").size());
        assertEquals("other", profile("aabbccddee01").get("mode").getAsString());

        // Scanning it again: the cloud answers 1458 and the fail screen says it is already bound.
        Activity again = next(scan(menu, code));
        assertTrue(again instanceof AddDeviceFailActivity);
        assertTrue(AppHost.texts(again).contains(again.getString(R.string.alreadyBindMsg)));
    }

    /** Logs in through LoginActivity; the phone allows camera and location and knows where it is. */
    private MenuActivity loginWithCameraAndLocation(String user) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(25.04);
        here.setLongitude(121.56);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        MenuActivity menu = (MenuActivity) AppHost.signUpAndLogin(cloud.server(), user);
        // The login may ask for the menu twice when its two syncs end together; only the first counts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return menu;
    }

    /**
     * Taps add device, opens the scanner it asks for, and gives the menu the scanner's answer for
     * this text (the camera is the device's); returns the screen the menu opens.
     */
    private static Activity scan(MenuActivity menu, String text) throws Exception {
        menu.findViewById(R.id.btnAddDevice).performClick();
        Intent capture = shadowOf(menu).getNextStartedActivity();
        Activity scanner = AppHost.start(capture);
        assertTrue(scanner instanceof QRCodeCaptureActivity);
        Intent answer = CaptureManager.resultIntent(
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null), null);
        shadowOf(menu).receiveResult(capture, Activity.RESULT_OK, answer);
        Intent opened = shadowOf(menu).getNextStartedActivity();
        // The flow connects to location services in onStart and sends the bind in onResume. On a
        // phone the connection's callbacks run while the bind is on the network; here the main
        // looper runs only when the test idles it, so it is idled between the two.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened)
                .create().start();
        AppHost.idle();
        screen.postCreate(null).resume().visible();
        AppHost.idle();
        return screen.get();
    }

    /** Waits for the screen that {@code from} opens from its background work, and starts it. */
    private static Activity next(Activity from) throws Exception {
        AppHost.await(() -> shadowOf(from).peekNextStartedActivity() != null, 10000);
        return AppHost.follow(from);
    }

    /** Taps Next on the settings screen and follows to the screen it ends on. */
    private static Activity finish(Activity setting) throws Exception {
        setting.findViewById(R.id.btnNext).performClick();
        return next(setting);
    }

    /**
     * The flow stores its own name, mode and the phone's place while the user is on the next
     * screen; waits for that, so the user's settings go out after it as they would on a phone.
     */
    private void awaitFlowEdit(String mac) throws InterruptedException {
        AppHost.await(() -> "25.04".equals(profile(mac).get("GPS_N").getAsString()), 10000);
    }

    private JsonObject profile(String mac) {
        return cloud.server().deviceSnapshot(mac).getAsJsonObject("profile");
    }

    /** Opens my devices and waits until the cloud's list shows this device there. */
    private static void awaitInMyDevices(String deviceName) throws Exception {
        Activity devices = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), MyDeviceActivity.class));
        AppHost.await(() -> AppHost.texts(devices).contains(deviceName), 10000);
    }
}
