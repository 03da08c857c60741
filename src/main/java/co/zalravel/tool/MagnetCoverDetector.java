/*
 * Detects a covering object from swings in the magnetometer and clears that state from the
 * proximity sensor, exposing the result in the public covered field. Magnetometer events are
 * grouped into windows of up to five. The first event of a window sets a reference magnitude, each
 * later one adds its rise or fall to running totals, and covered becomes true once either total
 * exceeds 20% of the reference. A proximity reading above 1 sets covered back to false. start must
 * run before stop and before events arrive, since it obtains the sensor and power managers the
 * other methods use.
 */
package co.zalravel.tool;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.util.Log;

import co.zalravel.app.BridgeApplication;
import co.zalravel.ui.activity.DevLogActivity;

public class MagnetCoverDetector implements SensorEventListener {
	/**
	 * Created lazily by getInstance. Objects made with the public constructor skip initState, so
	 * enabled stays false and their magnetic events are ignored.
	 */
	private static MagnetCoverDetector instance;
	public static final String TAG = MagnetCoverDetector.class.getSimpleName();
	static final BridgeApplication application = BridgeApplication.getInstance();
	
	private SensorManager mSensorManager;
	private Sensor magneticSensor;
	private Sensor proximitySensor;
	
	private PowerManager powerManager;
	
	private boolean needsReset;
	private boolean enabled;
	
	/**
	 * Set to true only by the magnetometer path and to false only by the proximity path.
	 */
	public boolean covered;
	
	/**
	 * Position of the current event in its window: 1 marks the reference event, and reaching
	 * MAX_COUNT closes the window.
	 */
	private int count;
	
	// magnitude at the start of the current sampling window
	private double sample_jmag;
	// magnitude of the previous event
	private double last_jmag;
	
	/**
	 * Running rise and fall of the magnitude since the window's reference event, kept separately
	 * so that opposite swings do not cancel out.
	 */
	private double change_up, change_down;
	private final int MAX_COUNT = 5;
	/**
	 * Both thresholds are fractions of the reference magnitude, so 0.2 means a cumulative change
	 * of 20%.
	 */
	private final double change_threshold_upper = 0.2;
	private final double change_threshold_lower = 0.2;
	
	public static MagnetCoverDetector getInstance() {
		if(instance == null) {
			instance = new MagnetCoverDetector();
			instance.initState();
		}

		return instance;
	}
	
	public MagnetCoverDetector() {}
	
	private void initState() {
		needsReset = true;
		enabled = true;
		
		covered = false;
	}
	
	public void start() {
		mSensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
		magneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		proximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        mSensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_UI);
        
        powerManager = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
	}
	
	public void stop() {
		mSensorManager.unregisterListener(this);
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// While the screen is off, any event only marks the state for reset, so the first magnetic
		// event after the screen turns on starts a new window.
		if(!powerManager.isScreenOn()) {
			needsReset = true;
		} else if(event.sensor.equals(magneticSensor)) {
			if(!enabled) {
				return;
			}
			
			// Each axis is rounded to a whole value before the magnitude sqrt(x² + y² + z²) is
			// taken.
			float x_mag = (float) Math.round(event.values[0]);
			float y_mag = (float) Math.round(event.values[1]);
			float z_mag = (float) Math.round(event.values[2]);
			double jmag = Math.sqrt(x_mag * x_mag + y_mag * y_mag + z_mag * z_mag);
			
			if(needsReset) {
				change_up = change_down = 0;
				
				count = 1;
			
				needsReset = false;
			}
			
			// A reference of 0 makes the ratios below either Infinity, which exceeds the
			// thresholds, or NaN, which never does.
			if(count == 1) {
				Log.i("magnet", "----------------------------------------");
				
				sample_jmag = jmag;
				change_up = change_down = 0;
			} else {
				if(jmag < last_jmag) {
					change_down += last_jmag - jmag;
					
					Log.i("magnet", "delta_mag_down : " + change_down);
				}
				else {
					change_up += jmag - last_jmag;
					
					Log.i("magnet", "delta_mag_up : " + change_up);
				}
				
				// For example, with a reference of 50, a reading of 60 gives 10/50 = 0.2, which is
				// not above the threshold; a further reading of 62 gives 12/50 = 0.24, so covered
				// is set.
				double percent_up = change_up / sample_jmag; // to percent
				double percent_down = change_down / sample_jmag; // to percent
				
				if(count == MAX_COUNT || percent_up > change_threshold_upper || percent_down > change_threshold_lower) {
					// Set to 0 because the count++ below makes it 1, so the next event becomes the
					// new reference.
					count = 0;
					
					Log.i("magnet", "sampleMagnitude : " + sample_jmag);
					Log.i("magnet",
							  "delta_mag_up : " + change_up
							+ "\t delta_mag_down : " + change_down
							);
					
					if(percent_up > change_threshold_upper || percent_down > change_threshold_lower) {
						Log.i("magnet",
								  "changeUp : " + percent_up
								+ "\t changeDown : " + percent_down
								);
						
						Log.w("magnet", "Magnet Covered!");
						DevLogActivity.logLines.add("Magnet Covered!");
						
						this.covered = true;
					}
				}
			}
			
			count++;	
			
			last_jmag = jmag;
		} else if(event.values[0] > 1) {
			DevLogActivity.logLines.add("Uncovered!");
			Log.i("magnet", "Uncovered!");
			
			covered = false;
		}
	}
}
