package co.zalravel.ui.activity;

import android.os.Bundle;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;

import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * Guide to charging premium call credit, opened from the guide link on the credit screen.
 */
public class CreditMenualActivity extends BaseActionBarActivity {
    static final BridgeApplication app = BridgeApplication.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app.getTracker(BridgeApplication.TrackerId.APP_TRACKER);

        setContentView(R.layout.activity_credit_menual);
        setActionBarTitle(getString(R.string.credit_menual_title));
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
