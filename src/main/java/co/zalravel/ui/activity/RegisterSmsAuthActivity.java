/*
 * Drives the phone-number verification step of sign-up. The user picks a country and enters a
 * number, and sendAuthRequest normalizes it into calling-code form, saves it as "registered_phone"
 * and asks the server for a code. Depending on the reply, one of three things happens: the server
 * sends the SMS itself, the code is filled in directly, or sendSms texts the code from this device
 * to the entered number. A high-priority SMS_RECEIVED receiver registered by initLayout catches
 * the message and auto-fills the code. confirmSmsAfterDelay then calls confirmAuthNumber, which
 * stores the returned profile, SIP credentials and API server choice in preferences before moving
 * on. Shared fields such as progressDialog, canConfirm, countryCode, countryNumCode and
 * localNumbers carry state between these asynchronous callbacks.
 */
package co.zalravel.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.TitleSpec;
import co.zalravel.data.model.Testphone;
import co.zalravel.network.NetworkClient;
import co.zalravel.premium.PremiumCallManager;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.CallUtils;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.NumberCheck;
import co.zalravel.tool.PhoneNumberTools;
import co.zalravel.tool.ServerLocator;
import co.zalravel.tool.ServerManager;
import co.zalravel.tool.SignupManager;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;
import co.zalravel.tool.TelephonyAudioHelper;
import co.zalravel.ui.component.ActionBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen with two alternative layouts, a number-request form and a code-entry form; the persisted
 * "auth_sms_sent" flag decides which one is shown on each resume.
 */
public class RegisterSmsAuthActivity extends BaseActionBarActivity {
    private static final String TAG = RegisterSmsAuthActivity.class.getSimpleName();
    /**
     * Application singleton, captured once when the class loads; used for the tracker and for the
     * api_server values.
     */
    private static final BridgeApplication bridgeApp = BridgeApplication.getInstance();
    /**
     * Kept so the previous receiver can be unregistered before initLayout registers a new one, and
     * again in onDestroy.
     */
    private BroadcastReceiver smsReceiver = null;
    /**
     * Listens for the "SMS_SENT" broadcast of the most recent sendSms call; it is replaced on
     * every send so only one stays registered.
     */
    private BroadcastReceiver sentReceiver = null;
    private AlertDialog alertDialog = null;
    private ProgressDialog progressDialog = null;
    private String countryCode;
    private TextView authButton;
    private Button codeButton;
    private EditText phoneInput, confirmInput;
    /**
     * Created when the activity is constructed, so its delayed posts run on that thread; all
     * one-second delays in this class go through it.
     */
    private Handler handler = new Handler();
    /**
     * Accepted requests since the last reset; sendAuthRequest blocks new requests once it exceeds
     * 5 within 300000 ms of the last request.
     */
    private int requestCount = 0;
    /**
     * Taps on the action-bar title; it goes back to 0 2500 ms after the first tap of a burst.
     */
    private int titleTapCount = 0;
    /**
     * Time in ms of the last accepted request; it drives both the 20-second cooldown and the
     * 5-minute lockout.
     */
    private long lastRequestTime = 0;
    private TelephonyManager telephonyManager;
    /**
     * Numeric calling code without "+", prepended to the number after any trunk prefix is
     * stripped.
     */
    private String countryNumCode;
    /**
     * Trunk prefixes of the chosen country; the first one found at the start of the number is
     * removed before normalizing.
     */
    private String[] localNumbers;
    private TextView countryText;
    private RelativeLayout countryLayout;
    /**
     * False while a confirmation request is in flight, so repeated Enter presses or SMS auto-fills
     * do not post the code twice.
     */
    private boolean canConfirm = true;
    /**
     * Static, so it is shared across instances; sendAuthRequest sets it to the country label,
     * which becomes the analytics label in reportSmsDelay.
     */
    private static String countryName;
    /**
     * Set in sendAuthRequest; confirmAuthNumber subtracts it to measure how long the code took to
     * arrive.
     */
    private long sendTimeMillis;
    /**
     * True only when the code came from the SMS receiver; it controls the success toast and is
     * cleared when a code is rejected.
     */
    private boolean smsAutoFilled = false;
    private Context context = this;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The returned tracker is not kept here; reportSmsDelay fetches it again when it sends an
        // event.
        bridgeApp.getTracker(BridgeApplication.TrackerId.APP_TRACKER);
        setContentView(R.layout.activity_register_sms_auth);
        setActionBarSubtitle(getString(R.string.register_sms_auth_title), ActionBar.STANDARD_TITLE);

        // Back is disabled in the action bar, and onBackPressed only moves the task to the
        // background.
        setBackButtonEnabled(false);
        setDevMenuVisible(true);

        codeButton = (Button) findViewById(R.id.code_btn);
        codeButton.setText(R.string.register_sms_auth_continue);
        phoneInput = (EditText) findViewById(R.id.et_signup_phone);

        phoneInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneInput.setEnabled(true);
                phoneInput.setFocusable(true);
            }
        });

        // Five taps on the title within 2.5 seconds send GET /testphone/<normalized number>. If
        // the response marks the number as a test phone, the dev flags are set and the API and
        // search servers are switched.
        setActionButton(new View.OnClickListener() {
            public void onClick(View view) {
                Log.d(TAG, "title onclick");
                // Only the first tap of a burst schedules the reset, so the 2500 ms window is
                // counted from that tap.
                if (titleTapCount == 0) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new ResetCountRunnable(), 2500);
                }

                titleTapCount++;
                // The check is for exactly 5, so a sixth or later tap in the same window does not
                // send the request again.
                if (titleTapCount == 5) {
                    // Uses the number currently in the field and the ISO country code currently
                    // selected.
                    String number = PhoneNumberTools.normalizeNumber(phoneInput.getText().toString(), countryCode);
                    String url = "/testphone/" + number;
                    final NetworkClient api = NetworkClient.getInstance();
                    api.sendRequest(Request.Method.GET, url, new HashMap<>(), new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            //for test mode
                            Testphone testphone = new Gson().fromJson(response, Testphone.class);
                            // The test flag is read from the nested row object of the Gson-mapped
                            // response; a false value leaves every setting as it was.
                            boolean isTest = testphone.row.testphone;
                            if (isTest) {
                                Toast.makeText(RegisterSmsAuthActivity.this, "DEV mode is ON", Toast.LENGTH_LONG).show();
                                SpUtils.putBoolean2("force_dev", true);
                                SpUtils.putBoolean2("admin_dev", true);
                                SpUtils.putBoolean2("admin_real_us", false);
                                bridgeApp.putValue("api_server", bridgeApp.getString(R.string.api_server_dev));
                                bridgeApp.putValue("api_search_server", "dev.search.service.example");
                                setDevMenuVisible(true);
                            }
                        }
                    }, null, false);
                }
            }

            // Posted to the main looper by the first tap; it ends the tap-count window.
            class ResetCountRunnable implements Runnable {
                public void run() {
                    titleTapCount = 0;
                }
            }

        }, ActionBar.STANDARD_TITLE);

        confirmInput = (EditText) findViewById(R.id.et_sign_confirm);
        countryLayout = (RelativeLayout) findViewById(R.id.country_layout);
        countryText = (TextView) findViewById(R.id.country_txt);
        authButton = (TextView) findViewById(R.id.btn_signup_auth);
        authButton.setText(R.string.sms_auth_request);

        // Get carrier info to set default country code, etc.
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        PhoneNumberTools.CountryInfo cc;
        // With a SIM, the country comes from the SIM ISO code, upper-cased with Locale.US to match
        // the map keys. It falls back to the device locale's country and then to "US", so cc is
        // never null below.
        if (TelephonyAudioHelper.isSimReady()) {
            cc = PhoneNumberTools.countries.get(telephonyManager.getSimCountryIso().toUpperCase(Locale.US));
            if (cc == null) {
                String country = Locale.getDefault().getCountry();
                cc = PhoneNumberTools.countries.get(country);
                if (cc == null) {
                    cc = PhoneNumberTools.countries.get("US");
                }
            }

            countryText.setText(cc.getName() + "(" + cc.getDialCode() + ")");
            countryCode = cc.getIso();
            countryNumCode = cc.getCountryCode();
            localNumbers = cc.getTrunkPrefixes();
            Log.d(TAG, "cc.getCountry() : " + cc.getName() + ", cc.getPlusCode() : " + cc.getDialCode());
            // getLine1Number may return null, and then the phone field keeps its layout default.
            String num = telephonyManager.getLine1Number();
            if (num != null) {
                // Outside KR, the calling code is cut from the start of the normalized number with
                // an anchored regex. For example, with code "1", "15551234567" becomes
                // "5551234567". KR numbers are formatted by formatForDevice instead.
                if(!"KR".equals(cc.getIso())) {
                    phoneInput.setText((PhoneNumberTools.normalizeNumber(num, cc.getIso()).replaceAll("^" + cc.getCountryCode(), "")));
                }else {
                    phoneInput.setText((PhoneNumberTools.formatForDevice(PhoneNumberTools.normalizeNumber(num, cc.getIso()))));
                }
                Log.d(TAG, "num before : " + PhoneNumberTools.normalizeNumber(num, cc.getIso()) + ", num after : " + PhoneNumberTools.normalizeNumber(num, cc.getIso()).replaceAll("^" + cc.getCountryCode(), ""));
            }
        } else {
            // Without a ready SIM there is no line number to prefill, so only the country is
            // chosen (locale first, then "US") and the field is left empty.
            String country = Locale.getDefault().getCountry();
            cc = PhoneNumberTools.countries.get(country);
            if (cc == null) {
                cc = PhoneNumberTools.countries.get("US");
            }
            countryText.setText(cc.getName() + "(" + cc.getDialCode() + ")");
            countryCode = cc.getIso();
            countryNumCode = cc.getCountryCode();
            localNumbers = cc.getTrunkPrefixes();
            phoneInput.setText("");
        }
        // The country label is display-only; tapping its layout opens CountrySearchActivity, and
        // onActivityResult handles request code 1000.
        countryText.setInputType(InputType.TYPE_NULL);

        countryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RegisterSmsAuthActivity.this, CountrySearchActivity.class);
                startActivityForResult(intent, 1000);
            }
        });

        // Enter on the code field confirms at once, with no one-second delay and no progress
        // dialog, against the number saved in "registered_phone".
        confirmInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    confirmAuthNumber(confirmInput.getText().toString(),
                            SpUtils.getString2("registered_phone"));
                    result = true;
                }
                return result;
            }
        });
        confirmInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        // The dotted hint is set only on API level 21 and above.
        if(Build.VERSION.SDK_INT >= 21)
            confirmInput.setHint("....");

        // Set up a click listener
        authButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty number shows a notice dialog whose button does nothing but close it.
                if (phoneInput.length() == 0){
                    String errNoti = getString(R.string.register_sms_phone_check);
                    DialogHelper.showConfigurableCustomAlert(context, getString(R.string.setting_detail_noti), errNoti, null,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view)
                                {}
                            }, false, true, true, null);
                }
                else{
                    if (!TelephonyAudioHelper.isNetworkConnected()) {
                        PremiumCallManager.showNoInternetDialog(RegisterSmsAuthActivity.this);
                    }
                    else {
                        // Keeps only the digits of the country label, so a label like "Name(+82)"
                        // yields "82" for validation.
                        String code = countryText.getText().toString();
                        if(code != null) {
                            code = code.replaceAll("\\D+","");
                        }
                        // Index 0 is "true" when the number is valid; index 1, if not empty, is a
                        // corrected number that replaces the field text before the request is
                        // sent.
                        String[] validateResult = NumberCheck.validateNumber(code, phoneInput.getText().toString());
                        if(validateResult[0].equals("true"))
                        {
                            if(!StringUtils.isEmptyOrNull(validateResult[1])) {
                                phoneInput.setText(validateResult[1]);
                            }
                            sendAuthRequest();
                        }
                        else {
                            DialogHelper.showSimpleMessage(RegisterSmsAuthActivity.this, getString(R.string.setting_detail_noti), getString(R.string.register_sms_auth_check_region_code));
                        }
                    }
                }


            }
        });

        String myPhone = phoneInput.getText().toString();
        // Puts the cursor after any prefilled number.
        phoneInput.setSelection(myPhone.length());

        codeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmSmsAfterDelay();
            }
        });

        TextView requestAgain = (TextView) findViewById(R.id.request_again_txt);
        // Clears the sent flag and opens RegisterIntroActivity; this activity is not finished
        // here.
        requestAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SpUtils.putBoolean2("auth_sms_sent", false);
                Intent intent = new Intent(RegisterSmsAuthActivity.this, RegisterIntroActivity.class);
                startActivity(intent);
            }
        });

        // Picks the initial layout from "register_sms_requested", but onResume runs after onCreate
        // and sets it again from "auth_sms_sent", so that flag wins.
        if (SpUtils.contains2("register_sms_requested") && SpUtils.getBooleanOrDefault("register_sms_requested", false)) {
            setRequestLayoutVisible(false);
        }
        else
            setRequestLayoutVisible(true);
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
    public void onResume() {
        super.onResume();


        // Shows the code form only while a request is marked as sent, so coming back after a
        // failure or a "request again" shows the number form.
        if(!SpUtils.getBoolean2("auth_sms_sent"))
        {
            setRequestLayoutVisible(true);
        }
        else
            setRequestLayoutVisible(false);
        // Any code typed before the activity was paused is cleared on every resume.
        confirmInput.setText("");
    }

    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        // Unregistering a receiver that is no longer registered throws, so each cleanup step
        // shares one catch that only logs.
        try {
            if (smsReceiver != null) {
                unregisterReceiver(smsReceiver);
            }
            if (sentReceiver != null) {
                unregisterReceiver(sentReceiver);
            }
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the normalized number with the app version and line number. A result of 1000 is the
     * only success, and the "one" field then decides how the code reaches the user; any other
     * result or bad JSON goes to onAuthRequestFailed.
     */
    public void requestAuthNumber(final String phone) {
        if (TelephonyAudioHelper.isNetworkConnected()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("phone", phone);
            params.put("app_ver", CallUtils.collectDeviceInfo().get("app_ver"));
            params.put("line1number", CallUtils.collectDeviceInfo().get("line1number"));
            Log.d(TAG, "phone: " + phone);
            Log.d(TAG, "CallUtils.deviceInfo().get(app_ver): " + CallUtils.collectDeviceInfo().get("app_ver"));
            Log.d(TAG, "CallUtils.deviceInfo().get(line1number): " + CallUtils.collectDeviceInfo().get("line1number"));
            // When the SIM's own normalized line number differs from the requested number,
            // request_sms_send=1 is added to the request.
            String number = TelephonyAudioHelper.telephonyManager.getLine1Number();
            if (!PhoneNumberTools.normalizeNumber(number, countryCode).equals(phone)) {
                params.put("request_sms_send", "1");
            }

            // This dialog stays up until the sent receiver, onAuthRequestFailed,
            // requestSmsFromServer or confirmAuthNumber dismisses it.
            progressDialog = DialogHelper.showProgress(this, getString(R.string.please_wait));
            ApiClient.postParamsWithListener(getString(R.string.auth_number_request), params, new Response.Listener<String>() {
                public void onResponse(String response) {
                    try {
                        final JSONObject json = new JSONObject(response);
                        int value = json.getInt("result");
                        if (value == 1000) {
                            final String smsCode = json.getString("one");
                            // "smsserversent" means the server delivers the SMS, so only the
                            // dialog and a toast are needed here.
                            if (smsCode.equals("smsserversent")) {
                                progressDialog.dismiss();
                                Toast.makeText(RegisterSmsAuthActivity.this, getString(R.string.register_sms_auth_send_from_server), Toast.LENGTH_LONG).show();
                            } else if (phone.startsWith("8210100010") && BridgeApplication.getInstance().isDebugBuild()) {
                                confirmInput.setText(smsCode);
                                confirmSmsAfterDelay();
                            } else if (phone.matches("^(91).*") && PhoneNumberTools.normalizeNumber(number, countryCode).equals(phone)) {
                                // Indian number matching the SIM's own line number: fill in the code directly
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        confirmInput.setText(smsCode);
                                        confirmSmsAfterDelay();
                                    }
                                }, 1000);
                            } else {
                                // Otherwise this device texts the code to the number. If the SIM
                                // country matches the selected one, the leading calling code is
                                // replaced with the first trunk prefix. For example, code "82"
                                // with prefix "0" turns "821012345678" into "01012345678"; other
                                // numbers are sent as "+" plus the full number.
                                final String REAL_PHONE;
                                // Same country as the SIM: dial locally with the first trunk prefix,
                                // otherwise use the international format
                                String phoneNumberTemp = TelephonyAudioHelper.getSimCountryIso();
                                if (phoneNumberTemp.equals(countryCode)) {
                                    // With no trunk prefixes, the calling code is simply removed.
                                    final String local_num = (localNumbers.length > 0) ? localNumbers[0] : "";
                                    REAL_PHONE = phone.replaceAll("^" + countryNumCode, local_num);
                                } else {
                                    REAL_PHONE = "+" + phone;
                                }
                                // Wait a second before sending the SMS
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendSms(REAL_PHONE, smsCode);
                                    }
                                }, 1000);
                            }
                        } else {
                            // Also resets the persisted flags and shows the request layout again.
                            onAuthRequestFailed();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onAuthRequestFailed();
                    }
                }
            });
        } else {
            PremiumCallManager.showNoInternetDialog(this);
        }
    }

    /**
     * Sends the code as an SMS and watches the sent result. A failure code or any exception during
     * setup falls back to asking the server to send it instead.
     */
    public void sendSms(final String destination, final String smsCode) {
        try {
            PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(
                    "SMS_SENT"), 0);

            PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
                    new Intent("SMS_DELIVERED"), 0);

            // Only the latest sent receiver stays registered, so repeated sends do not stack
            // receivers.
            if (sentReceiver != null) {
                unregisterReceiver(sentReceiver);
            }
            sentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context arg0, Intent arg1) {
                    // RESULT_OK closes the dialog. The four listed error codes fall through to one
                    // server fallback, and any other result code is ignored.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            Toast.makeText(RegisterSmsAuthActivity.this, getString(R.string.register_sms_auth_sms_sent),
                                    Toast.LENGTH_SHORT).show();
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            break;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                            Log.d(TAG, "Result_error_radio_off");
                            // The destination may be in local trunk form, so it is normalized with
                            // the selected country code before it goes to the server.
                            requestSmsFromServer(PhoneNumberTools.normalizeNumber(destination, countryCode));
                            break;
                    }
                }
            };

            // Registered before sendTextMessage so the SMS_SENT broadcast cannot arrive before
            // anyone is listening.
            registerReceiver(sentReceiver, new IntentFilter("SMS_SENT"));

            // The code is placed into the localized message template with String.format.
            String smsMessage = String.format(getString(R.string.register_sms_auth_sms_message),
                    smsCode);
            SmsManager.getDefault()
                    .sendTextMessage(destination, null, smsMessage,
                    sentPI,
                    deliveredPI);
        } catch (Exception e) {
            Log.d(TAG, "send sms exception");
            requestSmsFromServer(PhoneNumberTools.normalizeNumber(destination, countryCode));
        }
    }

    /**
     * Asks the server to send the code by SMS. The wait dialog is reused if requestAuthNumber
     * already opened one, otherwise a new one is shown.
     */
    public void requestSmsFromServer(String REAL_PHONE) {
        if (TelephonyAudioHelper.isNetworkConnected()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("phone", REAL_PHONE);
            params.put("app_ver", CallUtils.collectDeviceInfo().get("app_ver"));
            params.put("line1number", CallUtils.collectDeviceInfo().get("line1number"));
            if (progressDialog == null) {
                progressDialog = DialogHelper.showProgress(this, getString(R.string.please_wait));
            }
            ApiClient.postParamsWithListener(getString(R.string.sms_request_from_server), params, new Response.Listener<String>() {
                public void onResponse(String response) {
                    //send tracking
                    if (SpUtils.getInt2("bugsense_tracking") == 1) {
                        String number = TelephonyAudioHelper.telephonyManager.getLine1Number();
                        Map<String, String> joinParam = new HashMap<String, String>();
                        joinParam.put("line1number", number == null ? "" : number);
                        joinParam.put("stage", "SMS_GetFromServer");
                        joinParam.put("country", TelephonyAudioHelper.getSimCountryIso());
                        ApiClient.postMapNoCallback(getString(R.string.join_tracking), joinParam);
                    }

                    // The dialog is closed before parsing, so it is cleared even when the response
                    // is not valid JSON.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    try {
                        JSONObject json = new JSONObject(response);
                        int value = json.getInt("result");
                        // Only result 1000 gives feedback; other results and parse errors are only
                        // logged or ignored.
                        if (value == 1000) {
                            Toast.makeText(RegisterSmsAuthActivity.this, getString(R.string.register_sms_auth_send_from_server), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            PremiumCallManager.showNoInternetDialog(this);
        }
    }

    /**
     * Registers the incoming-SMS receiver that auto-fills and confirms the code; it is called
     * right after requestAuthNumber so the receiver is ready before the code is texted.
     */
    public void initLayout() {

        // Replaces any receiver from an earlier request, so only one reacts to each message.
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
        }
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //send tracking
                if (SpUtils.getInt2("bugsense_tracking") == 1) {
                    String number = TelephonyAudioHelper.telephonyManager.getLine1Number();
                    Map<String, String> joinParam = new HashMap<String, String>();
                    joinParam.put("line1number", number == null ? "" : number);
                    joinParam.put("stage", "SMS_Get");
                    joinParam.put("country", TelephonyAudioHelper.getSimCountryIso());
                    ApiClient.postMapNoCallback(getString(R.string.join_tracking), joinParam);
                }

                Log.i("SMS received", "SMS received");

                // A long SMS arrives as several PDUs. The bodies are joined in order, and phone
                // holds the sender of the last part.
                final Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    Object[] pdusObj = (Object[]) bundle.get("pdus");
                    SmsMessage currentSMS;
                    String message = "";
                    String phone = null;

                    for (Object pdu : pdusObj) {
                        currentSMS = SmsMessage.createFromPdu((byte[]) pdu);
                        phone = currentSMS.getDisplayOriginatingAddress();
                        message += currentSMS.getDisplayMessageBody();
                    }

                    // Only messages containing one of the two marker strings count, which keeps
                    // unrelated SMS from filling the field.
                    if (phone != null && (message.indexOf("ExampleApp") > -1 || message.indexOf("예시앱") > -1)) {
                        // The message must hold a run of 4 to 6 digits with non-digits on both
                        // sides. The code is then every digit in the message in order, so "Code:
                        // 123456." yields "123456".
                        if (message.matches(".*\\D+\\d{4,6}\\D+.*")) {
                            final String codeOnly = extractDigits(message);
                            confirmInput.setText(codeOnly);
                            smsAutoFilled = true;
                            confirmSmsAfterDelay();
                        }
                    }
                }
            }
        };
        // The highest priority puts this receiver early in the ordered SMS_RECEIVED broadcast.
        IntentFilter intf = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        intf.setPriority(Integer.MAX_VALUE);
        registerReceiver(smsReceiver, intf);
    }

    /**
     * Keeps only the characters Character.isDigit accepts, which includes non-ASCII digits. For
     * example, "a1b2c3" gives "123"; null input is returned as null.
     */
    protected String extractDigits(String in) {
        String digits = in;
        if (in != null) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0, len = in.length(); i < len; ++i) {
                char c = in.charAt(i);
                if (Character.isDigit(c)) sb.append(c);
            }
            digits = sb.toString();
        }
        return digits;
    }

    /**
     * Posts the code and phone for checking. canConfirm becomes true again only on a non-1000
     * result or a network error. On result 1000 it saves the account data and leaves for the next
     * sign-up step.
     */
    public void confirmAuthNumber(final String encodedString, final String phone) {
        Log.d(TAG, "" + canConfirm);
        if (canConfirm == false) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            Toast.makeText(RegisterSmsAuthActivity.this, getString(R.string.register_sms_auth_onconfirm), Toast.LENGTH_SHORT).show();
            return;
        }
        canConfirm = false;
        Map<String, String> params = new HashMap<String, String>();
        params.put("encoded", encodedString);
        params.put("phone", phone);

        // Whole seconds since the last sendAuthRequest, by integer division; for example, 45300 ms
        // becomes 45. It is reported only on non-debug builds.
        final long elapsedSecs = (System.currentTimeMillis() - sendTimeMillis) / 1000;
        if (!BridgeApplication.getInstance().isDebugBuild()) {
            reportSmsDelay(countryName, elapsedSecs);
        }

        ApiClient.postParamsWithError(getString(R.string.auth_number_check), params, new Response.Listener<String>() {
                              public void onResponse(String response) {
                                  if (progressDialog != null) {
                                      progressDialog.dismiss();
                                      progressDialog = null;
                                  }
                                  try {

                                      JSONObject json = new JSONObject(response);
                                      int value = json.getInt("result");
                                      Log.d(TAG, "value : " + value);

                                      // Required row fields are read with getString, so a missing
                                      // one throws JSONException and ends at the catch below, with
                                      // nothing saved after that point.
                                      if (value == 1000) {
                                          JSONObject row = json.getJSONObject("row");

                                          final String hashKey = row.getString("hashkey");
                                          final String userName = row.getString("name");
                                          final String imageUrl = row.getString("image");
                                          final String imageIcon = row.getString("image_icon");
                                          String imagesUrl = row.getString("images");
                                          String imagesIcon = row.getString("images_icon");
                                          // Optional fields use isNull so that absent or null
                                          // values are stored as "" and not as the text "null".
                                          final String enUserName = row.isNull("en_name")?"" : row.getString("en_name");
                                          String sipId = row.getString("sip_id");
                                          String sipPass = row.getString("sip_password");
                                          String sipDomain = row.getString("sip_domain");
                                          String clientId = row.optString("client_id", "");

                                          final String userBirthday = row.isNull("birth") ? "" : row.getString("birth");
                                          final String userGender = row.isNull("gender") ? "" : row.getString("gender");
                                          final String userSchool = row.isNull("school")?"" : row.getString("school");
                                          final String userJob = row.isNull("job") ?"" : row.getString("job");
                                          final String userAboutme = row.isNull("aboutme") ?"" : row.getString("aboutme");
                                          
                                          // Parsed from its string form; anything other than a
                                          // case-insensitive "true" gives false.
                                          boolean passPuser = Boolean.parseBoolean(row.getString("passcall_user"));
                                          SpUtils.putBoolean2("is_passcall_user", passPuser);
                                          
                                          String tutorStatus  = row.isNull("tutor_status") ? "" : row.getString("tutor_status");
                                          String tutorGroup  = row.isNull("tutor_group") ? "" : row.getString("tutor_group");
                                          // Tutor values are written only when not empty, so an
                                          // earlier stored value is not wiped by an empty one.
                                          if(tutorStatus != null && !"".equals(tutorStatus)) {
                                              SpUtils.putString2("tutor_status", tutorStatus);
                                          }
                                          if(tutorGroup != null && !"".equals(tutorGroup)) {
                                              SpUtils.putString2("tutor_group", tutorGroup);
                                          }
                                          
                                          // isNull maps missing values to "", so both strings are
                                          // non-null here and a TitleSpec is posted with
                                          // tutorGroup.
                                          if(tutorStatus != null) {
                                              if(tutorGroup != null) {
                                                  BusHelper.postOnMainThread(new TitleSpec(tutorStatus, tutorGroup, 0.0f));
                                              } else {
                                                  BusHelper.postOnMainThread(new TitleSpec(tutorStatus, null, 0.0f));
                                              }
                                              
                                          }


                                          SpUtils.putString2("sip_id", sipId);
                                          SpUtils.putString2("sip_password", sipPass);
                                          SpUtils.putString2("sip_domain", sipDomain);
                                          SpUtils.putString2("client_id", clientId);

                                          // Stores the ISO code selected at confirm time, which
                                          // may have been changed through the country picker.
                                          SpUtils.putString2("user_country", countryCode);
                                          SpUtils.putString2("hashkey", hashKey);
                                          SpUtils.putString2("user_name", userName);
                                          SpUtils.putString2("user_name_english", enUserName);
                                          SpUtils.putString2("user_birthday", userBirthday);
                                          SpUtils.putString2("user_gender", userGender);
                                          SpUtils.putString2("user_school", userSchool);
                                          SpUtils.putString2("user_job", userJob);
                                          SpUtils.putString2("user_chat_school", userSchool);
                                          SpUtils.putString2("user_chat_job", userJob);
                                          SpUtils.putString2("user_aboutme", userAboutme);
                                          SpUtils.putString2("image_url", imageUrl);
                                          SpUtils.putString2("image_icon_url", imageIcon);
                                          if(row.has("use_msg")){
                                              boolean useMsg = row.getBoolean("use_msg");
                                              SpUtils.putBoolean2("is_message", useMsg);
                                              Log.d(TAG, "useMessage: " + useMsg);
                                          }

                                          // Each array has exactly five entries, padded with "",
                                          // which the loop below relies on for indices 0 to 4.
                                          String[] imageArr = parseImageUrls(imagesUrl);
                                          String[] imageIconArr = parseImageUrls(imagesIcon);

                                          // has_imageN is true only when its URL is longer than 2
                                          // characters and is not "default"; "" and "default" both
                                          // give false.
                                          for( int i=0; i < 5; i++ )
                                          {
                                              String imageTmp = "image"+i+"_url";
                                              String imageIconTmp = "image"+i+"_icon_url";
                                              String hasImageTmp = "has_image"+i;
                                              SpUtils.putString2(imageTmp, imageArr[i]);
                                              SpUtils.putString2(imageIconTmp, imageIconArr[i]);
                                              if(SpUtils.getString2(imageTmp).length() > 2)
                                              {
                                                  if(SpUtils.getString2(imageTmp).equals("default"))
                                                      SpUtils.putBoolean2(hasImageTmp,false);
                                                  else
                                                      SpUtils.putBoolean2(hasImageTmp,true);
                                              }
                                              else
                                                  SpUtils.putBoolean2(hasImageTmp,false);
                                          }

                                          if(SpUtils.getString2("image_url").length() > 2)
                                              SpUtils.putBoolean2("has_image", true);
                                          else
                                              SpUtils.putBoolean2("has_image", false);

                                          // The server list is applied only when the response has
                                          // one and the current api_server does not start with
                                          // "dev.apis", so a dev selection stays in place.
                                          if (row.has("api_servers") && !(bridgeApp.getStringValue("api_server").startsWith("dev.apis"))) {
                                              JSONArray apiServers = row.getJSONArray("api_servers");

                                              String[] localApiServers = new String[apiServers.length()];

                                              for (int i = 0; i < apiServers.length(); i++) {

                                                  JSONObject serverObj = apiServers.getJSONObject(i);
                                                  // Every domain goes into the saved list. Only
                                                  // entries with domain, lat and lng are added to
                                                  // ServerLocator's shared servers list, which is not
                                                  // cleared first.
                                                  localApiServers[i] = serverObj.getString("domain");
                                                  if (serverObj.has("domain") && serverObj.has("lat") && serverObj.has("lng")) {

                                                      Log.d(TAG, "api server : " + serverObj.get("domain"));
                                                      ServerLocator.getInstance().servers.add(new ServerLocator.ServerEntry(
                                                              serverObj.getString("domain"),
                                                              serverObj.getDouble("lat"),
                                                              serverObj.getDouble("lng")));
                                                  }
                                              }

                                              // Pick the nearest server.
                                              String nearestServer = ServerLocator.getInstance().findNearestServerForUserCountry();
                                              bridgeApp.putValue("api_server", nearestServer);
                                              SpUtils.putString2("api_server_list", new Gson().toJson(localApiServers));
                                              Log.d(TAG, "api_server_list : " + SpUtils.getString2("api_server_list"));
                                          } else {
                                              // With no list in the response, a single server from
                                              // AppUtils is used and saved as a one-element JSON
                                              // array built by hand.
                                              if (!(bridgeApp.getStringValue("api_server").startsWith("dev.apis"))) {
                                                  String serverName = AppUtils.getApiServer();
                                                  bridgeApp.putValue("api_server", serverName);
                                                  SpUtils.putString2("api_server_list", "[\"" + serverName + "\"]");
                                              }
                                          }
                                          if (row.has("sip_servers")) {
                                              ServerManager.updateSipServers(row.getJSONArray("sip_servers"));
                                          }
                                          if (smsAutoFilled) {
                                              Toast.makeText(RegisterSmsAuthActivity.this,
                                                      getString(R.string.register_sms_auth_success), Toast.LENGTH_SHORT).show();
                                          }

                                          //send tracking
                                          if (SpUtils.getInt2("bugsense_tracking") == 1) {
                                              String number = TelephonyAudioHelper.telephonyManager.getLine1Number();
                                              Map<String, String> joinParam = new HashMap<String, String>();
                                              joinParam.put("line1number", number == null ? "" : number);
                                              joinParam.put("stage", "SMS_Confirm");
                                              joinParam.put("country", TelephonyAudioHelper.getSimCountryIso());
                                              ApiClient.postMapNoCallback(getString(R.string.join_tracking), joinParam);
                                          }

                                          // Moves registration to the profile step and clears the
                                          // sent flag so the request layout is shown if this
                                          // screen opens again.
                                          SpUtils.putString2("register_step", "profile");
                                          SpUtils.putBoolean2("auth_sms_sent", false);

                                          final SignupManager signupMgr = SignupManager.getInstance();
                                          // When the SignupManager getter checked here returns
                                          // data, completeSignup finishes registration; otherwise
                                          // RegisterProfileActivity opens with CLEAR_TOP and this
                                          // activity finishes.
                                          if (signupMgr.getFacebookData() != null) {
                                              signupMgr.completeSignup(RegisterSmsAuthActivity.this, true);
                                          } else {
                                              Intent intent = new Intent(RegisterSmsAuthActivity.this, RegisterProfileActivity.class);
                                              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                              startActivity(intent);

                                              RegisterSmsAuthActivity.this.finish();
                                          }
                                      } else {
                                          // A rejected code allows another attempt and marks the
                                          // next code as typed unless the SMS receiver fills it
                                          // again.
                                          canConfirm = true;
                                          smsAutoFilled = false;
                                          Toast.makeText(RegisterSmsAuthActivity.this, getString(R.string.register_sms_auth_wrong_auth_number), Toast.LENGTH_SHORT).show();
                                      }
                                  } catch (JSONException e) {
                                      e.printStackTrace();
                                  }
                              }
                          }, new Response.ErrorListener() {
                                  @Override
                                  public void onErrorResponse(VolleyError error) {
                                      // A network error only re-enables confirmation; the wait
                                      // dialog is left as it is.
                                      canConfirm = true;
                                  }
                              });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1000 is the request code used by the country picker. The local countryName and
        // countryCode shadow the fields: the static countryName is not updated here, and the local
        // countryCode holds the plus code for display while this.countryCode gets the ISO code.
        switch(requestCode) {
            case 1000:
                if(resultCode == RESULT_OK && data != null) {
                    String countryName = data.getStringExtra("country");
                    String countryCode = data.getStringExtra("plus_code");
                    this.countryCode = data.getStringExtra("code");
                    this.countryNumCode = data.getStringExtra("num_code");
                    localNumbers = data.getStringArrayExtra("local_num");

                    countryText.setText(countryName + "(" + countryCode + ")");
                    // The old number belonged to the previous country, so the field is cleared.
                    phoneInput.setText("");
                }
                break;
        }
    }


    /**
     * Reads the code and saved phone at once, so edits during the one-second wait do not change
     * what is sent. It shows the wait dialog that confirmAuthNumber's response dismisses.
     */
    private void confirmSmsAfterDelay() {
        if (TelephonyAudioHelper.isNetworkConnected()) {
            String num = SpUtils.getString2("registered_phone");
            String editedNum = "";
            String refCountryNumCode = countryNumCode;
            String[] ltrPrefix = localNumbers;

            for (String prefix : ltrPrefix) {
                if (num.startsWith(prefix)) {
                    editedNum = num.substring(prefix.length());
                    Log.d(TAG, "핸드폰 번호가 local prefix로 시작한다면 표준화를 위해 local prefix를 제거함");
                    break;
                }
            }
            editedNum = refCountryNumCode + PhoneNumberUtils.stripSeparators(editedNum);
            // The saved "registered_phone" is what gets confirmed, whatever the phone field now
            // shows.
            final String phone = SpUtils.getString2("registered_phone");
            final String encodedString = confirmInput.getText().toString();
            Log.d(TAG, "phone : " + phoneInput.getText().toString());

            progressDialog = DialogHelper.showProgress(RegisterSmsAuthActivity.this,
                    getString(R.string.please_wait));
            // Confirm after a short delay
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    confirmAuthNumber(encodedString, phone);
                }
            }, 1000);

            // Hide keyboard
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(confirmInput.getWindowToken(), 0);
        } else {
            PremiumCallManager.showNoInternetDialog(this);
        }
    }

    /**
     * Exactly one of the two layouts is visible at a time: the request form when show is true, the
     * code form otherwise.
     */
    private void setRequestLayoutVisible(boolean show) {
        RelativeLayout requestLayout = (RelativeLayout) findViewById(R.id.request_layout);
        RelativeLayout codeLayout = (RelativeLayout) findViewById(R.id.code_layout);
        if (show) {
            requestLayout.setVisibility(View.VISIBLE);
            codeLayout.setVisibility(View.GONE);
        } else {
            requestLayout.setVisibility(View.GONE);
            codeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets both persisted flags so the request form comes back on this and later resumes, and
     * closes any wait dialog.
     */
    private void onAuthRequestFailed() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        SpUtils.putBoolean2("auth_sms_sent", false);
        SpUtils.putBoolean2("register_sms_requested", false);
        setRequestLayoutVisible(true);
        Toast.makeText(this, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing when no view has focus, since there is then no window token to hide the
     * keyboard from.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Checks, in order, an empty field, 4 characters or fewer, a 20-second cooldown, the 5-minute
     * lockout after more than 5 requests, and connectivity. Only when all pass is the number
     * normalized and sent.
     */
    private void sendAuthRequest() {

        // Both values are set on every call, including calls rejected by the checks below.
        countryName = countryText.getText().toString();
        sendTimeMillis = System.currentTimeMillis();

        hideKeyboard();
        String refCountryNumCode = countryNumCode;
        String phone = phoneInput.getText().toString();
        String[] ltrPrefix = localNumbers;

        if (phoneInput.length() == 0) {
            Toast.makeText(this, getString(R.string.register_sms_auth_insert_number),
                    Toast.LENGTH_SHORT).show();
        } else if (phoneInput.length() <= 4) {
            Toast.makeText(this, getString(R.string.register_sms_auth_invalid_number),
                    Toast.LENGTH_SHORT).show();
        } else if (lastRequestTime + 20000 > System.currentTimeMillis()) {
            Toast.makeText(this, getString(R.string.register_sms_auth_send_again),
                    Toast.LENGTH_SHORT).show();
        } else if (requestCount > 5 && lastRequestTime + 300000 >= System.currentTimeMillis()) {
            Toast.makeText(this, getString(R.string.register_sms_auth_over_count),
                    Toast.LENGTH_SHORT).show();
        } else if (TelephonyAudioHelper.isNetworkConnected()) {
            // Reset the counter once the 5-minute lockout has passed
            if (requestCount > 5 && lastRequestTime + 300000 < System.currentTimeMillis()) {
                requestCount = 0;
            }
            requestCount++;
            lastRequestTime = System.currentTimeMillis();
            // Strips the first matching trunk prefix, removes separators with stripSeparators and
            // then prepends the calling code. For example, prefix "0", code "82" and
            // "010-1234-5678" give "821012345678".
            for (String prefix : ltrPrefix) {
                if (phone.startsWith(prefix)) {
                    phone = phone.substring(prefix.length());
                    Log.d(TAG, "핸드폰 번호가 local prefix로 시작한다면 표준화를 위해 local prefix를 제거함");
                    break;
                }
            }
            phone = refCountryNumCode + PhoneNumberUtils.stripSeparators(phone);
            // Saved so the confirm step and the Enter key send the same normalized number.
            SpUtils.putString2("registered_phone", phone);


            //send tracking
            if (SpUtils.getInt2("bugsense_tracking") == 1) {
                String number = TelephonyAudioHelper.telephonyManager.getLine1Number();
                Map<String, String> joinParam = new HashMap<String, String>();
                joinParam.put("line1number", number == null ? "" : number);
                joinParam.put("stage", "SMS_Request");
                joinParam.put("country", TelephonyAudioHelper.getSimCountryIso());
                ApiClient.postMapNoCallback(getString(R.string.join_tracking), joinParam);
            }

            // With a ready SIM, or the debug number prefix on debug builds, the code is requested
            // and the SMS receiver is armed. Without a SIM, the server is asked to send the SMS.
            if ((phone.startsWith("8210100010") && BridgeApplication.getInstance().isDebugBuild()) || TelephonyAudioHelper.isSimReady()) {
                requestAuthNumber(phone);
                Log.d(TAG, "phone : " + phone);
                initLayout();
            } else {
                // Ask server for SMS
                Log.d(TAG, "dual sim test");
                requestSmsFromServer(phone);
            }
            // The code form and the flags are set at once; if the request later fails,
            // onAuthRequestFailed resets them.
            setRequestLayoutVisible(false);
            SpUtils.putBoolean2("register_sms_requested", true);
            SpUtils.putBoolean2("auth_sms_sent", true);
        } else {
            DialogHelper.showAlert(RegisterSmsAuthActivity.this, null, getString(R.string.register_sms_auth_check_internet));
        }
    }



    /**
     * The activity is kept alive in the background and not finished, so the user cannot step back
     * out of verification.
     */
    public void onBackPressed() {
        this.moveTaskToBack(true);
    }

    /**
     * Sends one analytics event, with the country label as label and the delay in seconds as
     * value, on the tracker fetched again from the application.
     */
    private void reportSmsDelay(String country, Long delayInSeconds) {
        Tracker tracker = bridgeApp.getTracker(BridgeApplication.TrackerId.APP_TRACKER);
        // Build and send an Event.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("SMS registration delay in seconds")
                .setAction(RegisterSmsAuthActivity.class.getName())
                .setLabel(country)
                .setValue(delayInSeconds)
                .build());
    }

    /**
     * Turns a JSON array string into exactly five strings. A length of 2 means "[]" and gives five
     * "". Otherwise the brackets are cut, quotes and backslashes removed and the rest split on
     * commas. For example, ["a.jpg","b.jpg"] gives a.jpg, b.jpg and three "". Extra elements are
     * dropped.
     */
    private String[] parseImageUrls(String str) {
        String[] str_arr = new String[5];

        if(str.length() == 2) { // empty array
            for( int i =0; i< 5; i++ )
                str_arr[i] = "";
        }
        else {
            // Removing backslashes turns escaped slashes such as "\/" back into "/".
            str = str.substring(1, str.length() - 1).replace("\"", "").replace("\\" , "");
            String[] arr = str.split(",");
            for (int i = 0; i < 5; i++) {
                if (i < arr.length)
                    str_arr[i] = arr[i];
                else
                    str_arr[i] = "";
            }
        }

        return str_arr;
    }

};
