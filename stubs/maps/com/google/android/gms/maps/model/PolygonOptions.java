// Stand-in for Google Maps Android API v2's PolygonOptions (com.google.android.gms.maps.model).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {

	final List<LatLng> points = new ArrayList<LatLng>();
	int fillColor;
	int strokeColor;

	public PolygonOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	public PolygonOptions fillColor(int color) {
		fillColor = color;
		return this;
	}

	public PolygonOptions strokeColor(int color) {
		strokeColor = color;
		return this;
	}

	/**
	 * Drops the width, which the real options keep.
	 */
	public PolygonOptions strokeWidth(float width) {
		return this;
	}
}
