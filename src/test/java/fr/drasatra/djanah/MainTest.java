/*
 * Runs Main under Robolectric through TestHost, which builds the activity, runs the services the
 * app asked for and waits until the engine reports it has started. Each test then checks one
 * outcome of launch or of a user or lifecycle event: the first screen, the foreground notification
 * of NativeService, the receiver count after that service starts again, the back key, and going to
 * the background. Static state such as the engine singleton and the navigate flag is reset between
 * tests by TestHost.NewProcess, so no test depends on another.
 */
package fr.drasatra.djanah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

import fr.drasatra.engine.Engine;
import fr.drasatra.services.NativeService;

import org.fenvavia.imsdroid.Screens.ScreenLogin;
import org.fenvavia.imsdroid.Screens.ScreenLostPassword;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test
    public void startShowsLogin() {
        TestHost.startMain();
        assertTrue(TestHost.currentScreen() instanceof ScreenLogin);
    }

    @Test
    public void startRunsNativeServiceInForeground() {
        TestHost.startMain();
        NativeService service = TestHost.service(NativeService.class);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The id and the ongoing flag are the values the shadow recorded from the service's last
        // startForeground call.
        assertEquals(19833894, shadowOf(service).getLastForegroundNotificationId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The channel is looked up by the notification's channel id, so this fails with a null
        // channel unless the service created the channel before posting.
        assertEquals(service.getString(R.string.notification_channel_name), service.getSystemService(NotificationManager.class)
                .getNotificationChannel(notification.getChannelId()).getName());
    }

    @Test
    public void nativeServiceStartedAgainAfterTheEngineStoppedKeepsOneReceiver() {
        TestHost.startMain();
        // Once the engine stops, any service stop it asked for is handled in startServices, which
        // destroys that controller; the new start then either creates a fresh service or sends a
        // second start command to the one still held.
        Engine.getInstance().stop();
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), NativeService.class));
        TestHost.startServices();
        // The prefix match also counts nested and anonymous receiver classes of NativeService, so
        // a count of 1 shows that the second start left no extra receiver registered.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver.getClass().getName().startsWith(NativeService.class.getName())).count());
    }

    @Test
    public void backKeyShowsThePreviousScreen() {
        Main main = TestHost.startMain();
        Engine.getInstance().getScreenService().show(ScreenLostPassword.class);
        // Login was the screen before ScreenLostPassword, so one back step must return to it.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(TestHost.currentScreen() instanceof ScreenLogin);
    }

    @Test
    public void backOnLoginHomeAsksToExitAndYesCloses() {
        Main main = TestHost.startMain();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key on the login home shows an exit dialog instead of leaving at once; the
        // positive button confirms the exit.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Finishing, stopping the engine and stopping the service run as posted work, so the main
        // looper is drained before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertFalse(Engine.getInstance().isStarted());
        assertTrue(stopped(NativeService.class));
    }

    @Test
    public void backgroundWithoutCallClosesApp() {
        Main main = TestHost.startMain();
        // moveToBackground pauses and stops Main, runs the looper past the process lifecycle's
        // delay, then handles the service stops and starts that this caused.
        TestHost.moveToBackground();
        assertTrue(main.appIsExit());
        assertTrue(main.isFinishing());
        assertFalse(Engine.getInstance().isStarted());
    }

    @Test
    public void backgroundWhileNavigatingKeepsApp() {
        Main main = TestHost.startMain();
        // With the navigate flag set, going to the background is treated as leaving for another
        // app, so Main and the engine stay up.
        djanah.setNavigateIntent(true);
        TestHost.moveToBackground();
        assertFalse(main.isFinishing());
        assertTrue(Engine.getInstance().isStarted());
    }

    /**
     * Drains the queue of stopped services and returns true at the first intent for this class;
     * entries read along the way are consumed, so a second call returns false unless the service
     * was stopped again.
     */
    private static boolean stopped(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return true;
            }
        }
        return false;
    }
}
