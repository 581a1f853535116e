/*
 * Shows one drawable stretched with FIT_XY, so it fills the whole page whatever its own aspect
 * ratio. The resource id travels in the fragment arguments under the key "drawable".
 */
package biz.welnorix.jecoguides.ui.widgets;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One page of the "about" pagers in settings: a full-page image. The drawable is kept in the
 * arguments, so the system can recreate the page with the no-argument constructor.
 */
public class AboutFragment extends Fragment {

	private static final String ARG_DRAWABLE = "drawable";

	public AboutFragment() {
	}

	public AboutFragment(Context context, int drawableResId) {
		Bundle args = new Bundle();
		// setArguments must run before the fragment is attached, which is why it is called here in
		// the constructor.
		args.putInt(ARG_DRAWABLE, drawableResId);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView image = new ImageView(getActivity());
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		// This relies on the arguments having been set: getArguments is null for a fragment built
		// only through the no-argument constructor.
		image.setImageResource(getArguments().getInt(ARG_DRAWABLE));
		return image;
	}

}
