package it.app3.android.ut.crypt;

/**
 * STAND-IN: the maker's cipher for res/raw/jeco_bil (the hidden billing key) is not part of this
 * project, and the key stays hidden. This class decodes nothing: both methods return an empty
 * array, so the app reads an empty billing key (the billing stand-in needs none).
 */
public class VSCrypto implements ICrypto {

	@Override
	public byte[] encrypt(byte[] unencrypted) {
		return new byte[0];
	}

	@Override
	public byte[] decrypt(byte[] encrypted) {
		return new byte[0];
	}
}
