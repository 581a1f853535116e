/*
 * Keeps the user's Facebook and Twitter logins and shares content through them. Facebook login and
 * posting go through a FacebookManager held in a static field, and the hosting activity must feed
 * that manager its results through onActivityResult. Twitter uses PIN-based OAuth: the network
 * calls run on new threads, and the PIN dialog and every Twitter callback are posted back through
 * the main looper. Login data lands in the persistent store, and the is...SessionSaved checks read
 * it back, so a Twitter post skips authorisation once a token and secret are stored.
 */
package biz.welnorix.jecoguides.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import biz.welnorix.jecoguides.JecoApp;
import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.models.Snapshot;

import com.facebook.model.GraphUser;

import it.app3.android.facebook.FacebookManager;
import it.app3.android.facebook.FacebookManager.OnLoginListener;
import it.app3.android.facebook.FacebookManager.OnPostListener;
import it.app3.android.log.Log;
import it.app3.android.ut.store.AndroidStore.StoreType;

import java.util.Locale;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Facebook and Twitter accounts of the user, kept in the persistent store under the keys that
 * LoginRequest fills from the server. Facebook goes through FacebookManager; Twitter through
 * twitter4j, whose own configuration (twitter4j.properties or system properties) gives the consumer
 * key and secret and the service addresses. Every listener is called on the main thread.
 */
public class SocialHelper {

	protected static final String TAG = SocialHelper.class.getSimpleName();

	/**
	 * Keys in the persistent store. A missing key reads back as "" through getStored, and that
	 * empty value is what the session checks treat as no session.
	 */
	private static final String FB_SESSION = "fb_session";
	private static final String FB_NAME = "fb_name";
	private static final String TWITTER_TOKEN = "twitter_store_token";
	private static final String TWITTER_SECRET = "twitter_store_secret";
	private static final String TWITTER_SCREEN_NAME = "twitter_screen_name";

	// Twitter's error code for a status it has already received
	private static final int TWITTER_DUPLICATE_STATUS = 187;

	// the manager of the last Facebook flow, which must receive the activity results
	private static FacebookManager facebookManager;

	/**
	 * onAuthComplete receives the display name and the token. The secret is null for Facebook and
	 * is the OAuth token secret for Twitter.
	 */
	public interface AuthListener {
		void onAuthFailure();

		void onAuthComplete(String name, String token, String secret);
	}

	/**
	 * onAlreadySentError is only used when Twitter rejects a status with error code 187. Facebook
	 * posting reports only onSuccess or onError.
	 */
	public interface SocialListener {
		void onSuccess();

		void onError();

		void onAlreadySentError();
	}

	/**
	 * The stored value, or "" when none.
	 */
	private static String getStored(String key) {
		// Any stored object counts, and it is read through toString, so a non-string value still
		// yields its text.
		Object value = JecoApp.getStore().getObject(key, StoreType.Persistent);
		return value != null ? value.toString() : "";
	}

	private static void store(String key, String value) {
		JecoApp.getStore().storeObject(key, value, StoreType.Persistent);
	}

	private static void runOnMain(Runnable runnable) {
		// Builds a new Handler on the main looper on every call. Runnables posted this way run on
		// the main thread in the order they were posted.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * Forwards the hosting activity's results to the manager of the most recent Facebook flow.
	 * Before any flow has started it does nothing.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (facebookManager != null) {
			facebookManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	// Facebook

	public static boolean isFacebookSessionSaved() {
		// A session counts as saved when a non-empty token is stored. The token itself is never
		// checked with Facebook.
		return getStored(FB_SESSION).length() > 0;
	}

	public static String getFacebookName() {
		return getStored(FB_NAME);
	}

	/**
	 * The stored token and name are removed first, so isFacebookSessionSaved turns false even when
	 * no manager exists to log out.
	 */
	public static void clearFacebookData() {
		JecoApp.getStore().removeObject(FB_SESSION, StoreType.Persistent);
		JecoApp.getStore().removeObject(FB_NAME, StoreType.Persistent);
		if (facebookManager != null) {
			facebookManager.logout();
			facebookManager.clearAccessToken();
		}
	}

	/**
	 * Logs in to Facebook, stores the token and the user name, and passes both on (no secret).
	 */
	public static void authorizeFacebook(Activity activity, final AuthListener listener) {
		// The new manager replaces the static one, so the activity results that follow reach this
		// login.
		facebookManager = new FacebookManager(activity);
		facebookManager.loginForRead(activity, new OnLoginListener() {

			@Override
			public void onLoginSuccess(GraphUser graphUser, String accessToken) {
				facebookAuthorized(graphUser, accessToken, listener);
			}

			@Override
			public void onAlreadyLogged(GraphUser graphUser, String accessToken) {
				// An existing session is handled like a fresh login: its token and name are stored
				// again and passed on.
				facebookAuthorized(graphUser, accessToken, listener);
			}

			@Override
			public void onLoginError() {
				listener.onAuthFailure();
			}
		});
	}

	private static void facebookAuthorized(GraphUser graphUser, String accessToken, AuthListener listener) {
		// The values are stored before the listener is called, so isFacebookSessionSaved is
		// already true inside onAuthComplete.
		store(FB_SESSION, accessToken);
		store(FB_NAME, graphUser.getName());
		listener.onAuthComplete(graphUser.getName(), accessToken, null);
	}

	/**
	 * Posts the guide on the user's wall, with the same content as the guide detail screen. Logs
	 * in with publishing rights first when needed.
	 */
	public static void postGuideOnFacebook(Activity activity, Snapshot snapshot, final SocialListener listener) {
		// A snapshot without an organisation gets an empty name. The title is upper-cased in the
		// device locale, so getTitle must not return null here.
		final String name = snapshot.getOrganization() != null ? snapshot.getOrganization().getName() : "";
		final String caption = snapshot.getTitle().toUpperCase(Locale.getDefault());
		final String description = snapshot.getSummary();
		final String link = activity.getString(R.string.facebook_link);
		final String imgUrl = "https://downloads.example/Server/Download.php?ID=" + snapshot.getCover();

		final OnPostListener postListener = new OnPostListener() {

			@Override
			public void onPostSuccess() {
				listener.onSuccess();
			}

			@Override
			public void onPostError() {
				listener.onError();
			}
		};

		// Unlike authorizeFacebook, this flow asks for "publish_actions" and stores neither the
		// token nor the name.
		final FacebookManager manager = new FacebookManager(activity);
		facebookManager = manager;
		manager.addPermission("publish_actions");
		manager.loginForPublish(activity, new OnLoginListener() {

			@Override
			public void onLoginSuccess(GraphUser graphUser, String accessToken) {
				manager.post(name, caption, description, link, imgUrl, postListener);
			}

			@Override
			public void onAlreadyLogged(GraphUser graphUser, String accessToken) {
				manager.post(name, caption, description, link, imgUrl, postListener);
			}

			@Override
			public void onLoginError() {
				// A failed login is routed through the same listener as a failed post, so the
				// caller sees onError in both cases.
				postListener.onPostError();
			}
		});
	}

	// Twitter

	public static boolean isTwitterSessionSaved() {
		// Both the token and the secret must be non-empty. The screen name is not needed for a
		// session to count as saved.
		return getStored(TWITTER_TOKEN).length() > 0 && getStored(TWITTER_SECRET).length() > 0;
	}

	public static String getTwitterName() {
		return getStored(TWITTER_SCREEN_NAME);
	}

	/**
	 * Only the stored values are removed; no call is made to Twitter.
	 */
	public static void clearTwitterData() {
		JecoApp.getStore().removeObject(TWITTER_TOKEN, StoreType.Persistent);
		JecoApp.getStore().removeObject(TWITTER_SECRET, StoreType.Persistent);
		JecoApp.getStore().removeObject(TWITTER_SCREEN_NAME, StoreType.Persistent);
	}

	/**
	 * PIN authorisation: the Twitter page opens in a dialog, the user authorises the app and
	 * types the PIN it shows; the access token, its secret and the screen name are then stored.
	 */
	public static void authorizeTwitter(final Activity activity, final AuthListener listener) {
		// Fetching the request token is network I/O, so it runs on a new thread. The dialog is
		// then posted back, because it must be built on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final Twitter twitter = new TwitterFactory().getInstance();
					// "oob" as the callback selects OAuth's out-of-band mode, in which the service
					// shows a PIN to the user instead of redirecting.
					final RequestToken requestToken = twitter.getOAuthRequestToken("oob");
					runOnMain(new Runnable() {
						@Override
						public void run() {
							showPinDialog(activity, twitter, requestToken, listener);
						}
					});
				} catch (Exception e) {
					// Any failure, whether from the network or from the twitter4j configuration,
					// ends in onAuthFailure on the main thread.
					Log.e(TAG, "twitter request token: " + e.getMessage());
					runOnMain(new Runnable() {
						@Override
						public void run() {
							listener.onAuthFailure();
						}
					});
				}
			}
		}).start();
	}

	private static void showPinDialog(Activity activity, final Twitter twitter, final RequestToken requestToken, final AuthListener listener) {
		View twitterView = activity.getLayoutInflater().inflate(R.layout.twitter_dialog, null);
		WebView webView = (WebView) twitterView.findViewById(R.id.modalDialogWebView);
		// A plain WebViewClient makes the Twitter page and any links it follows load inside this
		// WebView instead of opening a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(requestToken.getAuthorizationURL());

		final EditText pinEditText = new EditText(activity);
		pinEditText.setHint(R.string.select_and_copy_the_pin);
		pinEditText.setSingleLine();

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(pinEditText);
		layout.addView(twitterView);

		new AlertDialog.Builder(activity)
				.setTitle(R.string.twitter_info)
				.setView(layout)
				.setPositiveButton(R.string.fatto, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Surrounding spaces are trimmed from the PIN. The exchange for an access
						// token then runs off the main thread.
						authorizeTwitterWithPin(twitter, requestToken, pinEditText.getText().toString().trim(), listener);
					}
				})
				.setNegativeButton(R.string.annulla, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onAuthFailure();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Closing the dialog with back or by touching outside also reports
						// failure, so every way out of the dialog reaches the listener exactly
						// once.
						listener.onAuthFailure();
					}
				})
				.show();
	}

	private static void authorizeTwitterWithPin(final Twitter twitter, final RequestToken requestToken, final String pin, final AuthListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Exchanges the request token and the PIN for an access token. getScreenName
					// then uses that token to learn the account name and may need the network as
					// well.
					final AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, pin);
					final String screenName = twitter.getScreenName();
					// The values are stored on this background thread before the callback is
					// posted, so isTwitterSessionSaved is already true when onAuthComplete runs.
					store(TWITTER_TOKEN, accessToken.getToken());
					store(TWITTER_SECRET, accessToken.getTokenSecret());
					store(TWITTER_SCREEN_NAME, screenName);
					runOnMain(new Runnable() {
						@Override
						public void run() {
							listener.onAuthComplete(screenName, accessToken.getToken(), accessToken.getTokenSecret());
						}
					});
				} catch (Exception e) {
					Log.e(TAG, "twitter access token: " + e.getMessage());
					runOnMain(new Runnable() {
						@Override
						public void run() {
							listener.onAuthFailure();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Tweets the message with the stored token, authorising first when none is stored.
	 */
	public static void postOnTwitter(Activity activity, final String message, final SocialListener listener) {
		// Only the presence of a stored token and secret is checked, not whether Twitter still
		// accepts them. A rejected tweet ends in onError.
		if (isTwitterSessionSaved()) {
			updateStatus(message, listener);
		} else {
			authorizeTwitter(activity, new AuthListener() {

				@Override
				public void onAuthFailure() {
					listener.onError();
				}

				@Override
				public void onAuthComplete(String name, String token, String secret) {
					// updateStatus reads back the token that authorizeTwitterWithPin has just
					// stored, so the name, token and secret passed here go unused.
					updateStatus(message, listener);
				}
			});
		}
	}

	private static void updateStatus(final String message, final SocialListener listener) {
		// The token is read on the calling thread before the worker starts, so the tweet uses the
		// credentials stored at call time.
		final AccessToken accessToken = new AccessToken(getStored(TWITTER_TOKEN), getStored(TWITTER_SECRET));
		new Thread(new Runnable() {
			@Override
			public void run() {
				Exception error = null;
				try {
					// Each tweet builds its own Twitter instance around the stored access token.
					new TwitterFactory().getInstance(accessToken).updateStatus(message);
				} catch (Exception e) {
					Log.e(TAG, "tweet: " + e.getMessage());
					error = e;
				}
				// The outcome is worked out on the worker thread: no exception means sent, a
				// TwitterException with code 187 means a duplicate, and anything else is an error.
				// Example: code 187 sets sent to false and duplicate to true, which leads to
				// onAlreadySentError.
				final boolean sent = error == null;
				final boolean duplicate = error instanceof TwitterException
						&& ((TwitterException) error).getErrorCode() == TWITTER_DUPLICATE_STATUS;
				runOnMain(new Runnable() {
					@Override
					public void run() {
						if (sent) {
							listener.onSuccess();
						} else if (duplicate) {
							listener.onAlreadySentError();
						} else {
							listener.onError();
						}
					}
				});
			}
		}).start();
	}

}
