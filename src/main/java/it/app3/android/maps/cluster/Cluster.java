/*
 * Holds a plain mutable pair: marker starts null and neighbors starts as an empty list, ready for
 * additions.
 */
package it.app3.android.maps.cluster;

import it.app3.android.maps.markers.MapMarker;

import java.util.ArrayList;
import java.util.List;

/**
 * Work item of ProximityCluster: one marker and the neighbours it would absorb.
 */
public class Cluster {

    public MapMarker marker;
    public List<MapMarker> neighbors = new ArrayList<MapMarker>();
}
