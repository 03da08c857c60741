// Stand-in for the Linphone Android app's BluetoothManager (the Linphone app is not served by any
// registry): answers about the Bluetooth headset and SCO audio from Android's BluetoothAdapter and
// AudioManager. It binds no headset profile proxy, so it knows no headset device.
package org.linphone;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;

public class BluetoothManager {
    private static BluetoothManager instance;

    /** True on a device without Bluetooth. */
    @SuppressWarnings("deprecation")
    public static final boolean isNotSupported = BluetoothAdapter.getDefaultAdapter() == null;

    public boolean bluetoothScoEnabledByUser;

    public static synchronized BluetoothManager getInstance() {
        if (instance == null) {
            instance = new BluetoothManager();
        }
        return instance;
    }

    /**
     * The audio manager of the running LinphoneService, or null before it is ready.
     */
    public AudioManager getAudioManager() {
        LinphoneService service = LinphoneService.instance();
        return service == null ? null : (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean isUsingBluetoothSCO() {
        AudioManager audioManager = getAudioManager();
        return audioManager != null && audioManager.isBluetoothScoOn();
    }

    public boolean isNotUsingBluetoothSCO() {
        AudioManager audioManager = getAudioManager();
        return audioManager != null && !audioManager.isBluetoothScoOn();
    }

    @SuppressWarnings("deprecation")
    public boolean isNotUsingBluetootA2dpOn() {
        AudioManager audioManager = getAudioManager();
        return audioManager == null || !audioManager.isBluetoothA2dpOn();
    }

    @SuppressWarnings("deprecation")
    public boolean isBluetoothHeadsetAvailable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled()
                && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
    }

    public void stopBluetoothSCO() {
        AudioManager audioManager = getAudioManager();
        if (audioManager != null) {
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
        }
    }

    /**
     * The headset profile proxy. The stand-in binds none (that would need the app to hold the
     * Bluetooth permission), so there is none.
     */
    public BluetoothHeadset getBluetoothHeadsetProxy() {
        return null;
    }

    /**
     * The connected headset device, known only through the profile proxy, so none.
     */
    public BluetoothDevice getBluetoothDeviceConnected() {
        return null;
    }
}
