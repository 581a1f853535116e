/*
 * Robolectric tests of the main screen's settings page. Each test signs in, or skips sign-in with
 * a null e-mail, then opens settings. It checks the texts each row shows against what
 * JecoPreferences stores, then that the map and the guide list read those stored values. Dialog
 * rows go through choose, which picks an item, confirms and drains the looper. The social test
 * also calls the stub server over HTTP, first to register a user and then to read back which
 * accounts are linked.
 */
package biz.welnorix.jecoguides;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import biz.welnorix.jecoguides.maps.JecoMap;
import biz.welnorix.jecoguides.social.SocialHelper;
import biz.welnorix.jecoguides.ui.MainActivity;

import com.google.android.gms.maps.GoogleMap;

/** Jobs 18, 19 and 20: settings, social accounts, about pages and "write to us". */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	@Before
	public void setUp() {
		// Runs before each test, so the server answers and the storage is mounted before any
		// screen is built.
		Screens.startPhone();
	}

	private static MainActivity openSettings(String email, String password) {
		// The intent signIn returns names the main screen; launching it gives a resumed
		// MainActivity.
		MainActivity main = Screens.launch(Screens.signIn(email, password));
		main.findViewById(R.id.settings_button).performClick();
		// The condition holds at once, so this only idles the main looper once, letting the
		// settings page come up after the click.
		Screens.waitUntil(() -> true);
		return main;
	}

	/** Opens a settings row's dialog, picks an item and taps "Fatto". */
	private static void choose(MainActivity main, int row, int item) {
		main.findViewById(row).performClick();
		// The latest dialog is the one the row click just opened; the test relies on the click
		// opening one synchronously.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
		// The positive button stores the choice; the first test shows that the negative one stores
		// nothing.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitUntil(() -> true);
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** A GET on the stub server, with basic authentication when a login is given. */
	private static String get(String url, String login, String password) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (login != null)
			c.setRequestProperty("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8)));
		// The \A delimiter matches only at the start of the input, so next() returns the whole
		// body as one token. A response with an error status makes getInputStream throw, which
		// fails the calling wait.
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return s.useDelimiter("\\A").next();
		}
	}

	@Test
	public void settingsStoreUnitsMapTypePointsAndAutoView() {
		MainActivity main = openSettings(null, null);
		assertEquals(View.GONE, main.findViewById(R.id.settings_language_layout).getVisibility());
		assertEquals("Distanza in metri", text(main, R.id.settings_unit_textview));

		// a map type picked, then cancelled: nothing stored
		main.findViewById(R.id.settings_map_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// After cancelling, the map layout is still the default 0.
		assertEquals(0, new JecoPreferences(main).getMapLayout());

		// Item indexes map to values as the assertions below show: unit item 1 gives miles, map
		// item 3 gives terrain, and point item 1 gives 35 points.
		choose(main, R.id.settings_unit_button, 1);
		choose(main, R.id.settings_map_button, 3);
		choose(main, R.id.settings_number_poi_button, 1);
		// The toggle stores its value with no dialog; after one tap the auto view reads 1.
		main.findViewById(R.id.settings_auto_view_togglebutton).performClick();

		assertEquals("Distanza in miglia", text(main, R.id.settings_unit_textview));
		assertEquals("Terreno", text(main, R.id.settings_map_textview));
		assertEquals("35 punti", text(main, R.id.settings_number_poi_textview));
		JecoPreferences prefs = new JecoPreferences(main);
		assertEquals(1, prefs.getUnit());
		assertEquals(3, prefs.getMapLayout());
		assertEquals(35, prefs.getNumberPoi());
		assertEquals(1, prefs.getAutoView());
	}

	@Test
	public void storedSettingsAreReadWhereUsed() throws Exception {
		// A guide is installed so the My guides list has a row whose distance shows the stored
		// unit.
		MyGuidesJobsTest.install(1001, 101, "it");
		JecoPreferences prefs = new JecoPreferences(RuntimeEnvironment.getApplication());
		// Values are stored before any screen exists, so the settings page must read them when it
		// is created.
		prefs.setUnit(1);
		prefs.setMapLayout(1);
		prefs.setNumberPoi(50);
		prefs.setAutoView(1);

		MainActivity main = openSettings(null, null);
		assertEquals("Distanza in miglia", text(main, R.id.settings_unit_textview));
		assertEquals("Satellite", text(main, R.id.settings_map_textview));
		assertEquals("50 punti", text(main, R.id.settings_number_poi_textview));
		assertTrue(((ToggleButton) main.findViewById(R.id.settings_auto_view_togglebutton)).isChecked());

		// Switching to the around-me page builds the map with the stored layout; layout 1 shows as
		// the satellite map type.
		main.findViewById(R.id.aroundme_button).performClick();
		JecoMap map = (JecoMap) main.getSupportFragmentManager().findFragmentById(R.id.map_fragment);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMap().getMapType());

		main.findViewById(R.id.myguides_button).performClick();
		ListView list = (ListView) main.findViewById(R.id.myguides_listview);
		Screens.waitUntil(() -> list.getAdapter().getCount() == 1);
		// Unit 1 makes the list show distances in miles. The rows are passed as the failure
		// message, so a failure prints what the list shows.
		assertTrue(MyGuidesJobsTest.rows(list), MyGuidesJobsTest.rows(list).contains("0 mi"));
	}

	@Test
	public void linkAndUnlinkFacebookAndTwitter() throws Exception {
		// nanoTime gives a new address on each run, so the registration does not meet an account
		// from an earlier run.
		String email = "social" + System.nanoTime() + "@example.com";
		// setDoOutput makes this a POST; the form body registers the user whose credentials signIn
		// uses below.
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.tourapp.example/mobile3/api/Utente").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("Login=" + email + "&Password=pw").getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		MainActivity main = openSettings(email, "pw");

		main.findViewById(R.id.button_facebook).performClick();
		// The wait needs both the label and the server's record. This proves the link was stored,
		// not only shown. An IOException from get fails the test through waitUntil.
		Screens.waitUntil(() -> text(main, R.id.facebook_name_textview).equals("Local User")
				&& get("http://www.tourapp.example/mobile3/api/Login", email, "pw").contains("\"FBLogin\":\"Local User\""));

		main.findViewById(R.id.button_twitter).performClick();
		// Linking Twitter opens a dialog holding a web view, and the test waits until it is there.
		Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.modalDialogWebView) != null);
		AlertDialog pinDialog = ShadowAlertDialog.getLatestAlertDialog();
		WebView page = (WebView) pinDialog.findViewById(R.id.modalDialogWebView);
		// the user signs in on the authorise page and copies the PIN it shows
		String authorised = get(shadowOf(page).getLastLoadedUrl() + "&screen_name=mario_rossi&password=twpass1", null, null);
		// The regex keeps only the digits inside the PIN element. If there is no such element,
		// replaceAll returns the whole page, and the PIN typed is wrong.
		String pin = authorised.replaceAll("(?s).*id=\"oauth_pin\">(\\d+)<.*", "$1");
		((EditText) ((ViewGroup) page.getParent().getParent()).getChildAt(0)).setText(pin);
		// The positive button sends the typed PIN, which completes the link.
		pinDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitUntil(() -> text(main, R.id.twitter_name_textview).equals("mario_rossi")
				&& get("http://www.tourapp.example/mobile3/api/Login", email, "pw").contains("\"TWLogin\":\"mario_rossi\""));

		// Unlinking each account asks for confirmation, and both dialogs start with the same
		// words.
		for (int button : new int[] { R.id.button_facebook, R.id.button_twitter }) {
			main.findViewById(button).performClick();
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(shadowOf(ask).getMessage().toString().startsWith("Sei sicuro di voler disconnettere"));
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Screens.waitUntil(() -> true);
		}
		// Concatenating the two labels checks that both are empty with one assertion.
		assertEquals("", text(main, R.id.facebook_name_textview) + text(main, R.id.twitter_name_textview));
		// Checks the stored sessions as well as the labels.
		assertFalse(SocialHelper.isFacebookSessionSaved() || SocialHelper.isTwitterSessionSaved());
	}

	@Test
	public void aboutPagesWithDotsCloseOnBackAndWriteToUsOpensAMailChooser() {
		MainActivity main = openSettings(null, null);
		main.findViewById(R.id.button_about_app).performClick();
		Screens.waitUntil(() -> true);
		ViewPager pager = (ViewPager) main.findViewById(R.id.settings_pager);
		ViewGroup dots = (ViewGroup) main.findViewById(R.id.pager_counter_layout);
		assertEquals(View.VISIBLE, main.findViewById(R.id.pager_layout).getVisibility());
		// The app's about pages number six, one dot for each page.
		assertEquals(6, pager.getAdapter().getCount());
		assertEquals(6, dots.getChildCount());
		// A non-zero intrinsic width on the first page's image shows that its drawable loaded.
		assertTrue(((ImageView) ((ViewGroup) pager.getChildAt(0)).getChildAt(0)).getDrawable().getIntrinsicWidth() > 0);
		pager.setCurrentItem(2);
		// Only the dot of the current page is enabled.
		assertTrue(dots.getChildAt(2).isEnabled() && !dots.getChildAt(0).isEnabled());

		((ViewGroup) main.findViewById(R.id.settings_actionbar).findViewById(R.id.actionbar_button_right_layout)).getChildAt(0)
				.performClick();
		// nextStarted does not wait, so the chooser must be started during the click itself.
		Intent chooser = Screens.nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the mail intent in EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { "feedback@tourapp.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// Back closes the pager layout rather than the activity, as the next two assertions check.
		main.onBackPressed();
		assertEquals(View.GONE, main.findViewById(R.id.pager_layout).getVisibility());
		assertFalse(main.isFinishing());
		main.findViewById(R.id.button_about_guide).performClick();
		// The same pager is refilled with the guide's two about pages.
		assertEquals(2, pager.getAdapter().getCount());
	}
}
