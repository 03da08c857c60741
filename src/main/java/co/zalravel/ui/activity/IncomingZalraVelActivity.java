package co.zalravel.ui.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.app.CallConstants;
import co.zalravel.chat.ChatUtils;
import co.zalravel.chat.RandomChatManager;
import co.zalravel.data.CallInfo;
import co.zalravel.data.CallRecord;
import co.zalravel.data.ContactCache;
import co.zalravel.pcall.PcallActivity;
import co.zalravel.pcall.PcallHelper;
import co.zalravel.pcall.PcallState;
import co.zalravel.receiver.HeadsetButtonReceiver;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.CallUtils;
import co.zalravel.tool.PhoneNumberTools;
import co.zalravel.tool.StringUtils;
import co.zalravel.ui.component.ActionBar;
import co.zalravel.ui.widget.BridgeNetworkImageView;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.linphone.LinphoneManager;
import org.linphone.LinphoneSimpleListener;
import org.linphone.LinphoneUtils;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;

/**
 * Incoming free call screen. LinphoneService opens it when a call arrives (LaunchActivity sets it
 * as the activity to launch). Answering hands the call to InZalraVelActivity; declining ends it.
 * The notification actions and the headset button reach it through getInstance.
 *
 * A call that belongs to another screen does not show here: the matched partner's call in random
 * chat is answered at once, and a call to the user's own open pcall channel goes to PcallActivity
 * as an incoming pcall.
 */
public class IncomingZalraVelActivity extends BaseActionBarActivity implements
        LinphoneSimpleListener.LinphoneOnCallStateChangedListener {
    public static final String TAG = IncomingZalraVelActivity.class.getSimpleName();
    public static final BridgeApplication app = BridgeApplication.getInstance();

    private static IncomingZalraVelActivity instance;

    private LinphoneCall incomingCall;
    private CallRecord address;
    private TextView regularCallText;
    private View answerButton;
    private boolean listening = false;
    /**
     * Set once the call is answered or declined, so a second action does nothing.
     */
    private boolean handled = false;

    public static IncomingZalraVelActivity getInstance() {
        return instance;
    }

    public static boolean isActive() {
        return instance != null;
    }

    public static boolean isInstanciated() {
        return instance != null;
    }

    /**
     * True while the screen exists and is not finishing.
     */
    public static boolean isShowing() {
        return instance != null && !instance.isFinishing();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app.getTracker(BridgeApplication.TrackerId.APP_TRACKER);
        instance = this;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        incomingCall = findIncomingCall();
        if (incomingCall == null) {
            // The caller hung up before this screen came up.
            Log.d(TAG, "no incoming call, finish");
            finish();
            return;
        }

        // In random chat the side that does not dial waits for the matched partner's call.
        RandomChatManager randomChat = RandomChatManager.getInstance();
        if (randomChat.isEntered() && randomChat.getOtherId() != null && !randomChat.isDoCall()) {
            Log.d(TAG, "random chat call, answer");
            ChatUtils.answerCall(this);
            finish();
            return;
        }

        String number = StringUtils.nullToEmpty(incomingCall.getRemoteAddress().getUserName());

        // With the user's own channel open, the call is a guest calling that channel.
        if (PcallState.getInstance().isChannelOpen()) {
            Log.d(TAG, "pcall to own channel, open PcallActivity");
            // The number the guest dialed names the join on the channel; who the guest is, the
            // host's channel check tells before the ringing screen opens.
            PcallState.getInstance().setJoinedId(number);
            PcallState.getInstance().setCallCode(null);
            final Intent pcall = new Intent(this, PcallActivity.class)
                    .putExtra(PcallActivity.FAKE_NUMBER_EXTRA_KEY, number)
                    .putExtra(PcallActivity.IS_INCOMING_EXTRA_KEY, true)
                    .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            PcallHelper.takeGuestCall(new Runnable() {
                @Override
                public void run() {
                    startActivity(pcall);
                    finish();
                }
            });
            return;
        }

        address = ContactCache.getInstance().findContact(number);
        if (address == null) {
            address = new CallRecord(number, null, "default");
        }
        app.setCurrentAddress(address);
        // A free call (recorded when it ends, as IncomingCallReceiver records free calls) that
        // rings in (state 1). It starts a new call for the receiver, as a ringing phone does, so
        // its end is not taken for a repeat of the last call's end.
        app.setCurrentCallInfo(new CallInfo(number, true, 1));
        app.setPhoneState(CallConstants.CallEvent.unknown);

        initLayout(number);

        LinphoneManager.removeListener(this);
        LinphoneManager.addListener(this);
        listening = true;
        // The notification actions and the headset button act on a call in progress.
        LinphoneManager.getInstance().setIsCallInProgress(true);

        // The headset button answers through HeadsetButtonReceiver. InZalraVelActivity releases
        // the receiver when the call screen closes.
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.registerMediaButtonEventReceiver(new ComponentName(this, HeadsetButtonReceiver.class));
    }

    private void initLayout(String number) {
        setContentView(R.layout.activity_incoming_bridge_call);
        setActionBarSubtitle(getString(R.string.free_call), ActionBar.CENTER_TITLE);
        setActionBarBackground(R.color.bridge_bar_free);
        setBackButtonEnabled(false);

        TextView nameView = (TextView) findViewById(R.id.incoming_call_name);
        TextView numberView = (TextView) findViewById(R.id.incoming_call_number);
        BridgeNetworkImageView profileImage = (BridgeNetworkImageView) findViewById(R.id.incoming_call_photo);
        regularCallText = (TextView) findViewById(R.id.incoming_call_regular_answered);
        answerButton = findViewById(R.id.incoming_call_answer);
        View declineButton = findViewById(R.id.incoming_call_decline);

        nameView.setText(address.formatName(address.displayName));
        numberView.setText(PhoneNumberTools.formatDisplayNumber(number));
        if (StringUtils.isEmptyOrNull(address.ringtone) || "default".equals(address.ringtone)) {
            ApiClient.loadUserImage(number, profileImage, 2);
        } else {
            ApiClient.loadCircleImage(address.ringtone, profileImage, 2);
        }
        regularCallText.setVisibility(View.GONE);

        answerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                answerCall(false, false);
            }
        });
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                declineCall();
            }
        });
    }

    /**
     * The first call of the core that is still ringing in, or null.
     */
    private LinphoneCall findIncomingCall() {
        if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() == null) {
            return null;
        }
        for (LinphoneCall call : LinphoneUtils.getLinphoneCalls(LinphoneManager.getLc())) {
            if (LinphoneCall.State.IncomingReceived == call.getState()) {
                return call;
            }
        }
        return null;
    }

    /**
     * Same as answerCall; the notification action uses this name.
     */
    public void acceptCall(boolean withVideo, boolean withSpeaker) {
        answerCall(withVideo, withSpeaker);
    }

    /**
     * Answers the ringing call, with video when withVideo is set and on the speaker when
     * withSpeaker is set, and opens the in-call screen for it.
     */
    public void answerCall(boolean withVideo, boolean withSpeaker) {
        if (handled || incomingCall == null || (answerButton != null && !answerButton.isEnabled())) {
            return;
        }
        handled = true;

        LinphoneCallParams params = LinphoneManager.getLc().createCallParams(null);
        params.setVideoEnabled(withVideo);
        if (!LinphoneUtils.isHightBandwidthConnection(this)) {
            params.enableLowBandwidth(true);
        }

        if (LinphoneManager.getInstance().acceptCallWithParams(incomingCall, params)) {
            app.getCurrentCallInfo().markRingingStopped();
            if (withSpeaker) {
                LinphoneManager.getInstance().routeAudioToSpeaker();
            }
            Intent intent = new Intent(this, InZalraVelActivity.class);
            intent.putExtra("address", address);
            intent.putExtra("incoming", true);
            intent.putExtra("VideoEnabled", withVideo);
            startActivity(intent);
        } else {
            Log.d(TAG, "accept failed");
            LinphoneManager.getLc().terminateCall(incomingCall);
            endUnanswered();
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            audioManager.unregisterMediaButtonEventReceiver(new ComponentName(this, HeadsetButtonReceiver.class));
        }
        finish();
    }

    public void declineCall() {
        if (handled) {
            return;
        }
        handled = true;

        if (incomingCall != null) {
            LinphoneManager.getLc().terminateCall(incomingCall);
        }
        endUnanswered();
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.unregisterMediaButtonEventReceiver(new ComponentName(this, HeadsetButtonReceiver.class));
        finish();
    }

    /**
     * A headset button press answers the ringing call.
     */
    public void onHeadsetButtonPressed() {
        answerCall(false, false);
    }

    /**
     * Shows or hides the notice that a regular call has been answered meanwhile; while it shows,
     * the free call cannot be answered.
     */
    public void showRegularCallAnswered(boolean answered) {
        if (regularCallText == null) {
            return;
        }
        regularCallText.setVisibility(answered ? View.VISIBLE : View.GONE);
        answerButton.setEnabled(!answered);
    }

    /**
     * The call ends without being answered: a missed call (state 3), as IncomingCallReceiver marks
     * a call that only rang, handed to the receiver to record.
     */
    private void endUnanswered() {
        LinphoneManager.getInstance().setIsCallInProgress(false);
        CallInfo info = app.getCurrentCallInfo();
        info.markRingingStopped();
        info.state += 2;
        CallUtils.broadcastPhoneState("END");
    }

    @Override
    public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
        // The caller gave up or the call failed before it was answered here.
        if (call == incomingCall && (state == LinphoneCall.State.CallEnd
                || state == LinphoneCall.State.CallReleased
                || state == LinphoneCall.State.Error)) {
            if (!handled) {
                handled = true;
                endUnanswered();
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                audioManager.unregisterMediaButtonEventReceiver(new ComponentName(this, HeadsetButtonReceiver.class));
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The ringing call must be answered or declined.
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
    public void finish() {
        // Cleared before super, so isActive is false as soon as finish is called.
        if (instance == this) {
            instance = null;
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (listening) {
            LinphoneManager.removeListener(this);
        }
        if (instance == this) {
            instance = null;
        }
    }
}
