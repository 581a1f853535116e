/*
 * Builds an authenticated PUT for the user with the given id, adding each non-null social field as
 * a url-encoded parameter, and parses the returned user id from the "Utente" object. onResponse is
 * empty, so this class takes no action on the result itself.
 */
package biz.welnorix.jecoguides.net.api;

import it.app3.android.blowfish.Request;
import it.app3.android.blowfish.exception.ConsumeResponseError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Links the social accounts to the user with "PUT /Utente/{id}". Only the values given are sent,
 * so a Facebook update leaves the Twitter fields alone and the other way round. The Twitter token
 * and secret travel together as "token#secret", the form User reads back.
 */
public class UpdateUserRequest extends JecoAuthRequest<Integer>{

	protected static final String URL = "/Utente/";

	protected static final String TAG = UpdateUserRequest.class.getSimpleName();

	public UpdateUserRequest(int idUser, String fbLogin, String fbId, String twToken, String twSecret, String twLogin) {
		setPath(URL + Integer.toString(idUser));
		setMethod(Request.Method.Put);
		if (fbLogin != null) {
			addUrlEncodedParameter("FBLogin", fbLogin);
		}
		if (fbId != null) {
			addUrlEncodedParameter("FBID", fbId);
		}
		if (twLogin != null) {
			addUrlEncodedParameter("TWLogin", twLogin);
		}
		if (twToken != null) {
			// Only twToken decides whether the pair is sent, and twSecret is appended as it is:
			// token "a" and secret "b" send "a#b".
			addUrlEncodedParameter("TWToken", twToken + "#" + twSecret);
		}
	}

	@Override
	public Integer parseResponse(JSONObject jsonObject) throws JSONException {
		// getJSONObject and getInt throw JSONException when the object or the id is missing.
		JSONObject item = jsonObject.getJSONObject("Utente");
		return item.getInt("IDUtente");
	}

	@Override
	public void onResponse(Integer response, boolean fromCache)
			throws ConsumeResponseError {

	}

}
