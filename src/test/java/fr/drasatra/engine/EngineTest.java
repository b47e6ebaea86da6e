/*
 * Checks engine behaviour once Main has been started through TestHost: settings that persist
 * across a simulated process restart, commit semantics of the configuration service, the URLs of
 * the pre-production mode, network loss and return broadcasts, and audio routing during a call.
 * Calls are driven by sending invite-event broadcasts and then draining the main looper, so
 * receivers registered by the engine run before each check. Bluetooth and audio devices are set up
 * on Robolectric shadows before Main starts, so the engine sees them from the beginning.
 */
package fr.drasatra.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Looper;

import fr.drasatra.djanah.TestHost;
import fr.drasatra.screen.ScreenService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventTypes;
import org.fenvavia.ngn.events.NgnNetworkEventArgs;
import org.fenvavia.ngn.events.NgnNetworkEventTypes;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * JUnit creates a new test instance for each test, so this is the application of the current
     * test's environment.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void settingIsReadBackAfterRestart() {
        TestHost.startMain();
        // Written with commit set to true; restart drops the engine and the shared-preferences
        // cache, so the value can only come back from the file.
        Engine.getInstance().getConfigurationService().putString("IVES_FCM_TOKEN", "token-1", true);
        TestHost.restart();
        assertEquals("token-1", Engine.getInstance().getConfigurationService().getString("IVES_FCM_TOKEN", ""));
    }

    @Test
    public void putWithoutCommitWaitsForCommit() {
        TestHost.startMain();
        INgnConfigurationService config = Engine.getInstance().getConfigurationService();
        // Without commit the new value is not visible yet, and the getter returns its default;
        // once commit returns true, the value can be read.
        config.putBoolean("PROVISIONING_REMEMBER.", true);
        assertFalse(config.getBoolean("PROVISIONING_REMEMBER.", false));
        assertTrue(config.commit());
        assertTrue(config.getBoolean("PROVISIONING_REMEMBER.", false));
    }

    @Test
    public void preProductionModeUsesItsProvisioningAndPortal() {
        // Set before both calls so that each of them works in pre-production mode; no engine is
        // started for this test.
        EngineModule.defaultRunMode = "PRE_PROD";
        assertEquals("https://ws2.service.example:444/provisioning/", Engine.getProvisioningDomain());
        // Only the start is compared, as the home URL carries further query parameters after the
        // theme.
        assertTrue(new ScreenService().getWebViewHome().startsWith("https://staging-server.example/home.php?theme=canvrs&"));
    }

    @Test
    public void networkLossAndReturnAreBroadcast() {
        TestHost.startMain();
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager connectivity = shadowOf(manager);
        // The current network and its info are saved so that the connection can be given back
        // after the loss.
        Network network = manager.getActiveNetwork();
        NetworkInfo connected = manager.getActiveNetworkInfo();

        // A disconnected Wi-Fi info is made active before onLost reaches each registered callback,
        // so a connectivity check at that point finds no connection.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            callback.onLost(network);
        }
        assertFalse(Engine.getInstance().getNetworkService().IsConnected());
        connectivity.setActiveNetworkInfo(connected);
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        assertTrue(Engine.getInstance().getNetworkService().IsConnected());

        // Broadcasts are recorded in the order they were sent; keeping only network events, the
        // test expects exactly one disconnect followed by one connect, with no repeated events.
        List<NgnNetworkEventTypes> events = new ArrayList<>();
        for (Intent intent : shadowOf((Application) app).getBroadcastIntents()) {
            if (NgnNetworkEventArgs.ACTION_NETWORK_EVENT.equals(intent.getAction())) {
                events.add(((NgnNetworkEventArgs) intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED)).getEventType());
            }
        }
        assertEquals(List.of(NgnNetworkEventTypes.NETWORK_DISCONNECTED, NgnNetworkEventTypes.NETWORK_CONNECTED), events);
    }

    @Test
    public void outgoingCallRingsBackOnTheConnectedHeadset() {
        // The headset, its connected device and the SCO communication device all exist before
        // startMain, so the engine finds them when it starts.
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        AudioManager audio = app.getSystemService(AudioManager.class);
        AudioDeviceInfo sco = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build();
        shadowOf(audio).setAvailableCommunicationDevices(Collections.singletonList(sco));
        TestHost.startMain();

        invite(NgnInviteEventTypes.INPROGRESS);
        // The first tone played for the call in progress must be the ringback tone.
        assertEquals(ToneGenerator.TONE_SUP_RINGTONE, ShadowToneGenerator.getPlayedTones().get(0).type());
        // While the call is in progress, audio is routed to the Bluetooth SCO device; when the
        // call ends, the communication device is cleared.
        assertEquals(sco, audio.getCommunicationDevice());

        invite(NgnInviteEventTypes.TERMINATED);
        assertNull(audio.getCommunicationDevice());
    }

    @Test
    public void aHeadsetReconnectedInACallRoutesNothingOnceTheCallEnds() {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        TestHost.startMain();
        invite(NgnInviteEventTypes.INPROGRESS);
        // Connect, disconnect, connect during the call, each as a headset state broadcast for the
        // same remote address.
        for (int state : new int[]{BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_DISCONNECTED, BluetoothProfile.STATE_CONNECTED}) {
            app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, state)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:55")));
        }
        invite(NgnInviteEventTypes.TERMINATED);
        AudioManager audio = app.getSystemService(AudioManager.class);
        // An SCO output device appears only after the call has ended; draining the looper runs any
        // device callback, and no communication device may be set by it.
        shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build(), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(audio.getCommunicationDevice());
    }

    @Test
    public void aCallOnADeviceWithoutBluetoothRingsBackAndEnds() {
        // No Bluetooth adapter at all: the call must still ring back and end without failing.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        TestHost.startMain();
        invite(NgnInviteEventTypes.INPROGRESS);
        assertEquals(ToneGenerator.TONE_SUP_RINGTONE, ShadowToneGenerator.getPlayedTones().get(0).type());
        invite(NgnInviteEventTypes.TERMINATED);
    }

    /**
     * Sends an invite event for session 1 with the given type, limited to the app's package, then
     * drains the main looper so the engine's receivers handle it before the caller checks.
     */
    private void invite(NgnInviteEventTypes type) {
        Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT).setPackage(app.getPackageName())
                .putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnInviteEventArgs(1, type, NgnMediaType.AudioT140));
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
