package fr.drasatra.djanah;

import android.app.Activity;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import fr.drasatra.engine.Engine;

import org.fenvavia.imsdroid.CallHistory.database.CallHistoryRoomDatabase;
import org.fenvavia.imsdroid.CallHistory.service.CallHistoryThreadPool;
import org.fenvavia.imsdroid.Utils.RetrofitClient;
import org.fenvavia.imsdroid.Utils.RetrofitClientRestAPI;
import org.fenvavia.imsdroid.Utils.RetrofitClientRxJava;
import org.fenvavia.imsdroid.Utils.RetrofitClientRxJavaRestAPI;
import org.fenvavia.ngn.NgnEngine;
import org.greenrobot.eventbus.EventBus;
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
        // Retrofit answers on the main thread, as the app expects, only on Android ("Dalvik").
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(TestHost.class.getClassLoader(), "retrofit2.Platform"), "get");
        System.setProperty("java.vm.name", vm);
        for (Class<?> c : new Class<?>[]{RetrofitClient.class, RetrofitClientRxJava.class, RetrofitClientRestAPI.class, RetrofitClientRxJavaRestAPI.class}) {
            ReflectionHelpers.setStaticField(c, "retrofit", null);
        }
        ReflectionHelpers.setStaticField(CallHistoryRoomDatabase.class, "INSTANCE", null);
        CallHistoryThreadPool.getInstance().stop();
        ReflectionHelpers.setStaticField(CallHistoryThreadPool.class, "instance", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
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
