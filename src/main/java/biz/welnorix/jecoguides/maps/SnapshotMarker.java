/*
 * Marker for a Snapshot, placed at its coordinates with its title, using the organization name as
 * summary. Static helpers map an index to one of six snapshot drawables and decode it.
 */
package biz.welnorix.jecoguides.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.models.Snapshot;

import com.google.android.gms.maps.model.LatLng;

public class SnapshotMarker extends JecoMarker {
	
	protected static final String TAG = SnapshotMarker.class.getSimpleName();
	
	protected Snapshot mSnapshot;
	
	public SnapshotMarker(Context context, Snapshot snapshot, Bitmap icon) {
		super(snapshot.getId(), new LatLng(snapshot.getLatitude(), snapshot.getLongitude()),
				snapshot.getTitle(), snapshot.getOrganization().getName(), icon);
		mSnapshot = snapshot;
	}

	public Snapshot getSnapshot() {
		return mSnapshot;
	}
	
	@Override
	public String toString() {
		return "GuideOverlayItem [Snapshot=" + mSnapshot + "]";
	}
	
	public static int getResourceIdForIndex(int index) {
		int result;
		// Indexes above 6 wrap by modulo, so 7 gives 1, while 12 gives 0 and, like any index below
		// 1, falls to the default snapshot marker.
		if (index > 6)
			index = index % 6;
		switch (index) {
		case 1:
			result = R.drawable.snapshot_marker_1;
			break;
		case 2:
			result = R.drawable.snapshot_marker_2;
			break;
		case 3:
			result = R.drawable.snapshot_marker_3;
			break;
		case 4:
			result = R.drawable.snapshot_marker_4;
			break;
		case 5:
			result = R.drawable.snapshot_marker_5;
			break;
		case 6:
			result = R.drawable.snapshot_marker_6;
			break;
		default:
			result = R.drawable.snapshot_default_marker;
			break;
		}
		return result;
	}
	
	public static Bitmap getBitmapIconForIndex(Context c, int index) {
		int resourceId = getResourceIdForIndex(index);
		// Decodes a new Bitmap on every call.
		return BitmapFactory.decodeResource(c.getResources(), resourceId);
	}
}
