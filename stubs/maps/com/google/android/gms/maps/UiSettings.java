// Stand-in for Google Maps Android API v2's UiSettings (com.google.android.gms.maps): the stand-in map
// has no gestures, so their switches do nothing.
package com.google.android.gms.maps;

public final class UiSettings {

	UiSettings() {
	}

	/**
	 * Empty, unlike the real setter, which switches the gesture on or off.
	 */
	public void setRotateGesturesEnabled(boolean enabled) {
	}

	public void setTiltGesturesEnabled(boolean enabled) {
	}
}
