/*
 * Static helpers that read SIM, call, network and audio state through system services fetched once
 * from the application instance. They also steer Bluetooth SCO audio routing through
 * BluetoothManager. Routing decisions rest on getBluetoothScoState's three-way result.
 * turnOnBluetoothSco retries the SCO start, schedules checks on a main-looper handler and can fall
 * back to reconnectBluetoothHeadset, which disconnects and reconnects the headset through hidden
 * BluetoothHeadset methods found by reflection. ensureBluetoothSco chooses between turning SCO on
 * and off. Progress goes both to logcat and to DevLogActivity.logLines through logMessage.
 */
package co.zalravel.tool;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;

import co.zalravel.app.BridgeApplication;
import co.zalravel.ui.activity.DevLogActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import org.linphone.BluetoothManager;

public class TelephonyAudioHelper {

    public static final String TAG = TelephonyAudioHelper.class.getSimpleName();
    public static final BridgeApplication app = BridgeApplication.getInstance();
    /**
     * These services are fetched when the class loads, so the application instance must be
     * available before first use.
     */
    public static final TelephonyManager telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    public static final AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    public static final ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Bound to the main looper, so every delayed Bluetooth retry runs on the UI thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * @return Please refer to constants in {@link TelephonyManager} for the possible values
     */
    public static int getSimState() {
        return telephonyManager.getSimState();
    }

    public static boolean isAirplaneModeOn() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            return Settings.System.getInt(app.getContentResolver(),
                    "airplane_mode_on", 0) == 1;
        else
            return Settings.System.getInt(app.getContentResolver(),
                    "airplane_mode_on", 0) == 1;
    }

    /**
     * Ready means the SIM state is READY, the operator name is non-empty or the network type is
     * non-zero, and airplane mode is off.
     */
    public static boolean isSimReady() {
        Log.d(TAG, "sim state :" + getSimState() + "teleManager.simstateReady : 5" + "tm.getSimOperatorName : " + telephonyManager.getSimOperatorName() + "tm.getNetworkType : " + telephonyManager.getNetworkType() + "isAirmode : " + isAirplaneModeOn());
        Log.d(TAG, "" + (getSimState() == TelephonyManager.SIM_STATE_READY
                && (!"".equals(telephonyManager.getSimOperatorName())
                || telephonyManager.getNetworkType() != TelephonyManager.PHONE_TYPE_NONE)
                && !isAirplaneModeOn()));
        Log.d(TAG, "2");
        return (getSimState() == TelephonyManager.SIM_STATE_READY
                && (!"".equals(telephonyManager.getSimOperatorName())
                || telephonyManager.getNetworkType() != TelephonyManager.PHONE_TYPE_NONE)
                && !isAirplaneModeOn());
    }

    public static String getSimCountryIso() {
        // Upper-casing uses Locale.US so that locale rules (for example Turkish dotted i) cannot
        // change the letters.
        return telephonyManager.getSimCountryIso().toUpperCase(Locale.US);
    }

    /**
     * Returns one of the following:
     * CALL_STATE_IDLE, CALL_STATE_RINGING, CALL_STATE_OFFHOOK
     *
     * @return State of Call
     */
    public static int getCallState() {
        Log.d(TAG, "state : " + telephonyManager.getCallState());
        Log.d(TAG, "0,1,2");
        return telephonyManager.getCallState();
    }

    public static boolean isMobileDataConnected() {
        NetworkInfo mData = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // getNetworkInfo may return null when the device has no such network type; that case
        // counts as not connected.
        return mData != null ? mData.isConnected() : false;
    }

    public static boolean isWifiConnected() {
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null ? wifi.isConnected() : false;
    }

    public static boolean isNetworkConnected() {
        return isMobileDataConnected() || isWifiConnected();
    }

    /**
     * Maps the radio type to a generation label. Any type not listed, including
     * NETWORK_TYPE_UNKNOWN, yields "Unknown".
     */
    public static String getNetworkGeneration() {
        String generation;
        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                generation = "2G";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                generation = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                generation = "4G";
                break;
            default:
                generation = "Unknown";
                break;
        }
        return generation;
    }

    /**
     * Returns 1 when SCO is in use and 0 when it is not. It returns -1 when Bluetooth is
     * unsupported or when neither check holds.
     */
    public static int getBluetoothScoState() {
        if (BluetoothManager.isNotSupported) return -1;
        if (BluetoothManager.getInstance().isUsingBluetoothSCO()) {
            return 1;
        } else if (BluetoothManager.getInstance().isNotUsingBluetoothSCO()) {
            return 0;
        }
        return -1;
    }

    public static boolean isBluetoothHeadsetAvailable2() {
        if (BluetoothManager.isNotSupported) return false;
        return BluetoothManager.getInstance().isBluetoothHeadsetAvailable();
    }

    public static void setBluetoothScoEnabledByUser(boolean bluetoothScoEnabledByUser) {
        BluetoothManager.getInstance().bluetoothScoEnabledByUser = bluetoothScoEnabledByUser;
    }

    public static boolean isBluetoothScoEnabledByUser() {
        return BluetoothManager.getInstance().bluetoothScoEnabledByUser;
    }

    /**
     * Does nothing when SCO already reads 0. A state of -1 still goes through the stop, and the
     * user flag is cleared first.
     */
    public static void turnOffBluetoothSco() {
        if (BluetoothManager.isNotSupported) return;
        if (getBluetoothScoState() == 0) return;
        setBluetoothScoEnabledByUser(false);
        logMessage("turnOffBluetoothSco");
        BluetoothManager.getInstance().stopBluetoothSCO();
    }

    /**
     * Starts SCO routing. If no headset is available yet, it checks once more after one second and
     * calls itself again only when a headset has appeared by then.
     */
    public static void turnOnBluetoothSco() {
        logMessage("...isConnectedToBluetoothHeadset ? "
                + isBluetoothHeadsetAvailable2());
        if (BluetoothManager.isNotSupported) return;
        if (getBluetoothScoState() == 1) return;
        if (!isBluetoothHeadsetAvailable2()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    logMessage(".....isConnectedToBluetoothHeadset ? " + isBluetoothHeadsetAvailable2());
                    if (isBluetoothHeadsetAvailable2()) {
                        turnOnBluetoothSco();
                    }
                }
            }, 1000);
            return;
        }
        // If audio can not be routed to bluetooth, the headset is kicked (connect/disconnect hack)
        AudioManager audioManager = BluetoothManager.getInstance().getAudioManager();

        if (audioManager == null) return;
        // The user flag is set before the attempts, so it reads true even if every attempt fails.
        setBluetoothScoEnabledByUser(true);
        /*
         * Start bluetooth connection attempt i.e. startBluetoothSco ,
         * it does not mean we are actually using it for any audio stream
         */
        int numTrial = 0;
        // Tries up to 10 times, sleeping 100 ms before every attempt after the first. This blocks
        // the calling thread for about 900 ms in the worst case.
        while (numTrial < 10) {
            if (numTrial != 0)
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
            if (getBluetoothScoState() == 1)
                break;
            numTrial++;
            logMessage("Bluetooth Sco connection Attempt failed ...retry => numTrial: " + numTrial);
        }
        Log.d(TAG, "a2dp bluethtooth: " + BluetoothManager.getInstance().isNotUsingBluetootA2dpOn());
        // If SCO is still off while A2DP is in use, the headset is disconnected and reconnected.
        // Otherwise, if SCO came on, the state is checked again after 500 ms, and this method runs
        // again if it has dropped to 0.
        if (getBluetoothScoState() == 0 && !BluetoothManager.getInstance().isNotUsingBluetootA2dpOn()) {
            reconnectBluetoothHeadset();
        } else if (getBluetoothScoState() == 1) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    logMessage("(postDelayed) isBluetoothScoOn ? " + getBluetoothScoState());
                    if (getBluetoothScoState() == 0) {
                        turnOnBluetoothSco();
                    }
                }
            }, 500);
            logMessage("Bluetooth Sco Worked! Audio is routed to bluetooth headset");
        }
    }

    /**
     * Disconnects the connected headset, waits 500 ms, reconnects it, waits another 500 ms and
     * restarts SCO, blocking the calling thread for about one second. If the disconnect method
     * cannot be found, no reconnect is tried.
     */
    private static void reconnectBluetoothHeadset() {
        Log.w("BluetoothManager.java", "Start reconnect proc.");

        AudioManager audioManager = BluetoothManager.getInstance().getAudioManager();
        if (audioManager == null) return;

        BluetoothDevice device = BluetoothManager.getInstance().getBluetoothDeviceConnected();
        if (device == null) {
            logMessage("no device ? " + (device == null));
        } else {
            Method m = getDisconnectMethod();
            if (m == null) {
                logMessage("disconnect ? " + (m == null));
            } else {
                try {
                    m.setAccessible(true);
                    // invoke needs the headset proxy from BluetoothManager as the receiver. If
                    // that proxy is null, invoke throws an unchecked exception that the catches
                    // here do not handle.
                    m.invoke(BluetoothManager.getInstance().getBluetoothHeadsetProxy(), device);
                    logMessage("Bluetooth device disconnected");
                } catch (InvocationTargetException e) {
                    logMessage("Unable to invoke disconnect(BluetoothDevice) method on proxy. " + e.toString());
                } catch (IllegalAccessException e) {
                    logMessage("Illegal Access! " + e.toString());
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                m = getConnectMethod();
                if (m == null) {
                    logMessage("connect ? " + (m == null));
                } else {
                    try {
                        m.setAccessible(true);
                        m.invoke(BluetoothManager.getInstance().getBluetoothHeadsetProxy(), device);
                        logMessage("Bluetooth device reconnected");
                    } catch (InvocationTargetException e) {
                        logMessage("Unable to invoke connect(BluetoothDevice) method on proxy. " + e.toString());
                    } catch (IllegalAccessException e) {
                        logMessage("Illegal Access! " + e.toString());
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    audioManager.startBluetoothSco();
                    audioManager.setBluetoothScoOn(true);
                    if (getBluetoothScoState() == 1)
                        logMessage("Bluetooth Sco re-started");
                }
            }
        }
    }

    public static void logMessage(String msg) {
        Log.i(TAG, msg);
        // Also appends to DevLogActivity's static logLines list, which grows with every message
        // logged.
        DevLogActivity.logLines.add(msg);
    }

    @SuppressLint("NewApi")
    private static Method getConnectMethod() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                // connect(BluetoothDevice) is a hidden BluetoothHeadset method, so it is looked up
                // by reflection; null is returned when it is absent or the API level is below
                // Honeycomb.
                return BluetoothHeadset.class.getDeclaredMethod("connect", new Class[]{BluetoothDevice.class});
            } catch (NoSuchMethodException ex) {
                Log.e(TAG, "Unable to find connect(BluetoothDevice) method in BluetoothA2dp proxy.");
            }
        }
        return null;
    }

    @SuppressLint("NewApi")
    private static Method getDisconnectMethod() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                return BluetoothHeadset.class.getDeclaredMethod("disconnect", new Class[]{BluetoothDevice.class});
            } catch (NoSuchMethodException ex) {
                Log.e(TAG, "Unable to find connect(BluetoothDevice) method in BluetoothA2dp proxy.");
            }
        }
        return null;
    }

    public static void logAudioState() {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        Log.d(TAG, "isSpeakerphoneOn : " + audioManager.isSpeakerphoneOn());
        Log.d(TAG, "isWiredHeadsetOn : " + audioManager.isWiredHeadsetOn());
        audioManager.isMusicActive();
    }

    public static void requestAudioFocusIfMusicActive() {
        // Requests transient focus on the voice-call stream only while music is playing, with no
        // focus listener, so focus changes are not reported back.
        if (audioManager.isMusicActive()) {
            // Request audio focus for playback
            int result = audioManager.requestAudioFocus(null,
                    // Use the voice call stream.
                    AudioManager.STREAM_VOICE_CALL,
                    // Request transient focus.
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            Log.d(TAG, " Audio focus requested: " + (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "Granted" : "Denied"));
        }
    }

    public static void resumeMusic() {
        Log.d(TAG, "resumemusic " + "isMusicActive : " + audioManager.isMusicActive());
        // Gives up audio focus with a null listener, which undoes focus taken by the requests in
        // this class.
        audioManager.abandonAudioFocus(null);
    }

    // enable RequestAudioFocus on Music playback
    public static boolean requestMusicFocus() {
        // Asks for permanent focus on the music stream and reports whether it was granted.
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(null,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN)) {
            return true;
        }
        return false;
    }

    public static String getLine1Number() {
        // The result depends on getLine1Number, which may return null or an empty value on devices
        // that do not expose the number.
        return PhoneNumberUtils.stripSeparators(telephonyManager.getLine1Number());
    }

    /**
     * Example: "+82 10-1234-5678" becomes "010-1234-5678" and then "01012345678". "001 202 555
     * 0100" becomes "0012025550100", and the ^00[125689] rule strips "001". A number starting with
     * 007 or 003 also loses the two digits that follow.
     */
    public static String normalizePhoneNumber(String dirty) {
        // Replaces +82 with a leading 0, keeps digits only and strips international dialing prefixes
        return dirty.replace("+82", "0").replaceAll("[^0-9]", "")
                .replaceAll("^00[125689]", "").replaceAll("^00[37]..", "");
    }

    public static boolean isWiredHeadsetOn() {
        return audioManager.isWiredHeadsetOn();
    }

    /**
     * Returns false only when SCO is off and no headset is available, after turning SCO off. When
     * a headset exists it returns true after the turn-on attempt, whatever that attempt's outcome.
     */
    public static boolean ensureBluetoothSco() {
        if (getBluetoothScoState() != 1) {
            if (TelephonyAudioHelper.isBluetoothHeadsetAvailable2()) {
                TelephonyAudioHelper.turnOnBluetoothSco();
            } else {
                TelephonyAudioHelper.turnOffBluetoothSco();
                return false;
            }
        }
        return true;
    }
}
