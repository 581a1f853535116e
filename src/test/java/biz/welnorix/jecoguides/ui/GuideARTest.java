/*
 * Drives the augmented-reality screen end to end under Robolectric, with the camera, GPS and
 * rotation sensor all emulated. openGuide downloads guide 101 and builds its guide screen. startAr
 * taps the AR button and builds the activity the guide screen asked for. fixAndLookSouth sends a
 * GPS fix and a rotation-vector event so the fragment has something to place. The assertions read
 * what was drawn: labels renders the window and probes the AR view with touch-downs, and radarDots
 * counts small circles on the radar's canvas. The calls must run in that order, and each helper
 * leaves its result in a field for the later helpers and for stopAr.
 */
package biz.welnorix.jecoguides.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.Screens;
import biz.welnorix.jecoguides.helpers.LevelHelper;
import biz.welnorix.jecoguides.models.Guide;
import biz.welnorix.jecoguides.models.JecoPoint;
import biz.welnorix.jecoguides.models.Snapshot;

/**
 * Job 27: the AR view of guide 101's points, on Robolectric's camera, GPS and rotation sensor. The eye
 * stands north of the points (Chiesa 0.9 km, Arena 0.92, Zona pedonale 0.95, Passeggiata 1.13),
 * looking south with the device upright.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideARTest {

	/**
	 * The application context and its location and sensor services, whose shadows the helpers
	 * change directly so no real provider or sensor is needed.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	/**
	 * Set on the first openGuide of a test and reused after that. JUnit builds a new instance for
	 * every test, so each test downloads and builds its guide screen afresh.
	 */
	private Guide guide;
	private GuideActivity guideScreen;
	/**
	 * Replaced by every startAr. stopAr pauses only the latest one.
	 */
	private ActivityController<GuideARActivity> arScreen;
	/**
	 * The start-for-result request recorded from the guide screen, kept so the AR result can be
	 * handed back under the same intent.
	 */
	private IntentForResult arRequest;

	@Test
	public void arShowsThePointsInSightAndReturnsTheTappedOne() {
		openGuide(true);
		GuideARFragment ar = startAr(true);
		// Read before any fix is sent, while the AR screen still has none.
		assertEquals(app.getString(R.string.waiting_gps_fix), ShadowToast.getTextOfLatestToast());
		fixAndLookSouth();

		// Placing happens asynchronously, so the test polls until all four labels can be hit.
		Screens.waitUntil(() -> labels(ar, null).size() == 4);
		assertEquals(set("Arena", "Chiesa", "Passeggiata", "Zona pedonale"), labels(ar, null));
		assertEquals(4, radarDots(ar));
		// The label as it reads before the slider is touched; after slide it takes the "R: ..."
		// form.
		assertEquals("Raggio:20km", radiusLabel(ar));
		assertEquals("GPS Acc: 5.0m", ((TextView) ar.getView().findViewById(R.id.gps_acc_textview)).getText().toString());

		// Probing stops at the first hit titled Chiesa, so the description panel is left showing
		// that point.
		labels(ar, "Chiesa");
		View panel = ar.getView().findViewById(R.id.item_desc_layout);
		assertEquals("Chiesa\nLa chiesa romanica\nChiudi\n", Screens.texts(panel));
		// Tapping the panel is what returns the point: the activity finishes with RESULT_OK and a
		// result intent that carries it.
		panel.performClick();
		Activity arActivity = arScreen.get();
		assertTrue(arActivity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(arActivity).getResultCode());
		// Paused by hand because stopAr skips a finishing screen, and pausing is what leaves the
		// process-wide helpers stopped.
		arScreen.pause();

		// The result goes back under the original request intent, and the guide screen reacts by
		// starting the detail of point 5002.
		shadowOf(guideScreen).receiveResult(arRequest.intent, Activity.RESULT_OK, shadowOf(arActivity).getResultIntent());
		Intent detail = shadowOf(guideScreen).getNextStartedActivity();
		assertEquals(PoiDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(5002, ((JecoPoint) detail.getSerializableExtra("Extra_Poi")).getId());
	}

	@Test
	public void theRadiusSliderSetsTheRangeOfThePoints() {
		openGuide(true);
		GuideARFragment ar = startAr(true);
		fixAndLookSouth();
		Screens.waitUntil(() -> labels(ar, null).size() == 4);

		// 1000 on the slider gives a 1 km range. That keeps the three points within 0.95 km and
		// drops Passeggiata at 1.13 km.
		slide(ar, 1000);
		assertEquals("R: 1km", radiusLabel(ar));
		Screens.waitUntil(() -> labels(ar, null).equals(set("Arena", "Chiesa", "Zona pedonale")));

		// At 100000 the label reads as infinite, and the sight's maximum becomes 1000 * 1000
		// metres, so all four points return.
		slide(ar, 100000);
		assertEquals("R: " + app.getString(R.string.infinito), radiusLabel(ar));
		Screens.waitUntil(() -> labels(ar, null).size() == 4);
		assertEquals(1000 * 1000, ar.eagleEyeSight.getMaxDistanceMt(), 0);
	}

	@Test
	public void pointsOfHiddenLevelsAreLeftOut() {
		openGuide(true);
		// The level is hidden before the AR screen starts, so the fragment is built without its
		// points.
		LevelHelper.setLevelHidden(guide, guide.getLevels().get(1), true); // Chiese: Chiesa, Passeggiata
		GuideARFragment ar = startAr(true);
		fixAndLookSouth();
		// The test waits for any label rather than a count, since the exact set is checked right
		// after.
		Screens.waitUntil(() -> !labels(ar, null).isEmpty());
		assertEquals(set("Arena", "Zona pedonale"), labels(ar, null));
		// The radar leaves out the hidden points as well.
		assertEquals(2, radarDots(ar));
	}

	@Test
	public void theBalloonClosesAndOnlyItsTapReturnsAPoint() {
		openGuide(true);
		GuideARFragment ar = startAr(true);
		fixAndLookSouth();
		// Probing stops at Arena, so its balloon is the one left open.
		Screens.waitUntil(() -> labels(ar, "Arena").contains("Arena"));
		View panel = ar.getView().findViewById(R.id.item_desc_layout);
		// After closing, a touch at (2, 2) hits no label. dispatchTouchEvent returns false, the
		// panel stays gone and the activity does not finish.
		panel.findViewById(R.id.item_close_button).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		assertFalse(ar.arView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 2, 0)));
		assertEquals(View.GONE, panel.getVisibility());
		assertFalse(arScreen.get().isFinishing());

		// Back from AR with no point: the guide opens nothing.
		shadowOf(guideScreen).receiveResult(arRequest.intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(guideScreen).getNextStartedActivity());
	}

	@Test
	public void arRunsAgainAfterAPauseAndARecreatedScreenHoldsOneAr() {
		openGuide(true);
		startAr(true);
		// The fragment is looked up again after the resume instead of being taken from startAr,
		// and it must still place all four points once a fix arrives.
		arScreen.pause().resume(); // a dialog over the screen, then gone
		GuideARFragment ar = (GuideARFragment) arScreen.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		fixAndLookSouth();
		Screens.waitUntil(() -> labels(ar, null).size() == 4);

		// Recreating the activity must not leave a second fragment view stacked in the container.
		arScreen.recreate();
		assertEquals(1, ((ViewGroup) arScreen.get().findViewById(R.id.fragment_container)).getChildCount());
	}

	@Test
	public void withoutCompassOrGpsThereIsNoAr() {
		// With compass and gyroscope reported absent, the AR button starts nothing and shows the
		// no-compass alert instead.
		openGuide(false);
		guideScreen.findViewById(R.id.icon_reality_button).performClick();
		assertNull(shadowOf(guideScreen).getNextStartedActivity());
		assertEquals(app.getString(R.string.no_compass_alert), shadowOf(ShadowAlertDialog.getLatestAlertDialog())
				.getMessage().toString());

		// The features are on but the GPS provider is off: the AR screen opens and asks to turn
		// location on.
		openGuide(true);
		startAr(false);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.gps_question), shadowOf(question).getMessage().toString());
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// An always-true condition gives pending work one turn before the started intent is read.
		Screens.waitUntil(() -> true);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Screens.nextStarted().getAction());
		// Accepting starts the location settings and keeps the AR screen open.
		assertFalse(arScreen.get().isFinishing());
		// Paused here so that the next startAr begins with the previous screen stopped.
		arScreen.pause();

		startAr(false);
		// Declining the question finishes the AR screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Screens.waitUntil(() -> true);
		assertTrue(arScreen.get().isFinishing());
	}

	@After
	public void stopAr() {
		// GPSHelper and CameraManager are process-wide: leave them stopped for the next test.
		if (arScreen != null && !arScreen.get().isFinishing())
			arScreen.pause();
	}

	// ---- helpers

	/** Guide 101 downloaded by the app's own DownloadManager, then its guide screen. */
	private void openGuide(boolean compassAndGyroscope) {
		if (guide == null) {
			Screens.startPhone();
			Snapshot s = new Snapshot();
			s.setId(1002);
			s.setIdGuide(101);
			s.setLanguage("it");
			guide = Screens.download(s);
			// A rotation-vector sensor is registered so the AR code has one to listen to and
			// fixAndLookSouth can address it by type.
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
			guideScreen = Robolectric.buildActivity(GuideActivity.class,
					new Intent(app, GuideActivity.class).putExtra(GuideActivity.EXTRA_SNAPSHOT, s)).setup().get();
		}
		// The feature flags are set on every call, so openGuide(true) after openGuide(false) turns
		// them back on for the same guide screen.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, compassAndGyroscope);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, compassAndGyroscope);
	}

	/** The user taps the AR button; the AR screen that the guide screen asked for opens. */
	private GuideARFragment startAr(boolean gpsOn) {
		// The provider state is set before the AR screen is built, so its start sees it.
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
		guideScreen.findViewById(R.id.icon_reality_button).performClick();
		// The request is read and the queue cleared, so later reads of started activities see only
		// what comes after.
		arRequest = shadowOf(guideScreen).getNextStartedActivityForResult();
		shadowOf(guideScreen).clearNextStartedActivities();
		assertEquals(GuideActivity.REQUEST_AR_CODE, arRequest.requestCode);
		// Built from the very intent the guide screen sent, so its extras match a real launch.
		arScreen = Robolectric.buildActivity(GuideARActivity.class, arRequest.intent).setup();
		return (GuideARFragment) arScreen.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** A GPS fix north of the points, and the device upright in portrait, its camera facing south. */
	private void fixAndLookSouth() {
		// The accuracy 5 is what the screen shows as "GPS Acc: 5.0m".
		Screens.fix(45.4470, 10.9920, 5);
		float h = (float) Math.sqrt(0.5); // rotation vector: 90 degrees about the device's x, then 180 about up
		// The values are x, y, z and w of a unit quaternion: 0 + 0.5 + 0.5 + 0 = 1.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)).setValues(new float[] { 0, -h, -h, 0 })
				.setTimestamp(1).build());
	}

	/**
	 * The screen is drawn, then the user taps over the AR view: the titles of the labels hit, up to
	 * the one named (null: all).
	 */
	private Set<String> labels(GuideARFragment ar, String name) {
		View root = ar.getActivity().getWindow().getDecorView();
		// The window is drawn once before probing, so the probes see the latest frame.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		TextView title = (TextView) root.findViewById(R.id.item_title_textview);
		Set<String> seen = new TreeSet<String>();
		// Touch-downs go every 3 px across and every 8 px down. A consumed touch means a label was
		// hit, and the shared title view then shows it. seen.add is false for a title already
		// seen, so the name check runs only on a title's first hit. With a null name equals is
		// always false, so the whole view is scanned.
		for (int y = 0; y < ar.arView.getHeight(); y += 8)
			for (int x = 0; x < ar.arView.getWidth(); x += 3)
				if (ar.arView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
						&& seen.add(title.getText().toString()) && title.getText().toString().equals(name))
					return seen;
		return seen;
	}

	/** The point dots the radar draws (its rings are larger circles). */
	private static int radarDots(GuideARFragment ar) {
		// Only the circles recorded on the shadow canvas matter here, not the pixels, so 100 by
		// 100 is enough.
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		ar.radarView.draw(canvas);
		int dots = 0;
		// Radius 3 marks a point dot; the radar's rings are larger and are not counted.
		for (int i = 0; i < shadowOf(canvas).getCirclePaintHistoryCount(); i++)
			if (shadowOf(canvas).getDrawnCircle(i).radius == 3)
				dots++;
		return dots;
	}

	/** The user drags the slider to the value and lets go. */
	private static void slide(GuideARFragment ar, int progress) {
		SeekBar bar = ar.radarSeekBar;
		bar.setProgress(progress);
		// setProgress alone does not release the thumb, so the listener's onStopTrackingTouch is
		// called directly, as a lift of the finger would call it.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	private static String radiusLabel(GuideARFragment ar) {
		return ((TextView) ar.getView().findViewById(R.id.radius_textview)).getText().toString();
	}

	private static Set<String> set(String... names) {
		return new TreeSet<String>(Arrays.asList(names));
	}
}
