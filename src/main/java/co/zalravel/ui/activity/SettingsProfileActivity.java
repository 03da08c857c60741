/*
 * Hosts the profile settings screen. onCreate sets the layout and title, stores a static reference
 * to the newest instance and requests the app tracker; onStart and onStop report the screen's
 * visibility to Google Analytics. Other code starts it through the two static intent factories.
 */
package co.zalravel.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;

import com.google.android.gms.analytics.GoogleAnalytics;

public class SettingsProfileActivity extends BaseActionBarActivity {
    public static final String TAG = SettingsProfileActivity.class.getSimpleName();
    public static final BridgeApplication application = BridgeApplication.getInstance();

    // Static call to launch this activity
    public static Intent createIntentWithClientId(Context context, String clientId) {
        // Builds on createIntent, so both entry points carry FLAG_ACTIVITY_NEW_TASK; the only
        // difference is the added client_id string extra.
        Intent i = createIntent(context);
        i.putExtra("client_id", clientId);
        return i;
    }

    public static Intent createIntent(Context context) {
        Intent i = new Intent(context, SettingsProfileActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a context that is not an
        // activity, such as the application.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    /**
     * Points at the most recently created screen; onCreate assigns it.
     */
    private static SettingsProfileActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate and set base layout
        setContentView(R.layout.activity_profile_fragment);

        // Set head layout
        setActionBarTitle(getString(R.string.setting_profile_title));

        instance = this;

        // Google Analytics
        application.getTracker(BridgeApplication.TrackerId.APP_TRACKER);
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
