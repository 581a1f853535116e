/*
 * Registers itself with SensorManager and keeps the latest orientation angles in volatile fields.
 * Each event builds a rotation matrix, either directly from the rotation vector or, in the
 * fallback, from the last gravity and magnetic readings once both exist, and then remaps it and
 * converts it to angles. enable should be paired with disable, which also forgets old readings so
 * that a restart waits for a fresh pair.
 */
package it.app3.android.ar.helpers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Device orientation for the AR view, in radians, read from the rotation vector sensor (or else
 * accelerometer + magnetometer). Axes are remapped for a camera looking out of the back of the
 * device: azimuth is the camera's heading clockwise from north, pitch is negative when the camera
 * looks up, and roll is PI/2 when the device stands upright in portrait (0 when turned sideways
 * with its right edge up). The getters may be called from any thread.
 */
public class SensorHelper implements SensorEventListener {

	private final SensorManager sensorManager;
	/**
	 * Working arrays reused on every event; only onSensorChanged writes them.
	 */
	private final float[] rotation = new float[9];
	private final float[] remapped = new float[9];
	private final float[] orientation = new float[3];
	private float[] gravity, geomagnetic;

	/**
	 * volatile so that getters on other threads see the latest values. The three are written one
	 * after another, so a reader may get angles from two different events.
	 */
	private volatile double azimuth, pitch, roll;

	public SensorHelper(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void enable() {
		// Falls back to the two raw sensors only when the rotation vector sensor is missing or
		// cannot be registered.
		if (!register(Sensor.TYPE_ROTATION_VECTOR)) {
			register(Sensor.TYPE_ACCELEROMETER);
			register(Sensor.TYPE_MAGNETIC_FIELD);
		}
	}

	public void disable() {
		sensorManager.unregisterListener(this);
		gravity = null;
		geomagnetic = null;
	}

	private boolean register(int type) {
		Sensor sensor = sensorManager.getDefaultSensor(type);
		// False when the device has no such sensor or registration fails.
		return sensor != null && sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	public double getAzimuth() {
		return azimuth;
	}

	public double getPitch() {
		return pitch;
	}

	public double getRoll() {
		return roll;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ROTATION_VECTOR:
			SensorManager.getRotationMatrixFromVector(rotation, event.values);
			break;
		case Sensor.TYPE_ACCELEROMETER:
			// Copied because the system may reuse the values array for later events.
			gravity = event.values.clone();
			// The angles keep their previous values until both readings exist, or whenever
			// getRotationMatrix fails, for example in free fall.
			if (geomagnetic == null || !SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic))
				return;
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			geomagnetic = event.values.clone();
			if (gravity == null || !SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic))
				return;
			break;
		default:
			return;
		}
		SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_Z, SensorManager.AXIS_MINUS_X, remapped);
		// getOrientation fills azimuth, pitch and roll in that order, in radians, taken from the
		// remapped matrix rather than the raw one.
		SensorManager.getOrientation(remapped, orientation);
		azimuth = orientation[0];
		pitch = orientation[1];
		roll = orientation[2];
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
