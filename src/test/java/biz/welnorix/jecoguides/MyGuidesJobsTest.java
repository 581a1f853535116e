/*
 * Exercises the my-guides tab of MainActivity and the DownloadManager behind it. Tests put guide
 * versions on disk with install, sign in through Screens and open the tab. They wait until the
 * list's adapter count reaches the expected value, then read row texts, radio-button tabs, the
 * filter, the update badge and the action-bar buttons. Other tests call DownloadManager directly,
 * for version checks and for reading guides back from disk.
 */
package biz.welnorix.jecoguides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import biz.welnorix.jecoguides.download.DownloadManager;
import biz.welnorix.jecoguides.models.Snapshot;
import biz.welnorix.jecoguides.ui.GuideActivity;
import biz.welnorix.jecoguides.ui.MainActivity;

/** Jobs 16 and 17: my guides, and retrieving or updating them all. */
@RunWith(RobolectricTestRunner.class)
public class MyGuidesJobsTest {

	@Before
	public void setUp() {
		Screens.startPhone();
	}

	/**
	 * Launches main, opens the tab and returns only once the adapter holds exactly rows entries.
	 */
	static MainActivity myGuides(Intent main, int rows) {
		MainActivity activity = Screens.launch(main);
		Screens.waitUntil(() -> true);
		activity.findViewById(R.id.myguides_button).performClick();
		ListView list = (ListView) activity.findViewById(R.id.myguides_listview);
		Screens.waitUntil(() -> list.getAdapter().getCount() == rows);
		return activity;
	}

	/** Puts a version's guide on disk, as an earlier download did. */
	static void install(int version, int guide, String language) {
		Screens.download(snapshot(version, guide, language, false));
	}

	static String rows(ListView list) {
		// populateItems lays out the list's children so Screens.texts and getChildAt see the
		// current rows; it is called again after each change.
		shadowOf(list).populateItems();
		return Screens.texts(list);
	}

	static View actionButton(MainActivity main, int side) {
		// Each side layout of the action bar holds its button as the first child.
		return ((ViewGroup) main.findViewById(R.id.actionbar).findViewById(side)).getChildAt(0);
	}

	@Test
	public void myGuidesListsBoughtGuidesByTabAndFilterWithUpdateBadge() throws Exception {
		// With version 1001 of guide 101 in Italian installed, signing in as mario must light the
		// badge with one guide to update.
		install(1001, 101, "it");
		MainActivity main = Screens.launch(Screens.signIn("mario@example.com", "password1"));
		TextView badge = (TextView) main.findViewById(R.id.myguides_indicator);
		Screens.waitUntil(() -> badge.getVisibility() == View.VISIBLE);
		assertEquals("1", badge.getText().toString());

		main.findViewById(R.id.myguides_button).performClick();
		ListView list = (ListView) main.findViewById(R.id.myguides_listview);
		Screens.waitUntil(() -> list.getAdapter().getCount() == 2);
		// Expects two rows, the first with version 1003 and Old town, the second Centro storico;
		// (?s) lets .* cross line breaks.
		assertTrue(rows(list), rows(list).matches("(?s)Comune di Esempio \\(versione 1003\\)\nOld town\n.*Centro storico\n.*"));

		EditText filter = (EditText) main.findViewById(R.id.myguides_filter_edittext);
		filter.setText("OLD");
		// Filtering runs on the search action, not on typing, and OLD matching Old town shows the
		// match ignores case.
		filter.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Screens.waitUntil(() -> list.getAdapter().getCount() == 1);
		assertTrue(rows(list).contains("Old town"));
		// esempio matches Comune di Esempio regardless of case, and both rows come back.
		filter.setText("esempio");
		filter.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Screens.waitUntil(() -> list.getAdapter().getCount() == 2);

		main.findViewById(R.id.myguides_update_radiobutton).performClick();
		Screens.waitUntil(() -> list.getAdapter().getCount() == 1);
		// Switching tab clears the filter, and the update tab shows only the guide that has a
		// newer version.
		assertEquals("", filter.getText().toString());
		assertTrue(rows(list).contains("Centro storico"));
		main.findViewById(R.id.myguides_authoring_radiobutton).performClick();
		// mario has no previews, so the authoring tab is empty.
		Screens.waitUntil(() -> list.getAdapter().getCount() == 0);
		main.findViewById(R.id.myguides_recent_radiobutton).performClick();
		Screens.waitUntil(() -> list.getAdapter().getCount() == 2);

		// Lays out the rows so getChildAt(1) exists before the click.
		rows(list);
		list.getChildAt(1).performClick();
		Intent guide = Screens.nextStarted();
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
		// The second row opens GuideActivity with snapshot 1002, the version the list offers for
		// Centro storico.
		assertEquals(1002, ((Snapshot) guide.getSerializableExtra("Extra_Snapshot")).getId());
	}

	@Test
	public void retrieveAllThenUpdateAllDownloadsTheListedGuides() throws Exception {
		install(1001, 101, "it");
		MainActivity main = Screens.launch(Screens.signIn("mario@example.com", "password1"));
		TextView badge = (TextView) main.findViewById(R.id.myguides_indicator);
		Screens.waitUntil(() -> badge.getVisibility() == View.VISIBLE);
		main.findViewById(R.id.myguides_button).performClick();
		ListView list = (ListView) main.findViewById(R.id.myguides_listview);
		Screens.waitUntil(() -> list.getAdapter().getCount() == 2);

		View retrieve = actionButton(main, R.id.actionbar_button_left_layout);
		assertEquals("Recupera guide", ((TextView) retrieve).getText().toString());
		assertTrue(retrieve.isEnabled());
		// Retrieve all downloads every listed guide; the wait ends once guide 101 in English is on
		// disk and the latest dialog has closed.
		retrieve.performClick();
		DownloadManager dm = JecoApp.getDM(main);
		Screens.waitUntil(() -> dm.isGuideDownloaded(101, "en", false) && !ShadowDialog.getLatestDialog().isShowing());
		rows(list);
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.snapshot_downloaded_item_imageview).getVisibility());

		main.findViewById(R.id.myguides_update_radiobutton).performClick();
		Screens.waitUntil(() -> list.getAdapter().getCount() == 1);
		View updateAll = actionButton(main, R.id.actionbar_button_right_layout);
		assertEquals("Aggiorna tutto", ((TextView) updateAll).getText().toString());
		updateAll.performClick();
		// Update all empties the update tab and hides the badge, after which the Italian copy of
		// guide 101 is version 1002.
		Screens.waitUntil(() -> badge.getVisibility() == View.GONE && list.getAdapter().getCount() == 0);
		assertEquals(1002, dm.loadGuide(101, "it", false).getIdSnapshot());
	}

	@Test
	public void outdatedCheckComparesTheStoredVersionWithTheServers() throws Exception {
		install(1001, 101, "it");
		DownloadManager dm = JecoApp.getDM(RuntimeEnvironment.getApplication());
		// Outdated means the same guide and language is on disk at a lower id: 1002 against 1001
		// is outdated, the same id is not, English has no copy on disk, and a preview counts as
		// not outdated.
		assertTrue(dm.isSnapshotOutdated(snapshot(1002, 101, "it", false)));
		assertFalse(dm.isSnapshotOutdated(snapshot(1001, 101, "it", false)));
		assertFalse(dm.isSnapshotOutdated(snapshot(1003, 101, "en", false)));
		assertFalse(dm.isSnapshotOutdated(snapshot(1002, 101, "it", true)));
	}

	/** Read back from disk: a guide's UTF-8 text, and its languages beside a preview. */
	@Test
	public void guidesOnDiskReadBack() throws Exception {
		install(1001, 101, "it");
		DownloadManager dm = JecoApp.getDM(RuntimeEnvironment.getApplication());
		Path json = Paths.get(dm.getGuideJsonFilePath(101, "it", false));
		// Rewrites the stored JSON with a non-ASCII title in UTF-8, which loadGuide must decode
		// back intact.
		Files.write(json, new String(Files.readAllBytes(json), UTF_8).replace("Centro storico", "Città alta").getBytes(UTF_8));
		assertEquals("Città alta", dm.loadGuide(101, "it", false).getTitle());

		// A preview download of guide 103 must not add a language named preview to the installed
		// list.
		Screens.download(snapshot(1005, 103, "it", true));
		assertFalse(dm.getGuideInstalledLanguages(103).contains("preview"));
	}

	/** The screen closed while the refreshed list is on its way: its answer comes after the screen is gone. */
	@Test
	public void leavingBeforeTheListArrives() throws Exception {
		// Built with a controller, so the test can pause, stop and destroy the activity itself.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				Screens.signIn("mario@example.com", "password1")).setup();
		main.get().findViewById(R.id.myguides_button).performClick();
		Screens.waitUntil(() -> true);
		// The loop then polls every 20 ms until the private mQueues list of JecoApp.getBFC is
		// empty.
		actionButton(main.get(), R.id.actionbar_button_right_layout).performClick();
		while (!((List<?>) Screens.field(JecoApp.getBFC(), "mQueues")).isEmpty())
			Thread.sleep(20);
		// The activity is destroyed before the answer arrives; the last wait lets that late answer
		// run, and the test passes if nothing throws.
		main.pause().stop().destroy();
		Screens.waitUntil(() -> true);
	}

	private static Snapshot snapshot(int id, int guide, String language, boolean preview) {
		Snapshot s = new Snapshot();
		s.setId(id);
		s.setIdGuide(guide);
		s.setLanguage(language);
		s.setPreview(preview);
		return s;
	}

	@Test
	public void guestAndOfflineUsersSeeTheGuidesOnDisk() throws Exception {
		install(1001, 101, "it");
		// signIn(null, null) gives a guest, who sees only the one installed guide.
		MainActivity guest = myGuides(Screens.signIn(null, null), 1);
		assertTrue(rows((ListView) guest.findViewById(R.id.myguides_listview)).contains("versione 1001"));

		Intent main = Screens.signIn("mario@example.com", "password1");
		ConnectivityManager cm = (ConnectivityManager) guest.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing both network infos makes the device look offline, and the signed-in user then
		// also sees just the guide on disk.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		MainActivity offline = myGuides(main, 1);
		assertTrue(rows((ListView) offline.findViewById(R.id.myguides_listview)).contains("versione 1001"));
	}

	@Test
	public void authoringTabListsOnlyPreviews() {
		MainActivity author = Screens.launch(Screens.signIn("autore@example.com", "password2"));
		author.findViewById(R.id.myguides_button).performClick();
		author.findViewById(R.id.myguides_authoring_radiobutton).performClick();
		ListView list = (ListView) author.findViewById(R.id.myguides_listview);
		// autore's authoring tab shows the preview Orto botanico; the proximity tab lists nothing
		// for this account.
		Screens.waitUntil(() -> list.getAdapter().getCount() == 1);
		assertTrue(rows(list).contains("Orto botanico"));
		author.findViewById(R.id.myguides_proximity_radiobutton).performClick();
		Screens.waitUntil(() -> list.getAdapter().getCount() == 0);
	}
}
