/*
 * Hosts four tab fragments (around me, store, my guides, settings) in one container, switching
 * between them by index and keeping the bottom buttons' highlight in step through setSelection. On
 * create it builds the tabs only when external storage is mounted; otherwise it shows a dialog
 * whose button closes the activity. Location tracking runs from onResume to onPause, and onStop
 * stops everything started on JecoApp.getBFC(), the same object MyGuidesFragment starts its server
 * request on. Results from launched activities lead to the my-guides tab, to the login screen, or
 * to SocialHelper followed by a forced refresh of the store and my-guides lists.
 */
package biz.welnorix.jecoguides.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import biz.welnorix.jecoguides.JecoApp;
import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.helpers.LocationHelper;
import biz.welnorix.jecoguides.social.SocialHelper;

import it.app3.android.log.Log;
import it.app3.android.ut.helper.DialogHelper;
import it.app3.android.ut.helper.UiThread;

/**
 * Manages main screen interaction
 * 
 */
public class MainActivity extends TabFragmentActivity {

	protected static final String TAG = MainActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_activity);

		setFragmentContainer(R.id.fragment_container);

		// The tabs are added only in the mounted branch, so the getFragment casts elsewhere rely
		// on it having run.
		if (!checkExternalMemory()) {
			DialogHelper.showDialog(this, getString(R.string.sdcard_error), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		} else {

			// The order of these calls fixes the tab indices 0 to 3 that setCurrent, setSelection
			// and the getFragment casts depend on.
			addFragment(new AroundMeFragment());
			addFragment(new StoreFragment());
			addFragment(new MyGuidesFragment());
			addFragment(new SettingsFragment());

			setCurrent(0);

			findViewById(R.id.aroundme_button).setSelected(true);

		}

	}

	@Override
	public void onBackPressed() {
		// Index 3 is the SettingsFragment, which gets the first chance to consume back; only when
		// it returns false does the activity handle it.
		if (getCurrent() == 3) {
			if (!((SettingsFragment) getFragment(getCurrent())).onBackPressed()) {
				super.onBackPressed();
			}
		} else
			super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Start tracking the position
		Log.d(TAG, "starting location helper");
		// The minimum distance is set before start so it applies from the first update.
		LocationHelper.get().setMinDistance(50);
		LocationHelper.get().start(this);

		// A helper that failed to start only produces a warning; the activity stays open.
		if (!LocationHelper.get().isRunning()) {
			DialogHelper.showDialog(this, getString(R.string.gps_error), null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stop tracking the position
		Log.d(TAG, "stopping location helper");
		LocationHelper.get().stop();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "on stop");
		JecoApp.getBFC().stopAll();
	}

	/**
	 * Checks if external storage is available for read and write
	 */
	public boolean checkExternalMemory() {
		boolean result = false;
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			result = true;
		}
		return result;
	}

	public void onAroundMeButtonClick(View view) {
		setCurrent(0);
		setSelection(0);
	}

	public void onStoreButtonClick(View view) {
		setCurrent(1);
		setSelection(1);
	}

	public void onMyGuidesButtonClick(View view) {
		goToMyGuidesFragment(false);
	}

	public void goToMyGuidesFragment(boolean force) {
		((MyGuidesFragment) getFragment(2)).refreshData(force);

		setSelection(2);
		setCurrent(2);
	}

	@SuppressLint("InlinedApi")
	public void goToLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// we need the flag check because API < 11 do not have the constant
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		// With CLEAR_TASK on API 11 and above, login becomes the root of a fresh task; finish also
		// removes this activity on older versions.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	public void onSettingsButtonClick(View view) {
		setCurrent(3);
		setSelection(3);
	}

	public void setSelection(int i) {
		// All four buttons are cleared first, so any index outside 0 to 3 leaves none selected.
		findViewById(R.id.aroundme_button).setSelected(false);
		findViewById(R.id.store_button).setSelected(false);
		findViewById(R.id.myguides_button).setSelected(false);
		findViewById(R.id.settings_button).setSelected(false);

		switch (i) {
		case 0:
			findViewById(R.id.aroundme_button).setSelected(true);
			break;
		case 1:
			findViewById(R.id.store_button).setSelected(true);
			break;
		case 2:
			findViewById(R.id.myguides_button).setSelected(true);
			break;
		case 3:
			findViewById(R.id.settings_button).setSelected(true);
			break;
		}
	}

	public void updateMyguidesNumber(final int numUpdates) {
		// The view change is handed to UiThread.run with this activity, since callers such as
		// MyGuidesFragment.handleResponse run inside request callbacks.
		UiThread.run(this, new Runnable() {
			@Override
			public void run() {
				TextView updater = (TextView) findViewById(R.id.myguides_indicator);
				// Zero hides the badge; for example, 3 updates show the text "3".
				if (numUpdates == 0) {
					updater.setVisibility(View.GONE);
				} else {
					updater.setText(Integer.toString(numUpdates));
					updater.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is checked, whatever the request code was.
		if (resultCode == GuidePreviewActivity.RESULT_GO_MY_GUIDES) {
			// Navigate to myguides tab and force fragment to reload guides from
			// server
			goToMyGuidesFragment(true);
		} else if (resultCode == GuidePreviewActivity.RESULT_GO_LOGIN) {
			// Goes back to the login screen
			goToLogin();
		} else {
			SocialHelper.onActivityResult(requestCode, resultCode, data);

			// Force refreshing store and myguides guides
			((StoreFragment) getFragment(1)).refreshData();
			((MyGuidesFragment) getFragment(2)).refreshData(true);
		}
	}
}
