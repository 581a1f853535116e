/*
 * Posts a new comment with a rating for a guide to "/Commento" using the authenticated
 * configuration, and returns the id the server assigned to it.
 */
package biz.welnorix.jecoguides.net.api;

import it.app3.android.blowfish.Request;
import it.app3.android.blowfish.exception.ConsumeResponseError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SetCommentRequest extends JecoAuthRequest<Integer>{

	protected static final String URL = "/Commento";

	protected static final String TAG = SetCommentRequest.class.getSimpleName();
	
	protected Map<String, String> mParameters = new HashMap<String, String>();

	@Override
	public Integer parseResponse(JSONObject jsonObject) throws JSONException {
		int result = 0;
    	// A missing "Commento" object or "IDCommento" key throws JSONException rather than
    	// returning 0.
    	JSONObject item = jsonObject.getJSONObject("Commento");
    	//ritorna il commento creato
    	result = item.getInt("IDCommento");
		return result;
	}

	@Override
	public void onResponse(Integer response, boolean fromCache)
			throws ConsumeResponseError {
		
	}
	
	/**
	 * All three values go as form fields, and the guide id and rating are sent as decimal strings,
	 * so rating 4 becomes "Voto=4".
	 */
	public SetCommentRequest(int idGuide, String message, int rating){
		setPath(URL);
		setMethod(Request.Method.Post);
		addUrlEncodedParameter("IDPacchetto", Integer.toString(idGuide));
		addUrlEncodedParameter("Testo", message);
		addUrlEncodedParameter("Voto", Integer.toString(rating));
	}
	
}
