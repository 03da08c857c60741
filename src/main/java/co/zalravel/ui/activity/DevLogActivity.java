/*
 * Developer screen that shows a process-wide list of log lines. The tester can clear it, redraw
 * it, log the last known network and GPS locations, and switch a magnetic cover detector on and
 * off. Location updates delivered through onNewIntent are appended to the same list. Both location
 * paths then call LocationHelper.fetchNearbyPhonebook with the coordinates. The log view is
 * rebuilt from logLines after each change and on every resume.
 */
package co.zalravel.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.tool.LocationHelper;
import co.zalravel.tool.MagnetCoverDetector;

import java.util.ArrayList;

public class DevLogActivity extends BaseFragmentActivity
{
    public static final String logTag = DevLogActivity.class.getSimpleName();

    /**
     * Static and public, so lines survive the activity being recreated and any code can append to
     * them. buildLogText reads the whole list each time.
     */
    public static ArrayList<String> logLines = new ArrayList<String>();

    private TextView logView;
    private Button clearButton;
    private Button updateButton;
    private Button gpsButton;
    private Button sensorButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_dev_log);

        this.logView = (TextView) this.findViewById(R.id.bluetooth_log);

        this.clearButton = (Button) this.findViewById(R.id.bluetooth_log_clear);
        this.updateButton = (Button) this.findViewById(R.id.bluetooth_log_udpate);
        this.gpsButton = (Button) this.findViewById(R.id.fetch_gps_location);
        this.sensorButton = (Button) this.findViewById(R.id.magnetic_sensor);

        final Context activity = this;

        this.clearButton.setOnClickListener(new View.OnClickListener
                ()
        {
            @Override
            public void onClick(View view)
            {
                // Clears the shared list, not just the view, so the lines stay gone for every
                // later rebuild too.
                logLines.clear();
                DevLogActivity.this.logView.setText("");
            }
        });

        this.updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                DevLogActivity.this.logView.setText(buildLogText());
            }
        });

        this.gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean hasNetworkProvider = false;
                boolean hasGpsProvider = false;
                double longitude = 0;
                double latitude = 0;

                // index 0: network provider, index 1: GPS provider
                Location[] lastLocations = LocationHelper.requestLastLocations((Activity)activity,DevLogActivity.class);
                if (lastLocations[0] != null)
                {
                    hasNetworkProvider = true;
                    longitude = lastLocations[0].getLongitude();
                    latitude = lastLocations[0].getLatitude();

                    logLines.add("Initial! Network provider. Longitude: " + longitude + " / Latitude: " + latitude);
                }

                // Checked after the network entry, so when both are present the GPS coordinates
                // overwrite the network ones. The GPS values are then the ones sent to
                // fetchNearbyPhonebook.
                if (lastLocations[1] != null)
                {
                    hasGpsProvider = true;
                    longitude = lastLocations[1].getLongitude();
                    latitude = lastLocations[1].getLatitude();

                    logLines.add("Initial! GPS provider. Longitude: " + longitude + " / Latitude: " + latitude);
                }


                DevLogActivity.this.logView.setText(DevLogActivity.buildLogText());

                // With neither location available, nothing is fetched and only the redraw above
                // happens.
                if (hasNetworkProvider || hasGpsProvider)
                {
                    // Use the last known location to determine the filtered list
                    logLines.add("List based on Last known location");
                    LocationHelper.fetchNearbyPhonebook(latitude, longitude);
                }
            }
        });

        //////////////////MAGNET
        MagnetCoverDetector.getInstance();

        this.sensorButton.setOnClickListener(new View.OnClickListener(){
            // The toggle state lives in the listener, so it starts off each time the activity is
            // created and the first tap always calls start().
            private boolean sensorOn = false;

            @Override
            public void onClick(View v) {
                sensorOn = !sensorOn;

                if(sensorOn){
                    Toast.makeText(activity, "Magnetic sensor on", Toast.LENGTH_SHORT).show();
                    MagnetCoverDetector.getInstance().start();
                }else{
                    Toast.makeText(activity, "Magnetic sensor off", Toast.LENGTH_SHORT).show();
                    MagnetCoverDetector.getInstance().stop();
                }
            }
        });

        this.logView.setText(this.buildLogText());
    }

    @Override
    protected void onResume()
    {
        // Redraws on return so that lines added while the screen was hidden become visible.
        super.onResume();

        this.logView.setText(this.buildLogText());
    }

    @Override
    protected void onNewIntent(Intent newIntent)
    {
        super.onNewIntent(newIntent);

        Log.i(logTag, "onNewIntent");

        String logMessage = null;
        // Provider 0 means network and 1 means GPS, matching the index order of
        // requestLastLocations. Any other value, including a missing extra, leaves logMessage
        // null, which string concatenation prints as "null".
        int locationProvider = newIntent.getIntExtra("provider", -1);
        if (locationProvider == 0)
        {
            Log.i(co.zalravel.tool.LocationHelper.TAG, "Network provider update");
            logMessage = "Network";
        }
        else if (locationProvider == 1)
        {
            Log.i(co.zalravel.tool.LocationHelper.TAG, "GPS provider update");
            logMessage = "GPS";
        }

        // Missing coordinates default to -1, and that value is still logged and passed to
        // fetchNearbyPhonebook.
        double longitude = newIntent.getDoubleExtra("longitude", -1f);
        double latitude = newIntent.getDoubleExtra("latitude", -1f);
        logLines.add(logMessage + " Provider. Longitude: " + longitude + " / Latitude: " + latitude);
        this.logView.setText(this.buildLogText());

        // Added after the redraw, so this line appears only at the next rebuild.
        logLines.add("List based on Location Update");
        LocationHelper.fetchNearbyPhonebook(latitude, longitude);
    }

    /**
     * Puts a blank line after every line: ["a", "b"] gives "a\n\nb\n\n", and an empty list gives
     * an empty string.
     */
    private static String buildLogText()
    {
        String logText = "";

        int len = DevLogActivity.logLines.size();
        for (int i = 0; i < len; ++i)
            logText += (DevLogActivity.logLines.get(i) + "\n\n");

        return logText;
    }
}
