/*
 * Contract for authenticators: a credentials holder that can also produce a java.net
 * Authenticator.
 */
package it.app3.android.blowfish.auth;

import java.net.Authenticator;

public abstract interface BlowfishAuthenticator {
	
	public Credentials getCredentials();
	public void setCredentials(Credentials credentials);
	public Authenticator getAuthenticator();
}
