package org.fenvavia.imsdroid.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fr.drasatra.canvrs.R;
import fr.drasatra.djanah.Main;
import fr.drasatra.djanah.TestHost;
import fr.drasatra.engine.Engine;

import java.util.Arrays;

import org.fenvavia.imsdroid.Fragments.HeadlessRuntimePermissionFragment;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreenTabDialerTest {

    private static Activity openDialer() {
        TestHost.startMain();
        Engine.getInstance().getScreenService().show(ScreenTabDialer.class);
        ShadowLooper.idleMainLooper();
        return TestHost.currentScreen();
    }

    @Test
    public void keysBuildTheNumber() {
        Activity dialer = openDialer();
        dialer.findViewById(R.id.keypad_btn_0).performClick();
        dialer.findViewById(R.id.keypad_btn_6).performClick();
        dialer.findViewById(R.id.keypad_btn_star).performClick();
        dialer.findViewById(R.id.keypad_btn_0).performLongClick();
        dialer.findViewById(R.id.dialer_input_del_btn).performClick();
        assertEquals("06*", ((EditText) dialer.findViewById(R.id.dialer_input)).getText().toString());
    }

    @Test
    public void bannerFollowsRegistration() {
        Activity dialer = openDialer();
        TextView banner = dialer.findViewById(R.id.dialer_textview_status);
        assertEquals(dialer.getString(R.string.communication_service_unavailable), banner.getText().toString());
        dialer.sendBroadcast(new Intent("org.fenvavia.ngn.events.ACTION_REGISTRATION_CHANGED").setPackage(dialer.getPackageName())
                .putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnRegistrationEventArgs(0, NgnRegistrationEventTypes.REGISTRATION_OK, (short) 200, "OK")));
        ShadowLooper.idleMainLooper();
        assertEquals(dialer.getString(R.string.sip_register), banner.getText().toString());
        assertTrue(dialer.findViewById(R.id.body_call_btn).isEnabled());
    }

    @Test
    public void dialerTabIsMarkedAndPermissionsAsked() {
        Activity dialer = openDialer();
        assertEquals(View.VISIBLE, dialer.findViewById(R.id.tabbar_dialpad_button_selector).getVisibility());
        assertEquals(View.GONE, dialer.findViewById(R.id.tabbar_history_button_selector).getVisibility());
        ShadowActivity.PermissionsRequest request = shadowOf((Main) Engine.getInstance().getMainActivity()).getLastRequestedPermission();
        assertEquals(HeadlessRuntimePermissionFragment.PERMISSION_MULTIPLE, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT), Arrays.asList(request.requestedPermissions));
    }
}
