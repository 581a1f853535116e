/*
 * A process-wide singleton that forwards GPS fixes to a single listener. start registers a
 * LocationListener with the GPS provider on the main looper, and stop removes it. A later
 * setListener replaces the previous listener, and the current one is read at every fix.
 */
package it.app3.android.ar.helpers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * GPS fixes for the AR view (about every second / metre), handed to the listener on the main
 * thread. Can be started again after stop.
 */
public class GPSHelper {

	private static final long MIN_TIME_MS = 1000;
	private static final float MIN_DISTANCE_MT = 1;

	private static GPSHelper instance;

	public interface EagleEyeLocationListener {
		public void onLocationChanged(Location location);
	}

	private LocationManager manager;
	private EagleEyeLocationListener listener;

	/**
	 * synchronized, so concurrent first calls still create only one instance.
	 */
	public static synchronized GPSHelper get() {
		if (instance == null) {
			instance = new GPSHelper();
		}
		return instance;
	}

	private GPSHelper() {
	}

	public void setListener(EagleEyeLocationListener listener) {
		this.listener = listener;
	}

	/**
	 * Starts listening to the GPS provider; false when it is disabled.
	 */
	public boolean start(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// With GPS off, nothing is registered; network location is never used as a fallback.
		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return false;
		}
		// The same LocationListener object is passed on every start, so a second start updates the
		// existing registration rather than adding another.
		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_MT, locationListener,
				Looper.getMainLooper());
		return true;
	}

	public void stop() {
		manager.removeUpdates(locationListener);
	}

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			listener.onLocationChanged(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};
}
