/*
 * Robolectric tests of the four device screens opened from the menu. Each test signs a user up and
 * has the CloudServer bind and name devices. The server then receives JSON reports built by the
 * helpers here before the test opens the screen and reads its tab titles, the rows of the shown
 * history page and the map markers. A newer report is then sent, the shown page's refresh listener
 * is called, and the rows are checked again. Report times come from stamp, which keeps them rising
 * across every report of the run. The page, map and wait helpers at the end reach into the
 * ViewPager, the fragments and the main looper.
 */
package com.quaronex.smarttown;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cloud.CloudServer;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.quaronex.smarttown.viewactivity.cutsomview.slidingtab.SlidingTabLayout;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.CommunityActivityImpl;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.FloodingActivityImpl;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.HomeSafetyActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.TrackerActivityImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device screens opened from the menu: trackers, PM2.5 sensors, flood sensors
 * and home safety, each loaded from the cloud replacement's device reports.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class DeviceScreensTest {
    @Rule
    public TestCloud cloud = new TestCloud();

    @Test
    public void trackerScreenShowsTrackersFiltersByModeAndReloadsOnPull() throws Exception {
        CloudServer c = cloud.server();
        Activity menu = AppHost.signUpAndLogin(c, "tom");
        // bindDevice returns the binding's id, which editDevice needs to set the name that appears
        // in tab 1 and in the rows.
        String gid = c.bindDevice("tom", "a1b2c3d4e5f60001", "BLT-001");
        c.editDevice("tom", gid, "{\"device_name\":\"Grandpa\"}");
        // The report is sent before the screen opens, so the first load already holds it.
        c.report(tracker("1", 24.80, 120.97));

        Activity screen = open(menu, R.id.btnTracker, TrackerActivityImpl.class);
        assertEquals("Grandpa", tabTitle(screen, 1));
        // Each row gives three strings (date, name, status), so this is a single row.
        assertEquals(Arrays.asList("Today", "Grandpa", text(R.string.online)), rowTexts(screen));
        Marker marker = map(screen).getMarkers().get(0);
        assertEquals(24.80, marker.getPosition().latitude, 1e-9);
        assertEquals(120.97, marker.getPosition().longitude, 1e-9);

        // The newer report moves the device, so both the row and the marker must change once the
        // pull has replaced the page.
        c.report(tracker("0", 24.83, 121.01));
        pullToRefresh(screen);
        assertEquals(Arrays.asList("Today", "Grandpa", text(R.string.locate)), rowTexts(screen));
        marker = map(screen).getMarkers().get(0);
        assertEquals(24.83, marker.getPosition().latitude, 1e-9);
        assertEquals(121.01, marker.getPosition().longitude, 1e-9);

        ((SlidingTabLayout) screen.findViewById(R.id.tabs)).getTabView(1).performClick();
        AppHost.idle();
        // Tab 1 is the tracker's own page, with its name, battery and signal icon above its
        // history.
        assertEquals("Grandpa", ((TextView) screen.findViewById(R.id.tvDevName)).getText().toString());
        assertEquals(text(R.string.batteryPercent75), ((TextView) screen.findViewById(R.id.tvBattery)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ivLoraSignal).getVisibility());
        // The tracker's own history, newest first, ends with the binding.
        assertEquals(Arrays.asList("Today", "", text(R.string.locate), "Today", "", text(R.string.online),
                "Today", "BLT-001_0001", text(R.string.online)), rowTexts(screen));

        // The mode dialog: "Pet" leaves out the tracker (its mode is "other"), so only "All" stays.
        screen.findViewById(R.id.btn_titlebar_title).performClick();
        AppHost.idle();
        // The latest dialog is the mode dialog that the title click just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView modes = (ListView) dialog.findViewById(R.id.list_change_mode);
        // The child at index 2 is clicked with position and id 2. Tab 1 disappears once the filter
        // leaves no tracker, which the wait checks, and the dialog must be closed by then.
        modes.performItemClick(modes.getChildAt(2), 2, 2);
        AppHost.await(() -> ((SlidingTabLayout) screen.findViewById(R.id.tabs)).getTabView(1) == null, 10000);
        assertFalse(dialog.isShowing());
    }

    /** A tracker report at this place with 4.0 V of battery; GPS_STA "1" online, "0" locating. */
    private static String tracker(String gpsStatus, double lat, double lng) {
        // lat and lng go in as JSON numbers through Java's double-to-string conversion, so 24.80
        // is written as 24.8. The other data fields are strings, and the mac matches the tracker
        // bound in the tests.
        return "{\"@timestamp\":\"" + stamp() + "\",\"device_type\":\"BLT-001\",\"account\":{\"mac\":\"a1b2c3d4e5f60001\"},\"data\":{\"BATL\":\"4.0\","
                + "\"SIGS\":\"-80\",\"GPS_N\":" + lat + ",\"GPS_E\":" + lng + ",\"GPS_STA\":\"" + gpsStatus + "\",\"report\":\"0\"}}";
    }

    @Test
    public void homeSafetyScreenShowsDetectorsTheirPhotoAndReloadsOnPull() throws Exception {
        CloudServer c = cloud.server();
        Activity menu = AppHost.signUpAndLogin(c, "hana");
        String gid = c.bindDevice("hana", "a1b2c3d4e5f60002", "BLP-001");
        c.editDevice("hana", gid, "{\"device_name\":\"Living room\"}");
        // The photo is stored on the server before the screen opens, and the detector's tab
        // downloads it later.
        c.setDevicePicture("hana", gid, redPng());
        // ALRT sits at the top level of the report, outside data. Trigger "0" is expected to read
        // as normal, and trigger "1" below as pirAlert.
        c.report(pir("0", "0000000000000010"));

        Activity screen = open(menu, R.id.btnHomeSafety, HomeSafetyActivity.class);
        assertEquals("Living room", tabTitle(screen, 1));
        assertEquals(Arrays.asList("Today", "Living room", text(R.string.normal)), rowTexts(screen));

        c.report(pir("1", "0000010000000000"));
        pullToRefresh(screen);
        assertEquals(Arrays.asList("Today", "Living room", text(R.string.pirAlert)), rowTexts(screen));

        // The detector's tab: its battery, and the photo downloaded from the cloud.
        ((SlidingTabLayout) screen.findViewById(R.id.tabs)).getTabView(1).performClick();
        AppHost.idle();
        assertEquals("Living room", ((TextView) screen.findViewById(R.id.tvDevName)).getText().toString());
        assertEquals(text(R.string.batteryPercent75), ((TextView) screen.findViewById(R.id.tvBattery)).getText().toString());
        ImageView photo = (ImageView) screen.findViewById(R.id.ivHomeSafety);
        // The download finishes off the main thread and is handed over after a delay, so this
        // waits while the clock advances. Pixel (1, 1) is red only when the shown bitmap is the
        // uploaded image.
        awaitWhileTimePasses(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(1, 1) == Color.RED);
    }

    /** A PIR detector report with 3.0 V of battery: trigger and ALRT as the detector sends them. */
    private static String pir(String trigger, String alert) {
        // The mac matches the detector bound in the home safety test, and ALRT is a top-level
        // field next to data.
        return "{\"@timestamp\":\"" + stamp() + "\",\"device_type\":\"BLP-001\",\"account\":{\"mac\":\"a1b2c3d4e5f60002\"},\"ALRT\":\"" + alert + "\","
                + "\"data\":{\"BATL\":\"3.0\",\"SIGS\":\"-90\",\"trigger\":\"" + trigger + "\"}}";
    }

    private static byte[] redPng() {
        // A 16 by 16 bitmap filled with red is stored as PNG, so the downloaded image can be told
        // apart by its colour. PNG ignores the quality argument.
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void communityScreenShowsTheTownsPm25SensorsWithTheirChart() throws Exception {
        CloudServer c = cloud.server();
        // The sensor is bound by another user, and the test user never binds it.
        townSensor(c, "a1b2c3d4e5f60003", "BLA-001", "School gate");
        // Two readings before login give the chart its bars for 20 and 48, and 75 is added after
        // the pull.
        c.report(pm25("20"));
        c.report(pm25("48"));
        Activity menu = AppHost.signUpAndLogin(c, "pat");
        // The tracker reports at 24.80, away from the sensor's 24.79, so a leftover tracker marker
        // would change the marker count checked below.
        c.bindDevice("pat", "a1b2c3d4e5f60001", "BLT-001");
        c.report(tracker("1", 24.80, 120.97));

        // After the trackers screen, the map shows the sensor alone.
        Activity trackers = open(menu, R.id.btnTracker, TrackerActivityImpl.class);
        trackers.findViewById(R.id.btn_title_left).performClick();
        AppHost.close(trackers);
        // The community screen is opened only after the trackers screen has been closed.
        Activity screen = open(menu, R.id.btnSecure, CommunityActivityImpl.class);
        assertEquals("School gate", tabTitle(screen, 1));
        List<Marker> markers = map(screen).getMarkers();
        // Exactly one marker, at the sensor's GPS_N of 24.79, means no tracker marker remains on
        // this map.
        assertEquals(1, markers.size());
        assertEquals(24.79, markers.get(0).getPosition().latitude, 1e-9);
        // The row shows the level of the latest reading: 48 before the pull reads as pm25Msg2, and
        // 75 after it as pm25Msg4.
        assertEquals(Arrays.asList("Today", "School gate", text(R.string.pm25Msg2)), rowTexts(screen));

        c.report(pm25("75"));
        pullToRefresh(screen);
        assertEquals(Arrays.asList("Today", "School gate", text(R.string.pm25Msg4)), rowTexts(screen));

        // The sensor's tab: the latest value, its level, temperature and humidity, and a bar per reading.
        ((SlidingTabLayout) screen.findViewById(R.id.tabs)).getTabView(1).performClick();
        AppHost.idle();
        View chartPage = page(screen);
        assertEquals("75", ((TextView) chartPage.findViewById(R.id.tvMsg1)).getText().toString());
        assertEquals(text(R.string.pm25Msg4), ((TextView) chartPage.findViewById(R.id.tvMsg3)).getText().toString());
        // The reading's 23.5 °C is expected to show as 24, and 61 % as 61, in the tempHumidity
        // format.
        assertEquals(String.format(text(R.string.tempHumidity), 24, 61),
                ((TextView) chartPage.findViewById(R.id.tvMsg4)).getText().toString());
        // Only the first data set is read. Its expected bars start with a 0, followed by the three
        // readings in the order they were sent.
        BarDataSet bars = ((BarChart) chartPage.findViewById(R.id.chart)).getData().getDataSetByIndex(0);
        List<Float> values = new ArrayList<>();
        for (int i = 0; i < bars.getEntryCount(); i++) {
            values.add(bars.getEntryForIndex(i).getY());
        }
        assertEquals(Arrays.asList(0f, 20f, 48f, 75f), values);

        // 35 is the top of the good band.
        ((SlidingTabLayout) screen.findViewById(R.id.tabs)).getTabView(0).performClick();
        // Tab 0 is selected first because rowTexts needs the history list page, not the chart
        // page. A reading of 35 must read as pm25Msg1.
        c.report(pm25("35"));
        pullToRefresh(screen);
        assertEquals(Arrays.asList("Today", "School gate", text(R.string.pm25Msg1)), rowTexts(screen));
    }

    /** A PM2.5 reading with 23.5 °C and 61 % humidity. */
    private static String pm25(String value) {
        // GPS_N and GPS_E are fixed, so every reading places the sensor at the same point, which
        // the marker check relies on.
        return "{\"@timestamp\":\"" + stamp() + "\",\"device_type\":\"BLA-001\",\"account\":{\"mac\":\"a1b2c3d4e5f60003\"},\"data\":{\"BATL\":\"3.6\","
                + "\"SIGS\":\"-95\",\"GPS_N\":24.79,\"GPS_E\":120.99,\"value\":\"" + value + "\","
                + "\"Temperature\":\"23.5\",\"Humidity\":\"61\"}}";
    }

    @Test
    public void floodScreenShowsTheTownsFloodSensorsAndTheTappedOnesState() throws Exception {
        CloudServer c = cloud.server();
        // townSensor creates the chief account each time it is called, so each test calls it once.
        townSensor(c, "a1b2c3d4e5f60004", "BLW-001", "Underpass");
        c.report(flood("0"));
        Activity menu = AppHost.signUpAndLogin(c, "flo");

        Activity screen = open(menu, R.id.btnFloodingAlert, FloodingActivityImpl.class);
        assertEquals("Underpass", tabTitle(screen, 1));
        assertEquals(Arrays.asList("Today", "Underpass", text(R.string.normal)), rowTexts(screen));
        Marker marker = map(screen).getMarkers().get(0);
        assertEquals(24.81, marker.getPosition().latitude, 1e-9);

        c.report(flood("1"));
        pullToRefresh(screen);
        // A water report reads with the same pirAlert text as the home safety detector.
        assertEquals(Arrays.asList("Today", "Underpass", text(R.string.pirAlert)), rowTexts(screen));

        // Pulled with the cloud out of reach, the list stops its spinner and the screen says so.
        c.stop();
        ((SwipyRefreshLayout.OnRefreshListener) shownPage(screen)).onRefresh(SwipyRefreshLayoutDirection.TOP);
        // The page is looked up after the refresh call, and the wait ends when its spinner stops.
        // With the server stopped, an alert is expected to be showing.
        SwipyRefreshLayout spinner = (SwipyRefreshLayout) page(screen).findViewById(R.id.refresh_history_layout);
        AppHost.await(() -> !spinner.isRefreshing(), 10000);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Tapping the sensor's marker on its tab shows its latest state.
        ((SlidingTabLayout) screen.findViewById(R.id.tabs)).getTabView(1).performClick();
        AppHost.idle();
        GoogleMap map = map(screen);
        // clickMarker plays a tap on the first marker, and the shown page then holds the tapped
        // sensor's name and state.
        map.clickMarker(map.getMarkers().get(0));
        AppHost.idle();
        View message = page(screen);
        assertEquals("Underpass", ((TextView) message.findViewById(R.id.tvDevName)).getText().toString());
        assertEquals(text(R.string.pirAlert), ((TextView) message.findViewById(R.id.tvMsg1)).getText().toString());
    }

    /** A flood sensor report at 24.81 N 120.98 E; trigger "1" is water. */
    private static String flood(String trigger) {
        // Only the trigger varies between reports; the place stays at 24.81 N, 120.98 E, which the
        // flood test checks on the marker.
        return "{\"@timestamp\":\"" + stamp() + "\",\"device_type\":\"BLW-001\",\"account\":{\"mac\":\"a1b2c3d4e5f60004\"},\"data\":{\"BATL\":\"3.6\","
                + "\"SIGS\":\"-95\",\"GPS_N\":24.81,\"GPS_E\":120.98,\"trigger\":\"" + trigger + "\"}}";
    }

    /** A sensor bound by the town's chief and placed in AppHost.TOWN. */
    private static void townSensor(CloudServer c, String mac, String model, String name) {
        // The chief is created with the same call and flag as the test users.
        c.createUser("chief", "chief@mail.example", "password1", true);
        String gid = c.bindDevice("chief", mac, model);
        // AppHost.TOWN holds city, area and town at indices 0, 1 and 2. editDevice sets them
        // together with the device name.
        c.editDevice("chief", gid, "{\"device_name\":\"" + name + "\",\"city\":\"" + AppHost.TOWN[0]
                + "\",\"area\":\"" + AppHost.TOWN[1] + "\",\"town\":\"" + AppHost.TOWN[2] + "\"}");
    }

    // ---------------------------------------------------------------------------------------

    private static long lastStamp;

    /** The time of a report sent now, after any sent before it (a device reports now and then). */
    private static String stamp() {
        // This keeps each time strictly after the one before, even within one millisecond: with
        // the clock at 1000 and lastStamp at 1000 it gives 1001, and a second call in the same
        // millisecond gives 1002.
        lastStamp = Math.max(System.currentTimeMillis() + 1, lastStamp + 1);
        // A new formatter is made on each call, writing UTC time with milliseconds and a literal
        // Z.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return iso.format(new Date(lastStamp));
    }

    /** Clicks the menu button, follows the screen it opens and waits for its devices. */
    private static Activity open(Activity menu, int button, Class<?> expected) throws Exception {
        menu.findViewById(button).performClick();
        Activity screen = AppHost.follow(menu);
        assertEquals(expected, screen.getClass());
        // Tab 1 exists only once the screen has a device tab after tab 0, so its presence marks
        // the end of the first load.
        AppHost.await(() -> ((SlidingTabLayout) screen.findViewById(R.id.tabs)).getTabView(1) != null, 10000);
        AppHost.idle();
        return screen;
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String tabTitle(Activity screen, int tab) {
        // The tab must exist here; a missing tab would fail on findViewById.
        View v = ((SlidingTabLayout) screen.findViewById(R.id.tabs)).getTabView(tab);
        return ((TextView) v.findViewById(R.id.textViewDownTitle)).getText().toString();
    }

    /** The page of the history pager that is shown. */
    private static View page(Activity screen) {
        // The cast holds only if the pager's pages are support Fragments, and getView stays null
        // until the fragment's view has been made.
        return ((Fragment) shownPage(screen)).getView();
    }

    private static Object shownPage(Activity screen) {
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        // The helpers rely on instantiateItem giving back the page already at the current
        // position, and pullToRefresh compares that object by identity.
        return pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    /** The texts of the shown page's rows (time left out: it changes). */
    private static List<String> rowTexts(Activity screen) {
        List<String> out = new ArrayList<>();
        ListView list = (ListView) page(screen).findViewById(R.id.list_gps_history);
        // getChildCount counts only the rows the ListView has laid out, so a long history is cut
        // to what fits on the screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            for (int id : new int[]{R.id.tvDate, R.id.tvDevName, R.id.tvMsg}) {
                out.add(((TextView) row.findViewById(id)).getText().toString());
            }
        }
        return out;
    }

    /**
     * Pulls the shown page's list down: the refresh layout then calls its listener (the page),
     * which reloads the screen's devices; waits until the pager shows the reloaded page.
     */
    private static void pullToRefresh(Activity screen) throws Exception {
        Object shown = shownPage(screen);
        ((SwipyRefreshLayout.OnRefreshListener) shown).onRefresh(SwipyRefreshLayoutDirection.TOP);
        // The listener is called directly instead of dragging. The wait ends once the pager holds
        // a different page object than before the call, which shows that the page was rebuilt with
        // the reloaded data.
        AppHost.await(() -> shownPage(screen) != shown, 10000);
        AppHost.idle();
    }

    /**
     * Like AppHost.await, but the clock runs meanwhile, so that work that waits a moment on a
     * background looper (Picasso gathers its finished images for 200 ms) gets done.
     */
    private static void awaitWhileTimePasses(BooleanSupplier done) throws InterruptedException {
        // The 10 s limit is wall-clock time. Each round sleeps 20 ms of real time so background
        // threads can work, then moves the main looper's clock on 100 ms so delayed posts run.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The map the screen's map fragment draws on. */
    private static GoogleMap map(Activity screen) {
        Fragment gps = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.mapFrameLayout);
        SupportMapFragment maps = (SupportMapFragment) gps.getChildFragmentManager().findFragmentById(R.id.fragmentMap);
        // A one-element array lets the lambda store the map. out[0] stays null if the callback has
        // not run by the time the looper is idle.
        GoogleMap[] out = new GoogleMap[1];
        maps.getMapAsync(m -> out[0] = m);
        AppHost.idle();
        return out[0];
    }
}
