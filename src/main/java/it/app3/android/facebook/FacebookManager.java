/*
 * Wraps the Facebook SDK Session to log a user in, keep the access token in private preferences,
 * fetch the profile, friends and permissions, and publish to the feed by Graph request or share
 * dialog. The constructor reads the app id from manifest meta-data, makes sure an active Session
 * exists, and loads the stored token. Login either reopens the stored token or builds a new
 * session, both through a StatusCallback from createLoginCallback, which saves the token, asks its
 * lifetime and loads the "me" user into currentUser. Posting runs isLogged, then isReadyToPost,
 * then requestPermissions if needed, then feed. The host activity must forward onActivityResult so
 * session and dialog results arrive.
 */
package it.app3.android.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

public class FacebookManager {

	protected static final String TAG = FacebookManager.class.getSimpleName();

	/**
	 * Facebook app id from the manifest meta-data; passed to every new session and to the
	 * token-info request.
	 */
	protected final String applicationId;
	protected final Activity activity;
	/**
	 * Permissions sent by both createNewSession and requestPermissions; callers fill it with
	 * addPermission before logging in or posting, and duplicates are kept as added.
	 */
	protected final List<String> permissions = new ArrayList<String>();
	protected SharedPreferences preferences;
	/**
	 * In-memory copy of the token stored under "access_token"; null means no token is known.
	 */
	protected String accessToken;
	/**
	 * Epoch milliseconds until which isTokenValid accepts the stored token; 0 after clearing or
	 * when nothing is stored, which makes the token count as expired.
	 */
	protected long tokenExpirationDateMs;
	/**
	 * Listener for the share dialog, set by postWithShareDialog and read when the dialog result
	 * comes back, so only the most recent dialog's listener is told.
	 */
	protected OnPostListener dialogOnPostListener;
	/**
	 * Set only after a successful "me" request during login and cleared by logout; isLogged
	 * requires it.
	 */
	protected GraphUser currentUser;

	/**
	 * Constructor
	 * 
	 * @param activity
	 */
	public FacebookManager(final Activity activity) {
		ApplicationInfo ai = null;
		try {
			ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// A manifest without the app id meta-data ends construction with a RuntimeException.
		applicationId = ai.metaData.getString("com.facebook.sdk.ApplicationId");
		if (applicationId == null) {
			throw new RuntimeException("com.facebook.sdk.ApplicationId not found in AndroidManifest.xml");
		}

		// An existing active session is reused so its state carries over; otherwise a fresh one is
		// made active.
		Session session = Session.getActiveSession();
		if (session == null) {
			session = new Session(activity);
			Session.setActiveSession(session);
		}

		this.activity = activity;

		// Loading the saved token here lets a later login reuse it through
		// openActiveSessionWithAccessToken without showing the login UI.
		preferences = activity.getSharedPreferences("fb_pref", Context.MODE_PRIVATE);
		loadAccessToken();

	}

	/**
	 * Method for the activiy.onActivityResult
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The session gets the result first so pending login or permission flows can finish; the
		// share dialog handler then checks the same result.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
		}
		handleFacebookDialogActivityResult(requestCode, resultCode, data);
	}

	public void clearPermissions() {
		permissions.clear();
	}

	public void addPermission(String permission) {
		permissions.add(permission);
	}

	public void addPermission(List<String> permissions) {
		this.permissions.addAll(permissions);
	}

	/**
	 * Calls Session.closeAndClearTokenInformation() and Session.setActiveSession(null)
	 */
	public void logout() {
		// Only the SDK session is closed here; the token in this object and in preferences stays,
		// so a later login may reuse it while its expiry is still in the future.
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
			Session.setActiveSession(null);
		}
		currentUser = null;
	}

	/**
	 * Is the Facebook user logged.
	 * 
	 * @return true if login
	 */
	public boolean isLogged() {
		Session session = Session.getActiveSession();
		// All four must hold, so a new manager with a saved token is not logged in until a login
		// callback has filled currentUser.
		return accessToken != null && currentUser != null && session != null && session.isOpened();
	}

	/**
	 * Get the facebook user
	 * 
	 * @return GraphUser
	 */
	public GraphUser getUser() {
		return currentUser;
	}

	/**
	 * Method to get the user accessToken.
	 * 
	 * @return accessToken or null if error
	 */
	public String getAccessToken() {
		// When nothing is cached, the token is taken from the active session and saved, leaving
		// the stored expiry unchanged.
		if (accessToken != null) {
			return accessToken;
		} else {
			Session session = Session.getActiveSession();
			if (session != null) {
				accessToken = session.getAccessToken();
				saveAccessToken();
			}
			return accessToken;
		}
	}

	/**
	 * Login the facebook user for reading, requesting the added permissions
	 * 
	 * @param activity
	 * @param loginListener
	 */
	public void loginForRead(Activity activity, OnLoginListener loginListener) {
		login(activity, false, loginListener);
	}

	/**
	 * Login the facebook user for publishing, requesting the added permissions
	 * 
	 * @param activity
	 * @param loginListener
	 */
	public void loginForPublish(Activity activity, OnLoginListener loginListener) {
		login(activity, true, loginListener);
	}

	protected void login(Activity activity, boolean openForPublish, OnLoginListener loginListener) {
		// When already logged in, the listener is answered at once with the cached user and token
		// and no request is made.
		if (isLogged()) {
			loginListener.onAlreadyLogged(currentUser, accessToken);
		} else {
			// Shared with the callback so it knows whether a failure came from reusing the stored
			// token; in that case it retries with an interactive session instead of reporting an
			// error.
			AtomicBoolean loggedWithToken = new AtomicBoolean(false);
			if (isTokenValid()) {
				loggedWithToken.set(true);
				// Only the token string is given; the other token details are left null.
				AccessToken accessToken = AccessToken.createFromExistingAccessToken(this.accessToken, null, null, null,
						null);
				Session.openActiveSessionWithAccessToken(activity, accessToken,
						createLoginCallback(openForPublish, loggedWithToken, loginListener));
			} else {
				createNewSession(openForPublish, createLoginCallback(openForPublish, loggedWithToken, loginListener));
			}
		}
	}

	protected Session.StatusCallback createLoginCallback(final boolean openForPublish,
			final AtomicBoolean loggedWithToken, final OnLoginListener loginListener) {
		return new Session.StatusCallback() {

			// handled is set once an OPENED state or an exception has been processed; notified
			// limits the callback to one report or one retry.
			boolean handled = false;
			boolean notified = false;

			@Override
			public void call(Session session, SessionState state, Exception exception) {
				Log.d(TAG, "state: " + state.toString());
				// Any state change after handling, such as the session closing later, clears the
				// stored token; a report or retry follows only if none was made yet.
				if (handled) {
					clearAccessToken();
					if (!notified) {
						notified = true;
						if (!loggedWithToken.get()) {
							loginListener.onLoginError();
						} else {
							createNewSession(openForPublish,
									createLoginCallback(openForPublish, new AtomicBoolean(false), loginListener));
						}
					}
				} else if (SessionState.OPENED == state || SessionState.OPENED_TOKEN_UPDATED == state) {
					// On OPENED or OPENED_TOKEN_UPDATED the new token is saved and its lifetime
					// asked for asynchronously, so the saved expiry is updated later by
					// getTokenLife.
					accessToken = session.getAccessToken();
					if (accessToken != null) {
						saveAccessToken();
						getTokenLife(accessToken);
					}
					// Set before the asynchronous user request, so state changes arriving
					// meanwhile take the first branch.
					handled = true;
					getUserData(new OnUserDataListener() {

						@Override
						public void onUserDataSuccess(GraphUser graphUser, String accessToken) {
							// Marking success as notified means a later close only clears the
							// token and sends no error.
							notified = true;
							currentUser = graphUser;
							loginListener.onLoginSuccess(graphUser, accessToken);
						}

						@Override
						public void onUserDataError() {
							clearAccessToken();
							if (!notified) {
								notified = true;
								if (!loggedWithToken.get()) {
									loginListener.onLoginError();
								} else {
									createNewSession(openForPublish, createLoginCallback(openForPublish,
											new AtomicBoolean(false), loginListener));
								}
							}
						}
					});

				} else if (exception != null) {
					exception.printStackTrace();
					// A stored token that fails here leads to a new session whose flag is false,
					// so a second failure ends in onLoginError instead of another retry.
					clearAccessToken();
					if (!notified) {
						handled = true;
						notified = true;
						if (!loggedWithToken.get()) {
							loginListener.onLoginError();
						} else {
							createNewSession(openForPublish,
									createLoginCallback(openForPublish, new AtomicBoolean(false), loginListener));
						}
					}
				}
			}
		};
	}

	protected void createNewSession(boolean openForPublish, Session.StatusCallback callback) {
		// The new session replaces the active one, so every later Session.getActiveSession() call
		// in this class uses it.
		Session session = new Session.Builder(activity).setApplicationId(applicationId).build();
		Session.setActiveSession(session);
		Session.OpenRequest openRequest = new Session.OpenRequest(activity);
		openRequest.setPermissions(permissions);
		openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
		// Uses the native app's single sign-on when available and falls back to the web dialog
		// otherwise.
		openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
		openRequest.setCallback(callback);
		// The permissions in the list must suit the chosen mode: publish permissions for
		// openForPublish, read permissions for openForRead.
		if (openForPublish) {
			session.openForPublish(openRequest);
		} else {
			session.openForRead(openRequest);
		}
	}

	protected boolean isTokenValid() {
		// Example: a stored expiry of 0 gives false, so login builds a new session.
		return accessToken != null && tokenExpirationDateMs > System.currentTimeMillis();
	}

	protected void getTokenLife(String oldToken) {
		Bundle getParams = new Bundle();
		getParams.putString("client_id", applicationId);
		getParams.putString("access_token", oldToken);

		Request tokenInfoRequest = new Request(Session.getActiveSession(), "oauth/access_token_info", getParams, HttpMethod.GET);
		tokenInfoRequest.setCallback(new Request.Callback() {

			@Override
			public void onCompleted(final Response response) {
				if (response != null && response.getError() == null) {
					try {
						int expiresIn = ((Integer) response.getGraphObject().getProperty("expires_in")).intValue();
						// expires_in is in seconds; with 3600 at time T the expiry becomes T +
						// 3,600,000 − 10,000 = T + 3,590,000 ms, a ten-second margin. On error or
						// a missing field the earlier expiry stays.
						tokenExpirationDateMs = System.currentTimeMillis() + expiresIn * 1000L - 10000;
						saveAccessToken();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		tokenInfoRequest.executeAsync();
	}

	/**
	 * Gets user data.
	 * 
	 */
	public void getUserData(final OnUserDataListener listener) {
		final Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			// With no open session the error callback runs synchronously instead of sending a
			// request.
			Request meRequest = new Request(Session.getActiveSession(), "me", null, HttpMethod.GET);
			meRequest.setCallback(new Request.Callback() {

				@Override
				public void onCompleted(final Response response) {
					if (response != null && response.getError() == null) {
						final GraphUser graphUser = response.getGraphObjectAs(GraphUser.class);
						if (graphUser != null) {
							listener.onUserDataSuccess(graphUser, session.getAccessToken());
						} else {
							listener.onUserDataError();
						}
					} else {
						listener.onUserDataError();
					}
				}
			});
			meRequest.executeAsync();
		} else {
			listener.onUserDataError();
		}
	}

	/**
	 * Checks if the user is ready to post, ie the user is logged and the user is allowed to publish.
	 * 
	 * @param listener
	 * 
	 */
	public void isReadyToPost(final OnReadyToPostListener listener) {
		if (isLogged()) {
			getUserPermissions(new OnUserPermissionsListener() {

				@Override
				public void onUserPermissionSuccess(String jsonPermissionSet) {
					// A plain text search of the permission JSON, so any occurrence of
					// "publish_actions" in it counts as permission to post.
					if (jsonPermissionSet.contains("publish_actions")) {
						listener.onReadyToPost();
					} else {
						listener.onNotReadyToPost();
					}
				}

				@Override
				public void onUserPermissionError() {
					listener.onNotReadyToPost();
				}
			});
		} else {
			listener.onNotReadyToPost();
		}
	}

	/**
	 * Publishes to a user Timeline. You need to add the necessary permissions.
	 * 
	 * @param name
	 * @param caption
	 * @param description
	 * @param link
	 * @param picture
	 * @param listener
	 */
	public void post(final String name, final String caption, final String description, final String link,
			final String picture, final OnPostListener listener) {
		if (isLogged()) {
			// Posting goes straight to feed when permission exists, otherwise asks for publish
			// permissions first and posts once they are granted.
			isReadyToPost(new OnReadyToPostListener() {

				@Override
				public void onReadyToPost() {
					feed(name, caption, description, link, picture, listener);
				}

				@Override
				public void onNotReadyToPost() {
					requestPermissions(new OnRequestPermissionsListener() {

						@Override
						public void onRequestPermissionSuccess() {
							feed(name, caption, description, link, picture, listener);
						}

						@Override
						public void onRequestPermissionError() {
							listener.onPostError();
						}
					});
				}
			});
		} else {
			listener.onPostError();
		}
	}

	/**
	 * Publishes by using ShareDialogBuilder
	 * 
	 * @param activity
	 * @param link
	 * @param title
	 * @param description
	 * @param caption
	 * @param picture
	 * @param listener
	 * @return true if the ShareDialogBuilder can present the dialog
	 */
	public boolean postWithShareDialog(Activity activity, String link, String title, String caption, String description,
			String picture, OnPostListener listener) {
		FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(activity);
		// When the dialog cannot be shown the stored listener is cleared and false is returned, so
		// the caller can post another way.
		if (!builder.canPresent()) {
			dialogOnPostListener = null;
			return false;
		}

		// Kept because the dialog's result arrives later through onActivityResult.
		dialogOnPostListener = listener;

		builder.setLink(link);
		builder.setName(title);
		builder.setCaption(caption);
		builder.setDescription(description);
		builder.setPicture(picture);

		FacebookDialog dialog = builder.build();
		dialog.present();

		return true;
	}

	protected boolean handleFacebookDialogActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results with request code 64207 and non-null data go to the SDK dialog handler; the
		// method returns true in every case.
		if ((requestCode == 64207) && data != null) {
			FacebookDialog.PendingCall pendingCall = new FacebookDialog.PendingCall(requestCode);
			FacebookDialog.handleActivityResult(activity, pendingCall, requestCode, data, new FacebookDialog.Callback() {

				@Override
				public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
					if (dialogOnPostListener != null) {
						dialogOnPostListener.onPostError();
					}
				}

				@Override
				public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
					if (dialogOnPostListener != null) {
						dialogOnPostListener.onPostSuccess();
					}
				}
			});
		}
		return true;
	}

	/**
	 * Calls /{user-id}/permissions to check if the user has granted a permission
	 * 
	 * @param listener
	 */
	protected void getUserPermissions(final OnUserPermissionsListener listener) {
		if (isLogged()) {
			// The path uses the current user's id, which isLogged guarantees is set.
			String path = "/" + currentUser.getId() + "/permissions";
			Request request = new Request(Session.getActiveSession(), path, null, HttpMethod.GET);
			Request.Callback callback = new Request.Callback() {

				@Override
				public void onCompleted(final Response response) {
					FacebookRequestError error = response.getError();
					if (error != null || response == null || response.getGraphObject() == null) {
						listener.onUserPermissionError();
					} else {
						// Only the first entry of the "data" array is passed on, as JSON text; a
						// missing or empty array ends in the error callback.
						JSONArray array = (JSONArray) response.getGraphObject().getProperty("data");
						try {
							listener.onUserPermissionSuccess(array.getJSONObject(0).toString());
						} catch (Exception e) {
							e.printStackTrace();
							listener.onUserPermissionError();
						}
					}
				}
			};
			request.setCallback(callback);
			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute();
		} else {
			listener.onUserPermissionError();
		}
	}

	/**
	 * Calls Session.requestNewPublishPermissions with the added permissions
	 * 
	 * @param listener
	 */
	protected void requestPermissions(final OnRequestPermissionsListener listener) {
		Session session = Session.getActiveSession();
		// Asks for publish permissions from the same list used at login; any callback without an
		// exception counts as success.
		Session.NewPermissionsRequest permissionsRequest = new Session.NewPermissionsRequest(activity, permissions);
		permissionsRequest.setCallback(new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (exception != null) {
					listener.onRequestPermissionError();
				} else {
					listener.onRequestPermissionSuccess();
				}
			}
		});
		session.requestNewPublishPermissions(permissionsRequest);
	}

	protected void feed(String name, String caption, String description, String link, String picture,
			final OnPostListener listener) {
		Bundle postParams = new Bundle();
		// Only non-null fields are sent, so omitted ones are left out of the POST to "me/feed".
		if (name != null) {
			postParams.putString("name", name);
		}
		if (caption != null) {
			postParams.putString("caption", caption);
		}
		if (description != null) {
			postParams.putString("description", description);
		}
		if (link != null) {
			postParams.putString("link", link);
		}
		if (picture != null) {
			postParams.putString("picture", picture);
		}
		Request request = new Request(Session.getActiveSession(), "me/feed", postParams, HttpMethod.POST);
		Request.Callback callback = new Request.Callback() {

			@Override
			public void onCompleted(final Response response) {
				FacebookRequestError error = response.getError();
				if (error != null) {
					listener.onPostError();
				} else {
					listener.onPostSuccess();
				}
			}
		};
		request.setCallback(callback);
		RequestAsyncTask task = new RequestAsyncTask(request);
		task.execute();
	}

	/**
	 * Request to call the logged user's friends list
	 * 
	 * @param listener
	 */
	public void getFriends(final OnUserFriendsListener listener) {
		if (isLogged()) {
			Request friendRequest = Request.newMyFriendsRequest(Session.getActiveSession(),
					new Request.GraphUserListCallback() {

						@Override
						public void onCompleted(List<GraphUser> users, Response response) {
							if (response.getError() == null) {
								listener.onUserFriendsSuccess(users);
							} else {
								listener.onUserFriendsError();
							}
						}
					});

			Bundle params = new Bundle();
			// Limits each returned friend to its id, name and picture.
			params.putString("fields", "id, name, picture");
			friendRequest.setParameters(params);
			friendRequest.executeAsync();
		} else {
			listener.onUserFriendsError();
		}
	}

	/**
	 * Helper method to get the key hash needed by facebook.
	 * 
	 * @param context
	 * @return the keyhash of the first signature, or null
	 */
	public String getKeyHash(final Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			// The loop returns after hashing the first signature with SHA and Base64-encoding it;
			// null comes back when there are no signatures or a lookup fails.
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				return Base64.encodeToString(md.digest(), Base64.DEFAULT);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads from SharePreferences the accessToken and the expirationToken
	 */
	public void loadAccessToken() {
		// Missing keys give null and 0, which makes isTokenValid false.
		accessToken = preferences.getString("access_token", null);
		tokenExpirationDateMs = preferences.getLong("token_expiration", 0);
	}

	/**
	 * Removes the accessToken from SharePreferences
	 */
	public void clearAccessToken() {
		// Clears both the in-memory and stored copies; commit writes synchronously.
		accessToken = null;
		tokenExpirationDateMs = 0;
		try {
			SharedPreferences.Editor editor = preferences.edit();
			editor.remove("access_token");
			editor.remove("token_expiration");
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the accessToken into SharePreferences
	 */
	public void saveAccessToken() {
		// A null token is never written, so this cannot erase the stored values; clearAccessToken
		// does that.
		if (accessToken != null) {
			try {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("access_token", accessToken);
				editor.putLong("token_expiration", tokenExpirationDateMs);
				editor.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Login outcome; onAlreadyLogged is used when isLogged already holds, without any request.
	 */
	public interface OnLoginListener {

		void onLoginSuccess(GraphUser graphUser, String accessToken);

		void onAlreadyLogged(GraphUser graphUser, String accessToken);

		void onLoginError();
	}

	public interface OnUserDataListener {

		void onUserDataSuccess(GraphUser graphUser, String accessToken);

		void onUserDataError();
	}

	public interface OnReadyToPostListener {

		void onReadyToPost();

		void onNotReadyToPost();
	}

	public interface OnUserFriendsListener {

		void onUserFriendsSuccess(List<GraphUser> friends);

		void onUserFriendsError();
	}

	public interface OnPostListener {

		void onPostSuccess();

		void onPostError();
	}

	public interface OnUserPermissionsListener {

		void onUserPermissionSuccess(String jsonObject);

		void onUserPermissionError();
	}

	public interface OnRequestPermissionsListener {

		void onRequestPermissionSuccess();

		void onRequestPermissionError();
	}

	public interface OnTokenLifeListener {

		void onTokenValid();

		void onTokenExpired();
	}
}
