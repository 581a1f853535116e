/*
 * Wraps one map pin's data (id, position, title, snippet, optional icon) and the Google Maps
 * Marker that addOnMap creates from it. setPoint also moves the live marker and removeFromMap
 * deletes it, while title, snippet and icon changes reach the map only on the next addOnMap.
 * Subclasses can override showBalloon, createBalloonView and onBalloonClick to provide a custom
 * balloon.
 */
package it.app3.android.maps.markers;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapMarker {
	
	protected int mId;
	protected LatLng mPoint;
	protected String mTitle;
	protected String mSnippet;
	protected Bitmap mIconBitmap;
	
	protected View mBalloonView;
	/**
	 * Null until addOnMap runs; removeFromMap leaves the reference set after the marker is taken
	 * off the map.
	 */
	protected Marker mMarker;
	/**
	 * Markers are clusterizable unless a caller turns this off.
	 */
	protected boolean mClusterizable = true;
	
	public MapMarker() {}
	
	public MapMarker(int id, LatLng point, String title, String snippet) {
		mId = id;
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}
	
	public MapMarker(int id, LatLng point, String title, String snippet, Bitmap image) {
		mId = id;
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
		mIconBitmap = image;
	}
	
	public void onBalloonClick(MapMarker marker, View v) {
		/* Override */
	}
	
	public LatLng getPoint() {
		return mPoint;
	}
	
	public void setPoint(LatLng point) {
		mPoint = point;
		// Before addOnMap there is no live marker, so only the stored point changes.
		if (mMarker!=null) {
			mMarker.setPosition(point);
		}
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void setSnippet(String mSnippet) {
		this.mSnippet = mSnippet;
	}

	public Bitmap getIconBitmap() {
		return mIconBitmap;
	}
	
	
	public void setIconBitmap(Bitmap bitmap) {
		this.mIconBitmap = bitmap;
	}
	
	/**
	 * The base marker reports no balloon; subclasses return true when they supply one.
	 */
	public boolean showBalloon() {
		return false;
	}
	
	/**
	 * The base marker returns null, which MapBalloonAdapter passes to the map so its default info
	 * window is used.
	 */
	public View createBalloonView(LayoutInflater inflater, Marker marker) {
		return null;
	}
	
	public boolean isClusterizable() {
		return mClusterizable;
	}

	public void setClusterizable(boolean mClusterizable) {
		this.mClusterizable = mClusterizable;
	}

	public int getId() {
		return mId;
	}

	public void setId(int mId) {
		this.mId = mId;
	}

	@Override
	public String toString() {
		return "MapMarker [mPoint=" + mPoint + "]";
	}

	public Marker getMarker() {
		return mMarker;
	}
	
	public void setMarker(Marker marker) {
		this.mMarker = marker;
	}
	
	public void addOnMap(GoogleMap map) {
		
		Log.d("Marker", "mPoint: "+mPoint);
		Log.d("Marker", "mTitle: "+mTitle);
		Log.d("Marker", "mSnippet: "+mSnippet);
		Log.d("Marker", "mIconBitmap: "+mIconBitmap);
		
		// Each call creates a new map marker and overwrites mMarker. MarkersManager calls it only
		// for markers not already in its list.
		mMarker = map.addMarker(new MarkerOptions()
		.position(mPoint)
		.title(mTitle)
		.snippet(mSnippet)
		// A marker without an icon bitmap keeps the map's default icon.
		.icon(mIconBitmap != null ? BitmapDescriptorFactory.fromBitmap(mIconBitmap) : null)
		);
	}
	
	public void removeFromMap() {
		if (mMarker!=null) {
			mMarker.remove();
		}
	}

}
