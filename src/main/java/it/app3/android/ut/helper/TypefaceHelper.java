/*
 * Applies a font file from the app's assets/fonts folder to a TextView, loading it afresh on each
 * call; the AttributeSet is accepted but unused.
 */
package it.app3.android.ut.helper;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TypefaceHelper {

	private Context context;
	
	public TypefaceHelper(Context context, AttributeSet attrs) {
        this.context = context;
	}	
	
	/**
	 * Set the font
	 * @param view
	 * @param fontName
	 */
	public void setTypeface(TextView view, String fontName){
		// Skipped in the layout editor's preview mode.
		if(!view.isInEditMode()){			
			Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
			view.setTypeface(tf);
		}
	}
}
