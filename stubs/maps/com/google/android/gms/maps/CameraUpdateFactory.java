// Stand-in for Google Maps Android API v2's CameraUpdateFactory (com.google.android.gms.maps).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * The Maps API also offers zoom, scroll and newLatLngZoom updates; only three exist here.
 */
public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
		return new CameraUpdate(cameraPosition, null, null, 0);
	}

	/**
	 * Moves the target only; zoom and bearing stay.
	 */
	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(null, latLng, null, 0);
	}

	/**
	 * The largest zoom showing the bounds inside the map view less padding pixels on each side,
	 * facing north.
	 */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(null, null, bounds, padding);
	}
}
