/*
 * Holds the metadata of one attached file, filled from a server JSON object in which all five keys
 * are required.
 */
package biz.welnorix.jecoguides.models;

import it.app3.android.ut.adapter.AbstractModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file attached to a point or a guide ("Aggiunte"). On the device it is "<id>.<ext>" in the
 * guide folder.
 */
public class Extra extends AbstractModel {

	private static final long serialVersionUID = 2748351160593846027L;

	private int id;
	private String name;
	// a MIME type such as "image/jpeg"
	private String type;
	/**
	 * The file extension that, together with the id, names the local file.
	 */
	private String ext;
	private boolean visible;

	public Extra() {
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getExt() {
		return ext;
	}

	public boolean isVisible() {
		return visible;
	}

	public void fillFromJSON(JSONObject jsonObject) throws JSONException {
		this.id = jsonObject.getInt("IDAggiunta");
		this.type = jsonObject.getString("Tipo");
		this.ext = jsonObject.getString("Estensione");
		this.name = jsonObject.getString("Nome");
		// org.json's getBoolean also accepts the strings "true" and "false".
		this.visible = jsonObject.getBoolean("Visibile");
	}

}
