/*
 * Wraps the library's singleton location helper in an app-level singleton. start keeps a
 * LocationManager from the application context and passes the minimum distance to the library only
 * while it is stopped, so setMinDistance takes effect at the next start. getLastAvailableLocation
 * falls back to the system's last known fixes, which needs start to have run at least once,
 * because the manager is only set there.
 */
package biz.welnorix.jecoguides.helpers;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The app's access to the user position: the ut LocationHelper with the names the screens use, a
 * minimum distance that may be set at any time and applies at the next start, and a fallback to
 * the providers' last known fix.
 */
public class LocationHelper {

	protected static LocationHelper instance;

	/**
	 * synchronized so two threads asking at once share one instance.
	 */
	public static synchronized LocationHelper get() {
		if (instance == null)
			instance = new LocationHelper();
		return instance;
	}

	/**
	 * Called on the main thread with each new fix.
	 */
	public interface JecoLocationListener extends it.app3.android.ut.helper.LocationHelper.LocationHelperListener {
	}

	protected final it.app3.android.ut.helper.LocationHelper helper = it.app3.android.ut.helper.LocationHelper.get();
	/**
	 * In metres; 10 until setMinDistance changes it.
	 */
	protected int minDistance = 10;
	protected LocationManager manager;

	private LocationHelper() {
	}

	public void setMinDistance(int metres) {
		minDistance = metres;
	}

	/**
	 * Does nothing while already running. Returns false when no provider is enabled.
	 */
	public boolean start(Context context) {
		if (manager == null)
			manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		// The distance is never pushed into a running helper, so a new value needs stop and then
		// start.
		if (!helper.isRunning())
			helper.setMinDistanceUpdate(minDistance);
		return helper.start(context);
	}

	public boolean isRunning() {
		return helper.isRunning();
	}

	public void stop() {
		helper.stop();
	}

	public Location getLastLocation() {
		return helper.getLastLocation();
	}

	/**
	 * The last fix, or else the newer of the GPS and network last known locations; may be null.
	 */
	public Location getLastAvailableLocation() {
		Location location = helper.getLastLocation();
		if (location == null && manager != null) {
			Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Location network = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// Keeps the newer fix by getTime: GPS at time 1000 and network at 2000 gives network.
			// On a tie, or with network null, GPS is returned, and that may also be null.
			if (gps == null || (network != null && network.getTime() > gps.getTime()))
				location = network;
			else
				location = gps;
		}
		return location;
	}

	public void setListener(JecoLocationListener listener) {
		helper.setListener(listener);
	}

}
