/*
 * A map fragment that opens at a centre and zoom taken from its arguments and shows a hybrid map
 * with rotate and tilt gestures. It turns the Google map's camera, marker, map-click and
 * info-window events into calls on its own listener interfaces, expressed as MapMarker objects.
 * setup builds a MarkersManager over the map, and every marker lookup goes through it. The
 * handlers read the listener fields only when an event fires, so listeners can be set before or
 * after setup. mCurrentZoom keeps the last zoom the camera listener saw, and most methods do
 * nothing or return an empty, zero or null value while getMap() is null.
 */
package it.app3.android.maps;

import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import it.app3.android.log.Log;
import it.app3.android.maps.markers.MapMarker;
import it.app3.android.maps.markers.MarkersManager;

import java.util.ArrayList;
import java.util.List;

public class AndroidMap extends SupportMapFragment {

	/**
	 * The tag is the parent class's simple name, so log lines from this class appear under
	 * SupportMapFragment.
	 */
	protected static final String TAG 				= SupportMapFragment.class.getSimpleName();
	/**
	 * Fallback centre, used by the no-argument factory and whenever the arguments carry no centre.
	 */
	protected static final LatLng ROME 				= new LatLng(41.900001525878906d, 12.482999801635742d);
	/**
	 * Bundle keys written by the factories and read back in onViewCreated.
	 */
	protected static final String CENTER_ARG		= "center_arg";
	protected static final String ZOOM_ARG			= "zoom_arg";
	/**
	 * Also replaces a zoom of 0, so zoom 0 can never be requested at start.
	 */
	protected static final int DEFAULT_ZOOM			= 6;

	public interface OnMoveListener {
		public void onMoved(LatLngBounds span);
	}

	public interface OnZoomListener {
		public void onZoomChanged(float zoom);
	}

	public interface OnBalloonClickListener {
		public void onBalloonClick(MapMarker mapMarker);
	}

	public interface OnMarkerClickListener {
		/**
		 * The boolean returned here is not used by the marker click handler; whether a balloon
		 * opens depends only on MapMarker.showBalloon.
		 */
		public boolean onMarkerClick(MapMarker mapMarker);
	}

	public interface OnMapClickListener {
		public boolean onMapClick(LatLng position);
	}

	public interface OnClusterBalloonClickListener {
		public void onClusterBalloonClick(int id);
	}
	
	protected MarkersManager 		mMarkersManager;
	protected OnZoomListener 		mZoomListener;
	protected OnMoveListener 		mMoveListener;
	protected OnBalloonClickListener 	mBalloonListener;
	protected OnMarkerClickListener 	mMarkerListener;
	protected OnMapClickListener mMapListener;
	
	/**
	 * Starts at 0 and changes only when the camera listener sees a new zoom; moveToLatLng and the
	 * zoom callbacks use it.
	 */
	protected float	mCurrentZoom;

	/**
	 * Values go into the arguments Bundle rather than fields, so onViewCreated finds them again
	 * when the fragment is recreated.
	 */
	public static AndroidMap newInstance() {
		AndroidMap map = new AndroidMap();
		Bundle args = new Bundle();
		args.putParcelable(CENTER_ARG, ROME);
		args.putInt(ZOOM_ARG, DEFAULT_ZOOM);
		map.setArguments(args);
		return map;
	}
	
	/**
	 * A null centre falls back to Rome in onViewCreated, and a zoom of 0 falls back to
	 * DEFAULT_ZOOM.
	 */
	public static AndroidMap newInstance(LatLng center, int zoom) {
		AndroidMap map = new AndroidMap();
		Bundle args = new Bundle();
		args.putParcelable(CENTER_ARG, center);
		args.putInt(ZOOM_ARG, zoom);
		map.setArguments(args);
		return map;
	}
	
	/**
	 * centre and zoom are read from the arguments; a missing centre falls back to Rome
	 * and a missing zoom to the default zoom
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		LatLng center = null;
		int zoom = DEFAULT_ZOOM;
		if (getArguments() != null) {
			center = getArguments().getParcelable(CENTER_ARG);
			// getInt yields 0 when the key is absent, which the zoom check below then maps to
			// DEFAULT_ZOOM.
			zoom = getArguments().getInt(ZOOM_ARG);
		}
		if (center == null)	center = ROME;
		// For example, newInstance(center, 0) opens at zoom 6.
		if (zoom == 0)	zoom = DEFAULT_ZOOM;
		
		setup(center, zoom);
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	// public methods / getters / setters
	/////////////////////////////////////////////////////////////////////////////////

	public MarkersManager getMarkersManager() {
		return mMarkersManager;
	}

	/**
	 * must be called _after_ you have associated the class with an Activity
	 * @param center
	 * @param zoom
	 */
	@SuppressWarnings("deprecation")
	public void setup(final LatLng center, final int zoom) {
		// Without a map, nothing is created or registered: no markers manager, map type, camera
		// move or listeners.
		if (getMap() != null) {
			
			mMarkersManager = new MarkersManager(this.getMap());
			setMarkersManager(mMarkersManager);

			getMap().setMapType(GoogleMap.MAP_TYPE_HYBRID);
			// Only target and zoom are set, so bearing and tilt take the builder's defaults.
			CameraPosition cameraPos = new CameraPosition.Builder().target(center).zoom(zoom).build();
			getMap().moveCamera(CameraUpdateFactory.newCameraPosition(cameraPos));

			getMap().getUiSettings().setRotateGesturesEnabled(true);
			getMap().getUiSettings().setTiltGesturesEnabled(true);
			
			// For example, a pinch from zoom 6 to 7 stores 7 and reports it to the zoom listener.
			// A pan at the same zoom skips the zoom listener and only sends the new visible bounds
			// to the move listener.
			getMap().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition pos) {
					Log.d(TAG, "onCameraChange: " + pos.zoom);
					if (mCurrentZoom != pos.zoom) {
						mCurrentZoom = pos.zoom;
						if (mZoomListener != null) {
							mZoomListener.onZoomChanged(pos.zoom);
						}
					}
					if (mMoveListener != null) {
						mMoveListener.onMoved(getSpan());
					}
				}
			});
			
			getMap().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					// returning false lets the map open the balloon for the marker
					boolean handled = true;
					// A marker the manager does not know gives null, so handled stays true and the
					// click is consumed with no balloon.
					MapMarker mapMarker = mMarkersManager.getMapMarker(marker);
					if (mapMarker != null) {
						if (mMarkerListener != null) {
							mMarkerListener.onMarkerClick(mapMarker);
						}
						// If the marker shows its balloon, this returns false and the map opens
						// the info window; otherwise the click is consumed.
						handled = !mapMarker.showBalloon();
					}
					return handled;
				}
			});
			
			getMap().setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng pos) {
					if (mMapListener != null) {
						mMapListener.onMapClick(pos);
					}
				}
			});
			
			getMap().setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				
				@Override
				public void onInfoWindowClick(Marker marker) {
					if (mMarkersManager != null) {
						// mapMarker can be null for an unknown marker and is passed on to the
						// listener unchanged.
						MapMarker mapMarker = mMarkersManager.getMapMarker(marker);
						if (mBalloonListener != null) {
							mBalloonListener.onBalloonClick(mapMarker);
						}
					}
				}
			});
			
			getMap().setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
				
				@Override
				public View getInfoWindow(Marker marker) {
					View ret = null;
					if (mMarkersManager != null) {
						MapMarker mapMarker = mMarkersManager.getMapMarker(marker);
						// The returned view replaces the whole info window, frame included, and is
						// built by the MapMarker with the activity's inflater.
						ret = mapMarker.createBalloonView(getActivity().getLayoutInflater(), marker);
					}
					return ret;
				}
				
				@Override
				public View getInfoContents(Marker marker) {
					// When getInfoWindow returns null and this also returns null, the map falls
					// back to its default info window.
					return null;
				}
			});
			
		}
	}
	
	public int getMapType() {
		// MAP_TYPE_NONE stands for "no map yet" as well as a map that shows no tiles.
		return (getMap() != null) ? getMap().getMapType() : GoogleMap.MAP_TYPE_NONE;
	}

	public void setSatelliteType() {
		if (getMap() != null) {
			getMap().setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		}
	}

	public void setTerrainType() {
		if (getMap() != null) {
			getMap().setMapType(GoogleMap.MAP_TYPE_TERRAIN);
		}
	}

	public void setNormalType() {
		if (getMap() != null) {
			getMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);
		}
	}

	public void setHybridType() {
		if (getMap() != null) {
			getMap().setMapType(GoogleMap.MAP_TYPE_HYBRID);
		}
	}
	
	public void setMarkersManager(MarkersManager markersManager) {
		mMarkersManager = markersManager;
	}

	public void setOnZoomListener(OnZoomListener zoomListener) {
		mZoomListener = zoomListener;
	}

	public void setOnMoveListener(OnMoveListener moveListener) {
		mMoveListener = moveListener;
	}

	public void setOnBalloonClickListener(OnBalloonClickListener balloonListener) {
		mBalloonListener = balloonListener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener markerListener) {
		mMarkerListener = markerListener;
	}

	public void setOnMapClickListener(OnMapClickListener mapListener) {
		mMapListener = mapListener;
	}
	
	public List<MapMarker> getVisibleMarkers() {
		// No markers manager exists when there was no map at setup.
		return (mMarkersManager != null) ? getVisibleMarkers(mMarkersManager.getMapMarkers()) : new ArrayList<MapMarker>();
	}
	
	public LatLngBounds getSpan() {
		// This is the same value the move listener receives; it is null while there is no map.
		return (getMap() != null) ? getMap().getProjection().getVisibleRegion().latLngBounds : null;
	}
	
	public float getHorizontalSpan() {
		float ret = 0;
		if (getMap() != null) {
			// distanceBetween fills results[0] with the distance in metres and the other slots
			// with bearings, so three slots are allocated.
			float results[] = new float[3];
			LatLngBounds llb = getMap().getProjection().getVisibleRegion().latLngBounds;
			// Measures along the northern edge, from the north-east corner to the point at the
			// same latitude and the south-west longitude.
			Location.distanceBetween(llb.northeast.latitude, llb.northeast.longitude, llb.northeast.latitude, llb.southwest.longitude, results);
			ret = results[0];
		}
		return ret;
	}
	
	public float getVerticalSpan() {
		float ret = 0;
		if (getMap() != null) {
			float results[] = new float[3];
			LatLngBounds llb = getMap().getProjection().getVisibleRegion().latLngBounds;
			// Measures along the eastern edge, from the north-east corner to the point at the same
			// longitude and the south-west latitude.
			Location.distanceBetween(llb.northeast.latitude, llb.northeast.longitude, llb.southwest.latitude, llb.northeast.longitude, results);
			ret = results[0];
		}
		return ret;
	}
	
	public float getZoom() {
		return (getMap() != null) ? getMap().getCameraPosition().zoom : 0;
	}
	
	public LatLng getCentre() {
		return (getMap() != null) ? getMap().getCameraPosition().target : null;
	}
	
	/**
	 * Keeps markers whose getPoint() falls inside the visible bounds. The list must be non-null
	 * when a map exists, and with no map the result is empty whatever is passed.
	 */
	public List<MapMarker> getVisibleMarkers(List<MapMarker> markers) {
		List<MapMarker> ret = null;
		if (getMap() != null) {
			ret = new ArrayList<MapMarker>();
			LatLngBounds llb = getMap().getProjection().getVisibleRegion().latLngBounds;
			for (MapMarker mm : markers) {
				if (llb.contains(mm.getPoint())) {
					ret.add(mm);
				}
			}
		} else {
			ret = new ArrayList<MapMarker>();
		}
		return ret;
	}
	
	/**
	 * The callback reports mCurrentZoom, the last zoom the camera listener stored, not the zoom
	 * argument. A cancelled animation reports nothing.
	 */
	public void zoomToMarker(Marker marker, int zoom) {
		if (getMap() != null && marker != null) {
			CameraPosition cameraPos = new CameraPosition.Builder().target(marker.getPosition()).zoom(zoom).build();
			getMap().animateCamera(CameraUpdateFactory.newCameraPosition(cameraPos), new GoogleMap.CancelableCallback() {
				@Override
				public void onFinish() {
					if (mZoomListener != null) {
						mZoomListener.onZoomChanged(mCurrentZoom);
					}
				}
				@Override
				public void onCancel() {
				}
			});
		}
	}
	
	public void zoomToLatLng(LatLng ll, int zoom) {
		if (getMap() != null && ll != null) {
			CameraPosition cameraPos = new CameraPosition.Builder().target(ll).zoom(zoom).build();
			// Same callback behaviour as zoomToMarker: on finish the stored mCurrentZoom is
			// reported, and on cancel nothing is.
			getMap().animateCamera(CameraUpdateFactory.newCameraPosition(cameraPos), new GoogleMap.CancelableCallback() {
				@Override
				public void onFinish() {
					if (mZoomListener != null) {
						mZoomListener.onZoomChanged(mCurrentZoom);
					}
				}
				@Override
				public void onCancel() {
				}
			});
		}
	}
	
	public void moveToLatLng(LatLng ll) {
		if (getMap() != null && ll != null) {
			// Keeps the stored zoom; if mCurrentZoom is still 0, the camera moves out to zoom 0.
			CameraPosition cameraPos = new CameraPosition.Builder().target(ll).zoom(mCurrentZoom).build();
			getMap().animateCamera(CameraUpdateFactory.newCameraPosition(cameraPos), null);
		}
	}
	
	public void rotate(float angle) {
		if (getMap() != null) {
			CameraPosition currentPos = getMap().getCameraPosition();
			Log.d(TAG, "rotate map. angle: " + angle + " - zoom: " + currentPos.zoom);
			// Copies target and zoom from the current camera but not tilt, so the tilt returns to
			// the builder's default while rotating.
			CameraPosition cameraPos = new CameraPosition.Builder().bearing(angle).target(currentPos.target).zoom(currentPos.zoom).build();
			getMap().animateCamera(CameraUpdateFactory.newCameraPosition(cameraPos), new GoogleMap.CancelableCallback() {
				@Override
				public void onFinish() {
				}
				@Override
				public void onCancel() {
				}
			});
		}
	}
	
	public void moveToLocation(Location location) {
		if (location != null) {
			// A null location is ignored; otherwise only latitude and longitude are used.
			moveToLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
		}
	}
	
	public void zoomToLocation(Location location, int zoom) {
		if (location != null) {
			zoomToLatLng(new LatLng(location.getLatitude(), location.getLongitude()), zoom);
		}
	}
	
	public void zoomToAllMarkers() {
		Log.d(TAG, "zoomToAllMarkers");
		// With no marker the camera stays: LatLngBounds.Builder.build() throws
		// IllegalStateException when nothing was included.
		if (getMap() != null && !mMarkersManager.getMapMarkers().isEmpty()) {
			LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
			for (MapMarker mm : mMarkersManager.getMapMarkers()) {
				Log.d(TAG, "including " + mm.getMarker().getPosition());
				// Bounds come from each marker's map position, whereas getVisibleMarkers tests
				// getPoint().
				boundsBuilder.include(mm.getMarker().getPosition());
			}
			LatLngBounds bounds = boundsBuilder.build();
			// The bounds are framed with 60 pixels of padding on every side.
			getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 60));
		}
	}

}
