/*
 * Pairs a response's raw bytes with its date in milliseconds; the TTL caches compare that date
 * against System.currentTimeMillis.
 */
package it.app3.android.blowfish.cache;

import java.io.Serializable;

public class ResponseCacheEntry implements Serializable {
	private static final long serialVersionUID = 7998257113140850794L;
	
	public final byte[] mData;
	public final long mDate;
	
	public ResponseCacheEntry(byte[] data, long date) {
		this.mData = data;
		this.mDate = date;
	}
	
}
