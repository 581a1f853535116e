package it.app3.android.blowfish.auth;

/**
 * A username / password pair (HTTP Basic).
 */
public class Credentials {

	private String username;
	private String password;

	public Credentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
