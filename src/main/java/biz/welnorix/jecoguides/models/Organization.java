/*
 * Holds a publisher name read from the "Nome" key of a JSON object; getString throws when that key
 * is missing.
 */
package biz.welnorix.jecoguides.models;

import it.app3.android.ut.adapter.AbstractModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The publisher of a guide ("Ente").
 */
public class Organization extends AbstractModel {

	private static final long serialVersionUID = -2936410854627130125L;

	private String name;

	public Organization() {
	}

	public String getName() {
		return name;
	}

	public void fillFromJSON(JSONObject jsonObject) throws JSONException {
		this.name = jsonObject.getString("Nome");
	}

}
