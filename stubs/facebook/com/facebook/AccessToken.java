// Stand-in for the Facebook SDK 3.x AccessToken (com.facebook): a saved token to open a session with.
package com.facebook;

import java.util.Date;
import java.util.List;

public final class AccessToken {

	final String token;
	final List<String> permissions;

	private AccessToken(String token, List<String> permissions) {
		this.token = token;
		this.permissions = permissions;
	}

	public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime,
			Date lastRefreshTime, AccessTokenSource accessTokenSource, List<String> permissions) {
		// Expiry, refresh time and source are dropped here.
		return new AccessToken(accessToken, permissions);
	}
}
