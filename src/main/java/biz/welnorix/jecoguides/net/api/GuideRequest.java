/*
 * Fetches one guide version with an authenticated GET on "/VersioneAll/<snapshot>", so snapshot 12
 * gives "/VersioneAll/12". The Guide is filled from the nested "Versione"."Pacchetto" object.
 */
package biz.welnorix.jecoguides.net.api;

import android.os.Handler;

import biz.welnorix.jecoguides.models.Guide;

import it.app3.android.blowfish.Request;
import it.app3.android.blowfish.exception.ConsumeResponseError;

import org.json.JSONException;
import org.json.JSONObject;

public class GuideRequest extends JecoAuthRequest<Guide>{

	protected static final String URL = "/VersioneAll";

	protected static final String TAG = GuideRequest.class.getSimpleName();
	
	protected int mIdSnapshot;
	/**
	 * The preview flag comes from the caller, not from the JSON, and parseResponse stamps it onto
	 * the Guide it builds.
	 */
	protected boolean mPreview;
	
	public GuideRequest(int snapshot, boolean preview, Handler handler) {
		
		mIdSnapshot = snapshot;
		mPreview = preview;
		setPath(URL + "/" + mIdSnapshot);
		setMethod(Request.Method.Get);
	}

	@Override
	public Guide parseResponse(JSONObject jsonObject) throws JSONException {
		Guide result = new Guide();
    	// Both nested objects are required, and a missing one throws JSONException.
    	JSONObject item = jsonObject.getJSONObject("Versione").getJSONObject("Pacchetto");
    	result.fillFromJSON(item);
    	result.setPreview(mPreview);
		return result;
	}

	@Override
	public void onResponse(Guide response, boolean fromCache)
			throws ConsumeResponseError {
		
	}

}
