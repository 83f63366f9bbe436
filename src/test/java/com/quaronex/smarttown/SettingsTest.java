package com.quaronex.smarttown;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.google.gson.JsonObject;
import com.quaronex.smarttown.dataobject.DeviceInfo;
import com.quaronex.smarttown.dataobject.UserBean;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.other.DeviceInformationActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.other.EditNamePhotoActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.other.SettingActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Device settings: the settings list, a device's details and photo, removing a device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class SettingsTest {
    @Rule
    public TestCloud cloud = new TestCloud();

    /**
     * FileProvider keeps each authority's roots in a static cache, which outlives a test here; each
     * test has its own files directory, so the photo screen would find a root of an earlier test.
     */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** The switch of a row turns the device's notifications off, and a reload shows it off. */
    @Test
    public void notificationSwitchIsKeptByTheCloud() throws Exception {
        Activity menu = AppHost.signUpAndLogin(cloud.server(), "notifyuser");
        String gid = bindPir("notifyuser");

        Activity setting = openSettings(menu);
        assertEquals(text(R.string.menuHomeSafety), ((TextView) setting.findViewById(R.id.txt_titlebar)).getText().toString());
        ToggleButton toggle = (ToggleButton) row(setting).findViewById(R.id.btnSwitch);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        AppHost.await(() -> !profile(gid).get("notification_status").getAsBoolean()
                && !ShadowDialog.getLatestDialog().isShowing(), 10000);

        setting = openSettings(menu);
        assertFalse(((ToggleButton) row(setting).findViewById(R.id.btnSwitch)).isChecked());
    }

    /** A new photo (from the camera), name, PIR mode and trigger time are saved and shown again. */
    @Test
    public void deviceDetailsAndPhotoAreSavedAndShownAgain() throws Exception {
        Activity menu = AppHost.signUpAndLogin(cloud.server(), "edituser");
        String gid = bindPir("edituser");
        Activity info = openInformation(openSettings(menu));

        // The photo: the camera app writes the picture to the file behind the URI it is given (not
        // through the provider: closing a ParcelFileDescriptor needs --add-opens java.base/java.io
        // on this JVM), the cropper leaves it there. Robolectric's MediaStore.getBitmap hands the
        // app a blank 100x100 bitmap for it, so the upload is that, not the red picture.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost.installApp("camera", MediaStore.ACTION_IMAGE_CAPTURE, null);
        AppHost.installApp("cropper", "com.android.camera.action.CROP", "image/*");
        info.findViewById(R.id.rlIcon).performClick();
        Activity photo = follow(info);
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_take_photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(photo).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(new File(photo.getFilesDir(), output.getPath()))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(photo).receiveResult(camera.intent, Activity.RESULT_OK, null);
        shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        AppHost.await(photo::isFinishing, 20000);
        giveBack(info, photo);
        AppHost.await(() -> showsDownloadedPicture((ImageView) info.findViewById(R.id.ivIcon)), 20000);

        // The name, through its dialog.
        info.findViewById(R.id.tvDeviceName).performClick();
        enterInDialog(info, "Hallway");

        // Care mode, with the longest trigger time (the thumb dragged to the end of the bar).
        info.findViewById(R.id.btnPIRModel2).performClick();
        AppHost.idle();
        SeekBar bar = (SeekBar) info.findViewById(R.id.seekbar_time_setting);
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() - 1);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() - 1);
        info.findViewById(R.id.btn_title_right).performClick();
        AppHost.await(info::isFinishing, 10000);

        JsonObject profile = profile(gid);
        assertEquals("Hallway", profile.get("device_name").getAsString());
        assertEquals("care", profile.get("mode").getAsString());
        assertEquals("24", profile.get("homesafety_trigger_time").getAsString());
        assertTrue(cloud.server().deviceSnapshot(gid).getAsJsonArray("files").toString()
                .contains(profile.get("avatar").getAsString()));

        Activity setting = openSettings(menu);
        assertEquals("Hallway", ((TextView) row(setting).findViewById(R.id.tvSettingDevice)).getText().toString());
        ImageView icon = (ImageView) row(setting).findViewById(R.id.ivSettingIcon);
        AppHost.await(() -> showsDownloadedPicture(icon), 20000);
        Activity again = openInformation(setting);
        assertEquals("Hallway", ((TextView) again.findViewById(R.id.tvDeviceName)).getText().toString());
        assertTrue(again.findViewById(R.id.btnPIRModel2).isSelected());
        assertEquals(View.VISIBLE, again.findViewById(R.id.layoutSeekBar).getVisibility());
        assertEquals(text(R.string.hours, "24"), ((TextView) again.findViewById(R.id.txt_hours)).getText().toString());
    }

    /**
     * The owner deletes a community sensor: it leaves the town (its profile loses the town,
     * kept here by a neighbour still bound to it) and the account; reopened, the lists lack it.
     */
    @Test
    public void deleteRemovesTheDeviceFromTheLists() throws Exception {
        Activity menu = AppHost.signUpAndLogin(cloud.server(), "deleteuser");
        String gid = cloud.server().bindDevice("deleteuser", "a1b2c3d4e5f60011", "BLA-001");
        cloud.server().editDevice("deleteuser", gid, "{\"city\":\"" + AppHost.TOWN[0] + "\",\"area\":\""
                + AppHost.TOWN[1] + "\",\"town\":\"" + AppHost.TOWN[2] + "\"}");
        cloud.server().report("{\"device_type\":\"BLA-001\",\"account\":{\"gid\":\"" + gid + "\"},\"data\":{\"BATL\":\"4.0\",\"GPS_N\":24.80,\"GPS_E\":120.97,\"value\":\"10\",\"Temperature\":\"20\",\"Humidity\":\"50\"}}");
        AppHost.signUp(cloud.server(), "neighbour");
        cloud.server().bindDevice("neighbour", "a1b2c3d4e5f60011", "BLA-001");
        Activity info = openInformation(openSettings(menu, R.id.btnSecure, devices -> devices.size() == 1));

        info.findViewById(R.id.btnDelete).performClick();
        AppHost.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.await(info::isFinishing, 10000);
        assertEquals(1, cloud.server().deviceSnapshot(gid).getAsJsonArray("members").size());
        assertEquals("", profile(gid).get("city").getAsString());

        ListView list = (ListView) openSettings(menu, R.id.btnSecure, List::isEmpty).findViewById(R.id.lvSettingItem);
        AppHost.await(() -> list.getAdapter() != null, 10000);
        assertEquals(0, list.getAdapter().getCount());
    }

    /** Two community sensors with their own pictures: each row of the settings list shows its device's. */
    @Test
    public void eachSensorRowShowsItsOwnPicture() throws Exception {
        Activity menu = AppHost.signUpAndLogin(cloud.server(), "pictureuser");
        int[] colors = {Color.RED, Color.BLUE};
        for (int i = 0; i < colors.length; i++) {
            String gid = cloud.server().bindDevice("pictureuser", "a1b2c3d4e5f6002" + i, "BLA-001");
            cloud.server().editDevice("pictureuser", gid, "{\"city\":\"" + AppHost.TOWN[0] + "\",\"area\":\""
                    + AppHost.TOWN[1] + "\",\"town\":\"" + AppHost.TOWN[2] + "\"}");
            cloud.server().report("{\"device_type\":\"BLA-001\",\"account\":{\"gid\":\"" + gid + "\"},\"data\":{\"BATL\":\"4.0\",\"GPS_N\":24.80,\"GPS_E\":120.97,\"value\":\"10\",\"Temperature\":\"20\",\"Humidity\":\"50\"}}");
            Bitmap picture = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            picture.eraseColor(colors[i]);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            cloud.server().setDevicePicture("pictureuser", gid, out.toByteArray());
        }
        Activity setting = openSettings(menu, R.id.btnSecure, devices -> devices.size() == 2);
        for (int i = 0; i < colors.length; i++) {
            ImageView icon = (ImageView) row(setting, i).findViewById(R.id.ivSettingIcon);
            AppHost.await(() -> showsDownloadedPicture(icon), 20000);
            Bitmap shown = ((GlideBitmapDrawable) icon.getDrawable().getCurrent()).getBitmap();
            assertEquals(colors[i], shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        }
    }

    /** For trackers: the owner's address and phone, each through its dialog, are saved and shown again. */
    @Test
    public void trackerAddressAndPhoneAreSavedAndShownAgain() throws Exception {
        Activity menu = AppHost.signUpAndLogin(cloud.server(), "addressuser");
        String gid = bindTracker("addressuser", "a1b2c3d4e5f60001");
        Activity info = openInformation(openSettings(menu, R.id.btnTracker, devices -> true));

        info.findViewById(R.id.ivAddressMore).performClick();
        enterInDialog(info, "No. 1, Guangming Rd.");
        info.findViewById(R.id.ivPhoneMore).performClick();
        enterInDialog(info, "03-5710001");
        info.findViewById(R.id.btn_title_right).performClick();
        AppHost.await(info::isFinishing, 10000);
        assertEquals("No. 1, Guangming Rd.", profile(gid).get("owner_address").getAsString());
        assertEquals("03-5710001", profile(gid).get("owner_tel").getAsString());

        Activity again = openInformation(openSettings(menu, R.id.btnTracker,
                devices -> "03-5710001".equals(devices.get(0).getDeviceSettings().getOwnerTel())));
        assertEquals(asList(text(R.string.deviceEditAddress, "No. 1, Guangming Rd."), text(R.string.deviceEditPhone, "03-5710001")),
                asList(((TextView) again.findViewById(R.id.txt_address)).getText().toString(),
                        ((TextView) again.findViewById(R.id.txt_phone)).getText().toString()));
    }

    /**
     * For a tracker that is the only slave of the dynamic fence: it is unbound, the fence and
     * its name are cleared, and the master stays.
     */
    @Test
    public void deletingTheOnlySlaveTrackerUnbindsItAndClearsTheDynamicFence() throws Exception {
        Activity menu = AppHost.signUpAndLogin(cloud.server(), "fenceuser");
        String master = bindTracker("fenceuser", "a1b2c3d4e5f60001");
        String slave = bindTracker("fenceuser", "a1b2c3d4e5f60002");
        cloud.server().setDynamicGeofence("fenceuser", "Family", "#ff0000", 100, master, slave);
        Activity info = openInformation(openSettings(menu, R.id.btnTracker, devices -> devices.size() == 2), 1);
        assertEquals("BLT-001_0002", ((TextView) info.findViewById(R.id.tvDeviceName)).getText().toString());

        info.findViewById(R.id.btnDelete).performClick();
        AppHost.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.await(info::isFinishing, 10000);
        AppHost.await(() -> "".equals(about("fenceuser").get("dynamic_geo_name").getAsString()), 10000);
        assertEquals(0, cloud.server().deviceSnapshot(slave).getAsJsonArray("members").size());
        assertEquals(1, cloud.server().deviceSnapshot(master).getAsJsonArray("members").size());
        assertEquals(0, cloud.server().userSnapshot("fenceuser").getAsJsonArray("dynamic_fencing_list").size());

        Activity setting = openSettings(menu, R.id.btnTracker, devices -> devices.size() == 1);
        assertEquals(1, ((ListView) setting.findViewById(R.id.lvSettingItem)).getAdapter().getCount());
        assertEquals("BLT-001_0001", ((TextView) row(setting).findViewById(R.id.tvSettingDevice)).getText().toString());
    }

    // ---------------------------------------------------------------------------------------

    /** Binds a PIR sensor (BLP-001) that has reported once; returns its gid. */
    private String bindPir(String user) {
        String gid = cloud.server().bindDevice(user, "00:11:22:33:44:55", "BLP-001");
        cloud.server().report("{\"account\":{\"gid\":\"" + gid + "\"},\"device_type\":\"BLP-001\","
                + "\"ALRT\":\"0000000000000010\",\"data\":{\"trigger\":\"1\"}}");
        return gid;
    }

    /** Binds a tracker (BLT-001) that has reported a position; returns its gid. */
    private String bindTracker(String user, String mac) {
        String gid = cloud.server().bindDevice(user, mac, "BLT-001");
        cloud.server().report("{\"device_type\":\"BLT-001\",\"account\":{\"mac\":\"" + mac + "\"},"
                + "\"data\":{\"BATL\":\"4.0\",\"GPS_N\":24.80,\"GPS_E\":120.97,\"GPS_STA\":\"1\",\"report\":\"0\"}}");
        return gid;
    }

    /** Home safety's title-bar settings button. */
    private static Activity openSettings(Activity menu) throws Exception {
        return openSettings(menu, R.id.btnHomeSafety, devices -> true);
    }

    /**
     * Opens the device screen of a menu button, waits until the devices it loads from the cloud
     * pass the check (a screen may show its cached devices first), then its settings button.
     */
    private static Activity openSettings(Activity menu, int button, Predicate<List<DeviceInfo>> loaded)
            throws Exception {
        final UserBean before = GlobalVariables.getInstance().getUserBean();
        menu.findViewById(button).performClick();
        Activity screen = AppHost.follow(menu);
        AppHost.await(() -> GlobalVariables.getInstance().getUserBean() != before
                && loaded.test(GlobalVariables.getInstance().getUserBean().getDeviceInfoArrayList()), 20000);
        AppHost.idle();
        screen.findViewById(R.id.btn_title_right).performClick();
        Activity setting = AppHost.follow(screen);
        assertTrue(setting instanceof SettingActivity);
        return setting;
    }

    private static Activity openInformation(Activity setting) throws Exception {
        return openInformation(setting, 0);
    }

    private static Activity openInformation(Activity setting, int index) throws Exception {
        row(setting, index).findViewById(R.id.btnInfo).performClick();
        Activity info = AppHost.follow(setting);
        assertTrue(info instanceof DeviceInformationActivity);
        return info;
    }

    private static View row(Activity setting) throws Exception {
        return row(setting, 0);
    }

    /** The row of the settings list (which some device types fill once the cloud answers). */
    private static View row(Activity setting, int index) throws Exception {
        ListView list = (ListView) setting.findViewById(R.id.lvSettingItem);
        AppHost.await(() -> list.getChildCount() > index, 10000);
        return list.getChildAt(index);
    }

    /** Starts the activity that {@code from} asked a result of. */
    private static Activity follow(Activity from) throws Exception {
        Activity to = AppHost.followForResult(from);
        assertTrue(to instanceof EditNamePhotoActivity);
        return to;
    }

    /** Hands the finished activity's result back to the one that asked for it, as the system does. */
    private static void giveBack(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        AppHost.idle();
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Whether the view shows a picture loaded from a URL rather than a drawable of the app. */
    private static boolean showsDownloadedPicture(ImageView view) {
        Drawable d = view.getDrawable();
        return d != null && d.getCurrent() instanceof GlideBitmapDrawable;
    }

    /** Types into the edit dialog the activity opened for a result, confirms, and hands the result back. */
    private static void enterInDialog(Activity caller, String value) throws Exception {
        Activity edit = follow(caller);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_reName)).setText(value);
        dialog.findViewById(R.id.btn_edit_name_save).performClick();
        AppHost.await(edit::isFinishing, 10000);
        giveBack(caller, edit);
    }

    private static String text(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    private JsonObject about(String user) {
        return cloud.server().userSnapshot(user).getAsJsonObject("account").getAsJsonObject("about");
    }

    private JsonObject profile(String gid) {
        return cloud.server().deviceSnapshot(gid).getAsJsonObject("profile");
    }
}
