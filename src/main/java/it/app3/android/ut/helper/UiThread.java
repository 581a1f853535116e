/*
 * A single static helper that forwards work to Activity.runOnUiThread, and silently skips it when
 * no activity is given.
 */
package it.app3.android.ut.helper;

import android.app.Activity;

public class UiThread {

	/**
	 * Runs the runnable on the activity's UI thread: at once when already there, posted otherwise.
	 * Does nothing when the activity is null (e.g. a fragment callback after detach).
	 */
	public static void run(Activity activity, Runnable runnable) {
		if (activity != null) {
			activity.runOnUiThread(runnable);
		}
	}
}
