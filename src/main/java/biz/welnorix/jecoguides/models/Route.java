/*
 * Holds one latitude and longitude pair read with getDouble, which throws when either key is
 * missing or not numeric.
 */
package biz.welnorix.jecoguides.models;

import it.app3.android.ut.adapter.AbstractModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One vertex of a route or area ("Tracciati"); the server's order is the drawing order.
 */
public class Route extends AbstractModel {

	private static final long serialVersionUID = -6310981478526301172L;

	private double latitude;
	private double longitude;

	public Route() {
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void fillFromJSON(JSONObject jsonObject) throws JSONException {
		this.latitude = jsonObject.getDouble("Latitudine");
		this.longitude = jsonObject.getDouble("Longitudine");
	}

}
