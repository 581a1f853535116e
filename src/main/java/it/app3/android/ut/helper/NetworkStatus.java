/*
 * Answers connectivity questions with static calls to the system connectivity and Wi-Fi services.
 * Every method turns any exception into a neutral answer: false, or an empty SSID.
 */
package it.app3.android.ut.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkStatus {

	/**
	 * Checks if wifi is connected.
	 * {@link android.Manifest.permission#ACCESS_NETWORK_STATE}
	 * 
	 * @param context
	 * @return
	 */
	static public boolean isWifiConnected(Context context) {
		boolean wifi = false;
		try {
			ConnectivityManager connMan = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			NetworkInfo netInfo = connMan
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// getNetworkInfo returns null when the device has no network of that type, which
			// counts as not connected.
			if (netInfo != null) {
				wifi = netInfo.isConnected();
			}
		} catch (Exception e) {
			wifi = false;
		}
		return wifi;
	}

	static public String getWifiSSID(Context context) {
		String ssid;
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();

			ssid = wifiInfo.getSSID();
			// The system may report the SSID wrapped in double quotes; "\"Home\"" has its quotes
			// stripped to give Home, while an unquoted name is returned as is.
			if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"")) {
				ssid = ssid.substring(1, ssid.length() - 1);
			}
		} catch (Exception e) {
			ssid = "";
		}

		return ssid;
	}

	/**
	 * Checks if a mobile connection is available.
	 * {@link android.Manifest.permission#ACCESS_NETWORK_STATE}
	 * 
	 * @param context
	 * @return
	 */
	static public boolean isMobileConnected(Context context) {
		boolean mobile = false;
		try {
			ConnectivityManager connMan = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connMan
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (netInfo != null) {
				mobile = netInfo.isConnected();
			}
		} catch (Exception e) {
			mobile = false;
		}
		return mobile;
	}

}
