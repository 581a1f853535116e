/*
 * Fetches the available languages with a GET on "/Language" using the default configuration. It
 * maps the "Language" array to Language objects, one per element, in array order.
 */
package biz.welnorix.jecoguides.net.api;

import biz.welnorix.jecoguides.models.Language;

import it.app3.android.blowfish.Request;
import it.app3.android.blowfish.exception.ConsumeResponseError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanguagesListRequest extends JecoRequest<List<Language>>{

	protected static final String URL = "/Language";

	protected static final String TAG = LanguagesListRequest.class.getSimpleName();

	public LanguagesListRequest() {
		setPath(URL);
		setMethod(Request.Method.Get);
	}
	
	@Override
	public List<Language> parseResponse(JSONObject jsonObject)
			throws JSONException {
        List<Language> result = new ArrayList<Language>();
		// Throws JSONException if the key is absent, and an empty array gives an empty list.
		JSONArray items = jsonObject.getJSONArray("Language");
    	
    	for (int i = 0; i < items.length(); i++) {
    		
    		Language item = new Language();
    		// Each element must be a JSON object, or getJSONObject throws.
    		item.fillFromJSON(items.getJSONObject(i));
    		result.add(item);
    		
    	}
    	return result;
	}

	@Override
	public void onResponse(List<Language> response, boolean fromCache)
			throws ConsumeResponseError {
		
	}

}
