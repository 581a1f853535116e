// Stand-in for Google Maps Android API v2's Polygon (com.google.android.gms.maps.model): an area kept
// in its map's list of markers and shapes until remove() or the map's clear().
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polygon {

	private final List<Object> mMapItems;
	private final PolygonOptions mOptions;

	/**
	 * Made by the GoogleMap stand-in, which then adds it to mapItems.
	 */
	public Polygon(PolygonOptions options, List<Object> mapItems) {
		mOptions = options;
		mMapItems = mapItems;
	}

	public void remove() {
		mMapItems.remove(this);
	}
}
