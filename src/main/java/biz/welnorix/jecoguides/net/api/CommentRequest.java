/*
 * Fetches guide comments with a GET on "/Commento" using the default configuration and turns the
 * "Commento" array into Comment objects. One constructor filters by guide id through a request
 * parameter, and the other takes a ready-made query string.
 */
package biz.welnorix.jecoguides.net.api;

import biz.welnorix.jecoguides.models.Comment;

import it.app3.android.blowfish.Request;
import it.app3.android.blowfish.exception.ConsumeResponseError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentRequest extends JecoRequest<List<Comment>>{

	protected static final String URL = "/Commento";

	protected static final String TAG = CommentRequest.class.getSimpleName();
	
	public CommentRequest(int idGuide) {
		setPath(URL);
		setMethod(Request.Method.Get);
		addParameter("IDPacchetto", Integer.toString(idGuide));
	}
	
	public CommentRequest(String search) {
		// The search text is appended after "?" unchanged, so the caller must pass it already
		// URL-encoded.
		setPath(URL + "?" + search);
		setMethod(Request.Method.Get);
	}

	@Override
	public List<Comment> parseResponse(JSONObject jsonObject)
			throws JSONException {
        List<Comment> result = new ArrayList<Comment>();
		// A missing "Commento" key throws JSONException, and an empty array yields an empty list.
		JSONArray items = jsonObject.getJSONArray("Commento");
			        	
		for (int i = 0; i < items.length(); i++) {
			
			Comment item = new Comment();
			item.fillFromJSON(items.getJSONObject(i));
			result.add(item);
			
		}
		return result;
	}

	@Override
	public void onResponse(List<Comment> response, boolean fromCache)
			throws ConsumeResponseError {
		
	}

}
