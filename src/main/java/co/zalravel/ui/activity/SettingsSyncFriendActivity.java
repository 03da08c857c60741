/*
 * Starts a friend sync from one button and closes the screen when the sync finishes. A click, if
 * TelephonyAudioHelper reports a network connection, shows a progress dialog, writes the current
 * date and time into the two labels and passes a callback to SyncManager.syncWithCallback. The
 * callback dismisses the dialog and finishes the activity. onDestroy sets destroyed and dismisses
 * any dialog still showing, so a callback that arrives after teardown does nothing.
 */
package co.zalravel.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.data.SyncManager;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.TelephonyAudioHelper;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.json.JSONObject;

public class SettingsSyncFriendActivity extends BaseFragmentActivity {
    public static Activity currentActivity;
    
    final static BridgeApplication app = BridgeApplication.getInstance();
    
    static JSONObject syncPayload = new JSONObject();
    TextView dateView;
    TextView timeView;
    private ProgressDialog syncDialog;
    /**
     * The sync callback checks this flag because the sync can complete after the activity is gone.
     */
    private boolean destroyed;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app.getTracker(BridgeApplication.TrackerId.APP_TRACKER);
		currentActivity = this;
		setContentView(R.layout.activity_settings_sync_friend);
		TextView syncBtn = (TextView) findViewById(R.id.btn_sync_friend);
		dateView = (TextView) findViewById(R.id.txt_date);
		timeView = (TextView) findViewById(R.id.txt_time);
		// The labels start from the "sync_date" and "sync_time" preferences. This class changes
		// only the on-screen text and never writes those preferences.
		dateView.setText(SpUtils.getString2("sync_date"));
		timeView.setText(SpUtils.getString2("sync_time"));
		
		syncBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(TelephonyAudioHelper.isNetworkConnected()) {
                    // The dialog is shown over currentActivity, which onCreate set to this
                    // instance. It is also kept in syncDialog so onDestroy can dismiss it.
                    final ProgressDialog progressDialog = DialogHelper.showProgress(currentActivity, getString(R.string.settings_sync_friend_wait_sync));
                    syncDialog = progressDialog;
                    dateView.setText(AppUtils.getCurrentDate());
                    timeView.setText(AppUtils.getCurrentTime());
                    SyncManager.syncWithCallback(new Runnable() {
                        @Override
                        public void run() {
                            if (destroyed) {
                                return;
                            }
                            progressDialog.dismiss();
                            finish();                       
                        }
                    });
                } else {
                    // With no network, no sync starts and the labels keep their stored values.
                    Toast.makeText(SettingsSyncFriendActivity.this, 
                            getString(R.string.settings_sync_friend_check_internet), Toast.LENGTH_SHORT).show();
                }
    		}
        });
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
    protected void onDestroy() {
        destroyed = true;
        if (syncDialog != null && syncDialog.isShowing()) {
            syncDialog.dismiss();
        }
        syncDialog = null;
        if (currentActivity == this) {
            currentActivity = null;
        }
        super.onDestroy();
    }
}
