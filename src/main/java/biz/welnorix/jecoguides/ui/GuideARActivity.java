/*
 * Hosts the AR screen for one guide. It reads the guide id, language and preview flag from the
 * launching intent, and finishes at once if any of the three is missing. On a fresh start it adds
 * a GuideARFragment built from those values. The fragment can hand a chosen point id back through
 * EXTRA_RETURN_POI_ID.
 */
package biz.welnorix.jecoguides.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import biz.welnorix.jecoguides.R;

public class GuideARActivity extends FragmentActivity {
	protected static final String TAG = GuideARActivity.class.getSimpleName();

	public static final String EXTRA_IS_PREVIEW_BOOLEAN = "Extra_isPreview";
	public static final String EXTRA_GUIDE_ID_INT = "Extra_GuideId";
	public static final String EXTRA_GUIDE_LANG_STRING = "Extra_language";
	public static final String EXTRA_RETURN_POI_ID = "Return_Extra_PoiId";

	protected int guideId;
	protected boolean isPreview;
	protected String language;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_ar_activity);

		Bundle extras = getIntent().getExtras();
		// All three extras are required. Without them there is no guide to load, so the activity
		// closes instead of using default values.
		if (extras == null || !extras.containsKey(EXTRA_GUIDE_ID_INT) || !extras.containsKey(EXTRA_GUIDE_LANG_STRING)
				|| !extras.containsKey(EXTRA_IS_PREVIEW_BOOLEAN)) {
			finish();
			return;
		}

		guideId = extras.getInt(EXTRA_GUIDE_ID_INT);
		isPreview = extras.getBoolean(EXTRA_IS_PREVIEW_BOOLEAN);
		language = extras.getString(EXTRA_GUIDE_LANG_STRING);

		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState != null)
			return;

		final GuideARFragment f = GuideARFragment.newInstance(guideId, language, isPreview);
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, f).commit();

		// A second transaction shows the fragment that the first one added. The two commits run in
		// the order they were queued.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.show(f);
		ft.commit();
	}
}
