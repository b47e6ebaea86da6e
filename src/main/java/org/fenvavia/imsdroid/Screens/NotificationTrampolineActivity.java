/*
 * Activity started from a notification action to answer an incoming call. For the ANSWER action,
 * onCreate marks the call answered on the Engine and starts NativeService with the answer action
 * and an "autostarted" extra. It then closes the engine's notification and stops the
 * NotificationCreator service. Any other action is only logged.
 */
package org.fenvavia.imsdroid.Screens;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import fr.drasatra.canvrs.R;
import fr.drasatra.engine.Engine;
import fr.drasatra.pushnotification.NotificationCreator;
import fr.drasatra.services.NativeService;

public class NotificationTrampolineActivity extends AppCompatActivity {

    public static final String ACTION_ANSWER = "org.fenvavia.imsdroid.Services.Impl.FCM.action.ANSWER";

    public static final String TAG = NotificationTrampolineActivity.class.getCanonicalName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate: NotificationTrampolineActivity");

        setContentView(R.layout.activity_notification_trampoline);

        Intent intent = getIntent();
        if(intent!=null){

            Log.d(TAG, "NotificationTrampolineActivity action= "+intent.getAction());
            // A switch on a String throws NullPointerException when the value is null, so the
            // intent must carry an action.
            switch (intent.getAction()) {
                case ACTION_ANSWER:
                    handleActionAnswer();
                    break;
                default:
                    Log.d(TAG, "onCreate: action not handled by NotificationTrampolineActivity: " + intent.getAction());
                    break;
            }
        }

    }

    private void handleActionAnswer() {
        Log.d(TAG, "handleActionAnswer()");

        // The answered flag is set on the engine before NativeService is asked to answer.
        Engine.getInstance().setPhoneCallAnswered(true);

        final Intent intent_native_service = new Intent(this, NativeService.class);
        intent_native_service.setAction(NativeService.ACTION_ANSWER_INCOMING_CALL_NOTIFICATION_EVENT);
        intent_native_service.putExtra("autostarted", true);
        Log.d(TAG, "Start Native service.");
        startService(intent_native_service);

        closeNotification();
        stopNotificationCreator();
    }

    private void stopNotificationCreator() {
        final Intent intent_notification_creator = new Intent(this, NotificationCreator.class);
        stopService(intent_notification_creator);
    }

    private void closeNotification() {
        // A failure here is logged and swallowed, so stopNotificationCreator still runs
        // afterwards.
        try {
            Engine.getInstance().closeNotification();
        } catch (Exception e) {
            Log.e(TAG, "closeNotification exception: " + e.getMessage());
        }
    }
}
