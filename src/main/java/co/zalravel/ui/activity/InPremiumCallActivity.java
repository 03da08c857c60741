/*
 * Runs the screen of an outgoing premium VOIP call made through a SinchConnection. onCreate reads
 * the shared "premium_alive" flag: if it is false it sends the user back to the main activity and
 * finishes; otherwise it builds the views, starts a background "connecting" animation and
 * connects, and on connect attaches a CallEventListener to the call named by currentCallId. That
 * listener starts both chronometers when the call is established and tears the call down when it
 * ends. The end button, the END_CALL broadcast and the listener can all call endCall, whose
 * isCallEnded guard makes the teardown run once. Static fields (instance, currentCallId,
 * callStartTime, the timers, premiumCallManager) outlive a single instance, so a relaunch with
 * "setPreviousTimeBase" resumes the running timer.
 */
package co.zalravel.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.app.AppState.CallState;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.EnabledFlag;
import co.zalravel.chat.model.ChatThread;
import co.zalravel.data.CallInfo;
import co.zalravel.data.ContactCache;
import co.zalravel.premium.PremiumCallManager;
import co.zalravel.premium.SinchConnection;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.CallAudioManager;
import co.zalravel.tool.CallUtils;
import co.zalravel.ui.component.ActionBar;
import co.zalravel.ui.component.ChildInCallButton;
import co.zalravel.ui.widget.BridgeNetworkImageView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallEndCause;
import com.sinch.android.rtc.calling.CallListener;

import java.util.HashMap;
import java.util.List;

import org.linphone.LinphoneUtils;

/**
 * Shows the in-call screen of a premium (VOIP) call placed through Sinch, with a call timer, a
 * keypad for DTMF tones and buttons to hide the screen, mute the microphone and switch the speaker.
 */
public class InPremiumCallActivity extends BaseActionBarActivity implements
  View.OnClickListener, View.OnTouchListener {

  public static final String TAG = InPremiumCallActivity.class.getSimpleName();
  /**
   * Application singleton that holds the shared "premium_alive" and "do_premium_call" flags and
   * the current CallInfo.
   */
  public static final BridgeApplication app = BridgeApplication.getInstance();

  /**
   * Set in onCreate and onResume. Cleared in onDestroy, finish and endCall's delayed step. The
   * keypad toggle registers it as the touch listener for the keys.
   */
  private static InPremiumCallActivity instance = null;

  /**
   * Written by proximityListener on each reading: true when the distance is 1 or less.
   */
  public static boolean isProximityNear = false;
  public static boolean isForeground = true;
  /**
   * Set in onCreate by whether the device reports a proximity sensor. It is only assigned on the
   * "premium_alive" branch.
   */
  public static boolean proximitySensorAvailable;
  /**
   * Static, so each onCreate puts the same twelve keys again and only overwrites the earlier
   * entries.
   */
  private static final HashMap<Character, Integer> dtmfToneMap =
  new HashMap<Character, Integer>();

  /**
   * Registered only on the "premium_alive" branch of onCreate. onDestroy unregisters it under the
   * same isPremiumAlive check, because on the other branch it is never created.
   */
  private BroadcastReceiver callActionReceiver;
  private ChatThread contact;
  /**
   * Static id of the call. It comes from the "call_id" extra, or from initPremiumCall when that
   * gets a non-null id. It is used to look up the Call for listeners and DTMF, and to hang it up.
   */
  private static String currentCallId;
  /**
   * Main-layout timer. It is kept in step with keypadCallTimer, which is only visible while the
   * keypad is open.
   */
  public static Chronometer callTimer;
  public static Chronometer keypadCallTimer;

  /**
   * Static and null until initPremiumCall runs. For that reason the end paths and onTouch check it
   * before use.
   */
  private static SinchConnection premiumCallManager;
  /**
   * elapsedRealtime when the call was established. Because it is static, a new instance started
   * with "setPreviousTimeBase" can set both timers to the same base and keep counting.
   */
  private static long callStartTime;
  /**
   * startPremiumCall sets this to null through initPremiumCall; onCreate then overwrites it with
   * the "numberCall" extra.
   */
  private String callNumber;
  /**
   * Audio mode captured before the call changes anything. onDestroy restores it whichever branch
   * onCreate took.
   */
  private int savedAudioState;

  // Sensor
  private SensorManager sensorManager;
  private Sensor proximitySensor;

  // Power
  private PowerManager powerManager;
  /**
   * Acquired and released only through acquireWakeLock and releaseWakeLock, which check isHeld
   * first.
   */
  private PowerManager.WakeLock proximityWakeLock; // turn off the screen

  private ChildInCallButton hideButton;
  private ChildInCallButton muteButton;
  private ChildInCallButton keypadButton;
  private ChildInCallButton speakerButton;

  /* in call variable */
  static ToneGenerator toneGenerator = null;
  private RelativeLayout contentsLayout;
  private RelativeLayout profileLayout;
  /**
   * Flipped on each keypad click and decides whether the keypad or the profile view is shown.
   */
  private boolean isKeypadShown;
  private LinearLayout keypadLayout;
  /**
   * Static, so if a later intent lacks the "name" extra the previous call's name is still shown.
   */
  private static String contactName;
  /**
   * Static like contactName. A missing "numberTxt" extra keeps the previous number for the contact
   * lookup and the photo load.
   */
  private static String phoneNumber;
  private Long elapsedOffset;
  private Long startTimeMillis;

  /**
   * Built from raw resource URIs in onCreate. It may be null, which is why onDestroy checks it
   * before release.
   */
  private MediaPlayer connectingTonePlayer;
  private MediaPlayer endCallPlayer;

  private BridgeNetworkImageView photoView;

  /**
   * Snapshot of the "premium_alive" flag taken in onCreate. onDestroy uses it to release only the
   * resources that the alive branch created.
   */
  private boolean isPremiumAlive;

  // Sound for completed call
  SoundPool soundPool;
  /**
   * Id returned by soundPool.load. endCall plays it when the call ends.
   */
  int endCallSoundId;
  TextView nameText;
  RelativeLayout endCallLayout;
  EditText keyboardInput;

  private final String startAction = "start_activity";
  private Handler uiHandler = new Handler();
  /**
   * Loop condition of the connecting animation thread. It is cleared when the call is established,
   * when it ends, or when the call id does not resolve. Until it is cleared the thread keeps
   * overwriting the timer text.
   */
  private boolean isConnecting = true;
  /**
   * Set only by the end button. onCallEnded then skips the credit check for a call the user hung
   * up.
   */
  private boolean isEndClicked = false;
  /**
   * Guard that lets endCall run its teardown once, even though several end paths call it.
   */
  private boolean isCallEnded = false;

  private final String deniedValue = "DENIED";
  // PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK
  private int wakeLockFlag = 32;

  final int sdkVersion = Build.VERSION.SDK_INT;

  /**
   * Returns the live instance, or null after finish, onDestroy or endCall's delayed step.
   */
  public static InPremiumCallActivity initLayout() {
    return instance;
  }

  /**
   * True between onCreate or onResume and finish or onDestroy. It logs the instance before
   * answering.
   */
  public static boolean hasInstance() {
    Log.d("premium1", "instance InPremiumCallActivity: " + instance);
    return instance != null;
  }

  /**
   * Either redirects and finishes when no premium call is alive, or sets up the timers, the call
   * connection, the views, the audio, the broadcast receiver and the proximity sensor. The
   * CallInfo update at the end runs in both cases.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    instance = this;
    Log.d(TAG, "InPremiumCallActivity on Create");

    // Saved here and restored in onDestroy
    savedAudioState = CallAudioManager.getAudioMode();

    setContentView(R.layout.activity_in_premium_call);
    setBackButtonEnabled(false);
    setActionBarSubtitle(getString(R.string.premium_call_bridge),
      ActionBar.CENTER_TITLE);
    setActionBarBackground(R.color.bridge_bar_premium);

    // Clears the request flag on entry; endCall clears it again when the call ends.
    app.putValue("do_premium_call", false);
    isPremiumAlive = app.getBooleanValue("premium_alive");

    Log.d("premium1", "on create start call: " + isPremiumAlive);

    // When no call is alive, nothing below is created: no views, receiver, sensor or sound pool.
    // finish() also nulls instance.
    if (!isPremiumAlive) {
      Intent homeIntent =
        new Intent(app.getApplicationContext(), NewMainActivity.class)
          .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      homeIntent.putExtra("fragment", "recent");
      app.getApplicationContext().startActivity(homeIntent);
      finish();
    } else {
      callTimer = (Chronometer) findViewById(R.id.txt_call_timeCounter);
      keypadCallTimer = (Chronometer) findViewById(R.id.txt_call_timeCounter_keypad);
      // A relaunch during a running call sets both timers from the static callStartTime and skips
      // the ringtone and the connecting animation.
      if (getIntent().getBooleanExtra("setPreviousTimeBase", false)) {
        callTimer.setBase(callStartTime);
        callTimer.start();
        keypadCallTimer.setBase(callStartTime);
        keypadCallTimer.start();
      } else {
        CallUtils.startIncomingRingtone();
        // Every 700 ms, while isConnecting is true, posts the connecting text to both timers
        // through uiHandler. The view may only be touched on the UI thread.
        Thread connectingHandler = new Thread() {
          @Override
          public void run() {
            while (isConnecting) {
              final String connectingText =
                getString(R.string.in_bridge_call_connecting);
              uiHandler.post(new Runnable() {
                @Override
                public void run() {
                  // Cuts 2 - (count % 3) characters from the end and pads with the same number of
                  // spaces, so the text width stays the same. Count 0 drops 2 characters and adds
                  // 2 spaces, count 1 drops 1 and adds 1, and count 2 shows the full text. This
                  // repeats every three ticks.
                  callTimer.setText(connectingText.substring(0,
                    connectingText.length() - (2 - connectingDotCount % 3))
                    + "   ".substring(0, 2 - connectingDotCount % 3));
                  keypadCallTimer.setText(connectingText.substring(0,
                    connectingText.length() - (2 - connectingDotCount % 3))
                    + "   ".substring(0, 2 - connectingDotCount % 3));
                }
              });
              connectingDotCount++;

              try {
                Thread.sleep(700);
              } catch (InterruptedException e1) {
                Log.d("number", e1.toString());
              }
            }
          }
        };
        connectingHandler.start();
      }

      app.getTracker(BridgeApplication.TrackerId.APP_TRACKER);

      currentCallId = getIntent().getStringExtra("call_id");
      Log.d("premium1", "mCallId on create InPremiumCallActivity? " + currentCallId);

      // The call connection is only started when the launching intent names a call id.
      if (currentCallId != null) {
        startPremiumCall(this);
      }

      Log.d("premium1", "InPremiumCallActivity onCreate");

      elapsedOffset = 0L;
      startTimeMillis = System.currentTimeMillis();

      // One stream on the voice-call stream. The end sound is loaded now, so endCall can play it
      // without waiting.
      soundPool = new SoundPool(1, AudioManager.STREAM_VOICE_CALL, 0);
      endCallSoundId = soundPool.load(this, R.raw.midore, 1);

      View background = findViewById(R.id.layout_call_bg);

      // Optional theme image in app-private storage, drawn as the call background scaled to the
      // display.
      final String imagePath = this.getFilesDir().getAbsolutePath() + "/theme.png";
      BitmapFactory.Options options;
      int outWidth;
      int outHeight;

      final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      final Display display = wm.getDefaultDisplay();
      int displayWidth = display.getWidth();
      int displayHeight = display.getHeight();

      options = new BitmapFactory.Options();
      options.inPreferredConfig = Bitmap.Config.RGB_565;
      // The first pass with inJustDecodeBounds only fills outWidth and outHeight and returns no
      // bitmap, so the size is known before any pixels are allocated.
      options.inJustDecodeBounds = true;

      Bitmap bm = BitmapFactory.decodeFile(imagePath, options);
      outWidth = options.outWidth;
      outHeight = options.outHeight;

      // Both operands are ints, so each ratio is truncated before it becomes a float. A
      // 4320-pixel-wide image on a 1080 display gives 4, while 1600 on 1080 gives 1.
      float wScale = outWidth / displayWidth;
      float hScale = outHeight / displayHeight;
      // The larger of the two ratios picks the sample size, so the downsampled image still covers
      // the bigger mismatch.
      float scale = wScale > hScale ? wScale : hScale;

      // Example: a scale of 5 falls to the ">= 4" rung, so inSampleSize is 4. A scale of 0 (image
      // smaller than the display) matches no rung and leaves the default.
      if (scale >= 8)
        options.inSampleSize = 8;
      else if (scale >= 6)
        options.inSampleSize = 6;
      else if (scale >= 4)
        options.inSampleSize = 4;
      else if (scale >= 2)
        options.inSampleSize = 2;
      else if (scale >= 1)
        options.inSampleSize = 1;

      // Second pass, now loading pixels with the chosen inSampleSize and the RGB_565 config.
      options.inJustDecodeBounds = false;
      bm = BitmapFactory.decodeFile(imagePath, options);
      bm = BitmapFactory.decodeFile(imagePath, options);

      final BitmapDrawable drawable = new BitmapDrawable(bm);
      Log.i("nullchecking",
        "isNull? layout_call_bg ? " + (background == null) + " Drawable ? " + (drawable == null));
      background.setBackgroundDrawable(drawable);

      // All four buttons share the same normal and pressed backgrounds and differ in icon,
      // listener and title. setBackgroundPressed later marks their on state.
      hideButton = (ChildInCallButton) findViewById(R.id.hide_btn);
      hideButton.setBackgroundResources(
        R.drawable.frm_rnd_cllsn_s,
        R.drawable.frm_rnd_frcll_p);
      hideButton.setIconResource(R.drawable.ic_dwn_cllsn_n);
      hideButton.setOnClickListener(hideClickListener);
      hideButton.setTitle(getString(R.string.in_bridge_call_hide));

      muteButton = (ChildInCallButton) findViewById(R.id.mute_btn);
      muteButton.setBackgroundResources(
        R.drawable.frm_rnd_cllsn_s,
        R.drawable.frm_rnd_frcll_p);
      muteButton.setIconResource(R.drawable.ic_sndon_cllsn_n);
      muteButton.setOnClickListener(muteClickListener);
      muteButton.setTitle(getString(R.string.in_bridge_call_mute));

      keypadButton = (ChildInCallButton) findViewById(R.id.keypad_btn);
      keypadButton.setBackgroundResources(
        R.drawable.frm_rnd_cllsn_s,
        R.drawable.frm_rnd_frcll_p);
      keypadButton.setIconResource(R.drawable.ic_keypad_cllsn_n);
      keypadButton.setOnClickListener(keypadClickListener);
      keypadButton.setTitle(getString(R.string.in_bridge_call_keypad));

      speakerButton = (ChildInCallButton) findViewById(R.id.speaker_btn);
      speakerButton.setBackgroundResources(
        R.drawable.frm_rnd_cllsn_s,
        R.drawable.frm_rnd_frcll_p);
      speakerButton.setIconResource(R.drawable.ic_vlmon_cllsn_n);
      speakerButton.setOnClickListener(speakerClickListener);
      speakerButton.setTitle(getString(R.string.in_bridge_call_speaker));

      keypadLayout = (LinearLayout) findViewById(R.id.layout_keypad);
      contentsLayout = (RelativeLayout) findViewById(R.id.contents_layout);
      profileLayout = (RelativeLayout) findViewById(R.id.profile_layout);

      Intent startingIntent = getIntent();
      if (startingIntent.hasExtra("name")) {
        contactName = getIntent().getStringExtra("name");
      }

      nameText = (TextView) findViewById(R.id.txt_in_bridge_call_name);
      nameText.setText(contactName);

      if (getIntent().hasExtra("numberTxt")) {
        phoneNumber = getIntent().getStringExtra("numberTxt");
      }

      // Looks up the cached group for phoneNumber, which may still hold the previous call's
      // number.
      contact =
      ContactCache.getInstance().findGroup(phoneNumber);

      photoView =
      (BridgeNetworkImageView) findViewById(R.id.img_in_bridge_call_photo);

      BridgeNetworkImageView profileBackgroundImage =
      (BridgeNetworkImageView) findViewById(R.id.profile_background);
      ApiClient.setDefaultImage(profileBackgroundImage,
        R.drawable.frm_profile);

      endCallLayout =
      (RelativeLayout) findViewById(R.id.end_call_layout);
      endCallLayout.setOnClickListener(this);

      // Reads the wake-lock flag by reflection. On any Throwable the value given in the field
      // declaration stays.
      try {
        wakeLockFlag = PowerManager.class.getClass()
          .getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK")
          .getInt(null);
      } catch (Throwable e) {
        // Nothing
      }

      powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
      // The wake lock is tagged with the activity's local class name and used by the proximity
      // listener to turn the screen off.
      proximityWakeLock = powerManager.newWakeLock(wakeLockFlag,
        getLocalClassName());
      // Loads the remote profile photo for phoneNumber into photoView.
      ApiClient.loadUserImage(phoneNumber, photoView, 2);

      // MediaPlayer.create returns null when the resource cannot be opened. onDestroy null-checks
      // both players for this reason.
      connectingTonePlayer =
      MediaPlayer.create(app, Uri.parse("android.resource://"
        + getPackageName() + "/2131165211"));
      endCallPlayer =
      MediaPlayer.create(app, Uri.parse("android.resource://"
        + getPackageName() + "/2131165204"));

      keyboardInput =
      (EditText) findViewById(R.id.et_in_bridge_call_keyboard);

      // Maps each keypad character to its ToneGenerator DTMF constant, with '#' to TONE_DTMF_P and
      // '*' to TONE_DTMF_S.
      dtmfToneMap.put('1', ToneGenerator.TONE_DTMF_1);
      dtmfToneMap.put('2', ToneGenerator.TONE_DTMF_2);
      dtmfToneMap.put('3', ToneGenerator.TONE_DTMF_3);
      dtmfToneMap.put('4', ToneGenerator.TONE_DTMF_4);
      dtmfToneMap.put('5', ToneGenerator.TONE_DTMF_5);
      dtmfToneMap.put('6', ToneGenerator.TONE_DTMF_6);
      dtmfToneMap.put('7', ToneGenerator.TONE_DTMF_7);
      dtmfToneMap.put('8', ToneGenerator.TONE_DTMF_8);
      dtmfToneMap.put('9', ToneGenerator.TONE_DTMF_9);
      dtmfToneMap.put('0', ToneGenerator.TONE_DTMF_0);
      dtmfToneMap.put('#', ToneGenerator.TONE_DTMF_P);
      dtmfToneMap.put('*', ToneGenerator.TONE_DTMF_S);

      if (toneGenerator != null) {
        toneGenerator.release();
      }
      // A new generator on the voice-call stream at volume 100, the top of ToneGenerator's 0 to
      // 100 range.
      toneGenerator =
      new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);

      // Each call starts with the speaker off.
      if (CallAudioManager.isSpeakerphoneOn()) {
        CallAudioManager.setSpeakerphone(this, false);
      }

      // Lets other components drive this screen: MUTE and SPEAKER only refresh the buttons from
      // the current audio state, and END_CALL ends the call.
      IntentFilter filter = new IntentFilter();
      filter.addAction("co.zalravel.MUTE");
      filter.addAction("co.zalravel.SPEAKER");
      filter.addAction("co.zalravel.END_CALL");

      callActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if (action != null) {
            if (action.equals("co.zalravel.MUTE")) {
              updateMuteButton();
            } else if (action
              .equals("co.zalravel.SPEAKER")) {
              updateSpeakerButton();
            } else if (action
              .equals("co.zalravel.END_CALL")) {
              // endCall runs first so the screen shows the ended state. Then the network call is
              // hung up. The listener's later onCallEnded hits the isCallEnded guard.
              endCall(false);
              if (premiumCallManager != null) {
                premiumCallManager.endCall(currentCallId);
              }
            }
          }
        }
      };

      // On API 33 and above the receiver is registered as not exported, so only broadcasts from
      // this app (and the system) reach it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(callActionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
      } else {
        registerReceiver(callActionReceiver, filter);
      }

      // If the microphone is off on entry, toggleMute turns it on and refreshes the button, so the
      // call starts unmuted.
      if (!CallAudioManager.isMicrophoneOn()) {
        toggleMute();
      }

      // Runs after the speaker was switched off above, so toggleSpeaker only runs if the speaker
      // still reports on.
      if (CallAudioManager.isSpeakerphoneOn()) {
        toggleSpeaker();
      }

      // Overwrites the null that startPremiumCall left in callNumber.
      callNumber = getIntent().getStringExtra("numberCall");

      sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
      proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

      // With no proximity sensor, no listener is registered and the screen never switches off
      // during the call.
      if (proximitySensor == null) {
        Log.d(TAG, "the devices has no proximity sensor");
        proximitySensorAvailable = false;
      } else {
        Log.d(TAG, "proximity sensor listener started");
        sensorManager.registerListener(proximityListener, proximitySensor,
          SensorManager.SENSOR_DELAY_NORMAL);
        proximitySensorAvailable = true;
      }
    }

    // Runs on both branches. It stores currentCallId in the CallInfo's lastError field and calls
    // setCallInfo even when callInfo is null.
    CallInfo callInfo =
    BridgeApplication.getInstance().getCurrentCallInfo();
    String txt =
    callInfo == null ? "callInfo == null" : callInfo.toString();

    Log.d("sws test", txt);

    if (callInfo != null) {
      callInfo.lastError = currentCallId;
    }

    BridgeApplication.getInstance().setCallInfo(callInfo);

  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    Log.d(TAG, "onNewIntent");
  }

  @Override
  protected void onStart() {
    super.onStart();
    GoogleAnalytics.getInstance(this).reportActivityStart(this);
    Log.d(TAG, "onStart");
  }

  /**
   * Sets instance again so hasInstance stays true while this screen is in front.
   */
  @Override
  protected void onResume() {
    instance = this;
    super.onResume();
    Log.d(TAG, "onResume on state: " + app.getBridgeState());
  }

  @Override
  protected void onPause() {
    super.onPause();
    Log.d(TAG, "onPause");
  }

  @Override
  protected void onStop() {
    super.onStop();
    GoogleAnalytics.getInstance(this).reportActivityStop(this);
    Log.d(TAG, "onStop");
  }

  /**
   * Teardown mirrors onCreate: the receiver, sensor listener, wake lock, sound pool and players
   * are released only if the alive branch created them. The audio mode is restored in every case.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    Log.d(TAG, "onDestroy");
    instance = null;

    if (isPremiumAlive) {
      unregisterReceiver(callActionReceiver);
      sensorManager.unregisterListener(proximityListener, proximitySensor);
      releaseWakeLock();
      soundPool.release();
      if (connectingTonePlayer != null) {
        connectingTonePlayer.release();
      }
      if (endCallPlayer != null) {
        endCallPlayer.release();
      }
    }

    CallAudioManager.setAudioMode(savedAudioState);

  }

  /**
   * Clears instance before closing, so hasInstance turns false at once rather than only at
   * onDestroy.
   */
  @Override
  public void finish() {
    instance = null;
    super.finish();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    Log.d(TAG, "onSaveInstanceState");
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    Log.d(TAG, "onRestoreInstanceState");
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Passes nulls, so currentCallId keeps the id taken from the intent and callNumber becomes null.
   */
  public void startPremiumCall(final Context context) {
    initPremiumCall(context, null, null);
  }

  /**
   * Creates a new static SinchConnection on each call. When it connects, the listener looks up the
   * Call by currentCallId. If found, it posts EnabledFlag(true) and attaches a CallEventListener.
   * If not, it stops the animation and closes the screen.
   */
  public void initPremiumCall(final Context context, String callId,
    String premiumCallNumber) {
    // Assigned before the null check, so a null premiumCallNumber clears callNumber.
    callNumber = premiumCallNumber;
    if (callId != null) {
      currentCallId = callId;
    }
    Log.d("premium1", "initPremiumCall with mCallId? " + currentCallId);
    premiumCallManager = new SinchConnection(context);
    premiumCallManager
      .setConnectionListener(new SinchConnection.ConnectionListener() {

        @Override
        public void onConnected() {
          Call placedCall =
          premiumCallManager.getCall(currentCallId);
          if (placedCall != null) {
            BusHelper.postOnMainThread(new EnabledFlag(true));
            placedCall.addCallListener(new CallEventListener());
            Log.d("premium1", "add call listener on callid: " + currentCallId);
          } else {
            // No such call: close the screen
            Log.e("premium1",
              "Started with invalid callId, aborting.");
            isConnecting = false;
            // finish() is skipped when instance is already null, meaning the screen was closed or
            // destroyed before the service connected.
            if (instance != null) {
              InPremiumCallActivity.this.finish();
            }
          }
        }

        @Override
        public void onDisconnected() {
          Log.d("premium1", "onServiceDisconnected");
        }
      });
  }

  /**
   * Brings the home screen to the front without ending the call; this activity stays in its task.
   */
  private View.OnClickListener hideClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      goToHome();
    }
  };

  /**
   * Tick count of the connecting animation. The background thread increments it and the posted
   * runnables read it.
   */
  int connectingDotCount = 0;

  private View.OnClickListener muteClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      toggleMute();
    }
  };

  /**
   * Flips isKeypadShown and swaps the keypad with the profile view. Each time the keypad opens,
   * the twelve keys get this activity (through instance) as their touch listener; setting it again
   * on a later open only replaces the same listener.
   */
  private View.OnClickListener keypadClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      isKeypadShown = !isKeypadShown;

      TextView name = (TextView) findViewById(R.id.txt_in_bridge_call_name);
      TextView number =
      (TextView) findViewById(R.id.txt_in_bridge_call_number);
      EditText keyboardInput =
      (EditText) findViewById(R.id.et_in_bridge_call_keyboard);

      RelativeLayout keypad1 =
      (RelativeLayout) findViewById(R.id.layout_keypad_1);
      RelativeLayout keypad2 =
      (RelativeLayout) findViewById(R.id.layout_keypad_2);
      RelativeLayout keypad3 =
      (RelativeLayout) findViewById(R.id.layout_keypad_3);
      RelativeLayout keypad4 =
      (RelativeLayout) findViewById(R.id.layout_keypad_4);
      RelativeLayout keypad5 =
      (RelativeLayout) findViewById(R.id.layout_keypad_5);
      RelativeLayout keypad6 =
      (RelativeLayout) findViewById(R.id.layout_keypad_6);
      RelativeLayout keypad7 =
      (RelativeLayout) findViewById(R.id.layout_keypad_7);
      RelativeLayout keypad8 =
      (RelativeLayout) findViewById(R.id.layout_keypad_8);
      RelativeLayout keypad9 =
      (RelativeLayout) findViewById(R.id.layout_keypad_9);
      RelativeLayout keypad0 =
      (RelativeLayout) findViewById(R.id.layout_keypad_0);
      RelativeLayout keypadStar =
      (RelativeLayout) findViewById(R.id.layout_keypad_star);
      RelativeLayout keypadSharp =
      (RelativeLayout) findViewById(R.id.layout_keypad_sharp);

      // The cursor is hidden because digits arrive through onTouch, which inserts at the selection
      // start, not through typing.
      keyboardInput.setCursorVisible(false);

      if (isKeypadShown == false) {
        keypadButton.setBackgroundPressed(false);
        setKeypadVisible(false);
        keyboardInput.setVisibility(View.GONE);
        keyboardInput.setEnabled(false);
      } else {
        keypadButton.setBackgroundPressed(true);
        setKeypadVisible(true);
        keyboardInput.setVisibility(View.VISIBLE);
        keyboardInput.setEnabled(true);
        keypad1.setOnTouchListener(instance);
        keypad2.setOnTouchListener(instance);
        keypad3.setOnTouchListener(instance);
        keypad4.setOnTouchListener(instance);
        keypad5.setOnTouchListener(instance);
        keypad6.setOnTouchListener(instance);
        keypad7.setOnTouchListener(instance);
        keypad8.setOnTouchListener(instance);
        keypad9.setOnTouchListener(instance);
        keypad0.setOnTouchListener(instance);
        keypadStar.setOnTouchListener(instance);
        keypadSharp.setOnTouchListener(instance);
      }
    }
  };

  int keypadRetries = 0;
  int dialState = 0;
  int unusedCounterA = 0;
  int unusedCounterB = 0;
  int unusedCounterC = 0;
  String pendingName = "";
  String pendingNumber = "";
  String pendingCallId = "";

  private View.OnClickListener speakerClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      toggleSpeaker();
    }
  };

  /**
   * Reads the current speaker state, sets the opposite, then syncs the button.
   */
  private void toggleSpeaker() {
    CallAudioManager.setSpeakerphone(this,
      !CallAudioManager.isSpeakerphoneOn());
    updateSpeakerButton();
  }

  /**
   * The button shows pressed while the speaker is on. It is also called from the SPEAKER
   * broadcast.
   */
  private void updateSpeakerButton() {
    if (CallAudioManager.isSpeakerphoneOn()) {
      speakerButton.setBackgroundPressed(true);
    } else {
      speakerButton.setBackgroundPressed(false);
    }
  }

  /**
   * Reads the current microphone state, sets the opposite, then syncs the button.
   */
  private void toggleMute() {
    CallAudioManager.setMicrophoneOn(this,
      !CallAudioManager.isMicrophoneOn());
    updateMuteButton();
  }

  /**
   * Inverse of the speaker button: it shows pressed while the microphone is off, that is, while
   * muted.
   */
  private void updateMuteButton() {
    if (CallAudioManager.isMicrophoneOn()) {
      muteButton.setBackgroundPressed(false);
    } else {
      muteButton.setBackgroundPressed(true);
    }
  }

  /**
   * Launches the home screen in a new task that is left out of recents, so the call screen only
   * goes to the background.
   */
  private void goToHome() {
    Intent startMain = new Intent();
    startMain.setAction(Intent.ACTION_MAIN);
    startMain.addCategory(Intent.CATEGORY_HOME);
    startMain
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    startActivity(startMain);
  }

  /**
   * A distance above 1 counts as far and releases the wake lock; 1 or less counts as near and
   * acquires it. Either change happens only while the app's state is CallState.premium. Example: a
   * reading of 0 turns the screen off, and a reading of 5 turns it back on.
   */
  SensorEventListener proximityListener = new SensorEventListener() {
    @Override
    public void onSensorChanged(SensorEvent se) {

      // If the proximity sensor has a distance metric available, we can use it to
      // find out how far we are from the device
      float distance = se.values[0];
      Log.d(TAG, "sensor distance: " + distance);
      // we only care about the distance. ignore the other event values

      // Check to see if the user is (likely) holding the phone up to their face
      // If they are,turn off the screen
      if (distance > 1) {
        isProximityNear = false;

        // Face moved away: let the screen turn back on
        if (app.getBridgeState() == CallState.premium) {
          releaseWakeLock();
        }
      } else {
        isProximityNear = true;

        // Face is near: turn the screen off
        if (app.getBridgeState() == CallState.premium) {
          acquireWakeLock();
        }
      }

      if (se.sensor.getType() == Sensor.TYPE_PROXIMITY) {
        if (se.values[0] >= se.sensor.getMaximumRange()) {
          // not-NEAR
        } else {
          // NEAR
        }
      }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
      // Do nothing
    }
  };

  /**
   * The end button broadcasts PREMIUM_END and marks the end as user-driven. It ends the call
   * screen at once and hangs up the network call 1000 ms later. The delayed runnable reads static
   * fields, so it still runs after endCall's 800 ms step has finished the activity.
   */
  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.end_call_layout) {

      CallUtils.broadcastPhoneState("PREMIUM_END");

      isEndClicked = true;
      endCall(false);

      Log.d("premium1", "premiumCall? " + premiumCallManager);

      if (premiumCallManager != null) {
        Handler delayEndCall = new Handler();
        delayEndCall.postDelayed(new Runnable() {
          @Override
          public void run() {
            premiumCallManager.endCall(currentCallId);
          }
        }, 1000);
        Log.d("premium1", "end call on mCallId1? " + currentCallId);
      }
    }
  }

  /**
   * After the first call it does nothing. It clears both call flags, stops the connecting
   * animation, shows the end text on both timers and plays the end sound, then returns to
   * NewMainActivity after 800 ms. showCreditDialog selects the "recent_dialog" fragment instead of
   * "recent"; every call in this class passes false.
   */
  public void endCall(final boolean showCreditDialog) {
    Log.d("premium1", "showCreditDialog: " + showCreditDialog);
    if (isCallEnded) {
      return;
    }
    isCallEnded = true;
    app.putValue("premium_alive", false);
    app.putValue("do_premium_call", false);
    // The outgoing ringtone is stopped here only while still connecting; an established call
    // already stopped it in onCallEstablished.
    if (isConnecting == true) {
      CallUtils.stopOutgoingRingtone();
      isConnecting = false;
    }

    callTimer.stop();
    callTimer.setText(getString(R.string.in_bridge_call_end_call));
    keypadCallTimer.stop();
    keypadCallTimer.setText(getString(R.string.in_bridge_call_end_call));

    // Full volume on both channels, priority 1, no loop, normal rate.
    soundPool.play(endCallSoundId, 1F, 1F, 1, 0, 1);

    // The delay gives the end sound and text time to show before the main activity comes forward.
    Handler moveToMain = new Handler();
    moveToMain.postDelayed(new Runnable() {
      @Override
      public void run() {

        Intent homeIntent =
        new Intent(app.getApplicationContext(), NewMainActivity.class)
          .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (showCreditDialog) {
          homeIntent.putExtra("fragment", "recent_dialog");
        } else {
          homeIntent.putExtra("fragment", "recent");
        }
        app.getApplicationContext().startActivity(homeIntent);

        instance = null;
        finish();
      }
    }, 800L);
  }

  /**
   * Volume and back keys go to LinphoneUtils first; returning true consumes the key. Other keys
   * fall through to the default handling.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (LinphoneUtils.onKeyVolumeAdjust(keyCode)) {
      return true;
    }
    if (LinphoneUtils.onKeyBackGoHome(this, keyCode, event)) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * On press, inserts the key's tag at the cursor, highlights the key and sends the same tag as
   * DTMF when the Call can be found. On release, it clears the highlight. Each key view needs a
   * non-null tag. Example: a tag of "5" adds "5" to the field and sends DTMF "5". It returns true
   * so the release event still reaches this listener.
   */
  @Override
  public boolean onTouch(View view, MotionEvent motionEvent) {

    int action = motionEvent.getAction();

    if (action == MotionEvent.ACTION_DOWN) {
      Log.d(TAG, "v.getTag() : " + view.getTag() + "v.getId() : "
        + view.getId());

      keyboardInput.getText().insert(
        keyboardInput.getSelectionStart(), view.getTag().toString());
      view.setBackgroundColor(getResources().getColor(R.color.white50));
      Call placedCall =
      premiumCallManager != null ? premiumCallManager
        .getCall(currentCallId) : null;
      if (placedCall != null) {
        placedCall.sendDTMF(view.getTag().toString());
      }

    } else if (action == MotionEvent.ACTION_UP) {
      view.setBackgroundColor(getResources().getColor(
        android.R.color.transparent));
    }
    return true;
  }

  /**
   * The isHeld check stops repeated "near" readings from acquiring the lock more than once.
   */
  public void acquireWakeLock() {
    if (!proximityWakeLock.isHeld()) {
      proximityWakeLock.acquire();
    }
  }

  /**
   * The isHeld check keeps an unheld lock from being released, which would throw. onDestroy can
   * therefore call this safely whatever the sensor last reported.
   */
  public void releaseWakeLock() {
    if (proximityWakeLock.isHeld()) {
      proximityWakeLock.release();
    }
  }

  /**
   * The keypad timer is shown only with the keypad, because the keypad replaces the content and
   * profile layouts that hold the main timer.
   */
  private void setKeypadVisible(boolean visible) {
    if (visible) {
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

  // VOIP listener section
  private class CallEventListener implements CallListener {

    /**
     * Only DENIED keeps checkCredit true, and even then the credit check runs only when the user
     * did not press end. DENIED does not call endCall here. FAILURE and TIMEOUT show a toast and
     * end the screen, HUNG_UP ends it quietly, and other causes do neither. EnabledFlag(false) is
     * posted for every cause.
     */
    @Override
    public void onCallEnded(final Call call) {
      Log.d("premium1", "Call ended !!! onEndClick: " + isEndClicked);

      CallUtils.broadcastPhoneState("PREMIUM_END");

      final CallEndCause cause = call.getDetails().getEndCause();
      Log.d("premium1", "Call ended. Reason: " + cause.toString());

      boolean checkCredit = true;

      CallUtils.stopOutgoingRingtone();
      // Gives the volume keys back to the default stream now that no call audio is playing.
      setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

      if (BridgeApplication.getInstance().isDebugBuild()) {
        String endMsg =
        "Call ended: " + call.getDetails().toString();
        Log.d("premium1", "endMsg: " + endMsg);
      }

      Log.d("premium1", "onCallEnded cause? " + cause);
      switch (cause) {
        case DENIED:
          checkCredit = true;
          break;
        case FAILURE:
          Toast.makeText(InPremiumCallActivity.app,
            getString(R.string.premium_call_failure),
            Toast.LENGTH_LONG).show();

          endCall(false);
          checkCredit = false;
          break;
        case TIMEOUT:
          Toast.makeText(InPremiumCallActivity.app,
            getString(R.string.premium_call_failure),
            Toast.LENGTH_LONG).show();

          endCall(false);
          checkCredit = false;
          break;
        case HUNG_UP:
          endCall(false);
          checkCredit = false;
          break;
        default:
          checkCredit = false;
          break;
      }

      if (!isEndClicked && checkCredit) {
        PremiumCallManager.checkCreditForCall(call.getCallId());
      }

      BusHelper.postOnMainThread(new EnabledFlag(false));
    }

    /**
     * Stops the connecting animation and sets both timers and the static callStartTime from one
     * clock, so a relaunched screen resumes at the same elapsed time.
     */
    @Override
    public void onCallEstablished(final Call call) {
      Log.d("premium1", "Call established !!!");

      CallUtils.broadcastPhoneState("PREMIUM_ONGOING");

      CallUtils.stopOutgoingRingtone();
      // While the call is live, the volume keys adjust the voice-call stream.
      setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
      isConnecting = false;
      callStartTime = SystemClock.elapsedRealtime();
      callTimer.setBase(SystemClock.elapsedRealtime());
      callTimer.start();
      keypadCallTimer.setBase(SystemClock.elapsedRealtime());
      keypadCallTimer.start();
    }

    /**
     * Copies the call's start time, multiplied by 1000, and its id into the current CallInfo.
     * setCallInfo is called even when there is no CallInfo.
     */
    @Override
    public void onCallProgressing(final Call call) {
      Log.d("premium1", "Call progressing !!!");
      CallInfo callInfo =
      BridgeApplication.getInstance().getCurrentCallInfo();

      if (callInfo != null) {
        callInfo.startTime = call.getDetails().getStartedTime() * 1000L;
        callInfo.lastError = call.getCallId();
      }

      BridgeApplication.getInstance().setCallInfo(callInfo);

    }

    /**
     * Push notifications are not sent; the event is only logged.
     */
    @Override
    public void onShouldSendPushNotification(final Call call,
      final List<PushPair> pushPairs) {
      Log.d(TAG, "onShouldSendPushNotification");
    }
  }

}
