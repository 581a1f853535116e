/*
 * Checks sharing a guide on Facebook and Twitter from both the guide detail and a point's detail
 * screen, reading each outcome from the toast it shows. point opens PoiDetailActivity on the first
 * point of a downloaded guide, reusing ReviewsJobsTest's snapshot and detail, and toastAfter
 * clears old toasts, clicks, and waits for a new one. A Facebook failure is forced by closing the
 * active Session right after the click; Twitter runs once for a user with a token and once for a
 * guest, whose PIN dialog is cancelled.
 */
package biz.welnorix.jecoguides.ui;

import static biz.welnorix.jecoguides.ui.ReviewsJobsTest.detail;
import static biz.welnorix.jecoguides.ui.ReviewsJobsTest.snapshot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import biz.welnorix.jecoguides.JecoApp;
import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.Screens;
import biz.welnorix.jecoguides.models.Snapshot;

import com.facebook.Session;

/** Jobs 34 and 35: a guide shared on Facebook (stand-in) and tweeted (the stub server's Twitter). */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {

	@Before
	public void setUp() {
		Screens.startPhone();
	}

	/** The point detail of the guide's first point, as the point list opens it. */
	static PoiDetailActivity point(Snapshot snapshot) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PoiDetailActivity.class);
		intent.putExtra("Extra_Snapshot", snapshot);
		// The point comes from loadGuide, so callers must pass a guide already on disk, as
		// snapshot(380, true) does.
		intent.putExtra("Extra_Poi", JecoApp.getDM(RuntimeEnvironment.getApplication()).loadGuide(snapshot).getPoints().get(0));
		return Screens.launch(intent);
	}

	/** Taps the view and waits for the toast it brings. */
	static String toastAfter(View button) {
		// Reset first so a toast from an earlier step cannot satisfy the wait.
		ShadowToast.reset();
		button.performClick();
		Screens.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void shareAGuideOnFacebook() {
		Screens.signIn(null, null);
		PoiDetailActivity poi = point(snapshot(380, true));
		assertEquals("Messaggio postato su Facebook", toastAfter(Screens.findByText(poi, "Facebook")));
		// the saved token keeps the 60 days (in seconds) that Facebook gives it
		long life = poi.getSharedPreferences("fb_pref", Context.MODE_PRIVATE).getLong("token_expiration", 0) - System.currentTimeMillis();
		// The bound is just under 60 days in milliseconds, 59 × 24 × 3600 × 1000 = 5,097,600,000,
		// which leaves slack for the time since the token was saved.
		assertTrue(life > 59L * 24 * 3600 * 1000);
		GuideActivity guide = detail(snapshot(101, false));
		assertEquals("Messaggio postato su Facebook", toastAfter(guide.findViewById(R.id.detail_facebook_imageview)));
		// a guide with no organization is shared too
		Snapshot noOrganization = snapshot(101, false);
		noOrganization.setOrganization(null);
		assertEquals("Messaggio postato su Facebook", toastAfter(detail(noOrganization).findViewById(R.id.detail_facebook_imageview)));
	}

	/** A Facebook session that closes while logging in: the error toast, from both screens. */
	@Test
	public void facebookLoginFails() {
		Screens.signIn(null, null);
		GuideActivity guide = detail(snapshot(101, false));
		ShadowToast.reset();
		guide.findViewById(R.id.detail_facebook_imageview).performClick();
		// Closing the session straight after the click makes the login end closed, which must
		// bring the error toast.
		Session.getActiveSession().closeAndClearTokenInformation();
		Screens.waitUntil(() -> "Impossibile pubblicare il messaggio".equals(ShadowToast.getTextOfLatestToast()));

		PoiDetailActivity poi = point(snapshot(380, true));
		ShadowToast.reset();
		Screens.findByText(poi, "Facebook").performClick();
		Session.getActiveSession().closeAndClearTokenInformation();
		Screens.waitUntil(() -> "Impossibile pubblicare il messaggio".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Signed in as a user whose server record holds a Twitter token: sent, then repeated. */
	@Test
	public void tweetAboutAGuideAndAPoint() {
		Screens.signIn("autore@example.com", "password2");

		GuideActivity guide = detail(snapshot(101, false));
		assertEquals("Tweet inviato", toastAfter(guide.findViewById(R.id.detail_twitter_imageview)));
		// A second tweet of the same guide brings Tweet già inviato instead of a new post.
		assertEquals("Tweet già inviato", toastAfter(guide.findViewById(R.id.detail_twitter_imageview)));
		PoiDetailActivity poi = point(snapshot(380, true));
		assertEquals("Tweet inviato", toastAfter(Screens.findByText(poi, "Twitter")));
	}

	/** A guest has no Twitter token: the PIN dialog opens, and cancelling it is the error toast. */
	@Test
	public void tweetWithoutTokenCancelled() {
		Screens.signIn(null, null);
		GuideActivity guide = detail(snapshot(101, false));
		ShadowToast.reset();
		guide.findViewById(R.id.detail_twitter_imageview).performClick();
		Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(guide.getString(R.string.twitter_info), org.robolectric.Shadows.shadowOf(pin).getTitle().toString());
		// The negative button cancels the PIN entry, which must end in the tweet error toast.
		pin.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Screens.waitUntil(() -> "Impossibile inviare il tweet".equals(ShadowToast.getTextOfLatestToast()));
	}
}
