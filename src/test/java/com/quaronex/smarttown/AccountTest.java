/*
 * Drives the app's account screens end to end under Robolectric, against the cloud server that the
 * TestCloud rule supplies. Each test starts real activities through AppHost, types and clicks as a
 * user would, then runs the main looper with AppHost.await until background network work posts
 * back a new screen or a dialog. The checks look at both sides: the next started activity, the
 * texts shown, the login name and client token that Utility keeps, and the server's user snapshots
 * and outbox of sent mails. The private helpers wrap the common waits, each bounded at 10000 ms.
 */
package com.quaronex.smarttown;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.mainscreen.MenuActivity;
import com.quaronex.smarttown.viewactivity.registration.EditTownInfoActivity;
import com.quaronex.smarttown.viewactivity.registration.ForgotPasswordActivity;
import com.quaronex.smarttown.viewactivity.registration.LoginActivity;
import com.quaronex.smarttown.viewactivity.registration.RegistrationActivity;
import com.quaronex.smarttown.viewactivity.registration.SuccessfulActivity;
import com.quaronex.smarttown.viewactivity.registration.VerifyEmailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs: register, log out and in, reset password, verify e-mail, silent re-login, wrong input. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AccountTest {
    /**
     * cloud.server() is the handle the tests use to seed accounts, shorten token lifetime and read
     * back what the app stored or mailed.
     */
    @Rule
    public TestCloud cloud = new TestCloud();

    @Test
    public void registersWithTownshipAndLandsOnMenu() throws Exception {
        // launch starts the manifest's launcher activity, and follow starts the screen it asked
        // for next, the pager holding btn_createNewAccount.
        Activity tour = AppHost.follow(AppHost.launch());
        ((ViewPager) tour.findViewById(R.id.viewPager)).setCurrentItem(3);
        AppHost.idle();
        tour.findViewById(R.id.btn_createNewAccount).performClick();
        Activity reg = AppHost.follow(tour);
        assertTrue(reg instanceof RegistrationActivity);
        type(reg, R.id.edit_userName, "newbie");
        type(reg, R.id.edit_mail, "newbie@mail.example");
        type(reg, R.id.edit_pwd, "password1");
        type(reg, R.id.edit_confirm_pwd, "password1");

        // Town settings run as their own activity; tapping its right title button must finish it
        // before the registration screen submits.
        reg.findViewById(R.id.btnTownSetting).performClick();
        Activity town = AppHost.follow(reg);
        assertTrue(town instanceof EditTownInfoActivity);
        // The three spinners are picked in the order of AppHost.TOWN: city, area, town.
        pick(town, R.id.spCity, AppHost.TOWN[0]);
        pick(town, R.id.spArea, AppHost.TOWN[1]);
        pick(town, R.id.spTown, AppHost.TOWN[2]);
        // Drawing the window needs the NATIVE graphics mode set on the class; the path is printed
        // so the image can be found after the run.
        System.out.println("Screenshot: " + AppHost.screenshot(town, "acct_town").getAbsolutePath());
        town.findViewById(R.id.btn_title_right).performClick();
        assertTrue(town.isFinishing());

        System.out.println("Screenshot: " + AppHost.screenshot(reg, "acct_register").getAbsolutePath());
        reg.findViewById(R.id.btn_title_right).performClick();
        // The success screen is started only after the cloud answers, so awaitNext polls for it
        // instead of following at once.
        Activity done = awaitNext(reg);
        assertTrue(done instanceof SuccessfulActivity);
        assertTrue(AppHost.texts(done).contains(done.getString(R.string.successfulRegisterMsg)));
        done.findViewById(R.id.successful_ok).performClick();
        assertTrue(awaitNext(done) instanceof MenuActivity);

        // The server side must hold the chosen town under account.about and exactly one entry in
        // towns.
        JsonObject user = cloud.server().userSnapshot("newbie");
        JsonObject about = user.getAsJsonObject("account").getAsJsonObject("about");
        assertEquals(AppHost.TOWN[0], about.get("city").getAsString());
        assertEquals(AppHost.TOWN[1], about.get("area").getAsString());
        assertEquals(AppHost.TOWN[2], about.get("town").getAsString());
        assertEquals(1, user.getAsJsonArray("towns").size());
        // Utility reads the stored login name and token through any context, so the finished
        // success screen is enough here.
        assertEquals("newbie", Utility.getLoginName(done));
        assertNotNull(Utility.getClientToken(done));
    }

    @Test
    public void signsOutAndSignsInAgain() throws Exception {
        // signUpAndLogin makes a verified account with password "password1" in AppHost.TOWN and
        // returns the screen its login opened.
        Activity menu = AppHost.signUpAndLogin(cloud.server(), "walker");
        assertTrue(menu instanceof MenuActivity);
        String firstToken = Utility.getClientToken(menu);
        menu.findViewById(R.id.btnLeftMenu).performClick();
        AppHost.idle();
        // clickDrawerRow idles the looper, and by then signing out has already cleared the stored
        // token.
        clickDrawerRow(menu, R.string.signOut);
        assertNull(Utility.getClientToken(menu));

        Activity login = AppHost.follow(menu);
        assertTrue(login instanceof LoginActivity);
        // The login screen comes back prefilled with the last user name, so only the password is
        // typed.
        assertEquals("walker", ((EditText) login.findViewById(R.id.edit_userName)).getText().toString());
        System.out.println("Screenshot: " + AppHost.screenshot(login, "acct_login").getAbsolutePath());
        type(login, R.id.edit_pwd, "password1");
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(awaitNext(login) instanceof MenuActivity);
        assertNotNull(Utility.getClientToken(login));
        // Signing in again must issue a fresh token, not bring back the first one.
        assertNotEquals(firstToken, Utility.getClientToken(login));
    }

    @Test
    public void unverifiedEmailGetsTheResendOffer() throws Exception {
        // The false argument makes the account unverified, unlike the true used elsewhere for
        // ready accounts.
        cloud.server().createUser("pending", "pending@mail.example", "password1", false);
        Activity login = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        // The e-mail address is used as the login id here instead of the user name.
        type(login, R.id.edit_userName, "pending@mail.example");
        type(login, R.id.edit_pwd, "password1");
        login.findViewById(R.id.btn_login).performClick();
        // The expected message is the resource formatted with the address, and awaitDialog matches
        // the full string; the positive button asks for the resend.
        AlertDialog offer = awaitDialog(login.getString(R.string.resendMessageForDialog, "pending@mail.example"));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity sent = awaitNext(login);
        assertTrue(sent instanceof SuccessfulActivity);
        assertTrue(AppHost.texts(sent).contains(sent.getString(R.string.successfulPleaseFollowMsg)));
        // The count of two includes the resend just accepted; the verify screen below must raise
        // it to three.
        assertEquals(2, mails("pending@mail.example", "email_validation"));
        sent.findViewById(R.id.successful_ok).performClick();
        assertTrue(sent.isFinishing());

        // the drawer's "verify e-mail" link opens this screen with the account's address
        Activity verify = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), VerifyEmailActivity.class)
                .putExtra("mailAddr", "pending@mail.example"));
        assertTrue(AppHost.texts(verify).contains("pending@mail.example"));
        System.out.println("Screenshot: " + AppHost.screenshot(verify, "acct_verify").getAbsolutePath());
        // The verify screen reuses the forgot-password submit button's id.
        verify.findViewById(R.id.btn_forgot_submit).performClick();
        assertTrue(awaitNext(verify) instanceof SuccessfulActivity);
        assertEquals(3, mails("pending@mail.example", "email_validation"));
    }

    @Test
    public void forgotPasswordSendsTheResetMail() throws Exception {
        cloud.server().createUser("forgetful", "forgetful@mail.example", "password1", true);
        Activity login = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        login.findViewById(R.id.btn_forgot_pwd).performClick();
        Activity forgot = AppHost.follow(login);
        assertTrue(forgot instanceof ForgotPasswordActivity);
        // Submit stays disabled until an address has been typed.
        assertFalse(forgot.findViewById(R.id.btn_forgot_submit).isEnabled());
        // The capital F is kept in the success message as typed, yet the outbox records the mail
        // under the lower-case address counted at the end.
        type(forgot, R.id.edit_mail, "Forgetful@mail.example");
        System.out.println("Screenshot: " + AppHost.screenshot(forgot, "acct_forgot").getAbsolutePath());
        forgot.findViewById(R.id.btn_forgot_submit).performClick();
        Activity sent = awaitNext(forgot);
        assertTrue(sent instanceof SuccessfulActivity);
        assertTrue(AppHost.texts(sent).contains(sent.getString(R.string.successfulEmailSentTo, "Forgetful@mail.example")));
        assertEquals(1, mails("forgetful@mail.example", "reset_password"));
    }

    @Test
    public void expiredTokenIsRenewedWhenTheAppComesBack() throws Exception {
        // the first sign-in warms the app up, so that the second one's short session outlives its own login
        AppHost.signUpAndLogin(cloud.server(), "sleeper");
        // A 5000 ms lifetime lets the token of this second login reach the state
        // Utility.checkToken flags within the 10000 ms wait.
        cloud.server().setTokenLifetime(5000);
        Activity menu = AppHost.login("sleeper", "password1");
        String oldToken = Utility.getClientToken(menu);
        AppHost.await(() -> Utility.checkToken(Utility.getExpiration(menu)), 10000);

        // the user leaves the app and comes back
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        // The calls follow the system's order for leaving and returning, with the process
        // importance switched to background between pause and stop and back to foreground before
        // restart.
        instrumentation.callActivityOnPause(menu);
        setForeground(false);
        instrumentation.callActivityOnStop(menu);
        setForeground(true);
        instrumentation.callActivityOnRestart(menu);
        instrumentation.callActivityOnStart(menu);
        instrumentation.callActivityOnResume(menu);
        // Renewal runs in the background after resume, so the test waits for the stored token to
        // change; the new expiration, parsed as epoch milliseconds, must lie in the future.
        AppHost.await(() -> !oldToken.equals(Utility.getClientToken(menu)), 10000);
        assertTrue(Long.parseLong(Utility.getExpiration(menu)) > System.currentTimeMillis());
    }

    @Test
    public void wrongInputShowsTheCodesOwnMessages() throws Exception {
        cloud.server().createUser("careful", "careful@mail.example", "password1", true);
        Activity login = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        // With both fields empty the app asks for account info; tap first closes any dialog left
        // open so the next match sees a fresh one.
        tap(login, R.id.btn_login);
        awaitDialog(login.getString(R.string.inputAccountInfo));
        type(login, R.id.edit_userName, "careful");
        // A known name with no password and then with the wrong password both give loginFailed,
        // while an unknown name gives noAccountFound.
        tap(login, R.id.btn_login);
        awaitDialog(login.getString(R.string.loginFailed));
        type(login, R.id.edit_pwd, "password2");
        tap(login, R.id.btn_login);
        awaitDialog(login.getString(R.string.loginFailed));
        type(login, R.id.edit_userName, "nobody");
        tap(login, R.id.btn_login);
        awaitDialog(login.getString(R.string.noAccountFound));
        // None of the failed attempts may start a screen or store a token.
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertNull(Utility.getClientToken(login));

        Activity forgot = AppHost.start(new Intent(login, ForgotPasswordActivity.class));
        type(forgot, R.id.edit_mail, "nobody@mail.example");
        tap(forgot, R.id.btn_forgot_submit);
        awaitDialog(forgot.getString(R.string.noAccountFound));
        assertNull(shadowOf(forgot).peekNextStartedActivity());

        Activity reg = AppHost.start(new Intent(login, RegistrationActivity.class));
        // Mail and passwords are valid first, so the user name's length is the only fault; "ab" is
        // refused, then "abc" passes and the five-character "pass1" is refused, and with valid
        // fields the missing township is reported.
        type(reg, R.id.edit_mail, "ab@mail.example");
        type(reg, R.id.edit_pwd, "password1");
        type(reg, R.id.edit_confirm_pwd, "password1");
        type(reg, R.id.edit_userName, "ab");
        tap(reg, R.id.btn_title_right);
        awaitDialog(reg.getString(R.string.notValidUsernameLength));
        type(reg, R.id.edit_userName, "abc");
        type(reg, R.id.edit_pwd, "pass1");
        type(reg, R.id.edit_confirm_pwd, "pass1");
        tap(reg, R.id.btn_title_right);
        awaitDialog(reg.getString(R.string.notValidPwLength));
        type(reg, R.id.edit_pwd, "password1");
        type(reg, R.id.edit_confirm_pwd, "password1");
        tap(reg, R.id.btn_title_right);
        awaitDialog(reg.getString(R.string.setupTownshipInfo));
        assertNull(shadowOf(reg).peekNextStartedActivity());

        // the terms link of the sign-up screen opens the browser
        TextView terms = (TextView) reg.findViewById(R.id.txt_register_remind_msg);
        // The terms text carries two clickable spans; the first must start an ACTION_VIEW intent.
        ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(terms);
        assertEquals(Intent.ACTION_VIEW, shadowOf(reg).getNextStartedActivity().getAction());
    }

    /**
     * Focus is requested before the text is set so focus-dependent listeners see the field as they
     * would for a user, and idling runs whatever the change posted.
     */
    private static void type(Activity activity, int id, String text) {
        EditText edit = (EditText) activity.findViewById(id);
        edit.requestFocus();
        edit.setText(text);
        AppHost.idle();
    }

    /** Closes the dialog a previous step left open, then clicks the view. */
    private static void tap(Activity activity, int id) {
        // The latest alert dialog may already be dismissed, so only one still showing is closed.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        if (shown != null && shown.isShowing()) {
            shown.dismiss();
        }
        activity.findViewById(id).performClick();
    }

    /** Waits for the screen that background work makes this one start, and starts it. */
    private static Activity awaitNext(Activity from) throws Exception {
        // peek leaves the intent queued, so follow can still take and start it.
        AppHost.await(() -> shadowOf(from).peekNextStartedActivity() != null, 10000);
        return AppHost.follow(from);
    }

    /** Waits for a shown alert dialog with this message. */
    private static AlertDialog awaitDialog(String message) throws InterruptedException {
        AppHost.await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a missing message into the text "null", so equals never throws.
            return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
        }, 10000);
        // After the wait the latest dialog is the matching one unless another appeared in between.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the spinner (which fetches its entries from the cloud) and selects the named entry. */
    private static void pick(Activity activity, int id, String entry) throws InterruptedException {
        Spinner spinner = (Spinner) activity.findViewById(id);
        long now = SystemClock.uptimeMillis();
        // A down and an up at (5, 5) with the same time form a tap, which opens the spinner and
        // starts its entries loading.
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        AppHost.await(() -> indexOf(spinner, entry) >= 0, 10000);
        spinner.setSelection(indexOf(spinner, entry));
        AppHost.idle();
    }

    private static int indexOf(Spinner spinner, String entry) {
        // The scan compares the entry with each adapter item by equals and returns -1 when none
        // matches, which keeps the await above polling.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (entry.equals(spinner.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    /** Clicks the drawer row showing this text, as a tap on it would. */
    private static void clickDrawerRow(Activity menu, int text) {
        ListView rows = (ListView) menu.findViewById(R.id.list_account);
        // Only rows currently laid out as children are searched; the adapter position is the first
        // visible position plus the child index.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.txt_account_list_name)).getText().toString().equals(menu.getString(text))) {
                rows.performItemClick(row, rows.getFirstVisiblePosition() + i, i);
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("no drawer row " + menu.getString(text));
    }

    /** Marks this app's process as in the foreground or not, as the system reports it. */
    private static void setForeground(boolean foreground) {
        // The shadow's process list is replaced by this single entry, and IMPORTANCE_CACHED marks
        // the app as in the background.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = RuntimeEnvironment.getApplication().getPackageName();
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(process));
    }

    /** The number of mails of this kind the cloud has sent to the address. */
    private int mails(String to, String kind) {
        // Matches on the exact, case-sensitive address and kind, counting every mail the outbox
        // holds since the test began.
        int n = 0;
        for (JsonObject mail : cloud.server().outbox()) {
            if (to.equals(mail.get("to").getAsString()) && kind.equals(mail.get("kind").getAsString())) {
                n++;
            }
        }
        return n;
    }
}
