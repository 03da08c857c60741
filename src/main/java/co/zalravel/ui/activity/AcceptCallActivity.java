package co.zalravel.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import co.zalravel.tool.CallUtils;

/**
 * Screen without a view that answers the ringing regular call. Apps cannot answer a cellular call
 * directly, so it sends the headset hook key press that the phone app answers on, while this
 * screen is in front and shown over the lock screen, and then closes.
 */
public class AcceptCallActivity extends Activity {
    public static final String TAG = AcceptCallActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "answer regular call");
        CallUtils.sendHeadsetHookKey(this);
        finish();
    }
}
