package fr.drasatra.djanah;

import static org.junit.Assert.assertTrue;

import org.fenvavia.imsdroid.Screens.ScreenLogin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test
    public void startShowsLogin() {
        TestHost.startMain();
        assertTrue(TestHost.currentScreen() instanceof ScreenLogin);
    }
}
