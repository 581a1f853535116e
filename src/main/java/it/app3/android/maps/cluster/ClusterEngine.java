/*
 * Declares one strategy method, which receives the manager, a context, the markers and the current
 * and maximum zoom, and returns the list to display.
 */
package it.app3.android.maps.cluster;

import android.content.Context;

import it.app3.android.maps.markers.MapMarker;

import java.util.List;

/**
 * Turns the markers of one zoom level into the clusters and markers to show at that zoom.
 */
public interface ClusterEngine {

    public List<MapMarker> clusterizeMarkers(ClusterManager clusterManager, Context context, List<MapMarker> markers, float zoom, float maxZoom);
}
