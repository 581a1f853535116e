package it.app3.android.ar;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The points the AR view shows for an eye in Verona, set up as GuideARFragment does (no fix at
 * first, 20 km, then the eye; points with their own range, 0 meaning none).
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
		sight.addPoint(point(6, LAT + 25 * KM_LAT, LNG, 0));
		sight.addPoint(point(7, LAT + 1.5 * KM_LAT, LNG, 1000));
		sight.setEyePos(new EagleEyePoint(LAT, LNG, 0));

		// north, east, south: the nearest first
		assertEquals("[1, 2, 3]", visible(sight, 0));
		assertEquals("[4]", visible(sight, Math.PI / 2));
		assertEquals("[5]", visible(sight, Math.PI));

		sight.setMaxDistanceMt(2500);
		assertEquals("[1, 2]", visible(sight, 0));

		sight.setMaxDistanceMt(20000);
		sight.setMaxPoints(2);
		assertEquals("[1, 2]", visible(sight, 0));
	}

	private static EagleEyePoint point(int id, double lat, double lng, double maxDistanceMt) {
		return new EagleEyePoint(lat, lng, 0, "p" + id, id, "", maxDistanceMt);
	}

	private static String visible(EagleEyeSight sight, double azimuth) {
		sight.setAzimuthAngle(azimuth);
		sight.calculateVisiblePoints();
		List<Integer> ids = new ArrayList<Integer>();
		for (EagleEyePoint p : sight.getVisiblePoints())
			ids.add(p.getId());
		return ids.toString();
	}
}
