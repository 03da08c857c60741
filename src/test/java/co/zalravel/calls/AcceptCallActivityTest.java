package co.zalravel.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import co.zalravel.AppHost;
import co.zalravel.tool.CallUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AcceptCallActivityTest {
    private final AppHost host = new AppHost();

    @Test
    public void acceptingARegularCallPressesTheHeadsetHookAndCloses() {
        CallUtils.launchAcceptCall(AppHost.app());
        host.settle(300);

        List<Integer> hook = new ArrayList<>();
        for (Intent broadcast : shadowOf(AppHost.app()).getBroadcastIntents()) {
            KeyEvent key = broadcast.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (Intent.ACTION_MEDIA_BUTTON.equals(broadcast.getAction()) && key.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
                hook.add(key.getAction());
            }
        }
        assertEquals(List.of(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP), hook);
        assertNull(host.current());
    }
}
