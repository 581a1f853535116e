/*
 * Turns the latest accelerometer and magnetometer readings into a heading. Each event replaces one
 * of the two saved vectors, and once both exist the rotation matrix gives the azimuth, which is
 * stored and passed to the listener. enable and disable register and unregister both sensors, and
 * a flag makes repeated calls do nothing.
 */
package biz.welnorix.jecoguides.helpers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Compass heading from the accelerometer and the magnetic field sensor, in degrees clockwise from
 * north (0 to 360), the bearing the map camera takes.
 */
public class OrientationHelper implements SensorEventListener {

	public interface OrientationChangedListener {
		void onOrientationChanged(float degrees);
	}

	private final SensorManager sensorManager;
	private OrientationChangedListener listener;
	private boolean enabled;
	private float currentAngle;

	/**
	 * null until each sensor's first reading arrives, so no heading is computed before both have
	 * reported.
	 */
	private float[] gravity;
	private float[] geomagnetic;
	/**
	 * Reused buffers: the only arrays allocated per event are the clones.
	 */
	private final float[] rotation = new float[9];
	private final float[] orientation = new float[3];

	public OrientationHelper(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setOrientationListener(OrientationChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * Registers for sensor updates; calling it again while enabled does nothing.
	 */
	public void enable() {
		if (!enabled) {
			enabled = true;
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
		}
	}

	public void disable() {
		if (enabled) {
			enabled = false;
			sensorManager.unregisterListener(this);
		}
	}

	public float getCurrentAngle() {
		return currentAngle;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Cloned because the system may reuse a SensorEvent's values array after the callback
			// returns.
			gravity = event.values.clone();
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			geomagnetic = event.values.clone();
		}
		// getRotationMatrix returns false when the readings give no usable matrix, for example in
		// free fall; the old angle then stays and no callback fires.
		if (gravity != null && geomagnetic != null && SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
			SensorManager.getOrientation(rotation, orientation);
			// azimuth in radians, -pi to pi
			currentAngle = ((float) Math.toDegrees(orientation[0]) + 360f) % 360f;
			if (listener != null) {
				listener.onOrientationChanged(currentAngle);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

}
