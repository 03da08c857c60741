package co.zalravel.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.ui.activity.InZalraVelActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.RemotePeer;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InCallScreenTest {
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
    public void inCallButtonsTurnOnSpeakerMuteDialpadAndBluetooth() {
        InZalraVelActivity screen = CallUsers.dialAndAnswer(host, "821020000003", CallUsers.member("821020000004", "Friend"),
                "01020000004");
        LinphoneCore core = LinphoneManager.getLc();

        screen.findViewById(R.id.speaker_btn).findViewById(R.id.touch_layout).performClick();
        screen.findViewById(R.id.mute_btn).findViewById(R.id.touch_layout).performClick();
        screen.findViewById(R.id.keypad_btn).findViewById(R.id.touch_layout).performClick();
        View five = screen.findViewById(R.id.layout_keypad_5);
        long now = SystemClock.uptimeMillis();
        five.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        five.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));

        assertTrue(core.isSpeakerEnabled());
        assertTrue(core.isMicMuted());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_keypad).getVisibility());
        assertEquals("5", ((EditText) screen.findViewById(R.id.et_in_bridge_call_keyboard)).getText().toString());

        // No headset is paired: Bluetooth is turned on and its settings open.
        screen.findViewById(R.id.btn_call_screen_bluetooth).performClick();
        host.settle(300);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, host.outside.get(host.outside.size() - 1).getAction());
    }

    @Test
    public void theOtherSidesVideoRequestIsPutToTheUser() {
        InZalraVelActivity screen = CallUsers.dialAndAnswer(host, "821020000005", CallUsers.member("821020000006", "Friend"),
                "01020000006");
        // Video is on in the settings (the developer screen's switch).
        LinphonePreferences.instance().enableVideo(true);
        LinphoneCall call = LinphoneManager.getLc().getCurrentCall();

        RemotePeer.update(call, true);
        assertTrue(host.waitFor(() -> prompt() != null, 3000));
        prompt().getDialog().findViewById(R.id.no).performClick();

        // Answered at once, not by the 30 s timer: the call goes on without video.
        assertTrue(host.waitFor(() -> call.getState() == LinphoneCall.State.StreamsRunning, 3000));
        assertFalse(call.getCurrentParamsCopy().getVideoEnabled());
        assertNull(prompt());

        // Asked again, a Yes turns video on, and the screen stays up with it.
        RemotePeer.update(call, true);
        assertTrue(host.waitFor(() -> prompt() != null, 3000));
        prompt().getDialog().findViewById(R.id.yes).performClick();
        assertTrue(host.waitFor(() -> call.getCurrentParamsCopy().getVideoEnabled(), 3000));
        // The screen takes the video on: with no headset, the sound goes to the speaker, and it
        // stays up past the 3 s after which the video controls would hide.
        assertTrue(host.waitFor(() -> LinphoneManager.getLc().isSpeakerEnabled(), 3000));
        assertFalse(host.waitFor(screen::isFinishing, 4000));
    }

    /** The dialog that asks whether to accept the other side's request, when it shows. */
    private DialogFragment prompt() {
        DialogFragment dialog = (DialogFragment) ((InZalraVelActivity) host.current()).getSupportFragmentManager()
                .findFragmentByTag("Accept Call Update Dialog");
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }
}
