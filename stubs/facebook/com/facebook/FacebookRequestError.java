// Stand-in for the Facebook SDK 3.x FacebookRequestError (com.facebook): why a request failed.
package com.facebook;

public final class FacebookRequestError {

	private final String mErrorMessage;

	FacebookRequestError(String errorMessage) {
		mErrorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "FacebookRequestError: " + mErrorMessage;
	}
}
