/*
 * Runs the in-call screen for one voice call, which goes either over SIP through Linphone or
 * through the phone network (isPstnCall). For an outgoing SIP call, callHandler runs a pre-call
 * state machine. It is fed by server responses to the refresh and change-to-PSTN requests, by
 * delayed timeout messages and by Linphone call-state callbacks, and it decides whether the SIP
 * call goes ahead, falls back to a phone-network call or ends in a failure dialog;
 * handleCallMessage then carries out the side effects of the state just entered. Static fields
 * (preCallState, call details, timeBase, the chronometers, instance) let a recreated screen and
 * other screens read the call in progress. Worker threads and handlers animate status texts,
 * sample audio bandwidth once a second, retry the refresh request at 7 and 14 seconds and hold
 * back failure events for 20 seconds. The retries and the hold-back window are cancelled together
 * through cancelPendingTasks.
 */
package co.zalravel.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.app.CallConstants;
import co.zalravel.data.CallInfo;
import co.zalravel.data.CallRecord;
import co.zalravel.receiver.HeadsetButtonReceiver;
import co.zalravel.receiver.IncomingCallReceiver;
import co.zalravel.receiver.NotificationReceiver;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.CallAudioManager;
import co.zalravel.tool.CallEndPusher;
import co.zalravel.tool.CallNotifications;
import co.zalravel.tool.CallUtils;
import co.zalravel.tool.LinphoneServiceRestarter;
import co.zalravel.tool.PhoneNumberTools;
import co.zalravel.tool.ProximityWakeLock;
import co.zalravel.tool.ServerManager;
import co.zalravel.tool.SmartCallLogger;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;
import co.zalravel.tool.TelephonyAudioHelper;
import co.zalravel.tool.callstate.PreCallNames;
import co.zalravel.ui.adapter.RecentListAdapter;
import co.zalravel.ui.component.ActionBar;
import co.zalravel.ui.component.ChildInCallButton;
import co.zalravel.ui.widget.BridgeNetworkImageView;
import co.zalravel.ui.widget.FloatingViewNew;

import com.android.volley.Response;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.BluetoothManager;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.LinphoneSimpleListener;
import org.linphone.LinphoneUtils;
import org.linphone.StatusFragment;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCallStats;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;
import org.linphone.ui.Numpad;

/**
 * Acts as its own click listener (end button and Bluetooth button) and as the touch listener for
 * the twelve keypad keys. As a Linphone listener it receives call-state and encryption changes,
 * but it is registered as one only on the SIP path of onCreate and in handleCallMessage case 5.
 * The hide, mute, keypad and speaker buttons use the separate listener fields built in the
 * constructor.
 */
public class InZalraVelActivity extends BaseActionBarActivity implements View.OnClickListener,
        View.OnTouchListener, LinphoneSimpleListener.LinphoneOnCallEncryptionChangedListener,
        LinphoneSimpleListener.LinphoneOnCallStateChangedListener {
    /**
     * Set in onCreate, onResume, by callHandler when it is null and by enableVideoAudio; cleared
     * by finish and onDestroy. isActive() therefore turns false as soon as finish starts. Several
     * listeners and dialogs use it as their context or touch listener, so it has to point at the
     * live screen when they run.
     */
    private static InZalraVelActivity instance;
    public static final String TAG = InZalraVelActivity.class.getSimpleName();
    /**
     * Resolved once, when the class is first initialised. Holds the call mode, current address,
     * current CallInfo and the key/value flags such as pstn_to_bridge and bridge_to_pstn that this
     * screen reads and writes.
     */
    public static final BridgeApplication app = BridgeApplication.getInstance();
    /**
     * Created in the constructor, so it is bound to the thread that builds the activity. Worker
     * threads post every UI change through it, and statsUpdater uses it to reschedule itself each
     * second.
     */
    private Handler mainHandler;
    private Handler controlsHandler;
    private Runnable hideControlsRunnable;
    private ViewGroup controlsLayout;
    private Numpad numpad;
    private Animation controlsFadeIn;
    private Animation cameraFadeIn;
    private Animation cameraFadeOut;
    private Animation controlsFadeOut;
    /**
     * Thirty-second countdown started with the remote video request dialog; when it finishes the
     * request is declined. acceptCallUpdate2 cancels it, so an answer from the user stops the
     * automatic decline.
     */
    private CountDownTimer videoRequestTimer;
    private VideoUpdateDialog callUpdateDialog;

    /**
     * Created only in handleCallMessage case 9. Stopped and released by endCallByUser, or released
     * in onDestroy, and set back to null in both places so it is not released twice.
     */
    private MediaPlayer timeoutPlayer;

    private RelativeLayout profileLayout;
    private RelativeLayout contentsLayout;
    private LinearLayout keypadLayout;
    private boolean isKeypadVisible;
    /**
     * Zero means no run of zero-bandwidth samples is in progress; otherwise it holds the
     * wall-clock millis of the first zero sample in the current run. It must start at 0 rather
     * than null because statsUpdater unboxes it with longValue.
     */
    private Long zeroBandwidthSince;
    private Long createdTime;
    /**
     * Set by endCallByUser, and by onCallEnded when the chronometer had run longer than 1.5 s.
     * While it is true, onClick ignores further taps on the end button.
     */
    private boolean endPressed;

    private MediaPlayer pstnSoundPlayer;

    private BridgeNetworkImageView profileImage;
    private SensorManager sensorManager;
    private ProximityWakeLock proximityListener;
    /**
     * Set by endCallByUser and cleared in onResume. While it is true, onClick returns at once for
     * every view routed to it.
     */
    private boolean endClicked;
    private ToneGenerator toneGenerator;
    // DTMF key -> tone id
    private static final HashMap<Character, Integer> toneMap = new HashMap<>();
    /**
     * Current state of the callHandler machine. It is static, so a recreated screen sees a call
     * already in progress; for example, onCreate keeps the screen open without an address when
     * this is 5. Only the transition table in callHandler and the deferred apply in
     * scheduleTimeout assign it, apart from the outside-call shortcut in onCreate.
     */
    private static int preCallState = 0;

    /**
     * True while an outgoing SIP call is being set up. The connecting animation thread loops while
     * it stays true. It is cleared on Connected, in endCall, for busy and failure states, and when
     * the call switches to the phone network.
     */
    static boolean isConnecting = false;
    /**
     * Static call details, restored from the saved instance state on the SIP path. callNumber is
     * address.number for phone-network calls and normalizedNumber otherwise; it is the number
     * dialled in handleCallMessage case 2 and sent by changeToPstn.
     */
    static String callNumber;
    static String callName;
    static String callImage;
    static String contactNumber;
    public String standardNumber;
    /**
     * elapsedRealtime at which call time counting began. A new screen opened without the incoming
     * extra restarts both chronometers from this value, so the displayed duration continues
     * instead of resetting.
     */
    static long timeBase;
    /**
     * Static so that endCall, the connecting thread and the timeout paths reach the current
     * screen's chronometer; assigned in onCreate. keypadCallTimer shows the same count on the
     * keypad layout, and every start, stop and setText is applied to both.
     */
    public static Chronometer callTimer;
    public static Chronometer keypadCallTimer;
    private ImageView switchCameraView;
    TextView nameView;
    private TextView dialerView;
    private TextView videoView;
    private TextView speakerView;
    private TextView optionsView;
    private TextView secondaryActionView;
    private TextView primaryActionView;
    private TextView networkStatusLabel;
    private TextView networkStatusValue;
    private StatusFragment statusFragment;
    /**
     * Tracks the speaker only on the SIP path. The phone-network path reads and sets
     * AudioManager.isSpeakerphoneOn directly instead.
     */
    private boolean speakerOn;
    private boolean micMuted;
    private boolean videoEnabled;
    private boolean transfersAllowed;
    private boolean animationsDisabled;
    private boolean networkLoading;
    private int cameraCount;
    private TableLayout callsTable;
    private boolean listShown;
    private boolean showCallsAboveVideo;
    /**
     * Makes onCallEnded act once per screen, even when Linphone reports CallEnd more than once.
     * onCreate resets it.
     */
    private boolean callEndHandled;
    int counter;
    /**
     * Milliseconds counted by waitTimeoutTask in steps of 200.
     */
    int waitElapsed;
    /**
     * Running sum of the per-second download bandwidth samples, each cast to int. Together with
     * statsSampleCount it yields an average: samples 20, 30 and 40 give a sum of 90 and a count of
     * 3, so the average is 30.
     */
    int downloadBandwidthSum;
    int uploadBandwidthSum;
    int statsSampleCount;
    Runnable statsUpdater;
    TimerTask waitTimeoutTask;
    Timer waitTimer;
    /**
     * Static. Read from the pstn_call extra in onCreate; handleCallMessage sets it to true in
     * cases 7 and 8 (fallback to the phone network) and to false for event 12 in case 5. Many
     * handlers branch on it, so it must match the kind of call actually running.
     */
    public static boolean isPstnCall = true;
    /**
     * Reset to false in onCreate, then taken from the incoming extra only when that extra is
     * present.
     */
    public static boolean isIncoming = false;
    public static boolean enabled = true;
    /**
     * CallRecord passed as the address extra. It is null only when state 5 allowed the screen to
     * open without one; handleCallMessage case 7 reads its number, so that case relies on it being
     * set.
     */
    CallRecord address;
    public boolean bridgeEnabled;
    LinphoneCallStats callStats;

    RelativeLayout hideLayout;
    RelativeLayout endCallLayout;
    EditText keyboardInput;
    /**
     * True during the 20-second window opened by scheduleTimeout. While it holds, events 4, 5, 7
     * and 10 arriving in state 1 are stored instead of being applied.
     */
    private boolean deferMessages;
    /**
     * While true, callHandler skips handleCallMessage for every message, including ones that do
     * change the state. scheduleTimeout's runnable and cancelTimeout clear it.
     */
    private boolean hasDeferredMessage;
    /**
     * Only the most recent deferred message is kept; a later deferred event replaces an earlier
     * one.
     */
    private Message pendingMessage;
    /**
     * State applied when the deferral window closes: 9 for events 4, 5 and 7, and 6 for event 10.
     */
    private int pendingState;
    private Runnable firstRefreshRunnable;
    private Runnable secondRefreshRunnable;
    private Runnable timeoutRunnable;
    /**
     * Bound to the main looper. It carries the two refresh retries and the deferral timeout, so
     * removeCallbacks on it cancels exactly those.
     */
    private Handler refreshHandler;
    private ChildInCallButton hideButton, muteButton, keypadButton, speakerButton;
    String statusText;
    String detailText;
    String extraText;
    /**
     * Built in onCreate with one stream; midoreSoundId is loaded there and played once in
     * handleCallMessage case 9. onDestroy releases the pool.
     */
    SoundPool soundPool;
    int midoreSoundId;
    final int sdkVersion;

    /**
     * Shared by the connecting animation thread and the network loading thread; each adds one
     * every 700 ms and reads tick % 3 for the trailing-dot effect. While both threads run, the
     * counter advances about twice per 700 ms.
     */
    int animationTick;

    public Handler callHandler;

    /**
     * Guards toneGenerator, which onResume creates and onPause releases while playTone and
     * stopTone may be using it.
     */
    private Object toneLock;
    /**
     * Set to true in the constructor. playTone and stopTone do nothing while it is false.
     */
    private boolean dtmfToneEnabled;
    private View.OnClickListener hideClickListener;
    private View.OnClickListener muteClickListener;
    private View.OnClickListener keypadClickListener;
    private View.OnClickListener speakerClickListener;

    private boolean videoPaused;

    /**
     * Runs before onCreate, on the thread that instantiates the activity, so mainHandler and
     * controlsHandler are tied to that thread's looper. It builds callHandler and the four button
     * listeners, which onCreate attaches to the buttons.
     */
    public InZalraVelActivity() {
        this.mainHandler = new Handler();
        this.controlsHandler = new Handler();
        this.speakerOn = false;
        this.micMuted = false;
        this.videoPaused = false;
        this.listShown = false;
        this.showCallsAboveVideo = false;
        this.callEndHandled = false;
        this.counter = 0;
        this.waitElapsed = 0;
        this.downloadBandwidthSum = 0;
        this.uploadBandwidthSum = 0;
        this.statsSampleCount = 0;
        this.deferMessages = false;
        this.hasDeferredMessage = false;
        // Uses the main looper explicitly, so the retry and timeout runnables run on the UI thread
        // whichever thread builds the object.
        this.refreshHandler = new Handler(Looper.getMainLooper());
        this.statusText = "";
        this.detailText = "";
        this.extraText = "";
        this.sdkVersion = Build.VERSION.SDK_INT;
        this.animationTick = 0;
        // Pre-call state machine: message.what is the event, preCallState the current state.
        this.callHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                int previousState = InZalraVelActivity.preCallState;
                // A message can arrive after finish has cleared instance. Restoring it here lets
                // the handleCallMessage cases that pass instance to Linphone or to dialogs still
                // get this activity.
                if (InZalraVelActivity.instance == null) {
                    InZalraVelActivity.instance = InZalraVelActivity.this;
                }
                SmartCallLogger.log("\n>>>>>>>>>>>>>>");
                SmartCallLogger.log("pre_call_state: " + PreCallNames.getPreCallStateName(InZalraVelActivity.preCallState));
                SmartCallLogger.log("msg.what: " + PreCallNames.getPreCallEventName(message.what));
                // Transition table: the outer switch is the current state and the inner switch is
                // the event in message.what. An event with no entry for the current state leaves
                // the state unchanged, but handleCallMessage still runs for it below.
                switch (InZalraVelActivity.preCallState) {
                    // From state 0 only two events move the state: onCreate sends 0 when a new
                    // outgoing SIP call starts (to 1), and 9 when an incoming SIP call already has
                    // a live Linphone call (to 5).
                    case 0: {
                        switch (message.what) {
                            case 0: {
                                InZalraVelActivity.preCallState = 1;
                                break;
                            }
                            case 9: {
                                InZalraVelActivity.preCallState = 5;
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    // State 1 waits for the server's answer to the refresh request. Events 1 and 2
                    // move to 2 and 3, 3 and 13 go straight to 9, 4, 5 and 7 go to 9 and 10 goes
                    // to 6 unless deferred, and 8 resets to 0. For example, result 4054 sends
                    // event 3 and shows the failure dialog at once, while result 4002 sends event
                    // 4, which during the first 20 s is held until the timeout runnable applies
                    // it.
                    case 1: {
                        switch (message.what) {
                            case 1: {
                                InZalraVelActivity.preCallState = 2;
                                break;
                            }
                            case 2: {
                                InZalraVelActivity.preCallState = 3;
                                break;
                            }
                            case 3: {
                                InZalraVelActivity.preCallState = 9;
                                break;
                            }
                            case 4: {
                                // When deferred, the state stays 1 and hasDeferredMessage now
                                // blocks handleCallMessage for this and every later message until
                                // the window closes or cancelTimeout clears it.
                                if (InZalraVelActivity.this.deferMessages) {
                                    InZalraVelActivity.this.pendingMessage = message;
                                    InZalraVelActivity.this.hasDeferredMessage = true;
                                    InZalraVelActivity.this.pendingState = 9;
                                    break;
                                }
                                InZalraVelActivity.preCallState = 9;
                                break;
                            }
                            case 5: {
                                if (InZalraVelActivity.this.deferMessages) {
                                    InZalraVelActivity.this.pendingMessage = message;
                                    InZalraVelActivity.this.hasDeferredMessage = true;
                                    InZalraVelActivity.this.pendingState = 9;
                                    break;
                                }
                                InZalraVelActivity.preCallState = 9;
                                break;
                            }
                            case 7: {
                                if (InZalraVelActivity.this.deferMessages) {
                                    InZalraVelActivity.this.pendingMessage = message;
                                    InZalraVelActivity.this.hasDeferredMessage = true;
                                    InZalraVelActivity.this.pendingState = 9;
                                    break;
                                }
                                InZalraVelActivity.preCallState = 9;
                                break;
                            }
                            // Event 8 resets the machine to 0 and broadcasts END. States 3, 5, 9
                            // and 10 do the same, while states 6, 7 and 8 return to 0 on event 8
                            // without the broadcast.
                            case 8: {
                                InZalraVelActivity.preCallState = 0;
                                CallUtils.broadcastPhoneState("END");
                                break;
                            }
                            case 10: {
                                if (InZalraVelActivity.this.deferMessages) {
                                    InZalraVelActivity.this.pendingMessage = message;
                                    InZalraVelActivity.this.hasDeferredMessage = true;
                                    InZalraVelActivity.this.pendingState = 6;
                                    break;
                                }
                                InZalraVelActivity.preCallState = 6;
                                break;
                            }
                            case 13: {
                                InZalraVelActivity.preCallState = 9;
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    // State 2 is entered from state 1 by event 1, or directly by the outside-call
                    // shortcut in onCreate. handleCallMessage case 2 places the SIP call and sends
                    // 6, which moves the machine on to 5.
                    case 2: {
                        switch (message.what) {
                            case 6: {
                                InZalraVelActivity.preCallState = 5;
                                break;
                            }
                            case 7: {
                                InZalraVelActivity.preCallState = 9;
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    // State 3 shows busy. It leaves only on event 8, which the busy-tone runnable
                    // in handleCallMessage sends after 2.5 s.
                    case 3: {
                        switch (message.what) {
                            case 8: {
                                InZalraVelActivity.preCallState = 0;
                                CallUtils.broadcastPhoneState("END");
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    // State 5: the call is under way. Event 7 moves to failure (9), 8 ends the
                    // call, 10 asks for the change to the phone network (6), and 11 switches
                    // directly (8).
                    case 5: {
                        switch (message.what) {
                            case 7: {
                                InZalraVelActivity.preCallState = 9;
                                break;
                            }
                            case 8: {
                                InZalraVelActivity.preCallState = 0;
                                CallUtils.broadcastPhoneState("END");
                                break;
                            }
                            case 10: {
                                InZalraVelActivity.preCallState = 6;
                                break;
                            }
                            case 11: {
                                InZalraVelActivity.preCallState = 8;
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    // State 6 waits on the change-to-PSTN request. Event 11 moves to 7, where
                    // handleCallMessage ends the SIP call and dials normally; event 12 goes back
                    // to 5, where handleCallMessage reports that a normal call cannot be made.
                    case 6: {
                        switch (message.what) {
                            case 8: {
                                InZalraVelActivity.preCallState = 0;
                                break;
                            }
                            case 11: {
                                InZalraVelActivity.preCallState = 7;
                                break;
                            }
                            case 12: {
                                InZalraVelActivity.preCallState = 5;
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    // States 7 and 8 are phone-network fallback states and leave only on event 8.
                    case 7: {
                        switch (message.what) {
                            case 8: {
                                InZalraVelActivity.preCallState = 0;
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 8: {
                        switch (message.what) {
                            case 8: {
                                InZalraVelActivity.preCallState = 0;
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    // State 9 is failure. handleCallMessage case 9 itself queues event 8, so the
                    // state returns to 0 with an END broadcast right after the failure dialog is
                    // shown.
                    case 9: {
                        switch (message.what) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 8:
                            case 13: {
                                InZalraVelActivity.preCallState = 0;
                                CallUtils.broadcastPhoneState("END");
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 10: {
                        switch (message.what) {
                            case 8: {
                                InZalraVelActivity.preCallState = 0;
                                CallUtils.broadcastPhoneState("END");
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    default:
                        break;
                }

                SmartCallLogger.log("pre_call_state: " + PreCallNames.getPreCallStateName(InZalraVelActivity.preCallState));
                SmartCallLogger.log(">>>>>>>>>>>>>>");
                // handleCallMessage runs after every message, even when the state did not change,
                // so the case for the current state can run again. For example, a second event 6
                // while in state 5 repeats that case's cancellations.
                if (!InZalraVelActivity.this.hasDeferredMessage) {
                    InZalraVelActivity.this.handleCallMessage(message);
                }
            }
        };
        this.toneLock = new Object();
        this.dtmfToneEnabled = true;
        this.hideClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On a phone-network call the hide button simply closes this screen without
                // animation. On a SIP call it opens the home screen and leaves this activity
                // running; onResume clears the pressed look again.
                if (InZalraVelActivity.isPstnCall) {
                    InZalraVelActivity.this.finish();
                    InZalraVelActivity.this.overridePendingTransition(0, 0);
                } else {
                    InZalraVelActivity.this.hideButton.setBackgroundPressed(true);
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.MAIN");
                    intent.addCategory("android.intent.category.HOME");
                    intent.addFlags(276824064);
                    InZalraVelActivity.this.startActivity(intent);
                }
            }
        };
        this.muteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InZalraVelActivity.this.toggleMute();
            }
        };
        this.keypadClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is flipped before the branch, so it also flips on the phone-network
                // path, even though that path closes the screen.
                InZalraVelActivity.this.isKeypadVisible = !InZalraVelActivity.this.isKeypadVisible;
                if (InZalraVelActivity.isPstnCall) {
                    // On a phone-network call the in-app keypad is not used: the main screen
                    // instance is closed if present, a hint toast is shown and this screen
                    // finishes, leaving the keypad to the system call UI.
                    if (NewMainActivity.instance != null) {
                        NewMainActivity.instance.finish();
                    }
                    Toast.makeText(InZalraVelActivity.app,
                            InZalraVelActivity.this.getString(R.string.in_bridge_call_click_keypad_btn), Toast.LENGTH_LONG)
                            .show();
                    InZalraVelActivity.this.finish();
                    InZalraVelActivity.this.overridePendingTransition(0, 0);
                } else {
                    TextView nameText = (TextView) InZalraVelActivity.this.findViewById(R.id.txt_in_bridge_call_name);
                    TextView numberText = (TextView) InZalraVelActivity.this.findViewById(R.id.txt_in_bridge_call_number);
                    EditText keypadInput = (EditText) InZalraVelActivity.this.findViewById(R.id.et_in_bridge_call_keyboard);
                    RelativeLayout key1 = (RelativeLayout) InZalraVelActivity.this.findViewById(R.id.layout_keypad_1);
                    RelativeLayout key2 = (RelativeLayout) InZalraVelActivity.this.findViewById(R.id.layout_keypad_2);
                    RelativeLayout key3 = (RelativeLayout) InZalraVelActivity.this.findViewById(R.id.layout_keypad_3);
                    RelativeLayout key4 = (RelativeLayout) InZalraVelActivity.this.findViewById(R.id.layout_keypad_4);
                    RelativeLayout key5 = (RelativeLayout) InZalraVelActivity.this.findViewById(R.id.layout_keypad_5);
                    RelativeLayout key6 = (RelativeLayout) InZalraVelActivity.this.findViewById(R.id.layout_keypad_6);
                    RelativeLayout key7 = (RelativeLayout) InZalraVelActivity.this.findViewById(R.id.layout_keypad_7);
                    RelativeLayout key8 = (RelativeLayout) InZalraVelActivity.this.findViewById(R.id.layout_keypad_8);
                    RelativeLayout key9 = (RelativeLayout) InZalraVelActivity.this.findViewById(R.id.layout_keypad_9);
                    RelativeLayout key0 = (RelativeLayout) InZalraVelActivity.this.findViewById(R.id.layout_keypad_0);
                    RelativeLayout keyStar = (RelativeLayout) InZalraVelActivity.this.findViewById(R.id.layout_keypad_star);
                    RelativeLayout keySharp = (RelativeLayout) InZalraVelActivity.this.findViewById(R.id.layout_keypad_sharp);

                    // The cursor is hidden; digits reach this field only through the inserts made
                    // in onTouch.
                    keypadInput.setCursorVisible(false);
                    if (!InZalraVelActivity.this.isKeypadVisible) {
                        InZalraVelActivity.this.keypadButton.setBackgroundPressed(false);
                        InZalraVelActivity.this.setKeypadVisible(false);
                        keypadInput.setVisibility(View.GONE);
                        keypadInput.setEnabled(false);
                    } else {
                        InZalraVelActivity.this.keypadButton.setBackgroundPressed(true);
                        InZalraVelActivity.this.setKeypadVisible(true);
                        keypadInput.setVisibility(View.VISIBLE);
                        keypadInput.setEnabled(true);
                        // The twelve keys get the touch listener each time the keypad is shown.
                        // The static instance is passed, which onResume has set to this screen.
                        key1.setOnTouchListener(InZalraVelActivity.instance);
                        key2.setOnTouchListener(InZalraVelActivity.instance);
                        key3.setOnTouchListener(InZalraVelActivity.instance);
                        key4.setOnTouchListener(InZalraVelActivity.instance);
                        key5.setOnTouchListener(InZalraVelActivity.instance);
                        key6.setOnTouchListener(InZalraVelActivity.instance);
                        key7.setOnTouchListener(InZalraVelActivity.instance);
                        key8.setOnTouchListener(InZalraVelActivity.instance);
                        key9.setOnTouchListener(InZalraVelActivity.instance);
                        key0.setOnTouchListener(InZalraVelActivity.instance);
                        keyStar.setOnTouchListener(InZalraVelActivity.instance);
                        keySharp.setOnTouchListener(InZalraVelActivity.instance);
                    }
                }
            }
        };
        this.speakerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InZalraVelActivity.this.toggleSpeaker();
            }
        };
    }


    /**
     * These getters expose what statsUpdater accumulates, so a caller can divide a sum by
     * getStatsSampleCount for an average bandwidth; with no samples the count is 0.
     */
    public int getTotalDownloadBandwidth() {
        return this.downloadBandwidthSum;
    }

    public int getTotalUploadBandwidth() {
        return this.uploadBandwidthSum;
    }

    public int getStatsSampleCount() {
        return this.statsSampleCount;
    }

    /**
     * Returns null once finish or onDestroy has run, so callers must check before use.
     */
    public static InZalraVelActivity getInstance() {
        return instance;
    }

    public static boolean isActive() {
        return instance != null;
    }

    /**
     * Lets other classes read the static pre-call state, for example to see whether a call is
     * under way (5).
     */
    public static int getPreCallState() {
        return preCallState;
    }

    /**
     * Shows the failure message in a custom layout. The dialog is not dismissed by touching
     * outside it, but the back key cancels it. Both the confirm button and cancelling broadcast
     * END and finish this screen; confirm also logs the current address label, the time, the
     * stored duration and the call mode.
     */
    private void showConfirmDialog(String message, String number) {
        View view = LayoutInflater.from(instance).inflate(R.layout.dialog_once_free_to_pstn, null);
        ((TextView) view.findViewById(R.id.message)).setText(message);
        // No dialog is shown when instance has already been cleared, which happens once finish has
        // started.
        if (instance != null) {
            final AlertDialog dialog = new AlertDialog.Builder(instance).setView(view).show();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);
            view.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View confirmView) {
                    Log.d(InZalraVelActivity.TAG, "Dialog dismiss, \ub85c\uadf8 \ub0a8\uae40");
                    if (InZalraVelActivity.app.getCurrentAddress() != null) {
                        Log.d(InZalraVelActivity.TAG, "call log : " + InZalraVelActivity.app.getCurrentAddress().getLabel()
                                + ", " + System.currentTimeMillis() + ", " + InZalraVelActivity.app.getLongValue("duration")
                                + ", " + InZalraVelActivity.app.getCallMode());
                    }

                    // The dialog is dismissed before finish so it is not still attached when the
                    // activity window goes away.
                    dialog.dismiss();
                    CallUtils.broadcastPhoneState("END");
                    InZalraVelActivity.this.finish();
                }
            });
            // Back-key cancellation takes the same exit as confirm: END broadcast, dismissal and
            // finish.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    Log.d(InZalraVelActivity.TAG, "Dialog dismiss, \ub85c\uadf8 \ub0a8\uae40");
                    CallUtils.broadcastPhoneState("END");
                    Log.d(InZalraVelActivity.TAG, "Dialog dismiss");
                    dialog.dismiss();
                    InZalraVelActivity.this.finish();
                }
            });
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requests the app's tracker here; the page start and stop are reported in onStart and
        // onStop.
        app.getTracker(BridgeApplication.TrackerId.APP_TRACKER);
        // Set before any branch below can finish the screen, so callHandler messages and listeners
        // created during onCreate find this activity.
        instance = this;
        Log.d(TAG, "onCreate");
        // Records whether Wi-Fi is connected at the moment the screen opens.
        this.bridgeEnabled = TelephonyAudioHelper.isWifiConnected();

        // Raises the call volume; onDestroy calls restorePreviousVolume to undo it.
        CallAudioManager.getInstance().raiseCallVolume();
        SmartCallLogger.setServiceRunning(instance, true);
        // Per-screen flags start fresh. zeroBandwidthSince must be a boxed 0 and not null, because
        // statsUpdater calls longValue on it.
        zeroBandwidthSince = 0L;
        endPressed = false;
        createdTime = System.currentTimeMillis();
        callEndHandled = false;
        isKeypadVisible = false;
        // Restores the static call details from the keys written in onSaveInstanceState. Those
        // keys are written only for SIP calls, so after recreating a phone-network call the gets
        // return null, 0 or false.
        if (savedInstanceState != null) {
            callNumber = savedInstanceState.getString("number");
            callName = savedInstanceState.getString("name");
            callImage = savedInstanceState.getString("image");
            contactNumber = savedInstanceState.getString("contact");
            standardNumber = savedInstanceState.getString("standard_number");
            timeBase = savedInstanceState.getLong("timeBase");
            isConnecting = savedInstanceState.getBoolean("is_connecting");
        }

        // Notification actions arrive as launch extras and are passed on as broadcasts to
        // NotificationReceiver. Only the first true flag, checked in the order end_call, speaker,
        // mute, is acted on. Screen setup then continues as usual.
        if (getIntent().hasExtra("end_call") || getIntent().hasExtra("speaker") || getIntent().hasExtra("mute")) {
            Intent receiverIntent = new Intent(this, NotificationReceiver.class);
            Intent closeDialogsIntent = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
            // Ending the call carries id 2 to the receiver.
            if (getIntent().getBooleanExtra("end_call", false)) {
                receiverIntent.setAction("co.zalravel.END_CALL").putExtra("id", 2);
                this.sendBroadcast(receiverIntent);
            } else if (getIntent().getBooleanExtra("speaker", false)) {
                // Speaker and mute also broadcast CLOSE_SYSTEM_DIALOGS so the notification shade
                // closes after the tap.
                receiverIntent.setAction("co.zalravel.SPEAKER");
                this.sendBroadcast(receiverIntent);
                this.sendBroadcast(closeDialogsIntent);
            } else if (getIntent().getBooleanExtra("mute", false)) {
                receiverIntent.setAction("co.zalravel.MUTE");
                this.sendBroadcast(receiverIntent);
                this.sendBroadcast(closeDialogsIntent);
            }
        }

        // An outside call needs the preBridgeState extra and the use_regular_to_free_call
        // preference, which defaults to true when unset.
        boolean isRegularCall = getIntent().getBooleanExtra("preBridgeState", false);
        boolean isOutsideCall;
        if (isRegularCall && SpUtils.getBooleanOrDefault("use_regular_to_free_call", true))
            isOutsideCall = true;
        else
            isOutsideCall = false;
        Log.d(TAG, "isOutsideCall && CallUtils.mIsRegularToFreeCall: " + isOutsideCall);
        // Outside call: the state is set straight to 2 without an event, the outgoing ringtone
        // starts and the floating view service is stopped. Message 6 then moves 2 to 5, and
        // handleCallMessage case 5 (with what 6, not 12) removes any pending timeout and cancels
        // retries.
        if (isOutsideCall) {
            preCallState = 2;
            CallUtils.startOutgoingRingtone();
            getApplicationContext().stopService(new Intent(getApplicationContext(), FloatingViewNew.class));
            // Because the state is already 5 after this message, later steps treat the call as
            // running: the connecting animation and the wait timer are skipped.
            callHandler.sendEmptyMessage(6);
        }

        // Cleared here so a value left from an earlier call does not carry over; it is set again
        // below only when the incoming extra is present.
        isIncoming = false;
        Log.d(TAG, "base incoming : " + isIncoming);
        Log.d(TAG, "status : " + String.valueOf(getPreCallState()));
        Intent launchIntent = getIntent();
        // When this flag bit is set on the launch intent and no call is in progress (state 0), the
        // screen opens the main screen and closes itself; the log names this case a launch from
        // history.
        if ((launchIntent.getFlags() & 1048576) != 0 && getPreCallState() == 0) {
            Log.d(TAG, "Launch from history, finish.");
            this.startActivity(new Intent(this, NewMainActivity.class).setFlags(537001984));
            this.finish();
            this.overridePendingTransition(0, 0);
        } else {
            // One playback stream is enough, since only midoreSoundId is played, once, in
            // handleCallMessage case 9.
            this.soundPool = new SoundPool(1, 0, 0);
            this.midoreSoundId = this.soundPool.load(this, R.raw.midore, 1);
            // A moveto extra with no call in progress redirects: to the incoming call screen when
            // it is showing, otherwise to the main screen with the requested fragment. This screen
            // then closes.
            if (launchIntent.getStringExtra("moveto") != null && getPreCallState() == 0) {
                String moveTo = launchIntent.getStringExtra("moveto");
                String fragment = launchIntent.getStringExtra("fragment");
                Log.d(TAG, "with moveto : " + moveTo);
                if (IncomingZalraVelActivity.isShowing()) {
                    this.startActivity(new Intent(this, IncomingZalraVelActivity.class).setFlags(537001984));
                } else {
                    this.startActivity(new Intent(this, NewMainActivity.class).setFlags(537001984).putExtra("fragment", fragment));
                }

                this.finish();
                this.overridePendingTransition(0, 0);
            } else if (getIntent().getSerializableExtra("address") == null && getPreCallState() != 5) {
                Log.d(TAG, "has no address, finish.");
                this.finish();
                this.overridePendingTransition(0, 0);
            } else {
                this.setContentView(R.layout.activity_in_bridge_call);
                this.setActionBarSubtitle((CharSequence) this.getString(R.string.free_call), ActionBar.CENTER_TITLE);
                this.setActionBarBackground(R.color.bridge_bar_free);
                this.setBackButtonEnabled(false);

                // Reads the saved theme image at a reduced size that roughly fits the display.
                LinearLayout callBackground = (LinearLayout) this.findViewById(R.id.layout_call_bg);
                String themePath = getFilesDir().getAbsolutePath() + "/theme.png";
                Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
                int mWidth = display.getWidth();
                int mHeight = display.getHeight();

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                // With inJustDecodeBounds set, the first decode only fills outWidth and outHeight;
                // no pixels are loaded.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(themePath, options);
                // Each ratio is an integer quotient converted to float. A 2160x3840 image on a
                // 1080x1920 display gives 2 and 2, while an image smaller than the display gives
                // 0.
                float mWidthHeightRatio = options.outWidth / mWidth;
                float mHeightWidthRatio = options.outHeight / mHeight;
                // The larger of the two ratios is kept, so the side that exceeds the display more
                // decides the reduction.
                if (!(mWidthHeightRatio > mHeightWidthRatio)) {
                    mWidthHeightRatio = mHeightWidthRatio;
                }

                // The kept ratio picks inSampleSize from 8, 6, 4, 2 or 1; for example, a ratio of
                // 5 falls to 4. A ratio below 1 matches no branch and leaves the option at its
                // default.
                if (mWidthHeightRatio >= 8.0f) {
                    options.inSampleSize = 8;
                } else if (mWidthHeightRatio >= 6.0f) {
                    options.inSampleSize = 6;
                } else if (mWidthHeightRatio >= 4.0f) {
                    options.inSampleSize = 4;
                } else if (mWidthHeightRatio >= 2.0f) {
                    options.inSampleSize = 2;
                } else if (mWidthHeightRatio >= 1.0f) {
                    options.inSampleSize = 1;
                }

                // Clearing the flag makes the following decodes load pixels at the chosen sample
                // size.
                options.inJustDecodeBounds = false;
                BitmapFactory.decodeFile(themePath, options);
                Bitmap themeBitmap = BitmapFactory.decodeFile(themePath, options);

                BitmapDrawable themeDrawable = new BitmapDrawable(themeBitmap);
                Log.i("nullchecking", "isNull? layout_call_bg ? " + (callBackground == null) + " Drawable ? " + (themeDrawable == null));


                // The background follows the stored theme id, which defaults to "default". An id
                // not listed here leaves the layout's own background in place.
                String themeId = SpUtils.getStringOrDefault("call_screen_theme_id", "default");
                if (themeId.equals("default")) {
                    callBackground.setBackgroundResource(R.drawable.call_bg);
                } else if (themeId.equals("dawn_sea")) {
                    callBackground.setBackgroundResource(R.drawable.theme2);
                } else if (themeId.equals("flower")) {
                    callBackground.setBackgroundResource(R.drawable.theme3);
                } else if (themeId.equals("moring_sunset")) {
                    callBackground.setBackgroundResource(R.drawable.theme4);
                }

                // The network quality row stays invisible until the call connects or an already
                // running call is resumed.
                this.networkStatusLabel = (TextView) this.findViewById(R.id.network_status);
                this.networkStatusLabel.setVisibility(View.INVISIBLE);
                this.networkStatusValue = (TextView) this.findViewById(R.id.network_status_value);
                this.networkStatusValue.setVisibility(View.INVISIBLE);
                final TextView statsView = (TextView) this.findViewById(R.id.txt_in_bridge_call_stats);
                // The raw bandwidth text is visible only in debug builds; statsUpdater writes to
                // it only in that case.
                if (!app.isDebugBuild()) {
                    statsView.setVisibility(View.INVISIBLE);
                }

                // Runs on mainHandler every 1000 ms, from one second after onCreate until
                // onDestroy removes it. When no current call exists, callStats keeps its last
                // value, so the branch below can run on old figures.
                this.statsUpdater = new Runnable() {
                    @Override
                    public void run() {
                        LinphoneCall currentCall = LinphoneManager.getLc().getCurrentCall();
                        if (currentCall != null) {
                            callStats = currentCall.getAudioStats();
                        }

                        if (callStats != null) {
                            Log.d("checkehcek", "" + InZalraVelActivity.this.statsSampleCount);

                            // Each non-null sample adds to the counters behind
                            // getTotalDownloadBandwidth, getTotalUploadBandwidth and
                            // getStatsSampleCount.
                            ++InZalraVelActivity.this.statsSampleCount;
                            InZalraVelActivity.this.downloadBandwidthSum += (int) callStats.getDownloadBandwidth();
                            InZalraVelActivity.this.uploadBandwidthSum += (int) callStats.getUploadBandwidth();
                            if (InZalraVelActivity.app.isDebugBuild()) {
                                statsView.setText("" + SpUtils.getString2("sip_domain"));
                                statsView.append(" down " + String.valueOf((int) callStats.getDownloadBandwidth()) + " / up " + String.valueOf((int) callStats.getUploadBandwidth()));
                            }

                            // The first sample stops the network loading animation; its thread
                            // exits at its next check, at most 700 ms later.
                            InZalraVelActivity.this.networkLoading = false;
                            // Quality bands on the download figure: below 15 is weak, from 15 up
                            // to but not including 28 is medium, and 28 or more is strong. A
                            // reading of 20 shows the medium text and colour.
                            if (callStats.getDownloadBandwidth() < 15) {
                                networkStatusValue.setText(getApplicationContext().getResources().getString(R.string.in_bridge_call_network_weak));
                                networkStatusValue.setTextColor(getApplicationContext().getResources().getColor(R.color.network_weak));
                            } else if (callStats.getDownloadBandwidth() >= 15 && callStats.getDownloadBandwidth() < 28) {
                                networkStatusValue.setText(getApplicationContext().getResources().getString(R.string.in_bridge_call_network_medium));
                                networkStatusValue.setTextColor(getApplicationContext().getResources().getColor(R.color.network_medium));
                            } else if (callStats.getDownloadBandwidth() >= 28) {
                                networkStatusValue.setText(getApplicationContext().getResources().getString(R.string.in_bridge_call_network_strong));
                                networkStatusValue.setTextColor(getApplicationContext().getResources().getColor(R.color.network_strong));
                            }

                            // A run of zero readings is timed from the first one, and any non-zero
                            // reading resets it. If zeros start at t=100000 ms, the call is ended
                            // by the first sample after t=130000, because the test is strictly
                            // greater than 30000.
                            if (callStats.getDownloadBandwidth() == 0) {
                                if (InZalraVelActivity.this.zeroBandwidthSince.longValue() == 0L) {
                                    InZalraVelActivity.this.zeroBandwidthSince = System.currentTimeMillis();
                                }

                                // no audio received for more than 30 seconds
                                if (System.currentTimeMillis() - InZalraVelActivity.this.zeroBandwidthSince.longValue() > 30000L) {
                                    // Duration is measured from the chronometer base to now. For a
                                    // base of 500000 and a current value of 531000, 31000 ms is
                                    // passed as the call duration.
                                    long callDuration = SystemClock.elapsedRealtime() - callTimer.getBase();
                                    CallUtils.endCurrentCall(false, callDuration);
                                    startActivity(new Intent(InZalraVelActivity.this, NewMainActivity.class).setFlags(537001984));
                                    // Resetting both values means the next tick starts a fresh run
                                    // only if the stats read again show zero.
                                    InZalraVelActivity.this.zeroBandwidthSince = 0L;
                                    callStats = null;
                                }
                            } else {
                                InZalraVelActivity.this.zeroBandwidthSince = 0L;
                            }
                        }
                        // Reposts itself, so the loop continues until onDestroy calls
                        // removeCallbacks with statsUpdater.
                        InZalraVelActivity.this.mainHandler.postDelayed(this, 1000L);
                    }
                };
                this.mainHandler.postDelayed(this.statsUpdater, 1000L);
                this.nameView = (TextView) this.findViewById(R.id.txt_in_bridge_call_name);

                this.profileImage = (BridgeNetworkImageView) this.findViewById(R.id.img_in_bridge_call_photo);
                ApiClient.setDefaultImage((BridgeNetworkImageView) this.findViewById(R.id.profile_background), R.drawable.frm_profile);
                this.hideLayout = (RelativeLayout) this.findViewById(R.id.layout_call_screen_hide);
                this.endCallLayout = (RelativeLayout) this.findViewById(R.id.end_call_layout);
                // The end button and the Bluetooth button go through onClick; the hide, mute,
                // keypad and speaker buttons get their own listeners below.
                this.endCallLayout.setOnClickListener(this);
                this.findViewById(R.id.btn_call_screen_bluetooth).setOnClickListener(this);
                this.videoView = (TextView) this.findViewById(R.id.video);
                this.speakerView = (TextView) this.findViewById(R.id.speaker);
                hideButton = (ChildInCallButton) this.findViewById(R.id.hide_btn);
                hideButton.setBackgroundResources
                        (R.drawable.frm_rnd_cllsn_s
                                ,R.drawable.frm_rnd_frcll_p);
                hideButton.setIconResource(R.drawable.ic_dwn_cllsn_n);
                hideButton.setOnClickListener(hideClickListener);
                hideButton.setTitle(getString(R.string.in_bridge_call_hide));

                muteButton = (ChildInCallButton) this.findViewById(R.id.mute_btn);
                muteButton.setBackgroundResources(
                        R.drawable.frm_rnd_cllsn_s
                        , R.drawable.frm_rnd_frcll_p
                );
                muteButton.setIconResource(R.drawable.ic_sndon_cllsn_n);

                muteButton.setOnClickListener(muteClickListener);
                muteButton.setTitle(getString(R.string.in_bridge_call_mute));

                keypadButton = (ChildInCallButton) this.findViewById(R.id.keypad_btn);
                keypadButton.setBackgroundResources(
                        R.drawable.frm_rnd_cllsn_s
                        , R.drawable.frm_rnd_frcll_p
                );

                keypadButton.setIconResource(R.drawable.ic_keypad_cllsn_n);

                keypadButton.setOnClickListener(keypadClickListener);
                keypadButton.setTitle(getString(R.string.in_bridge_call_keypad));

                speakerButton = (ChildInCallButton) this.findViewById(R.id.speaker_btn);
                speakerButton.setBackgroundResources(
                        R.drawable.frm_rnd_cllsn_s
                        , R.drawable.frm_rnd_frcll_p
                );
                speakerButton.setIconResource(R.drawable.ic_vlmon_cllsn_n);
                speakerButton.setOnClickListener(speakerClickListener);
                speakerButton.setTitle(getString(R.string.in_bridge_call_speaker));

                keypadLayout = (LinearLayout) this.findViewById(R.id.layout_keypad);
                contentsLayout = (RelativeLayout) this.findViewById(R.id.contents_layout);
                profileLayout = (RelativeLayout) this.findViewById(R.id.profile_layout);
                // Defaults to false, so a launch without this extra is treated as a SIP call.
                isPstnCall = getIntent().getBooleanExtra("pstn_call", false);
                this.address = ((CallRecord) this.getIntent().getSerializableExtra("address"));
                if (this.address == null) {
                    org.linphone.mediastream.Log.d(TAG, "getPreCallState() : " + getPreCallState());
                } else {
                    // The phone-network path dials the raw number and labels a missing name with
                    // the no_name text; the SIP path uses the normalized number and shows the raw
                    // number as the fallback name.
                    callNumber = isPstnCall ? this.address.number : this.address.normalizedNumber;
                    callName = isPstnCall ? this.address.formatName(this.getString(R.string.no_name)) : this.address.formatName(this.address.number);
                    // callImage is taken from the record's ringtone field. A non-empty value is
                    // loaded as a circle image below; an empty one makes the screen load the
                    // picture by contactNumber instead.
                    callImage = this.address.ringtone;
                }

                // incoming records whether the extra exists at all. Later the timers use it to
                // choose between starting now and resuming from timeBase.
                boolean incoming = this.getIntent().hasExtra("incoming");
                if (incoming) {
                    isIncoming = this.getIntent().getBooleanExtra("incoming", false);
                }
                Log.d(TAG, "incoming after changed : " + isIncoming);

                if (this.address != null) {
                    contactNumber = this.address.number;
                }
                Log.d(TAG, contactNumber + " -> " + PhoneNumberTools.formatDisplayNumber(contactNumber));
                this.nameView.setText(callName);
                // Outgoing SIP call setup: one refresh request now and retries at 7 and 14 s, a
                // 20-second deferral window, event 0 (state 0 to 1) unless this is an outside call
                // already in state 5, and a delayed event 7 as the overall timeout.
                if (!isIncoming && !isPstnCall) {
                    if (this.address != null) {
                        this.standardNumber = this.address.normalizedNumber;
                    }

                    isRegularCall = getIntent().getBooleanExtra("preBridgeState", false);
                    Log.d(TAG, "isOutsideCall: " + isRegularCall);

                    // The request runs on its own thread and checks the state only after its
                    // delay, so it sees state 1 once event 0 below has been handled.
                    this.refreshRequest(this.standardNumber);
                    this.scheduleFirstRefresh();
                    this.scheduleSecondRefresh();
                    this.scheduleTimeout();
                    // Outside calls skip event 0 because the shortcut above has already moved the
                    // machine to 5.
                    if (!isRegularCall || !SpUtils.getBooleanOrDefault("use_regular_to_free_call", true))
                        callHandler.sendEmptyMessage(0);
                    if ("KR".equals(TelephonyAudioHelper.getSimCountryIso())) {
                        if (app.getBooleanValue("call_from_app")) {
                        }
                        if (!isRegularCall || !SpUtils.getBooleanOrDefault("use_regular_to_free_call", true))
                            callHandler.sendEmptyMessageDelayed(7, 20000L);
                    } else {
                        long timeout = 20000L;
                        // Outside Korean SIM cards the timeout can be overridden by text stored
                        // under inbridgecall_timeout in STRINGS, parsed with Long.valueOf;
                        // otherwise it stays 20000 ms.
                        if (SpUtils.containsIn("STRINGS", "inbridgecall_timeout")) {
                            timeout = Long.valueOf(SpUtils.getStringFrom("STRINGS", "inbridgecall_timeout"));
                        }
                        if (!isRegularCall || !SpUtils.getBooleanOrDefault("use_regular_to_free_call", true))
                            callHandler.sendEmptyMessageDelayed(7, timeout);
                    }
                }
                // Once the Linphone service restart completes, Bluetooth SCO is marked as enabled
                // by the user; onDestroy sets it back to false.
                LinphoneServiceRestarter.restartService(this, new Runnable() {
                    @Override
                    public void run() {
                        TelephonyAudioHelper.setBluetoothScoEnabledByUser(true);
                    }
                });

                // An incoming call checks Bluetooth right away; outgoing calls check it in
                // onCallStateChanged as the call progresses.
                if (isIncoming) {
                    this.checkBluetoothSco();
                }

                if (isPstnCall && TelephonyAudioHelper.isBluetoothHeadsetAvailable2()) {
                }

                callTimer = (Chronometer) this.findViewById(R.id.txt_call_timeCounter);
                keypadCallTimer = (Chronometer) this.findViewById(R.id.txt_call_timeCounter_keypad);

                // Outgoing SIP calls show the connecting animation until Linphone reports
                // Connected. All other calls show the elapsed time at once.
                if (!isIncoming && !isPstnCall) {
                    isConnecting = true;
                } else {
                    // With the incoming extra present, counting starts now and timeBase is saved.
                    // Without it, as when the screen is reopened for a call already in progress,
                    // both chronometers resume from the saved timeBase.
                    if (incoming) {
                        callTimer.setBase(SystemClock.elapsedRealtime());
                        callTimer.start();
                        keypadCallTimer.setBase(SystemClock.elapsedRealtime());
                        keypadCallTimer.start();
                        isConnecting = false;
                        timeBase = SystemClock.elapsedRealtime();
                    } else {
                        callTimer.setBase(timeBase);
                        callTimer.start();
                        keypadCallTimer.setBase(timeBase);
                        keypadCallTimer.start();
                    }
                    // For calls already counting, the network quality row is shown with its
                    // loading animation until statsUpdater delivers a sample.
                    networkStatusLabel.setVisibility(View.VISIBLE);
                    networkStatusValue.setVisibility(View.VISIBLE);
                    this.startNetworkLoading();
                }

                // The picture comes from the address's image when one is set; otherwise it is
                // looked up by contactNumber.
                if (StringUtils.isEmptyOrNull(callImage)) {
                    ApiClient.loadUserImage(contactNumber, profileImage, 2);
                } else {
                    ApiClient.loadCircleImage(callImage, profileImage, 2);
                }

                // Phone-network call: the call mode is set to 0, and a ProximityWakeLock listener
                // is registered whose first runnable disables the end, speaker, keypad and mute
                // controls and whose second enables them. onResume registers its own listener only
                // for SIP calls, and onPause unregisters whichever is held.
                if (isPstnCall) {
                    app.setCallMode(0);
                    sensorManager = (SensorManager) this.getSystemService("sensor");
                    proximityListener = new ProximityWakeLock(this, new Runnable() {
                        @Override
                        public void run() {
                            InZalraVelActivity.this.endCallLayout.setClickable(false);
                            InZalraVelActivity.this.speakerButton.setClickable(false);
                            InZalraVelActivity.this.keypadButton.setClickable(false);
                            InZalraVelActivity.this.muteButton.setClickable(false);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            InZalraVelActivity.this.endCallLayout.setClickable(true);
                            InZalraVelActivity.this.speakerButton.setClickable(true);
                            InZalraVelActivity.this.keypadButton.setClickable(true);
                            InZalraVelActivity.this.muteButton.setClickable(true);
                        }
                    });
                    sensorManager.registerListener(proximityListener, sensorManager.getDefaultSensor(8), 8);
                } else {
                    // SIP calls: an outgoing call broadcasts ONGOING. An incoming call with a live
                    // Linphone call broadcasts ONGOING and sends event 9 (state 0 to 5). An
                    // incoming call with no Linphone call has already ended, so the screen shows
                    // the end text and closes.
                    if (!isIncoming) {
                        Log.d(TAG, "broadcast ONGOING action");
                        CallUtils.broadcastPhoneState("ONGOING");
                    } else if (LinphoneManager.getLc().getCallsNb() > 0) {
                        CallUtils.broadcastPhoneState("ONGOING");
                        callHandler.sendEmptyMessage(9);
                    } else {
                        LinphoneService.instance().refreshIncallIcon(LinphoneManager.getLc().getCurrentCall());
                        callTimer.stop();
                        callTimer.setText(this.getString(R.string.in_bridge_call_end_call));
                        keypadCallTimer.stop();
                        keypadCallTimer.setText(this.getString(R.string.in_bridge_call_end_call));
                        org.linphone.mediastream.Log.d(TAG,
                                "incoming\uc774\uba74\uc11c \uc9c4\ud589\uc911\uc778 \uc804\ud654\uac00 \uc5c6\ub294 \uacbd\uc6b0. Activity \uad50\uccb4\uc911 \ud1b5\ud654\uac00 \ub05d\ub09c \uacbd\uc6b0\uc774\ub2e4.");
                        this.finish();
                        this.overridePendingTransition(0, 0);
                    }

                    // Removing before adding leaves this activity registered once with
                    // LinphoneManager for call-state and encryption callbacks; onDestroy removes
                    // it again unless the state is 5.
                    LinphoneManager.removeListener(this);
                    LinphoneManager.addListener(this);
                    // VideoEnabled comes from the launch extras and is false when there are none.
                    // Later StreamsRunning callbacks update it from the call's current parameters.
                    this.videoEnabled = this.getIntent().getExtras() != null && this.getIntent().getExtras().getBoolean("VideoEnabled");
                    this.transfersAllowed = this.getApplicationContext().getResources().getBoolean(R.bool.allow_transfers);
                    this.showCallsAboveVideo = this.getApplicationContext().getResources().getBoolean(R.bool.show_current_calls_above_video);
                    this.speakerOn = LinphoneManager.getLcIfManagerNotDestroyedOrNull().isSpeakerEnabled();

                    // Animations are off if the resource flag disables them or the Linphone
                    // preferences do; showControls and the hide runnable then switch visibility
                    // without fading.
                    this.animationsDisabled = this.getApplicationContext().getResources().getBoolean(R.bool.disable_animations) || !LinphonePreferences.instance().areAnimationsEnabled();
                    this.cameraCount = AndroidCameraConfiguration.retrieveCameras().length;
                }

                // A running call (state 5) that is not an outside call resumes both chronometers
                // from timeBase and shows the network row; any other case starts the connecting
                // animation.
                if (preCallState == 5 && (!isRegularCall || !SpUtils.getBooleanOrDefault("use_regular_to_free_call", true))) {
                    callTimer.setBase(timeBase);
                    callTimer.start();

                    keypadCallTimer.setBase(timeBase);
                    keypadCallTimer.start();
                    this.networkStatusLabel.setVisibility(View.VISIBLE);
                    this.networkStatusValue.setVisibility(View.VISIBLE);

                    this.startNetworkLoading();

                } else {
                    // animates the "connecting" text while the call is being set up
                    new Thread() {
                        @Override
                        public void run() {
                            // Loops on the static isConnecting, checked every 700 ms, so the
                            // thread ends within about 700 ms after any path clears it.
                            while (InZalraVelActivity.isConnecting) {
                                final String connectingStr = InZalraVelActivity.this.getString(R.string.in_bridge_call_connecting);
                                InZalraVelActivity.this.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (InZalraVelActivity.callTimer != null) {
                                            // Drops 2 - tick % 3 trailing characters and pads with
                                            // as many spaces, so the width stays the same. For a
                                            // 10-character text, tick 0 shows 8 characters plus
                                            // two spaces, tick 1 shows 9 plus one space, and tick
                                            // 2 shows all 10.
                                            InZalraVelActivity.callTimer.setText(connectingStr.substring(0, connectingStr.length() - (2 - InZalraVelActivity.this.animationTick % 3)) + "   ".substring(0, 2 - InZalraVelActivity.this.animationTick % 3));
                                        }

                                        if (InZalraVelActivity.keypadCallTimer != null) {
                                            InZalraVelActivity.keypadCallTimer.setText(connectingStr.substring(0, connectingStr.length() - (2 - InZalraVelActivity.this.animationTick % 3)) + "   ".substring(0, 2 - InZalraVelActivity.this.animationTick % 3));
                                        }
                                    }
                                });
                                // The counter is advanced on this worker thread but read in the
                                // posted runnable on the main thread, so a frame can use a value
                                // that has already moved on.
                                InZalraVelActivity.this.animationTick = InZalraVelActivity.this.animationTick + 1;

                                try {
                                    Thread.sleep(700L);
                                } catch (InterruptedException e) {
                                    Log.d("number", e.toString());
                                }
                            }
                        }
                    }.start();
                }

                Log.d(TAG, "incoming : " + isIncoming + ", pstn_call : " + isPstnCall + ", pre_call_state : " + preCallState);

                // Outgoing SIP calls that are not already running poll every 200 ms, starting
                // after 200 ms, for the Linphone service's connected flag. After 2500 ms they go
                // ahead anyway.
                if (!isIncoming && !isPstnCall && preCallState != 5) {
                    this.waitTimeoutTask = new TimerTask() {
                        @Override
                        public void run() {
                            // waitElapsed reaches 2400 on the 12th run and 2600 on the 13th, so
                            // without the connected flag the timeout branch is taken at about 2.6
                            // s.
                            InZalraVelActivity.this.waitElapsed = InZalraVelActivity.this.waitElapsed + 200;
                            Log.d(TAG, "wait_timeout ? " + InZalraVelActivity.this.waitElapsed);
                            // A failure already shown (state 9) stops the polling without starting
                            // the ringtone.
                            if (preCallState == 9) {
                                InZalraVelActivity.this.waitTimer.cancel();
                            } else {
                                LinphoneService.instance();
                                // Clearing flag_connected after use means the next call waits for
                                // a fresh connection signal. The ringtone starts only if the
                                // machine is still in a setup or running state (1, 2, 5 or 6).
                                if (LinphoneService.flag_connected || InZalraVelActivity.this.waitElapsed >= 2500) {
                                    LinphoneService.instance();
                                    Log.d(TAG, "\uc5f0\uacb0 ? " + LinphoneService.flag_connected);

                                    Log.d(TAG, "timeout ? " + InZalraVelActivity.this.waitElapsed);
                                    try {
                                        Thread.sleep(200L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    LinphoneService.instance();
                                    LinphoneService.setFlag_connected(false);
                                    Log.d(TAG, "pre_call_state ? " + preCallState);
                                    if (preCallState == 1 || preCallState == 2 || preCallState == 6 || preCallState == 5) {
                                        CallUtils.startOutgoingRingtone();
                                    }

                                    // Cancelling the timer from inside its task makes this branch
                                    // run once.
                                    InZalraVelActivity.this.waitTimer.cancel();
                                }
                            }
                        }
                    };
                    this.waitTimer = new Timer();
                    // The polling runs on the Timer's own thread, not the main thread; the 200 ms
                    // sleep inside the task delays only that thread.
                    this.waitTimer.schedule(this.waitTimeoutTask, 200L, 200L);
                }

                this.pstnSoundPlayer = MediaPlayer.create(app, Uri.parse("android.resource://" + getPackageName() + "/2131165204"));

                this.keyboardInput = (EditText) this.findViewById(R.id.et_in_bridge_call_keyboard);
                // The static map is filled again on each onCreate with the same pairs, and put
                // replaces the old entries. The values are ToneGenerator DTMF tone ids: digits map
                // to their own value, star to 10 and pound to 11.
                toneMap.put(Character.valueOf('1'), Integer.valueOf(1));
                toneMap.put(Character.valueOf('2'), Integer.valueOf(2));
                toneMap.put(Character.valueOf('3'), Integer.valueOf(3));
                toneMap.put(Character.valueOf('4'), Integer.valueOf(4));
                toneMap.put(Character.valueOf('5'), Integer.valueOf(5));
                toneMap.put(Character.valueOf('6'), Integer.valueOf(6));
                toneMap.put(Character.valueOf('7'), Integer.valueOf(7));
                toneMap.put(Character.valueOf('8'), Integer.valueOf(8));
                toneMap.put(Character.valueOf('9'), Integer.valueOf(9));
                toneMap.put(Character.valueOf('0'), Integer.valueOf(0));
                toneMap.put(Character.valueOf('#'), Integer.valueOf(11));
                toneMap.put(Character.valueOf('*'), Integer.valueOf(10));

                // If the speakerphone is already on, speakerOn is set to true and then toggled. On
                // the phone-network path toggleSpeaker switches AudioManager's speakerphone off;
                // on the SIP path it flips speakerOn to false and routes audio to the receiver.
                // Either way the call starts on the earpiece.
                AudioManager audioManager = (AudioManager) app.getSystemService("audio");
                if (audioManager.isSpeakerphoneOn()) {
                    this.speakerOn = true;
                    this.toggleSpeaker();
                }

                // Looks up campaign details for the contact number; fetchNumberInfo does so only
                // when the stored user country is KR.
                this.fetchNumberInfo(contactNumber);
                // Marks the current call as outgoing; onCallEnded checks this flag before calling
                // markCallEnded.
                CallInfo callInfo = app.getCurrentCallInfo();
                if (callInfo != null) {
                    callInfo.isOutgoing = true;
                    app.setCallInfo(callInfo);
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent paramIntent) {
        super.onNewIntent(paramIntent);
        Log.d(TAG, "onNewIntent");
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        Log.d(TAG, "onStart");
    }


    @Override
    protected void onResume() {
        // Assigned before super.onResume so callbacks fired during resume find this activity.
        instance = this;
        super.onResume();
        Log.d(TAG, "onResume");
        // Clicks are accepted again after the user returns to the screen, even if the end button
        // had been pressed.
        this.endClicked = false;
        // The tone generator lives from onResume to onPause. Volume 80 is on ToneGenerator's 0 to
        // 100 scale. If creation throws, the field stays null and playTone becomes silent.
        synchronized (this.toneLock) {
            if (this.toneGenerator == null) {
                try {
                    this.toneGenerator = new ToneGenerator(8, 80);
                } catch (RuntimeException e) {
                    org.linphone.mediastream.Log.w(TAG, "Exception caught while creating local tone generator: " + e);
                    this.toneGenerator = null;
                }
            }
        }

        // SIP calls build and register a new ProximityWakeLock on each resume; onPause unregisters
        // it and clears the fields, so registrations do not pile up.
        if (!isPstnCall) {
            this.sensorManager = (SensorManager) this.getSystemService("sensor");
            this.proximityListener = new ProximityWakeLock(instance, new Runnable() {
                @Override
                public void run() {
                    InZalraVelActivity.this.endCallLayout.setClickable(false);
                    InZalraVelActivity.this.speakerButton.setClickable(false);
                    InZalraVelActivity.this.keypadButton.setClickable(false);
                    InZalraVelActivity.this.muteButton.setClickable(false);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    InZalraVelActivity.this.endCallLayout.setClickable(true);
                    InZalraVelActivity.this.speakerButton.setClickable(true);
                    InZalraVelActivity.this.keypadButton.setClickable(true);
                    InZalraVelActivity.this.muteButton.setClickable(true);
                }
            });
            this.sensorManager.registerListener(this.proximityListener, this.sensorManager.getDefaultSensor(8), 8);
        }
        // Clears the pressed look the hide button took when it sent the user to the home screen.
        hideButton.setBackgroundPressed(false);
    }

    @Override
    public void onAttachedToWindow() {
        Log.d(TAG, "onAttachedToWindow");
        this.getWindow().addFlags(6815744);
        super.onAttachedToWindow();
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        // The running tone is stopped before the generator is released under the lock below.
        this.stopTone();

        synchronized (this.toneLock) {
            if (this.toneGenerator != null) {
                this.toneGenerator.release();
                this.toneGenerator = null;
            }
        }

        if (!isPstnCall) {
            // For SIP calls the Linphone-managed proximity handling is stopped while the screen is
            // paused.
            LinphoneManager.stopProximitySensorForActivity(this);
        }

        // Setting both fields to null lets onResume, or handleCallMessage cases 7 and 8, build a
        // fresh listener.
        if (this.sensorManager != null) {
            Log.d(TAG, "unregister");
            this.sensorManager.unregisterListener(this.proximityListener);
            this.sensorManager = null;
            this.proximityListener = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        Log.d(TAG, "onStop");
    }

    @Override
    public void finish() {
        // Cleared before super.finish so isActive() is false at once. A later callHandler message
        // sets it again, because handleMessage restores instance when it is null.
        instance = null;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        instance = null;
        // Stops the bandwidth loop and cancels the refresh retries and the deferral window, so
        // none of them runs against a destroyed screen.
        mainHandler.removeCallbacks(this.statsUpdater);
        this.cancelPendingTasks();
        // waitTimer is created only together with waitTimeoutTask, so checking the task also
        // covers the timer.
        if (this.waitTimeoutTask != null) {
            this.waitTimer.cancel();
        }

        if (app.getBridgeState() == CallConstants.CallState.bridgeToPstn) {
            Log.d(TAG, "onDestroy called before state changed to STATE_PSTN_CALL");
        }

        org.linphone.mediastream.Log.d(TAG, Integer.valueOf(getPreCallState()));
        // Unless the call is in state 5, the screen's call resources are released here: Linphone
        // listener, media button receiver, the SCO user flag, the call-in-progress flag and the
        // outgoing ringtone. In state 5 these are kept and an error is logged instead.
        if (getPreCallState() != 5) {
            LinphoneManager.removeListener(this);
            AudioManager audioManager = (AudioManager) this.getSystemService("audio");
            // A new ComponentName for HeadsetButtonReceiver is built to identify the receiver to
            // unregister.
            audioManager.unregisterMediaButtonEventReceiver(new ComponentName(this, HeadsetButtonReceiver.class));
            TelephonyAudioHelper.setBluetoothScoEnabledByUser(false);
            LinphoneManager.getInstance().setIsCallInProgress(false);

            CallUtils.stopOutgoingRingtone();
            if (!isPstnCall) {
                LinphoneManager.getInstance().changeStatusToOnline();
                if (!isIncoming) {
                    // Music is resumed only after an outgoing SIP call; the status goes back to
                    // online for any SIP call.
                    TelephonyAudioHelper.resumeMusic();
                }
            }
        } else {
            org.linphone.mediastream.Log.e(TAG, "InbridgecallActivy ondestroy error!");
        }

        // Restores the volume raised in onCreate, whatever the state.
        CallAudioManager.getInstance().restorePreviousVolume();
        // Stops the network loading animation thread at its next 700 ms check.
        this.networkLoading = false;
        if (this.soundPool != null) {
            this.soundPool.release();
        }
        if (this.pstnSoundPlayer != null) {
            this.pstnSoundPlayer.release();
            this.pstnSoundPlayer = null;
        }
        if (this.timeoutPlayer != null) {
            this.timeoutPlayer.release();
            this.timeoutPlayer = null;
        }
    }

    @Override
    public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
        boolean handled = false;
        // On SIP calls LinphoneUtils gets the first chance at volume keys and at back (which goes
        // home); anything it does not handle, and every key on phone-network calls, goes to the
        // default handling.
        if (!isPstnCall && (LinphoneUtils.onKeyVolumeAdjust(paramInt) || LinphoneUtils.onKeyBackGoHome(this, paramInt, paramKeyEvent))) {
            handled = true;
        } else {
            handled = super.onKeyDown(paramInt, paramKeyEvent);
        }

        return handled;
    }


    @Override
    protected void onSaveInstanceState(Bundle paramBundle) {
        Log.d(TAG, "onSaveInstanceState");
        // Only SIP calls save their details. onCreate reads back number, name, image, contact,
        // standard_number, timeBase and is_connecting; Speaker, Mic and VideoCallPaused are
        // written as well.
        if (!isPstnCall) {
            paramBundle.putBoolean("is_connecting", isConnecting);
            paramBundle.putBoolean("Speaker", this.speakerOn);
            paramBundle.putBoolean("Mic", this.micMuted);
            paramBundle.putBoolean("VideoCallPaused", this.videoPaused);
            paramBundle.putString("number", callNumber);
            paramBundle.putString("name", callName);
            paramBundle.putString("image", callImage);
            paramBundle.putString("contact", contactNumber);
            paramBundle.putString("standard_number", this.standardNumber);
            paramBundle.putLong("timeBase", timeBase);
        }

        super.onSaveInstanceState(paramBundle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle paramBundle) {
        Log.d(TAG, "onRestoreInstanceState");
        super.onRestoreInstanceState(paramBundle);
    }

    @Override
    public void onClick(View paramView) {
        // After endCallByUser, every click is ignored until onResume clears endClicked.
        if (!endClicked) {
            AudioManager audioManager = (AudioManager) this.getSystemService("audio");
            int id = paramView.getId();
            Log.d(TAG, "click");

            // In effect only two ids act here: end_call_layout ends the call, once, guarded by
            // endPressed, and btn_call_screen_bluetooth drives Bluetooth. The hide and keypad ids
            // are skipped, and the speaker and mute ids fail the last test.
            if (id != R.id.hide_btn && id != R.id.keypad_btn) {
                if (id == R.id.end_call_layout) {
                    if (!endPressed) {
                        endCallByUser();
                    }
                } else if (id != R.id.speaker_btn && id != R.id.mute_btn && id == R.id.btn_call_screen_bluetooth) {
                    // Without a Bluetooth adapter, a toast reports that Bluetooth is unavailable.
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if (adapter != null) {
                        if (!adapter.isEnabled()) {
                            // BluetoothAdapter.enable starts switching on in the background, so
                            // the headset check that follows can still see Bluetooth off.
                            adapter.enable();
                        }

                        // With a headset available, SCO state 1 means audio is on Bluetooth and is
                        // switched off, 0 means it is off and is switched on, and any other value
                        // shows an error toast.
                        if (TelephonyAudioHelper.isBluetoothHeadsetAvailable2()) {
                            int scoState = TelephonyAudioHelper.getBluetoothScoState();
                            TelephonyAudioHelper.logMessage("(onClick) Retval: " + scoState);
                            if (scoState == 1) {
                                this.stopBluetoothSco();
                            } else if (scoState == 0) {
                                // Before SCO starts, the speaker is turned off: directly on
                                // AudioManager for phone-network calls, with the speaker button's
                                // background reset; for SIP calls through toggleSpeaker plus a
                                // refreshed call notification.
                                if (isPstnCall) {
                                    if (audioManager.isSpeakerphoneOn()) {
                                        audioManager.setSpeakerphoneOn(false);
                                        speakerButton.setBackgroundResource(R.drawable.call_normal_bg);
                                    }
                                } else if (this.speakerOn) {
                                    this.toggleSpeaker();
                                    CallNotifications.showCallNotification(app);
                                }
                                this.startBluetoothSco();
                            } else {
                                Toast.makeText(this, R.string.in_bridge_call_bluetooth_error, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Without a connected headset, discovery is started and the system
                            // Bluetooth settings are opened so the user can pair.
                            adapter.startDiscovery();
                            this.startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS").setFlags(268435456));
                        }
                    } else {
                        Toast.makeText(this, this.getString(R.string.in_bridge_call_no_bluetooth), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    public void endCall() {
        // All work is posted to mainHandler, so callers on any thread can end the call. Both
        // chronometers stop and show the end text before the branch below decides how to close.
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                InZalraVelActivity.isConnecting = false;
                InZalraVelActivity.callTimer.stop();
                InZalraVelActivity.callTimer.setText(InZalraVelActivity.this.getString(R.string.in_bridge_call_end_call));
                InZalraVelActivity.keypadCallTimer.stop();
                InZalraVelActivity.keypadCallTimer.setText(InZalraVelActivity.this.getString(R.string.in_bridge_call_end_call));
                if (InZalraVelActivity.this.endCallLayout != null) {
                    InZalraVelActivity.this.endCallLayout.setBackgroundResource(R.drawable.frm_offcall_p);
                }

                // Phone-network calls are ended through CallUtils and the screen closes at once.
                if (InZalraVelActivity.isPstnCall) {
                    CallUtils.endCall(InZalraVelActivity.instance);
                    InZalraVelActivity.this.finish();
                } else if (LinphoneManager.getLc().getCallsNb() == 0) {
                    LinphoneService.instance().refreshIncallIcon(LinphoneManager.getLc().getCurrentCall());
                    // The posted runnable sleeps 1000 ms on the main thread before finish, and
                    // runs after the rest of this runnable.
                    InZalraVelActivity.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            SystemClock.sleep(1000L);
                            InZalraVelActivity.this.finish();
                        }
                    });
                    if (InZalraVelActivity.app.getCurrentCallInfo() != null) {
                        InZalraVelActivity.app.getCurrentCallInfo().markFailed(0);
                    }
                    // Event 8 returns most states to 0 (with an END broadcast from states 1, 3, 5,
                    // 9 and 10), and handleCallMessage case 0 then cancels the timeout message and
                    // pending retries.
                    InZalraVelActivity.this.callHandler.sendEmptyMessage(8);
                    CallUtils.stopOutgoingRingtone();
                } else {
                    // A live SIP call is ended with its duration in milliseconds. For a base of
                    // 1000000 and a current value of 1065000 this passes 65000. The main screen
                    // opens only once the app has initialised.
                    long callDuration = SystemClock.elapsedRealtime() - InZalraVelActivity.callTimer.getBase();
                    CallUtils.endCurrentCall(true, callDuration);
                    if (InZalraVelActivity.app.isInitialized()) {
                        InZalraVelActivity.this.startActivity(new Intent(InZalraVelActivity.this, NewMainActivity.class).setFlags(537001984));
                    }
                }
            }
        });
    }

    public void toggleSpeaker() {
        AudioManager audioManager = (AudioManager) this.getSystemService("audio");
        // Phone-network calls read the speaker state from AudioManager. Turning it on first stops
        // Bluetooth SCO if it is in use, so audio does not stay on the headset.
        if (isPstnCall) {
            if (audioManager.isSpeakerphoneOn()) {
                speakerButton.setBackgroundPressed(false);
                audioManager.setSpeakerphoneOn(false);
            } else {
                speakerButton.setBackgroundPressed(true);
                if (BluetoothManager.getInstance().isUsingBluetoothSCO()) {
                    this.stopBluetoothSco();
                }

                audioManager.setSpeakerphoneOn(true);
            }
        } else {
            // SIP calls keep their own flag. Turning the speaker on stops SCO when its state is 1
            // and routes audio through LinphoneManager; turning it off routes back to the
            // receiver.
            this.speakerOn = !this.speakerOn;
            if (this.speakerOn) {
                speakerButton.setBackgroundPressed(true);
                if (TelephonyAudioHelper.getBluetoothScoState() == 1) {
                    this.stopBluetoothSco();
                }

                LinphoneManager.getInstance().routeAudioToSpeaker();
                TelephonyAudioHelper.logMessage("Speaker on");
            } else {
                speakerButton.setBackgroundPressed(false);
                speakerButton.setPressed(false);
                LinphoneManager.getInstance().routeAudioToReceiver();
                TelephonyAudioHelper.logMessage("Toggle speaker off, routing back to earpiece");
            }
            // The call notification is refreshed only on the SIP path, so its speaker state
            // matches.
            CallNotifications.showCallNotification(app);
        }
    }

    public void toggleMute() {
        AudioManager audioManager = (AudioManager) this.getSystemService("audio");
        // Phone-network calls mute through AudioManager's microphone mute; SIP calls mute through
        // the Linphone core. The call notification is refreshed in both cases.
        if (isPstnCall) {
            if (audioManager.isMicrophoneMute()) {
                audioManager.setMicrophoneMute(false);
                muteButton.setBackgroundPressed(false);
            } else {
                audioManager.setMicrophoneMute(true);
                muteButton.setBackgroundPressed(true);
            }
        } else {
            this.toggleMicMute();
        }

        CallNotifications.showCallNotification(app);
    }

    /**
     * Returns true when SCO is already connected (state 1) or a headset is available, and false
     * only when neither holds. On SIP calls it also turns SCO on or off to match the headset; on
     * phone-network calls it only reports.
     */
    private boolean checkBluetoothSco() {
        boolean scoOn = true;
        TelephonyAudioHelper.logMessage("isBluetoothScoOn (in bridgecallactivity)? " + TelephonyAudioHelper.getBluetoothScoState());
        if (TelephonyAudioHelper.getBluetoothScoState() != 1) {
            if (TelephonyAudioHelper.isBluetoothHeadsetAvailable2()) {
                TelephonyAudioHelper.logMessage("Bluetooth connnected at Start");
                this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

                if (!isPstnCall) {
                    TelephonyAudioHelper.turnOnBluetoothSco();
                }
            } else {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                if (!isPstnCall) {
                    TelephonyAudioHelper.turnOffBluetoothSco();
                }

                scoOn = false;
            }
        }

        return scoOn;
    }

    /**
     * Thin wrappers that log and then switch SCO through TelephonyAudioHelper; used by onClick and
     * toggleSpeaker.
     */
    public void stopBluetoothSco() {
        TelephonyAudioHelper.logMessage("End Bluetooth SCO");
        TelephonyAudioHelper.turnOffBluetoothSco();
    }

    public void startBluetoothSco() {
        TelephonyAudioHelper.logMessage("Start Bluetooth SCO");
        TelephonyAudioHelper.turnOnBluetoothSco();
    }

    public void onScoConnected() {
    }

    public void onScoDisconnected() {
    }

    /**
     * A tone plays only while dtmfToneEnabled is true, the ringer is in normal mode (neither
     * silent nor vibrate), and onResume created a generator.
     */
    private void playTone(int toneID, int durationMillis) {
        if (this.dtmfToneEnabled) {
            int ringerMode = ((AudioManager) this.getSystemService("audio")).getRingerMode();
            if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
                if (ringerMode != AudioManager.RINGER_MODE_VIBRATE) {
                    synchronized (this.toneLock) {
                        if (this.toneGenerator != null) {
                            this.toneGenerator.startTone(toneID, durationMillis);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops the tone under the same lock that onPause uses to release the generator.
     */
    private void stopTone() {
        if (this.dtmfToneEnabled) {
            synchronized (this.toneLock) {
                if (this.toneGenerator != null) {
                    this.toneGenerator.stopTone();
                }
            }
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent motionevent) {
        // Handles the twelve keypad keys. On press, the first character of the key's tag picks the
        // DTMF tone from toneMap, plays it for 150 ms, inserts the tag at the cursor and
        // highlights the key; on release the highlight is cleared.
        int action = motionevent.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            Log.d(TAG, "v.getTag() : " + v.getTag() + "v.getId() : " + v.getId());
            // Each key's tag must start with one of the twelve characters put into toneMap in
            // onCreate.
            this.playTone(toneMap.get(Character.valueOf(v.getTag().toString().charAt(0))).intValue(), 150);
            this.keyboardInput.getText().insert(this.keyboardInput.getSelectionStart(), v.getTag().toString());
            v.setBackgroundColor(this.getResources().getColor(R.color.white50));
        } else if (action == MotionEvent.ACTION_UP) {
            v.setBackgroundColor(this.getResources().getColor(android.R.color.transparent));
        }
        // Returning true consumes every event on the key, so the key gets no click handling of its
        // own.
        return true;
    }

    @Override
    public void onCallStateChanged(final LinphoneCall call, LinphoneCall.State state, String message) {
        // UI changes are posted to mainHandler below, while the Bluetooth, audio and state-machine
        // work runs on the thread that delivers the callback.
        Log.d(TAG, "onCallStateChanged : " + state);
        Log.d("State_InZalraVelActivity", " ");
        Log.d("State_InZalraVelActivity", "onCallStateChanged : " + state);

        // Each early outgoing stage (init, progress, ringing) rechecks Bluetooth SCO; OutgoingInit
        // also marks a call as in progress, which handleCallMessage case 2 checks before dialling.
        if (state == LinphoneCall.State.OutgoingInit) {
            TelephonyAudioHelper.logMessage("Bluetooth connnected at State.OutgoingInit");
            LinphoneManager.getInstance().setIsCallInProgress(true);

            this.checkBluetoothSco();
        }

        if (state == LinphoneCall.State.OutgoingProgress) {
            Log.v("BluetoothManager.java", "Bluetooth connnected at State.OutgoingProgress");
            TelephonyAudioHelper.logMessage("Bluetooth connnected at State.OutgoingProgress");
            this.checkBluetoothSco();
        }

        if (state == LinphoneCall.State.OutgoingRinging) {
            Log.v("BluetoothManager.java", "Bluetooth connnected at State.OutgoingRinging");
            this.checkBluetoothSco();
            TelephonyAudioHelper.logMessage("Bluetooth connnected at State.OutgoingRinging");
        }

        // An incoming call received while this screen is open brings up the incoming call screen;
        // the else chain means no other state branch runs for it.
        if (state == LinphoneCall.State.IncomingReceived) {
            this.openIncomingScreen();
        } else if (state == LinphoneCall.State.Connected) {
            CallUtils.stopOutgoingRingtone();

            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    InZalraVelActivity.isConnecting = false;
                    InZalraVelActivity.callTimer.setBase(SystemClock.elapsedRealtime());
                    InZalraVelActivity.callTimer.start();
                    InZalraVelActivity.keypadCallTimer.setBase(SystemClock.elapsedRealtime());
                    InZalraVelActivity.keypadCallTimer.start();
                    InZalraVelActivity.timeBase = SystemClock.elapsedRealtime();
                    InZalraVelActivity.this.networkStatusLabel.setVisibility(View.VISIBLE);
                    InZalraVelActivity.this.networkStatusValue.setVisibility(View.VISIBLE);
                    InZalraVelActivity.this.startNetworkLoading();
                }
            });
        } else {
            // When media flows, the UI follows the negotiated video state, the speaker choice is
            // applied to the core, the mute flag is read back from it and SCO is restarted if the
            // user enabled it.
            if (state == LinphoneCall.State.StreamsRunning) {
                boolean callVideoEnabled = call.getCurrentParamsCopy().getVideoEnabled();
                if (callVideoEnabled != this.videoEnabled) {
                    this.videoEnabled = callVideoEnabled;
                    this.switchVideo(this.videoEnabled, false);
                }

                LinphoneManager.getLc().enableSpeaker(this.speakerOn);
                this.micMuted = LinphoneManager.getLc().isMicMuted();
                if (TelephonyAudioHelper.isBluetoothScoEnabledByUser()) {
                    TelephonyAudioHelper.logMessage("Bluetooth Sco try reconnecting for StreamsRunning if bluetooth is connected");
                    TelephonyAudioHelper.turnOnBluetoothSco();
                }

                if (this.statusFragment != null) {
                    this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            InZalraVelActivity.this.statusFragment.refreshStatusItems(call, InZalraVelActivity.this.videoEnabled);
                        }
                    });
                }
            }

            // A remote update is accepted as is, with its current parameters, when video is
            // disabled in the preferences; the return skips the later checks for this callback.
            if (state == LinphoneCall.State.CallUpdatedByRemote) {
                if (!LinphonePreferences.instance().isVideoEnabled()) {
                    this.acceptCallUpdate2(false);
                    return;
                }

                // The dialog is shown only when the remote side adds video that is not yet on
                // locally, automatic acceptance is off and the call is not in a conference.
                // Otherwise nothing is sent here.
                boolean remoteVideo = call.getRemoteParams().getVideoEnabled();
                boolean localVideo = call.getCurrentParamsCopy().getVideoEnabled();
                boolean autoAccept = LinphonePreferences.instance().shouldAutomaticallyAcceptVideoRequests();
                // A remote video request that is not auto-accepted and not in a conference is put
                // to the user, and declined after 30 s unless the user answers first.
                if (remoteVideo && !localVideo && !autoAccept && !LinphoneManager.getLc().isInConference()) {
                    this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            InZalraVelActivity.this.callUpdateDialog = new VideoUpdateDialog();
                            InZalraVelActivity.this.callUpdateDialog.activity = InZalraVelActivity.this;
                            InZalraVelActivity.this.callUpdateDialog.show(InZalraVelActivity.this.getSupportFragmentManager(), "Accept Call Update Dialog");
                            // If neither button is pressed within 30 s, onFinish declines the
                            // request through acceptCallUpdate2(false).
                            InZalraVelActivity.this.videoRequestTimer = new CountDownTimer(30000L, 1000L) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                }

                                @Override
                                public void onFinish() {
                                    InZalraVelActivity.this.acceptCallUpdate2(false);
                                }
                            }.start();
                        }
                    });
                }
            }

            // onCallEnded guards itself with callEndHandled, so repeated CallEnd callbacks act
            // once.
            if (state == LinphoneCall.State.CallEnd) {
                this.onCallEnded();
            }

            org.linphone.mediastream.Log.d("IncomingCallState", "before state1? " + app.getPreviousBridgeState());
            org.linphone.mediastream.Log.d("IncomingCallState", "state? " + state);
            // An error shows the error text and closes the screen after 1.5 s, unless the previous
            // bridge state was checkConnectionToBridge.
            if (state == LinphoneCall.State.Error && app.getPreviousBridgeState() != CallConstants.CallState.checkConnectionToBridge) {
                org.linphone.mediastream.Log.d("IncomingCallState", "state1??? " + app.getBridgeState());
                this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callTimer.stop();
                        callTimer.setText(getString(R.string.in_bridge_call_error));
                        keypadCallTimer.stop();
                        keypadCallTimer.setText(getString(R.string.in_bridge_call_error));
                        org.linphone.mediastream.Log.d(TAG, "error -> stop ringtone");
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                org.linphone.mediastream.Log.d(TAG, "stop ringtone");
                                CallUtils.stopOutgoingRingtone();
                                // Sleeps 1500 ms on the main thread, after the ringtone stops,
                                // before finishing.
                                SystemClock.sleep(1500L);
                                finish();
                            }
                        });
                    }
                });
            }

            // A released call stops the ringtone and sends event 8, returning the state machine to
            // 0.
            if (state == LinphoneCall.State.CallReleased) {
                CallUtils.stopOutgoingRingtone();
                this.callHandler.sendEmptyMessage(8);
            }
        }
    }

    /**
     * The immediate form of sendRefreshRequest; the scheduled retries at 7 and 14 s also call it.
     */
    public void refreshRequest(String destNumber) {
        this.sendRefreshRequest(destNumber, 0);
    }

    public void sendRefreshRequest(final String destNumber, final int delay) {
        // Runs on a new thread so the delay and server lookup stay off the UI thread; server
        // responses are turned into callHandler events.
        new Thread() {
            @Override
            public void run() {
                Log.d(TAG, "refresh_request start with delay : " + delay);

                try {
                    // An interrupt during the delay abandons this request.
                    Thread.sleep((long) delay);
                } catch (InterruptedException e) {
                    return;
                }

                // Only the idle and waiting states (0 and 1) send a request, so retries that fire
                // after the call moved on do nothing.
                if (preCallState == 0 || preCallState == 1) {
                    Map params = new HashMap();
                    params.put("phone", destNumber);
                    String sipServer = SpUtils.getString2("sip_domain");
                    // With a server list, the request carries the available servers' ping data and
                    // picks the one with the lowest ping as its domain. Without one, it uses the
                    // stored sip_domain.
                    List<ServerManager.SipServer> serverList = ServerManager.getSipServerList();
                    if (serverList != null) {
                        params.put("ping_list", ServerManager.getAvailableSipServersJson());
                        ServerManager.SipServer min = Collections.min(serverList, ServerManager.SipServer.BY_PING);
                        Log.d(TAG, "min ping server : " + min + " / " + min.ping);
                        if (!sipServer.equals(min.toString()))
                            sipServer = min.toString();
                    }
                    params.put("domain", sipServer);

                    Log.d(TAG, "refresh_request params : " + params);

                    final String currentSipServer = sipServer;
                    // Volley delivers the listener on the main thread, so the events sent to
                    // callHandler are handled in order with the others.
                    ApiClient.postParamsWithListener(InZalraVelActivity.this.getString(R.string.refresh_request), params, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject json = new JSONObject(response);
                                int result = json.getInt("result");
                                Log.d(TAG, "refresh_request result value : " + result);
                                // Result codes map to events: 4002 sends 4, 4010 sends 5 and 4054
                                // sends 3. From state 1 these lead to failure (9), with 4 and 5
                                // held back during the deferral window and 3 applied at once.
                                if (result == 4002) {
                                    callHandler.sendEmptyMessage(4);
                                } else if (result == 4010) {
                                    callHandler.sendEmptyMessage(5);
                                } else if (result == 4054) {
                                    callHandler.sendEmptyMessage(3);
                                } else if (result == 3100) {
                                    // Result 3100 registers SIP on the domain the server returns.
                                    // If that differs from the domain sent, the request is sent
                                    // again after 2000 ms; the retry picks its domain from the
                                    // ping list again rather than from this reply.
                                    JSONArray rows = json.getJSONArray("rows");

                                    if (rows.length() > 0) {
                                        String domainResult = rows.getJSONObject(0).getString("domain");
                                        AppUtils.registerSip(domainResult);

                                        if (!currentSipServer.equals(domainResult))
                                            sendRefreshRequest(destNumber, 2000);
                                    }
                                } else if (result == 1000 && json.has("rows")) {
                                    // Result 1000 with rows refreshes the stored server list used
                                    // for the next ping choice; no event is sent.
                                    ServerManager.updateSipServers(json.getJSONArray("rows"));
                                }
                            } catch (JSONException e) {
                                // A malformed reply sends no event, so the state machine waits for
                                // the next retry or the timeout message 7.
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * The immediate form of sendChangeToPstnRequest, called by handleCallMessage case 6.
     */
    public void changeToPstn(String destNumber) {
        this.sendChangeToPstnRequest(destNumber, 0);
    }

    public void sendChangeToPstnRequest(final String destNumber, final int delay) {
        // Runs on a new thread. SystemClock.sleep keeps waiting through interrupts, so the full
        // delay always passes.
        new Thread() {
            @Override
            public void run() {
                Log.d(TAG, "change_to_pstn start with delay : " + delay);
                SystemClock.sleep((long) delay);

                // The request goes out only while the machine is still in state 6, the
                // change-to-PSTN state.
                if (preCallState == 6) {
                    Map params = new HashMap();
                    params.put("phone", destNumber);
                    Log.d(TAG, "refresh_request params : " + params);

                    ApiClient.postParamsWithListener(InZalraVelActivity.this.getString(R.string.change_to_pstn), params, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                int result = new JSONObject(response).getInt("result");
                                // Result 4002 sends event 4 and 4010 sends event 5; any other
                                // result sends nothing. State 6's transition table has entries
                                // only for events 8, 11 and 12.
                                if (result == 4002) {
                                    callHandler.sendEmptyMessage(4);
                                } else if (result == 4010) {
                                    callHandler.sendEmptyMessage(5);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }.start();
    }

    private void toggleMicMute() {
        LinphoneCore lc = LinphoneManager.getLc();
        this.micMuted = !this.micMuted;
        // The local flag is flipped first and then pushed to the Linphone core; StreamsRunning
        // later reads the core's value back into micMuted.
        lc.muteMic(this.micMuted);
        if (this.micMuted) {
            muteButton.setBackgroundPressed(true);
        } else {
            muteButton.setBackgroundPressed(false);
        }
    }

    public void showToast(final String text, final int duration) {
        // Posted to the main thread so worker threads can call it. The custom toast layout is
        // inflated into the toastRoot view, and duration is passed straight to Toast; switchVideo
        // passes 1.
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                View toastView = InZalraVelActivity.this.getLayoutInflater().inflate(R.layout.toast,
                        (ViewGroup) InZalraVelActivity.this.findViewById(R.id.toastRoot));
                ((TextView) toastView.findViewById(R.id.toastMessage)).setText(text);
                Toast toast = new Toast(InZalraVelActivity.this.getApplicationContext());
                toast.setGravity(17, 0, 0);
                toast.setDuration(duration);
                toast.setView(toastView);
                toast.show();
            }
        });
    }

    private void switchVideo(final boolean enabledVideo, final boolean localy) {
        // Works on the first call in the core's list; all UI work is posted to mainHandler.
        final LinphoneCall call = LinphoneManager.getLc().getCalls()[0];
        if (call != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Turning video off locally sends an updated call with video disabled before
                    // updating the UI; a remote change only updates the UI.
                    if (!enabledVideo) {
                        if (localy) {
                            LinphoneCallParams params = call.getCurrentParamsCopy();
                            params.setVideoEnabled(false);
                            LinphoneManager.getLc().updateCall(call, params);
                            InZalraVelActivity.this.enableVideoUi();
                        } else {
                            InZalraVelActivity.this.enableVideoUi();
                        }
                    } else if (!call.getRemoteParams().isLowBandwidthEnabled()) {
                        LinphoneManager.getInstance().addVideo();
                        InZalraVelActivity.this.enableVideoAudio();
                    } else {
                        InZalraVelActivity.this.showToast(InZalraVelActivity.this.getString(R.string.error_low_bandwidth), 1);
                    }
                }
            });
        }
    }

    /**
     * Called by switchVideo when video goes off: the video button shows its video_on image, the
     * Linphone proximity sensor is started for this screen and the controls are shown without a
     * hide timer.
     */
    private void enableVideoUi() {
        this.videoView.setBackgroundResource(R.drawable.video_on);
        LinphoneManager.startProximitySensorForActivity(this);
        this.showControlsImmediately();
    }

    private void enableVideoAudio() {
        // Called when video goes on. Without a Bluetooth headset, audio moves to the speaker and
        // the speaker flag and image follow. Then the proximity sensor is stopped and the controls
        // are shown.
        if (!BluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
            org.linphone.mediastream.Log.i("Bluetooth not available, using speaker");
            LinphoneManager.getInstance().routeAudioToSpeaker();
            this.speakerOn = true;
            this.speakerView.setBackgroundResource(R.drawable.speaker_on);
        }

        this.videoView.setBackgroundResource(R.drawable.video_off);
        if (instance == null) {
            instance = this;
        }

        LinphoneManager.stopProximitySensorForActivity(instance);
        this.showControls();
    }

    public void showControls() {
        // Does nothing while controlsLayout is null. Otherwise it shows the controls, with a fade
        // unless animations are off, and then rearms the auto-hide.
        if (controlsLayout != null) {
            if (this.controlsLayout.getVisibility() != View.VISIBLE) {
                // The camera switch button appears only when more than one camera was found.
                if (this.animationsDisabled) {
                    this.controlsLayout.setVisibility(View.VISIBLE);
                    this.callsTable.setVisibility(this.showCallsAboveVideo ? View.VISIBLE : View.GONE);
                    if (this.cameraCount > 1) {
                        this.switchCameraView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Visibility is set in onAnimationStart so the fade starts from a visible
                    // view; the listener removes itself when the animation ends.
                    Animation fadeIn = this.controlsFadeIn;
                    fadeIn.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            InZalraVelActivity.this.controlsLayout.setVisibility(View.VISIBLE);
                            InZalraVelActivity.this.callsTable.setVisibility(InZalraVelActivity.this.showCallsAboveVideo ? View.VISIBLE : View.GONE);
                            if (InZalraVelActivity.this.cameraCount > 1) {
                                InZalraVelActivity.this.switchCameraView.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            animation.setAnimationListener(null);
                        }
                    });
                    this.controlsLayout.startAnimation(fadeIn);
                    if (this.cameraCount > 1) {
                        this.switchCameraView.startAnimation(this.cameraFadeIn);
                    }
                }
            }

            // Every show rearms the 3-second hide, so repeated taps keep the controls up.
            this.scheduleHideControls();
        }
    }

    public void scheduleHideControls() {
        // Any pending hide is cancelled first. A new one is posted only while video is on, so
        // audio-only calls keep their controls.
        if (this.controlsHandler != null && this.hideControlsRunnable != null) {
            this.controlsHandler.removeCallbacks(this.hideControlsRunnable);
        }

        this.hideControlsRunnable = null;
        // After 3000 ms the dialer is hidden and the controls, call list, camera switch and numpad
        // go away, with a fade-out unless animations are disabled. The video button stays disabled
        // while the fade runs.
        if (this.videoEnabled && this.controlsHandler != null) {
            this.controlsHandler.postDelayed(this.hideControlsRunnable = new Runnable() {
                @Override
                public void run() {
                    InZalraVelActivity.this.hideDialer();
                    if (InZalraVelActivity.this.animationsDisabled) {
                        InZalraVelActivity.this.primaryActionView.setVisibility(View.INVISIBLE);
                        InZalraVelActivity.this.secondaryActionView.setVisibility(View.INVISIBLE);
                        InZalraVelActivity.this.controlsLayout.setVisibility(View.GONE);
                        InZalraVelActivity.this.callsTable.setVisibility(View.GONE);
                        InZalraVelActivity.this.switchCameraView.setVisibility(View.INVISIBLE);
                        InZalraVelActivity.this.numpad.setVisibility(View.GONE);
                        InZalraVelActivity.this.optionsView.setBackgroundResource(R.drawable.options);
                    } else {
                        Animation fadeOut = InZalraVelActivity.this.controlsFadeOut;
                        fadeOut.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                InZalraVelActivity.this.videoView.setEnabled(false);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                InZalraVelActivity.this.videoView.setEnabled(true);
                                InZalraVelActivity.this.primaryActionView.setVisibility(View.INVISIBLE);
                                InZalraVelActivity.this.secondaryActionView.setVisibility(View.INVISIBLE);
                                InZalraVelActivity.this.controlsLayout.setVisibility(View.GONE);
                                InZalraVelActivity.this.callsTable.setVisibility(View.GONE);
                                InZalraVelActivity.this.switchCameraView.setVisibility(View.INVISIBLE);
                                InZalraVelActivity.this.numpad.setVisibility(View.GONE);
                                InZalraVelActivity.this.optionsView.setBackgroundResource(R.drawable.options);
                                animation.setAnimationListener(null);
                            }
                        });
                        InZalraVelActivity.this.controlsLayout.startAnimation(fadeOut);
                        if (InZalraVelActivity.this.cameraCount > 1) {
                            InZalraVelActivity.this.switchCameraView.startAnimation(InZalraVelActivity.this.cameraFadeOut);
                        }
                    }
                }
            }, 3000L);
        }
    }

    /**
     * Cancels any pending hide and shows the controls and call list at once, keeping the camera
     * switch invisible.
     */
    public void showControlsImmediately() {
        if (this.controlsHandler != null && this.hideControlsRunnable != null) {
            this.controlsHandler.removeCallbacks(this.hideControlsRunnable);
        }

        this.hideControlsRunnable = null;
        if (this.controlsLayout != null) {
            this.controlsLayout.setVisibility(View.VISIBLE);
            this.callsTable.setVisibility(View.VISIBLE);
            this.switchCameraView.setVisibility(View.INVISIBLE);
        }
    }

    private void hideDialer() {
        // Acts only when the numpad exists and is visible. It resets the dialer image and hides
        // the numpad, after a fade unless animations are disabled.
        if (this.numpad != null && this.numpad.getVisibility() == View.VISIBLE) {
            this.dialerView.setBackgroundResource(R.drawable.dialer_alt);
            if (this.animationsDisabled) {
                this.numpad.setVisibility(View.GONE);
            } else {
                Animation fadeOut = this.controlsFadeOut;
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        InZalraVelActivity.this.numpad.setVisibility(View.GONE);
                        animation.setAnimationListener(null);
                    }
                });
                this.numpad.startAnimation(fadeOut);
            }
        }
    }

    private void acceptCallUpdate2(boolean accept) {
        // Whatever the choice, the countdown and the dialog are closed first, so the automatic
        // decline cannot fire after an answer.
        if (this.videoRequestTimer != null) {
            this.videoRequestTimer.cancel();
        }

        if (this.callUpdateDialog != null) {
            this.callUpdateDialog.dismissAllowingStateLoss();
        }

        // With no current call nothing is sent. Otherwise the update is accepted with the current
        // parameters; accepting adds video to those parameters and enables video capture and
        // display in the core.
        LinphoneCall currentCall = LinphoneManager.getLc().getCurrentCall();
        if (currentCall != null) {
            LinphoneCallParams params = currentCall.getCurrentParamsCopy();
            if (accept) {
                params.setVideoEnabled(true);
                LinphoneManager.getLc().enableVideo(true, true);
            }

            try {
                LinphoneManager.getLc().acceptCallUpdate(currentCall, params);
            } catch (LinphoneCoreException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opened from onCallStateChanged when a new incoming call arrives during this call.
     */
    public void openIncomingScreen() {
        this.startActivity(new Intent(this, IncomingZalraVelActivity.class));
    }

    /**
     * Dialog for a remote request to add video. The creator assigns activity before show, and both
     * buttons call acceptCallUpdate2 on it, which also dismisses the dialog and stops the
     * 30-second countdown.
     */
    @SuppressLint("ValidFragment")
    class VideoUpdateDialog extends DialogFragment {
        /**
         * Assigned by onCallStateChanged right after construction; the buttons rely on it being
         * set.
         */
        InZalraVelActivity activity;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
            View view = inflater.inflate(R.layout.accept_call_update_dialog, group);
            this.getDialog().setTitle(R.string.call_update_title);
            ((Button) view.findViewById(R.id.yes)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    org.linphone.mediastream.Log.d("Call Update Accepted");
                    VideoUpdateDialog.this.activity.acceptCallUpdate2(true);
                }
            });
            ((Button) view.findViewById(R.id.no)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    org.linphone.mediastream.Log.d("Call Update Denied");
                    VideoUpdateDialog.this.activity.acceptCallUpdate2(false);
                }
            });
            return view;
        }
    }

    @Override
    public void onCallEncryptionChanged(final LinphoneCall call, boolean mediaEncryptionEnabled, String authenticationToken) {
        // Refreshes the status fragment with the call's current video setting; nothing happens
        // while no status fragment is attached.
        if (this.statusFragment != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    InZalraVelActivity.this.statusFragment.refreshStatusItems(call, call.getCurrentParamsCopy().getVideoEnabled());
                }
            });
        }
    }


    private void fetchNumberInfo(String number) {
        // The fallback value is the literal user_country, so an unset country never matches KR and
        // no lookup is made.
        if ("KR".equals(SpUtils.getStringOrDefault("user_country", "user_country"))) {
            Map<String, String> params = new HashMap<>();
            params.put("phone", number);
            // The user's own phone number is sent only when one is registered.
            String myPhone = SpUtils.getStringOrDefault("registered_phone", null);
            if (myPhone != null) {
                params.put("user_phone", myPhone);
            }
            // The reply fills or clears the app's hot call address, which describes a campaign
            // tied to this number.
            ApiClient.postParamsRetry("apis/search/number_info", params, new Response.Listener<String>() {
                @Override
                public void onResponse(String res) {
                    try {
                        String imgUrl = null;
                        org.linphone.mediastream.Log.d(TAG, "res number info: " + res);
                        JSONObject json = new JSONObject(res);
                        int result = json.getInt("result");
                        if (result == 1000) {
                            // A null row leaves the hot call address as it was; a campaign stored
                            // as the text "null" clears it.
                            if (!json.isNull("row")) {
                                JSONObject row = json.getJSONObject("row");
                                if (row.getString("campaign").equalsIgnoreCase("null")) {
                                    InZalraVelActivity.app.setHotCallAddress((CallRecord) null);
                                } else {
                                    // Builds the address from the campaign's owner, ment and phone
                                    // and from its first image, if any.
                                    JSONObject campaign = row.getJSONObject("campaign");
                                    String nickname = campaign.getString("owner");
                                    String ment = campaign.getString("ment");
                                    String phone = campaign.getString("phone");
                                    JSONArray images = campaign.getJSONArray("images");
                                    if (images.length() != 0) {
                                        imgUrl = images.get(0).toString();
                                    }
                                    String avgRate;
                                    // avg_rate and call_count fall back to "0" when they are
                                    // missing or JSON null.
                                    if (!campaign.isNull("avg_rate")) {
                                        avgRate = campaign.getString("avg_rate");
                                        if (avgRate == null) {
                                            avgRate = "0";
                                        }
                                    } else {
                                        avgRate = "0";
                                    }

                                    String callCount;
                                    if (!campaign.isNull("call_count")) {
                                        callCount = campaign.getString("call_count");
                                        if (callCount == null) {
                                            callCount = "0";
                                        }
                                    } else {
                                        callCount = "0";
                                    }

                                    // _id holds JSON text itself and is parsed again to read $oid.
                                    String idJson = campaign.getString("_id");
                                    String id = new JSONObject(idJson).getString("$oid");
                                    CallRecord hotCallAddress = new CallRecord(nickname, ment, phone, avgRate, callCount, imgUrl, id);
                                    InZalraVelActivity.app.setHotCallAddress(hotCallAddress);
                                }
                            }
                        } else {
                            // Non-1000 results only log.
                            org.linphone.mediastream.Log.d(TAG, "result : " + result);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void startNetworkLoading() {
        // Sets the flag and starts a new thread that animates the loading text every 700 ms until
        // statsUpdater's first sample or onDestroy clears networkLoading.
        this.networkLoading = true;
        new Thread() {
            @Override
            public void run() {
                // The flag is read on this worker thread each loop, so the loop ends at the next
                // check after another thread clears it.
                while (InZalraVelActivity.this.networkLoading) {
                    final String text = InZalraVelActivity.this.getString(R.string.in_bridge_call_network_loading);
                    InZalraVelActivity.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            InZalraVelActivity.this.networkStatusValue.setText(text.substring(0, text.length() - (2 - InZalraVelActivity.this.animationTick % 3)) + "   ".substring(0, 2 - InZalraVelActivity.this.animationTick % 3));
                        }
                    });
                    // Shares animationTick with the connecting animation, so the two texts step
                    // together when both run.
                    InZalraVelActivity.this.animationTick = InZalraVelActivity.this.animationTick + 1;

                    try {
                        Thread.sleep(700L);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }.start();
    }

    public void onCallEnded() {
        // Runs once per screen; callEndHandled is reset only by onCreate.
        if (!this.callEndHandled) {
            this.callEndHandled = true;
            // Ended while this screen is active, so an outgoing call's bandwidth averages are read.
            if (app.getCurrentCallInfo() != null && app.getCurrentCallInfo().isOutgoing) {
                app.getCurrentCallInfo().markCallEnded();
            }
            ((AudioManager) app.getSystemService("audio")).getStreamVolume(3);
            // While the app is recording, which handleCallMessage cases 7 and 8 set when falling
            // back to the phone network, the screen is not closed here.
            if (!app.isRecording()) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A call that showed more than 1500 ms on the chronometer sets endPressed,
                        // so a late tap on the end button is ignored.
                        if (SystemClock.elapsedRealtime() - callTimer.getBase() > 1500L) {
                            endPressed = true;
                        }
                        callTimer.stop();
                        callTimer.setText(getString(R.string.in_bridge_call_end_call));
                        keypadCallTimer.stop();
                        keypadCallTimer.setText(getString(R.string.in_bridge_call_end_call));
                        // The posted runnable sleeps 1000 ms on the main thread and then finishes,
                        // after the end text has been set.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                SystemClock.sleep(1000L);
                                finish();
                            }
                        });
                        // Korean users open the recent calls list, but only once the app has
                        // initialised.
                        if (SpUtils.getStringOrDefault("user_country", "").equalsIgnoreCase("KR") && app.isInitialized()) {
                            AppUtils.openRecentFragment();
                        }
                    }
                });
            }
            Log.i(TAG, "Call Ended.");
            // Clears the call-in-progress flag, switches SCO off and resets the service's
            // connected flag, so the next outgoing call's wait timer starts fresh.
            LinphoneManager.getInstance().setIsCallInProgress(false);

            TelephonyAudioHelper.turnOffBluetoothSco();
            LinphoneService.instance();
            LinphoneService.setFlag_connected(false);
            // Blocks new calls from the recent list until another part of the app clears the flag.
            RecentListAdapter.callBlocked = true;
            Log.d("preventClick", "Inbridgecall : " + RecentListAdapter.callBlocked);
        }
    }


    public void endCallByUser() {
        // Set first so a second tap does not start the ending sequence again.
        this.endPressed = true;
        // When a current address exists, an end-call push is sent for its normalized number.
        if (app.getCurrentAddress() != null) {
            SmartCallLogger.log("sendEndCallPush");
            CallEndPusher.pushEndCall(app.getCurrentAddress().normalizedNumber);
        }

        // Clears pstn_to_bridge and appends this step to the receiver's trace string used in crash
        // reports.
        app.putValue("pstn_to_bridge", Boolean.valueOf(false));
        IncomingCallReceiver.startTrace = IncomingCallReceiver.startTrace + "InBridge 3436 - ";
        Log.d(TAG, "inZalraVelActivity end btn click");
        // While endClicked is set, every other click on this screen is ignored until onResume.
        this.endClicked = true;
        RecentListAdapter.callBlocked = true;
        Log.d("preventClick", "Inbridgecall : " + RecentListAdapter.callBlocked);
        // Stops and releases the timeout sound if handleCallMessage case 9 created one.
        if (this.timeoutPlayer != null) {
            this.timeoutPlayer.stop();
            this.timeoutPlayer.release();
            this.timeoutPlayer = null;
        }

        // In the bridgeToPstn state END is broadcast before the call is ended, because endCall
        // does not broadcast it itself.
        if (app.getBridgeState() == CallConstants.CallState.bridgeToPstn) {
            CallUtils.broadcastPhoneState("END");
        }
        this.endCall();
    }

    private void setKeypadVisible(boolean isVisible) {
        // Swaps the caller's profile and contents for the keypad and shows the keypad's
        // chronometer; hiding reverses each change.
        if (isVisible) {
            keypadLayout.setVisibility(View.VISIBLE);
            contentsLayout.setVisibility(View.GONE);
            profileLayout.setVisibility(View.GONE);
            keypadCallTimer.setVisibility(View.VISIBLE);
        } else {
            keypadLayout.setVisibility(View.GONE);
            contentsLayout.setVisibility(View.VISIBLE);
            profileLayout.setVisibility(View.VISIBLE);
            keypadCallTimer.setVisibility(View.GONE);
        }
    }

    /**
     * Schedules the first retry of the refresh request after 7 seconds.
     */
    public void scheduleFirstRefresh() {
        // The runnable is built once and reused. Calling this twice without cancelling posts it
        // twice.
        if (this.firstRefreshRunnable == null) {
            this.firstRefreshRunnable = new Runnable() {
                @Override
                public void run() {
                    InZalraVelActivity.this.refreshRequest(InZalraVelActivity.this.standardNumber);
                }
            };
        }
        // The retry sends a request only if the state is still 0 or 1 when it runs.
        this.refreshHandler.postDelayed(this.firstRefreshRunnable, 7000L);
    }

    /**
     * Cancels the first scheduled refresh request.
     */
    public void cancelFirstRefresh() {
        if (this.firstRefreshRunnable != null) {
            this.refreshHandler.removeCallbacks(this.firstRefreshRunnable);
            // Clearing the field means the next schedule call builds a fresh runnable.
            this.firstRefreshRunnable = null;
        }
    }


    /**
     * Schedules the second retry of the refresh request after 14 seconds.
     */
    public void scheduleSecondRefresh() {
        // Same pattern as the first retry, at 14 s.
        if (this.secondRefreshRunnable == null) {
            this.secondRefreshRunnable = new Runnable() {
                @Override
                public void run() {
                    InZalraVelActivity.this.refreshRequest(InZalraVelActivity.this.standardNumber);
                }
            };
        }
        // Together with the first retry and the immediate request, this makes three refresh
        // attempts at 0, 7 and 14 s.
        this.refreshHandler.postDelayed(this.secondRefreshRunnable, 14000L);
    }

    /**
     * Cancels the second scheduled refresh request.
     */
    public void cancelSecondRefresh() {
        if (this.secondRefreshRunnable != null) {
            this.refreshHandler.removeCallbacks(this.secondRefreshRunnable);
            this.secondRefreshRunnable = null;
        }
    }


    /**
     * Defers failure messages for 20 seconds, then applies the last deferred one.
     */
    public void scheduleTimeout() {
        if (this.timeoutRunnable == null) {
            // When the window closes, pendingState is written straight into preCallState,
            // bypassing the transition table. A deferred event 10 therefore puts the machine in
            // state 6, and handleCallMessage case 6 sends the change-to-PSTN request.
            this.timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    InZalraVelActivity.this.deferMessages = false;
                    if (InZalraVelActivity.this.hasDeferredMessage) {
                        InZalraVelActivity.this.hasDeferredMessage = false;
                        InZalraVelActivity.preCallState = InZalraVelActivity.this.pendingState;
                        InZalraVelActivity.this.handleCallMessage(InZalraVelActivity.this.pendingMessage);
                    }
                }
            };
        }
        // Posted before the flag is set; both steps run on the main thread, so no message can
        // arrive between them.
        this.refreshHandler.postDelayed(this.timeoutRunnable, 20000L);
        // From here until the runnable runs, state 1 stores events 4, 5, 7 and 10 instead of
        // applying them.
        deferMessages = true;
    }

    /**
     * Cancels the deferral window and drops any deferred message.
     */
    public void cancelTimeout() {
        // Removes the pending runnable and clears the field so a later scheduleTimeout builds a
        // new one.
        if (this.timeoutRunnable != null) {
            this.refreshHandler.removeCallbacks(this.timeoutRunnable);
            this.timeoutRunnable = null;
        }
        // Any stored message is dropped and the state stays where it is; only cancelPendingTasks
        // calls this.
        deferMessages = false;
        hasDeferredMessage = false;
    }

    private void handleCallMessage(Message message) {
        // The switch is on the state just entered, with message.what telling which event led
        // there. currentCallInfo can be null, which case 9 guards against with try blocks.
        CallInfo currentCallInfo = app.getCurrentCallInfo();
        switch (preCallState) {
            // Back at idle, the pending timeout message 7 is removed and the retries and deferral
            // window are cancelled, so a call that was reset is not later reported as failed.
            case 0: {
                this.callHandler.removeMessages(7);
                this.cancelPendingTasks();
                break;
            }
            // Places the SIP call if no call is in progress, then sends 6 to move from 2 to 5.
            case 2: {
                this.callHandler.removeMessages(7);
                this.cancelPendingTasks();
                LinphoneManager lm = LinphoneManager.getInstance();
                if (!lm.isCallInProgress()) {
                    lm.newOutgoingCall(callNumber, callName);
                    callHandler.sendEmptyMessage(6);
                    Log.d(TAG, "number : " + callNumber + ", name : " + callName);
                }
                break;
            }
            // Busy: the ringtone stops, the call is recorded as failed with code 13 and both
            // chronometers show the busy text.
            case 3: {
                MediaPlayer.create(app, Uri.parse("android.resource://" + this.getPackageName() + "/2131165205"));
                CallUtils.stopOutgoingRingtone();
                if (currentCallInfo != null) {
                    currentCallInfo.markFailed(13);
                }

                isConnecting = false;
                callTimer.stop();
                callTimer.setText(this.getString(R.string.in_bridge_call_busy));
                keypadCallTimer.stop();
                keypadCallTimer.setText(this.getString(R.string.in_bridge_call_busy));

                // The busy tone plays for 2500 ms. It is then released, event 8 moves state 3 to 0
                // with an END broadcast, and the screen closes without animation.
                this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A new generator at maximum volume on the voice call stream is created
                        // just for this tone and released in the delayed runnable.
                        final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
                        tg.startTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY);
                        InZalraVelActivity.this.mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tg.stopTone();
                                tg.release();
                                callHandler.sendEmptyMessage(8);
                                InZalraVelActivity.this.finish();
                                overridePendingTransition(0, 0);
                            }
                        }, 2500L);
                    }
                });

                break;
            }
            // Call under way. Event 12 arrives only from state 6, when the change to the phone
            // network failed, so the call stays on SIP: the Linphone proximity and listener are
            // restored, the sensor listener is removed and isPstnCall becomes false.
            case 5: {
                if (message.what == 12) {
                    Toast.makeText(app, getString(R.string.in_bridge_call_cannot_normal_call), Toast.LENGTH_LONG).show();
                    LinphoneManager.startProximitySensorForActivity(this);
                    LinphoneManager.addListener(instance);
                    if (sensorManager != null) {
                        sensorManager.unregisterListener(proximityListener);
                    }
                    isPstnCall = false;
                }
                // The pending timeout and retries are cancelled once the call is running.
                this.callHandler.removeMessages(7);
                this.cancelPendingTasks();
                break;
            }
            // Entering state 6 cancels the timeout and retries before the change-to-PSTN request
            // is sent.
            case 6: {
                this.callHandler.removeMessages(7);
                this.cancelPendingTasks();
                this.changeToPstn(callNumber);
                break;
            }
            // Switch to a phone-network call. The SIP call is ended with its duration, recording
            // is set (which stops onCallEnded from closing the screen) and the screen leaves
            // Linphone's listeners. A fresh proximity listener is then registered for the
            // phone-network call.
            case 7: {
                CallUtils.endCurrentCall(true, (SystemClock.elapsedRealtime() - callTimer.getBase()));
                app.setRecording(true);
                Log.d(TAG, "PRE_CALL_CALL_TO_PSTN");
                LinphoneManager.stopProximitySensorForActivity(instance);
                LinphoneManager.removeListener(instance);
                LinphoneManager.getInstance().changeStatusToOnline();
                // isPstnCall must be set before the new listener is registered, because onPause
                // and the click handlers branch on it.
                isPstnCall = true;
                if (sensorManager != null) {
                    sensorManager.unregisterListener(proximityListener);
                }
                sensorManager = (SensorManager) this.getSystemService("sensor");
                proximityListener = new ProximityWakeLock(instance, new Runnable() {
                    @Override
                    public void run() {
                        endCallLayout.setClickable(false);
                        speakerButton.setClickable(false);
                        keypadButton.setClickable(false);
                        muteButton.setClickable(false);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        endCallLayout.setClickable(true);
                        speakerButton.setClickable(true);
                        keypadButton.setClickable(true);
                        muteButton.setClickable(true);
                    }
                });
                sensorManager.registerListener(proximityListener, sensorManager.getDefaultSensor(8), SensorManager.SENSOR_DELAY_NORMAL);

                Toast.makeText(app, getString(R.string.in_bridge_call_connect_pstn), Toast.LENGTH_LONG).show();
                // After 500 ms the app enters waiting mode with call mode 0, both chronometers
                // restart from now and the phone-network call is placed to address.number.
                this.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        app.setWaiting(true);
                        app.setCallMode(0);
                        InZalraVelActivity.isConnecting = false;
                        InZalraVelActivity.callTimer.setBase(SystemClock.elapsedRealtime());
                        InZalraVelActivity.callTimer.start();
                        InZalraVelActivity.keypadCallTimer.setBase(SystemClock.elapsedRealtime());
                        InZalraVelActivity.keypadCallTimer.start();
                        InZalraVelActivity.this.networkStatusLabel.setVisibility(View.VISIBLE);
                        InZalraVelActivity.this.networkStatusValue.setVisibility(View.VISIBLE);
                        InZalraVelActivity.this.startNetworkLoading();
                        CallUtils.placeCall(instance, InZalraVelActivity.this.address.number);
                    }
                }, 500L);

                break;
            }
            // Same switch as case 7, but with no SIP call to end and no call placed here; only the
            // UI and sensor are moved to phone-network mode.
            case 8: {
                LinphoneManager.stopProximitySensorForActivity(instance);
                LinphoneManager.removeListener(instance);
                isPstnCall = true;
                if (sensorManager != null) {
                    sensorManager.unregisterListener(proximityListener);
                }
                sensorManager = (SensorManager) this.getSystemService("sensor");
                proximityListener = new ProximityWakeLock(instance, new Runnable() {
                    @Override
                    public void run() {
                        endCallLayout.setClickable(false);
                        speakerButton.setClickable(false);
                        keypadButton.setClickable(false);
                        muteButton.setClickable(false);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        endCallLayout.setClickable(true);
                        speakerButton.setClickable(true);
                        keypadButton.setClickable(true);
                        muteButton.setClickable(true);
                    }
                });
                sensorManager.registerListener(proximityListener, sensorManager.getDefaultSensor(8), SensorManager.SENSOR_DELAY_NORMAL);

                Toast.makeText(app, getString(R.string.in_bridge_call_connect_pstn), Toast.LENGTH_LONG).show();
                app.setCallMode(0);
                app.setRecording(true);
                break;
            }
            // Failure. The ringtone stops, the midore sound plays once, bridge_to_pstn is set and
            // event 8 is queued, returning the state to 0 with an END broadcast. The screen leaves
            // Linphone's listeners before the dialog is shown.
            case 9: {
                this.timeoutPlayer = MediaPlayer.create(app, Uri.parse("android.resource://" + this.getPackageName() + "/2131165212"));
                CallUtils.stopOutgoingRingtone();
                this.soundPool.play(this.midoreSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
                isConnecting = false;

                app.putValue("bridge_to_pstn", Boolean.valueOf(true));
                app.setCallMode(0);
                this.callHandler.sendEmptyMessage(8);

                Log.d(TAG, "PRE_CALL_DIALOG");
                LinphoneManager.stopProximitySensorForActivity(instance);
                LinphoneManager.removeListener(instance);
                LinphoneManager.getInstance().changeStatusToOnline();

                // The message defaults to the internet check text, and the fail reason to timeout,
                // for events without a specific branch.
                String dialogMsg = this.getString(R.string.common_utils_check_internet);
                app.setFailReason("timeout");
                // message.what selects the text and failure code: 7 timeout gives 10, 3 gives 11,
                // 4 gives 14, 5 gives 15 and 13 gives 12. Any other event records 20 when call
                // info exists.
                if (message.what == 7) {
                    dialogMsg = this.getString(R.string.in_bridge_call_timeout_toast);
                    // If currentCallInfo is null the call throws and the catch block runs, so the
                    // dialog text and fail reason are still set.
                    try {
                        currentCallInfo.markFailed(10);
                    } catch (Exception e) {
                        com.a.a.a_2.a("state history 1 on player: ", IncomingCallReceiver.stateHistory);
                        com.a.a.a_2.a("state history 2 on player: ", IncomingCallReceiver.stateTrace);
                        com.a.a.a_2.a("state history 3 on player: ", IncomingCallReceiver.callHistory);
                        com.a.a.a_2.a(e);
                    }
                    app.setFailReason("timeout");
                } else if (message.what == 3) {
                    dialogMsg = this.getString(R.string.in_bridge_call_on_notuse_toast);
                    try {
                        currentCallInfo.markFailed(11);
                    } catch (Exception e) {
                        com.a.a.a_2.a("state history 1 on player: ", IncomingCallReceiver.stateHistory);
                        com.a.a.a_2.a("state history 2 on player: ", IncomingCallReceiver.stateTrace);
                        com.a.a.a_2.a("state history 3 on player: ", IncomingCallReceiver.callHistory);
                        com.a.a.a_2.a(e);
                    }
                    app.setFailReason("notuse");
                } else if (message.what == 4) {
                    dialogMsg = this.getString(R.string.in_bridge_call_user_absent_toast);
                    try {
                        currentCallInfo.markFailed(14);
                    } catch (Exception e) {
                        com.a.a.a_2.a("state history 1 on player: ", IncomingCallReceiver.stateHistory);
                        com.a.a.a_2.a("state history 2 on player: ", IncomingCallReceiver.stateTrace);
                        com.a.a.a_2.a("state history 3 on player: ", IncomingCallReceiver.callHistory);
                        com.a.a.a_2.a(e);
                    }
                    app.setFailReason("notuse");
                } else if (message.what == 5) {
                    dialogMsg = this.getString(R.string.in_bridge_call_gcm_error_toast);
                    try {
                        currentCallInfo.markFailed(15);
                    } catch (Exception e) {
                        com.a.a.a_2.a("state history 1 on player: ", IncomingCallReceiver.stateHistory);
                        com.a.a.a_2.a("state history 2 on player: ", IncomingCallReceiver.stateTrace);
                        com.a.a.a_2.a("state history 3 on player: ", IncomingCallReceiver.callHistory);
                        com.a.a.a_2.a(e);
                    }
                    app.setFailReason("error");
                } else if (message.what == 13) {
                    dialogMsg = this.getString(R.string.in_bridge_call_on_not_wifi_toast);
                    try {
                        currentCallInfo.markFailed(12);
                    } catch (Exception e) {
                        com.a.a.a_2.a("state history 1 on player: ", IncomingCallReceiver.stateHistory);
                        com.a.a.a_2.a("state history 2 on player: ", IncomingCallReceiver.stateTrace);
                        com.a.a.a_2.a("state history 3 on player: ", IncomingCallReceiver.callHistory);
                        com.a.a.a_2.a(e);
                    }
                    app.setFailReason("notwifi");
                } else if (currentCallInfo != null) {
                    currentCallInfo.markFailed(20);
                }

                // With a ready SIM, the custom dialog closes the screen from confirm or cancel; it
                // is skipped while the screen is already finishing.
                if (TelephonyAudioHelper.isSimReady()) {
                    if (!isFinishing()) {
                        try {
                            showConfirmDialog(dialogMsg, app.getCurrentAddress().number);
                        } catch (Exception e) {
                            com.a.a.a_2.a("state history 1 on player: ", IncomingCallReceiver.stateHistory);
                            com.a.a.a_2.a("state history 2 on player: ", IncomingCallReceiver.stateTrace);
                            com.a.a.a_2.a("state history 3 on player: ", IncomingCallReceiver.callHistory);
                            com.a.a.a_2.a("state history 4 on player: ", IncomingCallReceiver.eventHistory);
                            com.a.a.a_2.a("pstn_to_bridge: ", "" + (app.getBooleanValue("pstn_to_bridge") ? "true" : "false"));
                            com.a.a.a_2.a(e);
                        }
                    }
                    break;
                }
                // Without a ready SIM, a plain alert is used; confirm and cancel both reset the
                // call mode to -1, broadcast END and close the screen.
                AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                builder.setMessage(dialogMsg);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        app.setCallMode(-1);
                        CallUtils.broadcastPhoneState("END");
                        finish();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        app.setCallMode(-1);
                        CallUtils.broadcastPhoneState("END");
                        finish();
                    }
                });
                builder.show();
                break;
            }
            // State 10 only sends event 8, which resets it to 0 with an END broadcast.
            case 10: {
                callHandler.sendEmptyMessage(8);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Cancels both refresh retries and the deferral window together. It is used when the machine
     * returns to idle, places or finds the call running, requests the change to the phone network,
     * and in onDestroy.
     */
    private void cancelPendingTasks() {
        this.cancelFirstRefresh();
        this.cancelSecondRefresh();
        this.cancelTimeout();
    }
}
