/*
 * Declares encryption and decryption as whole byte-array transforms, one call each.
 */
package it.app3.android.ut.crypt;

/**
 * A symmetric cipher.
 */
public interface ICrypto {

	public byte[] encrypt(byte[] unencrypted);

	public byte[] decrypt(byte[] encrypted);
}
