/*
 * Runs the Sinch client inside a bound service and exposes it to the app through LocalBinder.
 * login builds and starts the client, and its credential request is answered with a signature and
 * nonce fetched from the backend; logout terminates it. An outgoing call first asks the backend to
 * validate credit. It then dials the number with a leading plus, records the call id, opens or
 * updates the in-call screen and prepares a notification. Bus events move the service in and out
 * of the foreground with that notification. A receiver handles mute, speaker and end-call
 * broadcast actions, and incoming calls open their own screen.
 */
package co.zalravel.premium;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import co.zalravel.api.ApiClient2;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.AudioStateChangedEvent;
import co.zalravel.bus.event.EnabledFlag;
import co.zalravel.chat.model.ChatMessage;
import co.zalravel.data.ContactCache;
import co.zalravel.data.model.CreditValidate;
import co.zalravel.data.model.PremiumCallToken;
import co.zalravel.dev.sinch.IncomingCallScreenActivity;
import co.zalravel.tool.CallAudioManager;
import co.zalravel.tool.CallNotifications;
import co.zalravel.tool.CallUtils;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;
import co.zalravel.ui.activity.InPremiumCallActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.sinch.android.rtc.ClientRegistration;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.SinchClientListener;
import com.sinch.android.rtc.SinchError;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.calling.CallClientListener;

import java.util.HashMap;
import java.util.Map;

public class SinchService extends Service {

    private static final String TAG = SinchService.class.getSimpleName();

    private LocalBinder binder = new LocalBinder();
    private SinchClient sinchClient;
    private SinchStateListener listener;
    private String userId;

    /**
     * True after startForegroundMode has called startForeground; onAudioEvent reads it to refresh
     * the shown notification.
     */
    private boolean isForeground = false;
    /**
     * Last built call notification. It is assigned asynchronously when a contact photo loads, and
     * startForegroundMode does nothing while it is null.
     */
    private Notification notification = null;
    private BroadcastReceiver actionReceiver;
    /**
     * Created on the first build and reused, so its extras keep the name, number and call id from
     * that build.
     */
    private Intent notificationIntent;
    /**
     * Number with the leading plus added by placeCall; also used to look up the contact for the
     * notification.
     */
    private String phoneNumber;
    /**
     * Id of the last outgoing call placed; the END_CALL action hangs up this call.
     */
    private String callId;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering on the bus here lets onCallEvent and onAudioEvent receive events for the
        // service's lifetime; onDestroy unregisters.
        BusHelper.register(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("co.zalravel.MUTE");
        filter.addAction("co.zalravel.SPEAKER");
        filter.addAction("co.zalravel.END_CALL");
        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    // Both actions toggle: MUTE flips the microphone and SPEAKER flips the
                    // speakerphone, based on the current CallAudioManager state.
                    if (action.equals("co.zalravel.MUTE")) {
                        CallAudioManager.setMicrophoneOn(SinchService.this, CallAudioManager.isMicrophoneOn() ? false : true);
                    } else if (action.equals("co.zalravel.SPEAKER")) {
                        CallAudioManager.setSpeakerphone(SinchService.this, CallAudioManager.isSpeakerphoneOn() ? false : true);
                    } else if (action.equals("co.zalravel.END_CALL")) {
                        // END_CALL hangs up the current outgoing call if the client still has it,
                        // then leaves foreground mode. With no client nothing happens.
                        if (sinchClient != null) {
                            Call call = sinchClient.getCallClient().getCall(callId);
                            if (call != null) {
                                call.hangup();
                            }
                            stopForegroundMode();
                        }
                    }
                }
            }
        };
        // From API 33 the flag-taking overload is used, and RECEIVER_NOT_EXPORTED keeps broadcasts
        // from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Only a started client is terminated. The receiver is unregistered here to match its
        // registration in onCreate.
        if (sinchClient != null && sinchClient.isStarted()) {
            sinchClient.terminate();
        }
        super.onDestroy();
        BusHelper.unregister(this);
        unregisterReceiver(actionReceiver);
    }

    /**
     * Builds a client only when none exists, so userId stays fixed until logout or a client
     * failure clears sinchClient. The admin_dev preference selects the sandbox key and host
     * instead of the production ones.
     */
    private void startClient(String userId) {
        if (sinchClient == null) {
            this.userId = userId;

            String key;
            String host;
            if (SpUtils.getBoolean2("admin_dev")) {
                // sandbox environment
                key = "YOUR_SINCH_SANDBOX_APPLICATION_KEY";
                host = "sandbox.sinch.com";
            } else {
                key = "YOUR_SINCH_APPLICATION_KEY";
                host = "clientapi.sinch.com";
            }

            sinchClient = Sinch.getSinchClientBuilder().context(getApplicationContext()).userId(userId)
                    .callerIdentifier(userId)
                    .applicationKey(key)
                    .environmentHost(host)
                    .build();

            sinchClient.setSupportCalling(true);
            sinchClient.startListeningOnActiveConnection();

            sinchClient.addSinchClientListener(new ClientListener());
            sinchClient.getCallClient().addCallClientListener(new IncomingCallListener());

            sinchClient.start();
        }
    }

    /**
     * Terminating and nulling the client lets the next login build a new one, possibly for another
     * user.
     */
    private void stopClient() {
        if (sinchClient != null) {
            sinchClient.terminate();
            sinchClient = null;
        }
    }

    private boolean isClientStarted() {
        return sinchClient != null && sinchClient.isStarted();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    // Builds the call notification for the current number, with the contact's photo when there is one
    private void buildNotificationIntent() {
        // Does nothing until placeCall has stored a number.
        if (!StringUtils.isEmptyOrNull(phoneNumber)) {
            final ChatMessage contact = ContactCache.getInstance().findContact(phoneNumber);
            if (notificationIntent == null) {
                notificationIntent = new Intent(this, InPremiumCallActivity.class);
                notificationIntent.putExtra("name", contact == null ? phoneNumber : contact.personName);
                notificationIntent.putExtra("numberTxt", phoneNumber);
                notificationIntent.putExtra("call_id", callId);
            }

            // With no contact, or no image URL in its ringtone field, the notification is built at
            // once from the raw number. Otherwise it is built in the ImageLoader callback, so
            // notification may still hold the older value when this method returns.
            if (contact == null || StringUtils.isEmptyOrNull(contact.ringtone)) {
                this.notification = CallNotifications.buildCallNotification(this, notificationIntent, phoneNumber, null, 0);
            } else {
                BridgeApplication.getInstance().getVolleyImageLoader().get(contact.ringtone, new ImageLoader.ImageListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        notification = CallNotifications.buildCallNotification(SinchService.this, notificationIntent, phoneNumber, null, 0);
                    }

                    @Override
                    public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
                        // Volley may call onResponse immediately with a null bitmap before the
                        // image loads, then again with it, so the notification can be built twice.
                        notification = CallNotifications.buildCallNotification(SinchService.this, notificationIntent, contact.personName, imageContainer.getBitmap(), 0);
                    }
                });
            }
        }
    }

    /**
     * Needs an earlier build, from placeCall or onAudioEvent, because the null check runs before
     * the rebuild. The rebuild may finish asynchronously, so startForeground can show the previous
     * notification. Id 100 is reused, so later calls replace the same notification.
     */
    private void startForegroundMode() {
        if (notification != null) {
            buildNotificationIntent();
            startForeground(100, notification);
            isForeground = true;
        }
    }

    private void stopForegroundMode() {
        // Passing true also removes the notification.
        stopForeground(true);
        isForeground = false;
    }

    /**
     * An EnabledFlag from the bus switches foreground mode: false leaves it and true enters it.
     */
    @com.squareup.otto.Subscribe
    public void onCallEvent(EnabledFlag flag) {
        if (!flag.enabled) {
            stopForegroundMode();
        } else {
            startForegroundMode();
        }
    }

    /**
     * On any audio change this rebuilds the notification and, when the service is already in the
     * foreground, posts it again under the same id.
     */
    @com.squareup.otto.Subscribe
    public void onAudioEvent(AudioStateChangedEvent event) {
        buildNotificationIntent();
        if (isForeground) {
            startForegroundMode();
        }
    }

    /**
     * Asks the backend for a token. When the parsed JSON has a row, its signature and nonce
     * complete the Sinch registration. A response without a row leaves the registration
     * unanswered.
     */
    private void registerClient(final ClientRegistration clientRegistration) {
        Log.d(TAG, "PremiumCall TOKEN");
        ApiClient2.getInstance().request("/token/", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                PremiumCallToken premiumCallToken = gson.fromJson(response, PremiumCallToken.class);
                if (premiumCallToken != null) {
                    Log.d(TAG, "PremiumCall API_PREIMIUM_TOKEN onResponse");

                    if (premiumCallToken.row != null) {
                        clientRegistration.register(premiumCallToken.row.signature,
                                premiumCallToken.row.nonce);
                    }
                }
            }
        });
    }

    /**
     * Credit is validated before dialing. The raw number goes into the to parameter and the
     * PREMIUM_OUTGOING broadcast, while dialing uses a plus-prefixed copy, for example 4930123
     * becomes +4930123. This needs login to have created sinchClient, which the success path
     * dereferences.
     */
    private void placeCall(final String phoneNumber, final Context context, final String numberTxt, final String name) {
        Log.d(TAG, "PremiumCall CALL");
        CallUtils.broadcastPhoneStateWithNumber("PREMIUM_OUTGOING", phoneNumber);
        Map<String, String> params = new HashMap<>();
        params.put("to", phoneNumber);
        Log.d("premium1", "phoneNumber validation >>>>>>: " + phoneNumber);

        this.phoneNumber = "+" + phoneNumber;
        ApiClient2.getInstance().requestWithParams("/credit/validate/", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("premium1", "res: " + response);
                Gson gson = new Gson();
                CreditValidate credit = gson.fromJson(response, CreditValidate.class);
                if (credit != null && credit.row != null) {
                    Log.d(TAG, "validation? " + credit.row.validation);
                    if (credit.row.validation) {
                        // The Sinch call id is stored so the in-call screen, the notification
                        // intent and END_CALL all refer to this call.
                        Call call = sinchClient.getCallClient().callPhoneNumber(SinchService.this.phoneNumber);
                        SinchService.this.callId = call.getCallId();
                        Log.d("premium1", "PremiumCall CALL inside SinchService callId = " + SinchService.this.callId);

                        // A running in-call screen is reused through initLayout. Otherwise a new
                        // one is started with the call id, both number forms and the name.
                        if (InPremiumCallActivity.hasInstance()) {
                            InPremiumCallActivity.initLayout().initPremiumCall(context, SinchService.this.callId, SinchService.this.phoneNumber);
                        } else {
                            Log.d("premium1", "start InPremiumCallActivity inside Sinch Service");

                            Intent callScreen = new Intent(context, InPremiumCallActivity.class);
                            callScreen.putExtra("call_id", SinchService.this.callId);
                            callScreen.putExtra("numberCall", SinchService.this.phoneNumber);

                            callScreen.putExtra("numberTxt", numberTxt);
                            callScreen.putExtra("name", name);

                            callScreen.putExtra("setPreviousTimeBase", false);
                            context.startActivity(callScreen);
                        }

                        // Building the notification now means a later EnabledFlag event finds one
                        // for startForegroundMode.
                        buildNotificationIntent();
                    } else {
                        // When validation fails, the premium-call flag is cleared. Any open
                        // in-call screen is ended after a PREMIUM_END broadcast, and the no-credit
                        // dialog is shown.
                        Boolean value = false;
                        BridgeApplication.getInstance().putValue("do_premium_call", value);

                        if (InPremiumCallActivity.hasInstance()) {
                            CallUtils.broadcastPhoneState("PREMIUM_END");
                            InPremiumCallActivity.initLayout().endCall(true);
                            BridgeApplication.getInstance().putValue("do_premium_call", value);
                        }

                        PremiumCallManager.showNoCreditDialog(context);
                    }
                }
            }
        });
    }

    /**
     * Local binder returned from onBind. Its methods run directly on the caller's thread against
     * this service's fields.
     */
    public class LocalBinder extends Binder {
        public void startCall(String phoneNumber, Context context, String numberTxt, String name) {
            placeCall(phoneNumber, context, numberTxt, name);
        }

        public String getUserId() {
            return userId;
        }

        public boolean isStarted() {
            return isClientStarted();
        }

        public void login(String userId) {
            startClient(userId);
        }

        public void logout() {
            stopClient();
        }

        public void setListener(SinchStateListener listener) {
            SinchService.this.listener = listener;
        }

        /**
         * Returns null when no client exists or Sinch knows no call with this id.
         */
        public Call getCall2(String callId) {
            if (sinchClient != null && sinchClient.getCallClient() != null) {
                return sinchClient.getCallClient().getCall(callId);
            }
            return null;
        }
    }

    /**
     * Each incoming call opens IncomingCallScreenActivity with only the Sinch call id.
     */
    private class IncomingCallListener implements CallClientListener {
        @Override
        public void onIncomingCall(CallClient callClient, Call incomingCall) {
            Log.d(TAG, "Incoming call");
            Intent intent = new Intent(SinchService.this, IncomingCallScreenActivity.class);
            intent.putExtra("call_id", incomingCall.getCallId());
            // Launching from Service, so signal to start a new task
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Start incoming call UI
            startActivity(intent);
        }
    }

    private class ClientListener implements SinchClientListener {
        @Override
        public void onClientFailed(SinchClient client, SinchError error) {
            // The state listener hears the error first. The client is then terminated and cleared,
            // so the next login can build a fresh one.
            if (listener != null) {
                listener.onFailed(error);
            }
            sinchClient.terminate();
            sinchClient = null;
        }

        @Override
        public void onClientStarted(SinchClient client) {
            Log.d(TAG, "SinchClient started");
            if (listener != null) {
                listener.onStarted();
            }
        }

        @Override
        public void onClientStopped(SinchClient client) {
            Log.d(TAG, "SinchClient stopped");
        }

        @Override
        public void onLogMessage(int level, String area, String message) {
            // Maps the client's log levels, which use the android.util.Log constants, to the
            // matching Log call; other levels are dropped.
            switch (level) {
                case Log.DEBUG:
                    Log.d(area, message);
                    break;
                case Log.ERROR:
                    Log.e(area, message);
                    break;
                case Log.INFO:
                    Log.i(area, message);
                    break;
                case Log.VERBOSE:
                    Log.v(area, message);
                    break;
                case Log.WARN:
                    Log.w(area, message);
                    break;
            }
        }

        @Override
        public void onRegistrationCredentialsRequired(SinchClient client, ClientRegistration clientRegistration) {
            Log.d(TAG, "SinchClient onRegistrationCredentialsRequired");
            // Registers the client with a signed token fetched from the backend
            registerClient(clientRegistration);

        }
    }

    /**
     * Receives the client's start and failure callbacks. It is set through
     * LocalBinder.setListener, and onFailed runs before the client is torn down.
     */
    public interface SinchStateListener {
        void onStarted();

        void onFailed(SinchError error);
    }

}
