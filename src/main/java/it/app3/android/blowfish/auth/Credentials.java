/*
 * Immutable holder of a username and password. Nothing here encodes them or checks them for null.
 */
package it.app3.android.blowfish.auth;

/**
 * A username / password pair (HTTP Basic).
 */
public class Credentials {

	private final String mUsername;
	private final String mPassword;

	public Credentials(String username, String password) {
		mUsername = username;
		mPassword = password;
	}

	public String getUsername() {
		return mUsername;
	}

	public String getPassword() {
		return mPassword;
	}
}
