/*
 * Sets an ImageView's alpha from a 0 to 1 value, choosing the int 0 to 255 setter before Honeycomb
 * and the float setter from Honeycomb on.
 */
package it.app3.android.ut.helper;

import android.annotation.SuppressLint;
import android.os.Build;
import android.widget.ImageView;

/**
 * OS Version Helper - helps to deal with different versions of the Android framework without
 * using if(version >= target) everywhere in the code.
 * 
 */
public class OSVersionHelper {

	/**
	 * Set the alpha of the widget, works on pre-honeycomb devices
	 * @param imageView
	 * @param valueBetweenZeroAndOne
	 */
	@SuppressLint("NewApi")
	public static void setAlpha(ImageView imageView, float valueBetweenZeroAndOne){
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// The cast truncates: 0.5 gives 127, not 128.
			imageView.setAlpha((int)(255 * valueBetweenZeroAndOne));
		} else {
			imageView.setAlpha(valueBetweenZeroAndOne);
		}
	}
}
