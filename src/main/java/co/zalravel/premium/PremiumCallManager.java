/*
 * Manages premium voice calls through a single shared SinchConnection held in static fields, so
 * startSinch must run before any login, call or logout. placePremiumCall normalizes the number and
 * uses the "do_premium_call" flag to block a second call while one is in progress. If the client
 * is not logged in yet, it stores the number as pending, logs in and opens the in-call screen; the
 * onStarted callback then dials the pending number. Flags in BridgeApplication ("is_sinch_login",
 * "premium_alive", "do_premium_call") carry state between these steps and the dialogs. The
 * remaining helpers run server checks for call credit, coupons and price lists, and decide how
 * often to show the international-call prompt.
 */
package co.zalravel.premium;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import co.zalravel.R;
import co.zalravel.api.ApiClient2;
import co.zalravel.app.BridgeApplication;
import co.zalravel.app.CallConstants;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.InternetNotConnectedEvent;
import co.zalravel.chat.model.ChatMessage;
import co.zalravel.chat.model.ChatThread;
import co.zalravel.data.model.Duration;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.PhoneNumberTools;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.TelephonyAudioHelper;
import co.zalravel.ui.activity.CreditPurchaseActivity;
import co.zalravel.ui.activity.InPremiumCallActivity;
import co.zalravel.ui.activity.NewMainActivity;
import co.zalravel.ui.widget.MessageDialog;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.sinch.android.rtc.SinchError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PremiumCallManager {
    public static final String logTag = PremiumCallManager.class.getSimpleName();
    /**
     * Resolved once, when the class loads, so BridgeApplication.getInstance() must already return
     * the running application by the first use of this class.
     */
    private static final BridgeApplication application = BridgeApplication.getInstance();

    /**
     * Set by startSinch and used by placePremiumCall to start InPremiumCallActivity, so that
     * screen opens from the context given at startup rather than the caller's context.
     */
    private static Context appContext;
    /**
     * Null until startSinch runs. loginPremium and placePremiumCall dereference it without a
     * check; only logoutSinch guards against null.
     */
    private static SinchConnection sinchHelper;
    /**
     * Written by loginPremium and read in onStarted, so a login that finishes later still knows
     * whether a call was requested and to which number.
     */
    private static boolean hasPendingCall = false;
    private static String pendingCallNumber;

    public static SinchConnection getSinchHelper() {
        return sinchHelper;
    }

    /**
     * Each call replaces the previous connection. The state listener is attached only inside
     * onConnected, because it is set on the service, which exists only after the connection is up.
     */
    public static void startSinch(Context ctx) {
        appContext = ctx;
        sinchHelper = new SinchConnection(appContext);

        sinchHelper.setConnectionListener(new SinchConnection.ConnectionListener() {
            @Override
            public void onConnected() {
                sinchHelper.setSinchListener(new SinchService.SinchStateListener() {
                    @Override
                    public void onStarted() {
                        // Recording the login lets later placePremiumCall calls skip login and
                        // dial directly.
                        application.putValue("is_sinch_login", true);

                        Log.d("premium1", "PremiumCall onServiceConnected onStarted");

                        // The pending number is dialed only while "premium_alive" is still true, a
                        // flag placePremiumCall sets just before logging in. No display text or
                        // title is passed here, because InPremiumCallActivity already received
                        // them as extras.
                        if (hasPendingCall) {
                            if (pendingCallNumber != null && application.getBooleanValue("premium_alive")) {
                                Log.d("premium1", "Onserviceconnected onstarted - start premium call for: " + pendingCallNumber);
                                sinchHelper.startCall(pendingCallNumber,appContext,null,null);
                            }
                        }
                    }

                    @Override
                    public void onFailed(SinchError error) {
                        Log.d("premium1", "PremiumCall onServiceConnected onStartFailed");
                    }
                });
            }

            @Override
            public void onDisconnected() {
            }
        });
    }

    /**
     * A null callNumber logs in without queuing a call. The login identity is always the stored
     * "registered_phone", never the callee's number.
     */
    public static void loginPremium(String callNumber, Context mContext) {
        if (callNumber == null) {
            hasPendingCall = false;
        } else {
            hasPendingCall = true;
            pendingCallNumber = callNumber;
        }

        String phoneNum = SpUtils.getString2("registered_phone");
        sinchHelper.login(phoneNum);

        Log.d("premium1", "Premium login: " + phoneNum);
    }

    private static void showCallerNumberPicker(Context who, ChatThread thread) {
        final Context context = who;
        final ChatThread chatThread = thread;

        // Copies each message's number in iteration order, so the index the user taps maps
        // straight back to the number to call.
        String[] list = new String[chatThread.countMessages()];
        int i = 0;
        Iterator it = chatThread.allMessages().iterator();
        while (it.hasNext()) {
            list[i] = ((ChatMessage) it.next()).number;
            i++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(chatThread.title);
        final String[] finalList = list;
        builder.setItems(list, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                String number = finalList[which];
                // A "+" is added only so the number can be formatted in national style for the
                // user's country as display text. The bare number is what gets dialed. The last
                // argument is just a tag string.
                String numberText = PhoneNumberTools.formatWithLibrary("+" + number, SpUtils.getString2("user_country"), PhoneNumberUtil.PhoneNumberFormat.NATIONAL, "PremiumCallUtils 123");
                placePremiumCall(number, chatThread.title, numberText, context);
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    public static void callContact(ChatThread chatThread, Context context) {
        // A thread with exactly one message is called at once; any other count lets the user pick
        // a number first.
        if (chatThread.countMessages() == 1) {
            String numberText = PhoneNumberTools.formatWithLibrary("+" + chatThread.findPrimaryMessage().number, SpUtils.getString2("user_country"), PhoneNumberUtil.PhoneNumberFormat.NATIONAL, "PremiumCallUtils 139");
            placePremiumCall(chatThread.summary, chatThread.title, numberText, context);
        } else {
            showCallerNumberPicker(appContext, chatThread);
        }
    }

    /**
     * Rewrites number into digits for dialing. Example: "+82…" loses its "+". If findDialCode
     * returns "82", the national part is the remaining digits. If findCarrierCode then matches a
     * prefix of n digits, those n digits are dropped and "82" is put back in front. An empty
     * number throws StringIndexOutOfBoundsException at the first charAt.
     */
    public static void placePremiumCall(String number, String title, String numberText, Context mainActivity) {
        String countryCode;
        String nationalNumber;

        if (number.charAt(0) == '+') {
            number = number.substring(1, number.length());
        }
        String dialCode = PhoneNumberTools.findDialCode(number);
        String carrierCode;
        if (dialCode != null) {
            countryCode = dialCode;
            nationalNumber = number.substring(countryCode.length(), number.length());
            carrierCode = PhoneNumberTools.findCarrierCode(nationalNumber);
            if (carrierCode != null) {
                number = countryCode + nationalNumber.substring(carrierCode.length(), nationalNumber.length());
            } else {
                number = countryCode + nationalNumber;
            }
        } else {
            // Without a recognized dial code, only a carrier prefix is stripped. If there is none,
            // the number is left to formatForDevice.
            carrierCode = PhoneNumberTools.findCarrierCode(number);
            if (carrierCode != null) {
                number = number.substring(carrierCode.length(), number.length());
            } else {
                number = PhoneNumberTools.formatForDevice(number);
            }
        }
        // Acts as a re-entry guard. It is set true before anything else, so while it stays true
        // further calls do nothing. The no-internet dialog handlers and showNoCreditDialog set it
        // back to false.
        boolean doPremiumCall = application.getBooleanValue("do_premium_call");
        Log.d("premium1", "doPremiumCall: " + doPremiumCall);
        if (!doPremiumCall) {
            application.putValue("do_premium_call", true);
            if (TelephonyAudioHelper.isNetworkConnected()) {
                Log.d("premium1", "Premium call to >>>>>>>>>>: " + number);
                Log.d("premium1", "is premium call logged in? " + application.getBooleanValue("is_sinch_login"));

                // Checked again because the number may have been rewritten since the first strip,
                // and the Sinch calls here receive it without a leading "+".
                if (number.charAt(0) == '+') {
                    number = number.substring(1);
                }
                // Enables the deferred dial in onStarted, which is skipped while this flag is
                // false.
                application.putValue("premium_alive", true);

                // Not logged in: the call cannot start yet, so the number is queued by
                // loginPremium and the in-call screen opens right away with its display extras.
                // The actual dial happens later in onStarted.
                if (!application.getBooleanValue("is_sinch_login")) {
                    loginPremium(number, mainActivity);

                    Intent i = new Intent(appContext, InPremiumCallActivity.class);
                    i.putExtra("name", title);
                    i.putExtra("numberTxt", numberText);
                    i.putExtra("numberCall", number);
                    appContext.startActivity(i);
                } else {
                    // Already logged in: the call starts directly, and the display text and title
                    // go straight to startCall.
                    sinchHelper.startCall(number,mainActivity, numberText, title);
                    Log.d("premium1", "start call. Previous log in. Call to: " + number);
                }
            } else {
                showNoInternetDialog(mainActivity);
            }
        }
    }

    /**
     * The null check covers the case where startSinch never ran. Clearing "is_sinch_login" makes
     * the next placePremiumCall log in again before dialing.
     */
    public static void logoutSinch() {
        if (sinchHelper != null) {
            sinchHelper.logout();
            application.putValue("is_sinch_login", false);
            Log.d("premium1", "Sinch logout");
        }
    }

    public static void showNoInternetDialog(Context mContext) {
        // The InternetNotConnectedEvent is posted before the dialog appears, whatever the user
        // later chooses.
        BusHelper.postOnMainThread(new InternetNotConnectedEvent());
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);

        alertBuilder.setMessage(mContext.getResources().getString(R.string.premium_call_no_internet));
        alertBuilder.setInverseBackgroundForced(true);
        // Both the Yes button and cancel (back key or tap outside) clear "do_premium_call" and
        // voice activity. Without this, the guard in placePremiumCall would block every later call
        // attempt.
        alertBuilder.setPositiveButton(mContext.getResources().getString(R.string.dialog_option_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                application.putValue("do_premium_call", false);
                dialog.dismiss();
                BridgeApplication.getInstance().setVoiceActive(false);
            }
        });
        alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                application.putValue("do_premium_call", false);
                BridgeApplication.getInstance().setVoiceActive(false);
            }
        });
        AlertDialog alert = alertBuilder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    public static void showNoCreditDialog(Context context) {
        // The guard is cleared at once, before the user answers, so a new call attempt is possible
        // whichever button is pressed.
        application.putValue("do_premium_call", false);
        MessageDialog dialog = new MessageDialog(context, context.getString(R.string.credit_none_msg1));
        dialog.setSubMessage(context.getString(R.string.credit_none_msg2));
        dialog.setButtonTexts(context.getString(R.string.yes), context.getString(R.string.no));
        dialog.setButtonListener(new MessageDialog.ButtonListener() {
            @Override
            public void onButtonClick(int which) {
                // Only which == 1 opens CreditPurchaseActivity; any other value starts nothing.
                if (which == 1) {
                    context.startActivity(new Intent(context, CreditPurchaseActivity.class));
                }
            }
        });
        dialog.show();
    }

    /**
     * Asks the server for the state of a finished call. Only a response whose row.last_event
     * equals "NOCREDIT", ignoring case, leads anywhere. It brings NewMainActivity to the front
     * with fragment "recent_dialog", where null checks on res and row skip responses without those
     * parts.
     */
    public static void checkCreditForCall(String callId) {
        Map<String, String> postParam = new HashMap();
        postParam.put("callid", callId);
        Log.d(logTag, "check no credit for call id: " + callId);

        ApiClient2.getInstance().post("/call/duration/", postParam, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(PremiumCallManager.logTag, "API_PREMIUM_DURATION res: " + response);
                Gson gson = new Gson();
                Duration res = gson.fromJson(response, Duration.class);
                if (res != null && res.row != null && "NOCREDIT".equalsIgnoreCase(res.row.last_event)) {
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                    // application context rather than an activity.
                    Intent intent = new Intent(application.getApplicationContext(), NewMainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("fragment", "recent_dialog");
                    application.getApplicationContext().startActivity(intent);
                }
            }
        });
    }

    /**
     * Limits how often the international-call dialog appears. The first visit stores the time,
     * sets the count to 1 and shows it. Each later showing resets the stored time, so the wait is
     * measured from the previous showing.
     */
    public static void checkInternationalCallPrompt() {
        if (!SpUtils.contains2("international_call_time")) {
            SpUtils.putLong2("international_call_time", Calendar.getInstance().getTimeInMillis());
            SpUtils.putInt2("international_call_dialog", 1);
            DialogHelper.showInternationalCallDialog(false);
        } else {
            boolean isDebug = BridgeApplication.getInstance().isDebugBuild();
            Calendar calendar = Calendar.getInstance();

            long timePassed = calendar.getTimeInMillis() - SpUtils.getLong2("international_call_time");
            // Integer division by the milliseconds in a day. At 2.9 days this gives 2, so a
            // release build waits until daysPassed reaches 3.
            long daysPassed = timePassed / 86400000;
            // A debug build only needs more than 90000 ms, which is 90 seconds, to pass.
            boolean secondsPassed = timePassed > 90000;
            int totalDialog = SpUtils.getInt2("international_call_dialog");

            boolean isNeedShowDialog = false;
            if (isDebug) {
                if (secondsPassed && totalDialog < 3) {
                    isNeedShowDialog = true;
                }
            } else {
                if (daysPassed > 2 && totalDialog < 3) {
                    isNeedShowDialog = true;
                }
            }

            if (isNeedShowDialog) {
                SpUtils.putLong2("international_call_time", calendar.getTimeInMillis());
                totalDialog++;
                SpUtils.putInt2("international_call_dialog", totalDialog);
                // The third showing passes true to the dialog and stores 3 in
                // "check_international_call", which checkCoupon treats as a stop. After that the
                // count is no longer below 3, so the dialog never shows again. Example: count 1,
                // three days pass, count becomes 2 with false; three more days, count becomes 3
                // with true.
                if (totalDialog == 3) {
                    DialogHelper.showInternationalCallDialog(true);
                    SpUtils.putInt2("check_international_call", 3);
                } else {
                    DialogHelper.showInternationalCallDialog(false);
                }
            }
        }
    }

    /**
     * Sends three independent requests, for US, CA and CN, each carrying the hashkey and the
     * device language. Their responses can arrive in any order, and each fills only its own
     * DialogHelper field.
     */
    public static void fetchPriceLists() {
        String lang = Locale.getDefault().getLanguage();
        ApiClient.httpGet(ApiClient2.getInstance().getBaseUrl() + "/api/price_list/US/?hashkey=" + SpUtils.getString2("hashkey") + "&lang=" + lang, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(PremiumCallManager.logTag, "API_PREMIUM_GET_RATE US res: " + response);

                try {
                    JSONObject json = new JSONObject(response);
                    int result = json.getInt("result");
                    // Only a result of 1000 updates the price. Otherwise, or on a parse error, the
                    // field keeps its previous value.
                    if (result == 1000) {
                        String rows = json.getString("rows");
                        // Cuts the first and last characters of "rows". For a single-element array
                        // such as "[{…}]", this leaves "{…}", which is parsed as one object whose
                        // "mobile" value plus the unit string is stored in parentheses.
                        rows = rows.substring(1, rows.length() - 1);

                        JSONObject jsonRows = new JSONObject(rows);

                        DialogHelper.priceUs = "(" + jsonRows.getString("mobile") + PremiumCallManager.application.getApplicationContext().getString(R.string.premium_call_price_unit) + ")";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        ApiClient.httpGet(ApiClient2.getInstance().getBaseUrl() + "/api/price_list/CA/?hashkey=" + SpUtils.getString2("hashkey") + "&lang=" + lang, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(PremiumCallManager.logTag, "API_PREMIUM_GET_RATE CA res: " + response);

                try {
                    JSONObject json = new JSONObject(response);
                    int result = json.getInt("result");
                    if (result == 1000) {
                        String rows = json.getString("rows");
                        rows = rows.substring(1, rows.length() - 1);

                        JSONObject jsonRows = new JSONObject(rows);

                        // Same parsing as the US branch, stored in priceCa.
                        DialogHelper.priceCa = "(" + jsonRows.getString("mobile") + PremiumCallManager.application.getApplicationContext().getString(R.string.premium_call_price_unit) + ")";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        ApiClient.httpGet(ApiClient2.getInstance().getBaseUrl() + "/api/price_list/CN/?hashkey=" + SpUtils.getString2("hashkey") + "&lang=" + lang, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(PremiumCallManager.logTag, "API_PREMIUM_GET_RATE CN res: " + response);

                try {
                    JSONObject json = new JSONObject(response);
                    int result = json.getInt("result");
                    if (result == 1000) {
                        String rows = json.getString("rows");
                        rows = rows.substring(1, rows.length() - 1);

                        JSONObject jsonRows = new JSONObject(rows);

                        // Same parsing as the US branch, stored in priceCn.
                        DialogHelper.priceCn = "(" + jsonRows.getString("mobile") + PremiumCallManager.application.getApplicationContext().getString(R.string.premium_call_price_unit) + ")";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void checkCoupon(final ArrayList<ChatThread> threadList) {
        Map<String, String> postParam = new HashMap();
        // Debug and release builds send different fixed coupon codes.
        if (BridgeApplication.getInstance().isDebugBuild()) {
            postParam.put("code", "77");
        } else {
            postParam.put("code", "Z92EW");
        }

        ApiClient2.getInstance().post("/api/check_coupon/", postParam, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.d(PremiumCallManager.logTag, "API_PREMIUM_CHECK_COUPON res: " + response);
                    JSONObject json = new JSONObject(response);
                    int result = json.getInt("result");
                    boolean isIdle = application.getBridgeState() == CallConstants.CallState.idle;
                    // A result other than 1000, or a bridge state other than idle, stores 3 in
                    // "check_international_call". That stops this method from fetching prices or
                    // prompting again, and also stops checkInternationalCallPrompt's caller here.
                    if (result != 1000 || !isIdle) {
                        SpUtils.putInt2("check_international_call", 3);
                    } else if (threadList != null) {
                        PremiumCallManager.fetchPriceLists();

                        // The stored value works as a small state machine. When absent, the first
                        // online check only sets it to 1, with no prompt. At 1, a prompt is
                        // considered. At 3, nothing more happens. While offline, the method
                        // returns without changing it.
                        if (SpUtils.getIntOrDefault("check_international_call", 0) != 3) {
                            if (TelephonyAudioHelper.isNetworkConnected()) {
                                if (!SpUtils.contains2("check_international_call")) {
                                    SpUtils.putInt2("check_international_call", 1);
                                } else if (SpUtils.getInt2("check_international_call") == 1) {
                                    // The prompt is considered only if PhoneNumberTools reports a
                                    // Korean number in the thread list. It runs one second later
                                    // on a Handler bound to the looper of the thread running this
                                    // callback.
                                    if (PhoneNumberTools.containsKoreanNumber(threadList)) {
                                        new Handler().postDelayed(new Runnable() {
                                            public void run() {
                                                PremiumCallManager.checkInternationalCallPrompt();
                                            }
                                        }, 1000);
                                    }
                                }
                            } else {
                                return;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Always returns two entries. If toInternationalNumber recognizes the number, both entries are
     * baseNumber unchanged. Otherwise a "+" and the user country's dial code are prefixed.
     * Example: for user_country "KR" with dial code 82, "01012345678" gives ["+8201012345678",
     * "01012345678"]; for any other country both entries hold the prefixed form.
     */
    public static String[] buildDialNumbers(String baseNumber) {
        String[] numList = null;

        // full format
        String fullNumber = PhoneNumberTools.toInternationalNumber(baseNumber);
        if (fullNumber != null) {
            numList = new String[]{baseNumber, baseNumber};
        } else {
            fullNumber = "+" + PhoneNumberTools.getCountryInfo(SpUtils.getStringOrDefault("user_country", "")).getDialCode() + baseNumber;

            if (SpUtils.getStringOrDefault("user_country", "").equalsIgnoreCase("KR")) {
                numList = new String[]{fullNumber, baseNumber};
            } else {
                numList = new String[]{fullNumber, fullNumber};
            }
        }
        return numList;
    }
}
