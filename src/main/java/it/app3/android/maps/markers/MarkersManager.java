/*
 * Keeps the list of MapMarkers placed on one GoogleMap. Adding puts each marker on the map and
 * into the list, and removing takes it off both. getMapMarker maps a map Marker back to its owner
 * for MapBalloonAdapter.
 */
package it.app3.android.maps.markers;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class MarkersManager {

	protected static final String TAG = MarkersManager.class.getSimpleName();
	
	protected GoogleMap mMap;
	protected List<MapMarker> mMapMarkers = new ArrayList<MapMarker>();
	
	public MarkersManager(GoogleMap map) {
		mMap = map;
	}
	
	public synchronized void addMarker(MapMarker marker) {
		// contains relies on equals, which MapMarker leaves as identity. This skips a marker
		// already added, so it is never drawn twice.
		if (!mMapMarkers.contains(marker)) {
			marker.addOnMap(mMap);
			mMapMarkers.add(marker);
		}
	}
	
	public synchronized void addMarkers(List<MapMarker> markers) {
		
		
		for (MapMarker marker : markers) {
			if (!mMapMarkers.contains(marker)) {
				marker.addOnMap(mMap);
				mMapMarkers.add(marker);
			}
		}
	}
	
	public void clear() {
		// This wipes everything on the map, including items not added through this manager.
		mMap.clear();
		mMapMarkers.clear();
	}
	
	public synchronized void removeMarker(MapMarker marker) {
		marker.removeFromMap();
		mMapMarkers.remove(marker);
	}
	
	public synchronized void removeMarkers(List<MapMarker> markers) {
		for (MapMarker marker : markers) {
			marker.removeFromMap();
			mMapMarkers.remove(marker);
		}
	}
	
	public synchronized MapMarker getMapMarker(Marker marker) {
		MapMarker m = null;
		for (MapMarker mapMarker : mMapMarkers) {
			// Compares map Marker handles. The first match wins, and null is returned when none
			// matches.
			if (marker.equals(mapMarker.getMarker())) {
				m = mapMarker;
				break;
			}
		}
		return m;
	}
	
	public List<MapMarker> getMapMarkers() {
		// Returns the backing list itself, so changes made by callers alter the manager's state.
		return mMapMarkers;
	}
	
	public synchronized boolean contains(MapMarker marker) {
		boolean contains = false;
		for (MapMarker mapMarker : mMapMarkers) {
			if (marker.equals(mapMarker)) {
				contains = true;
				break;
			}
		}
		return contains;
	}
}
