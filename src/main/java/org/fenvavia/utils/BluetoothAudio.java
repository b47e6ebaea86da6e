/*
 * Routes call audio to a Bluetooth headset and back to the built-in path through a lazily created
 * shared instance. Three sources feed it: the headset profile proxy, which reports a headset
 * already connected at startup; a broadcast receiver for headset connection and adapter state
 * changes; and an audio device callback registered on each headset connect. Each source ends in
 * routeAudioToBluetooth, which on Android 12 and later sets or clears the communication device and
 * on older versions starts or stops SCO. Most state is static and shared by these callbacks, and
 * releaseBTSession unregisters everything and drops the instance so the next getSession builds and
 * registers a new one.
 */
package org.fenvavia.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import java.util.List;

import org.fenvavia.ngn.NgnApplication;

/**
 * At most one instance exists at a time, created by getSession and dropped by releaseBTSession;
 * the listeners it registers write the static fields below.
 */
public class BluetoothAudio {

    private static final String TAG = BluetoothAudio.class.getCanonicalName();
    private AudioManager audioManager;
    /**
     * Set in the constructor; it is null when the system reports no Bluetooth adapter, a case
     * isAvailable and getBluetoothProfileProxy check before use.
     */
    private static BluetoothAdapter bluetoothAdapter = null;
    /**
     * Filled in asynchronously by onServiceConnected, so it stays null until the proxy answers; it
     * is cleared on service disconnect and on release.
     */
    private static BluetoothProfile bluetoothProfile = null;
    /**
     * The headset found connected when the proxy arrived; any disable clears it, along with the
     * SCO device.
     */
    private static BluetoothDevice currentConnectedDevice = null;
    private static BluetoothAudio bluetoothAudio = null;
    /**
     * The SCO output seen by the audio callback or found in enableBluetoothAudio; later enables
     * reuse it until disableBluetoothAudio clears it.
     */
    private AudioDeviceInfo currentAudioDeviceInfo = null;
    /**
     * Kept so the previous callback can be unregistered before a new one is registered, and again
     * on release.
     */
    private AudioDeviceCallback audioDeviceCallback = null;

    /**
     * Reflects the last routing request rather than what the platform applied; it is set before
     * the platform calls are made.
     */
    private boolean isEnabled = false;

    private BluetoothAudio() {
        Log.d(TAG, "Instantiate bluetooth manager");
        //Get Bluetooth adapter
        BluetoothManager bluetoothManager = (BluetoothManager) NgnApplication.getContext().
                getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        audioManager = NgnApplication.getAudioManager();
        registerBluetoothReceiver();
        // The receiver is registered first; the proxy reply comes later through its listener,
        // which routes to a headset that is already connected.
        getBluetoothProfileProxy();
    }

    public static BluetoothAudio getSession() {
        // The class lock makes concurrent first callers share one instance; haveSession uses the
        // same lock.
        synchronized (BluetoothAudio.class) {
            if (bluetoothAudio == null) {
                bluetoothAudio = new BluetoothAudio();
            }
            return bluetoothAudio;
        }
    }

    /**
     * Lets callers check for a session without creating one, since creation registers a receiver
     * and requests a proxy.
     */
    public static synchronized boolean haveSession() {
        return bluetoothAudio != null;
    }

    public synchronized boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Returns true once the adapter is on and either a proxy-reported headset or an SCO device is
     * recorded. Because any disable clears both, after a headset disconnects this reports false
     * until a new connect records a device again.
     */
    public synchronized boolean isAvailable() {
        Log.d(TAG, "isAvailable");
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Log.d(TAG, "Bluetooth is not available or disabled");
            return false;
        }else if (currentConnectedDevice == null && currentAudioDeviceInfo == null){
            Log.d(TAG, "isAvailable = false");
            return false;
        }else {
            if(currentConnectedDevice != null){
                Log.d(TAG, "isAvailable = true, currentConnectedDevice= " + currentConnectedDevice.getName());
                return true;
            }else if(currentAudioDeviceInfo != null){
                // AudioDeviceInfo exists only from API 23, so the product name is logged only
                // there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    Log.d(TAG, "isAvailable = true, currentAudioDeviceInfo= " +
                            currentAudioDeviceInfo.getProductName());
                }
                return true;
            }
            return true;
        }
    }

    private void registerBluetoothReceiver() {
        Log.d(TAG, "Register bluetooth receiver");
        IntentFilter filter = new IntentFilter(BluetoothHeadset.
                ACTION_CONNECTION_STATE_CHANGED);
        // Both actions reach the same receiver, which tells them apart by action string.
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        NgnApplication.getContext().registerReceiver(bluetoothReceiver, filter);
    }

    /**
     * The receiver is unregistered first so no broadcast reaches the session during teardown;
     * audio is then routed back before the proxy is closed. Clearing the static instance lets
     * getSession create a fresh, re-registered one.
     */
    public synchronized void releaseBTSession() {
        Log.d(TAG, "Release bluetooth session");
        NgnApplication.getContext().unregisterReceiver(bluetoothReceiver);
        // Disabling also clears both recorded devices and isEnabled, which the lines below repeat.
        routeAudioToBluetooth(false);
        if (bluetoothAdapter != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothProfile);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
        }

        // We also need to clear the bluetoothprofile and currentDeviceConnected
        bluetoothProfile = null;
        currentConnectedDevice = null;
        currentAudioDeviceInfo = null;
        isEnabled = false;
        bluetoothAudio = null;
    }


    /**
     * At most one callback is live, because the previous one is removed before a new one is
     * registered. On registration the platform reports devices already present through
     * onAudioDevicesAdded, so an SCO device that exists at connect time also triggers routing.
     */
    private void detectAudioDevices() {
        Log.d(TAG, "detectAudioDevices");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (audioDeviceCallback != null) {
                audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
            }
            audioDeviceCallback = new AudioDeviceCallback() {
                @Override
                public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                    Log.d(TAG, "onAudioDevicesAdded: " + addedDevices.length + " device(s) added");
                    for (AudioDeviceInfo device : addedDevices) {
                        // Only the first SCO device in a batch is recorded and routed; any later
                        // ones in the same batch are skipped by the break.
                        if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO){
                            Log.d(TAG, "Found TYPE_BLUETOOTH_SCO device: " +
                                    device.getProductName() + ", type: " + device.getType());
                            currentAudioDeviceInfo = device;
                            routeAudioToBluetooth(true);
                            break;
                        }
                    }
                }

                @Override
                public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                    // Removal only logs; recorded state is cleared by the disconnect or
                    // adapter-off broadcasts through disableBluetoothAudio.
                    Log.d(TAG, "onAudioDevicesRemoved");
                    for (AudioDeviceInfo device : removedDevices) {
                        Log.d(TAG, "Removed device: " + device.getProductName() + ", type: " + device.getType());
                    }
                }
            };

            // A null handler makes the callbacks run on the main looper.
            audioManager.registerAudioDeviceCallback(audioDeviceCallback, null);
        }
    }

    public synchronized void getBluetoothProfileProxy() {
        // A device without Bluetooth has no adapter, so there is no proxy to ask for.
        if (bluetoothAdapter == null) {
            return;
        }
        // getProfileProxy returns before the listener runs, so the proxy and any connected headset
        // are recorded only when onServiceConnected fires.
        bluetoothAdapter.getProfileProxy(NgnApplication.getContext(), new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                Log.d(TAG, "getBluetoothProfileProxy Bluetooth service connected profile= " + profile);
                if (profile == BluetoothProfile.HEADSET) {
                    List<BluetoothDevice> connectedDevices = proxy.getConnectedDevices();
                    Log.d(TAG, "getBluetoothProfileProxy connectedDevices size= " + connectedDevices.size());
                    // The proxy is stored even when no headset is connected, so it can still be
                    // closed on release.
                    bluetoothProfile = proxy;
                    if(!connectedDevices.isEmpty()){
                        for (BluetoothDevice device : connectedDevices) {
                            Log.d(TAG, "getBluetoothProfileProxy device name: " + device.getName());
                            // Each device's state is checked again; the first one in
                            // STATE_CONNECTED is recorded and routed, and the loop stops there.
                            int connectionState = bluetoothProfile.getConnectionState(device);
                            Log.d(TAG, "getBluetoothProfileProxy device connectionState: " + connectionState);
                            if (connectionState ==
                                    BluetoothProfile.STATE_CONNECTED) {
                                //keep reference to the bluetooth device
                                currentConnectedDevice = device;
                                Log.d(TAG, "getBluetoothProfileProxy Already connected to device: "
                                        + device.getName());
                                routeAudioToBluetooth(true);
                                break;
                            }
                        }
                    }
                }
            }
            @Override
            public void onServiceDisconnected(int profile) {
                // Only the proxy and the headset are cleared here; the current routing is left as
                // it is.
                if (profile == BluetoothProfile.HEADSET) {
                    bluetoothProfile = null;
                    currentConnectedDevice = null;
                }
                Log.d(TAG, "Bluetooth service disconnected");
            }
        }, BluetoothProfile.HEADSET);
    }


    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "BroadcastReceiver onReceive action: " + action);

            // Retrieve the BluetoothDevice object from the intent extras
            BluetoothDevice device = intent.getParcelableExtra(
                    BluetoothDevice.EXTRA_DEVICE);
            //Handle bluetooth headset connection state changes
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // A missing state extra counts as disconnected, so such a broadcast turns
                // Bluetooth routing off.
                int state = intent.
                        getIntExtra(BluetoothProfile.EXTRA_STATE,
                                BluetoothProfile.STATE_DISCONNECTED);
                Log.d(TAG, "BroadcastReceiver BluetoothHeadset." +
                        "ACTION_CONNECTION_STATE_CHANGED state: " + state);
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    // Headset is connected
                    // Route audio stream to Bluetooth
                    if(device != null) {
                        Log.d(TAG, "BroadcastReceiver BluetoothHeadset." +
                                "ACTION_CONNECTION_STATE_CHANGED connected device: " +
                                device.getName());
                        // A connect event does not route directly; it waits for the audio callback
                        // to report an SCO device and routes from there. Each connect replaces the
                        // previous callback with a fresh one.
                        detectAudioDevices();
                    }
                } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.d(TAG, "BroadcastReceiver BluetoothHeadset." +
                            "ACTION_CONNECTION_STATE_CHANGED STATE_DISCONNECTED");
                    //Handle bluetooth disconnection
                    if(device != null) {
                        Log.d(TAG, "BroadcastReceiver disconnected device: " +
                                device.getName());
                    }
                    // Headset is disconnected
                    // Stop routing audio stream to Bluetooth
                    routeAudioToBluetooth(false);
                }
            }else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                Log.d(TAG, "BroadcastReceiver BluetoothAdapter ACTION_STATE_CHANGED");
                // Handle Bluetooth adapter state change
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.STATE_OFF);
                if (state == BluetoothAdapter.STATE_OFF) {
                    Log.d(TAG, "BroadcastReceiver BluetoothAdapter." +
                            "ACTION_STATE_CHANGED STATE_OFF");
                    // Bluetooth adapter is turned off
                    // Stop routing audio stream to Bluetooth
                    routeAudioToBluetooth(false);
                }
            }
        }
    };

    /**
     * Every routing change passes through this method, so its lock serialises the receiver, the
     * proxy listener, the audio callback and release.
     */
    public synchronized void routeAudioToBluetooth(boolean useBluetooth) {
        Log.d(TAG, "routeAudioToBluetooth: useBluetooth= " + useBluetooth + ", isEnabled= " + isEnabled);
        if (useBluetooth) {
            enableBluetoothAudio();
        } else {
            disableBluetoothAudio();
        }
    }

    /**
     * On API 31 and later, a recorded SCO device is preferred; otherwise available communication
     * devices are searched. For example, with no recorded device and a list of an earpiece and an
     * SCO headset, the headset is returned, recorded and set as communication device. Older
     * versions start SCO and turn it on instead.
     */
    private void enableBluetoothAudio() {
        Log.d(TAG, "Enabling Bluetooth audio");
        isEnabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo device = null;
            if (currentAudioDeviceInfo != null) {
                Log.d(TAG, "Routing audio to Bluetooth device currentAudioDeviceInfo= " +
                        currentAudioDeviceInfo.getProductName());
                device = currentAudioDeviceInfo;
            }else{
                device = getAudioDeviceInfo();
                // A null result is recorded as null too, so the next enable searches again.
                currentAudioDeviceInfo = device;
            }

            if (device != null) {
                Log.d(TAG, "Setting communication device to: " + device.getProductName());
                audioManager.setCommunicationDevice(device);
            }else{
                // With no SCO device found, isEnabled remains true although nothing was routed.
                Log.d(TAG, "No communication device found");
            }

        }else {
            // SCO is started before it is switched on; both are the pre-API 31 routing calls.
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        }
        Log.d(TAG, "Routing audio to Bluetooth");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Only logs the device the platform now uses, which can differ from the one requested.
            getCurrentCommunicationDevice();
        }
    }

    private void disableBluetoothAudio() {
        Log.d(TAG, "Disabling Bluetooth audio");
        // Cleared before the platform calls, matching how enable sets it first.
        isEnabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.clearCommunicationDevice();
        }else {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();

        }

        // Clearing both devices makes isAvailable return false and makes the next enable look for
        // a device again.
        currentAudioDeviceInfo = null;
        currentConnectedDevice = null;

        Log.d(TAG, "Routing audio to device speaker");
    }

    /**
     * Uses an API 31 method and is called only under that check; it returns the first SCO entry,
     * or null when the list has none.
     */
    private  AudioDeviceInfo getAudioDeviceInfo() {
        List<AudioDeviceInfo> devices = audioManager.getAvailableCommunicationDevices();
        for (AudioDeviceInfo device : devices) {
            Log.d(TAG, "getAudioDeviceInfo device= " + device.getProductName());
            Log.d(TAG, "getAudioDeviceInfo deviceType= " + device.getType());
            if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO){
                return device;
            }
        }
        return null;
    }

    /**
     * Diagnostic only: it logs the active communication device and changes nothing.
     */
    private void getCurrentCommunicationDevice(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo currentDevice = audioManager.getCommunicationDevice();
            if (currentDevice != null) {
                Log.d(TAG, "getCurrentCommunicationDevice getCommunicationDevice Name: " +
                        currentDevice.getProductName() + ", type: " + currentDevice.getType());
            }
        }
    }
}
