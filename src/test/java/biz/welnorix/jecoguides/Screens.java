/*
 * Shared helpers that drive the app under Robolectric. startPhone prepares the stub server and
 * storage, signIn and launch produce resumed activities, and the read helpers pull texts, map
 * items or private fields out of what is shown. waitUntil is the one polling loop: it idles the
 * main looper while real time passes, so callbacks posted by background threads get run. started,
 * download and every test condition wait through it, so its ten-second limit bounds all waits. The
 * location, sensor and reflection helpers act on the application's shared system services and
 * static singletons.
 */
package biz.welnorix.jecoguides;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import biz.welnorix.jecoguides.download.DownloadManager;
import biz.welnorix.jecoguides.models.Guide;
import biz.welnorix.jecoguides.models.Snapshot;
import biz.welnorix.jecoguides.ui.LoginActivity;

import com.google.android.gms.maps.GoogleMap;

import stubserver.GuideServer;

/**
 * Test support: sets up the phone, runs the main looper while the server answers on the client's
 * threads, follows the activities the app starts and reads what a screen and the map show.
 */
public final class Screens {

	private Screens() {
	}

	/**
	 * The phone the tests run on: the stub server started and the storage mounted (Robolectric's
	 * default is removed; the guides live there).
	 */
	public static void startPhone() {
		GuideServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Runs the main looper, its clock going on with the real one, until the condition holds, or
	 * fails after ten seconds.
	 */
	public static void waitUntil(Callable<Boolean> condition) {
		// The deadline is set by the wall clock, not the looper's clock, so idling the paused
		// looper forward does not bring the timeout nearer.
		long end = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				// Idling first runs main-thread tasks that are due, such as results posted from
				// client threads, so the condition sees them. With the condition () -> true this
				// drains the looper once for 20 ms and returns, which tests use as a settle step.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				if (condition.call())
					return;
				if (System.currentTimeMillis() > end)
					throw new AssertionError("timed out waiting");
				// The real sleep gives the server and background threads time to run between
				// idles; without it the loop would spin through its ten seconds.
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			// Rethrown as it is, so a timeout or an assertion failing inside the condition is not
			// wrapped a second time.
			throw e;
		} catch (Exception e) {
			// Checked exceptions from the condition, such as an IOException from an HTTP call, or
			// an interruption of the sleep, become assertion failures.
			throw new AssertionError(e);
		}
	}

	/** The next activity the app started, or null. */
	public static Intent nextStarted() {
		// Each call takes the intent it returns off the shadow's queue, so a second call gives the
		// next one started, or null.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The next activity the app starts, waited for. */
	public static Intent started() {
		final Intent[] next = new Intent[1];
		// The one-element array lets the lambda keep what it read. Each poll takes at most one
		// intent off the queue, and the one that ends the wait is the one returned.
		waitUntil(() -> (next[0] = nextStarted()) != null);
		return next[0];
	}

	/** Signs in on the login screen (a null e-mail taps "later"); the main screen's intent. */
	public static Intent signIn(String email, String password) {
		// setup runs create, start and resume, so the views exist and clicks reach their
		// listeners.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		if (email == null) {
			login.findViewById(R.id.login_later_textview).performClick();
		} else {
			((EditText) login.findViewById(R.id.login_email_edittext)).setText(email);
			((EditText) login.findViewById(R.id.login_password_edittext)).setText(password);
			login.findViewById(R.id.login_enter_button).performClick();
		}
		// Whatever activity the click starts is returned, waited for up to ten seconds; a failed
		// sign-in that starts nothing ends in the timeout.
		return started();
	}

	/** Creates, starts and resumes the activity that the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) {
		try {
			// The class comes from the intent's component name, so the intent must be explicit.
			// The cast is unchecked: a wrong T only fails where the caller uses the result.
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The texts of the visible text views under the view, one a line. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// A hidden group returns before its children are visited, so its visible children add
		// nothing either.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Empty texts add no line, and each text ends with a newline. A lone view showing 30.52 km
		// gives "30.52 km\n".
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), sb);
	}

	/** The first visible view of the activity whose text holds this one. */
	public static View findByText(Activity activity, String text) {
		ArrayList<View> views = new ArrayList<View>();
		// Fills the list with the views whose text contains the given text.
		activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		// With no match the list is empty and get(0) throws IndexOutOfBoundsException, failing the
		// test.
		return views.get(0);
	}

	/** Downloads and unzips the snapshot's guide with the app's DownloadManager; the guide read back. */
	public static Guide download(Snapshot snapshot) {
		final Guide[] guide = new Guide[1];
		// Only onUnzipSuccess records anything. A download or unzip error leaves the slot null, so
		// the wait below runs to its ten-second timeout rather than failing at once.
		JecoApp.getDM(RuntimeEnvironment.getApplication()).startDownload(snapshot, new DownloadManager.OnDownloadListener() {
			public void onUnzipSuccess(Guide g) {
				guide[0] = g;
			}

			public void onUnzipStarted() {
			}

			public void onUnzipError() {
			}

			public void onDownloadSuccess() {
			}

			public void onDownloadProgress(double perc) {
			}

			public void onDownloadError() {
			}
		});
		waitUntil(() -> guide[0] != null);
		return guide[0];
	}

	/** A location of the GPS provider. */
	public static Location location(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	/** The phone's GPS reports a fix now, of this accuracy in metres. */
	public static void fix(double lat, double lon, float accuracy) {
		Location l = location(lat, lon);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The fix goes to the location manager's shadow, which hands it to the listeners
		// registered there.
		shadowOf(lm).simulateLocation(l);
	}

	/** The phone gets the accelerometer and magnetic field that a compass reads. */
	public static ShadowSensorManager compass() {
		// Both sensor types are added because a compass reads both. The shadow is returned so
		// tests can ask whether a listener is registered.
		ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		return sensors;
	}

	/**
	 * Forgets the location helpers' singletons: they outlive a test and would keep its
	 * LocationManager and last fix.
	 */
	public static void resetLocation() {
		try {
			// The two helpers share the simple name LocationHelper, so both are written with full
			// package names. Each must declare a static field named instance, or
			// NoSuchFieldException becomes an assertion failure.
			for (Class<?> c : new Class<?>[] { biz.welnorix.jecoguides.helpers.LocationHelper.class,
					it.app3.android.ut.helper.LocationHelper.class }) {
				Field f = c.getDeclaredField("instance");
				f.setAccessible(true);
				// The null receiver works because the field is static; setting it to null drops
				// the object a previous test left behind.
				f.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A field's value, private ones too. */
	public static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so a field declared in a
		// superclass throws NoSuchFieldException.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The map's markers and shapes, as the Maps stand-in keeps them. */
	@SuppressWarnings("unchecked")
	public static List<Object> mapItems(GoogleMap map) throws Exception {
		// The list is read from the map object's private field mItems; the cast to a list of
		// objects is unchecked.
		return (List<Object>) field(map, "mItems");
	}
}
