/*
 * decrypt never reads its argument, so any input, null included, yields the same result: a new
 * array of length zero.
 */
package it.app3.android.ut.crypt;

/**
 * STAND-IN: the maker's cipher for res/raw/jeco_bil (the hidden billing key) is not part of this
 * project, and the key stays hidden. This class decodes nothing: decrypt returns an empty array, so
 * the app reads an empty billing key (the billing stand-in needs none).
 */
public class VSCrypto {

	public byte[] decrypt(byte[] encrypted) {
		return new byte[0];
	}
}
