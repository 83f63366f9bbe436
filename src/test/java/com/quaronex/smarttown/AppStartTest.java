/*
 * Robolectric tests of the app's first screens on a 360 by 640 dp screen. They check that the
 * application object is GlobalValue, that the launcher is WelcomeActivity and that it leads on to
 * TourGuideActivity, and that the tour's last page starts the sign-in, sign-up and shop screens.
 * AppHost drives the activities, and the TestCloud rule supplies the cloud side.
 */
package com.quaronex.smarttown;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.quaronex.smarttown.viewactivity.registration.LoginActivity;
import com.quaronex.smarttown.viewactivity.registration.RegistrationActivity;
import com.quaronex.smarttown.viewactivity.registration.TourGuideActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start, as its host runs it: GlobalValue, then the launcher, then the tour. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStartTest {
    /**
     * JUnit 4 builds a new test object for each test method, so each test gets its own TestCloud.
     */
    @Rule
    public TestCloud cloud = new TestCloud();

    @Test
    public void startsThroughWelcomeToTheTour() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GlobalValue);
        Activity welcome = AppHost.launch();
        assertTrue(welcome instanceof WelcomeActivity);
        // Nothing is clicked on the welcome screen, so reaching the tour means the welcome screen
        // started it without any input.
        Activity tour = AppHost.follow(welcome);
        assertTrue(tour instanceof TourGuideActivity);

        System.out.println("Screenshot: " + AppHost.screenshot(tour, "start").getAbsolutePath());
        System.out.println("Texts on " + tour.getClass().getSimpleName() + ": " + AppHost.texts(tour));
    }

    @Test
    public void tourLastPageOpensSignInCreateAccountAndShop() throws Exception {
        Activity tour = AppHost.follow(AppHost.launch());
        ((ViewPager) tour.findViewById(R.id.viewPager)).setCurrentItem(3);
        AppHost.idle();

        tour.findViewById(R.id.btn_signIn).performClick();
        // getNextStartedActivity removes the intent it returns, so each click's check sees only
        // the intent that click started.
        assertEquals(LoginActivity.class.getName(), shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
        tour.findViewById(R.id.btn_createNewAccount).performClick();
        assertEquals(RegistrationActivity.class.getName(), shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
        tour.findViewById(R.id.btn_buySpott).performClick();
        // The shop button is expected to start a view intent for an http address rather than a
        // screen of the app.
        Intent shop = shadowOf(tour).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("http", shop.getData().getScheme());
    }
}
