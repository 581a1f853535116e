/*
 * Measures like a plain LinearLayout. When squaring is on, it measures a second time with both
 * sides fixed to the height from the first pass, so the width comes out equal to the height.
 */
package biz.welnorix.jecoguides.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that can be kept square: its width then follows its measured height, as the icon
 * slots of the action bar need. Text buttons turn squaring off so the slot can widen.
 */
public class SquareLayout extends LinearLayout {

	private boolean mustSquare;

	public SquareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMustSquare(boolean mustSquare) {
		// Only an actual change triggers requestLayout, so repeating the same value costs no
		// layout pass.
		if (this.mustSquare != mustSquare) {
			this.mustSquare = mustSquare;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mustSquare) {
			// measured again so that the children fit the square
			int size = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
			super.onMeasure(size, size);
		}
	}

}
