/*
 * Builds the general settings menu, whose rows open other screens: a web page for the hire row,
 * the agreement screen for the service, privacy and location terms, the license screen and account
 * deactivation. initLayout sets the layout, titles and dividers and hides the hire and location
 * rows unless the saved user_country is KR. onClick maps each row id to an intent. The service,
 * privacy and location rows share one agreement screen and tell it which one they are through a
 * type extra.
 */
package co.zalravel.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.premium.PremiumCallManager;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.TelephonyAudioHelper;
import co.zalravel.ui.component.ChildMenuRow;

import com.google.android.gms.analytics.GoogleAnalytics;

public class SettingsOtherActivity extends BaseActionBarActivity implements View.OnClickListener {

    /**
     * Set to this activity in initLayout and used as the context for every intent built in
     * onClick, so initLayout must run before any click.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BridgeApplication.getInstance().getTracker(BridgeApplication.TrackerId.APP_TRACKER);
        initLayout();
    }

    private void initLayout() {
        setContentView(R.layout.activity_settings_other);
        setActionBarTitle(getString(R.string.fragment_setting_general));
        context = this;

        // Hiring and terms of service
        ChildMenuRow hire = (ChildMenuRow) findViewById(R.id.hire);
        hire.setOnClickListener(this);
        hire.setTitle(getString(R.string.setting_detail_hire));
        hire.setDivVisibility(true);

        ChildMenuRow agreement = (ChildMenuRow) findViewById(R.id.agreement);
        agreement.setOnClickListener(this);
        agreement.setTitle(getString(R.string.register_intro_agreement_service));
        agreement.setDivVisibility(true);

        // Only show if user is in Korea
        if (!SpUtils.getStringOrDefault("user_country", "").equalsIgnoreCase("KR")) {
            // Any country other than KR (compared case-insensitively) removes the hire row with
            // GONE and also turns off the agreement row's divider.
            hire.setVisibility(View.GONE);
            agreement.setDivVisibility(false);
        }

        ChildMenuRow privacy = (ChildMenuRow) findViewById(R.id.privacy);
        privacy.setOnClickListener(this);
        privacy.setTitle(getString(R.string.register_intro_agreement_privacy));
        privacy.setDivVisibility(true);

        ChildMenuRow location = (ChildMenuRow) findViewById(R.id.location);
        location.setOnClickListener(this);
        location.setTitle(getString(R.string.register_intro_agreement_gps));
        location.setDivVisibility(true);

        // Only show if user is in Korea
        if (!SpUtils.getStringOrDefault("user_country", "").equalsIgnoreCase("KR")) {
            // The same country check, read again from SpUtils; GONE removes the location row so
            // the rows below close up.
            location.setVisibility(View.GONE);
        }

        // Licenses
        ChildMenuRow license = (ChildMenuRow) findViewById(R.id.license);
        license.setOnClickListener(this);
        license.setTitle(getString(R.string.register_intro_agreement_license));
        license.setDivVisibility(true);

        // Deactivate account
        ChildMenuRow quit = (ChildMenuRow) findViewById(R.id.quit);
        quit.setOnClickListener(this);
        quit.setTitle(getString(R.string.setting_detail_deactivate));
        // The last row in the list, so its divider is off.
        quit.setDivVisibility(false);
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

    @Override
    public void onClick(View view) {

        final int viewId = view.getId();
        // Built up front for the three rows that open SettingsAgreementActivity; the license and
        // quit branches replace it with their own intent, and the hire branch does not use it.
        Intent intent = new Intent(context, SettingsAgreementActivity.class);

        if (viewId == R.id.hire) {
            // The hire row opens its page with a generic ACTION_VIEW intent only while a network
            // is connected; otherwise PremiumCallManager shows its no-internet dialog and nothing
            // is launched.
            if (TelephonyAudioHelper.isNetworkConnected()) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.company.example/jobs"));
                startActivity(i);
            } else {
                PremiumCallManager.showNoInternetDialog(this);
            }
        } else if (viewId == R.id.agreement) {
            // The type extra holds agreement, privacy or location, telling the shared
            // SettingsAgreementActivity which row opened it.
            intent.putExtra("type", "agreement");
            startActivity(intent);
        } else if (viewId == R.id.privacy) {
            intent.putExtra("type", "privacy");
            startActivity(intent);
        } else if (viewId == R.id.license) {
            intent = new Intent(context, LicenseActivity.class);
            startActivity(intent);
        } else if (viewId == R.id.location) {
            intent.putExtra("type", "location");
            startActivity(intent);
        } else if (viewId == R.id.quit) {
            intent = new Intent(context, SettingsDeactivateActivity.class);
            startActivity(intent);
        }
    }
}
