/*
 * Supplies HTTP credentials to java.net through an Authenticator whose callback reads mCredentials
 * each time it is asked, so a later setCredentials changes what an Authenticator already handed
 * out answers.
 */
package it.app3.android.blowfish.auth;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class BasicAuthenticator implements BlowfishAuthenticator {

	private Credentials mCredentials;
	
	@Override
	public Credentials getCredentials() {
		return mCredentials;
	}

	@Override
	public void setCredentials(Credentials credentials) {
		mCredentials = credentials;
	}

	@Override
	public Authenticator getAuthenticator() {
		return new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				// If the credentials or their password are null, this callback throws
				// NullPointerException.
				return new PasswordAuthentication(mCredentials.getUsername(), mCredentials.getPassword().toCharArray());
			}
		};
	}

	public BasicAuthenticator(Credentials credentials) {
		super();
		mCredentials = credentials;
	}
}
