/*
 * Holds one review parsed from a server JSON object, keeps the rating as an int but returns it as
 * a float, and formats the creation date for display.
 */
package biz.welnorix.jecoguides.models;

import it.app3.android.ut.adapter.AbstractModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A guide review ("Commento"): text, a 0 to 5 rating, the author and the date.
 */
public class Comment extends AbstractModel {

	private static final long serialVersionUID = -5018377625741189364L;

	private int id;
	private String text;
	private int rating;
	private String authorName;
	private Date creationDate;

	public Comment() {
	}

	public int getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public float getRating() {
		return rating;
	}

	public String getAuthorName() {
		return authorName;
	}

	/**
	 * Day, abbreviated month and year in the device locale, as the guide screens show dates; ""
	 * without a date.
	 */
	public String getFormattedDate() {
		if (creationDate == null) {
			return "";
		}
		return new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(creationDate);
	}

	/**
	 * An unparsable DataCreazione leaves the date null instead of failing the fill.
	 */
	public void fillFromJSON(JSONObject jsonObject) throws JSONException {
		// getInt and getString throw JSONException on a missing key, so these four fields are
		// required.
		this.id = jsonObject.getInt("IDCommento");
		this.text = jsonObject.getString("Testo");
		this.rating = jsonObject.getInt("Voto");
		this.authorName = jsonObject.getString("Autore");

		// Reads a text of the form yyyy-MM-dd HH:mm:ss in the device's default time zone and
		// locale.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		try {
			this.creationDate = formatter.parse(jsonObject.getString("DataCreazione"));
		} catch (Exception e) {
			this.creationDate = null;
		}
	}

}
