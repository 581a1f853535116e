// Stand-in for Google Maps Android API v2's Projection (com.google.android.gms.maps): plain
// Web-Mercator math from the camera (target, zoom, bearing) and the map view's size in pixels. At
// zoom z the world is 256 dp * 2^z wide, as on the real map.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

	private final double[] mCenter;
	private final double mScale;
	private final double mCos;
	private final double mSin;
	private final int mWidth;
	private final int mHeight;

	Projection(CameraPosition camera, int width, int height, float density) {
		mCenter = world(camera.target);
		mScale = 256d * density * Math.pow(2d, camera.zoom);
		mCos = Math.cos(Math.toRadians(camera.bearing));
		mSin = Math.sin(Math.toRadians(camera.bearing));
		mWidth = width;
		mHeight = height;
	}

	public Point toScreenLocation(LatLng location) {
		double[] w = world(location);
		double dx = w[0] - mCenter[0];
		// the copy of the world nearest to the camera
		dx -= Math.floor(dx + 0.5d);
		double px = dx * mScale;
		double py = (w[1] - mCenter[1]) * mScale;
		// the map turns so that the bearing points up
		return new Point((int) Math.round(mWidth / 2d + px * mCos + py * mSin),
				(int) Math.round(mHeight / 2d - px * mSin + py * mCos));
	}

	public LatLng fromScreenLocation(Point point) {
		double[] w = worldAt(point.x, point.y);
		return latLng(w[0], w[1]);
	}

	public VisibleRegion getVisibleRegion() {
		double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
		for (int[] corner : new int[][] { { 0, 0 }, { mWidth, 0 }, { 0, mHeight }, { mWidth, mHeight } }) {
			double[] w = worldAt(corner[0], corner[1]);
			minX = Math.min(minX, w[0]);
			maxX = Math.max(maxX, w[0]);
			minY = Math.min(minY, w[1]);
			maxY = Math.max(maxY, w[1]);
		}
		// a view wider than the world shows every longitude
		double west = (maxX - minX < 1d) ? minX * 360d - 180d : -180d;
		double east = (maxX - minX < 1d) ? maxX * 360d - 180d : 180d;
		return new VisibleRegion(new LatLngBounds(new LatLng(latLng(0, maxY).latitude, west),
				new LatLng(latLng(0, minY).latitude, east)));
	}

	/**
	 * World coordinates (x east, y south) in [0, 1] of the screen pixel, not wrapped.
	 */
	private double[] worldAt(double x, double y) {
		double sx = x - mWidth / 2d;
		double sy = y - mHeight / 2d;
		return new double[] { mCenter[0] + (sx * mCos - sy * mSin) / mScale, mCenter[1] + (sx * mSin + sy * mCos) / mScale };
	}

	static double[] world(LatLng point) {
		double sin = Math.max(-0.9999d, Math.min(0.9999d, Math.sin(Math.toRadians(point.latitude))));
		return new double[] { (point.longitude + 180d) / 360d, 0.5d - Math.log((1d + sin) / (1d - sin)) / (4d * Math.PI) };
	}

	static LatLng latLng(double x, double y) {
		y = Math.max(0d, Math.min(1d, y));
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1d - 2d * y)))), x * 360d - 180d);
	}
}
