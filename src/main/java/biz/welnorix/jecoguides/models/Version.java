/*
 * Describes one version of a guide: its id, owning guide, language, creation date, change log and
 * total size. Instances come either from the three-argument constructor or from fillFromJSON; no
 * setters exist, so these are the only ways to set fields.
 */
package biz.welnorix.jecoguides.models;

import it.app3.android.ut.adapter.AbstractModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Version extends AbstractModel {

	private static final long serialVersionUID = -1361842687221624982L;

	private int id;
	
	private int idGuide;
	
	private Date createdAt;
	private String language;
	
	// additional info
	private String changeLog;
	
	private int dimension;
	
	public Version(){
	}
	
	/**
	 * Leaves createdAt and changeLog null and dimension 0 until fillFromJSON runs.
	 */
	public Version(int id, int idGuide, String language){
		this.id = id;
		this.idGuide = idGuide;
		this.language = language;
	}
	
	public int getId() {
		return id;
	}

	public int getIdGuide() {
		return idGuide;
	}

	public Date getCreatedAt() {
		return this.createdAt;
	}

	public String getLanguage() {
		return language;
	}

	public String getChangeLog() {
		return changeLog;
	}

	public int getDimension() {
		return dimension;
	}

	@Override
	public String toString() {
		return "Version [id=" + id + ", idGuide=" + idGuide + ", createdAt="
				+ createdAt + ", language=" + language + ", changeLog="
				+ changeLog + "]";
	}

	/**
	 * IDVersione, IDPacchetto, Lingua and ChangeLog are required; DimTotale defaults to 0 when
	 * absent, and an unparsable or missing DataCreazione gives a null createdAt.
	 */
	public void fillFromJSON(JSONObject jsonObject) throws JSONException {
		
		this.id = jsonObject.getInt("IDVersione");
		this.idGuide = jsonObject.getInt("IDPacchetto");
		
		// date parsing
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
    	try {
    		this.createdAt = formatter.parse( jsonObject.getString("DataCreazione") );
    	}
    	catch (Exception e){
    		this.createdAt = null;
    	}
    	
    	this.language = jsonObject.getString("Lingua");
    	this.changeLog = jsonObject.getString("ChangeLog");
    	
    	// may not be here in some cases
    	this.dimension = jsonObject.optInt("DimTotale");
	}
	
}
