package org.fenvavia.imsdroid.Screens;

import android.os.Bundle;
import android.util.Log;

import fr.drasatra.screen.BaseScreen;

/**
 * Password recovery, shown by the screen service from the login form's "lost password" link
 * (ScreenLogin:608-610). Back returns to the login screen (return2screen while unregistered).
 */
public class ScreenLostPassword extends AppCompatBaseScreen {
    private static final String TAG = ScreenLostPassword.class.getCanonicalName();

    public ScreenLostPassword() {
        super(BaseScreen.SCREEN_TYPE.LOST_PASSWORD_T, TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // TODO(skeleton): password recovery form: the user's login or e-mail, sent to the
        // provisioning/portal server's recovery request, with a confirmation or error message;
        // neither the page nor the request is described by the existing code.
    }
}
