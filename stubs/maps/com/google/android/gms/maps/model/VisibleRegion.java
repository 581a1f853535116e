// Stand-in for Google Maps Android API v2's VisibleRegion (com.google.android.gms.maps.model): the
// box around what the map view shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

	/**
	 * The real class also has nearLeft, nearRight, farLeft and farRight.
	 */
	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
