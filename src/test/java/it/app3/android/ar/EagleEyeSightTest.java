/*
 * Checks which points EagleEyeSight keeps and how EagleEyeView places one. Points are added around
 * an eye, an azimuth is set, calculateVisiblePoints runs, and getVisiblePoints is read in order.
 * The visible helper performs those three steps for one heading, so each assertion also depends on
 * the distance and point limits set before it. Further tests move the eye to Rio de Janeiro and to
 * near where the equator meets the prime meridian. They also check that points sharing an id count
 * once in a HashSet, and that a touch reaches a point drawn straight ahead in a laid-out view.
 */
package it.app3.android.ar;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import it.app3.android.ar.ui.widgets.EagleEyeView;

/**
 * The points the AR view shows for an eye in Verona, set up as GuideARFragment does (no fix at
 * first, 20 km, then the eye; points with their own range, 0 meaning none), then for eyes in
 * the other hemispheres; and how the AR view places a point.
 */
@RunWith(RobolectricTestRunner.class)
public class EagleEyeSightTest {

	private static final double LAT = 45.4380, LNG = 10.9920;
	/** About a kilometre in degrees of latitude, and of longitude here. */
	private static final double KM_LAT = 0.009, KM_LNG = 0.0128;

	@Test
	public void visiblePointsFollowHeadingRadiusAndLimit() {
		EagleEyeSight sight = new EagleEyeSight(null, 20000);
		sight.setMaxPoints(20);
		sight.addPoint(point(1, LAT + KM_LAT, LNG, 0));
		sight.addPoint(point(2, LAT + 2 * KM_LAT, LNG, 0));
		sight.addPoint(point(3, LAT + 3 * KM_LAT, LNG, 0));
		sight.addPoint(point(4, LAT, LNG + KM_LNG, 0));
		sight.addPoint(point(5, LAT - KM_LAT, LNG, 0));
		// Point 6 lies about 25 km north, past the 20 km range, so it never shows.
		sight.addPoint(point(6, LAT + 25 * KM_LAT, LNG, 0));
		// Point 7, 1.5 km north, carries its own 1000 m range and is left out although the sight's
		// range covers it.
		sight.addPoint(point(7, LAT + 1.5 * KM_LAT, LNG, 1000));
		sight.setEyePos(new EagleEyePoint(LAT, LNG, 0));

		// north, east, south: the nearest first
		assertEquals("[1, 2, 3]", visible(sight, 0));
		// Azimuth is in radians with 0 as north: PI/2 is east, PI south, 3PI/2 west.
		assertEquals("[4]", visible(sight, Math.PI / 2));
		assertEquals("[5]", visible(sight, Math.PI));

		// At 2.5 km, point 3 at about 3 km drops out.
		sight.setMaxDistanceMt(2500);
		assertEquals("[1, 2]", visible(sight, 0));

		sight.setMaxDistanceMt(20000);
		// A limit of two keeps the two nearest points.
		sight.setMaxPoints(2);
		assertEquals("[1, 2]", visible(sight, 0));
	}

	@Test
	public void visiblePointsSouthAndWestOfAndAcrossTheEquatorAndMeridian() {
		// Rio de Janeiro, a point a kilometre north
		EagleEyeSight sight = new EagleEyeSight(new EagleEyePoint(-22.9068, -43.1729, 0), 20000);
		sight.addPoint(point(1, -22.9068 + KM_LAT, -43.1729, 0));
		assertEquals("[1]", visible(sight, 0));

		// just north-east of where they cross, points a kilometre south and west
		sight = new EagleEyeSight(new EagleEyePoint(0.004, 0.004, 0), 20000);
		sight.addPoint(point(2, 0.004 - KM_LAT, 0.004, 0));
		sight.addPoint(point(3, 0.004, 0.004 - KM_LAT, 0));
		assertEquals("[2]", visible(sight, Math.PI));
		assertEquals("[3]", visible(sight, 3 * Math.PI / 2));
	}

	@Test
	public void pointsWithTheSameIdAreOneInAHashSet() {
		// Same id 1 at two places: the set keeps one, so equality and hash go by the id.
		Set<EagleEyePoint> set = new HashSet<EagleEyePoint>(Arrays.asList(point(1, LAT, LNG, 0),
				point(1, LAT + KM_LAT, LNG, 0)));
		assertEquals(1, set.size());
	}

	@Test
	public void aLandscapeViewDrawsAPointStraightAheadAtItsCentre() {
		List<EagleEyePoint> clicked = new ArrayList<EagleEyePoint>();
		EagleEyeView view = new EagleEyeView(RuntimeEnvironment.getApplication());
		// A 400 by 200 landscape view, whose centre is (200, 100).
		view.layout(0, 0, 400, 200);
		view.setHorizontalFocal(1.1);
		view.setVerticalFocal(1.1);
		view.init(20000, 0);
		view.setPoints(new ArrayList<EagleEyePoint>(Arrays.asList(point(1, LAT, LNG, 0))), clicked::add);
		view.draw(new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
		// the label stands on (200, 100), turned a quarter to the right as the device is not rolled
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 204, 100, 0));
		assertEquals(1, clicked.size());
	}

	private static EagleEyePoint point(int id, double lat, double lng, double maxDistanceMt) {
		// The last argument is the point's own range in metres, 0 meaning none.
		return new EagleEyePoint(lat, lng, 0, "p" + id, id, "", maxDistanceMt);
	}

	private static String visible(EagleEyeSight sight, double azimuth) {
		// Order matters: the heading first, then the calculation, then the read.
		sight.setAzimuthAngle(azimuth);
		sight.calculateVisiblePoints();
		List<Integer> ids = new ArrayList<Integer>();
		for (EagleEyePoint p : sight.getVisiblePoints())
			ids.add(p.getId());
		return ids.toString();
	}
}
