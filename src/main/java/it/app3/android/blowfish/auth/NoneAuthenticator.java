/*
 * Variant with no authentication: it keeps no credentials, ignores setCredentials and returns null
 * from both getters.
 */
package it.app3.android.blowfish.auth;

import java.net.Authenticator;

public class NoneAuthenticator implements BlowfishAuthenticator {

	@Override
	public Credentials getCredentials() {
		return null;
	}

	@Override
	public void setCredentials(Credentials credentials) {
		return;
	}

	@Override
	public Authenticator getAuthenticator() {
		return null;
	}

}
