/*
 * Marker for the user's location with id 0 and a fixed user icon, set not clusterizable.
 * updatePosition replaces its point with a new location. Its balloon shows only a position title
 * from string resources and hides the snippet and disclosure image.
 */
package biz.welnorix.jecoguides.maps;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import biz.welnorix.jecoguides.R;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class UserMarker extends JecoMarker {

	protected static final String TAG = UserMarker.class.getSimpleName();
	
	public UserMarker(Context c, Location location) {
		super(0, new LatLng(location.getLatitude(), location.getLongitude()),
				"User", "Position", BitmapFactory.decodeResource(c.getResources(), R.drawable.user_icon));
		setClusterizable(false);
	}
	
	public void updatePosition(Location location) {
		setPoint(new LatLng(location.getLatitude(), location.getLongitude()));
	}
	
	@Override
	public View createBalloonView(LayoutInflater inflater, Marker marker) {
		mBalloonView = inflater.inflate(R.layout.balloon, null);
		if (mBalloonView != null) {
			TextView titleTextView = (TextView) mBalloonView.findViewById(R.id.balloon_item_title);
			
			// The title comes from a string resource, not from the "User" title passed to the
			// constructor.
			titleTextView.setText(R.string.user_map_position);

			// Both views are hidden with GONE, so the balloon holds only the title.
			mBalloonView.findViewById(R.id.balloon_item_snippet).setVisibility(View.GONE);
			mBalloonView.findViewById(R.id.balloon_disclosure_imageview).setVisibility(View.GONE);
		}
		return mBalloonView;
	}
}
