/*
 * Wires a JecoMap fragment into a FragmentActivity, puts a MarkersManager and a
 * JecoPointClusteredMarkers cluster manager on its GoogleMap, and checks the clusters at several
 * zoom levels. Clustering happens only after init, and getItems is empty before it. Once the zoom
 * listener calls clusterize into the markers manager, a camera move redraws the markers. A tap on
 * a cluster marker zooms the camera to that cluster's explode zoom. The tap helper turns a point
 * into screen pixels, sends a down and an up touch to the map view, and returns what the listeners
 * recorded.
 */
package it.app3.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Point;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import biz.welnorix.jecoguides.Screens;
import biz.welnorix.jecoguides.maps.JecoMap;
import biz.welnorix.jecoguides.maps.JecoPointClusteredMarkers;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import it.app3.android.maps.cluster.ClusterManager;
import it.app3.android.maps.cluster.ClusterMarker;
import it.app3.android.maps.markers.MapMarker;
import it.app3.android.maps.markers.MarkersManager;

/**
 * Markers clustered per zoom level over the Maps stand-in, wired as GuideMapFragment wires them:
 * a zoom change clusterizes into the markers manager, a tap on a cluster zooms in until it splits.
 */
@RunWith(RobolectricTestRunner.class)
public class ClusterManagerTest {

	// three points within 60 m in Verona, one 5 km east, one in Venice
	private static final LatLng A = new LatLng(45.4380, 10.9920), B = new LatLng(45.4383, 10.9924),
			C = new LatLng(45.4378, 10.9926), D = new LatLng(45.4380, 11.0560), E = new LatLng(45.4340, 12.3388);

	private JecoMap map;
	private Object tapped;

	@Test
	public void clustersFollowTheZoomAndSplitWhenTapped() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		map = new JecoMap();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, map).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		// The projection needs a laid-out view before it can place points on screen.
		Screens.waitUntil(() -> map.getView().getWidth() > 0);
		GoogleMap googleMap = map.getMap();
		final MarkersManager manager = new MarkersManager(googleMap);
		map.setMarkersManager(manager);
		final ClusterManager clusters = new JecoPointClusteredMarkers(googleMap, activity.getResources());
		MapMarker east = new MapMarker(0, D, "", "", null);
		for (LatLng point : new LatLng[] { A, B, C, E })
			clusters.addItem(new MapMarker(0, point, "", "", null));
		clusters.addItem(east);
		// Five items were added, yet getItems is empty until init.
		assertEquals("[]", sizes(clusters.getItems()));
		clusters.init(activity);

		// At zoom 21 every point stands alone; at 14 the three Verona points join; at 10 and 9 the
		// point 5 km east joins them; at 2 Venice joins too.
		assertEquals("[1, 1, 1, 1, 1]", sizes(clusters.getMarkers(21)));
		assertEquals("[3, 1, 1]", sizes(clusters.getMarkers(14)));
		assertEquals("[4, 1]", sizes(clusters.getMarkers(10)));
		assertEquals("[4, 1]", sizes(clusters.getMarkers(9)));
		assertEquals("[5]", sizes(clusters.getMarkers(2)));
		googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(A).zoom(10).build()));
		// getItems follows the camera, giving the zoom-10 clusters.
		assertEquals("[4, 1]", sizes(clusters.getItems()));

		MapMarker user = new MapMarker(0, new LatLng(45.40, 10.90), "", "", null);
		// Not clusterizable, so it stays its own marker beside the clusters, giving [4, 1, 1]
		// below.
		user.setClusterizable(false);
		manager.addMarker(user);
		map.setOnZoomListener(zoom -> clusters.clusterize(activity, manager));
		map.setOnMarkerClickListener(marker -> {
			tapped = marker;
			return true;
		});
		map.setOnMapClickListener(point -> {
			tapped = "map";
			return true;
		});
		googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(A).zoom(9).build()));
		Screens.waitUntil(() -> true);
		assertEquals("[4, 1, 1]", sizes(manager.getMapMarkers()));
		ClusterMarker cluster = null;
		for (MapMarker marker : manager.getMapMarkers())
			if (marker instanceof ClusterMarker)
				cluster = (ClusterMarker) marker;

		// A tap on the four-point cluster zooms to its explode zoom, where it splits into the
		// three Verona points and the point to the east.
		tap(cluster.getPoint());
		assertEquals(cluster.getMinimumZoomToExplode(), googleMap.getCameraPosition().zoom, 0);
		assertEquals("[3, 1, 1, 1]", sizes(manager.getMapMarkers()));
		assertTrue(manager.getMapMarkers().contains(user));
		// After the split no marker stands at the old cluster's point, so the tap reaches the map
		// listener, while the east point comes back as the very object added.
		assertEquals("map", tap(cluster.getPoint()));
		assertSame(east, tap(D));

		manager.clear();
		map.zoomToAllMarkers();
		// With the markers cleared, a tap at the same point is only a map tap.
		assertEquals("map", tap(D));
		// A JecoMap never added to an activity reports no visible markers.
		assertTrue(new JecoMap().getVisibleMarkers().isEmpty());
	}

	/** Taps the map view just above the point; the marker hit, "map", or null for a cluster. */
	private Object tap(LatLng point) {
		tapped = null;
		Point p = map.getMap().getProjection().toScreenLocation(point);
		View view = map.getView();
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same place and time make a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y - 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, p.x, p.y - 2, 0));
		Screens.waitUntil(() -> true);
		return tapped;
	}

	/** The sizes of the markers, a cluster counting its points, largest first. */
	private static String sizes(List<MapMarker> markers) {
		List<Integer> sizes = new ArrayList<Integer>();
		for (MapMarker marker : markers)
			sizes.add(marker instanceof ClusterMarker ? ((ClusterMarker) marker).getSize() : 1);
		// Sorted largest first, so the string does not depend on marker order.
		Collections.sort(sizes, Collections.reverseOrder());
		return sizes.toString();
	}
}
