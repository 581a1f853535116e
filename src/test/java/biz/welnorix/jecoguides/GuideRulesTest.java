/*
 * Checks two rules with hand-built JecoPoint objects: how JecoPointComparator orders points, and
 * which shapes JecoPointMarker draws for areas, routes and plain points. Points are built from
 * lenient JSON using the app's field names. The drawn shapes are read back from a GoogleMap built
 * by reflection, through Screens.mapItems and the shapes' private option fields.
 */
package biz.welnorix.jecoguides;

import static biz.welnorix.jecoguides.Screens.field;
import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import biz.welnorix.jecoguides.maps.JecoPointMarker;
import biz.welnorix.jecoguides.models.JecoPoint;
import biz.welnorix.jecoguides.models.JecoPointComparator;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

/** The rules the guide's list and map rest on: the points' order and the shapes of routes and areas. */
@RunWith(RobolectricTestRunner.class)
public class GuideRulesTest {

	/**
	 * Builds a point at 0,0 with fixed texts. more appends keys after the defaults, and the sort
	 * test uses it to give Longitudine again and move a point east.
	 */
	static JecoPoint point(int id, String more) throws Exception {
		JecoPoint p = new JecoPoint();
		p.fillFromJSON(new JSONObject("{IDPunto:" + id + ",Titolo:'t',Sommario:'s',Contenuto:'c',Latitudine:0,Longitudine:0," + more + "}"));
		return p;
	}

	/**
	 * Turns pairs into a Tracciati array, so track({0,0},{1,0}) gives
	 * Tracciati:[{Latitudine:0.0,Longitudine:0.0},{Latitudine:1.0,Longitudine:0.0}]. substring(1)
	 * drops the leading comma, so at least one pair is needed or it throws.
	 */
	static String track(double[]... latLon) {
		StringBuilder sb = new StringBuilder();
		for (double[] p : latLon)
			sb.append(",{Latitudine:").append(p[0]).append(",Longitudine:").append(p[1]).append("}");
		return "Tracciati:[" + sb.substring(1) + "]";
	}

	@SuppressWarnings("unchecked")
	static <T> T only(GoogleMap map, String type) throws Exception {
		T found = null;
		for (Object o : Screens.mapItems(map))
			if (o.getClass().getSimpleName().equals(type)) {
				assertNull(found);
				found = (T) o;
			}
		return found;
	}

	@SuppressWarnings("unchecked")
	static List<LatLng> points(Object shape) throws Exception {
		// Reads the vertex list out of the shape's private options through Screens.field.
		return (List<LatLng>) field(field(shape, "mOptions"), "points");
	}

	/**
	 * getDeclaredConstructor with setAccessible reaches the Context constructor whatever its
	 * visibility; the point is drawn with a 4x4 bitmap as its icon.
	 */
	static GoogleMap drawn(JecoPoint point) throws Exception {
		Constructor<GoogleMap> c = GoogleMap.class.getDeclaredConstructor(Context.class);
		c.setAccessible(true);
		GoogleMap map = c.newInstance(RuntimeEnvironment.getApplication());
		new JecoPointMarker(RuntimeEnvironment.getApplication(), point, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)).addOnMap(map);
		return map;
	}

	static List<Integer> ids(List<JecoPoint> points) {
		List<Integer> ids = new ArrayList<Integer>();
		for (JecoPoint p : points)
			ids.add(p.getId());
		return ids;
	}

	@Test
	public void pointsSortByTypeThenDistanceOrElseId() throws Exception {
		// Points 2 and 1 carry types 2 and 1; points 7 and 5 have no Tipo and lie east of the
		// origin at 0.01 and 0.02 degrees.
		List<JecoPoint> list = new ArrayList<JecoPoint>(Arrays.asList(point(2, "Tipo:2"), point(1, "Tipo:1"),
				point(7, "Longitudine:0.01"), point(5, "Longitudine:0.02")));
		// Without a location, the untyped points come first with the lower id ahead (5, 7), then
		// type 1 and type 2, giving 5, 7, 1, 2.
		Collections.sort(list, new JecoPointComparator(null));
		assertEquals(Arrays.asList(5, 7, 1, 2), ids(list));
		Location here = new Location("gps");
		// A new Location sits at 0,0, so point 7 at 0.01 is nearer and now precedes 5 at 0.02,
		// while the types still order the rest.
		Collections.sort(list, new JecoPointComparator(here));
		assertEquals(Arrays.asList(7, 5, 1, 2), ids(list));
	}

	@Test
	public void areasArePolygonsTurnedCounterclockwiseRoutesArePolylines() throws Exception {
		double[] a = { 0, 0 }, b = { 1, 0 }, c = { 1, 1 }, d = { 0, 1 };
		LatLng la = new LatLng(0, 0), lb = new LatLng(1, 0), lc = new LatLng(1, 1), ld = new LatLng(0, 1);
		// north, east, south: clockwise, so drawn the other way round; colours from RRGGBBAA
		GoogleMap map = drawn(point(1, "Tipo:2,Colore:'0000FF80'," + track(a, b, c, d)));
		Object polygon = only(map, "Polygon");
		// a(0,0), b(1,0), c(1,1), d(0,1), given as latitude and longitude, come back as d, c, b,
		// a: the ring is reversed.
		assertEquals(Arrays.asList(ld, lc, lb, la), points(polygon));
		assertEquals(Color.argb(128, 0, 0, 255), field(field(polygon, "mOptions"), "strokeColor"));
		assertEquals(Color.argb(38, 0, 0, 255), field(field(polygon, "mOptions"), "fillColor"));
		// An area still gets its pin beside the polygon.
		assertNotNull(only(map, "Marker"));
		// counterclockwise stays; no colour gives the area's default ones
		polygon = only(drawn(point(1, "Tipo:2," + track(d, c, b, a))), "Polygon");
		assertEquals(Arrays.asList(ld, lc, lb, la), points(polygon));
		// Without Colore the stroke falls back to rgb(0, 29, 161).
		assertEquals(Color.rgb(0, 29, 161), field(field(polygon, "mOptions"), "strokeColor"));
		// more than 1600 corners: every second one
		double[][] many = new double[1602][];
		// Puts 1602 corners on a circle, pi/801 radians apart, so the last one lands just short of
		// a full turn.
		for (int i = 0; i < many.length; i++)
			many[i] = new double[] { Math.sin(i * Math.PI / 801), Math.cos(i * Math.PI / 801) };
		// Keeping indices 0, 2, up to 1600 of the 1602 corners gives exactly 801.
		assertEquals(801, points(only(drawn(point(1, "Tipo:2," + track(many))), "Polygon")).size());

		// a route keeps its order; a hidden point draws its line but no pin
		map = drawn(point(1, "Tipo:1,Nascosto:true,Colore:'FF0000FF'," + track(a, b, c)));
		// Tipo 1 makes a polyline that keeps the input order a, b, c.
		Object polyline = only(map, "Polyline");
		assertEquals(Arrays.asList(la, lb, lc), points(polyline));
		// FF0000FF is opaque red in RRGGBBAA, equal to Color.RED.
		assertEquals(Color.RED, field(field(polyline, "mOptions"), "color"));
		assertNull(only(map, "Marker"));
		assertNull(only(map, "Polygon"));
		// a plain point: a pin only
		map = drawn(point(1, "Tracciati:[]"));
		// An empty Tracciati array with no Tipo yields a marker and no line.
		assertNotNull(only(map, "Marker"));
		assertNull(only(map, "Polyline"));
	}
}
