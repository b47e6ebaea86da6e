/*
 * Tests ScreenService both on a running app and on its own. With Main started, the service's back
 * history and the orientation locked for the screen size are checked; without Main, URL history
 * trimming and the extras passed to bringToFront are checked. The sw600dp qualifier makes
 * Robolectric report a tablet-sized screen.
 */
package fr.drasatra.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;

import fr.drasatra.djanah.TestHost;
import fr.drasatra.engine.Engine;

import org.fenvavia.imsdroid.Screens.ScreenLogin;
import org.fenvavia.imsdroid.Screens.ScreenLostPassword;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ScreenServiceTest {

    @Test
    public void historyKeepsTheLastFourScreensThenFallsBackToTheStateScreen() {
        TestHost.startMain();
        IScreenService screens = Engine.getInstance().getScreenService();
        // Five screens of the same class, each shown under its own id, so that back steps can be
        // told apart.
        for (String id : new String[]{"s1", "s2", "s3", "s4", "s5"}) {
            screens.show(ScreenLostPassword.class, id);
        }
        // From s5, three back steps give s4, s3 and s2; s1 is not reached, as only the last four
        // screens are kept.
        for (String id : new String[]{"s4", "s3", "s2"}) {
            assertTrue(screens.back());
            assertEquals(screens.getScreen(id), screens.getCurrentScreen());
        }
        // With the history used up, back still returns true and falls back to the login screen.
        assertTrue(screens.back());
        assertTrue(screens.getCurrentScreen() instanceof ScreenLogin);
    }

    @Test
    public void webBackWithOneUrlLeftReturnsIt() {
        IScreenService screens = new ScreenService();
        screens.setWebViewLastUrl("https://portal.example/a.php");
        screens.setWebViewLastUrl("https://portal.example/b.php?x=1");
        // After clearUrlHistory, getWebViewLastUrl(true) returns the last URL set, b.php, with its
        // query string removed.
        screens.clearUrlHistory();
        assertEquals("https://portal.example/b.php", screens.getWebViewLastUrl(true));
    }

    @Test
    public void bringToFrontPassesItsExtras() {
        // The array is read as key, value pairs that become extras of the started activity.
        new ScreenService().bringToFront(new String[]{"key", "value"});
        assertEquals("value", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("key"));
    }

    @Test
    public void phoneLocksPortrait() {
        TestHost.startMain();
        // Under the default qualifiers the device is a phone, so the screen is locked to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, TestHost.currentScreen().getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletLocksLandscape() {
        TestHost.startMain();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, TestHost.currentScreen().getRequestedOrientation());
    }
}
