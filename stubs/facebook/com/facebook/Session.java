// Stand-in for the Facebook SDK 3.x Session (com.facebook; a sign-in service). No login screen: a
// session opens at once with a local token and the permissions asked for, and reports OPENED (or
// OPENED_TOKEN_UPDATED for new permissions) through the request's callback on the main looper.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {

	private static Session sActiveSession;
	private static int sTokenCount;

	private String mAccessToken;
	/** null until opened and after closing */
	private SessionState mState;
	private final List<String> mPermissions = new ArrayList<String>();

	/**
	 * Nothing is loaded from a token cache, so a new session always starts closed.
	 */
	public Session(Context currentContext) {
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	public static Session openActiveSessionWithAccessToken(Context context, AccessToken accessToken,
			StatusCallback callback) {
		Session session = new Session(context);
		setActiveSession(session);
		session.open(accessToken.token, accessToken.permissions, callback);
		return session;
	}

	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		// no login screen is ever started, so no result is the session's
		return false;
	}

	public void openForRead(OpenRequest openRequest) {
		open(null, openRequest.mPermissions, openRequest.mCallback);
	}

	public void openForPublish(OpenRequest openRequest) {
		open(null, openRequest.mPermissions, openRequest.mCallback);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
		// Granted at once with no prompt; a permission already held is appended again.
		mPermissions.addAll(newPermissionsRequest.mPermissions);
		report(SessionState.OPENED_TOKEN_UPDATED, newPermissionsRequest.mCallback);
	}

	/**
	 * No CLOSED state reaches any callback, unlike the SDK's session.
	 */
	public void closeAndClearTokenInformation() {
		mState = null;
		mAccessToken = null;
		mPermissions.clear();
	}

	public boolean isOpened() {
		return mState != null;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	/**
	 * Package-private here, public in the SDK.
	 */
	List<String> getPermissions() {
		return mPermissions;
	}

	/**
	 * A null token gets a new local one.
	 */
	private void open(String token, List<String> permissions, StatusCallback callback) {
		mAccessToken = (token != null) ? token : "local-token-" + (++sTokenCount);
		if (permissions != null) {
			mPermissions.addAll(permissions);
		}
		report(SessionState.OPENED, callback);
	}

	private void report(final SessionState state, final StatusCallback callback) {
		mState = state;
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.call(Session.this, state, null);
				}
			});
		}
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class Builder {

		private final Context mContext;

		public Builder(Context context) {
			mContext = context;
		}

		/**
		 * The id is ignored.
		 */
		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Session build() {
			return new Session(mContext);
		}
	}

	public static final class OpenRequest {

		private List<String> mPermissions;
		private StatusCallback mCallback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			mPermissions = permissions;
			return this;
		}

		public OpenRequest setDefaultAudience(SessionDefaultAudience defaultAudience) {
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback statusCallback) {
			mCallback = statusCallback;
			return this;
		}
	}

	public static final class NewPermissionsRequest {

		private final List<String> mPermissions;
		private StatusCallback mCallback;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			mPermissions = permissions;
		}

		public NewPermissionsRequest setCallback(StatusCallback statusCallback) {
			mCallback = statusCallback;
			return this;
		}
	}
}
