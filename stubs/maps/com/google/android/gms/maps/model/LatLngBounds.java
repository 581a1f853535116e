// Stand-in for Google Maps Android API v2's LatLngBounds (com.google.android.gms.maps.model): a
// latitude/longitude box; a southwest longitude east of the northeast one crosses the 180th meridian.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		// Does not check that southwest.latitude is at most northeast.latitude; the real
		// constructor throws IllegalArgumentException otherwise.
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public boolean contains(LatLng point) {
		if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) {
			return false;
		}
		return containsLongitude(southwest.longitude, northeast.longitude, point.longitude);
	}

	private static boolean containsLongitude(double west, double east, double longitude) {
		return (west <= east) ? (longitude >= west && longitude <= east) : (longitude >= west || longitude <= east);
	}

	public static final class Builder {

		private double mSouth = Double.POSITIVE_INFINITY;
		private double mNorth = Double.NEGATIVE_INFINITY;
		private double mWest = Double.NaN;
		private double mEast = Double.NaN;

		public Builder include(LatLng point) {
			mSouth = Math.min(mSouth, point.latitude);
			mNorth = Math.max(mNorth, point.latitude);
			if (Double.isNaN(mWest)) {
				mWest = point.longitude;
				mEast = point.longitude;
			} else if (!containsLongitude(mWest, mEast, point.longitude)) {
				// grows on the side that needs the smaller step, across the 180th meridian if shorter
				if ((mWest - point.longitude + 360d) % 360d < (point.longitude - mEast + 360d) % 360d) {
					mWest = point.longitude;
				} else {
					mEast = point.longitude;
				}
			}
			return this;
		}

		public LatLngBounds build() {
			if (Double.isNaN(mWest)) {
				throw new IllegalStateException("no included points");
			}
			return new LatLngBounds(new LatLng(mSouth, mWest), new LatLng(mNorth, mEast));
		}
	}
}
