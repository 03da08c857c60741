/*
 * A developer test screen that plays a repeating arrow animation and, when the swipe layout is
 * tapped, times preference reads against values kept in memory. A background thread posts the
 * animation to the UI thread about every 2 seconds for as long as the `running` flag is set.
 * `onDestroy` clears the flag. The click handler does 1000 reads through `SpUtils.getBoolean2` and
 * 1000 reads through `BridgeApplication.getBooleanValue`, then logs each elapsed time in seconds.
 */
package co.zalravel.dev;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.BaseActionBarActivity;

public class AnimationTestActivity extends BaseActionBarActivity {
    public static final String TAG = AnimationTestActivity.class.getSimpleName();

    private View arrowView;
    /**
     * The flag is volatile because `onDestroy` clears it on the UI thread while the background
     * loop reads it; this makes the loop see the change.
     */
    private volatile boolean running = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();
    }

    private void initLayout() {
        setContentView(R.layout.activity_animation_test);
        setActionBarTitle("Animation Test");

        arrowView = findViewById(R.id.arrow_anim);

        // The flag must be set before the thread starts, or the while loop would exit at once.
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // `runOnUiThread` is needed because views may only be animated on the UI thread;
                // this loop thread only schedules the work and sleeps.
                while (running) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The arrow moves on X from its own position to -4.4 times its own
                            // width, to the left, and stays level on Y.
                            TranslateAnimation anim = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.RELATIVE_TO_SELF, -4.4f,
                                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                                    0.0f);
                            anim.setDuration(1300);
                            arrowView.startAnimation(anim);
                        }
                    });
                    // The 2000 ms sleep against the 1300 ms animation leaves a pause of about 700
                    // ms before the next run starts.
                    SystemClock.sleep(2000);
                }
            }
        }).start();

        findViewById(R.id.swipe_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both timings are in milliseconds and are logged divided by 1000f, so 350 ms
                // prints as 0.35.
                long time1 = System.currentTimeMillis();
                for (int i = 0; i < 1000; i++) {
                    SpUtils.getBoolean2("admin_dev");
                }
                long time2 = System.currentTimeMillis();
                Log.d(TAG, "time1: " + (time2 - time1) / 1000f);

                BridgeApplication app = BridgeApplication.getInstance();
                // The value is stored before the second loop so that every timed read finds the
                // "test" key.
                app.putValue("test", Boolean.valueOf(true));

                time1 = System.currentTimeMillis();
                for (int i = 0; i < 1000; i++) {
                    app.getBooleanValue("test");
                }
                time2 = System.currentTimeMillis();
                Log.d(TAG, "time2: " + (time2 - time1) / 1000f);
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Clearing the flag stops the loop at its next check, which can come up to 2 seconds
        // later, after the current sleep ends.
        running = false;
        super.onDestroy();
    }
}
