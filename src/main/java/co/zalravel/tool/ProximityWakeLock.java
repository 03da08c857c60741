/*
 * Switches an activity window between two modes immediately on each changed proximity reading,
 * where near means a value below 0.5. Near makes the window untouchable, fullscreen and fully
 * transparent, then runs the onNear callback. Far reverses those settings and runs onFar.
 */
package co.zalravel.tool;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager.LayoutParams;

public class ProximityWakeLock implements SensorEventListener {
	public static final String TAG = ProximityWakeLock.class.getSimpleName();
	
    private final Runnable onNear;
    private final Runnable onFar;
    private final Activity activity;

    /**
     * This flag is static, so only the first event the class receives after loading is skipped;
     * any later instance processes its own first event.
     */
    private static int initialized = 0;
    private float lastValue = -1;
    
    public ProximityWakeLock(Activity acvtivity, Runnable onNear, Runnable onFar) {
        this.activity = acvtivity;
        this.onNear = onNear;
        this.onFar = onFar;
        
        Log.d(TAG, "AlarmWakeLock() created");
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @SuppressLint("NewApi")
	@Override
    public void onSensorChanged(SensorEvent event) {
        if(initialized == 0) {
            Log.d(TAG, "checkInit");
            initialized = 1;
        } else {
            // A repeat of the previous reading changes nothing, so the window settings are not
            // applied again.
            if(lastValue == event.values[0]) return;

            Log.d(TAG, "SenSor = " + event.values[0]);
            Log.d(TAG, "Compare = " + Float.compare(event.values[0], 0.5f));
            // Float.compare orders NaN above every number, so a NaN reading takes the far branch.
            // For example, 0.0 is near and 1.0 is far.
            if(Float.compare(event.values[0], 0.5f) < 0) {
                Log.d(TAG, "onNear");

                activity.getWindow().addFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL);
                activity.getWindow().addFlags(LayoutParams.FLAG_NOT_TOUCHABLE);
                activity.getWindow().addFlags(LayoutParams.FLAG_FULLSCREEN);
                if(Build.VERSION.SDK_INT >= 14) {
                    // A fixed system UI visibility mask, applied only from API 14.
                    activity.getWindow().getDecorView().setSystemUiVisibility(0x00001706);
                }
                LayoutParams params = activity.getWindow().getAttributes();
                params.alpha = 0.0f;
                activity.getWindow().setAttributes(params);

                onNear.run();
            } else {
                Log.d(TAG, "onFar");

                activity.getWindow().clearFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL);
                activity.getWindow().clearFlags(LayoutParams.FLAG_FULLSCREEN);
                activity.getWindow().clearFlags(LayoutParams.FLAG_NOT_TOUCHABLE);
                if(Build.VERSION.SDK_INT >= 14) {
                    // Zero clears the system UI visibility flags that the near branch set.
                    activity.getWindow().getDecorView().setSystemUiVisibility(0x00000000);
                }
                LayoutParams params = activity.getWindow().getAttributes();
                params.alpha = 1.0f;
                activity.getWindow().setAttributes(params);

                onFar.run();
            }
            // Stored only after a mode is applied, so the skipped first event never becomes
            // lastValue.
            lastValue = event.values[0];
        }
    }
}
