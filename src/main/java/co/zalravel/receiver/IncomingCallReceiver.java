/*
 * Maps Android call broadcasts and the app's own co.zalravel.PHONE_STATE broadcasts to CallEvents,
 * runs each event with the stored bridge state through a transition table in onReceive, stores the
 * resulting CallState in BridgeApplication, and then runs that state's action. These actions
 * decide whether a dialled or ringing cellular call stays a regular call, is cancelled in favour
 * of a free call, or is ended. On the way back to idle they write call logs, analytics,
 * recent-list rows and missed-call notifications, then clear the current address and CallInfo.
 * Callee lookups and refresh requests reach the server asynchronously; their listeners read the
 * bridge state again and may place a regular call as a fallback. Pending timers sit in static
 * Handlers and mainHandler, and per-call flags are reset together by the idle action.
 */
package co.zalravel.receiver;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.api.ApiService;
import co.zalravel.app.BridgeApplication;
import co.zalravel.app.CallConstants.CallEvent;
import co.zalravel.app.CallConstants.CallState;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.MissedCallEvent;
import co.zalravel.bus.event.PstnOffhookEvent;
import co.zalravel.chat.CallStateMachine;
import co.zalravel.chat.RandomChatManager;
import co.zalravel.chat.model.ChatMessage;
import co.zalravel.data.BridgeDatabase;
import co.zalravel.data.CallInfo;
import co.zalravel.data.CallRecord;
import co.zalravel.data.ContactCache;
import co.zalravel.data.RecentCall;
import co.zalravel.data.model.Duration;
import co.zalravel.database.RecentCallDatabase;
import co.zalravel.premium.PremiumCallManager;
import co.zalravel.tool.AccountCounter;
import co.zalravel.tool.AnalyticsTracker;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.CallNotifications;
import co.zalravel.tool.CallUtils;
import co.zalravel.tool.LinphoneServiceRestarter;
import co.zalravel.tool.PhoneNumberTools;
import co.zalravel.tool.ServerManager;
import co.zalravel.tool.SmartCallLogger;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;
import co.zalravel.tool.TelephonyAudioHelper;
import co.zalravel.ui.activity.InZalraVelActivity;
import co.zalravel.ui.activity.IncomingZalraVelActivity;
import co.zalravel.ui.activity.NewMainActivity;
import co.zalravel.ui.activity.SettingsDetailActivity;
import co.zalravel.ui.activity.VoiceActivity;
import co.zalravel.ui.fragment.RecentFragment;
import co.zalravel.ui.fragment.SettingsFragment;
import co.zalravel.ui.widget.FloatingViewNew;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.LinphoneUtils;

/**
 * Drives the call state machine for cellular and SIP free calls. Each broadcast (a new dial, a
 * phone state change, or co.zalravel.PHONE_STATE from the app) becomes one CallEvent. Together
 * with the stored bridge state, that event picks the next CallState, which is stored and then
 * acted on. State that must last across broadcasts lives in static fields and in
 * BridgeApplication.
 */
public class IncomingCallReceiver extends BroadcastReceiver {
    /**
     * Text of the failure notice picked for a CONNECTION_* state. onReceive passes it to the
     * floating view only after the event passes the duplicate check, so a blocked event leaves it
     * set but never shown.
     */
    public static String toastMessage;
    public final static String TAG = IncomingCallReceiver.class.getSimpleName();
    /**
     * Resolved once, when the class loads. Every static field and helper below goes through this
     * shared application object rather than the Context given to onReceive, and packageName needs
     * it to be ready at class-load time.
     */
    static final BridgeApplication app = BridgeApplication.getInstance();
    /**
     * Built without a Looper argument, so each one binds to the Looper of the thread that loads
     * the class. timeoutHandler and connectionHandler only have their callbacks cleared in this
     * class: on the first connectionOk, when a lookup answers, and in the idle action.
     * preCheckHandler carries the 1300 ms fallback call posted by scheduleConnectionCheck.
     */
    private static Handler timeoutHandler = new Handler();
    private static Handler connectionHandler = new Handler();
    private static Handler preCheckHandler = new Handler();

    /**
     * When set, CONNECTION_* failures pick no notice text. The idle action clears it together with
     * the other per-call flags below.
     */
    private static boolean toastSuppressed = false;
    /**
     * Set when a server reply shows the peer as android with an app_ver that compareVersions
     * accepts against 1.4.0. While it is set, connectionFail keeps checkConnectionToBridge
     * waiting, and a new dial keeps pstnCallCheckConnection in place instead of moving to
     * pstnCallInCall.
     */
    private static boolean peerUpgraded = false;
    /**
     * Set as soon as any lookup or refresh reply arrives. Once set, the 2 s fallback in the server
     * lookup does not place a regular call. Cleared at idle.
     */
    private static boolean refreshedFromServer = false;
    /**
     * Set by every accepted phoneStateOffhook. In checkConnectionToBridge it makes a new dial
     * count as a second call (pstnCallInCall) instead of keeping the check going.
     */
    private static boolean offhookReached = false;
    /**
     * Set when a dial is seen from idle. At idle it gates three things: the jump to the recent tab
     * after a bridge call, the free-call analytics buckets, and the international price check. It
     * is then cleared.
     */
    private static boolean outgoingCall = false;
    /**
     * Last ringing number saved by the pstnRinging action. The pstnOffhook action, which runs on a
     * later broadcast, tests it with the same short-number and prefix rule used for isEDIServer.
     */
    private static String ringingNumber;

    private Runnable dismissRunnable = null;
    private Runnable timeoutRunnable = null;
    /**
     * Holds the fallback runnable built by scheduleConnectionCheck. The posted copy lives in
     * preCheckHandler, so it is cancelled by clearing that handler, not through this field.
     */
    private Runnable connectionCheckRunnable = null;

    /**
     * Tracks whether the floating call view is shown. Each helper here that hides or stops
     * FloatingViewNew sets it false.
     */
    public static boolean floatingViewVisible = false;
    /**
     * bridgeDialogOpen and dialogVisible are only read in this class. At idle, either one makes
     * onReceive broadcast closeDialog and push NewMainActivity to the back.
     */
    public static boolean bridgeDialogOpen = false;
    public static boolean dialogVisible = false;
    /**
     * Set by dismissFloatingView when the fail notice is hidden. Cleared at idle.
     */
    public static boolean floatingViewDismissed = false;
    /**
     * If either regularCallPending or callAgainPending is set, an idle-state dial that does not
     * take the pstnCheckConnection route goes to checkConnectionToBridge instead of
     * checkBridgeUser.
     */
    public static boolean regularCallPending = false;
    /**
     * Marks that a regular call has already been placed for this call. The lookup listeners and
     * the 2 s and 1.3 s fallbacks test it, so only one regular dial is made. A phoneStateIdle
     * while it is set closes the floating view 5 s later. Cleared at idle.
     */
    public static boolean callAgainPending = false;
    public static boolean callbackPending = false;
    /**
     * Set when the floating view is hidden by a delayed close or by the short-call timer at idle.
     * While it is set, CONNECTION_* failures pick no notice text. Cleared at idle.
     */
    public static boolean floatingViewClosed = false;

    /**
     * Guards the first connectionOk of a call. Only then are timeoutHandler and connectionHandler
     * cleared and, from pstnCallOffhook, the floating view shown again. Cleared at idle.
     */
    public static boolean connectionEstablished = false;
    public static final String packageName = app.getApplicationContext().getPackageName();


    /**
     * Shared Handler for delayed UI work: floating-view fills and closes, screen finishes and
     * recent-list refreshes. The pstnCallOffhook action clears every callback on it, which cancels
     * all of these pending posts at once, not only the floating-view ones.
     */
    static Handler mainHandler = new Handler();

    /**
     * Message 1 dials the current address again and sets callAgainPending. It is sent 2000 ms
     * after a server reply says the callee is not a bridge user. It is removed when the state
     * becomes pstnCall, so the second dial only happens if the first one never produced a
     * broadcast that moved checkBridgeUser to pstnCall.
     */
    public static Handler callAgainHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            switch (m.what) {
                case 1:
                    Log.d(TAG, "call again");
                    CallUtils.callCurrentAddress("incomingcallreceiver handler message", app, "handle message 149");
                    callAgainPending = true;
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Debug trails appended on every accepted event. callHistory and eventHistory go back to the
     * idle name in the idle action; stateHistory, stateTrace and startTrace are reset 10 s after
     * idle.
     */
    public static String callHistory = CallState.idle.toString();
    public static String stateHistory = CallState.idle.toString();
    public static String stateTrace = CallState.idle.toString();
    public static String eventHistory = CallState.idle.toString();
    public static String startTrace = CallState.idle.toString();
    /**
     * Per receiver instance. True when the preCheckConnection path cancelled the dial before a
     * server lookup, so the lookup listeners and the 2 s fallback know that a regular call has to
     * be placed if the free call does not go ahead.
     */
    private boolean checkPending;
    /**
     * Set when a cellular call is ended during a premium call. Cleared when the idle action
     * handles an encrypted CallInfo.
     */
    private boolean premiumCall;


    /**
     * Wall-clock time of the previous broadcast; the gap is written into the history as "(+Nms)".
     * The first broadcast after class load reports +0.
     */
    private static long lastEventTime = 0;
    private static boolean callAnswered = false;
    private static boolean callStarted = false;
    private static FloatingViewDismisser floatingViewDismisser = null;

    /**
     * Restarts the Linphone service with an empty completion callback. onReceive calls it for
     * every new dial and every ringing broadcast, before the event is processed.
     */
    private void restartLinphoneService(Context context) {
        LinphoneServiceRestarter.restartService(context, new Runnable() {
            @Override
            public void run() {

            }
        });

    }

    /**
     * Runs once per broadcast in three phases: map the action and extras to one CallEvent, combine
     * it with app.getBridgeState() to pick currentState, then store that state and run its action.
     * Nothing happens unless setting_bridge (default true) and is_registered are both set. An
     * event equal to the last stored phone event is dropped. Several actions return early, which
     * skips the rest of that action, including the resets at the end of the idle branch.
     */
    @SuppressLint("NewApi")
    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d(TAG, "===================== onReceive START =====================");
        boolean isAutomatic = SpUtils.getBooleanOrDefault("setting_bridge", true) && SpUtils.getBoolean2("is_registered");
        if (isAutomatic) {

            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            Log.d(TAG, "getResultData(): " + getResultData());
            Log.d(TAG, "Intent.EXTRA_PHONE_NUMBER: " + intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
            Log.d(TAG, "app.getCallType(): " + app.getCallMode());

            String phoneNumber;
            // For an ordered NEW_OUTGOING_CALL broadcast, getResultData() holds the dialled number
            // as left by earlier receivers, so it is preferred over the extra. After this,
            // phoneNumber is only logged.
            String getResultData = getResultData();
            if (getResultData != null) {
                phoneNumber = getResultData;
            } else {
                phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            }

            Log.d(TAG, "phonenumber: " + phoneNumber);
            Log.i(TAG, "action: " + action);
            SmartCallLogger.log("action: " + action);


            for (Iterator<String> iterator = extras.keySet().iterator(); iterator.hasNext(); ) {
                String key = iterator.next();
                String s = extras.get(key) == null ? null : extras.get(key).toString();
                Log.d(TAG, "intent.getExtras() of " + key + " : " + s);
            }

            // Flattens every extra to its string form. The JSON goes into callHistory and
            // eventHistory next to the event, so the trail shows exactly which extras each
            // broadcast carried.
            Map<String, String> map = new HashMap<>();
            for (String key : extras.keySet()) {
                map.put(key, extras.get(key) == null ? null : extras.get(key).toString());
            }
            Gson gson = new Gson();
            String json = gson.toJson(map);
            Log.d(TAG, "json : " + json);
            // Milliseconds since the previous broadcast; for example, broadcasts at 1000 and 1750
            // ms give +750ms. lastEventTime moves before the duplicate check, so dropped events
            // still reset the gap.
            long timeSinceLastEvent;
            if (lastEventTime == 0) timeSinceLastEvent = 0;
            else timeSinceLastEvent = System.currentTimeMillis() - lastEventTime;
            lastEventTime = System.currentTimeMillis();

            CallEvent event = CallEvent.unknown;
            boolean showToast = false;
            // A new dial or a ringing call restarts Linphone before anything else. Offhook and
            // idle broadcasts do not.
            if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
                event = CallEvent.newOutgoingCall;
                restartLinphoneService(context);
            } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
                String state = extras.getString(TelephonyManager.EXTRA_STATE);
                if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                    event = CallEvent.phoneStateRinging;
                    restartLinphoneService(context);
                } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                    event = CallEvent.phoneStateOffhook;
                } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                    event = CallEvent.phoneStateIdle;
                }
            } else if ("co.zalravel.PHONE_STATE".equals(action)) {
                // App-internal states. ONGOING and END report the free-call leg, PREMIUM_* report
                // a premium call, and the CONNECTION_* names collapse to connectionOk or
                // connectionFail. Each failure name picks its own notice text unless notices are
                // suppressed or the floating view was closed.
                String state = extras.getString("state");
                Log.d("IncomingCallState", "state received? " + state);
                Log.d("IncomingCallState", "mIsFVClosed? " + floatingViewClosed);
                if ("ONGOING".equals(state)) {
                    event = CallEvent.bridgeOngoing;
                } else if ("END".equals(state)) {
                    event = CallEvent.bridgeEnd;
                } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                    // An IDLE state sent by the app is treated the same as the telephony idle
                    // broadcast, including the duplicate check against it.
                    event = CallEvent.phoneStateIdle;
                } else if ("CONNECTION_FAIL".equals(state)) {
                    Log.d("IncomingCallState", "mIsFVVisible on connection fail timeout? " + floatingViewVisible);
                    if (!toastSuppressed && !floatingViewClosed) {
                        toastMessage = context.getString(R.string.in_bridge_call_timeout_toast);
                        showToast = true;
                    }
                    event = CallEvent.connectionFail;
                } else if ("CONNECTION_OK".equals(state)) {
                    event = CallEvent.connectionOk;
                } else if ("STATE_OFFHOOK".equals(state)) {
                    // STATE_OFFHOOK from the app becomes the same offhook event as the telephony
                    // broadcast, so it also sets offhookReached.
                    event = CallEvent.phoneStateOffhook;
                } else if ("CONNECTION_BUSY".equals(state)) {
                    if (!toastSuppressed && !floatingViewClosed) {
                        toastMessage = context.getString(R.string.in_bridge_call_cannot_free_call_toast);
                        showToast = true;
                    }
                    event = CallEvent.connectionFail;
                } else if ("CONNECTION_NOTUSE".equals(state)) {
                    if (!toastSuppressed && !floatingViewClosed) {
                        toastMessage = context.getString(R.string.in_bridge_call_on_notuse_toast);
                        showToast = true;
                    }
                    event = CallEvent.connectionFail;
                } else if ("CONNECTION_USER_ABSENT".equals(state)) {
                    if (!toastSuppressed && !floatingViewClosed) {
                        toastMessage = context.getString(R.string.in_bridge_call_user_absent_toast);
                        showToast = true;
                    }
                    event = CallEvent.connectionFail;
                } else if ("CONNECTION_GSM_ERROR".equals(state)) {
                    if (!toastSuppressed && !floatingViewClosed) {
                        toastMessage = context.getString(R.string.in_bridge_call_gcm_error_toast);
                        showToast = true;
                    }
                    event = CallEvent.connectionFail;
                } else if ("CONNECTION_END".equals(state)) {
                    if (!toastSuppressed && !floatingViewClosed) {
                        toastMessage = context.getString(R.string.in_bridge_call_cannot_free_call_toast);
                        showToast = true;
                    }
                    event = CallEvent.connectionFail;
                } else if ("CONNECTION_NOTWIFI".equals(state)) {
                    if (!toastSuppressed && !floatingViewClosed) {
                        toastMessage = context.getString(R.string.in_bridge_call_on_not_wifi_toast);
                        showToast = true;
                    }
                    event = CallEvent.connectionFail;
                } else if ("PREMIUM_OUTGOING".equals(state)) {
                    event = CallEvent.premiumOutgoing;
                } else if ("PREMIUM_ONGOING".equals(state)) {
                    event = CallEvent.premiumOngoing;
                } else if ("PREMIUM_END".equals(state)) {
                    event = CallEvent.premiumEnd;
                } else {
                    // Unrecognised app states give unknown. No transition below tests unknown, so
                    // currentState stays at impossible.
                    event = CallEvent.unknown;
                }
            } else {
                Log.i(TAG, "unknown action : " + action);
            }

            Log.d("IncomingCallState", "event: " + event);
            // Drops an event whose code equals the last accepted one. For example, a second IDLE
            // broadcast right after an IDLE changes no state and runs no action.
            if (event.getCode() == app.getPhoneState().getCode()) {
                Log.d(TAG, "block event!!!");
            } else {
                // Stored before the transition, so the next broadcast compares against this event
                // even if an action below returns early.
                app.setPhoneState(event);

                if (showToast) {
                    showFloatingViewMessage(toastMessage, false);
                }

                // beforeState comes from the application object, so it survives between receiver
                // instances. currentState starts as impossible; any state and event pair with no
                // branch below leaves it there, and impossible is then stored like any other
                // state.
                CallState beforeState = app.getBridgeState();
                CallState currentState = CallState.impossible;

                Log.d("IncomingCallState", "beforeState: " + beforeState);
                stateHistory = stateHistory + " -> before_state: " + beforeState + ", current_state: " + currentState + ", event: " + event;
                Log.d("IncomingCallState1", "======");
                Log.d("IncomingCallState1", "before state: " + beforeState);
                Log.d("IncomingCallState1", "event: " + event);
                SmartCallLogger.log("\n-------------------------");
                SmartCallLogger.log("B : " + beforeState);
                SmartCallLogger.log("EV: " + event);

                // Side flags are set before the transition. Idle sets premium activity, and
                // connectionFail marks the bridge as active; the pstnCallOffhook-idle path, the
                // pstnCallCheckConnection idle branch and the pstnCallInCall action read that
                // mark. The idle action clears both again.
                if (event == CallEvent.phoneStateIdle) {
                    app.setPremiumActive(true);
                    Log.d("IncomingCallState", "set event idle!");
                } else if (event == CallEvent.connectionFail) {
                    app.setBridgeActive(true);
                    Log.d("IncomingCallState", "set event connection fail!");
                } else if (event == CallEvent.phoneStateOffhook) {
                    offhookReached = true;
                } else if (event == CallEvent.bridgeOngoing) {
                    // A connected free call closes any open VoiceActivity. A ringing cellular call
                    // does the same below.
                    app.setConnected(true);
                    if (VoiceActivity.initLayout()) {
                        VoiceActivity.getInstance().finish();
                    }
                } else if (event == CallEvent.connectionOk) {
                    // Only the first connectionOk of a call clears the two timeout handlers. If it
                    // arrives while the outgoing regular call is already off-hook, the floating
                    // view is shown again with the free-call-available text.
                    if (!connectionEstablished) {
                        timeoutHandler.removeCallbacksAndMessages(null);
                        connectionHandler.removeCallbacksAndMessages(null);
                        connectionEstablished = true;
                        if (beforeState == CallState.pstnCallOffhook) {
                            showFloatingViewForCall(app.getApplicationContext(), app.getCurrentAddress(), false);
                        }
                    }
                } else if (event == CallEvent.phoneStateRinging) {
                    if (VoiceActivity.initLayout()) {
                        VoiceActivity.getInstance().finish();
                    }
                }
                // With pstn_to_bridge set, an offhook event clears any result data this broadcast
                // carries.
                if ((event == CallEvent.phoneStateOffhook) && app.getBooleanValue("pstn_to_bridge")) {
                    Log.d("IncomingCallState", "cancel call on event bridge!!!! getResultData(): " + getResultData());
                    if (getResultData() != null) {
                        setResultData(null);
                    }
                }
                //----------- state check start

                if (beforeState == CallState.idle) {
                    if (event == CallEvent.newOutgoingCall) {

                        // The VoLTE check runs on a dial made with mobile data while volte_checked
                        // is still false.
                        if (!SpUtils.getBooleanOrDefault("volte_checked", false) && TelephonyAudioHelper.isMobileDataConnected()) {
                            AppUtils.checkVoLte();
                        }

                        // Set before the SIM check, so even a dial that returns early counts as
                        // outgoing until the next idle.
                        outgoingCall = true;

                        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

                        // Without a SIM the broadcast stops here. The phone event is already
                        // stored but the bridge state is not written, so it stays idle. An
                        // exception from getSimState is ignored and handling continues.
                        try {
                            if (tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
                                return;
                            }
                        } catch (Exception ignored) {
                        }

                        // An android.phone.extra.calltype extra equal to "2" sends the dial to
                        // videoCall, which has no action of its own.
                        if (extras.get("android.phone.extra.calltype") != null &&
                                "2".equals(extras.get("android.phone.extra.calltype").toString())) {
                            currentState = CallState.videoCall;
                        } else {
                            // Picks how the dial is checked. A dial not started by the app, with
                            // use_regular_to_free_call on (default true) and either
                            // setting_network or wifi, goes to pstnCheckConnection. Otherwise a
                            // fresh dial goes to checkBridgeUser, and a dial made while
                            // callAgainPending or regularCallPending is set goes to
                            // checkConnectionToBridge.
                            boolean isCall = app.getBooleanValue("call_from_app");
                            boolean networkAvailable = SpUtils.getBoolean2("setting_network") || TelephonyAudioHelper.isWifiConnected();
                            if (!isCall && SpUtils.getBooleanOrDefault("use_regular_to_free_call", true) && networkAvailable) {
                                currentState = CallState.pstnCheckConnection;
                            } else if (!callAgainPending && !regularCallPending) {
                                currentState = CallState.checkBridgeUser;
                            } else {
                                currentState = CallState.checkConnectionToBridge;
                            }
                        }
                    } else if (event == CallEvent.phoneStateIdle) {
                        currentState = CallState.idle;
                    } else if (event == CallEvent.phoneStateRinging) {
                        // A ringing call from idle is split by CallUtils.isVideoCall2 into the
                        // regular and video ringing paths.
                        if (!CallUtils.isVideoCall2(context)) {
                            currentState = CallState.pstnRinging;
                        } else {
                            currentState = CallState.videoRinging;
                        }
                    } else if (event == CallEvent.phoneStateOffhook) {
                        // Offhook straight from idle, with no ringing or dial stored first, is
                        // treated as an outgoing video call and gets a CallInfo with state 6 in
                        // its action.
                        currentState = CallState.videoCallOffhook;
                    } else if (event == CallEvent.bridgeOngoing) {
                        // The remaining app events from idle either start bridge or premium, or
                        // are absorbed into idle.
                        currentState = CallState.bridge;
                    } else if (event == CallEvent.bridgeEnd) {
                        currentState = CallState.idle;
                    } else if (event == CallEvent.connectionOk) {
                        currentState = CallState.idle;
                    } else if (event == CallEvent.connectionFail) {
                        currentState = CallState.idle;
                    } else if (event == CallEvent.premiumOutgoing) {
                        currentState = CallState.premium;
                    } else if (event == CallEvent.premiumOngoing) {
                        currentState = CallState.premium;
                    } else if (event == CallEvent.premiumEnd) {
                        currentState = CallState.idle;
                    }
                } else if (beforeState == CallState.checkBridgeUser) {
                    // After the callee check, a further dial is the placed regular call
                    // (pstnCall). Offhook without that dial goes straight to pstnCallOffhook.
                    if (event == CallEvent.newOutgoingCall) {
                        currentState = CallState.pstnCall;
                    } else if (event == CallEvent.phoneStateIdle) {
                        currentState = CallState.idle;
                    } else if (event == CallEvent.phoneStateOffhook) {
                        currentState = CallState.pstnCallOffhook;
                    } else if (event == CallEvent.bridgeOngoing) {
                        currentState = CallState.bridge;
                    }
                } else if (beforeState == CallState.pstnRinging) {
                    // Incoming regular call. Answering moves to pstnOffhook and hanging up moves
                    // to idle; a repeated ring would stay, but the duplicate check drops it first.
                    if (event == CallEvent.phoneStateIdle) {
                        currentState = CallState.idle;
                    } else if (event == CallEvent.phoneStateOffhook) {
                        currentState = CallState.pstnOffhook;
                    } else if (event == CallEvent.phoneStateRinging) {
                        currentState = CallState.pstnRinging;
                    }
                } else if (beforeState == CallState.pstnOffhook) {
                    // During an answered incoming call, any new dial, ring or offhook marks a
                    // second call (pstnCallInCall).
                    if (event == CallEvent.newOutgoingCall) {
                        currentState = CallState.pstnCallInCall;
                    } else if (event == CallEvent.phoneStateIdle) {
                        currentState = CallState.idle;
                    } else if (event == CallEvent.phoneStateRinging) {
                        currentState = CallState.pstnCallInCall;
                    } else if (event == CallEvent.phoneStateOffhook) {
                        currentState = CallState.pstnCallInCall;
                    }
                } else if (beforeState == CallState.pstnCall) {
                    // A placed regular call waits here until offhook or idle.
                    if (event == CallEvent.newOutgoingCall) {
                        currentState = CallState.pstnCall;
                    } else if (event == CallEvent.phoneStateIdle) {
                        currentState = CallState.idle;
                    } else if (event == CallEvent.phoneStateOffhook) {
                        currentState = CallState.pstnCallOffhook;
                    }
                } else if (beforeState == CallState.pstnCallOffhook) {
                    // Outgoing regular call in progress. connectionOk moves to
                    // checkConnectionToBridge, whose action updates the floating view.
                    // connectionFail, bridgeEnd and offhook keep the call in this state.
                    if (event == CallEvent.newOutgoingCall) {
                        currentState = CallState.pstnCallInCall;
                    } else if (event == CallEvent.phoneStateIdle) {
                        // When the cellular leg hangs up, pstn_to_bridge moves on to the bridge
                        // check. app.isWaiting() leads to idleBeforeBridge, whose action starts
                        // the free call. Otherwise the call is over.
                        if (app.getBooleanValue("pstn_to_bridge")) {
                            currentState = CallState.checkConnectionToBridge;
                        } else if (app.isWaiting()) {
                            currentState = CallState.idleBeforeBridge;
                        } else {
                            currentState = CallState.idle;
                        }
                    } else if (event == CallEvent.phoneStateRinging) {
                        currentState = CallState.pstnCallInCall;
                    } else if (event == CallEvent.bridgeEnd) {
                        currentState = CallState.pstnCallOffhook;
                    } else if (event == CallEvent.phoneStateOffhook) {
                        currentState = CallState.pstnCallOffhook;
                    } else if (event == CallEvent.connectionFail) {
                        currentState = CallState.pstnCallOffhook;
                    } else if (event == CallEvent.connectionOk) {
                        currentState = CallState.checkConnectionToBridge;
                    }
                } else if (beforeState == CallState.pstnCallInCall) {
                    // Once a second call is involved, only idle leaves this state.
                    if (event == CallEvent.newOutgoingCall) {
                        currentState = CallState.pstnCallInCall;
                    } else if (event == CallEvent.phoneStateIdle) {
                        currentState = CallState.idle;
                    } else if (event == CallEvent.phoneStateRinging) {
                        currentState = CallState.pstnCallInCall;
                    } else if (event == CallEvent.phoneStateOffhook) {
                        currentState = CallState.pstnCallInCall;
                    }
                } else if (beforeState == CallState.videoRinging) {
                    // Incoming video call. Answering moves to videoOffhook, whose action marks
                    // ringing stopped; from there only idle leaves.
                    if (event == CallEvent.phoneStateIdle) {
                        currentState = CallState.idle;
                    } else if (event == CallEvent.phoneStateOffhook) {
                        currentState = CallState.videoOffhook;
                    }
                } else if (beforeState == CallState.videoOffhook) {
                    if (event == CallEvent.phoneStateIdle) {
                        currentState = CallState.idle;
                    }
                } else if (beforeState == CallState.videoCall) {
                    // videoCall and videoCallOffhook absorb further dials and offhooks until idle.
                    if (event == CallEvent.newOutgoingCall) {
                        currentState = CallState.videoCall;
                    } else if (event == CallEvent.phoneStateIdle) {
                        currentState = CallState.idle;
                    } else if (event == CallEvent.phoneStateOffhook) {
                        currentState = CallState.videoCallOffhook;
                    }
                } else if (beforeState == CallState.videoCallOffhook) {
                    if (event == CallEvent.newOutgoingCall) {
                        currentState = CallState.videoCallOffhook;
                    } else if (event == CallEvent.phoneStateIdle) {
                        currentState = CallState.idle;
                    } else if (event == CallEvent.phoneStateOffhook) {
                        currentState = CallState.videoCallOffhook;
                    }
                } else if (beforeState == CallState.idleBeforeBridge) {
                    // While the app waits to start the free call after the regular leg ended, any
                    // cellular dial, ring or offhook goes to pstnTryingWhenBeforeBridge, whose
                    // action ends that call. The free call connecting moves to bridge.
                    if (event == CallEvent.newOutgoingCall) {
                        currentState = CallState.pstnTryingWhenBeforeBridge;
                    } else if (event == CallEvent.phoneStateRinging) {
                        currentState = CallState.pstnTryingWhenBeforeBridge;
                    } else if (event == CallEvent.phoneStateOffhook) {
                        currentState = CallState.pstnTryingWhenBeforeBridge;
                    } else if (event == CallEvent.bridgeOngoing) {
                        currentState = CallState.bridge;
                    } else if (event == CallEvent.bridgeEnd) {
                        currentState = CallState.idle;
                    }
                } else if (beforeState == CallState.pstnTryingWhenBeforeBridge) {
                    // After the unwanted cellular call ends, its idle returns to idleBeforeBridge,
                    // whose action runs the free-call availability check again.
                    if (event == CallEvent.phoneStateIdle) {
                        currentState = CallState.idleBeforeBridge;
                    } else if (event == CallEvent.phoneStateOffhook) {
                        currentState = CallState.pstnTryingWhenBeforeBridge;
                    } else if (event == CallEvent.bridgeOngoing) {
                        currentState = CallState.bridge;
                    }
                } else if (beforeState == CallState.bridge) {
                    // A free call is in progress. A new cellular dial becomes changeToPstn if
                    // app.canChangeToPstn() allows it, otherwise pstnTryingWhenBridge. Cellular
                    // idle and the connection results are absorbed.
                    if (event == CallEvent.newOutgoingCall) {
                        if (app.canChangeToPstn()) {
                            currentState = CallState.changeToPstn;
                        } else {
                            currentState = CallState.pstnTryingWhenBridge;
                        }

                    } else if (event == CallEvent.phoneStateIdle) {
                        currentState = CallState.bridge;
                    } else if (event == CallEvent.phoneStateRinging) {
                        // The ringing number is normalized before it is compared with the
                        // normalized number of the current address.
                        String incomingNumber = PhoneNumberTools.normalizeForUserOrEmpty(extras.getString("incoming_number"));
                        SmartCallLogger.log("incomingNumber: " + PhoneNumberTools.normalizeForUserOrEmpty(incomingNumber));
                        String addressNumber = app.getCurrentAddress().normalizedNumber;
                        SmartCallLogger.log("Current Number: " + addressNumber);
                        // The same number ringing in during a bridge call, with
                        // free_to_regular_auto1 on, ends the bridge call and sets
                        // recordingEnabled, so the cellular call is answered at idle. Any other
                        // incoming cellular call is rejected and shown as a missed-call
                        // notification. The state stays bridge either way.
                        if (InZalraVelActivity.isActive() && addressNumber != null && addressNumber.equals(incomingNumber) && SpUtils.getBoolean2("free_to_regular_auto1")) {
                            SmartCallLogger.log("Same incoming number -- End free call");
                            InZalraVelActivity.getInstance().endCallByUser();
                            BridgeApplication.getInstance().recordingEnabled = true;
                        } else {
                            CallUtils.endCall(context);
                            CallUtils.showIncomingCallNotification(context, extras);
                        }
                        currentState = CallState.bridge;
                    } else if (event == CallEvent.phoneStateOffhook) {
                        // A cellular call going off-hook during a free call moves to
                        // pstnTryingWhenBridge, whose action counts the Linphone calls that
                        // remain.
                        currentState = CallState.pstnTryingWhenBridge;
                    } else if (event == CallEvent.bridgeOngoing) {
                        currentState = CallState.bridge;
                    } else if (event == CallEvent.bridgeEnd) {
                        // When the free call ends, a pending bridge_to_pstn request moves to
                        // bridgeToPstn. That state's action clears the flag, so the request is
                        // honoured once.
                        if (app.getBooleanValue("bridge_to_pstn")) {
                            Log.d("IncomingCallState", "set state to STATE_BRIDGE_TO_PSTN");
                            currentState = CallState.bridgeToPstn;
                        } else {
                            Log.d("IncomingCallState", "set state to STATE_IDLE");
                            currentState = CallState.idle;
                        }
                    } else if (event == CallEvent.connectionFail) {
                        currentState = CallState.bridge;
                    } else if (event == CallEvent.connectionOk) {
                        currentState = CallState.bridge;
                    }
                } else if (beforeState == CallState.pstnTryingWhenBridge) {
                    // The regular call attempted during a free call went idle, so control returns
                    // to bridge.
                    if (event == CallEvent.phoneStateIdle) {
                        currentState = CallState.bridge;
                    } else if (event == CallEvent.phoneStateOffhook) {
                        currentState = CallState.pstnTryingWhenBridge;
                    }
                } else if (beforeState == CallState.bridgeToPstn) {
                    // After the free call ended for a switch, the next dial is the regular call,
                    // and its offhook is handled like an outgoing regular call.
                    if (event == CallEvent.newOutgoingCall) {
                        currentState = CallState.pstnCall;
                    } else if (event == CallEvent.phoneStateIdle) {
                        currentState = CallState.idle;
                    } else if (event == CallEvent.bridgeEnd) {
                        currentState = CallState.idle;
                    } else if (event == CallEvent.connectionFail) {
                        currentState = CallState.bridgeToPstn;
                    } else if (event == CallEvent.phoneStateOffhook) {
                        currentState = CallState.pstnCallOffhook;
                    }
                } else if (beforeState == CallState.changeToPstn) {
                    // Switching a free call to a regular one. The cellular offhook moves to
                    // changeToPstnOffhook, whose action brings InZalraVelActivity forward.
                    if (event == CallEvent.phoneStateIdle) {
                        currentState = CallState.idle;
                    } else if (event == CallEvent.phoneStateOffhook) {
                        currentState = CallState.changeToPstnOffhook;
                    }
                } else if (beforeState == CallState.changeToPstnRinging) {
                    // A cellular ring during the switch. Idle returns to bridge; offhook or
                    // bridgeEnd completes the switch.
                    if (event == CallEvent.phoneStateIdle) {
                        currentState = CallState.bridge;
                    } else if (event == CallEvent.phoneStateOffhook) {
                        currentState = CallState.changeToPstnOffhook;
                    } else if (event == CallEvent.bridgeEnd) {
                        currentState = CallState.changeToPstnOffhook;
                    }
                } else if (beforeState == CallState.changeToPstnOffhook) {
                    // After the switch, further dials or rings mark a second call, and bridgeEnd
                    // is absorbed.
                    if (event == CallEvent.newOutgoingCall) {
                        currentState = CallState.pstnCallInCall;
                    } else if (event == CallEvent.phoneStateIdle) {
                        currentState = CallState.idle;
                    } else if (event == CallEvent.phoneStateRinging) {
                        currentState = CallState.pstnCallInCall;
                    } else if (event == CallEvent.bridgeEnd) {
                        currentState = CallState.changeToPstnOffhook;
                    }
                } else if (beforeState == CallState.impossible) {
                    // impossible only recovers on idle or bridgeEnd. Every other event keeps it
                    // impossible, because currentState starts there.
                    if (event == CallEvent.phoneStateIdle) {
                        currentState = CallState.idle;
                    } else if (event == CallEvent.bridgeEnd) {
                        currentState = CallState.idle;
                    }
                } else if (beforeState == CallState.preCheckConnection) {
                    // preCheckConnection: connectionOk moves to preCheckConnectionToBridge to
                    // offer the free call, connectionFail falls back to pstnCallOffhook, and
                    // offhook means the regular call went through first.
                    if (event == CallEvent.newOutgoingCall) {
                        currentState = CallState.preCheckConnection;
                    } else if (event == CallEvent.phoneStateIdle) {
                        currentState = CallState.idle;
                    } else if (event == CallEvent.phoneStateRinging) {
                        currentState = CallState.pstnRinging;
                    } else if (event == CallEvent.connectionOk) {
                        currentState = CallState.preCheckConnectionToBridge;
                    } else if (event == CallEvent.connectionFail) {
                        currentState = CallState.pstnCallOffhook;
                    } else if (event == CallEvent.bridgeOngoing) {
                        currentState = CallState.bridge;
                    } else if (event == CallEvent.phoneStateOffhook) {
                        currentState = CallState.pstnCallCheckConnection;
                    }
                } else if (beforeState == CallState.pstnCheckConnection) {
                    // Peer check running for a regular dial. The dial or offhook moves on to
                    // pstnCallCheckConnection, connectionOk to checkConnectionToBridge, and
                    // connectionFail treats the call as a plain regular call.
                    if (event == CallEvent.phoneStateOffhook) {
                        currentState = CallState.pstnCallCheckConnection;
                    } else if (event == CallEvent.newOutgoingCall) {
                        currentState = CallState.pstnCallCheckConnection;
                    } else if (event == CallEvent.phoneStateIdle) {
                        currentState = CallState.idle;
                    } else if (event == CallEvent.connectionOk) {
                        currentState = CallState.checkConnectionToBridge;
                    } else if (event == CallEvent.connectionFail) {
                        currentState = CallState.pstnCallOffhook;
                    } else if (event == CallEvent.bridgeOngoing) {
                        currentState = CallState.bridge;
                    }
                } else if (beforeState == CallState.pstnCallCheckConnection) {
                    // The regular call is live while the check runs. With pstn_to_free_auto on,
                    // connectionOk goes to pendingBridge, whose action ends the regular call so
                    // the free call can follow; without it the state keeps waiting.
                    if (event == CallEvent.phoneStateOffhook) {
                        currentState = CallState.pstnCallCheckConnection;
                    } else if (event == CallEvent.phoneStateIdle) {
                        // When the regular leg hangs up, the bridge check continues only if
                        // pstn_to_bridge is set and no connectionFail marked the bridge active.
                        // For example, a connectionFail earlier in this call sends this idle to
                        // idle.
                        if (app.getBooleanValue("pstn_to_bridge") && !app.isBridgeActive()) {
                            currentState = CallState.checkConnectionToBridge;
                        } else {
                            currentState = CallState.idle;
                        }
                    } else if (event == CallEvent.connectionOk) {
                        // pstn_to_free_auto is read from preferences at the moment connectionOk
                        // arrives, not when the call started.
                        if (SpUtils.getBoolean2("pstn_to_free_auto")) {
                            currentState = CallState.pendingBridge;
                        } else {
                            currentState = CallState.pstnCallCheckConnection;
                        }
                    } else if (event == CallEvent.connectionFail) {
                        currentState = CallState.pstnCallOffhook;
                    } else if (event == CallEvent.newOutgoingCall) {
                        // A further dial counts as a second call unless the peer is upgraded, in
                        // which case it is absorbed.
                        if (peerUpgraded) {
                            currentState = CallState.pstnCallCheckConnection;
                        } else {
                            currentState = CallState.pstnCallInCall;
                        }
                    } else if (event == CallEvent.bridgeOngoing) {
                        currentState = CallState.bridge;
                    } else if (event == CallEvent.phoneStateRinging) {
                        currentState = CallState.pstnCallInCall;
                    }
                } else if (beforeState == CallState.checkConnectionToBridge) {
                    // Waiting for the free call after a successful check. A cellular ring marks a
                    // second call; a new dial does so only after an offhook has been seen.
                    if (event == CallEvent.phoneStateIdle) {
                        if (app.getBooleanValue("pstn_to_bridge")) {
                            currentState = CallState.checkConnectionToBridge;
                        } else {
                            currentState = CallState.idle;
                        }
                    } else if (event == CallEvent.bridgeOngoing) {
                        currentState = CallState.bridge;
                    } else if (event == CallEvent.connectionFail) {
                        // connectionFail keeps waiting when the peer is upgraded, and otherwise
                        // falls back to the regular-call state.
                        if (peerUpgraded) {
                            currentState = CallState.checkConnectionToBridge;
                        } else {
                            currentState = CallState.pstnCallOffhook;
                        }
                    } else if (event == CallEvent.phoneStateOffhook) {
                        currentState = CallState.checkConnectionToBridge;
                    } else if (event == CallEvent.newOutgoingCall) {
                        // Before any offhook, a new dial here is taken as the same call and keeps
                        // the check running.
                        if (offhookReached) {
                            currentState = CallState.pstnCallInCall;
                        } else {
                            currentState = CallState.checkConnectionToBridge;
                        }
                    } else if (event == CallEvent.phoneStateRinging) {
                        currentState = CallState.pstnCallInCall;
                    }
                } else if (beforeState == CallState.preCheckConnectionToBridge) {
                    // A dial here is treated as the regular call (pstnCallOffhook), and
                    // connectionFail returns to checkConnectionToBridge.
                    if (event == CallEvent.newOutgoingCall) {
                        currentState = CallState.pstnCallOffhook;
                    } else if (event == CallEvent.phoneStateRinging) {
                        currentState = CallState.pstnRinging;
                    } else if (event == CallEvent.bridgeOngoing) {
                        currentState = CallState.bridge;
                    } else if (event == CallEvent.connectionOk) {
                        currentState = CallState.preCheckConnectionToBridge;
                    } else if (event == CallEvent.connectionFail) {
                        currentState = CallState.checkConnectionToBridge;
                    }
                } else if (beforeState == CallState.premium) {
                    // During a premium call, cellular idle and offhook are absorbed, and
                    // premiumEnd returns to idle.
                    if (event == CallEvent.premiumEnd) {
                        currentState = CallState.idle;
                    } else if (event == CallEvent.premiumOngoing) {
                        currentState = CallState.premium;
                    } else if (event == CallEvent.phoneStateRinging || event == CallEvent.bridgeOngoing) {
                        // A cellular ring or a free call arriving during a premium call is ended
                        // at once. It is logged to the recent list as an incoming entry of type
                        // "1" with duration 0.
                        CallUtils.endCall(context);
                        premiumCall = true;
                        currentState = CallState.premium;
                        // The incoming number falls back to the dialled-number extra and then to a
                        // single space.
                        String phone = StringUtils.firstNonEmpty(extras.getString("incoming_number"), extras.getString("android.intent.extra.PHONE_NUMBER"), " ");
                        RecentCall callRecord = new RecentCall();
                        ChatMessage addr = ContactCache.getInstance().findContact(phone);
                        // inDB holds the contact's isMissed() value and picks callType "F" or
                        // "FR". When no contact is found it stays false, so the row gets an empty
                        // name.
                        boolean inDB = false;
                        if (addr != null) {
                            inDB = addr.isMissed();
                        }
                        if (addr != null) {
                            callRecord.clientId = addr.mediaTag;
                            callRecord.name = addr.personName;
                            callRecord.image = addr.ringtone;
                            callRecord.imageIcon = addr.vibration;
                        } else {
                            addr = new ChatMessage(phone);
                            callRecord.name = inDB ? phone : "";
                        }
                        callRecord.number = phone;
                        callRecord.date = String.valueOf(System.currentTimeMillis());
                        callRecord.type = "1";
                        callRecord.duration = 0;
                        callRecord.callType = inDB ? "F" : "FR";
                        RecentCallDatabase.getInstance(app).insertRecent(callRecord);
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                if (RecentFragment.isInstanceCreated()) {
                                    RecentFragment.getInstance().updateDataList(app);
                                }
                            }
                        };

                        // The recent list is refreshed 200 ms later, and only if RecentFragment
                        // has an instance.
                        mainHandler.postDelayed(runnable, 200);
                    } else if (event == CallEvent.phoneStateIdle) {
                        currentState = CallState.premium;
                    } else if (event == CallEvent.phoneStateOffhook) {
                        currentState = CallState.premium;
                    }
                } else if (beforeState == CallState.pendingBridge) {
                    // pendingBridge leaves only on idle, into pendingIdleBeforeBridge, whose
                    // action starts the free call. From there a second idle ends at idle.
                    if (event == CallEvent.phoneStateIdle) {
                        currentState = CallState.pendingIdleBeforeBridge;
                    }
                } else if (beforeState == CallState.pendingIdleBeforeBridge) {
                    if (event == CallEvent.phoneStateIdle) {
                        currentState = CallState.idle;
                    } else if (event == CallEvent.bridgeOngoing) {
                        currentState = CallState.bridge;
                    }
                }


                Log.d("IncomingCallState1", "current state: " + currentState);
                SmartCallLogger.log("C : " + currentState);
                SmartCallLogger.log("-------------------------");
                // The new state is stored before the actions run, so helpers and listeners that
                // call app.getBridgeState() see currentState. Some actions overwrite it again, as
                // pstnTryingWhenBridge does.
                app.setBridgeState(currentState);
                //---------- state check end

                //---------- state action start

                Log.d("IncomingCallState", "currentState: " + currentState);

                Log.i(TAG, "state change " + beforeState + " to " + currentState);
                if (currentState == CallState.impossible) {
                    Log.i(TAG, "STATE_IMPOSSIBLE");
                }
                // Each entry has the form " -> [event(+ms) json] -> state". callHistory is logged
                // and reset when the call returns to idle.
                callHistory = callHistory + " -> [" + event + "(+" +
                        timeSinceLastEvent + "ms) " + json + "] -> " + currentState;
                eventHistory = eventHistory + " -> [" + event + "(+" +
                        timeSinceLastEvent + "ms) " + json + "] -> " + currentState;
                stateTrace = stateTrace + " -> before_state: " + beforeState + ", current_state: " + currentState + ", event: " + event;
                // Keeps the Linphone in-call icon in step with the current SIP call after every
                // accepted event.
                if (LinphoneService.isReady()) {
                    LinphoneService.instance().refreshIncallIcon(LinphoneManager.getLc().getCurrentCall());
                    Log.d(TAG, LinphoneManager.getLc().getCurrentCall() + "," + LinphoneManager.getLc().getCallsNb());
                }
                Log.d(TAG, "인터넷 연결확인 mobile : " + TelephonyAudioHelper.isMobileDataConnected() + ", wifi : " + TelephonyAudioHelper.isWifiConnected());
                // A cellular call ending after a regular dial was already placed by this class
                // closes the floating view 5 s later.
                if (event == CallEvent.phoneStateIdle && callAgainPending) {
                    Log.d(TAG, "closeFloatingViewDelay!!!");
                    closeFloatingViewDelayed(context);
                }

                // Read once here and used by both callee-check actions; defaults to true.
                boolean bridge_detail = SpUtils.getBooleanOrDefault("setting_bridge_detail", true);

                CallUtils.updateState();

                // Default display name. The pstnTryingWhenBridge action swaps it for the
                // hidden-number text when the ringing number is missing.
                String EMPTY_NAME = app.getString(R.string.no_name);
                // Idle action. It cancels timers, clears per-call flags and closes dialogs. Then,
                // only when a CallInfo exists, it finalizes that CallInfo into logs, analytics,
                // notifications and the recent list before clearing the current address and
                // CallInfo. Any early return skips the resets at the end of this branch, including
                // the pending outgoing call and the auto-answer.
                if (currentState == CallState.idle) {
                    timeoutHandler.removeCallbacksAndMessages(null);
                    connectionHandler.removeCallbacksAndMessages(null);

                    // pstn_to_bridge and old_ver_receiver are per-call switches; clearing them
                    // here means the next call starts without them.
                    app.putValue("pstn_to_bridge", false);
                    startTrace = startTrace + "idle incoming 721 - ";
                    app.putValue("old_ver_receiver", false);
                    app.setFailReason(null);

                    // Each per-call static flag goes back to false here, so none of them carries
                    // over to the next call.
                    toastSuppressed = false;
                    peerUpgraded = false;
                    refreshedFromServer = false;
                    callbackPending = false;
                    floatingViewDismissed = false;
                    offhookReached = false;
                    connectionEstablished = false;
                    floatingViewClosed = false;
                    callAgainPending = false;
                    regularCallPending = false;
                    CallUtils.skipFreeCall = false;

                    app.setConnected(false);
                    app.setPremiumActive(false);
                    app.setBridgeActive(false);

                    // An open bridge dialog is closed through the closeDialog broadcast, and the
                    // main activity is moved to the back.
                    if (dialogVisible || bridgeDialogOpen) {
                        Intent closeDialog = new Intent("closeDialog");
                        context.sendBroadcast(closeDialog);

                        if (NewMainActivity.instance != null) {
                            NewMainActivity.instance.moveTaskToBack(true);
                        }
                    }
                    // After a premium call, or a bridge call the user dialled, the recent tab is
                    // opened. After a premium call, update_credit is also set if SettingsFragment
                    // is attached.
                    if (beforeState == CallState.premium) {
                        boolean settingFragmentAdded = SettingsFragment.getInstance().isAdded();
                        if (settingFragmentAdded) {
                            SpUtils.putBoolean2("update_credit", true);
                        }
                        app.startActivity(new Intent(app, NewMainActivity.class).setFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("fragment", "recent"));
                    } else if (beforeState == CallState.bridge && outgoingCall) {
                        app.startActivity(new Intent(app, NewMainActivity.class).setFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("fragment", "recent"));
                    }

                    // Show the outside popup settings screen once if it was requested
                    if (SpUtils.getBooleanOrDefault("outside_popup_setting", false)) {
                        SpUtils.putBoolean2("outside_popup_setting", false);
                        Intent settingsIntent = new Intent(app, SettingsDetailActivity.class);
                        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        settingsIntent.putExtra("type", "outside_popup");
                        settingsIntent.putExtra("default", true);
                        settingsIntent.putExtra("title_bar", app.getString(R.string.fragment_setting_titlebar_outside_popup));
                        settingsIntent.putExtra("title", app.getString(R.string.fragment_setting_title_outside_popup));
                        settingsIntent.putExtra("subtitle", app.getString(R.string.fragment_setting_subtitle_outside_popup));
                        app.startActivity(settingsIntent);
                    }

                    final CallInfo info = app.getCurrentCallInfo();
                    boolean calllog_free_call_only = SpUtils.getBoolean2("calllog_free_call_only");

                    // Without a CallInfo the branch stops here. The current address, call mode,
                    // outgoingCall and any queued outgoing call then stay as they are until a
                    // later idle finds a CallInfo.
                    if (info == null) {
                        Log.d(TAG, "app.getCurrentCallInfo() is null");
                        return;
                    }
                    // peerNotificyTag keeps the state an incoming call ended from.
                    if (!(info.isOutgoing)) {
                        // Ringing stopped is recorded only when the incoming call never got past
                        // ringing (pstnRinging or videoRinging).
                        if ((beforeState == CallState.pstnRinging) || (beforeState == CallState.videoRinging)) {
                            info.markRingingStopped();
                            // An incoming call that only rang gets markRingingStopped(), and then, if state %
                            // 4 is still 1, state rises by 2. A ringing CallInfo created with 1
                            // becomes 3; a video one created with 5 becomes 7.
                            if (info.state % 4 == 1) {
                                info.state += 2;
                            }
                        }
                        info.peerNotificyTag = beforeState.toString();
                    }
                    // Marks the end of the call before its fields are read for the call log,
                    // analytics and the recent list.
                    info.markCallEnded();
                    Log.d(TAG, "app.getCurrentCallInfo() : " + app.getCurrentCallInfo());
                    // The call log is sent only when all of these hold: a registered phone,
                    // network, calllog_free_call_only off, and a peer that is not the user's own
                    // registered number.
                    if (info.registeredPhone != null && TelephonyAudioHelper.isNetworkConnected() && !calllog_free_call_only && !(info.registeredPhone.equals(info.peerAddress))) {
                        Log.d(TAG, "send call log");
                        ApiClient.httpGet(info);

                        // Minutes are tracked for state 2 when the call lasted over 5000 ms or was
                        // encrypted.
                        if ((info.connectDuration > 5000 || info.isEncrypted) && info.state == 2) {
                            trackCallMinutes(info);
                        }

                        // Outgoing calls over 30 s are bucketed by length and by how the free call
                        // started: the free-call button, pstn_to_free_auto, or neither. For
                        // example, 700000 ms from the button gives "Free call from inside" with
                        // time_10min_30min. Exactly 1800000 ms also lands in time_10min_30min,
                        // because the top bucket needs more than that.
                        if (info.isOutgoing && info.connectDuration > 30000 && outgoingCall) {
                            boolean freeCallBtnClicked = app.getBooleanValue("call_from_app");
                            boolean autoToFreeCall = SpUtils.getBooleanOrDefault("pstn_to_free_auto", false);

                            if (freeCallBtnClicked) {
                                if (info.connectDuration > 1800000) {
                                    trackFreeCallStart("Free call from inside", "time_30min_over");
                                } else if (info.connectDuration > 600000 && info.connectDuration <= 1800000) {
                                    trackFreeCallStart("Free call from inside", "time_10min_30min");
                                } else if (info.connectDuration <= 600000) {
                                    trackFreeCallStart("Free call from inside", "time_30sec_10min");
                                }
                            } else if (autoToFreeCall) {
                                if (info.connectDuration > 1800000) {
                                    trackFreeCallStart("Free call from outside - auto", "time_30min_over");
                                } else if (info.connectDuration > 600000 && info.connectDuration <= 1800000) {
                                    trackFreeCallStart("Free call from outside - auto", "time_10min_30min");
                                } else if (info.connectDuration <= 600000) {
                                    trackFreeCallStart("Free call from outside - auto", "time_30sec_10min");
                                }
                            } else {
                                if (info.connectDuration > 1800000) {
                                    trackFreeCallStart("Free call from outside - manual", "time_30min_over");
                                } else if (info.connectDuration > 600000 && info.connectDuration <= 1800000) {
                                    trackFreeCallStart("Free call from outside - manual", "time_10min_30min");
                                } else if (info.connectDuration <= 600000) {
                                    trackFreeCallStart("Free call from outside - manual", "time_30sec_10min");
                                }
                            }


                        }
                    }
                    // Resets the free-call-button flag that was read just above.
                    app.putValue("call_from_app", false);

                    // A running floating view is told the call ended, then stopped on one of
                    // several delays.
                    if (FloatingViewNew.isRunning()) {
                        CallRecord addr = app.getCurrentAddress();
                        FloatingViewNew.getInstance().onCallEnded();
                        floatingViewVisible = false;
                        // An incoming call with state % 4 == 1, under 10 s, whose address has
                        // userId 0 keeps the view for 4 s; then the service stops and
                        // floatingViewClosed is set. For KR users with the app ready, the recent
                        // tab opens with call_time.
                        if (!(info.isOutgoing) && info.state % 4 == 1 && info.connectDuration < 10000 && addr.userId == 0) {
                            Log.d(TAG, "FloatingView disappear in 5 secs to report spam");
                            Runnable stopRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    context.stopService(new Intent(context, FloatingViewNew.class));
                                    floatingViewVisible = false;
                                    floatingViewClosed = true;
                                }
                            };
                            mainHandler.postDelayed(stopRunnable, 4000);
                            if (SpUtils.getStringOrDefault("user_country", "").equalsIgnoreCase("KR") && app.isReady()) {
                                app.startActivity(new Intent(app, NewMainActivity.class).
                                        setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).
                                        putExtra("call_time", "" + info.connectDuration).
                                        putExtra("fragment", "recent"));
                            }

                        } else {
                            Log.d(TAG, "stop floatingView on CallEnd");

                            // Default close: hide the view and stop the service. Non-KR users get
                            // this after 3 s. KR users get it at once, or after 3 s if the app is
                            // not ready and FloatingViewNew.reviewEnabled is set, and the recent
                            // tab opens when the app is ready.
                            Runnable closeSpamReport = new Runnable() {
                                @Override
                                public void run() {
                                    if (FloatingViewNew.isRunning()) {
                                        FloatingViewNew.getInstance().hideView();
                                    }
                                    floatingViewVisible = false;
                                    context.stopService(new Intent(context, FloatingViewNew.class));
                                }
                            };

                            if (SpUtils.getStringOrDefault("user_country", "").equalsIgnoreCase("KR")) {
                                if (!app.isReady() && FloatingViewNew.reviewEnabled) {
                                    Runnable stopRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            floatingViewVisible = false;
                                            context.stopService(new Intent(context, FloatingViewNew.class));
                                        }
                                    };
                                    mainHandler.postDelayed(stopRunnable, 3000);

                                } else {
                                    floatingViewVisible = false;
                                    context.stopService(new Intent(context, FloatingViewNew.class));
                                }
                                if (SpUtils.getStringOrDefault("user_country", "").equalsIgnoreCase("KR") && app.isReady()) {
                                    app.startActivity(new Intent(app, NewMainActivity.class).
                                            setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).
                                            putExtra("call_time", "" + info.connectDuration).
                                            putExtra("fragment", "recent"));
                                }
                            } else {
                                mainHandler.postDelayed(closeSpamReport, 3000);
                            }

                            Log.d(TAG, "stop floatingView on CallEnd");
                        }
                    }

                    // After a call in mode 0, Linphone is restarted on mainHandler, and an
                    // AccountCounter task runs once it is back.
                    if (app.getCallMode() == 0) {
                        LinphoneServiceRestarter.restartService(context, mainHandler, new Runnable() {
                            @Override
                            public void run() {
                                new AccountCounter().execute();
                            }
                        });
                    }
                    Log.d("IncomingCallHistory", callHistory);
                    callHistory = CallState.idle.toString();
                    eventHistory = CallState.idle.toString();

                    // For incoming calls, both free-call screens are finished 1.5 s after idle if
                    // they are still active.
                    if (!(info.isOutgoing)) {
                        Log.d(TAG, "UI finish, info.freecall : " + info.isOutgoing);

                        Runnable runnable;
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                if (InZalraVelActivity.isActive()) {
                                    InZalraVelActivity.getInstance().finish();
                                }
                                if (IncomingZalraVelActivity.isActive()) {
                                    IncomingZalraVelActivity.getInstance().finish();
                                }
                            }
                        };
                        mainHandler.postDelayed(runnable, 1500);
                    }

                    // Outgoing calls: without a current address the branch returns here, skipping
                    // every step below.
                    if (info.isOutgoing) {
                        CallRecord addr = app.getCurrentAddress();
                        if (addr == null) {
                            Log.d(TAG, "address is null");
                            return;
                        }

                        // State 3 gets a missed-free-call notification under id 11, which replaces
                        // an earlier one. missed_call_count then rises by 1 (for example, 2
                        // becomes 3) before a MissedCallEvent is posted.
                        if (info.state == 3) {
                            Bitmap icon = null;
                            // A large icon is decoded only on API 19 or lower; newer versions pass
                            // null.
                            if (Build.VERSION.SDK_INT <= 19) {
                                icon = BitmapFactory.decodeResource(app.getResources(), R.drawable.b_misscall_ic_100x100);
                            }
                            String title = app.getString(R.string.incoming_call_receiver_missed_free_call);
                            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                            Integer actionIcon1 = null;
                            Integer actionIcon2 = null;
                            String actionTitle1 = null;
                            String actionTitle2 = null;
                            PendingIntent actionIntent1 = null;
                            PendingIntent actionIntent2 = null;
                            String name;
                            String ticker;

                            // Contacts whose isMissed() is true get Call and Message actions. The
                            // name falls back to the number when the display title is empty or
                            // null.
                            if (addr.isMissed()) {
                                String displayTitle = addr.getDisplayTitle();
                                if (!StringUtils.isEmptyOrNull(displayTitle)) {
                                    ticker = String.format(app.getString(R.string.incoming_call_receiver_missed_free_call_msg), displayTitle);
                                    Log.d(TAG, "ticker가 null이래..." + "1" + displayTitle + "\t" + ticker + " text == \"null\" ? " + "null".equals(displayTitle));
                                    name = displayTitle;
                                } else {
                                    name = addr.number;
                                    ticker = String.format(app.getString(R.string.incoming_call_receiver_missed_free_call_msg), addr.number);
                                    Log.d(TAG, "ticker가 null이래..." + "2");
                                }

                                actionIcon1 = R.drawable.incoming_icon_answer_small;
                                actionTitle1 = app.getString(R.string.dialog_friend_call);
                                // Both action intents use request code 0 but different actions, so
                                // they stay separate PendingIntents. FLAG_CANCEL_CURRENT replaces
                                // any earlier one with the same action.
                                Intent callIntent = new Intent(app, NotificationReceiver.class)
                                        .putExtra("id", 11)
                                        .putExtra("name", displayTitle)
                                        .putExtra("contact", addr.number)
                                        .putExtra("image", addr.vibration != null ? addr.vibration : "default")
                                        .putExtra("address", addr);
                                callIntent.setAction("co.zalravel.MAKE_CALL");
                                actionIntent1 = PendingIntent.getBroadcast(app, 0, callIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);


                                actionIcon2 = R.drawable.incoming_icon_text_small;
                                actionTitle2 = app.getString(R.string.message);
                                Intent messageIntent = new Intent(app, NotificationReceiver.class)
                                        .putExtra("id", 11)
                                        .putExtra("contact", addr.number);
                                messageIntent.setAction("co.zalravel.MESSAGE");
                                actionIntent2 = PendingIntent.getBroadcast(app, 0, messageIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);


                            } else {
                                name = addr.formatName(app.getString(R.string.no_name));
                                ticker = String.format(app.getString(R.string.incoming_call_receiver_missed_free_call_msg), name);

                            }
                            // Tapping the notification body opens the recent tab in
                            // NewMainActivity.
                            Intent intentDefault = new Intent(app, NewMainActivity.class);
                            intentDefault.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                    .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                                    .putExtra("fragment", "recent");
                            PendingIntent pendingIntentDefault = PendingIntent.getActivity(app, 0, intentDefault, 0);
                            int notification_id = 11;

                            Notification notification = CallNotifications.buildNotificationWithActions(
                                    app, title, name,
                                    ticker, R.drawable.b_misscall_ic, icon, true, actionIcon1, actionIcon2, null, actionTitle1, actionTitle2, null,
                                    actionIntent1, actionIntent2, null, pendingIntentDefault);
                            manager.notify(notification_id, notification);
                            int old = SpUtils.getIntOrDefault("missed_call_count", 0);
                            SpUtils.putInt2("missed_call_count", (old + 1));


                            BusHelper.postOnMainThread(new MissedCallEvent());
                        }

                        // A recent row is written unless the call is state 2 with a non-zero
                        // failCode.
                        if (info.state != 2 || info.failCode == 0) {
                            RecentCall callRecord = new RecentCall();
                            callRecord.clientId = addr.mediaTag;
                            callRecord.name = addr.personName;
                            callRecord.number = addr.number;
                            callRecord.image = addr.ringtone;
                            callRecord.imageIcon = addr.vibration;
                            callRecord.date = String.valueOf(info.startTime);
                            // type caps the state at 4: state 3 is stored as "3", while 6 or 7
                            // are stored as "4".
                            callRecord.type = String.valueOf(info.state >= 4 ? 4 : info.state);
                            // Duration in whole seconds. connectDuration is cast to int first and
                            // then divided, so 65432 ms gives 65.
                            callRecord.duration = (int) info.connectDuration / 1000;
                            // isMissed() picks "F" or "FR" as the call type.
                            callRecord.callType = addr.isMissed() ? "F" : "FR";
                            RecentCallDatabase.getInstance(app).insertRecent(callRecord);
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (RecentFragment.isInstanceCreated()) {
                                        RecentFragment.getInstance().updateDataList(app);
                                    }
                                }
                            };

                            mainHandler.postDelayed(runnable, 200);
                        }
                    }
                    // Encrypted calls get a row with call type "P" or "PR". Its duration comes
                    // from the server when lastError holds a call id.
                    if (info.isEncrypted) {
                        if (premiumCall) {
                            premiumCall = false;
                        }
                        final RecentCall callRecord = new RecentCall();
                        // The current address is cast to ChatMessage. When it is null, the contact
                        // is looked up by peerAddress instead.
                        ChatMessage addr = (ChatMessage) app.getCurrentAddress();
                        if (addr == null)
                            addr = ContactCache.getInstance().findContact(info.peerAddress);

                        if (addr != null) {
                            callRecord.clientId = addr.mediaTag;
                            callRecord.name = addr.personName;
                            callRecord.number = addr.number;
                            callRecord.image = addr.ringtone;
                            callRecord.imageIcon = addr.vibration;
                            callRecord.callType = addr.isMissed() ? "P" : "PR";
                        } else {
                            // With no contact, the raw peer address becomes the name and its
                            // separator-stripped form the number.
                            callRecord.name = info.peerAddress;
                            callRecord.number = PhoneNumberUtils.stripSeparators(info.peerAddress);
                            callRecord.callType = "PR";
                        }
                        callRecord.date = String.valueOf(info.startTime);
                        callRecord.type = String.valueOf(info.state >= 4 ? 4 : info.state);

                        final Map<String, String> params = new HashMap<>();
                        params.put("callid", info.lastError);
                        // Without a call id, a row is written only for a contact whose isMissed()
                        // is true, using the local duration.
                        if (StringUtils.isEmptyOrNull(info.lastError)) {
                            if (addr != null && addr.isMissed()) {
                                callRecord.duration = (int) info.connectDuration / 1000;
                                RecentCallDatabase.getInstance(app).insertRecent(callRecord);
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (RecentFragment.isInstanceCreated()) {
                                            RecentFragment.getInstance().updateDataList(app);
                                        }
                                    }
                                }, 200);
                            }
                        } else {
                            // Fetch the billed duration of the premium call before saving it to the recent list
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    ApiService.getInstance().post("/call/duration/", params, new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            Duration duration = new Gson().fromJson(response, Duration.class);
                                            // The server duration is used when it is non-zero.
                                            // Otherwise, or when the reply has no row, the local
                                            // seconds are used.
                                            if (duration != null && duration.row != null && duration.row.duration != 0.0F) {
                                                callRecord.duration = (int) duration.row.duration;
                                            } else {
                                                callRecord.duration = (int) info.connectDuration / 1000;
                                            }
                                            RecentCallDatabase.getInstance(app).insertRecent(callRecord);
                                            mainHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (RecentFragment.isInstanceCreated()) {
                                                        RecentFragment.getInstance().updateDataList(app);
                                                    }
                                                }
                                            }, 200);
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // On a request error the row is saved with local
                                            // seconds, but the recent list is not refreshed.
                                            callRecord.duration = (int) info.connectDuration / 1000;
                                            RecentCallDatabase.getInstance(app).insertRecent(callRecord);
                                        }
                                    }, true);
                                }
                            };
                            // The duration request is started from the main thread through
                            // mainHandler.
                            mainHandler.post(runnable);
                        }

                    }
                    // Outgoing calls lasting more than 0 and at most 86400000 ms (24 h) are stored
                    // with the network type seen at idle. A 0 ms call is not stored.
                    if (info.connectDuration > 0 && info.connectDuration <= 86400000 && info.isOutgoing) {

                        String network;
                        if (TelephonyAudioHelper.isWifiConnected()) {
                            network = "wifi";
                        } else {
                            network = "mobile";
                        }

                        // A failure while inserting is reported with its inputs and does not stop
                        // the rest of the idle action.
                        try {
                            BridgeDatabase.getInstance(app).insertFreeCall(info.peerAddress, network, info.state, info.connectDuration, "" + System.currentTimeMillis());
                        } catch (Exception ex) {
                            com.a.a.a_2.a("IncomingCallReceiver null NPE. hasDBOpenHelperInstance: ", BridgeDatabase.instance == null ? "false" : "true");
                            com.a.a.a_2.a("info.other: ", info.peerAddress);
                            com.a.a.a_2.a("network: ", network);
                            com.a.a.a_2.a("info.type: ", "" + info.state);
                            com.a.a.a_2.a("info.millisecond: ", "" + info.connectDuration);
                            com.a.a.a_2.a("System.currentTimeMillis(): ", "" + System.currentTimeMillis());
                            com.a.a.a_2.a(ex);
                        }
                        Log.d(TAG, "무료통화 끝. db에 저장 " + info.peerAddress + " , " + network + " , " + info.state + " , " + info.connectDuration + " , ");
                    }
                    Log.d(TAG, "info.mili : " + info.connectDuration);

                    // This check runs after an outgoing call to a number accepted by
                    // PhoneNumberTools.isInternationalInKorea, with network available and
                    // check_international_call not 3. Price lists are then fetched, and the coupon
                    // check runs 1 s later.
                    if (app.getCurrentAddress() != null) {
                        String countryCode1 = app.getCurrentAddress().number;
                        if (outgoingCall && SpUtils.getIntOrDefault("check_international_call", 0) != 3 && TelephonyAudioHelper.isNetworkConnected() && PhoneNumberTools.isInternationalInKorea(countryCode1)) {
                            PremiumCallManager.fetchPriceLists();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    PremiumCallManager.checkCoupon(null);
                                }
                            }, 1000);
                        }
                    }

                    Log.d(TAG, "전화 끝 처리, setCurrentAddress(null)");
                    // Per-call application state is reset: call mode -1, last timestamp 0,
                    // duration 0, waiting off.
                    app.setCallMode(-1);
                    app.setLastTimestamp(0L);
                    app.putValue("duration", 0);
                    app.setWaiting(false);

                    app.getCurrentAddress();
                    // The address and CallInfo are cleared; the next call builds new ones in its
                    // ringing or check action.
                    app.setCurrentAddress((CallRecord) null);

                    app.setCurrentCallInfo((CallInfo) null);

                    app.putValue("free_call_btn_pressed", false);

                    // The debug traces are kept for 10 s after idle before being reset.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stateHistory = "Start: " + CallState.idle.toString();
                            stateTrace = "Start: " + CallState.idle.toString();
                            startTrace = "Start1: ";
                        }
                    }, 10000);
                    callAnswered = false;
                    callStarted = false;
                    outgoingCall = false;
                    LinphoneService.setEnded_before_connected(false);


                    // A call queued in lastPhoneNumber while this one was active is placed now,
                    // once.
                    if (app.outgoingEnabled) {
                        app.outgoingEnabled = false;
                        String lastPhoneNumber = app.lastPhoneNumber;
                        SmartCallLogger.log("Pending call to: " + lastPhoneNumber);
                        CallUtils.placeCall(app.getApplicationContext(), lastPhoneNumber);
                    }

                    // recordingEnabled is set when the same number rang during a free call. The
                    // headset hook key now answers that cellular call, and the flag is cleared.
                    if (BridgeApplication.getInstance().recordingEnabled) {
                        SmartCallLogger.log("Auto Regular call answer !!!");
                        CallUtils.sendHeadsetHookKey(app.getApplicationContext());
                        BridgeApplication.getInstance().recordingEnabled = false;
                    }
                } else if (currentState == CallState.checkBridgeUser) {
                    // checkBridgeUser action. It looks up the dialled number locally; for bridge
                    // users it cancels the cellular dial with setResultData(null) and starts the
                    // free call instead.
                    Log.d(TAG, "STATE_CHECK_BRIDGE_USER, getResultData() : " + getResultData() + ", intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER) : " + intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
                    Log.d(TAG, "STATE_CHECK_BRIDGE_USER, getResultData() : " + getResultCode() + ", getResultExtras(true) : " + getResultExtras(true) + ", getResultExtras(false) : " + getResultExtras(false));
                    String phone = extras.getString("android.intent.extra.PHONE_NUMBER");

                    // True for numbers of at most 8 digits other than 16707794, or for numbers
                    // starting with 0215, 0216 or 0230; && binds before ||. For KR users, such
                    // numbers skip the whole check and dial normally.
                    boolean isEDIServer = phone.length() <= 8 && !phone.equals("16707794") || phone.startsWith("0215") || phone.startsWith("0216") || phone.startsWith("0230");

                    CallRecord addr = ContactCache.getInstance().findContact(PhoneNumberUtils.stripSeparators(phone));
                    boolean inDB = addr != null;

                    // An unknown number gets a placeholder CallRecord with a non-empty memo. That
                    // lets it pass the memo test below and reach the server lookup.
                    if (!inDB) {
                        addr = new CallRecord(phone);
                        addr.memo = "check from server";
                    }
                    app.setCurrentAddress(addr);
                    app.setCurrentCallInfo(new CallInfo(addr));

                    // The tests run in order and the first match wins. Bridge-group numbers,
                    // priority "0", one device model, and unknown numbers outside KR all leave the
                    // dial as a regular call.
                    if (!isEDIServer || !"KR".equals(SpUtils.getString2("user_country"))) {
                        if (ContactCache.getInstance().isBridgeGroupNumber(phone)) {
                            Log.d(TAG, "Only pstn number! " + phone);
                        } else if ("0".equals(addr.priority)) {
                            Log.d(TAG, "gcm_error 인 사용자!!");
                        } else if (Build.MODEL.startsWith("IM-A890")) {
                            Log.d(TAG, "베가시크릿노트");
                        } else if ((!inDB && !"KR".equals(SpUtils.getString2("user_country")))) {
                            Log.d(TAG, "!inInDB && !KR.equals(SPUtils.get(user_country)))");
                        } else if ((CallUtils.isBridgeUsable() && bridge_detail) && (addr == null || addr.memo.length() != 0)) {
                            // Reached only when CallUtils.isBridgeUsable() and
                            // setting_bridge_detail both hold. A known contact with an empty memo
                            // is not a bridge user and leaves the dial alone.
                            Log.d(TAG, "check!");
                            if (inDB) {
                                Log.d(TAG, "user checked from app db, call to " + phone + ", " + addr.formatName(app.getString(R.string.no_name)) + ", freecall : " + (addr.memo.length() > 0));
                                if (addr.memo.length() > 0) {
                                    Log.d(TAG, "STATE_CHECK_BRIDGE_USER, callee is in db and is bridge user");
                                    Log.d("IncomingCallState", "set result data null");
                                    // Setting pstn_to_bridge and clearing the result data cancels
                                    // the ordered dial broadcast. The free call then starts and
                                    // the main activity is brought up.
                                    app.putValue("pstn_to_bridge", true);
                                    setResultData(null);
                                    app.setCurrentCallInfo(new CallInfo(addr));
                                    CallUtils.startFreeCallDirect(context);
                                    context.startActivity(new Intent().setClass(context, NewMainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                                } else {
                                    Log.d(TAG, "STATE_CHECK_BRIDGE_USER, callee is in db but is not bridge user");
                                }
                            } else {
                                // Without network, or on mobile data other than 4G, the dial
                                // proceeds as a regular call.
                                if (!TelephonyAudioHelper.isNetworkConnected()) {
                                    Log.d(TAG, "STATE_CHECK_BRIDGE_USER, callee is not in db but internet is not connected");
                                    return;
                                }
                                if (!"4G".equals(TelephonyAudioHelper.getNetworkGeneration()) && !TelephonyAudioHelper.isWifiConnected()) {
                                    Log.d(TAG, "STATE_CHECK_BRIDGE_USER, internet is not 4G and wifi is not connected");
                                    return;
                                }
                                Log.d("IncomingCallState", "set result data null");
                                app.putValue("pstn_to_bridge", true);
                                // The dial is cancelled before the server answers. Every reply
                                // path below must therefore place the regular call itself if the
                                // free call is not used.
                                setResultData(null);
                                final String number = addr.normalizedNumber;

                                Map<String, String> params1 = new HashMap<>();
                                params1.put("phone", number);
                                final CallRecord finalAddr = addr;
                                ApiClient.postParamsWithListener(context.getString(R.string.find_user_info), params1, new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        JSONObject jsonObject = null;
                                        try {
                                            jsonObject = new JSONObject(response);
                                            int result = jsonObject.getInt("result");
                                            // 1000 is treated as success. The row fills in the
                                            // placeholder: memo "a" for a bridge user and ""
                                            // otherwise, priority "1" or "0" from is_using_bridge,
                                            // and the server contact or the device format of the
                                            // number.
                                            if (result == 1000) {
                                                JSONObject row = jsonObject.getJSONObject("row");
                                                String name = row.getString("name");
                                                String image = row.getString("image");
                                                String image_icon = row.getString("image_icon");
                                                boolean bridge_user = row.getBoolean("bridge_user");

                                                finalAddr.personName = name;
                                                finalAddr.ringtone = image;
                                                finalAddr.vibration = image_icon;
                                                finalAddr.memo = row.getBoolean("bridge_user") ? "a" : "";
                                                finalAddr.priority = row.has("is_using_bridge") && row.getBoolean("is_using_bridge") ? "1" : "0";
                                                finalAddr.number = row.has("contact") ? row.getString("contact") : PhoneNumberTools.formatForDevice(finalAddr.normalizedNumber);

                                                Log.d(TAG, "user checked from server, call to " + number + ", " + name + ", freecall : " + bridge_user);
                                                // A bridge user gets the free call. Anyone else is
                                                // dialled now, and again after 2 s through
                                                // callAgainHandler unless pstnCall removes that
                                                // message first.
                                                if (bridge_user) {
                                                    Log.d(TAG, "STATE_CHECK_BRIDGE_USER, callee is not in db and server says bridge user");
                                                    CallUtils.startFreeCallDirect(context);
                                                } else {
                                                    Log.d(TAG, "STATE_CHECK_BRIDGE_USER, callee is not in db and server says not bridge user");
                                                    Log.d(TAG, "call immediatly");
                                                    CallUtils.callCurrentAddress("state check bridge user", context, "STATE_CHECK_BRIDGE_USER 1448");
                                                    callAgainPending = true;
                                                    callAgainHandler.sendEmptyMessageDelayed(1, 2000);
                                                    if (finalAddr.number.length() <= 8 && !finalAddr.number.equals("16707794") || finalAddr.number.startsWith("0215") || finalAddr.number.startsWith("0216") || !finalAddr.number.startsWith("0230")) {
                                                    }
                                                }
                                            } else {
                                                // Any result other than 1000 dials the regular call
                                                // once.
                                                Log.d(TAG, "STATE_CHECK_BRIDGE_USER, callee is not in db and server returns error message");
                                                Log.d(TAG, "call immediatly");
                                                CallUtils.callCurrentAddress("incomingcallreceiver on result different from 1000", context, "STATE_CHECK_BRIDGE_USER 1468");
                                                callAgainPending = true;

                                            }
                                        } catch (JSONException ex) {
                                            // An unreadable reply dials only if no regular call
                                            // has been placed yet.
                                            if (!callAgainPending) {
                                                CallUtils.callCurrentAddress("incomingcallreceiver on unreadable reply", context, "STATE_CHECK_BRIDGE_USER exception");
                                                callAgainPending = true;
                                            }
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } else {
                            Log.d(TAG, "!bridge_detail " + (!bridge_detail));
                            Log.d(TAG, "addr != null && addr.gcm_reg_id.length() == 0 " + (addr != null && addr.memo.length() == 0));

                            if (addr.number.length() <= 8 && !addr.number.equals("16707794") || addr.number.startsWith("0215") || addr.number.startsWith("0216") || !addr.number.startsWith("0230")) {
                            }
                        }
                    }
                } else if (currentState == CallState.pstnRinging) {
                    // pstnRinging action. It stores the incoming number and call mode 0, ends
                    // calls from numbers that hasContactNumber reports, and otherwise prepares the
                    // address and a CallInfo with state 1.
                    Log.d(TAG, "STATE_PSTN_RINGING with " + extras.getString("incoming_number") + ", getResultData() : " + getResultData());
                    String incomingNumber = extras.getString("incoming_number");

                    app.setIncomingNumber(incomingNumber);
                    app.setCallMode(0);
                    Log.d(TAG, "incoming call " + incomingNumber);

                    if (ContactCache.getInstance().hasContactNumber(incomingNumber)) {
                        Log.d(TAG, "이 번호 차단!!!! " + incomingNumber);
                        CallUtils.endCall(context);
                    } else {
                        // A hidden caller is stored as a single space, so the lookups and string
                        // tests below get a non-null number.
                        if (incomingNumber == null) {
                            incomingNumber = " ";
                            app.getString(R.string.incoming_call_receiver_hide_number);
                        }
                        CallRecord addr = ContactCache.getInstance().findContact(incomingNumber);
                        if (addr != null) {
                            String name = addr.personName;
                            String image = addr.ringtone;
                        } else {
                            addr = new CallRecord(incomingNumber);
                        }
                        app.setCurrentAddress(addr);
                        app.setCurrentCallInfo(new CallInfo(incomingNumber, false, 1));

                        if (incomingNumber.length() <= 8 && !incomingNumber.equals("16707794") || incomingNumber.startsWith("0215") || incomingNumber.startsWith("0216") || incomingNumber.startsWith("0230")) {
                        }
                        // Saved for the pstnOffhook action, which runs on a later broadcast.
                        ringingNumber = incomingNumber;
                    }
                } else if (currentState == CallState.pstnOffhook) {

                    // Answering a regular call posts PstnOffhookEvent and ends an active random
                    // chat, unless the call state machine is idle.
                    if (RandomChatManager.getInstance().isEntered()) {
                        BusHelper.postOnMainThread(new PstnOffhookEvent());

                        if (!(CallStateMachine.getInstance().isIdle()))
                            RandomChatManager.getInstance().endChat(false, "STATE_PSTN_OFFHOOK");

                    }

                    Runnable cancel = new Runnable() {
                        @Override
                        public void run() {
                            if (IncomingZalraVelActivity.isActive()) {
                                IncomingZalraVelActivity.getInstance().showRegularCallAnswered(true);
                            }
                        }
                    };
                    // IncomingZalraVelActivity is told 300 ms later that the regular call was
                    // answered.
                    mainHandler.postDelayed(cancel, 300);
                    // The answered regular call is mode 0, and its start time is recorded.
                    app.setCallMode(0);
                    app.setLastTimestamp(System.currentTimeMillis());
                    if (FloatingViewNew.isRunning()) {
                        FloatingViewNew.getInstance().showRegularCall();
                    }
                    boolean isEDIServer = ringingNumber != null && (ringingNumber.length() <= 8 && !ringingNumber.equals("16707794") || ringingNumber.startsWith("0215") || ringingNumber.startsWith("0216") || ringingNumber.startsWith("0230"));

                    // The floating view closes 5 s later when any of the three conditions holds.
                    if ((callAnswered || !callStarted || isEDIServer)) {
                        closeFloatingViewDelayed(app.getApplicationContext());
                    }

                    // Marks the end of ringing on the CallInfo created in the pstnRinging action.
                    CallInfo info = app.getCurrentCallInfo();
                    info.markRingingStopped();
                } else if (currentState == CallState.pstnCall) {
                    // The regular call was placed, so the pending 2 s redial in callAgainHandler
                    // is dropped.
                    Log.d(TAG, "call again canceled");
                    callAgainHandler.removeMessages(1);
                } else if (currentState == CallState.pstnCallOffhook) {
                    // The outgoing regular call is off-hook, so pstn_to_bridge is cleared and the
                    // call is recorded as regular.
                    app.putValue("pstn_to_bridge", false);

                    // A running floating view that is not marked visible is stopped. Clearing
                    // mainHandler first drops every pending delayed close, screen finish and list
                    // refresh, so none of them runs after this.
                    if (FloatingViewNew.isRunning() && !floatingViewVisible) {
                        Log.d(TAG, "cancel removing live floatingView");
                        mainHandler.removeCallbacksAndMessages(null);
                        if (FloatingViewNew.isRunning()) {
                            FloatingViewNew.getInstance().hideView();
                        }
                        floatingViewVisible = false;
                        context.stopService(new Intent(context, FloatingViewNew.class));
                    }
                    app.setLastTimestamp(System.currentTimeMillis());
                    CallRecord addr = app.getCurrentAddress();
                    String phone = addr.number;
                    addr.formatName(app.getString(R.string.no_name));
                    String image = addr.ringtone;
                    if (image != null && "".equals(image)) {
                    }

                    app.setCallMode(0);

                    // An existing CallInfo is switched to a regular call with markChangedToNormal.
                    // Without one, a CallInfo(phone, false, 2) is created for the number.
                    CallInfo info = app.getCurrentCallInfo();
                    if (info != null) {
                        info.markChangedToNormal(addr);
                    } else {
                        app.setCurrentCallInfo(new CallInfo(phone, false, 2));
                    }

                    if (phone.length() <= 8 && !phone.equals("16707794") || phone.startsWith("0215") || phone.startsWith("0216") || phone.startsWith("0230")) {
                    }

                    Log.d(TAG, "app.getSipBase() : " + app.isWaiting());
                } else if (currentState == CallState.pstnCallInCall) {
                    // A second cellular call closes the free-call screen. The floating view is
                    // also hidden unless a connectionFail marked the bridge active.
                    if (InZalraVelActivity.isActive()) {
                        InZalraVelActivity.getInstance().finish();
                    }

                    if (!app.isBridgeActive()) {
                        hideFloatingView();
                    }
                } else if (currentState == CallState.videoRinging) {
                    // Incoming video calls get a CallInfo with state 5. The number falls back to
                    // the dialled extra and then to a space.
                    String phone = StringUtils.firstNonEmpty(extras.getString("incoming_number"), extras.getString("android.intent.extra.PHONE_NUMBER"), " ");
                    app.setCurrentCallInfo(new CallInfo(phone, false, 5));
                } else if (currentState == CallState.videoOffhook) {
                    // Answering the video call marks ringing stopped.
                    CallInfo info = app.getCurrentCallInfo();
                    info.markRingingStopped();
                } else if (currentState != CallState.videoCall) {
                    // videoCall has no action; all remaining states are handled in this nested
                    // chain.
                    if (currentState == CallState.videoCallOffhook) {
                        String phone = StringUtils.firstNonEmpty(extras.getString("incoming_number"), extras.getString("android.intent.extra.PHONE_NUMBER"), " ");
                        // An outgoing video call going off-hook gets a CallInfo with state 6.
                        app.setCurrentCallInfo(new CallInfo(phone, false, 6));
                    } else if (currentState == CallState.idleBeforeBridge) {
                        // Waiting for the bridge and then going idle starts the free call.
                        CallUtils.checkFreeCallAvailability(context, "incomingcallreceiver 1658");
                    } else if (currentState == CallState.pstnTryingWhenBeforeBridge) {
                        // A cellular call made while waiting for the free call is ended.
                        CallUtils.endCall(context);
                    } else if (currentState == CallState.bridge) {
                        // Free call connected: the recent list is refreshed, the CallInfo is
                        // marked connected, and the start time is recorded.
                        RecentFragment.getInstance().updateDataList(app);
                        if (app.getCurrentCallInfo() != null) {
                            app.getCurrentCallInfo().markConnected();
                        }
                        Log.d(TAG, "set start time stamp, 0으로 할 까 생각 중");
                        app.setLastTimestamp(System.currentTimeMillis());
                    } else if (currentState == CallState.pstnTryingWhenBridge) {
                        // The number of Linphone calls decides the branch; without a Linphone
                        // instance the count is 0.
                        int callCount = LinphoneManager.isInstanciated() ? LinphoneUtils.getLinphoneCalls(LinphoneManager.getLc()).size() : 0;
                        if (callCount > 0) {
                            // While a SIP call exists, a new cellular dial is cancelled and the
                            // stored state is put back to bridge at once.
                            if (event == CallEvent.newOutgoingCall) {
                                Toast.makeText(context, app.getString(R.string.incoming_call_receiver_not_call_in_sync), Toast.LENGTH_SHORT).show();
                                Log.d("IncomingCallState", "set result data null");
                                setResultData(null);
                                CallState bridgeState = CallState.bridge;
                                app.setBridgeState(bridgeState);
                                Log.i(TAG, "state change " + currentState + " to " + bridgeState);
                            } else if (event == CallEvent.phoneStateRinging) {
                                // A ring during a live SIP call is shown as notification 14; the
                                // cellular call itself is not ended here.
                                String phone = PhoneNumberUtils.stripSeparators(extras.getString("incoming_number"));
                                if (phone == null) {
                                    EMPTY_NAME = app.getString(R.string.incoming_call_receiver_hide_number);
                                    phone = " ";
                                }
                                CallRecord address = ContactCache.getInstance().findContact(phone);
                                if (address == null) {
                                    address = new CallRecord(phone);
                                }
                                String name = address.formatName(EMPTY_NAME);
                                NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                                Integer actionIcon1 = null;
                                Integer actionIcon2 = null;
                                String actionTitle1 = null;
                                String actionTitle2 = null;
                                PendingIntent actionIntent1 = null;
                                PendingIntent actionIntent2 = null;
                                if (address.isMissed()) {
                                    actionIcon1 = R.drawable.incoming_icon_answer_small;
                                    actionTitle1 = app.getString(R.string.dialog_friend_call);
                                    Intent callIntent = new Intent(app, NotificationReceiver.class)
                                            .putExtra("id", 14)
                                            .putExtra("name", name)
                                            .putExtra("contact", phone)
                                            .putExtra("image", address.vibration != null ? address.vibration : "default")
                                            .putExtra("address", address);
                                    callIntent.setAction("co.zalravel.MAKE_CALL");
                                    actionIntent1 = PendingIntent.getBroadcast(app, 0, callIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);


                                    actionIcon2 = R.drawable.incoming_icon_text_small;
                                    actionTitle2 = app.getString(R.string.message);
                                    Intent messageIntent = new Intent(app, NotificationReceiver.class)
                                            .putExtra("id", 14)
                                            .putExtra("contact", phone);
                                    messageIntent.setAction("co.zalravel.MESSAGE");
                                    actionIntent2 = PendingIntent.getBroadcast(app, 0, messageIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
                                }

                                // The notification body reopens InZalraVelActivity with extras
                                // asking it to move to the recent tab.
                                Intent inCallIntent = new Intent(app, InZalraVelActivity.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                        .putExtra("moveto", "MainActivity")
                                        .putExtra("fragment", "recent");
                                PendingIntent pendingIntent = PendingIntent.getActivity(app, 0, inCallIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_CANCEL_CURRENT);

                                String title = app.getString(R.string.incoming_call_receiver_normal_call_in_call);
                                String content = String.format(app.getString(R.string.incoming_call_receiver_normal_call_in_call_msg), name);
                                String ticker = String.format(app.getString(R.string.incoming_call_receiver_normal_call_in_call_title), name);
                                Bitmap icon = null;
                                if (Build.VERSION.SDK_INT <= 19)
                                    icon = BitmapFactory.decodeResource(app.getResources(), R.drawable.b_misscall_ic_100x100);
                                int notification_id = 14;

                                Notification notification = CallNotifications.buildNotificationWithActions(app, title, content, ticker, R.drawable.b_misscall_ic
                                        , icon, true, actionIcon1, actionIcon2, null, actionTitle1, actionTitle2, null, actionIntent1, actionIntent2, null, pendingIntent);
                                manager.notify(notification_id, notification);
                            }
                        } else {
                            // No SIP call is left, so the free call is abandoned. Waiting stops,
                            // both free-call screens finish, and the stored state is overwritten
                            // with pstnCall, pstnRinging or videoCallOffhook depending on the
                            // event.
                            app.setWaiting(false);
                            if (InZalraVelActivity.isActive()) {
                                InZalraVelActivity.getInstance().finish();
                            }
                            if (IncomingZalraVelActivity.isActive()) {
                                IncomingZalraVelActivity.getInstance().finish();
                            }
                            if (event == CallEvent.newOutgoingCall) {
                                app.setBridgeState(CallState.pstnCall);
                            } else if (event == CallEvent.phoneStateRinging) {
                                app.setBridgeState(CallState.pstnRinging);
                                String phone = extras.getString("incoming_number");
                                if (phone == null) {
                                    phone = " ";
                                    app.getString(R.string.incoming_call_receiver_hide_number);
                                }
                                CallRecord address = ContactCache.getInstance().findContact(phone);
                                if (address != null) {
                                    String name = address.personName;
                                    String image = address.ringtone;
                                } else {
                                    address = new CallRecord(phone);
                                }
                                app.setCurrentAddress(address);
                            } else {
                                app.setBridgeState(CallState.videoCallOffhook);
                            }
                        }
                    } else if (currentState == CallState.bridgeToPstn) {
                        // Clears the flag, so the switch to a regular call happens once per
                        // request.
                        app.putValue("bridge_to_pstn", false);
                    } else if (currentState == CallState.changeToPstn) {
                        // Recording is turned off when the free call is switched to a regular one.
                        app.setRecording(false);
                    } else if (currentState == CallState.changeToPstnRinging) {

                        Log.d(TAG, "STATE_CHANGE_TO_PSTN_RINGING with " + extras.getString("incoming_number"));
                        String incoming = extras.getString("incoming_number");
                        // During the switch, a ring from the current address is accepted and any
                        // other caller is ended.
                        if (app.getCurrentAddress().number.equals(incoming)) {
                            CallUtils.launchAcceptCall(context);

                            app.setRecording(false);
                        } else {
                            CallUtils.endCall(context);
                        }
                    } else if (currentState == CallState.changeToPstnOffhook) {
                        // Once the switch is off-hook and the SIM is ready, InZalraVelActivity is
                        // brought back to the front.
                        if (TelephonyAudioHelper.isSimReady()) {

                            PendingIntent xPendingIntent = PendingIntent.getActivity(context, 0, new Intent(app, InZalraVelActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

                            try {
                                xPendingIntent.send();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else if (currentState == CallState.impossible) {
                        // The impossible state is marked in the traces, and callHistory is
                        // replaced with its name.
                        stateHistory = stateHistory + " <STATE_IMPOSSIBLE> ";
                        stateTrace = stateTrace + " <STATE_IMPOSSIBLE> ";
                        startTrace = "Start2";
                        Log.d("IncomingCallHistory", "history : " + callHistory);
                        if (event == CallEvent.phoneStateIdle || event == CallEvent.bridgeEnd) {
                            callHistory = CallState.idle.toString();
                            CallState resetState = CallState.idle;
                        }
                        callHistory = CallState.impossible.toString();
                    } else if ((currentState == CallState.pstnCheckConnection && beforeState != CallState.pstnCheckConnection) || (currentState == CallState.preCheckConnection && beforeState != CallState.preCheckConnection)) {
                        // Runs only on entry into pstnCheckConnection or preCheckConnection, so
                        // staying in either state does not start a second lookup. The refresh loop
                        // starts before setCurrentAddress below, so it sees whatever address is
                        // already stored, and it stops on its own when there is none.
                        repeatRefreshRequest();
                        String phone = extras.getString("android.intent.extra.PHONE_NUMBER");
                        boolean isEDIServer = phone.length() <= 8 && !phone.equals("16707794") || phone.startsWith("0215") || phone.startsWith("0216") || phone.startsWith("0230");

                        // The same local check as checkBridgeUser, with two differences: matches
                        // hide the floating view instead of touching the dial, and a lookup in
                        // preCheckConnection cancels the dial itself.
                        CallRecord addr = ContactCache.getInstance().findContact(PhoneNumberUtils.stripSeparators(phone));

                        boolean inDB = addr != null;

                        if (!inDB) {
                            addr = new CallRecord(phone);
                            addr.memo = "check from server";
                        }
                        app.setCurrentAddress(addr);

                        app.setCurrentCallInfo(new CallInfo(addr, false));
                        if (!isEDIServer || !"KR".equals(SpUtils.getString2("user_country"))) {
                            if (ContactCache.getInstance().isBridgeGroupNumber(phone)) {
                                Log.d(TAG, "Only pstn number! " + phone);
                                hideFloatingView();
                            } else if ("0".equals(addr.priority)) {
                                Log.d(TAG, "gcm_error 인 사용자!!");
                                hideFloatingView();
                            } else if (Build.MODEL.startsWith("IM-A890")) {
                                Log.d(TAG, "베가시크릿노트");
                            } else if ((!inDB && !"KR".equals(SpUtils.getString2("user_country")))) {
                                Log.d(TAG, "!inInDB && !KR.equals(SPUtils.get(user_country)))");
                                hideFloatingView();
                            } else if ((CallUtils.isBridgeUsable() && bridge_detail) && (addr == null || addr.memo.length() != 0)) {
                                if (inDB) {
                                    Log.d(TAG, "user checked from app db, call to " + phone + ", " + addr.formatName(app.getString(R.string.no_name)) + ", freecall : " + (addr.memo.length() > 0));
                                    if (addr.memo.length() > 0) {
                                        Log.d(TAG, "STATE_CHECK_BRIDGE_USER, callee is in db and is bridge user");
                                        // In preCheckConnection the dial is cancelled and a
                                        // refresh runs with a 1.3 s fallback regular call. In
                                        // pstnCheckConnection only the refresh runs and the dial
                                        // proceeds. Both show the connecting view.
                                        if (currentState == CallState.preCheckConnection) {
                                            Log.d("IncomingCallState", "set result data null");
                                            setResultData(null);
                                            scheduleConnectionCheck(context);
                                            showFloatingViewForCall(app.getApplicationContext(), addr, true);
                                        } else {
                                            refreshRequest(app.getCurrentAddress(), context, "debug1");
                                            showFloatingViewForCall(app.getApplicationContext(), addr, true);
                                        }

                                    } else {
                                        Log.d(TAG, "STATE_CHECK_BRIDGE_USER, callee is in db but is not bridge user");
                                        // A known non-bridge user needs no timeout, so its pending
                                        // callbacks are cleared.
                                        timeoutHandler.removeCallbacksAndMessages(null);
                                    }
                                } else {
                                    // Without network the regular dial proceeds and no lookup is
                                    // made.
                                    if (!TelephonyAudioHelper.isNetworkConnected()) {
                                        Log.d(TAG, "STATE_CHECK_BRIDGE_USER, callee is not in db but internet is not connected");
                                        return;
                                    }
                                    // Only preCheckConnection cancels the dial here. checkPending
                                    // records that, so the fallbacks know whether a regular call
                                    // must be placed.
                                    if (currentState == CallState.preCheckConnection) {
                                        Log.d("IncomingCallState", "set result data null in STATE_PRE_CHECK_CONNECTION!!");
                                        app.putValue("pstn_to_bridge", true);
                                        setResultData(null);
                                        checkPending = true;

                                    } else {
                                        checkPending = false;
                                    }
                                    final String number = addr.normalizedNumber;

                                    final CallState beforecallState = currentState;
                                    final CallRecord address = addr;
                                    Handler membHandler = new Handler();
                                    // Fall back to a regular call if the server lookup does not answer in time
                                    membHandler.postDelayed(
                                            new Runnable() {

                                                @Override
                                                public void run() {
                                                    // Fires after 2 s, and dials and shows the floating
                                                    // popup only if all of these hold: no regular call
                                                    // placed yet, this path cancelled the dial, the
                                                    // lookup did not start in pstnCallCheckConnection,
                                                    // and no server reply has arrived.
                                                    if (!callAgainPending && checkPending && (beforecallState != CallState.pstnCallCheckConnection) && !refreshedFromServer) {
                                                        callAgainPending = true;
                                                        CallUtils.callCurrentAddress("get user info timeout on state3b", context, "Not in DB, check server 1937");

                                                        CallUtils.showFloatingPopup(context, address);
                                                    }
                                                }
                                            }, 2000);

                                    Map<String, String> params1 = new HashMap<>();
                                    params1.put("phone", number);

                                    ApiClient.postParamsWithListener(context.getString(R.string.find_user_info), params1, new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            JSONObject jsonObject = null;
                                            try {
                                                jsonObject = new JSONObject(response);
                                                int result = jsonObject.getInt("result");
                                                if (result == 1000) {
                                                    // Set first, so the 2 s fallback does not also dial.
                                                    refreshedFromServer = true;
                                                    JSONObject row = jsonObject.getJSONObject("row");
                                                    String name = row.getString("name");
                                                    String image = row.getString("image");
                                                    String image_icon = row.getString("image_icon");
                                                    boolean bridgeuser = row.getBoolean("bridge_user");

                                                    String receiverVer = null;
                                                    String receiverOs = null;

                                                    // app_ver and os_type are optional. If either is
                                                    // missing, the peer is handled as an old receiver.
                                                    if (row.has("app_ver")) {
                                                        receiverVer = row.getString("app_ver");
                                                    }
                                                    if (row.has("os_type")) {
                                                        receiverOs = row.getString("os_type");
                                                    }
                                                    Log.d("IncomingCallState", "os_type? " + receiverOs);
                                                    Log.d("IncomingCallState", "app_ver? " + receiverVer);

                                                    address.personName = name;
                                                    address.ringtone = image;
                                                    address.vibration = image_icon;
                                                    address.memo = row.getBoolean("bridge_user") ? "a" : "";
                                                    address.priority = row.has("is_using_bridge") && row.getBoolean("is_using_bridge") ? "1" : "0";
                                                    address.number = row.has("contact") ? row.getString("contact") : PhoneNumberTools.formatForDevice(address.normalizedNumber);

                                                    Log.d(TAG, "user checked from server, call to " + number + ", " + name + ", freecall : " + bridgeuser);
                                                    if (bridgeuser) {
                                                        showFloatingViewForCall(app.getApplicationContext(), address, true);
                                                        Log.d(TAG, "STATE_CHECK_BRIDGE_USER, callee is not in db and server says bridge user");
                                                        Log.d("IncomingCallState", "refresh_request");

                                                        if (receiverOs != null && receiverVer != null) {
                                                            // An android peer whose app_ver compareVersions puts
                                                            // at or above 1.4.0 is marked upgraded. On wifi a
                                                            // refresh runs now; otherwise
                                                            // scheduleConnectionCheck also adds the 1.3 s
                                                            // fallback call.
                                                            if (receiverOs.equalsIgnoreCase("android") && AppUtils.compareVersions("1.4.0", receiverVer) <= 0L) {
                                                                peerUpgraded = true;

                                                                if (TelephonyAudioHelper.isWifiConnected()) {
                                                                    refreshRequest(app.getCurrentAddress(), context, "debug2");
                                                                } else {
                                                                    scheduleConnectionCheck(context);
                                                                }

                                                            } else {
                                                                Log.d("IncomingCallState", "1: Receiver is not android or is lower than 1.4.0");
                                                                // Old receivers set old_ver_receiver, which stops
                                                                // the checkConnectionToBridge action from running.
                                                                // With pstn_to_free_auto on and
                                                                // is_pass_call_progress off, the dial is cancelled
                                                                // and the call goes straight to the free call.
                                                                // Otherwise, off wifi, one regular call is placed
                                                                // and the fail notice is hidden.
                                                                app.putValue("old_ver_receiver", true);
                                                                boolean stopCall = SpUtils.getGlobalBoolean("is_pass_call_progress");
                                                                if (SpUtils.getBooleanOrDefault("pstn_to_free_auto", false) && !stopCall) {
                                                                    Log.d("IncomingCallState", "set result data null");
                                                                    app.putValue("pstn_to_bridge", true);
                                                                    startTrace = startTrace + "api incoming 1997 - ";
                                                                    setResultData(null);

                                                                    if (TelephonyAudioHelper.isWifiConnected()) {
                                                                        timeoutHandler.removeCallbacksAndMessages(null);
                                                                    } else {
                                                                        timeoutHandler.removeCallbacksAndMessages(null);
                                                                        preCheckHandler.removeCallbacksAndMessages(null);
                                                                    }
                                                                    CallUtils.handlePstnToFreeCall(context, app.getCurrentAddress(), true, true, true);

                                                                } else {
                                                                    // Tests the state this lookup started in, while the
                                                                    // matching branch further down tests the state
                                                                    // stored when the reply arrives.
                                                                    if (!TelephonyAudioHelper.isWifiConnected() && beforecallState != CallState.idle && !callAgainPending && beforecallState != CallState.checkConnectionToBridge) {
                                                                        CallUtils.callCurrentAddress("2: Receiver is not android or is lower than 1.4.0", app.getApplicationContext(), "Not in DB, check server 2006");
                                                                        callAgainPending = true;
                                                                    }
                                                                    dismissFloatingView();
                                                                }
                                                            }
                                                        } else {
                                                            Log.d("IncomingCallState", "3: Receiver is not android or is lower than 1.4.0");
                                                            app.putValue("old_ver_receiver", true);
                                                            boolean stopCall = SpUtils.getGlobalBoolean("is_pass_call_progress");
                                                            if (SpUtils.getBooleanOrDefault("pstn_to_free_auto", false) && !stopCall) {
                                                                Log.d("IncomingCallState", "set result data null");
                                                                app.putValue("pstn_to_bridge", true);
                                                                startTrace = startTrace + "api incoming 2021 - ";
                                                                setResultData(null);

                                                                if (TelephonyAudioHelper.isWifiConnected()) {
                                                                    timeoutHandler.removeCallbacksAndMessages(null);
                                                                } else {
                                                                    timeoutHandler.removeCallbacksAndMessages(null);
                                                                    preCheckHandler.removeCallbacksAndMessages(null);
                                                                }
                                                                CallUtils.handlePstnToFreeCall(context, app.getCurrentAddress(), true, true, true);
                                                            } else {
                                                                // Unlike the branch above, this one tests the
                                                                // current stored state rather than the state the
                                                                // lookup began in.
                                                                if (!TelephonyAudioHelper.isWifiConnected() && app.getBridgeState() != CallState.idle && !callAgainPending) {
                                                                    CallUtils.callCurrentAddress("4: Receiver is not android or is lower than 1.4.0", app.getApplicationContext(), "Not in DB, check server 2028");
                                                                    callAgainPending = true;
                                                                }
                                                                dismissFloatingView();
                                                            }
                                                        }
                                                    } else {
                                                        // For a non-bridge user, the timeout timer is
                                                        // cancelled; off wifi, a regular call is placed at
                                                        // once in place of the dial the pre-check path
                                                        // cancelled.
                                                        timeoutHandler.removeCallbacksAndMessages(null);
                                                        if (checkPending && !TelephonyAudioHelper.isWifiConnected()) {
                                                            CallUtils.callCurrentAddress("incomingcallreceiver check connection1", context, "Not in DB, check server 2037");
                                                            callAgainPending = true;
                                                        }
                                                        Log.d(TAG, "STATE_CHECK_BRIDGE_USER, callee is not in db and server says not bridge user");
                                                    }
                                                } else {
                                                    timeoutHandler.removeCallbacksAndMessages(null);
                                                    // On a lookup error, the regular call is placed only
                                                    // while the state is still preCheckConnection or
                                                    // pstnCheckConnection, and only for a dial the
                                                    // pre-check path cancelled. In
                                                    // pstnCallCheckConnection, only the fail notice is
                                                    // hidden.
                                                    if (app.getBridgeState() != CallState.preCheckConnection && app.getBridgeState() != CallState.pstnCheckConnection) {
                                                        if (app.getBridgeState() == CallState.pstnCallCheckConnection) {
                                                            dismissFloatingView();
                                                        }
                                                    } else {
                                                        if (checkPending && !TelephonyAudioHelper.isWifiConnected() && !callAgainPending) {
                                                            CallUtils.callCurrentAddress("incomingcallreceiver check connection2", context, "Not in DB, check server 2059");
                                                            callAgainPending = true;
                                                        }
                                                        preCheckHandler.removeCallbacksAndMessages(null);
                                                    }
                                                    Log.d(TAG, "STATE_CHECK_BRIDGE_USER, callee is not in db and server returns error message");
                                                }
                                            } catch (JSONException ex) {
                                                // An unreadable reply is handled like a failure: off
                                                // wifi one regular call is placed for a cancelled
                                                // dial, both timers are
                                                // cancelled, and the floating view is hidden.
                                                if (checkPending && !TelephonyAudioHelper.isWifiConnected() && !callAgainPending) {
                                                    CallUtils.callCurrentAddress("incomingcallreceiver check connection 3", context, "exception 2080");
                                                    callAgainPending = true;
                                                }
                                                timeoutHandler.removeCallbacksAndMessages(null);
                                                preCheckHandler.removeCallbacksAndMessages(null);
                                                hideFloatingView();
                                                ex.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            } else {
                                // KR users dialling a number that matches isEDIServer only get a
                                // fresh CallInfo; no lookup is made.
                                app.setCurrentCallInfo(new CallInfo(addr, false));
                            }
                        }
                    } else if (currentState == CallState.checkConnectionToBridge && !app.getBooleanValue("old_ver_receiver")) {
                        // Skipped entirely for old receivers. On entry from any state other than
                        // idle, the free call is offered in the floating view; from
                        // pstnCallOffhook the view is instead shown with its second loading flag
                        // set.
                        CallRecord addr = app.getCurrentAddress();
                        timeoutHandler.removeCallbacksAndMessages(null);

                        if (beforeState != CallState.checkConnectionToBridge && beforeState != CallState.idle) {
                            if (beforeState != CallState.pstnCallOffhook) {
                                showFloatingViewForCall(app.getApplicationContext(), addr, false);
                                // The first switch ever calls handlePstnToFreeCall regardless of
                                // pstn_to_free_auto and stores first_pstn_to_free_call as false.
                                // Later switches call it only with pstn_to_free_auto on and
                                // is_pass_call_progress off.
                                if (SpUtils.getBooleanOrDefault("first_pstn_to_free_call", true)) {
                                    SpUtils.putBoolean2("first_pstn_to_free_call", false);
                                    CallUtils.handlePstnToFreeCall(app.getApplicationContext(), addr, true, true, false);
                                } else {
                                    boolean stopCall = SpUtils.getGlobalBoolean("is_pass_call_progress");
                                    if (SpUtils.getBooleanOrDefault("pstn_to_free_auto", false) && !stopCall) {
                                        CallUtils.handlePstnToFreeCall(app.getApplicationContext(), addr, true, true, false);
                                    }
                                }
                            } else {
                                showFloatingView(app.getApplicationContext(), addr, false, true);
                            }
                        }
                    } else if (currentState == CallState.preCheckConnectionToBridge) {
                        // Entered once the peer check succeeded while the dial was held back, so
                        // the view shows the free call as available.
                        CallRecord addr = app.getCurrentAddress();
                        showFloatingViewForCall(app.getApplicationContext(), addr, false);
                        timeoutHandler.removeCallbacksAndMessages(null);
                        if (beforeState == CallState.preCheckConnection) {
                            if (SpUtils.getBooleanOrDefault("first_pstn_to_free_call", true)) {
                                SpUtils.putBoolean2("first_pstn_to_free_call", false);
                                Log.d("IncomingCallState", "set result data to null inside state pre check connection to bridge");
                                CallUtils.handlePstnToFreeCall(app.getApplicationContext(), addr, true, true, false);
                            } else {
                                boolean stopCall = SpUtils.getGlobalBoolean("is_pass_call_progress");
                                if (SpUtils.getBooleanOrDefault("pstn_to_free_auto", false) && !stopCall) {
                                    // The automatic switch waits 2 s and then uses the address
                                    // that is current at that time.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.d("IncomingCallState", "do auto connect free call with delay!!!");
                                            CallUtils.handlePstnToFreeCall(context, app.getCurrentAddress(), true, true, false);
                                        }
                                    }, 2000);
                                } else {
                                    // Without the automatic switch, the held-back dial is placed
                                    // as a regular call, and the 1.3 s fallback is cancelled so
                                    // the number is not dialled twice.
                                    Log.d("IncomingCallState", "do call on STATE_PRE_CHECK_CONNECTION_TO_BRIDGE");
                                    preCheckHandler.removeCallbacksAndMessages(null);
                                    CallUtils.callCurrentAddress("incoming call receiver check connection to bridge", context, "STATE_PRE_CHECK_CONNECTION_TO_BRIDGE 2145");
                                    callAgainPending = true;
                                }
                            }
                        }
                    } else if (currentState == CallState.pstnCallCheckConnection) {
                        if (!peerUpgraded && refreshedFromServer) {
                        }
                        // With pstn_to_free_auto on, the refresh loop keeps running so that a
                        // connectionOk can move the call to pendingBridge.
                        if (SpUtils.getBoolean2("pstn_to_free_auto")) {
                            repeatRefreshRequest();
                        }
                    } else if (currentState == CallState.pendingIdleBeforeBridge) {
                        // The regular call ended while a free call was pending, so the free call
                        // to the current address starts now.
                        CallUtils.startZalraVelForRecord(app.getApplicationContext(), app.getCurrentAddress());
                    } else if (currentState == CallState.premium) {
                        // A premium dial builds an encrypted, connected CallInfo. The number gets
                        // a "+" prefix (a missing number becomes "+ "), and for KR users a number
                        // starting with +82 is reformatted to the national form.
                        if (event == CallEvent.premiumOutgoing) {
                            String phone = extras.getString(Intent.EXTRA_PHONE_NUMBER);
                            phone = "+" + (phone == null ? " " : phone);
                            if (SpUtils.getString2("user_country").equalsIgnoreCase("KR") && phone.startsWith("+82")) {
                                phone = PhoneNumberTools.formatWithLibrary(phone, SpUtils.getString2("user_country"), com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.NATIONAL, "IncomingCallReceiver 2178");
                            }

                            ChatMessage found = ContactCache.getInstance().findContact(phone);
                            ChatMessage addr;
                            if (found == null) {
                                addr = new ChatMessage(phone);
                            } else {
                                addr = ChatMessage.fromBase(found);
                                // The numbers are set on the result of fromBase, not on found.
                                addr.number = phone;
                                addr.normalizedNumber = phone;
                            }
                            CallInfo info = new CallInfo(addr, false);
                            info.peerAddress = addr.number;
                            info.isEncrypted = true;
                            info.markConnected();
                            app.setCurrentCallInfo(info);
                            app.setCurrentAddress(addr);

                        } else if (event == CallEvent.premiumOngoing) {
                            // premiumOngoing marks ringing stopped on the stored CallInfo, if
                            // there is one.
                            CallInfo info = app.getCurrentCallInfo();
                            if (info != null) {
                                info.markRingingStopped();
                            }
                            app.setCurrentCallInfo(info);
                        } else if (event == CallEvent.premiumEnd) {
                        }
                    } else if (currentState == CallState.pendingBridge) {
                        // pendingBridge ends the regular call, so its idle can lead to
                        // pendingIdleBeforeBridge and start the free call.
                        CallUtils.endCall(app.getApplicationContext());
                        if (event == CallEvent.phoneStateIdle) {
                            SmartCallLogger.log(">>>>>>>>>");
                        }
                    }
                }
                Log.d(TAG, "====================== onReceive END ======================");
            }
        }
    }

    /**
     * Shorthand for showFloatingView with its second loading flag off.
     */
    public void showFloatingViewForCall(final Context context, final CallRecord addr, final boolean loading) {
        showFloatingView(context, addr, loading, false);
    }

    /**
     * Does nothing unless outside_popup is on (default true). Starts the FloatingViewNew service
     * and, 300 ms later on mainHandler, fills it: the connecting text when loading is set, the
     * free-call-available text otherwise. If the service is not running by then, nothing is shown,
     * and clearing mainHandler also cancels the fill.
     */
    public static void showFloatingView(final Context context, final CallRecord record, final boolean loading, final boolean loading2) {
        if (SpUtils.getBooleanOrDefault("outside_popup", true)) {
            context.startService(new Intent(context, FloatingViewNew.class));
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (FloatingViewNew.isRunning()) {
                        if (loading) {
                            FloatingViewNew.getInstance().updateCallInfo(true, context.getString(R.string.floating_view_connecting), record, true, loading2);
                        } else {
                            FloatingViewNew.getInstance().updateCallInfo(false, context.getString(R.string.floating_view_free_call_available), record, true, loading2);
                        }
                        FloatingViewNew.getInstance().showView();
                    }
                }
            }, 300);
        }
    }

    /**
     * Hides a running floating view 5 s later through mainHandler and marks it closed, which stops
     * later failure notices for this call.
     */
    private void closeFloatingViewDelayed(final Context context) {
        Runnable closeRunnable = new Runnable() {
            @Override
            public void run() {
                if (FloatingViewNew.isRunning()) {
                    floatingViewVisible = false;
                    FloatingViewNew.getInstance().hideView();
                    floatingViewClosed = true;
                }
            }
        };

        mainHandler.postDelayed(closeRunnable, 5000);
    }

    /**
     * Runnable that hides a running floating view and marks it closed, unless dismissed is set.
     */
    public class FloatingViewDismisser implements Runnable {
        private boolean dismissed;

        @Override
        public void run() {
            if (FloatingViewNew.isRunning() && !dismissed) {
                floatingViewVisible = false;
                FloatingViewNew.getInstance().hideView();
                floatingViewClosed = true;

            }
        }
    }

    /**
     * Same as refreshRequestAfterDelay with no delay.
     */
    public void refreshRequest(CallRecord addr, Context context, String origin) {
        refreshRequestAfterDelay(addr, context, 0, origin);
    }

    /**
     * Asks the server to refresh the callee, on a new thread after sleeping delay ms; does nothing
     * while the stored state is idle. The request carries the callee number, the SIP server ping
     * list and the lowest-ping domain, falling back to sip_domain. The reply may broadcast a
     * CONNECTION_* state back into onReceive, re-register SIP and retry, or mark the peer as
     * upgraded or old.
     */
    public void refreshRequestAfterDelay(final CallRecord addr, final Context context, final int delay, String origin) {
        if (app.getBridgeState() == CallState.idle)
            return;
        final String debug = origin;
        new Thread() {
            @Override
            public void run() {
                Log.d(TAG, "refresh_request start with delay : " + delay);
                SmartCallLogger.log("refresh_request start with delay : " + delay);
                SmartCallLogger.log("debug: " + debug);

                SystemClock.sleep(delay);

                Map<String, String> params = new HashMap<>();

                // A null address is reported with its origin and ends the request.
                try {
                    Log.d(TAG, "phone for refresh request? " + addr.number);
                    params.put("phone", addr.number);
                } catch (Exception ex) {
                    com.a.a.a_2.a("Origin: ", debug);
                    com.a.a.a_2.a(ex);
                    return;
                }

                String defaultDomain = SpUtils.getString2("sip_domain");

                List<ServerManager.SipServer> sipServerList = ServerManager.getSipServerList();
                if (sipServerList != null) {
                    params.put("ping_list", ServerManager.getAvailableSipServersJson());

                    // The server with the lowest ping replaces sip_domain as the domain sent; for
                    // example, pings of 40 and 25 pick the second server.
                    ServerManager.SipServer minSipServer = Collections.min(sipServerList, ServerManager.SipServer.BY_PING);
                    Log.d(TAG, "min ping server : " + minSipServer + " / " + minSipServer.ping);
                    if (!defaultDomain.equals(minSipServer.toString())) {
                        defaultDomain = minSipServer.toString();
                    }
                }

                params.put("domain", defaultDomain);

                Log.d(TAG, "refresh_request params : " + params);

                final String currentDomain = defaultDomain;
                ApiClient.sendRequestFull(
                        1,
                        app.getString(R.string.refresh_request_userinfo),
                        params,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    // Set on any reply, before parsing, which stops the 2 s lookup
                                    // fallback from dialling.
                                    refreshedFromServer = true;
                                    JSONObject jsonObject = new JSONObject(response);

                                    int result = jsonObject.getInt("result");
                                    Log.d(TAG, "refresh_request result value : " + result);
                                    // Results 4002 and 4010 become CONNECTION_USER_ABSENT and
                                    // CONNECTION_GSM_ERROR through CallUtils.broadcastPhoneState. These
                                    // names match the co.zalravel.PHONE_STATE states handled in
                                    // onReceive.
                                    if (result == 4002) {
                                        CallUtils.broadcastPhoneState("CONNECTION_USER_ABSENT");
                                    } else if (result == 4010) {
                                        CallUtils.broadcastPhoneState("CONNECTION_GSM_ERROR");
                                    } else if (result == 3100) {
                                        // 3100 returns a domain in its first row, and SIP is
                                        // registered to it. When that domain differs from the one
                                        // just sent, the refresh repeats after 2000 ms and picks
                                        // the domain again.
                                        JSONArray array = jsonObject.getJSONArray("rows");
                                        if (array.length() > 0) {
                                            String serverDomain = array.getJSONObject(0).getString("domain");

                                            AppUtils.registerSip(serverDomain);
                                            if (!currentDomain.equals(serverDomain)) {
                                                refreshRequestAfterDelay(addr, context, 2000, "debug3");
                                            }
                                        }
                                    } else if (result == 1000 && jsonObject.has("row")) {
                                        // 1000 with a row updates the SIP server list and
                                        // classifies the peer the same way as the lookup listener,
                                        // except that handlePstnToFreeCall gets false as its
                                        // fourth argument here.
                                        JSONObject row = jsonObject.getJSONObject("row");

                                        String receiverVer = row.getString("app_ver");
                                        String receiverOs = row.getString("os_type");

                                        // getString and getJSONArray throw if app_ver, os_type or
                                        // server_list is missing; the catch below then only prints
                                        // the trace.
                                        ServerManager.updateSipServers(row.getJSONArray("server_list"));

                                        Log.d("IncomingCallState", "os_type? " + receiverOs);
                                        Log.d("IncomingCallState", "app_ver? " + receiverVer);

                                        if (receiverOs != null && receiverVer != null) {
                                            if (receiverOs.equalsIgnoreCase("android") && AppUtils.compareVersions("1.4.0", receiverVer) <= 0L) {
                                                peerUpgraded = true;
                                                Log.d("IncomingCallState", "Refresh request: Receiver is android and higher than 1.4.0");
                                            } else {
                                                Log.d("IncomingCallState", "5: Receiver is not android or is lower than 1.4.0");
                                                app.putValue("old_ver_receiver", true);
                                                boolean stopCall = SpUtils.getGlobalBoolean("is_pass_call_progress");
                                                if (SpUtils.getBooleanOrDefault("pstn_to_free_auto", false) && !stopCall) {
                                                    Log.d("IncomingCallState", "set result data null");
                                                    app.putValue("pstn_to_bridge", true);
                                                    startTrace = startTrace + "incoming 2634 - ";
                                                    setResultData(null);

                                                    if (TelephonyAudioHelper.isWifiConnected()) {
                                                        timeoutHandler.removeCallbacksAndMessages(null);
                                                        CallUtils.handlePstnToFreeCall(context, app.getCurrentAddress(), true, false, true);
                                                    } else {
                                                        timeoutHandler.removeCallbacksAndMessages(null);
                                                        preCheckHandler.removeCallbacksAndMessages(null);
                                                        CallUtils.handlePstnToFreeCall(context, app.getCurrentAddress(), true, false, true);
                                                    }
                                                } else {
                                                    if (!TelephonyAudioHelper.isWifiConnected() && app.getBridgeState() != CallState.idle && !callAgainPending) {
                                                        CallUtils.callCurrentAddress("6: Receiver is not android or is lower than 1.4.0", app.getApplicationContext(), "refreshRequest 2641");
                                                        callAgainPending = true;
                                                    }
                                                    // Off wifi, with a call still in progress and no
                                                    // regular call placed yet, a regular call is
                                                    // dialled; the fail notice is hidden either way.
                                                    dismissFloatingView();
                                                }
                                            }
                                        } else {
                                            Log.d("IncomingCallState", "7: Receiver is not android or is lower than 1.4.0");
                                            app.putValue("old_ver_receiver", true);
                                            boolean stopCall = SpUtils.getGlobalBoolean("is_pass_call_progress");
                                            if (SpUtils.getBooleanOrDefault("pstn_to_free_auto", false) && !stopCall) {
                                                Log.d("IncomingCallState", "set result data null");
                                                app.putValue("pstn_to_bridge", true);
                                                startTrace = startTrace + "incoming 2658 - ";
                                                setResultData(null);

                                                if (TelephonyAudioHelper.isWifiConnected()) {
                                                    timeoutHandler.removeCallbacksAndMessages(null);
                                                    CallUtils.handlePstnToFreeCall(context, app.getCurrentAddress(), true, false, true);
                                                } else {
                                                    timeoutHandler.removeCallbacksAndMessages(null);
                                                    preCheckHandler.removeCallbacksAndMessages(null);

                                                    CallUtils.handlePstnToFreeCall(context, app.getCurrentAddress(), true, false, true);
                                                }
                                            } else {
                                                if (!TelephonyAudioHelper.isWifiConnected() && app.getBridgeState() != CallState.idle && !callAgainPending) {
                                                    CallUtils.callCurrentAddress("8: Receiver is not android or is lower than 1.4.0", app.getApplicationContext(), "refreshRequest 2664");
                                                    callAgainPending = true;
                                                }
                                                dismissFloatingView();
                                            }
                                        }
                                    }
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }

                        }, null, false, true);
            }
        }.start();
    }

    /**
     * Replaces the floating view text with msg for the current address when the view is running;
     * autoHide is passed through.
     */
    private void showFloatingViewMessage(final String msg, final boolean autoHide) {
        if (FloatingViewNew.isRunning()) {
            FloatingViewNew.getInstance().updateCallInfo(false, msg, app.getCurrentAddress(), autoHide, false);
        }
    }

    /**
     * Hides the view without stopping its service.
     */
    private void hideFloatingView() {
        if (FloatingViewNew.isRunning()) {
            floatingViewVisible = false;
            FloatingViewNew.getInstance().hideView();
        }
    }

    /**
     * Hides only the fail notice and records that in floatingViewDismissed.
     */
    private void dismissFloatingView() {
        if (FloatingViewNew.isRunning()) {
            floatingViewDismissed = true;
            FloatingViewNew.getInstance().hideFailNotice();
        }
    }


    /**
     * Sends a refresh now and posts a regular-call fallback 1.3 s later, replacing any earlier
     * fallback. The fallback dials only if no regular call was placed and the state has not moved
     * to checkConnectionToBridge, preCheckConnectionToBridge or pstnCallCheckConnection.
     */
    private void scheduleConnectionCheck(final Context context) {
        refreshRequest(app.getCurrentAddress(), context, "debug4");
        preCheckHandler.removeCallbacksAndMessages(null);
        connectionCheckRunnable = new Runnable() {
            @Override
            public void run() {
                if (app.getBridgeState() == CallState.checkConnectionToBridge || app.getBridgeState() == CallState.preCheckConnectionToBridge || callAgainPending || app.getBridgeState() == CallState.pstnCallCheckConnection)
                    return;

                Log.d("IncomingCallState", "PSTN after delay on handler pre connection!");
                CallUtils.callCurrentAddress("incomingcallreceiver setrequest delay", context, "setRequestDelay 2711");
                callAgainPending = true;

            }
        };
        preCheckHandler.postDelayed(connectionCheckRunnable, 1300);
    }

    /**
     * Sends one analytics event under "Free call starting point".
     */
    private void trackFreeCallStart(String category, String value) {
        AnalyticsTracker.getInstance().trackEvent("Free call starting point", category, value);
    }

    /**
     * Reports call minutes. Outgoing calls are free minutes taken from connectDuration; encrypted
     * calls are premium minutes taken from the server duration for the call id in lastError; other
     * calls report nothing. An outgoing encrypted call gets the free category but still takes the
     * premium path.
     */
    private void trackCallMinutes(final CallInfo info) {
        String category;

        if (info.isOutgoing) {
            category = "Total free call minutes";
        } else if (info.isEncrypted) {
            category = "Total premium call minutes";
        } else {
            return;
        }

        final Map<String, String> params;
        params = new HashMap<>();
        params.put("callid", info.lastError);
        if (info.isEncrypted) {
            Runnable runnable;
            runnable = new Runnable() {
                private int writeResultCount = 0;

                @Override
                public void run() {
                    ApiService.getInstance().post("/call/duration/", params, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, "res on API_PREMIUM_DURATION: " + response);
                            Duration duration = new Gson().fromJson(response, Duration.class);
                            Call call = PremiumCallManager.getSinchHelper().getCall(info.lastError);
                            if (call != null) {
                                CallDetails details = call.getDetails();
                                if (details != null) {
                                    details.getEstablishedTime();
                                }
                            }
                            // A zero or missing server duration sends no premium event.
                            if (duration != null && duration.row != null && duration.row.duration != 0.0F) {
                                AnalyticsTracker.getInstance().trackEventWithValue("Total call minutes"
                                        , "Total premium call minutes"
                                        , "Total premium call minutes"
                                        , (long) duration.row.duration);
                                Log.d("ga event", "category : Total call minutes action : Total premium call minutes label : Total premium call minutes value :" + duration.row.duration);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }, true);
                }
            };
            mainHandler.post(runnable);
        } else {
            // Seconds by integer division; for example, 125900 ms gives 125.
            AnalyticsTracker.getInstance().trackEventWithValue("Total call minutes", category, category, info.connectDuration / 1000L);
            Log.d("ga event", "category : Total call minutes action : " + category + " label : " + category + " value :" + info.connectDuration / 1000L);
        }
    }

    /**
     * Sends a refresh and schedules itself again 3.5 s later on the main Looper. It stops once
     * there is no current address or the state is idle, pendingBridge, pendingIdleBeforeBridge or
     * bridge. Each call starts its own chain, so two calls run two chains side by side.
     */
    private void repeatRefreshRequest() {
        if (app.getCurrentAddress() != null && app.getBridgeState() != CallState.idle && app.getBridgeState() != CallState.pendingBridge && app.getBridgeState() != CallState.pendingIdleBeforeBridge && app.getBridgeState() != CallState.bridge) {
            refreshRequest(app.getCurrentAddress(), app.getApplicationContext(), "repeatRefreshReq");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    repeatRefreshRequest();
                }
            }, 3500);
        }
    }
}
