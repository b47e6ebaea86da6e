package fr.drasatra.djanah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.google.firebase.FirebaseApp;

import fr.drasatra.engine.Engine;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.fenvavia.imsdroid.CallHistory.database.CallHistoryRoomDatabase;
import org.fenvavia.imsdroid.CallHistory.service.CallHistoryThreadPool;
import org.fenvavia.imsdroid.Utils.RetrofitClient;
import org.fenvavia.imsdroid.Utils.RetrofitClientRestAPI;
import org.fenvavia.imsdroid.Utils.RetrofitClientRxJava;
import org.fenvavia.imsdroid.Utils.RetrofitClientRxJavaRestAPI;
import org.fenvavia.imsdroid.Utils.VolleySingleton;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.utils.BluetoothAudio;
import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as Android would, under Robolectric.
 */
public final class TestHost {
    /**
     * The running Main, set by startMain.
     */
    public static ActivityController<Main> main;
    private static final Map<Class<?>, ServiceController<? extends Service>> sServices = new HashMap<>();
    private static boolean sProvidersInstalled;

    private TestHost() {
    }

    /**
     * Robolectric gives Main's LocalActivityManager no system context for the SDK-sandbox check of
     * Android 15, so that check is turned off, as on devices without the SDK runtime. The
     * manifest's content providers are installed, as Android does at process start.
     */
    public static void prepare() {
        FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
        flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
        retrofitOnAndroid();
        if (sProvidersInstalled) {
            return;
        }
        sProvidersInstalled = true;
        FirebaseApp.clearInstancesForTest();
        Application app = RuntimeEnvironment.getApplication();
        try {
            for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PROVIDERS).providers) {
                Robolectric.setupContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class), info.authority);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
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

    /**
     * Launches Main, runs the services it starts and waits until they have started the engine.
     */
    public static Main startMain() {
        return startMain(null);
    }

    /**
     * Launches Main with this intent, e.g. a djanah:// link, as startMain() does.
     */
    public static Main startMain(Intent intent) {
        prepare();
        main = Robolectric.buildActivity(Main.class, intent).setup();
        startServices();
        await(() -> Engine.getInstance().isStarted());
        return main.get();
    }

    /**
     * The app is started again in a new process: Main and the services are closed, then the
     * engine and the cached preferences are dropped, so settings are read back from their file.
     */
    public static Main restart() {
        main.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (ServiceController<? extends Service> service : sServices.values()) {
            service.destroy();
        }
        sServices.clear();
        ReflectionHelpers.setStaticField(NgnEngine.class, "sInstance", null);
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(TestHost.class.getClassLoader(),
                "android.app.ContextImpl"), "sSharedPrefsCache", null);
        return startMain();
    }

    /**
     * Runs each service stop and start the app asked for: a new service is created first, a running
     * one gets the new start.
     */
    public static void startServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = sServices.remove(forName(intent));
            if (service != null) {
                service.destroy();
            }
        }
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> cls = forName(intent);
            ServiceController<? extends Service> service = sServices.get(cls);
            if (service == null) {
                service = Robolectric.buildService(cls, intent).create();
                sServices.put(cls, service);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    private static Class<? extends Service> forName(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        return (T) sServices.get(cls).get();
    }

    /**
     * Main goes to the background; the process lifecycle reports it after its delay.
     */
    public static void moveToBackground() {
        main.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        startServices();
    }

    /**
     * The screen Main hosts now.
     */
    public static Activity currentScreen() {
        return (Activity) Engine.getInstance().getScreenService().getCurrentScreen();
    }

    /**
     * Runs the main looper, letting other threads work, until the condition holds; fails after 10 s.
     */
    public static void await(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Before each test's application is created, the previous test's process ends: its engine
     * stops and its static state is dropped (registered in src/test/resources/META-INF/services).
     */
    public static final class NewProcess implements TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            sProvidersInstalled = false;
            sServices.clear();
            if (NgnEngine.getInstance() != null) {
                NgnEngine.getInstance().stop();
            }
            ReflectionHelpers.setStaticField(NgnEngine.class, "sInstance", null);
            ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
            ReflectionHelpers.setStaticField(VolleySingleton.class, "sInstance", null);
            for (Class<?> c : new Class<?>[]{RetrofitClient.class, RetrofitClientRxJava.class, RetrofitClientRestAPI.class, RetrofitClientRxJavaRestAPI.class}) {
                ReflectionHelpers.setStaticField(c, "retrofit", null);
            }
            ReflectionHelpers.setStaticField(CallHistoryRoomDatabase.class, "INSTANCE", null);
            CallHistoryThreadPool.getInstance().stop();
            ReflectionHelpers.setStaticField(CallHistoryThreadPool.class, "instance", null);
            ReflectionHelpers.setStaticField(BluetoothAudio.class, "bluetoothAudio", null);
            ReflectionHelpers.setStaticField(djanah.class, "navigateIntent", false);
            ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
            ReflectionHelpers.setField(owner, "mRegistry", new LifecycleRegistry(owner));
            ReflectionHelpers.setField(owner, "mStartedCounter", 0);
            ReflectionHelpers.setField(owner, "mResumedCounter", 0);
            ReflectionHelpers.setField(owner, "mPauseSent", true);
            ReflectionHelpers.setField(owner, "mStopSent", true);
        }
    }
}
