/*
 * Tracks the device position through a process-wide singleton that registers GPS and network
 * listeners with the system LocationManager. start records which providers are enabled and
 * requests updates from each with the shared minimum time and distance. Both listeners write the
 * newest fix into lastLocation before forwarding it to the single registered listener. The manager
 * field doubles as the running flag: a non-null manager with an enabled provider means isRunning,
 * and stop clears it after removing both listeners. Update intervals can only be set while not
 * running, so they must be set before start.
 */
package it.app3.android.ut.helper;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * This helper class is used to detect the current user position, using the GPS
 * and the network providers when they are enabled.
 * 
 * Should always be used as follows :
 * mLocationHelper.setMinTimeUpdate(Value); // optional, default value used instead
 * mLocationHelper.setMinDistanceUpdate(Value); // optional, default value used instead
 * mLocationHelper.start(context);
 * 
 * when done :
 * mLocationHelper.stop();
 * 
 * Will notify a listener when a new location has been detected
 * 
 */
public class LocationHelper {

	protected static LocationHelper instance;

	/**
	 * Get the singleton instance
	 * @return singleton instance of LocationHelper
	 */
	public synchronized static LocationHelper get() {
		// Lazily creates the instance inside a synchronized static method, so concurrent first
		// calls still share one object.
		if(instance == null)
			instance = new LocationHelper();
		return instance;
	}

	protected static final String TAG = LocationHelper.class.getSimpleName();

	/**
	 * 1000 * 60 * 5 = 300000 ms between updates.
	 */
	protected final int MIN_TIME_DEFAULT = 1000 * 60 * 5; // 5 minutes
	protected final int MIN_DISTANCE_DEFAULT = 10; // 10 meters
	protected int minTimeUpdate = MIN_TIME_DEFAULT;
	protected int minDistanceUpdate = MIN_DISTANCE_DEFAULT;
	protected boolean isGPSEnabled = false;
	protected boolean isNetworkEnabled = false;

	protected Location lastLocation;	// The last location

	protected LocationManager manager;
	protected LocationHelperListener listener;

	/**
	 * Location helper listener
	 */
	public interface LocationHelperListener {
		public void onLocationChanged(Location location);
	}

	/**
	 * Private constructor (singleton)
	 */
	private LocationHelper(){

	}

	/**
	 * Get the last position
	 * @return
	 */
	public Location getLastLocation() {
		return lastLocation;
	}

	public Location getLastKnownLocation() {
		// Reads only the network provider and needs start to have set the manager; before that the
		// call throws a NullPointerException.
		return manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}


	/**
	 * Check the distance from given coordinates
	 * @param destinationLatitude
	 * @param destinationLongitude
	 * @return distance
	 */
	public float getDistanceFrom(double destinationLatitude, double destinationLongitude) {
		// Returns 0 until a fix has arrived, so 0 cannot tell "no position" from "at the
		// destination".
		if(lastLocation == null)
			return 0f;

		float distanceInMeters = 0f; // in meters
		try {
			float[] results = new float[1];
			Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(),
					destinationLatitude, destinationLongitude,
					results);
			// distanceBetween fills results[0] with the distance in meters; invalid input is
			// caught and leaves 0.
			distanceInMeters = results[0];
		}
		catch(IllegalArgumentException ex){}

		return distanceInMeters;
	}

	/**
	 * Set the minimum time between two position updates, in ms.
	 * @param time
	 */
	public void setMinTimeUpdate(int time){
		// isRunning checks provider state, so this throws when start has set the manager and a
		// provider is still enabled.
		if(isRunning()){
			throw new RuntimeException("min time must be set before calling start");
		}
		minTimeUpdate = time;
	}
	/**
	 * Set the minimum distance between two position updates, in meters.
	 * @param distance
	 */
	public void setMinDistanceUpdate(int distance){
		if(isRunning()){
			throw new RuntimeException("min distance must be set before calling start");
		}
		minDistanceUpdate = distance;
	}

	/**
	 * Start listening
	 * @param context
	 */
	public boolean start(Context context) {	
		// Calling start twice while running does not register the listeners again.
		if(isRunning()){
			return true;
		}

		if(manager==null)
			manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// getting GPS status		
		isGPSEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// getting network status
		isNetworkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);			

		if(!isGPSEnabled && !isNetworkEnabled) {
			manager = null; // nothing listens: isRunning stays false until a start finds a provider
			return false;
		}
		else {
			if(isGPSEnabled) {
				manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeUpdate, minDistanceUpdate, locationListenerGps);
			}	
			if(isNetworkEnabled) {
				manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,  minTimeUpdate,  minDistanceUpdate, locationListenerNetwork);
			}
			return true;
		}
	}

	/**
	 * Check if listening is running
	 * @return true if any provider is active
	 */
	public boolean isRunning(){
		// Reports provider availability rather than whether listeners are registered, so turning
		// off both providers in settings makes this false even before stop.
		return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	public boolean isGPSRunning(){
		return manager != null ? manager.isProviderEnabled(LocationManager.GPS_PROVIDER) : false;
	}

	/**
	 * Stop listening
	 */
	public void stop(){
		if(manager != null) {
			try{
				manager.removeUpdates(locationListenerGps);  
				manager.removeUpdates(locationListenerNetwork);
				// isRunning tells whether a provider is enabled: without a manager, start listens again.
				manager = null;
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Set the listener to be notified when the location changed
	 * @param listener
	 */
	public void setListener(LocationHelperListener listener){
		this.listener = listener;
	}

	private final LocationListener locationListenerGps = new LocationListener() {
		public void onLocationChanged(Location location) {
			if(location != null){
				// Both listeners write this field, so it holds whichever provider reported last,
				// not the most accurate fix.
				lastLocation = location;
				if(listener != null)
					listener.onLocationChanged(location);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {}
		@Override
		public void onProviderEnabled(String provider) {}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};	

	LocationListener locationListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location) {
			if(location!=null){
				lastLocation = location;
				if(listener != null)
					listener.onLocationChanged(location);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {}
		@Override
		public void onProviderEnabled(String provider) {}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};	


}
