/*
 * Robolectric tests of the dialer tab: keypad entry and calling, the skill switch, the
 * registration banner, the runtime permission request, the background-restriction warning, the
 * emergency location, and the skill switch after a stop. Tests that need servers sign alice in
 * through signedIn, which starts StandIn; the others only start the main activity through
 * openDialer or TestHost. stopStandIns stops StandIn only when its relay is set, then clears it.
 * reopenDialer shows the messaging tab and then the dialer, so the dialer's checks on display run
 * a second time.
 */
package org.fenvavia.imsdroid.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import fr.drasatra.canvrs.R;
import fr.drasatra.djanah.Main;
import fr.drasatra.djanah.TestHost;
import fr.drasatra.engine.Engine;

import java.util.Arrays;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import org.fenvavia.imsdroid.Fragments.HeadlessRuntimePermissionFragment;
import org.fenvavia.imsdroid.Utils.EventBusEvents.UserSkillReceivedEvent;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.impl.NgnConfigurationService;
import org.fenvavia.ngn.services.impl.NgnLocationService;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreenTabDialerTest {

    private static Activity openDialer() {
        TestHost.startMain();
        Engine.getInstance().getScreenService().show(ScreenTabDialer.class);
        // Draining the looper lets work posted by show run before the current screen is returned.
        ShadowLooper.idleMainLooper();
        return TestHost.currentScreen();
    }

    /** alice signed in through the login screen, on the stand-ins; stopped after the test. */
    private static Activity signedIn() throws Exception {
        StandIn.start();
        StandIn.signIn("alice", "alice-pass", false);
        TestHost.await(() -> TestHost.currentScreen() instanceof ScreenTabDialer);
        return TestHost.currentScreen();
    }

    @After
    public void stopStandIns() {
        // relay is non-null only after StandIn.start; setting it back to null stops a later test
        // that never started StandIn from stopping it again.
        if (StandIn.relay != null) {
            StandIn.stop();
            StandIn.relay = null;
        }
    }

    @Test
    public void keysBuildTheNumberAndTheCallButtonCallsIt() throws Exception {
        Activity dialer = signedIn();
        // The long press on 0 enters "+", then 3, 3, 9, delete, 1 give "+3", "+33", "+339", "+33",
        // "+331".
        dialer.findViewById(R.id.keypad_btn_0).performLongClick();
        for (int key : new int[]{R.id.keypad_btn_3, R.id.keypad_btn_3, R.id.keypad_btn_9, R.id.dialer_input_del_btn, R.id.keypad_btn_1}) {
            dialer.findViewById(key).performClick();
        }
        assertEquals("+331", ((EditText) dialer.findViewById(R.id.dialer_input)).getText().toString());
        dialer.findViewById(R.id.body_call_btn).performClick();
        // The space after the number in "INVITE +331 " rules out a longer number that begins with
        // +331.
        TestHost.await(() -> TestHost.currentScreen() instanceof ScreenAV && StandIn.sip.events().toString().contains("INVITE +331 "));
    }

    @Test
    public void switchingTheSkillStoresItOnTheServer() throws Exception {
        Activity dialer = signedIn();
        // With the mode stored as "ASL_VCO", the switch click must leave alice's competence on the
        // relay as "LSQ_VCO".
        Engine.getInstance().getConfigurationService().putString("IVES_DJANAH_COMMUNICATION_MODE.", "ASL_VCO", true);
        dialer.findViewById(R.id.switch_skill).performClick();
        TestHost.await(() -> "LSQ_VCO".equals(StandIn.relay.state("alice").competence));
    }

    @Test
    public void bannerFollowsRegistration() {
        Activity dialer = openDialer();
        TextView banner = dialer.findViewById(R.id.dialer_textview_status);
        // With no registration, the banner shows communication_service_unavailable.
        assertEquals(dialer.getString(R.string.communication_service_unavailable), banner.getText().toString());
        // A registration-changed broadcast carrying REGISTRATION_OK with code 200 must turn the
        // banner to sip_register and enable the call button; setPackage keeps the broadcast inside
        // the app, and draining the looper delivers it.
        dialer.sendBroadcast(new Intent("org.fenvavia.ngn.events.ACTION_REGISTRATION_CHANGED").setPackage(dialer.getPackageName())
                .putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnRegistrationEventArgs(0, NgnRegistrationEventTypes.REGISTRATION_OK, (short) 200, "OK")));
        ShadowLooper.idleMainLooper();
        assertEquals(dialer.getString(R.string.sip_register), banner.getText().toString());
        assertTrue(dialer.findViewById(R.id.body_call_btn).isEnabled());
    }

    @Test
    public void permissionRequestNamesThePermissionsTheFragmentAsks() {
        openDialer();
        // The main activity's last permission request must use the fragment's request code and
        // list exactly these permissions, in this order.
        ShadowActivity.PermissionsRequest request = shadowOf((Main) Engine.getInstance().getMainActivity()).getLastRequestedPermission();
        assertEquals(HeadlessRuntimePermissionFragment.PERMISSION_MULTIPLE, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT), Arrays.asList(request.requestedPermissions));
    }

    private static void reopenDialer() {
        Engine.getInstance().getScreenService().show(ScreenTabMessaging.class);
        Engine.getInstance().getScreenService().show(ScreenTabDialer.class);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void backgroundRestrictionWarningShowsOnceAndOpensAppSettings() {
        AppCompatActivity dialer = (AppCompatActivity) openDialer();
        // The restriction is set after the first show, so reopenDialer is needed for the dialer to
        // see it and add the warning fragment under this tag.
        shadowOf((ActivityManager) dialer.getSystemService(Context.ACTIVITY_SERVICE)).setBackgroundRestricted(true);
        reopenDialer();
        DialogFragment warning = (DialogFragment) dialer.getSupportFragmentManager().findFragmentByTag("backgroundRestrictedFragement");
        ((AlertDialog) warning.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // At most one earlier intent is skipped; a second unrelated intent would fail the next
        // assertion.
        if (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction())) { // the permission request came first
            settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:fr.drasatra.canvrs", settings.getDataString());

        // On a second show the dialer must not add the warning again.
        reopenDialer();
        assertEquals(null, dialer.getSupportFragmentManager().findFragmentByTag("backgroundRestrictedFragement"));
    }

    @Test
    public void emergencyLocationIsStored() {
        TestHost.startMain();
        INgnConfigurationService config = Engine.getInstance().getConfigurationService();
        // An emergency number, the coarse location permission and an enabled network provider are
        // the conditions under which this test expects the dialer to ask for location updates.
        config.putString("IVES_EMERGENCY_NUM.", "112", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Engine.getInstance().getScreenService().show(ScreenTabDialer.class);
        TestHost.startServices(); // the availability check, whose answer asks for the updates
        ShadowLooper.idleMainLooper();
        // Called again after the drain, so that the work the drain queued also runs.
        TestHost.startServices();
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        // A simulated network fix at 48.85, 2.35; after the drain both values must be stored as
        // doubles within 1e-9.
        shadowOf(locationManager).simulateLocation(location);
        ShadowLooper.idleMainLooper();
        assertEquals(48.85, ((NgnConfigurationService) config).getDouble("IVES_LOCATION_LATITUDE.", 0), 1e-9);
        assertEquals(2.35, ((NgnConfigurationService) config).getDouble("IVES_LOCATION_LONGITUDE.", 0), 1e-9);

        // Shown again, the dialer asks for the updates again; once the service stops, none is left.
        reopenDialer();
        TestHost.startServices();
        ShadowLooper.idleMainLooper();
        TestHost.startServices();
        // Stopping NgnLocationService must remove every update listener, including the one the
        // second show added; the last startServices lets the stop run.
        RuntimeEnvironment.getApplication().stopService(new Intent(RuntimeEnvironment.getApplication(), NgnLocationService.class));
        TestHost.startServices();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void locationScreenIsAskedOnceWithoutPermission() {
        Main main = TestHost.startMain();
        Engine.getInstance().getConfigurationService().putString("IVES_EMERGENCY_NUM.", "112", true);
        Engine.getInstance().getScreenService().show(ScreenTabDialer.class);
        // Requests for a result are removed in order, and those that are not for ScreenLocation
        // are skipped.
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        while (!asked.getComponent().getClassName().equals(ScreenLocation.class.getName())) {
            asked = shadowOf(main).getNextStartedActivityForResult().intent;
        }
        // ActivityGroup hands the result to the child that asked (Robolectric's receiveResult stops at Main)
        ((ScreenTabDialer) TestHost.currentScreen()).onActivityResult(555, Activity.RESULT_CANCELED, null);
        // After a cancelled result with request code 555 reaches the dialer, reopening it must not
        // queue another ScreenLocation request.
        reopenDialer();
        // Drains every remaining request for a result; intents without a component pass the check.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            assertFalse(next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(ScreenLocation.class.getName()));
        }
    }

    @Test
    public void skillSwitchFollowsTheServerAfterTheAppWasStopped() {
        Activity dialer = openDialer();
        Main main = (Main) Engine.getInstance().getMainActivity();
        // Pausing, stopping and resuming the child activities through LocalActivityManager takes
        // the dialer through a stop; the skill event posted afterward must still reach it and
        // check the switch for "LSQ".
        main.getLocalActivityManager().dispatchPause(false);
        main.getLocalActivityManager().dispatchStop();
        main.getLocalActivityManager().dispatchResume();
        EventBus.getDefault().post(new UserSkillReceivedEvent("LSQ"));
        ShadowLooper.idleMainLooper();
        assertTrue(((Switch) dialer.findViewById(R.id.switch_skill)).isChecked());
    }
}
