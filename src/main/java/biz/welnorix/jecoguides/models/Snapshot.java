/*
 * Holds one guide version as a server sends it, filled through fillFromJSON and then read through
 * the getters. Keys read with getX are required and throw JSONException when missing or of the
 * wrong type; keys read with optX fall back to zero or false. fillFromJSON also builds the nested
 * Price, Organization and Extra objects from sub-objects of the same JSON. getDistanceCalculated,
 * isPurchased and getDimensionFormatted derive their results from fields that fillFromJSON sets,
 * so before a fill they work on Java defaults: distance 0, idTransaction 0, dimension 0.
 */
package biz.welnorix.jecoguides.models;

import android.location.Location;

import biz.welnorix.jecoguides.helpers.UnitsHelper;

import it.app3.android.ut.adapter.AbstractModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Snapshot extends AbstractModel {

	private static final long serialVersionUID = -4731242770439875249L;

	protected static final String TAG = Snapshot.class.getSimpleName();
	
	/**
	 * Filled from IDVersione, IDPacchetto and IDPuntoCentrale; all three are required keys.
	 */
	private int id, idGuide, idCentralPoint;
	
	private Date creationDate;
	private String title, summary, content;
	private double latitude, longitude;
	
	private int cover, numberOfPoints;
	
	/**
	 * Read with getInt from DimTotale, so the value never exceeds the int range even though the
	 * field is a long.
	 */
	private long dimension;
	
	private String changeLog;
	
	private double averageRating;
	private int numberOfComments;
	/**
	 * Zero doubles as "not sent by the server", which makes getDistanceCalculated compute the
	 * distance itself.
	 */
	private int distance; // in km
	
	// transaction
	private int idTransaction;
	
	private int numberOfDownloads;
	private String webUrl;
	
	private boolean preview;
	
	private String language;
	private Price price;
	private Organization organization;
	private ArrayList<Extra> extras;
	
	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getIdGuide() {
		return idGuide;
	}

	public void setIdGuide(int idGuide) {
		this.idGuide = idGuide;
	}

	public int getIdCentralPoint() {
		return idCentralPoint;
	}

	public void setIdCentralPoint(int idCentralPoint) {
		this.idCentralPoint = idCentralPoint;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public double getLatitude() {
		return latitude;
	}
	
	/**
	 * Scales degrees to an int of millionths, e.g. 45.5 becomes 45500000; the cast truncates
	 * toward zero, so floating error can lower the last digit by one.
	 */
	public int getLatitudeE6() {
		return (int)(this.latitude * 1E6);
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}
	
	public int getLongitudeE6() {
		return (int)(this.longitude * 1E6);
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getCover() {
		return cover;
	}

	public void setCover(int cover) {
		this.cover = cover;
	}

	public int getNumberOfPoints() {
		return numberOfPoints;
	}

	public void setNumberOfPoints(int numberOfPoints) {
		this.numberOfPoints = numberOfPoints;
	}

	public long getDimension() {
		return dimension;
	}
	
	public void setDimension(long dimension) {
		this.dimension = dimension;
	}

	public String getChangeLog() {
		return changeLog;
	}
	
	public void setChangeLog(String changeLog) {
		this.changeLog = changeLog;
	}
	
	public double getAverageRating() {
		return this.averageRating;
	}
	
	public void setAverageRating(double averageRating) {
		this.averageRating = averageRating;
	}
	
	public int getNumberOfComments() {
		return this.numberOfComments;
	}
	
	public void setNumberOfComments(int numberOfComments) {
		this.numberOfComments = numberOfComments;
	}
	
	public int getDistance() {
		return this.distance;
	}
	
	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getIdTransaction() {
		return idTransaction;
	}

	public int getNumberOfDownloads() {
		return numberOfDownloads;
	}

	public void setNumberOfDownloads(int numberOfDownloads) {
		this.numberOfDownloads = numberOfDownloads;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public void setWebUrl(String webUrl) {
		this.webUrl = webUrl;
	}

	public Price getPrice() {
		return price;
	}

	public void setPrice(Price price) {
		this.price = price;
	}

	public Organization getOrganization() {
		return organization;
	}

	public void setOrganization(Organization organization) {
		this.organization = organization;
	}

	public ArrayList<Extra> getExtras() {
		return extras;
	}

	public void setExtras(ArrayList<Extra> extras) {
		this.extras = extras;
	}

	public boolean isPreview() {
		return preview;
	}

	public void setPreview(boolean preview) {
		this.preview = preview;
	}

	public void setLanguage(String lang) {
		this.language = lang;
	}
	
	public String getLanguage() {
		return this.language;
	}
	
	/**
	 * A result of 0 means either "no location", "within 1 km" or a server distance of 0 that fell
	 * through to the computation; callers cannot tell these apart.
	 */
	public int getDistanceCalculated(Location currentPoint) {
		
		// a distance given by the server takes precedence over the computed one
		int dist = 0;
		
		if (this.distance != 0)
		{
			dist = this.distance;
		}
		else
		{
			if (currentPoint == null)
			{
				dist = 0;
			}
			else
			{
				// A one-element array is enough: with length 1, distanceBetween fills only the
				// distance in meters and writes no bearings.
				float[] results = new float[] {0.0f};
				Location.distanceBetween(currentPoint.getLatitude(), currentPoint.getLongitude(), this.latitude, this.longitude, results);
				// Meters become whole kilometers by truncation, e.g. 1999.7 m gives 1 and 999 m
				// gives 0.
				dist = (int)( results[0] / 1000.0f);
			}
		}
		
		return dist;
	}
	
	/**
	 * A nonzero LastTransazione marks the guide as bought; a missing key defaults to 0, so it
	 * reads as not purchased.
	 */
	public boolean isPurchased() {
		return (this.idTransaction != 0);
	}
	
	public String getDimensionFormatted() {
		return UnitsHelper.formatDimensionSI(this.dimension);
	}

	@Override
	public String toString() {
		return "Snapshot [id=" + id + ", idGuide=" + idGuide
				+ ", idCentralPoint=" + idCentralPoint + ", creationDate="
				+ creationDate + ", title=" + title + ", summary=" + summary
				+ ", content=" + content + ", latitude=" + latitude
				+ ", longitude=" + longitude + ", cover=" + cover
				+ ", numberOfPoints=" + numberOfPoints + ", dimension="
				+ dimension + ", changeLog=" + changeLog + ", averageRating="
				+ averageRating + ", numberOfComments=" + numberOfComments
				+ ", distance=" + distance + ", idTransaction=" + idTransaction
				+ ", numberOfDownloads=" + numberOfDownloads + ", webUrl="
				+ webUrl + ", preview=" + preview + ", language=" + language
				+ ", price=" + price + ", organization=" + organization
				+ ", extras=" + extras + "]";
	}

	/**
	 * A missing required key aborts midway with JSONException, leaving fields assigned before it
	 * already overwritten and later ones unchanged.
	 */
	public void fillFromJSON(JSONObject jsonObject) throws JSONException {
    	
		this.id = jsonObject.getInt("IDVersione");
		this.idGuide = jsonObject.getInt("IDPacchetto");
		this.idCentralPoint = jsonObject.getInt("IDPuntoCentrale");
		this.title = jsonObject.getString("Titolo");
		this.summary = jsonObject.getString("Sommario");
		this.content = jsonObject.getString("Contenuto");
		this.latitude = jsonObject.getDouble("Latitudine");
		this.longitude = jsonObject.getDouble("Longitudine");
		this.cover = jsonObject.getInt("Cover");
		this.numberOfPoints = jsonObject.getInt("NumPunti");
		this.dimension = jsonObject.getInt("DimTotale");
		this.changeLog = jsonObject.getString("ChangeLog");
		this.numberOfComments = jsonObject.optInt("NumCommenti", 0);
		this.distance = jsonObject.optInt("Distanza", 0);
		this.numberOfDownloads = jsonObject.optInt("NumDownload", 0);
		this.idTransaction = jsonObject.optInt("LastTransazione", 0);
		this.averageRating = jsonObject.optDouble("VotoMedio", 0.0);
		this.preview = jsonObject.optBoolean("Preview", false);
		this.language = jsonObject.getString("Lingua");
		
		
		// date parsing
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
    	try {
    		// Any failure, including a missing DataCreazione, yields null instead of an exception;
    		// the pattern is parsed in the device's default locale.
    		this.creationDate = formatter.parse( jsonObject.getString("DataCreazione") );
    	}
    	catch (Exception e){
    		this.creationDate = null;
    	}
    	
    	// data parsing
    	price = new Price();
    	// Prezzo and Ente are required objects; getJSONObject throws if either is absent.
    	price.fillFromJSON(jsonObject.getJSONObject("Prezzo"));
    	
    	organization = new Organization();
    	organization.fillFromJSON(jsonObject.getJSONObject("Ente"));
    	
    	// The web URL comes from the nested Pacchetto object, which must exist along with its
    	// WebURL key.
    	this.webUrl = jsonObject.getJSONObject("Pacchetto").getString("WebURL");
    	
    	// A fresh list replaces any earlier extras, so after a successful fill the list is never
    	// null; it stays empty when Aggiunte is absent or not an array.
    	extras = new ArrayList<Extra>();
    	JSONArray jsonExtras = jsonObject.optJSONArray("Aggiunte");
    	if(jsonExtras != null) {
    		for(int i = 0; i < jsonExtras.length(); i++) {
    			Extra extra = new Extra();
    			extra.fillFromJSON(jsonExtras.getJSONObject(i));
    			extras.add(extra);
    		}
    	}
	}
	
}
