/*
 * Holds a price id and value parsed from JSON and tells whether the guide is free.
 */
package biz.welnorix.jecoguides.models;

import it.app3.android.ut.adapter.AbstractModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The price of a guide ("Prezzo"). A value of 0 means free.
 */
public class Price extends AbstractModel {

	private static final long serialVersionUID = 8174451938005217613L;

	private int id;
	private double value;

	public Price() {
	}

	public int getId() {
		return id;
	}

	public double getValue() {
		return value;
	}

	public boolean isFree() {
		// Exact comparison with 0: a value parsing to 0.0 is free, while 0.01 is not.
		return value == 0;
	}

	public void fillFromJSON(JSONObject jsonObject) throws JSONException {
		this.id = jsonObject.getInt("IDPrezzo");
		this.value = jsonObject.getDouble("Valore");
	}

}
