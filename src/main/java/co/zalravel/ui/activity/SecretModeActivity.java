/*
 * A test screen whose buttons all share one onClick, which picks an action by view id. The actions
 * include inserting a call-log row, registering or unregistering with GCM, playing tones and
 * opening other screens. The ToneGenerator lives from onCreate to onDestroy, and the tone buttons
 * cycle through toneSequence using toneIndex. appendText posts to the activity's Handler so that
 * results are added to the on-screen text on that handler's thread.
 */
package co.zalravel.ui.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.dev.SecretActivity;
import co.zalravel.tool.TelephonyAudioHelper;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.linphone.LinphoneLauncherActivity;

/**
 * Secret Mode (Test Page)
 */
public class SecretModeActivity extends BaseFragmentActivity implements View.OnClickListener {
	public static final String TAG = SecretModeActivity.class.getSimpleName();

	/**
	 * Assigned in onCreate only and returned by getInstance.
	 */
	private static SecretModeActivity instance;
	public static final BridgeApplication app = BridgeApplication.getInstance();

	int tapCount = 1;

	private TextView displayText;
	/**
	 * Created when the activity is constructed, so appendText's posts run on the thread that built
	 * the activity.
	 */
	public Handler handler = new Handler();

	public static SecretModeActivity getInstance() {
		return instance;
	}
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		app.getTracker(BridgeApplication.TrackerId.APP_TRACKER);

		setContentView(R.layout.activity_secret_mode);
		instance = this;
		displayText = (TextView) findViewById(R.id.sc_textView1);
		// Every button uses this activity as its listener, and onClick separates them by id.
		findViewById(R.id.callLog_add_btn).setOnClickListener(this);
		findViewById(R.id.sc_button2).setOnClickListener(this);
		findViewById(R.id.sc_button3).setOnClickListener(this);
		findViewById(R.id.sc_button4).setOnClickListener(this);
		findViewById(R.id.sc_button5).setOnClickListener(this);
		findViewById(R.id.sc_button6).setOnClickListener(this);
		findViewById(R.id.sc_button7).setOnClickListener(this);
		findViewById(R.id.sc_button8).setOnClickListener(this);
		findViewById(R.id.sc_button9).setOnClickListener(this);
		findViewById(R.id.sc_button10).setOnClickListener(this);
		findViewById(R.id.sc_button11).setOnClickListener(this);
		findViewById(R.id.sc_button12).setOnClickListener(this);
		findViewById(R.id.sc_button13).setOnClickListener(this);
		findViewById(R.id.sc_button14).setOnClickListener(this);
		findViewById(R.id.sc_button15).setOnClickListener(this);
		findViewById(R.id.sc_button16).setOnClickListener(this);
		findViewById(R.id.sc_button17).setOnClickListener(this);
		findViewById(R.id.sc_button18).setOnClickListener(this);
		findViewById(R.id.sc_button19).setOnClickListener(this);
		findViewById(R.id.sc_button20).setOnClickListener(this);



		// Created here and released in onDestroy. The start and stop tone buttons use it.
		toneGenerator = new ToneGenerator(AudioManager.STREAM_RING, 200 /* ms */);

	}

	@Override
	public void onStart() {
		super.onStart();
		final GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		analytics.reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		final GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		analytics.reportActivityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the generator and nulls the field so the release happens once.
		if (toneGenerator != null) {
			toneGenerator.release();
			toneGenerator = null;
		}
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();

		// Insert Fake Call Log Data
		if ( id == R.id.callLog_add_btn ){
			// call type entered by the user
			String programedCallType = ((EditText)findViewById(R.id.callLog_add_edit)).getText().toString();
			ContentValues values = new ContentValues();
			values.put( CallLog.Calls.NUMBER, "01010001000" );
			values.put( CallLog.Calls.DATE, System.currentTimeMillis());
			values.put( CallLog.Calls.DURATION, 0 );
			values.put( CallLog.Calls.TYPE, programedCallType );
			values.put( CallLog.Calls.NEW, 1 );
			// Inserts one call-log row dated now, with zero duration and marked as new. The
			// returned Uri is logged.
			Uri uri = getContentResolver().insert( CallLog.Calls.CONTENT_URI, values );
			Log.d(TAG, "Uri: " + uri);
			Toast.makeText(SecretModeActivity.this, String.format(getString(R.string.secret_mode_select), programedCallType), Toast.LENGTH_SHORT).show();
		}
		else if (id == R.id.sc_button2) {

		}
		// manually register Registration ID
		else if (id == R.id.sc_button3) {
			// Registers with GCM using the sender id string shown here.
			GCMRegistrar.register(SecretModeActivity.this, "YOUR_GCM_SENDER_ID");
		}
		else if (id == R.id.sc_button4) {
			GCMRegistrar.unregister(SecretModeActivity.this);
		}
		// show Registration ID
		else if (id == R.id.sc_button5) {
			String regid = GCMRegistrar.getRegistrationId(SecretModeActivity.this);
			// Shows the current registration id in the text area.
			appendText(regid);
		}
		// clear text
		else if (id == R.id.sc_button6) {
			displayText.setText("");
		}
		// start tone
		else if (id == R.id.sc_button7) {
			// The modulo makes the index wrap around. For example, toneIndex 12 with 10 entries
			// plays index 2, and the text shows 12 because the increment comes after the value is
			// read.
			toneGenerator.startTone(toneSequence[toneIndex % toneSequence.length]);
			appendText("tone : " + toneIndex++);
		}
		// stop tone
		else if (id == R.id.sc_button8) {
			// Stops whatever tone is playing. It has no effect on toneIndex.
			toneGenerator.stopTone();
		}
		// show linphone
		else if (id == R.id.sc_button9) {
			startActivity(new Intent(this, LinphoneLauncherActivity.class));
		}
		else if (id == R.id.sc_button10) {

		}
		// credit screen
		else if (id == R.id.sc_button11) {
			startActivity(new Intent(this, CreditActivity.class));
		}
		else if (id == R.id.sc_button12) {

		}
		// show dialog screen
		else if (id == R.id.sc_button13) {
			// NEW_TASK starts the dialog screen in a new task.
			startActivity(new Intent(this, DialogActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
		// show first invite screen
		else if (id == R.id.sc_button14) {
			startActivity(new Intent(this, FirstInviteActivity.class));
		}
		// for testing TelephonyAudioHelper
		else if (id == R.id.sc_button15) {
			// Calls three helper methods in turn to check the call state and audio state and to
			// request audio focus.
			TelephonyAudioHelper.getCallState();
			TelephonyAudioHelper.logAudioState();
			TelephonyAudioHelper.requestAudioFocusIfMusicActive();
		}
		// show dev log
		else if (id == R.id.sc_button16) {
			// The result of the music-focus request is logged before the dev log screen opens from
			// the application context.
			boolean request = TelephonyAudioHelper.requestMusicFocus();
			Log.d(TAG, "request : " + request);
			startActivity(new Intent(app, DevLogActivity.class));
		}
		// country picker
		else if (id == R.id.sc_button17) {
			startActivity(new Intent(this, CountryNumberActivity.class));
		}
		else if (id == R.id.sc_button18) {
		}
		else if (id == R.id.sc_button19) {
		}
		else if (id == R.id.sc_button20) {
			startActivity(new Intent(SecretModeActivity.this, SecretActivity.class));
		}
	}
	/**
	 * Ten ToneGenerator tone types that are played in order and wrap around by index.
	 */
	int[] toneSequence = new int[]{37, 93, 91, 86, 95, 41, 40, 96, 43, 35};
	int toneIndex = 0;

	private ToneGenerator toneGenerator;

	/**
	 * Can be called from any thread, since the append is posted to handler and each text ends with
	 * a newline.
	 */
	public void appendText(final String text) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				displayText.append(text + "\n");

			}
		});
	}
}
