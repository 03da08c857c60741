package co.zalravel.dev;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.ui.activity.BaseActionBarActivity;

/**
 * Developer test of HomeWatcherReceiver: each home key press while this screen exists adds a
 * line to the screen.
 */
public class HomeKeyWatcherActivity extends BaseActionBarActivity implements HomeWatcherReceiver.HomeKeyListener {
    public static final String TAG = HomeKeyWatcherActivity.class.getSimpleName();

    private TextView logText;
    private int pressCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_test);
        setActionBarTitle("Home Key Watcher");
        logText = (TextView) findViewById(R.id.dev_test_text);

        HomeWatcherReceiver.register(this);
        try {
            HomeWatcherReceiver.addListener(this);
        } catch (Exception e) {
            Log.d(TAG, "addListener: " + e);
        }
    }

    @Override
    public void onHomeKey() {
        pressCount++;
        logText.append("home key " + pressCount + "\n");
    }

    @Override
    protected void onDestroy() {
        HomeWatcherReceiver.unregister(this);
        super.onDestroy();
    }
}
