/*
 * Tests of the main screen's around-me map. Credentials are stored and MainActivity is built, then
 * Screens.fix delivers a GPS fix, and the map's markers are polled until the server's guides
 * appear. setUp's resetLocation drops the location singletons, so the helpers listen to this
 * test's LocationManager. The connectivity tests swap the ConnectivityManager shadow's network
 * infos so the app sees no network. tap, count and alerts are package-level statics that read the
 * map's marker manager and the dialogs shown.
 */
package biz.welnorix.jecoguides.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensorManager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import biz.welnorix.jecoguides.JecoApp;
import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.Screens;
import biz.welnorix.jecoguides.helpers.LocationHelper;
import biz.welnorix.jecoguides.maps.JecoMap;
import biz.welnorix.jecoguides.maps.SnapshotMarker;
import biz.welnorix.jecoguides.models.Snapshot;
import it.app3.android.maps.cluster.ClusterMarker;
import it.app3.android.maps.markers.MapMarker;

/**
 * Job 9: the guides around a location fix, clustered on the map, a balloon that opens the preview,
 * and the offline and server-error dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class AroundMeJobTest {

	/**
	 * The latitude of the two Verona guides; tap matches a marker within 0.0001 degrees of it,
	 * about 11 m.
	 */
	static final double VERONA_LAT = 45.4384;

	@Before
	public void setUp() {
		Screens.startPhone();
		Screens.resetLocation();
	}

	/** The main screen of a user with these credentials (null for none). */
	static MainActivity openMain(String login, String password) {
		// Credentials are stored before the activity is built, so the screen starts with that
		// user.
		if (login != null)
			JecoApp.storeUserCredentials(login, password);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Taps the map where the marker at this latitude stands and returns it. */
	static MapMarker tap(JecoMap map, double lat) {
		// The first child of the fragment's view is the map view that receives the touches.
		ViewGroup mapView = (ViewGroup) ((ViewGroup) map.getView()).getChildAt(0);
		for (MapMarker m : map.getMarkersManager().getMapMarkers()) {
			if (Math.abs(m.getPoint().latitude - lat) < 0.0001) {
				Point p = map.getMap().getProjection().toScreenLocation(m.getMarker().getPosition());
				// A down then an up at the same point make a tap, placed 5 pixels above the
				// marker's projected position.
				mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
				mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
				// The first marker near the latitude in the manager's list order is tapped and
				// returned.
				return m;
			}
		}
		throw new AssertionError("no marker at " + lat);
	}

	/** The guides the map's markers of this type stand for. */
	static int count(JecoMap map, Class<?> type) {
		int n = 0;
		for (MapMarker m : map.getMarkersManager().getMapMarkers())
			if (type.isInstance(m))
				n += m instanceof ClusterMarker ? ((ClusterMarker) m).getSize() : 1;
		return n;
	}

	@Test
	public void guidesAroundTheFixShowClusteredAndTheBalloonOpensThePreview() {
		MainActivity main = openMain("Anonymous", "GUEST_PASSWORD_PLACEHOLDER");
		// The fix is near Verona, with 15 m accuracy.
		Screens.fix(45.44, 11.0, 15);
		final JecoMap map = (JecoMap) main.getSupportFragmentManager().findFragmentById(R.id.map_fragment);
		// five guides: two in Verona, one in Venice, two in Florence; the pairs cluster at zoom 9
		Screens.waitUntil(() -> count(map, ClusterMarker.class) + count(map, SnapshotMarker.class) == 5);
		assertEquals(9f, map.getZoom(), 0f);
		// At zoom 9 only the Venice guide stands alone; the Verona and Florence pairs are
		// clusters.
		assertEquals(1, count(map, SnapshotMarker.class));
		assertEquals("30.52 km\n", Screens.texts(main.findViewById(R.id.scale_textview))); // 100 dp at zoom 9
		// The GPS icon is checked by the drawable resource it was created from.
		assertEquals(R.drawable.ic_gps_2, shadowOf(((ImageView) main.findViewById(R.id.gps_imageview)).getDrawable()).getCreatedFromResId());

		ClusterMarker cluster = (ClusterMarker) tap(map, VERONA_LAT);
		assertEquals(2, cluster.getSize());
		// Tapping a cluster zooms to its minimum exploding zoom, after which all five guides show
		// as single markers.
		Screens.waitUntil(() -> map.getZoom() == cluster.getMinimumZoomToExplode() && count(map, SnapshotMarker.class) == 5);

		SnapshotMarker marker = (SnapshotMarker) tap(map, VERONA_LAT);
		ViewGroup mapView = (ViewGroup) ((ViewGroup) map.getView()).getChildAt(0);
		// After the marker tap, the balloon is the map view's first child.
		View balloon = mapView.getChildAt(0);
		assertEquals(marker.getSnapshot().getTitle() + "\nComune di Esempio\n", Screens.texts(balloon));
		balloon.performClick();
		// The balloon click starts the preview synchronously, so nextStarted needs no wait.
		Intent preview = Screens.nextStarted();
		assertEquals(GuidePreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(marker.getSnapshot().getId(), ((Snapshot) preview.getSerializableExtra("Extra_Snapshot")).getId());
	}

	@Test
	public void fixesGoOnAfterTheMainScreenPausesAndResumes() {
		JecoApp.storeUserCredentials("Anonymous", "GUEST_PASSWORD_PLACEHOLDER");
		// The screen is paused and resumed before the fix, so the helper must be listening again
		// after resume.
		Robolectric.buildActivity(MainActivity.class).setup().pause().resume();
		Screens.fix(43.77, 11.25, 15);
		Screens.waitUntil(() -> LocationHelper.get().getLastLocation() != null);
		assertEquals(43.77, LocationHelper.get().getLastLocation().getLatitude(), 0);
	}

	/** Location off when the main screen opens, then turned on: the refresh button listens for fixes. */
	@Test
	public void refreshListensOnceLocationIsTurnedOn() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Both providers are off when the screen opens.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		MainActivity main = openMain("Anonymous", "GUEST_PASSWORD_PLACEHOLDER");
		// The GPS provider comes on after the screen is open. The refresh tap must then register
		// for fixes, and the wait below fails after ten seconds if none arrives.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		((ViewGroup) main.findViewById(R.id.actionbar_button_right_layout)).getChildAt(0).performClick();
		Screens.fix(43.77, 11.25, 15);
		Screens.waitUntil(() -> LocationHelper.get().getLastLocation() != null);
	}

	/** Wifi and mobile radios on but connected to no network: the offline alert. */
	@Test
	public void radiosOnWithoutANetworkAreOffline() {
		MainActivity main = openMain("Anonymous", "GUEST_PASSWORD_PLACEHOLDER");
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Each network is marked available but disconnected, so the radios are present yet the app
		// must treat the phone as offline.
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE })
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
		Screens.fix(45.44, 11.0, 15);
		// Exactly one offline alert is expected after the fix.
		Screens.waitUntil(() -> alerts(main.getString(R.string.non_sei_connesso)).size() == 1);
	}

	@Test
	public void theCompassStopsWhileTheMainScreenIsPaused() {
		ShadowSensorManager sensors = Screens.compass();
		JecoApp.storeUserCredentials("Anonymous", "GUEST_PASSWORD_PLACEHOLDER");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		AroundMeFragment aroundMe = (AroundMeFragment) main.get().getFragment(0);
		// The fragment's orientation helper is registered as a sensor listener once the screen is
		// resumed.
		Screens.waitUntil(() -> sensors.hasListener(aroundMe.mOrientationHelper));
		main.pause();
		// Pausing unregisters at once; no wait is needed.
		assertFalse(sensors.hasListener(aroundMe.mOrientationHelper));
		main.resume();
		Screens.waitUntil(() -> sensors.hasListener(aroundMe.mOrientationHelper));
	}

	@Test
	public void offlineAndServerErrorsShowTheirDialogs() {
		MainActivity main = openMain("mario@example.com", "wrong"); // the server answers 401
		final String offline = main.getString(R.string.non_sei_connesso), failed = main.getString(R.string.problemi_di_connessione);
		Screens.waitUntil(() -> alerts(failed).size() == 1); // My guides' own load
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The original infos are kept so the network can be restored later.
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI), mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// With both infos null the phone has no network at all.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		Screens.fix(45.44, 11.0, 15);
		Screens.waitUntil(() -> alerts(offline).size() == 1);
		// the request is still sent; its error finds the offline alert open and adds none
		Screens.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, alerts(failed).size());

		// The network comes back before the offline alert is closed and refresh is tapped.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		alerts(offline).get(0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		((ViewGroup) main.findViewById(R.id.actionbar_button_right_layout)).getChildAt(0).performClick();
		// The refresh sends the request again; the server's 401 adds a second connection-problem
		// alert.
		Screens.waitUntil(() -> alerts(failed).size() == 2);
	}

	/** The alerts shown so far with this message. */
	static List<AlertDialog> alerts(String message) {
		List<AlertDialog> alerts = new ArrayList<AlertDialog>();
		// getShownDialogs includes dialogs already dismissed, so the count grows over the whole
		// test.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && message.equals(shadowOf((AlertDialog) d).getMessage()))
				alerts.add((AlertDialog) d);
		return alerts;
	}
}
