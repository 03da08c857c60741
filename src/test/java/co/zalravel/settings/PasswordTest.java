package co.zalravel.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.PasswordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    private static final int[] KEYS = {R.id.keypad_0, R.id.keypad_1, R.id.keypad_2, R.id.keypad_3, R.id.keypad_4,
            R.id.keypad_5, R.id.keypad_6, R.id.keypad_7, R.id.keypad_8, R.id.keypad_9};
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startBackend();
    }

    private void type(Activity lock, String digits) {
        for (char digit : digits.toCharArray()) {
            lock.findViewById(KEYS[digit - '0']).performClick();
        }
        host.settle(100);
    }

    /** A lock is set by entering the code twice; a mismatch starts over, and unlocking needs the code. */
    @Test
    public void lockIsSetByTheCodeTwiceAndOpensOnlyWithIt() {
        SpUtils.putString2("password", "");
        Activity register = host.open(PasswordActivity.createIntent(AppHost.app(), PasswordActivity.PASSWORD_REGISTER));
        type(register, "1234");
        type(register, "1235");
        assertFalse(register.isFinishing());
        type(register, "2580");
        type(register, "2580");
        assertTrue(register.isFinishing());
        assertEquals("2580", SpUtils.getString2("password"));

        Activity unlock = host.open(PasswordActivity.createIntent(AppHost.app(), PasswordActivity.PASSWORD_UNLOCK));
        String prompt = ((TextView) unlock.findViewById(R.id.message)).getText().toString();
        type(unlock, "1111");
        assertFalse(unlock.isFinishing());
        assertFalse(prompt.equals(((TextView) unlock.findViewById(R.id.message)).getText().toString()));
        type(unlock, "2580");
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
    }
}
