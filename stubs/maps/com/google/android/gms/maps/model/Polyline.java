// Stand-in for Google Maps Android API v2's Polyline (com.google.android.gms.maps.model): a line kept
// in its map's list of markers and shapes until remove() or the map's clear().
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {

	private final List<Object> mMapItems;
	private final PolylineOptions mOptions;

	/**
	 * Made by the GoogleMap stand-in, which then adds it to mapItems.
	 */
	public Polyline(PolylineOptions options, List<Object> mapItems) {
		mOptions = options;
		mMapItems = mapItems;
	}

	public void remove() {
		mMapItems.remove(this);
	}
}
