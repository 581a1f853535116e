// Stand-in for the Facebook SDK 3.x RequestAsyncTask (com.facebook): its requests are answered locally
// (no network), so no worker thread: their callbacks run afterwards on the main looper.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class RequestAsyncTask {

	private final Request[] mRequests;

	public RequestAsyncTask(Request... requests) {
		mRequests = requests;
	}

	public RequestAsyncTask execute() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (Request request : mRequests) {
					request.complete();
				}
			}
		});
		return this;
	}
}
