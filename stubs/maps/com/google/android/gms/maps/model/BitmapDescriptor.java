// Stand-in for Google Maps Android API v2's BitmapDescriptor (com.google.android.gms.maps.model): a
// marker image, which the stand-in map never draws.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	/**
	 * Holds no image, unlike the real descriptor.
	 */
	BitmapDescriptor() {
	}
}
