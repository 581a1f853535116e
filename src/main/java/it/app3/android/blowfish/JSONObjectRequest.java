/*
 * Decodes a response body as UTF-8 text, parses it as a JSON object and passes it to the
 * subclass's parseJSONObject, which builds the caller's type.
 */
package it.app3.android.blowfish;

import it.app3.android.blowfish.exception.ConsumeRawResponseError;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONObjectRequest<T> extends Request<T> {

	@Override
	public T parseRawResponse(byte[] rawResponse, boolean fromCache) throws ConsumeRawResponseError {

		JSONObject json = null;

		// Decoding or syntax failures and a JSONException from the subclass both become
		// ConsumeRawResponseError; only the subclass case prints a stack trace.
		try {
			String s = new String(rawResponse, "UTF-8");
			json = new JSONObject(s);
		} catch (Exception e) {
			throw new ConsumeRawResponseError();
		}

		try {
			return parseJSONObject(json, fromCache);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new ConsumeRawResponseError();
		}

	}

	/**
	 * Trasforma il JSONObject in un tipo concreto Java
	 */
	public abstract T parseJSONObject(JSONObject json, boolean fromCache) throws JSONException;

}
