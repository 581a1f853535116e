/*
 * Immutable name and value pair. Neither part is checked or encoded here, so callers pass values
 * that are ready to send.
 */
package it.app3.android.blowfish;

/**
 * One HTTP request header (name and value).
 */
public class Header {

	private final String mKey;
	private final String mValue;

	public Header(String key, String value) {
		mKey = key;
		mValue = value;
	}

	public String getKey() {
		return mKey;
	}

	public String getValue() {
		return mValue;
	}
}
