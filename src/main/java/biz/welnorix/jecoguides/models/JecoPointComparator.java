package biz.welnorix.jecoguides.models;

import android.location.Location;

import java.util.Comparator;

/**
 * Sorts points by type first, then by distance from the given location, or by id when no location
 * is set.
 */
public class JecoPointComparator implements Comparator<JecoPoint> {
	private Location location = null;

	public JecoPointComparator(Location location) {
		this.location = location;
	}

	@Override
	public int compare(JecoPoint poi1, JecoPoint poi2) {
		if (poi1.getType() == poi2.getType()) {
			if (this.location != null) {
				// nearer points come first
				return Float.compare(location.distanceTo(poi1.getLocation()),
						location.distanceTo(poi2.getLocation()));
			} else {
				// points with the same type and no location should go by id
				return poi1.getId() - poi2.getId();
			}
		} else {
			// 0 means Points, 1 means Routes, 2 means Areas
			return poi1.getType() - poi2.getType();
		}
	}
}
