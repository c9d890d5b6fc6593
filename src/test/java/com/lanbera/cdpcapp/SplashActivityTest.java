/*
 * Launches SplashActivity and checks the one activity it routes to. It expects GetStartedActivity
 * when connected but not enrolled, LauncherActivity when the cached device status is ENROLLED, and
 * nothing but a toast when Start.connectWifi was never called.
 */
package com.lanbera.cdpcapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lanbera.cdpcapp.activities.GetStartedActivity;
import com.lanbera.cdpcapp.activities.LauncherActivity;
import com.lanbera.cdpcapp.activities.SplashActivity;
import com.lanbera.cdpcapp.core.Cache;
import com.lanbera.cdpcapp.core.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Job 1: the splash routes by network and enrollment. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The one activity a launch starts (null for none); a second start fails the test. */
    private Intent routeAfterSplash() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Advances the main looper clock by one second, so routing posted with a delay of up to
        // that long runs; a longer delay would leave the route null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent route = shadowOf(app).getNextStartedActivity();
        assertNull(shadowOf(app).getNextStartedActivity());
        return route;
    }

    @Test
    public void notEnrolledDeviceGoesToGetStarted() {
        Start.connectWifi(app);
        assertEquals(GetStartedActivity.class.getName(), routeAfterSplash().getComponent().getClassName());
    }

    @Test
    public void enrolledTvGoesToTheLauncher() {
        Start.connectWifi(app);
        // Written before the activity is built, so the status is already in the cache when the
        // splash decides.
        Cache.saveRunValue(app, Constants.DEVICE_STATUS, "ENROLLED");
        assertEquals(LauncherActivity.class.getName(), routeAfterSplash().getComponent().getClassName());
    }

    @Test
    public void offlineDeviceStaysWithAToast() {
        assertNull(routeAfterSplash());
        assertEquals("Please Connect to the Internet", ShadowToast.getTextOfLatestToast());
    }
}
