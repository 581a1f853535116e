/*
 * Asks the server to send a password reminder for a login through an authenticated GET on
 * "/GetPassword", and reports whether the mail was sent.
 */
package biz.welnorix.jecoguides.net.api;

import it.app3.android.blowfish.Request;
import it.app3.android.blowfish.exception.ConsumeResponseError;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordRequest extends JecoAuthRequest<Boolean>{

	protected static final String URL = "/GetPassword";

	protected static final String TAG = PasswordRequest.class.getSimpleName();
	
	public PasswordRequest(String login) {
		setPath(URL);
		setMethod(Request.Method.Get);
		addParameter("Login", login);
	}

	@Override
	public Boolean parseResponse(JSONObject jsonObject) throws JSONException {
		Boolean result = false;
    	//ritorna la chiave mailSent
    	try{
    		result = jsonObject.getJSONObject("GetPassword").getBoolean("mailSent");
    	}catch(Exception er){
    		// Any failure, from a missing "GetPassword" object to a non-boolean "mailSent", is
    		// rethrown as a JSONException with an empty message, so callers see a single
    		// parse-error path.
    		throw new JSONException("");
    	}
		return result;
	}

	@Override
	public void onResponse(Boolean response, boolean fromCache)
			throws ConsumeResponseError {
		
	}

}
