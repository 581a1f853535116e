/*
 * A plain data holder for a geographic point: its own position, an observer ("eye") position,
 * derived values such as distance, angle and projected coordinates, and display state (color,
 * visibility). The class computes none of the derived values; other code sets them through the
 * setters. Equality and hashing use only the id. Two points with the same id therefore count as
 * one in hash collections, whatever their coordinates. The copy constructor copies every field, so
 * a copy equals its source.
 */
package it.app3.android.ar;

public class EagleEyePoint {

	/**
	 * The only field equals and hashCode use. Constructors that take no id leave it at 0, so all
	 * such points are equal to each other.
	 */
	protected int id;
	protected String name;
	protected String description;
	/**
	 * Stays 0.0 unless the six- or seven-argument constructor or setMaxDistanceMt sets it.
	 */
	protected double maxDistanceMt = 0.0;
	
	protected double latitude;
	protected double longitude;
	protected double altitudeMt;
	/**
	 * Observer position. Only the six-argument constructor or the setters set it; otherwise it
	 * stays at 0.0.
	 */
	protected double eyeLatitude;
	protected double eyeLongitude;
	protected double eyeAltitudeMt;

	/**
	 * Two separate fields that nothing in this class links; each is read and written only through
	 * its own accessor pair.
	 */
	protected double eyeDistance;
	protected double eyeDistanceMt;

	/**
	 * Projected coordinates are stored only here and stay 0.0 until a caller sets them.
	 */
	protected double eyePrjLatitude;
	protected double eyePrjLongitude;
	
	protected double eyePrjLatitudeMt;
	protected double eyePrjLongitudeMt;
	protected double eyePrjAltitudeMt;
	protected double eyeAngle;
	
	/**
	 * Defaults are color 0 and visible false, so a new point stays hidden until setVisible(true)
	 * is called.
	 */
	protected int color;
	protected boolean visible;

	public EagleEyePoint() {
		
	}
	
	/**
	 * Leaves id at 0 and name and description null, so equals treats every point built this way as
	 * the same point.
	 */
	public EagleEyePoint(double lat, double lng, double altitude) {
		this.latitude = lat;
		this.longitude = lng;
		this.altitudeMt = altitude;
	}

	/**
	 * The argument order puts both altitudes after the eye coordinates: point lat, lng, eye lat,
	 * eye lng, point altitude, eye altitude.
	 */
	public EagleEyePoint(double lat, double lng, double eyeLat, double eyeLng, 
			double altitude, double eyeAltitude) {
		this.latitude = lat;
		this.longitude = lng;
		this.eyeLatitude = eyeLat;
		this.eyeLongitude = eyeLng;
		this.altitudeMt = altitude;
		this.eyeAltitudeMt = eyeAltitude;
	}

	public EagleEyePoint(double latitude, double longitude, double altitudeMt,
			String name, int id, double maxDistanceMt) {
		super();
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitudeMt = altitudeMt;
		this.name = name;
		this.id = id;
		this.maxDistanceMt = maxDistanceMt;
	}
	
	/**
	 * Same as the six-argument constructor, plus description, which comes between id and
	 * maxDistanceMt in the argument list.
	 */
	public EagleEyePoint(double latitude, double longitude, double altitudeMt,
			String name, int id, String description, double maxDistanceMt) {
		super();
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitudeMt = altitudeMt;
		this.name = name;
		this.id = id;
		this.maxDistanceMt = maxDistanceMt;
		this.description = description;
	}

	// copy constructor
	public EagleEyePoint(EagleEyePoint p) {
		// Copies all twenty fields. The strings are shared rather than copied, which is harmless
		// because String is immutable.
		this.id = p.id;
		this.name = p.name;
		this.maxDistanceMt = p.maxDistanceMt;
		this.latitude = p.latitude;
		this.longitude = p.longitude;
		this.altitudeMt = p.altitudeMt;
		this.eyeAltitudeMt = p.eyeAltitudeMt;
		this.eyeLatitude = p.eyeLatitude;
		this.eyeLongitude = p.eyeLongitude;
		this.eyePrjLatitude = p.eyePrjLatitude;
		this.eyePrjLongitude = p.eyePrjLongitude;
		this.eyePrjLatitudeMt = p.eyePrjLatitudeMt;
		this.eyePrjLongitudeMt = p.eyePrjLongitudeMt;
		this.eyePrjAltitudeMt = p.eyePrjAltitudeMt;
		this.eyeAngle = p.eyeAngle;
		this.visible = p.visible;
		this.color = p.color;
		this.eyeDistanceMt = p.eyeDistanceMt;
		this.eyeDistance = p.eyeDistance;
		this.description = p.description;
	}

    @Override
    public boolean equals(Object other) {
        // For example, points with id 7 at different coordinates are equal. A null or
        // non-EagleEyePoint argument fails the instanceof test and gives false.
        return ((other instanceof EagleEyePoint) && (((EagleEyePoint)other).getId() == this.getId()));
    }

    /**
     * Matches equals, so adding a second point with an existing id to a HashSet leaves the first
     * one in place.
     */
    @Override
    public int hashCode() {
        // By id alone, as equals.
        return getId();
    }

    public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getAltitudeMt() {
		return altitudeMt;
	}

	/**
	 * Writes the same field as setAltitudeMt; the two setters behave the same.
	 */
	public void setAltitude(double altitudeMt) {
		this.altitudeMt = altitudeMt;
	}

	public double getEyeAltitudeMt() {
		return eyeAltitudeMt;
	}

	public void setEyeAltitudeMt(double eyeAltitudeMt) {
		this.eyeAltitudeMt = eyeAltitudeMt;
	}

	public double getEyeLatitude() {
		return eyeLatitude;
	}

	public void setEyeLatitude(double eyeLatitude) {
		this.eyeLatitude = eyeLatitude;
	}

	public double getEyeLongitude() {
		return eyeLongitude;
	}

	public void setEyeLongitude(double eyeLongitude) {
		this.eyeLongitude = eyeLongitude;
	}

	public double getEyePrjLatitude() {
		return eyePrjLatitude;
	}

	public void setEyePrjLatitude(double eyePrjLatitude) {
		this.eyePrjLatitude = eyePrjLatitude;
	}

	public double getEyePrjLongitude() {
		return eyePrjLongitude;
	}

	public void setEyePrjLongitude(double eyePrjLongitude) {
		this.eyePrjLongitude = eyePrjLongitude;
	}

	public double getEyePrjLatitudeMt() {
		return eyePrjLatitudeMt;
	}

	public void setEyePrjLatitudeMt(double eyePrjLatitudeMt) {
		this.eyePrjLatitudeMt = eyePrjLatitudeMt;
	}

	public double getEyePrjLongitudeMt() {
		return eyePrjLongitudeMt;
	}

	public void setEyePrjLongitudeMt(double eyePrjLongitudeMt) {
		this.eyePrjLongitudeMt = eyePrjLongitudeMt;
	}

	public double getEyePrjAltitudeMt() {
		return eyePrjAltitudeMt;
	}

	public void setEyePrjAltitudeMt(double eyePrjAltitudeMt) {
		this.eyePrjAltitudeMt = eyePrjAltitudeMt;
	}

	public double getEyeAngle() {
		return eyeAngle;
	}

	public void setEyeAngle(double eyeAngle) {
		this.eyeAngle = eyeAngle;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getEyeDistanceMt() {
		return eyeDistanceMt;
	}

	public void setEyeDistanceMt(double distanceMt) {
		this.eyeDistanceMt = distanceMt;
	}

	public void setAltitudeMt(double altitudeMt) {
		this.altitudeMt = altitudeMt;
	}

	public double getEyeDistance() {
		return eyeDistance;
	}

	public void setEyeDistance(double eyeDistance) {
		this.eyeDistance = eyeDistance;
	}

	public double getMaxDistanceMt() {
		return maxDistanceMt;
	}

	public void setMaxDistanceMt(double maxDistanceMt) {
		this.maxDistanceMt = maxDistanceMt;
	}

	public int getId() {
		return id;
	}

	/**
	 * Changing the id of a point already in a HashSet, or used as a HashMap key, changes its hash,
	 * so lookups can no longer find it.
	 */
	public void setId(int id) {
		this.id = id;
	}

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Lists every field, including the derived eye and projection values, even when they are still
     * at their 0.0 defaults.
     */
    @Override
	public String toString() {
		return "EagleEyePoint [id=" + id + ", name=" + name + ", description="
				+ description + ", maxDistanceMt=" + maxDistanceMt
				+ ", latitude=" + latitude + ", longitude=" + longitude
				+ ", altitudeMt=" + altitudeMt + ", eyeLatitude=" + eyeLatitude
				+ ", eyeLongitude=" + eyeLongitude + ", eyeAltitudeMt="
				+ eyeAltitudeMt + ", eyeDistance=" + eyeDistance
				+ ", eyeDistanceMt=" + eyeDistanceMt + ", eyePrjLatitude="
				+ eyePrjLatitude + ", eyePrjLongitude=" + eyePrjLongitude
				+ ", eyePrjLatitudeMt=" + eyePrjLatitudeMt
				+ ", eyePrjLongitudeMt=" + eyePrjLongitudeMt
				+ ", eyePrjAltitudeMt=" + eyePrjAltitudeMt + ", eyeAngle="
				+ eyeAngle + ", color=" + color + ", visible=" + visible + "]";
	}
}
