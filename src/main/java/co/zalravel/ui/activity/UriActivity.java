/*
 * Takes the URI from the launching intent, maps it to a screen in the app, starts that screen and
 * then closes itself whether or not anything was started. Only the host move is recognised. Its to
 * parameter, compared without regard to case, selects NewMainActivity. For recent, friend_list,
 * key_pad and setting it also adds a move_to extra holding the lower-case name, plus a detail
 * extra when that parameter is non-empty. A missing URI, any other host or an unknown to value
 * starts nothing. Google Analytics is told when the activity starts and stops.
 */
package co.zalravel.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import co.zalravel.app.BridgeApplication;
import co.zalravel.tool.StringUtils;

import com.google.android.gms.analytics.GoogleAnalytics;

public class UriActivity extends BaseFragmentActivity {
    public static final String TAG = UriActivity.class.getSimpleName();
    public static final BridgeApplication app = BridgeApplication.getInstance();

    private Uri uri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BridgeApplication.getInstance().getTracker(BridgeApplication.TrackerId.APP_TRACKER);

        // Kept in a field because intentForMove reads its query parameters.
        uri = getIntent().getData();
        if (uri != null) {
            Log.d(TAG, uri.toString());
            final Intent intent = intentForHost(uri.getHost());
            if (intent != null) {
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        }
        finish();
    }

    private Intent intentForHost(String host) {
        // The host comparison is case-sensitive, unlike the to value checked in intentForMove.
        return (host != null && host.equals("move")) ? intentForMove()
                : null/* default */;
    }

    private Intent intentForMove() {
        Intent intent = null;
        String movePage = uri.getQueryParameter("to");
        String autoAction = uri.getQueryParameter("detail");
        if(movePage != null) {
            if(movePage.equalsIgnoreCase("main")) {
                // main opens NewMainActivity with no extras, so any detail value is dropped.
                intent = new Intent(this, NewMainActivity.class);
            } else if(movePage.equalsIgnoreCase("recent")) {
                intent = new Intent(this, NewMainActivity.class);
                // For example, to=Recent&detail=abc gives move_to recent and detail abc, while an
                // empty detail adds no detail extra.
                intent.putExtra("move_to", "recent");

                if(!StringUtils.isEmptyOrNull(autoAction)) {
                    intent.putExtra("detail", autoAction);
                }
            } else if(movePage.equalsIgnoreCase("friend_list")) {
                intent = new Intent(this, NewMainActivity.class);
                intent.putExtra("move_to", "friend_list");

                if(!StringUtils.isEmptyOrNull(autoAction)) {
                    intent.putExtra("detail", autoAction);
                }
            } else if(movePage.equalsIgnoreCase("key_pad")) {
                intent = new Intent(this, NewMainActivity.class);
                intent.putExtra("move_to", "key_pad");

                if(!StringUtils.isEmptyOrNull(autoAction)) {
                    intent.putExtra("detail", autoAction);
                }
            } else if(movePage.equalsIgnoreCase("setting")) {
                intent = new Intent(this, NewMainActivity.class);
                intent.putExtra("move_to", "setting");

                if(!StringUtils.isEmptyOrNull(autoAction)) {
                    intent.putExtra("detail", autoAction);
                }
            }
        }
        // Null when to is absent or matches none of the five names.
        return  intent;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Register Google Analytics
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Register Google Analytics
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
