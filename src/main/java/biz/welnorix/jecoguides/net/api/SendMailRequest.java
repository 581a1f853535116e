/*
 * Sends a user message by authenticated POST to "/InviaMail", with the text and optionally a guide
 * id as form parameters. It returns the server's "mailSent" flag from the "InviaMail" object.
 */
package biz.welnorix.jecoguides.net.api;

import it.app3.android.blowfish.Request;
import it.app3.android.blowfish.exception.ConsumeResponseError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMailRequest extends JecoAuthRequest<Boolean>{

	protected static final String URL = "/InviaMail";

	protected static final String TAG = SendMailRequest.class.getSimpleName();
	
	protected Map<String, String> mParameters = new HashMap<String, String>();

	@Override
	public Boolean parseResponse(JSONObject jsonObject) throws JSONException {
		boolean result = false;
    	// A missing "InviaMail" object or "mailSent" key throws JSONException instead of yielding
    	// false.
    	JSONObject item = jsonObject.getJSONObject("InviaMail");
    	//ritorna la chiave mailSent
    	result = item.getBoolean("mailSent");
		return result;
	}

	@Override
	public void onResponse(Boolean response, boolean fromCache)
			throws ConsumeResponseError {
		
	}
	
	public SendMailRequest(String message){
		setPath(URL);
		setMethod(Request.Method.Post);
		addUrlEncodedParameter("Testo", message);
	}
	
	/**
	 * Same as the one-argument form plus "IDPacchetto", sent as its decimal string, so 42 is sent
	 * as "42".
	 */
	public SendMailRequest(String message, int idGuide){
		setPath(URL);
		setMethod(Request.Method.Post);
		addUrlEncodedParameter("Testo", message);
		addUrlEncodedParameter("IDPacchetto", Integer.toString(idGuide));
	}

}
