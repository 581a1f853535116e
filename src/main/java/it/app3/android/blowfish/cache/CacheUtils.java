/*
 * Turns a URL into the file name used by the disk caches.
 */
package it.app3.android.blowfish.cache;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CacheUtils {

	public static String getKey(String url) {
		String key;
		try {
			MessageDigest digester = MessageDigest.getInstance("MD5");
		    // An MD5 digest is 16 bytes, so every URL maps to a short fixed-size key; any line
		    // breaks the encoder inserts become dashes so the key stays one file name.
		    key = Base64.encodeToString(digester.digest(url.getBytes()), Base64.URL_SAFE).replace("\n", "-").replace("\r", "-");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// Without MD5 the key is the encoded URL itself, which grows with the URL length.
			key = Base64.encodeToString(url.getBytes(), Base64.URL_SAFE).replace("\n", "-").replace("\r", "-");
		}
		return key;
	}

}
