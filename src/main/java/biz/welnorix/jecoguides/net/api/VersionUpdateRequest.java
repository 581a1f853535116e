/*
 * Fetches, with a GET, the versions published for one guide and turns each element of the reply's
 * "Versione" array into a Version object, keeping the order the server sends them in.
 */
package biz.welnorix.jecoguides.net.api;

import biz.welnorix.jecoguides.models.Version;

import it.app3.android.blowfish.Request;
import it.app3.android.blowfish.exception.ConsumeResponseError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The latest published version of a guide for each language, from "/VersioneUpdate/{guide}".
 * Sent without authentication, since a stand-alone build never logs in.
 */
public class VersionUpdateRequest extends JecoRequest<List<Version>>{

	protected static final String URL = "/VersioneUpdate/";

	protected static final String TAG = VersionUpdateRequest.class.getSimpleName();

	public VersionUpdateRequest(int guideId) {
		// Example: guide 12 gives the path "/VersioneUpdate/12", and a negative id keeps its sign,
		// as in "/VersioneUpdate/-3".
		setPath(URL + Integer.toString(guideId));
		setMethod(Request.Method.Get);
	}

	@Override
	public List<Version> parseResponse(JSONObject jsonObject)
			throws JSONException {
		List<Version> result = new ArrayList<Version>();
		// A missing "Versione" array throws JSONException; an empty array gives an empty list.
		JSONArray items = jsonObject.getJSONArray("Versione");

		for (int i = 0; i < items.length(); i++) {

			Version item = new Version();
			// Each element must be a JSON object, since getJSONObject throws JSONException
			// otherwise, so one malformed entry fails the whole parse rather than being skipped.
			item.fillFromJSON(items.getJSONObject(i));
			result.add(item);

		}
		return result;
	}

	@Override
	public void onResponse(List<Version> response, boolean fromCache)
			throws ConsumeResponseError {

	}

}
