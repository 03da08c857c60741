/*
 * Lets the user pick a call ringtone from six bundled raw sounds or the system default, plays a
 * looping preview of each choice, and saves the choice whenever the screen pauses. onCreate builds
 * lookup tables keyed by each row's layout view id and ticks the row matching the stored
 * "sound_ringtone" key. onClick moves the tick, replaces the preview player and updates
 * selectedRawId and currentRingtone. initLayout then stores the key and points LinphonePreferences
 * at the ringtone.
 */
package co.zalravel.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.tool.FileUtils;
import co.zalravel.tool.SpUtils;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.linphone.LinphonePreferences;

public class SettingsSoundActivity extends BaseActionBarActivity implements View.OnClickListener{
    public static final String TAG = SettingsSoundActivity.class.getSimpleName();

	public static Activity currentActivity;
    
	final static BridgeApplication app = BridgeApplication.getInstance();
    
	private SparseArray<RelativeLayout> radioLayouts = new SparseArray<RelativeLayout>();
	private SparseArray<ImageView> radioImages = new SparseArray<ImageView>();    
	private SparseIntArray ringtoneResIds = new SparseIntArray();
	private SparseArray<String> ringtoneNames = new SparseArray<String>();
    
    /**
     * radioLayoutIds, radioImageIds, ringtoneRawIds and ringtoneKeys are parallel arrays: index i
     * of each describes one row, so reordering one means reordering all four. The last entry is
     * the system default row, with raw id 0 and key "default".
     */
    private int[] radioLayoutIds = {R.id.img_radio1, R.id.img_radio2, R.id.img_radio3, R.id.img_radio4, 
    		R.id.img_radio5, R.id.img_radio6, R.id.img_radio0};
    
    private int[] radioImageIds = {R.id.img1, R.id.img2, R.id.img3, R.id.img4, R.id.img5, R.id.img6, R.id.img0};
    
    private int[] ringtoneRawIds = {R.raw.bell_basic, R.raw.bell_footstep, R.raw.bell_orgol, 
    		R.raw.bell_adventure, R.raw.bell_dubstep, R.raw.bell_sunset, 0};
    
    private String[] ringtoneKeys = {"basic", "footstep", "orgol", "adventure", "dubstep", "sunset", "default"};
    
    private String defaultRingtone = Settings.System.DEFAULT_RINGTONE_URI.toString();
    
    /**
     * After onCreate this holds a key from ringtoneKeys, not a URI. The start value is replaced by
     * the stored preference, which falls back to "default".
     */
    private String currentRingtone = defaultRingtone;
    
    private int selectedRawId = 0;
    
    private AudioManager audioManager;
    
    /**
     * The preview player is replaced on every row click, paused in onPause and released in
     * onDestroy. It stays null until the first click, or after MediaPlayer.create fails.
     */
    private MediaPlayer mediaPlayer;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app.getTracker(BridgeApplication.TrackerId.APP_TRACKER);
		currentActivity = this;
		setContentView(R.layout.activity_settings_sound);
		setActionBarTitle(getString(R.string.setting_sound_title));
        
        Log.d(TAG, "onCreate");
        Log.d(TAG, "defaultRingtone : "+defaultRingtone);
        currentRingtone = SpUtils.getStringOrDefault("sound_ringtone", "default");
        Log.d(TAG, "currentRingtone : "+currentRingtone);
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setVolumeControlStream(AudioManager.STREAM_RING);
        setVolumeControlStream(AudioManager.STREAM_SYSTEM);
		for (int i=0;i<radioLayoutIds.length;i++) {
			radioLayouts.put(radioLayoutIds[i], (RelativeLayout)findViewById(radioLayoutIds[i]));
			radioImages.put(radioImageIds[i], (ImageView)findViewById(radioImageIds[i]));
			radioLayouts.get(radioLayoutIds[i]).setOnClickListener(this);
        	ringtoneResIds.put(radioLayoutIds[i], ringtoneRawIds[i]);
        	ringtoneNames.put(radioLayoutIds[i], ringtoneKeys[i]);
        	// Seeding selectedRawId from the stored key lets a pause with no click save the same
        	// sound again. A stored key that matches no entry leaves the id at 0 and ticks no row.
        	if (ringtoneKeys[i].equals(currentRingtone)) {
        		selectedRawId = ringtoneRawIds[i];
        	}
			if (ringtoneKeys[i].equals(SpUtils.getStringOrDefault("sound_ringtone", "default"))) {
			    radioImages.get(radioImageIds[i]).setImageResource(R.drawable.btn_chkbox_on);
			}
		}
	}
    
    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);        

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Saving runs on every pause, not only after a click, so the preference and the Linphone
        // ringtone are rewritten each time the screen is left.
        initLayout();
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        if (currentActivity == this) {
            currentActivity = null;
        }
        if (mediaPlayer != null) {
        	mediaPlayer.release();        	
        }
    }


	@Override
	public void onClick(View v) {
		int id = v.getId();
		selectedRawId = ringtoneResIds.get(v.getId());
		currentRingtone = ringtoneNames.get(v.getId());
	    Log.d(TAG, "currentRingtone : "+currentRingtone);
		
		for (int i=0;i<radioLayoutIds.length;i++) {
			if (radioLayoutIds[i]==v.getId()) {
				radioImages.get(radioImageIds[i]).setImageResource(R.drawable.btn_chkbox_on);
			} else {
				radioImages.get(radioImageIds[i]).setImageResource(R.drawable.btn_chkbox_off);
			}
		}
		// The old preview is stopped and released before a new one is created, so only one sound
		// plays at a time.
		if (mediaPlayer != null) {
			if(mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
		}
        // The default row plays the system default ringtone URI. Any other row plays its raw
        // resource through an android.resource URI built from the package name and the raw id,
        // e.g. the row for img_radio2 plays R.raw.bell_footstep.
        if("default".equals(currentRingtone)) {
        	mediaPlayer = MediaPlayer.create(this, Uri.parse(defaultRingtone));
        } else {
	        mediaPlayer = MediaPlayer.create(SettingsSoundActivity.this, Uri.parse("android.resource://"+getPackageName()+"/"+selectedRawId));	        
        }
        // MediaPlayer.create returns null when the source cannot be prepared. The click then ends
        // silently with mediaPlayer null, which the null checks in onDestroy and initLayout allow
        // for.
        if (mediaPlayer == null) {
        	return;
        }

        mediaPlayer.setLooping(true);
        mediaPlayer.start();         
	}
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back finishes the screen. The volume keys change the music stream on key-down only, and
        // both down and up events are consumed so the system does not also adjust a volume. All
        // other keys go to the default dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
        } else if(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            }
        } else if(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            }
        } else {
            return super.dispatchKeyEvent(event);
        }
        return true;
    }
	
    
    /**
     * A non-default choice is copied into ringtone.mp3 in the app's files directory, so each
     * choice overwrites the same single path handed to Linphone.
     */
    private void initLayout() {
    	if (mediaPlayer != null) {
    		mediaPlayer.pause();
    	}
		SpUtils.putString2("sound_ringtone", currentRingtone);
        if("default".equals(currentRingtone)) {
    		LinphonePreferences.instance().setRingtone(defaultRingtone);
    		Toast.makeText(getApplicationContext(), getString(R.string.settings_sound_selected), Toast.LENGTH_SHORT).show();
        } else {
        	String destinationPath = this.getFilesDir().getAbsolutePath()+"/ringtone.mp3";
        	try {
				FileUtils.saveRawResource(selectedRawId, destinationPath);
				Toast.makeText(getApplicationContext(), getString(R.string.settings_sound_selected), Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
	    		Toast.makeText(getApplicationContext(), getString(R.string.settings_sound_select_ringtone), Toast.LENGTH_SHORT).show();
			}
	        // This runs after the try block however the copy ended; only the toast differs on
	        // failure.
	        LinphonePreferences.instance().setRingtone(destinationPath);
        }
    }

}
