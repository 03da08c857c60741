/*
 * Shows a yes/no popup whose title and message come from the outside-popup setting strings, and
 * records the user's answer in preferences. createIntent adds FLAG_ACTIVITY_NEW_TASK, which
 * Android requires when an activity is started from a non-activity context. onClick routes three
 * tappable areas: yes writes outside_popup false and outside_popup_setting true, no writes only
 * outside_popup_setting true, and tapping the background closes the screen without writing
 * anything. onStart and onStop bracket the visible period with analytics reporting.
 */
package co.zalravel.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.tool.SpUtils;

import com.google.android.gms.analytics.GoogleAnalytics;

public class PopupActivity extends BaseFragmentActivity implements View.OnClickListener {

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, PopupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BridgeApplication.getInstance().getTracker(BridgeApplication.TrackerId.APP_TRACKER);
        setupViews();
    }

    private void setupViews() {
        setContentView(R.layout.activity_popup);
        TextView title = (TextView) findViewById(R.id.title);
        TextView content = (TextView) findViewById(R.id.content2);

        title.setText(R.string.fragment_setting_titlebar_outside_popup);
        content.setText(R.string.fragment_setting_message_outside_popup);

        ((TextView) findViewById(R.id.positive_txt)).setText(R.string.call_utils_yes);
        ((TextView) findViewById(R.id.negative_txt)).setText(R.string.call_utils_no);

        // Making main clickable lets it consume its own taps, which then do nothing, unlike
        // bg_area, whose tap closes the screen.
        findViewById(R.id.main).setClickable(true);
        findViewById(R.id.bg_area).setOnClickListener(this);

        findViewById(R.id.postive).setOnClickListener(this);
        findViewById(R.id.negative).setOnClickListener(this);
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
    public void onClick(View v) {
        int viewId = v.getId();
        // Both answers set outside_popup_setting to true, so either one marks the question as
        // answered; only yes also clears outside_popup.
        if (viewId == R.id.postive) {
            SpUtils.putBoolean2("outside_popup", false);
            SpUtils.putBoolean2("outside_popup_setting", true);
            finish();
        } else if (viewId == R.id.negative) {
            SpUtils.putBoolean2("outside_popup_setting", true);
            finish();
        } else if (viewId == R.id.bg_area) {
            // Dismissing through the background leaves both preferences untouched.
            finish();
        }
    }
}
