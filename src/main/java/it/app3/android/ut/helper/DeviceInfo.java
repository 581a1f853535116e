/*
 * Static accessors for the device model name and the Android release string, both read from Build.
 */
package it.app3.android.ut.helper;

import android.os.Build;

public class DeviceInfo {

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}
}
