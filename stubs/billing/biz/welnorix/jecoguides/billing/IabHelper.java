// Stand-in for Google Play in-app billing (the IAB v3 helper the app names; a billing service). No
// Play service and no purchase screen: setup succeeds, and a purchase answers unpaid (response 6,
// Google Play's "error", and no Purchase) unless a test has called setNextPurchasePaid(), which makes
// the next purchase answer paid, once. Answers come afterwards on the main looper, as the service's do.
package biz.welnorix.jecoguides.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {

	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	private static boolean sNextPurchasePaid;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * The key is ignored, so no purchase signature is checked, unlike the sample helper, which
	 * verifies each purchase with it.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/**
	 * For tests only: the next purchase answers paid.
	 */
	public static void setNextPurchasePaid() {
		sNextPurchasePaid = true;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener) {
		final boolean paid = sNextPurchasePaid;
		sNextPurchasePaid = false;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (paid) {
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(sku));
				} else {
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Not paid"), null);
				}
			}
		});
	}

	/**
	 * No purchase screen is ever started, so no result is a purchase's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}
}
