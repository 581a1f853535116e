/*
 * Assigns each category a marker drawable and keeps it in a static map for the life of the
 * process, so repeated calls for a category return the same drawable.
 */
package biz.welnorix.jecoguides.maps;

import biz.welnorix.jecoguides.R;

import java.util.HashMap;

public class MarkerResourceHelper {

	protected static HashMap<Integer, Integer> res = new HashMap<Integer, Integer>();
	
	public static int getResourceForCategory(int category) {
		int result;
		if (res.containsKey(category))
			result = res.get(category);
		else {
			// first marker not yet used by another category, random one when all are taken
			int i = 1;
			// If categories already hold markers 1 and 2, a new category gets 3. When all six are
			// taken the loop ends at 7, which wraps to the taken index 1, so a random index from 1
			// to 6 is drawn instead.
			while (i <= 6 && res.containsValue(getResourceIdForIndex(i)))
				i++;
			if (res.containsValue(getResourceIdForIndex(i)))
				i = (int)((Math.random() * 6) + 1);
			result = getResourceIdForIndex(i);
			res.put(category, result);
		}
		return result;
	}
	
	private static int getResourceIdForIndex(int index) {
		int result;
		// 7 wraps to 1, while 12 wraps to 0 and, like any index below 1, gets the default marker.
		if (index > 6)
			index = index % 6;
		switch (index) {
		case 1:
			result = R.drawable.poi_marker_1;
			break;
		case 2:
			result = R.drawable.poi_marker_2;
			break;
		case 3:
			result = R.drawable.poi_marker_3;
			break;
		case 4:
			result = R.drawable.poi_marker_4;
			break;
		case 5:
			result = R.drawable.poi_marker_5;
			break;
		case 6:
			result = R.drawable.poi_marker_6;
			break;
		default:
			result = R.drawable.poi_default_marker;
			break;
		}
		return result;
	}
	
	
}
