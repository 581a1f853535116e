/*
 * Holds one purchase transaction parsed from JSON. fillFromJSON requires IDTransazione, ClientID
 * and Validata and throws JSONException if any is missing. The purchase date is optional in
 * effect: a missing or badly formatted DataAcquisto leaves purchaseDate null.
 */
package biz.welnorix.jecoguides.models;

import it.app3.android.ut.adapter.AbstractModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Transaction extends AbstractModel {
	
	private static final long serialVersionUID = -6525397712947558018L;
	
	private int id;
	private String clientId;
	private boolean validated;
	private Date purchaseDate;
	
	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public boolean isValidated() {
		return validated;
	}

	public void setValidated(boolean validated) {
		this.validated = validated;
	}

	public Date getPurchaseDate() {
		return purchaseDate;
	}

	public void setPurchaseDate(Date purchaseDate) {
		this.purchaseDate = purchaseDate;
	}
	
	public void fillFromJSON(JSONObject jsonObject) throws JSONException {
    	
		this.id = jsonObject.getInt("IDTransazione");
		this.clientId = jsonObject.getString("ClientID");
		this.validated = jsonObject.getBoolean("Validata");
		
		// date parsing
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
    	// Catching Exception also absorbs the JSONException from a missing DataAcquisto, so only
    	// the three earlier keys can make the fill fail.
    	try {
    		this.purchaseDate = formatter.parse( jsonObject.getString("DataAcquisto") );
    	}
    	catch (Exception e){
    		this.purchaseDate = null;
    	}
	}
	
}
