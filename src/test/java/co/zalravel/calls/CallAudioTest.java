package co.zalravel.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.ui.activity.InZalraVelActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class CallAudioTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startBackend();
    }

    @After
    public void tearDown() {
        CallUsers.hangUp();
    }

    @Test
    public void aCallRaisesTheCallVolumeAndDarkensNearTheEar() {
        AudioManager audio = (AudioManager) AppHost.app().getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, 0);
        SensorManager sensors = (SensorManager) AppHost.app().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensorHardware = shadowOf(sensors);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        sensorHardware.addSensor(proximity);

        InZalraVelActivity screen = CallUsers.dialAndAnswer(host, "821020000051", CallUsers.member("821020000052", "Friend"),
                "01020000052");
        assertEquals((int) (max * 0.9), audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        // The proximity sensor's first report only sets it up; then the ear comes near and goes.
        for (float distance : new float[] {5f, 0f}) {
            sensorHardware.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {distance}).build());
        }
        assertFalse(screen.findViewById(R.id.speaker_btn).findViewById(R.id.background).isClickable());
        sensorHardware.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {5f}).build());
        assertTrue(screen.findViewById(R.id.speaker_btn).findViewById(R.id.background).isClickable());

        screen.findViewById(R.id.end_call_layout).performClick();
        assertTrue(host.waitFor(screen::isFinishing, 5000));
        // The finished screen ends.
        host.closeAll();
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }
}
