/*
 * A retained fragment with no view that checks and requests Android runtime permissions for the
 * host activity. checkRuntimePermission collects every denied permission among contacts, camera,
 * microphone, notifications (API 33+) and Bluetooth connect (API 31+), and asks for them in one
 * request with code PERMISSION_MULTIPLE. When contacts is already granted, it also starts the
 * contact service and records the grant. checkSpecificRuntimePermission handles one permission: it
 * reports an existing grant through OnPermissionGrantedListener, shows a rationale dialog at most
 * once per instance, or requests the permission directly. Every request is issued on the engine's
 * main activity, and a shared navigate flag on djanah is set on attach and cleared on destroy or
 * when nothing needs requesting.
 */
package org.fenvavia.imsdroid.Fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import fr.drasatra.canvrs.R;
import fr.drasatra.djanah.djanah;
import fr.drasatra.engine.Engine;

import java.util.ArrayList;
import java.util.List;

import org.fenvavia.ngn.NgnEngine;

public class HeadlessRuntimePermissionFragment extends Fragment {

    private static String TAG = HeadlessRuntimePermissionFragment.class.getCanonicalName();

    /**
     * Request codes handed to ActivityCompat.requestPermissions; checkRuntimePermission uses
     * PERMISSION_MULTIPLE, and the other codes are for callers to pass to
     * checkSpecificRuntimePermission.
     */
    public static final int PERMISSION_CAMERA = 100;

    public static final int PERMISSION_CONTACTS = 101;

    public static final int PERMISSION_LOCATION = 102;

    public static final int PERMISSION_MICROPHONE = 103;

    public static final int PERMISSION_STORAGE = 104;

    public static final int PERMISSION_MULTIPLE = 105;

    public static final int PERMISSION_FULL_SCREEN_INTENT = 106;

    /**
     * Holds the host cast in onAttach; it stays null if the host does not implement the interface,
     * and checkSpecificRuntimePermission calls it on the granted path.
     */
    private OnPermissionGrantedListener mListener;

    private AlertDialog alertDialogDeletePermissionMultiple = null;
    /**
     * Kept so a rationale dialog can be dismissed before the next one opens and when the fragment
     * is destroyed.
     */
    private AlertDialog alertDialogLocationPermission = null;
    /**
     * Counts rationale dialogs shown by this instance, for any permission and not just location;
     * at 1 or more, the rationale branch does nothing. Because the instance is retained, the count
     * survives activity recreation.
     */
    private int locationActivationRequestCount = 0;

    public HeadlessRuntimePermissionFragment() {
        Log.v(TAG, ">>>>>>>>> HeadlessRuntimePermissionFragment() <<<<<<<<<<<<<");
        locationActivationRequestCount = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate: ");

        // A retained instance keeps the dialog references and the rationale counter across
        // configuration changes, since onCreate and onDestroy are skipped when the activity is
        // recreated.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context) {
        // On the framework Fragment, super.onAttach(context) also calls the Activity overload
        // below, so the cast can run twice; a failed cast is only logged and leaves mListener
        // unset.
        super.onAttach(context);
        Log.d(TAG, "onAttach");

        try {
            mListener = (OnPermissionGrantedListener) context;
            // Sets the flag while the fragment is attached; onDestroy and an empty permission
            // check set it back to false.
            djanah.setNavigateIntent(true);
        } catch (ClassCastException e) {
            Log.e(TAG, context.toString() + " must implement OnPermissionGrantedListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (OnPermissionGrantedListener) activity;
        } catch (ClassCastException e) {
            Log.e(TAG, activity.toString() + " must implement OnPermissionGrantedListener");
        }
    }

    @Override
    public void onDestroy() {

        // Closes open dialogs first, so no window tied to the dying activity stays on screen.
        hideAlertDialogs();

        Log.d(TAG, "onDestroy: ");

        // The try block lets super.onDestroy run even if clearing the flag throws.
        try {
            djanah.setNavigateIntent(false);
        } catch (Exception e) {
            Log.e(TAG, "onDestroy exception: " + e.getMessage());
        }
        super.onDestroy();

    }

    public void hideAlertDialogs() {
        if (alertDialogLocationPermission != null && alertDialogLocationPermission.isShowing()) {
            alertDialogLocationPermission.dismiss();
        }
        if (alertDialogDeletePermissionMultiple != null && alertDialogDeletePermissionMultiple.isShowing()) {
            alertDialogDeletePermissionMultiple.dismiss();
        }
    }

    public void checkRuntimePermission() {
        Log.d(TAG, "checkRuntimePermission");
        if (alertDialogDeletePermissionMultiple != null && alertDialogDeletePermissionMultiple.isShowing()) {
            alertDialogDeletePermissionMultiple.dismiss();
        }

        // Each permission is checked against Engine's main activity, while the request itself is
        // sent to NgnEngine's main activity.
        int contactsPermission = ContextCompat.checkSelfPermission(Engine.getInstance().getMainActivity(), Manifest.permission.READ_CONTACTS);
        int cameraPermission = ContextCompat.checkSelfPermission(Engine.getInstance().getMainActivity(), Manifest.permission.CAMERA);
        int microphonePermission = ContextCompat.checkSelfPermission(Engine.getInstance().getMainActivity(), Manifest.permission.RECORD_AUDIO);
        int notificationPermission = ContextCompat.checkSelfPermission(Engine.getInstance().getMainActivity(), Manifest.permission.POST_NOTIFICATIONS);
        int bluetoothPermission = ContextCompat.checkSelfPermission(Engine.getInstance().getMainActivity(), Manifest.permission.BLUETOOTH_CONNECT);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (contactsPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);
        } else {
            Log.d(TAG, "Engine contactService isReady: " + Engine.getInstance().getContactService().isReady());
            if (!Engine.getInstance().getContactService().isReady()) {
                Engine.getInstance().getContactService().start();
                Engine.getInstance().getContactService().load();
            }
            //Save permission status for later:
            if (Engine.getInstance().getConfigurationService() != null) {
                Engine.getInstance().getConfigurationService().putBoolean("READ_CONTACTS_PERMISSION", true, true);
            }
        }

        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }

        // Notifications are only considered from API 33 (TIRAMISU) and Bluetooth connect from API
        // 31 (S); on older versions they are never added to the list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && notificationPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        if (microphonePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && bluetoothPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_CONNECT);
        }

        // For example, on API 34 with camera and microphone denied, the array is [CAMERA,
        // RECORD_AUDIO], and the system shows one combined prompt with code 105.
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(NgnEngine.getInstance().getMainActivity(), listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), PERMISSION_MULTIPLE);
        } else {
            try {
                Log.d(TAG, "checkRuntimePermission: listPermissionsNeeded is empty");
                djanah.setNavigateIntent(false);
            } catch (Exception e) {
                Log.e(TAG, "onDestroy exception: " + e.getMessage());
            }
        }

    }

    public void checkSpecificRuntimePermission(final String permission, final int permissionCode, String p_message) {

        // Only one rationale dialog is on screen at a time.
        if (alertDialogLocationPermission != null && alertDialogLocationPermission.isShowing()) {
            alertDialogLocationPermission.dismiss();
        }


        Log.d(TAG, "checkSpecificRuntimePermission permission: " + permission + " , permissionCode: " + permissionCode);
        if (ContextCompat.checkSelfPermission(Engine.getInstance().getMainActivity(), permission) == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Permission accordee: " + permission);
            mListener.onPermissionGranted(permission);
        } else {

            // This check is true after an earlier denial that did not block future prompts; in
            // that case the user sees the explanation before being asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(NgnEngine.getInstance().getMainActivity(), permission)) {
                Log.d(TAG, "checkSpecificRuntimePermission shouldShowRequestPermissionRationale");
                Log.d(TAG, "checkSpecificRuntimePermission locationActivationRequestCount: " + locationActivationRequestCount);
                // Example: the first call in this branch shows the dialog and raises the count to
                // 1; later calls for any permission show nothing and send no request.
                if (locationActivationRequestCount < 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    builder.setTitle(getString(R.string.runtime_permissions_title));
                    builder.setMessage(p_message);

                    // The dialog has only a positive button, and tapping it repeats the request
                    // with the caller's code.
                    builder.setPositiveButton(getString(R.string.runtime_permissions_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "Click YES");
                            ActivityCompat.requestPermissions(NgnEngine.getInstance().getMainActivity(), new String[]{permission}, permissionCode);
                        }
                    });

                    alertDialogLocationPermission = builder.create();
                    alertDialogLocationPermission.show();

                    locationActivationRequestCount++;
                }

            } else {
                Log.d(TAG, "requestPermissions");
                ActivityCompat.requestPermissions(NgnEngine.getInstance().getMainActivity(), new String[]{permission}, permissionCode);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult: ");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The host activity must implement this to be told, synchronously, that a permission it asked
     * about is already granted.
     */
    public interface OnPermissionGrantedListener {
        public void onPermissionGranted(String permission);
    }

}
