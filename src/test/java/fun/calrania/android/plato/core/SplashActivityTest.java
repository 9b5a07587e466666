/*
 * Checks the splash screen on its own: it locks the window to the screen's orientation and hides
 * the system bars, it opens the main screen exactly when 1000 ms of main-looper time have passed,
 * and it opens nothing if it is left early or brought to the front.
 */
package fun.calrania.android.plato.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Built per test, so the flag added in the last test changes only that test's intent.
     */
    private final Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(Host.PACKAGE);

    @Test
    public void splashLocksTheOrientationAndOpensTheMainScreenAfterOneSecond() {
        // Only create() runs here, so the delay starts in onCreate.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).create().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, splash.getRequestedOrientation());
        int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // Masked so that other visibility flags set on the window don't fail the test.
        assertEquals(immersive, splash.getWindow().getDecorView().getSystemUiVisibility() & immersive);
        // Back during the delay must neither finish the splash nor cancel the handover.
        splash.onBackPressed();
        Host.idle(999);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
        // 999 ms then 1 ms pins the handover to exactly 1000 ms.
        Host.idle(1);
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    @Config(qualifiers = "land")
    public void splashOnALandscapeScreenLocksLandscape() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, Host.start(launcher).get().getRequestedOrientation());
    }

    @Test
    public void splashLeftBeforeItsDelayOpensNothing() {
        ActivityController<Activity> splash = Host.start(launcher);
        // Leaving the splash before the delay must cancel the pending start and finish it.
        splash.pause().stop();
        Host.idle(1000);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void splashBroughtToFrontClosesAtOnce() {
        // With the brought-to-front flag the splash must finish in setup and open nothing later.
        Activity splash = Host.start(launcher.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)).get();
        assertTrue(splash.isFinishing());
        Host.idle(1000);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
