// Stand-in for Google Maps Android API v2's Marker (com.google.android.gms.maps.model): a marker kept
// in its map's list of markers and shapes until remove() or the map's clear(); showInfoWindow() opens
// its balloon as a tap does.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

public final class Marker {

	private final GoogleMap mMap;
	private final List<Object> mMapItems;
	private LatLng mPosition;
	private final String mTitle;
	private final String mSnippet;

	/**
	 * Made by the GoogleMap stand-in, which then adds it to mapItems.
	 */
	public Marker(MarkerOptions options, GoogleMap map, List<Object> mapItems) {
		mMap = map;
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

	public void showInfoWindow() {
		mMap.showInfoWindow(this);
	}

	public void remove() {
		mMapItems.remove(this);
	}
}
