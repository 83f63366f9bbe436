/*
 * Drives two internal screens under Robolectric: QCActivity, which talks to a Tracker that AppHost
 * puts on the air, and NodeActivity, reached from the menu's left drawer in node mode, which
 * binds, lists and unbinds devices through the CloudServer that the TestCloud rule starts fresh
 * for each test. Most steps click a button and then poll a result TextView with AppHost.await for
 * up to ten seconds, so the assertions read the screen only after the asynchronous reply has
 * arrived. Node mode is a static flag that one test sets by reflection and the @After method
 * clears again.
 */
package com.quaronex.smarttown;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quaronex.smarttown.viewactivity.customactivity.NodeActivity;
import com.quaronex.smarttown.viewactivity.customactivity.QCActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.MenuActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import tracker.Tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The internal screens: QC over BLE against the tracker stand-in and node mode against the cloud. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class QcNodeTest {
    /**
     * The rule also drops the client token left by an earlier test's login, so each test starts
     * logged out against an empty server.
     */
    @Rule
    public TestCloud cloud = new TestCloud();

    @After
    public void leaveNodeMode() {
        // GlobalValue keeps this flag in a static field that outlives a test, so without this
        // reset the QC test would run in node mode whenever it follows the node test.
        ReflectionHelpers.setStaticField(GlobalValue.class, "mNodeMode", false);
    }

    @Test
    public void qcConnectsReadsTheQcInfoAndUnbindsTheTracker() throws Exception {
        Tracker tracker = AppHost.trackerOnTheAir("C4:BE:84:12:34:56", "SPOTT_3456");
        // Starting bound makes the query report "bind" and gives the unbind step a change that can
        // be observed.
        tracker.setBound(true);
        Activity qc = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), QCActivity.class));
        TextView status = (TextView) qc.findViewById(R.id.txt_dev_status);
        TextView result = (TextView) qc.findViewById(R.id.txt_device_list);

        ((EditText) qc.findViewById(R.id.edit_mac)).setText(tracker.getMac());
        qc.findViewById(R.id.btn_connect_disconnect).performClick();
        AppHost.await(() -> status.getText().toString().equals("Device status: connected."), 10000);
        assertTrue(tracker.isConnected());

        qc.findViewById(R.id.btn_query).performClick();
        AppHost.await(() -> result.getText().length() > 0, 10000);
        // The result view holds the JSON reply text, whose system_cmd_ret object carries the
        // tracker's serial number and bind state.
        JSONObject info = new JSONObject(result.getText().toString()).getJSONObject("system_cmd_ret");
        assertEquals(tracker.getSerialNumber(), info.getString("SN"));
        assertEquals("bind", info.getString("bind"));

        qc.findViewById(R.id.btn_unbind).performClick();
        AppHost.await(() -> result.getText().toString().contains("unbind"), 10000);
        assertFalse(tracker.isBound());
        System.out.println("Screenshot: " + AppHost.screenshot(qc, "qc"));
    }

    @Test
    public void nodeModeBindsNamesListsAndUnbindsByMac() throws Exception {
        ReflectionHelpers.setStaticField(GlobalValue.class, "mNodeMode", true);
        String uid = AppHost.signUp(cloud.server(), "nodeuser");
        MenuActivity menu = (MenuActivity) AppHost.login("nodeuser", "password1");
        menu.findViewById(R.id.btnLeftMenu).performClick();
        AppHost.idle();
        AppHost.clickRow(menu, R.string.left_menu_node);
        Activity node = AppHost.follow(menu);
        // The left-menu row must open NodeActivity; any other screen fails the test here, before
        // the node buttons are looked up.
        assertTrue(node instanceof NodeActivity);
        TextView result = (TextView) node.findViewById(R.id.txt_device_list);

        ((EditText) node.findViewById(R.id.edit_mac)).setText("0011aabb");
        ((EditText) node.findViewById(R.id.edit_devType)).setText("blt-001");
        node.findViewById(R.id.btn_bind).performClick();
        AppHost.await(() -> result.getText().length() > 0, 10000);
        // The cloud is expected to store the device under the entered MAC with "101a" in front:
        // "0011aabb" becomes "101a0011aabb".
        JsonObject device = cloud.server().deviceSnapshot("101a0011aabb");
        // The type was typed as "blt-001", so the cloud is expected to store it in upper case.
        assertEquals("BLT-001", device.get("type").getAsString());
        // The default name is the localized tracker word followed by "_" and the last four
        // characters of the MAC, "aabb".
        assertEquals(node.getString(R.string.tracker) + "_aabb",
                device.getAsJsonObject("profile").get("device_name").getAsString());
        assertTrue(device.get("members").toString().contains(uid));

        node.findViewById(R.id.btn_list_device).performClick();
        // The list reply shows as a JSON array, so a leading "[" means the list has replaced the
        // earlier bind reply.
        AppHost.await(() -> result.getText().toString().startsWith("["), 10000);
        assertTrue(result.getText().toString(), result.getText().toString().contains("101a0011aabb"));
        System.out.println("Screenshot: " + AppHost.screenshot(node, "node"));

        node.findViewById(R.id.btn_unbind).performClick();
        // Once the text no longer starts with "[", the unbind reply has replaced the list.
        AppHost.await(() -> !result.getText().toString().startsWith("["), 10000);
        assertFalse(cloud.server().deviceSnapshot("101a0011aabb").get("members").toString().contains(uid));
    }


}
