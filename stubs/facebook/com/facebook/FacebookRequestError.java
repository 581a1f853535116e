// Stand-in for the Facebook SDK 3.x FacebookRequestError (com.facebook): marks a failed request.
package com.facebook;

/**
 * No error code or message, unlike the SDK's class.
 */
public final class FacebookRequestError {

	FacebookRequestError() {
	}
}
