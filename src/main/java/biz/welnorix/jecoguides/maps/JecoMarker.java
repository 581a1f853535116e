/*
 * Map marker whose balloon is always shown, built from the balloon layout, with its title and
 * snippet views filled from the Google Maps marker.
 */
package biz.welnorix.jecoguides.maps;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import biz.welnorix.jecoguides.R;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import it.app3.android.maps.markers.MapMarker;

public class JecoMarker extends MapMarker {

	public JecoMarker() {
	}

	public JecoMarker(int id, LatLng point, String title, String summary, Bitmap icon) {
		super(id, point, title, summary, icon);
	}

	@Override
	public boolean showBalloon() {
		// Always true, so JecoMap's click listener returns false and the map shows the info window
		// for these markers and their subclasses.
		return true;
	}
	
	@Override
	public View createBalloonView(LayoutInflater inflater, Marker marker) {
		// The inflated view is kept in mBalloonView and also returned; a null inflate result is
		// returned as is.
		mBalloonView = inflater.inflate(R.layout.balloon, null);
		if (mBalloonView != null) {
			TextView titleTextView = (TextView) mBalloonView.findViewById(R.id.balloon_item_title);
			TextView snippetTextView = (TextView) mBalloonView.findViewById(R.id.balloon_item_snippet);
			
			// A null title blanks the view and hides it with GONE so it takes no space, while an
			// empty string still leaves the view visible; the snippet below follows the same rule.
			if (marker.getTitle() != null) {
				titleTextView.setVisibility(View.VISIBLE);
				titleTextView.setText(marker.getTitle());
			}
			else {
				titleTextView.setText("");
				titleTextView.setVisibility(View.GONE);
			}

			if (marker.getSnippet() != null) {
				snippetTextView.setVisibility(View.VISIBLE);
				snippetTextView.setText(marker.getSnippet());
			}
			else {
				snippetTextView.setText("");
				snippetTextView.setVisibility(View.GONE);
			}
		}
		return mBalloonView;
	}
}
