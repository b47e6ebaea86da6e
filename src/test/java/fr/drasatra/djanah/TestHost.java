package fr.drasatra.djanah;

import android.app.Activity;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import fr.drasatra.engine.Engine;

import org.fenvavia.imsdroid.Utils.RetrofitClient;
import org.fenvavia.imsdroid.Utils.VolleySingleton;
import org.fenvavia.ngn.NgnEngine;
import org.robolectric.Robolectric;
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
        ReflectionHelpers.setStaticField(NgnEngine.class, "sInstance", null);
        ReflectionHelpers.setStaticField(VolleySingleton.class, "sInstance", null);
        ReflectionHelpers.setStaticField(RetrofitClient.class, "retrofit", null);
        retrofitOnAndroid();
    }

    /**
     * Retrofit picks its platform once, from java.vm.name: as on a device, its callbacks then run
     * on the main looper.
     */
    private static void retrofitOnAndroid() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, TestHost.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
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
