/*
 * Process-wide wrapper around the system AudioManager for calls. Static methods switch
 * speakerphone, microphone mute, audio mode and stream volume, posting an AudioStateChangedEvent
 * after a speaker or microphone change. raiseCallVolume and restorePreviousVolume form a pair that
 * shares the saved previous and raised volumes, so a restore acts only after a raise on the same
 * instance.
 */
package co.zalravel.tool;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.AudioStateChangedEvent;

public class CallAudioManager {
    private static final String TAG = CallAudioManager.class.getSimpleName();
    private static CallAudioManager instance;
    private AudioManager audioManager;
    private boolean volumeRaised;
    private int previousVolume;
    private int raisedVolume;

    private CallAudioManager() {
        audioManager = (AudioManager) BridgeApplication.getInstance().getApplicationContext().getSystemService(
                Context.AUDIO_SERVICE);
    }

    /**
     * Created lazily on first use from the application context, so the application instance must
     * already exist.
     */
    public static CallAudioManager getInstance() {
        if (instance == null) {
            synchronized (CallAudioManager.class) {
                if (instance == null) {
                    instance = new CallAudioManager();
                }
            }
        }
        return instance;
    }

    public static void setSpeakerphone(Context context, boolean on) {
        // Speakerphone switching first puts audio into in-call mode, whereas setMicrophoneOn
        // switches to normal mode.
        setAudioMode(AudioManager.MODE_IN_CALL);
        getInstance().audioManager.setSpeakerphoneOn(on);
        BusHelper.postOnMainThread(new AudioStateChangedEvent());
    }


    public static void setAudioMode(int audioMode) {
        getInstance().audioManager.setMode(audioMode);
    }

    public static int getAudioMode() {
        return getInstance().audioManager.getMode();
    }

    public static void setMicrophoneOn(Context context, boolean on) {
        CallAudioManager audioController = getInstance();
        audioController.audioManager.setMode(AudioManager.MODE_NORMAL);
        audioController.audioManager.setMicrophoneMute(!on);
        BusHelper.postOnMainThread(new AudioStateChangedEvent());
    }

    public static boolean isMicrophoneOn() {
        return !getInstance().audioManager.isMicrophoneMute();
    }

    public static boolean isSpeakerphoneOn() {
        return getInstance().audioManager.isSpeakerphoneOn();
    }

    public static void setStreamVolume(int type, int volume) {
        getInstance().audioManager.setStreamVolume(type, volume, AudioManager.FLAG_PLAY_SOUND);
    }

    /** Raises the call volume to 90% of max when it is below 60%. */
    public void raiseCallVolume() {
        Log.d(TAG, "setCallMaxVolume");
        // Reset on every call so a call that does not raise keeps a later restore from acting on
        // an earlier raise.
        volumeRaised = false;
        previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

        int volumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        // With a maximum of 7 the threshold is (int) 4.2 = 4: volume 3 is raised to (int) 6.3 = 6,
        // volume 4 is left alone.
        int crticalVolumeHigh = (int) (volumeMax * 0.6);
        if (previousVolume < crticalVolumeHigh) {
            volumeRaised = true;
            raisedVolume = (int) (volumeMax * 0.9);
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, raisedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    /** Restores the volume saved by raiseCallVolume, unless the user changed it meanwhile. */
    public void restorePreviousVolume() {
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

        // The restore goes through setStreamVolume, which plays a sound, unlike the silent raise;
        // volumeRaised stays true, so a second call restores again whenever the volume sits at
        // raisedVolume.
        if (volumeRaised && currentVolume == raisedVolume) {
            Log.d(TAG, "setPreviousCallVolume to " + previousVolume);
            setStreamVolume(AudioManager.STREAM_VOICE_CALL, previousVolume);
        }
    }

    public boolean isRingerNormal() {
        return audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

}
