package co.zalravel.tool;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.app.CallConstants;
import co.zalravel.chat.model.ChatMessage;
import co.zalravel.chat.model.ChatThread;
import co.zalravel.data.CallInfo;
import co.zalravel.data.CallRecord;
import co.zalravel.data.ContactCache;
import co.zalravel.receiver.IncomingCallReceiver;
import co.zalravel.receiver.NotificationReceiver;
import co.zalravel.ui.activity.AcceptCallActivity;
import co.zalravel.ui.activity.DialogActivity;
import co.zalravel.ui.activity.InZalraVelActivity;
import co.zalravel.ui.widget.FloatingViewNew;

import com.android.internal.telephony.ITelephony;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

public class CallUtils {
    public static final String TAG = CallUtils.class.getSimpleName();
    /**
     * Application singleton read once at class load; most methods read and write the call's state
     * (current address, call info, bridge state, stored flags) through it.
     */
    public static final BridgeApplication app =
            BridgeApplication.getInstance();
    /**
     * One-shot switch: while it is true, the next doFreeCall only resets it to false, so setting
     * it cancels exactly one free-call attempt.
     */
    public static boolean skipFreeCall = false;
    /**
     * Handler bound to the main looper, so runnables posted from any thread can build and show
     * dialogs and touch the floating view on the UI thread.
     */
    private static Handler mainHandler;
    static {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Asks the hidden ITelephony interface whether the current call is video. It reaches that
     * interface through TelephonyManager's non-public getITelephony method by reflection. Any
     * failure, including a method missing on the device's platform, is only printed, and the
     * result then stays false.
     */
    public static boolean isVideoCall2(Context context) {
        boolean isVideo = false;
        TelephonyManager mTelephonyMgr = (TelephonyManager) app.getSystemService(
                Context.TELEPHONY_SERVICE
        );
        try {
            Class<?> c = Class.forName(mTelephonyMgr.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            ITelephony iTelephony = (ITelephony) m.invoke(mTelephonyMgr);
            // isVideoCall is looked up on the ITelephony interface and invoked on the returned
            // object. The cast unboxes a Boolean, so a null result throws and ends in the catch
            // with false.
            isVideo = (Boolean) ITelephony.class.getMethod("isVideoCall").invoke(iTelephony);
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isVideo;
    }

    /**
     * Starts a regular cellular call. Separators such as spaces and dashes are stripped,
     * PhoneNumberTools reformats the digits for the device, and Uri.encode keeps characters like #
     * intact inside the tel: URI. NEW_TASK lets the call start from a non-activity context, and
     * ACTION_CALL dials without showing the dialer.
     */
    public static void placeCall(Context context, String incomingNumber) {
        String number = PhoneNumberTools.formatForDevice(
                android.telephony.PhoneNumberUtils.stripSeparators(incomingNumber)
        );

        Log.d(TAG, "doCall with context, number");
        Log.d("IncomingCallState", "doCall with context, number? " + number);

        context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(number))).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION));
    }

    /**
     * Dials the application's current address, not incomingNumber; incomingNumber and log only
     * feed logging and diagnostics. No failure reaches the caller. The catch passes
     * IncomingCallReceiver's four histories, the log tag, the last number and the pstn_to_bridge
     * flag to com.a.a.a_2.a, then the exception itself.
     */
    public static void callCurrentAddress(String incomingNumber, Context context, String log) {
        String number;
        // The "null" text only serves the log lines. The call below reads getCurrentAddress again,
        // so a missing address throws inside the try and takes the catch path.
        if (app.getCurrentAddress() == null) {
            number = "null";
        } else number = app.getCurrentAddress().number;
        Log.d("IncomingCallState", "doCall from? " + incomingNumber);
        Log.d("IncomingCallState", "number to call : " + number);
        Log.d(TAG, "number to call : " + number);
        try {
            context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(app.getCurrentAddress().number)))
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION));
        } catch (Exception e) {
            com.a.a.a_2.a("state history 1 on player: ", IncomingCallReceiver.stateHistory);
            com.a.a.a_2.a("state history 2 on player: ", IncomingCallReceiver.stateTrace);
            com.a.a.a_2.a("state history 3 on player: ", IncomingCallReceiver.callHistory);
            com.a.a.a_2.a("state history 4 on player: ", IncomingCallReceiver.eventHistory);
            com.a.a.a_2.a("from log: ", log);
            com.a.a.a_2.a(
                    "last call : ",
                    app.currentAddress == null ? "null" : app.currentAddress.number
            );
            com.a.a.a_2.a(
                    "pstn_to_bridge: ",
                    "" + (app.getBooleanValue("pstn_to_bridge") ? "true" : "false")
            );
            com.a.a.a_2.a(e);
        }
    }

    /**
     * Imitates a headset hook press by broadcasting the key-down event and then the key-up event,
     * in the order a real press produces them. Both are ordered broadcasts, delivered only to
     * receivers that hold CALL_PRIVILEGED.
     */
    public static void sendHeadsetHookKey(Context context) {
        Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
        buttonDown.putExtra(
                Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)
        );
        context.sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");

        Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
        buttonUp.putExtra(
                Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)
        );
        context.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");
    }

    /**
     * Hangs up the active cellular call through the hidden ITelephony.endCall, reached by
     * reflection. The two log lines run before the null check, so the state is logged even when
     * context is null. Reflection failures are only logged, so the caller cannot tell whether the
     * call ended.
     */
    public static void endCall(Context context) {
        Log.d(TAG, "current call state(app) :" + app.getBridgeState());
        Log.d(TAG, "current call state(phonestateutils) :" + TelephonyAudioHelper.getCallState());
        if (context == null) return;

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE
        );
        try {
            Method m = telephonyManager.getClass().getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            Object iTelephony = m.invoke(telephonyManager);
            iTelephony.getClass().getDeclaredMethod("endCall").invoke(iTelephony);
        } catch (Exception e) {
            Log.d("IncomingCallState", "exception on end call: " + e);
            e.printStackTrace();
        }
    }

    /**
     * A free call needs the bridge setting on and a usable data path. Wi-Fi alone is enough, and
     * mobile data counts only when setting_network allows it. Both settings default to true when
     * unset. Example: bridge on, Wi-Fi off, mobile on, setting_network false gives true && (false
     * || (true && false)) = false.
     */
    public static boolean isBridgeUsable() {
        boolean bridgeOption = SpUtils.getBooleanOrDefault("setting_bridge", true);
        boolean networkOption = SpUtils.getBooleanOrDefault("setting_network", true);
        boolean mobileStatus = TelephonyAudioHelper.isMobileDataConnected();
        boolean wifiStatus = TelephonyAudioHelper.isWifiConnected();
        Log.d(TAG, "wifi : " + wifiStatus + " mobile : " + mobileStatus + " network : " + networkOption);
        Log.d(TAG, (bridgeOption && (wifiStatus || (mobileStatus && networkOption))) + "");
        return bridgeOption && (wifiStatus || (mobileStatus && networkOption));
    }

    /**
     * Lists the number of each message in a multi-number chat thread and places a free call to the
     * one tapped, with the thread title as the name. The array is sized from countMessages, so
     * allMessages has to yield at most that many entries. BadTokenException, which Android throws
     * when the context's window is gone, is swallowed and no dialog appears.
     */
    private static void showChoiceDialog(final Context context, final ChatThread chat) {
        int count = chat.countMessages();

        final String[] items = new String[count];
        int i = 0;
        for (ChatMessage item : chat.allMessages()) {
            items[i] = item.number;
            i++;
        }

        try {
            AlertDialog.Builder b = new AlertDialog.Builder(context);
            b.setTitle(chat.title);
            b.setItems(items, new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int optionId) {
                    // The image argument is the primary message's imageUrl, whichever number was
                    // tapped. The dialog is dismissed after the call has been started.
                    placeFreeCall(context, items[optionId], chat.title, chat.findPrimaryMessage().imageUrl);
                    dialog.dismiss();
                }
            });
            b.show();
        } catch (WindowManager.BadTokenException ignored) {
        }
    }

    /**
     * A thread with exactly one message, or with any visible message, is called directly through
     * its primary message. Other threads get the chooser dialog. Example: three messages and none
     * visible gives the dialog, while three messages with one visible gives a direct call. An
     * empty thread with nothing visible gets a dialog with no items.
     */
    public static void startZalraVel(Context context, ChatThread chat) {
        if (chat.countMessages() != 1 && !chat.hasAnyVisibleMessage()) {
            showChoiceDialog(context, chat);
        } else {
            final ChatMessage addr = chat.findPrimaryMessage();
            placeFreeCall(context, addr.number, addr.personName, addr.ringtone);
        }
    }

    /**
     * Entry for a call started from the app's own UI: it behaves like placeFreeCallChecked with
     * replyOutgoing true, so call_from_app is stored as true.
     */
    public static void placeFreeCall(final Context context, final String contact, final String personName, final String image) {
        placeFreeCallChecked(context, contact, personName, image, true);
    }

    /**
     * Resolves contact to a CallRecord and starts the free-call check for it. A contact found in
     * ContactCache goes straight to checkFreeCallAvailability. An unknown short Korean number gets
     * a bare record and the same check. Any other unknown number starts a 2 s fallback to a
     * regular call and asks the server about the number at the same time; the server's answer or
     * error then runs doFreeCall. Calling one's own registered number only shows a toast.
     */
    public static void placeFreeCallChecked(
            final Context context,
            final String contact,
            final String personName,
            final String image,
            boolean replyOutgoing
    ) {

        if (replyOutgoing) {
            app.putValue("call_from_app", true);
        } else {
            app.putValue("call_from_app", false);
        }

        // Separators are removed once, so the cache lookup, the normalization for the self-check
        // and the record all start from the same digits.
        final String stripped = android.telephony.PhoneNumberUtils.stripSeparators(contact);
        ContactCache cache = ContactCache.getInstance();
        final CallRecord addr = cache.findContact(stripped);
        Log.d(TAG, "doFreeCall contact : " + stripped + ", addr : " + addr);

        String normalizedContact = PhoneNumberTools.normalizeForUser(stripped);
        // The self-check compares the normalized number with the stored registered_phone, so both
        // must use the same normalized format to match.
        boolean myCall = normalizedContact.equals(SpUtils.getString2("registered_phone"));
        if (myCall) {
            Toast.makeText(app, app.getResources().getString(R.string.in_bridge_call_unable_call_to_myself), Toast.LENGTH_LONG).show();
            Log.d(TAG, "Can't call to oneself : " + normalizedContact + " = " + SpUtils.getString2("registered_phone"));
        } else {
            // Short local numbers that are not Korean mobile numbers
            boolean check = stripped.length() <= 8
                    && !normalizedContact.startsWith("8210");
            // No cached contact for this number. The branch below builds a new record, sets it as
            // the current address and call info, and decides between a direct check and a server
            // lookup.
            if (addr == null) {
                // Short number in Korea, for example up to 8 digits whose normalized form does not
                // start with 8210. It skips the server: the name is set to the digits and
                // doFreeCall runs at once with openView true.
                if (check && "KR".equals(SpUtils.getString2("user_country"))) {
                    final CallRecord record = new CallRecord(stripped);
                    record.personName = stripped;
                    app.setCurrentAddress(record);
                    app.setCallInfo(new CallInfo(record));
                    checkFreeCallAvailability(context, "callutils 340");
                } else {
                    final CallRecord record = new CallRecord(stripped);
                    app.setCurrentAddress(record);
                    app.setCallInfo(new CallInfo(record));
                    // Fallback timer on the calling thread's looper. If neither a regular call nor
                    // a call-again is pending after 2 s, it dials over the cellular network, marks
                    // regularCallPending and shows the floating popup. Once that flag is set, the
                    // server callback below passes openView false to doFreeCall, so it no longer
                    // opens screens, dialogs or a second regular call.
                    new Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (!IncomingCallReceiver.regularCallPending && !IncomingCallReceiver.callAgainPending) {
                                        Log.d(TAG, "do call on delay! GET_USER_INFO_TIMEOUT");
                                        callCurrentAddress(
                                                "from postDelayed handler inside do free call",
                                                context,
                                                "doFreeCall 352"
                                        );
                                        IncomingCallReceiver.regularCallPending = true;
                                        CallUtils.showFloatingPopup(context, record);
                                    }
                                }
                            },
                            2000
                    );

                    // The server is queried with the normalized number, not the stripped digits
                    // used for the record.
                    final Map<String, String> params = new HashMap<String, String>();
                    params.put("phone", normalizedContact);

                    // On every path that does not throw, both callbacks end the same way:
                    // doFreeCall runs with openView true only if the fallback has not fired yet,
                    // and then regularCallPending is set. Setting that flag stops a timer that is
                    // still waiting from dialing as well. A JSONException only prints and leaves
                    // the 2 s fallback in charge.
                    ApiClient.postParamsWithError(
                            context.getString(R.string.find_user_info),
                            params,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    try {
                                        JSONObject o = new JSONObject(response);
                                        Log.d(TAG, "find_user_info -> res: " + response);
                                        // A result of 1000 is taken as a found user. The row's
                                        // fields are copied onto the same record object that was
                                        // passed to setCurrentAddress and CallInfo above: image to
                                        // ringtone, image_icon to vibration, bridge_user to memo,
                                        // is_using_bridge to priority.
                                        if (o.getInt("result") == 1000) {
                                            JSONObject row = o.getJSONObject("row");
                                            String name = row.getString("name");
                                            String image = row.getString("image");
                                            String imageIcon = row.getString("image_icon");
                                            boolean bridgeUser = row.getBoolean("bridge_user");
                                            row.getBoolean("available");

                                            record.personName = name;
                                            record.ringtone = image;
                                            record.vibration = imageIcon;
                                            // Memo "a" marks a subscriber and "" a non-subscriber;
                                            // continueFreeCall allows a free call only when memo
                                            // is non-empty.
                                            record.memo = row.getBoolean(
                                                    "bridge_user"
                                            ) ? "a" : "";
                                            // Priority "0" makes doFreeCall show the not-in-use
                                            // dialog instead of trying a free call, unless the
                                            // bridge state is checkConnectionToBridge. A missing
                                            // is_using_bridge also gives "0".
                                            record.priority = row.has("is_using_bridge")
                                                    && row.getBoolean("is_using_bridge") ? "1" : "0";
                                            // The server's contact value wins. Without it the
                                            // number becomes the device format of the record's
                                            // normalized number.
                                            record.number = row.has(
                                                    "contact"
                                            ) ? row.getString("contact")
                                                    : PhoneNumberTools.formatForDevice(
                                                            record.normalizedNumber
                                                    );

                                            // Subscribers and non-subscribers take the same call
                                            // here; the difference reaches continueFreeCall only
                                            // through memo.
                                            if (bridgeUser) {
                                                // 브릿지 가입자
                                                doFreeCall(
                                                        context,
                                                        !IncomingCallReceiver.regularCallPending,
                                                        "CallUtils 390"
                                                );
                                                IncomingCallReceiver.regularCallPending = true;
                                            } else {
                                                // 비가입자
                                                doFreeCall(
                                                        context,
                                                        !IncomingCallReceiver.regularCallPending,
                                                        "CallUtils 393"
                                                );
                                                IncomingCallReceiver.regularCallPending = true;
                                            }
                                        } else {
                                            // Any other result replaces the call info with
                                            // CallInfo(record, false). The record's fields stay as
                                            // the constructor left them.
                                            app.setCallInfo(new CallInfo(record, false));
                                            doFreeCall(context, !IncomingCallReceiver.regularCallPending, "CallUtils 400");
                                            IncomingCallReceiver.regularCallPending = true;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // A network error takes the same path, with the record still
                                    // unfilled by the server.
                                    doFreeCall(context, !IncomingCallReceiver.regularCallPending, "CallUtils 411");
                                    IncomingCallReceiver.regularCallPending = true;
                                }
                            }
                    );
                }
            } else {
                // For a cached contact, its stored memo and priority drive doFreeCall and
                // continueFreeCall directly, with no server lookup and no fallback timer.
                app.setCurrentAddress(addr);
                app.setCallInfo(new CallInfo(addr));
                checkFreeCallAvailability(context, "callutils 418");
            }
        }
    }

    /**
     * Same as the cached-contact branch of placeFreeCallChecked, for a record the caller already
     * holds. There is no self-check and no server lookup.
     */
    public static void startZalraVelForRecord(Context context, CallRecord record) {
        app.setCurrentAddress(record);
        app.setCallInfo(new CallInfo(record));
        checkFreeCallAvailability(context, "callutils 425");
    }

    /**
     * Runs doFreeCall with openView true; from is only a tag that ends up in diagnostics if the
     * attempt fails early.
     */
    public static void checkFreeCallAvailability(
            final Context context,
            final String from
    ) {
        doFreeCall(context, true, "CallUtils 429 PLUS " + from);
    }

    /**
     * Decides what happens to the current address. openView true allows the attempt to open
     * screens and dialogs and to dial a regular call; false runs it without those. Checks run in
     * this order: skipFreeCall, bridge-group exclusion, priority or bridge state, old-device
     * checks, and then the Linphone restart with continueFreeCall receiving the inverse of
     * openView.
     */
    public static void doFreeCall(
            final Context context,
            final boolean openView,
            final String from
    ) {
        if (!skipFreeCall) {
            final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE
            );

            if (app.getCurrentAddress() != null) {
                Log.d(TAG, "확인 " + app.getCurrentAddress().number + " " + app.getCurrentAddress().priority);
            } else {
                Log.d(TAG, "확인 app.getCurrentAdress() is null");
            }
            boolean worked;
            try {
                // With a null current address this line throws. The diagnostics are then recorded
                // and the method returns without calling anyone.
                worked = ContactCache.getInstance().isBridgeGroupNumber(app.getCurrentAddress().number);
            } catch (Exception e) {
                com.a.a.a_2.a("From: ", from);
                com.a.a.a_2.a("state history 1 on player: ", IncomingCallReceiver.stateHistory);
                com.a.a.a_2.a("state history 2 on player: ", IncomingCallReceiver.stateTrace);
                com.a.a.a_2.a("state history 3 on player: ", IncomingCallReceiver.callHistory);
                com.a.a.a_2.a(e);
                return;
            }
            // A bridge-group number skips the free call. With openView it is dialed as a regular
            // call; otherwise nothing happens.
            if (worked) {
                Log.d(TAG, "이 번호 무료통화 제외!!! " + app.getCurrentAddress().number);
                if (openView) {
                    callCurrentAddress("inside dofreecall1", context, "doFreeCall 441");
                }
            } else {
                // The free-call path runs when priority is anything but "0", including null, or
                // while the bridge state is checkConnectionToBridge, which overrides a "0".
                if (!"0".equals(app.getCurrentAddress().priority)
                        || app.getBridgeState() == CallConstants.CallState.checkConnectionToBridge) {
                    // Only on API level 13 and below: a disabled background-data setting shows a
                    // dialog, but the flow still continues.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
                        boolean bgDataOption = cm.getBackgroundDataSetting();
                        Log.e(TAG, "bgData ; " + bgDataOption);
                        if (!bgDataOption) {
                            AlertDialog dialog = createBackgroundDataDialog(context);
                            dialog.show();
                        }
                    }
                    boolean hasGoogleAccount = hasGoogleAccount();
                    // An empty reg_id on API 10 or below with no Google account stops here with a
                    // dialog. Otherwise the Linphone service is restarted and continueFreeCall
                    // runs in its completion callback.
                    if (SpUtils.getString2("reg_id")
                            .equals("") && Build.VERSION.SDK_INT <= 10 && !hasGoogleAccount) {
                        Log.e(TAG, "This device is not availble!");
                        AlertDialog dialog = createGoogleAccountDialog(context);
                        dialog.show();
                    } else {
                        Log.d(TAG, "call flow following");
                        LinphoneServiceRestarter.restartService(context, new Runnable() {
                            @Override
                            public void run() {
                                // Passing !openView makes continueFreeCall's second parameter true
                                // for the quiet attempt.
                                continueFreeCall(context, !openView);
                            }
                        });
                    }
                } else {
                    // Priority "0" outside the bridge check state: the not-in-use dialog is posted
                    // to the main thread only when openView is true, and its Yes button only
                    // closes it.
                    Log.d(TAG, "gcm error인 사용자!!! " + app.getCurrentAddress().number);
                    if (openView) {
                        mainHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(TAG, "mContext : " + (context == null));
                                        AlertDialog.Builder builder =
                                                new AlertDialog.Builder(context);
                                        builder.setMessage(
                                                app.getString(R.string.in_bridge_call_on_notuse_toast)
                                        );
                                        builder.setIcon(android.R.drawable.ic_dialog_info);
                                        builder.setPositiveButton(
                                                app.getString(R.string.call_utils_yes),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which
                                                    ) {
                                                        dialog.dismiss();
                                                    }
                                                }
                                        );
                                        builder.create().show();
                                    }
                                }
                        );
                    }
                }
            }
        } else {
            skipFreeCall = false;
        }
    }

    /**
     * The second parameter receives !openView from doFreeCall. When it is true, success shows the
     * floating view instead of InZalraVelActivity, and no dialog or regular call is started on
     * failure.
     */
    public static void continueFreeCall(
            final Context context,
            final boolean hasGoogleAccount
    ) {
        Log.d(TAG, "continueFreeCall to " + app.getCurrentAddress().getLabel());
        CallRecord addr = app.getCurrentAddress();
        // The address flag is false only when there is no current address. Memo must be non-empty,
        // which placeFreeCallChecked sets to "a" for users the server reports as subscribers.
        boolean hasDisplayName = true;
        boolean hasMemo = true;
        if (addr != null) {
            hasMemo = addr.memo.length() > 0;
        } else {
            hasDisplayName = false;
            hasMemo = false;
        }

        // Read separately from isBridgeUsable so the reason text below can tell a disabled bridge
        // setting from a network problem.
        boolean userBridgeStatus = SpUtils.getBooleanOrDefault("setting_bridge", true);
        boolean connectedLinphone = isLinphoneReady();

        // 모든 조건 만족
        if (isBridgeUsable() && hasMemo && hasDisplayName && connectedLinphone) {
            // InZalraVelActivity receives the record as the "address" extra. MULTIPLE_TASK with
            // NEW_TASK opens it in a new task. NO_ANIMATION, together with
            // overridePendingTransition(0, 0) when started from an activity, suppresses the
            // transition.
            if (!hasGoogleAccount) {
                Log.d(TAG, "무료 통화 시작?");
                Intent inAppCallActivity = new Intent(context, InZalraVelActivity.class);
                inAppCallActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                inAppCallActivity.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                inAppCallActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                inAppCallActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                Log.d(TAG, "address before free call: " + addr);
                inAppCallActivity.putExtra("address", addr);

                context.startActivity(inAppCallActivity);
                if (context instanceof Activity) {
                    ((Activity) context).overridePendingTransition(0, 0);
                }
            } else {
                // A quiet attempt shows the floating view for the record instead of the activity.
                IncomingCallReceiver.showFloatingView(context, addr, false, true);
            }
        } else {
            // 하나라도 조건을 만족하지 않을 경우

            String memo = app.getString(R.string.call_utils_cannot_use_bridge);
            // The reason text names the first failing condition, in this order: bridge setting
            // off, no usable network (Wi-Fi-only setting or no internet), not a subscriber, no
            // address, server not connected. Example: bridge on, only mobile data, setting_network
            // false gives call_utils_cannot_use_wifi.
            if (!userBridgeStatus) {
                memo = app.getString(R.string.call_utils_not_use_bridge);
            } else if (!isBridgeUsable()) {
                if (!SpUtils.getBooleanOrDefault("setting_network", true)) {
                    memo = app.getString(R.string.call_utils_cannot_use_wifi);
                } else {
                    memo = app.getString(R.string.call_utils_cannot_use_internet);
                }
            } else if (!hasMemo) {
                memo = app.getString(R.string.call_utils_not_user);
            } else if (!hasDisplayName) {
                memo = app.getString(R.string.call_utils_not_use);
            } else if (!connectedLinphone) {
                memo = app.getString(R.string.call_utils_not_connected_server);
            }
            if (context == null) {
                Log.e(TAG, "Context is null!! Do not use!");
            }

            // 일반 통화 가능 상태
            if (TelephonyAudioHelper.isSimReady()) {
                // With a SIM ready and a non-quiet attempt, the reason dialog is built here and
                // shown on the main thread. Its Yes button does nothing beyond the dialog's
                // default close.
                if (!hasGoogleAccount) {
                    Log.d(TAG, "일반 통화 가능, show dialog");
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(memo);
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    builder.setPositiveButton(
                            app.getString(R.string.call_utils_yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }
                    );
                    // The builder is prepared on the calling thread and shown through the main
                    // handler, so this works from a background callback.
                    mainHandler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "mContext : " + (context == null));
                                    builder.show();
                                }
                            }
                    );
                } else {
                    memo += " " + app.getString(R.string.call_utils_connect_pstn);

                    Log.d(TAG, "일반 통화 가능, doesn't show dialog");
                    if (!hasGoogleAccount) {
                        callCurrentAddress(
                                "inside continue free call 1",
                                context,
                                "continueFreeCall 551"
                        );
                    }
                }
            } else {
                // Without a ready SIM, the no-free-call text is appended directly to the reason,
                // with no separator. The dialog is shown only for a non-quiet attempt.
                if (!hasGoogleAccount) {
                    Log.d(TAG, "일반 통화 불가능 상태");
                    memo += "" + app.getString(R.string.call_utils_cannot_use_free_call);
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(memo);
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    builder.setPositiveButton(
                            app.getString(R.string.call_utils_yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }
                    );
                    mainHandler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "mContext : " + (context == null));
                                    builder.show();
                                }
                            }
                    );
                }
            }
        }
    }

    /**
     * Skips the checks in doFreeCall and continueFreeCall. It restarts the Linphone service and,
     * once that is done, opens InZalraVelActivity for the current address.
     */
    public static void startFreeCallDirect(final Context context) {
        Log.d(TAG, "doFreeCallDirect to " + app.getCurrentAddress().getLabel());
        LinphoneServiceRestarter.restartService(context, new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "doFreeCallDirect with Linphone Service");
                launchInZalraVel(context);
            }
        });
    }

    /**
     * Unlike the launch in continueFreeCall there is no MULTIPLE_TASK, so NEW_TASK reuses an
     * existing task for the activity instead of forcing a new one.
     */
    public static void launchInZalraVel(Context context) {
        Log.d(TAG, "continueFreeCallDirect to " + app.getCurrentAddress());
        Intent inAppCallActivity = new Intent(context, InZalraVelActivity.class);
        inAppCallActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        inAppCallActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        inAppCallActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        inAppCallActivity.putExtra("address", app.getCurrentAddress());
        context.startActivity(inAppCallActivity);
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(0, 0);
        }
    }

    /**
     * Ends the Linphone side in a fixed order: the current call if there is one, otherwise a
     * conference, otherwise every call. The end is then recorded with start passed unchanged.
     */
    public static void endCurrentCall(boolean success, long start) {
        LinphoneCore lc = LinphoneManager.getLc();
        LinphoneCall currentCall = lc.getCurrentCall();

        if (currentCall != null) {
            lc.terminateCall(currentCall);
        } else if (lc.isInConference()) {
            lc.terminateConference();
        } else {
            lc.terminateAllCalls();
        }

        trackFreeCallEnd(success, start);
    }

    /**
     * Buckets the duration for the analytics event as start / 1000 with integer division, labelled
     * Normal or Force by success. The buckets are 0, 1 to 9, 10 to 19, and everything else,
     * including negative values. Example: 15000 with success gives 15 and "Normal_end_11_to_20";
     * 999 gives 0 and "..._end_0".
     */
    private static void trackFreeCallEnd(boolean success, Long start) {
        app.getTracker(BridgeApplication.TrackerId.APP_TRACKER);
        Long time = start / 1000;

        String context;
        if (time.compareTo(0L) == 0) {
            context = success ? "Normal_end_0" : "Force_end_0";
        } else if (time.compareTo(0L) == 1 && time.compareTo(10L) == -1) {
            context = success ? "Normal_end_1_to_10" : "Force_end_1_to_10";
        } else if ((time.compareTo(10L) == 1 || time.compareTo(10L) == 0)
                && time.compareTo(20L) == -1) {
            context = success ? "Normal_end_11_to_20" : "Force_end_11_to_20";
        } else {
            context = success ? "Normal_end_20_over" : "Force_end_20_over";
        }

        // One count per ended call, with the bucket text as the event label.
        AnalyticsTracker.getInstance().trackEvent(
                "End Free Call Count",
                "co.zalravel.ui.activity.InZalraVelActivity",
                context,
                1L
        );
    }

    /**
     * Ready only when the Linphone service reports ready and the manager still returns a core;
     * either check failing gives false.
     */
    public static boolean isLinphoneReady() {
        if (!LinphoneService.isReady()) {
            Log.d(TAG, "linphone service not ready");
            return false;
        }

        LinphoneCore core = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (core == null) {
            Log.d(TAG, "linphone manager getLC~~ null");
            return false;
        }
        return true;
    }

    /**
     * The custom phone-state broadcast reaches only receivers that hold READ_PHONE_STATE.
     */
    public static void broadcastPhoneState(String state) {
        Intent intent = new Intent("co.zalravel.PHONE_STATE");
        intent.putExtra("state", state);
        app.sendBroadcast(intent, "android.permission.READ_PHONE_STATE");
    }

    /**
     * Passes the call flow's current state to the crash reporter, so a later report carries it
     * next to the state histories logged on failure.
     */
    public static void updateState() {
        com.a.a.a_2.a("current state: ", String.valueOf(app.getBridgeState()));
    }

    /**
     * Same broadcast as broadcastPhoneState, with the number added under EXTRA_PHONE_NUMBER.
     */
    public static void broadcastPhoneStateWithNumber(String state, String phoneNumber) {
        Intent intent = new Intent("co.zalravel.PHONE_STATE");
        intent.putExtra(Intent.EXTRA_PHONE_NUMBER, phoneNumber);
        intent.putExtra("state", state);
        app.sendBroadcast(intent, "android.permission.READ_PHONE_STATE");
    }

    /**
     * One player shared by both ringtone starters and the single stop method. While it is
     * non-null, neither starter creates another, so at most one ringtone plays at a time.
     */
    private static MediaPlayer outgoingRingtone = null;

    /**
     * Requests audio focus when music is active, then loops a raw resource on stream type 0, which
     * is AudioManager.STREAM_VOICE_CALL. If setup or prepare fails, the player is released and the
     * field stays null, so a later call can try again.
     */
    public static void startOutgoingRingtone() {
        Log.d(TAG, "startOutgoingRingtone");
        TelephonyAudioHelper.requestAudioFocusIfMusicActive();
        if (outgoingRingtone == null) {
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(0);
            try {
                mediaPlayer.setDataSource(
                        app,
                        Uri.parse(
                                "android.resource://"
                                        + app.getPackageName()
                                        + "/2131165184"
                        )
                );

                Log.d(TAG, "mRingingPlayer is null : " + (mediaPlayer == null));
                mediaPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
                mediaPlayer.release();
                return;
            }
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
            outgoingRingtone = mediaPlayer;
        }
    }

    /**
     * Same steps as startOutgoingRingtone with another resource. Because it shares
     * outgoingRingtone, it does nothing while the outgoing tone plays, and stopOutgoingRingtone
     * also stops it.
     */
    public static void startIncomingRingtone() {
        TelephonyAudioHelper.requestAudioFocusIfMusicActive();
        if (outgoingRingtone == null) {
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(0);
            try {
                mediaPlayer.setDataSource(
                        app,
                        Uri.parse(
                                "android.resource://"
                                        + app.getPackageName()
                                        + "/2131165189"
                        )
                );

                Log.d(TAG, "mRingingPlayer is null : " + (mediaPlayer == null));
                mediaPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
                mediaPlayer.release();
                return;
            }
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
            outgoingRingtone = mediaPlayer;
        }
    }

    /**
     * Stops, releases and clears the shared player, so the next start builds a new one. With
     * nothing playing it does nothing.
     */
    public static void stopOutgoingRingtone() {
        Log.d(TAG, "stopOutgoingRingtone");
        if (outgoingRingtone != null) {
            outgoingRingtone.stop();
            outgoingRingtone.release();
            outgoingRingtone = null;
        }
    }

    /**
     * Builds a flat map of device, network and SIM facts, all as strings. The calling code comes
     * from the line-1 number through findCallingCode. The SIM calling code is looked up in
     * PhoneNumberTools.countries by the upper-case SIM ISO and stays empty when that ISO is empty.
     */
    public static HashMap<String, String> collectDeviceInfo() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceModel = Build.MODEL;
        String deviceVersion = Build.VERSION.RELEASE;
        String deviceKernel = System.getProperty("os.version");
        String deviceManufacturer = Build.MANUFACTURER;
        String deviceHardware = Build.HARDWARE;

        String mobileOperator = tm.getNetworkOperatorName();

        String countryIso = tm.getNetworkCountryIso();
        // Upper-cased because PhoneNumberTools.countries is looked up with the upper-case ISO
        // code, as done for the SIM country below.
        countryIso = countryIso.toUpperCase(Locale.US);

        int countryCode = PhoneNumberTools.findCallingCode(tm.getLine1Number());
        String number = tm.getLine1Number();
        // A missing line-1 number is stored as "" so the map never holds null for line1number.
        if (number == null) {
            number = "";
        }

        String sim_countryIso = tm.getSimCountryIso();
        sim_countryIso = sim_countryIso.toUpperCase(Locale.US);

        String sim_OperatorName = tm.getSimOperatorName();
        String sim_countryCode = "";
        // An empty or null SIM ISO skips the lookup and leaves sim_country_code as "".
        if (!StringUtils.isEmptyOrNull(sim_countryIso)) {
            sim_countryCode = PhoneNumberTools.countries.get(sim_countryIso).countryCode;
        }

        HashMap<String, String> deviceInfo = new HashMap<String, String>();
        deviceInfo.put("telecom", mobileOperator);
        deviceInfo.put("model", deviceModel);
        deviceInfo.put("os_ver", deviceVersion);
        deviceInfo.put("kernel_ver", deviceKernel);
        deviceInfo.put("manufacturer", deviceManufacturer);
        deviceInfo.put("hardware", deviceHardware);
        deviceInfo.put("app_ver", app.getAppVersion());
        deviceInfo.put("country", countryIso);
        deviceInfo.put("country_code", countryCode + "");
        deviceInfo.put("line1number", number);
        deviceInfo.put("sim_country", sim_countryIso);
        deviceInfo.put("sim_telecom", sim_OperatorName);
        deviceInfo.put("sim_country_code", sim_countryCode);
        return deviceInfo;
    }

    /**
     * Collects every no-argument get* method declared on the TelephonyManager's runtime class,
     * plus every static field of Build, in one map keyed by method or field name. A failing call,
     * or a null result whose toString throws, stores the exception text instead, so each name
     * still gets a value. The three fixed keys are written last and overwrite any entry with the
     * same name.
     */
    public static HashMap<String, String> collectReflectiveDeviceInfo() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        HashMap<String, String> info = new HashMap<>();
        Method[] telecomMethods = tm.getClass().getDeclaredMethods();
        for (int i = 0; i < telecomMethods.length; i++) {
            Method m = telecomMethods[i];
            String name = m.getName();
            if (m.getParameterTypes().length == 0) {
                if (name.startsWith("get")) {
                    Object val;
                    try {
                        val = m.invoke(tm);
                        info.put(name, val.toString());
                    } catch (Exception e) {
                        info.put(name, e.toString());
                    }
                }
            }
        }

        Field[] buildFields = Build.class.getDeclaredFields();
        for (int i = 0; i < buildFields.length; i++) {
            Field f = buildFields[i];
            // Only static fields are read, because f.get(null) has no instance. An inaccessible
            // field stores its exception text.
            if (Modifier.isStatic(f.getModifiers())) {
                String name = f.getName();
                try {
                    info.put(name, f.get(null).toString());
                } catch (Exception e) {
                    info.put(name, e.toString());
                }
            }
        }

        info.put("os_ver", Build.VERSION.RELEASE);
        info.put("kernel_ver", System.getProperty("os.version"));
        info.put("app_ver", app.getAppVersion());
        return info;
    }

    /**
     * True when AccountManager lists at least one account of type com.google. The names are
     * collected only for the log lines.
     */
    public static boolean hasGoogleAccount() {
        boolean exist = false;
        Log.d(TAG, "getuseraccounts");
        AccountManager accMan = AccountManager.get(app.getApplicationContext());
        Account[] accArray = accMan.getAccountsByType("com.google");
        List<String> google_accounts = new LinkedList<String>();

        for (Account account : accArray) {
            google_accounts.add(account.name);
            Log.d(TAG, "exist account " + account.name);
        }
        Log.d(TAG, "accounts finish!");
        if (!google_accounts.isEmpty()) {
            exist = true;
        }
        return exist;
    }

    /**
     * Returns the dialog without showing it, so the caller decides when to call show(). The OK
     * button only closes it.
     */
    public static AlertDialog createGoogleAccountDialog(Context context) {
        return new AlertDialog.Builder(context).setTitle("Error!")
                .setMessage("Google 계정이 필요합니다")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
    }

    /**
     * doFreeCall shows this dialog on API 13 and below when background data is off. Its text asks
     * the user to add an account and enable background data; the OK button only closes it.
     */
    public static AlertDialog createBackgroundDataDialog(Context context) {
        return new AlertDialog.Builder(context).setTitle("Error!")
                .setMessage(
                        "무료통화를 하기 위해서는 Google 계정에 로그인 되어 있어야 합니다(2.3.3 진저브레드 이하 Device). "
                                + "홈화면 -> 설정 -> 계정 및 동기화에서 계정을 추가하시고 '백그라운드 데이터' 를 체크해 주세요."
                )
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
    }

    /**
     * Call-attempt variant of handlePstnToFreeCall: the cellular call is always ended on a switch
     * (isEndCall true), and the plain 2 s path runs without the popup.
     */
    public static void handleCallAttempt(
            final Context context,
            final CallRecord looker,
            final boolean isCanceled
    ) {
        handlePstnToFreeCall(context, looker, isCanceled, true, false);
    }

    /**
     * Moves a cellular call to a free call. Separately, a regular call may be scheduled at 3 s.
     * Then, only in a checking state without a connection, the user is either asked through
     * DialogActivity or the switch happens after a delay. isCanceled forces the automatic switch,
     * isEndCall ends the cellular call first, and hasPopUp selects the longer delayed path.
     */
    public static void handlePstnToFreeCall(
            final Context context,
            final CallRecord looker,
            final boolean isCanceled,
            final boolean isEndCall,
            final boolean hasPopUp
    ) {
        // Runs regardless of what follows. With the bridge active and no connection established
        // yet, a regular call to the current address is scheduled 3 s later on the calling
        // thread's looper.
        if (app.isBridgeActive() && !IncomingCallReceiver.connectionEstablished) {
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            Log.d("IncomingCallState", "do call 11");
                            CallUtils.placeCall(
                                    context,
                                    CallUtils.app.getCurrentAddress().number
                            );
                        }
                    },
                    3000
            );
        }
        // The switch is considered only while the app is in one of these five connection-checking
        // states and not connected.
        if (((app.getBridgeState() == CallConstants.CallState.pstnCallCheckConnection)
                || (app.getBridgeState() == CallConstants.CallState.pstnCheckConnection)
                || (app.getBridgeState() == CallConstants.CallState.checkConnectionToBridge)
                || (app.getBridgeState() == CallConstants.CallState.preCheckConnection)
                || (app.getBridgeState() == CallConstants.CallState.preCheckConnectionToBridge))
                && (!app.isConnected())) {
            // The user is asked when the attempt is not canceled and either auto-switch is off or
            // the bridge is active. A canceled attempt, or one with pstn_to_free_auto on and the
            // bridge inactive, switches directly.
            if ((!SpUtils.getBooleanOrDefault("pstn_to_free_auto", false) && !isCanceled)
                    || (app.isBridgeActive() && !isCanceled)) {
                Intent intent = new Intent(context, DialogActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("dialogType", "pstn_to_free_call_auto");
                context.startActivity(intent);
                IncomingCallReceiver.bridgeDialogOpen = true;
            } else {
                app.putValue("pstn_to_bridge", true);
                IncomingCallReceiver.startTrace = IncomingCallReceiver.startTrace + "CallUtils 1013 - ";
                // The cellular call is ended when the caller asks for it or when the state is one
                // of the two PSTN checks.
                if (isEndCall
                        || app.getBridgeState() == CallConstants.CallState.pstnCallCheckConnection
                        || app.getBridgeState() == CallConstants.CallState.pstnCheckConnection) {
                    endCall(context);
                    Log.d("IncomingCallState", "end call inside pstn to free call click");
                }
                new Handler();
                Log.d("IncomingCallState", "-> delay before free call? ");
                // With the popup, the first check runs at 2000 × 1.35 = 2700 ms. If premium is not
                // active yet, it waits 2000 ms more, so the switch happens at 2700 ms or at 4700
                // ms.
                if (hasPopUp) {
                    final long delay = 2000;
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("IncomingCallState", "event idle? "
                                    + CallUtils.app.isPremiumActive());
                            if (CallUtils.app.isPremiumActive()) {
                                // callbackPending is set before the call is placed, so any other
                                // delayed runnable that reaches this check later skips the free
                                // call. replyOutgoing false stores call_from_app as false.
                                if (!IncomingCallReceiver.callbackPending
                                        && (!app.isBridgeActive())) {
                                    IncomingCallReceiver.callbackPending = true;
                                    Log.d("IncomingCallState", "do free call 1");
                                    CallUtils.placeFreeCallChecked(
                                            context,
                                            looker.number,
                                            looker.personName,
                                            looker.ringtone,
                                            false
                                    );
                                    // After the free call starts, the floating view is hidden, its
                                    // service is stopped, and the latest call-log entry is removed
                                    // 2 s later.
                                    if (FloatingViewNew.isRunning()) {
                                        FloatingViewNew.getInstance().hideView();
                                    }
                                    IncomingCallReceiver.floatingViewVisible = false;
                                    context.stopService(
                                            new Intent(context, FloatingViewNew.class)
                                    );
                                    Log.d("IncomingCallState", "do free call");
                                    CallUtils.deleteLastCallLogEntry();
                                } else if (app.isBridgeActive()
                                        && !IncomingCallReceiver.connectionEstablished) {
                                    CallUtils.placeCall(
                                            context,
                                            CallUtils.app.getCurrentAddress().number
                                    );
                                }
                            } else {
                                mainHandler.postDelayed(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!IncomingCallReceiver.callbackPending
                                                        && (!app.isBridgeActive())) {
                                                    IncomingCallReceiver.callbackPending = true;
                                                    Log.d(
                                                            "IncomingCallState",
                                                            "do free call 2"
                                                    );
                                                    CallUtils.placeFreeCallChecked(
                                                            context,
                                                            looker.number,
                                                            looker.personName,
                                                            looker.ringtone,
                                                            false
                                                    );
                                                    if (FloatingViewNew.isRunning()) {
                                                        FloatingViewNew.getInstance()
                                                                .hideView();
                                                    }
                                                    IncomingCallReceiver.floatingViewVisible = false;
                                                    context.stopService(
                                                            new Intent(
                                                                    context,
                                                                    FloatingViewNew.class
                                                            )
                                                    );
                                                    Log.d("IncomingCallState", "do free call");
                                                    CallUtils.deleteLastCallLogEntry();
                                                } else if (app.isBridgeActive()
                                                        && !IncomingCallReceiver.connectionEstablished) {
                                                    CallUtils.placeCall(
                                                            context,
                                                            CallUtils.app
                                                                    .getCurrentAddress()
                                                                    .number
                                                    );
                                                }
                                            }
                                        },
                                        2000
                                );
                            }
                        }

                    }, (long) (delay * 1.35));
                } else {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Unlike the popup path, this path also switches when the bridge is
                            // active but a connection has already been established.
                            if (!IncomingCallReceiver.callbackPending
                                    && (!app.isBridgeActive()
                                    || IncomingCallReceiver.connectionEstablished)) {
                                IncomingCallReceiver.callbackPending = true;
                                Log.d("IncomingCallState", "do free call 3");
                                CallUtils.placeFreeCallChecked(
                                        context,
                                        looker.number,
                                        looker.personName,
                                        looker.ringtone,
                                        false
                                );
                                if (FloatingViewNew.isRunning()) {
                                    FloatingViewNew.getInstance().hideView();
                                }
                                IncomingCallReceiver.floatingViewVisible = false;
                                context.stopService(
                                        new Intent(context, FloatingViewNew.class)
                                );
                                Log.d("IncomingCallState", "do free call");
                                CallUtils.deleteLastCallLogEntry();
                            } else if (app.isBridgeActive()
                                    && !IncomingCallReceiver.connectionEstablished) {
                                CallUtils.placeCall(
                                        context,
                                        CallUtils.app.getCurrentAddress().number
                                );
                            }
                        }

                    }, 2000);
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    public static void deleteLastCallLogEntry() {
        // Two seconds later, on the calling thread's looper, the whole call log is queried and the
        // row the cursor holds after moveToFirst is deleted by its _id. With an empty log nothing
        // is deleted. The caller's thread must have a Looper for new Handler() to work.
        Handler mHandler = new Handler();
        mHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        Cursor c = CallUtils.app.getContentResolver().query(
                                CallLog.Calls.CONTENT_URI,
                                null,
                                null,
                                null,
                                null
                        );
                        c.moveToLast();
                        if (c.moveToFirst()) {
                            // Delete the entry
                            String strfile = "_id" + "='" + c.getString(c
                                    .getColumnIndex("_id")) + "'";
                            CallUtils.app.getContentResolver().delete(
                                    CallLog.Calls.CONTENT_URI,
                                    strfile,
                                    null
                            );
                        }
                        c.close();
                    }
                },
                2000
        );
    }

    /**
     * Respects outside_popup, which defaults to true. It starts the floating view service and 300
     * ms later fills it with the record and shows it. If the service is not running by then,
     * nothing is shown.
     */
    public static void showFloatingPopup(final Context context, final CallRecord record) {
        if (SpUtils.getBooleanOrDefault("outside_popup", true)) {
            context.startService(new Intent(context, FloatingViewNew.class));
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (FloatingViewNew.isRunning()) {
                        FloatingViewNew.getInstance().showCallInfo(record);
                        FloatingViewNew.getInstance().showView();
                    }
                }
            }, 300);
        }
    }

    /**
     * Switch confirmed from the dialog. It marks pstn_to_bridge, ends the cellular call at once,
     * and after 3 s runs the free-call check on the current address. It then hides the floating
     * view and removes the latest call-log entry.
     */
    public static void confirmPstnToFreeCall(
            final Context context,
            CallRecord record
    ) {
        CallUtils.app.putValue("pstn_to_bridge", true);
        IncomingCallReceiver.startTrace = IncomingCallReceiver.startTrace + "CallUtils 1205 - ";
        CallUtils.endCall(context);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkFreeCallAvailability(context, "callutils 1222");
                if (FloatingViewNew.isRunning()) {
                    FloatingViewNew.getInstance().hideView();
                }
                IncomingCallReceiver.floatingViewVisible = false;
                context.stopService(new Intent(context, FloatingViewNew.class));
                Log.d("IncomingCallState", "do free call");
                CallUtils.deleteLastCallLogEntry();
            }
        }, 3000);
    }

    /**
     * Posts notification id 14 for a cellular call, replacing any earlier notification with that
     * id. The caller is looked up in ContactCache by the stripped incoming_number, and a new
     * record is created when the number is not found.
     */
    public static void showIncomingCallNotification(Context context, Bundle extras) {
        // A null incoming_number gives null here; the check below turns it into a single space, so
        // the lookup and the new record get a non-null key.
        String contact = android.telephony.PhoneNumberUtils.stripSeparators(
                extras.getString("incoming_number")
        );
        String name = app.getString(R.string.incoming_call_receiver_hide_number);

        if (contact == null) {
            contact = " ";
            name = app.getString(R.string.incoming_call_receiver_hide_number);
        }
        CallRecord looker = ContactCache.getInstance()
                .findContact(contact);
        if (looker == null) {
            looker = new CallRecord(contact);
        }
        // The name passed to formatName is the hidden-number text in every case.
        String callerName = looker.formatName(name);

        NotificationManager mNotificationManager = (NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE
        );

        Integer i_answer = null;
        Integer i_text = null;
        String t_answer = null;
        String t_text = null;
        PendingIntent a_answer = null;
        PendingIntent a_text = null;
        // Answer and message actions are built only for a record where isMissed() is true.
        // Otherwise their icons, titles and intents stay null.
        if (looker.isMissed()) {
            i_answer = R.drawable.incoming_icon_answer_small;
            t_answer = app.getString(R.string.dialog_friend_call);
            Intent answerIntent = new Intent(app, NotificationReceiver.class);
            // The id extra matches the notification id, 14.
            answerIntent.putExtra("id", 14);
            answerIntent.putExtra("name", callerName);
            answerIntent.putExtra("contact", contact);
            answerIntent.putExtra("image", (looker.vibration != null) ? looker.vibration : "default");
            answerIntent.putExtra("address", looker);
            answerIntent.setAction("co.zalravel.MAKE_CALL");
            // Both action PendingIntents use request code 0 but differ in action, so they stay
            // distinct. FLAG_CANCEL_CURRENT replaces an earlier one with the same action and its
            // extras.
            a_answer = PendingIntent.getBroadcast(
                    app,
                    0,
                    answerIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT
            );

            i_text = R.drawable.incoming_icon_text_small;
            t_text = app.getString(R.string.message);
            Intent textIntent = new Intent(app, NotificationReceiver.class);
            textIntent.putExtra("id", 14);
            textIntent.putExtra("contact", contact);
            textIntent.setAction("co.zalravel.MESSAGE");
            a_text = PendingIntent.getBroadcast(
                    app,
                    0,
                    textIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT
            );
        }

        // Tapping the notification body brings InZalraVelActivity to the front, with extras that
        // name MainActivity and the recent fragment.
        Intent intent = new Intent(app, InZalraVelActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("moveto", "MainActivity");
        intent.putExtra("fragment", "recent");

        PendingIntent contentIntent = PendingIntent.getActivity(
                app,
                0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Bitmap avatar = null;
        // The large avatar bitmap is decoded only on API 19 and below; newer versions receive
        // null.
        if (android.os.Build.VERSION.SDK_INT <= 19) {
            avatar = BitmapFactory.decodeResource(app.getResources(), R.drawable.b_misscall_ic_100x100);
        }
        mNotificationManager.notify(
                14,
                CallNotifications.buildNotificationWithActions(
                        app,
                        app.getString(R.string.incoming_call_receiver_normal_call_in_call),
                String.format(
                        app.getString(R.string.incoming_call_receiver_normal_call_in_call_msg),
                        callerName
                ), String.format(
                        app.getString(R.string.incoming_call_receiver_normal_call_in_call_title),
                        callerName
                ), R.drawable.b_misscall_ic, avatar, true, i_answer, i_text,
                null, t_answer, t_text, null, a_answer, a_text,
                null, contentIntent
        )
        );
    }

    /**
     * Opens AcceptCallActivity in a fresh task. CLEAR_TASK with NEW_TASK removes any activities
     * already in that task, and EXCLUDE_FROM_RECENTS keeps it out of the recents list.
     */
    public static void launchAcceptCall(Context context) {
        Intent intent = new Intent(context, AcceptCallActivity.class);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
        );
        context.startActivity(intent);
    }
}
