/*
 * Holds a user account parsed from JSON, including social-network login data and the organization
 * the user belongs to. fillFromJSON reads the name and social keys as required, throwing
 * JSONException if one is absent, and reads organization, username, transaction count and
 * birthdate with defaults. The Twitter token and secret arrive combined in one TWToken string and
 * are split into two fields during the fill.
 */
package biz.welnorix.jecoguides.models;

import it.app3.android.ut.adapter.AbstractModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends AbstractModel {
	
	private static final long serialVersionUID = -8297751227628281323L;
	
	private int id;
	private String firstName, lastName;
	
	// Social Networks
	private String FBID, FBLogin;
	private String TWLogin, TWToken, TWSecret;
	
	// organization
	private int idOrganization;
	private String username;
	private int numberOfTransactions;
	private Date birthdate;
	
	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	
	public int getIdOrganization() {
		return idOrganization;
	}

	public void setIdOrganization(int idOrganization) {
		this.idOrganization = idOrganization;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public int getNumberOfTransactions() {
		return numberOfTransactions;
	}

	public void setNumberOfTransactions(int numberOfTransactions) {
		this.numberOfTransactions = numberOfTransactions;
	}

	public Date getBirthdate() {
		return birthdate;
	}

	public void setBirthdate(Date birthdate) {
		this.birthdate = birthdate;
	}

	public String getFBLogin() {
		return FBLogin;
	}

	public void setFBLogin(String fBLogin) {
		FBLogin = fBLogin;
	}

	public String getTWLogin() {
		return TWLogin;
	}

	public void setTWLogin(String tWLogin) {
		TWLogin = tWLogin;
	}

	public String getTWToken() {
		return TWToken;
	}

	public void setTWToken(String tWToken) {
		TWToken = tWToken;
	}

	public String getTWSecret() {
		return TWSecret;
	}

	public void setTWSecret(String tWSecret) {
		TWSecret = tWSecret;
	}

	public String getFBID() {
		return FBID;
	}

	public void setFBID(String fBID) {
		FBID = fBID;
	}

	@Override
	public String toString() {
		return "User [id=" + id + ", firstName=" + firstName + ", lastName="
				+ lastName + ", FBID=" + FBID + ", FBLogin=" + FBLogin
				+ ", TWLogin=" + TWLogin + ", TWToken=" + TWToken
				+ ", TWSecret=" + TWSecret + ", idOrganization="
				+ idOrganization + ", username=" + username
				+ ", numberOfTransactions=" + numberOfTransactions
				+ ", birthdate=" + birthdate + "]";
	}
	
	/**
	 * Required keys are read first, so a missing one throws before any optional field or the
	 * birthdate is touched.
	 */
	public void fillFromJSON(JSONObject jsonObject) throws JSONException {
		
		this.id = jsonObject.getInt("IDUtente");
		this.firstName = jsonObject.getString("Nome");
		this.lastName = jsonObject.getString("Cognome");
		this.FBLogin = jsonObject.getString("FBLogin");
		this.FBID = jsonObject.getString("FBID");
		this.TWLogin = jsonObject.getString("TWLogin");
		
		// token and secret come as "token#secret"
		this.TWToken = this.TWSecret = "";
		// The key itself is required; an empty value, or one without '#', leaves both token and
		// secret as empty strings.
		String TWTokenSecret = jsonObject.getString("TWToken");
		if( !"".equals(TWTokenSecret) ){
			// Only the first '#' splits, e.g. "ab#cd#e" gives token "ab" and secret "cd#e"; a
			// leading '#' gives an empty token.
			int pos = TWTokenSecret.indexOf("#");
			if(pos != -1){
				try{
					this.TWToken = TWTokenSecret.substring(0, pos);
					this.TWSecret = TWTokenSecret.substring(pos+1, TWTokenSecret.length());
				}
				catch(Exception exc){}
			}
		}
		
		// With no default given, optInt returns 0 when IDEnte is missing or not a number.
		this.idOrganization = jsonObject.optInt("IDEnte");
		this.username = jsonObject.optString("Login","");
		this.numberOfTransactions = jsonObject.optInt("NumTransazioni", 0);
		
		// date parsing
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
    	try {
    		// optString returns an empty string for a missing DataNascita, which fails to parse
    		// and so leaves birthdate null; a value without a time part fails the same way.
    		this.birthdate = formatter.parse( jsonObject.optString("DataNascita") );
    	}
    	catch (Exception e){
    		this.birthdate = null;
    	}
	}
	
}
