/*
 * Converts distances to miles and formats byte counts with decimal (1000-based) unit prefixes.
 */
package biz.welnorix.jecoguides.helpers;

import java.util.Locale;

public class UnitsHelper {

	private static final float MILES_PER_KM = 0.621371f;

	/**
	 * A plain factor, so kilometres give miles and metres give thousandths of a mile.
	 */
	public static float convertToMiles(float value) {
		return value * MILES_PER_KM;
	}

	/**
	 * Size with 1000-based units, e.g. 1536000 gives "1.5 MB" and 999 gives "999 B".
	 */
	public static String formatDimensionSI(long bytes) {
		if (bytes < 1000) {
			return bytes + " B";
		}
		double value = bytes;
		int exp = 0;
		while (value >= 1000) {
			value /= 1000;
			exp++;
		}
		// exp counts the divisions by 1000 and picks the prefix: 2500000 divides twice to 2.5, so
		// exp is 2 and the result is "2.5 MB". The decimal separator follows the device locale.
		return String.format(Locale.getDefault(), "%.1f %sB", value, "kMGTPE".charAt(exp - 1));
	}

}
