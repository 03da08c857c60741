/*
 * Shows the installed app version next to a market version fetched at start-up, plus a coloured
 * call-state line built from Linphone account and registration state. onCreate hands initLayout to
 * LinphoneServiceRestarter.restartService as a callback. initLayout enables or disables the first
 * account by CallUtils.isBridgeUsable and refreshes registrations. It then goes through
 * restartService again before updateRegistrationState. That method picks text and colour from the
 * account count, the first proxy config's state, connectivity and two stored flags. Failed or
 * other states re-run initLayout on a growing delay, and the in-progress state polls every 500 ms,
 * all through one handler that onDestroy clears.
 */
package co.zalravel.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.CallUtils;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.LinphoneServiceRestarter;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.TelephonyAudioHelper;

import com.android.volley.Response;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;

public class SettingsVersionActivity extends BaseActionBarActivity {
    public static final String tag = SettingsVersionActivity.class.getSimpleName();
    public static final BridgeApplication app = BridgeApplication.getInstance();
    /**
     * Static, so the count is shared by every instance and survives recreating the activity; only
     * a RegistrationOk result resets it to 0.
     */
    public static int retryCount = 0;
    /**
     * Set in onCreate; updateRegistrationState reads its strings through this reference rather
     * than through the instance that runs it.
     */
    public static Activity currentActivity;
    private TextView newVersionText;
    private Button newVersionButton;
    /**
     * Defaults to false and is only set by the Play Store branch, so in the other branch a tap on
     * the button always opens the market page.
     */
    private boolean upToDate;

    private TextView stateText;
    private TextView callStatusHeader;

    /**
     * Every retry and poll is posted here, which lets onDestroy cancel them all with one call.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app.getTracker(BridgeApplication.TrackerId.APP_TRACKER);

        // Must run before any state callback fires, because updateRegistrationState calls
        // getString on this static reference.
        currentActivity = this;

        setContentView(R.layout.activity_settings_version);
        setActionBarTitle(getString(R.string.setting_version_title_));

        TextView appVersion = (TextView) findViewById(R.id.txt_my_version);
        appVersion.setText(app.getAppVersion());
        newVersionText = (TextView) findViewById(R.id.txt_new_version);
        newVersionButton = (Button) findViewById(R.id.new_version_btn);
        newVersionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!upToDate) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + "co.zalravel")));
                }
            }
        });

        // Dismissed only from whichever version-check listener fires below.
        final ProgressDialog progressDialog =
                DialogHelper.showProgress(this, getString(R.string.please_wait));

        // Assigned before the restart callback is registered, so updateRegistrationState's null
        // check on stateText sees the view.
        stateText = (TextView) findViewById(R.id.txt_row_setting_state);

        LinphoneServiceRestarter.restartService(app, handler, new Runnable() {
            @Override
            public void run() {
                initLayout();
            }
        });

        callStatusHeader = (TextView) findViewById(R.id.txt_call_status_header);

        // The stored user_country value picks the lookup; a missing value defaults to an empty
        // string and so takes the Play Store path. The CN branch only fills in the version text:
        // it never reveals the button or guide text and never sets upToDate.
        if ("CN".equals(SpUtils.getStringOrDefault("user_country", ""))) {
            AppUtils.checkLatestVersion(new Response.Listener<String>() {
                @Override
                public void onResponse(String marketVersion) {
                    Log.d(tag, "marketVersion : " + marketVersion);
                    newVersionText.setText(marketVersion);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            });
        } else {
            String packageName = getPackageName();
            AppUtils.checkPlayStoreVersion(packageName, new Response.Listener<String>() {

                @Override
                public void onResponse(String marketVersion) {
                    Log.d(tag, "marketVersion : " + marketVersion);
                    newVersionText.setText(marketVersion);
                    newVersionButton.setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.guide_txt)).setVisibility(View.VISIBLE);
                    // A result of 0 or more is treated as installed being the same as or newer
                    // than the market version; any negative result offers the update and makes the
                    // button open the market.
                    if (!(AppUtils.compareVersions(app.getAppVersion(), marketVersion) >= 0)) {
                        newVersionButton.setText(getString(R.string.setting_version_btn));
                        upToDate = false;
                    } else {
                        newVersionButton.setText(getString(R.string.setting_version_current_version));
                        upToDate = true;
                    }
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stop the analytics tracking
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        // Removes pending retries and 500 ms polls so none of them runs initLayout or touches
        // views after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Only account index 0 is toggled, on when the bridge is usable and off otherwise, and
     * registrations are refreshed before the state is read. Runs from the first service restart
     * and from each scheduled retry, after that retry has incremented retryCount.
     */
    public void initLayout() {
        if (LinphonePreferences.instance().getAccountCount() > 0) {
            if (!CallUtils.isBridgeUsable()) {
                LinphonePreferences.instance().setAccountEnabled(0, false);
            } else {
                LinphonePreferences.instance().setAccountEnabled(0, true);
            }
            LinphoneManager.getLc().refreshRegisters();
        }
        checkStateWhenReady();
    }

    /**
     * Each state read goes through restartService first; this is also the target of the 500 ms
     * poll while registration is in progress.
     */
    public void checkStateWhenReady() {

        LinphoneServiceRestarter.restartService(app, handler, new Runnable() {
            @Override
            public void run() {
                updateRegistrationState();
            }
        });
    }


    public void updateRegistrationState() {

        Log.d(tag, "regStateUpdateCont");
        // Passes the current call, which may be null when no call is active.
        LinphoneService.instance().refreshIncallIcon(LinphoneManager.getLc().getCurrentCall());

        // Inputs for the reason chain used in every non-free branch: connectivity, and the flags
        // stored under setting_bridge and setting_network.
        boolean network = TelephonyAudioHelper.isNetworkConnected();
        boolean allow3g = SpUtils.getBoolean2("setting_bridge");
        boolean allow2g = SpUtils.getBoolean2("setting_network");

        // If the view is missing or the service is not ready, nothing is shown and no retry or
        // poll is scheduled.
        if (stateText != null && LinphoneService.isReady()) {
            // With no account, or with the first one disabled, there is no registration to
            // inspect, so only text is set and nothing is retried.
            if (LinphonePreferences.instance().getAccountCount() == 0 || !LinphonePreferences.instance().isAccountEnabled(0)) {

                if (LinphonePreferences.instance().getAccountCount() == 0) {
                    Log.d(tag, "LinphonePreferences.instance().getAccountCount() == 0");
                    // With no account at all, a usable bridge still shows the free-call text.
                    if (!CallUtils.isBridgeUsable()) {
                        // Reasons are checked in order: no network, then setting_bridge off, then
                        // setting_network on or Wi-Fi connected (normal call), else only-Wi-Fi.
                        // For example, network up, setting_bridge on, setting_network off and no
                        // Wi-Fi gives the only-Wi-Fi reason.
                        if (!network)
                            setStateText("regular", currentActivity.getString(R.string.fragment_setting_reason_nonetwork));
                        else if (!allow3g)
                            setStateText("regular", currentActivity.getString(R.string.fragment_setting_reason_nobridge));
                        else if (allow2g || TelephonyAudioHelper.isWifiConnected())
                            setStateText("regular", currentActivity.getString(R.string.dialog_settings_state_detail_normal_call));
                        else
                            setStateText("regular", currentActivity.getString(R.string.fragment_setting_reason_onlywifi));
                    } else {
                        setStateText("free", currentActivity.getString(R.string.dialog_settings_state_detail_free_call));
                    }
                } else {
                    if (!network)
                        setStateText("regular", currentActivity.getString(R.string.fragment_setting_reason_nonetwork));
                    else if (!allow3g)
                        setStateText("regular", currentActivity.getString(R.string.fragment_setting_reason_nobridge));
                    else if (allow2g || TelephonyAudioHelper.isWifiConnected())
                        setStateText("regular", currentActivity.getString(R.string.dialog_settings_state_detail_normal_call));
                    else
                        setStateText("regular", currentActivity.getString(R.string.fragment_setting_reason_onlywifi));
                }

            } else if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
                // Only the first proxy config is read, and an empty list leaves the text
                // unchanged.
                LinphoneProxyConfig[] prxCfgs = LinphoneManager.getLc().getProxyConfigList();
                // Only the first proxy config is checked
                if (prxCfgs.length > 0) {
                    LinphoneProxyConfig prxCfg = prxCfgs[0];
                    // An identity that cannot be turned into an address ends the update silently,
                    // with no text change and no retry.
                    try {
                        LinphoneCoreFactory.instance().createLinphoneAddress(prxCfg.getIdentity());
                    } catch (LinphoneCoreException e) {
                        return;
                    }

                    if (prxCfg.getState() == LinphoneCore.RegistrationState.RegistrationOk) {
                        setStateText("free", currentActivity.getString(R.string.dialog_settings_state_detail_free_call));
                        // Success clears the shared counter so later failures get the full set of
                        // retries again.
                        retryCount = 0;
                    } else if (prxCfg.getState() == LinphoneCore.RegistrationState.RegistrationFailed) {
                        if (!network)
                            setStateText("regular", currentActivity.getString(R.string.fragment_setting_reason_nonetwork));
                        else if (!allow3g)
                            setStateText("regular", currentActivity.getString(R.string.fragment_setting_reason_nobridge));
                        else if (allow2g || TelephonyAudioHelper.isWifiConnected())
                            setStateText("regular", currentActivity.getString(R.string.dialog_settings_state_detail_normal_call));
                        else
                            setStateText("regular", currentActivity.getString(R.string.fragment_setting_reason_onlywifi));

                        // The delay is 2000 * 2^retryCount ms, posted while retryCount is 0, 1 or
                        // 2, which gives 2 s, 4 s and 8 s. The runnable increments the counter
                        // before calling initLayout, so after the third retry it is 3 and no more
                        // are posted.
                        if (retryCount <= 2) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    retryCount++;
                                    initLayout();
                                }
                            }, (int) (2000 * Math.pow(2, retryCount)));
                        }
                        // Logs the count before the pending runnable increments it.
                        Log.d(tag, "registration retry " + retryCount);

                    } else if (prxCfg.getState() == LinphoneCore.RegistrationState.RegistrationProgress) {
                        // The poll keeps repeating for as long as the state stays in progress and
                        // does not use retryCount.
                        setStateText("connecting", currentActivity.getString(R.string.dialog_settings_state_detail_server_connect));
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkStateWhenReady();
                            }
                        }, 500);
                    } else {
                        // This first text is overwritten at once by the reason chain below; the
                        // retry schedule is the same as for a failed registration.
                        setStateText("regular", currentActivity.getString(R.string.dialog_settings_state_detail_normal_call));
                        if (!network) {
                            setStateText("regular", currentActivity.getString(R.string.fragment_setting_reason_nonetwork));
                        } else if (!allow3g) {
                            setStateText("regular", currentActivity.getString(R.string.fragment_setting_reason_nobridge));
                        } else if (allow2g || TelephonyAudioHelper.isWifiConnected()) {
                            setStateText("regular", currentActivity.getString(R.string.dialog_settings_state_detail_normal_call));
                        } else {
                            setStateText("regular", currentActivity.getString(R.string.fragment_setting_reason_onlywifi));
                        }
                        if (retryCount <= 2) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    retryCount++;
                                    initLayout();
                                }
                            }, (int) (2000 * Math.pow(2, retryCount)));
                        }
                        Log.d(tag, "registration retry " + retryCount);
                    }
                }
            }
        }
    }

    /**
     * The state key picks the colour; any key other than free, regular or connecting leaves the
     * previous colour in place.
     */
    private void setStateText(String state, String text) {
        if (stateText != null) {
            stateText.setText(text);
            if (state.equals("free"))
                stateText.setTextColor(getResources().getColor(R.color.bridge_bar_free));
            else if (state.equals("regular"))
                stateText.setTextColor(getResources().getColor(R.color.regular_call));
            else if (state.equals("connecting"))
                stateText.setTextColor(getResources().getColor(R.color.connecting));
        }
    }
}
