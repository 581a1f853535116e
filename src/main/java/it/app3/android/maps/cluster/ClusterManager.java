/*
 * Precomputes the markers to show at each zoom level and swaps them onto the map as the camera
 * zoom changes. Callers add markers with addItem and then call init, which runs the ClusterEngine
 * once at the maximum zoom to spread overlapping markers apart. It then runs the engine once per
 * level, from maximum down to minimum, and each pass takes the previous level's output as input.
 * The results sit in zoomClusters, which getMarkers and getItems index by zoom. clusterize uses
 * them to replace the clusterizable markers held by a MarkersManager, and subclasses supply the
 * icon for a cluster of a given weight.
 */
package it.app3.android.maps.cluster;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.GoogleMap;

import it.app3.android.log.Log;
import it.app3.android.maps.markers.MapMarker;
import it.app3.android.maps.markers.MarkersManager;

import java.util.ArrayList;
import java.util.List;

public abstract class ClusterManager {

    protected static final String TAG = ClusterManager.class.getSimpleName();

    protected List<MapMarker> mOriginalMarkers = new ArrayList<>();

    protected GoogleMap mMap;
    protected ClusterEngine mClusterEngine;

    protected int mMinZoom;
    protected int mMaxZoom;

    /**
     * One precomputed level: its zoom and the plain markers and clusters shown at it.
     */
    protected class ZoomCluster {
        int zoom;
        List<MapMarker> markers = new ArrayList<MapMarker>();

        /**
         * Starts one above this level's zoom and lowers it to the smallest split zoom among the
         * ClusterMarker entries. At zoom 12, with clusters needing 15 and 11, it returns 11; with
         * none below 13, it returns 13.
         */
        int getMinimumZoomToExplode() {
            int z = zoom + 1;
            for (MapMarker c : markers) {
                if (c instanceof ClusterMarker) {
                    if (((ClusterMarker) c).getMinimumZoomToExplode() < z) {
                        z = ((ClusterMarker) c).getMinimumZoomToExplode();
                    }
                }
            }
            return z;
        }
    }

    /**
     * Index 0 holds the spread pass at mMaxZoom, and index k for k of 1 or more holds zoom
     * mMaxZoom - k + 1; only init fills it, so it is empty before then.
     */
    protected List<ZoomCluster> zoomClusters = new ArrayList<ZoomCluster>();

    public ClusterManager(GoogleMap map, Drawable defaultMarker) {
        mMap = map;
        mClusterEngine = new ProximityCluster(defaultMarker);
        // The zoom bounds are truncated to int, and they fix how many levels init builds.
        mMaxZoom = (int) mMap.getMaxZoomLevel();
        mMinZoom = (int) mMap.getMinZoomLevel();
        Log.d(TAG, "max zoom " + mMaxZoom);
        Log.d(TAG, "min zoom " + mMinZoom);
    }

    public ClusterManager(GoogleMap map, Drawable defaultMarker, ClusterEngine clusterEngine) {
        mMap = map;
        mClusterEngine = clusterEngine;
        mMaxZoom = (int) mMap.getMaxZoomLevel();
        mMinZoom = (int) mMap.getMinZoomLevel();
        Log.d(TAG, "max zoom " + mMaxZoom);
        Log.d(TAG, "min zoom " + mMinZoom);
    }


    /**
     * Run after all addItem calls, since markers added later are in no level.
     */
    public void init(Context c) {
        Log.d(TAG, "clustering for zoom " + mMaxZoom);
        Log.d(TAG, "markers to be clustered " + mOriginalMarkers.size());
        ZoomCluster zoomCluster = new ZoomCluster();
        zoomCluster.zoom = mMaxZoom;
        // Passing mMaxZoom as both zoom and maximum makes the engine spread neighbors around each
        // other instead of merging them, so nothing is hidden at full zoom.
        zoomCluster.markers = mClusterEngine.clusterizeMarkers(this, c, mOriginalMarkers, mMaxZoom, mMaxZoom);
        zoomClusters.add(zoomCluster);
        Log.d(TAG, "found " + zoomCluster.markers.size() + " clusters");
        for (int z = mMaxZoom; z >= mMinZoom; z--) {
            Log.d(TAG, "clustering for zoom " + z);
            ZoomCluster levelCluster = new ZoomCluster();
            levelCluster.zoom = z;
            // Each level reclusters the previous level's output, so clusters grow as zoom drops.
            // The first iteration, z = mMaxZoom, reads index 0 and stores index 1; with max 21 and
            // min 2 there are 21 entries in all.
            levelCluster.markers = mClusterEngine.clusterizeMarkers(this, c, zoomClusters.get(mMaxZoom - z).markers, z, mMaxZoom);
            zoomClusters.add(levelCluster);
        }
    }

    public List<MapMarker> getMarkers(int zoom) {
        // Levels are stored from the maximum zoom downward after the first spread pass at index 0,
        // so the index is mMaxZoom - zoom + 1.
        ZoomCluster clusterZ = zoomClusters.get(mMaxZoom - zoom + 1);
        return clusterZ.markers;
    }

    public void clusterize(Context context, MarkersManager markersManager) {
        int zoom = (int) mMap.getCameraPosition().zoom;
        // A camera zoom above the number of stored levels falls back to mMaxZoom.
        if (zoom > zoomClusters.size()) {
            zoom = mMaxZoom;
        }
        if (!zoomClusters.isEmpty()) {
            List<MapMarker> currentMarkers = markersManager.getMapMarkers();
            List<MapMarker> newMarkers = getMarkers(zoom);
            // Walks backwards so that, if removeMarker shrinks this same list, indices still to be
            // visited do not shift. Markers that are not clusterizable stay on the map.
            for (int i = currentMarkers.size() - 1; i >= 0; i--) {
                if (currentMarkers.get(i).isClusterizable()) {
                    if (!newMarkers.contains(currentMarkers.get(i))) {
                        markersManager.removeMarker(currentMarkers.get(i));
                    }
                }
            }
            // Adds the whole level, including markers kept above; how repeats are handled rests
            // with MarkersManager.
            markersManager.addMarkers(getMarkers(zoom));
        }
    }

    public void addItem(MapMarker overlayItem) {
        mOriginalMarkers.add(overlayItem);
    }

    public List<MapMarker> getItems() {
        int zoom = (int) mMap.getCameraPosition().zoom;

        // clusters are stored starting from the maximum zoom level, after the first spread pass at
        // index 0; there are none before init
        if (zoomClusters.isEmpty()) {
            return new ArrayList<MapMarker>();
        }
        return zoomClusters.get(mMaxZoom - zoom + 1).markers;
    }

    /**
     * Gives the icon for a cluster holding weight original markers; the engine calls it for each
     * new cluster.
     */
    protected abstract Bitmap getMarkerBitmapFromWeight(Context c, int weight);
}
