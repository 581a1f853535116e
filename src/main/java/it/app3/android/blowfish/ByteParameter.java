/*
 * Name and byte-array pair written as an application/octet-stream part of a multipart body; the
 * array is stored and returned by reference, not copied.
 */
package it.app3.android.blowfish;

import java.util.Arrays;

public final class ByteParameter {
	
	private final String mName;
	
	private final byte[] mValue;

	public byte[] getValue() {
		return mValue;
	}

	public String getName() {
		return mName;
	}

	public ByteParameter(String name, byte[] value) {
		mName = name;
		mValue = value;
	}

	@Override
	public String toString() {
		return "ByteParameter [mName=" + mName + ", mValue="
				+ Arrays.toString(mValue) + "]";
	}
	
}
