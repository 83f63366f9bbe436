/*
 * Tests of MenuActivity after a login through AppHost against the TestCloud server. They cover
 * which screen each entry button starts, the push-token upload, the drawer rows for an unverified
 * account, the device list, and the update dialog. townUser seeds accounts directly in the cloud,
 * with the location taken from AppHost.TOWN, so a test can log in without going through sign-up.
 * assertOpens consumes one started intent per click, so calls must follow the click order.
 * awaitVersionChecked and updateDialog together let the update test tell "check not done yet"
 * apart from "no dialog".
 */
package com.quaronex.smarttown;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import cloud.CloudServer;

import com.google.firebase.iid.FirebaseInstanceId;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.customactivity.QCActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.MenuActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.adddevice.qrcode.QRCodeCaptureActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.BulletinBoardActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.ChiefInfoActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.CommunityActivityImpl;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.FloodingActivityImpl;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.HomeSafetyActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.NotifyEventActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.TrackerActivityImpl;
import com.quaronex.smarttown.viewactivity.mainscreen.userinfo.MyDeviceActivity;
import com.quaronex.smarttown.viewactivity.registration.VerifyEmailActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home menu after a real login: its entries, drawer rows, devices and update check (sign-out: AccountTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class MenuTest {
    @Rule
    public TestCloud cloud = new TestCloud();

    /** Each test is a fresh install; the uploaded push token is only held in memory by the app. */
    @Before
    public void freshProcess() {
        // Utility keeps the token in static state, which can carry over between tests in one
        // sandbox; resetting it makes the menu's upload in the first test observable again.
        Utility.setFirebaseToken(null);
    }

    @Test
    public void menuOpensEveryEntryAndUploadsThePushToken() throws Exception {
        Activity menu = AppHost.signUpAndLogin(cloud.server(), "menuuser");
        assertTrue(menu instanceof MenuActivity);
        List<String> texts = AppHost.texts(menu);
        // Each of the seven entry labels must appear among the menu's visible texts.
        for (int label : new int[]{R.string.menuHomeSafety, R.string.menuSecure, R.string.menuTracker,
                R.string.menuFloodingAlert, R.string.menuHostInfo, R.string.societybulletin, R.string.event}) {
            assertTrue(texts.toString(), texts.contains(menu.getString(label)));
        }
        System.out.println("Screenshot: " + AppHost.screenshot(menu, "menu").getAbsolutePath());

        assertOpens(menu, R.id.btnHomeSafety, HomeSafetyActivity.class);
        assertOpens(menu, R.id.btnSecure, CommunityActivityImpl.class);
        assertOpens(menu, R.id.btnTracker, TrackerActivityImpl.class);
        assertOpens(menu, R.id.btnFloodingAlert, FloodingActivityImpl.class);
        assertOpens(menu, R.id.btnBulletBoard, BulletinBoardActivity.class);
        assertOpens(menu, R.id.btn_notify, NotifyEventActivity.class);
        // Storage and camera are granted before the Add Device click, because the test expects the
        // scanner to be the next started activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        assertOpens(menu, R.id.btnAddDevice, QRCodeCaptureActivity.class);
        // The Host Info entry starts its screen asynchronously, so instead of assertOpens the test
        // polls with peek, which does not consume the queued intent, for up to 10000 ms.
        menu.findViewById(R.id.btnHostInfo).performClick();
        AppHost.await(() -> shadowOf(menu).peekNextStartedActivity() != null && shadowOf(menu)
                .peekNextStartedActivity().getComponent().getClassName().equals(ChiefInfoActivity.class.getName()), 10000);

        // onResume handed the push token to the cloud
        String token = FirebaseInstanceId.getInstance().getToken();
        // The cloud's user snapshot must eventually hold the same token the app read from
        // FirebaseInstanceId.
        AppHost.await(() -> token.equals(cloud.server().userSnapshot("menuuser").get("push_token").getAsString()), 10000);
    }

    @Test
    public void drawerRowsOpenVerifyQcAndVendorLinks() throws Exception {
        // an account whose e-mail is not verified yet, signing in by name
        townUser("drawer", false);
        // The login uses the account name rather than the e-mail; townUser stored "password1".
        MenuActivity menu = (MenuActivity) AppHost.login("drawer", "password1");
        menu.findViewById(R.id.btnLeftMenu).performClick();
        AppHost.idle();
        assertEquals(View.VISIBLE, menu.getSlidingMenu().getMenu().getVisibility());
        List<String> texts = AppHost.texts(menu);
        // Because the account is unverified, the drawer is expected to show the e-mail, the
        // verify-email row and the buy row, and not the left_menu_node row.
        assertTrue(texts.toString(), texts.contains("drawer@mail.example"));
        assertTrue(texts.toString(), texts.contains(menu.getString(R.string.verifyEmail1)));
        assertTrue(texts.toString(), texts.contains(menu.getString(R.string.buy)));
        assertFalse(texts.toString(), texts.contains(menu.getString(R.string.left_menu_node)));
        System.out.println("Screenshot: " + AppHost.screenshot(menu, "menu_drawer").getAbsolutePath());

        menu.findViewById(R.id.txt_account_verify_email).performClick();
        AppHost.idle();
        Intent verify = shadowOf(menu).getNextStartedActivity();
        assertEquals(VerifyEmailActivity.class.getName(), verify.getComponent().getClassName());
        // The verify screen receives the address in the "mailAddr" extra.
        assertEquals("drawer@mail.example", verify.getStringExtra("mailAddr"));

        AppHost.clickRow(menu, R.string.qc);
        assertEquals(QCActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        // Each of these rows must fire an ACTION_VIEW intent; only the http scheme is checked, not
        // the host.
        for (int row : new int[]{R.string.contactUs, R.string.about, R.string.buy}) {
            AppHost.clickRow(menu, row);
            Intent link = shadowOf(menu).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals("http", link.getData().getScheme());
        }
        menu.findViewById(R.id.txt_legal_and_privacy).performClick();
        AppHost.idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(menu).getNextStartedActivity().getAction());
    }

    @Test
    public void myDevicesListsTheBoundDevices() throws Exception {
        // A verified account, so the drawer opens without the verify row.
        townUser("owner", true);
        // Two device types are bound, so the list is expected to label one as a tracker and the
        // other as a flooding alert.
        cloud.server().bindDevice("owner", "aa:bb:cc:dd:ee:01", "BLT-001");
        cloud.server().bindDevice("owner", "aa:bb:cc:dd:ee:02", "BLW-001");
        MenuActivity menu = (MenuActivity) AppHost.login("owner", "password1");
        menu.findViewById(R.id.btnLeftMenu).performClick();
        AppHost.idle();
        AppHost.clickRow(menu, R.string.equipment);
        // follow launches the activity the drawer row just started.
        Activity devices = AppHost.follow(menu);
        assertTrue(devices instanceof MyDeviceActivity);
        ListView list = (ListView) devices.findViewById(R.id.listDevice);
        // The adapter fills asynchronously from the cloud, so the test waits until both bound
        // devices are in it.
        AppHost.await(() -> list.getAdapter().getCount() == 2, 10000);
        AppHost.idle();
        List<String> texts = AppHost.texts(devices);
        assertTrue(texts.toString(), texts.contains(devices.getString(R.string.menuTracker)));
        assertTrue(texts.toString(), texts.contains(devices.getString(R.string.menuFloodingAlert)));
        assertTrue(texts.toString(), texts.contains("aa:bb:cc:dd:ee:02"));
        System.out.println("Screenshot: " + AppHost.screenshot(devices, "my_devices").getAbsolutePath());
    }

    @Test
    public void onlyANewerVersionOnThePlayListingBringsTheUpdateDialog() throws Exception {
        // the listing holds an older version: no dialog
        Activity menu = AppHost.signUpAndLogin(cloud.server(), "updater");
        // The test waits until the "CheckVersionCode" preference exists, so the check has
        // finished; otherwise the null assertion could pass only because the check had not run
        // yet.
        awaitVersionChecked();
        assertNull(updateDialog());

        // Version 30 is published for the app's package and must count as newer than the installed
        // build to trigger the dialog.
        cloud.server().publishVersion(CloudServer.PACKAGE, 30);
        // A new MenuActivity instance reruns the version check against the updated listing.
        Activity again = AppHost.start(new Intent(menu, MenuActivity.class));
        AppHost.await(() -> updateDialog() != null, 10000);
        updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        Intent market = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // Accepting the dialog opens a view intent whose data string ends with the package's store
        // id.
        assertTrue(market.getDataString().endsWith("id=com.quaronex.smarttown"));
    }

    /** An account of the given e-mail state, living in {@link AppHost#TOWN}. */
    private void townUser(String name, boolean verified) {
        // Every seeded account shares "password1", which the login calls rely on.
        cloud.server().createUser(name, name + "@mail.example", "password1", verified);
        cloud.server().addUserLocation(name, AppHost.TOWN[0], AppHost.TOWN[1], AppHost.TOWN[2]);
        // The user info mirrors the same city, area and town as the location added above, with sos
        // set to false.
        cloud.server().editUserInfo(name, "{\"city\":\"" + AppHost.TOWN[0] + "\",\"area\":\"" + AppHost.TOWN[1]
                + "\",\"town\":\"" + AppHost.TOWN[2] + "\",\"sos\":false}");
    }

    /**
     * getNextStartedActivity removes the intent from the queue. If a click starts nothing, next is
     * null and the class-name read throws.
     */
    private static void assertOpens(Activity menu, int button, Class<? extends Activity> screen) {
        menu.findViewById(button).performClick();
        AppHost.idle();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }


    /**
     * Polls the default SharedPreferences for up to 10000 ms until the app records that its
     * version check ran.
     */
    private static void awaitVersionChecked() throws InterruptedException {
        AppHost.await(() -> PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .contains("CheckVersionCode"), 10000);
    }

    /** The shown update dialog, or null. */
    private static AlertDialog updateDialog() {
        // The latest alert may be some other dialog, so it counts only if it is showing and its
        // message equals the updatestring resource.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        CharSequence message = shadowOf(dialog).getMessage();
        return message != null && message.toString().equals(
                RuntimeEnvironment.getApplication().getString(R.string.updatestring)) ? dialog : null;
    }
}
