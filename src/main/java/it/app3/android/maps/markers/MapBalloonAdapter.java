/*
 * Supplies the Google Maps info window for a tapped marker. It looks up the MapMarker that owns
 * the map marker in the MarkersManager and lets that MapMarker inflate its own balloon view.
 */
package it.app3.android.maps.markers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class MapBalloonAdapter implements GoogleMap.InfoWindowAdapter {

	protected static final String TAG = MapBalloonAdapter.class.getSimpleName();
	
	protected Context mContext;
	protected MarkersManager mMarkersManager;
	
	public MapBalloonAdapter(Context context, MarkersManager markersManager) {
		this.mContext = context;
		this.mMarkersManager = markersManager;
	}
	
	@Override
	public View getInfoWindow(Marker marker) {
		// The lookup is a linear scan of the manager's list, so a marker not added through the
		// manager yields null here.
		MapMarker mapMarker = mMarkersManager.getMapMarker(marker);
		if (mapMarker!=null) {
			return mapMarker.createBalloonView(LayoutInflater.from(mContext), marker);
		} else {
			// With null from both methods, the map draws its default info window.
			return null;
		}
	
	}
	
	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

}
