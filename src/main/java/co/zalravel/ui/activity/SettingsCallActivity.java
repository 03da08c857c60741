/*
 * Settings screen for call options that lists six menu rows and opens a screen for the row that is
 * tapped. onCreate gives each ChildMenuRow its title, makes the activity its click listener and
 * shows a divider under every row except the last. onClick chooses the target by view id. Four
 * rows open SettingsDetailActivity, with a "type" key and display strings passed as extras, and
 * the ringtone and theme rows open their own activities. Analytics is told when the activity
 * starts and stops.
 */
package co.zalravel.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.ui.component.ChildMenuRow;

import com.google.android.gms.analytics.GoogleAnalytics;

public class SettingsCallActivity extends BaseActionBarActivity implements View.OnClickListener {

    public static final String TAG = SettingsCallActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BridgeApplication app = BridgeApplication.getInstance();
        app.getTracker(BridgeApplication.TrackerId.APP_TRACKER);
        setContentView(R.layout.activity_settings_call);
        setActionBarTitle(getString(R.string.fragment_setting_title_call));

        // One variable is reused for every row; each block changes only its own row, so the blocks
        // can be put in any order.
        ChildMenuRow menuRow = (ChildMenuRow) findViewById(R.id.layout_setting_outside_popup);
        menuRow.setTitle(getString(R.string.fragment_setting_titlebar_outside_popup));
        menuRow.setOnClickListener(this);
        menuRow.setDivVisibility(true);

        menuRow = (ChildMenuRow) findViewById(R.id.layout_setting_network_use);
        menuRow.setTitle(getString(R.string.fragment_setting_network_use));
        menuRow.setOnClickListener(this);
        menuRow.setDivVisibility(true);

        menuRow = (ChildMenuRow) findViewById(R.id.layout_setting_auto_connect_free_call);
        menuRow.setTitle(getString(R.string.fragment_setting_auto_connect_free_call));
        menuRow.setOnClickListener(this);
        menuRow.setDivVisibility(true);

        menuRow = (ChildMenuRow) findViewById(R.id.layout_setting_auto_connect_regular_call);
        menuRow.setTitle(getString(R.string.fragment_setting_auto_connect_regular_call));
        menuRow.setOnClickListener(this);
        menuRow.setDivVisibility(true);

        menuRow = (ChildMenuRow) findViewById(R.id.layout_setting_ringtone);
        menuRow.setTitle(getString(R.string.setting_sound_title));
        menuRow.setOnClickListener(this);
        menuRow.setDivVisibility(true);

        menuRow = (ChildMenuRow) findViewById(R.id.layout_setting_theme);
        menuRow.setTitle(getString(R.string.settings_theme_title));
        menuRow.setOnClickListener(this);
        // The theme row is the last one, so its divider is turned off.
        menuRow.setDivVisibility(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with reportActivityStop in onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onClick(View v) {
        // i stays null when the id matches no branch, and then nothing is started.
        Intent i = null;
        int viewID = v.getId();
        // The ids compared here are the six rows registered in onCreate; any other id falls
        // through every branch.
        if(viewID ==R.id.layout_setting_outside_popup){
            i = new Intent(this, SettingsDetailActivity.class);
            i.putExtra("type", "outside_popup");
            // Each detail branch passes its own "type" value; only this branch also passes
            // "default" as true.
            i.putExtra("default", true);
            i.putExtra("title_bar", getString(R.string.fragment_setting_titlebar_outside_popup));
            i.putExtra("title", getString(R.string.fragment_setting_title_outside_popup));
            i.putExtra("subtitle", getString(R.string.fragment_setting_subtitle_outside_popup));
            startActivity(i);
        } else if(viewID ==R.id.layout_setting_network_use){
            i = new Intent(this, SettingsDetailActivity.class);
            i.putExtra("type", "setting_network");
            // Only this branch passes "invert" and "refresh_register", both set to true.
            i.putExtra("invert", true);
            i.putExtra("refresh_register", true);
            i.putExtra("title_bar", getString(R.string.fragment_setting_network_use));
            i.putExtra("title", getString(R.string.fragment_setting_network_use));
            // The subtitle joins two strings with a blank line between them, as the two
            // auto-connect branches also do.
            i.putExtra("subtitle", getString(R.string.fragment_setting_network_check)+"\n\n"+getString(R.string.fragment_setting_network_uncheck));
            startActivity(i);
        } else if(viewID ==R.id.layout_setting_auto_connect_free_call){
            i = new Intent(this, SettingsDetailActivity.class);
            i.putExtra("type", "pstn_to_free_auto");
            i.putExtra("title_bar", getString(R.string.fragment_setting_auto_connect_free_call));
            i.putExtra("title", getString(R.string.fragment_setting_auto_connect_free_call));
            i.putExtra("subtitle", getString(R.string.fragment_setting_auto_connect_oncheck)+"\n\n"+getString(R.string.fragment_setting_auto_connect_offcheck));
            startActivity(i);
        } else if(viewID ==R.id.layout_setting_auto_connect_regular_call){
            i = new Intent(this, SettingsDetailActivity.class);
            // The type value here is "free_to_regular_auto1", with its suffix, while the free-call
            // branch uses "pstn_to_free_auto".
            i.putExtra("type", "free_to_regular_auto1");
            i.putExtra("title_bar", getString(R.string.fragment_setting_auto_connect_regular_call));
            i.putExtra("title", getString(R.string.fragment_setting_auto_connect_regular_call));
            i.putExtra("subtitle", getString(R.string.fragment_setting_free_regular_detail)+"\n\n"+getString(R.string.fragment_setting_free_regular_detail2));
            startActivity(i);
        } else if(viewID ==R.id.layout_setting_ringtone){
            // The ringtone and theme rows open their own screens with no extras.
            startActivity(new Intent(this, SettingsSoundActivity.class));
        } else if(viewID ==R.id.layout_setting_theme){
            startActivity(new Intent(this, SettingsThemeActivity.class));
        }
    }
}
