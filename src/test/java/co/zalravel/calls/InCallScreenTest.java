package co.zalravel.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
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
import org.linphone.core.LinphoneCore;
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
    public void inCallButtonsTurnOnSpeakerMuteAndDialpad() {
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
    }
}
