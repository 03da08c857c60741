/*
 * Runs the first registration screen: links to the agreement, privacy and, for a Korean display
 * language, location terms, plus a sign-up button and a Facebook login. Both sign-up paths end in
 * goToSmsAuth, which records the sms step and hands over to RegisterSmsAuthActivity. Bus events
 * hide the sign-up or Facebook button and set the bridge-mobile IP flag, which gates a five-tap
 * switch on the intro text that points the app at the development servers. Back sends an exit log
 * when tracking is on and moves the task to the background.
 */
package co.zalravel.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.FlagHolder;
import co.zalravel.bus.event.VisibilityPair;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.AnalyticsTracker;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.FacebookLoginHelper;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.TelephonyAudioHelper;

import com.squareup.otto.Subscribe;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RegisterIntroActivity extends BaseActivity {
    public static final BridgeApplication app = BridgeApplication.getInstance();
    public static final String TAG = RegisterIntroActivity.class.getSimpleName();

    /**
     * Set to this activity in onCreate so other code can reach the intro screen.
     */
    public static Activity current;
    private TextView introText;
    private RelativeLayout signupButton, facebookButton, introLayout;
    private TextView agreementText, privacyText;
    private FacebookLoginHelper facebookLogin;
    // 브릿지mobile 아이피인지 확인
    private boolean isBridgeMobileIp;
    /**
     * True when the launching intent passes disable_tracking; back press then sends no exit log.
     */
    boolean trackingDisabled = false;
    /**
     * Taps on the intro text counted within the current 2.5 second window.
     */
    private int tapCount = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the listeners below use it; onActivityResult forwards results to it and
        // onDestroy stops it.
        facebookLogin = new FacebookLoginHelper(this);
        setContentView(R.layout.activity_register_intro);
        BusHelper.register(this);

        Log.d(TAG, "onCreate");
        current = this;

        trackingDisabled = getIntent().getBooleanExtra("disable_tracking", false);

        if (trackingDisabled) {
            Log.d(TAG, " deactivated");
        }

        app.getTracker(
                BridgeApplication.TrackerId.APP_TRACKER);

        agreementText = (TextView) findViewById(R.id.agreement_txt);
        agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent agreementIntent = new Intent(RegisterIntroActivity.this, SettingsAgreementActivity.class);
                agreementIntent.putExtra("type", "agreement");
                startActivity(agreementIntent);
            }
        });

        privacyText = (TextView) findViewById(R.id.privacy_txt);
        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent privacyIntent = new Intent(RegisterIntroActivity.this, SettingsAgreementActivity.class);
                privacyIntent.putExtra("type", "privacy");
                startActivity(privacyIntent);
            }
        });

        AppUtils.checkPublicIp();

        introText = (TextView) findViewById(R.id.intro_text);
        introText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps count only while the bridge-mobile flag is set. The first tap schedules a
                // reset 2500 ms later, so five taps must land in that window: taps at 0, 0.5, 1,
                // 1.5 and 2 seconds switch the mode, while a tap at 3 seconds finds the count back
                // at 0 and starts a new window.
                if (isBridgeMobileIp) {
                    if (tapCount == 0) new Handler(Looper.getMainLooper()).postDelayed(new ResetTapCountTask(), 2500);
                    tapCount++;
                    if (tapCount == 5) {
                        // Sets the dev flags, clears the real-US flag and stores the dev API and
                        // search server addresses; the count resets so later taps start over.
                        SpUtils.putBoolean2("force_dev", true);
                        Toast.makeText(RegisterIntroActivity.this, "DEV mode is ON", Toast.LENGTH_LONG).show();
                        tapCount = 0;
                        SpUtils.putBoolean2("admin_dev", true);
                        SpUtils.putBoolean2("admin_real_us", false);
                        app.putValue("api_server", app.getString(R.string.api_server_dev));
                        app.putValue("api_search_server", "dev.search.example");
                    }
                }
            }
            class ResetTapCountTask implements Runnable {
                @Override
                public void run() {
                    tapCount = 0;
                }
            }
        });

        introLayout = (RelativeLayout) findViewById(R.id.intro_layout);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The top margin is 35% of screen width, so a 1080 px wide screen puts the intro block 378
        // px down.
        int height = (int) (metrics.widthPixels * 0.35);
        RelativeLayout.LayoutParams introLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        introLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        introLayoutParams.setMargins(0, height, 0, 0);
        introLayout.setLayoutParams(introLayoutParams);

        TextView locationText = (TextView) findViewById(R.id.location_txt);
        // Compares the default locale's display language with the Korean name; other languages get
        // no location link and no divider before it.
        if ("한국어".equalsIgnoreCase(Locale.getDefault().getDisplayLanguage())) {
            locationText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent locationIntent = new Intent(RegisterIntroActivity.this, SettingsAgreementActivity.class);
                    locationIntent.putExtra("type", "location");
                    startActivity(locationIntent);
                }
            });
        } else {
            TextView divide2 = (TextView) findViewById(R.id.division2);
            divide2.setVisibility(View.GONE);

            locationText.setVisibility(View.GONE);
        }

        signupButton = (RelativeLayout) findViewById(R.id.signup_btn);
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToSmsAuth();
            }
        });

        facebookButton = (RelativeLayout) findViewById(R.id.facebook_btn);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                facebookLogin.login();
            }
        });

        // Only a registered result continues: it logs the Facebook sign-up type, stores the
        // facebook-registered flag and moves to SMS auth; any other result leaves the user on this
        // screen.
        facebookLogin.setListener(new FacebookLoginHelper.FacebookSyncListener() {
            @Override
            public void onSynced(boolean registered, boolean wasSynced) {
                if(registered) {
                    AnalyticsTracker.getInstance().trackEvent(
                            "Register signup type",
                            "Register signup type",
                            "Facebook register type",
                            1);
                    SpUtils.putBoolean2("user_facebook_registered", true);
                    RegisterIntroActivity.this.goToSmsAuth();
                }
            }
        });
    }

    /**
     * Posts a join-tracking record with the SIM country when bugsense_tracking is 1, then stores
     * the sms register step and gps_agreement, starts SMS authentication and finishes so back does
     * not return here.
     */
    private void goToSmsAuth() {
        if (SpUtils.getInt2("bugsense_tracking") == 1) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("country", TelephonyAudioHelper.getSimCountryIso());
            ApiClient.postMapNoCallback(getString(R.string.join_tracking), params);
        }
        SpUtils.putString2("register_step", "sms");
        SpUtils.putBoolean2("gps_agreement", true);
        Intent smsAuthIntent = new Intent(this, RegisterSmsAuthActivity.class);
        startActivity(smsAuthIntent);
        finish();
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
    protected void onDestroy() {
        // Stops the Facebook helper and leaves the bus, matching the setup in onCreate.
        facebookLogin.stopTracking();
        BusHelper.unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes every result to the Facebook helper so its login flow can complete.
        super.onActivityResult(requestCode, resultCode, data);
        facebookLogin.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, trackingDisabled + "");
        // The exit log needs bugsense_tracking set to 1 and tracking not disabled by the intent; a
        // null line-1 number is sent as an empty string. The task then moves to the background
        // instead of the activity finishing.
        if (SpUtils.getInt2("bugsense_tracking") == 1 && !trackingDisabled) {
            String line1number = TelephonyAudioHelper.telephonyManager.getLine1Number();
            Map<String, String> params = new HashMap<String, String>();
            params.put("line1number", line1number == null ? "" : line1number);
            params.put("stage", "IntroExit");
            params.put("country", TelephonyAudioHelper.getSimCountryIso());
            ApiClient.postMapNoCallback(getString(R.string.join_tracking), params);
            Log.d(TAG, "send exit log on backPressed");
        }
        moveTaskToBack(true);
    }

    @Subscribe
    public void onJoinButtonReadyEvent(VisibilityPair event) {
        // A hidden-state event removes the sign-up button; only a visible but inactive event
        // removes the Facebook button, so one event never hides both.
        if (!event.visible) {
            signupButton.setVisibility(View.GONE);
        } else if (!event.active) {
            facebookButton.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void onBrigeMobileIPEvent(FlagHolder event) {
        // Copies the flag that enables the intro-text tap switch.
        if (event.flag) {
            isBridgeMobileIp = true;
        } else {
            isBridgeMobileIp = false;
        }
    }
}
