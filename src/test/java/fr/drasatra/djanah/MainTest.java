package fr.drasatra.djanah;

import static org.junit.Assert.assertTrue;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import fr.drasatra.engine.Engine;

import org.fenvavia.imsdroid.Screens.ScreenLogin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test
    public void startShowsLogin() {
        FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
        flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
        Robolectric.buildActivity(Main.class).setup();
        assertTrue(Engine.getInstance().getScreenService().getCurrentScreen() instanceof ScreenLogin);
    }
}
