/*
 * Absolute-value helpers and conversions between pixels and density-independent pixels using the
 * device's display metrics.
 */
package it.app3.android.maps.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class MathUtils {
	
    public static int positive(int x){
		return (x<0) ? -x : x;
	}
	
    public static float positive(float x){
		return (x<0) ? -x : x;
	}
	
    public static double convertPixelsToDp(Context context, int pixels){
	 	Resources r = context.getResources();
	    DisplayMetrics metrics = r.getDisplayMetrics();
	    // DENSITY_DEFAULT is 160 dpi. At 480 dpi the factor is 3, so 90 pixels becomes 30 dp.
	    return pixels / (metrics.densityDpi / (double) DisplayMetrics.DENSITY_DEFAULT);
	}
    
	public static int convertDpToPixels(Context context, int dp){
		float scale = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel. For example, 10 dp at density 2.625 gives 26.25, which
		// rounds to 26.
		return Math.round(dp * scale);
	}

}
