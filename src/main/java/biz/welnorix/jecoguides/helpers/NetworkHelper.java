/*
 * Reports whether the device has neither a wifi nor a mobile data connection, using the library's
 * network status checks.
 */
package biz.welnorix.jecoguides.helpers;

import android.content.Context;

import it.app3.android.ut.helper.NetworkStatus;

public class NetworkHelper {

	/**
	 * True when neither wifi nor mobile data is connected.
	 */
	public static boolean networkIsUnreachable(Context context) {
		return !(NetworkStatus.isWifiConnected(context) || NetworkStatus.isMobileConnected(context));
	}

}
