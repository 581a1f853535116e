// Stand-in for the Facebook SDK 3.x SessionDefaultAudience (com.facebook).
package com.facebook;

/**
 * The SDK also has NONE, ONLY_ME and EVERYONE.
 */
public enum SessionDefaultAudience {
	FRIENDS
}
