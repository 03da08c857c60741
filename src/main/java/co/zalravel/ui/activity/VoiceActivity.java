/*
 * Records a voice message for one phone number, lets the user preview it through selectable voice
 * effects, and sends it. Recording runs in a bound VoiceRecorderService: binding starts in
 * initViews, and onServiceConnected installs a listener and starts recording. The listener's
 * callbacks then drive the UI: progress and volume updates, deferred previews, effect conversion
 * and playback, and finishing once the message is sent. The audio mode, speakerphone, music volume
 * and proximity sensor are changed for the screen's lifetime, and onDestroy restores or releases
 * each of them.
 */
package co.zalravel.ui.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.data.CallRecord;
import co.zalravel.data.ContactCache;
import co.zalravel.chat.model.ChatThread;
import co.zalravel.dev.voice.VoiceBgm;
import co.zalravel.dev.voice.VoiceBgmManager;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.FormatUtils;
import co.zalravel.tool.ProximityWakeLock;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;
import co.zalravel.tool.TelephonyAudioHelper;
import co.zalravel.ui.component.ActionBar;
import co.zalravel.ui.component.VoiceChangeListView;
import co.zalravel.ui.widget.BridgeNetworkImageView;
import co.zalravel.voice.VoicePlayer;
import co.zalravel.voice.VoiceRecorderService;
import co.zalravel.voice.effect.ChillEffect;
import co.zalravel.voice.effect.Effect;
import co.zalravel.voice.effect.FileEffect;
import co.zalravel.voice.effect.FrankenEffect;
import co.zalravel.voice.effect.PlainEffect;
import co.zalravel.voice.effect.SonicEffect;
import co.zalravel.voice.effect.TomEffect;

/**
 * Acts as its own ServiceConnection, so the recorder binder arrives in onServiceConnected on this
 * object.
 */
public class VoiceActivity extends BaseActionBarActivity implements
		ServiceConnection {

	private static final String TAG = VoiceActivity.class.getSimpleName();

	private VoiceRecorderService.RecorderBinder recorderBinder;
	private VoiceChangeListView voiceChangeList;
	private ProgressBar progressBar;
	private ProgressBar volumeBar;
	private View progressLayout;
	private Button sendButton;
	private BridgeNetworkImageView profileImage;
	private TextView nameView;
	private TextView timeView;
	/**
	 * Path of the latest recording or converted file, updated by the onStarted, onStopped and
	 * onConverted callbacks; while null, tapping an effect only logs.
	 */
	private String recordedFile;
	private String phoneNumber;
	/**
	 * The previous audio mode, speakerphone state and music volume are captured in initViews and
	 * written back in onDestroy.
	 */
	private int prevAudioMode;
	private boolean prevSpeakerphone;
	private VoicePlayer voicePlayer;
	/**
	 * Set in onCreate and cleared in onDestroy, so the static accessors report whether a voice
	 * screen currently exists.
	 */
	private static VoiceActivity instance;

	/**
	 * Starts as the plain effect, matching the list item that loadVoiceEffects marks as selected.
	 */
	private Effect selectedEffect = new PlainEffect();
	private SensorManager sensorManager;
	private AudioManager audioManager;
	private ProximityWakeLock proximityListener;
	/**
	 * Set when an effect is tapped while recording is still running, so the preview waits until
	 * onStopped has a finished file.
	 */
	private boolean pendingPreview = false;
	private boolean serviceBound = false;
	private int prevStreamVolume;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		// Paired with TelephonyAudioHelper.resumeMusic in onDestroy.
		TelephonyAudioHelper.requestAudioFocusIfMusicActive();

		phoneNumber = getIntent().getStringExtra("phone_num");
		// Sending a voice message to the user's own registered number is refused, and the screen
		// closes at once.
		if (SpUtils.getString2("registered_phone").equals(phoneNumber)) {
			Toast.makeText(this,
					getString(R.string.bridge_voice_block_me),
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
			ChatThread groupToSend = ContactCache.getInstance().findGroup(phoneNumber);
			// The group check is skipped in debug builds, so the unsupported-receiver refusal only
			// happens in release builds.
			if (groupToSend != null && !AppUtils.isFeatureSupported(0, groupToSend.findPrimaryMessage().localTag, groupToSend.findPrimaryMessage().remoteTag) && !BridgeApplication.getInstance().isDebugBuild()) {
				Toast.makeText(this, getString(R.string.bridge_voice_receiver_fail), Toast.LENGTH_SHORT).show();
				finish();
			} else {
				// Both early exits finish without reaching initViews, so audioManager stays null
				// and serviceBound stays false; the null and flag checks in onDestroy depend on
				// this.
				initViews();
				startProximitySensor();
			}
		}
	}

	public static boolean initLayout() {
		return instance != null;
	}

	public static VoiceActivity getInstance() {
		return instance;
	}

	private void initViews() {
		setContentView(R.layout.activity_voice);
		setActionBarBackground(R.color.bridge_bar_voice);
		setActionBarSubtitle(getString(R.string.bridge_voice_title), ActionBar.CENTER_TITLE);

		profileImage = (BridgeNetworkImageView) findViewById(R.id.profile_img);
		nameView = (TextView) findViewById(R.id.name);
		timeView = (TextView) findViewById(R.id.time);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		volumeBar = (ProgressBar) findViewById(R.id.volume);

		// Progress is set in milliseconds by onProgress and onStopped, so a maximum of 60000 means
		// the bar fills at 60 seconds.
		progressBar.setMax(60000);

		progressLayout = findViewById(R.id.voice_progress);
		progressLayout.setVisibility(View.GONE);

		CallRecord contact = ContactCache.getInstance().findContactByNumber(
				phoneNumber);
		if (contact == null) {
			contact = new CallRecord(phoneNumber);
		}
		String name = getIntent().getStringExtra("name");
		if (StringUtils.isEmptyOrNull(name)) {
			name = getString(R.string.no_name);
		}
		nameView.setText(contact.formatName(name));
		final String imageUrl;
		// A missing, empty or "default" ringtone value makes the image come from the intent's
		// "image" extra; any other value is used directly as the image URL.
		if (contact.ringtone == null || contact.ringtone.length() == 0
				|| contact.ringtone.equals("default")) {
			imageUrl = getIntent().getStringExtra("image");
		} else {
			imageUrl = contact.ringtone;
		}
		ApiClient.loadUrlImage(imageUrl, profileImage, 4,
				R.drawable.ic_profile_circle, R.drawable.ic_profile_circle);

		sendButton = (Button) findViewById(R.id.voice_send_btn);
		// Stays disabled until the onStarted callback, so a click can only happen after
		// recorderBinder has been assigned.
		sendButton.setEnabled(false);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Preview playback is stopped first, and the button is disabled so the message
				// cannot be sent twice; onSent then closes the screen.
				if (voicePlayer.isPlaying()) {
					voicePlayer.stopPlaying2();
				}
				sendButton.setEnabled(false);
				progressLayout.setVisibility(View.VISIBLE);
				recorderBinder.sendVoice();
			}
		});

		voiceChangeList = (VoiceChangeListView) findViewById(R.id.voice_change_list_view);
		voiceChangeList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Effect effect = ((VoiceChangeListView.VoiceItem) voiceChangeList.getVoiceItem(position)).effect;
						if (recorderBinder == null) {
							return;
						}
						// If stopRecording returns true, the tapped effect is stored and applied
						// later in onStopped; otherwise the existing file is previewed right away.
						if (recorderBinder.stopRecording()) {
							pendingPreview = true;
							selectedEffect = effect;
						} else {
							if (recordedFile == null) {
								Log.d(TAG, "None Message");
							} else {
								playEffect(effect);
							}
						}
					}
				});
		loadVoiceEffects();

		// Binding is asynchronous, and recording only begins once onServiceConnected runs;
		// serviceBound records whether unbindService is needed later.
		serviceBound = bindService(new Intent(this, VoiceRecorderService.class), this,
				BIND_AUTO_CREATE);

		voicePlayer = new VoicePlayer(this);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		prevAudioMode = audioManager.getMode();
		prevSpeakerphone = audioManager.isSpeakerphoneOn();
		// Playback uses communication mode through the speaker at maximum music volume; all three
		// settings are restored in onDestroy.
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		if (!prevSpeakerphone) {
			audioManager.setSpeakerphoneOn(true);
		}
		prevStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
	}

	private void playEffect(Effect effect) {
		// Tapping an effect while a preview is playing stops it and replaces the player with a
		// fresh one. If the tapped effect is the one already selected, nothing else happens, so a
		// second tap on the playing effect just stops it.
		if (voicePlayer.isPlaying()) {
			voicePlayer.stopPlaying2();
			voicePlayer = new VoicePlayer(this);

			if (selectedEffect.equals(effect)) {
				return;
			}
		}

		// Conversion runs in the service; onConverted later hides the progress layout, re-enables
		// sending and plays the converted file.
		sendButton.setEnabled(false);
		progressLayout.setVisibility(View.VISIBLE);
		recorderBinder.setEffect(effect);

		selectedEffect = effect;
	}

	@Override
	protected void onDestroy() {
		// Cleared first so the static accessors stop returning this activity while it is being
		// torn down.
		instance = null;
		try {
			if (voicePlayer != null) {
				voicePlayer.stopPlaying2();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		super.onDestroy();

		// Unbinding only happens when bindService succeeded, and the binder is dropped so no later
		// callback uses it.
		if (serviceBound) {
			unbindService(this);
			serviceBound = false;
			recorderBinder = null;
		}

		if (audioManager != null) {
			audioManager.setMode(prevAudioMode);
			audioManager.setSpeakerphoneOn(prevSpeakerphone);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prevStreamVolume, 0);
		}

		stopProximitySensor();
		TelephonyAudioHelper.resumeMusic();
	}

	private void loadVoiceEffects() {
		addEffectResource(R.drawable.ic_deflt_vcm_n, R.string.bridge_voice_change_none, new PlainEffect(), true);
		addEffectResource(R.drawable.ic_tom_vcm_n, R.string.bridge_voice_change_tom, new TomEffect(), false);
		addEffectResource(R.drawable.ic_franken_vcm_n, R.string.bridge_voice_change_franken, new FrankenEffect(), false);
		addEffectResource(R.drawable.ic_ghostly_vcm_n, R.string.bridge_voice_change_chill, new ChillEffect(), false);
		// Debug builds also list a sonic effect and one file effect for each playable background
		// track.
		if (BridgeApplication.getInstance().isDebugBuild()) {
			addEffectResource(R.drawable.ic_n_brdgcll_noti, R.string.bridge_voice_vibration, new SonicEffect("sonic", 0.7f, 1.7f, 1f), false);
			for (final VoiceBgm bgm : VoiceBgmManager.getInstance().getPlayable()) {
				addRemoteEffect(bgm.iconPath, bgm.name, new FileEffect(bgm.name, bgm.filePath), false);
			}
		}
	}

	private void addEffectResource(int resId, int messageId, Effect effect, boolean selected) {
		VoiceChangeListView.VoiceItem voiceItem = new VoiceChangeListView.VoiceItem();
		voiceItem.iconResId = resId;
		voiceItem.title = getString(messageId);
		voiceItem.selected = selected;
		voiceItem.effect = effect;
		voiceChangeList.addItem(voiceItem);
	}

	/**
	 * Same as addEffectResource, except that the icon is loaded from a URL instead of a drawable
	 * resource.
	 */
	private void addRemoteEffect(String url, String title, Effect effect, boolean selected) {
		VoiceChangeListView.VoiceItem voiceItem = new VoiceChangeListView.VoiceItem();
		voiceItem.iconUrl = url;
		voiceItem.title = title;
		voiceItem.selected = selected;
		voiceItem.effect = effect;
		voiceChangeList.addItem(voiceItem);
	}

	@Override
	public void onServiceConnected(ComponentName className,
			IBinder serviceBinder) {
		Log.d(TAG, "VoiceRecorderService onServiceConnected");
		// Only a connection to VoiceRecorderService is accepted; any other component name is
		// ignored.
		if (VoiceRecorderService.class.getName()
				.equals(className.getClassName())) {
			recorderBinder = (VoiceRecorderService.RecorderBinder) serviceBinder;
			recorderBinder.setListener(new VoiceRecorderService.RecorderListener() {
				@Override
				public void onStarted(String filePath) {
					recordedFile = filePath;
					sendButton.setEnabled(true);
					progressBar.setProgress(0);
				}

				@Override
				public void onStopped(String filePath, long duration) {
					recordedFile = filePath;
					timeView.setText(FormatUtils.formatDuration(duration));
					progressBar.setProgress((int) duration);
					volumeBar.setProgress(0);

					// Runs the preview deferred by the item-click handler, now that the recording
					// file is final.
					if (pendingPreview) {
						playEffect(selectedEffect);
						pendingPreview = false;
					}
					// Once recording stops, the proximity sensor is no longer needed;
					// stopProximitySensor tolerates a second call from onDestroy.
					stopProximitySensor();
				}

				@Override
				public void onSent(boolean completed) {
					// A result is set only when sending completed, but the screen closes in both
					// cases.
					if (completed) {
						setResult(RESULT_OK);
					}
					finish();
				}

				@Override
				public void onProgress(int volume, long millis) {
					// Clamps the level to 0..25 before display; for example, 40 is shown as 25 and
					// -3 as 0.
					if (volume < 0) {
						volume = 0;
					} else if (volume > 25) {
						volume = 25;
					}
					volumeBar.setProgress(volume);
					progressBar.setProgress((int) millis);
					timeView.setText(FormatUtils.formatDuration(millis));
				}

				@Override
				public void onFailed() {
					sendButton.setEnabled(true);
					volumeBar.setProgress(0);
				}

				@Override
				public void onConverted(String filePath) {
					progressLayout.setVisibility(View.GONE);
					sendButton.setEnabled(true);
					recordedFile = filePath;
					voicePlayer.playFile(filePath);
				}

				@Override
				public void onTimeout() {
					sendButton.setEnabled(false);
					progressLayout.setVisibility(View.VISIBLE);
				}

				@Override
				public void onSaved(String s) {
					progressLayout.setVisibility(View.GONE);
					sendButton.setEnabled(true);
				}
			});
			progressBar.setProgress(0);
			// Recording starts as soon as the binder is ready, and a failed start closes the
			// screen.
			if (!recorderBinder.startRecording(phoneNumber)) {
				finish();
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		Log.d(TAG, "VoiceRecorderService onServiceDisconnected");
		if (VoiceRecorderService.class.getName()
				.equals(className.getClassName())) {
			/*
			 * This is called when the connection with the service has been
			 * unexpectedly disconnected -- that is, its process crashed.
			 */
		}
	}

	private void startProximitySensor() {
		// Uses the static instance, which onCreate has already set to this activity before calling
		// this method.
		sensorManager = (SensorManager) instance
				.getSystemService(Context.SENSOR_SERVICE);
		// Both callbacks are empty, so the wake-lock listener gets no extra work to run on
		// proximity changes.
		proximityListener = new ProximityWakeLock(instance, new Runnable() {
			@Override
			public void run() {
			}
		}, new Runnable() {
			@Override
			public void run() {
			}
		});
		sensorManager.registerListener(proximityListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
				8);
	}

	private void stopProximitySensor() {
		// Nulling both fields makes repeated calls harmless, as when onStopped and onDestroy each
		// call this method.
		if (sensorManager != null && proximityListener != null) {
			sensorManager.unregisterListener(proximityListener);
			sensorManager = null;
			proximityListener = null;
		}
	}
}
