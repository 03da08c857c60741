/*
 * Hosts a peer call screen. onCreate registers on the bus, starts Linphone with this activity as
 * the call-state listener and records the start time. setUp then reads the intent, asks the server
 * to refresh for outgoing calls and adds the three call fragments. It also registers the headset
 * and Bluetooth receivers, fetches call settings and starts the ping. Linphone state callbacks
 * drive CallStateMachine and switch to the in-call fragment once media streams run. onDestroy
 * undoes all of this, stops the timers and picks the end-of-call message from how long the screen
 * was open and whether the end was already handled.
 */
package co.zalravel.pcall;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.api.BaseApi2;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.CountHolder;
import co.zalravel.bus.event.LabelHolder;
import co.zalravel.bus.event.PcallActivityCloseEvent;
import co.zalravel.bus.event.PcallEndEvent;
import co.zalravel.chat.ChatApi;
import co.zalravel.chat.ChatUtils;
import co.zalravel.data.model.CommonBase;
import co.zalravel.data.model.PcallInit;
import co.zalravel.premium.PremiumCallManager;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.TelephonyAudioHelper;
import co.zalravel.ui.activity.BaseFragmentActivity;

import com.android.volley.Response;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneSimpleListener;
import org.linphone.core.LinphoneCall;

public class PcallActivity extends BaseFragmentActivity implements LinphoneSimpleListener.LinphoneOnCallStateChangedListener {

    /**
     * Intent extra keys; READY_STATE_KEY is also the LabelHolder label that triggers the outgoing
     * call.
     */
    public static String FAKE_NUMBER_EXTRA_KEY = "fake_number_extra";
    public static String IS_INCOMING_EXTRA_KEY = "is_incoming_extra";
    public static String READY_STATE_KEY = "ready_state";

    private static PcallActivity instance;
    private String tag = PcallActivity.class.getSimpleName();
    private final BridgeApplication app = BridgeApplication.getInstance();

    /**
     * Result codes; only code4021 and code4054 are compared against, in the refresh response.
     */
    private final int code4003 = 4003;
    private final int code3100 = 3100;
    private final int code4001 = 4001;
    private final int code4010 = 4010;
    private final int code4020 = 4020;
    private final int code4021 = 4021;
    private final int code4030 = 4030;
    private final int code4054 = 4054;
    private final int code4114 = 4114;

    /**
     * Time of the back press that last showed the exit toast; 0 means no press yet.
     */
    private long lastBackPressTime;
    private String phoneNumber;
    private boolean isIncoming;

    private HeadsetReceiver headsetReceiver;
    private Toast backToast;
    /**
     * The state from the previous onCallStateChanged call, stored at the end of each call.
     */
    private LinphoneCall.State callState;
    private OutgoingPcallFragment outgoingFragment;
    private IncomingPcallFragment incomingFragment;
    private InPcallFragment inCallFragment;
    private Fragment currentFragment;
    private Dialog dialog = null;
    /**
     * Wall-clock time at onCreate; onDestroy subtracts it to get how long the screen was open.
     */
    private long startTime;
    private Context context;
    /**
     * Bound to the main looper, so the delayed StreamsRunning work touches fragments on the UI
     * thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean pendingClose = false;

    public static boolean isActive() {
        return instance != null;
    }

    public static PcallActivity getInstance() {
        return instance;
    }

    /**
     * An ACL connect marks the call as in progress and a disconnect clears it. setUp registers
     * only the three ACL actions, so the other branches receive nothing.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                PcallState.getInstance().setCallInProgress(true);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                PcallState.getInstance().setCallInProgress(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setUp because showFragment, called from setupFragments, does nothing while
        // instance is null.
        instance = this;
        context = this;
        BusHelper.register(this);

        ChatUtils.initializeLinphone(context, instance);

        startTime = System.currentTimeMillis();
        setUp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ChatUtils.releaseLinphone(instance);
        BusHelper.unregister(this);
        if (bluetoothReceiver != null) {
            unregisterReceiver(bluetoothReceiver);
        }
        unregisterReceiver(headsetReceiver);
        if (app.isSyncEnabled()) {
            app.setSyncEnabled(false);
        }
        resetFragments();

        // When back-key or refresh handling already ended the call, only the flag is reset.
        // Otherwise the message depends on duration. At 60000 ms, which is over the 52000 cap, a
        // pending end message is broadcast; failing that, incoming calls broadcast and outgoing
        // calls show the no-answer dialog. At 30000 ms the message is always broadcast.
        if (PcallState.getInstance().isEndHandled()) {
            PcallState.getInstance().setEndHandled(false);
        } else {
            String msg = app.getString(R.string.pcall_end_connection);
            long callDuration = System.currentTimeMillis() - startTime;
            long callDurationCap = 52000;
            if (callDuration > callDurationCap) {
                if (PcallState.getInstance().isEndMessagePending()) {
                    PcallState.getInstance().setEndMessagePending(false);
                    PcallHelper.broadcastCallEvent(msg);
                } else {
                    if (isIncoming) {
                        PcallHelper.broadcastCallEvent(msg);
                    } else {
                        PcallHelper.showNoAnswerDialog(this);
                    }
                }
            } else {
                PcallHelper.broadcastCallEvent(msg);
            }
        }

        PcallTimers.getInstance().stopPing();
        PcallTimers.getInstance().stopTimeout();
        PcallTimers.getInstance().stopWarning();
        PcallTimers.getInstance().stopFreeTime();
        // Clears the ended flag and session flag so the next call starts from a clean shared
        // state.
        CallStateMachine.getInstance().setEnded(false);
        if (PcallState.getInstance().isSessionActive()) {
            PcallState.getInstance().setSessionActive(false);
        }

        // Cleared last, so isActive and getInstance still see this activity during the cleanup
        // above.
        instance = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        PcallState.getInstance().deferProximityDisable();
        PcallState.getInstance().disableProximityListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PcallState.getInstance().enableProximityListener();
    }

    private void setUp() {
        setContentView(R.layout.activity_pcall);

        Intent intent = getIntent();
        phoneNumber = intent.getStringExtra(FAKE_NUMBER_EXTRA_KEY);
        isIncoming = intent.getBooleanExtra(IS_INCOMING_EXTRA_KEY, false);
        PcallState.getInstance().setIncomingCall(isIncoming);
        PcallHelper.logPcall("isIncoming on PcallActivity: " + isIncoming);

        // Only outgoing calls ask the server to refresh and start the registration check.
        if (!isIncoming) {
            requestRefresh();
            PcallState.getInstance().startRegistrationCheck();
        }

        setupFragments();
        keepScreenOn();

        //  headset plug receiver
        headsetReceiver = new HeadsetReceiver();
        IntentFilter headsetFilter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, headsetFilter);

        //  bluetooth receiver
        IntentFilter bluetoothFilter = new IntentFilter();
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(bluetoothReceiver, bluetoothFilter);

        //  enable proximity sensor
        PcallState.getInstance().enableProximityListener();

        //  check Inactive User
        ChatApi.getInstance().initPcall(new BaseApi2.ResponseListener<PcallInit>() {
            @Override
            public void onResponse(PcallInit response) {
                if (response != null && response.row != null) {
                    //  save
                    SpUtils.putInt2("chat_report_cnt", response.row.report_cnt);
                    SpUtils.putInt2("chat_ruby_report", response.row.ruby_report);
                    SpUtils.putInt2("chat_report_daily_free", response.row.ruby_report_daily_free);
                    SpUtils.putInt2("chat_ruby_add_friend", response.row.ruby_accept_friend);
                    SpUtils.putInt2("pcall_ping_delay", response.row.pcall_ping_repeat_second);

                    int inactiveDays = response.row.inactive_user_days;
                    final int pcallRuby = response.row.inactive_reward_ruby;
                    long current = System.currentTimeMillis();
                    long lastEnter = SpUtils.getLongOrDefault("chat_last_enter", current);
                    long term = current - lastEnter;
                    // The 24L literal makes the product a long, so large day counts do not
                    // overflow int.
                    if (term > (inactiveDays * 24L * 60 * 60 * 1000) && inactiveDays > 0 && pcallRuby > 0) {
                        String title = String.format(context.getString(R.string.chat_greeting), SpUtils.getString2("user_name"));
                        String content = String.format(context.getString(R.string.chat_come_back_dialog_text), String.valueOf(pcallRuby));
                        SpannableString spanText = AppUtils.highlightRedText(content);
                        // The dialog is stored in the field so the reply callbacks can dismiss it.
                        dialog = DialogHelper.showTextFeedbackDialog(context, title, spanText, context.getString(R.string.ok), new DialogHelper.DialogActionListener() {
                            @Override
                            public void onAction(Dialog dialog, View rootView) {
                                EditText Edit_Box = (EditText) rootView;
                                if (Edit_Box != null) {
                                    // The text typed into the dialog is sent as the reply, and a
                                    // result of 1000 closes the dialog.
                                    String review = Edit_Box.getText().toString();

                                    ChatApi.getInstance().inactiveReply(review, new BaseApi2.ErrorListener<CommonBase>() {
                                        @Override
                                        public void onResponse(CommonBase response) {
                                            if (response.result == 1000) {
                                                PcallActivity.this.dialog.dismiss();
                                            }
                                        }

                                        @Override
                                        public void onError(int code, String message) {
                                            // BaseApi2.errorCode opens the premium prompt. 4058
                                            // shows the already-received toast and closes the
                                            // dialog. Any other code is ignored and the dialog
                                            // stays open.
                                            if (code == BaseApi2.errorCode) {
                                                showPremiumOffer();
                                            } else if (code == 4058) {
                                                String msg = String.format(context.getString(R.string.chat_inactive_ruby_already_received), String.valueOf(pcallRuby));
                                                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                                                PcallActivity.this.dialog.dismiss();
                                            }
                                        }
                                    });
                                }
                            }
                        }, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                            }
                        }, true);
                    }
                }
            }
        });

        //  heart beat
        PcallTimers.getInstance().startPing();
    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    private void requestRefresh() {
        refreshAfterDelay(0);
    }

    /**
     * Runs on a new thread and sleeps first; an interrupt during the sleep returns without
     * sending. It then posts the phone and call_type "pcall" to the refresh URL. JSON parse
     * failures are only printed.
     */
    private void refreshAfterDelay(final long delayMillis) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delayMillis);
                } catch (InterruptedException e) {
                    return;
                }

                Map<String, String> param = new HashMap<>();
                param.put("phone", phoneNumber);
                param.put("call_type", "pcall");

                ApiClient.postParamsWithListener(getString(R.string.refresh_request), param, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            int result = json.getInt("result");

                            PcallHelper.logPcall("\nrefreshReq result: " + result);
                            // Any result other than 1000, including code4021 and code4054, ends
                            // the channel and the call.
                            if (result != 1000) {
                                if (result != code4021 && result != code4054) {
                                    PcallHelper.endCurrentChannel("\nrefreshReq error: " + result);
                                    endCall();
                                } else {
                                    PcallHelper.endCurrentChannel("\nrefreshReq error: " + result);
                                    endCall();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }.start();
    }

    private void endCall() {
        // Marking the end as handled first makes onDestroy skip its own end message after finish.
        PcallState.getInstance().setEndHandled(true);
        PcallHelper.showNoAnswerDialog(this);
        finish();
    }

    @Subscribe
    public void onPcallEvent(LabelHolder event) {
        // On the ready label, places the outgoing call to phoneNumber with the call title, unless
        // Linphone already reports a call in progress.
        if (event.label == READY_STATE_KEY) {
            LinphoneManager manager = LinphoneManager.getInstance();
            if (!manager.isCallInProgress()) {
                manager.newOutgoingCall(phoneNumber, PcallState.getInstance().getCallTitle());
            }
        }
    }

    @Subscribe
    public void onPcallActivityCloseEvent(PcallActivityCloseEvent event) {
        finish();
    }

    @Override
    public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
        PcallHelper.logPcallMessage("\n>>> Linphone: " + state, true);

        if (state == LinphoneCall.State.OutgoingInit) {
            // Marking the call in progress here keeps a later ready event from placing a second
            // call.
            LinphoneManager.getInstance().setIsCallInProgress(true);

        } else if (state == LinphoneCall.State.OutgoingProgress || state == LinphoneCall.State.OutgoingRinging) {

        } else if (state == LinphoneCall.State.IncomingReceived) {

        } else if (state == LinphoneCall.State.Connected) {
            if (callState == LinphoneCall.State.OutgoingProgress) {
            }

        } else if (state == LinphoneCall.State.StreamsRunning) {
            // After 1000 ms, and only if the activity still exists, this ensures Bluetooth SCO and
            // starts the call timer. It dispatches 1 for incoming calls (also sending the match
            // log) or 2 for outgoing ones, then shows the in-call screen.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (instance != null) {
                        TelephonyAudioHelper.ensureBluetoothSco();
                        InPcallFragment.getInstance().startCallTimer();
                        if (PcallState.getInstance().isIncomingCall()) {
                            CallStateMachine.getInstance().dispatch(1);
                            PcallHelper.sendMatchLog();
                        } else {
                            CallStateMachine.getInstance().dispatch(2);
                        }
                        showFragment(0);
                    }
                }
            }, 1000);

        } else if (state == LinphoneCall.State.CallEnd) {
            // CallEnd only marks the machine as ended; the cleanup waits for CallReleased.
            CallStateMachine.getInstance().setEnded(true);

        } else if (state == LinphoneCall.State.CallReleased) {
            ChatUtils.resetCallInProgress();

            // If the machine is not idle, the release goes through dispatch(0); otherwise the
            // channel is ended and the end is announced here directly.
            if (!CallStateMachine.getInstance().isIdle()) {
                CallStateMachine.getInstance().dispatch(0);
            } else {
                PcallHelper.endCurrentChannel("CallReleased");
                PcallHelper.notifyPcallEnded();
            }

        } else if (state == LinphoneCall.State.Error) {

        }

        // Stored after handling, so the Connected branch compares against the state before this
        // one.
        callState = state;
    }

    /**
     * All three fragments are added hidden in one transaction, then screen 2 (incoming) or 1
     * (outgoing) is shown. They come from getInstance, so the same fragment objects are reused by
     * every PcallActivity.
     */
    private void setupFragments() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        //  incoming
        incomingFragment = IncomingPcallFragment.getInstance();
        transaction.add(R.id.fragment, incomingFragment);
        transaction.hide(incomingFragment);

        //  outgoing
        outgoingFragment = OutgoingPcallFragment.getInstance();
        transaction.add(R.id.fragment, outgoingFragment);
        transaction.hide(outgoingFragment);

        //  InPcall
        inCallFragment = InPcallFragment.getInstance();
        transaction.add(R.id.fragment, inCallFragment);
        transaction.hide(inCallFragment);

        transaction.commitAllowingStateLoss();

        //  start with one fragment
        if (isIncoming) {
            showFragment(2);
        } else {
            showFragment(1);
        }
    }

    /**
     * Screen 0 is in-call, 1 outgoing and 2 incoming; other values change nothing. Screen 0 also
     * stops the outgoing animations and resets the incoming fragment. The previous fragment is
     * hidden before the new one is shown.
     */
    public void showFragment(int screen) {
        if (instance != null) {
            PcallHelper.logPcall("\nPcallActivity. go to: " + screen);
            Fragment fragment = null;

            switch (screen) {
                case 0:
                    fragment = inCallFragment;
                    resetFragments();
                    break;
                case 1:
                    fragment = outgoingFragment;
                    break;
                case 2:
                    fragment = incomingFragment;
                    break;
            }

            if (fragment != null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (currentFragment != null) {
                    transaction.hide(currentFragment);
                }
                transaction.show(fragment);
                transaction.commitAllowingStateLoss();
                currentFragment = fragment;
            }
        }
    }

    public void setPendingClose(boolean value) {
        pendingClose = value;
    }

    private void showPremiumOffer() {
        // The voice flag limits this dialog to the first time; setting it stops repeated error
        // codes from reopening it.
        if (!BridgeApplication.getInstance().isVoiceActive()) {
            BridgeApplication.getInstance().setVoiceActive(true);
            PremiumCallManager.showNoInternetDialog(context);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A second back press within 2000 ms ends the call; in a debug build, any press does.
            // For example, a press at 10000 shows the toast, a press at 11500 (1500 ms later) ends
            // the call, and a press at 13000 would show the toast again.
            if (lastBackPressTime != 0 && (System.currentTimeMillis() - lastBackPressTime <= 2000) || app.isDebugBuild()) {
                PcallState.getInstance().setEndHandled(true);
                // Backing out of an incoming call before it starts records the caller as declined.
                if (isIncoming && CallStateMachine.getInstance().isIdle()) {
                    PcallHelper.updateDeclinedUsers();
                }
                PcallHelper.endPcall("End call on Back Pressed");
                // While idle, this also ends the channel and posts PcallEndEvent on the main
                // thread.
                if (CallStateMachine.getInstance().isIdle()) {
                    PcallHelper.endChannel(isIncoming, "onKeyDown");
                    BusHelper.postOnMainThread(new PcallEndEvent());
                }
                if (backToast != null) {
                    backToast.cancel();
                }
                finish();

            } else {
                backToast = Toast.makeText(this, getString(R.string.pcall_end_back_key), Toast.LENGTH_SHORT);
                TextView textView = (TextView) backToast.getView().findViewById(android.R.id.message);
                if (textView != null) {
                    textView.setGravity(Gravity.CENTER);
                }
                backToast.show();

                lastBackPressTime = System.currentTimeMillis();
            }

            // The back key is always consumed, so the system never handles it on this screen.
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    private void resetFragments() {
        if (outgoingFragment != null) {
            outgoingFragment.stopAnimations();
        }
        if (incomingFragment != null) {
            incomingFragment.reset();
        }
    }

    @Subscribe
    public void onPcallRubyEvent(CountHolder event) {
        // Shows the ruby count from the event as the label text.
        PcallState.getInstance().setLabelText(event.count + "");
    }

    /**
     * State 0 means unplugged and 1 plugged; a missing extra gives -1 and is ignored. Both cases
     * act only during a non-idle call. The plugged flag keeps a repeated broadcast of the same
     * state from acting twice. Plugging in saves the automatic speaker mode and turns the speaker
     * off; unplugging restores the previous audio state.
     */
    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        if (!CallStateMachine.getInstance().isIdle() && PcallState.getInstance().isSpeakerPlugged()) {
                            PcallState.getInstance().setSpeakerPlugged(false);
                            PcallState.getInstance().checkPreviousAudioState();
                        }
                        break;
                    case 1:
                        if (!CallStateMachine.getInstance().isIdle() && !PcallState.getInstance().isSpeakerPlugged()) {
                            PcallState.getInstance().saveAutoSpeakerMode();
                            PcallState.getInstance().setSpeakerPlugged(true);
                            if (PcallState.getInstance().isSpeakerOn()) {
                                PcallState.getInstance().setSpeakerMode(false, "HeadsetIntentReceiver");
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
