/*
 * Shows the explanation layout with an allow and a deny button. Allow asks the system for coarse
 * location. The answer, delivered to onRequestPermissionsResult, sets the result and closes the
 * screen. The result is preset to canceled at creation, so deny, back or any other exit returns
 * canceled unless a grant arrives.
 */
package org.fenvavia.imsdroid.Screens;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import fr.drasatra.canvrs.R;

/**
 * Explains why the location is needed (emergency calls) and asks for the coarse location
 * permission. Result: RESULT_OK when the permission is granted, RESULT_CANCELED otherwise.
 */
public class ScreenLocation extends AppCompatActivity {
    private static final String TAG = ScreenLocation.class.getCanonicalName();
    /**
     * Matches the permission answer to this screen's request; other codes go to the parent and are
     * ignored here.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 556;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_location);
        setResult(RESULT_CANCELED);

        findViewById(R.id.screen_location_button_allow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityCompat.requestPermissions(ScreenLocation.this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
            }
        });
        findViewById(R.id.screen_location_button_deny).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE) {
            return;
        }
        // An empty grantResults, as when the request is interrupted, counts as refused. Only the
        // first entry is checked because one permission is asked.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        Log.d(TAG, "location permission granted: " + granted);
        setResult(granted ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
