// Stand-in for Google Maps Android API v2's UiSettings (com.google.android.gms.maps): keeps the gesture
// switches it is given (the stand-in map has no gestures).
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean mRotateGesturesEnabled = true;
	private boolean mTiltGesturesEnabled = true;

	UiSettings() {
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		mRotateGesturesEnabled = enabled;
	}

	public void setTiltGesturesEnabled(boolean enabled) {
		mTiltGesturesEnabled = enabled;
	}
}
