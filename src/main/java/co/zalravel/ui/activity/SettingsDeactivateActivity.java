/*
 * Account deactivation screen that takes an optional reason of up to 300 characters and, after
 * confirmation, clears local user data and returns to the launch screen. The deactivate button
 * passes the trimmed reason to confirmDeactivate, and five quick taps on the guide text pass an
 * empty reason. confirmDeactivate checks connectivity and asks for confirmation. It then resets
 * stored profile values, sends a report to the server, empties the recent-call database, starts
 * LaunchActivity and finishes both this activity and the main activity. Debug and release builds
 * differ in when the report is sent, and in whether a success toast or a contact reload happens.
 */
package co.zalravel.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.data.BridgeDatabase;
import co.zalravel.data.ContactCache;
import co.zalravel.database.RecentCallDatabase;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.TelephonyAudioHelper;

import com.android.volley.Response;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.HashMap;
import java.util.Map;

public class SettingsDeactivateActivity extends BaseActionBarActivity {

    static final BridgeApplication app = BridgeApplication.getInstance();
    /**
     * Set in onCreate and passed as the context to the database singletons in confirmDeactivate.
     */
    public static Activity currentActivity;
    /**
     * Counts taps on the guide text; it goes back to 0 through the delayed runnable or on the
     * fifth tap.
     */
    private int tapCount = 0;
    EditText reasonInput;
    /**
     * Bound to the main looper so the reset runnable runs on the UI thread, the same thread on
     * which the click handler changes tapCount.
     */
    private Handler handler = new Handler(Looper.getMainLooper());


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app.getTracker(BridgeApplication.TrackerId.APP_TRACKER);
        currentActivity = SettingsDeactivateActivity.this;

        setContentView(R.layout.activity_settings_deactivate);

        setActionBarTitle(getString(R.string.setting_deactivate_title));

        Button okBtn = ((Button) findViewById(R.id.deactivate_btn));
        okBtn.setBackgroundResource(R.drawable.btn_red_selector);
        okBtn.setText(getString(R.string.deactivate_ok_btn));

        reasonInput = ((EditText) findViewById(R.id.et_reason));
        final TextView countText = ((TextView) findViewById(R.id.txt_count_number));

        reasonInput.setPadding(20, 10, 10, 10);

        reasonInput.addTextChangedListener(new TextWatcher() {
            // Holds the text as it was before each edit, so an edit that goes past the limit can
            // be undone.
            String previousText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // With 298 characters, pasting 5 gives 303, so the 298-character text is restored
                // and the cursor is put at the start of the edit. setText calls this watcher again
                // with the restored text, which takes the else branch and updates the counter.
                if (s.length() > 300) {
                    reasonInput.setText(previousText);
                    reasonInput.setSelection(start);
                } else {
                    int count_int = s.length();
                    // Shows the current length against the limit, for example "42/300".
                    countText.setText(String.valueOf(count_int) + "/300");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        String strGuide = getString(R.string.settings_deactivate_guide);

        ((TextView) findViewById(R.id.guide)).setText(AppUtils.highlightRedText(strGuide));

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View drawable) {
                // Surrounding whitespace is trimmed, and an empty reason is still accepted.
                String reason = reasonInput.getText().toString().trim();
                confirmDeactivate(reason);
            }
        });

        // Five taps on the guide within two seconds start deactivation without a reason
        ((TextView) findViewById(R.id.guide)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the first tap of a series schedules the reset, so the two-second window
                // counts from that tap. Taps at 0, 0.5, 1 and 1.5 seconds reach four, and the
                // reset at 2 seconds clears them.
                if (tapCount == 0) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tapCount = 0;
                        }
                    }, 2000);
                }

                tapCount++;

                if (tapCount == 5) {
                    // Reset before confirming so that a sixth tap starts a new series; the
                    // runnable already posted still sets the count to zero when it runs.
                    tapCount = 0;
                    confirmDeactivate("");
                }
            }
        });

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

    private void confirmDeactivate(final String reason) {
        // Cleared before the connectivity check, so it is false even when only the offline toast
        // is shown.
        SpUtils.putBoolean2("splash_done", false);
        if (TelephonyAudioHelper.isNetworkConnected()) {
            // The listener below runs only when the user taps the dialog's deactivate button.
            DialogHelper.showConfigurableCustomAlert(this, null, getResources().getString(R.string.setting_detail_deactivate_dialog_txt), getResources().getString(R.string.deactivate), new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    // Stays null if the package lookup fails, and the report is then sent with a
                    // null version.
                    String versionName = null;
                    try {
                        versionName = SettingsDeactivateActivity.this.getPackageManager().getPackageInfo(SettingsDeactivateActivity.this.getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        //NOP
                    }

                    // Read before the profile values are cleared below, because the report needs
                    // the number.
                    String registeredPhone = SpUtils.getString2("registered_phone");

                    if (app.isDebugBuild()) {
                        SpUtils.putBoolean2("is_registered", false);
                        SpUtils.putBoolean2("has_image", false);
                        SpUtils.putString2("registered_phone", "");
                        SpUtils.putString2("user_name", "");
                        SpUtils.putString2("user_birthday", "");
                        SpUtils.putString2("user_gender", "");
                        SpUtils.putBoolean2("user_facebook_registered", false);
                        SpUtils.putBoolean2("is_message", false);
                        // In debug builds the report is sent unless debug_deactivate has been set
                        // to false; its default is true.
                        if (SpUtils.getBooleanOrDefault("debug_deactivate", true)) {
                            sendDeactivationReport(registeredPhone, reason, versionName, Build.MODEL);
                        }

                        BridgeDatabase.getInstance(currentActivity).getInvitedContactsFlag();
                        RecentCallDatabase.getInstance(currentActivity).deleteAll();
                        // Only the debug path reloads the contact cache.
                        ContactCache.getInstance().reload();

                        Intent intent = new Intent(SettingsDeactivateActivity.this, LaunchActivity.class);
                        // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing
                        // LaunchActivity in the task; the two extras go to LaunchActivity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("close", true);
                        intent.putExtra("disable_tracking", true);

                        startActivity(intent);
                        // Runs after LaunchActivity has been requested and before either activity
                        // is finished.
                        initLayout();

                        // Relies on the main activity having set its static instance; finishing it
                        // and this activity leaves LaunchActivity on screen.
                        NewMainActivity.instance.finish();
                    SettingsDeactivateActivity.this.finish();
                    }
                    else {
                        SpUtils.putBoolean2("is_registered", false);
                        SpUtils.putBoolean2("has_image", false);
                        SpUtils.putString2("registered_phone", "");
                        SpUtils.putString2("user_name", "");
                        SpUtils.putString2("user_birthday", "");
                        SpUtils.putString2("user_gender", "");
                        SpUtils.putBoolean2("user_facebook_registered", false);
                        SpUtils.putBoolean2("is_message", false);
                        if (!app.isDebugBuild())
                            sendDeactivationReport(registeredPhone, reason, versionName, Build.MODEL);

                        BridgeDatabase.getInstance(currentActivity).getInvitedContactsFlag();
                        RecentCallDatabase.getInstance(currentActivity).deleteAll();

                        // Only the release path shows the success toast.
                        Toast.makeText(SettingsDeactivateActivity.this, getString(R.string.settings_deactivate_success), Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(SettingsDeactivateActivity.this, LaunchActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("close", true);
                        intent.putExtra("disable_tracking", true);

                        startActivity(intent);
                        initLayout();

                        NewMainActivity.instance.finish();
                        SettingsDeactivateActivity.this.finish();
                    }
                }
            }, true, true, true, null);
        } else {
            String toastText = getString(R.string.settings_deactivate_check_internet);
            Toast.makeText(SettingsDeactivateActivity.this, toastText, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the phone number, reason, app version and device model as form parameters to the
     * address in deactivate_submit; the response is ignored.
     */
    public void sendDeactivationReport(String num, String reason, String version, String device) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", num);
        params.put("reason", reason);
        params.put("app_version", version);
        params.put("device", device);

        String announcement = getString(R.string.deactivate_submit);
        ApiClient.postParamsWithListener(announcement, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {

            }
        });
    }

    // Removes every entry from the DEFAULT shared preferences
    public void initLayout() {
        // Each key found in the DEFAULT file is passed to SpUtils.remove2 in turn; when the file
        // is empty, nothing happens.
        for (Map.Entry<String, ?> entry : app.getApplicationContext().getSharedPreferences("DEFAULT", 0).getAll().entrySet()) {
            SpUtils.remove2(entry.getKey());
        }
    }
}
