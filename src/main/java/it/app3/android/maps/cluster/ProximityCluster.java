/*
 * Groups markers that lie within one default marker's ground size of each other at a given zoom.
 * clusterizeMarkers finds each clusterizable marker's neighbors within a radius in meters and
 * sorts the markers by neighbor count. Each marker in turn then absorbs its remaining neighbors.
 * At the maximum zoom the neighbors are moved onto a circle around the group; below it, the group
 * becomes one ClusterMarker whose size sums the sizes of what it holds. The default drawable's
 * size sets the radius, and the ClusterManager supplies cluster icons.
 */
package it.app3.android.maps.cluster;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import it.app3.android.log.Log;
import it.app3.android.maps.markers.MapMarker;
import it.app3.android.maps.utils.ClusterUtils;
import it.app3.android.maps.utils.MathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProximityCluster implements ClusterEngine {

    protected static final String TAG = "ProximityCluster";

    /**
     * Extra spacing added to the marker radius when computing the zoom at which a cluster splits.
     */
    protected static final int MARKER_MARGIN_PX = 6;

    protected Drawable mDefaultMarker;

    public ProximityCluster(Drawable defaultMarker) {
        mDefaultMarker = defaultMarker;
    }

    @Override
    public List<MapMarker> clusterizeMarkers(ClusterManager clusterManager, Context context, List<MapMarker> markers, float zoom, float maxZoom) {
        Log.d(TAG, "clusterize for zoom level " + zoom);
        // Ground distance covered by one default marker at this zoom; markers closer than this
        // merge.
        double radius = radiusInMetersForCluster(context, zoom);
        List<MapMarker> clusteredMarkers = new ArrayList<MapMarker>();
	/*
         * Step 1) build the list of pondered (weight) markers, e.g. where each
		 * marker is the cluster itself initially
		 */
        // Build neighboring list of all markers
        List<Cluster> ponderedList = new ArrayList<Cluster>();
        if (!markers.isEmpty()) {
            // Sorts the caller's list in place by latitude, so the list passed in is reordered;
            // this order carries into ties of the later neighbor-count sort.
            Collections.sort(markers, new MarkerListLatComparator());
        }
        for (MapMarker marker : markers) {
            Cluster markerCluster = new Cluster();
            markerCluster.marker = marker;
            if (marker.isClusterizable()) {
                // Compares against every marker, so the pass makes n squared distance calls. A
                // marker that is not clusterizable gets no neighbors and is never another's
                // neighbor, so it passes through alone.
                for (MapMarker item : markers) {
                    if (item != null && item.getPoint() != null) {
                        float[] r = new float[3];
                        Location.distanceBetween(marker.getPoint().latitude, marker.getPoint().longitude,
                                item.getPoint().latitude, item.getPoint().longitude, r);
                        if (r[0] > radius) {
                            continue;
                        }
                        if (item != marker && item.isClusterizable()) {
                            markerCluster.neighbors.add(item);
                        }
                    }
                }
            }
            ponderedList.add(markerCluster);
        }
	/*
	 * Step 2) sort the list in reverse order of neighbors size
	 */
        if (!ponderedList.isEmpty()) {
            // Sorts by neighbor count, highest first; the sort is stable, so equal counts keep
            // latitude order. The list is not sorted again, even as neighbor lists shrink.
            Collections.sort(ponderedList, new ClusterListComparator());
        }
	/*
	 * Step 3) create the clusters
	 */
        for (; !ponderedList.isEmpty(); ) {
            // Takes the entry with the most neighbors left as the next eater.
            Cluster markerCluster = ponderedList.remove(0);
            LatLng center = ClusterUtils.centerForCluster(markerCluster);
            // In the max-zoom pass nothing merges; neighbors are only spread out.
            if (zoom == maxZoom) {
                if (markerCluster.neighbors.isEmpty()) {
                    clusteredMarkers.add(markerCluster.marker);
                } else {
                    // The eater keeps its place, so it is not lost from this and every later level.
                    clusteredMarkers.add(markerCluster.marker);
                    // Neighbors sit evenly on a circle of the search radius, so four neighbors
                    // land at 0, 90, 180 and 270 degrees. setPoint changes the marker objects
                    // themselves, so the moved positions carry into later levels.
                    double angle = 360.0d / markerCluster.neighbors.size();
                    int i = 0;
                    for (MapMarker neighbor : markerCluster.neighbors) {
                        LatLng point = ClusterUtils.pointForItemInClusterWithAngle(center, (int) radius, i * angle);
                        neighbor.setPoint(point);
                        clusteredMarkers.add(neighbor);
                        i++;
                    }
                }
            } else {
                if (markerCluster.neighbors.isEmpty()) {
                    clusteredMarkers.add(markerCluster.marker);
                } else {
                    // Weight counts original markers: a ClusterMarker adds its size and a plain
                    // marker adds one, so an eater cluster of 3 with two plain neighbors gives 5.
                    int size = 0;
                    if (markerCluster.marker instanceof ClusterMarker) {
                        size += ((ClusterMarker) markerCluster.marker).getSize();
                    } else {
                        size += 1;
                    }
                    for (MapMarker m : markerCluster.neighbors) {
                        if (m instanceof ClusterMarker) {
                            size += ((ClusterMarker) m).getSize();
                        } else {
                            size += 1;
                        }
                    }
                    ClusterMarker cluster = createClusterMarker(0, center, size, clusterManager.getMarkerBitmapFromWeight(context, size), markerCluster.marker, markerCluster.neighbors);
                    cluster.setMinimumZoomToExplode(minimumZoomToExplodeForCluster(context, markerCluster));
                    clusteredMarkers.add(cluster);
                }
            }
            // Now purge the engulfed clusters
            for (int i = ponderedList.size() - 1; i >= 0; i--) {
                for (MapMarker n : markerCluster.neighbors) {
                    if (ponderedList.get(i).marker.equals(n)) {
                        ponderedList.remove(i);
                        break;
                    }
                }
            }
            // And update the neighbor lists
            for (Cluster c : ponderedList) {
                c.neighbors.removeAll(markerCluster.neighbors);
                c.neighbors.remove(markerCluster.marker);
            }
        }
        Log.d(TAG, "resulting " + clusteredMarkers.size() + " items for zoom " + zoom);
        return clusteredMarkers;
    }

    /**
     * Hook for subclasses; this version ignores the eater and neighbors.
     */
    protected ClusterMarker createClusterMarker(int id, LatLng point, int size, Bitmap iconBitmap, MapMarker eater, List<MapMarker> neighbors) {
        return new ClusterMarker(id, point, size, iconBitmap);
    }

    /**
     * Offsets the point by radius meters south and east. radius / 6378137 is the angle in radians
     * on a sphere of Earth's equatorial radius, 57.32 turns it to degrees, and dividing by
     * cos(latitude) widens the longitude step as meridians converge. 1000 m gives about 0.00899
     * degrees of latitude, and about 0.018 degrees of longitude at latitude 60.
     */
    protected LatLng getRightBottomWall(LatLng point, double radius) {
        double lat = point.latitude - (radius / 6378137) * 57.32;
        double lon = point.longitude + (radius / 6378137) * 57.32 / Math.cos(Math.toRadians(point.latitude));
        return new LatLng(lat, lon);
    }

    /**
     * Mirror of getRightBottomWall, offsetting north and west.
     */
    protected LatLng getLeftTopWall(LatLng point, double radius) {
        double lat = point.latitude + (radius / 6378137) * 57.32;
        double lon = point.longitude - (radius / 6378137) * 57.32 / Math.cos(Math.toRadians(point.latitude));
        return new LatLng(lat, lon);
    }

    /**
     * Largest distance among the neighbors and between the eater and each neighbor.
     * Float.MIN_VALUE is the smallest positive float, so a cluster without neighbors returns that
     * tiny value.
     */
    protected float maximumDistanceInMeterForCluster(Cluster cluster) {
        float distance = Float.MIN_VALUE;
        for (MapMarker m1 : cluster.neighbors) {
            for (MapMarker m2 : cluster.neighbors) {
                float[] r = new float[3];
                Location.distanceBetween(m1.getPoint().latitude, m1.getPoint().longitude,
                        m2.getPoint().latitude, m2.getPoint().longitude, r);
                if (MathUtils.positive(r[0]) > distance) {
                    distance = MathUtils.positive(r[0]);
                }
            }
        }
        for (MapMarker m2 : cluster.neighbors) {
            float[] r = new float[3];
            Location.distanceBetween(cluster.marker.getPoint().latitude, cluster.marker.getPoint().longitude,
                    m2.getPoint().latitude, m2.getPoint().longitude, r);
            if (MathUtils.positive(r[0]) > distance) {
                distance = MathUtils.positive(r[0]);
            }
        }
        return distance;
    }

    protected int minimumZoomToExplodeForCluster(Context c, Cluster cluster) {
        float distance = maximumDistanceInMeterForCluster(cluster);
        double radius = MathUtils.convertPixelsToDp(c, radiusInPixelsForCluster());
        // At zoom z one pixel covers 40000000 / (256 * 2^z) meters, so this solves for the zoom
        // where the cluster's span fills the marker radius plus margin, then adds one and
        // truncates. With radius 32 and distance 1000 m, log2(38 * 40000000 / 256000) + 1 is about
        // 13.54, giving 13.
        double zoomReq = Math.log(((MARKER_MARGIN_PX + radius) * 40000000) / (256 * distance)) / Math.log(2) + 1;
        return (int) zoomReq;
    }

    protected int radiusInPixelsForCluster() {
        // Larger of the default drawable's intrinsic height and width.
        return Math.max(mDefaultMarker.getIntrinsicHeight(), mDefaultMarker.getIntrinsicWidth());
    }

    protected double radiusInMetersForCluster(Context c, double zoom) {
        int rPx = Math.max(mDefaultMarker.getIntrinsicHeight(), mDefaultMarker.getIntrinsicWidth());
        double rDp = MathUtils.convertPixelsToDp(c, rPx);
        // Uses the same meters-per-pixel scale, so radius 32 at zoom 10 gives 32 * 152.6, about
        // 4883 m.
        return rDp * (40000000 / (256 * Math.pow(2, zoom)));
    }

    protected class MarkerListLatComparator implements Comparator<MapMarker> {

        @Override
        public int compare(MapMarker o1, MapMarker o2) {
            // Sorts by ascending latitude; boxing to Double supplies compareTo.
            Double lat1 = o1.getPoint().latitude;
            Double lat2 = o2.getPoint().latitude;

            return lat1.compareTo(lat2);
        }
    }

    protected class ClusterListComparator implements Comparator<Cluster> {

        @Override
        public int compare(Cluster o1, Cluster o2) {
            Integer s1 = o1.neighbors.size();
            Integer s2 = o2.neighbors.size();

            // The reversed arguments give descending neighbor counts.
            return s2.compareTo(s1);
        }
    }
}
