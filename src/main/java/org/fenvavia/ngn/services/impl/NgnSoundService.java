package org.fenvavia.ngn.services.impl;

import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.util.Log;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.utils.BluetoothAudio;

/**
 * Call tones: the device ring tone for incoming calls, the ringback tone while the remote party
 * rings, and the routing of call audio to a Bluetooth headset.
 */
public class NgnSoundService extends NgnBaseService {
    private static final String TAG = NgnSoundService.class.getCanonicalName();

    private Ringtone mRingTone;
    private ToneGenerator mRingBackTone;

    @Override
    public boolean start() {
        Log.d(TAG, "starting...");
        return true;
    }

    @Override
    public boolean stop() {
        Log.d(TAG, "stopping...");
        stopRingTone();
        stopRingBackTone();
        return true;
    }

    public synchronized void startRingTone() {
        if (mRingTone == null) {
            mRingTone = RingtoneManager.getRingtone(NgnApplication.getContext(),
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        }
        if (mRingTone != null && !mRingTone.isPlaying()) {
            Log.d(TAG, "startRingTone");
            mRingTone.play();
        }
    }

    public synchronized void stopRingTone() {
        if (mRingTone != null) {
            Log.d(TAG, "stopRingTone");
            mRingTone.stop();
            mRingTone = null;
        }
    }

    public synchronized void startRingBackTone() {
        if (mRingBackTone == null) {
            Log.d(TAG, "startRingBackTone");
            mRingBackTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
            mRingBackTone.startTone(ToneGenerator.TONE_SUP_RINGTONE);
        }
    }

    public synchronized void stopRingBackTone() {
        if (mRingBackTone != null) {
            Log.d(TAG, "stopRingBackTone");
            mRingBackTone.stopTone();
            mRingBackTone.release();
            mRingBackTone = null;
        }
    }

    /**
     * A call's Bluetooth session: a headset already connected is routed now or as soon as the
     * headset profile answers, one that connects later when it does.
     */
    public void startBluetoothAudio() {
        final BluetoothAudio bluetoothAudio = BluetoothAudio.getSession();
        if (bluetoothAudio.isAvailable()) {
            bluetoothAudio.routeAudioToBluetooth(true);
        }
    }

    /**
     * Ends the call's session, so the next call finds the headset again.
     */
    public void stopBluetoothAudio() {
        if (BluetoothAudio.haveSession()) {
            BluetoothAudio.getSession().releaseBTSession();
        }
    }
}
