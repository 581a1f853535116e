/*
 * Lists guide versions from one of four authenticated GET endpoints chosen by Mode. A first-page
 * request sends its filters (position, page size, address, title, language) as parameters and adds
 * an internal after-cache. A next-page request reuses the "Next" query string from an earlier
 * response's pagination and sends nothing else. In both cases the "Versione" array is mapped to
 * Snapshot objects.
 */
package biz.welnorix.jecoguides.net.api;

import android.content.Context;
import android.location.Location;

import biz.welnorix.jecoguides.models.Language;
import biz.welnorix.jecoguides.models.Snapshot;

import it.app3.android.blowfish.NetworkConfig;
import it.app3.android.blowfish.Request;
import it.app3.android.blowfish.cache.AfterCache;
import it.app3.android.blowfish.exception.ConsumeResponseError;
import it.app3.android.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnapshotRequest extends JecoAuthRequest<List<Snapshot>> {

	protected static final String TAG = SnapshotRequest.class.getSimpleName();

	/**
	 * Picks the endpoint from mode. It then either sets the plain path and adds each filter that
	 * is present, or, when a pagination query string is given, appends that string after "?" and
	 * ignores every other argument.
	 */
	protected void init(Mode mode, Location currentPoint, int pageSize, String address, String filter,
						  Language language, String pPaginationQueryString) {

		
		String url = "";
		// LIST, HIGH, TOP and USER map to "/VersioneList", "/VersioneListHigh", "/VersioneListTop"
		// and "/VersioneListUtente".
		switch (mode) {
		case LIST:
			url = "/VersioneList";
			break;
		case HIGH:
			url = "/VersioneListHigh";
			break;
		case TOP:
			url = "/VersioneListTop";
			break;
		case USER:
			url = "/VersioneListUtente";
			break;
		default:
			Log.e(TAG, "Chiamata errata su Snapshot Request");
		}

		setMethod(Request.Method.Get);

        if(pPaginationQueryString == null) {
    		setPath(url);


            // Latitude and longitude are sent together or not at all.
            if (currentPoint != null) {

                addParameter("Latitudine", Double.toString(currentPoint.getLatitude()));
                addParameter("Longitudine", Double.toString(currentPoint.getLongitude()));

            }

    		// pageSize is sent only when positive, so 0 sends none.
    		if (pageSize > 0) {

    			addParameter("A3API_PageSize", Integer.toString(pageSize));

    		}

    		if (address != null) {

    			addParameter("Indirizzo", address);

    		}

    		if (filter != null) {

    			addParameter("Titolo", filter);

    		}

    		if (language != null) {

    			addParameter("Language", language.getKey());

    		}

        }
        else{
        	// The query string is appended unchanged, so it must already be in encoded query form.
        	setPath(
    				url + "?" + pPaginationQueryString);
        }
	}
	
	public SnapshotRequest(Context context, Mode mode, Location currentPoint, int pageSize, String address,
                           String filter, Language language) {

        // Adjusts the authenticated configuration installed by the JecoAuthRequest constructor,
        // adding a cache before init builds the path.
        NetworkConfig config = getConfiguration();
        
        config.setCache(AfterCache.newInternal(context));
        
        setConfiguration(config);
		init(mode, currentPoint, pageSize, address, filter, language, null);

	}

    /**
     * Fetches the next page: pass the same mode and getPagination().getPaginationQueryString()
     * from the previous request. This path does not add the cache.
     */
    public SnapshotRequest(Mode mode, String paginationQueryString){
        init(mode, null, 0, null, null, null, paginationQueryString);
    }

	public enum Mode {
		LIST, HIGH, TOP, USER
	}
	
	@Override
	public List<Snapshot> parseResponse(JSONObject jsonObject)
			throws JSONException {
		List<Snapshot> result = new ArrayList<Snapshot>();
		// A missing key throws JSONException, and an empty array gives an empty list.
		JSONArray items = jsonObject.getJSONArray("Versione");
    	
    	for (int i = 0; i < items.length(); i++) {
    		
    		Snapshot item = new Snapshot();
    		item.fillFromJSON(items.getJSONObject(i));
    		result.add(item);
    		
    	}
    	return result;
	}

	@Override
	public void onResponse(List<Snapshot> response, boolean fromCache)
			throws ConsumeResponseError {}
}
