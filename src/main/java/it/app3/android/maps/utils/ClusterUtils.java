/*
 * Geometry helpers for marker clustering. One finds a cluster's center as the middle of the
 * bounding box around its marker and neighbors. Another places an item at an angle around a center
 * point. A third measures the screen distance between two points through the map projection.
 */
package it.app3.android.maps.utils;

import android.graphics.Point;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import it.app3.android.maps.cluster.Cluster;
import it.app3.android.maps.markers.MapMarker;

public class ClusterUtils{
	
	protected static final String TAG = ClusterUtils.class.getSimpleName();
	
	public static LatLng centerForCluster(Cluster cluster) {
		double maxlat=0.0f, minlat=0.0f, maxlon=0.0f, minlon=0.0f;
		double centerlat = 0.0f, centerlon = 0.0f;
		

			// The cluster's own marker seeds the bounds, so a cluster with no neighbors centers on
			// that marker.
			maxlat = cluster.marker.getPoint().latitude;
			minlat = cluster.marker.getPoint().latitude;

			maxlon = cluster.marker.getPoint().longitude;
			minlon = cluster.marker.getPoint().longitude;

			for (MapMarker neighbor : cluster.neighbors) {

				if (maxlat < neighbor.getPoint().latitude) {
					maxlat = neighbor.getPoint().latitude;
				}

				if (minlat > neighbor.getPoint().latitude) {
					minlat = neighbor.getPoint().latitude;
				}

				if (maxlon < neighbor.getPoint().longitude) {
					maxlon = neighbor.getPoint().longitude;
				}

				if (minlon > neighbor.getPoint().longitude) {
					minlon = neighbor.getPoint().longitude;
				}
				
			}

			LatLng center;
			try {
				BoundingBox boundingBox = new BoundingBox(maxlat, maxlon, minlat, minlon);
				center = boundingBox.getCenter();
			} catch (Exception e) {
				// If building the box or its center throws, the result falls back to latitude 0,
				// longitude 0.
				center = new LatLng(centerlat, centerlon);
			}

		return center;
	}
	
	/**
	 * angle is in degrees. The offset is radius*15 millionths of a degree: radius 40 at
	 * angle 0 gives 600, so longitude grows by 0.0006.
	 */
	public static LatLng pointForItemInClusterWithAngle(LatLng center, int radius /*pixels*/, double angle) {
		double distance = radius * 15;
		
		double dx = distance*Math.cos(angle*Math.PI/180.0)/1E6;
		double dy = distance*Math.sin(angle*Math.PI/180.0)/1E6;
		
		double longitude, latitude;
		
		// In floating point, cos(90°) is about 6e-17 rather than 0, so the longitude is pinned to
		// the center at 90 and 270 degrees. The same holds for the latitude at 0 and 180 degrees.
		if(angle == 90.0 || angle == 270.0) {
			longitude = center.longitude;
		} else {
			longitude = center.longitude + dx;
		}
		
		if(angle == 0.0 || angle == 180.0) {
			latitude = center.latitude;
		} else {
			latitude = center.latitude +dy;
		}
		
		return new LatLng(latitude, longitude);
	}
	
	/**
	 * Projects both points to screen pixels and returns their straight-line distance, truncated to
	 * an int. For example, offsets of 3 and 4 pixels give 5.
	 */
	protected int distanceInPixels(LatLng pointA, LatLng pointB, Projection projection){
		Point pA = new Point(); Point pB = new Point();
		pA=projection.toScreenLocation(pointA);
		pB=projection.toScreenLocation(pointB);
		int deltaX, deltaY, distanza;
		deltaX=MathUtils.positive(pA.x-pB.x);
		deltaY=MathUtils.positive(pA.y-pB.y);
		distanza=(int)Math.sqrt(deltaX*deltaX + deltaY*deltaY);
	    return distanza;
	}

}
