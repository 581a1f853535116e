/*
 * Exercises the screens around a guide's reviews, ratings, messages and mail recommendation
 * against the server the tests use, reaching each screen by clicking its link and launching the
 * intent that click started. snapshot fetches the Italian store list through SnapshotRequest and
 * picks a guide by id, downloading it if asked; detail and reviewsFromPreview open GuideActivity
 * or GuidePreviewActivity on it; open turns a click into the launched next activity. rows, more
 * and newCommentButton read the comment screen back as strings and views, so each test compares
 * plain values.
 */
package biz.welnorix.jecoguides.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import biz.welnorix.jecoguides.JecoApp;
import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.Screens;
import biz.welnorix.jecoguides.models.Snapshot;
import biz.welnorix.jecoguides.net.api.SnapshotRequest;

/** Jobs 30-33: reviews, rating, messages and the e-mail recommendation, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ReviewsJobsTest {

	@Before
	public void setUp() {
		Screens.startPhone();
	}

	/** The store's Italian snapshot of the guide, downloaded first if asked. */
	@SuppressWarnings("unchecked")
	static Snapshot snapshot(int idGuide, boolean download) {
		// Generic arrays cannot be created, hence the raw List[1] and the unchecked suppression;
		// the array gives the listener lambda somewhere to store the result.
		final List<Snapshot>[] list = new List[1];
		SnapshotRequest request = new SnapshotRequest(SnapshotRequest.Mode.LIST, "Language=it");
		request.setOnFinishListener((found, cache) -> list[0] = found);
		JecoApp.getBFC().start(request);
		Screens.waitUntil(() -> list[0] != null);
		Snapshot snapshot = null;
		// Keeps the last snapshot whose guide id matches; if none matches, null is returned.
		for (Snapshot s : list[0])
			if (s.getIdGuide() == idGuide)
				snapshot = s;
		if (download)
			Screens.download(snapshot);
		return snapshot;
	}

	/** The guide screen as My Guides opens it; for a guide not on disk, the detail tab only. */
	static GuideActivity detail(Snapshot snapshot) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class);
		// The literal key Extra_Snapshot is the one reviewsFromPreview and SocialJobsTest.point
		// also use.
		intent.putExtra("Extra_Snapshot", snapshot);
		GuideActivity guide = Screens.launch(intent);
		Screens.waitUntil(() -> true);
		return guide;
	}

	/**
	 * The type parameter lets callers assign the launched activity straight to CommentActivity,
	 * RateActivity or SendMessageActivity.
	 */
	static <T extends Activity> T open(View link) {
		link.performClick();
		return Screens.launch(Screens.nextStarted());
	}

	static String rows(Activity comments) {
		// More than one adapter entry is required, so a list holding a single entry still counts
		// as not loaded unless the empty layout is visible.
		Screens.waitUntil(() -> ((ListView) comments.findViewById(R.id.comment_listview)).getAdapter().getCount() > 1
				|| comments.findViewById(R.id.comment_none_layout).getVisibility() == View.VISIBLE);
		ListView list = (ListView) comments.findViewById(R.id.comment_listview);
		String rows = "";
		// Entries with a negative view type are skipped; each kept row becomes its texts, a bar
		// and its rating, for example Percorso un po' corto. through |3.0 and a newline.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItemViewType(i) >= 0)
				rows += Screens.texts(list.getAdapter().getView(i, null, list)) + "|" + ((RatingBar) list.getAdapter()
						.getView(i, null, list).findViewById(R.id.comment_ratingbar)).getRating() + "\n";
		return rows;
	}

	static View more(Activity comments) {
		return comments.findViewById(R.id.more_comments);
	}

	@Test
	public void readReviewsPageByPage() {
		Screens.signIn(null, null);
		// The reviews count on the detail tab is the link into CommentActivity, and its intent
		// must carry the guide's language.
		CommentActivity comments = open(detail(snapshot(101, false)).findViewById(R.id.detail_num_reviews_textview));
		assertEquals("it", comments.getIntent().getStringExtra("Extra_Guide_lang"));
		String first = rows(comments);
		assertEquals("Percorso un po' corto.\nMario Rossi, 15 Mar 2014\n|3.0\n"
				+ "Buona, ma mancano alcune foto.\nAnna Bianchi, 12 Mar 2014\n|4.0\n", first);
		assertEquals(View.VISIBLE, more(comments).getVisibility());

		more(comments).performClick();
		// The second page appends its row after the first two, and the more link then hides.
		Screens.waitUntil(() -> !rows(comments).equals(first));
		assertEquals(first + "Bella guida, molto utile.\nMario Rossi, 10 Mar 2014\n|5.0\n", rows(comments));
		assertEquals(View.GONE, more(comments).getVisibility());
	}

	static View newCommentButton(Activity comments) {
		ViewGroup right = (ViewGroup) comments.findViewById(R.id.actionbar_button_right_layout);
		// Returns null when the action bar's right layout is empty, which is how the tests see
		// that no new-comment button was added.
		return right.getChildCount() > 0 ? right.getChildAt(0) : null;
	}

	static CommentActivity reviewsFromPreview(Snapshot snapshot) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GuidePreviewActivity.class);
		// Reaches the comment screen from the preview's reviews layout instead of the detail tab.
		return open(Screens.launch(intent.putExtra("Extra_Snapshot", snapshot)).findViewById(R.id.preview_reviews_layout));
	}

	@Test
	public void noReviewsShowsTheEmptyMessage() {
		Screens.signIn(null, null);
		CommentActivity comments = reviewsFromPreview(snapshot(102, false));
		// An empty string means no typed rows; together with the list being GONE it shows the
		// empty state.
		assertEquals("", rows(comments));
		assertEquals(View.GONE, comments.findViewById(R.id.comment_listview).getVisibility());
		assertEquals(null, newCommentButton(comments)); // guide not on disk
	}

	@Test
	public void rateADownloadedGuideAndTheListReloads() {
		Screens.signIn(null, null);
		CommentActivity comments = reviewsFromPreview(snapshot(380, true));
		rows(comments);
		assertEquals("Nuovo commento", ((TextView) newCommentButton(comments)).getText());

		RateActivity rate = open(newCommentButton(comments));
		View send = rate.findViewById(R.id.send_button);
		// Send stays disabled until a rating and text are set; the rating of 3.6 set below comes
		// back from the list as 4.0, as the endsWith check shows.
		assertFalse(send.isEnabled());
		((RatingBar) rate.findViewById(R.id.rate_value_ratingbar)).setRating(3.6f);
		((EditText) rate.findViewById(R.id.rate_edit_edittext)).setText("Belle ville e bei panorami");
		assertTrue(send.isEnabled());
		send.performClick();
		Screens.waitUntil(rate::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(rate).getResultCode());

		// The OK result is delivered by hand; the list then reloads with the new review first,
		// signed Ospite.
		shadowOf(comments).receiveResult(rate.getIntent(), Activity.RESULT_OK, null);
		Screens.waitUntil(() -> rows(comments).startsWith("Belle ville e bei panorami\nOspite, "));
		assertTrue(rows(comments).endsWith("|4.0\n"));
		assertEquals(View.VISIBLE, comments.findViewById(R.id.comment_listview).getVisibility());
	}

	static AlertDialog alertAfter(View button) {
		button.performClick();
		// ProgressDialog extends AlertDialog, so it is excluded to make the wait end on the result
		// dialog and not on the progress spinner.
		Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void sendAMessageAboutAGuide() {
		Screens.signIn(null, null);
		GuideActivity guide = detail(snapshot(101, false));
		guide.findViewById(R.id.detail_report_textview).performClick();
		// The report link starts an intent without the guide id, while the feedback link carries
		// it.
		assertFalse(Screens.nextStarted().hasExtra("Extra_IdGuide_Int"));
		SendMessageActivity message = open(guide.findViewById(R.id.detail_feedback_textview));
		assertEquals(101, message.getIntent().getIntExtra("Extra_IdGuide_Int", 0));

		((EditText) message.findViewById(R.id.send_message_edit_edittext)).setText("Manca il museo");
		AlertDialog alert = alertAfter(message.findViewById(R.id.send_button));
		assertEquals("\nInvio effettuato con successo\n", shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.waitUntil(message::isFinishing);
	}

	@Test
	public void recommendAGuideByMail() {
		Screens.signIn(null, null);
		detail(snapshot(101, false)).findViewById(R.id.detail_send_mail_textview).performClick();
		Intent chooser = Screens.nextStarted();
		// The mail is wrapped in a chooser whose EXTRA_INTENT holds the ACTION_SEND intent; its
		// body is only the guide title.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Scegli il programma di posta", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals("Dai un'occhiata a questa guida Jeco", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Centro storico", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** The confirm buttons follow the text (and for a rating the guide); a refused send keeps the screen. */
	@Test
	public void sendButtonsAndRefusedSends() {
		Screens.signIn(null, null);
		Intent noGuide = new Intent(RuntimeEnvironment.getApplication(), RateActivity.class);
		RateActivity rate = Screens.launch(noGuide);
		((EditText) rate.findViewById(R.id.rate_edit_edittext)).setText("Senza guida");
		assertFalse(rate.findViewById(R.id.send_button).isEnabled());

		// putExtra changes the same intent, so this launch differs from the first only by the
		// guide id.
		rate = Screens.launch(noGuide.putExtra("Extra_IdGuide_Int", 999));
		((EditText) rate.findViewById(R.id.rate_edit_edittext)).setText("Guida sconosciuta");
		AlertDialog alert = alertAfter(rate.findViewById(R.id.send_button));
		// A refused send shows the connection error and keeps the screen open.
		assertEquals("Problemi di connessione. Riprova più tardi.", shadowOf(alert).getMessage().toString());
		assertFalse(rate.isFinishing());

		Intent unknown = new Intent(RuntimeEnvironment.getApplication(), SendMessageActivity.class);
		SendMessageActivity message = Screens.launch(unknown.putExtra("Extra_IdGuide_Int", 999));
		EditText text = (EditText) message.findViewById(R.id.send_message_edit_edittext);
		View send = message.findViewById(R.id.send_button);
		assertFalse(send.isEnabled());
		// Enabling follows the text in both directions: one character enables send, clearing
		// disables it again.
		text.setText("x");
		assertTrue(send.isEnabled());
		text.setText("");
		assertFalse(send.isEnabled());
		text.setText("Per una guida che non c'è");
		alert = alertAfter(send);
		assertEquals("Problemi di connessione. Riprova più tardi.", shadowOf(alert).getMessage().toString());
		// The typed text survives the refusal, so it can be sent again.
		assertEquals("Per una guida che non c'è", text.getText().toString());
		assertFalse(message.isFinishing());
	}
}
