// Stand-in for the Facebook SDK 3.x FacebookDialog (com.facebook.widget): the share dialog needs the
// Facebook app, which is not here, so it never can present and callers post through the feed instead.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class FacebookDialog {

	private FacebookDialog() {
	}

	public PendingCall present() {
		throw new IllegalStateException("the share dialog cannot present");
	}

	/**
	 * No dialog is ever presented, so no result is a dialog's.
	 */
	public static boolean handleActivityResult(Context context, PendingCall appCall, int requestCode, Intent data,
			Callback callback) {
		return false;
	}

	public interface Callback {
		void onError(PendingCall pendingCall, Exception error, Bundle data);

		void onComplete(PendingCall pendingCall, Bundle data);
	}

	public static class PendingCall {

		public PendingCall(int requestCode) {
		}
	}

	public static class ShareDialogBuilder {

		public ShareDialogBuilder(Activity activity) {
		}

		public boolean canPresent() {
			return false;
		}

		/**
		 * Link, name, caption, description and picture are all ignored here.
		 */
		public ShareDialogBuilder setLink(String link) {
			return this;
		}

		public ShareDialogBuilder setName(String name) {
			return this;
		}

		public ShareDialogBuilder setCaption(String caption) {
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			return this;
		}

		public ShareDialogBuilder setPicture(String picture) {
			return this;
		}

		public FacebookDialog build() {
			throw new IllegalStateException("the share dialog cannot present");
		}
	}
}
