package it.app3.android.blowfish;

/**
 * One HTTP request header (name and value).
 */
public class Header {

	private final String key;
	private final String value;

	public Header(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return key + ": " + value;
	}
}
