/*
 * Robolectric tests of the chief info screen reached from the menu, and of the settings screen
 * (UserInfoActivity) opened either from it or from the login. Each test signs a user up through
 * AppHost against the TestCloud server and drives the screens with clicks, touch events and
 * spinner picks. It then checks both what the screens show or start and the user record the server
 * holds, read back with userSnapshot. The private helpers at the end wrap the shared steps:
 * opening the screens, picking spinner items, saving, and tapping links.
 */
package com.quaronex.smarttown;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;

import com.quaronex.smarttown.server.databean.UserInfoBean;
import com.quaronex.smarttown.util.Custom.CustomClickableSpan;
import com.quaronex.smarttown.viewactivity.mainscreen.MenuActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.mainentry.ChiefInfoActivity;
import com.quaronex.smarttown.viewactivity.mainscreen.userinfo.UserInfoActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The village chief of the user's town, and the user's own town and SOS contact. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ChiefInfoTest {
    @Rule
    public TestCloud cloud = new TestCloud();

    @Test
    public void hostInfoShowsTheChiefOfMyTownWithContactLinks() throws Exception {
        // signUpAndLogin returns the screen the login ends on, which must be the menu here.
        Activity menu = AppHost.signUpAndLogin(cloud.server(), "chiefuser1");
        assertTrue(menu instanceof MenuActivity);
        final Activity chief = openChiefInfo(menu);
        final TextView name = (TextView) chief.findViewById(R.id.tvName);
        // The chief's name arrives from the server after the screen opens, so the test polls for
        // up to 10 s before it reads the texts or takes the screenshot.
        AppHost.await(() -> name.getText().toString().contains("林志明"), 10000);
        System.out.println("Texts on ChiefInfo: " + AppHost.texts(chief));
        AppHost.screenshot(chief, "chief_info");

        // Each link is tapped with touch events rather than by calling the span, so the TextView's
        // own touch handling has to find the span. The intent it starts is then taken off the
        // queue and checked for action and data.
        clickLink((TextView) chief.findViewById(R.id.tvPhone));
        Intent dial = shadowOf(chief).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:03-5710001", dial.getDataString());
        clickLink((TextView) chief.findViewById(R.id.tvMail));
        Intent mail = shadowOf(chief).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:chief.guangming@townportal.example", mail.getDataString());
        clickLink((TextView) chief.findViewById(R.id.tvFB));
        Intent fb = shadowOf(chief).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fb.getAction());
        assertEquals("https://www.townportal.example/guangming", fb.getDataString());
        clickLink((TextView) chief.findViewById(R.id.tvEBB));
        Intent ebb = shadowOf(chief).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ebb.getAction());
        assertEquals("https://bulletin-board.example/electronic-bulletin-board/", ebb.getDataString());
    }

    @Test
    public void settingsChangeMyTownAndTurnSosOnAndOff() throws Exception {
        final Activity chief = openChiefInfo(AppHost.signUpAndLogin(cloud.server(), "chiefuser2"));
        final TextView name = (TextView) chief.findViewById(R.id.tvName);
        AppHost.await(() -> name.getText().toString().contains("林志明"), 10000);

        // Pick the other town of the same area and turn SOS on with a contact.
        Activity settings = openSettings(chief);
        // The town changes within the same city and area, so only the last part of the saved
        // "city|area|town" entry differs.
        choose((Spinner) settings.findViewById(R.id.spTown), "建功里");
        // Clicking the toggle turns SOS on here. The second half of the test expects it to be
        // checked when the screen opens again.
        settings.findViewById(R.id.tbSos).performClick();
        ((EditText) settings.findViewById(R.id.etWho)).setText("Mei");
        ((EditText) settings.findViewById(R.id.etNumber)).setText("0912345678");
        ((EditText) settings.findViewById(R.id.etAddress)).setText("1 Main Rd");
        save(settings);
        // The chief screen shows a different chief once the saved settings reach it, so waiting
        // for that name proves the chief screen reloaded.
        AppHost.await(() -> name.getText().toString().contains("陳美玲"), 10000);

        JsonObject user = cloud.server().userSnapshot("chiefuser2");
        // The assert compares the whole JSON array text, so an extra entry or a changed order
        // would fail it.
        assertEquals("[\"新竹市|東區|建功里\"]", user.get("towns").toString());
        assertEquals("建功里", user.getAsJsonObject("account").getAsJsonObject("about").get("town").getAsString());
        // SOS is kept in its own sos object, with enable and the contact id, apart from
        // account.about.
        assertEquals("C10002", user.getAsJsonObject("sos").get("notify_user_id").getAsString());
        assertTrue(user.getAsJsonObject("sos").get("enable").getAsBoolean());

        // Turn SOS off again.
        settings = openSettings(chief);
        ToggleButton sos = (ToggleButton) settings.findViewById(R.id.tbSos);
        assertTrue(sos.isChecked());
        sos.performClick();
        save(settings);
        user = cloud.server().userSnapshot("chiefuser2");
        assertFalse(user.getAsJsonObject("sos").get("enable").getAsBoolean());
        // Turning SOS off keeps the contact id and flips only enable. account.about.sos holds the
        // string "false", not a JSON boolean.
        assertEquals("C10002", user.getAsJsonObject("sos").get("notify_user_id").getAsString());
        assertEquals("false", user.getAsJsonObject("account").getAsJsonObject("about").get("sos").getAsString());
    }

    @Test
    public void userWithoutTownChoosesOneAfterLogin() throws Exception {
        // The user is created on the server directly, and after signing in the app opens
        // UserInfoActivity instead of the menu, as the next lines assert.
        cloud.server().createUser("newcomer", "newcomer@mail.example", "password1", true);
        Activity login = AppHost.signIn("newcomer", "password1");
        Activity settings = AppHost.follow(login);
        assertTrue(settings instanceof UserInfoActivity);

        // Nothing chosen yet: saving asks for the town.
        settings.findViewById(R.id.btn_title_right).performClick();
        AppHost.idle();
        // With nothing chosen, the save button only shows an alert with the setupTownshipInfo
        // text. The dialog is dismissed so that later checks of the latest alert are not confused
        // by it.
        assertEquals(settings.getString(R.string.setupTownshipInfo),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        choose((Spinner) settings.findViewById(R.id.spCity), "新竹市");
        choose((Spinner) settings.findViewById(R.id.spArea), "北區");
        choose((Spinner) settings.findViewById(R.id.spTown), "湳雅里");
        save(settings);

        JsonObject user = cloud.server().userSnapshot("newcomer");
        assertEquals("[\"新竹市|北區|湳雅里\"]", user.get("towns").toString());
        assertEquals("北區", user.getAsJsonObject("account").getAsJsonObject("about").get("area").getAsString());
        // The login gets the saved settings back.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // The saved settings come back in the result intent as a serialized UserInfoBean under
        // UserInfoActivity.USERINFOBEAN.
        UserInfoBean saved = (UserInfoBean) shadowOf(settings).getResultIntent()
                .getSerializableExtra(UserInfoActivity.USERINFOBEAN);
        assertEquals("湳雅里", saved.getTown());
        // With it, the login goes on to the menu.
        shadowOf(login).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(),
                shadowOf(settings).getResultIntent());
        // receiveResult hands the settings result to the login as its activity result. The test
        // does not assume the menu starts at once; it polls with peek, which leaves the intent in
        // place for follow.
        AppHost.await(() -> shadowOf(login).peekNextStartedActivity() != null, 10000);
        assertTrue(AppHost.follow(login) instanceof MenuActivity);
    }

    /** Taps the spinner so it loads its choices, then picks one. */
    private static void choose(final Spinner spinner, String item) throws Exception {
        // The list counts as loaded only when it holds more than one entry.
        tap(spinner);
        AppHost.await(() -> spinner.getAdapter().getCount() > 1, 10000);
        // Every index is checked, so with duplicate items the last match is selected. If none
        // matches, the selection stays unchanged and the assert below fails.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (item.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
            }
        }
        AppHost.idle();
        assertEquals(item, spinner.getSelectedItem());
    }

    /** Opens UserInfoActivity with the chief screen's settings button. */
    private static Activity openSettings(Activity chief) throws Exception {
        // The same title-bar button opens the settings here, and it saves on the settings screen
        // itself.
        chief.findViewById(R.id.btn_title_right).performClick();
        Activity settings = AppHost.follow(chief);
        assertTrue(settings instanceof UserInfoActivity);
        return settings;
    }

    /** Saves the settings and waits until the screen closes with the saved toast. */
    private static void save(final Activity settings) throws Exception {
        settings.findViewById(R.id.btn_title_right).performClick();
        // The toast is read only after the screen has begun to finish, which is how a completed
        // save shows here.
        AppHost.await(settings::isFinishing, 10000);
        assertEquals(settings.getString(R.string.dataSaveSuccess), ShadowToast.getTextOfLatestToast());
    }

    /** A finger tap on a view. */
    private static void tap(View v) {
        // Both events share this down time. The up event is stamped 50 ms later, well inside a
        // tap, and both fall at (5, 5) near the view's top-left corner.
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        AppHost.idle();
    }

    /** Clicks the menu's host-info button and follows the screen it opens. */
    private static Activity openChiefInfo(final Activity menu) throws Exception {
        // The login may have asked for the menu twice (both of its sync callbacks can launch it).
        while (shadowOf(menu).getNextStartedActivity() != null) {
            // getNextStartedActivity takes one intent off the queue per call, so this empty loop
            // drains every pending start. Without it, the peek below could see an earlier menu
            // start and follow would open the wrong screen.
            continue;
        }
        menu.findViewById(R.id.btnHostInfo).performClick();
        // The test does not assume the screen starts inside performClick. It polls with peek,
        // which leaves the intent for follow.
        AppHost.await(() -> shadowOf(menu).peekNextStartedActivity() != null, 10000);
        Activity chief = AppHost.follow(menu);
        assertTrue(chief instanceof ChiefInfoActivity);
        return chief;
    }

    /** Taps the middle of the text's link, as a finger would. */
    private static void clickLink(TextView tv) {
        Spanned text = (Spanned) tv.getText();
        // Only the first CustomClickableSpan is used. A text without one throws
        // ArrayIndexOutOfBoundsException here, and a text that is not Spanned fails the cast
        // above.
        CustomClickableSpan span = text.getSpans(0, text.length(), CustomClickableSpan.class)[0];
        // The middle character of the span is used, so the tap stays off the link's edges; for
        // example, a span from 4 to 16 gives offset 10.
        int offset = (text.getSpanStart(span) + text.getSpanEnd(span)) / 2;
        Layout layout = tv.getLayout();
        int line = layout.getLineForOffset(offset);
        // Layout positions are relative to the text area, so the view's total left and top padding
        // are added to give coordinates inside the TextView. y is the middle of the line that
        // holds the offset.
        float x = layout.getPrimaryHorizontal(offset) + tv.getTotalPaddingLeft();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + tv.getTotalPaddingTop();
        long now = SystemClock.uptimeMillis();
        tv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        tv.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.idle();
    }
}
