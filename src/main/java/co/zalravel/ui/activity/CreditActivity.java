package co.zalravel.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;

import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * The app's credits: name, version and the people who made it. Release builds open it with five
 * taps on the main screen's logo, where debug builds open the developer menu.
 */
public class CreditActivity extends BaseActionBarActivity {
    static final BridgeApplication app = BridgeApplication.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app.getTracker(BridgeApplication.TrackerId.APP_TRACKER);

        setContentView(R.layout.activity_credit);
        setActionBarTitle(getString(R.string.credit_activity_title));

        TextView versionText = (TextView) findViewById(R.id.credit_version);
        versionText.setText(getString(R.string.app_name) + " " + app.getAppVersion());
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
