// Stand-in for the Facebook SDK 3.x SessionState (com.facebook): the states the stand-in session reports.
package com.facebook;

/**
 * No CREATED or CLOSED states; Session marks a closed session with null instead.
 */
public enum SessionState {
	OPENED,
	OPENED_TOKEN_UPDATED
}
