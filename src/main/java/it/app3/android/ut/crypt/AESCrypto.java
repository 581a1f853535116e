/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS7 padding, using one Cipher and
 * one key held by the instance. Each encrypt or decrypt call first reinitialises the shared cipher
 * for its direction, so calls must not overlap across threads. Any failure is swallowed and shows
 * up as a null result.
 */
package it.app3.android.ut.crypt;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCrypto 
implements ICrypto {

	// AES/CBC/PKCS7Padding
	protected static final String TAG = AESCrypto.class.getSimpleName();
	private static final String TRANSFORMATION = "AES/CBC/PKCS7Padding";
	
	private final Key key;
	private IvParameterSpec ivParameter;
	
	private Cipher cipher;
	
	public AESCrypto(byte[] keyValue){
		// Algorithm	
		try {
			cipher = Cipher.getInstance(TRANSFORMATION);  
		} catch (NoSuchAlgorithmException e) {} 
		catch (NoSuchPaddingException e) {}  
		
		key = new SecretKeySpec(keyValue, TRANSFORMATION);
	}	

	private void initEncrypt() {

		// Encrypt and decrypt build the same 16-byte IV, so data encrypted here decrypts through
		// decrypt with the same key.
		ivParameter = new IvParameterSpec(new byte[16]);

		try {
			
			cipher.init(Cipher.ENCRYPT_MODE, key, ivParameter);
			
		} catch (InvalidKeyException e) {} 
		catch (InvalidAlgorithmParameterException e) {} 
	}
	
	private void initDecrypt(){

		ivParameter = new IvParameterSpec(new byte[16]);

		try {
			
			cipher.init(Cipher.DECRYPT_MODE, key, ivParameter);
			
		} catch (InvalidKeyException e) {} 
		catch (InvalidAlgorithmParameterException e) {} 
	}
 
	@Override
	public byte[] encrypt(byte[] unencrypted) {	
		initEncrypt();
		
		byte[] encrypted = null;
		try {
			// Padding makes the output a whole number of 16-byte blocks: 20 input bytes give 32.
			encrypted = cipher.doFinal(unencrypted);
		} catch (Exception e) {}
		
		return encrypted;
	}

	@Override
	public byte[] decrypt(byte[] encrypted)  {		
		initDecrypt();
		
		byte[] unencrypted = null;
		try {
			unencrypted = cipher.doFinal(encrypted);
		} catch (Exception e) {}

		return unencrypted;
	}
}
