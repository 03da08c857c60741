/*
 * Collects free-text feedback and posts it to the server together with the registered phone
 * number, app version and device model. The submit button checks connectivity and non-empty text;
 * submitFeedback then builds the form and sends it through ApiClient. When a response arrives, the
 * code may update the stored ruby balance and post it on the bus, then shows a toast, hides the
 * keyboard and closes the screen. The "free_ruby" extra read in onCreate is forwarded as a form
 * field.
 */
package co.zalravel.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.data.model.Ruby;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.TelephonyAudioHelper;

import com.android.volley.Response;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFeedbackActivity extends BaseActionBarActivity {

    private static final String TAG = SettingsFeedbackActivity.class.getSimpleName();
    private static final BridgeApplication app = BridgeApplication.getInstance();

    private Button submitButton;
    private EditText contentEditText;
    private boolean freeRuby;
    /**
     * Both fields point at this activity, so the anonymous listeners below can reach it without a
     * qualified this.
     */
    private SettingsFeedbackActivity activity;
    private Context context;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        app.getTracker(BridgeApplication.TrackerId.APP_TRACKER);

        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to false when the extra is absent, and also stays false if there is no
            // Intent.
            freeRuby = intent.getBooleanExtra("free_ruby", false);
            Log.d(TAG, "is free ruby: " + freeRuby);
        }

        setContentView(R.layout.activity_settings_feedback);
        setActionBarTitle(getString(R.string.setting_help_suggestion));

        context = this;
        initViews();
    }

    private void initViews() {
        contentEditText = (EditText) findViewById(R.id.et_help_content);

        submitButton = (Button) findViewById(R.id.img_help_suggestion);
        submitButton.setText(getString(R.string.suggest));

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (TelephonyAudioHelper.isNetworkConnected()) {

                    // The version stays null if the package lookup throws, and it is sent that
                    // way.
                    String version = null;
                    try {
                        version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException ignored) {}

                    // Only an empty field is rejected; text made only of spaces passes.
                    if (contentEditText.getText().toString().length() == 0) {
                        Toast.makeText(context, getString(R.string.settings_help_fill_all_blank),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Email and title are sent as a single space each.
                        submitFeedback(SpUtils.getString2("registered_phone"), " ", " ",
                                contentEditText.getText().toString(), version, Build.MODEL);
                    }
                } else {
                    Toast.makeText(context, getString(R.string.settings_help_check_internet),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override public void onStart() {
        super.onStart();

        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override public void onStop() {
        super.onStop();

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    public void submitFeedback(String registerdPhone, String email, String title, String message,
            String appVersion, String device) {
        Map<String, String> param = new HashMap<>();
        param.put("phone", registerdPhone);
        param.put("email", email);
        param.put("title", title);
        param.put("message", message);
        param.put("app_version", appVersion);
        param.put("device", device);
        // The boolean is sent as the string "true" or "false".
        param.put("free_ruby", String.valueOf(freeRuby));

        ApiClient.postParamsWithListener(getString(R.string.suggestion_submit), param,
                new Response.Listener<String>() {
                    @Override public void onResponse(String response) {
                        Log.d(TAG, "suggestion submit is success");
                        String message = getString(R.string.settings_help_success);
                        try {
                            JSONObject object = new JSONObject(response);
                            // A response without a top-level "row" object, or one that is not
                            // JSON, throws here and falls through to the plain success message.
                            JSONObject row = object.getJSONObject("row");

                            /* Reward Ruby */
                            if (row.has("get_ruby")) {
                                SpUtils.putInt2("user_ruby", row.optInt("remain_ruby"));

                                message = getString(R.string.settings_help_success_ruby);

                                Ruby ruby = new Ruby();
                                ruby.row.remain_ruby = row.optInt("remain_ruby");
                                // The Ruby event is posted through the main-thread helper, so
                                // subscribers receive it on the UI thread.
                                BusHelper.postOnMainThread(ruby);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A parse failure is still reported to the user as a successful
                            // submission.
                            message = getString(R.string.settings_help_success);
                        }

                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();

                        // The keyboard is hidden before finish so it does not stay on screen after
                        // this activity closes.
                        InputMethodManager imm =
                                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(contentEditText.getWindowToken(), 0);
                        activity.finish();
                    }
                });
    }
}
