package biz.welnorix.jecoguides.models;

import android.location.Location;

import java.util.Comparator;

public class SnapshotComparator implements Comparator<Snapshot>{

	private Location location;
	
	public SnapshotComparator(Location location) {
		this.location = location;
	}
	
	@Override
	public int compare(Snapshot s1, Snapshot s2) {
		// With a location, nearer comes first by whole km, so snapshots within the same kilometre
		// tie. Dates are used only when both exist; otherwise the higher ID comes first.
		return (location != null) 
			// order by distance
			? s1.getDistanceCalculated(location) - s2.getDistanceCalculated(location)
					
			// order by date, newest first, falling back to the ID
			: (s1.getCreationDate() != null && s2.getCreationDate() != null)
				? s2.getCreationDate().compareTo( s1.getCreationDate() )
				: s2.getId() - s1.getId();
	}
	
}
