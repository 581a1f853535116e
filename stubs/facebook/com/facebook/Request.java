// Stand-in for the Facebook SDK 3.x Request (com.facebook; a sign-in service's Graph API): no network.
// For an open session it answers the graph paths FacebookManager uses with a local user ("me"), the
// session's permissions, a token life, the new post's id for a feed post (with publish_actions), or no
// friends; anything else, or no open session, is an error.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Request {

	static final String USER_ID = "100000000000001";
	static final String USER_NAME = "Local User";
	/** Token life in seconds: 60 days. */
	static final int TOKEN_LIFE = 5184000;
	private static int sPostCount;

	private final Session mSession;
	private final String mGraphPath;
	private final HttpMethod mHttpMethod;
	private Callback mCallback;

	/**
	 * The parameters are dropped, as setParameters also drops them; the SDK's Request sends them
	 * with the call.
	 */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		mSession = session;
		mGraphPath = graphPath;
		mHttpMethod = httpMethod;
	}

	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		Request request = new Request(session, "me/friends", null, HttpMethod.GET);
		request.setCallback(new Callback() {
			@Override
			public void onCompleted(Response response) {
				// the local user has no friends
				callback.onCompleted(response.getError() == null ? new ArrayList<GraphUser>() : null, response);
			}
		});
		return request;
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	public void setParameters(Bundle parameters) {
	}

	public RequestAsyncTask executeAsync() {
		return new RequestAsyncTask(this).execute();
	}

	void complete() {
		Response response = answer();
		if (mCallback != null) {
			mCallback.onCompleted(response);
		}
	}

	/**
	 * Answers come from the fixed data below instead of the Graph API; for example, the second
	 * feed post in a run gets the id 100000000000001_2, because the count is static.
	 */
	private Response answer() {
		if (mSession == null || !mSession.isOpened()) {
			return new Response(null, new FacebookRequestError());
		}
		JSONObject answer = new JSONObject();
		try {
			if (mGraphPath.equals("me")) {
				answer.put("id", USER_ID);
				answer.put("name", USER_NAME);
			} else if (mGraphPath.equals("oauth/access_token_info")) {
				answer.put("access_token", mSession.getAccessToken());
				answer.put("expires_in", TOKEN_LIFE);
			} else if (mGraphPath.equals("/" + USER_ID + "/permissions")) {
				JSONObject granted = new JSONObject();
				for (String permission : mSession.getPermissions()) {
					granted.put(permission, 1);
				}
				answer.put("data", new JSONArray().put(granted));
			} else if (mGraphPath.equals("me/feed") && mHttpMethod == HttpMethod.POST) {
				if (!mSession.getPermissions().contains("publish_actions")) {
					return new Response(null, new FacebookRequestError());
				}
				answer.put("id", USER_ID + "_" + (++sPostCount));
			} else if (mGraphPath.equals("me/friends")) {
				answer.put("data", new JSONArray());
			} else {
				return new Response(null, new FacebookRequestError());
			}
		} catch (JSONException e) {
			return new Response(null, new FacebookRequestError());
		}
		return new Response(answer, null);
	}

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}
}
