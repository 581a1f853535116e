// Stand-in for Google Maps Android API v2's CameraUpdate (com.google.android.gms.maps): a camera move
// that GoogleMap works out against its current camera and view size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	final CameraPosition position;
	final LatLng target;
	final LatLngBounds bounds;
	final int padding;

	CameraUpdate(CameraPosition position, LatLng target, LatLngBounds bounds, int padding) {
		this.position = position;
		this.target = target;
		this.bounds = bounds;
		this.padding = padding;
	}
}
