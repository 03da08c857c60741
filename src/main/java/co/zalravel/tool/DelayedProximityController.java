/*
 * Turns proximity-sensor readings into two window modes for an activity, each applied only after
 * the reading has held for a delay. onSensorChanged sorts each new reading into near or far, posts
 * the matching task on a main-looper Handler and cancels the opposite one, so a reading that flips
 * back within the delay never takes effect. Near mode makes the window untouchable, fullscreen and
 * fully transparent, then runs the caller's onNear callback; far mode reverses those settings and
 * runs onFar. resetWindow restores the window directly without running either callback.
 */
package co.zalravel.tool;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager.LayoutParams;

public class DelayedProximityController implements SensorEventListener {
	public static final String TAG = DelayedProximityController.class.getSimpleName();
	
	/**
	 * Time in milliseconds that a reading must stay on one side of the threshold before its mode
	 * is applied.
	 */
	private long delayMs = 2000;
	/**
	 * Each task is created on first schedule and set back to null when cancelled.
	 */
	private Runnable nearTask, farTask;
	/**
	 * The handler is bound to the main looper, so both modes change the window on the UI thread
	 * whatever thread delivers the sensor events.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	
    private final Runnable onNear;
    private final Runnable onFar;
    private final Activity activity;

    /**
     * This flag is static, so every instance shares it: only the first event the class receives
     * after loading is skipped, not the first event of each instance.
     */
    private static int initialized = 0;
    /**
     * Holds -1 until a reading is stored; a reading identical to the previous one is dropped
     * before any scheduling.
     */
    private float lastValue = -1;
    
    public DelayedProximityController(Activity acvtivity, Runnable onNear, Runnable onFar) {
        this.activity = acvtivity;
        this.onNear = onNear;
        this.onFar = onFar;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @SuppressLint("NewApi")
	@Override
    public void onSensorChanged(SensorEvent event) {
        // The first event is discarded without being stored, so the next reading is compared
        // against -1.
        if(initialized == 0) {
            initialized = 1;
        } else {
            if(lastValue == event.values[0]) return;

            // A value below 5 counts as near. For example, 0 schedules near mode in 2000 ms and
            // drops any pending far task, while 5 or more does the reverse.
            if(event.values[0] < 5f) { // near
            	scheduleNear();
            	cancelFar();
            } else { // far
            	scheduleFar();
            	cancelNear();
            }
            lastValue = event.values[0];
        }
    }
    
    private void activateNearMode() {
    	Log.d(TAG, "onNear");

        // The window stops taking touches and goes fullscreen, then alpha 0 makes it fully
        // transparent, so it ignores taps while the sensor reads near.
        activity.getWindow().addFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL);
        activity.getWindow().addFlags(LayoutParams.FLAG_NOT_TOUCHABLE);
        activity.getWindow().addFlags(LayoutParams.FLAG_FULLSCREEN);
        // The fixed system UI visibility mask is applied only from API 14, and @SuppressLint
        // silences lint for this guarded call.
        if(Build.VERSION.SDK_INT >= 14) {
            activity.getWindow().getDecorView().setSystemUiVisibility(0x00001706);
        }
        LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = 0.0f;
        activity.getWindow().setAttributes(params);

        onNear.run();
    }
    
    private void scheduleNear() {
    	// The runnable is created once and reused, so removeCallbacks in cancelNear can find every
    	// post of it.
    	if(nearTask == null) {
			nearTask = new Runnable() {
				@Override
				public void run() {
					DelayedProximityController.this.activateNearMode();
				}
				
			};
		}
    	// Posting again while an earlier post is still pending adds a second post of the same
    	// runnable; cancelNear removes all of them.
    	handler.postDelayed(nearTask, delayMs);
    }
    
    private void cancelNear() {
    	if(nearTask != null) {
    		handler.removeCallbacks(nearTask);
    		// Cleared so that the next scheduleNear builds a fresh runnable.
    		nearTask = null;
    	}
    }
    
    private void activateFarMode() {
    	activity.getWindow().clearFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL);
        activity.getWindow().clearFlags(LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().clearFlags(LayoutParams.FLAG_NOT_TOUCHABLE);
        if(Build.VERSION.SDK_INT >= 14) {
            // Zero clears every system UI visibility flag that near mode set.
            activity.getWindow().getDecorView().setSystemUiVisibility(0x00000000);
        }
        LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = 1.0f;
        activity.getWindow().setAttributes(params);

        onFar.run();
    }
    
    private void scheduleFar() {
    	if(farTask == null) {
			farTask = new Runnable() {
				@Override
				public void run() {
					DelayedProximityController.this.activateFarMode();
				}
				
			};
		}
    	handler.postDelayed(farTask, delayMs);
    }
    
    private void cancelFar() {
    	if(farTask != null) {
    		handler.removeCallbacks(farTask);
    		farTask = null;
    	}
    }
    
    @SuppressLint("NewApi")
    public void resetWindow() {
    	cancelNear();
    	activity.getWindow().clearFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL);
        activity.getWindow().clearFlags(LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().clearFlags(LayoutParams.FLAG_NOT_TOUCHABLE);
        if(Build.VERSION.SDK_INT >= 14) {
            activity.getWindow().getDecorView().setSystemUiVisibility(0x00000000);
        }
        LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = 1.0f;
        activity.getWindow().setAttributes(params);
    }
}
