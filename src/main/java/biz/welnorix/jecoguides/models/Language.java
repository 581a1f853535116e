/*
 * Holds a language key and display name parsed from JSON, plus a local flag for the all-languages
 * entry.
 */
package biz.welnorix.jecoguides.models;

import it.app3.android.ut.adapter.AbstractModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A guide language, {"Key": "it", "Name": "Italiano"}. The key uses the same codes as the
 * versions' "Lingua" and the installed language folders.
 */
public class Language extends AbstractModel {

	private static final long serialVersionUID = 4205739251683104592L;

	private String key;
	private String name;

	// the "all languages" entry the store puts first; never from the server
	private boolean global;

	public Language() {
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Flag image path on the flags host, e.g. "/Flag/it_2x.png".
	 */
	public String getIcon2xPath() {
		return "/Flag/" + key + "_2x.png";
	}

	public boolean isGlobal() {
		return global;
	}

	/**
	 * Only a caller sets this; fillFromJSON never does, so parsed languages are always non-global.
	 */
	public void setGlobal(boolean global) {
		this.global = global;
	}

	public void fillFromJSON(JSONObject jsonObject) throws JSONException {
		this.key = jsonObject.getString("Key");
		this.name = jsonObject.getString("Name");
	}

}
