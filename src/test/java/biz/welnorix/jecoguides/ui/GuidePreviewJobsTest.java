/*
 * Drives the guide preview screen under Robolectric: opening a store row into a preview, the price
 * button's label in each purchase state, a free guide fetched and unpacked, a paid guide refused
 * to a guest and then bought by a new user, and the order of download listener events. The helpers
 * form one path: open or preview launches the activity, buy clicks the price button and confirms a
 * dialog whose message must match, and installed waits on the pacchetto.json that guideFile
 * locates. label creates or deletes that same file, so it sets the downloaded state the button
 * sees.
 */
package biz.welnorix.jecoguides.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import biz.welnorix.jecoguides.JecoApp;
import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.Screens;
import biz.welnorix.jecoguides.billing.IabHelper;
import biz.welnorix.jecoguides.download.DownloadManager;
import biz.welnorix.jecoguides.dto.SnapshotDto;
import biz.welnorix.jecoguides.models.Guide;
import biz.welnorix.jecoguides.models.Snapshot;
import biz.welnorix.jecoguides.net.api.SetUserRequest;

/**
 * Jobs 12 to 15: the guide preview card, getting a free guide, buying a paid one, and the download
 * and unzip that follow.
 */
@RunWith(RobolectricTestRunner.class)
public class GuidePreviewJobsTest {

	/**
	 * Set only by open and null until then; the paid-guide tests pass it to receiveResult so
	 * MainActivity gets the result as coming from the preview it launched.
	 */
	Intent previewIntent;

	@Before
	public void setUp() {
		Screens.startPhone();
		Screens.resetLocation();
	}

	/** Opens the preview of the store row with this title, as a user would. */
	GuidePreviewActivity open(MainActivity main, String title) {
		// Compares the title of the SnapshotDto at each position and clicks the first match, so
		// with duplicate titles the earliest row wins.
		for (int i = 0; i < StoreJobsTest.rows(main); i++) {
			if (((SnapshotDto) StoreJobsTest.adapter(main).getItem(i)).getItem().getTitle().equals(title)) {
				StoreJobsTest.row(main, i).performClick();
				// The click only starts an intent; it is captured, launched explicitly and kept in
				// previewIntent for result delivery later.
				previewIntent = Screens.nextStarted();
				GuidePreviewActivity preview = Screens.launch(previewIntent);
				Screens.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing()); // billing setup
				return preview;
			}
		}
		// Reached only when no row matches, including an empty store, so a missing title fails the
		// test instead of returning null.
		throw new AssertionError("no row " + title);
	}

	static Button price(GuidePreviewActivity preview) {
		return (Button) preview.findViewById(R.id.preview_price_button);
	}

	/** Clicks the price button and the positive button of the dialog it opens, whose message is given. */
	static void buy(GuidePreviewActivity preview, int question) {
		price(preview).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The expected resource tells which branch the click took: download_question for a free
		// guide, guest_error_message for a guest, buy_question for a signed-in buyer.
		assertEquals(preview.getString(question), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The condition is always true, so this call ends at Screens.waitUntil's first check.
		Screens.waitUntil(() -> true);
	}

	static File guideFile(int guide, String lang, String name) {
		// Builds guide/<id>/<lang>/<name> under the external files dir; for 101, it and
		// pacchetto.json that is guide/101/it/pacchetto.json.
		return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "guide/" + guide + "/" + lang + "/" + name);
	}

	/** Waits for the guide to be downloaded and unzipped, and for every dialog to close. */
	static void installed(int guide, String lang) {
		// Both must hold at once: the file can exist while the last dialog is still open, and the
		// asserts that follow read that dialog's state.
		Screens.waitUntil(() -> guideFile(guide, lang, "pacchetto.json").exists() && !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void previewCardShowsTheGuide() {
		MainActivity main = StoreJobsTest.openStore();
		GuidePreviewActivity preview = open(main, "Centro storico");
		String texts = Screens.texts(preview.getWindow().getDecorView());
		// Each value must be followed by a newline in the joined texts, so it has to end a text
		// and cannot just appear inside a longer one.
		for (String s : new String[] { "Centro storico", "Comune di Esempio", "3 recensioni", "Gratuita", "Breve giro",
				"Un giro a piedi tra le piazze, le chiese e l'arena del centro.", "http://www.example.org/g101", "05 Mar 2014", "3.1 kB" })
			assertTrue(s + " in " + texts, texts.contains(s + "\n"));
		assertEquals(4f, ((RatingBar) preview.findViewById(R.id.preview_header_rankbar)).getRating(), 0f);
		assertEquals(4f, ((RatingBar) preview.findViewById(R.id.preview_reviews_rankbar)).getRating(), 0f);
		// the cover's thumbnail and the one other picture of the guide, from the image host
		LinearLayout gallery = (LinearLayout) preview.findViewById(R.id.preview_gallery_layout);
		// The thumbnail width and the gallery progress bar going GONE are awaited together because
		// the images arrive asynchronously; the child count and bitmap width are only checked
		// after both.
		Screens.waitUntil(() -> StoreJobsTest.width(preview.getWindow().getDecorView(), R.id.preview_thumb_imageview) == 160
				&& preview.findViewById(R.id.preview_gallery_progressbar).getVisibility() == View.GONE);
		assertEquals(1, gallery.getChildCount());
		assertEquals(640, ((BitmapDrawable) ((ImageView) gallery.getChildAt(0)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void priceButtonLabelFollowsTheGuideState() throws Exception {
		// Stored first so every preview below is launched with credentials present.
		JecoApp.storeUserCredentials("mario@example.com", "password1");
		// Transaction 0 with price 2.99 shows the price; a zero price shows Gratuita whatever the
		// transaction; transaction 7 with a price shows Recupera; only that case with
		// pacchetto.json on disk turns into a disabled Acquistata.
		assertEquals("2.99 €|enabled", label(snapshot(0, 2.99), false));
		assertEquals("Gratuita|enabled", label(snapshot(0, 0), false));
		assertEquals("Recupera|enabled", label(snapshot(7, 2.99), false));
		assertEquals("Gratuita|enabled", label(snapshot(7, 0), false));
		assertEquals("Acquistata|disabled", label(snapshot(7, 2.99), true));
		Snapshot noPrice = snapshot(7, 0);
		// A null price is the one case that hides the button.
		noPrice.setPrice(null);
		assertEquals("hidden", label(noPrice, false));
	}

	static Snapshot snapshot(int transaction, double price) throws Exception {
		Snapshot s = new Snapshot();
		// The price is concatenated as a Java double, so 2.99 gives Valore:2.99 and 0 gives
		// Valore:0.0; the guide is always 102 in it, matching the paths label and the download
		// test use.
		s.fillFromJSON(new JSONObject("{IDVersione:1004,IDPacchetto:102,IDPuntoCentrale:6001,Titolo:'T',Sommario:'',Contenuto:'',"
				+ "Latitudine:45.4,Longitudine:12.3,Cover:9010,NumPunti:1,DimTotale:1338,ChangeLog:'',Lingua:'it',"
				+ "DataCreazione:'2014-03-20 11:00:00',Prezzo:{IDPrezzo:2,Valore:" + price + "},Ente:{IDEnte:1,Nome:'E'},"
				+ "Pacchetto:{WebURL:''},LastTransazione:" + transaction + "}"));
		return s;
	}

	static GuidePreviewActivity preview(Snapshot s) {
		// Launches straight from an intent carrying the snapshot, skipping the store list and the
		// dialog wait in open.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GuidePreviewActivity.class);
		intent.putExtra(GuidePreviewActivity.EXTRA_SNAPSHOT, s);
		return Screens.launch(intent);
	}

	static String label(Snapshot s, boolean downloaded) throws Exception {
		File json = guideFile(102, "it", "pacchetto.json");
		// mkdirs lets createNewFile succeed; the delete branch stops a file left by an earlier
		// case from reading as downloaded.
		json.getParentFile().mkdirs();
		if (downloaded)
			json.createNewFile();
		else
			json.delete();
		Button b = price(preview(s));
		// Flattens the button to one string, such as Recupera|enabled, or hidden for any
		// visibility other than VISIBLE.
		return b.getVisibility() != View.VISIBLE ? "hidden" : b.getText() + (b.isEnabled() ? "|enabled" : "|disabled");
	}

	@Test
	public void freeGuideIsRecordedThenDownloadedAndUnzipped() {
		MainActivity main = StoreJobsTest.openStore();
		GuidePreviewActivity preview = open(main, "Centro storico");
		buy(preview, R.string.download_question);
		installed(101, "it");
		// Several dialogs may have been shown; the loop keeps the last determinate ProgressDialog,
		// the one that reports a percentage.
		ProgressDialog percent = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog && !((ProgressDialog) d).isIndeterminate())
				percent = (ProgressDialog) d;
		assertEquals(100, percent.getProgress());
		// the archive's files in the guide's folder, the archive itself gone, pacchetto.json readable
		assertTrue(guideFile(101, "it", "9002.jpg").exists() && guideFile(101, "it", "9003.mp3").exists());
		assertFalse(guideFile(101, "it", "temp/101.zip").exists());
		// Reading the guide back through getDM shows that the unpacked pacchetto.json parses into
		// the right guide, not just that it exists.
		assertEquals("Centro storico", JecoApp.getDM(main).loadGuide(101, "it", false).getTitle());
	}

	@Test
	public void paidGuideSendsAGuestToLogIn() {
		MainActivity main = StoreJobsTest.openStore();
		GuidePreviewActivity preview = open(main, "Laguna e canali");
		assertEquals("2.99 €", price(preview).getText().toString());
		buy(preview, R.string.guest_error_message);
		assertTrue(preview.isFinishing());
		// The finished preview's result code is handed to main by hand with the captured intent;
		// main then starts LoginActivity and finishes.
		shadowOf(main).receiveResult(previewIntent, shadowOf(preview).getResultCode(), null);
		assertEquals(LoginActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void paidGuideIsBoughtThroughBillingThenDownloaded() {
		// nanoTime makes the login unique per run, so registering never meets an account the
		// server already holds.
		final String login = "buyer" + System.nanoTime() + "@example.com";
		// A one-element array lets the lambda set a flag that the waiting condition reads, since
		// captured locals must be effectively final.
		final boolean[] registered = new boolean[1];
		SetUserRequest register = new SetUserRequest(login, "secret1");
		register.setOnFinishListener((id, cached) -> registered[0] = true);
		JecoApp.getBFC().start(register);
		Screens.waitUntil(() -> registered[0]);
		MainActivity main = StoreJobsTest.openStore(login, "secret1");
		GuidePreviewActivity preview = open(main, "Laguna e canali");

		// the billing stand-in answers unpaid
		buy(preview, R.string.buy_question);
		String problem = preview.getString(R.string.problemi_nella_procedura_di_acquisto_contattare_jeco_srl_acquistijecoguidecom);
		Screens.waitUntil(() -> problem.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
		// The refused purchase must leave no guide folder at all, not even an empty one.
		assertFalse(guideFile(102, "it", "pacchetto.json").getParentFile().exists());

		// Marks the next purchase as paid, so the second buy goes on to download.
		IabHelper.setNextPurchasePaid();
		buy(preview, R.string.buy_question);
		installed(102, "it");
		boolean guideProduct = false;
		// |= keeps the flag true once any log line for the tag names the guide's SKU.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GuidePreviewActivity"))
			guideProduct |= item.msg.equals("SKU: biz.welnorix.jecoguides.p102");
		assertTrue("the guide's own product was bought", guideProduct);

		// back on the main screen, My guides reloads from the server, which recorded the transaction
		preview.onBackPressed();
		// onBackPressed set the result code read here; delivering it makes main reload My guides.
		shadowOf(main).receiveResult(previewIntent, shadowOf(preview).getResultCode(), null);
		ListView mine = (ListView) main.findViewById(R.id.myguides_listview);
		Screens.waitUntil(() -> mine.getAdapter().getCount() == 1);
		assertEquals("Laguna e canali", ((SnapshotDto) mine.getAdapter().getItem(0)).getItem().getTitle());
	}

	@Test
	public void downloadReportsItsProgressThenUnzipsOrReportsItsError() throws Exception {
		final List<String> events = new ArrayList<String>();
		// Each callback appends one string in arrival order, so a single toString comparison
		// checks both which callbacks fired and their sequence.
		DownloadManager.OnDownloadListener listener = new DownloadManager.OnDownloadListener() {
			public void onDownloadProgress(double perc) { events.add("progress " + perc); }
			public void onDownloadSuccess() { events.add("downloaded"); }
			public void onDownloadError() { events.add("download error"); }
			public void onUnzipStarted() { events.add("unzip"); }
			public void onUnzipSuccess(Guide guide) { events.add("unzipped " + guide.getTitle()); }
			public void onUnzipError() { events.add("unzip error"); }
		};
		DownloadManager dm = JecoApp.getDM(RuntimeEnvironment.getApplication());
		dm.startDownload(snapshot(0, 2.99), listener); // version 1004, an archive of 1338 bytes
		Screens.waitUntil(() -> events.size() == 4);
		// The unzipped title is Laguna e canali although the snapshot's Titolo is T, so
		// onUnzipSuccess reports the guide read from the archive.
		assertEquals("[progress 100.0, downloaded, unzip, unzipped Laguna e canali]", events.toString());
		assertTrue(guideFile(102, "it", "9010.jpg").exists());
		assertFalse(guideFile(102, "it", "temp/102.zip").exists());

		events.clear();
		Snapshot unknown = snapshot(0, 0);
		// With id 9999 the download fails, and the one recorded event shows that no unzip callback
		// follows a download error.
		unknown.setId(9999);
		dm.startDownload(unknown, listener);
		Screens.waitUntil(() -> events.size() == 1);
		assertEquals("[download error]", events.toString());
	}
}
