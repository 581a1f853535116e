/*
 * Extends the base map so that tapping a marker either zooms into a cluster or hands the tap to
 * the marker listener. setup must run first. It calls the parent setup and then, if a map is
 * available, installs a click listener. That listener looks up the MapMarker for the tapped Google
 * Maps marker, animates the camera for clusters and reports the new zoom, and otherwise decides
 * whether the map's default balloon handling runs. onDestroyView removes the nested map fragment.
 */
package biz.welnorix.jecoguides.maps;

import android.support.v4.app.Fragment;

import biz.welnorix.jecoguides.R;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import it.app3.android.log.Log;
import it.app3.android.maps.AndroidMap;
import it.app3.android.maps.cluster.ClusterMarker;
import it.app3.android.maps.markers.MapMarker;

public class JecoMap extends AndroidMap {

	protected static final String TAG = SupportMapFragment.class.getSimpleName();
	
	@Override
	public void setup(LatLng startLatLng, int startZoom) {
		super.setup(startLatLng, startZoom);
		if (getMap() != null) {
			GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
				
				@Override
				public boolean onMarkerClick(Marker marker) {
					// True tells the map the tap is consumed, so taps on clusters and on markers
					// with no MapMarker skip the map's default centering and info window.
					boolean result = true;
					MapMarker mapMarker = mMarkersManager.getMapMarker(marker);
					if (mapMarker != null) {
						if (mapMarker instanceof ClusterMarker) {
							Log.d(TAG, "Cluster " +mapMarker.toString());
							// Final so that the callback below reports the same zoom the camera
							// was sent to.
							final int zoom = ((ClusterMarker)mapMarker).getMinimumZoomToExplode();
							CameraPosition cameraPos = new CameraPosition.Builder().target(marker.getPosition()).zoom(zoom).build();
							getMap().animateCamera(CameraUpdateFactory.newCameraPosition(cameraPos), new GoogleMap.CancelableCallback() {
								
								@Override
								public void onFinish() {
									// The zoom listener hears only about finished animations;
									// onCancel reports nothing.
									if (mZoomListener != null)
										mZoomListener.onZoomChanged(zoom);
								}
								
								@Override
								public void onCancel() {	
								}
							});
						} else {
							if (mMarkerListener != null)
								mMarkerListener.onMarkerClick(mapMarker);
							// Returning false lets the map run its default handling and show the
							// info window, so a marker whose showBalloon is true gets its balloon.
							result = !mapMarker.showBalloon();
						}
					}
					return result;
				}
			};
			
			getMap().setOnMarkerClickListener(markerClickListener);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Any exception from removing the fragment is swallowed, so view teardown goes on.
		Fragment mapFragment = getFragmentManager().findFragmentById(R.id.map_fragment);
		if (mapFragment != null)
        	try {
        		getFragmentManager().beginTransaction().remove(mapFragment).commit();
        	} catch (Exception e) {
        	}
	}
}
