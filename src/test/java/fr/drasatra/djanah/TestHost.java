package fr.drasatra.djanah;

import android.app.Activity;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import fr.drasatra.engine.Engine;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.impl.NgnSipService;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as Android would, under Robolectric.
 */
public final class TestHost {

    private TestHost() {
    }

    /**
     * Robolectric gives Main's LocalActivityManager no system context for the SDK-sandbox check of
     * Android 15, so that check is turned off, as on devices without the SDK runtime. The engine of
     * an earlier test is dropped: each test starts a new process.
     */
    public static void prepare() {
        FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
        flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
        final NgnEngine previous = NgnEngine.getInstance();
        if (previous != null) {
            // The previous test's SIP stack and calls end before anyone of this test listens.
            ((NgnSipService) previous.getSipService()).deleteAllObservers();
            previous.getSipService().stopStack();
            ShadowLooper.idleMainLooper();
        }
        ReflectionHelpers.setStaticField(NgnEngine.class, "sInstance", null);
    }

    public static Main startMain() {
        prepare();
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    /**
     * The screen Main hosts now.
     */
    public static Activity currentScreen() {
        return (Activity) Engine.getInstance().getScreenService().getCurrentScreen();
    }
}
