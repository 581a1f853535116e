/*
 * A JecoRequest with every hook stubbed: parseJSONObject returns null without looking for
 * pagination, parseResponse returns null, and onResponse does nothing, so the parsed result is
 * always null.
 */
package biz.welnorix.jecoguides.net.api;

import it.app3.android.blowfish.exception.ConsumeResponseError;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthImageRequest<T> extends JecoRequest<T>{
	
	@Override
	public T parseJSONObject(JSONObject jsonObject, boolean fromCache)
			throws JSONException {
		return null;
	}

	@Override
	public T parseResponse(JSONObject jsonObject) throws JSONException {
		return null;
	}

	@Override
	public void onResponse(T response, boolean fromCache)
			throws ConsumeResponseError {
	}

}
