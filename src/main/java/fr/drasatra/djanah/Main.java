package fr.drasatra.djanah;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import fr.drasatra.engine.Engine;
import fr.drasatra.screen.IBaseScreen;
import fr.drasatra.screen.IScreenService;
import fr.drasatra.services.NativeService;

import org.fenvavia.imsdroid.Utils.ExternalActions;

/**
 * The launcher activity. It hosts every screen of the application in its main layout (see
 * ScreenService.show), keeps the native service running and shows the screen that matches the
 * current state.
 */
public class Main extends ActivityGroup {
    private static final String TAG = Main.class.getCanonicalName();

    private boolean mIsExit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.main);

        final Engine engine = Engine.getInstance();
        engine.setMainActivity(this);
        startService(new Intent(this, NativeService.class));

        if (!handleIntent(getIntent())) {
            engine.getScreenService().return2screen();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!handleIntent(intent)) {
            Engine.getInstance().getScreenService().return2screen();
        }
    }

    /**
     * An external command (a djanah:// link) fills the external-command service and shows the
     * login screen, which carries it out; true when it did. Showing the screen a second time while
     * Main is created would stop it, and the process would seem to go to the background.
     */
    private boolean handleIntent(Intent intent) {
        return intent != null && intent.getData() != null && new ExternalActions(this).AnalyseIntent(intent);
    }

    /**
     * Back goes to the hosted screen, which steps back through the screen service.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            final IBaseScreen screen = Engine.getInstance().getScreenService().getCurrentScreen();
            if (screen != null) {
                return screen.back();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Leaves the application: the registration ends, the services and the engine stop.
     */
    public void _exit() {
        Log.d(TAG, "_exit");
        mIsExit = true;
        final Engine engine = Engine.getInstance();
        engine.getExtCmdService().resetExtCmdFields(true);
        if (engine.getSipService().isRegistered()) {
            engine.getSipService().unRegister();
        }
        engine.stopServices();
        stopService(new Intent(this, NativeService.class));
        engine.stop();
        finish();
    }

    public void closeApp() {
        Log.d(TAG, "closeApp");
        mIsExit = true;
        finish();
    }

    public boolean appIsExit() {
        return mIsExit;
    }

    @Override
    protected void onDestroy() {
        final Engine engine = Engine.getInstance();
        if (engine.getMainActivity() == this) {
            engine.setMainActivity(null);
        }
        super.onDestroy();
    }
}
