/*
 * Immutable value: both fields are final and set only by the constructor, so one instance can be
 * shared between callers.
 */
package it.app3.android.ar;

/**
 * A latitude / longitude pair in degrees, also used for eye-relative offsets and box corners, so
 * values are kept as given (no clamping or wrapping).
 */
public class EagleEyeLatLng {

	public final double latitude;
	public final double longitude;

	public EagleEyeLatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
