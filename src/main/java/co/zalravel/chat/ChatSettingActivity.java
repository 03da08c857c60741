/*
 * Lets the user pick an age range for random-call matching and toggle whether their distance is
 * shown, storing both in SpUtils preferences. onCreate registers with BusHelper and builds the
 * views. onResume reads the location providers into gpsEnabled and redraws the distance checkbox
 * from the stored flag. The click handler and the bus subscriber onGPSStatusEvent keep that flag,
 * the checkbox image and gpsEnabled in step, and a toggle from the click handler posts a MarkerRho
 * event on the main thread.
 */
package co.zalravel.chat;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.MarkerRho;
import co.zalravel.bus.event.OpenFlag;
import co.zalravel.receiver.GPSStatusReceiver;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.BaseActionBarActivity;
import co.zalravel.ui.activity.ChatRecentActivity;
import co.zalravel.ui.widget.RangeSeekBar;

public class ChatSettingActivity extends BaseActionBarActivity {

    private Context context = this;
    private TextView ageRangeText;
    private RelativeLayout distanceLayout;
    private ImageView distanceCheck;
    private boolean gpsEnabled;
    /**
     * Counts only the first resume: onResume raises it from 0 to 1 once and never further.
     */
    private int resumeCount;
    private GPSStatusReceiver gpsStatusReceiver = new GPSStatusReceiver();


    /**
     * Set in onCreate and cleared in onStop, so getInstance returns null once the screen is
     * stopped, even if it restarts later without a new onCreate.
     */
    private static ChatSettingActivity instance;
    static final BridgeApplication app = BridgeApplication.getInstance();

    public final static String TAG = ChatSettingActivity.class.getSimpleName();
    public static synchronized ChatSettingActivity getInstance() {
        return instance;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing 0 for both animations makes the screen appear without a transition.
        overridePendingTransition(0, 0);

        // Paired with the unregister call in onDestroy; while registered, onGPSStatusEvent
        // receives OpenFlag events.
        BusHelper.register(this);

        instance = this;
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.activity_chat_setting);
        setActionBarTitle(getString(R.string.fragment_random_call_match_setting));
        setBackButtonEnabled(true);

        // Zero marks that the first onResume has not run yet.
        resumeCount = 0;
        ageRangeText = (TextView)findViewById(R.id.age_range);
        distanceLayout = (RelativeLayout)findViewById(R.id.distance_layout);
        distanceCheck = (ImageView) findViewById(R.id.btn_distance_check);

        final RangeSeekBar<Integer> seekBar = new RangeSeekBar<Integer>(this);

        // set default
        int maxAge = SpUtils.getIntOrDefault("chat_age_max", 90);
        int minAge = SpUtils.getIntOrDefault("chat_age_min", 0);

        ageRangeText.setText(minAge + " - "+maxAge);
        seekBar.setRange(0, 90);

        seekBar.setSelectedMinValue(minAge);
        seekBar.setSelectedMaxValue(maxAge);

        // listener
        seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                //update text
                ageRangeText.setText(minValue + " - " + maxValue);
                // Both bounds are saved on every change callback, so the preferences always hold
                // the last range the bar reported.
                SpUtils.putInt2("chat_age_max", maxValue);
                SpUtils.putInt2("chat_age_min", minValue);

                // The warning appears only when the lower bound is at least 50 and the bar reports
                // it is not dragging; a minimum of 55 reported while not dragging shows it, and a
                // minimum of 49 never does.
                if(minValue >= 50 && bar.isDragging() == false) {
                    DialogHelper.showSimpleMessage(ChatSettingActivity.this,
                            getString(R.string.setting_detail_noti), getString(R.string.fragment_random_call_matching_warning));
                }

            }
        });

        // add to view
        LinearLayout layout = (LinearLayout)findViewById(R.id.seekbar_placeholder);
        layout.addView(seekBar);

        distanceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With location off and the flag false, the user is offered the location settings
                // instead of a toggle; with location off and the flag true, nothing happens. With
                // location on, the flag flips, the checkbox image follows it, and MarkerRho is
                // posted in both directions.
                if (gpsEnabled == false && SpUtils.getBoolean2("chat_distance_visibility") == false) {
                    showLocationSettingsDialog();
                } else if (gpsEnabled == true) {
                    if (SpUtils.getBoolean2("chat_distance_visibility") == true) {
                        distanceCheck.setImageResource(R.drawable.btn_chkbox_off);
                        SpUtils.putBoolean2("chat_distance_visibility", false);
                        BusHelper.postOnMainThread(new MarkerRho());
                    } else {
                        distanceCheck.setImageResource(R.drawable.btn_chkbox_on);
                        SpUtils.putBoolean2("chat_distance_visibility", true);
                        BusHelper.postOnMainThread(new MarkerRho());
                    }
                }
            }
        });

    }

    private void showLocationSettingsDialog() {
        DialogHelper.showYesNoDialog(this,
                getString(R.string.setting_detail_noti), getString(R.string.fragment_random_call_distance_dialog),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the system location settings; onResume picks up the new provider
                        // state when the user comes back.
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                }, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Location counts as on if either the GPS or the network provider is enabled.
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            gpsEnabled = true;
        } else {
            gpsEnabled = false;
        }

        // With location off, the stored flag is always forced false. The counter is bumped so that
        // a later resume with location on takes the branch that shows the stored flag.
        if(gpsEnabled == false) {
            if (resumeCount == 0) {
                resumeCount++;
            }
            SpUtils.putBoolean2("chat_distance_visibility", false);
            distanceCheck.setImageResource(R.drawable.btn_chkbox_off);
        } else if (resumeCount == 0) {
            if(SpUtils.getBooleanOrDefault("chat_distance_visibility", true) == false) {
                distanceCheck.setImageResource(R.drawable.btn_chkbox_off);
            } else {
                distanceCheck.setImageResource(R.drawable.btn_chkbox_on);
            }
            resumeCount++;
        } else { //gps on
            if(SpUtils.getBooleanOrDefault("chat_distance_visibility", true) == false) {
                distanceCheck.setImageResource(R.drawable.btn_chkbox_off);
            } else {
                distanceCheck.setImageResource(R.drawable.btn_chkbox_on);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the register call from onCreate so the bus stops delivering events to this
        // activity.
        BusHelper.unregister(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        instance = null;

        // reopen the recent chat screen while a random call search is running
        if(ChatCallScreen.getInstance().isSearching() == true) {
            startActivity((new Intent(this, ChatRecentActivity.class))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("extra_is_round", true));
        }
    }


    // get gps change status
    @com.squareup.otto.Subscribe
    public void onGPSStatusEvent(OpenFlag openflag) {

        // Each OpenFlag event overwrites the stored visibility flag, the checkbox image and
        // gpsEnabled together, so location turning on also switches distance visibility on.
        if(openflag.open == true) {
            Log.d(TAG, "GPS on");
            distanceCheck.setImageResource(R.drawable.btn_chkbox_on);
            SpUtils.putBoolean2("chat_distance_visibility", true);
            gpsEnabled = true;
        } else {
            Log.d(TAG, "GPS off");
            distanceCheck.setImageResource(R.drawable.btn_chkbox_off);
            SpUtils.putBoolean2("chat_distance_visibility", false);
            gpsEnabled = false;
        }
    }
}
