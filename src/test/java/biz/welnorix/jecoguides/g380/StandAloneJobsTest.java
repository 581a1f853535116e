/*
 * Tests of the stand-alone build for guide 380, run with the Italian locale. start() runs the
 * splash and checks that it opens GuideActivity for guide 380. Several starts run within one test
 * because storage state carries over between launches: extracted assets, installed versions and
 * the chosen language. versions() reads that state back as sorted language-plus-id strings, for
 * example [en3803, it3802]. Tests change the default locale, so it is restored after each test.
 */
package biz.welnorix.jecoguides.g380;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import biz.welnorix.jecoguides.JecoApp;
import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.Screens;
import biz.welnorix.jecoguides.download.DownloadManager;
import biz.welnorix.jecoguides.dto.LanguageDto;
import biz.welnorix.jecoguides.models.Version;
import biz.welnorix.jecoguides.ui.GuideActivity;
import biz.welnorix.jecoguides.ui.SplashActivity;
import biz.welnorix.jecoguides.ui.StandAloneSettingsActivity;

/**
 * Jobs 2, 3, 36 and 37: the stand-alone build of guide 380 (bundled it3801.zip; the server holds it
 * 3802 and en 3803).
 */
@RunWith(RobolectricTestRunner.class)
public class StandAloneJobsTest {

	private final Locale locale = Locale.getDefault();

	@Before
	public void phone() {
		Screens.startPhone();
		Locale.setDefault(Locale.ITALY);
	}

	@After
	public void restore() {
		Locale.setDefault(locale);
	}

	/** The launcher: runs the splash until it opens the next screen. */
	private static Intent start() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		Intent next = Screens.started();
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
		// A missing extra reads as 0, so the check also fails when the id is absent.
		assertEquals(380, next.getIntExtra(GuideActivity.EXTRA_STANDALONE_GUIDE_ID_INT, 0));
		return next;
	}

	private static String title(GuideActivity guide) {
		return ((TextView) guide.findViewById(R.id.actionbar_title_textview)).getText().toString();
	}

	private static String versions() {
		List<String> out = new ArrayList<String>();
		for (Version v : JecoApp.retrieveVersions())
			out.add(v.getLanguage() + v.getId());
		// Sorting makes the result independent of the order retrieveVersions returns.
		Collections.sort(out);
		return out.toString();
	}

	private static DownloadManager dm() {
		return JecoApp.getDM(RuntimeEnvironment.getApplication());
	}

	@Test
	public void firstStartExtractsTheBundledGuideAndOpensIt() {
		GuideActivity guide = Screens.launch(start());

		assertTrue(JecoApp.areAssetsExtracted());
		assertEquals("[it3801]", versions());
		assertEquals(3801, dm().loadGuide(380, "it", false).getIdSnapshot());
		// An empty temp folder shows that extraction left no working files; if the folder did not
		// exist, list() would return null and this line would throw.
		assertEquals(0, new File(dm().getStorageFolder(), "temp").list().length);
		assertEquals("Colline e ville", title(guide));
	}

	@Test
	public void laterStartUpdatesTheGuideAndFetchesTheOtherLanguage() {
		// The first start installs the bundled snapshot 3801.
		start();
		// server unreachable: every connection goes through a proxy on a closed port
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
		try {
			assertEquals(3801, ((GuideActivity) Screens.launch(start())).getGuide().getIdSnapshot());
		} finally {
			// Cleared in finally, so the later starts and other tests in the same JVM reach the
			// server again.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		assertEquals("[it3801]", versions());

		// The third start reaches the server, updating Italian to 3802 and adding English 3803.
		start();
		assertEquals("[en3803, it3802]", versions());
		assertEquals(3802, dm().loadGuide(380, "it", false).getIdSnapshot());
		assertEquals(3803, dm().loadGuide(380, "en", false).getIdSnapshot());
	}

	@Test
	public void guideOpensInTheExtraThenTheDeviceLanguage() {
		Intent first = start();
		// The locale changes to US before the first launch, but only Italian is installed yet, so
		// the Italian title shows.
		Locale.setDefault(Locale.US);
		// only it is installed: the first installed language
		assertEquals("Colline e ville", title(Screens.launch(first)));

		// That start fetched English, so the US locale now picks the English guide.
		Intent later = start();
		GuideActivity guide = Screens.launch(later);
		assertEquals("Hills and villas", title(guide));
		// This build hides the reviews and the uninstall row, and the left action-bar button is an
		// image button.
		assertEquals(View.GONE, guide.findViewById(R.id.guide_details_reviews_layout).getVisibility());
		assertEquals(View.GONE, guide.findViewById(R.id.detail_uninstall_guide_textview).getVisibility());
		assertTrue(((ViewGroup) guide.findViewById(R.id.actionbar_button_left_layout)).getChildAt(0) instanceof ImageButton);

		Locale.setDefault(Locale.ITALY);
		// The same intent follows the device locale; then an explicit language extra overrides it.
		assertEquals("Colline e ville", title(Screens.launch(later)));
		later.putExtra(GuideActivity.EXTRA_STANDALONE_GUIDE_LANGUAGE_STRING, "en");
		assertEquals("Hills and villas", title(Screens.launch(later)));
	}

	/**
	 * Kept by offered so the test can later hand back the settings result and recreate the
	 * settings screen.
	 */
	private Intent settingsIntent;
	private StandAloneSettingsActivity settings;

	/** Opens the settings from the guide's icon and taps the language button: the languages offered. */
	private List<String> offered(GuideActivity guide) {
		((ViewGroup) guide.findViewById(R.id.actionbar_button_left_layout)).getChildAt(0).performClick();
		// The icon click starts the settings screen synchronously, so nextStarted needs no wait.
		settingsIntent = Screens.nextStarted();
		settings = Screens.launch(settingsIntent);
		assertEquals(View.GONE, settings.findViewById(R.id.settings_social_layout).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.settings_mail_layout).getVisibility());
		settings.findViewById(R.id.settings_language_button).performClick();
		// The wait needs the dialog showing and its list present before the list is read.
		Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listview) != null);
		ListView list = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listview);
		List<String> keys = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			keys.add(((LanguageDto) list.getItemAtPosition(i)).getItem().getKey());
		return keys;
	}

	@Test
	public void settingsSwitchTheGuideLanguageForGood() {
		// the server lists it and en; only the installed it is offered
		assertEquals("[it]", offered(Screens.launch(start())).toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		GuideActivity guide = Screens.launch(start());
		assertEquals("[it, en]", offered(guide).toString());
		((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listview)).performItemClick(null, 1, 1);
		// Picking a language finishes the settings screen with a result.
		assertTrue(settings.isFinishing());
		// The test passes the settings screen's result code and intent to the guide itself. The
		// guide then starts a new guide screen, launched on the next line.
		shadowOf(guide).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		assertEquals("Hills and villas", title(Screens.launch(Screens.nextStarted())));

		// the next launch keeps the chosen language
		assertEquals("Hills and villas", title(Screens.launch(start())));

		// the settings screen turned: its one settings fragment restored
		StandAloneSettingsActivity turned = Robolectric.buildActivity(StandAloneSettingsActivity.class, settingsIntent)
				.setup().recreate().get();
		assertEquals(1, ((ViewGroup) turned.findViewById(R.id.standalone_settings_container)).getChildCount());
	}
}
