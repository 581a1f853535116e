/*
 * Registers a new user with a POST to "/Utente" carrying login and password as form fields. It
 * uses the default rather than the authenticated configuration and returns the new "IDUtente".
 */
package biz.welnorix.jecoguides.net.api;

import it.app3.android.blowfish.Request;
import it.app3.android.blowfish.exception.ConsumeResponseError;

import org.json.JSONException;
import org.json.JSONObject;

public class SetUserRequest extends JecoRequest<Integer>{

	protected static final String URL = "/Utente";

	protected static final String TAG = SetUserRequest.class.getSimpleName();

	public SetUserRequest(String login, String password) {
		setPath(URL);
		setMethod(Request.Method.Post);
		addUrlEncodedParameter("Login", login);
		addUrlEncodedParameter("Password", password);
	}
	
	@Override
	public Integer parseResponse(JSONObject jsonObject) throws JSONException {
		int result = 0;
    	// A missing "Utente" object or "IDUtente" key throws JSONException.
    	JSONObject item = jsonObject.getJSONObject("Utente");
    	//ritorna l'utente creato
    	result = item.getInt("IDUtente");
		return result;
	}

	@Override
	public void onResponse(Integer response, boolean fromCache)
			throws ConsumeResponseError {
		
	}

}
