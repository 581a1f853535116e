/*
 * Drives the store tab of MainActivity under Robolectric. The helpers open the main screen as a
 * guest, click the store button, and wait until the list has rows and the latest dialog has
 * closed. They read rows through the adapter wrapped by the list's HeaderViewListAdapter. The
 * first two tests page through lists, switch tabs, open a preview, and filter by title and by
 * language. The third calls SnapshotDtoLocationAdapter.createRequest directly to check when a tab
 * issues a new request. setUp calls Screens.startPhone and Screens.resetLocation before every
 * test, so each test starts from the same state.
 */
package biz.welnorix.jecoguides.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.Screens;
import biz.welnorix.jecoguides.adapters.SnapshotDtoLocationAdapter;
import biz.welnorix.jecoguides.dto.SnapshotDto;
import biz.welnorix.jecoguides.models.Snapshot;
import biz.welnorix.jecoguides.net.api.SnapshotRequest;
import stubserver.GuideServer;

/**
 * Jobs 10 and 11: the store's four tabs, paging, rows, the title and language searches, and the
 * rules of when a tab reloads.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {

	@Before
	public void setUp() {
		Screens.startPhone();
		Screens.resetLocation();
	}

	/** The store tab of a guest's main screen, once its first list has loaded. */
	static MainActivity openStore() {
		// Guest login; the two-argument form takes any account.
		return openStore("Anonymous", "GUEST_PASSWORD_PLACEHOLDER");
	}

	static MainActivity openStore(String login, String password) {
		// Reuses the around-me test's login path, then switches to the store tab.
		MainActivity main = AroundMeJobTest.openMain(login, password);
		main.findViewById(R.id.store_button).performClick();
		// Waits on both the rows and the dialog, so the first list has fully arrived before any
		// assertion.
		Screens.waitUntil(() -> rows(main) > 0 && !ShadowDialog.getLatestDialog().isShowing());
		return main;
	}

	static ListAdapter adapter(MainActivity main) {
		// The list view carries extra views such as the more-guides footer, so its adapter is a
		// HeaderViewListAdapter; the rows and their items live in the adapter it wraps.
		return ((HeaderViewListAdapter) ((ListView) main.findViewById(R.id.store_listview)).getAdapter()).getWrappedAdapter();
	}

	static int rows(MainActivity main) {
		ListView list = (ListView) main.findViewById(R.id.store_listview);
		// Before the first load there is no adapter, which counts as no rows instead of failing
		// the cast.
		return list.getAdapter() == null ? 0 : adapter(main).getCount();
	}

	static View row(MainActivity main, int i) {
		// Passes no recycled view, so each call builds a new view for the item.
		return adapter(main).getView(i, null, (ListView) main.findViewById(R.id.store_listview));
	}

	static String titles(MainActivity main) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows(main); i++) {
			Snapshot s = ((SnapshotDto) adapter(main).getItem(i)).getItem();
			// Each row becomes title/language; e.g. Old town/en; so both order and language are
			// checked in one string.
			sb.append(s.getTitle()).append('/').append(s.getLanguage()).append(';');
		}
		return sb.toString();
	}

	/** The width of the bitmap an image view shows, or 0. */
	static int width(View view, int id) {
		Drawable d = ((ImageView) view.findViewById(id)).getDrawable();
		// Any other drawable, or none, counts as 0, so a wait on the width passes only once a
		// bitmap is shown.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
	}

	/** Waits for the rows of a reload to arrive. */
	static void loaded(MainActivity main, int rows) {
		Screens.waitUntil(() -> rows(main) == rows && !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void tabsLoadTheirListsPageByPageAndARowOpensThePreview() {
		// Caps the stub server's pages at two items; the finally block clears it so later tests
		// get full pages.
		System.setProperty(GuideServer.MAX_PAGE_SIZE, "2");
		try {
			MainActivity main = openStore();
			View more = main.findViewById(R.id.more_guides);
			// five guides, newest first when there is no fix: pages of 2, 2 and 1
			loaded(main, 2);
			// With five guides in pages of two, the more-guides footer stays visible after 2 and 4
			// rows and goes away after 5.
			assertEquals(View.VISIBLE, more.getVisibility());
			more.performClick();
			loaded(main, 4);
			assertEquals(View.VISIBLE, more.getVisibility());
			more.performClick();
			loaded(main, 5);
			assertEquals(View.GONE, more.getVisibility());
			assertEquals("Hills and villas/en;Colline e ville/it;Laguna e canali/it;Old town/en;Centro storico/it;", titles(main));
			// back on a tab that has shown its last page: the same rows and no footer
			main.findViewById(R.id.store_news_radiobutton).performClick();
			// The news tab loads its own first page of two.
			loaded(main, 2);
			main.findViewById(R.id.store_proximity_radiobutton).performClick();
			// No wait: proximity shows its kept five rows at once.
			assertEquals(5, rows(main));
			assertEquals(View.GONE, more.getVisibility());

			View row = row(main, 2);
			// Screens.texts gives the row's texts one per line: place, title, distance, price.
			assertEquals("Comune di Esempio\nLaguna e canali\n0 km\n2.99 €\n", Screens.texts(row));
			assertEquals(4f, ((RatingBar) row(main, 3).findViewById(R.id.snapshot_rank_bar)).getRating(), 0f);
			// the thumbnail and the flag from the image host (160 and 64 pixels wide)
			Screens.waitUntil(() -> width(row, R.id.snapshot_thumb_imageview) == 160 && width(row, R.id.snapshot_language_flag) == 64);
			// A tap starts GuidePreviewActivity with the row's Snapshot under Extra_Snapshot; the
			// third row is id 1004.
			row.performClick();
			Intent preview = Screens.nextStarted();
			assertEquals(GuidePreviewActivity.class.getName(), preview.getComponent().getClassName());
			assertEquals(1004, ((Snapshot) preview.getSerializableExtra("Extra_Snapshot")).getId());

			main.findViewById(R.id.store_high_radiobutton).performClick();
			loaded(main, 2);
			// The high and top tabs each put a different guide first; titles doubles as the
			// failure message.
			assertTrue(titles(main), titles(main).startsWith("Centro storico/it;"));
			main.findViewById(R.id.store_top_radiobutton).performClick();
			loaded(main, 2);
			assertTrue(titles(main), titles(main).startsWith("Laguna e canali/it;"));
		} finally {
			System.clearProperty(GuideServer.MAX_PAGE_SIZE);
		}
	}

	@Test
	public void searchByTitleAndByLanguage() {
		MainActivity main = openStore();
		EditText filter = (EditText) main.findViewById(R.id.store_filter_edittext);
		filter.setText("laguna");
		// The search runs from the keyboard's search action.
		filter.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		loaded(main, 1);
		assertEquals("Laguna e canali/it;", titles(main));
		// each tab keeps its own search
		main.findViewById(R.id.store_news_radiobutton).performClick();
		loaded(main, 5);
		// The news tab has no search of its own, so its box shows empty and its list is full.
		assertEquals("", filter.getText().toString());
		main.findViewById(R.id.store_proximity_radiobutton).performClick();
		assertEquals("laguna", filter.getText().toString());
		// Back on proximity, the tab's search text and its single match come back without a
		// reload.
		assertEquals(1, rows(main));
		// Clearing the search reloads all five guides.
		main.findViewById(R.id.store_clear_imageview).performClick();
		loaded(main, 5);

		main.findViewById(R.id.store_fragment_flag_filter).performClick();
		// The language picker is a dialog whose list exists only once the dialog is built.
		Screens.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.listview) != null);
		ListView languages = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
		// Three entries: the global flag standing for all languages, then Italian and English.
		assertEquals(3, languages.getAdapter().getCount());
		String names = "";
		for (int i = 0; i < 3; i++)
			names += Screens.texts(languages.getAdapter().getView(i, null, languages));
		assertEquals(main.getString(R.string.global_flag) + "\nItaliano\nEnglish\n", names);
		// Position 2 is English, leaving only the two English guides.
		languages.performItemClick(null, 2, 2);
		loaded(main, 2);
		assertEquals("Hills and villas/en;Old town/en;", titles(main));
	}

	@Test
	public void proximityTabReloadsOnlyForAMoveOrAChangedSearch() {
		SnapshotDtoLocationAdapter<Snapshot, SnapshotDto> adapter = new SnapshotDtoLocationAdapter<Snapshot, SnapshotDto>(
				org.robolectric.RuntimeEnvironment.getApplication(), SnapshotRequest.Mode.LIST);
		Location here = Screens.location(45.44, 11.0);
		// The first request at a place always goes out.
		assertNotNull(adapter.createRequest(here, null, "", null, false));
		// A set pagination string marks a list that has already paged.
		adapter.setPaginationQueryString("A3API_Skip=25");
		// A move of about 333 m gives no request and keeps the paging string; a move of about 556
		// m gives a new request and resets the paging, so the threshold lies between the two
		// distances.
		assertNull(adapter.createRequest(Screens.location(45.443, 11.0), null, null, null, false)); // 333 m
		assertEquals("A3API_Skip=25", adapter.getPaginationQueryString());
		assertNotNull(adapter.createRequest(Screens.location(45.445, 11.0), null, null, null, false)); // 556 m
		assertNull(adapter.getPaginationQueryString());
		// A changed search text makes a request at the same place, the same text again does not,
		// and a true last argument forces one.
		assertNotNull(adapter.createRequest(Screens.location(45.445, 11.0), null, "centro", null, false));
		assertNull(adapter.createRequest(Screens.location(45.445, 11.0), null, "centro", null, false));
		assertNotNull(adapter.createRequest(Screens.location(45.445, 11.0), null, "centro", null, true));
	}
}
