/*
 * Android started service that acts on commands carried by start intents: checking whether device
 * location settings allow a balanced-power request, subscribing to periodic fused location updates
 * that are saved into configuration, and an IP-based lookup that chains two asynchronous HTTP
 * calls. The Messenger and URL extras are kept in fields across starts, so a URL delivered by an
 * earlier start is the one getGeoloc later uses. A successful availability check is reported
 * through the Messenger, while the IP chain reports through a package-limited broadcast carrying
 * an ipauth integer, 0 on any failure. Location updates stay registered until another update start
 * or onDestroy removes the callback.
 */
package org.fenvavia.ngn.services.impl;

import android.app.Service;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.R;
import org.json.JSONObject;

public class NgnLocationService  extends Service {
    private static final String TAG = NgnLocationService.class.getCanonicalName();
    /**
     * Values of the "locationAction" extra dispatched in onStartCommand; any other value falls to
     * the default branch and does nothing.
     */
    public static final int LOCATION_CHECK_AVAILABILITY_REQUEST = 1;
    public static final int LOCATION_GET_UPDATES_REQUEST = 2;
    public static final int IP_LOCATION = 3;
    /**
     * Periodic updates are requested every 60 s, but the fused provider may deliver them as often
     * as every 30 s when other requests on the device produce fixes sooner.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 60000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 30000;
    /**
     * Request code handed to startResolutionForResult, so the settings dialog's outcome comes back
     * to the main activity's result handler under this code.
     */
    public static final int REQUEST_CHECK_SETTINGS = 444;
    /**
     * The client and callback are kept so that a later update start or onDestroy can unregister
     * the same callback.
     */
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    /**
     * Assigned in checkLocationAvailability and startLocationUpdates before their listeners run,
     * since those listeners read and write through it.
     */
    private NgnConfigurationService configurationService;
    /**
     * Stays null until a start intent supplies one; the availability success listener skips
     * sending while it is null.
     */
    private Messenger messenger;
    /**
     * getGeoloc concatenates parameters beginning with '&' directly onto this value, so a stored
     * "base?k=v" becomes "base?k=v&countryCode=FR&ip=..." for country FR.
     */
    private String url; //url of the IP geolocation service
    public static final String HEADER_CALLER_LOCATION = "X-Caller-Location";
    /**
     * Intent action of every broadcast sent by sendMessage.
     */
    public static final String ACTION_IPGEOLOC_RESULT = "action-ipgeoloc-result";

    //Runs everytime startService is called.
    // Intent info received here
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: ");
        // The default return from super lets the system restart the service with a null intent,
        // which this check turns into a no-op start.
        if (intent != null) {
            // Each extra only overwrites its field when present, so a start carrying just an
            // action keeps the Messenger and URL from earlier starts.
            if (intent.hasExtra("messager")) {
                messenger = intent.getParcelableExtra("messager");
            }
            if (intent.hasExtra("url")) {
                url = intent.getStringExtra("url");
            }

            // Without this extra the start only refreshes the stored Messenger or URL and triggers
            // no work.
            if (intent.hasExtra("locationAction")) {
                int action = intent.getIntExtra("locationAction", LOCATION_CHECK_AVAILABILITY_REQUEST);
                Log.d(TAG, "onStartCommand action: " + action);
                switch (action) {
                    case LOCATION_GET_UPDATES_REQUEST:
                        startLocationUpdates();
                        break;
                    case LOCATION_CHECK_AVAILABILITY_REQUEST:
                        checkLocationAvailability();
                        break;
                    case IP_LOCATION:
                        getPublicIp();
                        break;
                    default:
                        break;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    //Check if location services are enabled
    private void checkLocationAvailability() {
        Log.d(TAG, "checkLocationAvailability");
        configurationService = (NgnConfigurationService) (NgnEngine.getInstance().getConfigurationService());
        //LocationRequest also used to check if location is enabled or disabled
        locationRequest = new LocationRequest();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(10000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setNumUpdates(1);

        //Check if location request is enabled.  Use this location request
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);


        SettingsClient client = LocationServices.getSettingsClient(NgnApplication.getContext());
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Failures from the settings client are ApiExceptions whose status code selects
                // the branch; codes other than the two handled below are ignored.
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.d(TAG, "FailureListener resolution required. Location is turned OFF.");
                         // The stored count limits prompting across runs: at 0 the resolution
                         // dialog is shown and 1 is saved, at 1 a toast is shown and 2 is saved,
                         // and from 2 onward nothing is shown again.
                         int activationRequestsCount = configurationService.getInt(
                                "IVES_LOCATION_REQUEST_COUNT.", 0);
                        Log.d(TAG, "activationRequestsCount: " + activationRequestsCount);
                        // show dialog only once.
                        if (activationRequestsCount < 1) {
                            activationRequestsCount++;
                            try {
                                // Show the dialog by calling startResolutionForResult().
                                configurationService.putInt("IVES_LOCATION_REQUEST_COUNT.",
                                        activationRequestsCount, true);
                                // A RESOLUTION_REQUIRED status from the settings client comes as a
                                // ResolvableApiException, which carries the dialog that lets the
                                // user turn location on.
                                ResolvableApiException resolvable = (ResolvableApiException) e;
                                resolvable.startResolutionForResult(NgnEngine.getInstance().getMainActivity(),
                                        REQUEST_CHECK_SETTINGS);
                            } catch (IntentSender.SendIntentException sendEx) {
                                // Ignore the error.
                            }
                        } else if (activationRequestsCount < 2) {
                            activationRequestsCount++;
                            Log.d(TAG, "activationRequestCount:" + activationRequestsCount);
                            configurationService.putInt("IVES_LOCATION_REQUEST_COUNT.",
                                    activationRequestsCount, true);
                            Toast.makeText(NgnApplication.getContext(), R.string.location_off_prevent_emergency,
                                    Toast.LENGTH_LONG).show();
                        }
                        break;
                    // Settings cannot be fixed by a dialog here, so the case is only logged and no
                    // result is reported to the caller.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.d(TAG, "failureListener settings change unavailable");
                        break;
                }
            }
        });

        // Only success reaches the Messenger; the failure paths send no message, so a caller never
        // receives a locationAvailable value of false.
        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                if(messenger != null) {
                    Message msg = Message.obtain();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("locationAvailable", true);
                    msg.setData(bundle);
                    try {
                        messenger.send(msg);
                    } catch (RemoteException e) {
                        Log.e(TAG, "Error: " + e);
                    }
                }
            }
        });
    }


    private void startLocationUpdates() {
        Log.d(TAG, "startLocationUpdates");
        configurationService = (NgnConfigurationService) (NgnEngine.getInstance().getConfigurationService());
        // Unlike the availability check, this request sets no update count, so it keeps delivering
        // fixes until the callback is removed.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        locationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        builder.build();

        // A second start replaces the request, so the earlier callback is removed first.
        if (mFusedLocationClient != null && locationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(locationCallback);
        }
        // Each delivery stores the latest fix under four configuration keys; the timestamp is
        // elapsed realtime nanoseconds, measured from boot rather than wall-clock time.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                //save location result here
                Location location = locationResult.getLastLocation();
                Log.d(TAG, "Location Callback results: latitude: " + location.getLatitude() + " longitude: " +
                        location.getLongitude() + " accuracy: " + location.getAccuracy());
                //Save location info in configuration
                configurationService.putDouble("IVES_LOCATION_LATITUDE.", location.getLatitude(), true);
                configurationService.putDouble("IVES_LOCATION_LONGITUDE.", location.getLongitude(), true);
                configurationService.putDouble("IVES_LOCATION_ACCURACY.", location.getAccuracy(), true);
                configurationService.putLong("IVES_LOCATION_TS.", location.getElapsedRealtimeNanos(), true);
            }
        };

        // Request periodic location updates.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(NgnApplication.getContext());
        try {
            // Without location permission the request throws SecurityException, which is only
            // logged, so no fixes arrive and the stored values keep whatever they held before.
            mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        } catch (SecurityException e) {
            Log.e(TAG, "startLocationUpdates error: " + e.getMessage());
        }
    }


    /**
     * First step of the IP lookup: queries the service named in a string resource for the device's
     * public IP and country code, then hands both to getGeoloc, or broadcasts 0 if either is
     * missing or empty.
     */
    private void getPublicIp() {
        Log.d(TAG, "getPublicIp start.");
        OkHttpClient okHttpClient = new OkHttpClient();

        Request request = new Request.Builder()
                .url(getString(R.string.url_geoplugin))
                .get()
                .build();

        Log.d(TAG, "URL:" + request.url().toString());
        // enqueue runs the callbacks on an OkHttp worker thread, so the result is sent with a
        // broadcast instead of touching UI state.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "getPublicIp onFailure: " + e.getMessage());
                sendMessage(0, ACTION_IPGEOLOC_RESULT);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int status = response.code();
                // The body is read before the status check; string() consumes and closes it on
                // both branches.
                String result = response.body().string();
                if (status == 200 && response.isSuccessful()) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.has("geoplugin_request") && json.has("geoplugin_countryCode")) {
                            //get public IP
                            String ip = json.getString("geoplugin_request");
                            String countryCode = json.getString("geoplugin_countryCode");
                            if (ip.length() > 0 && countryCode.length() > 0) {
                                // Query the IP geolocation service
                                getGeoloc(countryCode, ip);
                            } else {
                                sendMessage(0, ACTION_IPGEOLOC_RESULT);
                            }
                        } else {
                            sendMessage(0, ACTION_IPGEOLOC_RESULT);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception: " + e.getMessage());
                        sendMessage(0, ACTION_IPGEOLOC_RESULT);
                    }
                } else {
                    sendMessage(0, ACTION_IPGEOLOC_RESULT);
                }
            }
        });

    }


    /**
     * Second step of the IP lookup: sends the IP and country code to the service URL stored from
     * the start intent and broadcasts the returned ipauth value.
     */
    private void getGeoloc(String countryCode, String ip) {
        Log.d(TAG, "getGeoloc start. countryCode= " + countryCode + " / ip= " + ip);
        //Build customized URL with received ip and countryCode
        OkHttpClient okHttpClient = new OkHttpClient();
        String urlAppend = url + "&countryCode=" + countryCode + "&ip=" + ip;
        Log.d(TAG, "URLAppend: " + urlAppend);
        Request request = new Request.Builder()
                .url(urlAppend)
                .get()
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //Sendmessage reponse is false
                Log.d(TAG, "getGeoloc onFailure: " + e.getMessage());
                sendMessage(0, ACTION_IPGEOLOC_RESULT);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int status = response.code();
                String result = response.body().string();
                if (status == 200 && response.isSuccessful()) {
                    Log.d(TAG, "Response: " + result);
                    try {
                        JSONObject json = new JSONObject(result);
                        // The ipauth value is forwarded unchanged; a missing key, a value
                        // JSONObject cannot turn into an int, or unparsable JSON all broadcast 0,
                        // so receivers cannot tell a failure from a genuine 0.
                        if (json.has("ipauth")) {
                            int resultIpauth = json.getInt("ipauth");
                            Log.d(TAG, "IPAUTH: " + resultIpauth);
                            sendMessage(resultIpauth, ACTION_IPGEOLOC_RESULT);
                        } else {
                            sendMessage(0, ACTION_IPGEOLOC_RESULT);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception: " + e.getMessage());
                        sendMessage(0, ACTION_IPGEOLOC_RESULT);
                    }

                } else {
                    sendMessage(0, ACTION_IPGEOLOC_RESULT);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        // Unregistering here stops fixes from reaching a callback that belongs to a destroyed
        // service; the check covers destruction before any update start.
        if(mFusedLocationClient != null && locationCallback !=null) {
            mFusedLocationClient.removeLocationUpdates(locationCallback);
        }
        super.onDestroy();
    }

    //Broadcast the IP geolocation result within the app package
    private void sendMessage(int resultIpauth, String action) {
        Log.d(TAG, "sendMessage: message= "+ resultIpauth + " ,action= " + action);
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.putExtra("ipauth", resultIpauth);
        broadcastIntent.setPackage(NgnApplication.getContext().getPackageName());
        sendBroadcast(broadcastIntent);
    }


}
