/*
 * Marker for a JecoPoint that also draws the point's route as a map shape next to the pin. Area
 * points become a filled polygon, whose vertex order is checked by isClockwise and which is
 * thinned when large. Other types become a polyline. The pin is added only for points that are not
 * hidden. removeFromMap clears whichever shape was drawn before the parent removes the pin.
 */
package biz.welnorix.jecoguides.maps;

import android.content.Context;
import android.graphics.Bitmap;

import biz.welnorix.jecoguides.models.JecoPoint;
import biz.welnorix.jecoguides.models.Route;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Collections;
import java.util.List;

public class JecoPointMarker extends JecoMarker {
	
	protected static final String TAG = JecoPointMarker.class.getSimpleName();
	
	protected JecoPoint mJecoPoint;
	protected Polygon mPolygon;
	protected Polyline mPolyline;
	
	public JecoPointMarker() {
	}
	
	public JecoPointMarker(Context context, JecoPoint jecoPoint, Bitmap icon) {
		super(jecoPoint.getId(), new LatLng(jecoPoint.getLatitude(), jecoPoint.getLongitude()),
				jecoPoint.getTitle(), jecoPoint.getSummary(), icon);
		mJecoPoint = jecoPoint;
		// Hidden points are never clusterizable, whatever isClusterizable says.
		setClusterizable(!mJecoPoint.isHidden() && mJecoPoint.isClusterizable());
	}

	public JecoPoint getJecoPoint() {
		return mJecoPoint;
	}
	
	@Override
	public void addOnMap(GoogleMap map) {
		// type 2 is drawn as a filled polygon, any other type as a line
		if (mJecoPoint.getType() == JecoPoint.TYPE_AREA) {
			if (!mJecoPoint.getRoutes().isEmpty()) {
				PolygonOptions polOpts = new PolygonOptions();
				// isClockwise decides whether the route order is reversed before any vertex is
				// added.
				boolean reversed = isClockwise(mJecoPoint.getRoutes());
				if (reversed)
					Collections.reverse(mJecoPoint.getRoutes());
				int i = 0;
				// very large shapes keep only every second point
				boolean half = mJecoPoint.getRoutes().size() > 1600; 
				for (Route route : mJecoPoint.getRoutes()) {
					// With half set, even counter values are skipped, so of 1602 routes the
					// indexes 1, 3, ..., 1601 are kept, 801 vertices; without half, i stays 0 and
					// every route is added.
					if (half)
						if (i % 2 == 0) {
							i++;
							continue;
						}
						else
							i++;
					LatLng latLng = new LatLng(route.getLatitude(), route.getLongitude());
					polOpts.add(latLng);
				}
				polOpts.fillColor(mJecoPoint.getFillColor());
				polOpts.strokeColor(mJecoPoint.getStrokeColor());
				polOpts.strokeWidth(4);
				mPolygon = map.addPolygon(polOpts);
			}
		} else {
			if (!mJecoPoint.getRoutes().isEmpty()) {
				PolylineOptions polOpts = new PolylineOptions();
				for (Route route : mJecoPoint.getRoutes()) {
					LatLng latLng = new LatLng(route.getLatitude(), route.getLongitude());
					polOpts.add(latLng);
				}
				polOpts.color(mJecoPoint.getStrokeColor());
				polOpts.width(4);
				mPolyline = map.addPolyline(polOpts);
			}
		}
		// Shapes are drawn even for hidden points; only the pin is skipped.
		if (!mJecoPoint.isHidden())
			super.addOnMap(map);
	}
	
	/**
	 * Sums (lat2 - lat1) * (lon2 + lon1) over each edge, starting with the edge from the last
	 * route to the first, so the list must be non-empty. Example: (lat,lon) points
	 * (0,0),(0,1),(1,1),(1,0) sum to 2 and give false. A zero sum, as from collinear points, gives
	 * true.
	 */
	public boolean isClockwise(List<Route> list) {
		double sum = 0f;
		int size = list.size();
		Route first = list.get(size - 1);
		Route second;
		for (int i = 0; i < size; i++) {
			second = list.get(i);
			sum += (second.getLatitude() - first.getLatitude()) * (second.getLongitude() + first.getLongitude());
			first = second;
		}
		return sum <= 0;
	}
	
	@Override
	public void removeFromMap() {
		// Either shape may be null, because of empty routes or because the other point type
		// applied, so both are checked.
		if (mPolygon != null)
			mPolygon.remove();
		if (mPolyline != null)
			mPolyline.remove();
		super.removeFromMap();
	}
	
	@Override
	public String toString() {
		return "JecoPointMarker [mJecoPoint=" + mJecoPoint + "]";
	}
	
}
