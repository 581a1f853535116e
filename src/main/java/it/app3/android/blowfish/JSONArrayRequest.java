/*
 * Decodes a response body as UTF-8 text, parses it as a JSON array and passes the array to the
 * subclass's parseJSONArray, which builds the caller's type.
 */
package it.app3.android.blowfish;

import it.app3.android.blowfish.exception.ConsumeRawResponseError;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class JSONArrayRequest<T> extends Request<T> {

	@Override
	public T parseRawResponse(byte[] rawResponse, boolean fromCache) throws ConsumeRawResponseError {

		JSONArray jsonArray = null;

		// Decoding or syntax failures and a JSONException from the subclass both become
		// ConsumeRawResponseError; only the subclass case prints a stack trace.
		try {
			String s = new String(rawResponse, "UTF-8");
			jsonArray = new JSONArray(s);
		} catch (Exception e) {
			throw new ConsumeRawResponseError();
		}

		try {
			return parseJSONArray(jsonArray, fromCache);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new ConsumeRawResponseError();
		}

	}

	/**
	 * Trasforma il JSONArray in un tipo concreto Java
	 */
	public abstract T parseJSONArray(JSONArray jsonArray, boolean fromCache) throws JSONException;

}
