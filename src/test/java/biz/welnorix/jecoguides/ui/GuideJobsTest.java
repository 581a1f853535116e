/*
 * Exercises the guide screen against the server the tests run with. open fetches the user's
 * versions through a SnapshotRequest, picks one by id and launches the guide screen with it.
 * download presses the right action button and waits for the bottom bar. The tests then move
 * between the detail page, the point list, the map and the level screens, reading text through
 * Screens.texts and map content through the marker manager and the map's drawn items. The location
 * helper's last fix is shared by the whole run, so it is written by reflection and cleared after
 * each test. open must come first, since every other helper reads act.
 */
package biz.welnorix.jecoguides.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import biz.welnorix.jecoguides.JecoApp;
import biz.welnorix.jecoguides.JecoPreferences;
import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.Screens;
import biz.welnorix.jecoguides.helpers.LevelHelper;
import biz.welnorix.jecoguides.maps.JecoMap;
import biz.welnorix.jecoguides.maps.JecoPointMarker;
import biz.welnorix.jecoguides.maps.UserMarker;
import biz.welnorix.jecoguides.models.JecoPoint;
import biz.welnorix.jecoguides.models.Snapshot;
import biz.welnorix.jecoguides.net.api.SnapshotRequest;
import it.app3.android.blowfish.OnFinishListener;
import it.app3.android.maps.cluster.ClusterMarker;
import it.app3.android.maps.markers.MapMarker;
import it.app3.android.ut.store.AndroidStore;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Jobs 21-26, 28, 29: guide 101 (version 1002, it) of mario's guides, downloaded from the stub
 * server by the guide screen's own "Recupera" button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class GuideJobsTest {

	/**
	 * The guide screen under test, replaced by each open.
	 */
	private GuideActivity act;

	@Before
	public void setUp() {
		Screens.startPhone();
		// Credentials are stored before any request, since open asks for the user's own versions.
		JecoApp.storeUserCredentials("mario@example.com", "password1");
	}

	@After
	public void tearDown() throws Exception {
		// Clearing the last fix keeps one test's location out of the next.
		fix(null); // the location helper is a singleton of the whole test run
	}

	/** Opens the guide screen on one of mario's versions, as My guides does. */
	private void open(final int versionId) {
		final List<Snapshot> mine = new ArrayList<Snapshot>();
		// Asks for the user's versions; the listener keeps only those with the wanted id.
		SnapshotRequest request = new SnapshotRequest(RuntimeEnvironment.getApplication(), SnapshotRequest.Mode.USER, null, 0, null, null, null);
		request.setOnFinishListener(new OnFinishListener<List<Snapshot>>() {
			// fromCache is ignored, so a cached answer serves as well as a fresh one.
			public void onFinish(List<Snapshot> response, boolean fromCache) {
				for (Snapshot s : response)
					if (s.getId() == versionId) mine.add(s);
			}
		});
		JecoApp.getBFC().start(request);
		// The request finishes asynchronously, so the test polls until a match arrives. An id the
		// user does not have keeps the list empty, and the wait never succeeds.
		Screens.waitUntil(() -> !mine.isEmpty());
		// The first match is used to launch the guide screen.
		act = Screens.launch(new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class).putExtra("Extra_Snapshot", mine.get(0)));
	}

	private View actionButton(int side) {
		// Each side of the action bar holds its button as the first child of its layout.
		return ((ViewGroup) act.findViewById(side)).getChildAt(0);
	}

	/** "Recupera": downloads and unzips the guide, then the bottom bar shows. */
	private void download() {
		// The right button reads Recupera only before the guide is downloaded; afterwards the
		// tests see Livelli there.
		assertEquals("Recupera", ((TextView) actionButton(R.id.actionbar_button_right_layout)).getText());
		actionButton(R.id.actionbar_button_right_layout).performClick();
		// The bottom bar's layout turning visible marks the end of the download and unzip.
		Screens.waitUntil(() -> act.findViewById(R.id.fragment_starter_layout).getVisibility() == View.VISIBLE);
	}

	private String texts(int id) {
		return Screens.texts(act.findViewById(id));
	}

	private View row(String title) {
		ListView list = (ListView) act.findViewById(R.id.poi_list_listview);
		for (int i = 0; i < list.getChildCount(); i++)
			if (Screens.texts(list.getChildAt(i)).contains(title + "\n")) return list.getChildAt(i).findViewById(R.id.poidto_base_layout);
		// Fails the test instead of returning null when no visible row shows the title.
		throw new AssertionError("no row " + title);
	}

	private void showList() {
		act.findViewById(R.id.icon_list_button).performClick();
		// The list fills asynchronously after the tab is clicked, so the test waits for the first
		// row.
		Screens.waitUntil(() -> ((ListView) act.findViewById(R.id.poi_list_listview)).getChildCount() > 0);
	}

	private JecoMap map() {
		return (JecoMap) act.getSupportFragmentManager().findFragmentById(R.id.map_fragment);
	}

	private JecoPointMarker marker(int pointId) {
		// Iterates over a copy, since the map redraws on its own thread and may change the
		// manager's list meanwhile.
		for (MapMarker m : new ArrayList<MapMarker>(map().getMarkersManager().getMapMarkers()))
			if (m instanceof JecoPointMarker && m.getId() == pointId) return (JecoPointMarker) m;
		// Null when no marker with that id is shown, as while loading, after clustering or when
		// its level is hidden. The tests poll on this.
		return null;
	}

	/**
	 * Counts map items by simple class name, for example "Marker", "Polyline" or "Polygon".
	 */
	static int count(List<Object> items, String type) {
		int n = 0;
		for (Object o : items)
			if (o.getClass().getSimpleName().equals(type)) n++;
		return n;
	}

	/** A GPS fix, or none, as the location helper receives it. */
	static void fix(Location l) throws Exception {
		// Sets the singleton's private lastLocation directly, so the screens see a fix with no
		// provider involved; null removes it.
		Field f = it.app3.android.ut.helper.LocationHelper.class.getDeclaredField("lastLocation");
		f.setAccessible(true);
		f.set(it.app3.android.ut.helper.LocationHelper.get(), l);
	}

	private static Bitmap bitmap(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	/** Job 21 (and 15 from this screen). */
	@Test
	public void detailPageThenRecuperaDownloadsTheGuide() {
		open(1002);
		// Before download, the detail comes from the server data alone: no bottom bar and no
		// uninstall link.
		assertEquals("Centro storico\nComune di Esempio\n", texts(R.id.actionbar_title_layout));
		assertEquals("3 recensioni\nComune di Esempio\nhttp://www.example.org/g101\n3.1 kB\n", texts(R.id.guide_details_reviews_layout)
				+ texts(R.id.detail_author_textview) + texts(R.id.detail_web_textview) + texts(R.id.detail_size_textview));
		assertEquals(4f, ((RatingBar) act.findViewById(R.id.detail_reviews_rankbar)).getRating(), 0f);
		assertEquals(View.GONE, act.findViewById(R.id.fragment_starter_layout).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.detail_uninstall_guide_textview).getVisibility());

		download();
		// After download the right action button changes from Recupera to Livelli.
		assertEquals("Livelli", ((TextView) actionButton(R.id.actionbar_button_right_layout)).getText());
		assertEquals("05 Mar 2014\n", texts(R.id.detail_date_textview));
		assertEquals("Audioguida\n", texts(R.id.detail_extras_layout));
		assertTrue(act.findViewById(R.id.detail_find_on_map_textview).isShown());
		assertTrue(act.findViewById(R.id.detail_uninstall_guide_textview).isShown());
		// the gallery holds the one visible JPEG that is not the cover (9002.jpg), read from disk
		ViewGroup gallery = (ViewGroup) act.findViewById(R.id.detail_gallery_layout);
		assertEquals(1, gallery.getChildCount());
		assertEquals(640, bitmap((ImageView) gallery.getChildAt(0)).getWidth());

		// the bottom bar: list, map, augmented reality
		act.findViewById(R.id.icon_list_button).performClick();
		assertTrue(act.findViewById(R.id.icon_list_button).isSelected());
		Screens.waitUntil(() -> act.findViewById(R.id.poi_list_listview).isShown());
		act.findViewById(R.id.icon_map_button).performClick();
		assertTrue(act.findViewById(R.id.icon_map_button).isSelected());
		Screens.waitUntil(() -> act.findViewById(R.id.scale_textview).isShown() && !act.findViewById(R.id.poi_list_listview).isShown());
		act.findViewById(R.id.icon_reality_button).performClick();
		// Compass and gyroscope are off by default, so the first AR tap only shows the alert. With
		// both turned on, the second tap starts the AR activity with the guide id and language as
		// extras.
		assertEquals(act.getString(R.string.no_compass_alert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		shadowOf(act.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
		shadowOf(act.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, true);
		act.findViewById(R.id.icon_reality_button).performClick();
		Intent ar = Screens.nextStarted();
		assertEquals(GuideARActivity.class.getName(), ar.getComponent().getClassName());
		assertEquals(101, ar.getIntExtra("Extra_GuideId", 0));
		assertEquals("it", ar.getStringExtra("Extra_language"));
	}

	/** Job 22. */
	@Test
	public void extraButtonHandsTheFileToAViewer() {
		open(1002);
		download();
		View button = ((ViewGroup) act.findViewById(R.id.detail_extras_layout)).getChildAt(0);
		assertEquals(R.drawable.ic_extra_audio, shadowOf(((ImageView) button.findViewById(R.id.extra_imageview)).getDrawable()).getCreatedFromResId());
		button.performClick();
		Intent viewer = Screens.nextStarted();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("audio/mpeg", viewer.getType());
		File file = new File(viewer.getData().getPath());
		// The audio extra is handed over as the downloaded file in the guide's it folder, at its
		// full length.
		assertEquals(new File(JecoApp.getDM(act).getGuideFolder(101, "it"), "9003.mp3"), file);
		assertEquals(417 * 40, file.length());

		// no app for the type: a dialog instead
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		button.performClick();
		assertEquals(act.getString(R.string.pdf_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Job 23. */
	@Test
	public void pointsListSortedGroupedWithDistances() throws Exception {
		open(1002);
		download();
		fix(Screens.location(45.4391, 10.9945)); // at the arena, so the nearer point comes before the lower id
		showList();
		// Points of interest are ordered by their distance from the fix, while tracks and areas
		// show a point count instead of a distance.
		assertEquals("Punti di interesse\nArena\n0.00 km\nChiesa\n0.12 km\nTracciati\nPasseggiata\n3 punti\nAree\nZona pedonale\n4 punti\n",
				texts(R.id.poi_list_listview));

		// Unit 1 switches distances to miles: 0.12 km is about 0.0746 mi, shown as 0.07 mi. The
		// list is rebuilt after returning to the first page.
		new JecoPreferences(act).setUnit(1);
		actionButton(R.id.actionbar_button_left_layout).performClick(); // "Prima pagina"
		showList();
		assertTrue(texts(R.id.poi_list_listview).contains("Chiesa\n0.07 mi\n"));

		row("Chiesa").performClick();
		Intent detail = Screens.nextStarted();
		assertEquals(PoiDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(5002, ((JecoPoint) detail.getSerializableExtra("Extra_Poi")).getId());
		// The detail receives both the point and the version it belongs to.
		assertEquals(1002, ((Snapshot) detail.getSerializableExtra("Extra_Snapshot")).getId());
	}

	/** Job 24. */
	@Test
	public void guideMapMarkersClustersShapesAndButtons() throws Exception {
		open(1002);
		download();
		// an icon the marker host has not: the arena's marker number is out of its range
		File json = new File(JecoApp.getDM(act).getGuideJsonFilePath(101, "it", false));
		JSONObject root = new JSONObject(JecoApp.getDM(act).loadJSONFromFile(json));
		org.json.JSONArray points = root.getJSONObject("Versione").getJSONObject("Pacchetto").getJSONArray("Punti");
		for (int i = 0; i < points.length(); i++)
			if (points.getJSONObject(i).getInt("IDPunto") == 5005) points.getJSONObject(i).put("IconaMarker", 10000);
		java.nio.file.Files.write(json.toPath(), root.toString().getBytes("US-ASCII"));
		act.finish();
		open(1002); // the downloaded guide, from My guides

		act.findViewById(R.id.icon_map_button).performClick();
		// The test waits on 5005 because it is the marker with the changed icon.
		Screens.waitUntil(() -> marker(5005) != null);
		GoogleMap gm = map().getMap();
		assertEquals(new LatLng(45.4384, 10.9916), gm.getCameraPosition().target);
		assertEquals(16f, gm.getCameraPosition().zoom, 0f);
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, gm.getMapType());
		// icons: the central point's, the host's marker m0007 (48 px at xhdpi), the default one
		Bitmap center = BitmapFactory.decodeResource(act.getResources(), R.drawable.poi_center_marker);
		Bitmap fallback = BitmapFactory.decodeResource(act.getResources(), R.drawable.poi_default_marker);
		// The central point has its own icon. 5002's icon is 24 px wide and differs from the
		// fallback, while 5005, whose number is out of range, gets the fallback.
		assertTrue(center.sameAs(marker(5001).getIconBitmap()));
		assertEquals(24, marker(5002).getIconBitmap().getWidth());
		assertFalse(fallback.sameAs(marker(5002).getIconBitmap()));
		assertTrue(fallback.sameAs(marker(5005).getIconBitmap()));
		// The one track draws one polyline, and the one area draws one polygon.
		assertEquals(1, count(Screens.mapItems(gm), "Polyline"));
		assertEquals(1, count(Screens.mapItems(gm), "Polygon"));

		// a tap on the area's pin opens its balloon; a tap on the balloon opens the point's detail
		View mapView = (View) Screens.field(gm, "mView");
		Point p = gm.getProjection().toScreenLocation(marker(5004).getMarker().getPosition());
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same spot near the area's pin make one tap.
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x + 20, p.y - 5, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x + 20, p.y - 5, 0));
		// The open balloon is the map view's first child.
		View balloon = ((ViewGroup) mapView).getChildAt(0);
		assertEquals("Zona pedonale\nSenza auto\n", Screens.texts(balloon));
		balloon.performClick();
		Intent detail = Screens.nextStarted();
		assertEquals(PoiDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(5004, ((JecoPoint) detail.getSerializableExtra("Extra_Poi")).getId());

		// zoomed out, the four clusterizable markers become one cluster; the area stays apart
		gm.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(45.4384, 10.9916)).zoom(10).build()));
		// At zoom 10 the clusterizable markers merge, so the test waits until 5002's own marker is
		// gone.
		Screens.waitUntil(() -> marker(5002) == null);
		List<MapMarker> shown = new ArrayList<MapMarker>();
		for (MapMarker m : map().getMarkersManager().getMapMarkers())
			if (m instanceof ClusterMarker || m instanceof JecoPointMarker) shown.add(m);
		assertEquals(2, shown.size());
		// The two shown markers come in no fixed order, so the cluster is picked by its type.
		ClusterMarker cluster = (ClusterMarker) (shown.get(0) instanceof ClusterMarker ? shown.get(0) : shown.get(1));
		assertEquals(4, cluster.getSize());
		// A cluster of four uses the cluster_4_marker icon.
		assertTrue(BitmapFactory.decodeResource(act.getResources(), R.drawable.cluster_4_marker).sameAs(cluster.getIconBitmap()));
		assertNotNull(marker(5004));
		assertEquals("15.26 km", ((TextView) act.findViewById(R.id.scale_textview)).getText().toString());
		new JecoPreferences(act).setUnit(1);
		gm.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(45.4384, 10.9916)).zoom(11).build()));
		// After unit 1 and a new zoom, the scale changes only once the camera move has been
		// handled, so the test polls for the " mi" suffix.
		Screens.waitUntil(() -> ((TextView) act.findViewById(R.id.scale_textview)).getText().toString().endsWith(" mi"));
		assertEquals("4.74 mi", ((TextView) act.findViewById(R.id.scale_textview)).getText().toString());

		// The map-type button switches the map to satellite and stores 1 as the layout preference.
		act.findViewById(R.id.mapview_imagebutton).performClick();
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, gm.getMapType());
		assertEquals(1, new JecoPreferences(act).getMapLayout());
		// The compass button toggles its selected state on each click.
		act.findViewById(R.id.compass_imagebutton).performClick();
		assertTrue(act.findViewById(R.id.compass_imagebutton).isSelected());
		act.findViewById(R.id.compass_imagebutton).performClick();
		assertFalse(act.findViewById(R.id.compass_imagebutton).isSelected());
	}

	/** Job 25. */
	@Test
	public void findOnMapFromTheDetailAndFromAPointOfTheList() throws Exception {
		open(1002);
		download();
		Screens.waitUntil(() -> marker(5002) != null); // the map's first draw
		showList();
		row("Chiesa").performClick();
		Intent started = Screens.nextStarted();
		PoiDetailActivity poi = Screens.launch(started);
		// "Trova sulla mappa" finishes the detail with a result. Handing that result to the guide
		// screen switches it to the map at zoom 17 on the point, with the point's balloon open.
		Screens.findByText(poi, "Trova sulla mappa").performClick();
		assertTrue(poi.isFinishing());
		shadowOf(act).receiveResult(started, shadowOf(poi).getResultCode(), shadowOf(poi).getResultIntent());
		Screens.waitUntil(() -> map().getMap().getCameraPosition().zoom == 17f);
		assertTrue(act.findViewById(R.id.icon_map_button).isSelected());
		assertEquals(new LatLng(45.4390, 10.9930), map().getMap().getCameraPosition().target);
		// the point's balloon is open
		assertEquals("Chiesa\nLa chiesa romanica\n", Screens.texts(((ViewGroup) Screens.field(map().getMap(), "mView")).getChildAt(0)));

		actionButton(R.id.actionbar_button_left_layout).performClick(); // "Prima pagina"
		// From the first page, find on map centres on the guide's position at zoom 16 instead.
		act.findViewById(R.id.detail_find_on_map_textview).performClick();
		Screens.waitUntil(() -> map().getMap().getCameraPosition().zoom == 16f);
		assertTrue(act.findViewById(R.id.scale_textview).isShown());
		assertEquals(new LatLng(45.4384, 10.9916), map().getMap().getCameraPosition().target);
	}

	/** Job 26, and the rule: a category's toggle hides its sub-levels too, and the choice is stored. */
	@Test
	public void hiddenLevelsLeaveTheListAndTheMap() throws Exception {
		// The fix is set before open, so the user's marker can be drawn and checked after the
		// levels change.
		fix(Screens.location(45.4391, 10.9945));
		open(1002);
		download();
		// the map's first draw ends before the user can act (its progress dialog holds the screen)
		Screens.waitUntil(() -> marker(5002) != null);
		actionButton(R.id.actionbar_button_right_layout).performClick(); // "Livelli"
		Intent categories = Screens.nextStarted();
		CategoryActivity cat = Screens.launch(categories);
		ListView catList = (ListView) cat.findViewById(R.id.category_list_listview);
		assertEquals("Monumenti\n", Screens.texts(catList.getChildAt(0).findViewById(R.id.category_title_textview)));
		catList.getChildAt(0).performClick();
		LevelActivity lev = Screens.launch(Screens.nextStarted());
		View levRow = ((ListView) lev.findViewById(R.id.level_list_listview)).getChildAt(0);
		assertEquals("Chiese\n", Screens.texts(levRow.findViewById(R.id.level_dto_title_textview)));
		android.widget.CheckBox box = (android.widget.CheckBox) levRow.findViewById(R.id.level_dto_checkbox);
		assertTrue(box.isChecked());
		// Unchecking Chiese hides level 21, as the store check below confirms.
		box.performClick();
		lev.finish();
		cat.finish();
		// The categories result is delivered to the guide screen before the map is shown again.
		shadowOf(act).receiveResult(categories, Activity.RESULT_CANCELED, null);
		act.findViewById(R.id.icon_map_button).performClick();
		// the map is redrawn on its own thread: wait for the points of the visible levels alone
		Screens.waitUntil(() -> marker(5005) != null && marker(5002) == null);
		// 5003 is gone too, and no polyline remains once the hidden level's points are dropped.
		assertNull(marker(5003));
		// the user's marker is drawn again after the change
		assertTrue(map().getMarkersManager().getMapMarkers().stream().anyMatch(m -> m instanceof UserMarker));
		assertEquals(0, count(Screens.mapItems(map().getMap()), "Polyline"));
		showList();
		// Distances are stripped with the regex so the comparison holds in either unit.
		assertEquals("Punti di interesse\nArena\nAree\nZona pedonale\n4 punti\n", texts(R.id.poi_list_listview).replaceAll("\\d+\\.\\d+ (km|mi)\n", ""));

		// kept: in the store, and on a new level screen
		assertTrue(((java.util.Map<?, ?>) new AndroidStore(act).getObject("hidden_levels_101", AndroidStore.StoreType.Persistent)).containsKey(21));
		// A fresh level screen from the same intent reads the stored choice and shows the box
		// unchecked.
		lev = Screens.launch(new Intent(lev.getIntent()));
		assertFalse(((android.widget.CheckBox) lev.findViewById(R.id.level_dto_checkbox)).isChecked());

		// the root category's toggle hides and shows its sub-level with it
		cat = Screens.launch(categories);
		View toggle = ((ListView) cat.findViewById(R.id.category_list_listview)).getChildAt(0).findViewById(R.id.category_togglebutton);
		// Toggling root category 20 hides it together with its sub-level 21.
		toggle.performClick();
		assertTrue(LevelHelper.isLevelHidden(101, 20) && LevelHelper.isLevelHidden(101, 21));
		// every level hidden: the guide's central point alone
		shadowOf(act).receiveResult(categories, Activity.RESULT_CANCELED, null);
		assertNotNull(marker(5001));
		// With every level hidden, only the central point 5001 is left, so exactly one Marker is
		// drawn.
		assertEquals(1, count(Screens.mapItems(map().getMap()), "Marker"));
		toggle.performClick();
		// A second toggle shows both levels again.
		assertFalse(LevelHelper.isLevelHidden(101, 20) || LevelHelper.isLevelHidden(101, 21));
	}

	/** The map's compass and fixes stop while the screen is paused; once closed it keeps neither them nor its view. */
	@Test
	public void theMapLetsGoOfCompassFixesAndViewOffScreen() throws Exception {
		ShadowSensorManager sensors = Screens.compass();
		open(1002);
		download();
		act.finish();
		ActivityController<GuideActivity> screen = Robolectric.buildActivity(GuideActivity.class, act.getIntent()).setup(); // from My guides
		act = screen.get();
		act.findViewById(R.id.icon_map_button).performClick();
		GuideMapFragment map = (GuideMapFragment) act.getFragment(GuideActivity.MODE_MAP);
		// The orientation helper registers asynchronously once the map tab is shown.
		Screens.waitUntil(() -> sensors.hasListener(map.mOrientationHelper));
		screen.pause();
		// Pausing must unregister the helper at once, and resuming registers it again.
		assertFalse(sensors.hasListener(map.mOrientationHelper));
		screen.resume();
		Screens.waitUntil(() -> sensors.hasListener(map.mOrientationHelper));

		screen.pause().stop().destroy();
		// After destroy the fragment no longer holds its view.
		assertNull(Screens.field(map, "view"));
		open(1003); // not downloaded: no map of its own takes the fixes
		// A fix sent after the destroy, followed by one turn of pending work, must not reach the
		// destroyed map.
		Screens.fix(45.44, 11.0, 5);
		Screens.waitUntil(() -> true);
	}

	/** Refreshes while the map still loads its icons: the points of the last one alone are drawn. */
	@Test
	public void aRefreshDuringTheLoadDrawsItsOwnPointsAlone() throws Exception {
		open(1002);
		download();
		Screens.waitUntil(() -> marker(5002) != null); // the map's first draw
		GuideMapFragment map = (GuideMapFragment) act.getFragment(GuideActivity.MODE_MAP);
		// Each round hides and then shows the level, with an update after each change, so two
		// loads run at once.
		for (int i = 0; i < 3; i++) { // the loads run on their own threads: a few rounds
			LevelHelper.setLevelHidden(act.getGuide(), act.getGuide().getLevels().get(1), true); // Chiese: Chiesa, Passeggiata
			map.updateMap();
			LevelHelper.setLevelHidden(act.getGuide(), act.getGuide().getLevels().get(1), false);
			map.updateMap();
			// Loading shows a progress dialog; once no dialog is showing, the loads are done.
			Screens.waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
			// Only the last load's points stay drawn: the centre plus four points gives 5 markers.
			assertEquals(5, count(Screens.mapItems(map().getMap()), "Marker")); // the centre and the four points
		}
	}

	/** Job 28. */
	@Test
	public void pointDetailPage() {
		open(1002);
		download();
		showList();
		row("Chiesa").performClick();
		PoiDetailActivity poi = Screens.launch(Screens.nextStarted());
		assertEquals("Chiesa\nComune di Esempio\n", Screens.texts(poi.findViewById(R.id.actionbar_title_layout)));
		assertEquals("Chiesa\nLa chiesa romanica\nFacciata in tufo e marmo.\n", Screens.texts(poi.findViewById(R.id.poi_detail_title_textview))
				+ Screens.texts(poi.findViewById(R.id.poi_detail_summary_textview)) + Screens.texts(poi.findViewById(R.id.poi_detail_content_textview)));
		// The point's one extra is a JPEG, which goes to the gallery and not to the extras row.
		assertEquals(0, ((ViewGroup) poi.findViewById(R.id.poi_detail_extras_layout)).getChildCount()); // its one extra is a JPEG
		ViewGroup gallery = (ViewGroup) poi.findViewById(R.id.poi_gallery_layout);
		assertEquals(1, gallery.getChildCount());
		assertEquals(640, bitmap((ImageView) gallery.getChildAt(0)).getWidth());

		Screens.findByText(poi, "Feedback all'autore").performClick();
		Intent mail = Screens.nextStarted();
		assertEquals(SendMessageActivity.class.getName(), mail.getComponent().getClassName());
		// Author feedback carries the guide id, while the offensive-content report carries none.
		assertEquals(101, mail.getIntExtra("Extra_IdGuide_Int", 0));
		Screens.findByText(poi, "Segnala contenuto offensivo").performClick();
		mail = Screens.nextStarted();
		assertEquals(SendMessageActivity.class.getName(), mail.getComponent().getClassName());
		assertFalse(mail.hasExtra("Extra_IdGuide_Int"));
		Screens.findByText(poi, "Facebook").performClick();
		// The post is confirmed by a toast, which becomes the first of the two counted below.
		Screens.waitUntil(() -> act.getString(R.string.messaggio_postato_su_facebook).equals(ShadowToast.getTextOfLatestToast()));
		// The latest dialog is saved first, so a new dialog can be told apart from an old one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		Screens.findByText(poi, "Twitter").performClick(); // the PIN dialog, or a toast when the service fails
		// Either a new dialog or a second toast ends the wait.
		Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before || ShadowToast.shownToastCount() == 2);
	}

	/** Job 29: every language of the guide goes, and the screen closes. */
	@Test
	public void uninstallRemovesTheWholeGuideFolder() {
		open(1003);
		// Downloading 1003 first puts a second language in the guide folder, which the
		// en/pacchetto.json check relies on.
		download();
		act.finish();
		open(1002);
		download();
		// An empty language gives the guide's root folder, which holds every language.
		File guide = new File(JecoApp.getDM(act).getGuideFolder(101, ""));
		assertTrue(new File(guide, "en/pacchetto.json").exists() && new File(guide, "it/9002.jpg").exists());
		act.findViewById(R.id.detail_uninstall_guide_textview).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(act.getString(R.string.tieni_questa_guida_sulla_cloud), shadowOf(confirm).getMessage());
		// Confirming deletes the folder with all its languages and closes the screen.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.waitUntil(() -> act.isFinishing());
		assertFalse(guide.exists());
		assertFalse(JecoApp.getDM(act).isGuideDownloaded(101, "it", false));
	}
}
