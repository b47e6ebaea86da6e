package org.fenvavia.imsdroid.Screens;

import android.os.Bundle;
import android.util.Log;

import fr.drasatra.screen.BaseScreen;

/**
 * Booking tab (appointments with the relay service), registered as the screen service's booking
 * class in djanah.onCreate. No tab of this flavour opens it.
 */
public class ScreenTabBooking extends AppCompatBaseScreen {
    private static final String TAG = ScreenTabBooking.class.getCanonicalName();

    public ScreenTabBooking() {
        super(BaseScreen.SCREEN_TYPE.TAB_BOOKING_T, TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
    }
}
