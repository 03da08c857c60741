/*
 * Customer center screen that offers help rows and opens the matching screen or a web page. The
 * FAQ and suggestion rows are always set up. A support-channel row is shown only when the stored
 * user country is KR, and then it becomes the last row. The FAQ and support rows check
 * connectivity first and show a no-internet dialog when offline.
 */
package co.zalravel.ui.activity;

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

public class SettingsCustomerCenterActivity extends BaseActionBarActivity implements View.OnClickListener {

    public static final String TAG = SettingsCustomerCenterActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BridgeApplication app = BridgeApplication.getInstance();
        app.getTracker(BridgeApplication.TrackerId.APP_TRACKER);
        setContentView(R.layout.activity_settings_customer);
        setActionBarTitle(getString(R.string.fragment_setting_customer_center));

        ChildMenuRow row = (ChildMenuRow) findViewById(R.id.layout_setting_faq);
        row.setTitle(getString(R.string.setting_help_qna));
        row.setOnClickListener(this);

        row = (ChildMenuRow) findViewById(R.id.layout_setting_suggestion);
        row.setTitle(getString(R.string.setting_help_suggestion));
        row.setOnClickListener(this);
        // The comparison ignores case, so "kr" also matches, and a missing value defaults to "",
        // which leaves the extra row hidden. In that case the suggestion row is last and loses its
        // divider.
        if (!SpUtils.getStringOrDefault("user_country", "").equalsIgnoreCase("KR")) {
            row.setDivVisibility(false);
        } else {
            row = (ChildMenuRow) findViewById(R.id.layout_setting_kakao);
            row.setTitle(getString(R.string.fragment_setting_kakao_support));
            row.setOnClickListener(this);
            row.setDivVisibility(false);
            // The support row is made visible only here; otherwise it keeps whatever visibility
            // the layout gives it.
            row.setVisibility(View.VISIBLE);

            // Fetched again because row now points to the support row; the suggestion row keeps a
            // divider since another row now follows it.
            row = (ChildMenuRow) findViewById(R.id.layout_setting_suggestion);
            row.setDivVisibility(true);
        }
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
        int viewID = v.getId();
        if(viewID ==R.id.layout_setting_manual) {
            startActivity(new Intent(this, SettingsManualActivity.class));
        } else if(viewID ==R.id.layout_setting_faq){
            if(TelephonyAudioHelper.isNetworkConnected()) {
                // The FAQ screen opens only when a network connection is present.
                startActivity(new Intent(this, SettingsFaqActivity.class));
            } else {
                PremiumCallManager.showNoInternetDialog(this);
            }
        }  else if(viewID ==R.id.layout_setting_suggestion){
            // The suggestion screen opens without a connectivity check.
            startActivity(new Intent(this, SettingsFeedbackActivity.class));
        }  else if(viewID ==R.id.layout_setting_kakao){
            if(TelephonyAudioHelper.isNetworkConnected()) {
                // Opens the support page in whichever app handles ACTION_VIEW for this URI.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.example/home/channel"));
                startActivity(browserIntent);
            } else {
                PremiumCallManager.showNoInternetDialog(this);
            }
        }
    }
}
