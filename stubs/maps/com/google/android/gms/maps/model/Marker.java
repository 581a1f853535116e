// Stand-in for Google Maps Android API v2's Marker (com.google.android.gms.maps.model): a marker kept
// in its map's list of markers and shapes until remove() or the map's clear().
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final List<Object> mMapItems;
	private LatLng mPosition;
	private final String mTitle;
	private final String mSnippet;

	/**
	 * Made by the GoogleMap stand-in, which then adds it to mapItems.
	 */
	public Marker(MarkerOptions options, List<Object> mapItems) {
		mMapItems = mapItems;
		mPosition = options.position;
		mTitle = options.title;
		mSnippet = options.snippet;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void remove() {
		mMapItems.remove(this);
	}
}
