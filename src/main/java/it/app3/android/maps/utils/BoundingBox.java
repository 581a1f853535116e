/*
 * Stores the four edges in degrees and derives the centre as the plain mean of each pair of
 * opposite edges.
 */
package it.app3.android.maps.utils;

import com.google.android.gms.maps.model.LatLng;

/**
 * Latitude/longitude box given as north, east, south, west.
 */
public class BoundingBox {

	protected double mNorth;
	protected double mEast;
	protected double mSouth;
	protected double mWest;

	public BoundingBox(double north, double east, double south, double west) {
		mNorth = north;
		mEast = east;
		mSouth = south;
		mWest = west;
	}

	public LatLng getCenter() {
		// Each axis is averaged on its own, for example north 10, south 0, east 20, west 10 gives
		// LatLng(5, 15).
		return new LatLng((mNorth + mSouth) / 2, (mEast + mWest) / 2);
	}
}
