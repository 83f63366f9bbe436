/*
 * Robolectric tests for two screens: the device-type picker that
 * LevelListActivity.startLevelListActivity opens, and LocationActivity. The first test launches
 * the picker from the intent queued on the application. It checks the type labels, clicks a row,
 * and inspects the intent handed to LocationActivity. The second test seeds the TestCloud server:
 * it signs up a user, binds and names a tracker, and reports one reading. It then opens
 * LocationActivity with the same extras a push would carry and waits for the device tab to appear.
 */
package com.quaronex.smarttown;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cloud.CloudServer;

import com.quaronex.smarttown.dataobject.DeviceTypeConstants;
import com.quaronex.smarttown.viewactivity.customactivity.levellist.LevelListActivity;
import com.quaronex.smarttown.viewactivity.cutsomview.slidingtab.SlidingTabLayout;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.other.LocationActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens nothing in the app starts yet: the device-type picker and the older location screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class LevelListLocationTest {
    /**
     * JUnit builds a new test-class instance per test method, so each test gets its own rule and
     * cloud server.
     */
    @Rule
    public TestCloud cloud = new TestCloud();

    @Test
    public void levelListShowsTheTypesAndOpensTheScreenWithThePickedOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Starting from the application only queues the intent on the application's shadow; the
        // next line takes it from there and actually launches the picker.
        LevelListActivity.startLevelListActivity(app, LocationActivity.class, DeviceTypeConstants.ClassType.TRACKER);
        Activity picker = AppHost.start(shadowOf(app).getNextStartedActivity());
        List<String> texts = AppHost.texts(picker);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(app.getString(R.string.listDevice),
                app.getString(R.string.person), app.getString(R.string.pet), app.getString(R.string.asset),
                app.getString(R.string.other))));
        System.out.println("Screenshot: " + AppHost.screenshot(picker, "level_list"));

        // The ListView is expected to be the first child of the list_frag container, so this cast
        // breaks if that layout changes.
        ListView rows = (ListView) ((android.view.ViewGroup) picker.findViewById(R.id.list_frag)).getChildAt(0);
        // Position 1 is the row expected to produce the "pet" filter asserted below.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        // Draining the looper lets the click handler run its startActivity and finish before the
        // asserts.
        AppHost.idle();
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(LocationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Collections.singletonList("pet"), next.getStringArrayListExtra(LocationActivity.DEVICE_MODE_FILTER));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void locationScreenShowsTheTrackersOfTheNotifiedType() throws Exception {
        CloudServer c = cloud.server();
        Activity menu = AppHost.signUpAndLogin(c, "loc");
        String gid = c.bindDevice("loc", "a1b2c3d4e5f60001", "BLT-001");
        c.editDevice("loc", gid, "{\"device_name\":\"Grandpa\"}");
        // The report carries the MAC bound above, so the test expects the reading to land on the
        // "Grandpa" device, with a GPS position the location screen can show.
        c.report("{\"device_type\":\"BLT-001\",\"account\":{\"mac\":\"a1b2c3d4e5f60001\"},\"data\":{\"BATL\":\"4.0\","
                + "\"SIGS\":\"-80\",\"GPS_N\":24.80,\"GPS_E\":120.97,\"GPS_STA\":\"1\",\"report\":\"0\"}}");

        // fcmDevId and fcmDevType are the extras a device notification passes, so the screen opens
        // on the bound tracker.
        Activity screen = AppHost.start(new Intent(menu, LocationActivity.class)
                .putExtra("fcmDevId", gid).putExtra("fcmDevType", "BLT-001"));
        SlidingTabLayout tabs = (SlidingTabLayout) screen.findViewById(R.id.tabs);
        // The second tab exists only after the screen has loaded the device from the cloud, so the
        // test polls for it for up to 10000 ms.
        AppHost.await(() -> tabs.getTabView(1) != null, 10000);
        AppHost.idle();
        assertEquals(screen.getString(R.string.menuTracker),
                ((TextView) screen.findViewById(R.id.txt_titlebar)).getText().toString());
        assertTrue(AppHost.texts(screen).toString(), AppHost.texts(screen).contains("Grandpa"));

        // The second tab is the per-device view that fills tvDevName and tvBattery.
        tabs.getTabView(1).performClick();
        AppHost.idle();
        assertEquals("Grandpa", ((TextView) screen.findViewById(R.id.tvDevName)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvBattery).getVisibility());
        System.out.println("Screenshot: " + AppHost.screenshot(screen, "location"));
    }
}
