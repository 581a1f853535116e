/*
 * Cluster manager for snapshots that chooses a marker image from a cluster weight. Weight 1 uses
 * the default snapshot marker and weights 2 to 9 use numbered cluster images. Anything else, such
 * as 0, negatives or 10 and above, falls back to the default cluster image. That is also the
 * drawable handed to the parent constructor.
 */
package biz.welnorix.jecoguides.maps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import biz.welnorix.jecoguides.R;

import com.google.android.gms.maps.GoogleMap;

import it.app3.android.maps.cluster.ClusterManager;

public class SnapshotClusteredMarkers extends ClusterManager {

	protected static final String TAG = SnapshotClusteredMarkers.class.getSimpleName();
	
	public SnapshotClusteredMarkers(GoogleMap map, Resources res) {
		// The drawable given to the parent is the same image the weight switch uses for
		// out-of-range weights.
		super(map, res.getDrawable(R.drawable.cluster_default_marker));
	}
	
	@Override
	protected Bitmap getMarkerBitmapFromWeight(Context c, int bitmapWeight) {
		Bitmap bitmap = null;
		// Every call decodes a new Bitmap from resources, with no caching here; for example a
		// weight of 1 gives the snapshot image rather than a cluster image.
		switch (bitmapWeight) {
		case 1:
			bitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.snapshot_default_marker);
			break;
		case 2:
			bitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.cluster_2_marker);
			break;
		case 3:
			bitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.cluster_3_marker);
			break;
		case 4:
			bitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.cluster_4_marker);
			break;
		case 5:
			bitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.cluster_5_marker);
			break;
		case 6:
			bitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.cluster_6_marker);
			break;
		case 7:
			bitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.cluster_7_marker);
			break;
		case 8:
			bitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.cluster_8_marker);
			break;
		case 9:
			bitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.cluster_9_marker);
			break;
		default:
			bitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.cluster_default_marker);
			break;
		}
		return bitmap;
	}
}
