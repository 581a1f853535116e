/*
 * A map marker that stands for a group of markers. It carries how many original markers it holds
 * and the zoom from which it should split, and it shows no balloon view.
 */
package it.app3.android.maps.cluster;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import it.app3.android.maps.markers.MapMarker;

public class ClusterMarker extends MapMarker {

    protected static final String TAG = ClusterMarker.class.getSimpleName();

    /**
     * Stays 0 until setMinimumZoomToExplode is called.
     */
    protected int mMinimumZoomToExplode;
    /**
     * Count of original markers inside; it is shown in the snippet text and summed when clusters
     * merge.
     */
    protected int mSize;

    public ClusterMarker(int id, LatLng point, int size, Bitmap iconBitmap) {
        super(id, point, "Cluser", "Size: " + size, iconBitmap);
        mSize = size;
    }

    @Override
    public View createBalloonView(LayoutInflater inflater, Marker marker) {
        // Returning null gives clusters no balloon view of their own.
        return null;
    }

    public void setMinimumZoomToExplode(int zoom) {
        mMinimumZoomToExplode = zoom;
    }

    public int getMinimumZoomToExplode() {
        return mMinimumZoomToExplode;
    }

    public int getSize() {
        return mSize;
    }

    @Override
    public String toString() {
        return "ClusterMarker [MinimumZoomToExplode=" + mMinimumZoomToExplode + ", Size=" + mSize + "]";
    }
}
