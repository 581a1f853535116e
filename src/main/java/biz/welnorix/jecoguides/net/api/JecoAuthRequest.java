/*
 * Base for requests that use the app's authenticated network configuration. parseJSONObject runs
 * on each response: it records a pagination link when one is present, then delegates to the
 * subclass's parseResponse.
 */
package biz.welnorix.jecoguides.net.api;

import biz.welnorix.jecoguides.JecoApp;

import it.app3.android.blowfish.JSONObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JecoAuthRequest<T> extends JSONObjectRequest<T>{
	
	protected static final String TAG = JecoAuthRequest.class.getSimpleName();
	
	/**
	 * Stays null until a response containing "Links" is parsed.
	 */
	private JecoPagination pagination;

	public abstract T parseResponse(JSONObject jsonObject) throws JSONException;

	@Override
	public T parseJSONObject(JSONObject jsonObject, boolean fromCache) throws JSONException {
        //se ha paginazione imposta lo skip cosi da poter recuperare la pagina successiva.
        if (jsonObject.has("Links")) {
            this.pagination = new JecoPagination();
            // The "Next" value is a query string, and SnapshotRequest's paging constructor appends
            // it after "?" to fetch the next page. A "Links" object without "Next" throws
            // JSONException before parseResponse runs.
            String qs = jsonObject.getJSONObject("Links").getString("Next");
            pagination.setPaginationQueryString(qs);
        }
        return parseResponse(jsonObject);
	}
	
	public JecoAuthRequest(){
		// This runs before any subclass constructor body, so subclasses can read and adjust this
		// configuration.
		setConfiguration(JecoApp.getAuthConfig());
	}
	
	public boolean hasPagination() {
        return pagination!= null && pagination.hasPagination();
    }

    public JecoPagination getPagination() {
        return pagination;
    }

}
