package co.zalravel.dev;

import android.os.Bundle;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.chat.LocationTracker;
import co.zalravel.ui.activity.BaseActionBarActivity;

/**
 * Developer test screen that shows the location LocationTracker last reported.
 */
public class LocationTestActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_test);
        setActionBarTitle("Location Test");

        TextView text = (TextView) findViewById(R.id.dev_test_text);
        LocationTracker tracker = LocationTracker.getInstance();
        text.setText("latitude: " + tracker.getLatitude() + "\nlongitude: " + tracker.getLongitude());
    }
}
