/*
 * Robolectric UI tests for the geofence screens, run against a TestCloud server that each test
 * gets fresh. Setup signs a user up, binds two trackers that report a position, grants location
 * and camera permissions, sets the phone's GPS fix and logs in. Each test then walks menu, tracker
 * screen and geofence list through the helpers below, taps views and waits for progress dialogs to
 * close. It checks results in the cloud's user snapshot. The `menu` and `tracker` fields carry
 * screens between helper calls within one test.
 */
package com.quaronex.smarttown;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quaronex.smarttown.viewactivity.cutsomview.slidingtab.SlidingTabLayout;
import com.quaronex.smarttown.viewactivity.mainscreen.adddevice.qrcode.QRCodeCaptureActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.geofence.AddGeofenceActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.other.GeoListActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Geofences: the list with its switches, adding or editing on the map, deleting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class GeofenceTest {
    /**
     * Account name shared by setup, login and every snapshot lookup.
     */
    private static final String USER = "geouser";

    /**
     * JUnit builds a new test instance per test method, so each test gets its own cloud and its
     * own null `tracker` field.
     */
    @Rule
    public TestCloud cloud = new TestCloud();

    /**
     * The screen that login returns; every geofence list is reached from it.
     */
    private Activity menu;
    /**
     * Null until the first `geoList` call, which opens it once; later calls reuse it.
     */
    private Activity tracker;
    /**
     * Cloud ids of the two trackers, bound with MACs ending e4f1 and e4f2; fence membership and
     * the master/slave checks refer to them.
     */
    private String gid1;
    private String gid2;

    /** A user with two trackers that have reported a position, logged in; the phone has a GPS fix. */
    @Before
    public void loggedInWithTwoTrackers() throws Exception {
        AppHost.signUp(cloud.server(), USER);
        // Binding order fixes member order, so the user's `geo_list` entries come gid1 first, then
        // gid2.
        gid1 = cloud.server().bindDevice(USER, "a0b1c2d3e4f1", "BLT-001");
        gid2 = cloud.server().bindDevice(USER, "a0b1c2d3e4f2", "BLT-001");
        for (String gid : new String[]{gid1, gid2}) {
            // Each tracker reports a GPS fix before the app is opened; the JSON is built around
            // each gid.
            cloud.server().report("{\"device_type\":\"BLT-001\",\"account\":{\"gid\":\"" + gid + "\"},"
                    + "\"data\":{\"GPS_N\":24.80,\"GPS_E\":120.97,\"BATL\":\"3.9\",\"GPS_STA\":\"1\",\"report\":\"0\"}}");
        }
        // Granted up front so the app's permission checks pass without any request dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The shadow LocationManager hands this fix to the app as its last known GPS position,
        // stamped with the current time.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(24.79);
        here.setLongitude(120.99);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        menu = AppHost.login(USER, "password1");
    }

    /** Both kinds of geofence are listed; their switches reach the cloud and stay after reopening. */
    @Test
    public void listShowsGeofencesAndTheirSwitchesAreKept() throws Exception {
        // The static fence is added before the dynamic one, and the list is expected to show it
        // first.
        cloud.server().addStaticGeofence(USER, "School", 24.70, 120.90, 250, "ff8800", gid1, gid2);
        cloud.server().setDynamicGeofence(USER, "Near BLT-001_e4f1", "00b3ee", 100, gid1, gid2);

        Activity list = geoList();
        assertEquals(Arrays.asList("School", "Near BLT-001_e4f1"), names(list));
        // The static fence starts switched on and the dynamic notification starts off.
        assertEquals(Arrays.asList(true, false), switches(list));
        row(list, 0).findViewById(R.id.switchAlarm).performClick();
        // Waiting here keeps the second tap from landing while the first request's dialog is still
        // up.
        settle();
        row(list, 1).findViewById(R.id.switchAlarm).performClick();
        settle();

        // The static row's switch maps to the fence's `geo_enable`; the dynamic row's switch maps
        // to the account's `dynamic_notification_status`.
        assertFalse(staticGeo(0).get("geo_enable").getAsBoolean());
        assertTrue(about().get("dynamic_notification_status").getAsBoolean());
        // Saving the switched-off fence from its edit screen keeps it off.
        ((ListView) list.findViewById(R.id.lvGeoList)).performItemClick(row(list, 0), 0, 0);
        Activity edit = AppHost.follow(list);
        click(edit, R.id.btn_title_right);
        // Saving finishes the edit screen; waiting up to 10000 ms covers the cloud request.
        AppHost.await(edit::isFinishing, 10000);
        assertFalse(staticGeo(0).get("geo_enable").getAsBoolean());
        // A fresh list shows both flipped states, so they were read back from the cloud.
        assertEquals(Arrays.asList(false, true), switches(geoList()));
    }

    /** A static geofence is placed on the map, saved, listed, then edited; a second one on the same spot is refused. */
    @Test
    public void staticGeofenceIsAddedOnTheMapAndEdited() throws Exception {
        Activity list = geoList();
        click(list, R.id.btnAddGeo);
        Activity add = AppHost.follow(list);
        // A new fence starts with this default name.
        assertEquals("My place", ((EditText) add.findViewById(R.id.editGeofenceName)).getText().toString());
        map(add).clickMap(new LatLng(24.70, 120.90));
        // Distance buttons map to radii as the asserts show: btnDistance2 gives 250, btnDistance3
        // gives 500, btnDistance4 gives 1000.
        click(add, R.id.btnDistance3);
        AppHost.screenshot(add, "geofence_add");
        click(add, R.id.btn_title_right);
        AppHost.await(add::isFinishing, 10000);
        JsonObject geo = staticGeo(0);
        assertEquals(24.70, geo.get("geo_gps_n").getAsDouble(), 1e-9);
        assertEquals(120.90, geo.get("geo_gps_e").getAsDouble(), 1e-9);
        assertEquals(500, geo.get("geo_distance").getAsInt());
        // One member per bound tracker: two.
        assertEquals(2, geo.getAsJsonArray("geo_list").size());

        list = geoList();
        assertEquals(Arrays.asList("My place"), names(list));
        click(list, R.id.btnAddGeo);
        add = AppHost.follow(list);
        // Same centre as the saved fence, so the save must be refused.
        map(add).clickMap(new LatLng(24.70, 120.90));
        click(add, R.id.btn_title_right);
        // The refusal shows a toast and the screen stays open, so there is nothing to wait for;
        // the cloud still holds one fence.
        assertEquals(add.getString(R.string.geofencegeMsg1), ShadowToast.getTextOfLatestToast());
        assertEquals(1, cloud.server().userSnapshot(USER).getAsJsonArray("static_geo_list").size());

        list = geoList();
        ListView rows = (ListView) list.findViewById(R.id.lvGeoList);
        rows.performItemClick(row(list, 0), 0, 0);
        Activity edit = AppHost.follow(list);
        ((EditText) edit.findViewById(R.id.editGeofenceName)).setText("Home");
        click(edit, R.id.btnDistance4);
        // More reveals the member list; idling lets it lay out before its children are read.
        click(edit, R.id.btnMore);
        ListView members = (ListView) edit.findViewById(R.id.lvGeofenceNotifyList);
        AppHost.idle();
        // Child 1 is gid2's row, so `geo_list` entry 1 gets `device_enable` false.
        members.getChildAt(1).findViewById(R.id.tbtnNotifySwitch).performClick();
        settle();
        click(edit, R.id.btn_title_left);
        click(edit, R.id.btn_title_right);
        AppHost.await(edit::isFinishing, 10000);
        geo = staticGeo(0);
        assertEquals("Home", geo.get("geo_name").getAsString());
        assertEquals(1000, geo.get("geo_distance").getAsInt());
        // The map was not tapped while editing, so the centre is unchanged.
        assertEquals(24.70, geo.get("geo_gps_n").getAsDouble(), 1e-9);
        assertFalse(geo.getAsJsonArray("geo_list").get(1).getAsJsonObject().get("device_enable").getAsBoolean());
        assertEquals(Arrays.asList("Home"), names(geoList()));
    }

    /** A fence member of another account's tracker gets no row; each row's switch changes its own tracker. */
    @Test
    public void staticGeofenceMemberSwitchChangesItsOwnTracker() throws Exception {
        AppHost.signUp(cloud.server(), "neighbour");
        String other = cloud.server().bindDevice("neighbour", "a0b1c2d3e4f9", "BLT-001");
        // The other account's tracker goes first, so `geo_list` indices are 0 for that tracker, 1
        // for gid1 and 2 for gid2.
        cloud.server().addStaticGeofence(USER, "School", 24.70, 120.90, 250, "ff8800", other, gid1, gid2);
        Activity list = geoList();
        ((ListView) list.findViewById(R.id.lvGeoList)).performItemClick(row(list, 0), 0, 0);
        Activity edit = AppHost.follow(list);
        click(edit, R.id.btnMore);
        ListView members = (ListView) edit.findViewById(R.id.lvGeofenceNotifyList);
        AppHost.idle();
        // Only the user's two trackers get rows; the foreign member has none.
        assertEquals(2, members.getChildCount());
        // Row 1 is gid2, so index 2 turns false and index 1 (gid1) stays true; a switch wired to
        // the wrong member would fail both checks.
        members.getChildAt(1).findViewById(R.id.tbtnNotifySwitch).performClick();
        settle();
        JsonArray geoList = staticGeo(0).getAsJsonArray("geo_list");
        assertTrue(geoList.get(1).getAsJsonObject().get("device_enable").getAsBoolean());
        assertFalse(geoList.get(2).getAsJsonObject().get("device_enable").getAsBoolean());
    }

    /** Turned sideways, the add screen is built again, and More still opens its tracker list. */
    @Test
    public void addScreenIsBuiltAgainWhenThePhoneTurns() throws Exception {
        ActivityController<AddGeofenceActivity> screen = addScreen();
        RuntimeEnvironment.setQualifiers("+land");
        // The qualifier change takes effect when the screen is recreated in landscape.
        screen.recreate();
        AppHost.idle();
        click(screen.get(), R.id.btnMore);
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.lvGeofenceNotifyList).getVisibility());
        // The test built this screen by hand, so it takes it through to destroy itself.
        screen.pause().stop().destroy();
    }

    /** A moving geofence follows the tracker picked by scanning its QR code. */
    @Test
    public void movingGeofenceFollowsTheScannedTracker() throws Exception {
        // A controller rather than `follow`, so the test can pause and resume the screen around
        // the scan.
        ActivityController<AddGeofenceActivity> screen = addScreen();
        AddGeofenceActivity add = screen.get();
        // Switching to a moving fence defaults the name from gid1's tracker.
        click(add, R.id.dynamicGeo);
        EditText name = (EditText) add.findViewById(R.id.editGeofenceName);
        assertEquals("Near BLT-001_e4f1", name.getText().toString());

        ((SlidingTabLayout) add.findViewById(R.id.tabs)).getTabView(0).performClick();
        // Tab 0 starts the QR scanner for a result, which the next lines answer.
        ShadowActivity.IntentForResult scan = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(QRCodeCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // Stopped first, as when the scanner covers the screen, then the result is delivered and
        // the screen restarts.
        screen.pause().stop();
        // The scanned MAC matches gid2's tracker, so the name turns into its e4f2 form.
        shadowOf(add).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT",
                "tracker://mac=A0B1C2D3E4F2&model=BLT-001&date=20170101&sn=SN0002&url=example"));
        screen.restart().resume();
        AppHost.idle();
        assertEquals("Near BLT-001_e4f2", name.getText().toString());
        AppHost.screenshot(add, "geofence_moving");
        click(add, R.id.btn_title_right);
        AppHost.await(add::isFinishing, 10000);
        screen.pause().stop().destroy();

        // The scanned tracker becomes master and the other becomes slave, both with a distance of
        // 100.
        assertEquals(Arrays.asList(gid2 + " master 100", gid1 + " slave 100"), movingFence());
        assertEquals("Near BLT-001_e4f2", about().get("dynamic_geo_name").getAsString());
        Activity list = geoList();
        assertEquals(Arrays.asList("Near BLT-001_e4f2"), names(list));

        // Edit: the other tracker becomes the master, with a wider circle.
        ((ListView) list.findViewById(R.id.lvGeoList)).performItemClick(row(list, 0), 0, 0);
        Activity edit = AppHost.follow(list);
        ((SlidingTabLayout) edit.findViewById(R.id.tabs)).getTabView(1).performClick();
        AppHost.idle();
        click(edit, R.id.btnDistance2);
        click(edit, R.id.btn_title_right);
        AppHost.await(edit::isFinishing, 10000);
        assertEquals(Arrays.asList(gid1 + " master 250", gid2 + " slave 250"), movingFence());
    }

    /** Static and moving geofences are deleted from the cloud and gone from the list. */
    @Test
    public void geofencesAreDeleted() throws Exception {
        cloud.server().addStaticGeofence(USER, "School", 24.70, 120.90, 250, "ff8800", gid1, gid2);
        cloud.server().addStaticGeofence(USER, "Park", 24.75, 120.95, 100, "8dc21f", gid1);
        cloud.server().setDynamicGeofence(USER, "Near BLT-001_e4f1", "00b3ee", 100, gid1, gid2);
        Activity list = geoList();
        // The title's right button opens the delete screen.
        click(list, R.id.btn_title_right);
        Activity delete = AppHost.follow(list);
        assertEquals(Arrays.asList("School", "Park", "Near BLT-001_e4f1"), names(delete));

        // `left` is the expected static count after each delete: row 0 goes twice, so the count
        // runs 2 to 1 to 0.
        for (int left = 1; left >= 0; left--) {
            row(delete, 0).findViewById(R.id.btnDelete).performClick();
            settle();
            assertEquals(left, cloud.server().userSnapshot(USER).getAsJsonArray("static_geo_list").size());
        }
        // Held in a local so the wait below can poll it.
        ListView rows = (ListView) delete.findViewById(R.id.lvDeleteGeoList);
        // Only the moving fence is left, at row 0.
        row(delete, 0).findViewById(R.id.btnDelete).performClick();
        // The moving one takes two requests; its row goes when the second has succeeded.
        AppHost.await(() -> rows.getCount() == 0 && !ShadowDialog.getLatestDialog().isShowing(), 10000);
        assertEquals(0, cloud.server().userSnapshot(USER).getAsJsonArray("dynamic_fencing_list").size());
        // Deleting the moving fence also blanks the account's `dynamic_geo_name`.
        assertEquals("", about().get("dynamic_geo_name").getAsString());
        assertEquals(new ArrayList<String>(), names(geoList()));
    }

    /**
     * Opens the geofence list the way the user does: the menu's tracker button, the tracker screen's
     * drop-down, then its geofence button (pressed again to reopen the list).
     */
    private Activity geoList() throws Exception {
        // Only the first call walks through the tracker screen.
        if (tracker == null) {
            click(menu, R.id.btnTracker);
            tracker = AppHost.follow(menu);
            // The drop-down is pressed only once tab 2 exists, after the screen has loaded.
            AppHost.await(() -> ((SlidingTabLayout) tracker.findViewById(R.id.tabs)).getTabView(2) != null, 10000);
            AppHost.idle();
            click(tracker, R.id.btnDropDown);
        }
        // Each press opens a new list screen; `settle` waits for its load dialog to close before
        // rows are read.
        click(tracker, R.id.btnGeofence);
        Activity list = AppHost.follow(tracker);
        settle();
        return list;
    }

    /** Opens the add screen from the list, through its controller, which the test takes through its steps. */
    private ActivityController<AddGeofenceActivity> addScreen() throws Exception {
        // Builds the controller from the intent the list started, instead of following it, so the
        // test drives the lifecycle; `setup` runs it through to resumed.
        Activity list = geoList();
        click(list, R.id.btnAddGeo);
        ActivityController<AddGeofenceActivity> screen = Robolectric.buildActivity(AddGeofenceActivity.class,
                shadowOf(list).getNextStartedActivity()).setup();
        AppHost.idle();
        return screen;
    }

    /** Clicks a button as a tap does (only when it is shown and enabled), then runs the main looper. */
    private static void click(Activity activity, int id) {
        View button = activity.findViewById(id);
        // A hidden or disabled button fails the test instead of being clicked.
        assertTrue(button.isShown() && button.isEnabled());
        button.performClick();
        AppHost.idle();
    }

    /** Waits until the screen's progress dialog is gone. */
    private static void settle() throws InterruptedException {
        // A null dialog, meaning none has been shown yet, counts as settled; the wait gives up
        // after 10000 ms.
        AppHost.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d == null || !d.isShowing();
        }, 10000);
    }

    /**
     * The list screen uses `lvGeoList` and any other screen, such as the delete screen, uses
     * `lvDeleteGeoList`. The position is a child index, so it only reaches rows laid out on
     * screen.
     */
    private static View row(Activity activity, int position) {
        ListView rows = (ListView) activity.findViewById(activity instanceof GeoListActivity ? R.id.lvGeoList : R.id.lvDeleteGeoList);
        AppHost.idle();
        return rows.getChildAt(position);
    }

    /**
     * Row titles in on-screen order, read after idling so recent adapter changes are laid out.
     */
    private static List<String> names(Activity list) {
        List<String> out = new ArrayList<>();
        ListView rows = (ListView) list.findViewById(list instanceof GeoListActivity ? R.id.lvGeoList : R.id.lvDeleteGeoList);
        AppHost.idle();
        for (int i = 0; i < rows.getChildCount(); i++) {
            out.add(((TextView) rows.getChildAt(i).findViewById(R.id.tvGeoName)).getText().toString());
        }
        return out;
    }

    /**
     * Reads only the list screen, and without idling, so callers must already have let it lay out.
     */
    private static List<Boolean> switches(Activity list) {
        List<Boolean> out = new ArrayList<>();
        ListView rows = (ListView) list.findViewById(R.id.lvGeoList);
        for (int i = 0; i < rows.getChildCount(); i++) {
            out.add(((ToggleButton) rows.getChildAt(i).findViewById(R.id.switchAlarm)).isChecked());
        }
        return out;
    }

    /**
     * Reads a fresh snapshot on every call; the index follows the cloud's `static_geo_list` order.
     */
    private JsonObject staticGeo(int index) {
        return cloud.server().userSnapshot(USER).getAsJsonArray("static_geo_list").get(index).getAsJsonObject();
    }

    /** The cloud's dynamic fence, master first: "gid master|slave distance" per member. */
    private List<String> movingFence() {
        List<String> out = new ArrayList<>();
        for (JsonElement e : cloud.server().userSnapshot(USER).getAsJsonArray("dynamic_fencing_list")) {
            JsonObject m = e.getAsJsonObject();
            String line = m.get("device_id").getAsString() + (m.get("is_master").getAsBoolean() ? " master " : " slave ")
                    + m.get("distance").getAsString();
            out.add(m.get("is_master").getAsBoolean() ? 0 : out.size(), line);
        }
        return out;
    }

    /**
     * The account's info object, holding the dynamic fence name and notification switch.
     */
    private JsonObject about() {
        return cloud.server().userSnapshot(USER).getAsJsonObject("account").getAsJsonObject("about");
    }

    /** The map of the add/edit screen: its fragment's map fragment's Google map. */
    private static GoogleMap map(Activity add) {
        // The map sits three fragments deep: the screen's fragment, its map frame, then the
        // SupportMapFragment.
        Fragment geo = ((FragmentActivity) add).getSupportFragmentManager().findFragmentById(R.id.addGeoFrameLayout);
        Fragment gps = geo.getChildFragmentManager().findFragmentById(R.id.mapFrameLayout);
        SupportMapFragment maps = (SupportMapFragment) gps.getChildFragmentManager().findFragmentById(R.id.fragmentMap);
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        // The callback runs while the looper idles; if it has not run, the reference stays unset
        // and null is returned.
        maps.getMapAsync(map::set);
        AppHost.idle();
        return map.get();
    }
}
